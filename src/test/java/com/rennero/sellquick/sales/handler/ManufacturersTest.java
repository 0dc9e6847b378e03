/*
 * Seeds manufacturers, their customers, organizations linked to outlets through COMPANYMAST, a
 * rep, doctors, generic names and item offers once. It then reads each endpoint and checks
 * filters, nested lists and the date match for offers.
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

/**
 * Manufacturers (of a rep, with their customers), organizations (of a rep's outlet), doctors, generic
 * names and the offers of an item on a date, at GET /api/sellquick/v1/...
 */
class ManufacturersTest {

    @BeforeAll
    static void masters() throws Exception {
        // Manufacturer 303 is flagged 'N' and belongs to rep2. Organizations 1 and 3 map to outlet
        // 40, the outlet of rep350. Item I-9 has one offer in January and another in February.
        TestDb.exec("INSERT INTO rep_mfr VALUES (301, 'Acme', 'Y', 1, 'rep1'), (302, 'Bolt', 'Y', 1, 'rep1'), (303, 'Core', 'N', 1, 'rep2')",
                "INSERT INTO rep_mfr_customers VALUES (301, 'C1', 'Cust One'), (301, 'C2', 'Cust Two'), (303, 'C3', 'Cust Three')",
                "INSERT INTO Vw_Organizations (id, name, contact, pincode, companycode) VALUES (1, 'Org A', '555', '600001', 11),"
                        + " (2, 'Org B', NULL, NULL, 12), (3, 'Org C', NULL, NULL, 13)",
                "INSERT INTO COMPANYMAST (CMPCODE, Retail_Outlet_Id) VALUES (11, 40), (12, 41), (13, 40)",
                "INSERT INTO rsm_employee_master (rem_emp_id, rem_emp_userid, RETAIL_OUTLET_ID, REM_JOBTITLE) VALUES (350, 'rep350', 40, 'REP')",
                "INSERT INTO med_doctor_mast VALUES (1, 'Dr. Rao', 'MD', '123'), (2, 'Dr. Iyer', 'MS', NULL)",
                "INSERT INTO med_generic_mast VALUES (1, 'Paracetamol'), (2, 'Ibuprofen')",
                "INSERT INTO item_offers VALUES (1, 'I-9', '2024-01-01', '2024-01-31', 2, 1, 0, 10),"
                        + " (2, 'I-9', '2024-02-01', '2024-02-28', 3, 1, 0, 9), (3, 'I-8', '2024-01-01', '2024-12-31', 1, 0, 5, 0)");
    }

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
    void readsTheManufacturersOfARepWithTheirCustomers() throws Exception {
        HttpResponse<String> reply = call("manufacturers?salesManName=rep1");
        // Only rep1's two manufacturers are returned, hence 1-2/2.
        assertEquals("1-2/2", reply.headers().firstValue("Content-Range").orElse(""));
        JsonNode mfrs = new ObjectMapper().readTree(reply.body()).get("manufacturers");
        assertEquals(List.of("Acme", "Bolt"), values(mfrs, "name"));
        assertEquals(List.of("C1", "C2"), values(mfrs.get(0).get("mfrMappedCustomers"), "customerCode"));
        // A manufacturer without customers gets an empty mfrMappedCustomers list, not a missing
        // one.
        assertEquals(0, mfrs.get(1).get("mfrMappedCustomers").size());

        JsonNode all = get("manufacturers").get("manufacturers");
        // With no rep, all three are listed, Core included despite its 'N' flag.
        assertEquals(List.of("301", "302", "303"), values(all, "id"));
        assertEquals(List.of("Cust Three"), values(all.get(2).get("mfrMappedCustomers"), "customerName"));
    }

    @Test
    void readsTheOrganizationsOfARepsOutletAndTheOtherMasters() throws Exception {
        JsonNode orgs = get("organizations?salesManId=rep350").get("organizations");
        // salesManId is matched against the employee user id. The organizations are those whose
        // company maps to the rep's outlet 40.
        assertEquals(List.of("Org A", "Org C"), values(orgs, "name"));
        // contact, pincode and companycode come back as mobile, pin and companyCode.
        assertEquals("555 600001 11", orgs.get(0).get("mobile").asText() + " " + orgs.get(0).get("pin").asText() + " "
                + orgs.get(0).get("companyCode"));
        assertEquals(3, get("organizations").get("organizations").size());

        // Ordered by name, so Dr. Iyer comes before Dr. Rao.
        assertEquals(List.of("Dr. Iyer", "Dr. Rao"), values(get("doctors?orderBy=name").get("doctors"), "name"));
        // A trailing * in the q value matches by prefix.
        assertEquals(List.of("Ibuprofen"), values(get("genericNames?q=name==Ibu*").get("genericNames"), "name"));
    }

    @Test
    void readsTheOffersOfAnItemOnADate() throws Exception {
        // 2024-01-15 falls only in offer 1's January range.
        JsonNode offers = get("offers?itemId=I-9&date=2024-01-15").get("offers");
        assertEquals(List.of("1"), values(offers, "id"));
        // The stored 2, 1 and 10 come back as offerQty, freeQty and offerRate.
        assertEquals("2.0 1.0 10.0", offers.get(0).get("offerQty").asDouble() + " " + offers.get(0).get("freeQty").asDouble()
                + " " + offers.get(0).get("offerRate").asDouble());
        assertEquals(List.of("2"), values(get("offers?itemId=I-9&date=2024-02-10").get("offers"), "id"));
        // No I-9 offer covers 2025, so the 200 reply carries code 5004 in place of offers.
        assertEquals(5004, get("offers?itemId=I-9&date=2025-01-01").get("code").asInt());
    }
}
