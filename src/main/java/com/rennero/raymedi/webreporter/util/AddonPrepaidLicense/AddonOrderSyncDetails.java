/*
 * A Quartz job that first checks whether the prepaid add-on licence is active. Only when it is
 * does the job sync the orders through AddonOrderCountDao and log the status that call returns.
 * Every failure is logged, so no exception reaches Quartz.
 */
package com.rennero.raymedi.webreporter.util.AddonPrepaidLicense;

import com.rennero.raymedi.webreporter.webservice.dao.AddonOrderCountDao;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The web-order job that syncs the prepaid add-on orders bought at SAM, when the prepaid licence is held.
 */
public class AddonOrderSyncDetails implements Job {

    private static final Logger LOGGER = Logger.getLogger("AddonOrderSyncDetails.class");

    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            // This check can ask SAM again when the licence is not yet known, so even a run that
            // stops here may make a web request.
            if (!PrepaidLicUtil.isOrderDtlSyncAllowed()) {
                LOGGER.log(Level.INFO, "Prepaid add-on licence not held: no order sync");
                return;
            }
            LOGGER.log(Level.INFO, "Prepaid add-on order sync: " + AddonOrderCountDao.insertOrderDtls().getOrderStatus());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while syncing the prepaid add-on orders", e);
        }
    }
}
