/*
 * Seeds an employee whose api key is rules-token and five receipt-note header rows once for the
 * class. Every request then goes to /api/v1/receiptNotes with that key in X-Auth-Token. The tests
 * cover the q grammar (AND, OR, prefix wildcard, comparisons, and errors for a bad operator or
 * unknown field), fields selection, paging through Content-Range and the body counters, the exact
 * no-records body, and a failed POST that must leave neither table with rows. rnNos() returns the
 * rnNo of each returned note in reply order.
 */
package com.rennero.smart.api.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Smart API rules the receipt-note resources rest on, over HTTP on the receiptNotes resource: the q grammar and
 * fields, paging with Content-Range, NO_RECORDS, and the rollback of a failed save.
 */
class SmartApiRulesTest {

    /**
     * Compared as the whole body, so its spacing and field order must match exactly.
     */
    private static final String NO_RECORDS = "{ \"status\" : \"error\",\"message\":\"No records available\",\"code\":5004}";

    @BeforeAll
    static void notes() throws Exception {
        // R-1 to R-5 spread over PG-1, PG-2 and PG-3, with status C on R-1, R-3 and R-5 and NULL
        // on the others.
        TestDb.exec("INSERT INTO rsm_employee_master (rem_emp_id, rem_emp_userid, rem_active) VALUES (160, 'apiuser', 'A')",
                "INSERT INTO rsm_employee_dtl (userid, skew_code, api_key) VALUES (160, '514', 'rules-token')",
                "INSERT INTO NT_TEMP_PDA_INVDETAILS_INV (INV_GRN_NO, INV_PO_NO, INV_STATUS) VALUES ('R-1', 'PG-1', 'C'),"
                        + " ('R-2', 'PG-1', NULL), ('R-3', 'PG-2', 'C'), ('R-4', 'PG-3', NULL), ('R-5', 'PG-3', 'C')");
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return TestWebApp.call("GET", "/api/v1/receiptNotes" + path, null, "X-Auth-Token", "rules-token");
    }

    private static List<String> rnNos(HttpResponse<String> reply) throws Exception {
        List<String> ids = new ArrayList<>();
        new ObjectMapper().readTree(reply.body()).get("receiptNotes").forEach(n -> ids.add(n.get("rnNo").asText()));
        return ids;
    }

    @Test
    void searchGrammarJoinsAndTermsWithTheOrGroup() throws Exception {
        // The trailing * makes a prefix match, and ; is AND. All five rows match PG-*, and the C
        // filter leaves R-1, R-3 and R-5.
        assertEquals(List.of("R-1", "R-3", "R-5"), rnNos(get("?q=status==C;poNo==PG-*")));
        // The comma is OR and groups inside the AND, giving C AND (PG-1 OR PG-2). R-2 is on PG-1
        // but has a NULL status, so it drops out.
        assertEquals(List.of("R-1", "R-3"), rnNos(get("?q=status==C;poNo==PG-1,poNo==PG-2")));
        // PG-3* also matches PG-3 itself. With no status term, R-4 with NULL status is kept.
        assertEquals(List.of("R-4", "R-5"), rnNos(get("?q=poNo==PG-3*")));
        // =ge= compares rnNo as text, so R-2 to R-5 pass, and != then removes R-3.
        assertEquals(List.of("R-2", "R-4", "R-5"), rnNos(get("?q=rnNo=ge=R-2;rnNo!=R-3;poNo==PG-*")));
        assertEquals(List.of("R-1", "R-3"), rnNos(get("?q=rnNo=lt=R-4;status==C;poNo==PG-*")));

        // A single = is no operator, which gives 400 with code 5010. An unknown field name,
        // supplier, is also refused with 400.
        HttpResponse<String> bad = get("?q=poNo=PG-1");
        assertEquals(400, bad.statusCode());
        assertTrue(bad.body().contains("\"code\":5010"), bad.body());
        assertEquals(400, get("?q=supplier==X").statusCode());
    }

