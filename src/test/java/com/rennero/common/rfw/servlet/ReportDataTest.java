/*
 * Loads the sales register and test report definitions and six sales rows once. It then drives
 * RFWdataProcessServlet over HTTP as user dora with JSON bodies, and checks the JSON answers, the
 * plain-text answers and the database rows they produce. The first test repeats every request on
 * the V1 and V2 paths; the others use V2 and pass report parameters in the query string. data
 * builds the grid request body that SmartReportApiTest also uses.
 */
package com.rennero.common.rfw.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.common.rfw.util.CreateGenReportGenerator;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Report data (RFWdataProcessServlet, V1 and V2): data, summary, pivot, lists of values, test query and
 * saved pivots of the shipped report 1001, and the parameter and filter rules the report SQL is built with, on the
 * test reports 1003 and 1004 (src/test/resources/smartreports/outlet_reports.xml).
 */
class ReportDataTest {

    /**
     * Appended to the servlet path, so each looped check runs once against V1 and once against V2.
     */
    private static final String[] VERSIONS = {"", "/v2"};
    /**
     * Paging fields of the grid request: 50 rows from the first, over six columns; %s takes
     * whether the report has parameters.
     */
    private static final String GRID = "\"hasParamCheckListOrParamList\":\"%s\",\"iDisplayLength\":\"50\","
            + "\"iDisplayStart\":\"0\",\"colCount\":\"6\",\"isGridReload\":\"true\"";

    @BeforeAll
    static void loadTheReports() throws Exception {
        loadReports();
    }

    /** Loads the shipped and the test report definitions, the users and the rows of sales_register. */
    static void loadReports() throws Exception {
        TestWebApp.start();
        for (String file : new String[] {"src/main/resources/smartreports/sales_register.xml",
                "src/test/resources/smartreports/outlet_reports.xml"}) {
            // Clears the generator's duplicate check before each file, so every file is loaded
            // with an empty map.
            CreateGenReportGenerator.clearDuplicateCheckHashMap();
            CreateGenReportGenerator.main(new String[] {file});
        }
        // INSERT IGNORE lets a rerun go on against a database that already holds these keys. The
        // doubled backslash in Java becomes two in the SQL text, which the database reads as one
        // escaped backslash, so the stored item is Tray A\B. Rows 4 and 5 differ only after "Disc
        // 50", for the literal-percent filter.
        TestDb.exec("INSERT IGNORE INTO view_sr_users (ID, NAME, ISACTIVE, PDF, EXCEL, ODS, CSV, XLS_EXPORT_TYPE) VALUES"
                        + " (21, 'dora', 'A', '1', '1', '1', '1', NULL), (22, 'xena', 'A', '1', '1', '1', '1', 'xls')",
                "INSERT IGNORE INTO sales_register VALUES (1, '2026-01-05', 'North', 'Pen', 3, 30.00),"
                        + " (2, '2026-01-06', 'South', 'Ink', 2, 50.00), (3, '2026-01-07', 'North', 'Paper', 10, 25.50),"
                        + " (4, '2026-01-08', 'West', 'Disc 50%', 1, 5.00), (5, '2026-01-09', 'West', 'Disc 500', 1, 6.00),"
                        + " (6, '2026-01-10', 'West', 'Tray A\\\\B', 1, 7.00)");
    }

    static HttpResponse<String> post(String user, String path, String body, String... cookie) throws Exception {
        // The X-Login-Id header names the user the request runs as; a cookie is sent only when one
        // is given.
        return cookie.length == 0
                ? TestWebApp.call("POST", path, body, "X-Login-Id", user, "Content-Type", "application/json")
                : TestWebApp.call("POST", path, body, "X-Login-Id", user, "Content-Type", "application/json", "Cookie", cookie[0]);
    }

    private static JsonNode json(String user, String path, String body) throws Exception {
        HttpResponse<String> reply = post(user, path, body);
        // Any status other than 200 fails the test, with the path as the message.
        assertEquals(200, reply.statusCode(), path);
        return new ObjectMapper().readTree(reply.body());
    }

    /** The body of a data request (moduleid 1001) for the report, with more fields ("filters": [...], ...). */
    static String data(int reportId, boolean hasParams, String more) {
        // data(1001, false, "") gives {"moduleid":"1001","reportId":"1001", followed by the grid
        // fields with hasParamCheckListOrParamList "false"; more is added after a comma only when
        // it is not empty.
        return "{\"moduleid\":\"1001\",\"reportId\":\"" + reportId + "\"," + String.format(GRID, hasParams)
                + (more.isEmpty() ? "" : "," + more) + "}";
    }

    private static List<String> texts(JsonNode array, String field) {
        List<String> values = new ArrayList<>();
        array.forEach(node -> values.add(node.get(field).asText()));
        return values;
    }

