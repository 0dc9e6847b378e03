/*
 * Builds an installation tree under target/dbconfig-test, runs DbconfigGenerator through TestTool
 * with the dbconfig folder as both working directory and argument, and then reads the files it
 * writes. install deletes and rebuilds the tree each time, so output from an earlier run can never
 * satisfy an assertion. The templates carry ##name## markers that the generator fills from
 * db_config.ini and its own rules. Paths such as ../../tomcat climb from WebReporter/dbconfig back
 * to the installation root.
 */
package com.rennero.raymedi.webreporter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.test.TestTool;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** DbconfigGenerator writes the Tomcat configuration of an installation from its db_config.ini. */
class DbconfigGeneratorTest {

    /**
     * The factory marker gets comma-separated values; the first test shows their order: product,
     * database, instance, a flag and port.
     */
    private static final String SERVER_TEMPLATE = "<Resource factory=\"##databaseConfigValue##\" username=\"##databaseUsernameValue##\" password=\"##databasePasswordValue##\"/>";

    /** An installation: tomcat/ beside WebReporter/, the tool's folder WebReporter/dbconfig holding db_config.ini. */
    private static File install(String name, String ini) throws Exception {
        // The path is made absolute so the argument passed to the tool names the same folder
        // whatever the tool's working directory.
        File root = new File("target/dbconfig-test/" + name).getAbsoluteFile();
        FileUtils.deleteDirectory(root);
        File dir = new File(root, "WebReporter/dbconfig");
        write(new File(dir, "db_config.ini"), ini);
        // The quartz template sits beside db_config.ini; its filled copy is written elsewhere.
        write(new File(dir, "quartz.properties"), "org.quartz.dataSource.wr.URL=jdbc:mysql://##IPAddress##:##PortNo##/##Database_Name##\n");
        write(new File(root, "tomcat/conf/server.xml.template"), SERVER_TEMPLATE);
        write(new File(root, "tomcat/conf/Catalina/localhost/WebReporter.xml.template"), "<Context path=\"/##app.webappname##\"/>");
        write(new File(root, "tomcat/webapps/ROOT/index.html.template"), "<meta http-equiv=\"refresh\" content=\"0;url=/##app.webappname##/\">");
        return dir;
    }

    private static void write(File file, String text) throws Exception {
        // mkdirs creates any missing parents, and its result is ignored.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static String read(File dir, String path) throws Exception {
        return Files.readString(new File(dir, path).toPath());
    }

    @Test
    void writesTheTomcatConfigurationFromDbConfig() throws Exception {
        File dir = install("plain", "BaseProduct=RPOS7\nIPAddress=127.0.0.1\nInstanceName=SQL1\nPortNo=3307\n"
                + "Database_Name=webreporter\nUser_Name=root\nPassword=secret\nIs_weborder=1\n");

        TestTool.Result run = TestTool.run(dir, DbconfigGenerator.class, dir.getPath());

        // A nonzero exit fails with the tool's output as the message.
        assertEquals(0, run.exitCode, run.output);
        // Values come from the ini, and Is_weborder=1 is written as true.
        assertEquals("<Resource factory=\"RPOS7,webreporter,SQL1,true,3307\" username=\"root\" password=\"secret\"/>",
                read(dir, "../../tomcat/conf/server.xml"));
        // The web app name comes out as WebReporter, although the ini names none.
        assertEquals("<Context path=\"/WebReporter\"/>", read(dir, "../../tomcat/conf/Catalina/localhost/WebReporter.xml"));
        assertEquals("<meta http-equiv=\"refresh\" content=\"0;url=/WebReporter/\">", read(dir, "../../tomcat/webapps/ROOT/index.html"));
        // The filled quartz.properties goes to WebReporter/web/WEB-INF/classes under the root,
        // with the ip, port and database in its URL.
        assertEquals("org.quartz.dataSource.wr.URL=jdbc:mysql://127.0.0.1:3307/webreporter\n",
                read(dir, "../../WebReporter/web/WEB-INF/classes/quartz.properties"));
        // dbconfig.bat sets each value on a line ending in CRLF.
        assertTrue(read(dir, "dbconfig.bat").contains("set Database_Name=webreporter\r\n"));
    }

    @Test
    void deUsesTheRaymediDatabaseAndSecuredCredentialsAndLocalLeavesServerXml() throws Exception {
        // A DE installation with its own Database_Name, an empty secured_user_name and a
        // secured_password set.
        File dir = install("de", "BaseProduct=DE\nInstanceName=SQL1\nPortNo=1433\nDatabase_Name=other\nds_enabled=true\n"
                + "User_Name=root\nPassword=secret\nsecured_user_name=\nsecured_password=Fiduciary\n");

        assertEquals(0, TestTool.run(dir, DbconfigGenerator.class, dir.getPath()).exitCode);
        // For DE, the ini's Database_Name is replaced by a fixed database, and the credentials
        // come out as sa with an empty password instead of root and secret.
        assertEquals("<Resource factory=\"DE,raymedi,SQL1,false,1433\" username=\"sa\" password=\"\"/>",
                read(dir, "../../tomcat/conf/server.xml"));

        // Deleting server.xml first shows that the local run below does not write it again.
        new File(dir, "../../tomcat/conf/server.xml").delete();
        // The extra argument local makes the run skip server.xml while still writing the context
        // file.
        assertEquals(0, TestTool.run(dir, DbconfigGenerator.class, dir.getPath(), "local").exitCode);
        assertFalse(new File(dir, "../../tomcat/conf/server.xml").exists());
        assertTrue(new File(dir, "../../tomcat/conf/Catalina/localhost/WebReporter.xml").exists());
    }
}
