/*
 * Starts the web app once and loads report 1001. It adds three roles, three users with differing
 * rights, three sales rows and a second report, 1002, reachable through the clerk role's menu. It
 * then calls the /reportsApi, /srDashboardApi and time-zone endpoints over HTTP, naming the user
 * in a header. Most tests loop over V1 and V2 and put the version into the names they save, so
 * each pass finds its own rows. Several tests check that one user's rights or flags do not carry
 * into the next request, and saves are checked straight in the tables.
 */
package com.rennero.common.rfw.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.common.rfw.util.CreateGenReportGenerator;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The report API /reportsApi (V1 and V2), the dashboard and the time-zone servlet, on report 1001
 * of the shipped definition, loaded by its command; users come in through the sign-in stand-in.
 */
class SmartReportApiTest {

    private static final String[] VERSIONS = {"", "/v2"};

    @BeforeAll
    static void loadTheReport() throws Exception {
        TestWebApp.start();
        CreateGenReportGenerator.clearDuplicateCheckHashMap();
        CreateGenReportGenerator.main(new String[] {"src/main/resources/smartreports/sales_register.xml"});
        // Roles 1, 2 and 3 belong to rita, sam and ada. rita has SETTINGS, EMAILSCHEDULE and
        // SENDMAIL on, while sam has EXCEL, ODS and SETTINGS off, which the shortcut and settings
        // checks depend on. Report 1002 and its menu row, granted to role 2, are what sam's
        // related-reports search finds.
        TestDb.exec("INSERT IGNORE INTO view_sr_roles VALUES (1, 'manager'), (2, 'clerk'), (3, 'admin')",
                "INSERT IGNORE INTO view_sr_users (ID, NAME, FULLNAME, ROLEID, ROLENAME, EMAIL, ISACTIVE, PDF, EXCEL, ODS, CSV,"
                        + " SETTINGS, EMAILSCHEDULE, SENDMAIL) VALUES"
                        + " (11, 'rita', 'Rita R', 1, 'manager', 'rita@example.com', 'A', '1', '1', '1', '1', '1', '1', '1'),"
                        + " (12, 'sam', 'Sam S', 2, 'clerk', 'sam@example.com', 'A', '1', '0', '0', '1', '0', '0', '0'),"
                        + " (13, 'ada', 'Ada A', 3, 'admin', 'ada@example.com', 'A', '1', '1', '1', '1', '0', '0', '0')",
                "INSERT IGNORE INTO sales_register VALUES (1, '2026-01-05', 'North', 'Pen', 3, 30.00),"
                        + " (2, '2026-01-06', 'South', 'Ink', 2, 50.00), (3, '2026-01-07', 'North', 'Paper', 10, 25.50)",
                "INSERT IGNORE INTO sr_report_base (REPORT_ID, RETAIL_OUTLET_ID, REPORT_NAME, IS_BASE, SQL_FROM)"
                        + " VALUES (1002, 5, 'Stock Report', 1, 'FROM sales_register SR')",
                "INSERT IGNORE INTO rsm_menu_master (RSM_MENU_ID, RSM_MENU_CAPTION, RSM_MENU_LINK, RSM_FORM_NAME,"
                        + " RSM_MENU_INTERNALID) VALUES (1002, 'Stock Report', 'reports/index.html?reportId=1002&productId=5',"
                        + " 'reports/index.html?reportId=1002&productId=5', '1002')",
                "INSERT INTO rsm_menu_role (RMR_ROLE_ID, RMR_MENU_ID, RMR_MENU_STATUS) VALUES (2, 1002, 1)");
    }

    private static HttpResponse<String> call(String user, String method, String path, String body) throws Exception {
        // The body may be null for GET and DELETE.
        return TestWebApp.call(method, path, body, "X-Login-Id", user, "Content-Type", "application/json");
    }

