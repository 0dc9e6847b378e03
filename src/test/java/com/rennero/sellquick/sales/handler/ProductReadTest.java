/*
 * Calls the product read directly through TestWebApp and checks what it returns for a register or
 * a location. Fixtures are loaded once. Register 101 is unmapped and 102 is product-mapped, both
 * at location 10. Item rows live in view_products, counter rows for 102 live in
 * view_product_counter, and batch, barcode, serial and ingredient rows hang off them. The tests
 * check which source each register reads and how duplicate item rows merge. They also check which
 * child lists attach, and how search, ordering and field selection work. Finally they check that
 * error replies carry a message or a code.
 */
package com.rennero.sellquick.sales.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ProductRead at GET /api/sellquick/v1/products, the products of a register with their children. */
class ProductReadTest {

    /**
     * Left open on purpose: each insert appends its own last column and the closing parenthesis.
     */
    private static final String COLUMNS = "(ITEM_CODE, ITEM_NAME, CATEGORY_ID, PRODUCT_TYPE, BAL_STOCK, MRP, HDR_MRP, location_code";

    @BeforeAll
    static void products() throws Exception {
        // Soap (1001) appears twice at location 10, with stock 5 and 3. Item 1003 is at location
        // 20, 1004 is product type 4, and 1005 has Soap as an ingredient.
        TestDb.exec("INSERT INTO vw_registers (id, name, locationId, isProductMapped) VALUES (101, 'R101', 10, 0), (102, 'R102', 10, 1)",
                "INSERT INTO view_products " + COLUMNS + ", SYNC_TS) VALUES (1001, 'Soap', 7, 1, 5, 20, 21, 10, '2024-01-02 10:00:00'),"
                        + " (1001, 'Soap', 7, 1, 3, 22, 21, 10, '2024-01-05 10:00:00'), (1002, 'Shampoo', 8, 2, 0, 40, 45, 10, NULL),"
                        + " (1003, 'Elsewhere', 7, 1, 9, 10, 10, 20, NULL), (1004, 'Matrix shirt', 7, 4, 2, 99, 99, 10, NULL),"
                        + " (1005, 'Sandwich', 7, 1, 1, 50, 50, 10, NULL)",
                "INSERT INTO view_product_counter " + COLUMNS + ", COUNTER_CODE) VALUES (1002, 'Shampoo', 8, 2, 4, 40, 45, 10, 102)",
                "INSERT INTO view_product_details (ROW_ID, ITEM_CODE, BATCH_NO, BAL_STOCK, MRP, MAX_RATE, LOCATION_CODE)"
                        + " VALUES (1, 1001, 'B1', 5, 20, 25, 10), (2, 1001, 'B2', 3, 22, 25, 10), (3, 1001, 'B3', 7, 20, 25, 20)",
                "INSERT INTO view_product_eancode (AUTO_ID, ITEM_CODE, EANCODE, RATE) VALUES (1, 1001, '890100', 20)",
                "INSERT INTO view_product_serials (ITEM_CODE, ROW_ID, SERIAL1, LOCATION_CODE) VALUES (1001, 2, 'SN-1', 10)",
                "INSERT INTO view_product_ingredients (ITEM_CODE, INGREDIENT_CODE, INGREDIENT_NAME, QUANTITY, LOCATION_CODE)"
                        + " VALUES (1005, 1001, 'Soap', 1, 10)");
    }

    /**
     * Unlike SaleTest.save, this sends no content type and asserts 200 before parsing. Even the
     * error replies below must arrive with status 200.
     */
    private static JsonNode get(String query) throws Exception {
        HttpResponse<String> reply = TestWebApp.call("GET", "/api/sellquick/v1/products?" + query, null);
        assertEquals(200, reply.statusCode(), reply.body());
        return new ObjectMapper().readTree(reply.body());
    }

