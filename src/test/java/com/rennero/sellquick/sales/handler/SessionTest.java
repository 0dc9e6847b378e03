/*
 * Registers are seeded once for the class: SQ11 and SQ11B active, SQ11C with status N, all at
 * location 4. open() posts a session with 500 opening cash and returns its id as text, and cash()
 * posts one cash move under a caller-chosen clientUID. The first test opens a session, moves cash
 * in and out, bills, closes it and checks the stored totals, then checks that a closed session
 * refuses a second close and a further cash move. The second test checks that one register or one
 * user cannot hold two open sessions, that an inactive register or a wrong registerKey is refused,
 * and what auto mode does to an open session.
 */
package com.rennero.sellquick.sales.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A session is opened, cash is moved in and out, a bill is made, and the session is closed with its
 * summary (Session, SessionCashTransactions); and the rules of opening, moving cash and closing.
 */
class SessionTest {

    @BeforeAll
    static void registers() throws Exception {
        // SQ11C's status N is what makes the inactive-register case refuse it.
        TestDb.exec("INSERT INTO vw_registers (name, registerKey, status, locationId) VALUES"
                + " ('SQ11', 'key-11', 'Y', 4), ('SQ11B', 'key-11b', 'Y', 4), ('SQ11C', 'key-11c', 'N', 4)");
    }

    private static String open(String register, String user) throws Exception {
        HttpResponse<String> opened = SaleTest.save("POST", "sessions", "{\"registerName\":\"" + register + "\",\"userName\":\""
                + user + "\",\"isAutoMode\":false,\"openingCash\":500}");
        assertEquals(201, opened.statusCode(), opened.body());
        // The id is kept as text so it can be spliced straight into URLs and JSON bodies.
        return new ObjectMapper().readTree(opened.body()).get("id").asText();
    }

    private static HttpResponse<String> cash(String session, String uid, String type, int amount) throws Exception {
        // sessionId is spliced unquoted, so it goes out as a JSON number.
        return SaleTest.save("POST", "sessionCashTransactions", "{\"sessionId\":" + session + ",\"userId\":11,\"clientUID\":\""
                + uid + "\",\"paymentId\":1,\"type\":\"" + type + "\",\"amount\":" + amount + ",\"remarks\":\"float\"}");
    }

    @Test
    void sessionIsOpenedMovesCashAndClosesWithItsSummary() throws Exception {
        String session = open("SQ11", "cashier11");
        assertEquals(201, cash(session, "q11-in", "IN", 200).statusCode());
        assertEquals(201, cash(session, "q11-out", "OUT", 50).statusCode());
        // The bill is paid 136 in cash and 100 by credit card. Only the cash part counts toward
        // expected cash at close.
        HttpResponse<String> bill = SaleTest.save("POST", "sales", "{\"registerName\":\"SQ11\",\"deviceId\":\"d11\","
                + "\"clientUID\":\"q11-bill\",\"sessionId\":" + session + ",\"invoiceNo\":1,\"roundOffAmount\":0,\"taxType\":\"0\","
                + "\"taxes\":[{\"type\":\"SGST\",\"amount\":18}],\"payments\":[{\"type\":\"CASH\",\"amount\":136},{\"id\":3,"
                + "\"type\":\"CREDIT CARD\",\"amount\":100}],\"products\":[{\"rowNo\":1,\"id\":101,\"quantity\":4,\"price\":50,"
                + "\"amount\":200,\"saleAbatementPercentage\":0,\"isInclusiveTax\":\"N\"}]}");
        assertEquals(201, bill.statusCode(), bill.body());

        // Closing sends only the id and the counted cash of 780.
        HttpResponse<String> closed = SaleTest.save("PUT", "sessions/" + session, "{\"id\":" + session + ",\"actualCash\":780}");
        assertEquals(200, closed.statusCode(), closed.body());
        JsonNode back = new ObjectMapper().readTree(SaleTest.save("GET", "sessions/" + session, null).body()).get("session");
        // expectedCash 786 = opening 500 + cash in 200 − cash out 50 + cash payment 136. shortage
        // −6 = actual 780 − expected 786. salesAmount 236 is the two payments, 136 + 100. status
        // reads 1 after closing, and locationId 4 comes from register SQ11.
        assertEquals("1 4 500.0 200.0 50.0 236.0 780.0 786.0 -6.0", String.join(" ", back.get("status").asText(),
                back.get("locationId").asText(), back.get("openingCash").asText(), back.get("cashIn").asText(),
                back.get("cashOut").asText(), back.get("salesAmount").asText(), back.get("actualCash").asText(),
                back.get("expectedCash").asText(), back.get("shortage").asText()));
        // paymentSummaries lists one entry per payment type with its amount.
        assertEquals("[CASH 136.0, CREDIT CARD 100.0]", SaleTest.rows(back.get("paymentSummaries"), "type", "amount"));

        HttpResponse<String> again = SaleTest.save("PUT", "sessions/" + session, "{\"id\":" + session + ",\"actualCash\":780}");
        assertEquals(400, again.statusCode());
        assertTrue(again.body().contains("Session is already closed"), again.body());
        // A cash move after close is refused with its own message, distinct from the one for a
        // second close.
        HttpResponse<String> late = cash(session, "q11-late", "IN", 10);
        assertEquals(400, late.statusCode());
        assertTrue(late.body().contains("The session is already closed"), late.body());
    }

