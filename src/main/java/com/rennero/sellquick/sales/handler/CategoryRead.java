/*
 * Serves a read of categories for one register. It rejects id lookups and requests without a
 * registerId by writing a small JSON error body. Otherwise it builds a CategoryDataAccess from the
 * save queries and the matrix flag and streams the parent rows through the response serializer,
 * followed by a paging summary. The result set is closed in writeRecord's finally block, and the
 * statements gathered by the data access object are closed afterwards.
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

public class CategoryRead extends DefaultAPIRead {

	private static final Logger LOGGER = Logger.getLogger("CategoryRead.class");
	private static final String ERROR = "error";
	private static final String MESSAGE = "message";
	private static final String ID = "id";
	private static final String REGISTER_ID = "registerId";
	private static final String CATEGORY = "categories";

	private String registerId;
	private Boolean isMatrix;
	/**
	 * These are instance fields, so entries put into them for an error body stay on this handler
	 * object between calls to processRead.
	 */
	final Map<String, Object> responseData = new HashMap<>();
	final Map<String, Object> data = new HashMap<>();

	@Override
	protected void processRead(APIRequest request, APIResponse response)
			throws IOException, SQLException, DataAccessException, ModelDefinitionException {

		registerId = request.getParameter(REGISTER_ID);
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing matrix
		// parameter (null) becomes false.
		isMatrix = Boolean.valueOf(request.getParameter("matrix"));
		Connection connection = getConnection();
		SerializerInterface serializer = response.getSerializer();
		if (serializer == null) {
			LOGGER.log(Level.SEVERE, "Null serializer found for request" + request.getPathInfo());
			throw new DataAccessException("Null serializer found");
		}

		if (request.isSearchById()) {
			// The nested map is attached before it is filled, which works because only the
			// reference is stored; the body serializes as {"error":{"message":"id is not
			// required"}}.
			responseData.put(ERROR, data);
			data.put(MESSAGE, ID + " is not required");
			writeError(response, serializer);
		}

		else if (registerId == null) {
			responseData.put(ERROR, data);
			data.put(MESSAGE, REGISTER_ID + " is required in search params");
			writeError(response, serializer);
		}

		else {
			CategoryDataAccess categoryDataAccess = new CategoryDataAccess(getSaveQueries(), isMatrix);
			LOGGER.log(Level.INFO, "Start Time" + new Date());
			writeRecord(serializer, connection, getSearchCriteriaList(), getTimeZoneId(), request, categoryDataAccess);
			LOGGER.log(Level.INFO, "End Time" + new Date());
			// This is reached only when writeRecord returns normally, so an exception there leaves
			// the statements in the map unclosed by this method.
			close(categoryDataAccess.getStatementMap());

		}

	}

	private String getJson(Map<String, Object> responseData) throws IOException {
		StringWriter writer = new StringWriter();
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.writeValue(writer, responseData);
		return writer.toString();
	}

	private void writeError(APIResponse response, SerializerInterface serializer) throws IOException {
		// Error bodies go out with status 200, so clients must look at the error key in the body
		// rather than the status code.
		response.setStatus(200);
		serializer.writeRaw(getJson(responseData));
	}

	private void writeRecord(SerializerInterface serializer, Connection connection, List<Search> searchList,
			String timeZoneId, APIRequest request, CategoryDataAccess categoryDataAccess)
			throws ModelDefinitionException, SQLException, DataAccessException, IOException {

		int count = 0;
		int totalRecords = 0;
		int totalPages = 0;
		Resource resource = request.getResource();
		String[] fields = request.getFields();
		String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);
		ResultSet parentRS = null;

		try {

			parentRS = categoryDataAccess.getParentSegmentData(request, connection, searchList, registerId);
			// The first next() both moves onto the first row and decides whether the categories
			// wrapper, count query and summary are written at all.
			boolean hasRecords = parentRS.next();

			if (hasRecords) {

				serializer.writeRecordStart(CATEGORY);
				serializer.writeArrayStart();
				totalRecords = categoryDataAccess.getCount(searchList, resource.getRootSegment(), connection);
				// The page count comes from the total row count and the request limit, not from
				// the number of rows streamed in this response.
				totalPages = CategoryDataAccess.getTotalPages(totalRecords, request.getLimit());

				while (hasRecords) {

					serializer.writeRecord(parentRS, resource.getRootSegment(), searchFields, timeZoneId, false);
					count++;
					hasRecords = parentRS.next();
					serializer.writeRecordEnd(CATEGORY);
				}
				serializer.writeArrayEnd();
				serializer.writeSummary(count, totalRecords, request.getPage(), request.getLimit(), totalPages);
				serializer.writeRecordEnd(CATEGORY);

			}

			else {
				// With no matching rows, only the NO_RECORDS error text is written, with no
				// categories wrapper and no summary.
				serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());

			}

		}

		finally {
			// The finally block releases the parent result set even if a serializer call or the
			// count query throws.
			DBUtils.closeResultSet(parentRS);
		}
	}

	private void close(Map<String, NamedPreparedStatement> statementMap) {

		for (Map.Entry<String, NamedPreparedStatement> stmtMap : statementMap.entrySet()) {
			DBUtils.closeStatement(stmtMap.getValue());

		}

	}

}
