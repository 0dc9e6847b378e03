package com.rennero.raymedi.webreporter.util;

import com.rennero.ecommerce.util.HttpResponse;
import com.rennero.ecommerce.util.HttpUtils;
import com.rennero.raymedi.webreporter.util.AddonPrepaidLicense.PrepaidLicUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer's add-on licences, as SAM tells them: GET SAM_URL/license_module/addon_license.php?customer_id=,
 * answered {"status":"success","licenses":[{"skew_code","order_no","active","status_desc"}]}, or
 * {"status":"failure","error_code","message"} when the customer has bought none.
 */
public class AddOnLicenseUtil {

    private static final Logger LOGGER = Logger.getLogger("AddOnLicenseUtil.class");

    /** skew code : licence, as SAM last answered */
    private static Map<String, JSONObject> licenses = new HashMap<String, JSONObject>();
    /** SAM's reason when it gave no licence */
    private static String refusal = "The add-on licence is not available";

    /**
     * Asks SAM for the customer's add-on licences.
     */
    public static synchronized void initLicense() throws Exception {
        Map<String, JSONObject> found = new HashMap<String, JSONObject>();
        String samUrl = PrepaidLicUtil.getSAMURL();
        String customerId = PrepaidLicUtil.getCustomerId();
        HttpResponse response = HttpUtils.doGetRequest(samUrl + "/license_module/addon_license.php?customer_id="
                + URLEncoder.encode(String.valueOf(customerId), "UTF-8"), null, null);
        LOGGER.log(Level.INFO, "Add-on licences from SAM: " + response.getResponseCode() + " " + response.getResponse());
        // The old licences are dropped before the answer is checked, so a failed or malformed
        // answer leaves none known. found is filled after this assignment, so the licences it gets
        // are the ones seen.
        licenses = found;
        if (response.getResponseCode() != 200) {
            refusal = "SAM could not be asked for the licence";
            // getLicense logs this and returns null, so a failed request reads as no licence.
            throw new Exception(refusal + ": " + response.getResponseCode());
        }
        // A body that is not JSON throws here, which also leaves no licences known.
        JSONObject answer = new JSONObject(response.getResponse());
        if ("success".equalsIgnoreCase(answer.optString("status"))) {
            JSONArray list = answer.optJSONArray("licenses");
            for (int i = 0; list != null && i < list.length(); i++) {
                // If SAM lists a skew code twice, the later entry wins.
                found.put(list.getJSONObject(i).getString("skew_code"), list.getJSONObject(i));
            }
        } else {
            // Without a message, the previous refusal text is kept.
            refusal = answer.optString("message", refusal);
        }
    }

    /**
     * @return the licence of the add-on, asking SAM again when it is not known; null when SAM gives none
     */
    public static synchronized JSONObject getLicense(String skewCode) {
        // An unknown skew code asks SAM on every call, one request at a time because of
        // synchronized, until SAM lists that code.
        if (!licenses.containsKey(skewCode)) {
            try {
                initLicense();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while asking SAM for the add-on licences", e);
            }
        }
        return licenses.get(skewCode);
    }

    /**
     * @return why SAM gave no licence
     */
    public static String getRefusal() {
        return refusal;
    }
}
