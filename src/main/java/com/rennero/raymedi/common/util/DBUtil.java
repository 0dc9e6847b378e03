package com.rennero.raymedi.common.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The query log (logger "querylog"): the queries that DatabaseUtil runs while it is on, and the
 * analysis of failed queries.
 */
public class DBUtil {

	/**
	 * One static logger and two static flags serve every caller in the JVM, so switching the query
	 * log affects all connections at once.
	 */
	private static Logger logger = Logger.getLogger("querylog");

	private static boolean queryLogStatus = false;
	private static boolean queryLogBasicLevel = false;

	public static void setQueryLogStatus(boolean status) {
		queryLogStatus = status;
	}

	public static boolean getQueryLogStatus() {
		return queryLogStatus;
	}

	/**
	 * @param basicLevel true logs only the statements that change data, not the reads
	 */
	public static void setQueryLogBasicLevel(boolean basicLevel) {
		queryLogBasicLevel = basicLevel;
	}

	public static void querylog(String query) {
		// At basic level a read is recognised only by a leading "select", case-insensitive after
		// trimming; a null query is still logged.
		if (queryLogBasicLevel && query != null && query.trim().toLowerCase().startsWith("select")) {
			return;
		}
		logger.log(Level.INFO, query);
	}

	public static void analyzeSQLException(Connection con, Exception e) {
		// Same as the three-argument form, without the query text in the message.
		analyzeSQLException(con, e, null);
	}

	/**
	 * Logs the failed query with the state, code and message of the exception and of each one
	 * chained to it.
	 */
	public static void analyzeSQLException(Connection con, Exception e, String query) {
		StringBuilder sb = new StringBuilder("Query failed");
		if (query != null) {
			sb.append(": ").append(query);
		}
		if (e instanceof SQLException) {
			// Each exception chained by getNextException gets its own line, so errors the driver
			// reports behind the first one are kept.
			for (SQLException se = (SQLException) e; se != null; se = se.getNextException()) {
				sb.append("\nSQLException: state=").append(se.getSQLState()).append(" code=")
						.append(se.getErrorCode()).append(" message=").append(se.getMessage());
			}
		} else if (e != null) {
			sb.append("\n").append(e);
		}
		logger.log(Level.SEVERE, sb.toString());
	}

	public static void analyzeSQLWarning(Connection con, String query, SQLWarning warning) {
		logger.log(Level.WARNING, "Query gave warnings: " + query + "\n" + DatabaseUtil.getSQLWarningMessage(warning));
	}
}
