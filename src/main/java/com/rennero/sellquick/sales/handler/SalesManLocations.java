/*
 * Records locations for a sales rep: SELECT_REPID_LOCATION runs with the request data,
 * INSERT_REP_LOCATION_HDR runs only when its repCount is 0, and then INSERT_REP_LOCATION_DTL runs
 * for the entries of the userLocations list. The user id is returned as the created key.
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
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SalesManLocations extends DefaultAPISave {
    private final static Logger LOGGER = Logger.getLogger("SalesManLocations.class");
    private static Map<String, String> saveQueries = new HashMap<>();

    String SALESMANCODE = "userId";


    @Override
    protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData) throws DataAccessException, InvalidRequestDataException {
        Map<String, Object> data = requestData.getData();

        Connection connection = getConnection();

        saveQueries = getSaveQueries();

        SALESMANCODE = data.get("userId").toString();

        Map<String, Object>  repCode = SalesCommonUtil.getResultSetDataMap(getConnection(), saveQueries.get("SELECT_REPID_LOCATION"), data);

        // repCount is compared as text, so it must be present in the returned map; any value other
        // than 0 skips the header insert.
        if(repCode.get("repCount").toString().equals("0")) {

            SalesCommonUtil.executeupdateMap(connection, saveQueries.get("INSERT_REP_LOCATION_HDR"), saveQueries.get("INSERT_REP_LOCATION_HDR_PARAM"), data);
        }

        // Detail rows are inserted on every call, whether or not the header was just inserted,
        // using the parameter list named by INSERT_REP_LOCATION_DTL_PARAM.
        SalesCommonUtil.executeUpdateList(connection, saveQueries.get("INSERT_REP_LOCATION_DTL"), saveQueries.get("INSERT_REP_LOCATION_DTL_PARAM"), (List) data.get("userLocations"));

        return SALESMANCODE;
    }

}
