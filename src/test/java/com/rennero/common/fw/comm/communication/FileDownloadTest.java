/*
 * Runs FileDownload.main against a PeerGroup stub whose pending files live in the RELAY folder.
 * Setup points the PEER_GROUP_SITE property at the stub and sets the app folder. Each test empties
 * the receive queue, the attempts table and the import folder. The test then checks that the file
 * arrived in Transactions/Import, was queued with status 0, and was moved into the relay's done
 * folder.
 */
package com.rennero.common.fw.comm.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.stubs.PeerGroupServer;
import com.rennero.test.TestDb;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FileDownload.main fetches the relay's pending files into the NetTrade folders and queues them. */
class FileDownloadTest {

    /**
     * IMPORT lies beside the app folder, under this same root.
     */
    private static final File DIR = new File("target/filedownload-test").getAbsoluteFile();
    private static final File RELAY = new File(DIR, "relay");
    private static final File IMPORT = new File(DIR, "Transactions/Import");
    private static HttpServer relay;

    @BeforeAll
    static void start() throws Exception {
        TestDb.init();
        // This removes leftovers of earlier runs, including the relay's done folder, so the final
        // assertion reflects only this run.
        FileUtils.deleteDirectory(DIR);
        File app = new File(DIR, "app");
        app.mkdirs();
        SetupConfig.appDir = app.getPath();
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort().
        relay = PeerGroupServer.start(0, RELAY);
        // REPLACE keeps a rerun from failing on the outlet row's key.
        TestDb.exec("UPDATE project_properties SET prop_value = '127.0.0.1:" + relay.getAddress().getPort()
                + "' WHERE prop_name = 'PEER_GROUP_SITE'",
                "REPLACE INTO hq_retail_outlet_info VALUES (1, 'Head office', 'LIC100', '9000000001')");
    }

    @AfterAll
    static void stop() {
        relay.stop(0);
    }

    @BeforeEach
    void clean() throws Exception {
        TestDb.exec("DELETE FROM comm_recv_zipfiles", "DELETE FROM nt_attempts");
        FileUtils.deleteQuietly(IMPORT);
    }

    @Test
    void downloadsPendingFilesIntoImportAndQueuesThem() throws Exception {
        Files.writeString(new File(RELAY, "orders1.zip").toPath(), "zip content");

        FileDownload.main(new String[0]);

        assertEquals("zip content", Files.readString(new File(IMPORT, "orders1.zip").toPath()));
        // concat gives the file name, a space and the status, so "orders1.zip 0" means one queued
        // row with status 0.
        assertEquals(List.of("orders1.zip 0"), TestDb.column("SELECT concat(crz_f_name, ' ', crz_status) FROM comm_recv_zipfiles"));
        assertTrue(new File(RELAY, "done/orders1.zip").exists(), "the relay was told the download completed");
    }
}
