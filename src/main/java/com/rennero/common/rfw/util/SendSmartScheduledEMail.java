/*
 * Runs one scheduled report e-mail. It parses the schedule key out of the job name, checks that
 * the matching sr_report_schedule row is due, exports the report for the row's date window, mails
 * the export as an attachment and then moves the row's dates forward. Each send is tracked in
 * hq_email_out: the row is inserted as 'P' before the export, then updated to 'S' after mailing,
 * or to 'F' with the error text when the run throws. The date window comes from FROM_DATE and
 * NEXT_DATE, or from a settlement stored procedure when the report's advance options name one, and
 * it is shifted to UTC when that setting is on. A schedule row that no longer exists stops its
 * job, and a row whose recipients resolve to nothing is deleted along with its job.
 */
package com.rennero.common.rfw.util;

import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SendMailAuthenticationUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendSmartScheduledEMail {

	private static Logger logger = Logger.getLogger("SendScheduledEMail.class");
	
	/**
	 * Handles one job run and returns quietly when nothing is due. Every Exception after the key
	 * is parsed is caught here, so only parse failures of the job name, or a SQLException from the
	 * final close, reach the caller.
	 */
	public static void reportWiseEMailSend(SendMailConfig mailConfig, Connection con, String jobName, StringBuffer fromEmail) throws SQLException {				

		// job name carries reportId_productId_userId_idx_scheduleType after "SMART_EMAIL_"
		String []reportDtl = jobName.substring(jobName.indexOf("SMART_EMAIL_")+12, jobName.lastIndexOf('_')).split("_");
		// Example: a job name ending in SMART_EMAIL_12_3_ann_b_2_DAILY_7 gives the pieces 12, 3,
		// ann, b, 2 and DAILY, because the text after the last '_' is dropped. Here reportId is 12
		// and productId is 3.
		int reportId = Integer.parseInt(reportDtl[0]);
		int productId = Integer.parseInt(reportDtl[1]);
		// the user id may hold '_' itself
		String userId = String.join("_", java.util.Arrays.copyOfRange(reportDtl, 2, reportDtl.length - 2));
		// The index and the type are read from the end, so in the example userId is ann_b, idx is
		// 2 and scheduleType is DAILY. At least four pieces are needed, and with exactly four the
		// user id is empty.
		int idx = Integer.parseInt(reportDtl[reportDtl.length - 2]);
		String scheduleType = reportDtl[reportDtl.length - 1];		
		String To_EmailID = null;
		String temp_To_EmailID = null;
		StringBuffer subject = new StringBuffer();
		String mail_mess = "";
		String File_path = null;
		StringBuffer From_EmailID = null;
		// Used only to compare dates at day precision against END_DATE in updateNextSchedule.
		SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		subject.setLength(0);
		
		ResultSet rs = null;
		String message = null;
		String nextDate = null;
		String fromDate = null;
		String exportType = null;
		String[] contactEmailId = null;
		int contactSize = 0;
		int perform = 0;
		String stopDate = null;
		String type = null;
		String fromTime = null;
		String temp_Cc_EmailID=null;
		String Cc_EmailID=null;
		int interval = -1;
		int contactInc = 0;
		int autoId = -1;
		boolean insertOpr = false;
		// Becomes true once the due row has been read. From then on, a failing export or send
		// still moves the row's dates forward from the catch block.
		boolean updateNextScheduleOnException = false;
		String nextTime=null;
		String groupCol=null;
		String srEnabledcondt ="";
		String timeZone=null;

	      try {

	    	  // sender address is the user's own e-mail, falling back to the configured one
	    	  rs = prepare( con, "SELECT EMAIL FROM VIEW_SR_USERS WHERE NAME = ?", userId).executeQuery();
	    	  if (rs.next() && rs.getString(1) != null) {
	    		  From_EmailID = new StringBuffer(rs.getString(1));
	    	  }else{
	    		  From_EmailID = new StringBuffer(fromEmail);
	    	  }
	    	  rs.close(); rs = null;

	    	  // With UTC enabled, the server clock is treated as UTC and converted to the user's
	    	  // default zone, which is the zone the stored schedule times are compared in.
	    	  String currentUserTime = DateTime.now().toString("yyyy-MM-dd HH:mm:ss");

	    	  if(SetupConfig.isUTCEnabled) {//check whether time zones are enabled
	    		  currentUserTime = CommonUtil.convertUTCtoUsrTimezone(currentUserTime, CommonUtil.getUserDefaultTimeZone(con));
	    	  }
	    	  
	    	  // Hourly rows are due by NEXT_TIME, which this method advances after each run. Other
	    	  // types use the fixed REPEAT_TIME of day.
	    	  String nextTimeCol = "repeat_time";
	    	  if("HOURLY".equalsIgnoreCase(scheduleType)) {
	    		  nextTimeCol = "next_time";
	    	  }

	    	  // The current time is inlined as a literal. Database type 1 gets a TO_DATE form and
	    	  // type 0 an STR_TO_DATE form, and any other value keeps this '+' concatenation.
	    	  String nextDateTimeCondition = " next_date+' '+"+nextTimeCol+" <= '" + currentUserTime + "' ";

	    	  if(ConnectionUtil.databaseType == 1){
	    		  nextDateTimeCondition = " TO_DATE(concat(next_date,concat(' ', "+ nextTimeCol + ")), 'YYYY-MM-DD HH24:MI:SS') <= '" + currentUserTime + "' ";
	    	  } else if(ConnectionUtil.databaseType == 0){
	    		  nextDateTimeCondition = " STR_TO_DATE(concat(next_date, concat(' '," + nextTimeCol + ")), '%Y-%m-%d %H:%i:%S') <= '"+currentUserTime+"' ";
	    	  }
	    	  // The SR2_ENabled filter is added for every product name except the one named here.
	    	  if (!SetupConfig.PRODUCT_NAME.equalsIgnoreCase("wr-rpos7")) {
	    		  srEnabledcondt = " SRB.SR2_ENabled = 0 and ";
	    	  }

	    	  // Selects the schedule row for this key that is due now, and a fixed list of report
	    	  // ids is never sent. The two '?' marks are bound to userId and then scheduleType, in
	    	  // that order; only the first returned row is used.
	    	  String  sql = "select MAILTO_NAMES,MAIL_CC_TO_NAMES,ATTACH_TYPE,REPEAT_DAYS,FROM_DATE,NEXT_DATE,REPEAT_TIME,REPEAT_TYPE,END_DATE,MESSAGE,SUBJECT,REPEAT_INTERVAL,NEXT_TIME,GROUP_COL "+
	    	  	" from sr_report_schedule SRS LEFT JOIN sr_report_base SRB ON SRS.report_id = SRB.report_id and SRS.retail_outlet_id = SRB.retail_outlet_id"+
	    	  	" where  SRS.report_id= " + reportId + " and " +
	    	  	" SRS.retail_outlet_id = " + productId + " and " +
	    	  	" SRS.createdby = ? and " +
	    	  	" SRS.schedule_count = " + idx + " and " +
	    	  	" SRS.REPEAT_TYPE = ? and " +
	    	  	srEnabledcondt +
	    	  	" SRS.report_id not in (648,40000044,473,474) and "+nextDateTimeCondition;

	    	  logger.log(Level.INFO, "###Query while schedule is executing: " + sql);

	    	  rs = prepare( con, sql, userId, scheduleType ).executeQuery();

	    	  // No due schedule: do not send mail; stop the job if the schedule no longer exists.
	    	  if( !rs.next() ) {

	    		  logger.log(Level.INFO, "In else. Next time is greater than current date time.");

	    		  // Uses the same filters without the due-time test. A row that exists but is not
	    		  // yet due keeps its job alive, and only a missing row stops it.
	    		  String jobKillerQuery = "select MAILTO_NAMES,MAIL_CC_TO_NAMES,ATTACH_TYPE,REPEAT_DAYS,FROM_DATE,NEXT_DATE,REPEAT_TIME,REPEAT_TYPE,END_DATE,MESSAGE,SUBJECT,REPEAT_INTERVAL"+
	    		  " from sr_report_schedule SRS LEFT JOIN sr_report_base SRB ON SRS.report_id = SRB.report_id and SRS.retail_outlet_id = SRB.retail_outlet_id"+
	    		  " where  SRS.report_id= " + reportId + " and " +
	    		  " SRS.retail_outlet_id = " + productId + " and " +
	    		  " SRS.createdby = ? and " +
	    		  " SRS.schedule_count = " + idx + " and " +
	    		  " SRS.REPEAT_TYPE = ? and " +
	    		  srEnabledcondt +
	    		  " SRS.report_id not in (648,40000044,473,474)";

	    		  ResultSet jobKillerRs = prepare( con, jobKillerQuery, userId, scheduleType ).executeQuery();
	    		  if(!jobKillerRs.next()){

	    			  //  JOB KILLER
	    			  String tenant = "";
	    			  if(SetupConfig.IS_MULTI_TENANT_ENABLED || CommonUtil.checkWebReporter()) {
	    				  // Multi-tenant job names carry the tenant between the first and last
	    				  // '#'. Example: a name containing #t1# gives the tenant t1.
	    				  tenant = jobName.substring(jobName.indexOf('#')+1, jobName.lastIndexOf('#'));
	    			  }	    			
	    			  ScheduledSmartEMailProcess.stopJob(reportId, tenant, productId, userId, idx, scheduleType);
	    		  }
	    		  if(rs != null) {
	    			  rs.close();
	    		  }
	    		  if(jobKillerRs != null) {
	    			  jobKillerRs.close();
	    		  }
	    		  return;
	    	  }

	    	  message = rs.getString("MESSAGE");
	    	  nextDate = rs.getString("NEXT_DATE");
	    	  fromDate = rs.getString("FROM_DATE");
	    	  exportType = rs.getString("ATTACH_TYPE");
	    	  temp_To_EmailID = rs.getString("MAILTO_NAMES");
	    	  subject.append(rs.getString("SUBJECT"));
	    	  temp_Cc_EmailID = rs.getString("MAIL_CC_TO_NAMES");
	    	  perform = rs.getInt("REPEAT_DAYS");
	    	  stopDate = rs.getString("END_DATE");
	    	  type = rs.getString("REPEAT_TYPE");
	    	  fromTime = rs.getString("REPEAT_TIME");
	    	  interval = rs.getInt("REPEAT_INTERVAL");
	    	  nextTime = rs.getString("NEXT_TIME");
	    	  groupCol = rs.getString("GROUP_COL");

	    	  // Set to null so the finally block does not close it a second time.
	    	  rs.close(); rs = null;
	    	  
	    	  updateNextScheduleOnException = true;
	    	  
	    	  // For hourly rows the window is rebuilt from the current time, and REPEAT_TIME is
	    	  // read as a count of hours. Example: REPEAT_TIME 3 at 14:25 gives a window from
	    	  // 11:25:00 to 14:25:00, with seconds fixed to 00 by the pattern.
	    	  if("HOURLY".equalsIgnoreCase(type)){
	    		  DateTimeFormatter formate = DateTimeFormat.forPattern("yyyy-MM-dd");
	    		  DateTimeFormatter sqlFmt2 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:00");

	    		  DateTime toDBDate = DateTime.now();
	    		  nextDate = toDBDate.toString(sqlFmt2);
	    		  DateTime fromDBDate = toDBDate.minusHours(Integer.parseInt(fromTime));
	    		  fromDate = fromDBDate.toString(sqlFmt2);	    		  
	    	  }
	    	  
	    	  timeZone = CommonUtil.getUserDefaultTimeZone(con);
	    	  // A blank MAILTO_NAMES fails the run in the catch block. At that point no history
	    	  // row exists, so autoId is still -1, but the schedule is still advanced.
	    	  if( temp_To_EmailID == null || temp_To_EmailID.trim().length() <= 0) {
	    		  throw new SmartReportException( "sender mail ids not available" );
	    	  }
	    	  // getEmailIds turns the stored names into a comma-separated address list. If nothing
	    	  // resolves, the schedule is dropped: its job is stopped and its row is deleted, with
	    	  // no mail and no history row.
	    	  To_EmailID = CommonUtil.getEmailIds(temp_To_EmailID, con);
	    	  if(To_EmailID == null || To_EmailID.trim().length() <= 0 ){
	    		  String tenant = "";
	    		  if(SetupConfig.IS_MULTI_TENANT_ENABLED || CommonUtil.checkWebReporter()) {
	    			  tenant = jobName.substring(jobName.indexOf('#')+1, jobName.lastIndexOf('#'));
	    		  }
	    		  ScheduledSmartEMailProcess.stopJob(reportId, tenant, productId, userId, idx, scheduleType);
	    		  // Deletes by the same five-part key that the job name encodes.
	    		  String deleteScheduler = " delete  from sr_report_schedule where " +
	    		  " report_id= " + reportId + " and " +
	    		  " retail_outlet_id = " + productId + " and " +
	    		  " createdby = ? and " +
	    		  " schedule_count = " + idx + " and " +
	    		  " REPEAT_TYPE = ?";
	    		  PreparedStatement deleteStmt = prepare(con, deleteScheduler, userId, scheduleType);
	    		  try {
	    			  deleteStmt.executeUpdate();
	    		  } finally {
	    			  deleteStmt.close();
	    		  }
	    		  return;
	    	  }
	    	  // Each comma-separated address becomes one entry of the To list, and all of them go
	    	  // in a single message.
	    	  contactEmailId = To_EmailID.split(",");
	    	  contactSize = contactEmailId.length;
	    	  StringBuffer fileName = new StringBuffer(100);
	    	  StringBuffer basePath = new StringBuffer(500);
	    	  StringBuffer Path_home = new StringBuffer(500);
	    	  StringBuffer filterCon = new StringBuffer(200);

	    	  // Exports are written to an Email_Files folder under app_home, created if missing.
	    	  // app_home is prefixed as it is, so it needs a trailing separator for the folder to
	    	  // sit inside it.
	    	  Path_home.append(SetupConfig.app_home);
	    	  basePath.append(Path_home);
	    	  basePath.append("Email_Files");
	    	  StringBuffer actualFilePath = new StringBuffer(500);
	    	  actualFilePath.append(basePath);
	    	  actualFilePath.append(File.separator);
	    	  File f = new File(actualFilePath.toString());
	    	  f.mkdirs();
	    	  filterCon.append("'" + fromDate.toString() + "'#");
	    	  filterCon.append("'" + nextDate.toString() + "'");
	    	  String dateFilter = filterCon.toString();

	    	  // The filter is a pair of quoted values joined by '#', as in 'A'#'B'.
	    	  // applyAdvanceOptions returns the same FROM_DATE and NEXT_DATE pair unless the
	    	  // report has advance options, and its result replaces the pair built just above.
	    	  dateFilter = applyAdvanceOptions(con, fromDate, nextDate, reportId, productId, userId, scheduleType);

	    	  if(SetupConfig.isUTCEnabled) {
	    		  dateFilter = convertToUTC(con, type, dateFilter);
	    	  }

	    	  // A null ATTACH_TYPE throws here and ends in the catch block.
	    	  exportType = exportType.toLowerCase();
	    	  logger.log( Level.INFO, "Filter Condition : "+ filterCon.toString());
	    	  logger.log( Level.INFO, "Actual File Path : "+ actualFilePath.toString());
	    	  logger.log( Level.INFO, "Export Type : "+ exportType);
	    	  logger.log( Level.INFO, "Export ReportId : "+ reportId);

	    	  // Element 0 is the window start and element 1 the end, both still quoted; the quotes
	    	  // are stripped before formatting.
	    	  String[] dateCondition = dateFilter.split("#");

	    	  // The period text is added only when the stored message is non-empty. Hourly windows
	    	  // are shown in the user's zone when that zone is set.
	    	  if(message.length()>0){
	    		  if( timeZone != null && timeZone.trim().length() > 0 && "HOURLY".equalsIgnoreCase(type) ){
	    			  mail_mess=message.toString()+"    \t\t<br><br><br>Records for the period "+ CommonUtil.convertUTCtoUsrTimezone(CommonUtil.convertFROMDate(dateCondition[0].replaceAll("'", "")),timeZone)
	    			  + " to "+ CommonUtil.convertUTCtoUsrTimezone(CommonUtil.convertTODate(dateCondition[1].replaceAll("'", "")),timeZone);
	    		  }else{
	    			  mail_mess=message.toString()+"                  <br><br><br>Records for the period "+ CommonUtil.convertFROMDate(dateCondition[0].replaceAll("'", ""))+" to "+
	    			  CommonUtil.convertTODate(dateCondition[1].replaceAll("'", ""));
	    		  }
	    	  }

	    	  SendMailAuthenticationUtil obj = new SendMailAuthenticationUtil();
	    	  String[] ccAddress = null;
	    	  String[] bccAddress = null;
	    	  // CC names are resolved the same way as To. A blank value, or one that resolves to
	    	  // null, sends no CC.
	    	  if(temp_Cc_EmailID!=null && temp_Cc_EmailID.trim().length()>0){
	    		  Cc_EmailID = CommonUtil.getEmailIds(temp_Cc_EmailID, con);
	    		  if(Cc_EmailID != null) {
	    			  ccAddress = Cc_EmailID.split(",");
	    		  }
	    	  }

	    	  // An empty subject becomes "Reports".
	    	  if( subject == null || subject.length() < 1){
	    		  subject.append("Reports");
	    	  }

	    	  // A blank sender falls back to a fixed no-reply address.
	    	  if( From_EmailID == null || From_EmailID.toString().trim().length() < 1) {
	    		  From_EmailID.append("no-reply@mailer.example"); 
	    	  }	    	  

	    	  // History is inserted as 'P' before the export, so the catch block can mark that
	    	  // same row 'F' by its id.
	    	  if(contactEmailId.length > 0 ){	    		  
	    		  String failureMessage = "";
	    		  insertOpr = true;
	    		  // The history recipient text is the To list, followed by CC when present, joined
	    		  // by commas.
	    		  StringBuffer sendHis = new StringBuffer(To_EmailID);
	    		  if(Cc_EmailID!=null && Cc_EmailID.trim().length()>0) {
	    			  sendHis.append(",");
	    			  sendHis.append(Cc_EmailID);
	    		  }
	    		  autoId = insertSendingHistory(sendHis.toString(),mail_mess,userId,reportId,'S',con,'P');
	    		  // The exporter returns a map. Its Status entry is appended to the message text,
	    		  // and its FileName, when non-empty, is joined to the export folder to form the
	    		  // attachment path.
	    		  HashMap test = SchedSmartRepExporter.schedReport(con, reportId, productId, exportType, dateFilter, actualFilePath.toString(), null, null, userId, groupCol);
	    		  logger.log( Level.INFO, "Export Status : "+ test.get("Status"));
	    		  message = message + test.get("Status");

	    		  fileName.append(test.get("FileName"));
	    		  if( fileName.length() > 0 ) {
	    			  File_path = actualFilePath.toString() + fileName.toString();
	    			  logger.log( Level.INFO, "attached file Name : "+ File_path);	    			  
	    		  }	 	    		 
	    		  // Without an attachment, the body is rebuilt from the message (which now ends
	    		  // with the export status) plus a no-records notice. This replaces any period
	    		  // text set earlier.
	    		  if( File_path == null ) {
	    			  if( timeZone != null && timeZone.trim().length() > 0 && "HOURLY".equalsIgnoreCase(type)){
	    				  mail_mess=message+"<br><br><br>No record available in the report for the period "+ CommonUtil.convertUTCtoUsrTimezone((CommonUtil.convertFROMDate(dateCondition[0].replaceAll("'", ""))),timeZone)
	    				  + " to "+ CommonUtil.convertUTCtoUsrTimezone( (CommonUtil.convertTODate(dateCondition[1].replaceAll("'", ""))),timeZone);	
	    			  }else{
	    				  mail_mess=message+"<br><br><br>No record available in the report for the period "+ CommonUtil.convertFROMDate(dateCondition[0].replaceAll("'", ""))+" to "+
	    				  CommonUtil.convertTODate(dateCondition[1].replaceAll("'", ""));
	    			  }
	    		  }
	    		  if( To_EmailID != null){
	    			  String[] fileAttach=null;
	    			  if( File_path != null ) {
	    				  fileAttach = new String[1];
	    				  fileAttach[0] = File_path;
	    			  }else{
	    				  fileAttach = new String[0];
	    			  }
	    			  logger.info(" Mail _message "+mail_mess);
	    			  logger.info(" fileAttach ::: "+fileAttach);	    			  
	    			  
	    			  // The sender is lower-cased and bcc is always null here. If postMail throws,
	    			  // control goes to the catch block and the history row is marked 'F' instead
	    			  // of 'S'.
	    			  SendMailAuthenticationUtil.postMail( mailConfig, contactEmailId, ccAddress, bccAddress, From_EmailID.toString().toLowerCase(), subject.toString(), mail_mess, fileAttach, null);

	    			  insertOpr = true;
	    		  }
	    		  logger.log(Level.SEVERE, "EMail "+(insertOpr==true?" send sucessfully" : " not send sucessfully"));
	    		  if(insertOpr) {

	    			  logger.log(Level.SEVERE, "Sending History stored operation started");
	    			  // Marks the pending history row as sent.
	    			  updateSendingHistory(autoId, con, 'S');
	    			  logger.log(Level.SEVERE, "Sending History is stored successfully");
	    		  } else {
	    			  logger.log(Level.SEVERE, "Sending history is not stored:");
	    			  updateSendingHistory(autoId, con, 'F');
	    		  }
	    		  contactInc++;	    		  
	    	  }

	    	  // The exported file is removed after sending, and the catch block removes it on
	    	  // failure as well.
	    	  if( File_path != null ) {
	    		  File delFile = new File( File_path );
	    		  delFile.delete();
	    		  logger.log(Level.INFO, "File deleted successfully");
	    	  }
	    	  
	    	  if("HOURLY".equalsIgnoreCase(type)) {
	    		  //get next time from current time for hourly
	    		  String currentlyScheduledTimeMinuteValue = nextTime.substring(nextTime.indexOf(':')+1, nextTime.indexOf(':')+3);
	    		  String currentlyScheduledTime = nextTime.substring(0,2);
	    		  //for a single-digit hour such as 9:00:00 prefix a '0'
	    		  if(currentlyScheduledTime.charAt(1) == ':') {
	    			  currentlyScheduledTime = "0"+String.valueOf(currentlyScheduledTime.charAt(0));
	    		  }
	    		  // Example: NEXT_TIME 9:30:00 with interval 2 gives hour 09 and minute 30, then
	    		  // hour 11 and a new NEXT_TIME of 11:30:00.
	    		  int nextTimeHourValue = Integer.parseInt(currentlyScheduledTime)+interval;
	    		  logger.log(Level.INFO, "NEXT_TIME to be updated IN TRY (nextTimeHourValue): "+nextTimeHourValue+"    (currentlyScheduledTime): "+currentlyScheduledTime+"    (interval): "+interval);
	    		  if(nextTimeHourValue >= 24) {
					  //wrap past midnight, e.g. 23 + 2 becomes 1
					  nextTimeHourValue = nextTimeHourValue-24;
				  }
				  String nextTimeHourValueString = String.valueOf(nextTimeHourValue);
				  //if nextTime is 9 then it should be 09
				  if(nextTimeHourValueString.length() == 1) {
					  nextTimeHourValueString = "0"+nextTimeHourValueString;
				  }
	    		  // Seconds are always reset to 00.
	    		  nextTime = nextTimeHourValueString+":"+currentlyScheduledTimeMinuteValue+":00";
	    	  } else {
	    		  // Non-hourly rows pass null, so the update leaves NEXT_TIME as it is.
	    		  nextTime = null;
	    	  }
	    	  
	    	  // Reached only after a complete send; the catch block repeats this step for failed
	    	  // runs.
	    	  updateNextSchedule( type, perform, fromTime, interval, stopDate, formatter1, reportId, productId, userId, idx, con, nextTime);

	      } catch( Exception me ) {

	    		  logger.log(Level.SEVERE, "Error while send mail : ::: "+ me.getMessage());
	    		  logger.log(Level.INFO, "Exception", me);
	    		  
	    		  // Example: the message "Export stopped. Error: timeout" is cut to "Error:
	    		  // timeout". Text without that marker is kept whole.
	    		  String failureMessage = me.getMessage() != null ? me.getMessage() : me.toString();
	    		  //standard format of error 'Error: '   
	    		  failureMessage = failureMessage.substring(failureMessage.contains("Error:")?failureMessage.indexOf("Error:"):0);
	    		  
	    		  // If the failure came before the history insert, autoId is still -1 here.
	    		  updateSendingHistory(autoId, con, 'F',failureMessage);
	    		  if( File_path != null ) {
	    			  File delFile = new File( File_path );
	    			  delFile.delete();
	    			  logger.log(Level.INFO, "File deleted successfully");
	    		  }
	    		  // Runs only when the due row was read; failures before that leave the schedule
	    		  // unchanged.
	    		  if(updateNextScheduleOnException) {	    		  
	    			  try {
	    				  // Uses the same next-time step as the success path. Its own failure is
	    				  // logged and dropped, so the original error stays the one recorded in
	    				  // history.
	    				  if("HOURLY".equalsIgnoreCase(type)) {
	    					  //get next time from current time for hourly
	    					  String currentlyScheduledTimeMinuteValue = nextTime.substring(nextTime.indexOf(':')+1, nextTime.indexOf(':')+3);
	    					  String currentlyScheduledTime = nextTime.substring(0,2);
	    					  //for a single-digit hour such as 9:00:00 prefix a '0'
	    					  if(currentlyScheduledTime.charAt(1) == ':') {
	    						  currentlyScheduledTime = "0"+String.valueOf(currentlyScheduledTime.charAt(0));
	    					  }
	    					  int nextTimeHourValue = Integer.parseInt(currentlyScheduledTime)+interval;
	    					  logger.log(Level.INFO, "NEXT_TIME to be updated IN CATCH (nextTimeHourValue): "+nextTimeHourValue+"    (currentlyScheduledTime): "+currentlyScheduledTime+"    (interval): "+interval);
	    					  if(nextTimeHourValue >= 24) {
	    						  //wrap past midnight, e.g. 23 + 2 becomes 1
	    						  nextTimeHourValue = nextTimeHourValue-24;
	    					  }
	    					  String nextTimeHourValueString = String.valueOf(nextTimeHourValue);
	    					  //if nextTime is 9 then it should be 09
	    					  if(nextTimeHourValueString.length() == 1) {
	    						  nextTimeHourValueString = "0"+nextTimeHourValueString;
	    					  }
	    		    		  nextTime = nextTimeHourValueString+":"+currentlyScheduledTimeMinuteValue+":00";
	    	    	  } else {
	    	    		  nextTime = null;
	    	    	  }
	    				  updateNextSchedule(type, perform, fromTime, interval, stopDate, formatter1, reportId, productId, userId, idx, con, nextTime);
	    			  } catch (Exception ne) {
	    				  logger.log(Level.INFO, "Exception while updating next schedule in catch block: "+ne);
	    			  }
	    		  }
	    	  } finally {
	    		  // Closes the schedule result set on any path that left it open.
	    		  if(rs != null) {
	    			  rs.close();
	    			  rs = null;
	    		  }
	    	  } 
	}

	/**
	 * Moves the schedule row to its next window. The helper returns "from#next", and a null result
	 * writes both dates as NULL. If next falls after END_DATE, both are also set to NULL. Only the
	 * leading yyyy-MM-dd part is parsed, so a next date equal to END_DATE still counts. Example:
	 * END_DATE one day before next gives NULLs.
	 */
	private static void updateNextSchedule( String type, int perform, String fromTime, int interval, String stopDate,
			SimpleDateFormat formatter1, int reportId, int productId, String userId, int idx, Connection con, String nextTime) 
		throws ParseException, Exception {
		
		String triggerDates = SmartReportScheduleHelper.getTriggerDates(type, perform,fromTime, interval, con);
		String updatedFromDate = null;
		String updatedNextDate = null;
		if(triggerDates != null) {
			String dates[] = triggerDates.split("#");
			updatedFromDate = dates[0];
			updatedNextDate = dates[1];
		}

		if( ( stopDate != null ) && ( updatedNextDate != null )) {
			Date endDate = formatter1.parse( stopDate );
			Date nxtDate = formatter1.parse( updatedNextDate );
			if( nxtDate.after( endDate ) ) {
				updatedFromDate = null;
				updatedNextDate = null;
			} 
		}                    
		//updating nextDate and fromDate in the database
		PreparedStatement updateStmt = prepare(con,
				"update sr_report_schedule "+
				" set FROM_DATE="+(updatedFromDate == null ? "NULL" : "'"+updatedFromDate +"'")+", "+
				" NEXT_DATE="+(updatedNextDate == null ? "NULL" : "'"+updatedNextDate +"'")+" "+
				(nextTime!=null ? " , NEXT_TIME='"+ nextTime +"'": "") +
				" where REPORT_ID=" +reportId +" and " +
				" retail_outlet_id = "+ productId +" and " +
				" createdby = ? and " +
				" schedule_count = "+ idx, userId);
		try {
			updateStmt.executeUpdate();
		} finally {
			updateStmt.close();
		}
	}

	/**
	 * Binds each extra argument as a string to the next '?', starting at position 1, so the number
	 * of arguments must equal the number of '?' marks. The caller runs and closes the statement.
	 */
	private static PreparedStatement prepare(Connection con, String sql, String... params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setString(i + 1, params[i]);
		}
		return ps;
	}


	/**
	 * Runs the same insert on a connection of its own, which is closed afterwards. Any Throwable
	 * is logged and -1 is returned.
	 */
	private static int insertSendingHistory( String toAddress, String mail_mess, String createdBy, int reportId, char sendType,char status){
		Connection con=null;
		int autoId = -1;
		try {
			con = com.rennero.raymedi.common.util.ConnectionUtil.getConnection();
			autoId = insertSendingHistory(toAddress,mail_mess,createdBy,reportId,sendType,con,status);
		} catch(Throwable e1) {
			logger.log(Level.INFO, "Exception", e1);
		}finally{
			if(con!=null){
				DatabaseUtil.closeConnection(con);
			}
		}
		return autoId;
	}
	/**
	 * Opens its own connection for the status update and closes it; the id is returned unchanged.
	 */
	private static int updateSendingHistory(int autoId,char status){
		Connection con=null;
		try {
			con = com.rennero.raymedi.common.util.ConnectionUtil.getConnection();
			updateSendingHistory(autoId,con,status);	
		} catch(Throwable e1) {
			logger.log(Level.INFO, "Exception", e1);
		}finally{
			if(con!=null){
				DatabaseUtil.closeConnection(con);
			}
		}
		return autoId;
	}
	/**
	 * Sets the status and the failure text on one history row. Single quotes are doubled so the
	 * text fits inside the SQL literal, and errors are only logged.
	 */
	private static int updateSendingHistory(int autoId,Connection con, char status,String failureMessage){
		StringBuffer sql=new StringBuffer(200);
		String escapedMessage = failureMessage == null ? null : failureMessage.replace("'", "''");
		sql.append("update hq_email_out set  HEO_STATUS = '"+status+"', HEO_FAILURE_MESSAGE='"+escapedMessage+"' where HEO_ID = "+autoId);
		logger.info(" SQL QUERY :::::::::::::::::: "+sql);
		try{
			DatabaseUtil.executeQuery( con, sql.toString() );
		}catch(Exception ex){
			logger.log(Level.INFO, "Exception" , ex);
		}
		return autoId;
	}
	
	/**
	 * Sets only the status column; a failed update is logged and the id is returned unchanged.
	 */
	private static int updateSendingHistory(int autoId,Connection con, char status){
		StringBuffer sql=new StringBuffer(200);
		sql.append("update hq_email_out set HEO_STATUS = '"+status+"' where HEO_ID = "+autoId);
		try{
			DatabaseUtil.executeQuery( con, sql.toString() );
		}catch(Exception ex){
			logger.log(Level.INFO, "Exception" , ex);
		}
		return autoId;
	}

	/**
	 * Inserts one hq_email_out row and returns the HEO_ID generated for it, read from the key
	 * column requested at prepare time. Returns -1 when no key comes back or the insert fails;
	 * that error is logged, not thrown. HEO_SEND_DATE is the server's local time as text.
	 */
	private static int insertSendingHistory( String toAddress, String mail_mess, String createdBy, int reportId, char sendType, Connection con, char status) throws SQLException{
		int autoId = -1;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Date date = new Date();
		String sql = "insert into hq_email_out( HEO_RECIPIENT,HEO_MESSAHE,HEO_MESSAHE_TYPE,HEO_SEND_DATE,HEO_SEND_BY,HEO_REPORT_ID,HEO_STATUS) " +
		" values(?,?,?,?,?,?,?)";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = con.prepareStatement(sql, new String[] {"HEO_ID"});
			ps.setString(1, toAddress);
			ps.setString(2, mail_mess);
			ps.setString(3, sendType+"");
			ps.setString(4, formatter.format(date));
			ps.setString(5, createdBy);
			ps.setInt(6, reportId);
			ps.setString(7, status+"");
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			if(rs.next()){
				// The key is read as a string and then parsed, so it works whether the driver
				// returns the key as a number or as text.
				autoId = Integer.parseInt(rs.getString(1));
			}
			rs.close();
			rs = null;
			ps.close();
			ps = null;
		}catch(Exception ex){
			logger.log(Level.INFO, "Exception" , ex);
			if(rs != null){
				rs.close();
				rs = null;
			}
			if(ps != null){
				ps.close();
				ps = null;
			}
		}
		return autoId;
	}

	/**
	 * Logs its inputs and applies the same END_DATE rule as updateNextSchedule, but only to local
	 * variables; it runs no database statement.
	 */
	public static void nextDateUpdateProcess( int perform, String fromTime, int reportId, int productId, String type, Connection con, String stopDate){
		ResultSet rs = null;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

		logger.log(Level.INFO, "perform :" + perform);
		logger.log(Level.INFO, "fromTime :" + fromTime);
		logger.log(Level.INFO, "reportId :" + reportId);
		logger.log(Level.INFO, "type :" + type);

		String updatedFromDate = null;
		String updatedNextDate = null;
		StringBuffer deleteScheduler = new StringBuffer();

		try {

			String triggerDates = null;
			if(triggerDates != null) {
				String dates[] = triggerDates.split("#");
				updatedFromDate = dates[0];
				updatedNextDate = dates[1];
			}

			if( ( stopDate != null ) && ( updatedNextDate != null )) {
				Date endDate = formatter.parse( stopDate );
				Date nextDate = formatter.parse( updatedNextDate);
				if( nextDate.after( endDate ) ) {
					updatedFromDate = null;
					updatedNextDate = null;
				} 
			}
		} catch(Exception ex) {
			logger.log(Level.INFO, "Exception Reason: " + ex.getMessage());
			logger.log(Level.INFO, "Exception", ex);
		} finally {
			if(rs != null) {
				DatabaseUtil.closeResultSet(rs);
				rs = null;
			}

		}
	}
	
	/**
	 * Turns an 'A'#'B' filter from the user's zone into UTC and returns it in the same quoted
	 * form. Any failure is wrapped in a SmartReportException.
	 */
	private static String convertToUTC(Connection con,String type, String filter ) throws SmartReportException {
		String dateFilter = filter;
		try{
			//converting user time zone to UTC.
			String timeZone = CommonUtil.getUserDefaultTimeZone(con);
			String[] dateCond = filter.split("#");
			String fromDate = dateCond[0].replace("'", "");
			String toDate = dateCond[1].replace("'", "");
			// An hourly window, or a user with no default zone, returns the filter unchanged.
			if( timeZone != null && timeZone.trim().length() > 0 && !"HOURLY".equalsIgnoreCase(type)){
				
				// The four listed types are widened to day bounds by convertFROMDate and
				// convertTODate. Any other type skips this step but still goes through parseToUTC.
				if("DAILY".equalsIgnoreCase(type)){
					fromDate = CommonUtil.convertFROMDate(fromDate);
					toDate = CommonUtil.convertTODate(toDate);
				}else if("WEEKLY".equalsIgnoreCase(type)){
					fromDate = CommonUtil.convertFROMDate(fromDate);
					toDate = CommonUtil.convertTODate(toDate);
				}else if("MONTHLY".equalsIgnoreCase(type)){
					fromDate = CommonUtil.convertFROMDate(fromDate);
					toDate = CommonUtil.convertTODate(toDate);
				}else if("INTERVAL".equalsIgnoreCase(type)) {
					fromDate = CommonUtil.convertFROMDate(fromDate);
					toDate = CommonUtil.convertTODate(toDate);
				}

				dateFilter = "'"+CommonUtil.parseToUTC(fromDate, timeZone)+ "'#'"+CommonUtil.parseToUTC(toDate, timeZone)+"'" ;
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception ::" , e);
			throw new SmartReportException(e.getMessage());
		}
		return dateFilter;
	}

	/**
	 * Builds the report's date filter. When srb_advance_options holds a JSON array, each entry of
	 * type "settlement" adds its procedure's date pair. Otherwise it returns the FROM_DATE and
	 * NEXT_DATE pair.
	 */
	public static String applyAdvanceOptions(Connection connection, String fromDate, 
			String nextDate, int reportId, int productId, String userId, String scheduleType) throws Exception {
		StringBuilder filterCon = new StringBuilder();
		String query = "select srb_advance_options from sr_report_base where report_id="+reportId+" and retail_outlet_id="+productId+"" ;
		ResultSet rs = DatabaseUtil.getResultSet(connection, query);
		if(rs.next() && rs.getString("srb_advance_options")!= null && rs.getString("srb_advance_options").trim().length()>0) {
			JSONArray jsonArray = new JSONArray(rs.getString("srb_advance_options"));
			for(int i = 0; i< jsonArray.length(); i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String optionsType = jsonObject.getString("type").toString();
				// Entries of any other type are ignored, so the result holds only what the
				// settlement entries returned.
				if("settlement".equalsIgnoreCase(optionsType)){
					String filterDate = applySettlement(connection, jsonObject, reportId, productId, userId, scheduleType);
					logger.log(Level.INFO,"filterDate :: "+ filterDate);
					if (filterDate == null){
						// A null result from applySettlement aborts the run with this error.
						throw new SmartReportException(" Problem in settlement option procedure execution");
					}else{
						filterCon.append(filterDate);
					}
				}
			}
		} else {
			filterCon.append("'" + fromDate.toString() + "'#");
			filterCon.append("'" + nextDate.toString() + "'");
		}
		return filterCon.toString();
	}

	/**
	 * Calls the stored procedure named in the option. Its IN values come from the first row of the
	 * params query, and the OUT values at positions 3 and 4 give the window. Returns the pair in
	 * the quoted 'A'#'B' form.
	 */
	private static String applySettlement(Connection con, JSONObject jsonObject, int reportId, int retailOutletId, String userId, String scheduleType) throws Exception{
		String paramsQuery = getParamsListQuery(con, jsonObject, reportId, retailOutletId, userId, scheduleType);
		logger.log(Level.INFO," Params query :::: "+paramsQuery);
		ResultSet paramsResultSet = prepare(con, paramsQuery, userId, scheduleType).executeQuery();
		StringBuilder filterCon = new StringBuilder();

		int i=1;
		String returnDate = null; 
		// Example: inArgs "a,b" with outArgs "c,d" gives four placeholders, so the call becomes
		// procedure (?,?,?,?).
		int inargsCount = jsonObject.getString("inArgs").split(",").length;
		int outArgsCount = jsonObject.getString("outArgs").split(",").length;
		String procedure = jsonObject.getString("procedure");
		procedure = procedure+" (";
		for(;i<=inargsCount+outArgsCount;i++){
			procedure=procedure+"?,";
		}
		procedure = procedure.substring(0, procedure.length()-1);
		procedure = procedure+")";
		logger.log(Level.INFO," procedure :::: with param list :: "+ procedure );
		i=1;
		CallableStatement cstmt = con.prepareCall("{call "+procedure+"}");
		try {
			// If the params query returns no row, i stays 1 and every position is registered as
			// OUT.
			if(paramsResultSet.next()) {
				for(;i<=inargsCount;i++){
					cstmt.setString(i, paramsResultSet.getString(i));
					logger.log(Level.INFO," Param list resultset:: " + paramsResultSet.getString(i));
				}
			}

			for(;i<=inargsCount+outArgsCount;i++){
				cstmt.registerOutParameter(i, Types.VARCHAR);
			}
			cstmt.execute();
			logger.log(Level.INFO, " fromdate : " + cstmt.getString(3));
			logger.log(Level.INFO, " todate : " + cstmt.getString(4));
			// Positions 3 and 4 are read as the window start and end, which fits a call with two
			// IN arguments ahead of them.
			returnDate = "'"+cstmt.getString(3)+"'#'"+cstmt.getString(4)+"'";
			logger.log(Level.INFO, " procedure resultset ::: " + i+" -- "+returnDate);
		} finally {
			if (cstmt != null) {
				cstmt.close();
			}
		}
		return returnDate;
	}

	/**
	 * Builds the SELECT that supplies the procedure's IN values. The table and column list come
	 * from sr_adv_opt_params_dtl for this option type.
	 */
	private static String getParamsListQuery(Connection con, JSONObject jsonObject, int reportId, int retailOutletId, String userId, String scheduleType) throws Exception {
		String query = "select table_name,params_column from sr_adv_opt_params_dtl where options_type=?";
		ResultSet resultSet = prepare(con, query, jsonObject.getString("type")).executeQuery();
		String tableName = null;
		String columnsList =  null;
		// When several rows match, the last one read wins.
		while(resultSet.next()){
			tableName = resultSet.getString("table_name");
			columnsList = resultSet.getString("params_column");
		}
		StringBuilder paramsQuery = new StringBuilder();
		paramsQuery.append("SELECT ");
		paramsQuery.append(columnsList);
		paramsQuery.append(" FROM ");
		paramsQuery.append(tableName);
		paramsQuery.append(" where report_id= ");
		paramsQuery.append(reportId);
		paramsQuery.append(" and retail_outlet_id = ");
		paramsQuery.append(retailOutletId);
		// The two '?' marks are bound by applySettlement to userId and then scheduleType, in that
		// order.
		paramsQuery.append(" and createdBy = ");
		paramsQuery.append("?");
		paramsQuery.append(" and repeat_type = ");
		paramsQuery.append("?");

		logger.log(Level.INFO,"ParamsQuery :::: ", paramsQuery.toString());

		return paramsQuery.toString();
	}
}
