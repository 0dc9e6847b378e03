/*
 * Builds JSON status reports and posts them to SAM over HTTP. postWRInstlnStatusToSAM reads the
 * customer id and licence number from med_shop_mast, adds product, version and status, and sends
 * them through post; post, which CustomerDbDetail also uses, takes the base URL from
 * PrepaidLicUtil, sends the JSON with a Content-Type header and reads success from the reply.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.ecommerce.util.HttpResponse;
import com.rennero.ecommerce.util.HttpUtils;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.util.AddonPrepaidLicense.PrepaidLicUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Posts the WebReporter's status to SAM (project property SAM_URL), as JSON to SAM_URL/license_module/&lt;page&gt;.
 */
public class PostToSam {

    private static final Logger LOGGER = Logger.getLogger("PostToSam.class");

    /**
     * Tells SAM that the WebReporter is installed: the customer, the order (licence) number, the product and version.
     */
    public void postWRInstlnStatusToSAM(Connection connection) throws Exception {
        JSONObject data = new JSONObject();
        ResultSet rs = DatabaseUtil.getResultSet(connection, "select MSM_CUSTOMERID, MSM_RAD_LIC_NO from med_shop_mast");
        try {
            // Only the first row is read; with no row the customer_id and order_no keys are left
            // out and the post still goes ahead.
            if (rs.next()) {
                data.put("customer_id", rs.getString("MSM_CUSTOMERID"));
                data.put("order_no", rs.getString("MSM_RAD_LIC_NO"));
            }
        } finally {
            // Only the result set is closed; the connection belongs to the caller.
            rs.close();
        }
        // A BaseProduct setting of POS, for example, gives the product WR-POS.
        data.put("product", "WR-" + ConnectionUtil.getDBConfigProperty("BaseProduct"));
        data.put("version", DatabaseUtil.getProjectProperty(connection, "WR_VERSION"));
        data.put("status", "INSTALLED");
        // A refused post becomes an exception so the caller learns the status was not recorded;
        // post itself only returns false.
        if (!post("wr_installation_status.php", data)) {
            throw new Exception("SAM did not take the installation status");
        }
    }

    /**
     * Posts data to SAM_URL/license_module/page.
     * @return true when SAM answers 200 with status success
     */
    public static boolean post(String page, JSONObject data) throws Exception {
        String samUrl = PrepaidLicUtil.getSAMURL();
        // A blank or missing URL returns false without any request, the same signal callers get
        // for a refusal.
        if (samUrl == null || samUrl.trim().length() == 0) {
            LOGGER.log(Level.SEVERE, "SAM_URL is not set; nothing posted to " + page);
            return false;
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        HttpResponse response = HttpUtils.doPostRequest(samUrl + "/license_module/" + page, headers, data.toString());
        LOGGER.log(Level.INFO, "SAM answered " + page + ": " + response.getResponseCode() + " " + response.getResponse());
        // The body is parsed only after a 200, as && short-circuits; a 200 with a non-JSON body
        // throws a JSONException to the caller, and the status check ignores letter case.
        return response.getResponseCode() == 200
                && "success".equalsIgnoreCase(new JSONObject(response.getResponse()).optString("status"));
    }
}
