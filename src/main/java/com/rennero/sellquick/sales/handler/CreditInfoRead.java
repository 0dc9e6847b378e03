/*
 * Serves a read request for one customer's credit figures. It copies the customerCode and
 * companyId request parameters into customerDataMap as ledgercode and companycode, adds actype 1,
 * and then either writes an error JSON or streams rows from CreditInfoDataAccessor through the
 * response serializer. When the query returns no rows, it writes a single placeholder record with
 * zero outstanding and overdue amounts. writeRecord closes the result set, and processRead
 * afterwards closes the statements the accessor cached.
 */
package com.rennero.sellquick.sales.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.serializer.SerializerInterface;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CreditInfoRead extends DefaultAPIRead {

    private static final Logger LOGGER = Logger.getLogger("CreditInfoRead.class");
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
private static final String ERROR = "error";
    private static final String MESSAGE = "message";
    private static final String ID = "id";
    private static final String CUSTOMER_CODE="customerCode";
    private static final String COMPANY_ID="companyId";
    private static final String CREDIT_DAYS = "creditDays";
    private static final String CREDIT_INFO = "creditInfos";
    private static final String COMMA = ",";
    
    /**
     * Instance state that every processRead call refills, with all three keys rewritten each time,
     * and that then feeds both the query parameters and the placeholder record.
     */
    Map<String, Object> customerDataMap = new HashMap<>();
  
     private Map<String, String> saveQueries = new HashMap<>();
    private String registerId;
/**
 * responseData holds data under 'error', so the serialized body is {"error":{"message":...}}. Both
 * maps are instance fields kept between requests.
 */
final Map<String, Object> responseData = new HashMap<>();
final Map<String, Object> data = new HashMap<>();


     @Override
    protected void processRead(APIRequest request, APIResponse response) throws IOException, SQLException, DataAccessException, ModelDefinitionException {
         saveQueries = getSaveQueries(); 
         customerDataMap.put("ledgercode", request.getParameter(CUSTOMER_CODE));
         customerDataMap.put("companycode", request.getParameter(COMPANY_ID));
         customerDataMap.put("actype", 1);

        Connection connection = getConnection();
        SerializerInterface serializer = response.getSerializer();
        // If serializer is null means response will not be generated so throwing error as technical issue
        if (serializer == null) {
            LOGGER.log(Level.SEVERE, "Null serializer found for request" + request.getPathInfo());
            throw new DataAccessException("Null serializer found");
        }
        if (request.isSearchById()) { // search by id is not supported, an error response is written
            // data is stored before its message is set. Because responseData holds the same map
            // object, the message still appears in the JSON.
            responseData.put("error", data);
            data.put("message", "id is not required");

            writeError(response, serializer);
        } else if(customerDataMap.get("ledgercode") != null  && customerDataMap.get("companycode") != null){
            // Constructing the accessor also installs saveQueries into its static map, which
            // getCount reads later.
            CreditInfoDataAccessor creditInfoDataAccessor = new CreditInfoDataAccessor(saveQueries);
          
            LOGGER.log(Level.INFO, "Start Time" + new Date());
            writeRecord(serializer, connection, getSearchCriteriaList(), getTimeZoneId(), request,creditInfoDataAccessor);
            LOGGER.log(Level.INFO, "End Time" + new Date());
            // Closes the statement the accessor cached; writeRecord closes only the result set, so
            // the statement stays open until here.
            close(creditInfoDataAccessor.getStatementMap());
        }else{
           responseData.put("error", data);
            data.put("message", "customerCode,companyId is required in search params");
            writeError(response, serializer); 
        }
    }
    private String getJson(Map<String, Object> responseData) throws IOException {
        StringWriter writer = new StringWriter();
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.writeValue(writer, responseData);
        return writer.toString();
    }

 
    private void writeError(APIResponse response, SerializerInterface serializer) throws IOException {
        // Errors are sent with status 200 and the error object as the raw body, so clients must
        // inspect the JSON rather than the status.
        response.setStatus(200);
        serializer.writeRaw(getJson(responseData));
       
    }
 private void writeRecord(SerializerInterface serializer, Connection connection, List<Search> searchList,
            String timeZoneId, APIRequest request, CreditInfoDataAccessor creditInfoDataAccessor)
            throws ModelDefinitionException, SQLException, DataAccessException, IOException {
        int count = 0;
        int totalRecords = 0;
        int totalPages = 0;

        Resource resource = request.getResource();
        String[] fields = request.getFields();
        String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);
        ResultSet parentRS = null;
        try {
            parentRS = creditInfoDataAccessor.getParentSegmentData(request, connection, searchList,customerDataMap);
            // This single next() call both decides which layout to write and makes the first row
            // current, so the loop writes that row before advancing.
            boolean hasRecords = parentRS.next();
          
            if (hasRecords) {
                serializer.writeRecordStart(CREDIT_INFO);
                serializer.writeArrayStart();
                // The count query runs only when rows exist, using the same customer parameters.
                // totalPages comes from OverdueDataAccessor, not from the accessor used here.
                totalRecords = CreditInfoDataAccessor.getCount(searchList, resource.getRootSegment(), connection,customerDataMap);
                totalPages = OverdueDataAccessor.getTotalPages(totalRecords, request.getLimit());
                while (hasRecords) {
                    serializer.writeRecord(parentRS, resource.getRootSegment(), searchFields, timeZoneId, false);
                    count++;
                    hasRecords = parentRS.next();
                       serializer.writeRecordEnd(CREDIT_INFO);
                }
                serializer.writeArrayEnd();
                // count is the number of rows written for this page; totalRecords is the full
                // count from the count query.
                serializer.writeSummary(count, totalRecords, request.getPage(), request.getLimit(), totalPages);
                serializer.writeRecordEnd(CREDIT_INFO);
            }
//            write values when no record is found in view
//            in case of false we are writing the values as 0.0 for outstanding and overdue
            
            else  {
                serializer.writeRecordStart(CREDIT_INFO);
                serializer.writeArrayStart();
                    // getDataMap supplies the placeholder JSON; if serialization fails, writeRaw
                    // receives an empty string.
                    serializer.writeRaw(getDataMap(customerDataMap));
                serializer.writeArrayEnd();
                serializer.writeRecordEnd(CREDIT_INFO);
            }
        } finally {
            // The result set is closed even when serialization throws; the statement is closed
            // later by processRead.
            DBUtils.closeResultSet(parentRS);
        }
    }

 /**
  * Closes each statement in the accessor's own map.
  */
 private void close(Map<String, NamedPreparedStatement> statementMap) {
    for (Map.Entry<String, NamedPreparedStatement> stmtMap : statementMap.entrySet()) {
      DBUtils.closeStatement(stmtMap.getValue());
    }
  }

    /**
     * Builds {customerCode, companyId, outstanding 0.0, overDueAmount 0.0} from the ledgercode and
     * companycode entries. On JsonProcessingException it logs and returns an empty string.
     */
    private String getDataMap(Map<String, Object> data) {
        String res = "";
        Map<String, Object> resultMap = new HashMap<>();
            resultMap.put(CUSTOMER_CODE, data.get("ledgercode"));
            resultMap.put(COMPANY_ID, data.get("companycode"));
            resultMap.put("outstanding", 0.0);
            resultMap.put("overDueAmount", 0.0);
            
        try {
            res = OBJECT_MAPPER.writeValueAsString(resultMap);
        } catch (JsonProcessingException jpe) {
            LOGGER.log(Level.INFO, "JsonProcessingException occurred         : ");
        }
        return res;
    }
    
}
