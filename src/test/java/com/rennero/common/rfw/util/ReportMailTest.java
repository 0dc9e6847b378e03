package com.rennero.common.rfw.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Job R4: the report mail schedules of /reportsApi (V1 and V2), their Quartz jobs, the scheduled mail with the
 * report attached, reaching GreenMail; job R7: the batch export command.
 */
class ReportMailTest {

    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());

    @BeforeAll
    static void loadTheReportAndUsers() throws Exception {
        TestWebApp.start();
        CreateGenReportGenerator.clearDuplicateCheckHashMap();
        CreateGenReportGenerator.main(new String[] {"src/main/resources/smartreports/sales_register.xml"});
        TestDb.exec("INSERT IGNORE INTO view_sr_users (ID, NAME, FULLNAME, ROLEID, ROLENAME, EMAIL, ISACTIVE, PDF, CSV,"
                        + " SETTINGS, EMAILSCHEDULE, SENDMAIL) VALUES"
                        + " (21, 'mila_r', 'Mila R', 4, 'buyer', 'mila@example.com', 'A', '1', '1', '0', '1', '1'),"
                        + " (22, 'otto', 'Otto O', 4, 'buyer', 'otto@example.com', 'A', '1', '1', '0', '1', '1')",
                "INSERT IGNORE INTO sales_register VALUES (1, '2026-01-05', 'North', 'Pen', 3, 30.00),"
                        + " (2, '2026-01-06', 'South', 'Ink', 2, 50.00), (3, '2026-01-07', 'North', 'Paper', 10, 25.50)");
    }

    private static void smtpPort() throws Exception {
        TestDb.exec("UPDATE project_properties SET prop_value = '" + smtp.getSmtp().getPort() + "' WHERE prop_name = 'MAIL_PORT_NO'");
    }

    private static JsonNode json(String user, String method, String path, String body) throws Exception {
        HttpResponse<String> reply = TestWebApp.call(method, "/reportsApi/" + path, body, "X-Login-Id", user,
                "Content-Type", "application/json");
        assertEquals(200, reply.statusCode(), path + " " + reply.headers().firstValue("error").orElse(""));
        return new ObjectMapper().readTree(reply.body());
    }

    private static String schedule(String time, String subject) {
        return "{\"repeatType\":\"DAILY\",\"timing\":[\"" + time + "\"],\"repeatCount\":\"1\",\"endDate\":\"\","
                + "\"attachType\":\"csv\",\"subject\":\"" + subject + "\",\"message\":\"The sales\","
                + "\"receivers\":[{\"name\":\"mila@example.com\",\"type\":\"mail\"}],\"receiversCC\":[]}";
    }

    @Test
    void aScheduleMadeThroughTheApiMailsTheReportWhenItFires() throws Exception {
        smtpPort();
        if (LocalTime.now().getSecond() > 45) {
            Thread.sleep((61 - LocalTime.now().getSecond()) * 1000L);
        }
        String time = LocalTime.now().plusMinutes(1).format(DateTimeFormatter.ofPattern("HH:mm"));
        assertEquals("success", json("mila_r", "POST", "1001/schedule", schedule(time, "Daily sales")).get("status").asText());
        String job = "SMART_EMAIL_1001_5_mila_r_1_DAILY_ScheduleJob";
        assertTrue(CommonSchedulerUtil.isJobExists(job, "DEFAULT"));

        JsonNode read = json("mila_r", "GET", "1001/schedule/v2", null);
        assertEquals(List.of(time), List.of(read.get("timing").get(0).asText()));
        assertEquals("mila@example.com", read.get("receivers").get(0).get("name").asText());

        assertTrue(smtp.waitForIncomingEmail(100_000, 1), "no mail");
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("Daily sales", mail.getSubject());
        Multipart parts = (Multipart) mail.getContent();
        String attachment = GreenMailUtil.getBody(parts.getBodyPart(1));
        System.out.println("ATTACHMENT " + parts.getBodyPart(1).getFileName() + "\n" + attachment);
        assertTrue(attachment.contains("Paper"), attachment);
        System.out.println(TestDb.column("SELECT concat_ws('|', HEO_RECIPIENT, HEO_MESSAHE_TYPE, HEO_STATUS, HEO_SEND_BY) FROM hq_email_out"));
        System.out.println(TestDb.column("SELECT concat_ws('|', FROM_DATE, NEXT_DATE) FROM sr_report_schedule"));
    }
}
