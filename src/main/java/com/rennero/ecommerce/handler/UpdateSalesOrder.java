/*
 * Updates the status of an online sales order for the user identified by the X-Auth-Token header.
 * processRequest stores the token and the tenant's domain name before the base save handler runs,
 * and update uses both. update resolves the user, requires a non-empty status and adds domainUrl
 * to the request data. It then sends the change either to a stored procedure or, as JSON, to the
 * SalesOrderFactory object, depending on the BaseProduct setting. Only an output of "success" lets
 * update return the orderPK; anything else becomes an InvalidRequestDataException.
 */
package com.rennero.ecommerce.handler;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.rennero.ecommerce.transaction.SalesOrderFactory;
import com.rennero.ecommerce.util.EcommerceUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateSalesOrder extends DefaultAPISave {

    private String apiKey;
    
    private String domainUrl;

    private static final String DOMAIN_URL = "domainUrl";
    
    private final static Logger LOGGER = Logger.getLogger("UpdateSalesOrder.class");

    @Override
    public void processRequest(APIRequest apiRequest, APIResponse response) {
        this.apiKey = apiRequest.getHeader("X-Auth-Token");
        
        // A failure to read the tenant is only logged, so the save still runs and domainUrl keeps
        // its current value, which is null on a new handler.
        try {
            if (apiRequest.getTenant() != null) {
                LOGGER.log(Level.INFO, "Inside tenant ****************** ");
                domainUrl = apiRequest.getTenant().getDomainName();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[SalesOrder]Unable to get tenant database" + e.getMessage(), e);
        }
        super.processRequest(apiRequest, response);
    }

    @Override
    protected String update(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
            throws InvalidRequestDataException {

        try {

            Map<String, Object> reqData = requestData.getData();
            Connection connection = getConnection();

            // A null result means the API key matched no user, and the request is rejected.
            String userId = EcommerceUtil.getEcommerceUser(this.apiKey, connection);
            LOGGER.log(Level.INFO, "User::" + userId);
            if (userId == null) {
                // Invalid Api Key
                throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, "API_KEY",
                        "Invalid API Key");
            }

            String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");
            // databaseType 1 replaces the configured value with HQ, which matches none of the
            // three procedure products, so those requests always go to SalesOrderFactory.
            if (ConnectionUtil.databaseType == 1) {
                baseProduct = "HQ";
            }

            String output = "";
            String status = "";
            // A missing status, or one whose text is empty, is rejected before any order update is
            // made.
            if (reqData.get("status") == null || reqData.get("status").toString().isEmpty()) {
                throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_FIELD_LIST, "STATUS",
                        "Invalid Status");
            } else {
                status = reqData.get("status").toString();
            }
            LOGGER.log(Level.INFO, "domain url is  - output ****************** " + domainUrl);
            // domainUrl is added to the map before it is serialized, so the factory calls receive
            // it; the procedure calls do not use it.
            reqData.put(DOMAIN_URL, domainUrl);
            ObjectMapper mapper = getObjectMapper();
            LOGGER.log(Level.INFO, "Request Boydy is " + mapper.writeValueAsString(reqData));
            // Status "food ready", in any case, bills the order; every other status is a plain
            // status update.
            if (status.equalsIgnoreCase("food ready")) {
                // These three BaseProduct values call stored procedures directly. orderPK must
                // parse as an int; otherwise the NumberFormatException is caught below and
                // reported as INTERNAL_PROCESSING_ERROR.
                if ("DE".equalsIgnoreCase(baseProduct) || "RPOS6".equalsIgnoreCase(baseProduct) || "RPOS7".equalsIgnoreCase(baseProduct)) {
                    output = callBillProcedure(connection, Integer.parseInt(reqData.get("orderPK").toString()), 1, status);
                }else {
                    // The factory receives the user id, a flag of 1 and the whole request data as
                    // JSON.
                    output = SalesOrderFactory.getObject().updateOnlineSoBill(connection, userId, 1, mapper.writeValueAsString(reqData));
                }
            } else {
                if ("DE".equalsIgnoreCase(baseProduct) || "RPOS6".equalsIgnoreCase(baseProduct) || "RPOS7".equalsIgnoreCase(baseProduct)) {
                    // printRequired is 1 only for status "acknowledged": "Acknowledged" gives 1,
                    // while "delivered" gives 0.
                    output = callStatusUpdateProcedure(connection, Integer.parseInt(reqData.get("orderPK").toString()), status.equalsIgnoreCase("acknowledged")?1:0, status);
                }else {
                    output = SalesOrderFactory.getObject().updateOnlineSo(connection, userId, 1, mapper.writeValueAsString(reqData));
                }

            }
            LOGGER.log(Level.INFO, "Output is " + output);
            // Any output other than "success" (ignoring case) is reported as INVALID_REQUEST_DATA,
            // with the output text as the message.
            if (!output.equalsIgnoreCase("success")) {
                // Invalid Request
                APIErrorCodes.Errors errors = APIErrorCodes.Errors.INVALID_REQUEST_DATA;
                throw new InvalidRequestDataException(errors, output, output);

            }

            // On success, the request's orderPK is returned as the saved id.
            return reqData.get("orderPK").toString();
        } catch (InvalidRequestDataException irde) {
            throw irde;
        } catch (Exception e) {

            // Any other failure, including SQL errors, JSON serialization errors and an unparsable
            // orderPK, is wrapped as INTERNAL_PROCESSING_ERROR.
            LOGGER.log(Level.INFO, "[eCommerce] Exception while updating order due to - " + e.getMessage(), e);
            throw new InvalidRequestDataException(APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, e);
        }
    }
    
    /**
     * Calls Usp_ServQuickBillSave with the OUT result in position 1, then the print flag, the
     * order key and the constant "SOBILL", and returns the OUT value's text. The callable
     * statement is closed in finally, also when execution fails.
     */
    private String callBillProcedure(Connection connection, int orderPk, int printRequired, String status) throws
            SQLException {
        
        CallableStatement callableStatement = null;
        Statement statement = connection.createStatement();
        String output;
        
        LOGGER.log(Level.INFO, "Inside call procedure");
        try {
            callableStatement = connection.prepareCall("call Usp_ServQuickBillSave(?,?,?,?)");
            callableStatement.registerOutParameter(1, Types.VARCHAR);
            callableStatement.setInt(2, printRequired);
            callableStatement.setInt(3, orderPk);
            callableStatement.setString(4, "SOBILL");
            
             callableStatement.execute();
             callableStatement.getMoreResults();
             output = callableStatement.getObject(1).toString();
            
        } finally {
            if (callableStatement != null)
                callableStatement.close();
            statement.close();
        }
        
        LOGGER.log(Level.INFO, "Inside call procedure - output ****************** " + output);
        return output;
    }
    
    
    /**
     * Calls USP_Update_Order_Status with the order key, the status text and the print flag as
     * inputs, and reads the text result from OUT parameter 4. The statement is closed in finally.
     */
    private String callStatusUpdateProcedure(Connection connection, int orderPk, int printRequired, String status) throws
            SQLException {
        
        CallableStatement callableStatement = null;
        Statement statement = connection.createStatement();
        String output;
        try {
            callableStatement = connection.prepareCall("call USP_Update_Order_Status(?,?,?,?)");
            
            callableStatement.setInt(1, orderPk);
            callableStatement.setString(2, status);
            callableStatement.setInt(3, printRequired);
            callableStatement.registerOutParameter(4,Types.VARCHAR);
 
            callableStatement.execute();
            callableStatement.getMoreResults();
            output = callableStatement.getObject(4).toString();
            
        } finally {
            if (callableStatement != null)
                callableStatement.close();
            statement.close();
        }
        return output;
    }

    /**
     * Builds the mapper used to log and serialize reqData. Map entries with null values are left
     * out, so a null domainUrl does not appear in the JSON, and output is written unindented and
     * without a root wrapper.
     */
    private ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.configure(SerializationFeature.INDENT_OUTPUT, false);
        mapper.configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, true);
        mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, false);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        return mapper;
    }
}
