/*
 * Checks register creation and update through the registers endpoint. A created register gets a
 * generated SQ-prefixed name and two invoice sequences. An update can rename it and, when the key
 * is sent as null, give it a new 64-character key. It also checks the refusals: a duplicate key,
 * an inactive new register, and an update by a user not mapped to every location of the register.
 * User-location fixtures are loaded once.
 */
package com.rennero.sellquick.sales.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import java.net.http.HttpResponse;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A register is created with its invoice sequences, then renamed with a new key (Register); and its rules. */
class RegisterTest {

    @BeforeAll
    static void userLocations() throws Exception {
        // User 12 is mapped to locations 1 and 2, and user 13 only to 1. This decides who may
        // update a register at location 2.
        TestDb.exec("INSERT INTO RSM_LOCATION (RL_LOCATION_ID, RL_EMP_ID) VALUES (1, 12), (2, 12), (1, 13)");
    }

    private static JsonNode read(String id) throws Exception {
        return new ObjectMapper().readTree(SaleTest.save("GET", "registers/" + id, null).body()).get("register");
    }

    @Test
    void registerIsCreatedAndUpdated() throws Exception {
        // The product parameter SQ becomes the prefix of the generated name.
        HttpResponse<String> created = SaleTest.save("POST", "registers?product=SQ", "{\"registerKey\":\"q12-key\",\"status\":\"Y\","
                + "\"locationId\":2}");
        assertEquals(201, created.statusCode(), created.body());
        String id = new ObjectMapper().readTree(created.body()).get("id").asText();
        JsonNode register = read(id);
        String name = register.get("name").asText();
        assertTrue(name.matches("SQ\\d+"), name);
        // The new register reads addonType 1 and keeps its posted key and location.
        assertEquals("q12-key 1 2", register.get("registerKey").asText() + " " + register.get("addonType").asText() + " "
                + register.get("locationId").asText());
        // Two sequences are opened at 0, voucher codes 5 and 6. SaleTest advances code 5 and
        // RefundsTest advances code 6.
        assertEquals(List.of("5 0", "6 0"), TestDb.column("SELECT CONCAT_WS(' ', MISM_VOUCHERCODE, mism_seqno)"
                + " FROM med_inv_seq_mast WHERE mism_countercode = '" + name + "' ORDER BY MISM_VOUCHERCODE"));

        // User 12 holds both locations, so the rename is allowed. The null key makes the server
        // generate a new one.
        HttpResponse<String> updated = SaleTest.save("PUT", "registers/" + id + "?userId=12", "{\"id\":" + id + ","
                + "\"name\":\"Front desk\",\"registerKey\":null}");
        assertEquals(200, updated.statusCode(), updated.body());
        register = read(id);
        assertEquals("Front desk", register.get("name").asText());
        assertNotEquals("q12-key", register.get("registerKey").asText());
        // The regenerated key differs from the old one and is 64 characters long.
        assertEquals(64, register.get("registerKey").asText().length());
    }

    @Test
    void keysAreUniqueAndOnlyAUserOfAllItsLocationsUpdatesIt() throws Exception {
        TestDb.exec("INSERT INTO vw_registers (id, name, registerKey, status, locationId)"
                + " VALUES (1201, 'SQ12X', 'q12-taken', 'Y', 2)");
        HttpResponse<String> taken = SaleTest.save("POST", "registers?product=SQ", "{\"registerKey\":\"q12-taken\",\"status\":\"Y\"}");
        // A key already held by another register is refused.
        assertTrue(taken.body().contains("Register already created"), taken.body());
        HttpResponse<String> inactive = SaleTest.save("POST", "registers?product=SQ", "{\"registerKey\":\"q12-new\",\"status\":\"N\"}");
        // Creating a register with status N is refused.
        assertTrue(inactive.body().contains("Status cannot be Inactive"), inactive.body());

        HttpResponse<String> notMapped = SaleTest.save("PUT", "registers/1201?userId=13", "{\"id\":1201,\"name\":\"SQ12X\"}");
        assertEquals(400, notMapped.statusCode());
        // User 13 lacks location 2, so the update fails with 400.
        assertTrue(notMapped.body().contains("Few of Counter locations are not mapped"), notMapped.body());
        // The refused update leaves the register's key as it was.
        assertEquals("q12-taken", read("1201").get("registerKey").asText());
    }
}