    /** The JSON answer of a call that must succeed. */
    private static JsonNode json(String user, String method, String path, String body) throws Exception {
        HttpResponse<String> reply = call(user, method, path, body);
        // The failure message adds the reply's error header, if there is one.
        assertEquals(200, reply.statusCode(), path + " " + reply.headers().firstValue("error").orElse(""));
        return new ObjectMapper().readTree(reply.body());
    }

    private static String api(String op, String version, String query) {
        // api("1001/meta", "/v2", "") gives "/reportsApi/1001/meta/v2": the version comes after
        // the operation and before the query string.
        return "/reportsApi/" + op + version + query;
    }

    private static List<String> texts(JsonNode array, String field) {
        List<String> values = new ArrayList<>();
        // A null field reads each element's own text, for arrays of plain strings.
        array.forEach(node -> values.add(field == null ? node.asText() : node.get(field).asText()));
        return values;
    }

    @Test
    void metaSettingsAndPositionsOfTheReport() throws Exception {
        List<String> titles = List.of("Bill No", "Sale Date", "Outlet", "Item", "Quantity", "Amount");
        for (String v : VERSIONS) {
            JsonNode meta = json("sam", "GET", api("1001/meta", v, ""), null);
            assertEquals("Sales Register", meta.get("reportName").asText());
            assertEquals(titles, texts(meta.get("columns"), "title"));
            assertEquals("Item", meta.get("filters").get(0).get("title").asText());
            // The first filter and the first button come from the report definition.
            assertEquals("Items", meta.get("buttons").get(0).get("buttonValues").get(0).get("buttonName").asText(), v);

            JsonNode columns = json("sam", "GET", api("1001/settings", v, ""), null).get("columns");
            // V1 returns each column's settings as an array with the title first; V2 returns an
            // object with columnTitle.
            assertEquals("Amount", v.isEmpty() ? columns.get(5).get(0).asText() : columns.get(5).get("columnTitle").asText());
            assertEquals(titles, texts(json("sam", "GET", api("1001/position", v, ""), null).get("colPositions"), null));
        }
    }

    @Test
    void settingsColumnNamesAndFreezeAreSavedForTheUser() throws Exception {
        for (String v : VERSIONS) {
            // The version in the new title tells the two passes apart in the meta check below.
            String rename = "{\"colName\":[{\"colName\":\"Bill Number" + v + "\",\"colDefault\":\"Bill No\"}],"
                    + "\"colWidth\":[{\"colDefault\":\"Item\",\"width\":\"30\"}]}";
            assertEquals("success", json("rita", "PUT", api("1001/settings", v, ""), rename).get("status").asText());
            assertEquals("Bill Number" + v, json("rita", "GET", api("1001/meta", v, ""), null).get("columns").get(0).get("title").asText());
            assertEquals(List.of("30"), TestDb.column("SELECT COL_WIDTH FROM sr_report_disp_config"
                    + " WHERE LOGIN_ID = 'rita' AND REPORT_ID = 1001 AND COL_NAME = 'Item'"));
            // sam has SETTINGS 0, so the same save is refused for him.
            assertEquals("error", json("sam", "PUT", api("1001/settings", v, ""), rename).get("status").asText());

            // The reset brings the default title back.
            assertEquals("success", json("rita", "PUT", api("1001/resetColName", v, ""), "{}").get("status").asText());
            assertEquals("Bill No", json("rita", "GET", api("1001/meta", v, ""), null).get("columns").get(0).get("title").asText());

            assertEquals("success", json("rita", "PUT", api("1001/freeze", v, ""), "{\"position\":\"2\"}").get("status").asText());
            assertEquals(2, json("rita", "GET", api("1001/meta", v, ""), null).get("columnFreeze").asInt());
        }
    }

