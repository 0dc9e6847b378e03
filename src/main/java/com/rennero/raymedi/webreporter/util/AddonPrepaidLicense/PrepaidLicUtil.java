package com.rennero.raymedi.webreporter.util.AddonPrepaidLicense;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.util.AddOnLicenseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONObject;

/**
 * The prepaid web-order add-on (skew code 805): its licence (from SAM), its orders bought
 * (ADDON_ORDER_HISTORY) and the orders left (ADDON_ORDER_SUMMARY).
 */
public class PrepaidLicUtil {

    public static final String PREPAID_SKEW_CODE = "805";

    /**
     * @return the prefix of the add-on tables: they are in the raymedi database on DE
     */
    public static String getDBPrefix() {
        // On DE, names become "raymedi..ADDON_ORDER_SUMMARY"; elsewhere they stay plain, as
        // "ADDON_ORDER_SUMMARY".
        return "DE".equalsIgnoreCase(ConnectionUtil.getDBConfigProperty("BaseProduct")) ? "raymedi.." : "";
    }

    /**
     * @return the customer's id at SAM (med_shop_mast)
     */
    public static String getCustomerId() throws Exception {
        return DatabaseUtil.getString("select MSM_CUSTOMERID from med_shop_mast");
    }

    public static String getSAMURL() throws Exception {
        return DatabaseUtil.getProjectProperty("SAM_URL");
    }

    public static Timestamp getCurrentDateTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * @return the number of the latest order synced from SAM, "0" when there is none
     */
    public static String getlatestOrderNum(Connection con) throws Exception {
        // The newest purchase comes first; on the same date, the higher ORDER_NO comes first.
        String orderNo = DatabaseUtil.getString(con, "select ORDER_NO from " + getDBPrefix()
                + "ADDON_ORDER_HISTORY order by PURCHASED_DATE desc, ORDER_NO desc");
        return orderNo == null ? "0" : orderNo;
    }

    /**
     * @return the body of an HttpUtils.getResponse answer
     */
    public static String convertObjectToString(Map<String, Object> response) {
        // A missing "response" key gives the string "null", never null.
        return String.valueOf(response.get("response"));
    }

    /**
     * @return true when the customer holds an active licence of the prepaid add-on
     */
    public static boolean isOrderDtlSyncAllowed() {
        JSONObject license = AddOnLicenseUtil.getLicense(PREPAID_SKEW_CODE);
        // False when the licence has no "active" value or it cannot be read as a boolean.
        return license != null && license.optBoolean("active");
    }

    /**
     * @return the orders left of the add-on, 0 when none was bought
     */
    public static int fetchOrderCount(String skewCode) throws Exception {
        // The statement and then the connection are closed in finally, even when the query throws.
        Connection con = ConnectionUtil.getConnection();
        try {
            PreparedStatement ps = con.prepareStatement("select CURRENT_ORDER_COUNT from " + getDBPrefix()
                    + "ADDON_ORDER_SUMMARY where SKEW_CODE = ?");
            try {
                ps.setString(1, skewCode);
                ResultSet rs = ps.executeQuery();
                // Only the first matching row is read. A skew code with no summary row counts as 0
                // orders left.
                return rs.next() ? rs.getInt(1) : 0;
            } finally {
                ps.close();
            }
        } finally {
            con.close();
        }
    }
}