    @Test
    void aRegisterOrAUserHoldsOneOpenSessionAndAnInactiveRegisterNone() throws Exception {
        // This leaves an open session on SQ11B held by cashier11b, which the next three posts run
        // into.
        String session = open("SQ11B", "cashier11b");
        HttpResponse<String> sameRegister = SaleTest.save("POST", "sessions", "{\"registerName\":\"SQ11B\",\"userName\":\"other\","
                + "\"isAutoMode\":false,\"openingCash\":0}");
        assertTrue(sameRegister.body().contains("already opened for this register"), sameRegister.body());
        // A different register (SQ11) with the same user is refused because cashier11b already
        // holds a session.
        HttpResponse<String> sameUser = SaleTest.save("POST", "sessions", "{\"registerName\":\"SQ11\",\"userName\":\"cashier11b\","
                + "\"isAutoMode\":false,\"openingCash\":0}");
        assertTrue(sameUser.body().contains("already opened by this user"), sameUser.body());
        HttpResponse<String> inactive = SaleTest.save("POST", "sessions", "{\"registerName\":\"SQ11C\",\"userName\":\"x\","
                + "\"isAutoMode\":false,\"openingCash\":0}");
        assertTrue(inactive.body().contains("register is inactive"), inactive.body());
        // SQ11 is active, but a wrong registerKey gets the same "register is inactive" message.
        HttpResponse<String> wrongKey = SaleTest.save("POST", "sessions", "{\"registerName\":\"SQ11\",\"registerKey\":\"bad\","
                + "\"userName\":\"y\",\"isAutoMode\":false,\"openingCash\":0}");
        assertTrue(wrongKey.body().contains("register is inactive"), wrongKey.body());

        // Auto mode with the same register and user is accepted despite the open session; the
        // reply must carry an id, or get("id") yields null.
        String auto = new ObjectMapper().readTree(SaleTest.save("POST", "sessions", "{\"registerName\":\"SQ11B\",\"userName\":"
                + "\"cashier11b\",\"isAutoMode\":true,\"openingCash\":0}").body()).get("id").asText();
        // Ordered by id, the earlier session now shows status 1, the value the closed session
        // showed above, and the auto-mode session shows 0.
        assertEquals("1 0", String.join(" ", TestDb.column("SELECT status FROM sq_sessions WHERE id IN (" + session + ", " + auto
                + ") ORDER BY id")));
    }
}