    @Test
    void aSettingsSaveWithAFailedPartKeepsNoneOfItAndOneWithNothingToChangeIsAnswered() throws Exception {
        for (String v : VERSIONS) {
            String body = "{\"colImage\":{\"header\":\"\",\"subHeader\":\"\"},\"colWidth\":[{\"colDefault\":\"Outlet\",\"width\":\"44\"}]}";
            // The empty image header fails the whole save with code 5002, and the width sent with
            // it must not be stored.
            assertEquals(5002, json("rita", "PUT", api("1001/settings", v, ""), body).get("code").asInt(), v);
            assertEquals(List.of(), TestDb.column("SELECT COL_WIDTH FROM sr_report_disp_config"
                    + " WHERE LOGIN_ID = 'rita' AND REPORT_ID = 1001 AND COL_NAME = 'Outlet' AND COL_WIDTH = 44"));
            // A body holding only an empty colDisplay list is still answered with success.
            assertEquals("success", json("rita", "PUT", api("1001/settings", v, ""), "{\"colDisplay\":[]}").get("status").asText());
        }
    }

    @Test
    void savedFiltersAreSavedReadAndDeleted() throws Exception {
        for (String v : VERSIONS) {
            String filter = "{\"savefilters\":[{\"colDefault\":\"Item\",\"connector\":\"AND\",\"opr\":\"=\",\"value\":\"Pen\",\"type\":\"T\"}]}";
            assertEquals("success", json("sam", "POST", api("1001/filters", v, ""), filter).get("status").asText());
            JsonNode saved = json("sam", "GET", api("1001/filters", v, ""), null).get("savedFilters");
            assertEquals("Item=Pen", saved.get(0).get("colDefault").asText() + saved.get(0).get("opr").asText()
                    + saved.get(0).get("value").asText());
            // Deletes the filter by the id that the read returned.
            json("sam", "DELETE", api("1001/filters", v, "?id=" + saved.get(0).get("id").asText()), null);
            assertEquals(0, json("sam", "GET", api("1001/filters", v, ""), null).get("savedFilters").size());

            String noValue = "{\"savefilters\":[{\"colDefault\":\"Item\",\"connector\":\"AND\",\"opr\":\"=\",\"type\":\"T\"}]}";
            // A filter without a value is refused with code 5012, and nothing is stored.
            assertEquals(5012, json("sam", "POST", api("1001/filters", v, ""), noValue).get("code").asInt());
            assertEquals(0, json("sam", "GET", api("1001/filters", v, ""), null).get("savedFilters").size());
        }
    }

    @Test
    void favouritesAndRelatedReports() throws Exception {
        for (String v : VERSIONS) {
            // V1 lists the reports under "data", and V2 under the list's own name.
            String list = v.isEmpty() ? "data" : "favouriteReports";
            json("sam", "POST", api("favoriteReports", v, ""), "{\"reportId\":\"1001\",\"productId\":\"5\"}");
            assertEquals(List.of("1001"), texts(json("sam", "GET", api("favoriteReports", v, ""), null).get(list), "reportId"));
            json("sam", "DELETE", api("favoriteReports", v, "?reportId=1001"), null);
            assertEquals(0, json("sam", "GET", api("favoriteReports", v, ""), null).get(list).size());

            list = v.isEmpty() ? "data" : "relatedReports";
            // "Sto" finds Stock Report, the report whose menu is granted to sam's role.
            JsonNode found = json("sam", "GET", api("1001/relatedReports", v, "?search=Sto"), null).get(list);
            assertEquals(List.of("Stock Report"), texts(found, "reportName"));
            String child = "[{\"reportId\":\"1002\",\"reportName\":\"Stock Report\",\"url\":\"reports/index.html?reportId=1002\","
                    + "\"createdUser\":\"sam\"}]";
            // The list is sent under the same key that the GET returns.
            json("sam", "POST", api("1001/relatedReports", v, ""), "{\"" + list + "\":" + child + "}");
            assertEquals(List.of("1002"), texts(json("sam", "GET", api("1001/relatedReports", v, ""), null).get(list), "reportId"));
            json("sam", "DELETE", api("1001/relatedReports", v, "?repId=1002"), null);
            assertEquals(0, json("sam", "GET", api("1001/relatedReports", v, ""), null).get(list).size());
        }
    }

