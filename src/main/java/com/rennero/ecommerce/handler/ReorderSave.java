/*
 * Saves a reorder as a purchase order. processRequest stores the X-Auth-Token header in the apiKey
 * field, which beforeCreate reads to reject requests whose token maps to no ecommerce user. create
 * stages one row per item in temp_med_po_dtl under the client's poCorrelationId, commits, then
 * calls Usp_PurchaseOrderSave to turn those rows into a purchase order and return its number. If
 * no number comes back, or any step throws, the staged rows for that correlation id are deleted
 * and committed before an exception is thrown.
 */
package com.rennero.ecommerce.handler;

import com.rennero.ecommerce.util.EcommerceUtil;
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
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReorderSave extends DefaultAPISave {
	
	/**
	 * Set only in processRequest, so beforeCreate sees a token only after processRequest has run
	 * for the request.
	 */
	private String apiKey;
	
	private static final Logger LOGGER = Logger.getLogger("ReorderSave.class");
	
	private static final String REVERT_ERROR = "Error while reverting from the PO temp table";
	
	/**
	 * The correlation id is appended as a "?" parameter at each use, not concatenated as text.
	 */
	private static final String REVERT_QUERY = "Delete from temp_med_po_dtl where tmpod_po_no=";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void processRequest(APIRequest apiRequest, APIResponse response) {
		apiKey = apiRequest.getHeader("X-Auth-Token");
		super.processRequest(apiRequest, response);
	}
	
	/**
	 * A SQLException during lookup becomes an API_USER error and a token with no user becomes an
	 * API_KEY error, both with UNABLE_TO_PROCESS_REQUEST.
	 */
	protected void beforeCreate(RequestData requestData)
			throws DataAccessException, InvalidRequestDataException {
		String userId = null; 
		Connection connection = getConnection();
		try {
			userId = EcommerceUtil.getEcommerceUser(apiKey, connection);
		} catch (SQLException e) {
			throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, "API_USER", "Unable to identify user");
		}
		if (userId == null) {
			throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, "API_KEY", "Invalid API Key");
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData) throws DataAccessException, InvalidRequestDataException
	{
		Map<String, Object> savedata = null;
		String errorMsg = "Internal server error while processing KOT save";
		String orderNum = null;
		String poStatus = null;
		PreparedStatement pstmt = null;
		String poNumber = null;
		
		try
		{
			savedata = getSaveData(requestData);
			// If poCorrelationId is absent this throws a NullPointerException, which the generic
			// catch handles, so the revert then runs with a null orderNum.
			orderNum = savedata.get("poCorrelationId").toString();
			
			String insertQry = "Insert into temp_med_po_dtl(tmpod_po_no, tmpod_po_dist_code, tmpod_remarks, tmpod_exp_date,"
					+ "tmpod_item_code, tmpod_order_qty, tmpod_uom_type, tmpod_conv_factor, tmpod_cost, tmpod_item_disc_perc)"
					+ "values(?,?,?,?,?,?,?,?,?,?)";
			
			// Parameters 1 to 4 are bound once, and the loop rebinds only 5 to 10, so every item
			// row carries the same PO number, supplier, remarks and expiry date.
			pstmt = getConnection().prepareStatement(insertQry);  
			pstmt.setObject(1, orderNum);
			pstmt.setObject(2, savedata.get("supplierId"));
			pstmt.setObject(3, savedata.get("poRemarks"));
			pstmt.setObject(4, savedata.get("expiryDate"));
			
			LOGGER.log(Level.INFO,"***********Items save completed ");
			List<Map<String, Object>> items = requestData.getList("itemDetails");
			for(Map<String, Object> item : items){
				pstmt.setObject(5, item.get("itemCode"));
				pstmt.setObject(6, item.get("uomQty"));
				pstmt.setObject(7, item.get("uomType"));
				pstmt.setObject(8, item.get("convFactor"));
				pstmt.setObject(9, item.get("costPrice"));
				pstmt.setObject(10, item.get("purchaseDiscPerc"));
				// One insert per item. An empty itemDetails list inserts nothing but still reaches
				// the procedure call.
				pstmt.executeUpdate(); 
			}
			// Because the staged rows are committed here, a later failure cannot roll them back,
			// and the catch blocks must delete them explicitly.
			getConnection().commit();
			
			Long start = System.currentTimeMillis();
			LOGGER.log(Level.INFO,"***********Time before stored procedure : " + start);
			
			CallableStatement callableStatement = null;
		     
			// Parameter 1 passes the correlation id in, parameter 2 returns a status message and
			// parameter 3 returns the PO number.
			callableStatement = getConnection().prepareCall("{call Usp_PurchaseOrderSave(?,?,?)}");
			callableStatement.setObject(1, orderNum);
			callableStatement.registerOutParameter(2, java.sql.Types.VARCHAR);
			callableStatement.registerOutParameter(3, java.sql.Types.VARCHAR);
			callableStatement.executeUpdate();
			poNumber = callableStatement.getString(3);
			// A null, blank or "0" PO number counts as failure. For example, "  " trims to "", so
			// the status message from parameter 2 becomes the error text.
			if (poNumber == null || "".equalsIgnoreCase(poNumber.trim()) || poNumber.equalsIgnoreCase("0")) {
				poStatus = callableStatement.getString(2);
				throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, "PO", poStatus);
			} 
			LOGGER.log(Level.INFO,"Return value from stored procedure : "+poNumber);
			
			Long end = System.currentTimeMillis();
			LOGGER.log(Level.INFO,"***********End before stored procedure : " + end);
			LOGGER.log(Level.INFO,"***********Time difference  : " + ((end-start)));
			return poNumber+"";
		} catch (InvalidRequestDataException irde) {
            // Delete data from the PO temp tables
            try {
                // If this cleanup fails, a DataAccessException with REVERT_ERROR replaces the
                // original error.
                try (PreparedStatement revertStmt = getConnection().prepareStatement(REVERT_QUERY + "?")) {
                    revertStmt.setString(1, orderNum);
                    revertStmt.executeUpdate();
                }
                getConnection().commit();
            } catch (Exception e) {
                throw new DataAccessException(REVERT_ERROR, e);
            }
            LOGGER.log(Level.SEVERE, poStatus, irde);
            // poStatus carries the procedure's message to the caller.
            throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, "PO", poStatus);
        }
        catch(Exception ex){
        	// Delete data from the PO temp tables
            try {
                // The same cleanup runs for SQL errors and runtime failures, and the original
                // exception is wrapped in a DataAccessException.
                try (PreparedStatement revertStmt = getConnection().prepareStatement(REVERT_QUERY + "?")) {
                    revertStmt.setString(1, orderNum);
                    revertStmt.executeUpdate();
                }
                getConnection().commit();
            } catch (Exception e) {
                throw new DataAccessException(REVERT_ERROR, e);
            }
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
	    	 throw new DataAccessException("Exception while PO save ", ex);
	    }
		finally
		{			
			try
			{
				// A close failure is only logged, so it cannot hide the returned number or the
				// exception already being thrown.
				if(pstmt != null)
					pstmt.close(); 
			}
			catch(java.sql.SQLException se)
			{
				errorMsg = "Error while closing resources";
				LOGGER.log(Level.SEVERE, errorMsg, se);
			}
		}
		
	} 
	
	/**
	 * A null data map raises a DataAccessException, which create's generic catch turns into a
	 * revert and an "Exception while PO save" error.
	 */
	private Map<String, Object> getSaveData(RequestData requestData) throws DataAccessException
	{
		if(requestData.getData() != null)
		{
			return requestData.getData();
		}
		else
			throw new DataAccessException("No data available for save operation");
	}
}
