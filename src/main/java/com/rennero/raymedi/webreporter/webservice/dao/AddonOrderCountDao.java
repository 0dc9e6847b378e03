/*
 * Pulls new add-on orders for this customer from a remote licensing service, records them in order
 * summary and history tables, and separately reports a stored order count. insertOrderDtls drives
 * the sync. It loads the table prefix, customer id and service URL into static fields and opens
 * one connection. It then fetches orders through getOrderDetails and hands each product entry to
 * processAddonOrderModel. The helpers read those static fields, so they depend on insertOrderDtls
 * having set them first. Failures inside the sync come back as a status string in AddOnVersions
 * rather than as exceptions.
 */
package com.rennero.raymedi.webreporter.webservice.dao;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.ecommerce.util.HttpUtils;
import com.rennero.raymedi.webreporter.util.AddonPrepaidLicense.PrepaidLicUtil;
import com.rennero.raymedi.webreporter.webservice.model.AddOnVersions;
import com.rennero.raymedi.webreporter.webservice.model.AddonOrderData;
import com.rennero.raymedi.webreporter.webservice.model.AddonOrderModelInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AddonOrderCountDao {

    private static final Logger LOGGER = Logger.getLogger("AddonOrderCountDao.class");
    /**
     * Prepended to the table names built in processAddonOrderModel and getOrderSummary, and reset
     * on each insertOrderDtls call.
     */
    private static String DBPREFIX = "";
    private static String customerId = "";
    private static String samUrl = "";

    /**
     * Returns one of these statuses: "No new orders" for an empty list, the first non-success
     * message from processAddonOrderModel, "Success" when every entry passes, or a fixed failure
     * text chosen by exception type. Only the connection close in the outer finally can throw
     * SQLException out of this method.
     */
    public static AddOnVersions insertOrderDtls() throws SQLException {
        Connection con = null;
        try {
            AddOnVersions addOnVersions = new AddOnVersions();
            try {
                String errorMessage;
                DBPREFIX = PrepaidLicUtil.getDBPrefix();
                customerId = PrepaidLicUtil.getCustomerId();
                samUrl = PrepaidLicUtil.getSAMURL();
                con = ConnectionUtil.getConnection();
                List<AddonOrderModelInfo> addonOrderModelInfoList = getOrderDetails(con);
                if (addonOrderModelInfoList.size() == 0) {
                    addOnVersions.setOrderStatus("No new orders");
                    return addOnVersions;
                } else {
                    for (AddonOrderModelInfo addonOrderModelInfo : addonOrderModelInfoList) {
                        errorMessage = processAddonOrderModel(con, addonOrderModelInfo);
                        // Stops at the first entry that reports a problem. Rows written for
                        // earlier entries stay in place.
                        if (errorMessage != "success") {
                            addOnVersions.setOrderStatus(errorMessage);
                            return addOnVersions;
                        }
                    }
                    addOnVersions.setOrderStatus("Success");
                    return addOnVersions;
                }
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "SQLException occurred. ", e);
                addOnVersions.setOrderStatus("Failed due to SQL");
                return addOnVersions;
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "IOException occurred ", e);
                addOnVersions.setOrderStatus("Failed to read or write");
                return addOnVersions;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error in Applying Exception ", e);
                addOnVersions.setOrderStatus("Failed");
                return addOnVersions;
            }
        } finally {
            // con is still null if a PrepaidLicUtil lookup or getConnection failed, hence the
            // guard.
            if (Collections.singletonList(con).get(0) != null) {
                con.close();
            }
        }
    }

    /**
     * Walks the order list of one product. Each order is a map with string values under order_no,
     * order_count, order_time and status. With no summary row for the product, it inserts one
     * holding this order's count, plus a history row with old value 0. Otherwise it adds the count
     * to the stored total and updates the summary, unless the order number is already in history.
     * It then records the old and new totals in history.
     */
    private static String processAddonOrderModel(Connection con, AddonOrderModelInfo addonOrderModelInfo) throws Exception {
        if (addonOrderModelInfo.getSkew_code() != null) {
            String ProductCode = addonOrderModelInfo.getSkew_code();
            if (addonOrderModelInfo.getOrders() != null) {
                for (int i = 0; i < addonOrderModelInfo.getOrders().size(); i++) {
                    String OrderNum = (String) ((Map) addonOrderModelInfo.getOrders().get(i)).get("order_no");
                    String OrderCount = (String) ((Map) addonOrderModelInfo.getOrders().get(i)).get("order_count");
                    String purchasedDate = (String) ((Map) addonOrderModelInfo.getOrders().get(i)).get("order_time");
                    // The summary is queried afresh for every order. An order that just created
                    // the row therefore sends the next order of the same product into the update
                    // branch.
                    ResultSet addonDetails = getOrderSummary(con, ProductCode);
                    if (!addonDetails.next()) {
                        LOGGER.info("No purchase order found so inserting:::");
                        String insertSumm = "insert into " + DBPREFIX + "ADDON_ORDER_SUMMARY(SKEW_CODE,CURRENT_ORDER_COUNT,LAST_UPDATED) values(?,?,?)";
                        String[] summArgs = {ProductCode, OrderCount, String.valueOf(PrepaidLicUtil.getCurrentDateTime())};
                        String insertHist = "insert into " + DBPREFIX + "ADDON_ORDER_HISTORY(SKEW_CODE,ORDER_NO,ORDER_PURCHASED,PURCHASED_DATE,ORDER_OLD_VALUE,ORDER_NEW_VALUE,ORDER_STATUS) values(?,?,?,?,?,?,?)";
                        String[] histArgs = {ProductCode, OrderNum, OrderCount, purchasedDate, "0", OrderCount,
                            (String) ((Map) addonOrderModelInfo.getOrders().get(i)).get("status")};
                        DatabaseUtil.executeQuery(con, insertSumm, summArgs);
                        DatabaseUtil.executeQuery(con, insertHist, histArgs);
                    } else {
                        int count = 0;
                        // Reads the current total from a new result set. For example, a stored
                        // count of 5 and an order_count of "3" give count 8. A non-numeric
                        // order_count throws NumberFormatException, which insertOrderDtls reports
                        // as "Failed".
                        ResultSet addonCurrentOrder = getOrderSummary(con, ProductCode);
                        try {
                            if (addonCurrentOrder.next()) {
                                count = addonCurrentOrder.getInt(1) + Integer.parseInt(OrderCount);
                            }
                            LOGGER.info("Found new orders so inserting:::");
                            // An order number already in history is skipped entirely, so a re-sent
                            // order is not added to the total twice.
                            if (!checkOrderNumExists(con, OrderNum)) {
                                String insertHist = "insert into " + DBPREFIX + "ADDON_ORDER_HISTORY(SKEW_CODE,ORDER_NO,ORDER_PURCHASED,PURCHASED_DATE,ORDER_OLD_VALUE,ORDER_NEW_VALUE,ORDER_STATUS) values(?,?,?,?,?,?,?)";
                                String[] queryArgs = {ProductCode, OrderNum,
                                    OrderCount, purchasedDate,
                                    String.valueOf(addonCurrentOrder.getInt(1)),
                                    String.valueOf(count),
                                    (String) ((Map) addonOrderModelInfo.getOrders().get(i)).get("status")};
                                // The old value in queryArgs was read from addonCurrentOrder
                                // before this update, so history records the total before and
                                // after.
                                PreparedStatement updatePs = con.prepareStatement("Update " + DBPREFIX + "ADDON_ORDER_SUMMARY set CURRENT_ORDER_COUNT = ?,LAST_UPDATED=? where skew_code=?");
                                try {
                                    updatePs.setInt(1, count);
                                    updatePs.setString(2, String.valueOf(PrepaidLicUtil.getCurrentDateTime()));
                                    updatePs.setString(3, ProductCode);
                                    updatePs.executeUpdate();
                                } finally {
                                    updatePs.close();
                                }
                                DatabaseUtil.executeQuery(con, insertHist, queryArgs);
                            } else {
                                LOGGER.info("Found duplicate Orders!!!!!");
                            }
                        } finally {
                            // Closing the result set also closes its statement, because
                            // getOrderSummary marked it closeOnCompletion.
                            if (Collections.singletonList(addonCurrentOrder).get(0) != null) {
                                addonCurrentOrder.close();
                            }
                        }
                    }
                }
                return "success";
            } else {
                return "Order List is null";
            }
        } else {
            return "Skew code is null";
        }
    }

    /**
     * Returns an open result set holding the product's stored total, with at most the rows
     * matching SKEW_CODE. closeOnCompletion ties the statement's lifetime to this result set, so
     * the caller owns closing it.
     */
    private static ResultSet getOrderSummary(Connection con, String productCode) throws SQLException {
        PreparedStatement ps = con.prepareStatement("select CURRENT_ORDER_COUNT as orderCount from " + DBPREFIX + "ADDON_ORDER_SUMMARY where SKEW_CODE=?");
        ps.setString(1, productCode);
        ps.closeOnCompletion();
        return ps.executeQuery();
    }

    /**
     * Requests orders after the last synced order number stored in the database. It converts the
     * response map to a JSON string and binds it to AddonOrderData.
     */
    public static List<AddonOrderModelInfo> getOrderDetails(Connection con) throws Exception {
        String result;
        ObjectMapper objectMapper;
        AddonOrderData addonOrderData;
        String lastOrderNum = PrepaidLicUtil.getlatestOrderNum(con);
        LOGGER.info("Get last ordernum sync:::" + lastOrderNum);
        Map<String, Object> response = HttpUtils.getResponse(samUrl + "/license_module/prepaidLicense.php?customerId=" + customerId
                + "&lastSyncedOrder=" + lastOrderNum, new HashMap<>(), null, "GET");
                        result = PrepaidLicUtil.convertObjectToString(response);
                        LOGGER.info("response from SAM::::::::" + response.toString());
                        objectMapper = new ObjectMapper();
                        // Parsing happens before the response code check. A body that does not
                        // bind therefore fails with an ObjectMapper IOException, which
                        // insertOrderDtls reports as "Failed to read or write", instead of the
                        // error below.
                        addonOrderData = objectMapper.readValue(result, AddonOrderData.class);
                        LOGGER.info("addonOrderData ::getdata:::::::::::" + addonOrderData.getData());
        // Any code other than 200 throws. A response without a responseCode key raises
        // NullPointerException here.
        if (response.get("responseCode").toString().equalsIgnoreCase("200")) {
            return addonOrderData.getData();
        } else {
            throw new Exception("Error in getting order detais from sam");
        }
    }

    /**
     * Fills whether order sync is allowed and the count PrepaidLicUtil.fetchOrderCount returns for
     * the argument "805". Unlike insertOrderDtls, it logs failures and rethrows them.
     */
    public static AddOnVersions getOrderCount() throws Exception {
        AddOnVersions addOnVersions = new AddOnVersions();
        try {
            addOnVersions.setIsLicensePurchased(String.valueOf(PrepaidLicUtil.isOrderDtlSyncAllowed()));
            addOnVersions.setOrderCount(String.valueOf(PrepaidLicUtil.fetchOrderCount("805")));
            return addOnVersions;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception thrown is ", e);
            throw e;
        }
    }

    /**
     * True when at least one history row has this order number, whatever its product code.
     */
    public static boolean checkOrderNumExists(Connection con, String Ordernum) throws Exception {
        LOGGER.info("Checking Order Num Exists!!!!!");
        PreparedStatement ps = con.prepareStatement("SELECT * from ADDON_ORDER_HISTORY where ORDER_NO=?");
        try {
            ps.setString(1, Ordernum);
            ResultSet addonHist = ps.executeQuery();
            try {
                return addonHist.next();
            } finally {
                if (Collections.singletonList(addonHist).get(0) != null) {
                    addonHist.close();
                }
            }
        } finally {
            ps.close();
        }
    }
}
