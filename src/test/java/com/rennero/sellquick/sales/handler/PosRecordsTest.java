/*
 * Drives several small record endpoints of the sellquick API end to end: item favourites, client
 * audits, reprints and their counts, payment vendor logs, and a sales rep's sync and locations.
 * Each test posts JSON through SaleTest.save. It then checks the reply text, a read-back parsed by
 * read, or rows fetched straight from the database through TestDb. Several tests also pin down how
 * the server treats a repeat. A second single post with the same key is refused, or it updates the
 * earlier row. The same record inside a JSON array is either refused or answered with the id
 * already stored.
 */
package com.rennero.sellquick.sales.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import java.net.http.HttpResponse;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Item favourites (ItemFavorites), the audit of a device (ClientAudit), a reprint and the reprint count
 * of a bill (Reprint, ReprintDetail), a payment vendor's log (PaymentVendorLogs), a rep's sync and locations
 * (SalesMan, SalesManLocations).
 */
class PosRecordsTest {

    /**
     * Sends a GET through the shared helper and parses the body. The status code is not checked,
     * so an error reply shows up in the caller as a missing field or a parse failure.
     */
    private static JsonNode read(String path) throws Exception {
        return new ObjectMapper().readTree(SaleTest.save("GET", path, null).body());
    }

    /**
     * Every favourite is for device d15 at location 1, register 15 and user 5. Only the item and
     * its position vary, so successive posts differ in just those two fields.
     */
    private static String favorite(int item, int position) {
        return "{\"deviceId\":\"d15\",\"locationId\":1,\"registerId\":15,\"userId\":5,\"itemId\":" + item + ",\"position\":" + position + "}";
    }

    @Test
    void favoritesTakeTheirPositions() throws Exception {
        // A saved favourite answers with the device id, not with a row id.
        assertEquals("{\"id\":\"d15\"}", SaleTest.save("POST", "itemFavorites", favorite(501, 1)).body());
        assertEquals(201, SaleTest.save("POST", "itemFavorites", favorite(502, 2)).statusCode());
        assertEquals(201, SaleTest.save("POST", "itemFavorites", favorite(503, 1)).statusCode());
        assertEquals(201, SaleTest.save("POST", "itemFavorites", favorite(502, 3)).statusCode());
        // Trace of the four posts: 501 takes position 1, then 502 takes 2, then 503 takes 1, then
        // 502 takes 3. The read shows [503 1, 502 3]. A favourite posted to an occupied position
        // pushes the earlier item out, and re-posting an item moves it.
        assertEquals("[503 1, 502 3]", SaleTest.rows(read("itemFavorites?q=deviceId==d15&orderBy=position").get("itemFavorites"),
                "itemId", "position"));
        // Posted inside an array, an item already in the favourites is refused with a message. A
        // single post of an existing item, like 502 above, was accepted and moved it instead.
        HttpResponse<String> bulk = SaleTest.save("POST", "itemFavorites", "[" + favorite(503, 4) + "]");
        assertTrue(bulk.body().contains("Item already exist in Favorites"), bulk.body());
    }

    @Test
    void auditIsKeptOncePerClientUID() throws Exception {
        // The clientUID a15 is what the server matches on to detect a repeated audit. The two
        // detail lines are checked in posting order below.
        String audit = "{\"clientUID\":\"a15\",\"userId\":5,\"registerName\":\"SQ15\",\"auditTime\":\"2024-05-05 09:00:00\","
                + "\"details\":[{\"action\":\"DRAWER\",\"description\":\"opened\"},{\"action\":\"VOID\",\"description\":\"line 2\"}]}";
        HttpResponse<String> saved = SaleTest.save("POST", "clientAudits", audit);
        assertEquals(201, saved.statusCode(), saved.body());
        String id = new ObjectMapper().readTree(saved.body()).get("id").asText();
        assertEquals("[DRAWER opened, VOID line 2]", SaleTest.rows(read("clientAudits/" + id).get("clientAudit").get("details"),
                "action", "description"));
        // A second single post with the same clientUID is refused.
        assertTrue(SaleTest.save("POST", "clientAudits", audit).body().contains("Audit is already made"));
        // Posted inside an array, the same audit is not an error. The reply lists the id of the
        // audit already stored.
        assertEquals("{\"ids\":[\"" + id + "\"]}", SaleTest.save("POST", "clientAudits", "[" + audit + "]").body());
    }

