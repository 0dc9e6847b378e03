/*
 * Opens a report through the data servlet, which keeps it in the HTTP session, then downloads it
 * through the export servlet and the report API using that session cookie. Each file is read back:
 * the PDF's text, the HTML, the sheet XML inside the xlsx and ods zips, the CSV lines, and xls
 * rows parsed by jxl. open() must run before any download, because the cookie it returns is what
 * ties an export to the report. Grouping settings changed during a test are cleared within that
 * test, so the shared user starts ungrouped next time.
 */
package com.rennero.common.rfw.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.rennero.test.TestWebApp;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Report export: each format of ReportExporter (/ReportExporter?type=...) for the report a user has just
 * opened (its data request leaves it in the session), and the group and pivot spreadsheets of the report API.
 * Each file is opened and searched for the report's rows.
 */
class ReportExportTest {

    /**
     * Runs once for the class. The rows, users and totals that every assertion counts on come from
     * the other report test's loader.
     */
    @BeforeAll
    static void loadTheReports() throws Exception {
        ReportDataTest.loadReports();
    }

    /** Opens the report for the user and returns the session cookie that holds it. */
    private static String open(String user, int reportId, String name, String path) throws Exception {
        // The report name goes in as an extra field of the data request; the PDF and CSV checks
        // later look for that title.
        HttpResponse<String> reply = ReportDataTest.post(user, path, ReportDataTest.data(reportId, false, "\"reportname\":\"" + name + "\""));
        assertEquals(200, reply.statusCode());
        // Keeps only the name=value part of the first Set-Cookie header and drops attributes such
        // as Path, so it can be sent back unchanged in a Cookie header. A reply without the header
        // fails here.
        return reply.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    /**
     * Sends the login header and the session cookie, with no body when body is null. It fails
     * unless the status is 200 and puts the server's error header into the failure message.
     */
    private static HttpResponse<byte[]> download(String user, String cookie, String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestWebApp.start() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("X-Login-Id", user).header("Cookie", cookie).header("Content-Type", "application/json");
        HttpResponse<byte[]> reply = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, reply.statusCode(), path + " " + reply.headers().firstValue("error").orElse(""));
        return reply;
    }

    private static String fileName(HttpResponse<byte[]> reply) {
        // Removes everything up to and including filename=, so "attachment; filename=X.xls" yields
        // X.xls. Callers compare the whole name, so quotes around it would make those checks fail.
        return reply.headers().firstValue("Content-Disposition").orElseThrow().replaceAll(".*filename=", "");
    }

    /** The text of an entry of a zip file (xlsx, ods). */
    private static String entry(byte[] zip, String name) throws Exception {
        // Entries are read in order, and readAllBytes stops at the end of the current entry, so
        // only the matched entry is decoded. If no entry matches, an AssertionError names the
        // missing one.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().equals(name)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        throw new AssertionError("no " + name);
    }

