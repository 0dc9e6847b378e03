/*
 * Runs the EnvironmentCheck tool in scratch folders that do or don't hold a localdata.ini, then
 * checks which server URLs it wrote to project_properties. Before each test the four watched
 * properties are snapshotted, with GOSECURE_URL seeded first. After each test the snapshot is
 * written back and GOSECURE_URL is deleted. The exit code tells the outcome: 0 when the URLs were
 * rewritten, 11 for a production ini and 1 when there is no ini.
 */
package com.rennero.raymedi.webreporter.util.preReqCheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennero.test.TestDb;
import com.rennero.test.TestTool;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** EnvironmentCheck points the project properties at the dev or preprod servers named by localdata.ini. */
class EnvironmentCheckTest {

    /**
     * Rows come back as name=value sorted by name, so lists compare in a fixed order and restore
     * can split them.
     */
    private static final String PROPS = "SELECT concat(prop_name, '=', prop_value) FROM project_properties"
            + " WHERE prop_name IN ('SAM_URL', 'PEER_GROUP_SITE', 'ECOMMERCE_SAM_URL', 'GOSECURE_URL') ORDER BY prop_name";
    private List<String> before;

    @BeforeEach
    void keep() throws Exception {
        // GOSECURE_URL is seeded before the snapshot is taken, so the snapshot holds its value
        // too.
        TestDb.exec("REPLACE INTO project_properties VALUES ('GOSECURE_URL', 'http://127.0.0.1:1')");
        before = TestDb.column(PROPS);
    }

    @AfterEach
    void restore() throws Exception {
        for (String row : before) {
            String[] kv = row.split("=", 2);
            TestDb.exec("UPDATE project_properties SET prop_value = '" + kv[1] + "' WHERE prop_name = '" + kv[0] + "'");
        }
        // The seeded row is dropped last, after the loop has written its snapshot value back.
        TestDb.exec("DELETE FROM project_properties WHERE prop_name = 'GOSECURE_URL'");
    }

    /** Runs the tool three folders below one that holds localdata.ini (none when ini is null). */
    private static TestTool.Result check(String name, String ini) throws Exception {
        File root = new File("target/envcheck-test/" + name);
        FileUtils.deleteDirectory(root);
        root.mkdirs();
        if (ini != null) {
            Files.writeString(new File(root, "localdata.ini").toPath(), ini);
        }
        return TestTool.run(new File(root, "WebReporter/web/WEB-INF"), EnvironmentCheck.class);
    }

    @Test
    void devServersPointThePropertiesAtDev() throws Exception {
        // With a dev GFTSERVER, the tool exits 0 and replaces all four URLs. Note that the stored
        // GOSECURE_URL value begins with a space.
        TestTool.Result run = check("dev", "GFTSERVER=https://LabTest.example/gft\n");

        assertEquals(0, run.exitCode, run.output);
        assertEquals(List.of("ECOMMERCE_SAM_URL=http://sam-dev.example/license_module/addonActivation.php?req=plugin",
                "GOSECURE_URL= http://stats-qa.example", "PEER_GROUP_SITE=mysqldb:7373", "SAM_URL=http://sam-dev.example"),
                TestDb.column(PROPS));
    }

    @Test
    void prodOrNoIniChangeNothingAndPreprodHasItsOwnStatsServer() throws Exception {
        // A production ini exits 11 and a missing ini exits 1. Neither run may touch the four
        // properties, which the next lines check against the snapshot.
        assertEquals(11, check("prod", "GFTSERVER=https://sam.example\nGFTSTORESERVER=https://store.example\n").exitCode);
        assertEquals(1, check("none", null).exitCode);
        assertEquals(before, TestDb.column(PROPS));

        // Preprod also exits 0 and gets its own stats server, again stored with a leading space.
        assertEquals(0, check("preprod", "GFTSERVER=https://preprod.example\n").exitCode);
        assertEquals(List.of(" http://stats.example"), TestDb.column("SELECT prop_value FROM project_properties WHERE prop_name = 'GOSECURE_URL'"));
    }
}
