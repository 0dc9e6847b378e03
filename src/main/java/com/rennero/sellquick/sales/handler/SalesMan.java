/*
 * Handles an update for a sales rep: it reads userId, version and syncTime from the request data,
 * runs the UPDATE_REP_SYNCTIME statement with the parameter list named by
 * UPDATE_REP_SYNCTIME_HDR_PARAM on the handler's connection, and returns the user id as the
 * updated key.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class SalesMan extends DefaultAPISave {
    private final static Logger LOGGER = Logger.getLogger("SalesMan.class");
    private static Map<String, String> saveQueries = new HashMap<>();

    String SALESMANCODE = "userId";
    String VERSION = "version";
    String SYNCTIME = "syncTime";

    @Override
    protected String update(ResourceDataAccessor resourceDataAccessor, RequestData requestData) throws DataAccessException, InvalidRequestDataException {
        Map<String, Object> data = requestData.getData();

        Connection connection = getConnection();

        saveQueries = getSaveQueries();

        // toString() on each value means the request data must contain userId, version and
        // syncTime; these fields are overwritten on every call.
        SALESMANCODE = data.get("userId").toString();
        VERSION = data.get("version").toString();
        SYNCTIME = data.get("syncTime").toString();

        SalesCommonUtil.executeupdateMap(connection, saveQueries.get("UPDATE_REP_SYNCTIME"), saveQueries.get("UPDATE_REP_SYNCTIME_HDR_PARAM"), data);

        return SALESMANCODE;
    }

}
