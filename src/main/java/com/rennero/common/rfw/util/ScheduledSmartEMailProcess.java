/*
 * Schedules and runs the Quartz jobs that send report-schedule e-mails. startJob picks each active
 * tenant, each listed extra data source, or the default database. For each one, startJobCreate
 * reads the sr_report_schedule rows, has createCronJob turn each row into a cron or repeat-forever
 * trigger, and writes the next send window back to the row. Job and trigger names hold an optional
 * #tenant# prefix plus report, product, user, schedule count and type. execute parses that same
 * name back to choose the connection and report, then sends under a static lock. In startJobCreate
 * the EMAIL_STATUS property decides whether jobs are built or the tenant's job details are
 * cleared.
 */
package com.rennero.common.rfw.util;

import com.rennero.raymedi.common.api.SMSJobsInterface;
import com.rennero.raymedi.common.util.Base64Util;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.MultiTenantUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.common.util.TenantInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

/**
 * Quartz builds an instance of this class for each firing, because createJobDetail registers it by
 * class; all shared state is static.
 */
public class ScheduledSmartEMailProcess implements Job, SMSJobsInterface {
	
	static  Logger logger = Logger.getLogger("ScheduledSmartEMailProcess.class");
	/**
	 * Static lock held around every send, so within one JVM at most one job of this class sends
	 * mail at a time, across all tenants.
	 */
	public static final Object syncLock = new Object();
	private static final DateTimeFormatter sqlFmt2 =  DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Truncates to the hour: a time of 14:37:12 prints as 14:00:00. It gives hourly schedules
	 * their next start time.
	 */
	private static final DateTimeFormatter sqlFmt3 =  DateTimeFormat.forPattern("yyyy-MM-dd HH:00:00");
	
	@SuppressWarnings("resource")
    public void execute(JobExecutionContext context) throws JobExecutionException {
    	Connection 			con 				= null;
    	ResultSet  			rst		   			= null;  
    	
    	try{
    		JobDetail properties= context.getJobDetail();
    		String jobName = properties.getKey().getName();

    		if(SetupConfig.IS_MULTI_TENANT_ENABLED){
    			// Takes the text between the first and last '#': "#acme#SMART_EMAIL_..." gives
    			// "acme". Names built without a tenant reach this line only if multi-tenancy is
    			// on; they would then fail here.
    			String tenant = jobName.substring(jobName.indexOf('#')+1, jobName.lastIndexOf('#'));
				logger.log(Level.INFO,"tenant: "+tenant);

    			con = ConnectionUtil.getMultiTenantConnection(tenant);
    		}else if(CommonUtil.checkWebReporter()){
    			// Web-reporter names carry the data source name as their tenant, so
    			// "#jdbc/sales#SMART_EMAIL_..." connects to "jdbc/sales".
    			String dsname = jobName.substring(jobName.indexOf('#')+1,jobName.lastIndexOf('#'));
    			logger.log(Level.INFO, " TRIGGERED FOR WEB REPORTER - DSNAME  : "+ dsname);
    			con = ConnectionUtil.getConnection(dsname);
    		}else{
    			con = ConnectionUtil.getConnection();
    		}
	 
			logger.log(Level.INFO,"\t\t######################################\t\t");
			logger.log(Level.INFO," \t\tJob Name: " + jobName + " is being executed.");
			logger.log(Level.INFO,"\t\t######################################\t\t");
			
			// Job name: [#tenant#]SMART_EMAIL_<reportId>_<productId>_<userId>_<idx>_<type>_ScheduleJob
			String[] reportDtl = jobName.substring(jobName.indexOf("SMART_EMAIL_")+12,jobName.lastIndexOf('_')).split("_");
			int reportId	= Integer.parseInt(reportDtl[0]);
			int productId	= Integer.parseInt(reportDtl[1]);
			// Joins every part between the product id and the last two (count and type), so a user
			// id with underscores survives: [5,3,john,doe,0,DAILY] gives "john_doe".
			String userId 	= String.join("_", java.util.Arrays.copyOfRange(reportDtl, 2, reportDtl.length - 2));
			
			String atchType= ScheduledSmartEMailService.getAttachType(con,userId,reportId);
			// Any attach type containing "xls" is replaced by the format ReportExporterUtil
			// reports. Its first character is dropped and the rest is lower-cased before storing.
			if(atchType.indexOf("xls") > -1) {
				String actualXlsFormat = ReportExporterUtil.setAndGetXlsxExt(con, userId, String.valueOf(reportId),String.valueOf(productId)).substring(1).toLowerCase();
				// Updates every schedule row of this report and user, not only the one whose
				// trigger fired. It runs before auto-commit is switched off below.
				PreparedStatement atchStmt = con.prepareStatement("update sr_report_schedule set attach_type=? where report_id =? and createdby=?");
				try{
					atchStmt.setString(1, actualXlsFormat);
					atchStmt.setInt(2, reportId);
					atchStmt.setString(3, userId);
					atchStmt.executeUpdate();
				}finally{
					atchStmt.close();
				}
			}
			// From here the send and its database writes share one transaction: committed on
			// success, rolled back on any exception.
			con.setAutoCommit(false);
			
			SendMailConfig mailConfig = getMailConfig(con);
			synchronized (syncLock) {
				// The lock is held for the whole send, so a slow mail server also holds up every
				// other e-mail job in this JVM.
				ScheduledSmartEMailService.sendEMailProcess(mailConfig, con, jobName);	
			}
			con.commit();
    	}catch(Exception e){
			try{
				// If the connection was never opened, con is null. The resulting exception is
				// caught and logged here.
				con.rollback();
			}catch(Exception ex){
				logger.log(Level.INFO,"Exception while con.rollback(): ",ex);
			}
    		logger.log(Level.INFO,"Exception",e);
    	}finally{
    		if(rst !=null){try{rst.close();rst=null;}catch(Exception ex){logger.log(Level.INFO,"Exception",ex);}}
    		if ( con != null ) {
    			// Closed in every case, including after a rollback.
    			DatabaseUtil.closeConnection(con);
    		}
    	}
    }
    
