/*
 * Checks bill posting through the sales endpoint: save, read-back, edit, cancel, and duplicate and
 * closed-session refusals. It also covers bills of ingredient products, bills with no taxes, and
 * online-order bills. One test adds organisation rows and removes them in a finally block so other
 * tests never see them. The class also holds save and rows, which the other test classes in this
 * package use to send requests and to flatten JSON lists for comparison.
 */
package com.rennero.sellquick.sales.handler;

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

/** A bill with products, taxes and payments is saved, read back, edited and cancelled (Sale). */
class SaleTest {

    /**
     * Two lines share this block: 101 at 2 × 50 = 100 and 102 at 1 × 100 = 100. Each line carries
     * SGST 9 and CGST 9, for 200 of goods and 36 of tax.
     */
    private static final String PRODUCTS = "\"products\":[{\"rowNo\":1,\"id\":101,\"quantity\":2,\"price\":50,\"amount\":100,"
            + "\"saleAbatementPercentage\":0,\"isInclusiveTax\":\"N\",\"taxId\":2},{\"rowNo\":2,\"id\":102,\"quantity\":1,"
            + "\"price\":100,\"amount\":100,\"saleAbatementPercentage\":0,\"isInclusiveTax\":\"N\",\"taxId\":2}],"
            + "\"productTaxes\":[{\"rowNo\":1,\"productId\":101,\"type\":\"SGST\",\"amount\":9,\"value\":9},"
            + "{\"rowNo\":1,\"productId\":101,\"type\":\"CGST\",\"amount\":9,\"value\":9},"
            + "{\"rowNo\":2,\"productId\":102,\"type\":\"SGST\",\"amount\":9,\"value\":9},"
            + "{\"rowNo\":2,\"productId\":102,\"type\":\"CGST\",\"amount\":9,\"value\":9}]";

    @BeforeAll
    static void openSession() throws Exception {
        // Session 801 is open (status 0) and 802 is closed (status 1). Fuel row 81 is filled in by
        // the first bill.
        TestDb.exec("INSERT INTO sq_sessions (id, register_name, user_name, status) VALUES (801, 'SQ8', 'cashier8', 0),"
                + " (802, 'SQ8', 'cashier8', 1)", "INSERT INTO fuel_details (ID, station_name, quantity) VALUES (81, 'Pump 1', 20.5)");
    }

    /**
     * Prefixes the API path and sets a JSON content type. GET calls pass a null body.
     */
    static HttpResponse<String> save(String method, String path, String body) throws Exception {
        return TestWebApp.call(method, "/api/sellquick/v1/" + path, body, "Content-Type", "application/json");
    }

