/*
 * Checks WindowsUUIDUtil against a local stub server, started on a free port (port 0) before the
 * tests and stopped after them. Both tests touch the static SetupConfig.deviceUUID, so each sets
 * it or asserts on it itself.
 */
package com.rennero.raymedi.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.stubs.SamServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The device UUID check; without wmic (not Windows) its fallback UUID goes to SAM, which confirms none. */
class WindowsUUIDUtilTest {

    private static SamServer sam;

    @BeforeAll
    static void start() throws Exception {
        sam = SamServer.start(0);
    }

    @AfterAll
    static void stop() {
        sam.stop();
    }

    @Test
    void deviceWithoutWmicIsNotConfirmed() {
        WindowsUUIDUtil util = new WindowsUUIDUtil();
        // Cleared first, so the final assertion shows that a failed check leaves it empty.
        SetupConfig.deviceUUID = "";

        String uuid = util.getUUIDFromDevice();

        // On a machine without wmic, the device read returns this fallback value.
        assertEquals("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF", uuid);
        // The UUIDs differ, so the util asks the stub once by order number; the stub confirms none
        // and the check fails.
        assertFalse(util.checkUUID(uuid, "4C4C4544-0042-3510-8052-B2C04F4E3232", sam.url(), "ORD-1"));
        assertEquals(1, sam.requests("/get_uuid_for_orderno.php?order_no=ORD-1").size());
        assertEquals("", SetupConfig.deviceUUID);
    }

    @Test
    void configuredUuidOfTheDeviceIsTakenWithoutAskingSam() {
        String uuid = "4C4C4544-0042-3510-8052-B2C04F4E3232";

        // When the device UUID equals the expected one, the check passes, stores it in SetupConfig
        // and never calls the stub.
        assertTrue(new WindowsUUIDUtil().checkUUID(uuid, uuid, sam.url(), "ORD-2"));
        assertEquals(uuid, SetupConfig.deviceUUID);
        assertEquals(0, sam.requests("ORD-2").size());
    }
}
