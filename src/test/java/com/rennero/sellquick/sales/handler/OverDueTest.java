/*
 * Seeds five bills for two customers once, then reads the overdue amount and the credit info of a
 * customer for a company.
 */
package com.rennero.sellquick.sales.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A customer's overdue amount (OverDue) and credit info (CreditInfoRead) at GET /api/sellquick/v1/... */
class OverDueTest {

    @BeforeAll
    static void bills() throws Exception {
        // Customer 9001 has three company-1 bills and one company-2 bill. Bills 1 and 2 are over
        // 30 days old and past their due dates; bill 3 is neither.
        TestDb.exec("INSERT INTO view_customer_overdue (customer_code, company_id, bill_no, bill_amount, bill_time, due_date) VALUES"
                + " ('9001', 1, 1, 100, NOW() - INTERVAL 40 DAY, CURRENT_DATE - INTERVAL 10 DAY),"
                + " ('9001', 1, 2, 50, NOW() - INTERVAL 35 DAY, CURRENT_DATE - INTERVAL 5 DAY),"
                + " ('9001', 1, 3, 70, NOW() - INTERVAL 5 DAY, CURRENT_DATE + INTERVAL 25 DAY),"
                + " ('9001', 2, 4, 500, NOW() - INTERVAL 90 DAY, CURRENT_DATE - INTERVAL 60 DAY),"
                + " ('9002', 1, 5, 30, NOW() - INTERVAL 2 DAY, CURRENT_DATE + INTERVAL 28 DAY)");
    }

    private static JsonNode get(String path) throws Exception {
        HttpResponse<String> reply = TestWebApp.call("GET", "/api/sellquick/v1/" + path, null);
        assertEquals(200, reply.statusCode(), reply.body());
        return new ObjectMapper().readTree(reply.body());
    }

    @Test
    void readsTheOverdueAmountOfACustomer() throws Exception {
        JsonNode overDue = get("overDues?customerCode=9001&companyId=1&creditDays=30").get("overDues");
        assertEquals(1, overDue.size());
        // 100 + 50 = 150. Bill 3's 70 is not yet due, and the 500 belongs to company 2.
        assertEquals("9001 1 150.0", overDue.get(0).get("customerCode").asText() + " " + overDue.get(0).get("companyId") + " "
                + overDue.get(0).get("overDueAmount").asDouble());
        // fields=overDueAmount still adds customerCode.
        assertEquals("{\"overDueAmount\":150.0,\"customerCode\":\"9001\"}",
                get("overDues?customerCode=9001&companyId=1&creditDays=30&fields=overDueAmount").get("overDues").get(0).toString());

        // A customer with nothing overdue still gets one record, with 0.0.
        JsonNode none = get("overDues?customerCode=9002&companyId=1&creditDays=30").get("overDues").get(0);
        assertEquals("9002 1 0.0", none.get("customerCode").asText() + " " + none.get("companyId").asText() + " "
                + none.get("overDueAmount").asDouble());
        // All three parameters are required. The error names them even though only creditDays is
        // missing.
        assertEquals("customerCode,companyId,creditDays is required in search params",
                get("overDues?customerCode=9001&companyId=1").get("error").get("message").asText());
    }

    @Test
    void readsTheCreditInfoOfACustomer() throws Exception {
        JsonNode credit = get("creditInfos?customerCode=9001&companyId=1").get("creditInfos").get(0);
        // Outstanding counts all three company-1 bills, 100 + 50 + 70 = 220, while overdue is
        // still 150.
        assertEquals("220.0 150.0", credit.get("outstanding").asDouble() + " " + credit.get("overDueAmount").asDouble());
        assertEquals("{\"outstanding\":220.0,\"customerCode\":\"9001\"}",
                get("creditInfos?customerCode=9001&companyId=1&fields=outstanding").get("creditInfos").get(0).toString());
        assertEquals("9001", get("creditInfos?customerCode=9001&companyId=1&orderBy=customerCode").get("creditInfos").get(0)
                .get("customerCode").asText());

        // A customer with no bills gets zeros for both amounts, not an empty list.
        JsonNode none = get("creditInfos?customerCode=9003&companyId=1").get("creditInfos").get(0);
        assertEquals("9003 0.0 0.0", none.get("customerCode").asText() + " " + none.get("outstanding").asDouble() + " "
                + none.get("overDueAmount").asDouble());
    }
}
