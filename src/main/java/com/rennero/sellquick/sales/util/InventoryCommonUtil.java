/*
 * Allocates the requested sale quantity of each item to stock batch rows in med_item_dtl. For
 * every product it first checks med_repln_mast. Items that allow negative stock get one row with
 * rowId 0 and isInventory N. Other items fetch positive-balance batches in row-id order, matching
 * the sale price against MID_MRP first and falling back to any price, and stop once the combined
 * balance covers the quantity. getInventoryItemsData then splits the quantity across those batches
 * in order, and any shortfall raises InvalidRequestDataException with a StockNotAvailable message.
 */
package com.rennero.sellquick.sales.util;

import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InventoryCommonUtil {

    private static Logger LOGGER = Logger.getLogger("InventoryCommonUtil.class");
    private static final String ITEM_ID = "itemId";
    private static final String LOCATION_ID = "locationId";
    private static final String ROW_ID = "rowId";
    private static final String QUANTITY = "quantity";
    private static final String IS_INVENTORY = "isInventory";
    private static final String YES = "Y";
    private static final String NO = "N";
    private static final String SYNC_TS = "syncTS";

    /**
     * Yields 'Y' only when the replenishment master forbids negative stock for the item at the
     * location, and 'N' when it allows it.
     */
    private static final String INV_APP_QUERY

            = "select case when MRM_ALLOW_NEG = 'N' then 'Y' else 'N' end as IS_INVENTORY from med_repln_mast "
            + "where MRM_LOCAID = :locationId and MRM_ITEM_CODE = :itemId";
    /**
     * This is the base batch query. getDBQty appends filters to it and later truncates back to
     * exactly its length for a retry. getItemStockList reads row id, balance and cost by position
     * (1, 2, 3), so the column order here must not change.
     */
    private static final String DB_STOCK_QUERY =
            "select MID_ROW_ID as rowId,MID_BAL_STOCK as balStock,MID_PUR_RATE AS cost,mid_purc_net as netCost,"
            + "mid_pur_price as purchaseCost,mid_batch_no as batchNo from med_item_dtl"
                    + " where MID_ITEM_CODE = :itemId and MID_LOCAID = :locationId ";

    private static final String BAL_STOCK = "balStock";
    private static final String COST = "cost";

    /**
     * Resolves the stock rows for each product.
     *
     * @param connection
     * @param productList products, each with id, locationId, quantity, price and syncTS
     * @param segmentName
     * @throws DataAccessException
     * @throws InvalidRequestDataException when the stock of an item is not sufficient
     */
    public void handleInventoryForItems(Connection connection, List<Map<String, Object>> productList,
                                        String segmentName)
            throws DataAccessException, InvalidRequestDataException {
        List<Map<String, Object>> itemsData = productList;
        List<Map<String, Object>> newItemsData = new ArrayList<>();
        double qty = 0.0;
        // One params map is reused for every item. The keys bound by the queries (itemId,
        // locationId, quantity, price) are rewritten at the start of each iteration.
        Map<String, Object> params = new HashMap<>();

        LOGGER.log(Level.INFO, "items data :::" + itemsData);
        if (itemsData != null && !itemsData.isEmpty()) {
            for (Map<String, Object> item : itemsData) {

                // Quantity must be present and numeric. A null throws NullPointerException, and
                // non-numeric text throws NumberFormatException.
                qty = Double.parseDouble(item.get(QUANTITY).toString());

                params.put(ITEM_ID, item.get("id"));
                params.put(LOCATION_ID, item.get("locationId"));
                params.put(QUANTITY, qty);
                params.put("price", item.get("price"));

                // An item without stock tracking skips the batch lookup entirely and gets a single
                // pass-through row.
                if (!YES.equalsIgnoreCase(isInventoryApplicable(connection, params))) {
                    // The row is copied so that later changes to the shared params map do not
                    // alter it.
                    Map<String, Object> newItem = new HashMap<>(params);
                    newItem.put(IS_INVENTORY, NO);
                    newItem.put(ROW_ID, 0);
                    newItemsData.add(newItem);

                    LOGGER.log(Level.INFO, "newItemsData data :::" + params);
                    continue;
                }

                LOGGER.log(Level.INFO, "params data :::" + params);

                // This throws InvalidRequestDataException when the item has no batch with a
                // positive balance at all, even ignoring price.
                List<Map<String, Object>> itemStockList = getDBQty(connection, params, qty, false);

                LOGGER.log(Level.INFO, "itemStockList data :::" + itemStockList);

                // The original item is passed so that its own fields (id, syncTS and others) are
                // copied into every split row it produces.
                getInventoryItemsData(connection, item, itemStockList, newItemsData, "", "sales",
                        false, segmentName);

                params.put(QUANTITY, item.get(QUANTITY));
                params.put(SYNC_TS, item.get(SYNC_TS));

                // Clearing both collections keeps values from this item from leaking into the next
                // iteration.
                params.clear();
                itemStockList.clear();
            }
        }
    }


    /**
     * Binds every entry of params as a named parameter and runs INV_APP_QUERY. If several rows
     * match, the last row's flag wins. If no master row exists, it returns N. A SQLException is
     * wrapped in DataAccessException, and the statement and result set are closed in finally.
     */
    public static String isInventoryApplicable(
            Connection connection, Map<String, Object> params) throws DataAccessException {
        String isInvApp = NO;
        ResultSet resultSet = null;
        NamedPreparedStatement statement = new NamedPreparedStatement(connection, INV_APP_QUERY);
        try {
            statement.prepare();
            if (params != null && !params.isEmpty()) {
                for (String param : params.keySet()) {
                    statement.setObject(param, params.get(param));
                }
            }
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                isInvApp = resultSet.getString(1);
            }
        } catch (SQLException se) {
            throw new DataAccessException("Exception while verifying inventory applicable flag", se);
        } finally {
            DBUtils.closeStatement(statement);
            DBUtils.closeResultSet(resultSet);
        }
        return isInvApp;
    }

    /**
     * Same lookup as the five-argument overload, with an empty segment name.
     */
    public static List<Map<String, Object>> getDBQty(Connection connection,
                                                     Map<String, Object> params, Double qty, boolean isIpad)
            throws DataAccessException, InvalidRequestDataException {
        return getDBQty(connection, params, qty, isIpad, "");
    }


    /**
     * First queries batches whose MID_MRP equals the price parameter. Only if that finds nothing
     * does it retry without the price filter. Both queries keep only rows with a positive balance,
     * ordered by row id. For example, a price with no exact batch falls back to the oldest
     * positive batches of any MRP.
     */
    public static List<Map<String, Object>> getDBQty(Connection connection,
                                                     Map<String, Object> params, Double qty, boolean isIpad, String segmentName)
            throws DataAccessException, InvalidRequestDataException {
        StringBuilder selectQuery = new StringBuilder(DB_STOCK_QUERY);

        selectQuery.append(" AND MID_MRP = :price and MID_BAL_STOCK > 0 order by MID_ROW_ID ");
        List<Map<String, Object>> itemStockList = getItemStockList(connection, selectQuery.toString(), params, qty);
        if (itemStockList.isEmpty()) {
            // Retry without the price filter
            selectQuery.delete(DB_STOCK_QUERY.length(), selectQuery.length());
            selectQuery.append(" and MID_BAL_STOCK > 0 order by MID_ROW_ID ");
            itemStockList = getItemStockList(connection, selectQuery.toString(), params, qty);
            // No positive balance exists for the item at any price, so the error names the itemId.
            if (itemStockList.isEmpty()) {
                throw new InvalidRequestDataException(
                    APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, ITEM_ID,
                    "StockNotAvailable-" + params.get(ITEM_ID).toString());
            }
        }
        LOGGER.log(Level.INFO, "item stock list :::" + itemStockList);
        return itemStockList;
    }


    /**
     * Collects rowId, cost and balStock for each row in query order and keeps a running total of
     * balances. Once the total reaches qty it returns early. For example, qty 5 with balances 3,
     * 4, 2 returns only the first two rows, since 3+4=7 covers 5. If qty is not positive, or the
     * total never reaches it, every row is returned, and the shortfall is detected later by
     * getInventoryItemsData.
     */
    public static List<Map<String, Object>> getItemStockList(
            Connection connection, String selectQuery,
            Map<String, Object> params, Double qty) throws DataAccessException {
        NamedPreparedStatement statement = null;
        ResultSet resultSet = null;
        List<Map<String, Object>> itemStockList = new ArrayList<>();

        double totalQty = 0.0;

        try {
            statement = new NamedPreparedStatement(connection, selectQuery);
            statement.prepare();
            if (params != null && !params.isEmpty()) {
                for (String param : params.keySet()) {
                    statement.setObject(param, params.get(param));
                }
            }
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                double dbQty = resultSet.getDouble(2);
                Map<String, Object> itemStock = new HashMap<>();

                itemStock.put(ROW_ID, resultSet.getInt(1));
                itemStock.put(COST, resultSet.getDouble(3));
                itemStock.put(BAL_STOCK, dbQty);
                itemStockList.add(itemStock);

                //Check if the data is enough for the required quantity
                if ((qty > 0.0) && (dbQty > 0.0)) {
                    totalQty += dbQty;
                    if (totalQty >= qty) {
                        // Returning from inside try still runs the finally block, so the statement
                        // and result set are closed on the early exit too.
                        return itemStockList;
                    }
                }
            }
        } catch (SQLException se) {
            throw new DataAccessException("Exception while getItemStockList", se);
        } finally {
            DBUtils.closeStatement(statement);
            DBUtils.closeResultSet(resultSet);
        }
        return itemStockList;
    }

    /**
     * Splits the item's quantity across the stock rows in list order, each row taking the smaller
     * of the remaining quantity and its balance. For example, quantity 5 against balances 3 and 4
     * yields two copies of item, one with quantity 3 and one with quantity 2. Each copy carries
     * its batch rowId and isInventory Y and is appended to newItemsData.
     */
    public static void getInventoryItemsData(Connection connection,
                                             Map<String, Object> item,
                                             List<Map<String, Object>> itemStockList,
                                             List<Map<String, Object>> newItemsData,
                                             String updateQuery,
                                             String transactionType,
                                             boolean ipad, String segmentName) throws InvalidRequestDataException, DataAccessException {
        double itemQty;
        double qty = Double.parseDouble(item.get(QUANTITY).toString());

        // Spread the requested quantity over the stock rows in order
        for (int index = 0; (qty != 0.00) && (index < itemStockList.size()); index++) {
            double dbQty = Double.parseDouble(itemStockList.get(index).get(BAL_STOCK).toString());
            int rowId = Integer.parseInt(itemStockList.get(index).get(ROW_ID).toString());

            Map<String, Object> newItem = new HashMap<>(item);

            if (qty > dbQty) {
                qty -= dbQty;
                itemQty = dbQty;
            } else {
                itemQty = qty;
                qty = 0.00;
            }

            newItem.put(ROW_ID, rowId);
            newItem.put(QUANTITY, itemQty);
            newItem.put(IS_INVENTORY, YES);

            LOGGER.log(Level.INFO, "newItem data :::" + newItem);
            newItemsData.add(newItem);

            // This overwrites the stock entry's balStock with the amount allocated from it, not
            // the amount left over, and tags the entry with the item's syncTS. Any later reader of
            // itemStockList sees consumed quantities.
            itemStockList.get(index).put(BAL_STOCK, itemQty);
            itemStockList.get(index).put(SYNC_TS, item.get("syncTS"));

            LOGGER.log(Level.INFO, "The itemStockList[" + index + "] is ::: "
                    + itemStockList.get(index));
        }

        // A leftover quantity means the batches together could not cover the sale. Rows already
        // appended to newItemsData for this item are not removed before the throw.
        if (qty != 0.00) {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, ITEM_ID,
                    "StockNotAvailable-" + item.get("id").toString());
        }
    }
}
