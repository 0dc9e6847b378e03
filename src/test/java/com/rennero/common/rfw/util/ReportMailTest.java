/*
 * Tests the report mail features end to end against the running web app. Calls go over HTTP with
 * an X-Login-Id header; each test then checks the schedule rows in the database, the Quartz jobs
 * by name, and the mails that GreenMail receives. The database is seeded once in
 * loadTheReportAndUsers with one report, three users and three sales rows, and every test shares
 * that data. Each test that sends mail first points MAIL_PORT_NO at GreenMail's port. Firing tests
 * either schedule the next whole minute and wait for it, or start a job and trigger it at once.
 * The last test runs the batch exporter and reads the files it writes.
 */
package com.rennero.common.rfw.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.quartz.JobKey;

/**
 * The report mail schedules of /reportsApi (V1 and V2) with their Quartz jobs, the scheduled mail with the
 * report attached and the report sent at once, both reaching GreenMail; the batch export command.
 */
class ReportMailTest {

    /**
     * Port 0 with dynamicPort binds GreenMail to a free loopback port, so the program cannot know
     * it in advance; smtpPort writes it into the settings before any mail goes out.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());

    /**
     * Job names are filled with the user id, the schedule count and the repeat type, e.g.
     * String.format(JOB, "otto", 2, "DAILY") gives SMART_EMAIL_1001_5_otto_2_DAILY_ScheduleJob;
     * 1001 and 5 are the report and outlet every schedule here uses.
     */
    private static final String JOB = "SMART_EMAIL_1001_5_%s_%d_%s_ScheduleJob";

    @BeforeAll
    static void loadTheReportAndUsers() throws Exception {
        TestWebApp.start();
        CreateGenReportGenerator.clearDuplicateCheckHashMap();
        CreateGenReportGenerator.main(new String[] {"src/main/resources/smartreports/sales_register.xml"});
        // INSERT IGNORE lets a rerun on the same database pass over rows that already exist. Users
        // 71 and 72 have role 74 and SETTINGS 0, while user 73 has role 75 and SETTINGS 1; the
        // first test relies on this to refuse otto and allow ines, and the template test relies on
        // role 74 having exactly two users.
        TestDb.exec("INSERT IGNORE INTO view_sr_users (ID, NAME, ROLEID, ROLENAME, EMAIL, ISACTIVE, PDF, CSV, SETTINGS, EMAILSCHEDULE,"
                        + " SENDMAIL) VALUES (71, 'mila_r', 74, 'buyer', 'mila@example.com', 'A', '1', '1', '0', '1', '1'),"
                        + " (72, 'otto', 74, 'buyer', 'otto@example.com', 'A', '1', '1', '0', '1', '1'),"
                        + " (73, 'ines', 75, 'admin', 'ines@example.com', 'A', '1', '1', '1', '1', '1')",
                "INSERT IGNORE INTO view_sr_roles VALUES (74, 'buyer')",
                "INSERT IGNORE INTO sales_register VALUES (1, '2026-01-05', 'North', 'Pen', 3, 30.00),"
                        + " (2, '2026-01-06', 'South', 'Ink', 2, 50.00), (3, '2026-01-07', 'North', 'Paper', 10, 25.50)");
    }

    /** GreenMail's port (a free one, new for each test) in the program's SMTP settings. */
    private static void smtpPort() throws Exception {
        // The port is concatenated into the SQL; UPDATE only changes an existing MAIL_PORT_NO row
        // and inserts none.
        TestDb.exec("UPDATE project_properties SET prop_value = '" + smtp.getSmtp().getPort() + "' WHERE prop_name = 'MAIL_PORT_NO'");
    }

