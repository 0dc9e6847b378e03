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
 * Used to fetch records from database. Package: com.rennero.sellquick.sales.handler
 */
public class MatrixEancodesRead extends DefaultAPIRead {
    /**
     * The logger name is the literal string "matrixEancodesRead.class", with a lower-case m, so
     * logging configuration must use that exact text.
     */
    private static final Logger LOGGER = Logger.getLogger("matrixEancodesRead.class");
    /**
     * This map is used to get the queries of Matrix EAN codes
     */
    private Map<String, String> saveQueries = new HashMap<String, String>();

    /**
     * Root method for processing the API requests
     *
     * @param request  holding APIRequest details
     * @param response holding APIResponse details
     * @throws IOException
     * @throws SQLException
     * @throws DataAccessException
     * @throws ModelDefinitionException
     */
    @Override
    protected void processRead(APIRequest request, APIResponse response)
            throws IOException, SQLException, DataAccessException, ModelDefinitionException {
        //Get the save queries in APIR format
        saveQueries = getSaveQueries();
        //get the serializer to be used to serialize the retrieved records
        SerializerInterface serializer = response.getSerializer();
        // Checked before the status is set, so a missing serializer ends the request with an
        // exception instead of a 200 with no body.
        if (serializer == null) {
            LOGGER.log(Level.INFO, "Null serializer found for request" + request.getPathInfo());
            throw new DataAccessException("Null serializer found");
        }
        //sending http response status code as 200:ok
        response.setStatus(200);
        //MatrixEancodeDataAccessor runs the matrix EAN code queries
        MatrixEancodeDataAccessor matrixEancodeDataAccessor = new MatrixEancodeDataAccessor();
        // Statements are closed only after writeRecord returns, by which point the parent
        // ResultSet is already closed in its finally.
        writeRecord(serializer, getConnection(), getSearchCriteriaList(), getTimeZoneId(), request,
                    matrixEancodeDataAccessor);
        close(matrixEancodeDataAccessor.getStatementMap());
    }

    /**
     * This method used to serialize the Matrix EAN code records
     *
     * @param serializer              Object used for serialization
     * @param connection              Connection that specifies a connection (session) with a specific
     *                                database.
     * @param searchList              List of search criteria specified in request url
     * @param timeZoneId              String describes the time zone
     * @param request                 Object holding APIRequest details
     * @param matrixEancodeDataAccessor Object holding matrixEancodeDataAccessor data
     * @throws ModelDefinitionException
     * @throws SQLException
     * @throws IOException
     */
    private void writeRecord(SerializerInterface serializer, Connection connection, List<Search> searchList,
                             String timeZoneId, APIRequest request, MatrixEancodeDataAccessor matrixEancodeDataAccessor)
            throws ModelDefinitionException, SQLException, DataAccessException, IOException {
        int count = 0;
        int totalRecords = 0;
        int totalPages = 0;
        //get the resource type
        Resource resource = request.getResource();
        String[] fields = request.getFields();
        String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);
        // A search by id names the output with the singular form of the resource id; any other
        // read uses the plural id.
        boolean isArray = request.isSearchById() ? false : true;
        ResultSet parentRS = null;
        try {
            //check if we have the required queryes from database
            if (saveQueries.get("GET_MATRIX_EANCODE") != null) {
                //getting the data queried through MatrixEancodeDataAccessor
                parentRS = matrixEancodeDataAccessor.getSaleData(request, connection, searchList,
                                                                 saveQueries.get("GET_MATRIX_EANCODE"));
                // The same GET_MATRIX_EANCODE text feeds both the page query and the count query,
                // so the total reflects the same filter without paging. A missing query skips both
                // and writes NO_RECORDS with status 200.
                boolean hasRecords = parentRS.next();
                //check for records present in db
                if (hasRecords) {
                    String name = isArray ? resource.getId() : Inflector.singularize(resource.getId());
                    //write the resource start
                    serializer.writeRecordStart(name);
                    serializer.writeArrayStart();
                    //get the number of rows retrived with the query
                    totalRecords = MatrixEancodeDataAccessor
                            .getCount(searchList, resource.getRootSegment(), connection, request,
                                      saveQueries.get("GET_MATRIX_EANCODE"));
                    //calculating the total pages 
                    totalPages = MatrixEancodeDataAccessor.getTotalPages(totalRecords, request.getLimit());
                    // count is the number of rows written on this page, while totalRecords is the
                    // unpaged total. For example, 45 records at limit 10 give totalPages 5.
                    while (hasRecords) {
                        serializer.writeRecord(parentRS, resource.getRootSegment(), searchFields, timeZoneId, false);
                        count++;
                        hasRecords = parentRS.next();
                        serializer.writeRecordEnd(resource.getName());
                    }
                    serializer.writeArrayEnd();
                    serializer.writeSummary(count, totalRecords, request.getPage(), request.getLimit(), totalPages);
                    //Write the resource end
                    serializer.writeRecordEnd(resource.getName());
                } else
                    //Finds with no records
                    serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
            } else
                //Queries not found
                serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
        } finally {
            DBUtils.closeResultSet(parentRS);
        }
    }

    /**
     * close all Statements
     *
     * @param statementMap map of statements used to execute queries
     */
    private void close(Map<String, NamedPreparedStatement> statementMap) {
        for (Map.Entry<String, NamedPreparedStatement> stmtMap : statementMap.entrySet()) {
            DBUtils.closeStatement(stmtMap.getValue());
        }
    }
}
