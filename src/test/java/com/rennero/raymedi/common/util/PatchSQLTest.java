/*
 * Runs PatchSQL.main on patch files generated under target/patchsql-test and checks the rows their
 * queries leave in the test database. patch writes a querymanager XML with queries numbered from
 * 1, and runMain calls main and then restores System.out and System.err. init sets up an outlet
 * row with id 1 and two scratch tables that all tests share. It also points
 * ConnectionUtil.hqUserName at the test database name, so the outlet placeholders resolve. Each
 * test uses its own ids or names, so the shared rows do not clash.
 */
package com.rennero.raymedi.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.test.TestDb;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PatchSQL runs a patch file's queries on the program's database. */
class PatchSQLTest {

    private static final File DIR = new File("target/patchsql-test");

    @BeforeAll
    static void init() throws Exception {
        TestDb.init();
        DIR.mkdirs();
        new File("log").mkdirs();
        ConnectionUtil.hqUserName = TestDb.NAME;
        // REPLACE keeps outlet 1 valid on reruns; the placeholders $hq_outlet_id$ and
        // #hq_outlet_id# are expected to resolve to this 1.
        TestDb.exec("REPLACE INTO hq_retail_outlet_info VALUES (1, 'Head office', 'LIC100', '9000000001')",
                "CREATE TABLE IF NOT EXISTS patch_test_item (id INT PRIMARY KEY, name VARCHAR(50), outlet INT)",
                "CREATE TABLE IF NOT EXISTS patch_test_log (name VARCHAR(50))");
    }

    /** Runs PatchSQL's main on a patch file of the queries (order 1, 2, ...); ex_type="wm_proc" when a query starts with "wm:". */
    static File patch(String name, String... queries) throws Exception {
        StringBuilder xml = new StringBuilder("<querymanager version=\"1\">");
        for (int i = 0; i < queries.length; i++) {
            // A "wm:" prefix is stripped and marks the query ex_type="wm_proc": patch("a.xml",
            // "x", "wm:y") gives query 1 as x and query 2 as y of type wm_proc.
            boolean wm = queries[i].startsWith("wm:");
            xml.append("<query order=\"").append(i + 1).append(wm ? "\" ex_type=\"wm_proc\">" : "\">")
                    .append("<![CDATA[").append(wm ? queries[i].substring(3) : queries[i]).append("]]></query>");
        }
        File file = new File(DIR, name);
        Files.writeString(file.toPath(), xml.append("</querymanager>").toString());
        return file;
    }

    private static void runMain(File file) {
        // Both streams are saved before main runs, since main may replace them.
        PrintStream out = System.out, err = System.err;
        try {
            PatchSQL.main(new String[] { file.getPath() });
        } finally {
            // Restored in finally, so later tests print to the real console even if main throws.
            System.setOut(out);
            System.setErr(err);
        }
    }

    @Test
    void patchRunsItsQueriesWithTheirPlaceholdersAndTemplates() throws Exception {
        // The first two queries try both placeholder syntaxes; the third is a template that
        // inserts only when $dbname is MYSQL, writing that name as the item.
        runMain(patch("items_MYSQL.xml",
                "insert into patch_test_item values (1, 'first', $hq_outlet_id$)",
                "insert into patch_test_item values (2, 'second', #hq_outlet_id#)",
                "wm:#if ($dbname == \"MYSQL\") insert into patch_test_item values (3, '$dbname', 0) #end"));

        // Both placeholder rows get outlet 1, and row 3 shows the template filled $dbname with
        // MYSQL.
        assertEquals(List.of("1 first 1", "2 second 1", "3 MYSQL 0"),
                TestDb.column("SELECT concat_ws(' ', id, name, outlet) FROM patch_test_item WHERE id <= 3 ORDER BY id"));
    }

    @Test
    void failedQueryIsLoggedWithItsErrorCodeAndTheOthersRun() throws Exception {
        List<String> log = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // The handler is attached to the logger named by the literal string "PatchSQL.class", so
        // it only sees records logged under exactly that name.
        Logger.getLogger("PatchSQL.class").addHandler(handler);
        try {
            // The second insert reuses key 10 and fails with a duplicate-key error (MySQL code
            // 1062), yet the third insert still runs.
            File file = patch("dup_MYSQL.xml", "insert into patch_test_item values (10, 'a', 0)",
                    "insert into patch_test_item values (10, 'again', 0)", "insert into patch_test_item values (11, 'b', 0)");
            runMain(file);

            assertEquals(List.of("10 a", "11 b"), TestDb.column("SELECT concat_ws(' ', id, name) FROM patch_test_item WHERE id >= 10 ORDER BY id"));
            // The failed query is logged by its order, which comes back as "2.0".
            assertEquals(List.of("2.0"), TestDb.column("SELECT order_no FROM dbpatch_error_log WHERE file_name = '" + file.getAbsolutePath() + "'"));
            assertTrue(log.stream().anyMatch(m -> m.contains("error code= 1062")), "the log names the database's error code");
        } finally {
            // Removed in finally, so the handler stops collecting records for later tests.
            Logger.getLogger("PatchSQL.class").removeHandler(handler);
        }
    }

    @Test
    void viewFileRunsAQueryOnlyWhenItChanged() throws Exception {
        // Unlike the other files, this name has no _MYSQL suffix. The second run of the unchanged
        // file inserts nothing, and rewriting its query makes the third run insert v2, so each
        // value appears once.
        File file = patch("log_view.xml", "insert into patch_test_log values ('v1')");
        runMain(file);
        runMain(file);
        patch("log_view.xml", "insert into patch_test_log values ('v2')");
        runMain(file);

        assertEquals(List.of("v1", "v2"), TestDb.column("SELECT name FROM patch_test_log ORDER BY name"));
    }
}
