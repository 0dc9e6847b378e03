/*
 * Exercises the add-on order endpoints against the SAM stub. orderDetails asks the stub's
 * prepaidLicense.php for orders after the last order in ADDON_ORDER_HISTORY. orderCount reports
 * the count held in ADDON_ORDER_SUMMARY. The second test points SAM_URL at a port where nothing is
 * meant to answer, and restores the URL in finally.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennero.stubs.SamServer;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The prepaid add-on orders, synced from SAM (/ecom/addonOrder/orderDetails) and counted (/orderCount). */
class AddonOrderCountTest {

    @Test
    void syncsFromSamAndCountsTheOrdersLeft() throws Exception {
        SamServer sam = TestWebApp.sam();
        // Both tables are emptied first, so the last synced order is ORD-2, the later of the two
        // rows, and the stored count is 64.
        TestDb.exec("DELETE FROM ADDON_ORDER_SUMMARY", "DELETE FROM ADDON_ORDER_HISTORY",
                "INSERT INTO ADDON_ORDER_HISTORY (SKEW_CODE, ORDER_NO, ORDER_PURCHASED, PURCHASED_DATE, ORDER_OLD_VALUE,"
                        + " ORDER_NEW_VALUE, ORDER_STATUS) VALUES ('805', 'ORD-1', '50', '2026-01-05 10:00:00', '0', '50', 'paid'),"
                        + " ('805', 'ORD-2', '20', '2026-02-01 09:00:00', '50', '70', 'paid')",
                "INSERT INTO ADDON_ORDER_SUMMARY (SKEW_CODE, CURRENT_ORDER_COUNT, LAST_UPDATED) VALUES ('805', 64, '2026-02-01')");

        HttpResponse<String> sync = TestWebApp.call("GET", "/ecom/addonOrder/orderDetails", null);
        assertEquals(200, sync.statusCode(), sync.body());
        // The stub reports no new orders, so the count read next stays 64.
        assertEquals("{\"orderStatus\":\"No new orders\"}", sync.body());
        List<SamServer.Request> asked = sam.requests("prepaidLicense.php");
        // The newest request sent to the stub carries the customer id and ORD-2 as
        // lastSyncedOrder.
        assertEquals("/license_module/prepaidLicense.php?customerId=100001&lastSyncedOrder=ORD-2",
                asked.get(asked.size() - 1).path);

        HttpResponse<String> count = TestWebApp.call("GET", "/ecom/addonOrder/orderCount", null);
        assertEquals(200, count.statusCode(), count.body());
        // Both values come back as JSON strings, not as a boolean and a number.
        assertEquals("{\"isLicensePurchased\":\"false\",\"orderCount\":\"64\"}", count.body());
    }

    @Test
    void aSyncThatCannotReachSamIsNoSyncWithoutOrders() throws Exception {
        String samUrl = TestWebApp.sam().url();
        // When SAM can't be reached, the sync answers with a 'Failed to read or write' status
        // body.
        TestDb.exec("UPDATE project_properties SET prop_value = 'http://127.0.0.1:9' WHERE prop_name = 'SAM_URL'");
        try {
            assertEquals("{\"orderStatus\":\"Failed to read or write\"}",
                    TestWebApp.call("GET", "/ecom/addonOrder/orderDetails", null).body());
        } finally {
            // The stub's URL is put back even when the assertion fails, so the other test still
            // reaches the stub.
            TestDb.exec("UPDATE project_properties SET prop_value = '" + samUrl + "' WHERE prop_name = 'SAM_URL'");
        }
    }
}
