/*
 * Makes sure the custom reports parent menu exists and is mapped to the administrator's role.
 * initialize picks the menu id from ConnectionUtil.isWebPOS, reads the outlet from VIEW_HQ_INFO,
 * inserts the menu into RSM_MENU_MASTER only when no row has that id, then passes the same id to
 * WebReporterUtil.mapMenu, which skips an existing mapping, so repeated runs add no duplicate
 * rows.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes the menu under which the custom reports are added (CommonUtil.addMenuConfig: parent 9876,
 * 9001 on WebPOS), and maps it to the administrator's role.
 */
public class WebReporterCustomReportGenerator {

    private static final Logger LOGGER = Logger.getLogger("WebReporterCustomReportGenerator.class");

    public void initialize() {
        int parentId = ConnectionUtil.isWebPOS ? 9001 : 9876;
        try {
            Connection con = ConnectionUtil.getConnection();
            try {
                String outletId = DatabaseUtil.getString(con, "SELECT RETAIL_OUTLET_ID FROM VIEW_HQ_INFO");
                // A null outlet id falls back to outlet 1; a non-numeric one throws
                // NumberFormatException, which the outer catch logs, and no menu is made.
                int outlet = outletId == null ? 1 : Integer.parseInt(outletId);
                if (!DatabaseUtil.isRecordExists(con, "select RSM_MENU_ID from RSM_MENU_MASTER where RSM_MENU_ID = " + parentId)) {
                    // The menu id is bound both as RSM_MENU_ID and as RMM_SCREEN_CODE, with parent
                    // id 0.
                    PreparedStatement ps = con.prepareStatement("INSERT INTO RSM_MENU_MASTER (RETAIL_OUTLET_ID, RSM_FORM_NAME, RSM_MENU_NAME, RSM_MENU_ID, RSM_PARENT_ID, RMM_SCREEN_CODE, ISPOPUP) VALUES (?, '', 'Custom Reports', ?, 0, ?, 0)");
                    try {
                        ps.setInt(1, outlet);
                        ps.setInt(2, parentId);
                        ps.setInt(3, parentId);
                        ps.executeUpdate();
                    } finally {
                        ps.close();
                    }
                    LOGGER.log(Level.INFO, "Custom reports menu " + parentId + " created");
                }
                // Mapping runs even when the menu row already existed, so a menu made earlier
                // without its role mapping gets it now.
                WebReporterUtil.mapMenu(con, outlet, parentId);
            } finally {
                con.close();
            }
        } catch (Exception e) {
            // Any failure is logged and not rethrown, so the caller carries on without the menu.
            LOGGER.log(Level.SEVERE, "Exception while making the custom reports menu", e);
        }
    }
}