    @Test
    void billIsSavedReadEditedAndCancelled() throws Exception {
        // The net of 236 is 200 + 36, paid as 136 cash and 100 card.
        HttpResponse<String> saved = save("POST", "sales", "{\"registerName\":\"SQ8\",\"deviceId\":\"d8\",\"clientUID\":\"q8-1\","
                + "\"sessionId\":801,\"saleDate\":\"2024-05-02 10:15:00\",\"invoiceNo\":41,\"roundOffAmount\":0,\"taxType\":\"0\","
                + "\"netAmount\":236,\"customers\":[{\"customerId\":7,\"name\":\"Asha\",\"mobile\":\"98450\"}],"
                + "\"taxes\":[{\"type\":\"SGST\",\"amount\":18},{\"type\":\"CGST\",\"amount\":18}],"
                + "\"payments\":[{\"type\":\"CASH\",\"amount\":136},{\"id\":3,\"type\":\"CREDIT CARD\",\"amount\":100,\"referenceId\":\"VISA\"}],"
                + "\"fuelDetails\":[{\"id\":81,\"rowNo\":2,\"vehicleNumber\":\"KA01\"}]," + PRODUCTS + "}");
        assertEquals(201, saved.statusCode(), saved.body());
        String billNo = new ObjectMapper().readTree(saved.body()).get("id").asText();

        JsonNode bill = new ObjectMapper().readTree(save("GET", "sales/" + billNo, null).body()).get("sale");
        // The total tax of 36 is the four line taxes of 9 added together. The bill is flagged for
        // printing.
        assertEquals("q8-1 SQ8 41 Asha 236.0 36.0 136.0 100.0 1", String.join(" ", bill.get("clientUID").asText(),
                bill.get("registerName").asText(), bill.get("invoiceNo").asText(), bill.get("customerName").asText(),
                bill.get("netAmount").asText(), bill.get("totalTaxAmount").asText(), bill.get("cashAmount").asText(),
                bill.get("cardAmount").asText(), bill.get("isPrintRequired").asText()));
        // Each line's taxPercentage is 18, from SGST 9 + CGST 9.
        assertEquals("[101 2.0 18.0 9.0, 102 1.0 18.0 9.0]", rows(bill.get("products"), "id", "quantity", "taxPercentage", "cgstAmount"));
        // The cash payment was posted without an id and reads back with id 1.
        assertEquals("[1 CASH 136.0, 3 CREDIT CARD 100.0]", rows(bill.get("payments"), "id", "type", "amount"));
        // The code 5 sequence for SQ8 is moved to the posted invoice number, 41.
        assertEquals(List.of("41"), TestDb.column("SELECT mism_seqno FROM med_inv_seq_mast WHERE mism_countercode = 'SQ8'"
                + " AND MISM_VOUCHERCODE = 5"));
        // Fuel row 81 takes the bill number, row 2, the vehicle number and status C.
        assertEquals(List.of(billNo + " 2 KA01 C"), TestDb.column("SELECT CONCAT_WS(' ', BILL_NO, row_no, VEHICLE_NO, status)"
                + " FROM fuel_details WHERE ID = 81"));

        // This body opens without a brace. Each caller prefixes the opening brace, the id and a
        // fresh clientUID. The net of 118 is 100 + 18.
        String edit = "\"registerName\":\"SQ8\",\"deviceId\":\"d8\",\"sessionId\":801,\"saleDate\":\"2024-05-02 10:20:00\","
                + "\"invoiceNo\":41,\"roundOffAmount\":0,\"taxType\":\"0\",\"netAmount\":118,\"taxes\":[{\"type\":\"SGST\",\"amount\":9},"
                + "{\"type\":\"CGST\",\"amount\":9}],\"payments\":[{\"type\":\"CASH\",\"amount\":118}],\"products\":[{\"rowNo\":1,"
                + "\"id\":102,\"quantity\":1,\"price\":100,\"amount\":100,\"saleAbatementPercentage\":0,\"isInclusiveTax\":\"N\"}]}";
        HttpResponse<String> edited = save("PUT", "sales/" + billNo + "?tranType=edit", "{\"id\":" + billNo
                + ",\"clientUID\":\"q8-1-edit\"," + edit);
        assertEquals(200, edited.statusCode(), edited.body());
        bill = new ObjectMapper().readTree(save("GET", "sales/" + billNo, null).body()).get("sale");
        // After the edit, the bill reads net and cash 118 and a null status.
        assertEquals("118.0 118.0 null", bill.get("netAmount").asText() + " " + bill.get("cashAmount").asText() + " "
                + bill.get("status").asText());
        // Only product 102 remains, as sent in the edit.
        assertEquals("[102 1.0]", rows(bill.get("products"), "id", "quantity"));

        HttpResponse<String> cancelled = save("PUT", "sales/" + billNo + "?tranType=cancel", "{\"id\":" + billNo
                + ",\"clientUID\":\"q8-1-cancel\"," + edit);
        assertEquals(200, cancelled.statusCode(), cancelled.body());
        // After the cancel, the header has status C and the join finds one detail line.
        assertEquals(List.of("C 1"), TestDb.column("SELECT CONCAT_WS(' ', mbh_status, COUNT(*)) FROM view_sales_details"
                + " JOIN med_bill_hdr ON MBH_BILL_NO = id WHERE MBH_BILL_NO = " + billNo));
    }

