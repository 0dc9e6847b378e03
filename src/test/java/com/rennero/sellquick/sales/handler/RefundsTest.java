/*
 * Covers sales returns posted to refunds against a bill of an open session. Fixtures are loaded
 * once: session 901 on register SQ9 with status 0, and bill 9001 on that register. The refund
 * helper builds the same return and varies only the bill number. One test saves a return, reads it
 * back and checks the return sequence. The other posts a return of an unknown bill and checks that
 * no header row stays.
 */
package com.rennero.sellquick.sales.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import java.net.http.HttpResponse;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A sales return through Refunds and Usp_SalesreturnSave, and the refusal of a return of no bill. */
class RefundsTest {

    @BeforeAll
    static void billOfTheSession() throws Exception {
        // Status 0 is the open state. In SaleTest, session 801 with status 0 accepts bills while
        // 802 with status 1 is refused as closed.
        TestDb.exec("INSERT INTO sq_sessions (id, register_name, user_name, status) VALUES (901, 'SQ9', 'cashier9', 0)",
                "INSERT INTO med_bill_hdr (MBH_BILL_NO, MBH_BILL_UID, mbh_counter_code, mbh_net_amount) VALUES (9001, 'q9-bill', 'SQ9', 118)");
    }

    /**
     * The argument is spliced in raw, so a number gives a JSON number. The return is one unit of
     * product 101 at 50, with 4.5 + 4.5 tax, paid 59 by card.
     */
    private static String refund(Object billNo) {
        return "{\"registerName\":\"SQ9\",\"deviceId\":\"d9\",\"sessionId\":901,\"billNo\":" + billNo + ",\"returnDate\":"
                + "\"2024-05-03 11:00:00\",\"roundOffAmount\":0,\"taxType\":\"0\",\"netAmount\":59,\"taxes\":[{\"type\":\"SGST\","
                + "\"amount\":4.5},{\"type\":\"CGST\",\"amount\":4.5}],\"payments\":[{\"id\":3,\"type\":\"CREDIT CARD\",\"amount\":59}],"
                + "\"products\":[{\"rowNo\":1,\"id\":101,\"quantity\":1,\"price\":50,\"amount\":50,\"saleAbatementPercentage\":0,"
                + "\"isInclusiveTax\":\"N\"}]}";
    }

    @Test
    void returnIsPostedAndReadBack() throws Exception {
        HttpResponse<String> saved = SaleTest.save("POST", "refunds", refund(9001));
        assertEquals(201, saved.statusCode(), saved.body());
        String returnNo = new ObjectMapper().readTree(saved.body()).get("id").asText();

        JsonNode back = new ObjectMapper().readTree(SaleTest.save("GET", "refunds/" + returnNo, null).body()).get("refund");
        // The single card payment splits as cash 0.0 and card 59.0. The return takes invoice
        // number 1.
        assertEquals("9001 SQ9 1 59.0 0.0 59.0", String.join(" ", back.get("billNo").asText(), back.get("registerName").asText(),
                back.get("invoiceNo").asText(), back.get("netAmount").asText(), back.get("cashAmount").asText(),
                back.get("cardAmount").asText()));
        assertEquals("[101 1.0 50.0]", SaleTest.rows(back.get("products"), "id", "quantity", "amount"));
        // Voucher code 6 is the return sequence that RegisterTest sees created at 0. Saving the
        // return moved it to 1.
        assertEquals(List.of("1"), TestDb.column("SELECT mism_seqno FROM med_inv_seq_mast WHERE mism_countercode = 'SQ9'"
                + " AND MISM_VOUCHERCODE = 6"));
    }

    @Test
    void returnOfNoBillIsRefusedAndNothingStays() throws Exception {
        HttpResponse<String> reply = SaleTest.save("POST", "refunds", refund(9999));
        assertEquals(400, reply.statusCode());
        assertTrue(reply.body().contains("Bill not found"), reply.body());
        // The refused return left no header row for bill 9999.
        assertEquals(List.of("0"), TestDb.column("SELECT COUNT(*) FROM sq_return_hdr WHERE bill_no = 9999"));
    }
}
