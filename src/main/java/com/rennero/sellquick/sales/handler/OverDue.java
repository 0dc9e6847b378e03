/*
 * Returns overdue records for one combination of customer, company and credit days. It reads the
 * three search parameters into customerDataMap and passes them to an OverdueDataAccessor. A read
 * by id, or a request missing any of the three parameters, gets a 200 response whose body is an
 * error object with a message instead of data. When the query finds rows they are streamed through
 * the serializer with a paging summary. When it finds none, a single placeholder entry with an
 * overdue amount of 0.0 is written. The accessor's prepared statements are closed after a
 * successful write.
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

public class OverDue extends DefaultAPIRead {
    
    private static final Logger LOGGER = Logger.getLogger("ProductRead.class");    
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    
    private static final String ERROR = "error";
    private static final String MESSAGE = "message";
    
    private static final String ID = "id";
    private static final String CUSTOMER_CODE = "customerCode";
    private static final String COMPANY_ID = "companyId";
    private static final String CREDIT_DAYS = "creditDays";
    private static final String OVER_DUE = "overDues";
    private static final String COMMA = ",";

    /**
     * Keys are the snake_case names the accessor receives. Values are the raw request strings, or
     * null when a parameter is absent.
     */
    Map<String,Object> customerDataMap = new HashMap<String,Object>();

    private String registerId;

    /**
     * responseData holds data under the error key. Both maps are filled during a request and
     * serialized by writeError.
     */
    final Map<String, Object> responseData = new HashMap<String, Object>();
    final Map<String, Object> data = new HashMap<String, Object>();

    @Override
    protected void processRead(APIRequest request, APIResponse response) throws IOException, SQLException, DataAccessException, ModelDefinitionException {   
   
        customerDataMap.put("customer_code",request.getParameter("customerCode"));
        customerDataMap.put("company_id",request.getParameter("companyId"));
        customerDataMap.put("credit_days",request.getParameter("creditDays"));
        Connection connection = this.getConnection();
        SerializerInterface serializer = response.getSerializer();
        if (serializer == null) {
            LOGGER.log(Level.SEVERE, "Null serializer found for request" + request.getPathInfo());
            throw new DataAccessException("Null serializer found");
        }
        // data is placed in responseData before its message is set. Because the map itself is
        // stored, the message still appears when writeError serializes it afterwards.
        if(request.isSearchById()){
            responseData.put(ERROR,data);
            data.put(MESSAGE,"id is not required");
            writeError(response, serializer);
        }
        else if(customerDataMap.get("customer_code") != null && customerDataMap.get("company_id") != null && customerDataMap.get("credit_days") != null){
            OverdueDataAccessor overdueDataAccess = new OverdueDataAccessor();
            // The start and end times are logged around the accessor query and the serialization,
            // which shows how long they take.
            LOGGER.log(Level.INFO, "Start Time" + new Date());
            writeRecord(serializer, connection, getSearchCriteriaList(), getTimeZoneId(), request, overdueDataAccess);
            LOGGER.log(Level.INFO, "End Time" + new Date());
            close(overdueDataAccess.getStatementMap());
        }else{
            responseData.put(ERROR,data);
            data.put(MESSAGE,"customerCode,companyId,creditDays is required in search params");
            writeError(response, serializer);
        }
    }

    private String getJson(Map<String, Object> responseData) throws IOException {
        StringWriter writer = new StringWriter();
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.writeValue(writer, responseData);
        return writer.toString();
    }

    /**
     * Error responses still use status 200, so the error shows only in the JSON body.
     */
    private void writeError(APIResponse response, SerializerInterface serializer) throws IOException {
        response.setStatus(200);
        serializer.writeRaw(getJson(responseData));
    }

    private void writeRecord(SerializerInterface serializer, Connection connection,
            List<Search> searchList, String timeZoneId, APIRequest request, OverdueDataAccessor overdueDataAccess) throws ModelDefinitionException, SQLException, DataAccessException, IOException {
        int count = 0;
        int totalRecords = 0;
        int totalPages = 0;
        Resource resource = request.getResource();
        String[] fields = request.getFields();
        String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);
        ResultSet parentRS = null;    
        try {
            parentRS = overdueDataAccess.getParentSegmentData(request, connection, searchList,customerDataMap);
            boolean hasRecords = parentRS.next();
            if (hasRecords) {
                serializer.writeRecordStart(OVER_DUE);
                serializer.writeArrayStart();
                // The total count and the page count come from static accessor methods given the
                // same search criteria and customer values as the row query.
                totalRecords = OverdueDataAccessor.getCount(searchList, resource.getRootSegment(), connection,customerDataMap);
                totalPages = OverdueDataAccessor.getTotalPages(totalRecords, request.getLimit());
                // Each row is written and then closed with writeRecordEnd under the overDues name.
                // The outer record is closed once more after the array.
                while (hasRecords) {
                        serializer.writeRecord(parentRS, resource.getRootSegment(), searchFields, timeZoneId,
                                false);
                        count++;                    
                    hasRecords = parentRS.next();
                    serializer.writeRecordEnd(OVER_DUE);
                }
                serializer.writeArrayEnd();
                serializer.writeSummary(count, totalRecords, request.getPage(), request.getLimit(), totalPages);
                serializer.writeRecordEnd(OVER_DUE);
            } else {
                // With no matching rows the response keeps the overDues wrapper but holds one raw
                // JSON object built by getDataMap, and no summary.
                serializer.writeRecordStart(OVER_DUE);
                serializer.writeArrayStart();
                serializer.writeRaw(getDataMap(customerDataMap));
                serializer.writeArrayEnd();
                serializer.writeRecordEnd(OVER_DUE);
            }
        } finally {
            DBUtils.closeResultSet(parentRS);
        }
    }

     /**
      * Closes each statement in the given map through DBUtils.
      */
     private void close(Map<String, NamedPreparedStatement> statementMap) {
        for (Map.Entry<String, NamedPreparedStatement> stmtMap : statementMap.entrySet()) {
            DBUtils.closeStatement(stmtMap.getValue());
        }
    }

    /**
     * Builds the zero-amount placeholder from the request's customer and company codes, giving an
     * object with customerCode, companyId and overDueAmount 0.0. If Jackson fails, the failure is
     * only logged and the initial res value is returned.
     */
    private String getDataMap(Map<String,Object> data) {
        String res = "";
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put(CUSTOMER_CODE,data.get("customer_code"));
        resultMap.put(COMPANY_ID,data.get("company_id"));
        resultMap.put("overDueAmount",0.0);
        try {
            res = OBJECT_MAPPER.writeValueAsString(resultMap);
        } catch (JsonProcessingException jpe) {
            LOGGER.log(Level.INFO, "JsonProcessingException occurred         : ");
        }
        return res;
    }

}