    @Test
    void aProductOfIngredientsIsBilledAsItsIngredientsAtTheirBatchPrices() throws Exception {
        // Batch 91 is item 201 with MRP 5, MAX_RATE 6 and COST 3. Batch 92 is item 202 with 10, 12
        // and 7.
        TestDb.exec("INSERT INTO view_product_details (ROW_ID, ITEM_CODE, MRP, MAX_RATE, COST) VALUES (91, 201, 5, 6, 3), (92, 202, 10, 12, 7)");
        // Product 103 at 20 is made of one unit of 202 and two units of 201, each drawn from a
        // named batch.
        HttpResponse<String> saved = save("POST", "sales", "{\"registerName\":\"SQ8\",\"deviceId\":\"d8\",\"clientUID\":\"q8-ing\","
                + "\"sessionId\":801,\"invoiceNo\":43,\"roundOffAmount\":0,\"taxType\":\"0\",\"taxes\":[{\"type\":\"SGST\",\"amount\":1.8},"
                + "{\"type\":\"CGST\",\"amount\":1.8}],\"payments\":[{\"type\":\"CASH\",\"amount\":23.6}],\"products\":[{\"rowNo\":1,"
                + "\"id\":103,\"quantity\":1,\"price\":20,\"amount\":20,\"saleAbatementPercentage\":0,\"isInclusiveTax\":\"N\",\"taxId\":2,"
                + "\"itemDiscountPercentage\":0,\"billDiscountPercentage\":0,\"igstAmount\":0,\"cessAmount\":0,\"taxAmount\":3.6}],"
                + "\"productTaxes\":[{\"rowNo\":1,\"productId\":103,\"type\":\"SGST\",\"amount\":1.8,\"value\":9},{\"rowNo\":1,"
                + "\"productId\":103,\"type\":\"CGST\",\"amount\":1.8,\"value\":9}],\"ingredients\":[{\"productCode\":103,"
                + "\"ingredientProductCode\":202,\"batchNo\":92,\"quantity\":1},{\"productCode\":103,\"ingredientProductCode\":201,"
                + "\"batchNo\":91,\"quantity\":2}]}");
        assertEquals(201, saved.statusCode(), saved.body());
        String billNo = new ObjectMapper().readTree(saved.body()).get("id").asText();
        JsonNode bill = new ObjectMapper().readTree(save("GET", "sales/" + billNo, null).body()).get("sale");
        // On row 1 the bill lists the ingredients in place of 103. Item 201 reads 2 × 5 = 10 and
        // item 202 reads 1 × 10 = 10. The SGST of 1.8 splits evenly into 0.9 each.
        assertEquals("[1 201 5.0 10.0 0.9, 1 202 10.0 10.0 0.9]", rows(bill.get("products"), "rowNo", "id", "price", "amount", "sgstAmount"));
        // Ingredient rows take selling from the batch MRP, cost from COST and mrp from MAX_RATE.
        // For 201 from batch 91 that gives 5, 3 and 6.
        assertEquals(List.of("103 201 91 2 5 3 6", "103 202 92 1 10 7 12"), TestDb.column("SELECT CONCAT_WS(' ', product_code,"
                + " ingredient_code, batch_id, quantity, selling, cost, mrp) FROM sq_sales_ingredient_dtl WHERE bill_no = " + billNo
                + " ORDER BY ingredient_code"));
    }

    @Test
    void twoProductsOfIngredientsFromOneBatchTakeItsPricesBoth() throws Exception {
        TestDb.exec("INSERT INTO view_product_details (ROW_ID, ITEM_CODE, MRP, MAX_RATE, COST) VALUES (93, 203, 8, 9, 4)");
        String product = "{\"rowNo\":%d,\"id\":%d,\"quantity\":1,\"price\":8,\"amount\":8,\"saleAbatementPercentage\":0,"
                + "\"isInclusiveTax\":\"N\",\"taxId\":2,\"itemDiscountPercentage\":0,\"billDiscountPercentage\":0,\"sgstAmount\":0,"
                + "\"cgstAmount\":0,\"igstAmount\":0,\"cessAmount\":0,\"taxAmount\":0}";
        String ingredient = "{\"productCode\":%d,\"ingredientProductCode\":203,\"batchNo\":93,\"quantity\":1}";
        HttpResponse<String> saved = save("POST", "sales", "{\"registerName\":\"SQ8\",\"deviceId\":\"d8\",\"clientUID\":\"q8-ing2\","
                + "\"sessionId\":801,\"invoiceNo\":45,\"roundOffAmount\":0,\"taxType\":\"0\",\"payments\":[{\"type\":\"CASH\","
                + "\"amount\":16}],\"products\":[" + String.format(product, 1, 104) + "," + String.format(product, 2, 105) + "],"
                + "\"ingredients\":[" + String.format(ingredient, 104) + "," + String.format(ingredient, 105) + "]}");
        assertEquals(201, saved.statusCode(), saved.body());
        String billNo = new ObjectMapper().readTree(saved.body()).get("id").asText();
        // Both products draw on batch 93, and both rows record its 8, 4 and 9.
        assertEquals(List.of("104 203 93 1 8 4 9", "105 203 93 1 8 4 9"), TestDb.column("SELECT CONCAT_WS(' ', product_code,"
                + " ingredient_code, batch_id, quantity, selling, cost, mrp) FROM sq_sales_ingredient_dtl WHERE bill_no = " + billNo
                + " ORDER BY product_code"));
    }

    @Test
    void aBillIsSavedOnceAndOnlyInAnOpenSession() throws Exception {
        // The same clientUID, q8-2, is used for every post in this test.
        String bill = "{\"registerName\":\"SQ8\",\"deviceId\":\"d8\",\"clientUID\":\"q8-2\",\"sessionId\":801,\"invoiceNo\":42,"
                + "\"roundOffAmount\":0,\"taxType\":\"0\",\"taxes\":[{\"type\":\"SGST\",\"amount\":9}],\"payments\":[{\"type\":"
                + "\"CASH\",\"amount\":118}]," + PRODUCTS + "}";
        String billNo = new ObjectMapper().readTree(save("POST", "sales", bill).body()).get("id").asText();
        HttpResponse<String> again = save("POST", "sales", bill);
        // A second single post with the same clientUID is refused.
        assertEquals(400, again.statusCode());
        assertTrue(again.body().contains("Sales already done"), again.body());
        // Inside an array, the same bill is answered with the id already stored.
        assertEquals("{\"ids\":[\"" + billNo + "\"]}", save("POST", "sales", "[" + bill + "]").body());
        // Only one header exists for q8-2 after all three posts.
        assertEquals(List.of("1"), TestDb.column("SELECT COUNT(*) FROM med_bill_hdr WHERE MBH_BILL_UID = 'q8-2'"));

        // A new clientUID on closed session 802 is refused.
        HttpResponse<String> closed = save("POST", "sales", bill.replace("q8-2", "q8-3").replace("801", "802"));
        assertEquals(400, closed.statusCode());
        assertTrue(closed.body().contains("The session is already closed"), closed.body());
    }

