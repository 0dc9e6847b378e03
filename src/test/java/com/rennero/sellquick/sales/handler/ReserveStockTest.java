/*
 * Checks stock reservation through reserveStocks, where a cart is keyed by clientUuid and holds
 * numbered rows. A reservation spreads its quantity over a product's batches at the register's
 * location, or it uses the batch the client selects. The type parameter switches the same endpoint
 * to dropping one row or clearing the cart. The cart helper reads sq_reserve_stock directly. The
 * second test checks that a short quantity is refused and that a refused bulk post keeps none of
 * its rows.
 */
package com.rennero.sellquick.sales.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import java.net.http.HttpResponse;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Stock is reserved over the batches of a product, a product is dropped and the cart cleared (ReserveStock). */
class ReserveStockTest {

    @BeforeAll
    static void batches() throws Exception {
        // SQ13 is at location 13. Item 301 has B1 (stock 3, price 20) and B2 (stock 4, price 22)
        // there, and B3 is at location 14. Item 302 has B1 with stock 5.
        TestDb.exec("INSERT INTO vw_registers (name, status, locationId) VALUES ('SQ13', 'Y', 13)",
                "INSERT INTO view_product_details (ROW_ID, ITEM_CODE, BATCH_NO, BAL_STOCK, MRP, LOCATION_CODE, DIV_ID, COMP_ID)"
                        + " VALUES (1301, 301, 'B1', 3, 20, 13, 1, 1), (1302, 301, 'B2', 4, 22, 13, 1, 1),"
                        + " (1303, 301, 'B3', 9, 22, 14, 1, 1), (1304, 302, 'B1', 5, 10, 13, 1, 1)",
                "INSERT INTO view_products (ITEM_CODE, ITEM_NAME, location_code) VALUES (301, 'Rice 1kg', 13)");
    }

    /**
     * A null type leaves the query string off, which gives a plain reservation.
     */
    private static HttpResponse<String> reserve(String type, String body) throws Exception {
        return SaleTest.save("POST", "reserveStocks" + (type == null ? "" : "?type=" + type), body);
    }

    /**
     * Lists the cart's rows as text, ordered by row and batch, so the comparisons below are
     * order-stable.
     */
    private static List<String> cart(String uuid) throws Exception {
        return TestDb.column("SELECT CONCAT_WS(' ', row_no, product_id, row_id, quantity, price) FROM sq_reserve_stock"
                + " WHERE client_uuid = '" + uuid + "' ORDER BY row_no, row_id");
    }

    @Test
    void stockIsReservedOverTheBatchesThenDroppedAndCleared() throws Exception {
        HttpResponse<String> first = reserve(null, "{\"clientUuid\":\"cart-13\",\"registerName\":\"SQ13\",\"rowNo\":1,"
                + "\"productId\":301,\"quantity\":5}");
        assertEquals(201, first.statusCode(), first.body());
        assertEquals("cart-13", new ObjectMapper().readTree(first.body()).get("id").asText());
        assertEquals(201, reserve(null, "{\"clientUuid\":\"cart-13\",\"registerName\":\"SQ13\",\"rowNo\":2,\"productId\":302,"
                + "\"quantity\":1,\"selectedBatchDetails\":[{\"columnName\":\"BATCH_NO\",\"label\":\"batch\",\"value\":\"B1\"}]}")
                .statusCode());
        // A quantity of 5 for 301 takes all 3 units of B1 and then 2 of B2. Item 302 takes its
        // selected batch B1, row 1304.
        assertEquals(List.of("1 301 1301 3 20", "1 301 1302 2 22", "2 302 1304 1 10"), cart("cart-13"));
        // The semicolon ANDs the two clauses, which narrows the result to 301's B2 row.
        assertEquals("[301 1302 2.0]", SaleTest.rows(new ObjectMapper().readTree(SaleTest.save("GET",
                "reserveStocks?q=clientUuid==cart-13;rowId==1302", null).body()).get("reserveStocks"), "productId", "rowId", "quantity"));

        assertEquals(201, reserve(null, "{\"clientUuid\":\"cart-13\",\"registerName\":\"SQ13\",\"rowNo\":1,\"productId\":301,"
                + "\"quantity\":1}").statusCode());
        // Re-reserving row 1 with quantity 1 replaces its allocation. One unit comes from B1 and
        // the B2 row is gone.
        assertEquals(List.of("1 301 1301 1 20", "2 302 1304 1 10"), cart("cart-13"));

        assertEquals(201, reserve("delete", "{\"clientUuid\":\"cart-13\",\"productId\":301,\"rowNo\":1}").statusCode());
        // Dropping product 301 at row 1 leaves 302, which now reads as row 1.
        assertEquals(List.of("1 302 1304 1 10"), cart("cart-13"));
        assertEquals(201, reserve("clear", "{\"clientUuid\":\"cart-13\"}").statusCode());
        assertEquals(List.of(), cart("cart-13"));
    }

    @Test
    void stockShortOfTheQuantityIsRefused() throws Exception {
        HttpResponse<String> one = reserve(null, "{\"clientUuid\":\"cart-13b\",\"registerName\":\"SQ13\",\"rowNo\":1,"
                + "\"productId\":301,\"quantity\":8}");
        assertEquals(400, one.statusCode());
        // Only 3 + 4 = 7 units are at location 13, because B3 sits at 14. Asking for 8 is refused
        // with the 7.0 available.
        assertTrue(one.body().contains("StockNotAvailable-7.0"), one.body());

        HttpResponse<String> bulk = reserve(null, "[{\"clientUuid\":\"cart-13b\",\"registerName\":\"SQ13\",\"rowNo\":1,"
                + "\"productId\":302,\"quantity\":2},{\"clientUuid\":\"cart-13b\",\"registerName\":\"SQ13\",\"rowNo\":2,"
                + "\"productId\":301,\"quantity\":8}]");
        assertEquals(400, bulk.statusCode());
        // The first line fits and the second does not. The error names the product and its
        // available stock.
        assertTrue(bulk.body().contains("Rice 1kg") && bulk.body().contains("availableStock"), bulk.body());
        // None of the bulk post's rows were kept, not even the one that fit.
        assertEquals(List.of(), cart("cart-13b"));
    }
}
