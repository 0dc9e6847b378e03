/*
 * Reserves product stock against the stock view for a sales request, or removes reserved rows,
 * through the DefaultAPISave hooks. processRequest reads the type parameter and bulk flag into
 * fields that the later hooks read. For a stock check, beforeValidate loads the save queries and,
 * for each record, resolves the register's location codes, builds a stock query, clears the
 * product's reserved rows and spreads the requested quantity over matching stock rows, putting the
 * allocation back under selectedBatchDetails. Shortfalls build up in errorList, which beforeCreate
 * turns into a JSON error. create then inserts the allocations, or runs the clear or delete
 * queries.
 */
package com.rennero.sellquick.sales.handler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIRequestData;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ReserveStock extends DefaultAPISave {

  private static final Logger LOGGER = Logger.getLogger("ReserveStock.class");

  private static final String TYPE = "type";

  private static final String QUANTITY = "quantity";

  private static final String DELETE = "delete";

  private static final String CLEAR = "clear";

  private static final String CLIENT_UUID = "clientUuid";

  private static final String LABEL = "label";

  private static final String VALUE = "value";

  private static final String ROW_ID = "rowId";

  private static final String STOCK_QTY = "stockQuantity";

  private static final String COMPANY_ID = "companyId";

  private static final String DIV_ID = "divId";

  private static final String LOCATION_ID = "locationId";

  private static final String COLUMN_NAME = "columnName";

  private static final String LOCATION_CODE = "locationcode";

  /**
   * Ends with "where ", so a condition must always be appended; getStockQuery appends either a row
   * id or an item code test first.
   */
  private static final String DB_STOCK_QUERY =
      "SELECT ROW_ID rowId,view_product_details.BAL_STOCK stockQuantity,"
          + "view_product_details.LOCATION_CODE locationId,div_id divId,comp_id compId,view_product_details.MRP "
          + "as price from view_product_details  where ";

  private static final String REGISTER_LOCATION_QUERY =
      "select locationcode from vw_registers where name = :registerName";

  /**
   * Starts with " and" so it can follow the first condition; the parameter map must then hold
   * category1 to category10, taken from the first matrixDetails entry.
   */
  private static final String CATEGORY_QUERY =
      " and CATEGORY_ID1 = :category1 and CATEGORY_ID2 = :category2 and CATEGORY_ID3 = :category3 "
          + "and CATEGORY_ID4 = :category4 and CATEGORY_ID5 = :category5 and CATEGORY_ID6 = :category6 "
          + "and CATEGORY_ID7 = :category7 and CATEGORY_ID8 = :category8 and CATEGORY_ID9 = :category9 "
          + "and CATEGORY_ID10 = :category10 ";

  /**
   * A letter or underscore followed by letters, digits or underscores, e.g. "COL_1" passes and
   * "a-b" or "1x" fail; checks names spliced into the stock query text.
   */
  private static final Pattern SQL_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

  /**
   * Query text keyed by name, each with a matching "_PARAM" entry that create and processStockData
   * pass along; replaced in beforeValidate.
   */
  private Map<String, String> saveQueries = new HashMap<String, String>();

  private String requestType;

  /**
   * True for every type except clear and delete, including a missing type.
   */
  private boolean isStockCheck = false;

  /**
   * Shared by all records of one request; each entry holds description, availableStock and the
   * unfilled quantity.
   */
  private List<Map<String, String>> errorList = new ArrayList<Map<String, String>>();

  private Boolean isBulkPost;

  @Override
  public void processRequest(APIRequest request, APIResponse response) {

    requestType = request.getParameter(TYPE);
    // E.g. type "delete" gives false, type null gives true.
    isStockCheck = (CLEAR.equals(requestType) ? false : (DELETE.equals(requestType) ? false : true));
    isBulkPost = request.isBulkOperation();
    super.processRequest(request, response);
  }

  protected void beforeValidate() throws InvalidRequestDataException {
    saveQueries = getSaveQueries();
    validateCreate(getRequestData());

  }

  private void validateCreate(APIRequestData apiRequestData) throws InvalidRequestDataException {

    for (RequestData requestData : apiRequestData) {
      validateCreate(requestData);
    }
  }

  private void validateCreate(RequestData requestData) throws InvalidRequestDataException {

    Map<String, Object> data = requestData.getData();
    // A stock check needs the connection for the location, delete and stock queries run inside
    // validateStock.
    Connection connection = getConnection();
    if (isStockCheck) {
      validateStock(data, connection, errorList);
    }
  }

  /**
   * Runs the check only when earlier validation recorded shortfalls; the thrown message is JSON of
   * the form {"errorInfos":[{...},...]}, one object per errorList entry with its keys as string
   * fields.
   */
  protected void beforeCreate(RequestData requestData) throws InvalidRequestDataException {

    if (errorList != null && errorList.isEmpty() == false) {

      Map<String, String> dataMap = new HashMap<String, String>();
      dataMap.put("liveStock", errorList.toString());

      StringWriter stringWriter = new StringWriter();
      JsonGenerator generator = null;
      JsonFactory JSON_FACTORY = new JsonFactory();
      try {
        generator = JSON_FACTORY.createJsonGenerator(stringWriter);
        generator.writeStartObject();
        generator.writeArrayFieldStart("errorInfos");
        for (Map<String, String> errorMap : errorList) {
          generator.writeStartObject();
          for (String key : errorMap.keySet()) {
            generator.writeFieldName(key);
            generator.writeString(errorMap.get(key));
          }

          generator.writeEndObject();
        }
        generator.writeEndArray();
        generator.writeEndObject();
      }
      catch (JsonProcessingException jse) {
        LOGGER.log(Level.SEVERE, "Exception while processing json");
      }
      catch (IOException ioe) {
        LOGGER.log(Level.SEVERE, "IOException while processing:", ioe);
      }
      finally {
        if (generator != null) {
          try {
            generator.flush();
            generator.close();
          }
          catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, "IOException while closing the JSON generator:", ioe);
          }
        }
      }
      // Reads the writer only after the finally block has flushed and closed the generator, so the
      // JSON text is complete unless writing failed part way.
      throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST,
          "StockNotAvailable", stringWriter.toString());

    }

  }

  /**
   * Chooses one action per record from the fields set in processRequest and returns the record's
   * clientUuid as its key.
   */
  @Override
  protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
      throws DataAccessException, InvalidRequestDataException {
    Map<String, Object> data = requestData.getData();
    Connection connection = getConnection();
    if (isStockCheck == true) {
      // Here selectedBatchDetails is the allocation list written by validateStock, not the filters
      // sent by the client.
      List<Map<String, Object>> newItemstData =
          (List<Map<String, Object>>) data.get("selectedBatchDetails");
      SalesCommonUtil.executeUpdateList(connection,
          saveQueries.get("CREATE_RESERVE_STOCK"),
          saveQueries.get("CREATE_RESERVE_STOCK_PARAM"),
          newItemstData);
    } else if (CLEAR.equals(requestType)) {
      SalesCommonUtil.executeupdateMap(connection,
          saveQueries.get("DELETE_CART_QUERY"),
          saveQueries.get("DELETE_CART_QUERY_PARAM"),
          data);
    } else {
      // Delete runs DELETE_PRODUCT_QUERY and then UPDATE_ROW_NUMBER with the same record data, in
      // that order.
      SalesCommonUtil.executeupdateMap(connection,
          saveQueries.get("DELETE_PRODUCT_QUERY"),
          saveQueries.get("DELETE_PRODUCT_QUERY_PARAM"),
          data);
      SalesCommonUtil.executeupdateMap(connection,
          saveQueries.get("UPDATE_ROW_NUMBER"),
          saveQueries.get("UPDATE_ROW_NUMBER_PARAM"),
          data);
    }
    // Throws NullPointerException when the record has no clientUuid.
    return data.get(CLIENT_UUID).toString();
  }

  /**
   * Removes the client's batch filters from data before copying it, so productDataMap lacks them,
   * then replaces them in data with the allocation list; the quantity is parsed from its string
   * form and a non-numeric value throws NumberFormatException.
   */
  public void validateStock(Map<String, Object> data, Connection connection,
      List<Map<String, String>> errorList) throws InvalidRequestDataException {

    double qty = 0.0;
    List<Map<String, Object>> batchDetails =
        (List<Map<String, Object>>) data.remove("selectedBatchDetails");
    Map<String, Object> productDataMap = new HashMap<String, Object>(data);
    List<Map<String, Object>> newItemsData = new ArrayList<Map<String, Object>>();

    setLocationCode(connection, productDataMap);
    String selectQuery = getStockQuery(productDataMap, batchDetails);
    qty = Double.parseDouble(data.get(QUANTITY).toString());

    newItemsData = processStockData(connection, productDataMap, selectQuery, qty, errorList);
    data.put("selectedBatchDetails", newItemsData);
  }

  /**
   * A batchNo other than "0" selects one stock row by row id; otherwise the item code is matched
   * plus one equality per batch filter. E.g. a filter {columnName: COL1, label: p1, value: 5} adds
   * " and view_product_details.COL1=:p1" and binds p1 to 5. The location code text goes into the
   * IN list as-is.
   */
  public String getStockQuery(Map<String, Object> productDataMap,
      List<Map<String, Object>> batchDetails) {

    boolean isIngredient = false;
    StringBuilder selectQuery = new StringBuilder(DB_STOCK_QUERY);
    String locationcode = productDataMap.get(LOCATION_CODE).toString();
    List<Map<String, Object>> categoryList = new ArrayList<Map<String, Object>>();
    if (productDataMap.containsKey("matrixDetails")) {
      categoryList = (List<Map<String, Object>>) productDataMap.get("matrixDetails");
    }

    if (productDataMap.containsKey("batchNo") && productDataMap.get("batchNo") != null) {
      // A missing, null or "0" batchNo leaves the item code path in use.
      isIngredient = !"0".equals(productDataMap.get("batchNo").toString());
    }
    if (isIngredient) {
      selectQuery.append(" row_id= :batchNo ");
    } else {
      selectQuery.append(" view_product_details.ITEM_CODE= :productId ");
      if (batchDetails != null && batchDetails.isEmpty() == false) {
        for (Map<String, Object> batchData : batchDetails) {
          selectQuery.append(" and");
          selectQuery.append(" view_product_details." + requireIdentifier(batchData.get(COLUMN_NAME))
              + "=" + ":" + requireIdentifier(batchData.get(LABEL)));
          productDataMap.put(batchData.get(LABEL).toString(), batchData.get(VALUE));
        }
      }
    }
    if (categoryList != null && categoryList.isEmpty() == false) {
      // Only the first matrixDetails entry is used; its keys become the category parameters.
      productDataMap.putAll(categoryList.get(0));
      selectQuery.append(CATEGORY_QUERY);
    }
    selectQuery.append(
        " and view_product_details.LOCATION_CODE IN (" + locationcode
            + ") and view_product_details.BAL_STOCK <> 0 order by " + ROW_ID);

    return selectQuery.toString();
  }

  /**
   * Walks every returned stock row in row order, taking as much of the remaining quantity as each
   * row holds. E.g. qty 10 over rows of 4, 3 and 5 gives 4, 3 and 3 with availableQty 12. Rows
   * after the quantity runs out still produce entries with quantity 0, so qty 5 over 4, 3, 5 gives
   * 4, 1 and 0.
   */
  public List<Map<String, Object>> processStockData(Connection connection,
      Map<String, Object> productDataMap, String selectQuery, double qty,
      List<Map<String, String>> errorList) throws InvalidRequestDataException {

    double availableQty = 0;
    double dbQty = 0;
    double itemQty = 0;
    int index = 0;
    try {
      List<Map<String, Object>> reserveStockList = new ArrayList<Map<String, Object>>();
      List<Map<String, Object>> newItemsData = new ArrayList<Map<String, Object>>();
      LOGGER.log(Level.INFO, "select query ::::" + selectQuery.toString());
      LOGGER.log(Level.INFO, "product data map ::::" + productDataMap);
      // Removes the product's existing reserved rows before stock is read, using productDataMap as
      // parameters.
      SalesCommonUtil.executeupdateMap(connection,
          saveQueries.get("DELETE_PRODUCT_QUERY"),
          saveQueries.get("DELETE_PRODUCT_QUERY_PARAM"),
          productDataMap);
      reserveStockList =
          SalesCommonUtil.getItemStockList(connection, selectQuery.toString(), productDataMap, qty);
      // Spread the requested quantity over the stock rows in order
      while (index < reserveStockList.size()) {
        LOGGER.log(Level.INFO, "reserve stock list ::::" + reserveStockList.get(index));
        dbQty = Double.parseDouble(reserveStockList.get(index).get(STOCK_QTY).toString());
        availableQty = availableQty + dbQty;

        if (qty > dbQty) {
          qty = qty - dbQty;
          itemQty = dbQty;
        } else {
          itemQty = qty;
          qty = 0;
        }

        // Each allocation copies the product fields and adds the stock row's identifiers.
        Map<String, Object> newItem = new HashMap<String, Object>(productDataMap);
        newItem.put(ROW_ID, reserveStockList.get(index).get(ROW_ID));
        newItem.put(COMPANY_ID, reserveStockList.get(index).get(COMPANY_ID));
        newItem.put(DIV_ID, reserveStockList.get(index).get(DIV_ID));
        newItem.put(LOCATION_ID, reserveStockList.get(index).get(LOCATION_ID));
        // A price sent in the request wins over the stock row's price.
        if (newItem.containsKey("price") == false) {
          newItem.put("price", reserveStockList.get(index).get("price"));
        }
        newItem.put(QUANTITY, itemQty);
        newItemsData.add(newItem);
        index++;
      }
      // Any quantity left means stock fell short. E.g. qty 10 over rows of 4 and 3 leaves 3,
      // recorded with availableStock 7.
      if (qty != 0) {
        Map<String, String> errorData = new HashMap<String, String>();
        List<Map<String, Object>> itemNameList =
            SalesCommonUtil.getResultSetData(connection,
                "select Item_Name as name from view_products where item_code = :productId",
                productDataMap);
        if (itemNameList != null && itemNameList.isEmpty() == false) {
          errorData.put("description", itemNameList.get(0).get("name").toString());
        }
        errorData.put("availableStock", String.valueOf(availableQty));
        errorData.put(QUANTITY, String.valueOf(qty));
        errorList.add(errorData);
        // A single post fails at once; a bulk post keeps going so every shortfall is collected and
        // beforeCreate raises them together.
        if (isBulkPost == false) {
          throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST,
              "itemId-" + productDataMap.get("productId").toString(), "StockNotAvailable-"
                  + String.valueOf(availableQty));
        }

      }
      return newItemsData;
    }

    catch (DataAccessException dae) {
      // Query failures surface as an internal processing error carrying the original exception.
      throw new InvalidRequestDataException(APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, dae);
    }

  }

  /**
   * Rejects null or non-matching names with IllegalArgumentException, not
   * InvalidRequestDataException.
   */
  private static String requireIdentifier(Object value) {
    String name = value == null ? null : value.toString();
    if (name == null || !SQL_IDENTIFIER.matcher(name).matches()) {
      throw new IllegalArgumentException("Invalid batch detail name: " + name);
    }
    return name;
  }

  /**
   * Looks up the register by the registerName value in productDataMap and stores its locationcode
   * back in that map as a string, which getStockQuery later requires.
   */
  public void setLocationCode(Connection connection, Map<String, Object> productDataMap)
      throws InvalidRequestDataException {

    Map<String, Object> locationMap = new HashMap<String, Object>();
    try {
      locationMap =
          SalesCommonUtil.getResultSetDataMap(connection, REGISTER_LOCATION_QUERY, productDataMap);
      productDataMap.put(LOCATION_CODE, locationMap.get(LOCATION_CODE).toString());
    }

    catch (DataAccessException dae) {
      throw new InvalidRequestDataException(APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, dae);
    }
  }
}
