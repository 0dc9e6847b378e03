/*
 * Three orders share the A2- prefix: one owned by a2user, one by a2shop, and one offline order
 * with no user. Each request filters with onlineReferenceNo==A2-* plus optional terms joined by
 * ';'. The assertions compare which orders come back: by default only the caller's own; with
 * isOfflineOrder==1 also offline orders; with enableDelivery==1 also another user's online order,
 * depending on the caller's skew code.
 */
package com.rennero.ecommerce.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A user reads his sales orders through SalesOrderRead at GET /api/v1/salesOrders. */
class SalesOrderReadTest {

    @BeforeAll
    static void orders() throws Exception {
        // The two users have different skew codes so the delivery term can be checked for each.
        // Order 2103 has no user and is marked offline and billed.
        TestDb.exec("INSERT INTO rsm_employee_master (rem_emp_id, rem_emp_userid, rem_active) VALUES (121, 'a2user', 'A'), (122, 'a2shop', 'A')",
                "INSERT INTO rsm_employee_dtl (userid, skew_code, api_key) VALUES (121, '514', 'a2-token'), (122, '522', 'a2-shop')",
                "INSERT INTO med_so_hdr (SO_PK, SO_ONLINE_REF_NO, SO_USER_ID, SO_IS_OFFLINE, SO_STATUS) VALUES"
                        + " (2101, 'A2-OWN', 'a2user', 0, 'Pending'), (2102, 'A2-SHOP', 'a2shop', 0, 'Pending'), (2103, 'A2-POS', NULL, 1, 'Billed')",
                "INSERT INTO med_so_dtl (SOD_SO_PK, SOD_ROW_NO, SOD_ITEM_ID, SOD_QTY, SOD_BATCH_ID) VALUES"
                        + " (2101, 1, 'I-1', 2, 'B-7'), (2101, 2, 'I-2', 1, NULL), (2102, 1, 'I-1', 5, NULL)");
    }

    /**
     * Puts the token header first and appends the extra headers, which must come as name/value
     * pairs.
     */
    private static HttpResponse<String> get(String token, String query, String... headers) throws Exception {
        List<String> all = new ArrayList<>(List.of("X-Auth-Token", token));
        all.addAll(List.of(headers));
        return TestWebApp.call("GET", "/api/v1/salesOrders?q=" + query, null, all.toArray(new String[0]));
    }

    /**
     * Collects the onlineReferenceNo of every order in reply order, so assertions on this list
     * also fix the order of results.
     */
    private static List<String> refs(HttpResponse<String> reply) throws Exception {
        List<String> refs = new ArrayList<>();
        new ObjectMapper().readTree(reply.body()).get("salesOrders").forEach(o -> refs.add(o.get("onlineReferenceNo").asText()));
        return refs;
    }

    @Test
    void readsTheUsersOwnOrdersWithTheirLines() throws Exception {
        HttpResponse<String> reply = get("a2-token", "onlineReferenceNo==A2-*");
        assertEquals(200, reply.statusCode(), reply.body());
        JsonNode orders = new ObjectMapper().readTree(reply.body()).get("salesOrders");
        assertEquals(1, orders.size(), reply.body());
        // Checks three facts in one string: the single order is A2-OWN, it has two lines, and its
        // second line is I-2.
        assertEquals("A2-OWN 2 I-2", orders.get(0).get("onlineReferenceNo").asText() + " "
                + orders.get(0).get("orderItems").size() + " " + orders.get(0).get("orderItems").get(1).get("itemId").asText());

        // The withBatch header adds batchId to the lines; the first line of order 2101 carries
        // B-7.
        JsonNode batched = new ObjectMapper().readTree(get("a2-token", "onlineReferenceNo==A2-*", "withBatch", "true").body());
        assertEquals("B-7", batched.get("salesOrders").get(0).get("orderItems").get(0).get("batchId").asText());

        // An unknown token gets 403 here, whereas the order-saving handlers in the other tests
        // answer 400 with Invalid API Key.
        assertEquals(403, get("no-such-token", "onlineReferenceNo==A2-*").statusCode());
    }

    @Test
    void offlineAndDeliveryTermsWidenWhatAUserReads() throws Exception {
        // Offline orders of any user join the caller's own; A2-SHOP stays out because it is online
        // and belongs to another user.
        assertEquals(List.of("A2-OWN", "A2-POS"), refs(get("a2-token", "isOfflineOrder==1;onlineReferenceNo==A2-*")));
        assertEquals(List.of("A2-OWN", "A2-SHOP"), refs(get("a2-token", "enableDelivery==1;onlineReferenceNo==A2-*")));
        assertEquals(List.of("A2-OWN", "A2-SHOP", "A2-POS"),
                refs(get("a2-token", "enableDelivery==1;isOfflineOrder==1;onlineReferenceNo==A2-*")));
        // delivery counts only for the delivery add-ons (skew codes 514, 527, 531), not for 522
        assertEquals(List.of("A2-SHOP"), refs(get("a2-shop", "enableDelivery==1;onlineReferenceNo==A2-*")));
    }
}
