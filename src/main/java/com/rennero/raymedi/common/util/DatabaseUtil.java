package com.rennero.raymedi.common.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs queries on a given connection or, for the forms without one, on a connection of its own to
 * the database of db_config.ini. A result set read on its own connection closes that connection when
 * it is closed. Result sets are scrollable.
 */
public class DatabaseUtil {

	private static Logger logger = Logger.getLogger("DatabaseUtil.class");

	/** true on a NetTrade retail POS database, false on a head-office database */
	public static boolean pos_nt = false;

	/**
	 * Sets pos_nt: a NetTrade POS database holds the table NT_CONFIG.
	 */
	public static void setPosNt() throws SQLException {
		// Only the connection's current catalog is searched; one matching table row is enough to
		// set the flag.
		try (Connection con = ConnectionUtil.getConnection();
				ResultSet rs = con.getMetaData().getTables(con.getCatalog(), null, "nt_config", null)) {
			pos_nt = rs.next();
		}
	}

	/**
	 * @return the number of rows the statement changed
	 */
	public static int executeQuery(Connection con, String query) throws SQLException {
		// Logged before it runs, so a failing statement still appears in the query log.
		logQuery(query);
		try (Statement st = con.createStatement()) {
			return st.executeUpdate(query);
		}
	}

	public static int executeQuery(String query) throws SQLException {
		try (Connection con = ConnectionUtil.getConnection()) {
			return executeQuery(con, query);
		}
	}

