package com.rennero.common.fw.comm.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The communication settings of a contact (comm_party_detail), by process group.
 */
public class ContactDefaults {

    /**
     * Keyed by process group id; each value holds CONTACT_PG_PHONE and CONTACT_PG_LICNO for that
     * group.
     */
    private HashMap<String, HashMap<String, String>> communicationDetails = new HashMap<String, HashMap<String, String>>();

    /**
     * Reads the settings of the contact identity of company licno.
     */
    public void doInit(String identity, String licno) throws Exception {
        Connection conn = null;
        ResultSet results = null;
        try {
            conn = ConnectionUtil.getConnection();
            results = DatabaseUtil.getResultSet(conn, "SELECT CPGM_PROCESS_GROUP_ID, CPD_PG_PHONE, CPD_PG_LICNO FROM comm_party_detail"
                    + " WHERE cpd_contact_id='" + ConnectionUtil.getEscapeString(identity) + "' AND cpd_company_code='"
                    + ConnectionUtil.getEscapeString(licno) + "'");
            // One entry per process group: a later row with the same group id replaces the earlier
            // one, and calling doInit again adds to what is already loaded.
            while (results.next()) {
                HashMap<String, String> details = new HashMap<String, String>();
                details.put("CONTACT_PG_PHONE", results.getString("CPD_PG_PHONE"));
                details.put("CONTACT_PG_LICNO", results.getString("CPD_PG_LICNO"));
                communicationDetails.put(results.getString("CPGM_PROCESS_GROUP_ID"), details);
            }
        } finally {
            DatabaseUtil.closeStatement(results);
            DatabaseUtil.closeConnection(conn);
        }
    }

    /**
     * @return process group id: its details, keys CONTACT_PG_PHONE and CONTACT_PG_LICNO (the contact's PeerGroup identity)
     */
    public Map getCommunicationDetails() {
        // Returns the live map, so changes made by the caller show up here.
        return communicationDetails;
    }
}
