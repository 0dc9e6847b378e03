/*
 * Updates category records through the base save handler, first removing any syncTS entry from the
 * request data.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;

import java.util.Map;

public class Category extends DefaultAPISave {

	private static final String SYNC_TS = "syncTS";
	@Override
	protected String update(final ResourceDataAccessor resourceDataAccessor,
			final RequestData requestData) throws DataAccessException,
			InvalidRequestDataException {

		final Map<String, Object> data = requestData.getData();
		// syncTS from the request is not used in the update operation
		if(data.containsKey(SYNC_TS)){
			data.remove(SYNC_TS);
		}

		return super.update(resourceDataAccessor, requestData);
	}
}
