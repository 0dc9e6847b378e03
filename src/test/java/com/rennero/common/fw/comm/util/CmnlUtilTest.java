/*
 * Tests CmnlUtil's PeerGroup registration and peer look-up against the PeerGroupServer stub. The
 * tests set the static PEER_* fields before each registerIP call. They check that a looked-up
 * peer's address, port and licence are written to comm_party_detail and ftp_settings. They also
 * check that a peer registered with port 0 is not stored and its attempt is logged, and that a
 * look-up under an unregistered licence is refused with STATUS 0.
 */
package com.rennero.common.fw.comm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.stubs.PeerGroupServer;
import com.rennero.test.TestDb;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PeerGroup registration, peer look-up and the communication settings it writes. */
class CmnlUtilTest {

    private static HttpServer relay;

    @BeforeAll
    static void start() throws Exception {
        TestDb.init();
        // Port 0 picks a free port, and the stub keeps its files under target/cmnlutil-test.
        relay = PeerGroupServer.start(0, new File("target/cmnlutil-test"));
        // This static field stays set for every test in the class.
        CmnlUtil.PEER_GROUP_SITE = "127.0.0.1:" + relay.getAddress().getPort();
        // There are two outlets. OUT1 (LIC200) has its PeerGroup licence filled in, and OUT2
        // (LIC300) has it empty. Both get an ftp_settings row to receive the address.
        TestDb.exec("DELETE FROM comm_party_detail", "DELETE FROM ftp_settings", "DELETE FROM nt_attempts",
                "INSERT INTO comm_party_detail (cpd_contact_id, cpd_company_code, cpgm_process_group_id, cpd_pg_phone, cpd_pg_licno)"
                        + " VALUES ('OUT1', 'LIC200', 1, '9000000002', 'LIC200'), ('OUT2', 'LIC300', 1, '9000000003', '')",
                "INSERT INTO ftp_settings (code, company_code) VALUES ('OUT1', 'CLIC200'), ('OUT2', 'CLIC300')");
    }

    @AfterAll
    static void stop() {
        relay.stop(0);
    }

    /**
     * The three static fields stay set after the call, so the look-up that follows runs with the
     * last registrant's values, LIC100 in the tests below.
     */
    private static String register(String phone, String licNo, int port) throws Exception {
        CmnlUtil.PEER_PHONE_NO = phone;
        CmnlUtil.PEER_LIC_NO = licNo;
        CmnlUtil.PEER_GROUP_PORT = port;
        return CmnlUtil.registerIP();
    }

    @Test
    void registeredPeerIsLookedUpAndItsAddressStored() throws Exception {
        // The peer registers first, and then the own outlet LIC100 registers, leaving the PEER_*
        // fields as LIC100's for the look-up.
        assertEquals("Registered", register("9000000002", "LIC200", 8482));
        assertEquals("Registered", register("9000000001", "LIC100", 8482));

        try (Connection con = TestDb.connect()) {
            assertTrue(new CmnlUtil().getDynamicURL(con, CmnlUtil.getContactDefault("OUT1", "LIC200"), "OUT1", "LIC200", "1"));
        }
        assertEquals(List.of("127.0.0.1 8482 LIC200 /RayMedi_HQ/UploadFile"), TestDb.column(
                "SELECT concat_ws(' ', cpd_ip_addr, cpd_port, cpd_lic_number, cpd_context_path) FROM comm_party_detail WHERE cpd_contact_id = 'OUT1'"));
        assertEquals(List.of("127.0.0.1 8482 LIC200"), TestDb.column("SELECT concat_ws(' ', url, port, nt_lic) FROM ftp_settings WHERE code = 'OUT1'"));
    }

    @Test
    void peerWithoutAValidPortIsNotStored() throws Exception {
        // OUT2's peer registers with port 0, the case the look-up must reject.
        assertEquals("Registered", register("9000000003", "LIC300", 0));
        assertEquals("Registered", register("9000000001", "LIC100", 8482));

        try (Connection con = TestDb.connect()) {
            assertFalse(new CmnlUtil().getDynamicURL(con, CmnlUtil.getContactDefault("OUT2", "LIC300"), "OUT2", "LIC300", "1"));
        }
        // concat_ws skips NULLs, so "" means that neither column has an address or a port value.
        assertEquals(List.of(""), TestDb.column("SELECT concat_ws(' ', cpd_ip_addr, cpd_port) FROM comm_party_detail WHERE cpd_contact_id = 'OUT2'"));
        // contains is used because earlier attempts may also have been logged in this run.
        assertTrue(TestDb.column("SELECT status_desc FROM nt_attempts").contains("Invalid IP/Port received from PeerGroup"));
    }

    @Test
    void lookUpByAnUnregisteredOutletIsRefused() throws Exception {
        // LIC999 was never registered, so it acts as the outlet's own licence.
        CmnlUtil.PEER_LIC_NO = "LIC999";
        // The map carries PH_NO in and receives STATUS and REMARKS in place.
        HashMap<String, String> peer = new HashMap<String, String>();
        peer.put("PH_NO", "9000000002");
        new CmnlUtil().getPeerDetail(peer);
        assertEquals("0", peer.get("STATUS"));
        assertEquals("Invalid credentials. Please verify your PeerGroup credentials", peer.get("REMARKS"));
    }
}
