/*
 * Checks SAM analytics posting against the stub SAM server. The test inserts one log row through
 * the database-specific log query and runs doUpdate twice. It then expects the first post to carry
 * the order, the second to carry an empty analytics array, and the row to be marked Y.
 */
package com.rennero.addon_analytics.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.ecommerce.queryGen.QueryGenFactory;
import com.rennero.stubs.SamServer;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The analytics post to SAM: the orders the e-commerce save logs are posted once, then marked. */
class SamAnalyticTest {

    @Test
    void loggedOrdersArePostedOnceAndMarked() throws Exception {
        SamServer sam = TestWebApp.sam();
        try (Connection con = TestDb.connect();
                PreparedStatement ps = con.prepareStatement(QueryGenFactory.getDBTypeObj().getLogQuery())) {
            // The eight values are bound by position, starting at 1, to the log query's
            // placeholders.
            Object[] values = { 531, "9000000001", "new", "1", "WEB-77", "250.50", "Website", "100001" };
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
        // The stub is shared, so posts are counted relative to those already recorded.
        int before = sam.requests("addon_analytics.php").size();

        SamAnalytic.doUpdate("WebReporter");
        // The second run shows that an order already sent is not sent again.
        SamAnalytic.doUpdate("WebReporter");

        List<SamServer.Request> posts = sam.requests("addon_analytics.php");
        assertEquals(before + 2, posts.size());
        String first = posts.get(before).body;
        assertTrue(first.contains("\"online_reference_no\":\"WEB-77\"") && first.contains("\"channel\":\"Website\""), first);
        assertTrue(posts.get(before + 1).body.contains("\"analytics\":[]"), posts.get(before + 1).body);
        // List.of("Y") also asserts that exactly one row has this reference.
        assertEquals(List.of("Y"), TestDb.column("SELECT sync_status FROM sam_ecommerce_analytics WHERE online_reference_no = 'WEB-77'"));
    }
}
