/*
 * Builds the test database once per JVM on first use and hands out JDBC connections to it. init()
 * runs the mariadb client to drop and recreate the database, loads schema.sql and then data.sql,
 * and writes a copy of db_config.ini with the port and database name replaced. It then points the
 * devHelpDir system property at that copy. connect(), exec() and column() all go through init()
 * first, so any of them may be the first call, and synchronized keeps concurrent first calls from
 * building twice.
 */
package com.rennero.test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The database of a test run: the private MariaDB that db.sh starts (port $DB_PORT, 3307 by default),
 * database webreporter_test, created anew from schema.sql and data.sql once per JVM. The program reads
 * it through target/test-config/db_config.ini, made from the shipped db_config.ini (system property devHelpDir).
 */
public final class TestDb {

    /**
     * Taken from the DB_PORT environment variable, falling back to 3307.
     */
    public static final String PORT = System.getenv().getOrDefault("DB_PORT", "3307");
    public static final String NAME = "webreporter_test";
    /**
     * Set only after every step has succeeded, so an init() that threw is attempted again on the
     * next call.
     */
    private static boolean ready;

    private TestDb() {
    }

    public static synchronized void init() {
        if (ready) {
            return;
        }
        try {
            // Run with -e and no database argument, because the database may not exist yet.
            mariadb(null, "DROP DATABASE IF EXISTS " + NAME + "; CREATE DATABASE " + NAME);
            // The schema goes first because the data file inserts into its tables.
            mariadb(new File("src/main/resources/db/schema.sql"), null);
            mariadb(new File("src/main/resources/db/data.sql"), null);
            Path dir = Files.createDirectories(Path.of("target/test-config"));
            // (?m) makes ^ and $ match at each line, so only the PortNo= and Database_Name= lines
            // are rewritten and every other setting is kept.
            String ini = Files.readString(Path.of("src/main/webapp/WEB-INF/db_config.ini"))
                    .replaceAll("(?m)^PortNo=.*$", "PortNo=" + PORT)
                    .replaceAll("(?m)^Database_Name=.*$", "Database_Name=" + NAME);
            Files.writeString(dir.resolve("db_config.ini"), ini);
            // This sets the property only in this JVM; TestTool forwards it to the JVMs it starts.
            System.setProperty("devHelpDir", dir.toAbsolutePath().toString());
            ready = true;
        } catch (IOException | InterruptedException e) {
            // Both checked exceptions are wrapped in an unchecked one, so callers need not declare
            // them.
            throw new IllegalStateException("cannot create the test database (is db.sh started?)", e);
        }
    }

    private static void mariadb(File input, String sql) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of("mariadb", "-h127.0.0.1", "-P" + PORT, "-uroot"));
        // With sql, the client runs it through -e without choosing a database. Otherwise it opens
        // NAME and reads statements from the file fed to its stdin.
        if (sql != null) {
            cmd.add("-e");
            cmd.add(sql);
        } else {
            cmd.add(NAME);
        }
        // stderr is merged into stdout so one read drains both. Reading to the end before waitFor
        // keeps a full pipe from stalling the client, and the captured text ends up in the failure
        // message.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (input != null) {
            pb.redirectInput(input);
        }
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("mariadb failed: " + out);
        }
    }

    public static Connection connect() throws SQLException {
        init();
        // Each call opens a new connection, which the caller must close.
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + PORT + "/" + NAME, "root", "");
    }

    /** Runs statements on the test database. */
    public static void exec(String... sql) throws SQLException {
        // The statements run in the given order on one connection; an exception stops the rest
        // from running.
        try (Connection c = connect(); Statement st = c.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
    }

    /** The first column of every row of a query, as strings. */
    public static List<String> column(String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                // getString returns null for an SQL NULL, so the list can hold nulls.
                values.add(rs.getString(1));
            }
        }
        return values;
    }
}
