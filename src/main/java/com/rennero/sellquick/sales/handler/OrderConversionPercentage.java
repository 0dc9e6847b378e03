/*
 * Computes, for one user over a start and end date, how many visits and orders were recorded and
 * what share of visits turned into orders, then writes that as a single serialized record.
 * processRead parses the inputs into instance fields. getVisitCount and getOrderCount read those
 * fields and run the REP_VISIT_COUNT and REP_ORDER_COUNT queries taken from getSaveQueries. The
 * two counts and the percentage go into responseData, which writeRecord turns into JSON inside the
 * serializer's record, array and summary calls.
 */
package com.rennero.sellquick.sales.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Date;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrderConversionPercentage extends DefaultAPIRead {
  
    private static final Logger LOGGER = Logger.getLogger("OrderConversionPercentage.class");

  
    private static final String ORDER_CONVERSION_PERCENTAGE = "orderConversionPercentage";
    private static final String ID = "id";
    private static final String ORDER_COUNT = "orderCount";
    private static final String VISIT_COUNT = "visitCount";
    private static final String PERCENTAGE = "percentage";

    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    private static final String USER_ID = "userId";

    private Integer userId;
    private Date startDate;
    private Date endDate;

    private Map<String, String> saveQueries = new HashMap<String, String>();

    final Map<String, Object> responseData = new HashMap<String, Object>();

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private SimpleDateFormat sdf_format = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void processRead(APIRequest request, APIResponse response)
            throws IOException, SQLException, DataAccessException, ModelDefinitionException {
       
        // The query map must be loaded before either count method runs, because both look up their
        // SQL in it.
        saveQueries = getSaveQueries();

        // A missing or non-numeric userId makes parseInt throw NumberFormatException before any
        // query runs.
        userId = Integer.parseInt(request.getParameter(USER_ID));

        double visitCount = 0;
        double orderCount = 0;
        double percentage = 0;
        
        // Both dates must be yyyy-MM-dd. A missing or malformed value ends the request with an
        // INVALID_REQUEST_DATA DataAccessException.
        try{
            java.util.Date date = sdf_format.parse(request.getParameter(START_DATE));
            startDate = new java.sql.Date(date.getTime());
            date = sdf_format.parse(request.getParameter(END_DATE));
            endDate = new java.sql.Date(date.getTime());
        }catch(Exception exe){
            LOGGER.log(Level.INFO, "Please Give correct Date Format....");
            throw new DataAccessException("Please Give correct Date Format....", APIErrorCodes.Errors.INVALID_REQUEST_DATA, exe);
        }

        visitCount = getVisitCount();
        orderCount = getOrderCount();

        responseData.put(ID, userId);

        responseData.put(VISIT_COUNT, visitCount);
        responseData.put(ORDER_COUNT, orderCount);

        // With no visits the percentage stays 0 rather than dividing by zero. Otherwise it is
        // rounded to two decimals: 3 orders over 7 visits gives 0.428571 * 10000 = 4285.71, which
        // rounds to 4286, and dividing by 100 gives 42.86.
        if(visitCount > 0) {
            percentage = (double) Math.round((orderCount / visitCount) * 100 *100) /100;
        }
        responseData.put(PERCENTAGE, percentage);

        SerializerInterface serializer = response.getSerializer();

        writeRecord(serializer, request);

    }

    /**
     * Returns 0 when no REP_VISIT_COUNT query is configured or the helper returns no row map.
     * Otherwise it parses the text of the VISIT_COUNT column as a double. The query binds the
     * named parameters startDate, endDate and userId from the instance fields.
     */
    private double getVisitCount() throws SQLException, DataAccessException {

        if(saveQueries.get("REP_VISIT_COUNT") != null) {
            String repVisitCountQuery = saveQueries.get("REP_VISIT_COUNT");

            Map<String, Object> params = new HashMap<>(2);
            params.put(START_DATE, startDate);
            params.put(END_DATE, endDate);
            params.put(USER_ID, userId);

            Map<String, Object> resultSetDataMap = SalesCommonUtil.getResultSetDataMap(getConnection(), repVisitCountQuery, params);

            if(resultSetDataMap != null) {
                return Double.valueOf(resultSetDataMap.get("VISIT_COUNT").toString());
            }
        }

        return 0;
    }

    /**
     * Works the same way as getVisitCount, but uses the REP_ORDER_COUNT query and its ORDER_COUNT
     * column.
     */
    private double getOrderCount() throws SQLException, DataAccessException {

        if(saveQueries.get("REP_ORDER_COUNT") != null) {
            String repOrderCountQuery = saveQueries.get("REP_ORDER_COUNT");

            Map<String, Object> params = new HashMap<>(2);
            params.put(START_DATE, startDate);
            params.put(END_DATE, endDate);
            params.put("userId", userId);

            Map<String, Object> resultSetDataMap = SalesCommonUtil.getResultSetDataMap(getConnection(), repOrderCountQuery, params);

            if(resultSetDataMap != null) {
                return Double.valueOf(resultSetDataMap.get("ORDER_COUNT").toString());
            }
        }

        return 0;
    }

    /**
     * Emits exactly one record, so the summary is written with fixed values of 1 for count, total
     * records, page, limit and total pages.
     */
    private void writeRecord(SerializerInterface serializer, APIRequest request)
            throws ModelDefinitionException, SQLException, DataAccessException, IOException {

        int count = 1;
        int totalRecords = 1;
        int totalPages = 1;

        Resource resource = request.getResource();
        String[] fields = request.getFields();
        resource.getRootSegment().getAttributeNamesToShow(fields);
        serializer.writeRecordStart(ORDER_CONVERSION_PERCENTAGE);

        serializer.writeArrayStart();
        serializer.writeRaw(getJson(responseData));
        serializer.writeArrayEnd();

        serializer.writeSummary(count, totalRecords, 1, 1, 1);
        serializer.writeRecordEnd(ORDER_CONVERSION_PERCENTAGE);
    }

    /**
     * Serializes the map with Jackson. The resulting JSON object is written raw between the array
     * start and array end.
     */
    private String getJson(Map<String, Object> responseData) throws IOException {
        StringWriter writer = new StringWriter();
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.writeValue(writer, responseData);
        return writer.toString();
    }
}