    @Test
    void reprintIsQueuedAndCountedOnTheBill() throws Exception {
        // Counter SQ15 carries print profile 3. Bill 1501, with uid q15-bill, sits on that counter
        // for the reprint details and the sale read below.
        TestDb.exec("INSERT INTO counter_name (cn_ctr_code, CN_PROFILE_CODE) VALUES ('SQ15', 3)",
                "INSERT INTO med_bill_hdr (MBH_BILL_NO, MBH_BILL_UID, mbh_counter_code) VALUES (1501, 'q15-bill', 'SQ15')");
        HttpResponse<String> queued = SaleTest.save("POST", "reprints", "{\"printNo\":\"1501\",\"counterName\":\"SQ15\"}");
        // A queued reprint answers with the literal id "success".
        assertEquals("{\"id\":\"success\"}", queued.body());
        // The INSTR test yields 1 when the stored connection string contains "Initial Catalog=".
        // The string itself is never compared.
        assertEquals(List.of("1501 3 1"), TestDb.column("SELECT CONCAT_WS(' ', print_no, profile_id,"
                + " INSTR(connection_string, 'Initial Catalog=') > 0) FROM sq_print_jobs"));
        // A counter with no print profile row is refused.
        assertTrue(SaleTest.save("POST", "reprints", "{\"printNo\":\"1501\",\"counterName\":\"SQ99\"}").body()
                .contains("Kindly map print profile"));

        // This detail sends billNo 0 with the bill's clientUID. It is still counted against bill
        // 1501, as the two checks below show.
        assertEquals(201, SaleTest.save("POST", "reprintDetails", "{\"transactionType\":\"Sales\",\"billNo\":0,"
                + "\"clientUID\":\"q15-bill\"}").statusCode());
        assertEquals(201, SaleTest.save("POST", "reprintDetails", "{\"transactionType\":\"Sales\",\"billNo\":1501,"
                + "\"clientUID\":\"q15-bill\"}").statusCode());
        // Both details count, so the sale reads reprintCount 2.
        assertEquals("2", read("sales/1501").get("sale").get("reprintCount").asText());
        // Both stored rows carry bill 1501, including the one posted with billNo 0.
        assertEquals("[1501, 1501]", SaleTest.rows(read("reprintDetails?q=clientUID==q15-bill").get("reprintDetails"), "billNo"));
    }

    @Test
    void vendorLogIsKept() throws Exception {
        HttpResponse<String> saved = SaleTest.save("POST", "paymentVendorLogs", "{\"vendorCode\":7,\"clientUID\":\"q15-pay\","
                + "\"transactionId\":\"TX-9\",\"amount\":250.5,\"status\":\"APPROVED\",\"message\":\"ok\"}");
        assertEquals(201, saved.statusCode(), saved.body());
        // The log is read back by the id the POST returned.
        JsonNode log = read("paymentVendorLogs/" + new ObjectMapper().readTree(saved.body()).get("id").asText()).get("paymentVendorLog");
        // The amount 250.5 comes back unchanged as text next to the transaction id and status.
        assertEquals("TX-9 250.5 APPROVED", log.get("transactionId").asText() + " " + log.get("amount").asText() + " "
                + log.get("status").asText());
    }

    @Test
    void repSyncAndLocationsAreKept() throws Exception {
        // Employee 151 must exist before the PUT can update the rep.
        TestDb.exec("INSERT INTO rsm_employee_master (rem_emp_id, rem_emp_userid) VALUES (151, 'rep151')");
        HttpResponse<String> synced = SaleTest.save("PUT", "salesMen/151", "{\"userId\":151,\"version\":\"2.4\","
                + "\"syncTime\":\"2024-05-05 18:00:00\"}");
        // The PUT replies with the rep's id rather than a generated one.
        assertEquals("{\"id\":\"151\"}", synced.body());
        JsonNode rep = read("salesMen/151").get("salesMen");
        assertEquals("2.4 2024-05-05 18:00:00", rep.get("version").asText() + " " + rep.get("syncTime").asText());

        String locations = "{\"userId\":151,\"userLocations\":[{\"userId\":151,\"locationId\":1},{\"userId\":151,\"locationId\":2}]}";
        assertEquals(201, SaleTest.save("POST", "salesManLocations", locations).statusCode());
        // Posting the same two locations a second time still succeeds.
        assertEquals(201, SaleTest.save("POST", "salesManLocations", locations).statusCode());
        // After both posts, locations 1 and 2 are listed once each. The repost replaced the set
        // instead of adding to it.
        assertEquals("[1, 2]", SaleTest.rows(read("salesManLocations/151?orderBy=locationId").get("salesManLocations"), "locationId"));
        // Both posts together leave exactly one row for rep 151 in sq_rep_locations.
        assertEquals(List.of("1"), TestDb.column("SELECT COUNT(*) FROM sq_rep_locations WHERE rep_id = 151"));
    }
}