    @Test
    void fieldsChooseTheAttributesAndSegments() throws Exception {
        // Asking for poNo returns poNo plus rnNo and nothing else; status and orderItems are left
        // out.
        JsonNode note = new ObjectMapper().readTree(get("?q=rnNo==R-1&fields=poNo").body()).get("receiptNotes").get(0);
        assertEquals("{\"poNo\":\"PG-1\",\"rnNo\":\"R-1\"}", note.toString());
        // An unknown name in fields gives 400 with code 5015.
        HttpResponse<String> bad = get("?fields=poNo,supplier");
        assertEquals(400, bad.statusCode());
        assertTrue(bad.body().contains("\"code\":5015"), bad.body());
    }

    @Test
    void pagesCarryContentRangeAndSummary() throws Exception {
        // All five match, and rnNo desc orders them R-5 to R-1. Page 2 of size 2 holds positions 3
        // and 4, which are R-3 and R-2, so Content-Range is 3-4/5. totalPages is 3, since 5 rows
        // in pages of 2 need three pages.
        HttpResponse<String> page2 = get("?q=poNo==PG-*&limit=2&page=2&orderBy=rnNo%20desc");
        assertEquals(List.of("R-3", "R-2"), rnNos(page2));
        assertEquals("3-4/5", page2.headers().firstValue("Content-Range").orElse(""));
        JsonNode body = new ObjectMapper().readTree(page2.body());
        assertEquals("2 5 2 2 3", body.get("count") + " " + body.get("totalRecords") + " " + body.get("page") + " "
                + body.get("limit") + " " + body.get("totalPages"));

        // Without orderBy the rows come back ascending, and page 3 holds only the fifth row, R-5,
        // hence 5-5/5.
        HttpResponse<String> last = get("?q=poNo==PG-*&limit=2&page=3");
        assertEquals(List.of("R-5"), rnNos(last));
        assertEquals("5-5/5", last.headers().firstValue("Content-Range").orElse(""));
    }

    @Test
    void nothingFoundIsNoRecordsAndOneByIdIsSingular() throws Exception {
        // No match is still status 200, with the error body and Content-Range 0-0/0.
        HttpResponse<String> none = get("?q=poNo==PG-9");
        assertEquals(200, none.statusCode());
        assertEquals(NO_RECORDS, none.body());
        assertEquals("0-0/0", none.headers().firstValue("Content-Range").orElse(""));
        // A page past the last (page 4 of 3) and an unknown id both give the same no-records body.
        assertEquals(NO_RECORDS, get("?q=poNo==PG-*&limit=2&page=4").body());
        assertEquals(NO_RECORDS, get("/R-9").body());

        // Reading one note by id uses the singular key receiptNote, keeps a NULL status as JSON
        // null, and gives orderItems as an empty array.
        assertEquals("{\"receiptNote\":{\"rnNo\":\"R-4\",\"poNo\":\"PG-3\",\"status\":null,\"orderItems\":[]}}",
                get("/R-4").body());
    }

    @Test
    void aFailedSaveLeavesNoRows() throws Exception {
        // Both items use rowNo 1, so the save fails with 5009 "Record already exists". The two
        // COUNT checks that follow show that neither the header nor any item row for R-6 remains.
        HttpResponse<String> reply = TestWebApp.call("POST", "/api/v1/receiptNotes", "{\"rnNo\":\"R-6\",\"poNo\":\"PG-6\","
                + "\"orderItems\":[{\"rowNo\":1,\"itemId\":\"I-1\",\"quantity\":1,\"poRowNo\":1,\"freeQty\":0,\"rejectedQty\":0},"
                + "{\"rowNo\":1,\"itemId\":\"I-2\",\"quantity\":1,\"poRowNo\":2,\"freeQty\":0,\"rejectedQty\":0}]}",
                "X-Auth-Token", "rules-token");
        assertEquals(400, reply.statusCode());
        assertEquals("{ \"status\" : \"error\",\"message\":\"Record already exists\",\"code\":5009}", reply.body());
        assertEquals(List.of("0"), TestDb.column("SELECT COUNT(*) FROM NT_TEMP_PDA_INVDETAILS_INV WHERE INV_GRN_NO = 'R-6'"));
        assertEquals(List.of("0"), TestDb.column("SELECT COUNT(*) FROM NT_TEMP_PDA_ITEMDETAILS_INV WHERE INV_GRN_NO = 'R-6'"));
    }
}
