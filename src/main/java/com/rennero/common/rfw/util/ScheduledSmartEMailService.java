package com.rennero.common.rfw.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SendMailConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The e-mail schedules' settings, the sending of a due schedule's mail and the clean-up of their jobs.
 */
public class ScheduledSmartEMailService {

	private static Logger logger = Logger.getLogger("ScheduledSmartEMailService.class");

	/**
	 * @return the attachment type of the user's schedule of the report, "" when there is none
	 */
	public static String getAttachType(Connection con, String userId, int reportId) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(
				"select ATTACH_TYPE from sr_report_schedule where CREATEDBY = ? and REPORT_ID = ?")) {
			ps.setString(1, userId);
			ps.setInt(2, reportId);
			try (ResultSet rs = ps.executeQuery()) {
				// A missing row and a null column both give "".
				return rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
			}
		}
	}

	/**
	 * @return the value of a project property for the mails, null when it cannot be read
	 */
	public static String getHQEMAILProp(Connection con, String propName) {
		try {
			return DatabaseUtil.getProjectProperty(con, propName);
		} catch (SQLException e) {
			logger.log(Level.INFO, "Unable to read " + propName, e);
			return null;
		}
	}

	/**
	 * Sends the mail of the schedule that a job names, from the sender of the project property FROM_EMAILID
	 * when its creator has no e-mail id.
	 */
	public static void sendEMailProcess(SendMailConfig mailConfig, Connection con, String jobName) throws SQLException {
		String from = getHQEMAILProp(con, "FROM_EMAILID");
		// A property that cannot be read or is null becomes an empty sender, so creators without
		// an e-mail id get an empty fallback.
		SendSmartScheduledEMail.reportWiseEMailSend(mailConfig, con, jobName, new StringBuffer(from == null ? "" : from));
	}

	/**
	 * Stops the e-mail jobs of the schedules of a tenant's database.
	 */
	public static void clearEMAILJobDetails(String tenant) throws SQLException {
		// A null or empty tenant uses the default connection and is passed on as "".
		try (Connection con = tenant == null || tenant.length() == 0 ? ConnectionUtil.getConnection()
				: ConnectionUtil.getConnection(tenant)) {
			stopJobs(con, tenant == null ? "" : tenant);
		}
	}

	/**
	 * Stops the e-mail jobs of every schedule, each under the tenant it was made for.
	 */
	public static void clearEMAILJobDetails() throws SQLException {
		try (Connection con = ConnectionUtil.getConnection()) {
			// A null tenant makes stopJobs read the tenant from each schedule row.
			stopJobs(con, null);
		}
	}

	/**
	 * Stops the job of every row in sr_report_schedule, whatever its dates.
	 */
	private static void stopJobs(Connection con, String tenant) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("select REPORT_ID, RETAIL_OUTLET_ID, CREATEDBY, SCHEDULE_COUNT,"
				+ " REPEAT_TYPE, RESOURCE_NAME from sr_report_schedule"); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				// With no tenant given, each schedule's RESOURCE_NAME is used as its tenant, and a
				// null one becomes "".
				String jobTenant = tenant != null ? tenant : rs.getString(6) == null ? "" : rs.getString(6);
				ScheduledSmartEMailProcess.stopJob(rs.getInt(1), jobTenant, rs.getInt(2), rs.getString(3), rs.getInt(4),
						rs.getString(5));
			}
		}
	}
}
