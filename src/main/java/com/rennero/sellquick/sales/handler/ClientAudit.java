/*
 * Creates a client audit, made of a header row plus detail rows, unless one already exists for the
 * request's clientUID. processRequest records whether the request is a bulk operation before
 * delegating to the base save flow, and create reads that flag to decide how to treat a duplicate.
 * A new header is inserted first so its generated id can be copied into every detail map before
 * the details are inserted.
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

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ClientAudit extends DefaultAPISave {

    private static final Logger LOGGER = Logger.getLogger("ClientAudit.class");

    private static final String CLIENT_UID = "clientUID";
    private static final String DETAILS = "details";
    private static final String ID = "id";
    /**
     * Set per request in processRequest; create depends on it having been set first.
     */
    private Boolean isBulkPost;

    @Override
    public void processRequest(APIRequest request, APIResponse response) {
	this.isBulkPost = request.isBulkOperation();
	super.processRequest(request, response);

    }

    @SuppressWarnings("unchecked")
    @Override
    protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
	    throws DataAccessException, InvalidRequestDataException {

	Map<String, String> saveQueries = getSaveQueries();
	Map<String, Object> data = requestData.getData();
	Connection connection = getConnection();
	String[] params = { CLIENT_UID };

	int recordId = SalesCommonUtil.recordExists(connection, saveQueries.get("EXISTING_CLIENTAUDIT_QUERY"), data,
		params);

	// A non-zero id from recordExists means an audit already exists for this clientUID.
	if (recordId != 0) {

	    // In a bulk post a duplicate is not an error: the existing id is returned in place of a
	    // new one.
	    if (this.isBulkPost) {
		return Integer.toString(recordId);

	    }

	    throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_RECORD_ID, Integer.toString(recordId),
		    "Audit is already made");

	}

	else {

	    Long id = SalesCommonUtil.executeupdateMap(connection, saveQueries.get("CREATE_AUDIT_HDR"),
		    saveQueries.get("CREATE_AUDIT_HDR_PARAM"), data, true);

	    // The header id goes back into the request data so processAuditDetails can copy it into
	    // each detail map as auditId.
	    data.put(ID, id);
	    processAuditDetails(data);
	    SalesCommonUtil.executeUpdateList(connection, saveQueries.get("CREATE_AUDIT_DTL"),
		    saveQueries.get("CREATE_AUDIT_DTL_PARAM"), (List<Map<String, Object>>) data.get(DETAILS));

	    return Long.toString(id);
	}

    }

    @SuppressWarnings("unchecked")
    private void processAuditDetails(Map<String, Object> data) throws DataAccessException, InvalidRequestDataException {

	List<Map<String, Object>> detailDataList = (List<Map<String, Object>>) data.get(DETAILS);

	// A missing or empty details list, and any null or empty detail map, is skipped without error.
	if (detailDataList != null && !detailDataList.isEmpty()) {

	    for (Map<String, Object> detailData : detailDataList) {

		if (detailData != null && !detailData.isEmpty()) {
		    detailData.put("auditId", data.get(ID));
		}

	    }

	}

    }

}
