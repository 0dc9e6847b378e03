/*
 * The base class of the request handlers holds the request and one database connection for one
 * request, maps exceptions to error replies, and releases the connection. A subclass must call
 * init first and stop when it returns false, because the resource, time zone and user getters read
 * the request that init stores. It should call destroy when done, so uncommitted work is rolled
 * back.
 */
package com.rennero.smart.api.handler;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.util.APIDefaults;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

/**
 * What the read and the save handlers share. The dispatcher makes one handler per request and calls
 * processRequest; init opens the request's connection and destroy closes it.
 */
public abstract class APIHandler {

    private static final Logger LOGGER = Logger.getLogger("APIHandler.class");

    private APIRequest apiRequest;
    /**
     * This handler owns the connection for one request: init opens it, and destroy closes and
     * clears it.
     */
    private Connection connection;

    public abstract void processRequest(APIRequest apiRequest, APIResponse apiResponse);

    /**
     * Opens the connection: that of the data source the dataContext parameter names, else the default one.
     *
     * @return false when the error reply was sent
     */
    protected boolean init(APIRequest apiRequest, APIResponse apiResponse) {
        this.apiRequest = apiRequest;
        try {
            String dataContext = apiRequest.getParameter("dataContext");
            // An absent or empty dataContext uses the default connection; a failure of either
            // lookup sends 500 and returns false.
            connection = dataContext == null || dataContext.isEmpty() ? ConnectionUtil.getConnection()
                    : ConnectionUtil.getConnection(dataContext);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to connect to the database", e);
            apiResponse.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
            return false;
        }
    }

    protected Connection getConnection() {
        return connection;
    }

    protected Resource getFilteredResource() {
        return apiRequest.getResource();
    }

    protected Map<String, String> getSaveQueries() {
        return getFilteredResource().getSaveQueries();
    }

    protected String getTimeZoneId() {
        return apiRequest.getTenantTimeZoneId();
    }

    protected boolean isUtcEnabled() {
        return APIDefaults.isUtcEnabled();
    }

    /** The user the request is made for (parameter userId). */
    protected Object getUserId() {
        // Read straight from the request parameters, so it is null when the parameter is absent.
        return apiRequest.getParameter("userId");
    }

    protected void audit(APIRequest request) {
        LOGGER.log(Level.INFO, "API " + request.getMethod() + " " + request.getPathInfo() + " done");
    }

    /**
     * Sends the error reply of an exception met while processing the request.
     */
    protected void sendError(APIResponse apiResponse, Exception e) {
        LOGGER.log(Level.SEVERE, "Error while processing " + apiRequest.getMethod() + " " + apiRequest.getPathInfo(), e);
        // Order matters: InvalidRequestDataException and a DataAccessException with a specific
        // code give 400 with that detail, a DataAccessException with GENERIC_DATABASE_ERROR falls
        // to 500, and a ModelDefinitionException is reported as a 400 bad field list on fields.
        if (e instanceof InvalidRequestDataException) {
            apiResponse.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST,
                    ((InvalidRequestDataException) e).toJSONString());
        } else if (e instanceof DataAccessException
                && ((DataAccessException) e).getError() != APIErrorCodes.Errors.GENERIC_DATABASE_ERROR) {
            apiResponse.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, ((DataAccessException) e).getError());
        } else if (e instanceof ModelDefinitionException) {
            apiResponse.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST,
                    new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_FIELD_LIST, "fields", e.getMessage())
                            .toJSONString());
        } else {
            apiResponse.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
        }
    }

    /**
     * Rolls back what was not committed and closes the connection.
     */
    protected void destroy() {
        if (connection != null) {
            try {
                // Rollback runs only outside auto-commit, where JDBC would otherwise raise an
                // error; committed work is not affected.
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
                connection.close();
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Unable to close the connection", e);
            }
            // Cleared even when closing failed, so a second destroy does nothing.
            connection = null;
        }
    }
}