	/**
	 * Runs a statement with ? parameters.
	 */
	public static int executeQuery(Connection con, String query, String[] params) throws SQLException {
		logQuery(query);
		try (PreparedStatement ps = con.prepareStatement(query)) {
			// JDBC parameters are 1-based; every value is bound as a string, one entry of params
			// per ?.
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}

	public static int executeUpdate(Connection con, String query) throws SQLException {
		return executeQuery(con, query);
	}

	/**
	 * Runs an insert on a connection of its own.
	 * @return the key the database generated for the new row, 0 when none
	 */
	public static int executeQueryAuto(String query) throws SQLException {
		logQuery(query);
		try (Connection con = ConnectionUtil.getConnection(); Statement st = con.createStatement()) {
			// RETURN_GENERATED_KEYS lets getGeneratedKeys return the new row's key.
			st.executeUpdate(query, Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = st.getGeneratedKeys()) {
				// Only the first column of the first generated row is read, as an int.
				return keys.next() ? keys.getInt(1) : 0;
			}
		}
	}

	public static ResultSet getResultSet(Connection con, String query) throws Exception {
		return getResultSet(con, query, true);
	}

	/**
	 * @param logQuery false keeps the query out of the query log
	 */
	public static ResultSet getResultSet(Connection con, String query, boolean logQuery) throws SQLException {
		if (logQuery) {
			logQuery(query);
		}
		// The statement is left open for the returned result set; closeOnCompletion closes it when
		// that result set is closed, so callers must close the result set.
		Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		st.closeOnCompletion();
		return st.executeQuery(query);
	}

	/**
	 * Reads a query with ? parameters.
	 */
	public static ResultSet getResultSet(Connection con, String query, Integer[] params) throws SQLException {
		logQuery(query);
		PreparedStatement ps = con.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		for (int i = 0; i < params.length; i++) {
			// setObject keeps each value typed as Integer.
			ps.setObject(i + 1, params[i]);
		}
		ps.closeOnCompletion();
		return ps.executeQuery();
	}

	/**
	 * Reads a query on a connection of its own, closed with the result set.
	 */
	public static ResultSet getResultSet(String query) throws SQLException {
		return getResultSet(query, 0);
	}

	/**
	 * @param fetchSize the rows to fetch at a time, 0 for the driver's choice
	 */
	public static ResultSet getResultSet(String query, int fetchSize) throws SQLException {
		Connection con = ConnectionUtil.getConnection();
		// If the query fails the new connection is closed here; on success it belongs to the
		// returned result set.
		try {
			ResultSet rs = getResultSet(con, query, true);
			// 0 leaves the number of rows per fetch to the driver.
			rs.setFetchSize(fetchSize);
			return closingConnection(rs, con);
		} catch (SQLException e) {
			con.close();
			throw e;
		}
	}

	private static ResultSet closingConnection(ResultSet rs, Connection con) {
		// Every ResultSet call is passed through; the InvocationTargetException from reflection is
		// unwrapped so callers see the driver's own exception.
		InvocationHandler handler = (proxy, method, args) -> {
			try {
				return method.invoke(rs, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			} finally {
				// In finally, so the connection is closed after close() even when closing the
				// result set throws.
				if ("close".equals(method.getName())) {
					con.close();
				}
			}
		};
		return (ResultSet) Proxy.newProxyInstance(DatabaseUtil.class.getClassLoader(),
				new Class<?>[] { ResultSet.class }, handler);
	}

	/**
	 * @return the first column of the first row, null when there is no row
	 */
	public static String getString(Connection con, String query) throws SQLException {
		// Closing the result set also closes its statement through closeOnCompletion.
		try (ResultSet rs = getResultSet(con, query, true)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static String getString(String query) throws SQLException {
		try (Connection con = ConnectionUtil.getConnection()) {
			return getString(con, query);
		}
	}

	public static boolean isRecordExists(Connection con, String query) throws SQLException {
		try (ResultSet rs = getResultSet(con, query, true)) {
			// true when the query returns at least one row.
			return rs.next();
		}
	}

	/**
	 * @return the value of a row of project_properties, null when there is none
	 */
	public static String getProjectProperty(Connection con, String propName) throws SQLException {
		// The name is bound as a parameter, so it never becomes part of the SQL text.
		try (PreparedStatement ps = con.prepareStatement("select PROP_VALUE from project_properties where PROP_NAME = ?")) {
			ps.setString(1, propName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	public static String getProjectProperty(String propName) throws SQLException {
		try (Connection con = ConnectionUtil.getConnection()) {
			return getProjectProperty(con, propName);
		}
	}

	/**
	 * @return "columnNames": the column labels, "data": each row as a list of strings
	 */
	public static HashMap getResultSetHashMap(Connection con, String query) throws SQLException {
		HashMap<String, ArrayList> result = new HashMap<String, ArrayList>();
		ArrayList<String> columnNames = new ArrayList<String>();
		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
		try (ResultSet rs = getResultSet(con, query, true)) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				columnNames.add(md.getColumnLabel(i));
			}
			while (rs.next()) {
				ArrayList<String> row = new ArrayList<String>();
				// Every column is read with getString; SQL NULL becomes null in the row.
				for (int i = 1; i <= columnNames.size(); i++) {
					row.add(rs.getString(i));
				}
				data.add(row);
			}
		}
		result.put("columnNames", columnNames);
		result.put("data", data);
		return result;
	}

	public static void closeConnection(Connection con) {
		try {
			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			logger.log(Level.INFO, "Exception while closing the connection", e);
		}
	}

	/**
	 * Closes the result set and its statement.
	 */
	public static void closeStatement(ResultSet rs) {
		try {
			if (rs != null) {
				// Taken before rs.close(), because a closed result set throws on getStatement.
				Statement st = rs.getStatement();
				rs.close();
				if (st != null) {
					st.close();
				}
			}
		} catch (SQLException e) {
			logger.log(Level.INFO, "Exception while closing the statement", e);
		}
	}

	/**
	 * Closes the result set, and the statement that this class made for it.
	 */
	public static void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) {
				// A statement made by this class closes with its result set; one made elsewhere
				// stays open.
				rs.close();
			}
		} catch (SQLException e) {
			logger.log(Level.INFO, "Exception while closing the result set", e);
		}
	}

	/**
	 * @return the codes and messages of the warning and the warnings chained to it
	 */
	public static String getSQLWarningMessage(SQLWarning warning) {
		StringBuilder sb = new StringBuilder();
		for (SQLWarning w = warning; w != null; w = w.getNextWarning()) {
			// A newline only between warnings; a null warning gives "".
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append("SQLWarning: state=").append(w.getSQLState()).append(" code=").append(w.getErrorCode())
					.append(" message=").append(w.getMessage());
		}
		return sb.toString();
	}

	public static void printSQLWarning(SQLWarning warning) {
		logger.log(Level.WARNING, getSQLWarningMessage(warning));
	}

	private static void logQuery(String query) {
		// Nothing is written while the query log is off.
		if (DBUtil.getQueryLogStatus()) {
			DBUtil.querylog(query);
		}
	}
}
