/*
 * Seeds user a4user with one pending order, 2401, and sends PUT requests whose body repeats the pk
 * from the path together with a new status. The first test checks that a plain status is stored as
 * sent and that "food ready" turns the order into Billed. The second test checks that an unknown
 * token or an unknown order is refused with 400 and that order 2401 never ends up cancelled.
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

/** The status of an order is set, then the order billed, through UpdateSalesOrder at PUT /api/v1/orderStatus/<id>. */
class UpdateSalesOrderTest {

    @BeforeAll
    static void order() throws Exception {
        TestDb.exec("INSERT INTO rsm_employee_master (rem_emp_id, rem_emp_userid, rem_active) VALUES (141, 'a4user', 'A')",
                "INSERT INTO rsm_employee_dtl (userid, skew_code, api_key) VALUES (141, '535', 'a4-token')",
                "INSERT INTO med_so_hdr (SO_PK, SO_ONLINE_REF_NO, SO_USER_ID, SO_STATUS) VALUES (2401, 'A4-1', 'a4user', 'Pending')");
    }

    private static HttpResponse<String> put(String token, int orderPk, String status) throws Exception {
        // The order pk goes both into the path and into the body as orderPK.
        return TestWebApp.call("PUT", "/api/v1/orderStatus/" + orderPk, "{\"orderPK\":" + orderPk + ",\"status\":\"" + status + "\"}",
                "X-Auth-Token", token, "Content-Type", "application/json");
    }

    private static List<String> status() throws Exception {
        return TestDb.column("SELECT SO_STATUS FROM med_so_hdr WHERE SO_PK = 2401");
    }

    @Test
    void setsTheStatusThenBillsTheOrder() throws Exception {
        HttpResponse<String> reply = put("a4-token", 2401, "acknowledged");
        assertEquals(200, reply.statusCode(), reply.body());
        // The reply echoes the pk as a string id.
        assertEquals("{\"id\":\"2401\"}", reply.body());
        assertEquals(List.of("acknowledged"), status());

        // "food ready" is not stored as given; it bills the order.
        assertEquals(200, put("a4-token", 2401, "food ready").statusCode());
        assertEquals(List.of("Billed"), status());
    }

    @Test
    void rejectsAnUnknownKeyAndAnUnknownOrder() throws Exception {
        HttpResponse<String> badKey = put("no-such-token", 2401, "cancelled");
        assertEquals(400, badKey.statusCode());
        assertTrue(badKey.body().contains("Invalid API Key"), badKey.body());

        HttpResponse<String> noOrder = put("a4-token", 2499, "cancelled");
        assertEquals(400, noOrder.statusCode());
        assertTrue(noOrder.body().contains("Order 2499 not found"), noOrder.body());
        // Billing an unknown order is refused as well.
        assertEquals(400, put("a4-token", 2499, "food ready").statusCode());
        // Order 2401 was only sent "cancelled" with a bad key, so its status must not be
        // cancelled.
        assertTrue(!status().contains("cancelled"));
    }
}
