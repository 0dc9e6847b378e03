/*
 * Creates or updates the single user tied to a licensed add-on, identified by the skewCode request
 * parameter, in a two-step exchange. A request whose confirm parameter does not match the add-on's
 * order number is answered with 201 and that order number. A POST whose confirm does match is
 * saved in one transaction: each record gets a fresh API key and a hashed password, and is
 * inserted or, when an active user already exists for the add-on, updated. The stored API key is
 * then returned to the client. processRequest copies the request parameters into instance fields,
 * which beforeValidate, beforeCreate and create later read, and beforeValidate may also set the
 * existing-user ids.
 */
package com.rennero.ecommerce.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.ecommerce.license.LicenseDataFactory;
import com.rennero.ecommerce.license.LicenseInterface;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.DebugUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIRequestData;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.security.APITokenGenerator;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Handler to create or update the user of a licensed add-on in RSM_EMPLOYEE_MASTER
 *
 */
public class PostUser extends DefaultAPISave {
    /**
     * Logger shared by every step below; it also records the generated insert statements and the
     * OTP service response.
     */
    private static final Logger LOGGER = Logger.getLogger("User.class");
    private static final String USER_ID = "userId";
    private static final String PIN = "password";
    private static final String API_KEY = "apiKey";
    private static final String SKEW_CODE = "skewCode";
    private static final String USERS = "users";
    private static final String LICENCE_NOT_AVAILABLE = "Licence Not Available";
    /**
     * Counts users of one add-on whose master row is active; both 'A' and 'ACTIVE' count, because
     * create can write either form.
     */
    private static final String GET_USER_COUNT = "Select "
        + "count(*) as count from rsm_employee_dtl "
        + "inner join rsm_employee_master on rem_emp_id = userid where skew_code = ? "
        + "and (rem_active = 'A' or rem_active = 'ACTIVE')";
    private static final String GET_API_KEY = "select API_KEY apiKey from rsm_employee_dtl where USERID = ?";
    /**
     * Finds the active master row of the add-on's current user, together with its detail row ID;
     * getExistingId keeps only the first row returned.
     */
    private static final String GET_ID =
        "select REM_EMP_ID userId, ID id from rsm_employee_master inner join rsm_employee_dtl on "
        + "rem_emp_id = userid where skew_code = ? and rem_active = 'A'";
    /**
     * Counts active users with the given login name who belong to another add-on or have no detail
     * row; the current add-on's own user is excluded, so re-saving it is not a duplicate.
     */
    private static final String DUPLICATE_CHECK =
        "select count(*) as count from rsm_employee_master left join rsm_employee_dtl "
        + "on rem_emp_id = userId"
        + " where rem_emp_userid = ? and (skew_code <> ? or skew_code is null)"
        + "  and rem_active = 'A'";
    private static final String SQL_EXCEPTION = "SQL Exception";
    private static final String COUNT = "count";
    private static final String NO_SUCH_ALGORITHM = "No such algorithm exception";
    private static final String OTP = "otp";
    private static final String REASON = "reason";
    private static final String PURPOSE = "purpose";
    private static final String VALIDATE_OTP = "validate_otp";
    private static final String POST = "POST";
    private static final String SAM_URL_PROP = "ECOMMERCE_SAM_URL";
    private static final String ORDER_NO = "order_no";
    private static final String VALID = "valid";
    private static final String ID = "id";
    private static final String AUTO_ID = "autoId";

    private static final String CONFIRM = "confirm";
    private static final String USER_NAME = "userName";

    /**
     * Per-request state held on the handler. processRequest sets the first four request-derived
     * fields before init, and the validation and save hooks read them afterwards.
     */
    private String skewCode;
    private String otp;
    /**
     * existingId and apiKeyAutoId are set only by getExistingId. While existingId is null,
     * processCreate inserts a new user instead of updating one.
     */
    private String existingId;
    private String apiKeyAutoId;
    private String confirm;
    private String userName;

    private LicenseInterface licenseInfo;

