/*
 * Posts reorders as purchase orders and checks what reaches the header and detail tables, and that
 * the staging table temp_med_po_dtl is empty afterwards. The post helper sends the same two-item
 * body every time, varying only the correlation id, the supplier and the token. One test saves an
 * order and reads it back. The other sends a request with no supplier, a repeated correlation id
 * and an unknown token, and checks that no refusal leaves staged lines or an extra header.
 */
package com.rennero.ecommerce.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A reorder becomes a purchase order through ReorderSave at POST /api/v1/purchaseOrders. */
class ReorderSaveTest {

    private static final String TOKEN = "a6-token";

    @BeforeAll
    static void user() throws Exception {
        TestDb.exec("INSERT INTO rsm_employee_master (rem_emp_id, rem_emp_userid, rem_active) VALUES (161, 'a6user', 'A')",
                "INSERT INTO rsm_employee_dtl (userid, skew_code, api_key) VALUES (161, '514', '" + TOKEN + "')");
    }

    /**
     * A null supplier drops the supplierId key from the JSON altogether instead of sending it as
     * null.
     */
    private static HttpResponse<String> post(String token, String correlationId, String supplier) throws Exception {
        return TestWebApp.call("POST", "/api/v1/purchaseOrders", "{\"poCorrelationId\":\"" + correlationId + "\","
                + (supplier == null ? "" : "\"supplierId\":\"" + supplier + "\",") + "\"poRemarks\":\"reorder\","
                + "\"expiryDate\":\"2030-01-31\",\"itemDetails\":[{\"itemCode\":\"I-1\",\"uomQty\":10,\"uomType\":\"BOX\","
                + "\"convFactor\":12,\"costPrice\":45.5,\"purchaseDiscPerc\":2},{\"itemCode\":\"I-2\",\"uomQty\":3,\"uomType\":\"PCS\","
                + "\"convFactor\":1,\"costPrice\":9,\"purchaseDiscPerc\":0}]}", "X-Auth-Token", token, "Content-Type", "application/json");
    }

    @Test
    void makesThePurchaseOrder() throws Exception {
        HttpResponse<String> saved = post(TOKEN, "A6-1", "S-1");
        assertEquals(201, saved.statusCode(), saved.body());
        // The reply id is the new purchase-order number; parsing it as an int makes the test fail
        // if it is not numeric, since both queries use it unquoted.
        String poNo = new ObjectMapper().readTree(saved.body()).get("id").asText();
        assertEquals(List.of("A6-1 S-1 reorder 2030-01-31"), TestDb.column("SELECT CONCAT_WS(' ', mph_correlation_id, mph_dist_code,"
                + " mph_remarks, mph_exp_date) FROM med_po_hdr WHERE mph_po_no = " + Integer.parseInt(poNo)));
        // Each line keeps its values as sent: I-1 stays 10 BOX with factor 12, cost 45.5 is stored
        // as 45.50, and discount 2 as 2.00.
        assertEquals(List.of("I-1 10.000 BOX 12.000 45.50 2.00", "I-2 3.000 PCS 1.000 9.00 0.00"), TestDb.column("SELECT CONCAT_WS(' ',"
                + " mpd_item_code, mpd_order_qty, mpd_uom_type, mpd_conv_factor, mpd_cost, mpd_disc_perc) FROM med_po_dtl"
                + " WHERE mpd_po_no = " + poNo + " ORDER BY mpd_item_code"));
        // Counts the whole staging table, not just this order's lines, so lines left behind by any
        // save would fail here.
        assertEquals(List.of("0"), TestDb.column("SELECT COUNT(*) FROM temp_med_po_dtl"));

        // Reads the order back by number to check that the correlation id and both item lines come
        // out of the GET endpoint.
        JsonNode read = new ObjectMapper().readTree(TestWebApp.call("GET", "/api/v1/purchaseOrders/" + poNo, null,
                "X-Auth-Token", TOKEN).body()).get("purchaseOrder");
        assertEquals("A6-1 2", read.get("poCorrelationId").asText() + " " + read.get("itemDetails").size());
    }

    @Test
    void aRefusedOrderLeavesNoStagedLines() throws Exception {
        HttpResponse<String> noSupplier = post(TOKEN, "A6-2", null);
        assertEquals(400, noSupplier.statusCode());
        assertTrue(noSupplier.body().contains("The supplier is missing"), noSupplier.body());

        assertEquals(201, post(TOKEN, "A6-3", "S-1").statusCode());
        // The first save with A6-3 succeeded, so this second post reuses a correlation id that is
        // already saved.
        HttpResponse<String> again = post(TOKEN, "A6-3", "S-1");
        assertEquals(400, again.statusCode());
        assertTrue(again.body().contains("Purchase order A6-3 already saved"), again.body());

        assertEquals(List.of("0"), TestDb.column("SELECT COUNT(*) FROM temp_med_po_dtl"));
        // Of A6-2 and A6-3, only the first A6-3 save made a header, giving a count of one.
        assertEquals(List.of("1"), TestDb.column("SELECT COUNT(*) FROM med_po_hdr WHERE mph_correlation_id IN ('A6-2', 'A6-3')"));
        // An unknown token is refused here with 400, not with the 403 that the receipt-note read
        // returns.
        assertEquals(400, post("no-such-token", "A6-4", "S-1").statusCode());
    }
}
