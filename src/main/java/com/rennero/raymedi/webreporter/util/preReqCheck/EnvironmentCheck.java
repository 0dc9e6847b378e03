/*
 * Classifies the running installation as dev, preprod or prod from server names in a properties
 * file, and for the first two overwrites a fixed set of rows in the project_properties table. The
 * main method ties the steps together. checkIsDevMode reads the file and picks the mode, one of
 * the two map builders supplies name/value pairs, and updateDevConfiguration writes them through a
 * connection from ConnectionUtil. The process exit status reports the outcome: 0 after an update,
 * 11 for prod with nothing changed, and 1 to 5 by exception type.
 */
package com.rennero.raymedi.webreporter.util.preReqCheck;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Check the Environment Dev/PreProd/Prod
 */
public class EnvironmentCheck {

    private static final Logger LOGGER = Logger.getLogger("EnvironmentCheck.class");

    /**
     * Loads ../../../localdata.ini, resolved against the working directory, as Java properties. A
     * missing key becomes an empty string, which matches no test and so falls through to prod.
     * Values are lower-cased before the substring checks, so a GFTSERVER of "APP-LABTEST-01" gives
     * "dev". The dev tests run first, so a name containing both labtest and preprod still yields
     * dev.
     */
    public static String checkIsDevMode() throws Exception {

        Properties myProp = new Properties();
        InputStream input = new FileInputStream("../../../localdata.ini");
        myProp.load(input);
        String gftprov_serverpath = (myProp.getProperty("GFTPROV_SERVERPATH") == null) ? "" : myProp.getProperty("GFTPROV_SERVERPATH").toLowerCase();
        String gftstoreserver = (myProp.getProperty("GFTSTORESERVER") == null) ? "" : myProp.getProperty("GFTSTORESERVER").toLowerCase();
        String gftserver = (myProp.getProperty("GFTSERVER") == null) ? "" : myProp.getProperty("GFTSERVER").toLowerCase();
        if (gftprov_serverpath.contains("labtest") || gftprov_serverpath.contains("samtest") || gftstoreserver.contains("storetest") || gftserver.contains("labtest") || gftserver.contains("samtest")) {
            return "dev";
        } else if (gftserver.contains("preprod")) {
            return "preprod";
        } else {
            return "prod";
        }
    }

    /**
     * Runs one parameterised UPDATE per map entry, matching prop_name to the key and setting
     * prop_value to the value. A name with no existing row changes nothing and is not inserted.
     * Entries are applied in HashMap iteration order, and the first SQLException ends the loop and
     * reaches the caller after the finally blocks run.
     */
    public static void updateDevConfiguration(Map<String, String> devProps) throws Exception {
        Connection con = null;
        try {
            PreparedStatement ps = null;
            try {
                con = ConnectionUtil.getConnection();
                for (Map.Entry<String, String> props : devProps.entrySet()) {
                    LOGGER.info("Key:::::::::" + props.getKey());
                    LOGGER.info("val:::::::::" + props.getValue());

                    String Query = "update project_properties set prop_value=? where prop_name=?";
                    ps = con.prepareStatement(Query);
                    ps.setString(1, props.getValue());
                    ps.setString(2, props.getKey());
                    ps.executeUpdate();

                }
            } finally {
                // ps is still null here if getConnection threw or the map was empty.
                if (Collections.singletonList(ps).get(0) != null) {
                    ps.close();
                }
            }
        } finally {
            // con stays null when getConnection itself fails, so the close is guarded.
            if (Collections.singletonList(con).get(0) != null) {
                con.close();
            }
        }

    }

    /**
     * Keys must already exist as prop_name rows for updateDevConfiguration to change anything.
     */
    public static Map<String, String> getdevProperties() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("SAM_URL", "http://sam-dev.example");
        map.put("PEER_GROUP_SITE", "mysqldb:7373");
        map.put("TRUEALERT_BASE_URL", "https://alerts.example/");
        map.put("TRUEALERTS_URL", "https://alerts.example/Alert");
        map.put("ECOMMERCE_SAM_URL", "http://sam-dev.example/license_module/addonActivation.php?req=plugin");
        map.put("GOSECURE_URL", " http://stats-qa.example");
        return map;
    }

    /**
     * Same keys and values as the dev map except GOSECURE_URL.
     */
    public static Map<String, String> getPreProdProperties() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("SAM_URL", "http://sam-dev.example");
        map.put("PEER_GROUP_SITE", "mysqldb:7373");
        map.put("TRUEALERT_BASE_URL", "https://alerts.example/");
        map.put("TRUEALERTS_URL", "https://alerts.example/Alert");
        map.put("ECOMMERCE_SAM_URL", "http://sam-dev.example/license_module/addonActivation.php?req=plugin");
        map.put("GOSECURE_URL", " http://stats.example");
        return map;
    }

    public static void main(String[] args) {

        // Set before the mode check and any connection request, so whatever reads this static flag
        // during the run sees true.
        SetupConfig.connection_standalone = true;

        // The exception type picks the exit code. FileNotFoundException is caught before its
        // parent IOException, so a missing ini file gives 1 rather than 3. A failed update gives
        // 4.
        try {
            String modeName = checkIsDevMode();
            if (modeName.equalsIgnoreCase("dev")) {
                Map<String, String> devProps = getdevProperties();
                updateDevConfiguration(devProps);
                System.exit(0);
            } else if (modeName.equalsIgnoreCase("preprod")) {
                Map<String, String> preProdProps = getPreProdProperties();
                updateDevConfiguration(preProdProps);
                System.exit(0);
            } else {
                // Prod, or any other mode string, leaves the database untouched.
                System.exit(11);
            }
        } catch (FileNotFoundException e) {
            LOGGER.log(Level.SEVERE, "FileNotFoundException ::::", e);
            System.exit(1);
        } catch (NullPointerException e) {
            LOGGER.log(Level.SEVERE, "NullPointerException ::::", e);
            System.exit(2);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "IOException ::::", e);
            System.exit(3);
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "SQLException ::::", e);
            System.exit(4);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception ::::", e);
            System.exit(5);
        }

    }
}
