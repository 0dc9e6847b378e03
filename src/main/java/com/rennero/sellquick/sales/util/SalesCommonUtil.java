package com.rennero.sellquick.sales.util;

import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.util.APIErrorCodes.Errors;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static JDBC helpers over named prepared statements. Each helper closes its own statement and
 * result set, except getResultSet, which leaves both to the caller.
 */
public final class SalesCommonUtil {

	private static final Logger LOGGER = Logger.getLogger("SalesCommonUtil.class");

	private static final String INVALID_FIELDS = "Field is not required :";
	private static final String REQUIRED_FIELDS = "Field is required :";
	private static final String ID = "ID";
	private static final String SESSION_ID = "sessionId";
	private static final String USER_ID = "userId";
	private static final String ROW_ID = "rowId";
	private static final String BAL_STOCK = "stockQuantity";
	private static final String COMPANY_ID = "companyId";
	private static final String DIV_ID = "divId";
	private static final String LOCATION_ID = "locationId";

	private SalesCommonUtil() {

	}

	/**
	 * Fails when the data contains any of the given fields that are not allowed.
	 *
	 * @param data
	 * @param notRequiredFields
	 * @throws InvalidRequestDataException
	 */
	public static void invalidFieldValidation(Map<String, Object> data, String[] notRequiredFields)
			throws InvalidRequestDataException {
		// Only the first disallowed field found is reported.
		Errors error = null;
		String object = "";
		String errorDesc = "";
		for (String notRequiredField : notRequiredFields) {
			// A key present with a null value still counts as sent.
			if (data.containsKey(notRequiredField)) {
				error = Errors.VALIDATION_FAILED;
				object = notRequiredField;
				errorDesc = INVALID_FIELDS + notRequiredField;
				break;
			}
		}
		if (error != null) {
			throw new InvalidRequestDataException(error, object, errorDesc);
		}
	}

	/**
	 * Fails when the data is missing any of the required fields.
	 *
	 * @param data
	 * @param requiredFields
	 * @throws InvalidRequestDataException
	 */
	public static void validateRequiredFields(Map<String, Object> data, String[] requiredFields)
			throws InvalidRequestDataException {
		Errors error = null;
		String object = "";
		String errorDesc = "";
		for (String requiredAttribute : requiredFields) {
			// A key mapped to null passes this check.
			if (!data.containsKey(requiredAttribute)) {
				error = Errors.EMPTY_VALUE;
				object = requiredAttribute;
				errorDesc = REQUIRED_FIELDS + requiredAttribute;
				break;
			}
		}
		if (error != null) {
			throw new InvalidRequestDataException(error, object, errorDesc);
		}
	}