    @Test
    void dataSummaryPivotListsOfValuesTestQueryAndSavedPivots() throws Exception {
        for (String v : VERSIONS) {
            String path = "/RFWdataProcessServlet" + v;
            JsonNode rows = json("dora", path, data(1001, false, ""));
            // Rows come back in the reverse of their insert order, from the highest bill number
            // down.
            assertEquals(List.of("Tray A\\B", "Disc 500", "Disc 50%", "Paper", "Ink", "Pen"), texts(rows.get("data"), "Item"), v);
            // Row index 3 is bill 3, and its sale date comes back as dd-MM-yyyy.
            assertEquals("3|North|10|25.50|07-01-2026", String.join("|", rows.get("data").get(3).get("Bill No").asText(),
                    rows.get("data").get(3).get("Outlet").asText(), rows.get("data").get(3).get("Quantity").asText(),
                    rows.get("data").get(3).get("Amount").asText(), rows.get("data").get(3).get("Sale Date").asText()));
            assertEquals(6, rows.get("rowCount").asInt());

            JsonNode total = json("dora", path, "{\"moduleid\":\"1002\",\"reportId\":\"1001\",\"hasParamCheckListOrParamList\":\"false\","
                    + "\"fetchlist\":\"Quantity,Amount\"}");
            // The totals cover all six rows: quantity 3+2+10+1+1+1 = 18 and amount
            // 30+50+25.50+5+6+7 = 123.50.
            assertEquals("18.0|123.50", total.get("nettotal").get("Quantity").asDouble() + "|"
                    + total.get("nettotal").get("Amount").asText());

            JsonNode pivot = json("dora", path, "{\"moduleid\":\"1008\",\"reportId\":\"1001\",\"colData\":{\"reportId\":\"1001\","
                    + "\"row\":[{\"column\":\"SR.OUTLET_NAME\",\"type\":\"T\"}],\"col\":[{\"column\":\"SR.QTY\",\"type\":\"Q\"}],"
                    + "\"data\":[{\"column\":\"SR.AMOUNT\",\"type\":\"C\"}]}}");
            // The pivot's columns are the distinct quantities 1, 2, 3 and 10, and each cell sums
            // the amounts. West has three rows of quantity 1, so its cell is 5+6+7 = 18.00; pairs
            // with no rows show 0.
            assertEquals("[[\"1\",\"2\",\"3\",\"10\"]]", pivot.get("cols").toString());
            assertEquals("[[\"North\",\"0\",\"0\",\"30.00\",\"25.50\"],[\"South\",\"0\",\"50.00\",\"0\",\"0\"],"
                    + "[\"West\",\"18.00\",\"0\",\"0\",\"0\"]]", pivot.get("data").toString());

            JsonNode items = json("dora", path, "{\"moduleid\":\"1021\",\"reportId\":\"1001\",\"column_name\":\"SR.ITEM_NAME\",\"srcStr\":\"Dis\"}");
            // Searching for "Dis" returns both disc items, each as a value and label pair.
            assertEquals("[[\"Disc 50%\",\"Disc 50%\"],[\"Disc 500\",\"Disc 500\"]]", items.get("data").toString());
            assertEquals("", post("dora", path, "{\"moduleid\":\"1024\",\"reportId\":\"1001\"}").body());
            // Request 1024 answers with an empty body for report 1001 and with "Item" for report
            // 1004.
            assertEquals("Item", post("dora", path, "{\"moduleid\":\"1024\",\"reportId\":\"1004\"}").body(), "its list of values has no table");

            String query = post("dora", path, "{\"moduleid\":\"1023\",\"reportId\":\"1001\"}").body();
            assertTrue(query.startsWith("SELECT SR.SALE_ID AS BILL_NO,SR.SALE_DATE AS SALE_DATE,") && query.contains(" FROM sales_register SR"), query);

            // The version goes into the pivot's name, so each pass saves and then finds its own
            // row.
            String saved = "{\"moduleid\":\"3011\",\"reportId\":\"1001\",\"colData\":{\"row\":[{\"alias\":\"Outlet\"}],\"col\":[],"
                    + "\"data\":[{\"alias\":\"Amount\"}],\"repId\":\"0\",\"productId\":\"5\",\"repName\":\"Mine" + v + "\",\"pAccess\":\"1\","
                    + "\"filters\":\"\"}}";
            assertEquals("success", json("dora", path, saved).get("status").asText());
            assertEquals(List.of("Outlet|Amount|dora"), TestDb.column("SELECT concat(MPR_ROWS, '|', MPR_SUMMARIES, '|', MPR_USER_ID)"
                    + " FROM med_pivot_reports WHERE MPR_REPORT_NAME = 'Mine" + v + "'"));
        }
    }

