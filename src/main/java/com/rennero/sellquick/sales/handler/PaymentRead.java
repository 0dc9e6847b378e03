/*
 * Serves payment reads: picks a user-specific or counter query set from the saved queries, then
 * streams matching payments through the response serializer. processRead sets per-request fields
 * (user id, credit-sale flag, queries, view name), which writeRecord then hands to
 * PaymentDataAccessor for the page and count queries. Each payment is followed by its child
 * segments, and only supportedAddOns is filled, from the vendor code. A search by id gets a JSON
 * error body instead, and the cached statements are closed after a normal read.
 */
package com.rennero.sellquick.sales.handler;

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
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes;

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

public class PaymentRead extends DefaultAPIRead {

    private static final Logger LOGGER = Logger.getLogger("PaymentRead.class");

    private static final String ERROR = "error";

    private static final String MESSAGE = "message";
    
    private static final String PAYMENTS = "payments";

    /**
     * Named SQL texts loaded at the start of each read; the keys used here choose the payment and
     * count queries.
     */
    private Map<String, String> saveQueries = new HashMap<String, String>();

    private static final String TYPE = "type";

    private static final String SUPPORTEDADDONS = "supportedAddOns";

    private static final String VENDORCODE = "vendorCode";

    private static final String ID = "id";         
    
    /**
     * The fields from here to tableName are set by processRead and read by writeRecord during the
     * same request.
     */
    private String userId;
    
    private boolean creditSale = false;
    
    private boolean isDemo = false;
    
    private String paymentQuery;
    
    private String countQuery;
    
    private String tableName;

    /**
     * The error body nests data under "error", so the message written into data appears inside it.
     */
    final Map<String, Object> responseData = new HashMap<String, Object>();

    final Map<String, Object> data = new HashMap<String, Object>();

    @Override
    protected void processRead(APIRequest request, APIResponse response) throws IOException,
                                                                                SQLException, DataAccessException, ModelDefinitionException {
        saveQueries = getSaveQueries();
        Connection conn = getConnection();  
        // String.valueOf turns a missing parameter into "null", so only the exact value "true"
        // enables demo mode.
        isDemo = String.valueOf(request.getParameter("demo")).equals("true");
        
        // The user view is used only when a userId is given, the user query is configured and the
        // request is not a demo. Any other case reads from the counter view without a user filter.
        if (request.getParameter("userId")!=null && saveQueries.get("GET_USER_PAYMENTS")!=null && !isDemo) {
            userId = request.getParameter("userId");
            creditSale = String.valueOf(request.getParameter("creditSale")).equals("true");
            paymentQuery = saveQueries.get("GET_USER_PAYMENTS");
            countQuery = saveQueries.get("GET_USER_PAYMENT_COUNT");
            tableName = "view_user_payments";
        }else{
            creditSale = String.valueOf(request.getParameter("creditSale")).equals("true");
            paymentQuery = saveQueries.get("GET_COUNTER_PAYMENTS");
            countQuery = saveQueries.get("GET_COUNTER_PAY_COUNT");
            tableName = "view_payments";    
        }               
       SerializerInterface serializer = response.getSerializer();
        if (serializer == null) {
            LOGGER.log(Level.SEVERE, "Null serializer found for request" + request.getPathInfo());
            throw new DataAccessException("Null serializer found");
        } else if (request.isSearchById()) {
            responseData.put(ERROR, data);
            data.put(MESSAGE, "id is not required");
            writeError(response, serializer);
            
        }else {
            final PaymentDataAccessor paymentDataAccessor = new PaymentDataAccessor();
            LOGGER.log(Level.INFO, "Start Time" + new Date());
            writeRecord(serializer, conn, getSearchCriteriaList(), getTimeZoneId(), request, paymentDataAccessor);
            LOGGER.log(Level.INFO, "End Time" + new Date());
            // Closes the statement cached by the accessor; the connection itself is not closed
            // here.
            close(paymentDataAccessor.getStatementMap());
        }
    } 
        

    /**
     * Serializes the map to a JSON string with Jackson.
     */
    private String getJson(Map<String, Object> responseData) throws IOException {
        StringWriter writer = new StringWriter();
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.writeValue(writer, responseData);
        return writer.toString();
    }
    
