/*
 * Seeds outlets, a clerk, payment modes, add-on products, user configuration, a register and two
 * layouts once, then reads the matching endpoints. The tests check filters, field selection,
 * paging through the Content-Range header, and values the server changes on the way out.
 */
package com.rennero.sellquick.sales.handler;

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
 * Locations (of a user), payment modes (of the counters or a user, with their vendors' add-ons),
 * a user's configuration and the screen layouts with their fields, at GET /api/sellquick/v1/...
 */
class LocationReadTest {

    @BeforeAll
    static void settings() throws Exception {
        // Outlet 42 is inactive ('I'). Clerk 460 belongs to outlet 41. Payment vendor 7 has two
        // add-on products. Layout field 402 is the only one with isLivestockApplicable 1.
        TestDb.exec("INSERT INTO vw_outlets VALUES (40, 'Main', 'Road 1', '33', 'A'), (41, 'Annex', 'Road 2', '33', 'A'),"
                        + " (42, 'Closed', NULL, '29', 'I')",
                "INSERT INTO rsm_employee_master (rem_emp_id, rem_emp_userid, RETAIL_OUTLET_ID) VALUES (460, 'clerk460', 41)",
                "INSERT INTO view_payments VALUES (1, 'Cash', 'Cash', 0), (2, 'Card', 'Card', 7), (3, 'Credit', 'Credit Sale', 0)",
                "INSERT INTO view_user_payments VALUES (470, 1, 'Cash', 'Cash', 0), (470, 4, 'Wallet', 'Wallet', 7), (471, 5, 'UPI', 'UPI', 0)",
                "INSERT INTO MED_PAYMENT_SUPPORTED_PRODUCTS VALUES (7, 'RECHARGE'), (7, 'BILLPAY')",
                "INSERT INTO user_config (userid, config_name, config_value) VALUES (480, 'printer', 'EPSON'), (480, 'copies', '2'),"
                        + " (481, 'printer', 'TVS')",
                "INSERT INTO vw_registers (id, name, locationId, isProductMapped, config_value) VALUES (451, 'R451', 40, 0, 0)",
                "INSERT INTO layouts VALUES (1, 'Billing', 'A'), (2, 'Payment', 'A')",
                "INSERT INTO layout_fields (ID, LAYOUT_ID, NAME, WIDTH_RATIO, POSITION, STATUS, isLivestockApplicable) VALUES"
                        + " (401, 1, 'Item', 0.6, 1, 'A', 0), (402, 1, 'Qty', 0.25, 2, 'A', 1), (403, 1, 'Hidden', 0.1, 3, 'I', 0),"
                        + " (12, 2, 'Discount', 0.2, 9, 'I', 0)");
    }

    /**
     * Asserts 200 and returns the raw reply, so tests can read its headers.
     */
    private static HttpResponse<String> call(String path) throws Exception {
        HttpResponse<String> reply = TestWebApp.call("GET", "/api/sellquick/v1/" + path, null);
        assertEquals(200, reply.statusCode(), reply.body());
        return reply;
    }

    private static JsonNode get(String path) throws Exception {
        return new ObjectMapper().readTree(call(path).body());
    }

    private static List<String> values(JsonNode records, String name) {
        List<String> values = new ArrayList<>();
        records.forEach(r -> values.add(r.get(name).asText()));
        return values;
    }

    @Test
    void readsTheLocationsOfAUser() throws Exception {
        HttpResponse<String> reply = call("locations?orderBy=id");
        // Content-Range reads first-last/total. All three outlets are listed with no filter, the
        // inactive one included.
        assertEquals("1-3/3", reply.headers().firstValue("Content-Range").orElse(""));
        assertEquals(List.of("Main", "Annex", "Closed"), values(new ObjectMapper().readTree(reply.body()).get("locations"), "name"));
        // userId limits the list to the clerk's own outlet.
        assertEquals(List.of("Annex"), values(get("locations?userId=460").get("locations"), "name"));
        assertEquals(List.of("Closed"), values(get("locations?q=status==I").get("locations"), "name"));
        // fields=name still adds id, after the named field.
        assertEquals("{\"name\":\"Annex\",\"id\":41}", get("locations?userId=460&fields=name").get("locations").get(0).toString());

        HttpResponse<String> page = call("locations?orderBy=id&limit=2&page=2");
        // With limit 2, page 2 holds only record 3, hence '3-3/3'.
        assertEquals("3-3/3", page.headers().firstValue("Content-Range").orElse(""));
        assertEquals(List.of("Closed"), values(new ObjectMapper().readTree(page.body()).get("locations"), "name"));
        HttpResponse<String> injected = TestWebApp.call("GET", "/api/sellquick/v1/locations?userId=0%20or%201=1", null);
        // A userId that is not a number, such as '0 or 1=1', makes the call fail with 500 instead
        // of returning rows.
        assertEquals(500, injected.statusCode(), "a user id is put into the SQL only when it is a number");
    }

    @Test
    void readsThePaymentModesWithTheirAddOns() throws Exception {
        JsonNode counter = get("payments").get("payments");
        // Credit is left out of counter payments by default.
        assertEquals(List.of("Cash", "Card"), values(counter, "name"));
        // Card's vendor 7 brings its two add-on product codes as supportedAddOns.
        assertEquals(List.of("RECHARGE", "BILLPAY"), values(counter.get(1).get("supportedAddOns"), "productCode"));
        // creditSale=true adds Credit.
        assertEquals(List.of("Cash", "Card", "Credit"), values(get("payments?creditSale=true").get("payments"), "name"));
        // With userId the modes come from view_user_payments, so user 470 gets Cash and Wallet.
        assertEquals(List.of("Cash", "Wallet"), values(get("payments?userId=470").get("payments"), "name"));
        assertEquals(List.of("Cash", "Card"), values(get("payments?fields=name").get("payments"), "name"));
        // The type filter also works on a user's modes.
        assertEquals(List.of("Wallet"), values(get("payments?userId=470&q=type==Wallet").get("payments"), "name"));
        assertEquals(List.of("Card"), values(get("payments?q=type==Card").get("payments"), "name"));
    }

    @Test
    void readsAUsersConfigurationAndTheLayouts() throws Exception {
        // The query parameter here is userid in lower case. cache=enable adds an Expires header.
        HttpResponse<String> reply = call("configurations?userid=480&orderBy=name&cache=enable");
        assertTrue(reply.headers().firstValue("Expires").isPresent());
        assertEquals(List.of("copies", "printer"), values(new ObjectMapper().readTree(reply.body()).get("configurations"), "name"));

        JsonNode billing = get("layouts?registerId=451").get("layouts").get(0);
        // Inactive fields are still listed, in position order.
        assertEquals(List.of("Item", "Qty", "Hidden"), values(billing.get("layoutFields"), "name"));
        // For register 451, Qty reads 0.5 in place of its stored 0.25; the other ratios are
        // unchanged.
        assertEquals(List.of("0.6", "0.5", "0.1"), values(billing.get("layoutFields"), "widthRatio"));
        // Without a register the stored ratios come back.
        assertEquals(List.of("0.6", "0.25", "0.1"), values(get("layouts").get("layouts").get(0).get("layoutFields"), "widthRatio"));

        JsonNode discount = get("layouts?discount=true&q=id==2").get("layouts").get(0).get("layoutFields").get(0);
        // With discount=true, the Discount field stored at position 9 with status 'I' comes back
        // at position 4 with status 'A'.
        assertEquals("4 A", discount.get("position") + " " + discount.get("status").asText());
    }
}
