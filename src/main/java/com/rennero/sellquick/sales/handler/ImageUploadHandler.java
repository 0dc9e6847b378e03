/*
 * After the base save commits, sets up the file upload factory from s3-config.yml inside the web
 * application's WEB-INF directory and gives it the shop's customer id. The customer id is read
 * once from med_shop_mast and kept in a static field that all instances and requests share. Any
 * failure, including the customer id lookup, is reported as an internal processing error.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.smart.api.file.FileUploadFactory;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.util.APIErrorCodes;
import com.rennero.smart.api.util.APIUtils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Upload save Handler.
 *
 */

public class ImageUploadHandler extends DefaultAPISave {

    /**
     * Default Logger.
     */
    private static final Logger LOGGER = Logger.getLogger("Sale.class");

    /**
     * WEB_INF.
     */
    private static final String WEB_INF = "WEB-INF";

    /**
     * UPLOAD_CONFIG_FILE.
     */
    private static final String UPLOAD_CONFIG_FILE = "s3-config.yml";

    /**
     * CustomerId.
     */
    private static String customerId = "";

    /**
     * After commited.
     *
     * @throws InvalidRequestDataException
     */
    @Override
    protected void afterCommit() throws InvalidRequestDataException {
        // SetupConfig.webDir is concatenated without a separator, so it must already end with one
        // for this path to point inside it.
        String configDirectory = SetupConfig.webDir + WEB_INF + File.separator;
        String uploadConfig = configDirectory + UPLOAD_CONFIG_FILE;
        try {
            FileUploadFactory.initialize(uploadConfig);
            // The first successful call also runs the database query for the customer id.
            FileUploadFactory.setCustomerId(getCustomerId());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while initializing FileUploadFactory", e);
            throw new InvalidRequestDataException(
                    APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, e);
        }
    }

    /**
     * Get the customerId.
     *
     * @return customerId.
     *
     * @throws InterruptedException if the customer id cannot be read
     */

    private String getCustomerId() throws InterruptedException {
        try {
            // An empty string means the id has not been loaded yet; after one success, later calls
            // skip the query.
            if (customerId.isEmpty()) {
                // Takes the MSM_CUSTOMERID value from the query result; a missing or null value
                // throws on toString and is caught below.
                customerId = APIUtils.getResultSetDataMap(
                        DatabaseUtil.getResultSet("select MSM_CUSTOMERID from med_shop_mast", 2))
                        .get("MSM_CUSTOMERID").toString();
            }
        } catch (Exception se) {
            LOGGER.log(Level.SEVERE, "Exception while getting customer Id", se);
            // Every lookup failure is surfaced as InterruptedException, which afterCommit catches
            // and wraps.
            throw new InterruptedException();
        }
        return customerId;
    }
}
