/*
 * Exercises DefaultValueUpdate.mainProxy end to end. Each test writes a setup XML, plus the data
 * files it names, into target/defaultvalueupdate-test, runs mainProxy with the setup path and any
 * flags, then checks the database through TestDb. The tests expect 0 from runs whose files load
 * and 1 from the run whose file is malformed. They share the setup_test_log table created once in
 * init, and each test filters its checks by the name its own patch inserts, so rows left by other
 * tests do not disturb it.
 */
package com.rennero.raymedi.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.rennero.common.rfw.util.CreateGenReportGenerator;
import com.rennero.common.rfw.util.CreateGenReportGeneratorDE;
import com.rennero.test.TestDb;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DefaultValueUpdate runs the updaters of a setup file. */
class DefaultValueUpdateTest {

    /**
     * The path is relative to the working directory; the setup files and data files all sit
     * directly in it, and encrypted entries must leave no copy in its temp subfolder.
     */
    private static final File DIR = new File("target/defaultvalueupdate-test");

    @BeforeAll
    static void init() throws Exception {
        TestDb.init();
        DIR.mkdirs();
        // The table is created once for the class; every PatchSQL file below inserts one row per
        // load, which is how the tests count loads.
        TestDb.exec("CREATE TABLE IF NOT EXISTS setup_test_log (name VARCHAR(50))");
    }

    /**
     * confs holds pairs of entry name and updater class, so an odd count throws
     * ArrayIndexOutOfBoundsException at confs[i + 1]. For ("once", PatchSQL) the entry is <conf
     * name="once" class="...PatchSQL" xmlfile="once_#dbname#.xml"/>, and the data files the tests
     * write put MYSQL in the placeholder's place, as in once_MYSQL.xml.
     */
    private static String setup(String name, String... confs) throws Exception {
        StringBuilder xml = new StringBuilder("<setup>");
        for (int i = 0; i < confs.length; i += 2) {
            xml.append("<conf name=\"").append(confs[i]).append("\" class=\"").append(confs[i + 1])
                    .append("\" xmlfile=\"").append(confs[i]).append("_#dbname#.xml\"/>");
        }
        File file = new File(DIR, name);
        Files.writeString(file.toPath(), xml.append("</setup>").toString());
        return file.getPath();
    }

    private static void file(String name, String text) throws Exception {
        Files.writeString(new File(DIR, name).toPath(), text);
    }

    @Test
    void setupRunsItsUpdaters() throws Exception {
        file("settings_MYSQL.xml", "<querymanager><query order=\"1\"><![CDATA[insert into setup_test_log values ('settings')]]></query></querymanager>");
        file("reports_MYSQL.xml", Files.readString(Path.of("src/main/resources/smartreports/sales_register.xml")));
        // the DE loader loads its file into the database of each data source of dsname_info
        file("dereports_MYSQL.xml", "<reportlist min_report_id='9101' max_report_id='9101'><report id='9101' name='Stock DE' base='1'>"
                + "<sql><![CDATA[FROM sales_register SR]]></sql><column name='SR.ITEM_NAME' title='Item'/></report></reportlist>");
        // Gives the DE loader the data source jdbc/mydb to load report 9101 into.
        TestDb.exec("INSERT INTO dsname_info VALUES ('jdbc/mydb')");

        // One run with three entries; it must return 0 with all three loaders succeeding.
        assertEquals(0, DefaultValueUpdate.mainProxy(new String[] { setup("setup.xml", "settings", PatchSQL.class.getName(),
                "reports", CreateGenReportGenerator.class.getName(), "dereports", CreateGenReportGeneratorDE.class.getName()) }));

        assertEquals(List.of("settings"), TestDb.column("SELECT name FROM setup_test_log WHERE name = 'settings'"));
        // Id 1001 comes from the bundled sales_register.xml, while 9101 is the id fixed in the DE
        // file above.
        assertEquals(List.of("Sales Register"), TestDb.column("SELECT report_name FROM sr_report_base WHERE report_id = 1001"));
        assertEquals(List.of("Stock DE"), TestDb.column("SELECT report_name FROM sr_report_base WHERE report_id = 9101"));
    }