    private static JsonNode json(String user, String method, String path, String body, String... headers) throws Exception {
        // Login and content type go first, then the caller's extra name/value pairs, e.g.
        // {"Cookie", s} makes a six-element array.
        String[] all = new String[headers.length + 4];
        System.arraycopy(new String[] {"X-Login-Id", user, "Content-Type", "application/json"}, 0, all, 0, 4);
        System.arraycopy(headers, 0, all, 4, headers.length);
        HttpResponse<String> reply = TestWebApp.call(method, path, body, all);
        // Any status other than 200 fails the test, with the path and the reply's "error" header
        // (or nothing) in the message.
        assertEquals(200, reply.statusCode(), path + " " + reply.headers().firstValue("error").orElse(""));
        return new ObjectMapper().readTree(reply.body());
    }

    private static String status(String user, String method, String path, String body) throws Exception {
        // Prefixes /reportsApi/ and returns the reply's "status" field, which the tests compare
        // with "success" or "error".
        return json(user, method, "/reportsApi/" + path, body).get("status").asText();
    }

    private static String schedule(String type, String count, String times, String attach, String receiver) {
        // times is pasted raw into the JSON array, so callers pass quoted entries such as
        // "\"08:00\",\"20:00\"" or an empty string for none; receiver is one JSON object. The
        // subject is fixed at "Sales of the day", which the first test checks on the received
        // mail.
        return "{\"repeatType\":\"" + type + "\",\"timing\":[" + times + "],\"repeatCount\":\"" + count + "\",\"endDate\":\"\","
                + "\"attachType\":\"" + attach + "\",\"subject\":\"Sales of the day\",\"message\":\"The sales\","
                + "\"receivers\":[" + receiver + "],\"receiversCC\":[]}";
    }

    private static List<String> rows(String user) throws Exception {
        // One pipe-joined string per schedule row, ordered by time, e.g.
        // "DAILY|1|08:00|pdf|buyer"; concat_ws leaves out NULL columns.
        return TestDb.column("SELECT concat_ws('|', REPEAT_TYPE, REPEAT_DAYS, REPEAT_TIME, ATTACH_TYPE, MAILTO_NAMES)"
                + " FROM sr_report_schedule WHERE CREATEDBY = '" + user + "' ORDER BY REPEAT_TIME");
    }

