package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The WebReporter's own settings: its version, the POS it reports on, its menus.
 */
public class WebReporterUtil {

    private static final Logger LOGGER = Logger.getLogger("WebReporterUtil.class");

    /** The administrator's role, to which the WebReporter's menus are mapped */
    private static final int ADMIN_ROLE = 2;

    /** Whether the POS database is one this WebReporter can report on, set by checkPOSCompatibility */
    public static String compatibility = "unknown";

    /**
     * @return the WebReporter's version (project property WR_VERSION)
     */
    public static String getWebReporterVersionNumber() throws Exception {
        return DatabaseUtil.getProjectProperty("WR_VERSION");
    }

    /**
     * Maps the HSN menus of RSM_MENU_MASTER to the administrator's role, where they are not yet mapped.
     */
    public static void enableHSNMenuMapping() throws Exception {
        Connection con = ConnectionUtil.getConnection();
        try {
            // Every menu whose name contains HSN in any case, on every outlet. Each one is mapped
            // under its own outlet id.
            ResultSet rs = DatabaseUtil.getResultSet(con, "select RSM_MENU_ID, RETAIL_OUTLET_ID from RSM_MENU_MASTER where upper(RSM_MENU_NAME) like '%HSN%'");
            try {
                while (rs.next()) {
                    int menuId = rs.getInt("RSM_MENU_ID");
                    mapMenu(con, rs.getInt("RETAIL_OUTLET_ID"), menuId);
                }
            } finally {
                rs.close();
            }
        } finally {
            con.close();
        }
    }

    /**
     * Maps a menu to the administrator's role unless it is mapped already.
     */
    static void mapMenu(Connection con, int outletId, int menuId) throws Exception {
        // The check ignores the outlet, so a menu already mapped to the role on one outlet is not
        // mapped again on another.
        if (DatabaseUtil.isRecordExists(con, "select RMR_MENU_ID from rsm_menu_role where RMR_MENU_ID = " + menuId + " and RMR_ROLE_ID = " + ADMIN_ROLE)) {
            return;
        }
        PreparedStatement ps = con.prepareStatement("insert into rsm_menu_role (RETAIL_OUTLET_ID, RMR_ID, RMR_MENU_ID, RMR_ROLE_ID, SCR_CONTROL_STATUS, RMR_ROLE_TOOLBAR) values (?,?,?,?,0,0)");
        try {
            ps.setInt(1, outletId);
            // RMR_ID is set to the menu id itself.
            ps.setInt(2, menuId);
            ps.setInt(3, menuId);
            ps.setInt(4, ADMIN_ROLE);
            ps.executeUpdate();
            LOGGER.log(Level.INFO, "Menu " + menuId + " mapped to role " + ADMIN_ROLE);
        } finally {
            ps.close();
        }
    }

    /**
     * Compares the POS database's version (project property POS_VERSION) with the lowest this WebReporter
     * reports on (WR_MIN_POS_VERSION), and sets compatibility.
     */
    public static void checkPOSCompatibility() throws Exception {
        String posVersion = DatabaseUtil.getProjectProperty("POS_VERSION");
        String minVersion = DatabaseUtil.getProjectProperty("WR_MIN_POS_VERSION");
        // Either property missing leaves the state unknown rather than not compatible.
        if (posVersion == null || minVersion == null) {
            compatibility = "unknown: POS_VERSION or WR_MIN_POS_VERSION is not set";
        } else if (compareVersions(posVersion, minVersion) >= 0) {
            compatibility = "compatible: POS " + posVersion;
        } else {
            compatibility = "not compatible: POS " + posVersion + " is older than " + minVersion;
        }
    }

    /**
     * Compares dotted versions part by part, as numbers ("7.10" is after "7.9").
     */
    static int compareVersions(String a, String b) {
        // Only the ends are trimmed. Every part must be a plain integer: "7.1-beta" throws
        // NumberFormatException out of checkPOSCompatibility.
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing part counts as 0, so "7.1" equals "7.1.0". For "7.10" against "7.9", 10 >
            // 9 gives 1.
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }
}
