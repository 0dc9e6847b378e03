/*
 * Checks that without the add-on licence, neither user registration nor the OTP request writes
 * anything. Both POST variants get a 400 licence error, no employee rows appear, and the GET
 * answers with generated false and a reason. The licence check reaches the outside service
 * recorded by TestWebApp.sam(), while its activation call is never made.
 */
package com.rennero.ecommerce.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * An add-on user is registered through PostUser (POST /api/v1/users) and an OTP asked again through
 * ReGenerateOTP (GET /api/v1/users) only behind the add-on licence, which SAM (its stand-in) refuses.
 */
class PostUserTest {

    private static final String USER = "{\"userId\":\"a7user\",\"password\":\"secret\",\"status\":\"A\",\"userLocations\":{\"id\":1},"
            + "\"apiKey\":{\"isLocSpec\":\"N\"}}";

    @Test
    void registrationAndOtpAreRefusedWithoutTheLicence() throws Exception {
        // The empty string and &confirm=ORD-1 send the same registration with and without a
        // confirm parameter, and both must fail the same way.
        for (String confirm : new String[] { "", "&confirm=ORD-1" }) {
            HttpResponse<String> reply = TestWebApp.call("POST", "/api/v1/users?skewCode=514&otp=123456&userName=a7user" + confirm,
                    USER, "Content-Type", "application/json");
            assertEquals(400, reply.statusCode(), reply.body());
            JsonNode error = new ObjectMapper().readTree(reply.body());
            // The error's object and description fields are joined with a space, giving "users"
            // plus "Licence Not Available".
            assertEquals("users Licence Not Available", error.get("object").asText() + " " + error.get("description").asText());
        }
        assertEquals(List.of("0"), TestDb.column("SELECT COUNT(*) FROM rsm_employee_master WHERE rem_emp_userid = 'a7user'"));
        // Looks for detail rows under skew code 514 that have no master row, so a half-written
        // registration would show up here.
        assertEquals(List.of("0"), TestDb.column("SELECT COUNT(*) FROM rsm_employee_dtl WHERE skew_code = '514' AND userid NOT IN"
                + " (SELECT rem_emp_id FROM rsm_employee_master)"));

        // skewCode is sent here as a request header, not as a query parameter.
        HttpResponse<String> otp = TestWebApp.call("GET", "/api/v1/users", null, "skewCode", "514");
        assertEquals(200, otp.statusCode());
        JsonNode answer = new ObjectMapper().readTree(otp.body());
        assertEquals("false you don't have the license", answer.get("generated") + " " + answer.get("reason").asText());

        assertTrue(!TestWebApp.sam().requests("addon_license.php").isEmpty());
        assertEquals(List.of(), TestWebApp.sam().requests("addonActivation.php"));
    }
}