    /**
     * Handles the request and process the response
     *
     * @param apiRequest  APIRequest object to fetch the parameters from the request passed from client
     * @param apiResponse APIResponse object to write the response content and status to the output
     */
    @Override
    public void processRequest(APIRequest apiRequest, APIResponse apiResponse) {
        try {
            // The license lookup is needed by every later step, so a missing implementation ends
            // the request with 500 before any parameter is read.
            licenseInfo = LicenseDataFactory.getLicenseInfo();

            if (licenseInfo == null) {
                LOGGER.log(Level.SEVERE, "License implementation not found ###### ");

                apiResponse.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
                return;
            }

            skewCode = apiRequest.getParameter(SKEW_CODE);
            otp = apiRequest.getParameter(OTP);
            confirm = apiRequest.getParameter(CONFIRM);
            userName = apiRequest.getParameter(USER_NAME);

            // When init fails it is left to write its own response, and this method only returns.
            if (!init(apiRequest, apiResponse)) {
                return;
            }

            // The second step of the exchange is recognised only by an exact match between confirm
            // and the add-on's order number; a null confirm always takes the else branch.
            if (confirm != null && confirm.equals(licenseInfo.getAddOnOrderNumber(skewCode))) {
                boolean success = false;
                // Auto-commit is switched off so that the master, location and detail rows written
                // for every record are committed together, and only when processCreate reports
                // success.
                getConnection().setAutoCommit(false);

                String requestMethod = apiRequest.getMethod();

                // For any method other than POST, success stays false, so nothing is committed and
                // no response is written here.
                if ("POST".equalsIgnoreCase(requestMethod)) {
                    success = processCreate(apiRequest, apiResponse);
                }

                if (success) {
                    getConnection().commit();
                    audit(apiRequest);
                }
            } else {
                // First step: the add-on's order number is sent back as the only id. The client
                // must echo it as confirm to perform the save.
                List<String> ids = new ArrayList<String>(1);
                ids.add(licenseInfo.getAddOnOrderNumber(skewCode));

                sendSuccessResponse(apiRequest, apiResponse, ids, HttpServletResponse.SC_CREATED);
            }
        } catch (DataAccessException dax) {
            DBUtils.rollback(getConnection());

            DebugUtil.printRequestDetails(apiRequest);
            LOGGER.log(Level.SEVERE, "DataAccessException occurred while processing request : ", dax);

            // A generic database failure is hidden behind an internal-processing error with status
            // 500. Any other data-access error is passed to the client with status 400.
            if (dax.getError() == APIErrorCodes.Errors.GENERIC_DATABASE_ERROR) {
                apiResponse.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
            } else {
                apiResponse.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, dax.getError());
            }
        } catch (InvalidRequestDataException irx) {
            DBUtils.rollback(getConnection());

            DebugUtil.printRequestDetails(apiRequest);
            LOGGER.log(Level.SEVERE, "InvalidRequestDataException occurred while processing request ", irx);

            apiResponse.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, irx.toJSONString());

        } catch (SQLException se) {
            DBUtils.rollback(getConnection());
            DebugUtil.printRequestDetails(apiRequest);
            LOGGER.log(Level.SEVERE, "SQLException occurred while processing request - ErrorCode is: {0}",
                se.getErrorCode());
            LOGGER.log(Level.SEVERE, "SQLException occurred while processing request : ", se);
            apiResponse.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
        } catch (IOException io) {
            LOGGER.log(Level.SEVERE, "IOException occurred while processing request : ", io);
            apiResponse.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
        } finally {
            // Runs whether the request succeeded or failed, after any commit or rollback above.
            super.destroy();
        }
    }

    private Boolean processCreate(APIRequest request, APIResponse response) throws DataAccessException,
        InvalidRequestDataException {

        // Each element of the request data is saved in turn, and ids collects one API key per
        // element, in the same order.
        APIRequestData apiRequestData = getRequestData();
        List<String> ids = new ArrayList<String>(apiRequestData.size());
        ResourceDataAccessor rda = new ResourceDataAccessor(getFilteredResource(), getConnection());

        if (request.isBulkOperation()) {
            beforeBulkCreate(apiRequestData); //update meta data - pre save operation
        }

        for (RequestData requestData : apiRequestData) {
            beforeCreate(requestData); //update meta data - pre save operation
            String createdId;

            // existingId is set only when beforeValidate found that the add-on already has an
            // active user and the request was confirmed. In that case the record updates that user
            // instead of creating a second one.
            if (existingId == null) {
                createdId = create(rda, requestData); // save the resource to database
            } else {
                // Location data is removed, so the inherited update never receives it; only create
                // writes an RSM_LOCATION row.
                requestData.getData().remove("userLocations");

                createdId = update(rda, requestData); // update the resource
            }

            // The saved user id is replaced by the API key read back from rsm_employee_dtl, so the
            // client receives keys, not employee ids.
            createdId = getAPIKey(createdId, getConnection());

            // No key found, or a failed lookup, aborts the batch with 500 and false, so
            // processRequest neither commits nor audits.
            if (createdId == null) {
                response.setStatus(500);
                return false;
            }

            ids.add(createdId);
        }

        rda.close();

        // The response is written before processRequest commits. A failure to write it is reported
        // here and does not stop the commit.
        try {
            sendSuccessResponse(request, response, ids, HttpServletResponse.SC_CREATED/*201*/);
        } catch (IOException iox) {
            LOGGER.log(Level.SEVERE, "IOException occurred while processing request : ", iox);
            response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
        }

        return true;
    }

    /**
     * Saves the resource details in database and return generated id
     *
     * @param rda Data accessor to get the database queries and attribute associations
     * @param rd  Resource details required to update in the database
     * @return generated resource id
     */
    @Override
    protected String create(ResourceDataAccessor rda, RequestData rd) {
        // Three rows are written for one user: the employee master row, its location row and the
        // add-on detail row holding the API key, all keyed by the same computed employee id.
        String insertHdr =
            "INSERT INTO RSM_EMPLOYEE_MASTER (RETAIL_OUTLET_ID, REM_ACTIVE, REM_EMP_PASSWORD, REM_EMP_ID, "
                + "REM_SYSTEM_ACCESS, REM_EMP_USERID,REM_ROLE_ID) "
                + " VALUES " + " (?, ?, ?, ?, ?, ?, ?)";
        String insertLocation = "INSERT INTO RSM_LOCATION (RL_LOCATION_ID, RL_EMP_ID) " + " VALUES " + " (?, ?)";

        String insertAPIKey =
            "insert into rsm_employee_dtl (userid, skew_Code, api_Key, is_location_spec)"
                + " values "
                + "(?,?,?,?)";
        // The next id is one above the highest existing id below 5001; for example, existing ids 1
        // to 12 give "13".
        String maxIdQuery = "select max(rem_emp_id) +1  as id from rsm_employee_master where rem_emp_id < 5001";
        // Only the presence of a row with this fixed product code matters; it selects how the
        // status value is stored.
        String statusQuery = "select msm_prod_code from med_shop_mast where msm_prod_code = '601-06.0SL'";
        Connection connection = null;

        ResultSet rs = null;
        PreparedStatement ps = null;
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        PreparedStatement ps3 = null;
        ResultSet rs1 = null;
        String maxId = "0";

        try {
            connection = this.getConnection();
            maxId = DatabaseUtil.getString(connection, maxIdQuery);
            ps = connection.prepareStatement(insertHdr);
            ps1 = connection.prepareStatement(insertLocation);
            ps2 = connection.prepareStatement(insertAPIKey);
            ps3 = connection.prepareStatement(statusQuery);
            rs1 = ps3.executeQuery();

            // When that product row exists, a status of "A" in any case is stored as ACTIVE and
            // anything else as INACTIVE. Otherwise the status is stored exactly as given, for
            // example "A".
            ps.setInt(1, 1);
            if (rs1.next()) {
                ps.setString(2, (rd.get("status").toString().equalsIgnoreCase("A")) ? "ACTIVE" : "INACTIVE");
            } else {
                ps.setString(2, rd.get("status") + "");
            }

            // By this point beforeCreate has replaced the password with its MD5 hex string.
            ps.setString(3, rd.get(PIN) + "");
            ps.setInt(4, Integer.parseInt(maxId));
            ps.setString(5, "Y");
            ps.setString(6, rd.get(USER_ID) + "");
            ps.setInt(7, 20001);
            // userLocations and apiKey are read as nested maps; location needs an "id" and apiKey
            // needs the key and an "isLocSpec" flag.
            Map<String, Object> location = (Map<String, Object>) rd.getData().get("userLocations");
            Map<String, Object> apiKey = (Map<String, Object>) rd.getData().get(API_KEY);
            ps1.setInt(1, Integer.parseInt(location.get(ID).toString()));
            ps1.setInt(2, Integer.parseInt(maxId));
            ps2.setInt(1, Integer.parseInt(maxId));
            // skewCode must parse as an integer here, even though the other queries bind it as a
            // string.
            ps2.setInt(2, Integer.parseInt(skewCode));
            ps2.setString(3, apiKey.get(API_KEY) + "");
            ps2.setString(4, apiKey.get("isLocSpec") + "");
            LOGGER.log(Level.INFO, "Create User Query  1:::: " + ps.toString());
            LOGGER.log(Level.INFO, "Create User Query  2:::: " + ps1.toString());
            LOGGER.log(Level.INFO, "Create User Query  3:::: " + ps2.toString());
            ps.executeUpdate();
            ps1.executeUpdate();
            ps2.executeUpdate();
        } catch (Exception se) {
            LOGGER.log(Level.SEVERE, "IOException occurred while processing request : ", se);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (rs1 != null) {
                    rs1.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (ps1 != null) {
                    ps1.close();
                }
                if (ps2 != null) {
                    ps2.close();
                }
                if (ps3 != null) {
                    ps3.close();
                }
            } catch (SQLException se) {
                LOGGER.log(Level.SEVERE, "IOException occurred while closing statements ", se);
            }
        }

        // Returns the computed employee id as text; it is "0" only if reading the next id failed.
        return maxId;
    }

    /**
     * Sends the success response to client
     *
     * @param request  APIRequest object which contains the request from client
     * @param response APIResponse object which used to set the response status and content to output
     * @param ids      Generated resource ids
     * @throws IOException
     */
    private void sendSuccessResponse(APIRequest request, APIResponse response, List<String> ids, int status)
        throws IOException {
        // A bulk request receives every id as an array, and a single request receives only the
        // first id.
        response.setStatus(status);

        if (request.isBulkOperation()) {
            response.sendSuccessResponse(ids.toArray(new String[ids.size()]));
        } else {
            response.sendSuccessResponse(ids.get(0));
        }
    }

    /**
     * Reads licenseInfo, skewCode, confirm, userName and otp, so it depends on processRequest
     * having set them. Every rejection is raised as an InvalidRequestDataException carrying
     * UNABLE_TO_PROCESS_REQUEST.
     */
    protected void beforeValidate() throws InvalidRequestDataException {
        APIErrorCodes.Errors errors = APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST;
        Map<String, Object> otpValidation = new HashMap<String, Object>();

        try {
            // A missing order number means no license exists for this add-on, and an inactive
            // license is rejected with its own status description.
            if (licenseInfo.getAddOnOrderNumber(skewCode) == null) {
                throw new InvalidRequestDataException(errors, USERS, LICENCE_NOT_AVAILABLE);
            }

            if (!licenseInfo.isActive(skewCode)) {
                throw new InvalidRequestDataException(errors, USERS, licenseInfo.getLicStatusDesc(skewCode));
            }

            // Checks for the first, unconfirmed step: the user name must be free, and the OTP must
            // pass, unless the demo project property is TRUE.
            if (confirm == null || !confirm.equals(licenseInfo.getAddOnOrderNumber(skewCode))) {
                if (isDuplicate(userName, skewCode, getConnection())) {
                    throw new InvalidRequestDataException(errors, USER_NAME, "User name already exists");
                }
                if ("TRUE".equalsIgnoreCase(DatabaseUtil.getProjectProperty("MAGENTO_DEMO"))) {
                    otpValidation.put(VALID, "true");
                } else {
                    validateOTP(licenseInfo.getAddOnOrderNumber(skewCode), otp, otpValidation);
                }

                // If the OTP call failed before VALID was set, get(VALID) is null and toString
                // throws. The generic catch below turns this into a rejection whose text is the
                // exception message.
                if (!Boolean.parseBoolean(otpValidation.get(VALID).toString())) {
                    throw new InvalidRequestDataException(errors, OTP, otpValidation.get(REASON).toString());
                }
            }

            // A false result means the add-on already has an active user, or the count query
            // failed.
            if (!validateNumberOfUsers(skewCode, getConnection())) {
                LOGGER.log(Level.INFO, confirm + " ::::: " + licenseInfo.getAddOnOrderNumber(skewCode));
                // Without confirmation, a second user is refused. With confirmation, the name is
                // checked again and the existing user's ids are loaded, which makes processCreate
                // update that user.
                if (confirm == null || !confirm.equals(licenseInfo.getAddOnOrderNumber(skewCode))) {
                    throw new InvalidRequestDataException(errors, licenseInfo.getAddOnOrderNumber(skewCode),
                        "Number of users exceeded");
                } else {
                    if (isDuplicate(userName, skewCode, getConnection())) {
                        throw new InvalidRequestDataException(errors, USER_NAME, "User name already exists");
                    }

                    getExistingId(skewCode, getConnection());
                }
            }
        } catch (InvalidRequestDataException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while validation process", e);
            throw new InvalidRequestDataException(errors, e.getMessage(), e.getMessage());
        }
    }

    /**
     * Prepares one record before saving. It adds a new API key, fills the detail map with the auto
     * id and user id found during validation, and replaces the plain password with its MD5 hex
     * digest.
     */
    protected void beforeCreate(RequestData requestData) throws DataAccessException, InvalidRequestDataException {
        Map<String, Object> data = requestData.getData();

        Map<String, Object> apiKeyData = (Map<String, Object>) data.get(API_KEY);

        String userId = data.get(USER_ID).toString();

        try {
            apiKeyData.put(API_KEY, generateAPIKey(userId));

            apiKeyData.put(AUTO_ID, apiKeyAutoId);
            // existingId is null on the create path, so both the detail map's userId and the
            // record's id are null there.
            apiKeyData.put(USER_ID, existingId);

            data.put(API_KEY, apiKeyData);
            data.put(ID, existingId);
            // A password key with no value makes toString throw here, because only
            // NoSuchAlgorithmException is caught.
            data.put(PIN, generateMD5(data.get(PIN).toString()));
        } catch (NoSuchAlgorithmException nsae) {
            LOGGER.log(Level.SEVERE, NO_SUCH_ALGORITHM, nsae);
            throw new DataAccessException(NO_SUCH_ALGORITHM, nsae);
        }
    }

    /**
     * Returns true only when the add-on has no active user at all: a count of 1 or more, or a SQL
     * error, gives false.
     */
    private Boolean validateNumberOfUsers(String skewCode, Connection connection) {
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            statement = connection.prepareStatement(GET_USER_COUNT);
            statement.setString(1, skewCode);

            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                int count = resultSet.getInt(COUNT);

                if (count >= 1) {
                    return false;
                }
            }
        } catch (SQLException se) {
            LOGGER.log(Level.SEVERE, SQL_EXCEPTION, se);

            return false;
        } finally {
            try {
                if (statement != null && resultSet != null) {
                    statement.close();
                    resultSet.close();
                }
            } catch (SQLException se) {
                LOGGER.log(Level.SEVERE, SQL_EXCEPTION, se);
            }
        }

        return true;
    }

    /**
     * A SQL error is treated as a duplicate, so the request is refused rather than risking a
     * second active user with the same name.
     */
    private Boolean isDuplicate(String userName, String skewCode, Connection connection) {
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            statement = connection.prepareStatement(DUPLICATE_CHECK);
            statement.setString(1, userName);
            statement.setString(2, skewCode);

            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                int count = resultSet.getInt(COUNT);
                LOGGER.log(Level.INFO, count + "");

                if (count >= 1) {
                    return true;
                }

            }
        } catch (SQLException se) {
            LOGGER.log(Level.SEVERE, SQL_EXCEPTION, se);

            return true;
        } finally {
            try {
                if (statement != null && resultSet != null) {
                    statement.close();
                    resultSet.close();
                }
            } catch (SQLException se) {
                LOGGER.log(Level.SEVERE, SQL_EXCEPTION, se);
            }
        }

        return false;
    }

    /**
     * Returns null both when no detail row exists for the user id and when the query fails;
     * processCreate treats either case as a failed save.
     */
    private String getAPIKey(String userId, Connection connection) {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String apiKey = null;

        try {
            statement = connection.prepareStatement(GET_API_KEY);
            statement.setString(1, userId);

            resultSet = statement.executeQuery();
            LOGGER.log(Level.INFO, "before getting api key :::");
            if (resultSet.next()) {
                apiKey = resultSet.getString(API_KEY);
                LOGGER.log(Level.INFO, "API KEY retrieved");
            }
        } catch (SQLException se) {
            LOGGER.log(Level.SEVERE, SQL_EXCEPTION, se);

            return null;
        } finally {
            try {
                if (statement != null && resultSet != null) {
                    statement.close();
                    resultSet.close();
                }
            } catch (SQLException se) {
                LOGGER.log(Level.SEVERE, SQL_EXCEPTION, se);
            }
        }

        return apiKey;
    }

    /**
     * Sets existingId and apiKeyAutoId from the first matching row. When there is no row or a SQL
     * error occurs, both keep their previous values.
     */
    private void getExistingId(String skewCode, Connection connection) {
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            statement = connection.prepareStatement(GET_ID);
            statement.setString(1, skewCode);

            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                existingId = resultSet.getString(USER_ID);
                apiKeyAutoId = resultSet.getString(ID);
            }
        } catch (SQLException se) {
            LOGGER.log(Level.SEVERE, SQL_EXCEPTION, se);
        } finally {
            try {
                if (statement != null && resultSet != null) {
                    statement.close();
                    resultSet.close();
                }
            } catch (SQLException se) {
                LOGGER.log(Level.SEVERE, SQL_EXCEPTION, se);
            }
        }
    }

    /**
     * The digest is read as a positive BigInteger, so leading zero nibbles are dropped. A digest
     * beginning with byte 0x0f therefore yields 31 hex characters instead of 32. The bytes come
     * from the platform default charset.
     */
    private String generateMD5(String content) throws NoSuchAlgorithmException {
        byte[] bytesOfMessage = content.getBytes();
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] digest = messageDigest.digest(bytesOfMessage);
        BigInteger bigInt = new BigInteger(1, digest);

        return bigInt.toString(16);
    }

    /**
     * Any failure in token generation is wrapped as a DataAccessException, which processRequest
     * reports with status 400.
     */
    private String generateAPIKey(String userId) throws DataAccessException {
        String apiKey = null;

        try {
            apiKey = APITokenGenerator.generateToken(userId);
        } catch (Exception e) {
            throw new DataAccessException("unable to generate apiKey", e);
        }

        return apiKey;
    }

    /**
     * Posts purpose, order number and OTP as JSON to the URL held in the ECOMMERCE_SAM_URL project
     * property, then reads the whole reply. It fills otpValidation with VALID and REASON and
     * returns nothing.
     */
    private void validateOTP(String orderNo, String otp, Map<String, Object> otpValidation) {
        HttpURLConnection httpURLConnection;
        OutputStreamWriter wr;
        BufferedReader bufferedReader;
        StringBuilder response = new StringBuilder();

        try {
            String samUrl = DatabaseUtil.getProjectProperty(SAM_URL_PROP);
            URL url = new URL(samUrl);

            httpURLConnection = (HttpURLConnection)url.openConnection();
            httpURLConnection.setRequestMethod(POST);

            JSONObject requestData = new JSONObject();
            requestData.put(PURPOSE, VALIDATE_OTP);
            requestData.put(ORDER_NO, orderNo);
            requestData.put(OTP, otp);

            httpURLConnection.setDoOutput(true);
            wr = new OutputStreamWriter(httpURLConnection.getOutputStream());
            wr.write(requestData.toString());
            wr.flush();
            bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            String inputLine;

            while ((inputLine = bufferedReader.readLine()) != null) {
                response.append(inputLine);
            }

            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, Object> responseMap = objectMapper.readValue(response.toString(), HashMap.class);
            LOGGER.log(Level.INFO, "Response from SAM" + response);

            // VALID becomes the string "true" only when the reply's status equals "success",
            // ignoring case.
            otpValidation.put(VALID, "" + responseMap.get("status").
                toString().equalsIgnoreCase("success"));

            //Setting up success message
            if (responseMap.get("status").toString().equalsIgnoreCase("success")) {
                responseMap.put("message", "");
                responseMap.put("error_code", "");
            }

            final String licenseMessage;
            // Error codes M001 and M003 are replaced by one fixed explanation; any other failure
            // passes the service's own message through.
            if ((responseMap.get("error_code").toString().equalsIgnoreCase("M001"))
                    || responseMap.get("error_code").toString().equalsIgnoreCase("M003")) {
                licenseMessage = "either you did not buy the license yet or your license details are not synced yet in your POS software";
            } else {
                licenseMessage = responseMap.get("message").toString();
            }

            otpValidation.put(REASON, licenseMessage);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while validating otp with SAM", e);
        }
    }
}
