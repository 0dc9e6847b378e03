/*
 * Handles a save request by running a configured update of a customer's location. When the saved
 * queries contain CUSTOMER_LOCATION, it passes that SQL, the CUSTOMER_LOCATION_PARAM text and the
 * request's data map to SalesCommonUtil.executeupdateMap on the handler's connection, then returns
 * the request id as a string.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * To update the customer location details 
 */
public class CustomerLocation extends DefaultAPISave {

    private static final Logger LOGGER = Logger.getLogger("CustomerLocation.class");
    private Map<String, String> saveQueries = new HashMap<>();
    
    @Override
    protected String update(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
            throws DataAccessException, InvalidRequestDataException {    
        saveQueries = getSaveQueries();
        // When no CUSTOMER_LOCATION query is configured, nothing is executed, but the id is still
        // returned.
        if (saveQueries.get("CUSTOMER_LOCATION") != null) {            
            SalesCommonUtil.executeupdateMap(getConnection(), saveQueries.get("CUSTOMER_LOCATION"), saveQueries.get("CUSTOMER_LOCATION_PARAM"), requestData.getData());
        }
         // requestData.getId() must not be null, because toString is called on it.
         return requestData.getId().toString();
    }

}
