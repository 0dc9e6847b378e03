/*
 * Handles create requests for vendor log records by running a configured insert query with the
 * request's data map and returning the new record's id as the resource id. The insert text, its
 * parameter list and an optional id lookup query all come from the handler's save-query map.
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

public class PaymentVendorLogs extends DefaultAPISave {

	private Map<String, String> saveQueries = new HashMap<String, String>();

    @Override
    protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
        throws DataAccessException, InvalidRequestDataException {

    	saveQueries = getSaveQueries();
    	Connection connection = getConnection();

        // The insert text and its parameter list are looked up by key; the list names which
        // entries of the request data are bound into the query.
        String createVendorLogQuery = saveQueries.get("CREATE_VENDOR_LOGS");
        String logsParamList = saveQueries.get("CREATE_VENDOR_LOGS_PARAM");
        Map<String, Object> data = requestData.getData();

        Long insertedId = 0l;

        insertedId = SalesCommonUtil.executeupdateMap(connection, createVendorLogQuery, logsParamList, data, true);

        // When a GET_INSERTED_ID query is configured, its result replaces the value returned by
        // the insert, so the returned id comes from that lookup instead.
        if(saveQueries.get("GET_INSERTED_ID") != null) {
        	insertedId = new Long(SalesCommonUtil.getId(connection, saveQueries.get("GET_INSERTED_ID")));
        }

        return insertedId.toString();
    }
}
