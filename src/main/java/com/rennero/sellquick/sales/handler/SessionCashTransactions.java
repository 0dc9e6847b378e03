/*
 * Records cash put into or taken out of an open session, writing a header row and then a detail
 * row for each request record. beforeValidate loads the SQL map read by every later step and, on
 * create, requires a paymentId, checks the session and looks up its location. create skips records
 * whose clientUID was already saved: it returns the old id in bulk requests and fails otherwise.
 * It sets a flag that afterCreate reads straight after to skip the detail insert and remember the
 * record, so afterCommit does not pass it to the configured helper class.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.sellquick.sales.helper.BillSaveHelper;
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
import com.rennero.smart.api.util.APIUtils;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionCashTransactions extends DefaultAPISave {

    private static final Logger LOGGER = Logger.getLogger("SessionCashTransactions.class");
    private static final String ID = "id";
    private static final String AMOUNT = "amount";
    private static final String PAYMENTID = "paymentId";
    private static final String CLIENT_UID = "clientUID";
    private static final String REMARKS = "remarks";
    private static final String SESSION_ID = "sessionId";
    private static final String ATTR_START_TIME = "startTime";
    private static final String LOCATION_ID = "locationId";

    private double amount = 0;
    private int paymentId = 1;
    /**
     * Last location found during validation; afterCommit uses it only for records that do not
     * already have a locationId.
     */
    private int locationId = 0;
    /**
     * Set in processRequest and unboxed in create, so it must be set before create runs.
     */
    private Boolean isBulkPost;
    /**
     * Duplicate result for the record that create handled last; afterCreate reads it for that same
     * record.
     */
    private Boolean cashTransExist;
    private Map<String, String> saveQueries = new HashMap<>();
    /**
     * Records that were already saved; afterCommit skips them.
     */
    private Set<RequestData> existingRecords = new HashSet<>();

    @Override
    public void processRequest(APIRequest request, APIResponse response) {

        isBulkPost = request.isBulkOperation();
        super.processRequest(request, response);
    }

    protected void beforeCreate(RequestData requestData) throws DataAccessException, InvalidRequestDataException {

        Map<String, Object> data = requestData.getData();
        
        // A client-supplied start time is kept; otherwise the current time is used, in UTC when
        // that is enabled.
        if (!data.containsKey(ATTR_START_TIME)) {
            data.put(ATTR_START_TIME, isUtcEnabled() ? APIUtils.getCurrentDateTimeAsUTC() : APIUtils.getCurrentDateTime());
        }
    }

    protected void beforeValidate() throws InvalidRequestDataException {

        saveQueries = getSaveQueries();
        // Only create requests are validated here; other modes pass through with no checks.
        if (RequestData.MODES.CREATE == getMode()) {
            validateCreate(getRequestData());
        }
    }

    private void validateCreate(APIRequestData apiRequestData) throws InvalidRequestDataException {

        for (RequestData requestData : apiRequestData) {
            validateCreate(requestData);
        }
    }

    private void validateCreate(RequestData requestData) throws InvalidRequestDataException {

        Map<String, Object> data = requestData.getData();

        String[] notRequiredFields = {ATTR_START_TIME};
        String[] requiredFields = {PAYMENTID};

        SalesCommonUtil.invalidFieldValidation(data, notRequiredFields);
        SalesCommonUtil.validateRequiredFields(data, requiredFields);
        SalesCommonUtil.checkSessionStatus(getConnection(), requestData, saveQueries.get("OPEN_SESSION_QUERY"));
        // A result of 0 leaves the data without locationId, and afterCommit then fills in the
        // field's value.
        locationId = SalesCommonUtil.getId(getConnection(), saveQueries.get("SESSION_LOCATION_QUERY"), data);
        if (locationId != 0) {
            data.put(LOCATION_ID, locationId);
        }
    }

    @Override
    protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData) throws DataAccessException, InvalidRequestDataException {

        Map<String, Object> data = requestData.getData();
        Connection connection = getConnection();
        String[] params = {CLIENT_UID};
        // A non-zero id means a transaction with this clientUID already exists.
        int recordId = SalesCommonUtil.recordExists(connection, saveQueries.get("EXISTING_CASH_TRANS"), data, params);
        if (recordId != 0) {
            cashTransExist = true;
            // In a bulk post the duplicate is answered with its existing id, so a repeated post
            // adds no second row; a single post is rejected.
            if (isBulkPost) {
                return Integer.toString(recordId);
            } else {
                throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_RECORD_ID, Integer.toString(recordId), "Session cash transaction already done");
            }
        } else {
            cashTransExist = false;
        }

        LOGGER.log(Level.INFO, "cash transaction data ::::" + data);

        Long id = SalesCommonUtil.executeupdateMap(connection, saveQueries.get("CREATE_TAKEOUT_HDR"), saveQueries.get("CREATE_TAKEOUT_HDR_PARAM"), data, true);
        // When the sequence read gives 0, the insert's generated key is returned instead;
        // afterCreate replaces the id placed in data with the returned id.
        int sequenceId = SalesCommonUtil.getId(connection, saveQueries.get("SELECT_SESSTRANS_SEQ"));
        data.put(ID, sequenceId);
        return Long.toString((sequenceId == 0) ? id : sequenceId);
    }

    protected void afterCreate(RequestData requestData, String id) throws DataAccessException, InvalidRequestDataException {

        Map<String, Object> data = requestData.getData();
        Connection connection = getConnection();
        // Existing records get no detail row and are remembered so that afterCommit leaves them
        // out.
        if (Boolean.TRUE.equals(cashTransExist)) {
            existingRecords.add(requestData);
            return;
        }
        data.put(ID, id);
        // The detail insert reads the header id set in data just above.
        SalesCommonUtil.executeUpdate(getConnection(), saveQueries.get("CREATE_TAKEOUT_DTL"), data);
    }

    protected void afterCommit() throws InvalidRequestDataException {

        APIRequestData apiRequestData = getRequestData();
        for (RequestData requestData : apiRequestData) {
            if (existingRecords.contains(requestData)) {
                continue;
            }
            LOGGER.log(Level.INFO, "after commit :::::" + saveQueries);
            LOGGER.log(Level.INFO, "after commit :::::" + saveQueries.get("SESSION_TRANSACTION_CLASS_NAME"));
            try {
                Map<String, Object> data = requestData.getData();
                if (saveQueries.get("SESSION_TRANSACTION_CLASS_NAME") != null) {
                    // putIfAbsent keeps a location set during validation and uses the field's
                    // value only for records without one.
                    data.putIfAbsent(LOCATION_ID, locationId);
                    data.put("tranType", "SessionTransactions");
                    LOGGER.log(Level.INFO, "session data :::" + data);
                    BillSaveHelper billSaveHelper = (BillSaveHelper) Class.forName(saveQueries.get("SESSION_TRANSACTION_CLASS_NAME").toString()).newInstance();
                    billSaveHelper.handleTransactions(data, getConnection());
                }
            } catch (ClassNotFoundException ile) {
                LOGGER.log(Level.INFO, "illeagal access exception");
            } catch (IllegalAccessException ile) {
                LOGGER.log(Level.INFO, "illeagal access exception");
            } catch (InstantiationException ise) {
                LOGGER.log(Level.INFO, "instantiation exception");
            }
        }
    }
}
