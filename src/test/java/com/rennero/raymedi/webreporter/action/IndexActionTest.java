/*
 * Requests /index.do from the running test web program as a fixed user and reads the h1 heading of
 * the page it returns. The heading depends on the User-Agent and on two static fields of
 * InitWebReporterServlet, base_product and smartReportsEnabled. The second test changes both
 * statics and restores them in finally, because the web program and other tests share them.
 */
package com.rennero.raymedi.webreporter.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /index.do forwards to the home page of the product (Smart Reports or not) and of the device. */
class IndexActionTest {

    private static final String PHONE = "Mozilla/5.0 (Linux; Android 14) Mobile Safari/537.36";
    private static final String DESKTOP = "Mozilla/5.0 (X11; Linux x86_64) Firefox/128.0";

    @BeforeAll
    static void user() throws Exception {
        TestWebApp.start();
        // REPLACE lets reruns reuse id 9015 without a duplicate-key failure.
        TestDb.exec("REPLACE INTO view_sr_users (ID, NAME, ROLEID, ISACTIVE) VALUES (9015, 'indexuser', 1, 'A')");
    }

    private static String home(String userAgent) throws Exception {
        // The login id and user agent go as request headers; a non-200 reply fails with its body
        // as the message.
        HttpResponse<String> resp = TestWebApp.call("GET", "/index.do", null, "X-Login-Id", "indexuser", "User-Agent", userAgent);
        assertEquals(200, resp.statusCode(), resp.body());
        // (?s) lets .* span newlines; the greedy leading .* picks the last h1, and a body without
        // any h1 is returned unchanged.
        return resp.body().replaceAll("(?s).*<h1>(.*)</h1>.*", "$1");
    }

    @Test
    void webReporterHomeByDevice() throws Exception {
        // RPOS7 is also the value the second test restores.
        assertEquals("RPOS7", InitWebReporterServlet.base_product);
        assertEquals("RayMedi WebReporter", home(DESKTOP));
        assertEquals("RayMedi WebReporter Mobile", home(PHONE));
    }

    @Test
    void smartReportsHomeByDeviceButNoMobilePackageOnDE() throws Exception {
        InitWebReporterServlet.smartReportsEnabled = true;
        try {
            assertEquals("Smart Reports", home(DESKTOP));
            assertEquals("Smart Reports Mobile", home(PHONE));
            // With base product DE, a phone gets the desktop home page.
            InitWebReporterServlet.base_product = "DE";
            assertEquals("Smart Reports", home(PHONE));
        } finally {
            InitWebReporterServlet.smartReportsEnabled = false;
            InitWebReporterServlet.base_product = "RPOS7";
        }
    }
}