    @Test
    void reportParametersGoIntoItsSqlAndAnEmptyOneDropsItsCondition() throws Exception {
        String path = "/RFWdataProcessServlet/v2?sub=yes&outlet=North";
        String testQuery = "{\"moduleid\":\"1023\",\"reportId\":\"1003\"}";
        // An empty qty drops the quantity condition, and the outlet condition appears twice in the
        // expected SQL.
        assertTrue(post("dora", path + "&qty=", testQuery).body()
                .endsWith("FROM sales_register SR WHERE  SR.OUTLET_NAME='North'  AND  SR.OUTLET_NAME = 'North'"));
        assertTrue(post("dora", path + "&qty=3", testQuery).body().endsWith("WHERE  SR.QTY=3  AND  SR.OUTLET_NAME = 'North'"));

        JsonNode rows = json("dora", path + "&qty=", data(1003, true, ""));
        // Only the North rows remain: Pen and Paper.
        assertEquals(List.of("Pen", "Paper"), texts(rows.get("data"), "Item"));
    }

    @Test
    void aParameterWithAnApostropheIsMatchedAsTextInTheDataAndThePivot() throws Exception {
        // %27 decodes to an apostrophe, making the outlet O'Hara. No row matches it, and both
        // requests must still answer 200 with empty data.
        String path = "/RFWdataProcessServlet/v2?outlet=O%27Hara&qty=";
        JsonNode rows = json("dora", path, data(1003, true, ""));
        assertEquals(0, rows.get("data").size(), rows.toString());
        JsonNode pivot = json("dora", path, "{\"moduleid\":\"1008\",\"reportId\":\"1003\",\"colData\":{\"reportId\":\"1003\","
                + "\"row\":[{\"column\":\"SR.ITEM_NAME\",\"type\":\"T\"}],\"col\":[],"
                + "\"data\":[{\"column\":\"SR.AMOUNT\",\"type\":\"C\"}]}}");
        assertEquals("[]", pivot.get("data").toString(), pivot.toString());
    }

    @Test
    void aPivotTakesOnlyTheReportsOwnColumns() throws Exception {
        String pivot = "{\"moduleid\":\"1008\",\"reportId\":\"1004\",\"colData\":{\"reportId\":\"1004\","
                + "\"row\":[{\"column\":\"SR.%s\",\"type\":\"T\"}],\"col\":[],\"data\":[{\"column\":\"SR.AMOUNT\",\"type\":\"C\"}]}}";
        // A pivot on a column of report 1004 succeeds, while one on SALE_DATE, which is not among
        // its columns, gets an empty body.
        assertEquals("success", json("dora", "/RFWdataProcessServlet/v2", String.format(pivot, "OUTLET_NAME")).get("status").asText());
        assertEquals("", post("dora", "/RFWdataProcessServlet/v2", String.format(pivot, "SALE_DATE")).body(),
                "the report does not show the sale date");
    }

    @Test
    void likeFiltersMatchPercentAndBackslashLiterallyAndSumFiltersJoinTheirColumns() throws Exception {
        String contains = "{\"col\":\"SR.ITEM_NAME\",\"operator\":\"contains\",\"value\":\"%s\",\"type\":\"T\",\"caption\":\"Item\","
                + "\"opt\":\"contains\",\"condition\":\"OR\"}";
        // The first value is 50%, and the second reaches the server as A\B after Java and JSON
        // unescaping. Joined by OR, they must match only Disc 50% and Tray A\B, not Disc 500.
        String filters = "\"filters\":[" + String.format(contains, "50%") + "," + String.format(contains, "A\\\\B") + "]";
        assertEquals(List.of("Disc 50%", "Tray A\\B"), texts(json("dora", "/RFWdataProcessServlet/v2?outlet=West",
                data(1003, true, filters)).get("data"), "Item"), "a report with parameters: its SQL goes through WebMacro");
        assertEquals(List.of("Disc 50%", "Tray A\\B"), texts(json("dora", "/RFWdataProcessServlet/v2",
                data(1001, false, filters)).get("data"), "Item"));

        // Sums quantity and amount per row. For West, Disc 50% gives 1+5 = 6, Disc 500 gives 1+6 =
        // 7 and Tray A\B gives 1+7 = 8, so only the last two pass > 6.5.
        String sum = "\"sumFilters\":[{\"col\":\"QUANTITY#AMOUNT\",\"operator\":\">\",\"value\":\"6.5\",\"type\":\"N\","
                + "\"caption\":\"Quantity and amount\",\"opt\":\">\"}]";
        assertEquals(List.of("Disc 500", "Tray A\\B"), texts(json("dora", "/RFWdataProcessServlet/v2?outlet=West",
                data(1003, true, sum)).get("data"), "Item"));

        String notANumber = "\"filters\":[{\"col\":\"SR.QTY\",\"operator\":\">\",\"value\":\"1,000\",\"type\":\"Q\"}]";
        // The answer's error field must read "1"; path gives empty text when the field is missing,
        // so a missing field fails the assertion rather than throwing.
        assertEquals("1", json("dora", "/RFWdataProcessServlet/v2", data(1001, false, notANumber)).path("error").asText(),
                "a quantity that is no number fails the request instead of showing every row");
    }
}