	/**
	 * The SMTP settings of the report mails (project_properties); the template schedules' job reads them too.
	 */
	public static SendMailConfig getMailConfig(Connection con) throws Exception {
		ResultSet rst = null;
		try {
			String mailServerName="";
			String mailUserName = "";
			String mailPassword = "";
			int    port = 25;
			boolean tls = false;
			   
			
			// The table name is qualified by deployment: "raymedi.." for a DE web reporter. For
			// TrueBooks the " ##HqUserName##." prefix wins because it is assigned last.
			String prefix="";
			if(CommonUtil.checkWebReporter()) {
				if("DE".equalsIgnoreCase(ConnectionUtil.getDBConfigProperty("BaseProduct")))
					prefix="raymedi..";
			}
			if(CommonUtil.isTrueBooks()){
				prefix=" ##HqUserName##.";
			}
			logger.log(Level.INFO, "True books Prefix for SMTP PROPERTIES::::", prefix);
			String sql = new StringBuilder().append("select PROP_NAME,PROP_VALUE from ").append(prefix).append("PROJECT_PROPERTIES where PROP_NAME in('SMTP_HOST_NAME','SMTP_AUTH_USER',").append("'SMTP_AUTH_PWD','MAIL_PORT_NO')").toString();
			rst = DatabaseUtil.getResultSet(con, sql);
			// Rows may come in any order. A property with no row keeps its default: empty host,
			// empty user, empty password, port 25.
			if(rst.next()){
				do{
					String prop = rst.getString(1);
					String value = rst.getString(2);
					if("SMTP_HOST_NAME".equals(prop)){
						mailServerName = value;
					}else if("SMTP_AUTH_USER".equals(prop)){
						// A blank user name is ignored. A non-blank one turns on both TLS and,
						// through mailUserName, authentication.
						if(value != null && value.trim().length()>0){
							mailUserName = value;
							tls=true;
						}
					}else if("SMTP_AUTH_PWD".equals(prop)){
						if(value != null && value.trim().length()>0){
							// The stored password is Base64 text. Its bytes are Blowfish-decrypted
							// before use, and a blank value leaves the password empty.
							byte[] encPwd = Base64Util.base64ToByteArray(value);
							String decPwd = com.rennero.raymedi.common.util.CommonUtil.blowfishDecryption(encPwd,"email_report");
							mailPassword =  decPwd;					
						}
					} else if("MAIL_PORT_NO".equals(prop)){
						if(value != null && value.trim().length()>0){
							// A non-numeric port throws NumberFormatException to the caller. The
							// finally block still closes the result set.
							port = Integer.parseInt(value);
						}
					}
				}while(rst.next());
			}
			// Authentication depends on the same condition as tls: a non-blank SMTP_AUTH_USER.
			boolean auth=!"".equals(mailUserName);
			return new SendMailConfig(mailServerName, mailUserName, mailPassword, port, tls, auth);
		} finally {
			if (rst != null) {
				rst.close();
			}
		}
	}

