/*
 * After the base save commits, finds the stations in fcc_stations that have no product_id and
 * creates an item for each through the usp_itemCreation stored procedure. The item id each call
 * returns is paired with its station name, and all pairs are written back in one list update. Once
 * the update succeeds, a scheduler job is started by loading its class by name. Data-access
 * failures are only logged, while SQL failures become an internal processing error for the caller;
 * stopJob unschedules the job's trigger separately.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.raymedi.common.api.SMSJobsInterface;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FccStations Save Handler.
 *
 */

public class FccStationsSave extends DefaultAPISave {
    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger
            .getLogger("FccStationsSave.class");
    /**
     * GET_STATION_DETAILS.
     */
    private static final String GET_STATION_DETAILS = new StringBuilder()
            .append("select station_name as name ")
            .append("from fcc_stations where product_id is null").toString();
    /**
     * UPDATE_PRODUCT_ID.
     */
    private static final String UPDATE_PRODUCT_ID = new StringBuilder()
            .append("update fcc_stations set product_id = :productId ")
            .append("where station_name = :stationName").toString();

    /**
     * JOBNAME.
     */
    private static final String jobName = "FccScheduler_Job";
    /**
     * TRIGGERNAME.
     */
    private static final String triggerName = "FccScheduler_Trigger";

    /**
     * After Commit method.
     *
     *@throws InvalidRequestDataException
     */
    @Override
    protected void afterCommit() throws InvalidRequestDataException {
        // One connection from the base handler serves the station query, every procedure call and
        // the final update.
        Connection connection = getConnection();
        CallableStatement callableStatement = null;
        // Every station is created as an item under this same category name.
        String categoryName = "PETROL STATIONS";
        int productId = 0;
        try {
            // Only stations with a null product_id are selected, so a later run picks up only
            // stations added since the last one.
            List<String> productList = SalesCommonUtil.getDataList(connection,
                    GET_STATION_DETAILS);
            List<Map<String, Object>> productDataList = new ArrayList<Map<String, Object>>();
            for (String productName : productList) {
                Map<String, Object> productDataMap = new HashMap<String, Object>();
                // A new call is prepared for each station name.
                callableStatement = connection
                        .prepareCall("{call  usp_itemCreation(?,?,?)}");
                callableStatement.setString(1, productName);
                callableStatement.setString(2, categoryName);
                // The third parameter is output only and holds the item id, which can be read only
                // after executeUpdate.
                callableStatement.registerOutParameter(3, Types.INTEGER);
                callableStatement.executeUpdate();
                productId = callableStatement.getInt(3);
                // The map keys match the :productId and :stationName placeholder names in
                // UPDATE_PRODUCT_ID.
                productDataMap.put("productId", productId);
                productDataMap.put("stationName", productName);
                productDataList.add(productDataMap);
                LOGGER.log(Level.INFO, "product id ------->  " + productId);
            }
            SalesCommonUtil.executeUpdateList(connection, UPDATE_PRODUCT_ID,
                    productDataList);
            // This runs only if the reads, calls and update above all succeeded.
            startFccJob();
        } catch (DataAccessException dae) {
            // Data access failures are logged and swallowed, so the commit still completes but the
            // job is not started.
            LOGGER.log(Level.SEVERE, "Exception occurend while accesing data :::"
                    + dae);
        } catch (SQLException se) {
            // SQL failures from the procedure calls are wrapped as an internal processing error.
            throw new InvalidRequestDataException(
                    APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, se);
        }
    }

    /**
     * startFccJob.
     */

    public void startFccJob() {
        try {
            // The scheduler class is referenced only by its name and is resolved at runtime.
            String fccClass = "com.rennero.fcc.FccScheduler";
            // If createObject returns null, startJob throws a NullPointerException, which the
            // catch below logs.
            SMSJobsInterface fcc = (SMSJobsInterface) createObject(fccClass);
            fcc.startJob();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while starting the Fuel Transaction Job: " + e);
        }
    }

    /**
     * This intializes object.
     *
     * @param clsName
     *            Class Name
     * @return Object
     */
    public static Object createObject(final String clsName) {
        Object obj = null;
        try {
            LOGGER.log(Level.INFO, "clsName  ==== " + clsName);
            // Class.forName followed by newInstance needs the class to have an accessible
            // no-argument constructor.
            Class cls = Class.forName(clsName);
            obj = cls.newInstance();
        } catch (Exception e) {
            // Any loading or instantiation failure is logged at INFO level and null is returned.
            LOGGER.log(Level.INFO, "Exception while processing my", e);
        }
        return obj;
    }

    /**
     * stops the Job.
     */
    public void stopJob() {
        // Unschedules the trigger named FccScheduler_Trigger in the "DEFAULT" group.
        CommonSchedulerUtil.unScheduleTrigger(triggerName,
                "DEFAULT");
    }
}
