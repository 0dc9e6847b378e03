/*
 * Guards a read endpoint with a per-request token check. processRequest stores the X-Auth-Token
 * header, and processRead resolves it to an ecommerce user, then either delegates to the default
 * read or responds 403.
 */
package com.rennero.ecommerce.handler;

import com.rennero.ecommerce.util.EcommerceUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class SalesDetailsRead extends DefaultAPIRead {
	/**
	 * Holds the token of the current request, and is written before the superclass handles the
	 * request.
	 */
	private String apiKey;
	
	@Override
	public void processRequest(APIRequest apiRequest, APIResponse response) {
		apiKey = apiRequest.getHeader("X-Auth-Token");
		super.processRequest(apiRequest, response);
	}
	
	@Override
	protected void processRead(APIRequest request, APIResponse response)
			throws IOException, SQLException, DataAccessException,
			ModelDefinitionException {
		// resolve the ecommerce user for the api key; reject the request if none matches
		String userId = null;
		Connection connection = getConnection();
		// A SQLException here propagates out of processRead instead of producing a 403.
		userId = EcommerceUtil.getEcommerceUser(apiKey, connection);
		
		if (userId == null) {
			ServletResponse servletResponse = response.getResponse();
			// For a non-HTTP response no error is sent and no read is performed, so the reply
			// stays empty.
			if (servletResponse instanceof HttpServletResponse) {
				HttpServletResponse hres = (HttpServletResponse) servletResponse;
				hres.sendError(HttpServletResponse.SC_FORBIDDEN);
			}
		} else {
			super.processRead(request, response);
		}
	}
}
