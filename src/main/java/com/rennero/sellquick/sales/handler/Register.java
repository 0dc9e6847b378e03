/*
 * Saves registers through the DefaultAPISave hooks. processRequest keeps the "product" parameter
 * and beforeValidate loads the configured save queries, then checks every record under create or
 * update rules. On create, the register gets a name built from the product plus a database
 * counter, an addon type chosen from the product, and optional sequence inserts. On update, the
 * register key is regenerated or dropped, and the user must hold every location of the register.
 * saveQueries starts empty and only beforeValidate fills it, so create, update and afterCreate
 * fall back to base behaviour or skip their extra SQL until it has run.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIRequestData;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.security.APITokenGenerator;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Register - Handler for Register Submit
 *
 */
public class Register extends DefaultAPISave {

    private static final Logger LOGGER = Logger.getLogger("Register.class");
    private static final String REGISTER_NAME = "name";
    private static final String REGISTER_KEY = "registerKey";
    private static final String INVOICE_SEQUENCE = "invoiceSequence";
    private static final String PRODUCT_MAPPED = "isProductMapped";
    private static final String STATUS = "status";
    private static final String ADDON_TYPE = "addonType";
    private static final String ID = "id";
    private static final String LOGIN_ID = "loginId";
    private static final String INACTIVE_STATUS = "N";

    /**
     * Worked out once at class load; the sequence SQL uses ifnull on MySQL and isnull on any other
     * database, so the same statements run on both.
     */
    private static final boolean isMySQL = ConnectionUtil.getDatabaseTypeName().equalsIgnoreCase("MYSQL");
    private static final String castOperation = isMySQL ? "ifnull" : "isnull";

    private static final String EXISTING_REGISTER_QUERY = "select id as ID from vw_registers where registerKey= :registerKey";
    private static final String REG_LOC_QUERY = "select VW_REGISTERS.LOCATIONCODE as registerLocationId from vw_registers where id = :id";

    /**
     * Set for each request in processRequest; it is null when the request has no "product"
     * parameter, which validateCreate rejects for creates.
     */
    private String productName;

    /**
     * Keys read later are CREATE_COUNTER, UPDATE_COUNTER, their _PARAM lists,
     * COUNTER_SEQUENCE_INSERT_0/1 and USR_LOC_QUERY; a missing key gives null.
     */
    private Map<String, String> saveQueries = new HashMap<>();

    @Override
    public void processRequest(APIRequest request, APIResponse response) {
        // Read before delegating so the field is set for the save hooks that use it.
        productName = request.getParameter("product");
        super.processRequest(request, response);
    }

    @Override
    protected void beforeValidate() throws InvalidRequestDataException {
        saveQueries = getSaveQueries();
        // The mode applies to the whole request, so every record is checked by the same rule set.
        if (RequestData.MODES.CREATE == getMode()) {
            validateCreate(getRequestData());
        } else {
            validateUpdate(getRequestData());
        }
    }

    @Override
    protected void beforeUpdate(RequestData requestData) throws DataAccessException {
        Map<String, Object> data = requestData.getData();
        // Only a key that is present and explicitly null triggers a new token built from the name.
        // A supplied value or an absent key is removed, so an update never writes a client-chosen
        // key. The name must be non-null here or toString throws.
        if (data.containsKey(REGISTER_KEY) && data.get(REGISTER_KEY) == null) {
            data.put(REGISTER_KEY, generateRegisterKey(data.get(REGISTER_NAME).toString()));
        } else {
            data.remove(REGISTER_KEY);
        }
    }

    @Override
    protected void beforeCreate(RequestData requestData) throws InvalidRequestDataException, DataAccessException {
        Map<String, Object> data = requestData.getData();
        Connection connection = getConnection();
        String[] params = {REGISTER_KEY};
        // A non-zero id means a register with this registerKey already exists, so the create is
        // refused.
        int recordId = SalesCommonUtil.recordExists(connection, EXISTING_REGISTER_QUERY, data, params);
        if (recordId != 0) {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.VALIDATION_FAILED, REGISTER_KEY, "Register already created");
        }
        // The generated name replaces any name in the data.
        data.put(REGISTER_NAME, generateRegisterName(connection));

