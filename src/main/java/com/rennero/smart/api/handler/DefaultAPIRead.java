/*
 * Serves a read request in three stages. init validates the requested fields, turns q into search
 * terms and, for a request by id, adds an equality term on the root's id attribute. beforeRead is
 * an empty hook for subclasses, and processRead streams the matching rows through the response's
 * serializer. The search list is per-instance state: init fills it, and subclasses can change it
 * through getSearchCriteriaList before the read. A checked failure from the hook or the read
 * becomes an error reply, and destroy runs in every case, even after an early return.
 */
package com.rennero.smart.api.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.core.APISearchHelper;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.util.APIDefaults;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * The read handler (GET): processRequest checks the fields and turns q (and the id of the URL) into the
 * search list, then runs beforeRead and processRead. The default processRead reads the resource as its
 * model maps it.
 */
public class DefaultAPIRead extends APIHandler {

    /**
     * Set anew by each init; null until init has run.
     */
    private List<Search> searchCriteriaList;

    @Override
    public void processRequest(APIRequest apiRequest, APIResponse apiResponse) {
        try {
            // A false init has already sent its own 400 reply, so nothing more is written here;
            // the finally still calls destroy.
            if (!init(apiRequest, apiResponse)) {
                return;
            }
            beforeRead();
            processRead(apiRequest, apiResponse);
        } catch (InvalidRequestDataException | DataAccessException | ModelDefinitionException | SQLException
                | IOException e) {
            sendError(apiResponse, e);
        } finally {
            destroy();
        }
    }

    @Override
    protected boolean init(APIRequest apiRequest, APIResponse apiResponse) {
        Resource resource = apiRequest.getResource();
        Segment root = resource.getRootSegment();
        try {
            // Called only for its check: an unknown field throws ModelDefinitionException, which
            // is answered below as INVALID_FIELD_LIST on the object fields. The returned names are
            // not kept.
            root.getAttributeNamesToShow(apiRequest.getFields());
            searchCriteriaList = APISearchHelper.getSearchCriteriaList(apiRequest.getQuery(), resource,
                    APIDefaults.isUtcEnabled());
        } catch (ModelDefinitionException e) {
            apiResponse.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, new InvalidRequestDataException(
                    APIErrorCodes.Errors.INVALID_FIELD_LIST, "fields", e.getMessage()).toJSONString());
            return false;
        } catch (IllegalArgumentException e) {
            apiResponse.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, new InvalidRequestDataException(
                    APIErrorCodes.Errors.INVALID_REQUEST_DATA, "q", e.getMessage()).toJSONString());
            return false;
        }
        Attribute idAttribute = root.getAttributeByName(root.getIdAttributeName());
        // The id term is joined with AND, so a request by id still keeps every filter from q. Its
        // table is taken from the root segment when the query is built. When the root has no id
        // attribute, the URL id adds no term.
        if (apiRequest.isSearchById() && idAttribute != null) {
            searchCriteriaList.add(new Search(root, idAttribute, "=", apiRequest.getId(), "AND"));
        }
        // Reached only after fields and q have passed their checks.
        return super.init(apiRequest, apiResponse);
    }

    protected void beforeRead() throws DataAccessException, InvalidRequestDataException {
    }

    protected void processRead(APIRequest request, APIResponse response)
            throws IOException, SQLException, DataAccessException, ModelDefinitionException {
        response.setStatus(HttpServletResponse.SC_OK);
        ResourceDataAccessor rda = new ResourceDataAccessor(getFilteredResource(), getConnection());
        try {
            rda.read(response.getSerializer(), getSearchCriteriaList(), request.getFields(), request.getOrderBy(),
                    request.getPage(), request.getLimit(), request.isSearchById(), request.getAlias(),
                    getTimeZoneId(), response);
        } finally {
            // Closed even when read throws, before the exception reaches processRequest and
            // becomes the error reply.
            rda.close();
        }
    }

    /**
     * The searches of the request; a handler may add to them or remove from them before the read.
     */
    protected List<Search> getSearchCriteriaList() {
        return searchCriteriaList;
    }
}
