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

/**
 * MatrixCategoryRead is used to fetch Matrix category from database.
 */

public class MatrixCategoryRead extends DefaultAPIRead {

    /**
     * The logger name is the literal string "MatrixCategoryRead.class", so logging configuration
     * has to use that exact text rather than the class name.
     */
    private static final Logger LOGGER = Logger.getLogger("MatrixCategoryRead.class");
    /** This map is used to get the Main and child queries of Matrix Category **/
    private Map<String, String> saveQueries = new HashMap<String, String>();

    /**
     * Statements kept by the accessor are closed only after writeRecord returns, by which point
     * its parent and child ResultSets are already closed.
     */
    @Override
    protected void processRead(APIRequest request, APIResponse response)
            throws IOException, SQLException, DataAccessException, ModelDefinitionException {
        // getting the Queries to be executed for MatrixCategory
        saveQueries = getSaveQueries();

        // finding serializer type specified for this request
        SerializerInterface serializer = response.getSerializer();
        // Checked before the status is set, so a missing serializer ends the request with an
        // exception instead of a 200 with no body.
        if (serializer == null) {
            LOGGER.log(Level.INFO, "Null serializer found for request" + request.getPathInfo());
            throw new DataAccessException("Null serializer found");
        }
        // sending http response status code as 200:ok
        response.setStatus(200);
        MatrixCategoryDataAccessor matrixCategoryDataAccessor = new MatrixCategoryDataAccessor();
        writeRecord(serializer, getConnection(), getSearchCriteriaList(), getTimeZoneId(), request,
                matrixCategoryDataAccessor);
        close(matrixCategoryDataAccessor.getStatementMap());
    }

    /**
     * This method used to serialize root record of the MatrixCategory Resource
     *
     * @param serializer Object used for serialization
     * @param connection Connection that specifies a connection (session) with a specific
     *                   database.
     * @param searchList List of search criteria specified in request url
     * @param timeZoneId String describes the time zone
     * @param request    Object holding APIRequest details
     * @param matrixCategoryDataAccessor      Object holdingMatrixCategoryDataAccessor object
     * @throws ModelDefinitionException
     * @throws SQLException
     * @throws IOException
     */

    private void writeRecord(SerializerInterface serializer, Connection connection, List<Search> searchList,
            String timeZoneId, APIRequest request, MatrixCategoryDataAccessor matrixCategoryDataAccessor)
            throws ModelDefinitionException, SQLException, DataAccessException, IOException {
        int count = 0;
        int totalRecords = 0;
        int totalPages = 0;
        Resource resource = request.getResource();
        String[] fields = request.getFields();
        String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);
        // A search by id names the output with the singular form of the resource id; any other
        // read uses the plural id.
        boolean isArray = request.isSearchById() ? false : true;
        //ResultSet to store the parent record
        ResultSet parentRS = null;
        try {
            // When the detail query is absent no statement is prepared, and the response still
            // carries status 200 with only the NO_RECORDS marker.
            if (saveQueries.get("GET_MATRIX_CATEGORY_DTL") != null) {
                //parentRS will contains the data retrieved from database
                parentRS = matrixCategoryDataAccessor.getSaleData(request, connection, searchList, saveQueries);
                //checks ResultSet is empty or not
                boolean hasRecords = parentRS.next();
                // The count query runs only after the first row is confirmed, so an empty result
                // never issues it.
                if (hasRecords) {
                    //get name to be displayed for records in their JSON outputs
                    String name = isArray ? resource.getId() : Inflector.singularize(resource.getId());
                    //Write the MatrixCategory record at the starting of serialization
                    serializer.writeRecordStart(name);
                    serializer.writeArrayStart();
                    //get count of records retrieved from the database
                    totalRecords = MatrixCategoryDataAccessor
                            .getCount(searchList, resource.getRootSegment(), connection, request, saveQueries);
                    //calculate total number of pages
                    totalPages = MatrixCategoryDataAccessor.getTotalPages(totalRecords, request.getLimit());
                    // count is the number of rows written on this page, while totalRecords comes
                    // from the unpaged count query. For example, 45 records at limit 10 give
                    // totalPages 5.
                    while (hasRecords) {
                        //writing the MatrixCategory records and its Attributes
                        serializer.writeRecord(parentRS, resource.getRootSegment(), searchFields, timeZoneId, false);

                        // Read from the current row before next() moves the cursor; it ties the
                        // child rows to this parent.
                        int itemId = parentRS.getInt("itemId");

                        // Children are written before writeRecordEnd so that they nest inside this
                        // parent record.
                        readChildSegmentData(serializer, connection, itemId, matrixCategoryDataAccessor, timeZoneId, resource.getSegments());
                        count++;
                        // gets next row and checks whether it is empty or not
                        hasRecords = parentRS.next();
                        serializer.writeRecordEnd(resource.getName());
                    }
                    //MatrixCategory records serialization ends here
                    serializer.writeArrayEnd();
                    serializer.writeSummary(count, totalRecords, request.getPage(), request.getLimit(), totalPages);
                    //Write the MatrixCategory resource end
                    serializer.writeRecordEnd(resource.getName());
                } else { //Writes No Records founds if there is no data for the request parameters in the database
                    serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
                }
            } else { //Writes No Records founds if there is no Main queries in the database
                serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
            }
        } finally {
            //closing the parent ResultSet
            DBUtils.closeResultSet(parentRS);
        }
    }

    /**
     * It's used to close the statements used to fetch matrix category data from the
     * database.
     *
     * @param statementMap map of statements used to execute queries
     */
    private void close(Map<String, NamedPreparedStatement> statementMap) {
        for (Map.Entry<String, NamedPreparedStatement> stmtMap : statementMap.entrySet()) {
            DBUtils.closeStatement(stmtMap.getValue());
        }
    }

    /**
     * This method is used to Read the child resources.
     *
     * @param serializer  Object used for serialization
     * @param connection  Connection that specifies a connection (session) with a
     *                    specific database.
     * @param itemId      item id of the matrix category record whose child
     *                    records are read
     * @param matrixCategoryDataAccessor Object holdingMatrixCategoryDataAccessor object
     * @param timeZoneId  String describes the time zone
     * @param segment     List of child segment
     * @throws SQLException
     * @throws IOException
     */
    private void readChildSegmentData(SerializerInterface serializer, Connection connection, int itemId,
            MatrixCategoryDataAccessor matrixCategoryDataAccessor, String timeZoneId, List<Segment> segment)
            throws SQLException, IOException {
        // Every segment gets a start and an end marker. Only "matrixCategoryIds" is queried; any
        // other segment leaves childRS null and comes out empty.
        for (Segment childSegment : segment) {
            ResultSet childRS = null;
            try {

                serializer.writeSegmentStart(childSegment.getName(), true);
                if ("matrixCategoryIds".equals(childSegment.getName())) {
                    childRS = matrixCategoryDataAccessor.matrixCategoryIds(connection, itemId, getSaveQueries());
                }
                boolean hasRecords = childRS != null && childRS.next();
                if (hasRecords) {
                    while (hasRecords) {
                        serializer.writeRecord(childRS, childSegment, timeZoneId);
                        hasRecords = childRS.next();
                    }
                }
                serializer.writeSegmentEnd(childSegment.getName(), true);
            } finally {
                // Closed once per segment, so at most one child ResultSet is open at a time beside
                // the parent.
                DBUtils.closeResultSet(childRS);
            }
        }
    }
}
