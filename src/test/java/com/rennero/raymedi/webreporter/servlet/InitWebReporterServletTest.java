/*
 * Starts the test web program, whose start runs the WebReporter initialisation, and checks what
 * that start left behind. It checks the chosen factories, the scheduled jobs, a menu role row, the
 * requests sent to the stub server, and the licence answers for add-on 805. The stub server comes
 * from TestWebApp.sam(), so its request lists hold everything sent since the web program started.
 */
package com.rennero.raymedi.webreporter.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.ecommerce.license.LicenseDataFactory;
import com.rennero.ecommerce.license.LicenseInterface;
import com.rennero.ecommerce.queryGen.QueryGenFactory;
import com.rennero.ecommerce.queryGen.QueryMySQL;
import com.rennero.ecommerce.transaction.SalesOrderFactory;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.webreporter.handler.SaveSalesOrder;
import com.rennero.stubs.SamServer;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The WebReporter's start, as web.xml loads it. */
class InitWebReporterServletTest {

    @Test
    void startRunsToItsEndAndTheLicenceIsRefusedThroughSam() throws Exception {
        TestWebApp.start();
        SamServer sam = TestWebApp.sam();

        assertEquals("RPOS7", InitWebReporterServlet.base_product);
        // The start picks the MySQL query generator and SaveSalesOrder as the sales order
        // implementation.
        assertInstanceOf(QueryMySQL.class, QueryGenFactory.getDBTypeObj());
        assertInstanceOf(SaveSalesOrder.class, SalesOrderFactory.getObject());
        // the start's cron jobs (its one-shot LAZY_INIT_JOB is gone a minute after the start, which may be long past here)
        for (String job : new String[] { "sam_post_set_job", "CUST_DBDETAILSYNC_JOB", "SAM_EMPLOYEE_SYNC_JOB" }) {
            // Each job must exist in the DEFAULT group; the failure message names the job.
            assertTrue(CommonSchedulerUtil.isJobExists(job, "DEFAULT"), job);
        }
        // The start leaves a menu role row with id 9876.
        assertEquals(List.of("9876"), TestDb.column("SELECT RMR_MENU_ID FROM rsm_menu_role WHERE RMR_MENU_ID = 9876"));

        List<SamServer.Request> status = sam.requests("wr_installation_status.php");
        // Exactly one installation status post, whose body carries customer id 100001.
        assertEquals(1, status.size());
        assertTrue(status.get(0).body.contains("\"customer_id\":\"100001\""), status.get(0).body);
        assertFalse(sam.requests("addon_analytics.php").isEmpty());

        LicenseInterface licence = LicenseDataFactory.getLicenseInfo();
        // The refused licence gives no order number, an inactive state and the refusal text.
        assertNull(licence.getAddOnOrderNumber("805"));
        assertFalse(licence.isActive("805"));
        assertEquals("The licence is not bought", licence.getLicStatusDesc("805"));
        // At least two licence requests, not an exact count, since the number of licence lookups
        // is not fixed here.
        assertTrue(sam.requests("addon_license.php?customer_id=100001").size() >= 2);
    }
}
