/*
 * Records a batch of price changes and then applies it through a stored procedure.
 * `beforeValidate` loads the named SQL into `saveQueries`, and `create` depends on it. `create`
 * reserves a batch id, inserts one row per entry in the request's product list, advances the
 * sequence and commits. It then passes the id to `Usp_ChangeSellingApp` and reads back a text
 * status. Anything other than a case-insensitive "success" becomes an
 * `InvalidRequestDataException`. `processRequest` stores the request's bulk flag before handing
 * control to the base save flow.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PriceUpdates extends DefaultAPISave {

    private static final Logger           LOGGER              = Logger.getLogger("PriceUpdates.class");
    private static final String PRODUCTS  = "products";
    private Boolean isBulkPost;
    private Boolean returnExist;
    private String  registerName          = "";
    private Map<String, String>           saveQueries         = new HashMap<String, String>();
    private List<Long> resourceId = new ArrayList<>();


    @Override
    public void processRequest(APIRequest request, APIResponse response) {
        // The bulk flag is captured before the base class runs, so it is already set when its
        // hooks are called.
        this.isBulkPost = request.isBulkOperation();
        super.processRequest(request, response);
    }

	protected void beforeValidate() throws InvalidRequestDataException {
		// Every lookup in `create` comes from this map, so it must be filled first; a missing key
		// yields null SQL.
		saveQueries = getSaveQueries();
	}

    @Override
    protected String create(final ResourceDataAccessor rda, RequestData requestData) throws DataAccessException, InvalidRequestDataException {

        Map<String, Object> data = requestData.getData();
        Connection connection = getConnection();

        int priceUpdateId = 0;
        String priceUpdateStatus = null;

        // Removing the list keeps it out of `data`, which is reused below as the parameter map for
        // each row insert.
        List<Map<String, Object>> productDataList = (List<Map<String, Object>>) data.remove(PRODUCTS);

        // The id is fetched even when the product list is empty; in that case no rows are
        // inserted, the sequence is not advanced, and the procedure still runs with this id.
        priceUpdateId = SalesCommonUtil.getId(connection, saveQueries.get("PRICE_SEQ_SELECT"));

        if (productDataList != null && !productDataList.isEmpty()) {

            for (Map<String, Object> productData : productDataList) {

				// One `data` map is overwritten for each product, so each insert sees the current
				// product's values plus any remaining header keys. A missing or non-numeric `sNo`,
				// `itemCode` or price throws `NullPointerException` or `NumberFormatException`.
				data.put("id", priceUpdateId);
				data.put("sNo", Integer.parseInt(productData.get("sNo").toString()));
				data.put("itemCode", Integer.parseInt(productData.get("itemCode").toString()));
				data.put("newSelling", Double.parseDouble(productData.get("newSelling").toString()));
				data.put("oldSelling", Double.parseDouble(productData.get("oldSelling").toString()));
				data.put("newMrp", Double.parseDouble(productData.get("newMrp").toString()));
				data.put("oldMrp", Double.parseDouble(productData.get("oldMrp").toString()));
				// Optional keys default when absent: `batchName` to "", `divId` to 1, `compId` to
				// the string "1", and `locationId` to 1.
				data.put("batchName", (productData.get("batchName") == null)? "" : productData.get("batchName").toString());
				data.put("divId", (productData.get("divId") == null)? 1 : Integer.parseInt(productData.get("divId").toString()));
				data.put("compId", (productData.get("compId") == null)? "1" : productData.get("compId").toString());
				data.put("locationId", (productData.get("locationId") == null)? 1 : Integer.parseInt(productData.get("locationId").toString()));

				SalesCommonUtil.executeupdateMap(connection, saveQueries.get("CREATE_PRICE_UPDATE"), saveQueries.get("CREATE_PRICE_UPDATE_PARAM"), data);
			}
			// Runs once per batch, after all rows are inserted, not once per product.
			SalesCommonUtil.executeUpdate(connection, saveQueries.get("UPDATE_PRICE_SEQUENCE"));
		}

		try {

			// The commit comes before the procedure call, so the inserted rows and the sequence
			// change persist even when the procedure later fails or reports a non-success status.
			getConnection().commit();

			CallableStatement callableStatement = null;

			callableStatement = getConnection().prepareCall("{call Usp_ChangeSellingApp(?,?)}");

			callableStatement.setInt(1, priceUpdateId);
			callableStatement.registerOutParameter(2, java.sql.Types.VARCHAR);
			callableStatement.executeUpdate();

			priceUpdateStatus = callableStatement.getString(2);

		} catch (Exception e) {
			// Any exception from the commit or the procedure is only logged, leaving
			// `priceUpdateStatus` null so the null-status check below rejects the request.
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}

		LOGGER.log(Level.INFO, "Price update procedure response number ====== " + priceUpdateId);
		LOGGER.log(Level.INFO, "Price update procedure response message ====== " + priceUpdateStatus);

		// The checks run in order: a zero id, then a null status, then any status other than
		// "success" in any letter case. For example, "SUCCESS" passes, while "Item not found" is
		// returned as the error text.
		if (priceUpdateId == 0) {
			throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, "Return", priceUpdateStatus + "Price update ID is zero ");
		} else {
			if (priceUpdateStatus == null) {
				throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, "Return", "Price update return status is null ");
			} else {
				if (!priceUpdateStatus.equalsIgnoreCase("success")) {
					throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, "Return", priceUpdateStatus);
				}
			}
		}

		String resource = String.valueOf(priceUpdateId);

		// For id 42 the method returns "42" and also adds 42L to `resourceId`.
		resourceId.add(Long.valueOf(String.valueOf(priceUpdateId)));

		return resource;
	}
}