    @Test
    void aRelatedReportAddedTwiceIsRefusedInJsonEvenWithAQuoteInItsName() throws Exception {
        String child = "{\"relatedReports\":[{\"reportId\":\"1002\",\"reportName\":\"Stock \\\"Main\\\" Report\","
                + "\"url\":\"reports/index.html?reportId=1002\",\"createdUser\":\"sam\"}]}";
        json("sam", "POST", api("1001/relatedReports", "/v2", ""), child);
        // Keeps the raw body of the second add, which is parsed only after the delete, so the next
        // test starts without the link.
        String twice = call("sam", "POST", api("1001/relatedReports", "/v2", ""), child).body();
        json("sam", "DELETE", api("1001/relatedReports", "/v2", "?repId=1002"), null);
        JsonNode again = new ObjectMapper().readTree(twice);
        // Expects code 6001 and a message holding the report name, with its inner quotes intact
        // after JSON parsing.
        assertEquals("6001|Already added as related report::Stock \"Main\" Report", again.get("code").asText() + "|"
                + again.get("message").asText());
    }

    @Test
    void usersShortcutsVersionTemplatesPivotsAndListsOfValues() throws Exception {
        // This is rita's saved pivot, read back below through 1001/pivot.
        TestDb.exec("INSERT INTO med_pivot_reports (MPR_BASE_REPORT_ID, RETAIL_OUTLET_ID, MPR_SEQ_ID, MPR_REPORT_NAME, MPR_USER_ID,"
                + " MPR_ACCESS) VALUES (1001, 5, 1, 'By outlet', 'rita', 1)");
        for (String v : VERSIONS) {
            JsonNode user = json("sam", "GET", api("user", v, ""), null);
            // pdf and settings are printed as JSON values, so they show as true and false without
            // quotes.
            assertEquals("sam|true|false", user.get("name").asText() + "|" + user.get("pdf") + "|" + user.get("settings"));
            assertTrue(json("sam", "GET", api("srUserList", v, ""), null).get("roles").toString().contains("[\"clerk\",\"2\",\"0\"]"));
            assertEquals("1.0", json("sam", "GET", api("version", v, ""), null).get("version").asText());

            JsonNode keys = json("sam", "GET", api("shortcut", v, ""), null).get("keyboard");
            assertEquals(List.of("Downloads", "General"), texts(keys, "type"));
            // sam's EXCEL and ODS are 0, so only the csv and pdf downloads are listed.
            assertEquals(List.of("csv", "pdf"), texts(keys.get(0).get("values"), "map"), "sam may not export xls or ods");
            json("rita", "PUT", api("shortcut", v, ""), "{\"keyboard\":[{\"key\":\"Alt+R" + v + "\",\"map\":\"refresh\"}]}");
            // Exactly one refresh key must remain after each pass, the one just saved, so each
            // save replaces the earlier key.
            assertEquals(List.of("Alt+R" + v), TestDb.column("SELECT SRFK_KEY FROM sr_report_function_keys WHERE SRFK_MAP = 'refresh'"));

            // A daily template sent at 09.00am to rita as a user list; the version in its name
            // keeps the passes apart.
            String template = "{\"templateId\":\"0\",\"templateName\":\"Daily" + v + "\",\"repeatType\":\"DAILY\",\"repeatDays\":\"1\","
                    + "\"endDate\":\"\",\"timings\":\"09.00am\",\"attachType\":\"pdf\",\"receverType\":\"USERLIST\","
                    + "\"receverName\":\"rita\",\"receverId\":\"11\",\"message\":\"Sales\"}";
            json("rita", "POST", api("templates", v, ""), template);
            // The second column of the first row holds the template's name.
            assertEquals("Daily" + v, json("rita", "GET", api("templates", v, "?search=Daily" + v), null).get("data").get(0).get(1).asText());

            assertEquals("By outlet", json("rita", "GET", api("1001/pivot", v, ""), null).get("data").get(0).get(1).asText());
            JsonNode items = json("sam", "GET", api("1001/processajaxlov", v, "?column_name=Item&srcStr=P"), null).get("data");
            // The item values starting with P, each as a value and label pair.
            assertEquals("[[\"Pen\",\"Pen\"],[\"Paper\",\"Paper\"]]", items.toString());
        }
    }

