/*
 * Starts a local NotificationServer on a free port before all tests and writes its URL into
 * project_properties as NS_URL, so the message the server sends after a save can be read back; the
 * server is stopped after all tests. Orders are posted through two post overloads, and order()
 * reads back the saved header as one space-joined row. The tests cover the save with its analytics
 * row and notification, modifiers, a date-only createdAt with UTC on, and rejections, including a
 * duplicate reference and the editable flag.
 */
package com.rennero.ecommerce.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.stubs.NotificationServer;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An online order is created through SalesOrder at POST /api/v1/salesOrders (Sb_Order_Save writes it); the
 * notification service (its stand-in) is told and the order is counted in the analytics.
 */
class SalesOrderTest {

    /**
     * Shared by all tests; it is set in userAndNotificationService and stopped in stop.
     */
    private static NotificationServer ns;

    @BeforeAll
    static void userAndNotificationService() throws Exception {
        // Port 0 lets the system choose a free port; ns.url() then gives the actual address.
        ns = NotificationServer.start(0);
        TestDb.exec("INSERT INTO rsm_employee_master (rem_emp_id, rem_emp_userid, rem_active) VALUES (131, 'a3user', 'A')",
                "INSERT INTO rsm_employee_dtl (userid, skew_code, api_key) VALUES (131, '514', 'a3-token')",
                "INSERT INTO RSM_LOCATION (RL_EMP_ID, RL_LOCATION_ID) VALUES (131, 2)",
                "UPDATE project_properties SET prop_value = '" + ns.url() + "' WHERE prop_name = 'NS_URL'");
    }

    @AfterAll
    static void stop() {
        ns.stop();
    }

    private static HttpResponse<String> post(String token, String params, String ref, int quantity, int paymentMode) throws Exception {
        return post(token, params, ref, quantity, paymentMode, "");
    }

    /**
     * The more argument is spliced in raw after customerName, so it must be empty or end with a
     * comma. totalQuantity is sent as quantity + 1 to match the two lines, quantity for I-1 plus 1
     * for I-2. totalAmount stays 25 whatever quantity is.
     */
    private static HttpResponse<String> post(String token, String params, String ref, int quantity, int paymentMode, String more)
            throws Exception {
        return TestWebApp.call("POST", "/api/v1/salesOrders" + params, "{\"onlineReferenceNo\":\"" + ref + "\",\"customerName\":\"Asha\"," + more
                + "\"customerMobile\":\"09876543210\",\"shippingName\":\"Asha\",\"shippingMobile\":\"09876543211\",\"paymentMode\":"
                + paymentMode + ",\"totalQuantity\":" + (quantity + 1) + ",\"totalAmount\":25,\"outletId\":2,\"orderItems\":["
                + "{\"rowNo\":1,\"itemId\":\"I-1\",\"itemName\":\"Soap\",\"quantity\":" + quantity + ",\"salePrice\":10,\"itemAmount\":20},"
                + "{\"rowNo\":2,\"itemId\":\"I-2\",\"quantity\":1,\"salePrice\":5,\"itemAmount\":5}]}",
                "X-Auth-Token", token, "Content-Type", "application/json");
    }

    private static List<String> order(String ref) throws Exception {
        // COALESCE shows '-' when there is no order type. The last term is 1 when
        // SO_GFT_CREATED_AT lies within 120 seconds of now. The method returns an empty list when
        // no order has that reference.
        return TestDb.column("SELECT CONCAT_WS(' ', SO_USER_ID, SO_PAYMENT_MODE, SO_CHANNEL, SO_LOCATION_ID, SO_CUSTOMER_MOBILE,"
                + " SO_SHIPPING_MOBILE, SO_TOTAL_QTY, COALESCE(SO_ORDER_TYPE, '-'), ABS(TIMESTAMPDIFF(SECOND, SO_GFT_CREATED_AT, NOW())) < 120)"
                + " FROM med_so_hdr WHERE SO_ONLINE_REF_NO = '" + ref + "'");
    }

