/*
 * Seeds two bills into the sales-detail view tables once for the class, then reads them back over
 * HTTP through the saleSummary and salesDetail endpoints. The test checks q filtering, ordering,
 * the serial numbers nested under a detail row, and the reply for an unknown bill. get() fails the
 * test on any non-200 reply and parses the body, and values() collects one field of each record as
 * text.
 */
package com.rennero.sellquick.sales.handler;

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

/** The sales summary (SalesSummaryRead) and the sales detail with serial numbers (SalesDetailRead). */
class SalesDetailReadTest {

    @BeforeAll
    static void sales() throws Exception {
        // Bill 7001 has two rows (40 + 100 = 140), and bill 7002 has one row of 20. The serial row
        // ties IMEI-1 and IMEI-2 to bill 7001 and item 1002.
        TestDb.exec("INSERT INTO view_sales_details (id, row_no, item_code, item_name, bill_date, quantity, rate, amount)"
                        + " VALUES (7001, 1, 1001, 'Soap', '2024-04-01 10:00:00', 2, 20, 40),"
                        + " (7001, 2, 1002, 'Phone', '2024-04-01 10:00:00', 1, 100, 100), (7002, 1, 1001, 'Soap', '2024-04-02 11:00:00', 1, 20, 20)",
                "INSERT INTO view_serial_sales_details VALUES (7001, 1002, 2, 'IMEI-1', 'IMEI-2')");
    }

    private static JsonNode get(String path) throws Exception {
        HttpResponse<String> reply = TestWebApp.call("GET", "/api/sellquick/v1/" + path, null);
        // The body is passed as the assertion message so that a failed call shows what the server
        // answered.
        assertEquals(200, reply.statusCode(), reply.body());
        return new ObjectMapper().readTree(reply.body());
    }

    private static List<String> values(JsonNode records, String name) {
        List<String> values = new ArrayList<>();
        // asText turns numbers into strings, so ids compare against string lists.
        records.forEach(r -> values.add(r.get(name).asText()));
        return values;
    }

    @Test
    void readsTheSummaryAndTheDetailOfTheBills() throws Exception {
        JsonNode summary = get("saleSummary?orderBy=id&q=id=ge=7001").get("saleSummary");
        assertEquals(List.of("7001", "7002"), values(summary, "id"));
        // itemCount is printed through the node's own text form; bill 7001's two rows give 2, and
        // its amount is 40 + 100 = 140.0.
        assertEquals("2 140.0 2024-04-01 10:00:00", summary.get(0).get("itemCount") + " " + summary.get(0).get("amount").asDouble()
                + " " + summary.get(0).get("billDate").asText());
        // The semicolon joins terms with AND. amount < 50 drops 7001 (140) and keeps 7002 (20).
        assertEquals(List.of("7002"), values(get("saleSummary?q=amount=lt=50;id=ge=7001").get("saleSummary"), "id"));

        // %20 is an encoded space. rowNo desc puts row 2 (Phone) before row 1 (Soap).
        JsonNode reply = get("salesDetail?q=id==7001&orderBy=rowNo%20desc");
        JsonNode detail = reply.get("salesDetail");
        assertEquals(List.of("Phone", "Soap"), values(detail, "itemName"));
        assertEquals(List.of("IMEI-1"), values(detail.get(0).get("serialDetails"), "serial1"));
        // A row without serials still carries serialDetails as an empty array.
        assertEquals(0, detail.get(1).get("serialDetails").size());
        assertEquals(2, reply.get("totalRecords").asInt());
        // An unknown bill still answers 200, because get() asserts that; the no-records state
        // shows only as code 5004 in the body.
        assertEquals(5004, get("salesDetail?q=id==7999").get("code").asInt());
    }
}
