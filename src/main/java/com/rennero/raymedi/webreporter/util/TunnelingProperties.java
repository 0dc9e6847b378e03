/*
 * Writes a gft_gateway.ini settings file with a single [CONFIG] section. It goes into a
 * gft_gateway folder two directories above the working directory. The order number, customer id
 * and local port come from database queries, and the peer-group site comes from a project
 * property. The product comes from the connection config. main switches SetupConfig to standalone
 * connection before any query, creates the folder if needed, writes each key with CRLF line
 * endings, and ends the JVM with status 1 on any exception or 0 on success.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;
import java.io.FileWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This class used to create the gft_gateway.ini properties file
 *
 */
public class TunnelingProperties {
    
    private static final Logger LOGGER = Logger.getLogger("TunnelingProperties.class");
    /**
     * Read once when the class loads; it is shared by getDbPrefix and the PRODUCT line.
     */
    private static final String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");

    public static String getDbPrefix() {
        LOGGER.info("Getting the dbprefix");
        String dbPrefix = "";
        // Only "DE", in any letter case, gets a prefix, so "de" turns med_shop_mast into
        // RAYMEDI..med_shop_mast. Any other value, including null, leaves table names bare.
        if ("DE".equalsIgnoreCase(baseProduct)) {
            dbPrefix = "RAYMEDI..";
        }
        return dbPrefix;
    }

    public static void main(String args[]) {

        TunnelingProperties tunnelingProperties = new TunnelingProperties();
        try {
            // This is set before any DatabaseUtil call below is made.
            SetupConfig.connection_standalone = true;

            File folderPath = new File("gft_gateway");
            File tunnelingPath = new File("../../" + folderPath);
            if (!tunnelingPath.exists()) {
                // mkdir creates only the final gft_gateway folder, so the folder two levels up
                // must already exist.
                tunnelingPath.mkdir();
            }

            File file = new File("../../" + folderPath + "/gft_gateway.ini");

            LOGGER.info("Created the new file");
            // The writer replaces any existing file, and try-with-resources closes it even when a
            // query below throws.
            try (FileWriter filewriter = new FileWriter(file.getAbsoluteFile())) {
                filewriter.write("[CONFIG]" + "\r\n");
                LOGGER.info("Getting the pos order no");
                // The order number is the licence number with "-WR" appended, so licence ABC123
                // gives ORDERNO=ABC123-WR.
                String orderNo = String
                        .format("%s-WR", DatabaseUtil.getString("select MSM_RAD_LIC_NO as orderNo from " + getDbPrefix() + "med_shop_mast"));
                filewriter.write("ORDERNO=" + orderNo + "\r\n");
                LOGGER.info("Getting the customer id");
                filewriter.write("CUSTOMERID=" + DatabaseUtil.getString("select MSM_CUSTOMERID as customerId from " + getDbPrefix() + "med_shop_mast") + "\r\n");
                LOGGER.info("Getting the base product");
                filewriter.write("PRODUCT=" + baseProduct + "\r\n");
                LOGGER.info("Getting the server path");
                String port = "http://localhost:";
                LOGGER.info("Getting the port value");
                port += DatabaseUtil
                        .getString("select prop_value as portValue from " + getDbPrefix() + "project_properties where prop_name = 'WR_PEER_GROUP_PORT'");
                filewriter.write("SERVERPATH=" + port + "\r\n");
                String peergroup = "http://" + DatabaseUtil.getProjectProperty("PEER_GROUP_SITE");
                filewriter.write("PEERGROUPSERVERPATH=" + peergroup + "\r\n");
            }
            LOGGER.info("Completed the file writing");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception in main function of Tunneling properties ", e);
            // Any failure, whether in file access or a query, ends the process with status 1 after
            // logging the exception.
            System.exit(1);
        }
        System.exit(0);
    }
}
