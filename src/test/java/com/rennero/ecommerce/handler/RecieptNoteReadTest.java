/*
 * Seeds an API user with token a1-token and two receipt notes under PO-A1, only A1-1 of which has
 * item lines. It then reads the notes filtered by poNo and checks the range header, the note order
 * and the item values. Finally it checks that an unknown token is refused with 403.
 */
package com.rennero.ecommerce.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

/** Receipt notes: RecieptNoteRead at GET /api/v1/receiptNotes, guarded by X-Auth-Token. */
class RecieptNoteReadTest {

    @Test
    void readsTheNotesForAKnownTokenOnly() throws Exception {
        TestDb.exec("INSERT INTO rsm_employee_master (rem_emp_id, rem_emp_userid, rem_active) VALUES (101, 'a1user', 'A')",
                "INSERT INTO rsm_employee_dtl (userid, skew_code, api_key) VALUES (101, '514', 'a1-token')",
                "INSERT INTO NT_TEMP_PDA_INVDETAILS_INV (INV_GRN_NO, INV_PO_NO) VALUES ('A1-1', 'PO-A1'), ('A1-2', 'PO-A1')",
                "INSERT INTO NT_TEMP_PDA_ITEMDETAILS_INV (INV_GRN_NO, INV_SLNO, INV_ITM_CODE, INV_ITM_QTY)"
                        + " VALUES ('A1-1', 1, 'I-1', 3), ('A1-1', 2, 'I-2', 1.5)");
        // q=poNo==PO-A1 matches both seeded notes, and fields limits each note to rnNo and
        // orderItems.
        String path = "/api/v1/receiptNotes?q=poNo==PO-A1&fields=rnNo,orderItems";

        HttpResponse<String> reply = TestWebApp.call("GET", path, null, "X-Auth-Token", "a1-token");
        assertEquals(200, reply.statusCode(), reply.body());
        // 1-2/2 covers both notes: the first is 1, the last is 2, and there are 2 in total.
        assertEquals("1-2/2", reply.headers().firstValue("Content-Range").orElse(""));
        JsonNode notes = new ObjectMapper().readTree(reply.body()).get("receiptNotes");
        assertEquals("A1-1", notes.get(0).get("rnNo").asText());
        assertEquals("I-2", notes.get(0).get("orderItems").get(1).get("itemId").asText());
        assertEquals(1.5, notes.get(0).get("orderItems").get(1).get("quantity").asDouble());
        // A1-2 was seeded without item lines, yet it still carries an orderItems array, which is
        // empty.
        assertEquals(0, notes.get(1).get("orderItems").size());
        assertEquals(2, notes.size());

        assertEquals(403, TestWebApp.call("GET", path, null, "X-Auth-Token", "unknown-token").statusCode());
    }
}