    @Test
    void aBillWithoutTaxesIsOfTheSalesTypeOfAGvatOrganization() throws Exception {
        // Organisation 88 has no tax type and 89 is GVAT.
        TestDb.exec("INSERT INTO Vw_Organizations (id, name) VALUES (88, 'Org H')",
                "INSERT INTO Vw_Organizations (id, name, tax_type) VALUES (89, 'Org G', 'GVAT')");
        try {
            HttpResponse<String> saved = save("POST", "sales", "{\"registerName\":\"SQ8\",\"deviceId\":\"d8\",\"clientUID\":"
                    + "\"q8-gvat\",\"sessionId\":801,\"invoiceNo\":44,\"roundOffAmount\":0,\"taxType\":\"1\",\"payments\":[{\"type\":"
                    + "\"CASH\",\"amount\":200}]," + PRODUCTS + "}");
            assertEquals(201, saved.statusCode(), saved.body());
            // With taxType 1 and no taxes posted, the bill is stored with sales_type 1.
            assertEquals(List.of("1"), TestDb.column("SELECT sales_type FROM sq_sales_hdr WHERE client_uid = 'q8-gvat'"));
        } finally {
            // Removes both rows so the tests that run later see no organisations.
            TestDb.exec("DELETE FROM Vw_Organizations WHERE id IN (88, 89)");
        }
    }

    @Test
    void anOnlineOrdersBillTakesTheNextInvoiceAndItsStates() throws Exception {
        // The SQ8W sequence row starts at 10. Row 81 of chain_master is the location the online
        // bill posts.
        TestDb.exec("INSERT INTO med_inv_seq_mast VALUES ('SQ8W', 0, 5, 10)", "INSERT INTO chain_master VALUES (81, 33)");
        // An online bill posts session 0, an online reference, a null invoice number, and a
        // customer with stateCode 29.
        HttpResponse<String> saved = save("POST", "sales", "{\"registerName\":\"SQ8W\",\"deviceId\":\"d8w\",\"clientUID\":\"q8-web\","
                + "\"sessionId\":0,\"onlineRefNo\":\"WEB-81\",\"invoiceNo\":null,\"isOnlineStockCheckReq\":false,\"locationId\":81,"
                + "\"roundOffAmount\":0,\"taxType\":0,\"customers\":[{\"name\":\"Ravi\",\"stateCode\":29}],\"taxes\":[{\"type\":"
                + "\"IGST\",\"amount\":18}],\"payments\":[{\"type\":\"CASH\",\"amount\":118}],"
                + PRODUCTS + "}");
        assertEquals(201, saved.statusCode(), saved.body());
        JsonNode bill = new ObjectMapper().readTree(save("GET", "sales/" + new ObjectMapper().readTree(saved.body()).get("id").asText(),
                null).body()).get("sale");
        // The server assigns invoice 11. The bill reads billType CA and is marked inter-state.
        assertEquals("11 WEB-81 CA 1", String.join(" ", bill.get("invoiceNo").asText(), bill.get("onlineRefNo").asText(),
                bill.get("billType").asText(), bill.get("isInterState").asText()));
        // The sequence row for SQ8W advances to 11.
        assertEquals(List.of("11"), TestDb.column("SELECT mism_seqno FROM med_inv_seq_mast WHERE mism_countercode = 'SQ8W'"));
    }

    /**
     * Joins each named field of an element with spaces, and the elements with ", " inside
     * brackets. An empty list gives "[]". A field missing from an element makes row.get return
     * null and the call throws. For example, [{id:1,q:2},{id:3,q:4}] with id and q gives "[1 2, 3
     * 4]".
     */
    static String rows(JsonNode list, String... fields) {
        StringBuilder out = new StringBuilder("[");
        for (JsonNode row : list) {
            // A length above 1 means an earlier element already followed the opening bracket, so a
            // separator is due.
            out.append(out.length() > 1 ? ", " : "");
            for (int i = 0; i < fields.length; i++) {
                out.append(i > 0 ? " " : "").append(row.get(fields[i]).asText());
            }
        }
        return out.append("]").toString();
    }
}