    @Test
    void readsTheRegistersProductsWithTheirChildren() throws Exception {
        JsonNode reply = get("registerId=101&orderBy=id");
        JsonNode products = reply.get("products");
        // Of the five items at location 10, register 101 gets 1001 and 1002. Items 1004 and 1005
        // only appear when the assembly and matrix flags are set, as the read at the end shows.
        assertEquals(2, products.size(), reply.toString());
        JsonNode soap = products.get(0);
        // Soap's two rows merge: stock 5 + 3 = 8. Price 22 and the sync time both come from the
        // row with the later SYNC_TS.
        assertEquals("1001 Soap 8.0 22.0 2024-01-05 10:00:00", soap.get("id") + " " + soap.get("name").asText() + " "
                + soap.get("stock") + " " + soap.get("price") + " " + soap.get("syncTS").asText());
        assertEquals("B1 B2", soap.get("skuDetails").get(0).get("skuNo").asText() + " "
                + soap.get("skuDetails").get(1).get("skuNo").asText());
        // Batch B3 is at location 20, so Soap lists only B1 and B2.
        assertEquals(2, soap.get("skuDetails").size());
        assertEquals("890100", soap.get("eanCodeDetails").get(0).get("barcode").asText());
        assertEquals("SN-1", soap.get("serialNumberDetails").get(0).get("serial1").asText());
        assertEquals(0, soap.get("ingredients").size());
        assertEquals(false, soap.has("products"), "the root segment is no child of itself");
        // Shampoo reads price 45.0 although its MRP column is 40, and it is listed with stock 0.
        assertEquals("1002 45.0", products.get(1).get("id") + " " + products.get(1).get("price"));
        assertEquals(2, reply.get("totalRecords").asInt());

        // With assembly and matrix set, 1004 and 1005 join the list for a count of 4. Ordered by
        // id, 1005 comes last.
        JsonNode all = get("locationId=10&assembly=true&matrix=true&orderBy=id").get("products");
        assertEquals(4, all.size());
        assertEquals("Soap", all.get(3).get("ingredients").get(0).get("name").asText());
    }

    @Test
    void mappedRegisterReadsItsCounterProducts() throws Exception {
        // Mapped register 102 reads its counter row, so Shampoo shows stock 4 instead of the 0 in
        // view_products.
        JsonNode products = get("registerId=102").get("products");
        assertEquals(1, products.size());
        assertEquals("1002 4.0", products.get(0).get("id") + " " + products.get(0).get("stock"));
        JsonNode found = get("registerId=102&q=name==Shampoo").get("products");
        assertEquals(1, found.size());
        assertEquals(1002, found.get(0).get("id").asInt());
    }

    @Test
    void searchesFieldsAndErrors() throws Exception {
        // Soap's merged stock of 8 passes the gt=0 test. Shampoo's 0 does not.
        JsonNode byStock = get("registerId=101&q=stock=gt=0").get("products");
        assertEquals("[1001]", "[" + byStock.get(0).get("id") + "]");
        assertEquals(1, byStock.size());
        // The comma ORs the two category clauses. The descending order puts 1002 first.
        JsonNode byCategory = get("registerId=101&q=CategoryId==7,CategoryId==8&orderBy=id%20desc").get("products");
        assertEquals(2, byCategory.size());
        assertEquals(1002, byCategory.get(0).get("id").asInt());
        JsonNode fields = get("registerId=101&q=name==Soap&fields=name,stock").get("products").get(0);
        // Field selection trims the row to name and stock, but the id still comes back.
        assertEquals("Soap 8.0 1001", fields.get("name").asText() + " " + fields.get("stock") + " " + fields.get("id"));

        // With neither registerId nor locationId, the reply carries the message below.
        assertEquals("registerId or locationId is required in search params", get("").get("error").get("message").asText());
        // A search that matches nothing replies with code 5004.
        assertEquals(5004, get("registerId=101&q=name==None").get("code").asInt());
    }
}