    /**
     * Builds the schedule jobs for every database this deployment serves. Each database gets its
     * own connection, closed in its own finally, so a failure in one is logged and the rest still
     * run.
     */
    public void startJob() {
    	if(SetupConfig.IS_MULTI_TENANT_ENABLED){
        	ArrayList<String> tenantlist = MultiTenantUtil.getActiveTenant();
    		logger.log(Level.INFO," ***********Multitenant Email**** :: "+ tenantlist.size());
        	for(int k=0;k<tenantlist.size();k++){
        	  			Connection 			con 				= null;
        	  			try{
	    	               String tenantId = tenantlist.get(k);
	    	               con = ConnectionUtil.getMultiTenantConnection(tenantId);
	    	               TenantInfo current_tenant_info =  MultiTenantUtil.getTenantInfo(tenantId, null);
	    	               // The tenant's domain name, not its id, becomes the job-name tenant.
	    	               // execute later hands that text to getMultiTenantConnection.
	    	               String tenant = current_tenant_info.tenant_domain_name;
	    	               startJobCreate(con,tenant);
	    	               
        	  			}catch(Exception e) {
		    		    	logger.log(Level.INFO, "Exception", e);
		    		    }finally{
		    		    	if ( con != null )
		    		            DatabaseUtil.closeConnection(con);
		    		    }
        	  		}
      	  }else if(CommonUtil.checkWebReporter()){
      		if("DE".equalsIgnoreCase(ConnectionUtil.getDBConfigProperty("BaseProduct"))){
	    		// A comma-separated list. Each entry becomes "jdbc/<name>" and is used only if
	    		// dsname_info has a row for it.
	    		String dblist = ConnectionUtil.getDBConfigProperty("additional_db_list");
				String[] cmplist = dblist.split(",");
				logger.log(Level.INFO," ***********additional db list**** :: "+ cmplist.length);
    					
				for(int i = 0; i < cmplist.length; i++){
		  			Connection con = null;
	    		    try {
	    		    	String dsname="jdbc/" + cmplist[i];
	    		    	logger.log(Level.INFO," ***********each dsname**** :: "+ dsname);
    					boolean isExistsDsname = checkDSNameInfoList(dsname);
				    	logger.info("Checking db ist in dsnameinfo table :::"+isExistsDsname);
						if(isExistsDsname){
							con = ConnectionUtil.getConnection(dsname);
							// The data source name doubles as the tenant, so its jobs are named
							// "#jdbc/<name>#SMART_EMAIL_...". execute's web-reporter branch reads
							// that back.
							startJobCreate(con,dsname);
						} else {
							logger.log(Level.INFO," ***********"+dsname+" does not exist in dsnameinfo list****");
						}
		    		} catch (Exception e) {
		    			logger.log(Level.INFO, "Exception ", e);
		    		} finally {
		    			if ( con != null )
	    		            DatabaseUtil.closeConnection(con);
		    		}
				}
			} else {
				Connection con = null;
    		    try {
    		    	con = ConnectionUtil.getConnection("jdbc/mydb");
    				// A web reporter that is not DE serves only jdbc/mydb, and its jobs carry
    				// "#jdbc/mydb#".
    				startJobCreate(con,"jdbc/mydb");
	    		} catch (Exception e) {
	    			logger.log(Level.INFO, "Exception ", e);
	    		} finally {
	    			if ( con != null )
    		            DatabaseUtil.closeConnection(con);
	    		}
			}
		}else{

	    	Connection con = null;
	    	try{
	    		con = ConnectionUtil.getConnection();
	    		// An empty tenant gives names with no '#' prefix. execute then uses the default
	    		// connection.
	    		startJobCreate(con,"");
	    	}catch(Exception e){
	    		logger.log(Level.INFO,"Exception",e);
	    	} finally{
	    		if ( con != null ) {
	    			DatabaseUtil.closeConnection(con);
	    		}
	    	}
    	}
    }
    /**
     * For one database, either creates a trigger for every complete schedule row and advances its
     * stored dates, or clears the tenant's jobs when e-mail is not Active. A failure on any row
     * stops the rest of the rows.
     */
    public void startJobCreate(Connection con,String tenant) {
      Calendar				cal					= null;
      ResultSet  			rst		   			= null;
      cal				= Calendar.getInstance();
      String email_status = null;
      String timeZone = null;
      if(CommonUtil.checkWebReporter()) {
    	  // The web-reporter lookup swallows errors and returns null. Null is not "Active", so a
    	  // failed read clears the tenant's jobs.
    	  email_status = getEmailStatusForWebreporter(con);
 		} else {
 			email_status = ScheduledSmartEMailService.getHQEMAILProp(con,"EMAIL_STATUS");
 		}
 		logger.log(Level.INFO,"E-Mail Process : "+email_status);
      if(	"Active".equalsIgnoreCase(email_status)){
    	  try{
    		timeZone = CommonUtil.getUserDefaultTimeZone(con);
    		// Only rows with FROM_DATE, NEXT_DATE, REPEAT_DAYS and REPEAT_TIME all set are
    		// scheduled.
    		rst = DatabaseUtil.getResultSet(con,
    				"select REPORT_ID,RETAIL_OUTLET_ID,REPEAT_TIME,REPEAT_DAYS,REPEAT_TYPE,FROM_DATE,NEXT_DATE,CREATEDBY,SCHEDULE_COUNT,REPEAT_INTERVAL,NEXT_TIME  from sr_report_schedule where FROM_DATE is not null and NEXT_DATE is not null and REPEAT_DAYS is not null and  REPEAT_TIME is not null");

    		String 	scheduledTime=null;
    		int 	performDays=1;
    		String 	scheduleType=null;
    		Date	performOnce=null;
    		String	nextDate=null;
    		int 	repeatDuration=-1;
    		String cronExpr = "";
    		int 	productId = 5;
    		String	userId	= null;
    		int		idx	=	0;
    		int		repeatInterval=-1;
    		String	fromDate = null;
    		String	nextTime = null;
    		
    		String	toDate	 = null;

    		while ( rst.next() ) 
    		{
    			scheduledTime =rst.getString("REPEAT_TIME");
    			performDays =rst.getInt("REPEAT_DAYS");
    			scheduleType	=	rst.getString("REPEAT_TYPE");
    			nextDate		=	rst.getString("NEXT_DATE");
    			productId=rst.getInt("RETAIL_OUTLET_ID");
    			int reportId=rst.getInt("REPORT_ID");
    			userId			=	rst.getString("CREATEDBY");
    			idx			=	rst.getInt("SCHEDULE_COUNT");
    			repeatInterval=	rst.getInt("REPEAT_INTERVAL");
    			nextTime=rst.getString("NEXT_TIME");
    			// Kept because the hourly branch overwrites nextDate. The UTC path below still
    			// builds from the stored NEXT_DATE.
    			String nextDateBeforeHourCheck = nextDate;
    			if("HOURLY".equalsIgnoreCase(scheduleType)){
    				// Next run is the next hour that is a multiple of the repeat interval
    				DateTime currentDate = DateTime.now();
    				String tempTime = currentDate.toString(sqlFmt2);
    				if( (timeZone != null)&& (timeZone.trim() .length() > 0)  )
					{
    					tempTime = CommonUtil.convertUTCtoUsrTimezone(tempTime,  timeZone);
	    			}
    				currentDate  = DateTime.parse(tempTime, sqlFmt2);
    				int currentTime = currentDate.getHourOfDay();
    				// Hour 14 with interval 3: 14 % 3 = 2, plus 3 - 2 = 1 hour gives 15, so
    				// nextDate ends "15:00:00" and nextTime is "15:00:00". A zero interval throws
    				// ArithmeticException, and the catch below ends the loop.
    				int modDivision = currentTime%repeatInterval;
    				DateTime currentDate1 = currentDate.plusHours(repeatInterval - modDivision);
    				nextDate = currentDate1.toString(sqlFmt3);
    				nextTime = nextDate.substring(11);
    			}
    			if(SetupConfig.isUTCEnabled){ 
        			// Uses the stored date with nextTime for HOURLY, or REPEAT_TIME otherwise, and
        			// converts the result from the user's zone to UTC.
        			nextDate =CommonUtil.parseToUTC(nextDateBeforeHourCheck+" "+("HOURLY".equalsIgnoreCase(scheduleType)?nextTime:scheduledTime),  timeZone);
        			if(!"HOURLY".equalsIgnoreCase(scheduleType)){
        				// Converts the daily clock time using today's date plus ":00" seconds,
        				// then keeps only "HH:mm" (characters 11 to 16).
        				scheduledTime = CommonUtil.parseToUTC(DateTime.now().toString("yyyy-MM-dd")+" "+scheduledTime+":00",timeZone);
        				scheduledTime = scheduledTime.substring(11, 16);
        			}
        		}else{
        			// Without UTC, the first ten characters (yyyy-MM-dd) are kept. For HOURLY that
        			// is the recomputed date.
        			nextDate = nextDate.substring(0, 10)+" "+("HOURLY".equalsIgnoreCase(scheduleType)?nextTime:scheduledTime);	
        		}
    			
    			// Does nothing if a job with this name already exists, so reruns add no duplicate
    			// triggers, though the row is still updated below.
    			createCronJob(reportId,productId,tenant,scheduledTime, performDays,scheduleType, nextDate, userId, idx);
    			
    			// Expects "from#to". When it returns null, fromDate and toDate keep the previous
    			// row's values, or null for the first row.
    			String triggerDates = SmartReportScheduleHelper.getTriggerDates(scheduleType,performDays,scheduledTime,repeatInterval,con);
    			if(triggerDates != null){
    				String dates[] = triggerDates.split("#");
    				fromDate = dates[0];
    				toDate = dates[1];
    			}
    			// NEXT_DATE receives the window's end date, not the nextDate passed to
    			// createCronJob. NEXT_TIME is written only when it is non-null.
    			PreparedStatement updStmt = con.prepareStatement("UPDATE SR_REPORT_SCHEDULE " + 
    											" SET FROM_DATE=?,"+
    											" NEXT_DATE=? " +
    											((nextTime != null )?" , NEXT_TIME=?":"") +
    											" WHERE REPORT_ID = ? AND " +
    											" RETAIL_OUTLET_ID = ? AND " +
    											" CREATEDBY =? AND " +
    											" SCHEDULE_COUNT = ?");
    			try{
    				// p tracks the placeholder index, because the optional NEXT_TIME column shifts
    				// the WHERE parameters by one.
    				int p = 1;
    				updStmt.setString(p++, fromDate);
    				updStmt.setString(p++, toDate);
    				if(nextTime != null){
    					updStmt.setString(p++, nextTime);
    				}
    				updStmt.setInt(p++, reportId);
    				updStmt.setInt(p++, productId);
    				updStmt.setString(p++, userId);
    				updStmt.setInt(p++, idx);
    				updStmt.executeUpdate();
    			}finally{
    				updStmt.close();
    			}
    		}    
    		rst.close();
    		rst = null;
    	  }catch(Exception e){
    		  logger.log(Level.SEVERE, "Exception reason :",e.getMessage());
    		  logger.log(Level.INFO,"Exception",e);
    	  }finally{
    		  if(rst !=null){try{rst.close();rst=null;}catch(Exception ex){logger.log(Level.INFO,"Exception",ex);}}
    	  }
      }
      else{
    	  // With e-mail inactive, every job detail of this tenant is cleared.
    	  stopJobCreate(tenant);
      }
    }

