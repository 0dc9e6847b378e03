package com.rennero.smart.api.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIRequestData;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * The save handler: POST creates, PUT /&lt;id&gt; updates, in one transaction. init and beforeValidate run once;
 * then per record beforeCreate, create, afterCreate (a bulk create first runs beforeBulkCreate) or
 * beforeUpdate, update; then the commit and afterCommit, whose writes are committed in turn. The reply is 201
 * (create) or 200 (update) with the id(s); on a failure everything is rolled back and the error JSON is sent.
 */
public class DefaultAPISave extends APIHandler {

    private APIRequestData requestData;
    private RequestData.MODES mode;

    @Override
    public void processRequest(APIRequest apiRequest, APIResponse apiResponse) {
        try {
            if (!init(apiRequest, apiResponse)) {
                return;
            }
            // Ids are collected in the order of the records.
            List<String> ids = new ArrayList<>(requestData.size());
            ResourceDataAccessor rda = new ResourceDataAccessor(getFilteredResource(), getConnection());
            try {
                if (mode == RequestData.MODES.CREATE) {
                    if (apiRequest.isBulkOperation()) {
                        beforeBulkCreate(requestData);
                    }
                    for (RequestData record : requestData) {
                        beforeCreate(record);
                        String id = create(rda, record);
                        afterCreate(record, id);
                        ids.add(id);
                    }
                } else {
                    for (RequestData record : requestData) {
                        beforeUpdate(record);
                        ids.add(update(rda, record));
                    }
                }
            } finally {
                // The accessors are closed before the commit.
                rda.close();
            }
            // The first commit makes the records durable before afterCommit runs; the second
            // commits afterCommit's own writes. If afterCommit fails, only its uncommitted writes
            // are rolled back by destroy.
            getConnection().commit();
            afterCommit();
            getConnection().commit();
            audit(apiRequest);
            apiResponse.setStatus(mode == RequestData.MODES.CREATE ? HttpServletResponse.SC_CREATED
                    : HttpServletResponse.SC_OK);
            if (apiRequest.isBulkOperation()) {
                apiResponse.sendSuccessResponse(ids.toArray(new String[ids.size()]));
            } else {
                // A request that is not bulk is answered with the first id only.
                apiResponse.sendSuccessResponse(ids.get(0));
            }
        } catch (DataAccessException | InvalidRequestDataException | SQLException | IOException e) {
            sendError(apiResponse, e);
        } finally {
            destroy();
        }
    }

    /**
     * Makes the request data of the body (the id of the URL for an update), opens the connection without
     * auto-commit and runs beforeValidate.
     *
     * @return false when the error reply was sent
     */
    @Override
    @SuppressWarnings("unchecked")
    protected boolean init(APIRequest apiRequest, APIResponse apiResponse) {
        // Any method other than PUT is treated as a create.
        mode = "PUT".equalsIgnoreCase(apiRequest.getMethod()) ? RequestData.MODES.UPDATE : RequestData.MODES.CREATE;
        // A numeric id becomes an Integer ("42" gives 42); any other id, or one too large for an
        // int, stays a string.
        Object id = mode == RequestData.MODES.UPDATE ? toId(apiRequest.getId()) : null;
        Object rawData = apiRequest.getRawData();
        requestData = new APIRequestData();
        // A single object is wrapped as a one-record list. A non-map element, or a missing body,
        // is rejected with INVALID_JSON before any connection is opened.
        for (Object record : rawData instanceof List ? (List<Object>) rawData : Collections.singletonList(rawData)) {
            if (!(record instanceof Map)) {
                apiResponse.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, APIErrorCodes.Errors.INVALID_JSON);
                return false;
            }
            requestData.add(new RequestData(apiRequest.getResource(), (Map<String, Object>) record, id));
        }
        if (!super.init(apiRequest, apiResponse)) {
            return false;
        }
        try {
            // All records are saved in one transaction; on any failure destroy rolls back all of
            // it.
            getConnection().setAutoCommit(false);
            beforeValidate();
            return true;
        } catch (InvalidRequestDataException | SQLException e) {
            sendError(apiResponse, e);
            return false;
        }
    }

    private static Object toId(String id) {
        try {
            return Integer.valueOf(id);
        } catch (NumberFormatException e) {
            return id;
        }
    }

    protected void beforeValidate() throws InvalidRequestDataException {
    }

    protected void beforeBulkCreate(APIRequestData apiRequestData)
            throws DataAccessException, InvalidRequestDataException {
    }

    protected void beforeCreate(RequestData requestData) throws DataAccessException, InvalidRequestDataException {
    }

    /**
     * Inserts the record as the model maps it and returns its id.
     */
    protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
            throws DataAccessException, InvalidRequestDataException {
        return resourceDataAccessor.create(requestData);
    }

    protected void afterCreate(RequestData requestData, String resourceId)
            throws DataAccessException, InvalidRequestDataException {
    }

    protected void beforeUpdate(RequestData requestData) throws DataAccessException, InvalidRequestDataException {
    }

    /**
     * Updates the record of the URL's id as the model maps it and returns the id.
     */
    protected String update(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
            throws DataAccessException, InvalidRequestDataException {
        return resourceDataAccessor.update(requestData);
    }

    protected void afterCommit() throws InvalidRequestDataException {
    }

    protected APIRequestData getRequestData() {
        return requestData;
    }

    protected RequestData.MODES getMode() {
        return mode;
    }
}
