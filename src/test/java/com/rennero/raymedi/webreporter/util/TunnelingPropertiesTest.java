/*
 * Runs TunnelingProperties as a tool from WebReporter/bin under a freshly deleted
 * target/tunneling-test, after setting two peer group properties. It then compares the gateway ini
 * written at gft_gateway under the same root, which also holds the shop values seeded in the test
 * database.
 */
package com.rennero.raymedi.webreporter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennero.test.TestDb;
import com.rennero.test.TestTool;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** TunnelingProperties writes the gateway's ini from the shop (data.sql's med_shop_mast row) and the PeerGroup settings. */
class TunnelingPropertiesTest {

    @Test
    void writesTheGatewayIni() throws Exception {
        File root = new File("target/tunneling-test");
        FileUtils.deleteDirectory(root);
        TestDb.init();
        // REPLACE keeps reruns from failing on the existing property names; the port sets
        // SERVERPATH, and the site sets PEERGROUPSERVERPATH.
        TestDb.exec("REPLACE INTO project_properties (prop_name, prop_value) VALUES ('WR_PEER_GROUP_PORT', '8095'), ('PEER_GROUP_SITE', '127.0.0.1:8585')");

        TestTool.Result run = TestTool.run(new File(root, "WebReporter/bin"), TunnelingProperties.class);

        assertEquals(0, run.exitCode, run.output);
        assertEquals("[CONFIG]\r\nORDERNO=RPOS7-000001-WR\r\nCUSTOMERID=100001\r\nPRODUCT=RPOS7\r\nSERVERPATH=http://localhost:8095\r\n"
                + "PEERGROUPSERVERPATH=http://127.0.0.1:8585\r\n", Files.readString(new File(root, "gft_gateway/gft_gateway.ini").toPath()));
    }
}
