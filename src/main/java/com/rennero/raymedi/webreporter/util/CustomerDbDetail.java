/*
 * Reads the database product name, version and catalog name from the JDBC metadata, adds the
 * customer id and the configured database type, and posts them as one JSON object to SAM's
 * customer_db_details.php page through PostToSam.post when Quartz runs the job.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.webreporter.util.AddonPrepaidLicense.PrepaidLicUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The daily job that posts the customer's database details (product, version, name) to SAM.
 */
public class CustomerDbDetail implements Job {

    private static final Logger LOGGER = Logger.getLogger("CustomerDbDetail.class");

    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            Connection con = ConnectionUtil.getConnection();
            JSONObject data = new JSONObject();
            try {
                DatabaseMetaData meta = con.getMetaData();
                data.put("customer_id", PrepaidLicUtil.getCustomerId());
                data.put("db_type", ConnectionUtil.getDatabaseTypeName());
                data.put("db_product", meta.getDatabaseProductName());
                data.put("db_version", meta.getDatabaseProductVersion());
                data.put("db_name", con.getCatalog());
            } finally {
                con.close();
            }
            // A false return (SAM_URL unset or a refused post) is not checked here; PostToSam.post
            // logs the answer itself.
            PostToSam.post("customer_db_details.php", data);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while posting the customer db details to SAM", e);
        }
    }
}
