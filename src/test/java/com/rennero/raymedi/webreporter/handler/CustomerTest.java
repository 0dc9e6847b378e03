/*
 * Inserts three customers, A9-1 to A9-3, once for the class and reads them back as JSON through
 * the customer endpoints of the running web program. get requires a 200 reply and parses the body,
 * and ids collects each element's id as text. The q parameter takes conditions such as id==A9-*
 * and creditDaysLeft=lt=0 joined by ';'. The A9-* wildcard limits the results to these three rows.
 */
package com.rennero.raymedi.webreporter.handler;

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

/**
 * Customers are read through the webreporter Customer (GET /api/v1/customers) and the e-commerce
 * DuplicateCustomer (GET /api/v1/ecomCustomers), their own queries paged and searched by POSDataAccessor.
 */
class CustomerTest {

    @BeforeAll
    static void customers() throws Exception {
        // Anil has 30 credit days and age 12, so 18 days are left; Chitra has 10 and 15, giving
        // -5.
        TestDb.exec("INSERT INTO CUSTOMERLIST (CUST_CODE, CUST_NAME, CUST_CITY, CUST_CRDAYS, CUST_AGE, REP, REPNAME, OUTSTANDING)"
                + " VALUES ('A9-1', 'Anil', 'Madurai', 30, 12, 'R-1', 'Rep One', 150.5), ('A9-2', 'Bala', 'Salem', 0, 3, 'R-1', 'Rep One', 0),"
                + " ('A9-3', 'Chitra', 'Trichy', 10, 15, 'R-2', 'Rep Two', 20)");
    }

    private static JsonNode get(String path) throws Exception {
        HttpResponse<String> reply = TestWebApp.call("GET", path, null);
        assertEquals(200, reply.statusCode(), reply.body());
        return new ObjectMapper().readTree(reply.body());
    }

    private static List<String> ids(JsonNode list) {
        List<String> ids = new ArrayList<>();
        // asText turns every id into a string, numeric or not.
        list.forEach(c -> ids.add(c.get("id").asText()));
        return ids;
    }

    @Test
    void readsTheCustomersWithTheirDetails() throws Exception {
        JsonNode customers = get("/api/v1/customers?q=id==A9-*").get("customers");
        assertEquals(List.of("A9-1", "A9-2", "A9-3"), ids(customers));
        JsonNode anil = customers.get(0);
        // 18 is Anil's 30 credit days minus his age of 12; salesMan here is the rep's name.
        assertEquals("Anil 18 Rep One 150.5", anil.get("name").asText() + " " + anil.get("creditDaysLeft") + " "
                + anil.get("salesMan").asText() + " " + anil.get("outstanding"));
        // details is a one-element array whose counts are both zero.
        assertEquals("[{\"noOfBills\":0,\"creditBalance\":0}]", anil.get("details").toString());
        assertEquals("Bala", get("/api/v1/customers/A9-2").get("customer").get("name").asText());

        JsonNode old = get("/api/v1/ecomCustomers?q=id==A9-3").get("ecomCustomers").get(0);
        // The e-commerce endpoint gives the rep code R-2 as salesMan rather than its name, and an
        // empty salesManMobile leaves the trailing space.
        assertEquals("Chitra Trichy R-2 ", old.get("name").asText() + " " + old.get("city").asText() + " "
                + old.get("salesMan").asText() + " " + old.get("salesManMobile").asText());
    }

    @Test
    void searchAppliesToTheColumnsTheHandlersQueryComputes() throws Exception {
        // The search works on the computed creditDaysLeft: Chitra's 10 - 15 = -5 matches, while
        // Bala, with 0 credit days, is not returned.
        assertEquals(List.of("A9-3"), ids(get("/api/v1/customers?q=id==A9-*;creditDaysLeft=lt=0").get("customers")));
    }
}