    /**
	 * Cleans up the scheduled send mail job details of the given tenant.
	 */
    public void stopJobCreate(String tenant) {
	     try{
	    	 ScheduledSmartEMailService.clearEMAILJobDetails(tenant);
	     }catch(Exception e){
	         logger.log(Level.INFO,"Exception",e);
	     }
    }
    /**
	 * Cleans up all scheduled send mail active job details.
	 */
    public void stopJob() {
	     try{
	    	 ScheduledSmartEMailService.clearEMAILJobDetails();
	     }catch(Exception e){
	           logger.log(Level.INFO,"Exception",e);
	      }
    }
    /**
   	 * Creates the e-mail jobs of one report schedule of the given user.
   	 */
    public static void  startJob( Connection con,int reportId,String tenant,int productId,String userId) {
        ResultSet  				rst		   			= null;
        PreparedStatement		ps					= null;
        Calendar				cal					= null;
	    cal				= Calendar.getInstance();
	    String email_status = null;
	    String timeZone = null;
		// Always reads EMAIL_STATUS through getHQEMAILProp, even on a web reporter.
		email_status = ScheduledSmartEMailService.getHQEMAILProp(con,"EMAIL_STATUS");
	    logger.log(Level.INFO,"The E-Mail report "+reportId+" is Reschedule/Create ::::: Email status" + email_status);
	    if(	"Active".equalsIgnoreCase(email_status)){
	    	try{
	    		timeZone = CommonUtil.getUserDefaultTimeZone(con);
	      	  // Narrowed to one report, product and user. Several rows (different SCHEDULE_COUNT)
	      	  // may still match.
	      	  ps = con.prepareStatement(
	      			 "select REPEAT_TIME,REPEAT_DAYS,REPEAT_TYPE,FROM_DATE,NEXT_DATE,SCHEDULE_COUNT,REPEAT_INTERVAL,NEXT_TIME  from sr_report_schedule where FROM_DATE is not null and NEXT_DATE is not null and REPEAT_DAYS is not null and  REPEAT_TIME is not null"
	      			 +" and report_Id = ? and RETAIL_OUTLET_ID = ? and CREATEDBY =?");
	      	  ps.setInt(1, reportId);
	      	  ps.setInt(2, productId);
	      	  ps.setString(3, userId);
	      	  rst = ps.executeQuery();
	        			
	    		String 	scheduledTime=null;
	    		int 	performDays=1;
	    		String 	scheduleType=null;
	    		String	nextDate=null;
	    		int		idx	=	0;
	    		int		repeatInterval=-1;
	    		String	nextTime = "";
	    
	    		while ( rst.next() ) 
	    		{
	    			scheduledTime =rst.getString("REPEAT_TIME");
	    			performDays =rst.getInt("REPEAT_DAYS");
	    			scheduleType	=	rst.getString("REPEAT_TYPE");
	    			nextDate		=	rst.getString("NEXT_DATE");
	    			idx			=	rst.getInt("SCHEDULE_COUNT");
	    			repeatInterval=	rst.getInt("REPEAT_INTERVAL");
	    			nextTime=rst.getString("NEXT_TIME");
	    			// Same time conversion as startJobCreate, but without the hourly recompute, so
	    			// HOURLY rows use the stored NEXT_DATE and NEXT_TIME.
	    			if(SetupConfig.isUTCEnabled){ 
	        			nextDate =CommonUtil.parseToUTC(nextDate+" "+("HOURLY".equalsIgnoreCase(scheduleType)?nextTime:scheduledTime),  timeZone);
	        			if(!"HOURLY".equalsIgnoreCase(scheduleType)){
	        				scheduledTime = CommonUtil.parseToUTC(DateTime.now().toString("yyyy-MM-dd")+" "+scheduledTime+":00",timeZone);
	        				scheduledTime = scheduledTime.substring(11, 16);
	        			}
	        		}else{
	        			nextDate = nextDate.substring(0, 10)+" "+("HOURLY".equalsIgnoreCase(scheduleType)?nextTime:scheduledTime);	
	        		}
	    			
	    			// Rows get no date update here, and a schedule whose job already exists is
	    			// left as it is.
	    			createCronJob(reportId,productId,tenant,scheduledTime, performDays,scheduleType, nextDate, userId, idx);
	    		}    
	    		rst.close();
	    		rst = null;
	    	  }catch(Exception e){
	    		  logger.log(Level.SEVERE, "Exception reason :",e.getMessage());
	    		  logger.log(Level.INFO,"Exception",e);
	    	  }finally{
	    		  if(rst !=null){try{rst.close();rst=null;}catch(Exception ex){logger.log(Level.INFO,"Exception",ex);}}
	    		  if(ps !=null){try{ps.close();ps=null;}catch(Exception ex){logger.log(Level.INFO,"Exception",ex);}}
	    	  }
	      }
	      else{
	    	  // Unlike startJobCreate, an inactive status only logs; existing triggers stay.
	    	  logger.log(Level.SEVERE," E-Mail Status :" + email_status);
	      }
    }
    /**
	 * Unschedules the e-mail trigger of one report schedule.
	 */
    public static void stopJob(int reportId,String tenant,int productId,String userId,int idx,String scheduleType) {
	     try{
	    		// Wraps a non-empty tenant as "#tenant#". The name must match the one
	    		// createCronJob built, including the unconverted type (for example HOURLY).
	    		if(!tenant.equals("")){
					tenant = "#"+tenant+"#";
				}
				StringBuffer job = new StringBuffer(tenant+"SMART_EMAIL_"+reportId+"_"+productId+"_"+userId+"_"+idx+"_"+scheduleType+"_ScheduleJob");
				StringBuffer trigger = new StringBuffer(tenant+"SMART_EMAIL_"+reportId+"_"+productId+"_"+userId+"_"+idx+"_"+scheduleType+ "_ScheduleTrigger");
				// Only the trigger name is used. It is unscheduled in the DEFAULT group.
				clearRIDWiseEMailJob(job,trigger);
	             
	     }catch(Exception ex){
	           logger.log(Level.INFO,"Exception",ex);
	      }
		
    }
    
