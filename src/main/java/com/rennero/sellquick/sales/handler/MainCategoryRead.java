/*
 * Serves a read request for main categories. It loads the saved queries, requires a serializer,
 * and passes the GET_CATEGORY_HDR query to a MainCategoryDataAccessor created for this request.
 * writeRecord streams each row and a summary built from a separate count query, and processRead
 * then closes the statements the accessor kept. When that query is missing or returns no rows, a
 * NO_RECORDS marker is written instead.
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

public class MainCategoryRead extends DefaultAPIRead {

  private static final Logger LOGGER = Logger.getLogger("MainCategoryRead.class");
  private Map<String, String> saveQueries = new HashMap<String, String>();

  @Override
  protected void processRead(APIRequest request, APIResponse response) throws IOException,
  SQLException, DataAccessException, ModelDefinitionException {

    // Reloaded from the base handler on every request, before any query text is looked up.
    saveQueries = getSaveQueries();
    SerializerInterface serializer = response.getSerializer();
    if (serializer == null) {
      LOGGER.log(Level.INFO, "Null serializer found for request" + request.getPathInfo());
      throw new DataAccessException("Null serializer found");
    }
    // Reached only when a serializer exists, so the status is set before any output is written.
    response.setStatus(200); // For Success.
    MainCategoryDataAccessor mainCategoryDataAccessor = new MainCategoryDataAccessor();
    writeRecord(serializer, getConnection(), this.getSearchCriteriaList(), this.getTimeZoneId(),
        request, mainCategoryDataAccessor);
    close(mainCategoryDataAccessor.getStatementMap());

  }

  /**
   * Reads one row ahead to choose between record output and NO_RECORDS. For list requests the
   * record name is the resource id as it stands; for search-by-id it is singularized. The total
   * comes from a count over the same filtered query without paging, and total pages follow from
   * that total and the request limit. The result set is closed in every case.
   */
  private void writeRecord(SerializerInterface serializer, final Connection connection,
      List<Search> searchList, String timeZoneId, APIRequest request,
      MainCategoryDataAccessor mainCategoryDataAccessor) throws ModelDefinitionException,
          SQLException, DataAccessException, IOException {
    int count = 0;
    int totalRecords = 0;
    int totalPages = 0;
    Resource resource = request.getResource();
    String fields[] = request.getFields();
    String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);
    boolean isArray = !request.isSearchById();

    ResultSet parentRS = null;
    try {
      if (saveQueries.get("GET_CATEGORY_HDR") != null) {
        parentRS = mainCategoryDataAccessor.getSaleData(request, connection, searchList,
            saveQueries.get("GET_CATEGORY_HDR"));
        boolean hasRecords = parentRS.next();
        if (hasRecords) {
          String name = isArray ? resource.getId() : Inflector.singularize(resource.getId());
          serializer.writeRecordStart(name);
          serializer.writeArrayStart();
          totalRecords = MainCategoryDataAccessor.getCount(searchList, resource.getRootSegment(),
              connection, request, saveQueries.get("GET_CATEGORY_HDR"));
          totalPages = MainCategoryDataAccessor.getTotalPages(totalRecords, request.getLimit());
          // hasRecords advances after each write, so the loop stops right after the last row.
          while (hasRecords) {
            serializer
            .writeRecord(parentRS, resource.getRootSegment(), searchFields, timeZoneId, false);
            count++;
            hasRecords = parentRS.next();
            serializer.writeRecordEnd(resource.getName());
          }
          serializer.writeArrayEnd();
          serializer.writeSummary(count, totalRecords, request.getPage(), request.getLimit(),
              totalPages);
          serializer.writeRecordEnd(resource.getName());
        } else {
          serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
        }
      } else {
        serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
      }
    } finally {
      DBUtils.closeResultSet(parentRS);
    }

  }

  /**
   * Closes every statement the accessor kept, whatever its key.
   */
  private void close(Map<String, NamedPreparedStatement> statementMap) {
    for (Map.Entry<String, NamedPreparedStatement> stmtMap : statementMap.entrySet()) {

      DBUtils.closeStatement(stmtMap.getValue());

    }

  }

}
