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
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes;
import com.rennero.smart.api.util.APIUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.javalite.common.Inflector;

/**
 * Serves read requests for locations, writing them through the response serializer with
 * Content-Range paging headers.
 */
public class LocationRead extends DefaultAPIRead {

    private static final Logger LOGGER = Logger.getLogger("LocationRead.class");
    private static final String ID = "id";
    private static final String LOCATIONS = "locations";
    private static final String EMPTY_OBJECT = ":{}";
    private static final String EMPTY_CONTENT_RANGE = "0-0/0";
    private static final String CONTENT_RANGE = "Content-Range";
    private static final String HYPHEN = "-";
    private static final String FORWARD_SLASH = "/";
    final Map<String, Object> data = new HashMap();

    /**
     * Reads the locations for the request and writes them to the response.
     *
     * @param request {@link APIRequest}
     * @param response {@link APIResponse}
     * @throws IOException Unable to write to the response.
     * @throws SQLException Unable to submit the query to the database server.
     * @throws DataAccessException Occurs when errors are encountered during the
     * Unit of work.
     * @throws com.rennero.smart.api.metamodel.ModelDefinitionException
     */
    @Override
    protected void processRead(APIRequest request, APIResponse response) throws IOException, SQLException, DataAccessException, ModelDefinitionException {
        LocationDataAccessor locationDataAccess = null;
        Connection connection = getConnection();
        SerializerInterface serializer = response.getSerializer();
        locationDataAccess = new LocationDataAccessor(getFilteredResource(), connection, getSaveQueries());
        writeRecord(serializer, connection, getSearchCriteriaList(), getTimeZoneId(), request, locationDataAccess, response);
        // Closes the prepared statements the accessor kept during the read.
        close(locationDataAccess.getStatementMap());
        if (serializer == null) {
            LOGGER.log(Level.SEVERE, "Null serializer found for request" + request.getPathInfo());
            throw new DataAccessException("Null serializer found");
        }
    }

    /**
     * Writes the location records, the Content-Range header and the paging
     * summary for the request.
     *
     * @param serializer
     * @param connection
     * @param searchList
     * @param timeZoneId {@link TimeZone#getID()} value.
     * @param request
     * @param locationDataAccess
     * @param response
     * @throws ModelDefinitionException {@link Resource} meta data not found.
     * @throws SQLException Unable to execute the location query.
     * @throws DataAccessException Unable to execute @see getCount()
     */
    private void writeRecord(SerializerInterface serializer, Connection connection, List<Search> searchList, String timeZoneId, APIRequest request, LocationDataAccessor locationDataAccess, APIResponse response) throws ModelDefinitionException, SQLException, DataAccessException, IOException {
        int count = 0, totalRecords = 0, totalPages = 0;
        // A missing userId is passed on as "0".
        String userId = request.getParameter("userId") != null ? request.getParameter("userId") : "0";
        String alias = request.getAlias();
        boolean isSearchById = request.isSearchById();
        Resource resource = request.getResource();
        String[] fields = request.getFields();
        String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);
        resource.getSegments(fields);
        resource.getRootSegment();
        // An alias, when given, replaces the resource id as the wrapper name.
        String resourceName = StringUtils.isEmpty(alias) ? resource.getId() : alias;
        boolean isReturnEmptyRow = resource.getReturnEmptyRow();
        ResultSet parentRS = null;
        //make sure the result set is closed even in case of an error.
        try {
            parentRS = locationDataAccess.getParentSegmentData(request, connection, searchList, userId);
            // Moving to the last row is how the row count is read, which needs a scrollable result
            // set; getRow() gives 0 when no rows matched.
            parentRS.last();
            int rowCount = parentRS.getRow();
            // Rewinds so the next() below lands on the first row again.
            parentRS.beforeFirst();
            int page = request.getPage();
            int limit = request.getLimit();
            // List requests are always written as an array; a search by id is only an array when
            // it matched more than one row.
            boolean isArray = !isSearchById || (isSearchById && rowCount > 1);
            boolean hasRecords = parentRS.next();
            // With no rows and no empty-row flag on the resource, the NO_RECORDS error code is
            // written instead of any record wrapper.
            if (!hasRecords && !isReturnEmptyRow) {
                serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
            } else {
                // A single record is wrapped under the singular form of the name.
                String name = isArray ? resourceName : Inflector.singularize(resourceName);
                serializer.writeRecordStart(name);
                //a single record without data is written as an empty object
                if (isArray) {
                    serializer.writeArrayStart();
                } else if (!hasRecords) {
                    serializer.writeRaw(EMPTY_OBJECT);
                }
                // The total comes from a separate count query rather than rowCount, so paging
                // reflects every match and not just the fetched rows.
                totalRecords = LocationDataAccessor.getCount(searchList, resource.getRootSegment(), connection, userId, getSaveQueries());
                totalPages = LocationDataAccessor.getTotalPages(totalRecords, request.getLimit());
                int startLimit = APIUtils.getStartPosition(page, limit);
                // Clamps the range end to the total, e.g. start 20, limit 10 and 25 records gives
                // "21-25/25".
                int endCount = (startLimit + limit) > totalRecords ? totalRecords : startLimit + limit;
                if (hasRecords) {
                    // The range start is 1-based while startLimit is 0-based.
                    response.setHeader(CONTENT_RANGE, (startLimit + 1) + HYPHEN + endCount + FORWARD_SLASH + totalRecords);
                } else {
                    response.setHeader(CONTENT_RANGE, EMPTY_CONTENT_RANGE);
                }
                while (hasRecords) {
                    //Writing the record for the segment.
                    serializer.writeRecord(parentRS, resource.getRootSegment(), searchFields, timeZoneId, false);
                    count++;
                    //needed for serializing the next record - in case of
                    //list use cases.
                    hasRecords = parentRS.next();
                    serializer.writeRecordEnd(name);
                }
                if (isArray) {
                    serializer.writeArrayEnd();
                }
                // count holds only the rows written here, while totalRecords covers every match.
                serializer.writeSummary(count, totalRecords, request.getPage(), request.getLimit(), totalPages);
                serializer.writeRecordEnd(LOCATIONS);
            }
        } finally {
            DBUtils.closeResultSet(parentRS);
        }
    }

    /**
     * Closes every statement in the map; the map itself is left as it is.
     */
    private void close(Map<String, NamedPreparedStatement> statementMap) {
        for (Map.Entry<String, NamedPreparedStatement> stmtMap : statementMap.entrySet()) {
            DBUtils.closeStatement(stmtMap.getValue());
        }
    }
}