        // The product parameter "SQ", in any case, gives addon type 1; every other product value
        // gives 2.
        if ("SQ".equalsIgnoreCase(productName)) {
            data.put(ADDON_TYPE, 1);
        } else {
            data.put(ADDON_TYPE, 2);
        }
    }

    /**
     * Increments the ES_COUNTER row, then reads it back on the same connection, with a null
     * counter treated as 0. For example, with a stored 7 and product "SQ" the counter becomes 8
     * and the name "SQ8"; the first name from a null counter ends in 1.
     */
    private String generateRegisterName(Connection connection) throws DataAccessException {
        SalesCommonUtil.executeUpdate(connection, "update med_seq_mast set msqm_tran_slno ="
                + castOperation + "(msqm_tran_slno,0) + 1 where msqm_tran_type = 'ES_COUNTER'");
        int seqId = SalesCommonUtil.getId(connection, "select " + castOperation
                + "(msqm_tran_slno,0) from med_seq_mast where msqm_tran_type = 'ES_COUNTER'");
        return productName + seqId;
    }

    /**
     * Any failure from the token generator is wrapped in DataAccessException so beforeUpdate's
     * declared exception covers it.
     */
    private String generateRegisterKey(String registerName) throws DataAccessException {
        String registerKey = null;
        try {
            registerKey = APITokenGenerator.generateToken(registerName);
        } catch (Exception e) {
            throw new DataAccessException("unable to generate registerKey:", e);
        }
        return registerKey;
    }

    private void validateCreate(APIRequestData apiRequestData) throws InvalidRequestDataException {
        // Each record is validated before any save, so one bad record fails the whole request.
        for (RequestData requestData : apiRequestData) {
            validateCreate(requestData);
        }
    }

    private void validateUpdate(APIRequestData apiRequestData) throws InvalidRequestDataException {
        for (RequestData requestData : apiRequestData) {
            validateUpdate(requestData);
        }
    }

    private void validateCreate(RequestData requestData) throws InvalidRequestDataException {
        Map<String, Object> data = requestData.getData();
        String[] requiredFields = {REGISTER_KEY};
        String[] notRequiredFields = {REGISTER_NAME};
        SalesCommonUtil.invalidFieldValidation(data, notRequiredFields);
        SalesCommonUtil.validateRequiredFields(data, requiredFields);
        // String.valueOf turns a missing status into "null", which passes; only the exact value
        // "N" is rejected.
        String status = String.valueOf(data.get(STATUS));
        if (INACTIVE_STATUS.equals(status)) {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.VALIDATION_FAILED, STATUS, "Status cannot be Inactive, make it active");
        }
        if (productName == null) {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.VALIDATION_FAILED, "product", "parameter is required");
        }
    }

    @Override
    protected String create(ResourceDataAccessor resourceDataAccessor,
                            RequestData requestData) throws DataAccessException, InvalidRequestDataException {
        String createCounterQuery = saveQueries.get("CREATE_COUNTER");
        // Without a configured CREATE_COUNTER query the base create runs. Otherwise the configured
        // SQL runs with its parameter list, and the string form of its result becomes the resource
        // id.
        if (createCounterQuery == null) {
            return super.create(resourceDataAccessor, requestData);
        }
        return SalesCommonUtil.executeupdateMap(getConnection(), createCounterQuery,
                saveQueries.get("CREATE_COUNTER_PARAM"), requestData.getData(), true).toString();
    }

    @Override
    protected void afterCreate(RequestData requestData, String resourceId) throws
            DataAccessException, InvalidRequestDataException {
        Map<String, Object> data = requestData.getData();
        // Both sequence inserts run only when the first is configured, and both bind through the
        // COUNTER_SEQUENCE_INSERT_0_PARAM list.
        if (saveQueries.get("COUNTER_SEQUENCE_INSERT_0") != null) {
            SalesCommonUtil.executeupdateMap(getConnection(), saveQueries.get("COUNTER_SEQUENCE_INSERT_0"),
                    saveQueries.get("COUNTER_SEQUENCE_INSERT_0_PARAM"), data, false);
            SalesCommonUtil.executeupdateMap(getConnection(), saveQueries.get("COUNTER_SEQUENCE_INSERT_1"),
                    saveQueries.get("COUNTER_SEQUENCE_INSERT_0_PARAM"), data, false);
        }
    }

    private void validateUpdate(RequestData requestData) throws InvalidRequestDataException {
        Map<String, Object> data = requestData.getData();
        // Updates require id and name, the name being needed when beforeUpdate regenerates the
        // key.
        String[] requiredFields = {ID, REGISTER_NAME};
        String[] notRequiredFields = {INVOICE_SEQUENCE, PRODUCT_MAPPED};
        SalesCommonUtil.invalidFieldValidation(data, notRequiredFields);
        SalesCommonUtil.validateRequiredFields(data, requiredFields);
        validateUserLocation(requestData);
    }

    @Override
    protected String update(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
            throws DataAccessException, InvalidRequestDataException {
        String smsCntQry = saveQueries.get("UPDATE_COUNTER");
        // Without a configured UPDATE_COUNTER query the base update runs; otherwise the configured
        // SQL runs and the request's own id is returned as the resource id.
        if (smsCntQry == null) {
            return super.update(resourceDataAccessor, requestData);
        }
        SalesCommonUtil.executeupdateMap(getConnection(), smsCntQry,
                saveQueries.get("UPDATE_COUNTER_PARAM"), requestData.getData());
        return requestData.getId().toString();
    }

    /**
     * Requires every location of the register to be among the logged-in user's locations. Both
     * queries bind id and loginId from params. The register's codes come back as one
     * comma-separated string.
     */
    private void validateUserLocation(RequestData requestData) throws InvalidRequestDataException {
        Map<String, Object> params = new HashMap<>(2);
        params.put(ID, requestData.getId());
        params.put(LOGIN_ID, getUserId());
        List<Map<String, Object>> tempLocation;
        try {
            tempLocation = new ArrayList<>();
            List<Map<String, Object>> userLocation = SalesCommonUtil.getResultSetData(
                    getConnection(), saveQueries.get("USR_LOC_QUERY"), params);
            Map<String, Object> registerLocation = SalesCommonUtil.getResultSetDataMap(getConnection(), REG_LOC_QUERY, params);
            List<String> locationList = new ArrayList<>(Arrays.asList(registerLocation.get("registerLocationId").toString().split(",")));

            // Each matching user location removes its code from the list, and whatever remains is
            // unmapped. For example, a register with "L1,L2" and a user holding L1 and L3 leaves
            // ["L2"], so the request is refused.
            for (Map<String, Object> locationMap : userLocation) {
                if (locationList.contains(locationMap.get("locationId").toString())) {
                    locationList.remove(locationMap.get("locationId").toString());
                    tempLocation.add(locationMap);
                }
            }

            userLocation.removeAll(tempLocation);

            if (!locationList.isEmpty()) {
                throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, "locationName",
                        "Few of Counter locations are not mapped for the logged in user");
            }
        } catch (DataAccessException dae) {
            // Database failures during the check surface as an internal processing error rather
            // than a data access error.
            throw new InvalidRequestDataException(APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, dae);
        }
    }
}
