/*
 * Inserts two outlet rows into ftp_settings, runs StockLookUp.initService and checks the outlets
 * it leaves in InitWebReporterServlet.slaOutlets. The web outlet (trans_type W) gets a WebReporter
 * URL built from its address. The store outlet (trans_type S), which has no address, leads to a
 * request to the SAM server from TestWebApp. The rows are deleted in finally so that other tests
 * reading ftp_settings do not see them.
 */
package com.rennero.ecommerce.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.ecommerce.model.EcomOutlet;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.stubs.SamServer;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The stock look-up outlets the start reads on MySQL: a web outlet by its address, another through SAM. */
class StockLookUpTest {

    @Test
    void outletsAreReadFromNetTradeSettings() throws Exception {
        SamServer sam = TestWebApp.sam();
        TestDb.exec("INSERT INTO ftp_settings (name, url, nt_lic, trans_type, ptype) VALUES"
                        + " ('Web outlet', '127.0.0.1', 'LIC-1', 'W', 'O'), ('Store outlet', '', 'LIC-2', 'S', 'O')");
        try {
            assertTrue(StockLookUp.initService());
        } finally {
            TestDb.exec("DELETE FROM ftp_settings WHERE nt_lic IN ('LIC-1', 'LIC-2')");
        }
        Map<String, EcomOutlet> outlets = new HashMap<>();
        // Outlets are re-keyed by name so the test does not depend on the keys of slaOutlets.
        for (EcomOutlet outlet : InitWebReporterServlet.slaOutlets.values()) {
            outlets.put(outlet.getOutletName(), outlet);
        }
        assertEquals("http://127.0.0.1:8482/WebReporter", outlets.get("Web outlet").getDomainUrl());
        // The store outlet has no customer id after the look-up.
        assertNull(outlets.get("Store outlet").getCustomerId());
        // The SAM request for get_root_order.php carries the second licence as LIC2, without its
        // hyphen.
        assertTrue(sam.requests("get_root_order.php").stream().anyMatch(r -> r.body.contains("LIC2")));
    }
}