    @Test
    void createsTheOrderAndTellsTheShop() throws Exception {
        HttpResponse<String> reply = post("a3-token", "", "A3-1", 2, 1);
        assertEquals(201, reply.statusCode(), reply.body());
        String pk = TestDb.column("SELECT SO_PK FROM med_so_hdr WHERE SO_ONLINE_REF_NO = 'A3-1'").get(0);
        assertEquals("{\"id\":\"" + pk + "\"}", reply.body());
        // Payment mode 1 is stored as COD, and location 2 matches both the posted outletId and the
        // user's RSM_LOCATION row. Total quantity is 3 = 2 + 1, '-' means no order type, and the
        // final 1 means the creation stamp is recent.
        assertEquals(List.of("a3user COD Ecommerce-Api 2 09876543210 09876543211 3.000 - 1"), order("A3-1"));
        assertEquals(List.of("1 I-1 Soap 2.000 10.00", "2 I-2 1.000 5.00"), TestDb.column("SELECT CONCAT_WS(' ', SOD_ROW_NO,"
                + " SOD_ITEM_ID, SOD_ITEM_NAME, SOD_QTY, SOD_SALE_PRICE) FROM med_so_dtl WHERE SOD_SO_PK = " + pk + " ORDER BY SOD_ROW_NO"));
        // The analytics row records the user's skew code 514, the mode new, and the posted outlet
        // and total.
        assertEquals(List.of("514 09876543210 new 2 A3-1 25.00 Ecommerce-Api"), TestDb.column("SELECT CONCAT_WS(' ', skew_code,"
                + " customer_mobile, order_mode, outlet_id, online_reference_no, total_amount, channel) FROM sam_ecommerce_analytics"
                + " WHERE online_reference_no = 'A3-1'"));

        // The notification may arrive after the reply, so the loop polls up to 50 times at 100 ms,
        // about five seconds, until a matching message appears.
        List<NotificationServer.Message> told = List.of();
        for (int i = 0; i < 50 && told.isEmpty(); i++) {
            Thread.sleep(100);
            told = ns.messages().stream().filter(m -> m.body.contains("New order A3-1 from Ecommerce-Api at ")).toList();
        }
        // Exactly one message must match, so a duplicate notification also fails the test.
        assertEquals(1, told.size(), ns.messages().toString());
        assertEquals("ns-token", told.get(0).token);
        assertTrue(told.get(0).body.contains("\"type\":\"ecommerce_order\""), told.get(0).body);
    }

    @Test
    void keepsTheModifiersOfTheLines() throws Exception {
        HttpResponse<String> reply = post("a3-token", "", "A3-3", 2, 1, "\"modifiers\":[{\"rowNo\":1,\"itemId\":\"M-1\","
                + "\"itemName\":\"Gift wrap\",\"quantity\":2,\"salePrice\":1.5},{\"rowNo\":2,\"itemId\":\"M-2\",\"quantity\":1}],");
        assertEquals(201, reply.statusCode(), reply.body());
        // Modifiers keep their own row numbers and join to the header through SOM_SO_PK. The
        // second modifier has no name or price, so CONCAT_WS leaves those out.
        assertEquals(List.of("A3-3 1 M-1 Gift wrap 2.000 1.50", "A3-3 2 M-2 1.000"), TestDb.column("SELECT CONCAT_WS(' ',"
                + " SO_ONLINE_REF_NO, SOM_ROW_NO, SOM_ITEM_ID, SOM_ITEM_NAME, SOM_QTY, SOM_SALE_PRICE) FROM med_so_modifier"
                + " JOIN med_so_hdr ON SO_PK = SOM_SO_PK WHERE SO_ONLINE_REF_NO = 'A3-3' ORDER BY SOM_ROW_NO"));
    }

    @Test
    void keepsADateWithoutItsTimeWhenTimesAreInUtc() throws Exception {
        // isUTCEnabled is a static flag, so it is reset in finally even when the post throws;
        // otherwise later tests would run with UTC on.
        SetupConfig.isUTCEnabled = true;
        try {
            HttpResponse<String> reply = post("a3-token", "", "A3-4", 2, 1, "\"createdAt\":\"2024-05-01\",");
            assertEquals(201, reply.statusCode(), reply.body());
        } finally {
            SetupConfig.isUTCEnabled = false;
        }
        // The date-only value is stored at midnight, with no shift from UTC conversion.
        assertEquals(List.of("2024-05-01 00:00:00"), TestDb.column("SELECT SO_CREATED_AT FROM med_so_hdr WHERE SO_ONLINE_REF_NO = 'A3-4'"));
    }

    @Test
    void rejectsBadOrdersAndMarksEditableOnes() throws Exception {
        // Both refused posts use A3-2, and the empty order("A3-2") afterwards shows that neither
        // one wrote a header.
        HttpResponse<String> badKey = post("no-such-token", "", "A3-2", 2, 1);
        assertEquals(400, badKey.statusCode());
        assertTrue(badKey.body().contains("Invalid API Key"), badKey.body());
        HttpResponse<String> noQuantity = post("a3-token", "", "A3-2", 0, 1);
        assertEquals(400, noQuantity.statusCode());
        assertTrue(noQuantity.body().contains("Quantity cannot be negative or zero"), noQuantity.body());
        assertEquals(List.of(), order("A3-2"));

        // editable=true makes the order type ESM, payment mode 2 is stored as Credit Card, and the
        // total quantity is 1 + 1 = 2.
        assertEquals(201, post("a3-token", "?editable=true", "A3-2", 1, 2).statusCode());
        assertEquals(List.of("a3user Credit Card Ecommerce-Api 2 09876543210 09876543211 2.000 ESM 1"), order("A3-2"));
        // A second post with the same reference is refused, even without the editable parameter.
        HttpResponse<String> again = post("a3-token", "", "A3-2", 1, 2);
        assertEquals(400, again.statusCode());
        assertTrue(again.body().contains("Order A3-2 already exists"), again.body());
    }
}
