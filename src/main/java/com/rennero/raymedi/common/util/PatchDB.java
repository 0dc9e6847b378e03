package com.rennero.raymedi.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The logs of the patch tools: each failure (dbpatch_error_log) and the time of each run (dbpatch_time_log).
 * A log that cannot be written is reported in the program's log and does not stop the patch.
 */
public class PatchDB {

	private static Logger logger = Logger.getLogger("PatchDB.class");

	/** true: the patch tools write their failures to dbpatch_error_log */
	public static boolean PatchDBCheck = true;
	/** the failures logged in this run */
	public static int ErrorCount = 0;

	/**
	 * @param conn the connection to write on, null for one of its own
	 */
	public static void updatePatchFullErrorLog(Connection conn, Exception e, String fileName, String orderNo,
			String query, String remarks) {
		// Counted before the insert, so a failure counts even when its log row cannot be written.
		ErrorCount++;
		// A null e is stored as the text "null".
		write(conn, "insert into dbpatch_error_log (FILE_NAME,ORDER_NO,QUERY_TEXT,REMARKS,ERROR_MSG,LOG_TIME) values (?,?,?,?,?,now())",
				fileName, orderNo, query, remarks, String.valueOf(e));
	}

	/**
	 * @param conn the connection to write on, null for one of its own
	 */
	public static void updatePatchTimeLog(Connection conn, String name, long timeTaken, String status, Exception e) {
		// Unlike the error log, a null e stores SQL NULL; the time is stored as text, e.g. 1500 as
		// "1500".
		write(conn, "insert into dbpatch_time_log (NAME,TIME_TAKEN,STATUS,ERROR_MSG,LOG_TIME) values (?,?,?,?,now())",
				name, String.valueOf(timeTaken), status, e == null ? null : e.toString());
	}

	/**
	 * Values are bound as strings in the order of the placeholders; any failure is only logged.
	 */
	private static void write(Connection conn, String query, String... values) {
		Connection own = null;
		try {
			if (conn == null) {
				// Only a connection opened here is closed; with the caller's, closeConnection
				// receives null.
				conn = own = ConnectionUtil.getConnection();
			}
			try (PreparedStatement ps = conn.prepareStatement(query)) {
				for (int i = 0; i < values.length; i++) {
					ps.setString(i + 1, values[i]);
				}
				ps.executeUpdate();
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Unable to write the patch log: " + query, ex);
		} finally {
			DatabaseUtil.closeConnection(own);
		}
	}
}
