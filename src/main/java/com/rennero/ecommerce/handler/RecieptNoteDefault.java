/*
 * Saves a receipt note through the default save and always inserts its item lines, with names,
 * prices, tax and codes, into NT_TEMP_PDA_ITEMDETAILS_INV. processRequest stores the X-Auth-Token
 * header. beforeCreate resolves the header to a user, rejects unknown keys, and moves the
 * orderItems list into a field, tagging each item with rnNo. afterCreate batch-inserts that list.
 */
package com.rennero.ecommerce.handler;

import com.rennero.ecommerce.util.EcommerceUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RecieptNoteDefault extends DefaultAPISave {

	private String apiKey;
	private final String ORDER_ITEMS = "orderItems";
	private final static Logger LOGGER = Logger.getLogger("RecieptNoteDefault.class");
	/**
	 * Set by beforeCreate and read by afterCreate, so both must run on the same instance in that
	 * order.
	 */
	private List<Map<String, Object>> orderItems = null;
	@Override
	public void processRequest(APIRequest apiRequest, APIResponse response) {
		
		this.apiKey = apiRequest.getHeader("X-Auth-Token");
		super.processRequest(apiRequest, response);
	}
        
	@Override
	protected void beforeCreate(RequestData requestData)
			throws DataAccessException, InvalidRequestDataException {
		
		Connection connection = getConnection();
		String userId;
		try {
			userId = EcommerceUtil.getEcommerceUser(apiKey, connection);
		} catch (SQLException e) {
			throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST,
					"API_USER", "Unable to identify user");
		}

		if (userId == null) {
			throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST,
					"API_KEY", "Invalid API Key");
		}
		
		// The full body, items included, is logged before the list is removed.
		String rnNo = requestData.get("rnNo").toString();
		LOGGER.log(Level.INFO, "Request Body is "+requestData.getData().toString());
		Map<String,Object> rawData =requestData.getData();
		// A request without orderItems leaves this null, and the forEach throws a
		// NullPointerException.
		orderItems = (List<Map<String, Object>>) rawData.remove(ORDER_ITEMS);
		orderItems.forEach(x -> x.put("rnNo", rnNo));
	}
	
	@Override
	protected void afterCreate(RequestData requestData, String resourceId)
			throws DataAccessException, InvalidRequestDataException {
String query = "INSERT INTO NT_TEMP_PDA_ITEMDETAILS_INV (INV_SLNO,INV_ITM_CODE,INV_PO_SLNO, INV_ITM_NAME, INV_ITM_QTY, INV_ITM_FREE_QTY, INV_GRN_NO,"
		+ " INV_ITM_MRP, INV_ITM_SELLING_PRICE, INV_ITM_COST_PRICE, INV_ITM_DISC_PERC, "
		+ " INV_ITM_TAX_RATE, INV_ITM_CONV_TYPE_CODE, INV_ITM_EAN_CODE, inv_itm_hsn_code) "
		+ " VALUES "
		+ " (:rowNo,:itemId,:poRowNo, :itemName, :quantity, :freeQty, :rnNo, :mrp, :sellingPrice, :costPrice, :itemDiscountPerc,"
		+ " :taxPer, :typeCode, :eanCode, :hsnCode)";
		
		Connection connection = getConnection();
		NamedPreparedStatement statement = null;
		try {
				// There is no mode check here, so every call inserts the items.
				LOGGER.log(Level.INFO,"inside if clause"+orderItems.toString());
				statement = new NamedPreparedStatement(connection, query);
				statement.prepare();
	
				for (Map<String, Object> orderItem : orderItems) {
					// Every key of an item is bound to the same-named placeholder; for example,
					// {"itemId":..,"quantity":..,"rnNo":..} fills :itemId, :quantity and :rnNo.
					// Each item is one batch row.
					for (String param : orderItem.keySet()) {
						statement.setObject(param, orderItem.get(param));
					}
					statement.addBatch();
				}
				statement.executeBatch();
				
		} catch (Exception se) {
			// Any exception, including a NullPointerException from a null list, is rethrown as a
			// DataAccessException with its message appended.
			throw new DataAccessException(
					"Exception while executeUpdateList :"+se.getMessage(), se);
		} finally {
			DBUtils.closeStatement(statement);
		}
	}
}