    @Test
    void editingATemplateUpdatesItsSchedulesWithTheReceiverType() throws Exception {
        for (String v : VERSIONS) {
            String template = "{\"templateId\":\"%s\",\"templateName\":\"Weekly" + v + "\",\"repeatType\":\"DAILY\","
                    + "\"repeatDays\":\"1\",\"endDate\":\"\",\"timings\":\"09.00am\",\"attachType\":\"pdf\","
                    + "\"receverType\":\"%s\",\"receverName\":\"clerk\",\"receverId\":\"2\",\"message\":\"\"}";
            json("rita", "POST", api("templates", v, ""), String.format(template, "0", "USERLIST"));
            // Takes the id of the template just saved and links it to a schedule row of report
            // 1001, outlet 5.
            String id = TestDb.column("SELECT SST_SCHEDULE_ID FROM sr_schedule_templete WHERE SST_TEMPLETE_NAME = 'Weekly" + v + "'").get(0);
            TestDb.exec("INSERT INTO med_report_schedule (MRS_REPORT_ID, RETAIL_OUTLET_ID, MRS_TEMPLATE_ID) VALUES (1001, 5, " + id + ")");

            // Saving the same id as a role list rewrites the linked schedule: MRS_MAIL_TYPE
            // becomes R, which ScheduledEMailProcess reads as role ids, and MRS_TYPE follows the
            // repeat type.
            json("rita", "POST", api("templates", v, ""), String.format(template, id, "ROLELIST"));
            assertEquals(List.of("R|DAILY"), TestDb.column("SELECT concat(MRS_MAIL_TYPE, '|', MRS_TYPE) FROM med_report_schedule"
                    + " WHERE MRS_TEMPLATE_ID = " + id));
        }
    }

    @Test
    void anAdministratorsFlagDoesNotCarryOverToTheNextUser() throws Exception {
        // ada's request comes first, so sam's false answer shows that the admin flag is not kept
        // between requests.
        assertTrue(json("ada", "GET", api("1001/meta", "/v2", ""), null).get("isAdmin").asBoolean());
        assertFalse(json("sam", "GET", api("1001/meta", "/v2", ""), null).get("isAdmin").asBoolean());
    }

    @Test
    void aServiceUsersRightsDoNotCarryOverToTheNextUser() throws Exception {
        TestDb.exec("INSERT IGNORE INTO view_sr_users (ID, NAME, ROLEID, ROLENAME, ISACTIVE, PDF, CSV, SETTINGS) VALUES"
                + " (15, 'ian', 4, 'ImpEngg', 'A', '1', '1', '0')");
        // A request by ian, of role ImpEngg, comes just before sam's save, which must still be
        // refused.
        json("ian", "GET", api("1001/meta", "/v2", ""), null);
        String rename = "{\"colName\":[{\"colName\":\"Bill Number\",\"colDefault\":\"Bill No\"}]}";
        assertEquals("error", json("sam", "PUT", api("1001/settings", "", ""), rename).get("status").asText());
    }