    /**
     * The error is sent with status 200, and the body written raw carries the message.
     */
    private void writeError(APIResponse response, SerializerInterface serializer) throws IOException {
        response.setStatus(200);
        serializer.writeRaw(getJson(responseData));
    }

    /**
     * Writes the page of payments with a summary, or the NO_RECORDS error when the page query
     * returns nothing. The parent result set is closed even when writing fails.
     */
    private void writeRecord(SerializerInterface serializer, Connection conn, List<Search> searchList, String timeZoneId,
                             APIRequest request, PaymentDataAccessor paymentDataAccessor) throws ModelDefinitionException,
                                                                                                 SQLException, DataAccessException, IOException {
        int count = 0, totalRecords = 0, totalPages = 0;
        Resource resource = request.getResource();        
        String[] fields = request.getFields();
        String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);
        ResultSet parentRS = null;
        try {
                        parentRS =
                                paymentDataAccessor.getParentSegmentData(request, conn, searchList, userId, paymentQuery, tableName);
                        // The first advance decides between the record list and the error, and it
                        // also positions the cursor on the first row.
                        boolean hasRecords = parentRS.next();
                        if (hasRecords) {
                                serializer.writeRecordStart(PAYMENTS);                
                                serializer.writeArrayStart();    
                                // The count query runs only when the page has at least one row,
                                // and uses the same filters, user id and view.
                                totalRecords =
                                        PaymentDataAccessor.getCount(searchList, resource.getRootSegment(),conn,userId,tableName,countQuery);
                                totalPages = PaymentDataAccessor.getTotalPages(totalRecords, request.getLimit());
                                while (hasRecords) {
                                    // Credit sale records are skipped unless they were requested
                                    if(!creditSale && "Credit Sale".equalsIgnoreCase(parentRS.getString(TYPE))){
                                        hasRecords = parentRS.next();
                                        continue;
                                    }
                                    serializer.writeRecord(parentRS, resource.getRootSegment(), searchFields, timeZoneId, false);
                                    // The vendor code from the current row selects the add-ons
                                    // written under it.
                                    int vendorCode = parentRS.getInt(VENDORCODE);
                                    readChildSegments(serializer, conn, vendorCode,paymentDataAccessor, timeZoneId, resource.getSegments());
                                    count++;
                                    hasRecords = parentRS.next();
                                    serializer.writeRecordEnd(PAYMENTS);
                                }
                                serializer.writeArrayEnd();
                                serializer.writeSummary(count, totalRecords, request.getPage(), request.getLimit(), totalPages
                                );
                                serializer.writeRecordEnd(PAYMENTS);
                        } else {                            
                             // Without rows, no record start, summary or count query is written.
                             serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());                               
                         }  
        } finally {
            DBUtils.closeResultSet(parentRS);
        }
    }

    /**
     * Every segment gets a start and end marker. Only supportedAddOns is queried, and any other
     * segment is written empty. Each child result set is closed before the next segment.
     */
    private void readChildSegments(SerializerInterface serializer, Connection conn,int vendorCode,
                                   PaymentDataAccessor paymentDataAccessor, String timeZoneId, List<Segment> segments) throws SQLException , IOException{
        for (Segment segment : segments) {
            ResultSet childRS = null;
            try {
                serializer.writeSegmentStart(segment.getName(), true);
                LOGGER.log(Level.INFO, segment.getName());
                if(SUPPORTEDADDONS.equals(segment.getName())){
                    childRS = paymentDataAccessor.getSupportedAddonsData(conn, vendorCode);
                }
                // A segment that was not queried leaves childRS null, so it counts as having no
                // records.
                boolean hasRecords = (childRS != null) && (childRS.next());
                if (hasRecords) {
                    while (hasRecords) {
                        serializer.writeRecord(childRS, segment,timeZoneId);
                        hasRecords = childRS.next();
                    }
                }
                serializer.writeSegmentEnd(segment.getName(), true);
            } finally {
                DBUtils.closeResultSet(childRS);
            }
        }        
        
    }        
    
    /**
     * Closes each statement in the accessor's map.
     */
    private void close(Map<String, NamedPreparedStatement> statementMap) {
        for (Map.Entry<String, NamedPreparedStatement> stmtMap : statementMap.entrySet()) {
            DBUtils.closeStatement(stmtMap.getValue());
        }

    }
}
