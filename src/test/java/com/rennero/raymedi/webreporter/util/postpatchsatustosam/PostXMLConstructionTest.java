/*
 * Checks that constructXml builds the post-patch log XML from three seeded values: the shop's
 * product code, the WR_BEFORE_PATCH_VERSION property and a dbpatch_time_log row. The whole reply
 * is matched against one regular expression, in which only the run date-time is left as a pattern.
 * The log row the test adds is deleted in finally.
 */
package com.rennero.raymedi.webreporter.util.postpatchsatustosam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.raymedi.common.util.Base64Util;
import com.rennero.raymedi.common.util.BlowFishUtil;
import com.rennero.test.TestDb;

import org.junit.jupiter.api.Test;

/** PostXMLConstruction.constructXml, the patch-status XML for SAM. */
class PostXMLConstructionTest {

    @Test
    void buildsThePatchStatusOfTheShop() throws Exception {
        TestDb.init();
        // The product code is stored Blowfish-encrypted and Base64-encoded, not as plain text.
        String productCode = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption("601-07", "BLOWFISH_KEY_PLACEHOLDER"));
        // The log row is dated one day ahead of now, so it is later than any row already logged.
        // Its 'Success' status is the patch_status the XML must carry.
        TestDb.exec("UPDATE med_shop_mast SET MSM_BASE_PRDCODE = '" + productCode + "'",
                "REPLACE INTO project_properties VALUES ('WR_BEFORE_PATCH_VERSION', '6.9.0')",
                "INSERT INTO dbpatch_time_log (name, time_taken, status, log_time) VALUES ('postxml-test', 12, 'Success', now() + INTERVAL 1 DAY)");
        try {
            String xml = PostXMLConstruction.constructXml(12);

            // The run time must be a date, two spaces, then a time. The 12 passed in must appear
            // as 'Patch Time in secs: 12'. The XML itself is the failure message.
            assertTrue(xml.matches("<POST_PATCH_LOG><idendity>RPOS700000160107</idendity><eidendity>dc2403a775592d98649d2c6d1ea6723e</eidendity>"
                    + "<current_version>6.9.0</current_version><updated_version>7.0.0</updated_version>"
                    + "<run_datetime>\\d{4}-\\d\\d-\\d\\d  \\d\\d:\\d\\d:\\d\\d</run_datetime><patch_status>Success</patch_status>"
                    + "<db_schema_check>Y</db_schema_check><db_schema_changes>Patch Time in secs: 12</db_schema_changes>"
                    + "<remarks>Web Reporter Patch</remarks><installtype>SERVER</installtype></POST_PATCH_LOG>"), xml);
        } finally {
            // The row is removed even when the match fails, so later runs never see it.
            TestDb.exec("DELETE FROM dbpatch_time_log WHERE name = 'postxml-test'");
        }
    }
}
