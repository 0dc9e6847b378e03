/*
 * Drives the DE order endpoints over HTTP and checks the database after each call. A user is set
 * up once for the class, holding token a4-de-token and location 3. One test posts an order and
 * then updates it. The other sends updates with a wrong location and with an unknown reference,
 * and expects both to be refused.
 */
package com.rennero.ecommerce.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The DE API: an order saved through DeSalesOrder (POST /api/v1/deSalesOrders) is taken into the sales
 * orders after the commit, then changed through DeSalesOrderUpdate (PUT /api/v1/deSalesOrderUpdates/<id>).
 */
class DeSalesOrderTest {

    /**
     * Reads the status, customer, total quantity and total amount of the header with reference
     * A4-DE-1 as one space-joined string.
     */
    private static final String ORDER = "SELECT CONCAT_WS(' ', SO_STATUS, SO_CUSTOMER_ID, SO_TOTAL_QTY, SO_TOTAL_AMOUNT) FROM med_so_hdr"
            + " WHERE SO_ONLINE_REF_NO = 'A4-DE-1'";

    @BeforeAll
    static void user() throws Exception {
        // Employee 142 gets API key a4-de-token under skew code 733 and is mapped to location 3.
        // Location 3 is the one the update below accepts, while location 4 is refused.
        TestDb.exec("INSERT INTO rsm_employee_master (rem_emp_id, rem_emp_userid, rem_active) VALUES (142, 'a4de', 'A')",
                "INSERT INTO rsm_employee_dtl (userid, skew_code, api_key) VALUES (142, '733', 'a4-de-token')",
                "INSERT INTO RSM_LOCATION (RL_EMP_ID, RL_LOCATION_ID) VALUES (142, 3)");
    }

    private static HttpResponse<String> update(String body) throws Exception {
        // Every update is sent to path id 1, and the order is named by onlineReferenceNo in the
        // body. The reply id is checked against SO_PK, not against this path.
        return TestWebApp.call("PUT", "/api/v1/deSalesOrderUpdates/1", body, "X-Auth-Token", "a4-de-token",
                "Content-Type", "application/json");
    }

    @Test
    void savesThenUpdatesAnOrder() throws Exception {
        HttpResponse<String> saved = TestWebApp.call("POST", "/api/v1/deSalesOrders", "{\"onlineReferenceNo\":\"A4-DE-1\","
                + "\"locationId\":3,\"customerId\":\"C-9\",\"dtl\":[{\"rowNo\":1,\"itemId\":\"I-1\",\"quantity\":2,\"salePrice\":5},"
                + "{\"rowNo\":2,\"itemId\":\"I-2\",\"quantity\":1,\"salePrice\":2.5}]}", "Content-Type", "application/json");
        assertEquals(201, saved.statusCode(), saved.body());
        // The totals trace as follows: quantities 2 + 1 give 3.000, and amounts 2 × 5 + 1 × 2.5
        // give 12.50, with status Pending.
        assertEquals(List.of("Pending C-9 3.000 12.50"), TestDb.column(ORDER));
        // AOH_PROCESSED = 1 marks the API order row as taken into med_so_hdr.
        assertEquals(List.of("1"), TestDb.column("SELECT AOH_PROCESSED FROM API_ORDER_HDR WHERE AOH_ONLINE_REF_NO = 'A4-DE-1'"));

        HttpResponse<String> updated = update("{\"onlineReferenceNo\":\"A4-DE-1\",\"locationId\":3,\"status\":\"Confirmed\","
                + "\"dtl\":[{\"rowNo\":1,\"itemId\":\"I-3\",\"quantity\":4,\"salePrice\":3}]}");
        assertEquals(200, updated.statusCode(), updated.body());
        assertEquals("{\"id\":\"" + TestDb.column("SELECT SO_PK FROM med_so_hdr WHERE SO_ONLINE_REF_NO = 'A4-DE-1'").get(0) + "\"}",
                updated.body());
        // The single new line replaces both old ones: 4 × 3 gives 12.00 and quantity 4.000.
        // Customer C-9 is kept although the update body does not carry it.
        assertEquals(List.of("Confirmed C-9 4.000 12.00"), TestDb.column(ORDER));
        assertEquals(List.of("I-3"), TestDb.column("SELECT SOD_ITEM_ID FROM med_so_dtl INNER JOIN med_so_hdr ON SO_PK = SOD_SO_PK"
                + " WHERE SO_ONLINE_REF_NO = 'A4-DE-1'"));
    }

    @Test
    void rejectsAnotherLocationAndAnUnknownOrder() throws Exception {
        HttpResponse<String> otherLocation = update("{\"onlineReferenceNo\":\"A4-DE-1\",\"locationId\":4,\"dtl\":[]}");
        assertEquals(400, otherLocation.statusCode());
        assertTrue(otherLocation.body().contains("Invalid LocationId"), otherLocation.body());

        // This body carries no locationId and still reaches the not-found check for A4-DE-404.
        HttpResponse<String> unknown = update("{\"onlineReferenceNo\":\"A4-DE-404\",\"status\":\"Confirmed\",\"dtl\":[]}");
        assertEquals(400, unknown.statusCode());
        assertTrue(unknown.body().contains("Order A4-DE-404 not found"), unknown.body());
    }
}
