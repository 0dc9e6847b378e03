/*
 * Saves favorite items for each combination of device, location, register and user. processRequest
 * records whether the post is bulk, then hands off to the base flow. beforeValidate loads the
 * named queries into saveQueries and, for bulk posts only, checks each record's required fields
 * and rejects items already in favorites. create then runs an optional removal query and inserts
 * or updates the record for the four-key combination. create relies on saveQueries having been
 * filled by beforeValidate; with the initial empty map, removal is skipped and the other query
 * lookups return null.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIRequestData;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Item Favorites Handler class.
 *
 *
 */
public class ItemFavorites extends DefaultAPISave {
    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger
            .getLogger("ItemFavorites.class");

    /**
     * LOCATION_ID.
     */
    private static final String LOCATION_ID = "locationId";
    /**
     * REGISTER_ID.
     */
    private static final String REGISTER_ID = "registerId";
    /**
     * DEVICE_ID.
     */
    private static final String DEVICE_ID = "deviceId";
    /**
     * USER_ID.
     */
    private static final String USER_ID = "userId";
    /**
     * ITEM_ID.
     */
    private static final String ITEM_ID = "itemId";
    /**
     * POSITION.
     */
    private static final String POSITION = "position";
    /**
     * isBulkPost.
     */
    private Boolean isBulkPost;
    /**
     * saveQueries.
     */
    private Map<String, String> saveQueries = new HashMap<String, String>();

    /**
     * To initialize Private Variables.
     * @param request
     *            request
     * @param response
     *            response
     */
    @Override
    public void processRequest(final APIRequest request,
            final APIResponse response) {
        // This is captured before delegating, so the hooks run by the base flow can read it.
        isBulkPost = request.isBulkOperation();
        super.processRequest(request, response);
    }

    /**
     * In FavoritesListCheck Uniqueness Validation is Needed.
     *
     * @throws InvalidRequestDataException
     */
    @Override
    protected void beforeValidate() throws InvalidRequestDataException {
        APIRequestData apiRequestData = getRequestData();
        // All six fields must be present on every record of a bulk post.
        String[] requiredFields = new String[] { DEVICE_ID, LOCATION_ID,
                REGISTER_ID, USER_ID, ITEM_ID, POSITION };
        // This replaces the initial empty map on each validation, and create reuses the result.
        saveQueries = getSaveQueries();
        LOGGER.log(Level.INFO, "saveQueries : " + saveQueries);
        // Single-record posts skip both the required-field check and the duplicate check.
        if (isBulkPost) {
            for (RequestData requestData : apiRequestData) {
                Map<String, Object> data = requestData.getData();
                SalesCommonUtil.validateRequiredFields(data, requiredFields);
                Map<String, Object> params = new HashMap<String, Object>();
                // The values are converted to strings after validateRequiredFields has checked
                // that they are present.
                params.put(DEVICE_ID, requestData.get(DEVICE_ID).toString());
                params.put(LOCATION_ID, requestData.get(LOCATION_ID)
                        .toString());
                params.put(REGISTER_ID, requestData.get(REGISTER_ID)
                        .toString());
                params.put(USER_ID, requestData.get(USER_ID).toString());
                params.put(ITEM_ID, requestData.get(ITEM_ID).toString());
                params.put(POSITION, requestData.get(POSITION).toString());
                try {
                    // The check matches on all six values, including item and position; the first
                    // duplicate found rejects the whole bulk request.
                    if (SalesCommonUtil.isActive(getConnection(), params,
                            saveQueries.get("EXIST_FAVORITES_QUERY"))) {
                        throw new InvalidRequestDataException(
                                APIErrorCodes.Errors.VALIDATION_FAILED, ITEM_ID,
                                "Item already exist in Favorites");
                    }
                } catch (SQLException se) {
                    // SQL errors become an internal processing error with an empty field and
                    // message.
                    throw new InvalidRequestDataException(
                            APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, "", "", se);
                }
            }
        }
    }

    /**
     * This method performs create operation on the data.
     * Process the request and store data in the DB.
     *
     * @param rda
     *            {@link ResourceDataAccessor} object provides detailed exists
     *            method on accessing data
     * @param requestData
     *            {@link RequestData} object provides processed request data
     * @return String resourceId
     * @throws DataAccessException
     * @throws InvalidRequestDataException
     */
    @Override
    protected String create(final ResourceDataAccessor rda,
            final RequestData requestData) throws DataAccessException,
            InvalidRequestDataException {
        Map<String, Object> data = requestData.getData();
        Connection connection = getConnection();
        // The existing record is looked up by these four keys only, so a different item or
        // position for the same combination updates that record instead of adding one.
        String[] params = new String[] { DEVICE_ID, LOCATION_ID, REGISTER_ID,
                USER_ID };
        int id;
        // The returned resource id is the device id, not a generated key, so records for the same
        // device share it.
        String resourceId = requestData.get(DEVICE_ID).toString();
        // This removal step runs only when the loaded query set defines REMOVE_FAVORITES.
        if (saveQueries.get("REMOVE_FAVORITES") != null) {
            SalesCommonUtil.executeupdateMap(connection,
                    saveQueries.get("REMOVE_FAVORITES"),
                    saveQueries.get("REMOVE_FAVORITES_PARAM"),
                    data);
        }
        id = SalesCommonUtil.recordExists(connection,
                saveQueries.get("FAVORITES_EXISTS"), data,
                params);
        // A result of 0 means no match and inserts; any other id updates through UPDATE_FAVORITES,
        // which is bound from the request data rather than from this id.
        if (id == 0) {
            SalesCommonUtil.executeupdateMap(connection,
                    saveQueries.get("CREATE_FAVORITES"),
                    saveQueries.get("CREATE_FAVORITES_PARAM"),
                    data);
        } else {
            SalesCommonUtil.executeupdateMap(connection,
                    saveQueries.get("UPDATE_FAVORITES"),
                    saveQueries.get("UPDATE_FAVORITES_PARAM"),
                    data);
        }
        return resourceId;
    }
}
