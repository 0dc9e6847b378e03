/*
 * Saves a receipt note with two lines through the API and checks its header and line rows. It then
 * cancels the note by posting again with mode=cancel and checks the status flag. A second test
 * cancels a note that was never saved. One API user with token a5-token is inserted once for the
 * class and sent by the post helper on every call.
 */
package com.rennero.ecommerce.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A receipt note is saved, then cancelled, through RecieptNote at POST /api/v1/receiptNotes. */
class RecieptNoteTest {

    private static final String TOKEN = "a5-token";

    @BeforeAll
    static void apiUser() throws Exception {
        TestDb.exec("INSERT INTO rsm_employee_master (rem_emp_id, rem_emp_userid, rem_active) VALUES (105, 'a5user', 'A')",
                "INSERT INTO rsm_employee_dtl (userid, skew_code, api_key) VALUES (105, '514', '" + TOKEN + "')");
    }

    private static HttpResponse<String> post(String path, String body) throws Exception {
        return TestWebApp.call("POST", path, body, "X-Auth-Token", TOKEN, "Content-Type", "application/json");
    }

    @Test
    void savesThenCancelsAReceiptNote() throws Exception {
        HttpResponse<String> saved = post("/api/v1/receiptNotes", "{\"rnNo\":\"A5-1\",\"poNo\":\"PO-A5\",\"orderItems\":["
                + "{\"rowNo\":1,\"itemId\":\"I-10\",\"quantity\":4,\"poRowNo\":1,\"freeQty\":1,\"rejectedQty\":0},"
                + "{\"rowNo\":2,\"itemId\":\"I-20\",\"quantity\":2.5,\"poRowNo\":3,\"freeQty\":0,\"rejectedQty\":1}]}");
        assertEquals(201, saved.statusCode(), saved.body());
        assertEquals("{\"id\":\"A5-1\"}", saved.body());
        // CONCAT_WS skips NULL, so a bare PO-A5 with no slash means INV_STATUS is still NULL after
        // the save.
        assertEquals(List.of("PO-A5"),
                TestDb.column("SELECT CONCAT_WS('/', INV_PO_NO, INV_STATUS) FROM NT_TEMP_PDA_INVDETAILS_INV WHERE INV_GRN_NO = 'A5-1'"));
        // Each item's rowNo, itemId, poRowNo, quantity, freeQty and rejectedQty land in that
        // column order. For example, row 2's poRowNo 3 goes to INV_PO_SLNO, and quantities come
        // back with three decimals.
        assertEquals(List.of("1 I-10 1 4.000 1.000 0.000", "2 I-20 3 2.500 0.000 1.000"), TestDb.column(
                "SELECT CONCAT_WS(' ', INV_SLNO, INV_ITM_CODE, INV_PO_SLNO, INV_ITM_QTY, INV_ITM_FREE_QTY, INV_ITM_REJECTED_QTY)"
                        + " FROM NT_TEMP_PDA_ITEMDETAILS_INV WHERE INV_GRN_NO = 'A5-1' ORDER BY INV_SLNO"));

        HttpResponse<String> cancelled = post("/api/v1/receiptNotes?mode=cancel",
                "{\"rnNo\":\"A5-1\",\"poNo\":\"PO-A5\",\"orderItems\":[]}");
        // The cancel sends an empty orderItems list and still answers 201, and the note is found
        // by its rnNo.
        assertEquals(201, cancelled.statusCode(), cancelled.body());
        assertEquals(List.of("PO-A5/C"),
                TestDb.column("SELECT CONCAT_WS('/', INV_PO_NO, INV_STATUS) FROM NT_TEMP_PDA_INVDETAILS_INV WHERE INV_GRN_NO = 'A5-1'"));
    }

    @Test
    void refusesToCancelAnUnknownNote() throws Exception {
        HttpResponse<String> reply = post("/api/v1/receiptNotes?mode=cancel",
                "{\"rnNo\":\"A5-none\",\"poNo\":\"PO-A5\",\"orderItems\":[]}");
        assertEquals(400, reply.statusCode());
        // The error reply is compared as exact text, so its spacing and code 5004 must match.
        assertEquals("{ \"status\" : \"error\",\"message\":\"No records available\",\"code\":5004}", reply.body());
    }
}
