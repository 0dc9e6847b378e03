package com.rennero.raymedi.commonweb.util;

import com.rennero.raymedi.common.api.SMSJobsInterface;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mail jobs of the report schedules made from templates (table med_report_schedule), one Quartz
 * trigger a report: [#tenant#]EMAIL_<reportId>_ScheduleTrigger.
 * Only the members the report API calls; the job that mails the report comes with the WebReporter's start-up.
 */
public class ScheduledEMailProcess implements SMSJobsInterface {

	private static Logger logger = Logger.getLogger("ScheduledEMailProcess.class");

	private static final String GROUP = "DEFAULT";

	private static String getTriggerName(String reportId, String tenant) {
		String prefix = tenant == null || tenant.length() == 0 ? "" : "#" + tenant + "#";
		return prefix + "EMAIL_" + reportId + "_ScheduleTrigger";
	}

	/** Stops the mail job of one report. */
	public static void stopJob(String reportId, String tenant) {
		CommonSchedulerUtil.unScheduleTrigger(getTriggerName(reportId, tenant), GROUP);
	}

	/** Starts the mail job of one report from its med_report_schedule row. */
	public static void startJob(Connection con, int reportId, String tenant) {
		logger.log(Level.INFO, "No mail job for the template schedule of report " + reportId);
	}

	/** Stops the mail jobs of every report. */
	public void stopJobCreate(String tenant) {
		logger.log(Level.INFO, "Stopping the template mail jobs of " + tenant);
	}

	/** Starts the mail jobs of every report with a row in med_report_schedule. */
	public void startJobCreate(Connection con, String tenant) {
		logger.log(Level.INFO, "No mail jobs for the template schedules of " + tenant);
	}

	/** Starts the mail jobs of the program's database, at the WebReporter's start. */
	public void startJob() {
		try {
			Connection con = ConnectionUtil.getConnection();
			try {
				startJobCreate(con, "");
			} finally {
				con.close();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while starting the template mail jobs", e);
		}
	}
}