	/**
	 * Prepares the statement, sets the values from the params map and returns
	 * the result set.
	 *
	 * @param statement
	 *            the statement object
	 * @param params
	 *            the named parameter values, may be null
	 * @return the result set
	 * @throws SQLException
	 *             the SQL exception
	 */
	public static ResultSet getResultSet(NamedPreparedStatement statement, Map<String, Object> params)
			throws SQLException {

		// The statement must be prepared before any parameter can be set.
		statement.prepare();
		if (params != null) {
			for (String param : params.keySet()) {
				statement.setObject(param, params.get(param));
			}
		}
		return statement.executeQuery();
	}
	/**
	 * Executes a plain update query and returns the number of updated records.
	 *
	 * @param connection
	 * @param query
	 * @return
	 * @throws DataAccessException
	 */
	public static int executeUpdate(Connection connection, String query) throws DataAccessException {

		Statement statement = null;
		int recordUpdated = 0;
		// A null or empty query runs nothing and returns 0.
		if (query != null && !query.isEmpty()) {
			try {
				statement = connection.createStatement();
				recordUpdated = statement.executeUpdate(query);
			} catch (SQLException se) {
				throw new DataAccessException("Exception while executeUpdate", se);
			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException sce) {
						LOGGER.log(Level.SEVERE, "Exception while closing the statement", sce);
					}
				}
			}
		}
		return recordUpdated;
	}

	/**
	 * Returns true when the count in the first column of the query result is positive.
	 *
	 * @param connection
	 * @param params
	 * @param query
	 * @return
	 * @throws SQLException
	 */
	public static Boolean isActive(Connection connection, Map<String, Object> params, String query)
			throws SQLException {
		NamedPreparedStatement namedPreparedStatement = new NamedPreparedStatement(connection, query);
		ResultSet resultSet = null;
		int count = 0;
		try {
			resultSet = SalesCommonUtil.getResultSet(namedPreparedStatement, params);
			if (resultSet.next()) {
				// Only the first column of the first row is read. No row counts as 0, and SQL NULL
				// reads as 0.
				count = resultSet.getInt(1);
			}
			LOGGER.log(Level.INFO, "record count  : " + count);
			if (count > 0) {
				return true;
			}
		} finally {
			DBUtils.closeResultSet(resultSet);
			DBUtils.closeStatement(namedPreparedStatement);
		}
		return false;
	}

	/**
	 * Returns the ID of the first matching record, or 0 when none is found.
	 *
	 * @param connection
	 * @param query
	 * @param data
	 * @param params
	 * @return
	 * @throws DataAccessException
	 */
	public static int recordExists(Connection connection, String query, Map<String, Object> data, String[] params)
			throws DataAccessException {
		NamedPreparedStatement statement = null;
		ResultSet resultSet = null;
		int recordId = 0;
		try {
			// A missing query logs a warning and returns 0, as if no record existed.
			if (query != null && query.length() > 0) {
				statement = new NamedPreparedStatement(connection, query);
				statement.prepare();
				if (params != null) {
					for (String param : params) {
						// Names missing from the data are bound as null.
						statement.setObject(param, data.get(param));
					}
				}
				resultSet = statement.executeQuery();
				LOGGER.log(Level.INFO, "resultSetRecordexist  : " + resultSet);
				if (resultSet.next()) {
					// The query must return a column labelled ID.
					recordId = resultSet.getInt(ID);
				}
			} else {
				LOGGER.log(Level.WARNING, "Query is not defined or empty");
			}
		} catch (SQLException se) {
			throw new DataAccessException("Exception while checking record existence :", se);
		} finally {
			DBUtils.closeResultSet(resultSet);
			DBUtils.closeStatement(statement);
		}
		return recordId;
	}

	/**
	 * Returns the first column of the first row, or 0.
	 *
	 * @param connection
	 * @param query
	 * @return
	 */
	public static int getId(Connection connection, String query) {
		// The empty map means the query must use no named parameters.
		return getId(connection, query, new HashMap<>(0));
	}

	/**
	 * Returns the first column of the first row, or 0; SQL errors are logged.
	 *
	 * @param connection
	 * @param query
	 * @param params
	 * @return
	 */
	public static int getId(Connection connection, String query, Map<String, Object> params) {
		NamedPreparedStatement statement = null;
		ResultSet resultSet = null;
		int id = 0;
		if (query != null && !query.isEmpty()) {
			try {
				statement = new NamedPreparedStatement(connection, query);
				statement.prepare();
				for (String param : params.keySet()) {
					statement.setObject(param, params.get(param));
				}
				resultSet = statement.executeQuery();
				if (resultSet.next()) {
					id = resultSet.getInt(1);
				}
			} catch (SQLException se) {
				// SQL errors are logged and give 0, so callers cannot tell a failure from an empty
				// result.
				LOGGER.log(Level.SEVERE, "SQLException in getId", se);
			} finally {
				DBUtils.closeResultSet(resultSet);
				DBUtils.closeStatement(statement);
			}
		}
		return id;
	}

	/**
	 * Executes an update with named parameters and returns the number of updated records.
	 *
	 * @param connection
	 * @param query
	 * @param params
	 * @return
	 * @throws DataAccessException
	 */
	public static int executeUpdate(Connection connection, String query, Map<String, Object> params)
			throws DataAccessException {
		NamedPreparedStatement namedPreparedStatement = null;
		int success = 0;
		if (query != null && !query.isEmpty()) {
			try {
				namedPreparedStatement = new NamedPreparedStatement(connection, query);
				namedPreparedStatement.prepare();
				if (params != null && !params.isEmpty()) {
					for (String param : params.keySet()) {
						namedPreparedStatement.setObject(param, params.get(param));
					}
				}
				success = namedPreparedStatement.executeUpdate();
			} catch (SQLException se) {
				// 1062 is the duplicate entry error code
				if (se.getErrorCode() == 1062) {
					// Duplicate keys get their own error code so callers can tell them apart from
					// other update failures.
					throw new DataAccessException("Duplicate key found while updating record",
							Errors.DUPLICATE_KEY_FOUND, se);
				} else {
					throw new DataAccessException("Exception while updating record :" + se, se);
				}
			} finally {
				DBUtils.closeStatement(namedPreparedStatement);
			}
		}
		return success;
	}

	/**
	 * Returns the columns of the query result as a map; later rows overwrite earlier ones.
	 *
	 * @param connection
	 * @param query
	 * @param params
	 * @return
	 * @throws DataAccessException
	 */
	public static Map<String, Object> getResultSetDataMap(Connection connection, String query, Map<String, Object> params)
			throws DataAccessException {
		NamedPreparedStatement statement = null;
		ResultSet resultSet = null;
		// One map is shared across rows. With several rows each column keeps the last row's value,
		// and no rows gives an empty map.
		Map<String, Object> row = new LinkedHashMap<>();
		try {
			statement = new NamedPreparedStatement(connection, query);
			statement.prepare();
			// params must not be null here, unlike in executeUpdate.
			for (String param : params.keySet()) {
				statement.setObject(param, params.get(param));
			}
			resultSet = statement.executeQuery();
			// Get the row information
			ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
			int columnCount = resultSetMetaData.getColumnCount();
			while (resultSet.next()) {
				for (int c = 1; c <= columnCount; c++) {
					row.put(resultSetMetaData.getColumnLabel(c), resultSet.getObject(c));
				}
			}
		} catch (SQLException se) {
			throw new DataAccessException("Exception while getResultSetData :", se);
		} finally {
			DBUtils.closeResultSet(resultSet);
			DBUtils.closeStatement(statement);
		}
		return row;
	}

	/**
	 * Returns every row of the query result as a map of column label to value.
	 *
	 * @param con
	 * @param query
	 * @param params
	 * @return
	 * @throws DataAccessException
	 */
	public static List<Map<String, Object>> getResultSetData(Connection con, String query, Map<String, Object> params)
			throws DataAccessException {
		List<Map<String, Object>> resultSetData = new ArrayList<>();
		NamedPreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = new NamedPreparedStatement(con, query);
			statement.prepare();
			// params must not be null here.
			for (String param : params.keySet()) {

				statement.setObject(param, params.get(param));
			}
			resultSet = statement.executeQuery();
			// Get the row information
			ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
			int columnCount = resultSetMetaData.getColumnCount();
			while (resultSet.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int c = 1; c <= columnCount; c++) {
					row.put(resultSetMetaData.getColumnLabel(c), resultSet.getObject(c));
				}
				resultSetData.add(row);
			}
		} catch (SQLException se) {
			throw new DataAccessException("Exception while getResultSetData :", se);
		} finally {
			DBUtils.closeResultSet(resultSet);
			DBUtils.closeStatement(statement);
		}
		return resultSetData;
	}

	/**
	 * Fails when the session of the request is not active.
	 *
	 * @param connection
	 * @param requestData
	 * @param openSessionQry
	 * @throws InvalidRequestDataException
	 */
	public static void checkSessionStatus(Connection connection, RequestData requestData, String openSessionQry)
			throws InvalidRequestDataException {
		try {
			Map<String, Object> params = new HashMap<>();
			// The open-session query must use the named parameters sessionId and userId.
			params.put(SESSION_ID, requestData.get(SESSION_ID));
			params.put(USER_ID, requestData.get(USER_ID));
			if (!isActive(connection, params, openSessionQry)) {
				throw new InvalidRequestDataException(Errors.VALIDATION_FAILED, SESSION_ID,
						"The session is already closed, this sale cannot be done");
			}
		} catch (SQLException se) {
			// SQL failures are reported as an internal error rather than as a closed session.
			throw new InvalidRequestDataException(Errors.INTERNAL_PROCESSING_ERROR, se);
		}
	}

	/**
	 * Executes an update without returning a generated key.
	 *
	 * @param connection
	 * @param query
	 * @param paramField
	 * @param data
	 * @return
	 * @throws DataAccessException
	 */
	public static Long executeupdateMap(Connection connection, String query, String paramField, Map<String, Object> data)
			throws DataAccessException {
		return executeupdateMap(connection, query, paramField, data, false);
	}
	/**
	 * Executes an update binding the comma separated parameter names from the data
	 * map; returns the generated key when isAutoId is set, otherwise 0.
	 *
	 * @param connection
	 * @param query
	 * @param paramField
	 * @param data
	 * @param isAutoId
	 * @return
	 * @throws DataAccessException
	 */
	public static Long executeupdateMap(Connection connection, String query, String paramField, Map<String, Object> data,
			Boolean isAutoId) throws DataAccessException {
		NamedPreparedStatement statement = null;
		Long returnKey = 0L;
		try {
			if (query != null && query.length() > 0) {
				statement = new NamedPreparedStatement(connection, query);
				// Generated keys are always requested, even when isAutoId is false.
				statement.prepare(Statement.RETURN_GENERATED_KEYS);
				// paramField lists the names comma separated, for example "sessionId,amount" binds
				// :sessionId and :amount from data. The names are not trimmed, so spaces become
				// part of a name.
				String[] param = paramField.split(",");
				for (int i = 0; i < param.length; i++) {
					statement.setObject(param[i], data.get(param[i]));
				}
				statement.executeUpdate();
				// isAutoId must not be null, since it is unboxed here.
				if (isAutoId) {
					returnKey = getInsertedId(statement);
				}
			} else {
				// A missing query runs nothing and returns 0.
				LOGGER.log(Level.INFO, "Query not defined " + query);
			}
		} catch (SQLException se) {
			throw new DataAccessException("Exception while executeupdateMap :", se);
		} finally {
			DBUtils.closeStatement(statement);
		}
		return returnKey;
	}

	/**
	 * Returns the first generated key of the statement, or 0.
	 *
	 * @param statement
	 * @return
	 * @throws SQLException
	 */
	private static Long getInsertedId(NamedPreparedStatement statement) throws SQLException {
		ResultSet resultSet = null;
		Long insertedId = 0L;
		try {
			resultSet = statement.getGeneratedKeys();
			if (resultSet.next()) {
				// Only the first generated key is read.
				insertedId = resultSet.getLong(1);
			}
			return insertedId;
		} finally {
			DBUtils.closeResultSet(resultSet);
		}
	}

	/**
	 * Executes a batch update, binding the comma separated parameter names from each item.
	 *
	 * @param connection
	 * @param query
	 * @param paramField
	 * @param data
	 * @throws DataAccessException
	 */
	public static void executeUpdateList(Connection connection, String query, String paramField,
			List<Map<String, Object>> data) throws DataAccessException {
		NamedPreparedStatement statement = null;
		try {
			if (query != null && query.length() > 0) {
				statement = new NamedPreparedStatement(connection, query);
				statement.prepare();
				// Each item adds one batch entry, and all entries run in a single executeBatch.
				for (Map<String, Object> item : data) {
					String[] param = paramField.split(",");
					for (int i = 0; i < param.length; i++) {
						statement.setObject(param[i], item.get(param[i]));
					}
					statement.addBatch();
				}
				statement.executeBatch();
			} else {
				LOGGER.log(Level.INFO, "Query not defined " + query);
			}
		} catch (SQLException se) {
			throw new DataAccessException("Exception while executeUpdateList :", se);
		} finally {
			DBUtils.closeStatement(statement);
		}
	}

	/**
	 * Executes a batch update, binding every entry of each item.
	 *
	 * @param connection
	 * @param query
	 * @param data
	 * @throws DataAccessException
	 */
	public static void executeUpdateList(Connection connection, String query, List<Map<String, Object>> data)
			throws DataAccessException {
		NamedPreparedStatement statement = null;
		try {
			if (query != null && query.length() > 0) {
				statement = new NamedPreparedStatement(connection, query);
				statement.prepare();
				for (Map<String, Object> item : data) {
					for (String param : item.keySet()) {
						statement.setObject(param, item.get(param));
					}
					statement.addBatch();
				}
				statement.executeBatch();
			} else {
				LOGGER.log(Level.INFO, "Query not defined " + query);
			}
		} catch (SQLException se) {
			throw new DataAccessException("Exception while executeUpdateList :", se);
		} finally {
			DBUtils.closeStatement(statement);
		}
	}

	/**
	 * Returns the stock rows of the query; when qty is positive, stops once the
	 * accumulated positive stock covers it.
	 *
	 * @param connection
	 * @param selectQuery
	 * @param params
	 * @param qty
	 * @return
	 * @throws DataAccessException
	 */
	public static List<Map<String, Object>> getItemStockList(Connection connection, String selectQuery,
			Map<String, Object> params, Double qty) throws DataAccessException {
		NamedPreparedStatement statement = null;
		ResultSet resultSet = null;
		List<Map<String, Object>> itemStockList = new ArrayList<>();
		double totalQty = 0d;
		try {
			statement = new NamedPreparedStatement(connection, selectQuery);
			statement.prepare();
			if (params != null && !params.isEmpty()) {
				for (String param : params.keySet()) {
					statement.setObject(param, params.get(param));
				}
			}
			LOGGER.log(Level.INFO, "item stock list ::::" + statement.getParsedQuery());
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				// Columns are read by position: 1 row ID, 2 stock quantity, 3 location, 4
				// division, 5 company, 6 price.
				double dbQty = resultSet.getDouble(2);
				Map<String, Object> itemStock = new HashMap<>();
				itemStock.put(ROW_ID, resultSet.getInt(1));
				itemStock.put(BAL_STOCK, dbQty);
				itemStock.put(LOCATION_ID, resultSet.getInt(3));
				itemStock.put(DIV_ID, resultSet.getInt(4));
				itemStock.put(COMPANY_ID, resultSet.getInt(5));
				itemStock.put("price", resultSet.getString(6));
				itemStockList.add(itemStock);
				// Rows with zero or negative stock are included but not counted. With qty 10 and
				// stocks 4, -2, 7, all three rows are returned at a total of 11. A qty of 0 or
				// less returns every row, and a null qty fails on unboxing.
				if (qty > 0 && dbQty > 0) {
					totalQty += dbQty;
					if (totalQty >= qty) {
						break;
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
	 * Returns the first column of every row as a long.
	 *
	 * @param con
	 * @param query
	 * @param params
	 * @return
	 * @throws DataAccessException
	 */
	public static List<Long> getResultSetList(Connection con, String query, Map<String, Object> params)
			throws DataAccessException {
		List<Long> resultSetData = new ArrayList<>();
		NamedPreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			if (query != null && query.length() > 0) {
				statement = new NamedPreparedStatement(con, query);
				statement.prepare();
				if (params != null && !params.isEmpty()) {
					for (String param : params.keySet()) {
						statement.setObject(param, params.get(param));
					}
				}
				resultSet = statement.executeQuery();
				while (resultSet.next()) {
					// SQL NULL is read as 0.
					resultSetData.add(resultSet.getLong(1));
				}
			} else {
				LOGGER.log(Level.INFO, "Query not defined " + query);
			}
		} catch (SQLException se) {
			throw new DataAccessException("Exception while getResultSetData :", se);
		} finally {
			DBUtils.closeResultSet(resultSet);
			DBUtils.closeStatement(statement);
		}
		return resultSetData;
	}

	/**
	 * Checks whether a view with the given name exists.
	 *
	 * @param con
	 * @param viewName
	 * @return
	 * @throws SQLException
	 */
	public static Boolean isViewExist(Connection con, String viewName) throws SQLException {
		// The name is a JDBC pattern, so "_" and "%" act as wildcards across all catalogs and
		// schemas.
		ResultSet rs = con.getMetaData().getTables(null, null, viewName, new String[] { "VIEW" });
		if (rs.next()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first column of every row as a string.
	 *
	 * @param connection
	 * @param query
	 * @return
	 * @throws DataAccessException
	 */
	public static List<String> getDataList(Connection connection, String query) throws DataAccessException {
		NamedPreparedStatement statement = null;
		ResultSet resultSet = null;
		List<String> dataList = new ArrayList<>();
		try {
			// No parameters are bound, so the query must have none.
			statement = new NamedPreparedStatement(connection, query);
			statement.prepare();
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				dataList.add(resultSet.getString(1));
			}
		} catch (SQLException se) {
			throw new DataAccessException("Exception while getResultSetData :", se);
		} finally {
			DBUtils.closeResultSet(resultSet);
			DBUtils.closeStatement(statement);
		}
		return dataList;
	}
}