   public static void clearRIDWiseEMailJob(StringBuffer job,StringBuffer trigger) throws Exception{
		// Unschedules by trigger name in the DEFAULT group.
		CommonSchedulerUtil.unScheduleTrigger(trigger.toString(),"DEFAULT");
		    
    }
   /**
    * Returns null instead of throwing when the property lookup fails.
    */
   private static String  getEmailStatusForWebreporter(Connection con) {
	    String emailStatus = null;
	    try {
	    	emailStatus = ScheduledSmartEMailService.getHQEMAILProp(con,"EMAIL_STATUS");
			
		} catch(Exception e){
			logger.log(Level.INFO, "Exception ", e);
		}
	    return emailStatus;
   }
   /**
    * Creates one job and trigger for a schedule unless its job name already exists. HOURLY and
    * INTERVAL get a repeat-forever simple trigger; DAILY, WEEKLY and MONTHLY get a seven-field
    * Quartz cron trigger. Any other type creates a job detail but schedules nothing.
    */
   private static void createCronJob(int reportId,int productId,String tenant,String scheduledTime,int performDays,
			String scheduleType, String fromDate, String userId, int idx) throws Exception
   {
		String cronExpr = "";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
		SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
		Date intervalDate = null;
		int minInterval = 0;
		String inTenant = "";
		if(!tenant.equals("")){
			inTenant = "#"+tenant+"#";
		}
		// Names are built before an HOURLY type is renamed to INTERVAL, so they keep the original
		// type.
		String jobs = inTenant+"SMART_EMAIL_"+reportId+"_"+productId+"_"+userId+"_"+idx+"_"+scheduleType+"_ScheduleJob";
		String triggers = inTenant+"SMART_EMAIL_"+reportId+"_"+productId+"_"+userId+"_"+idx+"_"+scheduleType+ "_ScheduleTrigger";
		logger.log(Level.INFO,"performDays ====> "+performDays);
		if(CommonSchedulerUtil.isJobExists(jobs,"DEFAULT")){
			return;
		}
		logger.log(Level.SEVERE,"Creating  "+jobs);
		JobDetail jobDetail1 = CommonSchedulerUtil.createJobDetail(jobs,"DEFAULT",ScheduledSmartEMailProcess.class);
		// Cron fields: seconds minutes hours day-of-month month day-of-week year
		String seconds = "0";
		String minutes = "0";
		String hours = "*";
		String day_of_month = "*";
		String month = "*";
		String day_of_week = "?";
		String year = "*";
		boolean isScheduleNeeded = false;

		// "09:30" gives hours "09" and minutes "30". A value with no colon leaves minutes at "0".
		String[] startTime = scheduledTime.trim().split(":");

		hours = startTime[0];
		if(startTime.length==2)
			minutes = startTime[1];
		 if("HOURLY".equalsIgnoreCase(scheduleType)){
			isScheduleNeeded = true;
			// Renamed so the INTERVAL trigger branch below schedules it. It skips the INTERVAL
			// case of this chain because that chain is already past.
			scheduleType= "INTERVAL";
			intervalDate = formatter1.parse(fromDate);
			// For HOURLY, REPEAT_TIME must be a whole number of hours: "2" gives 3600 * 2 = 7200,
			// starting at the full timestamp in fromDate.
			minInterval = (3600*Integer.parseInt(scheduledTime));
		} else if("DAILY".equalsIgnoreCase(scheduleType))
		{ 
			isScheduleNeeded = true;
			seconds = "0";
			// Fires every day at the given time: "09:30" gives "0 30 09 1/1 * ? *".
			day_of_month = "1/1";
			month = "*";
			day_of_week = "?";
			year = "*";
			cronExpr = seconds+" "+minutes+" "+hours+" "+day_of_month+" "+month+" "+day_of_week+" "+year;
		} else if("WEEKLY".equalsIgnoreCase(scheduleType))
		{ 
			isScheduleNeeded = true;
			seconds = "0";
			day_of_month = "?"; 
			month = "*";
			if(SetupConfig.isUTCEnabled){
				int yr = 0;
				int mon = 0;
				int day = 0;
				Calendar calendar = Calendar.getInstance();
				// With UTC, the weekday comes from the UTC date in fromDate, since conversion may
				// move the run to another day. Calendar's 1 = Sunday to 7 = Saturday matches
				// Quartz's day-of-week numbers.
				day = Integer.parseInt(new SimpleDateFormat("dd").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fromDate)));
				mon = Integer.parseInt(new SimpleDateFormat("MM").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fromDate)));
				yr= Integer.parseInt(new SimpleDateFormat("yyyy").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fromDate)));
		        calendar.set(yr, ((mon-1)), day);
				performDays = calendar.get(Calendar.DAY_OF_WEEK);
			}else{
				// Without UTC, REPEAT_DAYS counts from 0, so 0 becomes 1 (Sunday) and 6 becomes 7
				// (Saturday).
				performDays ++;
			}
			day_of_week = ((performDays)+"");
			year = "*";
			cronExpr = seconds+" "+minutes+" "+hours+" "+day_of_month+" "+month+" "+day_of_week+" "+year;
			logger.log(Level.INFO,"cronExpr for Monthly: "+cronExpr);
		} else if("MONTHLY".equalsIgnoreCase(scheduleType))
		{ 
			isScheduleNeeded = true;
			seconds = "0";
			if(SetupConfig.isUTCEnabled){
				// With UTC, the day of month is taken from the converted fromDate rather than from
				// REPEAT_DAYS.
				performDays = Integer.parseInt(new SimpleDateFormat("dd").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fromDate)));
			}
			// Days 29 to 31 map to "L", the month's last day, so such schedules fire once a month,
			// even in February.
			if(performDays>28){
				day_of_month ="L";
			}else{
				day_of_month =((performDays)+"");
			}
			month = "*";
			day_of_week ="?";
			year = "*";
			cronExpr = seconds+" "+minutes+" "+hours+" "+day_of_month+" "+month+" "+day_of_week+" "+year;
			logger.log(Level.INFO,"cronExpr for Monthly: "+cronExpr);
		} else  if("INTERVAL".equalsIgnoreCase(scheduleType))
		{
			// Starts on fromDate's day at the schedule's clock time and repeats every REPEAT_DAYS
			// times 86400; 3 days gives 259200.
			intervalDate = formatter.parse(fromDate);
			intervalDate.setHours(Integer.parseInt(hours));
			intervalDate.setMinutes(Integer.parseInt(minutes));
			minInterval = (86400*performDays);
			isScheduleNeeded = true;
		}
		if(isScheduleNeeded)
		{
			try
			{
				if("INTERVAL".equalsIgnoreCase(scheduleType)){
					SimpleTrigger intervalTrigger = CommonSchedulerUtil.createRepeatForeverSimpleTrigger(triggers,"DEFAULT",intervalDate,minInterval);
					CommonSchedulerUtil.scheduleJob(jobDetail1,intervalTrigger);
				} else{
					logger.log(Level.INFO, "Cron expression>>>>>>>>>>>>>>>  "+cronExpr);
					CronTrigger trigger1 = CommonSchedulerUtil.createCronTrigger(triggers,"DEFAULT",cronExpr);
					CommonSchedulerUtil.scheduleJob(jobDetail1,trigger1);
				}
				logger.log(Level.INFO,"---------- CronTrigger : [DBSumm] "+triggers +" created sucessfully ------------");

			}catch ( SchedulerException e )
			{
				logger.log(Level.SEVERE, "Exception reason :",e.getMessage());
			}	
		}     	 
	}
   /**
    * Opens its own default connection to look up the data source name in dsname_info. Any error
    * counts as absent and returns false.
    */
   boolean checkDSNameInfoList(String dsname) throws Exception{
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			ps = conn.prepareStatement("select * from raymedi..dsname_info where conn_name=?");
			ps.setString(1, dsname);
			rs = ps.executeQuery();
			if(rs.next()){
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting dsnameingfo ...",e);
		   	return false;
		}finally{
			if(ps!=null)ps.close();if(conn!=null)conn.close();if(rs!=null)rs.close();
		}
	}
}
