/*
 * Serves a read request for sales details: it writes each row of the main query through the
 * response serializer, follows each row with its child segments, and ends with a paging summary
 * built from a separate count query. One SalesDetailDataAccessor is created per request, and its
 * cached statements are reused for every parent row and closed after writing. Parent rows are tied
 * to their serial-detail children through the id, itemId and rowNo columns of the parent result
 * set.
 */
package com.rennero.sellquick.sales.handler;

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
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.javalite.common.Inflector;

public class SalesDetailRead extends DefaultAPIRead {
    private static final Logger LOGGER = Logger.getLogger("SalesDetailRead.class");
    private static final String ID = "id";
    private static final String SERIAL_DETAILS = "serialDetails";

    private Map<String, String> saveQueries = new HashMap<>();

    @Override
    protected void processRead(APIRequest request, APIResponse response) throws IOException, SQLException, DataAccessException, ModelDefinitionException {
        Connection connection = getConnection();
        saveQueries = getSaveQueries();
        SerializerInterface serializer = response.getSerializer();
        // A missing serializer aborts the read before any query runs.
        if (serializer == null) {
            LOGGER.log(Level.INFO, "Null serializer found for request" + request.getPathInfo());
            throw new DataAccessException("Null serializer found");
        }
        // The status is set before writing, so an empty result also answers 200 with the
        // NO_RECORDS body.
        response.setStatus(200);

        SalesDetailDataAccessor salesDetailDataAccessor = new SalesDetailDataAccessor(getSaveQueries());
        writeRecord(serializer, connection, getSearchCriteriaList(), getTimeZoneId(), request, salesDetailDataAccessor);
        close(salesDetailDataAccessor.getStatementMap());
    }

    /**
     * The record name is the resource id for list requests and its singular form for search-by-id
     * requests. The count query runs only when at least one row exists, and the page count divides
     * it by the request limit.
     */
    private void writeRecord(SerializerInterface serializer, Connection connection, List<Search> searchList, String timeZoneId, APIRequest request, SalesDetailDataAccessor salesDetailDataAccessor) throws ModelDefinitionException, SQLException, DataAccessException, IOException {
        ResultSet parentRS = null;
        int count = 0, totalRecords = 0, totalPages = 0;
        Resource resource = request.getResource();
        String[] fields = request.getFields();
        String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);
        boolean isArray = !request.isSearchById();
        try {
            parentRS = salesDetailDataAccessor.getSaleData(request, connection, searchList, saveQueries.get("GET_SALES_DETAILS"));
            boolean hasRecords = parentRS.next();
            if (hasRecords) {
                String name = isArray ? resource.getId() : Inflector.singularize(resource.getId());
                serializer.writeRecordStart(name);
                //Write array start in case of multiple records
                serializer.writeArrayStart();
                totalRecords = SalesDetailDataAccessor.getCount(searchList, resource.getRootSegment(), connection, request, saveQueries.get("GET_SALES_DETAILS"));
                totalPages = SalesDetailDataAccessor.getTotalPages(totalRecords, request.getLimit());
                // For each row: write the parent record, bind its id, itemId and rowNo as billNo,
                // itemId and rowNo, write the child segments, then advance the cursor before
                // closing the record.
                while (hasRecords) {
                    Map<String, Object> params = new HashMap<>();
                    serializer.writeRecord(parentRS, resource.getRootSegment(), searchFields, timeZoneId, false);
                    params.put("billNo", parentRS.getInt(ID));
                    params.put("itemId", parentRS.getInt("itemId"));
                    params.put("rowNo", parentRS.getInt("rowNo"));
                    readChildSegmentData(serializer, connection, params, salesDetailDataAccessor, timeZoneId, resource.getSegments());
                    count++;
                    hasRecords = parentRS.next();
                    serializer.writeRecordEnd(resource.getName());
                }
                serializer.writeArrayEnd();
                // The summary reports rows written on this page beside the total from the count
                // query.
                serializer.writeSummary(count, totalRecords, request.getPage(), request.getLimit(), totalPages);
                serializer.writeRecordEnd(resource.getName());
            } else {
                // With no rows, only the NO_RECORDS error text is written, without record, array
                // or summary wrappers.
                serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
            }
        } finally {
            DBUtils.closeResultSet(parentRS);
        }
    }

    /**
     * Every segment gets start and end markers; only the serialDetails segment is queried, so any
     * other segment is written empty.
     */
    private void readChildSegmentData(SerializerInterface serializer, Connection connection, Map<String, Object> params, SalesDetailDataAccessor salesDetailDataAccessor, String timeZoneId, List<Segment> segment) throws SQLException, IOException {
        for (Segment segment1 : segment) {
            ResultSet childRS = null;
            try {
                serializer.writeSegmentStart(segment1.getName(), true);
                if (SERIAL_DETAILS.equals(segment1.getName())) {
                    childRS = salesDetailDataAccessor.getSerialDetailsSegmentData(connection, params, getSaveQueries());
                }
                boolean hasRecords = childRS != null && childRS.next();
                if (hasRecords) {
                    while (hasRecords) {
                        serializer.writeRecord(childRS, segment1, timeZoneId);
                        hasRecords = childRS.next();
                    }
                }
                serializer.writeSegmentEnd(segment1.getName(), true);
            } finally {
                // Each child result set is closed before the next segment, while its statement
                // stays cached for the next parent row.
                DBUtils.closeResultSet(childRS);
            }
        }
    }

    /**
     * Closes every cached statement of the accessor; the connection itself is left open.
     */
    private void close(Map<String, NamedPreparedStatement> statementMap) {
        for (Map.Entry<String, NamedPreparedStatement> stmtMap : statementMap.entrySet()) {
            DBUtils.closeStatement(stmtMap.getValue());
        }
    }
}
