/*
 * Saves a POS sales order through SaleTest.save, reads it back, and checks that posting the same
 * orderUID again is refused. A bill whose salesOrderNo names the order then turns the order's
 * status to B; the bill needs the id taken from the first save and a session row inserted just
 * before it. A second case posts with sdRetail=true and an erpCode: the customer fields are filled
 * from med_customer_mast, a repeat post is accepted, and an unknown erpCode is refused.
 */
package com.rennero.sellquick.sales.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

/** A POS sales order is saved once per orderUID, read back, and marked billed by the bill made of it. */
class SalesOrderTest {

    @Test
    void orderIsSavedOnceAndBilled() throws Exception {
        // orderUID q10-1 is the value the repeat post below collides on. ccode is sent empty.
        String order = "{\"trdate\":\"2024-05-04\",\"ccode\":\"\",\"isGST\":\"1\",\"amount\":118,\"locationId\":1,"
                + "\"orderUID\":\"q10-1\",\"items\":[{\"sodsno\":1,\"sodpcode\":102,\"sodqty\":1,\"sodpdisamt\":10,\"sodamount\":90,"
                + "\"taxCode\":2}],\"productTaxes\":[{\"rowNo\":1,\"productId\":102,\"type\":\"SGST\",\"amount\":8.1,\"value\":9},"
                + "{\"rowNo\":1,\"productId\":102,\"type\":\"CGST\",\"amount\":8.1,\"value\":9}]}";
        HttpResponse<String> saved = SaleTest.save("POST", "salesOrders", order);
        assertEquals(201, saved.statusCode(), saved.body());
        String orderNo = new ObjectMapper().readTree(saved.body()).get("id").asText();

        JsonNode back = new ObjectMapper().readTree(SaleTest.save("GET", "salesOrders/" + orderNo, null).body()).get("salesOrder");
        // On read-back the empty ccode comes back as "0" and the date gains a midnight time. The
        // whole 118 shows as creditAmount with payment mode CR. status is still JSON null before
        // billing, which asText renders as "null".
        assertEquals("0 2024-05-04 00:00:00 118.0 CR null", String.join(" ", back.get("ccode").asText(),
                back.get("trdate").asText(), back.get("creditAmount").asText(), back.get("paymentMode").asText(),
                back.get("status").asText()));
        // sodamount reads 100.0 although 90 was sent, which is 90 plus the 10 discount.
        // itemTaxPercentage 18 is the SGST 9 plus CGST 9 given in productTaxes.
        assertEquals("[102 10.0 100.0 18.0]", SaleTest.rows(back.get("items"), "sodpcode", "sodpdisamt", "sodamount",
                "itemTaxPercentage"));

        // The identical body, and so the same orderUID, is posted a second time.
        HttpResponse<String> again = SaleTest.save("POST", "salesOrders", order);
        assertEquals(400, again.statusCode());
        assertTrue(again.body().contains("Sales already done"), again.body());

        // The bill below names session 1001 on register SQ10, so that row must exist before the
        // sale is posted.
        TestDb.exec("INSERT INTO sq_sessions (id, register_name, user_name, status) VALUES (1001, 'SQ10', 'cashier10', 0)");
        HttpResponse<String> bill = SaleTest.save("POST", "sales", "{\"registerName\":\"SQ10\",\"deviceId\":\"d10\","
                + "\"clientUID\":\"q10-bill\",\"sessionId\":1001,\"invoiceNo\":1,\"roundOffAmount\":0,\"taxType\":\"0\","
                + "\"salesOrderNo\":" + orderNo + ",\"taxes\":[{\"type\":\"SGST\",\"amount\":8.1}],\"payments\":[{\"type\":\"CASH\","
                + "\"amount\":106.2}],\"products\":[{\"rowNo\":1,\"id\":102,\"quantity\":1,\"price\":90,\"amount\":90,"
                + "\"saleAbatementPercentage\":0,\"isInclusiveTax\":\"N\"}]}");
        assertEquals(201, bill.statusCode(), bill.body());
        // After the bill, reading the order again shows status B.
        assertEquals("B", new ObjectMapper().readTree(SaleTest.save("GET", "salesOrders/" + orderNo, null).body())
                .get("salesOrder").get("status").asText());
    }

    @Test
    void anSdRetailOrderTakesItsCustomerFromTheErpCode() throws Exception {
        // Customer id 1701 is the erpCode the order carries. Its code, name, mobile and address
        // are what the read-back must show.
        TestDb.exec("INSERT INTO med_customer_mast VALUES (1701, 'C-1701', 'Lakshmi Stores', '98860', '4 Market Rd')");
        String order = "{\"trdate\":\"2024-05-04 09:30:00\",\"erpCode\":1701,\"isGST\":\"0\",\"amount\":50,\"locationId\":1,"
                + "\"orderUID\":\"q10-sd\",\"items\":[{\"sodsno\":1,\"sodpcode\":103,\"sodqty\":5,\"sodpdisamt\":0,\"sodamount\":50}]}";
        HttpResponse<String> saved = SaleTest.save("POST", "salesOrders?sdRetail=true", order);
        assertEquals(201, saved.statusCode(), saved.body());
        JsonNode back = new ObjectMapper().readTree(SaleTest.save("GET", "salesOrders/" + new ObjectMapper().readTree(saved.body())
                .get("id").asText(), null).body()).get("salesOrder");
        assertEquals("C-1701 Lakshmi Stores 98860 4 Market Rd", String.join(" ", back.get("ccode").asText(),
                back.get("cname").asText(), back.get("cmobile").asText(), back.get("caddress").asText()));
        // With sdRetail the same order, same orderUID q10-sd included, is accepted a second time,
        // unlike the plain post above.
        assertEquals(201, SaleTest.save("POST", "salesOrders?sdRetail=true", order).statusCode());

        // replace changes every "1701" in the JSON, and only the erpCode holds it, so this posts
        // an erpCode with no customer row.
        HttpResponse<String> unknown = SaleTest.save("POST", "salesOrders?sdRetail=true", order.replace("1701", "1799"));
        assertEquals(400, unknown.statusCode());
        assertTrue(unknown.body().contains("Erpcode not available"), unknown.body());
    }
}