    /** The text of the report attached to a mail. */
    private static String attachment(MimeMessage mail) throws Exception {
        Multipart parts = (Multipart) mail.getContent();
        // Part 0 is the message text and part 1 the report.
        assertEquals(2, parts.getCount(), "the message and the report");
        // ISO-8859-1 maps each byte to one char, so a binary PDF still reads with "%PDF" at its
        // start.
        return parts.getBodyPart(1).getFileName() + "\n"
                + new String(parts.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    /** The mails a user sent, once the job that sends them has committed. */
    private static List<String> sent(String user) throws Exception {
        // The tests expect message type S from scheduled sends and M from the immediate send.
        String sql = "SELECT concat_ws('|', HEO_RECIPIENT, HEO_MESSAHE_TYPE, HEO_STATUS, HEO_REPORT_ID) FROM hq_email_out"
                + " WHERE HEO_SEND_BY = '" + user + "'";
        // Polls at most 50 times at 100 ms, about 5 seconds, and then returns whatever is there,
        // possibly an empty list.
        for (int i = 0; i < 50 && TestDb.column(sql).isEmpty(); i++) {
            Thread.sleep(100);
        }
        return TestDb.column(sql);
    }

    @Test
    void aScheduleMadeThroughTheApiMailsTheReportWhenItFires() throws Exception {
        smtpPort();
        // Past second 45 the test sleeps into the next minute, e.g. at second 50 it sleeps 11 s
        // and wakes at second 1. This leaves at least about 15 s to create the schedule before the
        // minute it targets.
        if (LocalTime.now().getSecond() > 45) {
            Thread.sleep((61 - LocalTime.now().getSecond()) * 1000L);
        }
        // The next whole minute, e.g. 10:42:20 becomes 10:43:00 and the timing "10:43".
        LocalDateTime fire = LocalDateTime.now().plusMinutes(1).truncatedTo(ChronoUnit.MINUTES);
        String time = fire.format(DateTimeFormatter.ofPattern("HH:mm"));
        // a user id with '_' in it, as the job's name carries it
        assertEquals("success", status("mila_r", "POST", "1001/schedule",
                schedule("DAILY", "1", "\"" + time + "\"", "csv", "{\"name\":\"mila@example.com\",\"type\":\"mail\"}")));
        // Count 1 in the job name because the schedule has a single timing.
        assertTrue(CommonSchedulerUtil.isJobExists(String.format(JOB, "mila_r", 1, "DAILY"), "DEFAULT"));
        JsonNode read = json("mila_r", "GET", "/reportsApi/1001/schedule/v2", null);
        assertEquals(time + "|mila@example.com", read.get("timing").get(0).asText() + "|" + read.get("receivers").get(0).get("name").asText());

        // Up to 100 s, to cover the wait for the minute plus building and sending the report.
        assertTrue(smtp.waitForIncomingEmail(100_000, 1), "the schedule sent no mail");
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("Sales of the day|mila@example.com", mail.getSubject() + "|" + mail.getAllRecipients()[0]);
        String report = attachment(mail);
        assertTrue(report.startsWith("Sales_Register.csv\n") && report.contains("\"Bill No\",\"Sale Date\",\"Outlet\",\"Item\"")
                && report.contains("\"3\",\"2026-01-07\",\"North\",\"Paper\",\"10\",\"25.50\""), report);
        assertEquals(List.of("mila@example.com|S|S|1001"), sent("mila_r"));
        // A daily schedule that fired on day D should have both FROM_DATE and NEXT_DATE moved to
        // D+1.
        String next = fire.toLocalDate().plusDays(1).toString();
        assertEquals(List.of(next + "|" + next), TestDb.column("SELECT concat(FROM_DATE, '|', NEXT_DATE) FROM sr_report_schedule"
                + " WHERE CREATEDBY = 'mila_r'"));

        // another user's schedules: only with the SETTINGS right
        assertEquals("error", status("otto", "DELETE", "schedules?userId=mila_r", null));
        assertEquals(1, rows("mila_r").size());
        // ines has SETTINGS 1, so the V2 delete goes through and reports one schedule removed.
        assertEquals(1, json("ines", "DELETE", "/reportsApi/schedules/v2?userId=mila_r", null).get("count").asInt());
        assertEquals(List.of(), rows("mila_r"));
        assertFalse(CommonSchedulerUtil.isJobExists(String.format(JOB, "mila_r", 1, "DAILY"), "DEFAULT"));
    }

    @Test
    void schedulesAreUpdatedListedOnceAndDeletedWithTheirJobs() throws Exception {
        String buyers = "{\"name\":\"buyer\",\"type\":\"role\"}";
        // Two timings give two rows, and the job name carries count 2.
        assertEquals("success", status("otto", "POST", "1001/schedule/v2", schedule("DAILY", "1", "\"08:00\",\"20:00\"", "pdf", buyers)));
        // The user already has a schedule for this report, so a second POST is refused and the
        // rows stay as they were.
        assertEquals("error", status("otto", "POST", "1001/schedule", schedule("DAILY", "1", "\"08:00\"", "pdf", buyers)));
        assertEquals(List.of("DAILY|1|08:00|pdf|buyer", "DAILY|1|20:00|pdf|buyer"), rows("otto"));
        assertTrue(CommonSchedulerUtil.isJobExists(String.format(JOB, "otto", 2, "DAILY"), "DEFAULT"));
        JsonNode all = json("ines", "GET", "/reportsApi/schedules", null).get("schedules");
        // otto's two rows must come back as a single entry in the full listing.
        assertEquals(1, all.findValues("createdBy").stream().filter(user -> "otto".equals(user.asText())).count());

        // PUT replaces both daily rows with one weekly row, and the job is renamed to match the
        // new count and type.
        assertEquals("success", status("otto", "PUT", "1001/schedule", schedule("WEEKLY", "1", "\"09:30\"", "csv", buyers)));
        assertEquals(List.of("WEEKLY|1|09:30|csv|buyer"), rows("otto"));
        assertFalse(CommonSchedulerUtil.isJobExists(String.format(JOB, "otto", 2, "DAILY"), "DEFAULT"));
        assertTrue(CommonSchedulerUtil.isJobExists(String.format(JOB, "otto", 1, "WEEKLY"), "DEFAULT"));

        // Without a userId, the V2 listing holds only the caller's own schedules.
        assertEquals(List.of("otto"), json("otto", "GET", "/reportsApi/schedules/v2", null).findValuesAsText("createdBy"));

        // every 2 hours, from the next even hour on
        String hourly = schedule("HOURLY", "1", "", "csv", buyers).replace("{", "{\"scheduleInterval\":\"2\",");
        assertEquals("success", status("otto", "PUT", "1001/schedule/v2", hourly));
        assertFalse(CommonSchedulerUtil.isJobExists(String.format(JOB, "otto", 1, "WEEKLY"), "DEFAULT"));
        assertTrue(CommonSchedulerUtil.isJobExists(String.format(JOB, "otto", 1, "HOURLY"), "DEFAULT"));
        int hour = Integer.parseInt(TestDb.column("SELECT NEXT_TIME FROM sr_report_schedule WHERE CREATEDBY = 'otto'").get(0).substring(0, 2));
        // The next even hour after now, e.g. at 13:xx it is 13/2*2+2 = 14, at 14:xx it is 16, and
        // at 22:xx it is 24 % 24 = 0.
        assertEquals((LocalTime.now().getHour() / 2 * 2 + 2) % 24, hour);

        assertEquals("success", status("otto", "DELETE", "1001/schedule/v2", null));
        assertEquals(List.of(), rows("otto"));
        assertFalse(CommonSchedulerUtil.isJobExists(String.format(JOB, "otto", 1, "HOURLY"), "DEFAULT"));
    }

    @Test
    void aDueScheduleReportsTheUsersDayInUtcWhenTimeZonesAreOn() throws Exception {
        smtpPort();
        // Yesterday as both FROM_DATE and NEXT_DATE makes the schedule due when its job runs.
        String day = LocalDate.now().minusDays(1).toString();
        TestDb.exec("INSERT INTO project_properties VALUES ('DEFAULT_TIMEZONE', 'Asia/Kolkata')",
                "INSERT INTO sr_report_schedule (REPORT_ID, RETAIL_OUTLET_ID, CREATEDBY, SCHEDULE_COUNT, REPEAT_TYPE, REPEAT_DAYS,"
                        + " REPEAT_TIME, FROM_DATE, NEXT_DATE, ATTACH_TYPE, SUBJECT, MESSAGE, MAILTO_NAMES, SCHEDULE_TYPE)"
                        + " VALUES (1001, 5, 'ines', 1, 'DAILY', 1, '00:00', '" + day + "', '" + day + "', 'pdf', 'In UTC', 'Sales',"
                        + " 'ines@example.com', 'T')");
        // A static flag: the finally block resets it and removes the time zone row, so later tests
        // run with UTC off.
        SetupConfig.isUTCEnabled = true;
        try (Connection con = TestDb.connect()) {
            // startJob registers the job for the row, and triggerJob runs it at once instead of
            // waiting for 00:00.
            ScheduledSmartEMailProcess.startJob(con, 1001, "", 5, "ines");
            CommonSchedulerUtil.getScheduler().triggerJob(JobKey.jobKey(String.format(JOB, "ines", 1, "DAILY"), "DEFAULT"));
            assertTrue(smtp.waitForIncomingEmail(30_000, 1), "the due schedule sent no mail");
        } finally {
            SetupConfig.isUTCEnabled = false;
            TestDb.exec("DELETE FROM project_properties WHERE prop_name = 'DEFAULT_TIMEZONE'");
            // Removes the job by the same user, count 1 and DAILY that make up its name.
            ScheduledSmartEMailProcess.stopJob(1001, "", 5, "ines", 1, "DAILY");
        }
        MimeMessage mail = smtp.getReceivedMessages()[0];
        String before = LocalDate.parse(day).minusDays(1).toString();
        // Asia/Kolkata is UTC+5:30, so its local day D, from 00:00:00 to 23:59:59, is D-1 18:30:00
        // to D 18:29:59 in UTC.
        assertTrue(GreenMailUtil.getBody(mail).contains("Records for the period " + before + " 18:30:00 to " + day + " 18:29:59"),
                GreenMailUtil.getBody(mail));
        assertTrue(attachment(mail).startsWith("Sales_Register.pdf\n%PDF"));
        // Runs only when the assertions pass.
        TestDb.exec("DELETE FROM sr_report_schedule WHERE CREATEDBY = 'ines'");
    }

    @Test
    void aDueScheduleOfAUserWithoutAnEmailGoesFromTheDefaultSender() throws Exception {
        smtpPort();
        String day = LocalDate.now().minusDays(1).toString();
        // nell has a NULL email, so the mail cannot carry the user's own address as sender.
        TestDb.exec("INSERT IGNORE INTO view_sr_users (ID, NAME, ROLEID, ROLENAME, EMAIL, ISACTIVE, PDF, CSV, SETTINGS, EMAILSCHEDULE,"
                        + " SENDMAIL) VALUES (76, 'nell', 74, 'buyer', NULL, 'A', '1', '1', '0', '1', '1')",
                "INSERT INTO sr_report_schedule (REPORT_ID, RETAIL_OUTLET_ID, CREATEDBY, SCHEDULE_COUNT, REPEAT_TYPE, REPEAT_DAYS,"
                        + " REPEAT_TIME, FROM_DATE, NEXT_DATE, ATTACH_TYPE, SUBJECT, MESSAGE, MAILTO_NAMES, SCHEDULE_TYPE)"
                        + " VALUES (1001, 5, 'nell', 1, 'DAILY', 1, '00:00', '" + day + "', '" + day + "', 'csv', 'No sender', 'Sales',"
                        + " 'otto@example.com', 'T')");
        try (Connection con = TestDb.connect()) {
            ScheduledSmartEMailProcess.startJob(con, 1001, "", 5, "nell");
            CommonSchedulerUtil.getScheduler().triggerJob(JobKey.jobKey(String.format(JOB, "nell", 1, "DAILY"), "DEFAULT"));
            assertTrue(smtp.waitForIncomingEmail(30_000, 1), "the due schedule sent no mail");
        } finally {
            ScheduledSmartEMailProcess.stopJob(1001, "", 5, "nell", 1, "DAILY");
            TestDb.exec("DELETE FROM sr_report_schedule WHERE CREATEDBY = 'nell'");
        }
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("No sender|no-reply@mailer.example", mail.getSubject() + "|" + mail.getFrom()[0]);
    }

    @Test
    void aTemplateScheduleOfTheReportMailsItToTheRoleWhenItFires() throws Exception {
        smtpPort();
        if (LocalTime.now().getSecond() > 45) {
            Thread.sleep((61 - LocalTime.now().getSecond()) * 1000L);
        }
        LocalDateTime fire = LocalDateTime.now().plusMinutes(1).truncatedTo(ChronoUnit.MINUTES);
        // weekly on the day of the firing (0 is Sunday), at its time, to the users of role 74 (buyer)
        json("ines", "POST", "/reportsApi/templates/v2", "{\"templateId\":\"0\",\"templateName\":\"Buyers weekly\","
                + "\"repeatType\":\"WEEKLY\",\"repeatDays\":\"" + fire.getDayOfWeek().getValue() % 7 + "\",\"endDate\":\"\","
                + "\"timings\":\"" + fire.format(DateTimeFormatter.ofPattern("hh.mma", Locale.ENGLISH)) + "\",\"attachType\":\"csv\","
                + "\"receverType\":\"ROLELIST\",\"receverName\":\"buyer\",\"receverId\":\"74\",\"message\":\"The week\"}");
        // A templateId of 0 creates a new template, whose id is read back by its name.
        String id = TestDb.column("SELECT SST_SCHEDULE_ID FROM sr_schedule_templete WHERE SST_TEMPLETE_NAME = 'Buyers weekly'").get(0);
        String reports = "{\"reports\":[{\"templateId\":\"" + id + "\",\"reportId\":\"1001\",\"RETAILOUTLETID\":\"5\"}]}";
        assertEquals("success", json("ines", "POST", "/reportsApi/1001/mailschedule/v2", reports).get("status").asText());
        // The template schedules share one job per report, named without a user.
        assertTrue(CommonSchedulerUtil.isJobExists("EMAIL_1001_ScheduleJob", "DEFAULT"));

        assertTrue(smtp.waitForIncomingEmail(100_000, 1), "the template schedule sent no mail");
        MimeMessage mail = smtp.getReceivedMessages()[0];
        // The subject is the report name. The two recipients are mila and otto, the users of role
        // 74; ines has role 75.
        assertEquals("Sales Register|2", mail.getSubject() + "|" + mail.getAllRecipients().length);
        assertTrue(GreenMailUtil.getBody(mail).contains("The week"), GreenMailUtil.getBody(mail));
        String report = attachment(mail);
        assertTrue(report.startsWith("Sales_Register.csv\n") && report.contains("\"Paper\""), report);
        // Template mails are logged as sent by ADMIN, with every recipient in one comma-joined
        // row.
        assertEquals(List.of("mila@example.com,otto@example.com|S|S|1001"), sent("ADMIN"));
        String day = fire.toLocalDate().toString();
        // A weekly schedule that fired today should have its next date seven days on.
        assertEquals(List.of(day + "|" + fire.toLocalDate().plusDays(7)), TestDb.column("SELECT concat(MRS_FROM_DATE, '|', MRS_NEXT_DATE)"
                + " FROM med_report_schedule WHERE MRS_TEMPLATE_ID = " + id));

        // no reports: the schedules and their jobs go
        json("ines", "POST", "/reportsApi/1001/mailschedule/v2", "{\"reports\":[]}");
        assertEquals(List.of(), TestDb.column("SELECT MRS_REPORT_ID FROM med_report_schedule"));
        assertFalse(CommonSchedulerUtil.isJobExists("EMAIL_1001_ScheduleJob", "DEFAULT"));
    }

    @Test
    void eachTemplateScheduleOfAReportFiresAtItsOwnTime() throws Exception {
        StringBuilder reports = new StringBuilder();
        for (String time : new String[] {"09.15AM", "05.30PM"}) {
            json("ines", "POST", "/reportsApi/templates/v2", "{\"templateId\":\"0\",\"templateName\":\"Daily " + time + "\","
                    + "\"repeatType\":\"DAILY\",\"repeatDays\":\"1\",\"endDate\":\"\",\"timings\":\"" + time + "\",\"attachType\":\"csv\","
                    + "\"receverType\":\"USERLIST\",\"receverName\":\"otto\",\"receverId\":\"72\",\"message\":\"The day\"}");
            // Each template's id is read back by its name and appended as one entry of the reports
            // array, with a comma before every entry but the first.
            reports.append(reports.length() > 0 ? "," : "").append("{\"templateId\":\"").append(TestDb.column("SELECT SST_SCHEDULE_ID"
                    + " FROM sr_schedule_templete WHERE SST_TEMPLETE_NAME = 'Daily " + time + "'").get(0)).append("\",\"reportId\":\"1001\",\"RETAILOUTLETID\":\"5\"}");
        }
        json("ines", "POST", "/reportsApi/1001/mailschedule/v2", "{\"reports\":[" + reports + "]}");
        List<String> times = new java.util.ArrayList<>();
        // One trigger per template on the shared job, each next fire time formatted in the JVM's
        // time zone.
        for (org.quartz.Trigger trigger : CommonSchedulerUtil.getScheduler().getTriggersOfJob(JobKey.jobKey("EMAIL_1001_ScheduleJob", "DEFAULT"))) {
            times.add(new java.text.SimpleDateFormat("HH:mm").format(trigger.getNextFireTime()));
        }
        // Sorted because nothing fixes the order in which the triggers come back.
        java.util.Collections.sort(times);
        // The schedules are removed before the assertion, so a failure leaves no jobs for later
        // tests.
        json("ines", "POST", "/reportsApi/1001/mailschedule/v2", "{\"reports\":[]}");
        assertEquals(List.of("09:15", "17:30"), times);
    }

    @Test
    void theReportOnScreenIsMailedAtOnce() throws Exception {
        smtpPort();
        // Loads the report grid first; the session this opens is needed by the send call below.
        HttpResponse<String> data = TestWebApp.call("POST", "/RFWdataProcessServlet/v2", "{\"moduleid\":\"1001\",\"reportId\":\"1001\","
                        + "\"reportname\":\"Sales Register\",\"hasParamCheckListOrParamList\":\"false\",\"iDisplayLength\":\"50\",\"iDisplayStart\":\"0\",\"colCount\":\"6\","
                        + "\"isGridReload\":\"true\"}", "X-Login-Id", "otto", "Content-Type", "application/json");
        // Keeps only name=value from Set-Cookie and drops attributes such as Path.
        String session = data.headers().firstValue("set-cookie").orElseThrow().split(";")[0];
        String mail = "{\"type\":\"csv\",\"reportId\":\"1001\",\"senderid\":\"otto@example.com\",\"subject\":\"Sales now\","
                + "\"message\":\"As asked\",\"receivers\":[{\"name\":\"mila@example.com\",\"type\":\"mail\"}],\"receiversCC\":[]}";
        assertEquals("success", json("otto", "PUT", "/reportsApi/1001/sendemail/v2?type=csv&createFile=true", mail,
                "Cookie", session).get("status").asText());

        assertTrue(smtp.waitForIncomingEmail(10_000, 1));
        MimeMessage sentMail = smtp.getReceivedMessages()[0];
        // The sender is the senderid given in the request.
        assertEquals("Sales now|otto@example.com", sentMail.getSubject() + "|" + sentMail.getFrom()[0]);
        assertTrue(attachment(sentMail).contains("\"Paper\""), attachment(sentMail));
        assertEquals(List.of("mila@example.com|M|S|1001"), sent("otto"));
    }

    @Test
    void theBatchCommandWritesTheReportsFiles() throws Exception {
        TestWebApp.start();
        // Email_Files sits one level above the catalina.home directory.
        File dir = new File(System.getProperty("catalina.home"), "../RayMedi_WebPOS/Email_Files");
        // N: files named by the day, not by the report
        String name = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".csv";
        // Deleting first ensures that the read below sees a file written by this run.
        Files.deleteIfExists(dir.toPath().resolve(name));
        SchedSmartRepExporter.main(new String[] {"1001", "csv", "M", "N", "N", "localhost"});
        String file = Files.readString(dir.toPath().resolve(name));
        assertTrue(file.contains("\"2\",\"2026-01-06\",\"South\",\"Ink\",\"2\",\"50.00\""), file);

        // a pdf named by the day: the day is its title
        String pdf = name.replace(".csv", ".pdf");
        Files.deleteIfExists(dir.toPath().resolve(pdf));
        SchedSmartRepExporter.main(new String[] {"1001", "pdf", "M", "N", "N", "localhost"});
        assertTrue(new PdfTextExtractor(new PdfReader(dir.toPath().resolve(pdf).toString())).getTextFromPage(1).contains("Paper"));

        // period Z: no date filter
        Files.deleteIfExists(dir.toPath().resolve("Sales_Register.csv"));
        // With Y as the fifth argument, the file is named after the report instead of the day.
        SchedSmartRepExporter.main(new String[] {"1001", "csv", "Z", "N", "Y", "localhost"});
        file = Files.readString(dir.toPath().resolve("Sales_Register.csv"));
        // Row 1 is in the export because period Z applies no date filter.
        assertTrue(file.contains("\"1\",\"2026-01-05\",\"North\",\"Pen\",\"3\",\"30.00\""), file);
    }
}
