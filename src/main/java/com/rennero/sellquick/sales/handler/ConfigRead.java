/*
 * Serves config reads. It optionally marks the response cacheable, then streams the filtered
 * resource through a ConfigDataAccessor that may restrict rows to the userid request parameter.
 * The serializer and the accessor are both closed in a finally block, whether or not the read
 * succeeds.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.serializer.SerializerInterface;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigRead extends DefaultAPIRead {

	private static final Logger LOGGER = Logger.getLogger("PaymentRead.class");
	private static final String CACHE = "cache";
	private static final String ENABLE = "enable";
	private static final String EXPIRES = "Expires";
	// 2 weeks
	private static final long DEFAULT_EXPIRE_TIME = 1000L * 60 * 60 * 24 * 14;

	@Override
	protected void processRead(APIRequest request, APIResponse response)
			throws IOException, SQLException, DataAccessException, ModelDefinitionException {

		SerializerInterface serializer = response.getSerializer();
		String creditValue = String.valueOf(request.getParameter("creditSale"));
		boolean isCreditSale = creditValue.equals("true");
		String userId = request.getParameter("userid");

		if (serializer == null) {
			LOGGER.log(Level.SEVERE, "Null serializer found for request" + request.getPathInfo());
			throw new DataAccessException("Null serializer found");
		}
		// Only cache=enable, in any letter case, adds an Expires header, set to now plus
		// 1,209,600,000 ms, which is 14 days.
		if (ENABLE.equalsIgnoreCase(request.getParameter(CACHE))) {
			response.setHeader(EXPIRES, null);
			response.setDateHeader(EXPIRES, System.currentTimeMillis() + DEFAULT_EXPIRE_TIME);
		}

		response.setStatus(200);
		// A missing userid parameter passes null, which leaves the rows unfiltered by user.
		final ConfigDataAccessor srda = new ConfigDataAccessor(getFilteredResource(), getConnection(), userId);
		try {

			srda.read(serializer, getSearchCriteriaList(), request.getFields(), request.getOrderBy(), request.getPage(),
					request.getLimit(), request.isSearchById(), request.getAlias(), getTimeZoneId(), response);
		} finally {
			serializer.close();
			// Closing the accessor closes each data accessor it cached during the read.
			srda.close();
		}
	}

}
