/*
 * Posts one permission set as JSON, then reads the stored header row and the detail rows back
 * through TestDb. The check confirms that the user id, the skew code, and each resource with its
 * access were written under the id the API returned.
 */
package com.rennero.ecommerce.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A user's permissions on the API are saved through ApiPermission at POST /api/v1/apiPermissions. */
class ApiPermissionTest {

    @Test
    void savesThePermissionSetWithItsResources() throws Exception {
        HttpResponse<String> saved = TestWebApp.call("POST", "/api/v1/apiPermissions", "{\"userId\":181,\"skewCode\":\"514\","
                + "\"apiPermission\":[{\"resource\":\"salesOrders\",\"access\":\"RW\"},{\"resource\":\"receiptNotes\",\"access\":\"R\"}]}",
                "Content-Type", "application/json");
        assertEquals(201, saved.statusCode(), saved.body());
        // The id from the 201 reply is the key that both queries below filter on.
        String id = new ObjectMapper().readTree(saved.body()).get("id").asText();
        assertEquals(List.of("181 514"), TestDb.column("SELECT CONCAT_WS(' ', AP_USER_ID, AP_SKEW_CODE) FROM API_PERMISSION WHERE AP_ID = " + id));
        // ORDER BY APD_RESOURCE puts receiptNotes before salesOrders, so the compare does not
        // depend on the order in which the rows were inserted.
        assertEquals(List.of("receiptNotes R", "salesOrders RW"), TestDb.column("SELECT CONCAT_WS(' ', APD_RESOURCE, APD_ACCESS)"
                + " FROM API_PERMISSION_DTL WHERE APD_AP_ID = " + id + " ORDER BY APD_RESOURCE"));
    }
}
