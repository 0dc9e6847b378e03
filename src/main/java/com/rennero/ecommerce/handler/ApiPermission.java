/*
 * Create handler that, before a record is created, stores the request's apiPermission entry as a
 * list of maps in an instance field; the after-create step does nothing.
 */
package com.rennero.ecommerce.handler;

import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ApiPermission extends DefaultAPISave{
	private final String API_PERMISSION="apiPermission";
	 private static final Logger LOGGER =  Logger.getLogger("ApiPermission.class");
	 private List<Map<String, Object>> api =null;
	  private static final String MODE = "mode";
	  private String mode = "new";
	    @Override
	    protected void beforeCreate(RequestData requestData) throws DataAccessException, InvalidRequestDataException {
	      Map<String, Object> rawData = requestData.getData();
	     // The cast only checks that the value is a List: anything else under apiPermission throws
	     // ClassCastException here, and an absent entry leaves the field null.
	     api = (List<Map<String, Object>>)rawData.get(API_PERMISSION);
	    }
	    @Override
	    protected void afterCreate(RequestData requestData, String resourceId ) throws DataAccessException, InvalidRequestDataException {
   }

	  
}