    @Test
    void aDatabaseWhoseLoadFailsDoesNotMakeTheNextSkipTheReports() throws Exception {
        // jdbc/empty names a database without the report tables, so its load fails after the report ids were read
        TestDb.exec("CREATE DATABASE IF NOT EXISTS " + TestDb.NAME + "_empty", "DELETE FROM dsname_info",
                "INSERT INTO dsname_info VALUES ('jdbc/empty'), ('jdbc/mydb')");
        // dsname_info now lists jdbc/empty ahead of jdbc/mydb. The property is read once before
        // dbConfig is opened by reflection, and the cast below expects that field to hold a
        // Properties.
        ConnectionUtil.getDBConfigProperty("Database_Name");
        Field config = ConnectionUtil.class.getDeclaredField("dbConfig");
        config.setAccessible(true);
        ((Properties) config.get(null)).setProperty("empty.Database_Name", TestDb.NAME + "_empty");
        file("dereportstwo_MYSQL.xml", "<reportlist min_report_id='9102' max_report_id='9102'><report id='9102' name='Stock DE2'"
                + " base='1'><sql><![CDATA[FROM sales_register SR]]></sql><column name='SR.ITEM_NAME' title='Item'/></report></reportlist>");

        // The return value is not asserted because the load into jdbc/empty fails; the test only
        // requires that 9102 still reaches the main database.
        DefaultValueUpdate.mainProxy(new String[] { setup("setup_de.xml", "dereportstwo", CreateGenReportGeneratorDE.class.getName()) });

        assertEquals(List.of("Stock DE2"), TestDb.column("SELECT report_name FROM sr_report_base WHERE report_id = 9102"));
    }

    @Test
    void unchangedFileIsNotLoadedAgainUnlessFull() throws Exception {
        String setup = setup("setup_once.xml", "once", PatchSQL.class.getName());
        file("once_MYSQL.xml", "<querymanager><query order=\"1\"><![CDATA[insert into setup_test_log values ('once')]]></query></querymanager>");

        // With -optimize true the second run finds the same file and skips it, leaving one 'once'
        // row; -optimize false loads it again, giving two.
        assertEquals(0, DefaultValueUpdate.mainProxy(new String[] { setup, "-optimize", "true" }));
        assertEquals(0, DefaultValueUpdate.mainProxy(new String[] { setup, "-optimize", "true" }));
        assertEquals(List.of("once"), TestDb.column("SELECT name FROM setup_test_log WHERE name = 'once'"));

        assertEquals(0, DefaultValueUpdate.mainProxy(new String[] { setup, "-optimize", "false" }));
        assertEquals(List.of("once", "once"), TestDb.column("SELECT name FROM setup_test_log WHERE name = 'once'"));
    }

    @Test
    void encryptedFileIsLoadedFromADecryptedCopyThatIsThenRemoved() throws Exception {
        String patch = "<querymanager><query order=\"1\"><![CDATA[insert into setup_test_log values ('secret')]]></query></querymanager>";
        // The data file holds the Base64 text of the Blowfish-encrypted patch, so it is not
        // readable XML until decrypted.
        file("secret_MYSQL.xml", Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(patch, "<BLOWFISH_KEY>")));
        File setup = new File(DIR, "setup_secret.xml");
        // Written by hand rather than through setup() because the entry needs encrypted="true".
        Files.writeString(setup.toPath(), "<setup><conf name=\"secret\" class=\"" + PatchSQL.class.getName()
                + "\" xmlfile=\"secret_#dbname#.xml\" encrypted=\"true\"/></setup>");

        assertEquals(0, DefaultValueUpdate.mainProxy(new String[] { setup.getPath() }));

        assertEquals(List.of("secret"), TestDb.column("SELECT name FROM setup_test_log WHERE name = 'secret'"));
        // The decrypted copy would sit in a temp folder beside the data file; its absence shows it
        // was deleted after the load.
        assertFalse(new File(DIR, "temp/secret_MYSQL.xml").exists());

        // a run of that entry by its name removes the copy too
        assertEquals(0, DefaultValueUpdate.mainProxy(new String[] { setup.getPath(), "secret" }));
        assertFalse(new File(DIR, "temp/secret_MYSQL.xml").exists());
    }

    @Test
    void failedUpdaterIsLoggedWithTheRun() throws Exception {
        // The query element is never closed, so the file is not well-formed XML and PatchSQL fails
        // on it.
        file("broken_MYSQL.xml", "<querymanager><query order=\"1\">");

        // With -writelog the failed run must appear in the two log tables checked below, and
        // mainProxy returns 1.
        assertEquals(1, DefaultValueUpdate.mainProxy(new String[] { setup("setup_broken.xml", "broken", PatchSQL.class.getName()), "-writelog" }));

        // The error row records the data file's absolute path with an empty order_no.
        assertEquals(List.of(new File(DIR, "broken_MYSQL.xml").getAbsolutePath()), TestDb.column("SELECT file_name FROM dbpatch_error_log WHERE order_no = ''"));
        assertEquals(List.of("Failure"), TestDb.column("SELECT status FROM dbpatch_time_log WHERE name = 'Default Value'"));
    }
}
