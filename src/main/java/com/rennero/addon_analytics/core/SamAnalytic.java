/*
 * Sends the add-on's unsent online-order analytics to SAM and flags them as sent. doUpdate reads
 * the sam_ecommerce_analytics rows whose sync_status is '', builds one JSON object per row from
 * COLUMNS, and keeps the raw values in a parallel list. It posts the orders with the customer id
 * and product through PostToSam. When that post succeeds and at least one order was read, it calls
 * markPosted once per kept row; any error is logged and swallowed.
 */
package com.rennero.addon_analytics.core;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.util.AddonPrepaidLicense.PrepaidLicUtil;
import com.rennero.raymedi.webreporter.util.PostToSam;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the add-on analytics to SAM: the online orders logged in sam_ecommerce_analytics and not yet
 * posted (sync_status ''), which are marked posted ('Y') once SAM takes them.
 */
public class SamAnalytic {

    private static final Logger LOGGER = Logger.getLogger("SamAnalytic.class");

    /**
     * The select and the row match in markPosted both use this list, so values[i] always lines up
     * with COLUMNS[i], and a column added here is both sent and matched on.
     */
    private static final String[] COLUMNS = { "skew_code", "customer_mobile", "order_mode", "order_time", "outlet_id",
            "online_reference_no", "total_amount", "channel", "customer_id" };

    public static synchronized void doUpdate(String product) {
        try {
            Connection con = ConnectionUtil.getConnection();
            try {
                JSONArray orders = new JSONArray();
                List<Object[]> rows = new ArrayList<Object[]>();
                ResultSet rs = DatabaseUtil.getResultSet(con, "select " + String.join(",", COLUMNS)
                        + " from sam_ecommerce_analytics where sync_status = ''");
                try {
                    while (rs.next()) {
                        JSONObject order = new JSONObject();
                        Object[] values = new Object[COLUMNS.length];
                        for (int i = 0; i < COLUMNS.length; i++) {
                            order.put(COLUMNS[i], rs.getString(COLUMNS[i]));
                            // getObject keeps the column's own Java type for binding in
                            // markPosted, while the JSON gets the text form from getString.
                            values[i] = rs.getObject(COLUMNS[i]);
                        }
                        orders.put(order);
                        rows.add(values);
                    }
                } finally {
                    rs.close();
                }
                JSONObject data = new JSONObject();
                data.put("customer_id", PrepaidLicUtil.getCustomerId());
                data.put("product", product);
                data.put("analytics", orders);
                // The post is made even when no row was read. Rows are marked only after a
                // successful post, so after a failed post they stay '' and are sent again on the
                // next call.
                if (PostToSam.post("addon_analytics.php", data) && orders.length() > 0) {
                    LOGGER.log(Level.INFO, "[analytics] " + orders.length() + " orders posted to SAM");
                    for (Object[] values : rows) {
                        markPosted(con, values);
                    }
                }
            } finally {
                con.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[analytics] Exception while posting analytics to SAM", e);
        }
    }

    /**
     * Finds the row again by every column: a null value becomes "is null" and takes no parameter,
     * so the ? markers and the setObject calls stay in step. For example, with only
     * customer_mobile null, parameter 2 binds order_mode. Identical unsent rows are all marked by
     * one update.
     */
    private static void markPosted(Connection con, Object[] values) throws SQLException {
        StringBuilder sql = new StringBuilder("update sam_ecommerce_analytics set sync_status = 'Y' where sync_status = ''");
        for (int i = 0; i < COLUMNS.length; i++) {
            sql.append(" and ").append(COLUMNS[i]).append(values[i] == null ? " is null" : " = ?");
        }
        PreparedStatement ps = con.prepareStatement(sql.toString());
        try {
            int p = 1;
            for (Object value : values) {
                if (value != null) {
                    ps.setObject(p++, value);
                }
            }
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