    @Test
    void theDefaultViewOfTheReportIsUpdated() throws Exception {
        // Adds a MED_REPORT_BASE row for report 1001 for the update to change.
        TestDb.exec("INSERT INTO MED_REPORT_BASE (RETAIL_OUTLET_ID, mrb_id) VALUES (5, 1001)");
        for (String v : VERSIONS) {
            assertEquals("Default report updated successfully", json("ada", "PUT", api("1001/updateReportsDef", v, ""), "{}")
                    .get("message").asText());
            // The update sets MRB_SMART_ENABLED to 2; the value is set back to 1 so the second
            // pass changes it again.
            assertEquals(List.of("2"), TestDb.column("SELECT MRB_SMART_ENABLED FROM MED_REPORT_BASE WHERE mrb_id = 1001"));
            TestDb.exec("UPDATE MED_REPORT_BASE SET MRB_SMART_ENABLED = 1 WHERE mrb_id = 1001");
        }
    }

    @Test
    void anUnreadableBodyGetsAnErrorAnswerAndAnUnknownReportIsRefused() throws Exception {
        for (String v : VERSIONS) {
            // Invalid JSON still gets a 200 answer, with status error; the unknown report 4242
            // gets code 5001.
            assertEquals("error", json("rita", "PUT", api("1001/settings", v, ""), "{not json").get("status").asText());
            assertEquals(5001, json("rita", "GET", api("4242/meta", v, ""), null).get("code").asInt());
        }
    }

    @Test
    void dashboardListsTheUsersFavouriteAndRecentReports() throws Exception {
        // Gives ada one favourite report and one access, timed now.
        TestDb.exec("INSERT INTO sr_user_favrpts VALUES ('ada', 1001, 'Sales Register', 5)",
                "INSERT INTO sr_report_audit (REPORT_ID, RETAIL_OUTLET_ID, LOGIN_ID, LAST_ACCESS_DATE) VALUES (1001, 5, 'ada', now())");
        JsonNode board = json("ada", "GET", "/srDashboardApi", null);
        // The board is an array: index 0 holds the favourites and index 1 the recent reports.
        assertEquals(List.of("Sales Register"), texts(board.get(0).get("favouriteReports"), "reportName"));
        assertEquals(List.of("1001"), texts(board.get(1).get("recentReports"), "reportId"));
    }

    @Test
    void aUserWithAnApostropheInHisNameReadsAReportAndSeesItOnTheDashboard() throws Exception {
        // In SQL, '' stores a single apostrophe, so the name is o'neil, and the header sends it as
        // it is.
        TestDb.exec("INSERT IGNORE INTO view_sr_users (ID, NAME, ROLEID, ROLENAME, ISACTIVE, PDF, CSV, SETTINGS) VALUES"
                        + " (14, 'o''neil', 2, 'clerk', 'A', '1', '1', '0')",
                "INSERT INTO sr_user_favrpts VALUES ('o''neil', 1001, 'Sales Register', 5)");
        JsonNode rows = json("o'neil", "POST", "/RFWdataProcessServlet/v2", ReportDataTest.data(1001, false, ""));
        assertTrue(texts(rows.get("data"), "Item").contains("Paper"), rows.toString());
        JsonNode board = json("o'neil", "GET", "/srDashboardApi", null);
        assertEquals(List.of("Sales Register"), texts(board.get(0).get("favouriteReports"), "reportName"));
        assertEquals(List.of("1001"), texts(board.get(1).get("recentReports"), "reportId"));
    }

    @Test
    void timeZoneServletSwitchesUtcOnAndOff() throws Exception {
        HttpResponse<String> on = call("sam", "POST", "/smartReportTest/timezone?id=Asia/Kolkata", null);
        // The status and body joined must read 200, so the body must be empty.
        assertEquals("200", on.statusCode() + on.body());
        assertTrue(SetupConfig.isUTCEnabled);
        // Without an id, the same servlet turns UTC off again.
        assertEquals("200", call("sam", "POST", "/smartReportTest/timezone", null).statusCode() + "");
        assertFalse(SetupConfig.isUTCEnabled);
    }
}