    /** The rows of the first sheet of an xls file, each its cells' contents joined by '|', blank rows left out. */
    private static List<String> sheet(byte[] xls) throws Exception {
        // Only sheet 0 is read. Empty cells are dropped, so later cells shift left instead of
        // leaving gaps. Blank spacer rows in a grouped sheet disappear, which lets callers find
        // rows by their text.
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(xls)).getSheet(0);
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < sheet.getRows(); r++) {
            List<String> cells = new ArrayList<>();
            for (Cell cell : sheet.getRow(r)) {
                if (!cell.getContents().isEmpty()) {
                    cells.add(cell.getContents());
                }
            }
            if (!cells.isEmpty()) {
                rows.add(String.join("|", cells));
            }
        }
        return rows;
    }

    @Test
    void everyFormatOfTheReportCarriesItsRows() throws Exception {
        // The V2 data path opens the report, and this one cookie serves all five formats below.
        String cookie = open("dora", 1001, "Sales Register", "/RFWdataProcessServlet/v2");

        HttpResponse<byte[]> pdf = download("dora", cookie, "GET", "/ReportExporter?type=pdf", null);
        // Only page 1 is searched, so every checked value must appear on the first page.
        String text = new PdfTextExtractor(new PdfReader(pdf.body())).getTextFromPage(1);
        assertTrue(text.contains("Sales Register") && text.contains("Tray A\\B") && text.contains("Disc 50%")
                && text.contains("Paper") && text.contains("123.50"), text);

        String html = new String(download("dora", cookie, "GET", "/ReportExporter?type=html", null).body(), StandardCharsets.UTF_8);
        // Matching >text< checks a cell's whole text between tags, not a fragment of a longer
        // value.
        assertTrue(html.contains(">Paper<") && html.contains(">Disc 50%<") && html.contains(">123.50<"), html);

        HttpResponse<byte[]> xlsx = download("dora", cookie, "GET", "/ReportExporter?type=xls", null);
        // The same type=xls request gives this user an xlsx file and the second user below an xls
        // file, so the Excel variant follows the user, not the request.
        assertTrue(fileName(xlsx).endsWith(".xlsx"), "dora keeps the default Excel type");
        String strings = entry(xlsx.body(), "xl/worksheets/sheet1.xml");
        assertTrue(strings.contains(">Paper<") && strings.contains(">Tray A\\B<"), strings);

        String ods = entry(download("dora", cookie, "GET", "/ReportExporter?type=ods", null).body(), "content.xml");
        assertTrue(ods.contains(">Paper<") && ods.contains(">Disc 500<"), ods);

        String csv = new String(download("dora", cookie, "GET", "/ReportExporter?type=csv", null).body(), StandardCharsets.UTF_8);
        // The CSV starts with the report title line, followed by quoted header and data rows ended
        // by CRLF. Bill 6 comes straight after the header because the report sorts by sale date
        // descending.
        assertTrue(csv.startsWith("Sales Register\r\n") && csv.contains("\"Bill No\",\"Sale Date\",\"Outlet\",\"Item\",\"Quantity\",\"Amount\"\r\n"
                + "\"6\",\"2026-01-10\",\"West\",\"Tray A\\B\",\"1\",\"7.00\"\r\n"), csv);

        // A second user opens the same report through the V1 path, in a separate session.
        String xenasCookie = open("xena", 1001, "Sales Register", "/RFWdataProcessServlet");
        HttpResponse<byte[]> xls = download("xena", xenasCookie, "GET", "/ReportExporter?type=xls", null);
        assertTrue(fileName(xls).endsWith(".xls"), "xena's Excel type is xls");
        List<String> rows = sheet(xls.body());
        // Row text is the cells joined by '|', as sheet() builds it, so this matches one whole xls
        // row.
        assertTrue(rows.contains("3|07-01-2026|North|Paper|10|25.50"), rows.toString());
    }

    @Test
    void groupAndPivotSpreadsheets() throws Exception {
        // Each version opens the report on its own data path and exports from the matching
        // gengroupxls path; both must give the same sheet.
        for (String v : new String[] {"", "/v2"}) {
            String cookie = open("dora", 1004, "Sales By Outlet", "/RFWdataProcessServlet" + v);
            HttpResponse<byte[]> group = download("dora", cookie, "GET", "/reportsApi/gengroupxls" + v, null);
            // The name is the report name with underscores for spaces, then the user and the kind
            // of export.
            assertEquals("Sales_By_Outlet_dora_group.xls", fileName(group));
            List<String> rows = sheet(group.body());
            // Finds the group's header row by its text; the three rows after it are the group's
            // two items and its subtotal. The fourth figure is amount over quantity: 30.00/3 =
            // 10.00, and the subtotal's 55.50/13 rounds to 4.27.
            int north = rows.indexOf("Group 1 Outlet: North");
            assertEquals(List.of("Pen|3|30.00|10.00", "Paper|10|25.50|2.55", " |13|55.50|4.27"), rows.subList(north + 1, north + 4),
                    "the group's rate is its formula: " + rows);
            // The last two rows are the net-total label and the grand totals: 18 items, 123.50,
            // and 123.50/18 rounded to 6.86.
            assertEquals(List.of("Net Total:", " |18|123.50|6.86"), rows.subList(rows.size() - 2, rows.size()));
        }

        // report 1001 has a sort order (Sale Date descending), kept within the groups dora sets
        String settings = "{\"colGroup\":[%s]}";
        String outlet = "{\"colDefault\":\"Outlet\",\"colOrder\":\"1\"}";
        String cookie = open("dora", 1001, "Sales Register", "/RFWdataProcessServlet/v2");
        // Saves a column group on Outlet for this user; the PUT two lines below clears it with an
        // empty colGroup, so later opens of report 1001 are ungrouped.
        download("dora", cookie, "PUT", "/reportsApi/1001/settings/v2", String.format(settings, outlet));
        List<String> groups = sheet(download("dora", cookie, "GET", "/reportsApi/gengroupxls/v2", null).body());
        download("dora", cookie, "PUT", "/reportsApi/1001/settings/v2", String.format(settings, ""));
        // subList(2, ...) skips the first two non-blank rows. Each group lists its rows and then a
        // subtotal row, whose leading blank cells stand in the text columns.
        assertEquals(List.of("Group 1 Outlet: North", "3|07-01-2026|Paper|10|25.50", "1|05-01-2026|Pen|3|30.00", " | | |13|55.50",
                "Group1 Outlet: South", "2|06-01-2026|Ink|2|50.00", " | | |2|50.00", "Group1 Outlet: West", "6|10-01-2026|Tray A\\B|1|7.00",
                "5|09-01-2026|Disc 500|1|6.00", "4|08-01-2026|Disc 50%|1|5.00", " | | |3|18.00", "Net Total:", " | | |18|123.50"),
                groups.subList(2, groups.size()));

        // The data servlet computes the pivot (module 1008) from one row column, one column column
        // and one data column. Its colCount, cols and data are then copied unchanged into the
        // export request body.
        JsonNode pivot = new ObjectMapper().readTree(ReportDataTest.post("dora", "/RFWdataProcessServlet/v2", "{\"moduleid\":\"1008\","
                + "\"reportId\":\"1001\",\"colData\":{\"reportId\":\"1001\",\"row\":[{\"column\":\"SR.OUTLET_NAME\",\"type\":\"T\"}],"
                + "\"col\":[{\"column\":\"SR.ITEM_NAME\",\"type\":\"T\"}],\"data\":[{\"column\":\"SR.AMOUNT\",\"type\":\"C\"}]}}", cookie).body());
        String body = "{\"colCount\":\"" + pivot.get("colCount").asText() + "\",\"reportName\":\"Sales Register\",\"cols\":"
                + pivot.get("cols") + ",\"data\":" + pivot.get("data") + ",\"selColumn\":[{\"type\":\"T\"}],"
                + "\"selRow\":[{\"title\":\"Outlet\",\"type\":\"T\"}],\"selData\":[{\"title\":\"Amount\",\"roundoff\":\"2\"}],"
                + "\"dateFormat\":\"DD-MM-YYYY\"}";
        // The expected sheet has one column per item sorted by name and one row per outlet. Items
        // an outlet did not sell show 0, and the Grand Summary row holds each column's sum, such
        // as 5 for the first item.
        HttpResponse<byte[]> xls = download("dora", cookie, "POST", "/reportsApi/genpivotxls/v2", body);
        assertEquals("Sales_Register_dora_pivot.xls", fileName(xls));
        List<String> rows = sheet(xls.body());
        assertEquals(List.of("Disc 50%|Disc 500|Ink|Paper|Pen|Tray A\\B", "Outlet|Amount|Amount|Amount|Amount|Amount|Amount",
                "North|0|0|0|25.5|30|0", "South|0|0|50|0|0|0", "West|5|6|0|0|0|7", "Grand Summary|5|6|50|25.5|30|7"), rows);
    }
}
