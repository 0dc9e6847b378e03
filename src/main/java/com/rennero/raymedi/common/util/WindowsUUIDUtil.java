/*
 * Reads the machine's hardware UUID with the Windows wmic tool and decides whether the device is
 * accepted. It compares that UUID with a configured one and, when they differ, with the UUID a
 * remote service returns for an order number. On acceptance the matched value is stored in
 * SetupConfig.deviceUUID.
 */
package com.rennero.raymedi.common.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WindowsUUIDUtil {
    private static final Logger logger = Logger.getLogger("WindowsUUIDUtil class");

    /**
     * Collects every output line of the command; if the command fails, or the output has no
     * newline, indexOf gives -1, substring throws, and the all-F UUID is returned instead.
     */
    public String getUUIDFromDevice() {
        StringBuffer output = new StringBuffer();
        try {
            Process process = Runtime.getRuntime().exec("wmic csproduct get UUID");

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = "";
            while ((line = reader.readLine()) != null) {
                output.append(line + "\n");
            }

            reader.close();

            // skip the header line of the wmic output
            return output.toString().substring(output.indexOf("\n"), output.length()).trim();
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
        } finally {
            // Runs after the return value is built, so clearing the buffer leaves the returned
            // string intact.
            output.delete(0, output.length());
        }
    }

    /**
     * Both empty gives false, and equal values accept the config UUID without a network call. A
     * null wmicUUID throws at equals and ends in false. Otherwise the service's UUID must match
     * wmicUUID whenever that is non-empty, even if configUUID matches: wmic "A", config "B" and
     * service "B" give false.
     */
    public Boolean checkUUID(String wmicUUID, String configUUID, String url, String orderNo) {
        String samRespUUID = "";
        try {
            logger.log(Level.INFO, "wmicUUID : " + wmicUUID);
            logger.log(Level.INFO, "configUUID : " + configUUID);
            if ("".equals(wmicUUID) && "".equals(configUUID)) {
                logger.log(Level.INFO, "Wmic UUID & Config UUID are empty");
                return false;
            }
            if (wmicUUID.equals(configUUID)) {
                SetupConfig.deviceUUID = configUUID;
                return true;
            }
            // With url U and order 123, this requests U/get_uuid_for_orderno.php?order_no=123.
            String urlVar = String.format("%s/get_uuid_for_orderno.php?order_no=%s", url, orderNo);
            try {
                logger.log(Level.INFO, "Sam req URL " + urlVar);
                String samResp = HttpUtils.getSAMHttpResponse(urlVar);
                logger.log(Level.INFO, "Sam resp for UUID : " + samResp);
                JSONObject samJSONObject = new JSONObject(samResp);
                // A response without a uuid key leaves the value empty, which is rejected below;
                // unparseable JSON returns false at once.
                if (samJSONObject.has("uuid")) {
                    samRespUUID = samJSONObject.getString("uuid");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                return false;
            }
            if ("".equals(samRespUUID)) {
                logger.log(Level.INFO, "SAM UUID is empty");
                return false;
            }
            if (!"".equals(wmicUUID)) {
                if (samRespUUID.equals(wmicUUID)) {
                    SetupConfig.deviceUUID = samRespUUID;
                    return true;
                } else {
                    return false;
                }
            } else if (!"".equals(configUUID)) {
                if (samRespUUID.equals(configUUID)) {
                    SetupConfig.deviceUUID = samRespUUID;
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
        return false;
    }

}
