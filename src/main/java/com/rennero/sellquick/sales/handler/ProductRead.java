/*
 * Streams product records, each with nested child segments, through the response serializer. The
 * request must not search by id and must carry `registerId` or `locationId`. Otherwise an error
 * body is written with status 200, built from the shared `responseData` and `data` maps. For a
 * valid request, a per-request `ProductDataAccess` supplies the parent rows and, for each item id,
 * the SKU, EAN code, serial number and ingredient rows. The statements it cached are closed after
 * writing.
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

public class ProductRead extends DefaultAPIRead {

    private static final Logger LOGGER = Logger.getLogger("ProductRead.class");

    private static final String ERROR = "error";
    private static final String MESSAGE = "message";
    private static final String ID = "id";
    private static final String REGISTER_ID = "registerId";
    private static final String IS_PRICE_UPDATE = "forPriceUpdate";
    private static final String PRODUCTS = "products";
    private static final String SKU_DETAILS = "skuDetails";
    private static final String EANCODE_DETAILS = "eanCodeDetails";
    private static final String SERIAL_NUMBER_DETAILS = "serialNumberDetails";
    private static final String INGREDIENTS = "ingredients";

    /**
     * Error body shape: `responseData` maps "error" to `data`, and `data` maps "message" to the
     * text, giving {"error":{"message":"..."}}.
     */
    final Map<String, Object> responseData = new HashMap<>();
    final Map<String, Object> data = new HashMap<>();

    private String registerId;
    private String locationId;
    private Boolean isSerial;
    private Boolean isAssembly;
    private Boolean isMatrix;
    private Boolean isForPriceUpdate;

  @Override
  protected void processRead(APIRequest request, APIResponse response) throws IOException, SQLException, DataAccessException, ModelDefinitionException {

    registerId = request.getParameter(REGISTER_ID);
    // `Boolean.valueOf` yields true only for "true" in any letter case, so an absent parameter
    // means false.
    isSerial = Boolean.valueOf(request.getParameter("serial"));
    isAssembly = Boolean.valueOf(request.getParameter("assembly"));
    isMatrix = Boolean.valueOf(request.getParameter("matrix"));
    isForPriceUpdate = Boolean.valueOf(request.getParameter(IS_PRICE_UPDATE));
    locationId = request.getParameter("locationId");

    Connection connection = getConnection();

    SerializerInterface serializer = response.getSerializer();

    if(serializer == null) 
    {
      LOGGER.log(Level.SEVERE, "Null serializer found for request" + request.getPathInfo());
      throw new DataAccessException("Null serializer found");
    }

    if(request.isSearchById())
    {
      // `data` is placed in `responseData` before its message is added; because the same map is
      // referenced, the message still appears in the output.
      responseData.put(ERROR, data);
      data.put(MESSAGE, "id is not required");
      writeError(response, serializer);
    }

    else if(registerId == null && locationId == null)
    {   
      // Either parameter alone is enough; the error is written only when both are absent.
      responseData.put(ERROR, data);
      data.put(MESSAGE, "registerId or locationId is required in search params");
      writeError(response, serializer);
    }
    else
    {
      // The flags and save queries fix, for this request, which SQL the accessor uses; the
      // statements it prepares are collected in its statement map.
      ProductDataAccess productDataAccess = new ProductDataAccess(isSerial, isAssembly, getSaveQueries(), isMatrix);

      LOGGER.log(Level.INFO, "Start Time" + new Date());

      writeRecord(serializer, connection, getSearchCriteriaList(), getTimeZoneId(), request, productDataAccess);

      LOGGER.log(Level.INFO, "End Time" + new Date());

      close(productDataAccess.getStatementMap());
    }
  }

  private String getJson(Map<String, Object> responseData) throws IOException
  {
    StringWriter writer = new StringWriter();
    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.writeValue(writer, responseData);

    return writer.toString();
  }

  private void writeError(APIResponse response, SerializerInterface serializer) throws IOException
  {
    // Error bodies go out with HTTP 200, so callers must look for the "error" key rather than the
    // status.
    response.setStatus(200);
    serializer.writeRaw(getJson(responseData));
    return;
  }

  /**
   * Counts only rows actually written on this page in `count`, while `totalRecords` covers the
   * whole search and sets `totalPages` for the summary.
   */
  private void writeRecord(SerializerInterface serializer, Connection connection, List<Search> searchList, String timeZoneId, APIRequest request, ProductDataAccess productDataAccess) throws ModelDefinitionException, SQLException, DataAccessException, IOException
  {
    int count = 0;
    int totalRecords = 0;
    int totalPages = 0;

    Resource resource = request.getResource();

    String fields[] = request.getFields();

    String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);

    ResultSet parentRS = null;

    try {
      parentRS = productDataAccess.getParentSegmentData(request, connection, searchList, registerId, locationId);

      // The first `next()` decides the output form: with no rows, only the raw `NO_RECORDS` text
      // is written and the count query is skipped.
      boolean hasRecords = parentRS.next();

      if(hasRecords)
      {
        serializer.writeRecordStart(PRODUCTS);

        serializer.writeArrayStart();

        totalRecords = productDataAccess.getCount(searchList, resource.getRootSegment(), connection);
        totalPages = ProductDataAccess.getTotalPages(totalRecords, request.getLimit());

        while(hasRecords)
        {
          serializer.writeRecord(parentRS, resource.getRootSegment(), searchFields, timeZoneId, false);

          // The item id is read from the current row before the cursor moves and is used to load
          // that item's child segments.
          int itemId = parentRS.getInt(ID);

          readChildSegmentData(serializer, connection, itemId, productDataAccess, timeZoneId, resource.getSegments(), isForPriceUpdate);
          count++;

          hasRecords = parentRS.next();

          serializer.writeRecordEnd(PRODUCTS);

        }

        serializer.writeArrayEnd();

        serializer.writeSummary(count, totalRecords, request.getPage(), request.getLimit(), totalPages);

        serializer.writeRecordEnd(PRODUCTS);
      }

      else
      {
        serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
      }

    } finally {
      // The parent result set is closed even if serialization throws.
      DBUtils.closeResultSet(parentRS);
    }
  }

  /**
   * Every segment of the resource gets a start and end wrapper. Segment names other than the four
   * known ones leave `childRS` null, so they are written empty. Only the SKU query receives the
   * price-update flag.
   */
  private void readChildSegmentData(SerializerInterface serializer, Connection connection, int itemId, ProductDataAccess productDataAccess, String timeZoneId, List<Segment> segment, Boolean isPriceUpdate) throws SQLException, IOException
  {
    for (Segment currentSegment: segment) {

      ResultSet childRS = null;

      try {

        serializer.writeSegmentStart(currentSegment.getName(), true);

        if(SKU_DETAILS.equals(currentSegment.getName())) {
          childRS = productDataAccess.getSkuDetailsSegmentData(connection, itemId, getSaveQueries(), isPriceUpdate);
        }

        else if(EANCODE_DETAILS.equals(currentSegment.getName())) {
          childRS = productDataAccess.getEancodeDetailsSegmentData(connection, itemId, getSaveQueries());
        }

        else if(SERIAL_NUMBER_DETAILS.equals(currentSegment.getName())) {
          childRS = productDataAccess.getSerialNoDetailsSegmentData(connection, itemId, getSaveQueries());
        }

        else if(INGREDIENTS.equals(currentSegment.getName())) {
          childRS = productDataAccess.getIngredientsSegmentData(connection, itemId, getSaveQueries());
        }


        // The null check covers unknown segment names before any cursor call.
        boolean hasRecords = childRS != null && childRS.next();

        if(hasRecords)
        {
          while(hasRecords)
          {
            serializer.writeRecord(childRS, currentSegment, timeZoneId);
            hasRecords = childRS.next();
          }
        }

        serializer.writeSegmentEnd(currentSegment.getName(), true);

      } finally {
        // Each segment's result set is closed before the next segment is read, even on failure.
        DBUtils.closeResultSet(childRS);
      }

    }
  }

  private void close(Map<String, NamedPreparedStatement> statementMap)
  {
    // Closes every statement the accessor cached for this request.
    for (Map.Entry<String, NamedPreparedStatement> stmtMap : statementMap.entrySet()) {
      DBUtils.closeStatement(stmtMap.getValue());
    }
  }
}
