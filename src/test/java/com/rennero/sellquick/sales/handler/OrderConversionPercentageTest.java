/*
 * Seeds rep visits and reads one rep's visit count, order count and conversion percentage for an
 * April date range.
 */
package com.rennero.sellquick.sales.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

/** A rep's visits, orders and order-conversion percentage (OrderConversionPercentage). */
class OrderConversionPercentageTest {

    private static JsonNode get(String path) throws Exception {
        HttpResponse<String> reply = TestWebApp.call("GET", "/api/sellquick/v1/" + path, null);
        assertEquals(200, reply.statusCode(), reply.body());
        return new ObjectMapper().readTree(reply.body());
    }

    @Test
    void repOrderConversionPercentage() throws Exception {
        // Rep 700 has three April visits, two of them with orders; the 05-01 visit falls outside
        // the range and rep 701 is a different user.
        TestDb.exec("INSERT INTO rep_visits (user_id, visit_date, order_no) VALUES (700, '2024-04-02', 'SO-1'), (700, '2024-04-09', NULL),"
                + " (700, '2024-04-20', 'SO-2'), (700, '2024-05-01', 'SO-3'), (701, '2024-04-03', 'SO-4')");
        JsonNode reply = get("orderConversionPercentage?userId=700&startDate=2024-04-01&endDate=2024-04-30");
        JsonNode rep = reply.get("orderConversionPercentage").get(0);
        // 2 orders out of 3 visits gives 66.67. The counts come back as 3.0 and 2.0.
        assertEquals("700 3.0 2.0 66.67", rep.get("id") + " " + rep.get("visitCount") + " " + rep.get("orderCount") + " "
                + rep.get("percentage"));
        assertEquals(1, reply.get("totalRecords").asInt());
        // A rep with no visits still gets one record, with percentage 0.0.
        JsonNode none = get("orderConversionPercentage?userId=702&startDate=2024-04-01&endDate=2024-04-30");
        assertEquals(0.0, none.get("orderConversionPercentage").get(0).get("percentage").asDouble());
    }
}
