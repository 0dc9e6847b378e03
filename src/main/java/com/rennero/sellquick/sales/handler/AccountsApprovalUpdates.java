/*
 * Saves a batch of voucher approval rows under one shared id, then runs a stored procedure on that
 * id to apply them. processRequest records whether the request is bulk and hands control to the
 * base save flow, which is expected to call beforeValidate to load the query map before create
 * does the work. create reads the approvals list and writes each entry through SalesCommonUtil
 * using queries from saveQueries. It then commits, calls Usp_Approvals, and turns a zero id, a
 * null status or any status other than success into an InvalidRequestDataException; otherwise it
 * returns the id as the new resource key.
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
import java.sql.Date;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountsApprovalUpdates extends DefaultAPISave {

	private static final Logger LOGGER = Logger.getLogger(
			"AccountsApprovalUpdates.class");

	private static final String APPROVALS = "approvals";

	private Boolean isBulkPost;
	private Boolean returnExist;

	private String registerName = "";

	/**
	 * Keyed by query name; create reads APPROVAL_ID_SELECT, CREATE_VOUCHER_APPR_UPDATE and
	 * CREATE_VOUCHER_APPR_UPDATE_PARAM, so beforeValidate must fill this map before create runs.
	 */
	private Map<String, String> saveQueries = new HashMap<>();

	/**
	 * Gets one Long for each create call that passes every status check.
	 */
	private List<Long> resourceId = new ArrayList<>();

	@Override
	public void processRequest(APIRequest request, APIResponse response) {
		LOGGER.log(Level.INFO, "PROCESS REQUEST ");
		isBulkPost = request.isBulkOperation();
		super.processRequest(request, response);
		LOGGER.log(Level.INFO, "PROCESS REQUEST DONE");
	}

	protected void beforeValidate() throws InvalidRequestDataException {
		saveQueries = getSaveQueries();
	}

	@Override
	protected String create(ResourceDataAccessor resourceDataAccessor,
			RequestData requestData) throws DataAccessException,
			InvalidRequestDataException {

		Map<String, Object> data = requestData.getData();
		LOGGER.log(Level.INFO, requestData.getData().toString());
		Connection connection = getConnection();

		String approvalUpdateStatus = null;

		SimpleDateFormat sdf_format = new SimpleDateFormat("yyyy-MM-dd");

		//Saving Approval Updates
		LOGGER.log(Level.INFO,"msg check");

		// Removing the list keeps it out of the parameter map passed to each insert below; a
		// missing key gives null and skips the loop.
		List<Map<String, Object>> vouchApprovalDataList =
			(List) data.remove(APPROVALS);
		// One id is fetched per request and shared by every row, so the procedure can find the
		// whole batch by it.
		int approvalUpdateId = SalesCommonUtil.getId(connection, saveQueries.get("APPROVAL_ID_SELECT"));

		if (vouchApprovalDataList != null && !vouchApprovalDataList.isEmpty()) {
			// Each entry overwrites the same keys in the shared data map before its insert, so the
			// map holds only the current row's values at each call.
			for (Map<String, Object> vouchApprovalData : vouchApprovalDataList) {
				Date vouchDate;
				Date approvDate;
				try{
					// Both dates must match yyyy-MM-dd; any exception here, including a missing
					// date key, is reported as invalid request data and stops the loop.
					java.util.Date dateVar =
							sdf_format.parse(vouchApprovalData.get("voucherDate").toString());
					vouchDate = new Date(dateVar.getTime());

					dateVar =
							sdf_format.parse(vouchApprovalData.get("approvedDate").toString());
					approvDate = new Date(dateVar.getTime());
				} catch (Exception err){
					LOGGER.log(Level.INFO,
							err.getMessage() + " -> Please Give correct Date Format");
					throw new InvalidRequestDataException(
							APIErrorCodes.Errors.INVALID_REQUEST_DATA, "Return",
							"Please Give correct Date Format");
				}
				LOGGER.log(Level.INFO, " -> Please Give correct Date Format");
				data.put("id",approvalUpdateId);
				// Values are read through toString, so "7" and 7 both become 7; non-numeric text
				// throws NumberFormatException, which is not caught here.
				data.put("sNo", Integer.parseInt(vouchApprovalData.get("sNo").toString()));
				data.put("voucherNo",
						Integer.parseInt(vouchApprovalData.get("voucherNo").toString()));

				// java.sql.Date.toString prints yyyy-mm-dd, so the stored text uses the same
				// pattern as the input.
				data.put("voucherDate", vouchDate.toString());
				data.put("approvedDate", approvDate.toString());

				// parseBoolean gives true only for "true" in any letter case; any other text
				// becomes false.
				data.put("approvalStatus",
						Boolean.parseBoolean(vouchApprovalData.get("approvalStatus").toString()));
				data.put("remarks", vouchApprovalData.get("remarks").toString());
				data.put("divId", Integer.parseInt(vouchApprovalData.get("divId").toString()));
				data.put("compId", Integer.parseInt(vouchApprovalData.get("compId").toString()));

				SalesCommonUtil.executeupdateMap(connection,
						saveQueries.get("CREATE_VOUCHER_APPR_UPDATE"),
						saveQueries.get("CREATE_VOUCHER_APPR_UPDATE_PARAM"), data);
			}
		}

		try {
		// Commits the inserted rows before the procedure call.
		getConnection().commit();
        CallableStatement callableStatement = null;

			// Parameter 1 is the batch id; parameter 2 is an output VARCHAR that carries the
			// procedure's status message.
			callableStatement = getConnection().prepareCall("{call Usp_Approvals(?,?)}");
			callableStatement.setInt(1, approvalUpdateId);
			callableStatement.registerOutParameter(2, Types.VARCHAR);
			callableStatement.executeUpdate();
			approvalUpdateStatus = callableStatement.getString(2);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
        LOGGER.log(Level.INFO, "Approval update procedure response number ====== " + approvalUpdateId);
        LOGGER.log(Level.INFO, "Approval update procedure response message ====== " + approvalUpdateStatus);

        // These checks run after the procedure, in order: zero id, missing status, then any status
        // other than success, compared ignoring case.
        if (approvalUpdateId == 0) {
            throw new InvalidRequestDataException(
                    APIErrorCodes.Errors.INVALID_REQUEST_DATA, "Return",
                    approvalUpdateStatus + "Approval update ID is zero ");
        }
        if (approvalUpdateStatus == null) {
            throw new InvalidRequestDataException(
                    APIErrorCodes.Errors.INVALID_REQUEST_DATA, "Return",
                    "Approval update return status is null ");
        }
        if (!approvalUpdateStatus.equalsIgnoreCase("success")) {
            throw new InvalidRequestDataException(
                    APIErrorCodes.Errors.INVALID_REQUEST_DATA, "Return",
                    approvalUpdateStatus);
        }

		// Converts the int id to a Long, so 42 becomes 42L.
		resourceId.add(Long.valueOf(String.valueOf(approvalUpdateId)));

        //Sending back the approval update ID
		return String.valueOf(approvalUpdateId);
	}

}
