/*
 * Saves a receipt note through the default save and, in "new" mode, batch-inserts its item lines
 * into NT_TEMP_PDA_ITEMDETAILS_INV. In "cancel" mode it instead sets INV_STATUS to 'C' on the
 * existing note. processRequest stores the X-Auth-Token header and the optional mode parameter
 * before delegating. beforeCreate checks the key and moves orderItems out of the request data, and
 * afterCreate inserts that list. The fields carry state between these steps.
 */
package com.rennero.ecommerce.handler;

import com.rennero.ecommerce.util.EcommerceUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RecieptNote extends DefaultAPISave {

	private String apiKey;
	private final String ORDER_ITEMS = "orderItems";
	private final static Logger LOGGER = Logger.getLogger("RecieptNote.class");
	/**
	 * Item rows taken from the request in beforeCreate, each tagged with the note number, for
	 * afterCreate to insert.
	 */
	private List<Map<String, Object>> orderItems = null;
	private final static String MODE ="mode";
	/**
	 * Defaults to "new" and is compared case-insensitively, so "NEW" inserts items and "Cancel"
	 * takes the cancel path.
	 */
	private String mode="new";
	@Override
	protected void beforeCreate(RequestData requestData)
			throws DataAccessException, InvalidRequestDataException {
		
		Connection connection = getConnection();
		String userId;
		try {
			// A lookup SQLException and an unknown key both surface as UNABLE_TO_PROCESS_REQUEST;
			// they differ only in field name and message.
			userId = EcommerceUtil.getEcommerceUser(apiKey, connection);
		} catch (SQLException e) {
			throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST,
					"API_USER", "Unable to identify user");
		}

		if (userId == null) {
			throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST,
					"API_KEY", "Invalid API Key");
		}
		
		String rnNo = requestData.get("rnNo").toString();
		Map<String,Object> rawData =requestData.getData();
		// A request without an orderItems key leaves this null, and the forEach below throws a
		// NullPointerException.
		orderItems = (List<Map<String, Object>>) rawData.remove(ORDER_ITEMS);
		// Copying rnNo into every item fills the :rnNo placeholder when afterCreate binds each
		// map's keys.
		orderItems.forEach(x -> x.put("rnNo", rnNo));

	}
	
	@Override
	protected void afterCreate(RequestData requestData, String resourceId)
			throws DataAccessException, InvalidRequestDataException {
		String query = "INSERT INTO NT_TEMP_PDA_ITEMDETAILS_INV (INV_ITM_FREE_QTY, INV_GRN_NO, INV_SLNO, INV_ITM_CODE, INV_ITM_QTY, INV_PO_SLNO, INV_ITM_REJECTED_QTY) "
				+ " VALUES "
				+ " (:freeQty, :rnNo, :rowNo, :itemId, :quantity, :poRowNo, :rejectedQty)";

		Connection connection = getConnection();
		NamedPreparedStatement statement = null;
		try {
				// Any mode other than "new" inserts no item rows here.
				if(mode.equalsIgnoreCase("new")) {
				LOGGER.log(Level.INFO,"inside if clause");
				statement = new NamedPreparedStatement(connection, query);
				statement.prepare();
	
				for (Map<String, Object> orderItem : orderItems) {
					// Each map key is bound to the same-named placeholder, so item keys must match
					// names such as :freeQty and :poRowNo; all rows go in one batch.
					for (String param : orderItem.keySet()) {
						statement.setObject(param, orderItem.get(param));
					}
					statement.addBatch();
				}
				statement.executeBatch();
				}
		} catch (SQLException se) {
			throw new DataAccessException(
					"Exception while executeUpdateList :", se);
		} finally {
			DBUtils.closeStatement(statement);
		}
	}
	
	@Override
	protected String create(ResourceDataAccessor resourceDataAccessor,
			RequestData requestData) throws DataAccessException,
			InvalidRequestDataException {
		
		// Every mode except "cancel" uses the default create, whose returned id is dropped in
		// favour of rnNo below.
		if(!mode.equalsIgnoreCase("cancel")){
		super.create(resourceDataAccessor, requestData);
		}		
		
		else{
			Connection connection = getConnection();
			NamedPreparedStatement statement = null;
			ResultSet resultSet = null;
			try{
				LOGGER.log(Level.INFO,"inside ELSE ");
				String rnNo = requestData.get("rnNo").toString();
				String poNo = requestData.get("poNo").toString();
				
				// tO CHECK EXISTS OR NOT
				
				String check = "select INV_GRN_NO from NT_TEMP_PDA_INVDETAILS_INV where INV_GRN_NO = ?"+
						" and INV_PO_NO = ?";
				
				PreparedStatement checkStatement = connection.prepareStatement(check);
				checkStatement.setString(1, rnNo);
				checkStatement.setString(2, poNo);
				resultSet=checkStatement.executeQuery();
				// The note must already exist for this rnNo and poNo pair; an empty result stops
				// before the update.
				if(resultSet.next()){
					;
				}else{
					throw new InvalidRequestDataException(
							APIErrorCodes.Errors.NO_RECORDS, "error",
							"Reciept Note number not Found");
				}
				
				
				String cancelQuery ="update NT_TEMP_PDA_INVDETAILS_INV set INV_STATUS = 'C' where INV_GRN_NO = ?"+
						" and INV_PO_NO = ?";
				
				PreparedStatement ps= null;
				ps = connection.prepareStatement(cancelQuery);
				ps.setString(1, rnNo);
				ps.setString(2, poNo);
				LOGGER.log(Level.INFO,"Update QUERY IS "+ps.toString());
				ps.executeUpdate();
				
			
			}catch(Exception se){
				// Because the catch takes any Exception, the not-found InvalidRequestDataException
				// above reaches the caller wrapped in a DataAccessException.
				throw new DataAccessException(
						"Exception while executeUpdateList :", se);
			} finally {
				if(resultSet!=null){
					
					try {
						resultSet.close();
					} catch (SQLException e) {
						LOGGER.log(Level.SEVERE,"Exception while closing result set ",e);
					}
					
				}
				DBUtils.closeStatement(statement);
			}
		}
		// The request's rnNo is the resource id on both paths.
		return requestData.get("rnNo").toString();
	}
	
	
	@Override
	public void processRequest(APIRequest apiRequest, APIResponse response) {
		
		this.apiKey = apiRequest.getHeader("X-Auth-Token");
		
		if(apiRequest.getParameter(MODE)!=null){
			this.mode = apiRequest.getParameter(MODE);
		}
		super.processRequest(apiRequest, response);
	}
}
