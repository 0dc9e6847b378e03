/*
 * Runs one Quartz job per report that mails the report's due template schedules from
 * med_report_schedule. startJob builds the job with one trigger for each schedule row that has a
 * next date, and startJobCreate does that for every such report; stopJob and stopJobCreate remove
 * them again. When a trigger fires, execute reads the tenant and report id back out of the job
 * name and opens that tenant's connection. It then calls sendEMail, which exports and mails each
 * due row and has updateNextSchedule write that row's new dates. A report with no row left holding
 * a next date has its job deleted at its next firing.
 */
package com.rennero.raymedi.commonweb.util;

import com.rennero.common.rfw.util.SchedSmartRepExporter;
import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.common.rfw.util.ScheduledSmartEMailProcess;
import com.rennero.common.rfw.util.ScheduledSmartEMailService;
import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.api.SMSJobsInterface;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SendMailAuthenticationUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * The mail jobs of the report schedules made from templates (table med_report_schedule), one Quartz
 * job a report with a trigger for each of its schedules: [#tenant#]EMAIL_<reportId>_<n>_ScheduleTrigger, at the
 * schedule's time (MRS_FROM_TIME, "min hour") each day, or every MRS_REPEAT minutes. When one fires, each schedule of
 * the report that is due (MRS_NEXT_DATE) is exported and mailed to its users or roles the way the Smart Reports'
 * schedules are, and its dates move on.
 */
public class ScheduledEMailProcess implements Job, SMSJobsInterface {

	private static Logger logger = Logger.getLogger("ScheduledEMailProcess.class");

	/**
	 * Every job and trigger of this class goes into this one Quartz group, and stopJobCreate
	 * searches only here.
	 */
	private static final String GROUP = "DEFAULT";

	/**
	 * A null or empty tenant gives no prefix, so only tenant job names start with '#', which
	 * execute relies on to tell them apart.
	 */
	private static String getPrefix(String tenant) {
		return tenant == null || tenant.length() == 0 ? "" : "#" + tenant + "#";
	}

	private static String getJobName(String reportId, String tenant) {
		return getPrefix(tenant) + "EMAIL_" + reportId + "_ScheduleJob";
	}

	private static String getTriggerName(String reportId, String tenant) {
		return getPrefix(tenant) + "EMAIL_" + reportId + "_ScheduleTrigger";
	}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		String jobName = context.getJobDetail().getKey().getName();
		// The tenant is the text between the leading '#' and the last '#'; a name without a
		// leading '#' belongs to the default database.
		String tenant = jobName.startsWith("#") ? jobName.substring(1, jobName.lastIndexOf('#')) : "";
		// Skips the prefix and the six characters of "EMAIL_", then cuts before "_ScheduleJob": in
		// "#t1#EMAIL_42_ScheduleJob" the prefix "#t1#" is 4 long, so the id is read from index 10
		// and gives 42.
		int reportId = Integer.parseInt(jobName.substring(getPrefix(tenant).length() + 6, jobName.lastIndexOf("_ScheduleJob")));
		Connection con = null;
		try {
			// With no tenant the default connection is used; with a tenant, the multi-tenant
			// connection when that mode is on, otherwise a connection by tenant name.
			if (tenant.length() == 0) {
				con = ConnectionUtil.getConnection();
			} else if (SetupConfig.IS_MULTI_TENANT_ENABLED) {
				con = ConnectionUtil.getMultiTenantConnection(tenant);
			} else {
				con = ConnectionUtil.getConnection(tenant);
			}
			SendMailConfig mailConfig = ScheduledSmartEMailProcess.getMailConfig(con);
			// Sends while holding the lock object of ScheduledSmartEMailProcess, so this send
			// never overlaps other code that synchronizes on that same lock.
			synchronized (ScheduledSmartEMailProcess.syncLock) {
				sendEMail(mailConfig, con, reportId, tenant);
			}
		} catch (Exception e) {
			// A failure is only logged, at INFO, and not passed on to Quartz; the connection is
			// still closed below.
			logger.log(Level.INFO, "Exception in " + jobName, e);
		} finally {
			if (con != null) {
				DatabaseUtil.closeConnection(con);
			}
		}
	}

	/** Mails the due schedules of a report and moves their dates on; stops the job when the report has none left. */
	private static void sendEMail(SendMailConfig mailConfig, Connection con, int reportId, String tenant) throws Exception {
		// The left joins keep a schedule row even when its template or report base row is missing,
		// which is why SST_MESSAGE and REPORT_NAME are null-checked below. Rows without a next
		// date are finished schedules and are left out.
		PreparedStatement ps = con.prepareStatement("select MRS.RETAIL_OUTLET_ID, MRS_TEMPLATE_ID, MRS_TYPE, MRS_PERFORM,"
				+ " MRS_FROM_TIME, MRS_FROM_DATE, MRS_NEXT_DATE, MRS_EXPORT_TYPE, MRS_MAIL_LIST, MRS_MAIL_TYPE, MRS_LOGIN_ID,"
				+ " MRS_REPEAT, MRS_STOP_DATE, SST_MESSAGE, REPORT_NAME from med_report_schedule MRS"
				+ " left join sr_schedule_templete on SST_SCHEDULE_ID = MRS_TEMPLATE_ID left join sr_report_base SRB on"
				+ " SRB.REPORT_ID = MRS_REPORT_ID and SRB.RETAIL_OUTLET_ID = MRS.RETAIL_OUTLET_ID"
				+ " where MRS_REPORT_ID = ? and MRS_NEXT_DATE is not null");
		try {
			ps.setInt(1, reportId);
			ResultSet rs = ps.executeQuery();
			// This is set for every row read, whether due or not, so the job is stopped only when
			// the report has no schedule left with a next date.
			boolean scheduled = false;
			while (rs.next()) {
				scheduled = true;
				String fromDate = rs.getString("MRS_FROM_DATE");
				String nextDate = rs.getString("MRS_NEXT_DATE");
				// A row that is not yet due is skipped untouched, and a later firing picks it up.
				if (getDueDate(nextDate, rs.getString("MRS_FROM_TIME")).after(Calendar.getInstance())) {
					continue;
				}
				int outletId = rs.getInt("RETAIL_OUTLET_ID");
				String loginId = rs.getString("MRS_LOGIN_ID");
				// An MRS_MAIL_TYPE of "R", in any case, makes MRS_MAIL_LIST a list of role ids;
				// any other value makes it a list of user ids.
				String to = getEmailIds(con, rs.getString("MRS_MAIL_LIST"), "R".equalsIgnoreCase(rs.getString("MRS_MAIL_TYPE")));
				String file = null;
				try {
					// An empty recipient list fails this row's send through the catch below, but
					// the row's dates still move on at updateNextSchedule.
					if (to.length() == 0) {
						throw new SmartReportException("No e-mail ids for the schedule of report " + reportId);
					}
					String path = SetupConfig.app_home + "Email_Files" + File.separator;
					new File(path).mkdirs();
					// The exporter gets the period as both dates, each quoted and joined by '#'.
					// It writes the file into path and returns the file's name under "FileName".
					HashMap export = SchedSmartRepExporter.schedReport(con, reportId, outletId, rs.getString("MRS_EXPORT_TYPE").toLowerCase(),
							"'" + fromDate + "'#'" + nextDate + "'", path, null, null, loginId, null);
					String fileName = (String) export.get("FileName");
					// No file name means the export gave no file; the mail then goes out without
					// an attachment and says that no record was available.
					file = fileName != null && fileName.length() > 0 ? path + fileName : null;
					String message = (rs.getString("SST_MESSAGE") == null ? "" : rs.getString("SST_MESSAGE")) + "<br><br><br>"
							+ (file == null ? "No record available in the report" : "Records") + " for the period "
							+ CommonUtil.convertFROMDate(fromDate) + " to " + CommonUtil.convertTODate(nextDate);
					// A blank FROM_EMAILID falls back to a fixed sender below, and the sender is
					// lowercased either way.
					String from = ScheduledSmartEMailService.getHQEMAILProp(con, "FROM_EMAILID");
					String subject = rs.getString("REPORT_NAME");
					SendMailAuthenticationUtil.postMail(mailConfig, to.split(","), null, null,
							(from == null || from.trim().length() == 0 ? "no-reply@mailer.example" : from).toLowerCase(),
							subject == null ? "Reports" : subject, message, file == null ? new String[0] : new String[] {file}, null);
					// The send is recorded in the history only after postMail has returned without
					// an exception.
					SendScheduledEMail.updateSendingHistort(to, message, new StringBuffer(loginId), reportId, 'S');
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Error while sending the mail of report " + reportId, e);
				} finally {
					// The exported file is removed whether the mail went out or not.
					if (file != null) {
						new File(file).delete();
					}
				}
				// This runs for every due row, sent or failed, so a failed mail is not tried again
				// for the same period. It reads the row the result set is on now.
				updateNextSchedule(con, rs, reportId);
			}
			rs.close();
			// With no row holding a next date, the report's job is deleted together with all of
			// its triggers.
			if (!scheduled) {
				stopJob(String.valueOf(reportId), tenant);
			}
		} finally {
			ps.close();
		}
	}

	/** The e-mail ids of the active users of the listed ids, or of the roles of the listed ids. */
	private static String getEmailIds(Connection con, String ids, boolean roles) throws Exception {
		// Starting with -1 keeps the IN list from being empty. Only all-digit entries are added,
		// so " 11, x ,2" gives "-1,11,2", and nothing else from the list reaches the SQL text.
		StringBuilder idList = new StringBuilder("-1");
		for (String id : (ids == null ? "" : ids).split(",")) {
			if (id.trim().matches("\\d+")) {
				idList.append(',').append(id.trim());
			}
		}
		StringBuilder emails = new StringBuilder();
		// Matches active users that have an e-mail, by ROLEID for roles and by ID otherwise. The
		// addresses come back distinct and sorted, and are trimmed and comma-joined; the result is
		// empty when nothing matches.
		ResultSet rs = DatabaseUtil.getResultSet(con, "select distinct EMAIL from view_sr_users where (ISACTIVE = 'A' or ISACTIVE = 'ACTIVE')"
				+ " and EMAIL is not null and " + (roles ? "ROLEID" : "ID") + " in (" + idList + ") order by EMAIL");
		try {
			while (rs.next()) {
				emails.append(emails.length() > 0 ? "," : "").append(rs.getString(1).trim());
			}
		} finally {
			rs.close();
		}
		return emails.toString();
	}

	/** When a schedule is due: its next date, at its time ("min hour") unless the date carries one. */
	private static Calendar getDueDate(String nextDate, String fromTime) throws ParseException {
		Calendar due = Calendar.getInstance();
		// A next date longer than yyyy-MM-dd carries its own time, and fromTime is not read, so it
		// may be null here, as startJob passes it.
		if (nextDate.length() > 10) {
			due.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse(nextDate));
			return due;
		}
		due.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(nextDate));
		// fromTime holds the minute first, then the hour: "30 9" gives 09:30 on the next date. The
		// parsed date already has zero seconds and milliseconds.
		String[] time = fromTime.trim().split(" ");
		due.set(Calendar.MINUTE, Integer.parseInt(time[0]));
		due.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[1]));
		return due;
	}

	/** Moves a sent schedule on: from its next date to the next one in the future, none past its stop date. */
	private static void updateNextSchedule(Connection con, ResultSet rs, int reportId) throws Exception {
		String type = rs.getString("MRS_TYPE");
		int perform = rs.getInt("MRS_PERFORM");
		int repeat = rs.getInt("MRS_REPEAT");
		// The old next date becomes the new from date, so the next mail covers the period from
		// this send up to the new next date.
		String fromDate = rs.getString("MRS_NEXT_DATE");
		// Keeps the stored format: a timed next date stays timed, and a plain date stays plain.
		SimpleDateFormat format = new SimpleDateFormat(fromDate.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", Locale.ENGLISH);
		Calendar next = Calendar.getInstance();
		next.setTime(format.parse(fromDate));
		String nextDate;
		// Steps on until the due time is after now, so firings missed while no job ran are skipped
		// instead of being sent one by one.
		do {
			// Minute repeats apply only to timed next dates; a plain date that has a repeat falls
			// through to the type rules.
			if (repeat > 0 && fromDate.length() > 10) {
				next.add(Calendar.MINUTE, repeat);
			} else if ("WEEKLY".equalsIgnoreCase(type)) {
				next.add(Calendar.DATE, 7);
			} else if ("MONTH".equalsIgnoreCase(type)) {
				// 32 stands for the last day of the month
				next.add(Calendar.MONTH, 1);
				// Clamps the day to the month's length: perform 31 gives day 30 in a 30-day month.
				// The next month with 31 days goes back to day 31, since perform is applied again
				// at each step.
				next.set(Calendar.DATE, Math.min(perform, next.getActualMaximum(Calendar.DATE)));
			} else if ("YEARLY".equalsIgnoreCase(type)) {
				next.add(Calendar.YEAR, 1);
			} else {
				// Any other type steps by perform days, at least one, so a perform of zero or less
				// still moves forward and the loop ends.
				next.add(Calendar.DATE, Math.max(perform, 1));
			}
			nextDate = format.format(next.getTime());
		} while (!getDueDate(nextDate, rs.getString("MRS_FROM_TIME")).after(Calendar.getInstance()));
		String stopDate = rs.getString("MRS_STOP_DATE");
		// Compares only the yyyy-MM-dd part as text, which orders the same way the dates do. A
		// next date past the stop date clears both dates, which drops the row from the queries in
		// this class and lets the job stop at a later firing.
		if (stopDate != null && stopDate.length() >= 10 && nextDate.substring(0, 10).compareTo(stopDate.substring(0, 10)) > 0) {
			fromDate = null;
			nextDate = null;
		}
		// The update is keyed by the report, outlet and template of the current row.
		PreparedStatement ps = con.prepareStatement("update med_report_schedule set MRS_FROM_DATE = ?, MRS_NEXT_DATE = ?"
				+ " where MRS_REPORT_ID = ? and RETAIL_OUTLET_ID = ? and MRS_TEMPLATE_ID = ?");
		try {
			ps.setString(1, fromDate);
			ps.setString(2, nextDate);
			ps.setInt(3, reportId);
			ps.setInt(4, rs.getInt("RETAIL_OUTLET_ID"));
			ps.setInt(5, rs.getInt("MRS_TEMPLATE_ID"));
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/** Stops the mail job of one report, with the trigger of each of its schedules. */
	public static void stopJob(String reportId, String tenant) {
		try {
			// In Quartz, deleting a job also removes every trigger of that job.
			CommonSchedulerUtil.getScheduler().deleteJob(JobKey.jobKey(getJobName(reportId, tenant), GROUP));
		} catch (SchedulerException e) {
			logger.log(Level.SEVERE, "Unable to stop the mail job of report " + reportId, e);
		}
	}

	/** Starts the mail job of one report from its med_report_schedule rows, while the mails are Active. */
	public static void startJob(Connection con, int reportId, String tenant) {
		// Any EMAIL_STATUS other than Active, in any case, starts nothing.
		if (!"Active".equalsIgnoreCase(ScheduledSmartEMailService.getHQEMAILProp(con, "EMAIL_STATUS"))) {
			logger.log(Level.INFO, "E-Mail status is not Active: no mail job for report " + reportId);
			return;
		}
		String job = getJobName(String.valueOf(reportId), tenant);
		try {
			PreparedStatement ps = con.prepareStatement("select MRS_FROM_TIME, MRS_NEXT_DATE, MRS_REPEAT from med_report_schedule"
					+ " where MRS_REPORT_ID = ? and MRS_NEXT_DATE is not null");
			try {
				ps.setInt(1, reportId);
				ResultSet rs = ps.executeQuery();
				// Nothing starts when there is no row or when a job of this name already exists,
				// so the triggers of a running job are not rebuilt from changed rows.
				if (!rs.next() || CommonSchedulerUtil.isJobExists(job, GROUP)) {
					return;
				}
				JobDetail jobDetail = CommonSchedulerUtil.createJobDetail(job, GROUP, ScheduledEMailProcess.class);
				Set<Trigger> triggers = new HashSet<Trigger>();
				do {
					// Trigger numbers follow the set's size, 0, 1, 2 and so on, because each pass
					// adds one trigger with a new name.
					String trigger = getTriggerName(reportId + "_" + triggers.size(), tenant);
					String nextDate = rs.getString("MRS_NEXT_DATE");
					// A timed next date with a repeat gets a trigger that starts at its due time
					// and fires every repeat times 60 seconds; a repeat of 15 fires every 900
					// seconds.
					if (rs.getInt("MRS_REPEAT") > 0 && nextDate.length() > 10) {
						triggers.add(CommonSchedulerUtil.createRepeatForeverSimpleTrigger(trigger, GROUP,
								getDueDate(nextDate, null).getTime(), rs.getInt("MRS_REPEAT") * 60));
					} else {
						// every day at the schedule's time; the job sends only what is due
						String[] time = rs.getString("MRS_FROM_TIME").trim().split(" ");
						// "30 9" becomes the cron expression "0 30 9 * * ?", which fires at 09:30
						// every day.
						triggers.add(CommonSchedulerUtil.createCronTrigger(trigger, GROUP,
								"0 " + Integer.parseInt(time[0]) + " " + Integer.parseInt(time[1]) + " * * ?"));
					}
				} while (rs.next());
				// With replace set to false, scheduling fails if the job appeared in the meantime;
				// that failure lands in the catch below and is logged.
				CommonSchedulerUtil.getScheduler().scheduleJob(jobDetail, triggers, false);
				rs.close();
			} finally {
				ps.close();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while starting " + job, e);
		}
	}

	/** Stops the mail jobs of every report. */
	public void stopJobCreate(String tenant) {
		try {
			// With an empty tenant the prefix is "EMAIL_", which never matches tenant triggers,
			// since those start with '#'.
			String prefix = getPrefix(tenant) + "EMAIL_";
			for (TriggerKey key : CommonSchedulerUtil.getScheduler().getTriggerKeys(GroupMatcher.triggerGroupEquals(GROUP))) {
				if (key.getName().startsWith(prefix) && key.getName().endsWith("_ScheduleTrigger")) {
					// Only the triggers are removed, one at a time by name, in the DEFAULT group.
					CommonSchedulerUtil.unScheduleTrigger(key.getName(), GROUP);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while stopping the template mail jobs of " + tenant, e);
		}
	}

	/** Starts the mail jobs of every report with a row in med_report_schedule, or stops them when the mails are not Active. */
	public void startJobCreate(Connection con, String tenant) {
		if (!"Active".equalsIgnoreCase(ScheduledSmartEMailService.getHQEMAILProp(con, "EMAIL_STATUS"))) {
			stopJobCreate(tenant);
			return;
		}
		try {
			// Each report id comes once; startJob checks the status again and skips reports whose
			// job already exists.
			ResultSet rs = DatabaseUtil.getResultSet(con, "select distinct MRS_REPORT_ID from med_report_schedule where MRS_NEXT_DATE is not null");
			try {
				while (rs.next()) {
					startJob(con, rs.getInt(1), tenant);
				}
			} finally {
				rs.close();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while starting the template mail jobs of " + tenant, e);
		}
	}

	/** Starts the mail jobs of the program's database, at the WebReporter's start. */
	public void startJob() {
		try {
			// Uses the default connection with the empty tenant, so the job names carry no prefix;
			// the connection is closed once every job is made.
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
