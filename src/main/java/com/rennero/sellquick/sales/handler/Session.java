/*
 * Opens and closes point-of-sale cash sessions using SQL taken from the map returned by
 * getSaveQueries. beforeValidate loads that map and every later step reads it, so it has to run
 * first. On create, each record is checked for an open session, a required opening cash and an
 * active register, then given default values; create then auto-closes old sessions, takes a
 * sequence id and writes the session, denomination and opening-cash rows. On update, beforeUpdate
 * rejects closed sessions, totals cash movements and per-payment sales, and computes expected cash
 * and shortage, which update then writes. After commit, a helper class named in the map receives
 * each record.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.sellquick.sales.helper.BillSaveHelper;
import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIRequestData;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.DataAccessor;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.util.APIErrorCodes;
import com.rennero.smart.api.util.APIUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Session extends DefaultAPISave {

    private static final Logger LOGGER = Logger.getLogger("Session.class");

    private static final String ATTR_STATUS = "status";
    private static final String ATTR_START_TIME = "startTime";
    private static final String ATTR_END_TIME = "endTime";
    private static final String SALES_AMOUNT = "salesAmount";
    private static final String OPENING_CASH = "openingCash";

    private static final String REGISTER_NAME = "registerName";
    private static final String REGISTER_KEY = "registerKey";
    private static final String USER_NAME = "userName";
    private static final String ID = "id";
    private static final String CASH_IN = "cashIn";
    private static final String CASH_OUT = "cashOut";
    private static final String ACTUAL_CASH = "actualCash";
    private static final String EXPECTED_CASH = "expectedCash";
    private static final String SHORTAGE_EXCESS = "shortage";
    private static final String AMOUNT = "amount";
    private static final String CASH_SALES = "cashSales";
    /**
     * Payment type compared case-insensitively in createSessionPaymentSummary to pick out the cash
     * part of the sales.
     */
    private static final String CASH = "Cash";
    private static final String TYPE = "type";
    private static final String PAYMENT_ID = "paymentId";
    private static final String IS_AUTO_MODE = "isAutoMode";
    private static final String PAYMENT_SUMMARIES = "paymentSummaries";
    private static final String TRANSACTION_TYPE = "transactionType";
    private static final String SESSION_PAYMENT_SUMMARY_ID = "sessionPaymentSummaryId";
    private static final String LOCATION_ID = "locationId";

    /**
     * Stored in the status column: setDefaultValue writes 0 for a new session, and beforeUpdate
     * rejects a session whose stored status is 1.
     */
    private static final int STATUS_OPEN = 0;
    private static final int STATUS_CLOSED = 1;

    /**
     * Transaction type written on every payment summary row built from session sales.
     */
    private static final int TRANSACTION_SALES = 1;

    /**
     * Location found during create validation. It is one field for the whole request, so with
     * several records it keeps the last record's value, and afterCommit writes that one value into
     * every record.
     */
    private int locationId = 0;
    /**
     * Named SQL statements and settings; lookups made before beforeValidate replaces this empty
     * map return null.
     */
    private Map<String, String> saveQueries = new HashMap<>();
    private boolean isDemo = false;

    @Override
    public void processRequest(APIRequest request, APIResponse response) {
        // String.valueOf turns a missing parameter into the text null, so only the literal true
        // enables demo mode, which skips the already-open session check.
        isDemo = String.valueOf(request.getParameter("isDemo")).equals("true");
        super.processRequest(request, response);
    }
    
    protected void beforeValidate() throws InvalidRequestDataException {

        saveQueries = getSaveQueries();

        // Every mode other than create, update included, goes through the update validation.
        if (RequestData.MODES.CREATE == getMode()) {
            validateCreate(getRequestData());
        } else {
            validateUpdate(getRequestData());
        }
    }

    private void validateCreate(APIRequestData apiRequestData) throws InvalidRequestDataException {

        for (RequestData requestData : apiRequestData) {
            validateCreate(requestData);
        }
    }

    private void validateCreate(RequestData requestData) throws InvalidRequestDataException {

        Map<String, Object> data = requestData.getData();
        Connection connection = getConnection();

        // registerName, userName and isAutoMode are required here, because toString is called on
        // each without a null check.
        String registerName = data.get(REGISTER_NAME).toString();
        String userName = data.get(USER_NAME).toString();
        // The register key is taken out of the data map, so it reaches only the register check
        // below; when it is null that check matches on name alone.
        Object registerKey = data.remove(REGISTER_KEY);
        // Boolean.valueOf yields true only for the text true, ignoring case; any other value means
        // manual mode.
        boolean isAutoMode = Boolean.valueOf(data.get(IS_AUTO_MODE).toString());

        String[] notRequiredFields = {ATTR_STATUS, CASH_IN, CASH_OUT, ACTUAL_CASH, EXPECTED_CASH, SHORTAGE_EXCESS, SALES_AMOUNT};
        locationId = SalesCommonUtil.getId(getConnection(), saveQueries.get("COUNTER_LOCATION_QUERY"), data);
        // A lookup result of 0 means no location was found, and the data is then left without
        // locationId.
        if (locationId != 0) {
            data.put(LOCATION_ID, locationId);
        }
        // Auto-mode and demo requests may open a session even when the register or the user
        // already has one open.
        if (!isAutoMode && !isDemo) {
            checkSessionAlreadyOpen(connection, userName, registerName);
        }

        SalesCommonUtil.invalidFieldValidation(data, notRequiredFields);
        validateOpeningCash(data);

        try {
            // Auto mode also skips the register check; an SQLException from the lookup is wrapped
            // as an internal processing error.
            if (!isAutoMode && !isRegisterActive(connection, registerName, registerKey)) {
                throw new InvalidRequestDataException(APIErrorCodes.Errors.VALIDATION_FAILED, REGISTER_NAME, "Unable to open session, register is inactive or not available");
            }
        } catch (SQLException se) {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, "", "unable to process request", se);
        }
    }

    protected void beforeCreate(RequestData requestData) throws DataAccessException, InvalidRequestDataException {

        Map<String, Object> data = requestData.getData();
        setDefaultValue(data);
    }

    /**
     * Returns 1 when the register has an open session, 2 when the user has one, and 0 otherwise;
     * the register query runs first, so a register match wins. Only a count of exactly 1 counts as
     * a match, so a count of 2 gives 0. Both queries share params, whose status entry stays while
     * the name key is swapped.
     */
    private int isSessionDuplicate(Connection connection, String registerName, String userName) throws InvalidRequestDataException {

        int status = 0;
        Map<String, Object> params = new LinkedHashMap<>();

        params.put(REGISTER_NAME, registerName);
        params.put(ATTR_STATUS, STATUS_OPEN);

        try {
            List<Map<String, Object>> flag = SalesCommonUtil.getResultSetData(connection, saveQueries.get("DUPLICATE_SESSION_QUERY"), params);
            if (!flag.isEmpty() && Integer.parseInt(flag.get(0).get("cnt").toString()) == 1) {
                status = 1;
                return status;
            }

            params.remove(REGISTER_NAME);
            params.put(USER_NAME, userName);
            flag = SalesCommonUtil.getResultSetData(connection, saveQueries.get("DUPLICATE_SESSION_USER_QUERY"), params);

            if (!flag.isEmpty() && Integer.parseInt(flag.get(0).get("cnt").toString()) == 1) {
                status = 2;
            }
        } catch (DataAccessException dae) {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, dae);
        }
        return status;
    }

    private void validateUpdate(APIRequestData apiRequestData) throws InvalidRequestDataException {

        for (RequestData requestData : apiRequestData) {
            validateUpdate(requestData);
        }
    }

    private void validateUpdate(RequestData requestData) throws InvalidRequestDataException {

        Map<String, Object> data = requestData.getData();
        String[] notRequiredFields = {ATTR_STATUS, OPENING_CASH, CASH_IN, CASH_OUT, EXPECTED_CASH, SHORTAGE_EXCESS, SALES_AMOUNT, IS_AUTO_MODE};
        SalesCommonUtil.invalidFieldValidation(data, notRequiredFields);
    }

    /**
     * Writes one session on the request's connection and returns its id as text. The auto-close
     * step runs first, so an unclosed session is closed before the new one is inserted.
     */
    @Override
    protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData) throws DataAccessException, InvalidRequestDataException {

        Map<String, Object> data = requestData.getData();
        Connection connection = getConnection();

        // On New Session creation, Auto close unclosed Session
        SalesCommonUtil.executeupdateMap(connection, saveQueries.get("CLOSE_AUTO_SESSION"), saveQueries.get("CLOSE_AUTO_SESSION_PARAM"), data);
        // Runs before SELECT_SESSION_SEQUENCE, whose result becomes the new session's id.
        SalesCommonUtil.executeUpdate(connection, saveQueries.get("UPDATE_SESSION_SEQUENCE"));

        //Create Session
        int sequenceId = SalesCommonUtil.getId(connection, saveQueries.get("SELECT_SESSION_SEQUENCE"));

        data.put(ID, sequenceId);
        Long autoId = SalesCommonUtil.executeupdateMap(connection, saveQueries.get("CREATE_SESSION"), saveQueries.get("CREATE_SESSION_PARAM"), data, true);
        // When the sequence read gave 0, the id is read again after the insert, and that value is
        // what the child rows below get; the return value falls back to the insert's generated key
        // only if it is still 0.
        sequenceId = (sequenceId == 0) ? SalesCommonUtil.getId(connection, saveQueries.get("GET_SESSION_SEQUENCE")) : sequenceId;

        //Create Session Takeout Transactions
        data.put(ID, sequenceId);
        // Both child inserts use the final id placed in data just above, so they must follow it.
        SalesCommonUtil.executeupdateMap(connection, saveQueries.get("CREATE_TAKEOUT_DENOM"), saveQueries.get("CREATE_TAKEOUT_DENOM_PARAM"), data);

        // Open Cash Amount Transaction
        SalesCommonUtil.executeupdateMap(connection, saveQueries.get("INSERT_OPENING_AMOUNT"), saveQueries.get("INSERT_OPENING_AMOUNT_PARAM"), data);
        return Long.toString((sequenceId == 0) ? autoId : sequenceId);
    }

    /**
     * Relies on data already holding the status, totals, expected cash and shortage that
     * beforeUpdate puts there. It writes the closing cash row, then the session update, and
     * returns the id carried in the request data, so that data must contain id.
     */
    @Override
    protected String update(ResourceDataAccessor resourceDataAccessor, RequestData requestData) throws DataAccessException, InvalidRequestDataException {

        Map<String, Object> data = requestData.getData();
        Connection connection = getConnection();

        LOGGER.log(Level.INFO, "End Time" + new Date());
        // Close Cash Amount Transaction
        SalesCommonUtil.executeupdateMap(connection, saveQueries.get("INSERT_CLOSING_AMOUNT"), saveQueries.get("INSERT_CLOSING_AMOUNT_PARAM"), data);

        SalesCommonUtil.executeupdateMap(connection, saveQueries.get("UPDATE_SESSION"), saveQueries.get("UPDATE_SESSION_PARAM"), data);
        return data.get(ID).toString();
    }

    /**
     * Builds the closing figures for one session. Example: opening cash 100, cash in 50, cash out
     * 20 and cash sales 300 give expected cash 430; a counted actual cash of 420 then gives
     * shortage -10.
     */
    protected void beforeUpdate(RequestData requestData) throws DataAccessException, InvalidRequestDataException {

        Map<String, Object> data = requestData.getData();
        // The request id must be an Integer for this cast to succeed.
        Integer resourceId = (Integer) requestData.getId();
        Connection connection = getConnection();

        double openingCash = 0;
        double cashIn = 0;
        double cashOut = 0;
        double cashSales = 0;

        LOGGER.log(Level.INFO, "Start Time" + new Date());

        // Retrieve
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(ID, resourceId);
        List<Map<String, Object>> session = SalesCommonUtil.getResultSetData(connection, saveQueries.get("SESSION_QUERY"), params);
        if (session != null) {
            // A stored status of 1 means the session was closed already, so the request is
            // rejected.
            if (session.get(0).get(ATTR_STATUS) != null && Integer.parseInt(session.get(0).get(ATTR_STATUS).toString()) == STATUS_CLOSED) {
                throw new InvalidRequestDataException(APIErrorCodes.Errors.VALIDATION_FAILED, ATTR_STATUS, "Session is already closed");
            }
            if (session.get(0).get(OPENING_CASH) != null) {
                // The stored value must come back as a Double for this cast.
                openingCash = (double) session.get(0).get(OPENING_CASH);
            }
        }
        // A client-supplied endTime is kept; otherwise the current time is used, in UTC when that
        // is enabled.
        if (!data.containsKey(ATTR_END_TIME)) {
            data.put(ATTR_END_TIME, isUtcEnabled() ? APIUtils.getCurrentDateTimeAsUTC() : APIUtils.getCurrentDateTime());
        }

        // Validated before any totals are read, so a missing or negative actual cash fails before
        // any query for the totals runs.
        double actualCash = getActualCash(data.get(ACTUAL_CASH));
        data.put(ATTR_STATUS, STATUS_CLOSED);
        List<Map<String, Object>> cashInOut = getSessionCashInOut(connection, params);
        // If the query returns several rows, the last non-null value of each column wins; the
        // values are not summed.
        for (Map record : cashInOut) {
            if (record.get(CASH_IN) != null) {
                cashIn = (double) record.get(CASH_IN);
            }
            if (record.get(CASH_OUT) != null) {
                cashOut = (double) record.get(CASH_OUT);
            }
        }
        // These overwrite any client-sent values, so the closing update stores only the computed
        // totals.
        data.put(CASH_IN, cashIn);
        data.put(CASH_OUT, cashOut);
        data.put(OPENING_CASH, openingCash);

        // Session Payment Summary Creation
        data.putAll(createSessionPaymentSummary(connection, resourceId.toString(), requestData.getResource().getSegment(PAYMENT_SUMMARIES), getSessionSales(connection, params)));
        if (data.get(CASH_SALES) != null) {
            cashSales = (double) data.get(CASH_SALES);
        }
        data.remove(CASH_SALES);

        double expectedCash = (cashSales + cashIn - cashOut + openingCash);
        data.put(EXPECTED_CASH, expectedCash);
        // A negative result means the drawer is short by that amount; a positive one means excess.
        double shortage = actualCash - expectedCash;
        data.put(SHORTAGE_EXCESS, shortage);

        if (!data.containsKey(ATTR_END_TIME)) {
            data.put(ATTR_END_TIME, isUtcEnabled() ? APIUtils.getCurrentDateTimeAsUTC() : APIUtils.getCurrentDateTime());
        }
    }

    /**
     * For each record, when SESSION_HANDLER_CLASS_NAME is set, this creates that class by
     * reflection and passes it the record data, tagged with tranType Sessions and the shared
     * locationId. The class must implement BillSaveHelper and have a no-argument constructor.
     * Reflection failures are only logged, so the committed session stands.
     */
    protected void afterCommit() throws InvalidRequestDataException {

        APIRequestData apiRequestData = getRequestData();
        for (RequestData requestData : apiRequestData) {
            LOGGER.log(Level.INFO, "after commit :::::" + saveQueries);
            LOGGER.log(Level.INFO, "after commit :::::" + saveQueries.get("SESSION_HANDLER_CLASS_NAME"));
            try {
                Map<String, Object> data = requestData.getData();
                if (saveQueries.get("SESSION_HANDLER_CLASS_NAME") != null) {
                    data.put(LOCATION_ID, locationId);
                    data.put("tranType", "Sessions");
                    BillSaveHelper billSaveHelper = (BillSaveHelper) Class.forName(saveQueries.get("SESSION_HANDLER_CLASS_NAME").toString()).newInstance();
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

    /**
     * Forces a new session's status to open and sets endTime to null and every cash total to 0,
     * overwriting client values; only startTime keeps a value the client gave.
     */
    private void setDefaultValue(Map<String, Object> data) {

        data.put(ATTR_STATUS, STATUS_OPEN);
        if (!data.containsKey(ATTR_START_TIME)) {
            data.put(ATTR_START_TIME, isUtcEnabled() ? APIUtils.getCurrentDateTimeAsUTC() : APIUtils.getCurrentDateTime());
        }

        data.put(ATTR_END_TIME, null);
        data.put(CASH_IN, 0);
        data.put(CASH_OUT, 0);
        data.put(ACTUAL_CASH, 0);
        data.put(EXPECTED_CASH, 0);
        data.put(SHORTAGE_EXCESS, 0);
        data.put(SALES_AMOUNT, 0);
    }

    /**
     * Only presence is checked, so any non-null value passes, zero or negative included.
     */
    private void validateOpeningCash(Map<String, Object> data) throws InvalidRequestDataException {

        if (data.get(OPENING_CASH) == null) {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.EMPTY_VALUE, OPENING_CASH, "openingCash is required");
        }
    }

    /**
     * Parses the value's text, so numbers and numeric strings both work and non-numeric text
     * throws NumberFormatException. Example: the text 250.5 gives 250.5, while -1 is rejected.
     */
    private double getActualCash(Object actualCashData) throws InvalidRequestDataException {

        double actualCash = 0;
        if (actualCashData != null) {
            actualCash = Double.parseDouble(actualCashData.toString());
            if (actualCash < 0) {
                throw new InvalidRequestDataException(APIErrorCodes.Errors.VALIDATION_FAILED, ACTUAL_CASH, "Actual cash is less than zero");
            }
        } else {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.EMPTY_VALUE, ACTUAL_CASH, "Actual cash is required");
        }
        return actualCash;
    }

    private List<Map<String, Object>> getSessionCashInOut(Connection connection, Map<String, Object> params) throws DataAccessException {

        return SalesCommonUtil.getResultSetData(connection, saveQueries.get("GETCASHINOUT"), params);
    }

    private List<Map<String, Object>> getSessionSales(Connection connection, Map<String, Object> params) throws DataAccessException {

        return SalesCommonUtil.getResultSetData(connection, saveQueries.get("GETSALES"), params);
    }

    /**
     * Sums the sales rows and builds one payment summary row for each row with a non-null amount,
     * then writes them all in one call. Example: rows of Cash 200, cash 50 and Card 150 give total
     * sales 400 and cash sales 250, since the type match ignores case. Rows with an amount must
     * also have a type.
     */
    private Map<String, Object> createSessionPaymentSummary(Connection connection, String resourceId, Segment paymentSummaries, List<Map<String, Object>> sessionSales) throws DataAccessException, InvalidRequestDataException {

        Map<String, Object> salesRefundsData = new HashMap<>(2);
        DataAccessor dataAccessor = new DataAccessor(paymentSummaries, connection);
        double totalSales = 0;
        double cashSales = 0;
        List<Map<String, Object>> paymentSummariesList = new ArrayList<>();

        LOGGER.log(Level.INFO, "sessionSales -----" + sessionSales);

        for (Map record : sessionSales) {
            if (record.get(AMOUNT) != null) {
                if (CASH.equalsIgnoreCase(record.get(TYPE).toString())) {
                    cashSales += (double) record.get(AMOUNT);
                }
                totalSales += (double) record.get(AMOUNT);
                paymentSummariesList.add(createPaymentSummary(record, TRANSACTION_SALES, resourceId));
            }
        }
        SalesCommonUtil.executeUpdateList(connection, saveQueries.get("CREATE_SESSION_PAYMENTS"), saveQueries.get("CREATE_SESSION_PAYMENTS_PARAM"), paymentSummariesList);
        salesRefundsData.put(SALES_AMOUNT, totalSales);
        salesRefundsData.put(CASH_SALES, cashSales);
        return salesRefundsData;
    }

    /**
     * Maps one sales row to a summary row: the session id links it to the session, and the payment
     * id becomes the row id.
     */
    private Map<String, Object> createPaymentSummary(Map record, int transactionType, String resourceId) {

        Map<String, Object> paymentSummaryMap = new LinkedHashMap<>();

        paymentSummaryMap.put(TRANSACTION_TYPE, transactionType);
        paymentSummaryMap.put(SESSION_PAYMENT_SUMMARY_ID, resourceId);
        paymentSummaryMap.put(TYPE, record.get(TYPE));
        paymentSummaryMap.put(AMOUNT, record.get(AMOUNT));
        paymentSummaryMap.put(ID, record.get(PAYMENT_ID));

        return paymentSummaryMap;
    }

    /**
     * When a register key is given, REGISTER_COND is appended to the active-register query and the
     * key is bound together with the name; otherwise only the name is bound.
     */
    private Boolean isRegisterActive(Connection connection, String registerName, Object registerKey) throws SQLException {

        Map<String, Object> params = new HashMap<>();
        String registerKeyCond = "";
        params.put(REGISTER_NAME, registerName);

        if (registerKey != null) {
            params.put(REGISTER_KEY, registerKey);
            registerKeyCond = saveQueries.get("REGISTER_COND");
        }
        return SalesCommonUtil.isActive(connection, params, saveQueries.get("REGISTER_ACTIVE_QUERY") + registerKeyCond);
    }

    private void checkSessionAlreadyOpen(Connection connection, String userName, String registerName) throws InvalidRequestDataException {

        // The register conflict is reported before the user conflict, matching the order in which
        // isSessionDuplicate tests them.
        if (isSessionDuplicate(connection, registerName, userName) == 1) {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.VALIDATION_FAILED, "", "Session is already opened for this register, cannot create new session");
        } else if (isSessionDuplicate(connection, registerName, userName) == 2) {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.VALIDATION_FAILED, "", "Session is already opened by this user, cannot create new session");
        }
    }
}
