/*
 * Initializes the web reporter when the servlet starts; all the real work happens in init, and the
 * request handlers return an empty page. init reads flags from the db config file and the project
 * property tables into this class's public static fields and into static settings on other utility
 * classes. It then starts the dependent services in a fixed order: SAM posts, the gateway process,
 * the DAO factory, report generators, email jobs, the APIs, licenses, file upload, stock lookup
 * and Quartz cron jobs. Jobs are scheduled through static helpers that remove any trigger of the
 * same name in the DEFAULT group first, so running them again replaces a schedule instead of
 * adding one. Most steps log their failures and let startup go on. Property loading, DAO init,
 * employee sync scheduling and file upload init rethrow as ServletException.
 */
package com.rennero.raymedi.webreporter.servlet;

import com.rennero.addon_analytics.core.SamAnalytic;
import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.common.license.sync.util.SAMSyncUtil;
import com.rennero.ecommerce.license.LicenseDataFactory;
import com.rennero.ecommerce.model.EcomOutlet;
import com.rennero.ecommerce.queryGen.QueryGenFactory;
import com.rennero.ecommerce.transaction.SalesOrderFactory;
import com.rennero.ecommerce.util.StockLookUp;
import com.rennero.raymedi.common.api.SMSJobsInterface;
import com.rennero.raymedi.common.util.CommonAuthInterface;
import com.rennero.raymedi.common.util.CommonReportUtil;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SendMailAuthenticationUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.common.util.WebUtil;
import com.rennero.raymedi.commonweb.servlet.DebugServlet;
import com.rennero.raymedi.truemobile.util.common.TruemobileDaoFactory;
import com.rennero.raymedi.webreporter.util.AddOnLicenseUtil;
import com.rennero.raymedi.webreporter.util.AddonPrepaidLicense.AddonOrderSyncDetails;
import com.rennero.raymedi.webreporter.util.CommonAuthImpl;
import com.rennero.raymedi.webreporter.util.CustomerDbDetail;
import com.rennero.raymedi.webreporter.util.LazyInitJob;
import com.rennero.raymedi.webreporter.util.PostToSam;
import com.rennero.raymedi.webreporter.util.WebReporterCustomReportGenerator;
import com.rennero.raymedi.webreporter.util.WebReporterUtil;
import com.rennero.raymedi.webreporter.util.WebReporterWebFilterCodeGenerator;
import com.rennero.smart.api.file.FileUploadFactory;
import com.rennero.smart.api.util.APIDefaults;
import com.rennero.smart.api.util.APIUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;

/**
 * Servlet whose public static fields hold process-wide settings; they keep their declared defaults
 * until init or the property loaders overwrite them.
 */
public class InitWebReporterServlet extends HttpServlet {

    private final static Logger LOGGER = Logger.getLogger("InitWebReporterServlet.class");
    private static String fs = System.getProperty("file.separator");
    /**
     * Resolved once at class load from catalina.home, one level above the Tomcat home; for
     * catalina.home=/opt/tomcat this gives /opt/tomcat/../WebReporter/web/WEB-INF/WebReporter/
     * with a trailing separator.
     */
    public static String hq_home = System.getProperty("catalina.home") + fs + ".." + fs + "WebReporter" + fs + "web" + fs + "WEB-INF" + fs + "WebReporter" + fs;
    public static String web_home = System.getProperty("catalina.home") + fs + ".." + fs + "WebReporter" + fs;
    /**
     * Filled from the BaseProduct entry of the db config during init and compared
     * case-insensitively against RPOS7, RPOS6 and DE; it stays null when the entry is absent.
     */
    public static String base_product = null;
    public static boolean is_weborder = false;
    public static boolean smartReportsEnabled = false;
    /**
     * Holds mrb_id strings added by getShortReportsList; each call appends to it and nothing in
     * this class clears it.
     */
    public static List shortReports = new ArrayList();
    public static boolean is_cs_enable = false;

    /**
     * Demo date range values, filled by updateDynamicProperties only when the matching rows exist.
     */
    public static String DEMO_DATA_FROM = null;
    public static String DEMO_DATA_TO = null;
    /**
     * Keeps "/" only until init, which overwrites it with whatever the LOGOUT_REDIRECTION_PAGE
     * project property lookup returns.
     */
    public static String LOGOUT_REDIRECTION_PAGE = "/";
    /**
     * Stays at 10 unless a NO_OF_MENU_PERLINE row is read as an int by updateDynamicProperties.
     */
    public static int NO_OF_MENU_PERLINE = 10;
    private final static String WEB_INF = "WEB-INF";
    private final static String UPLOAD_CONFIG_FILE = "s3-config.yml";
    /**
     * Cache for getCustomerId; an empty string means the value has not been loaded yet, and it is
     * static, so one successful load serves every later call.
     */
    private static String customerId = "";

    /**
     * Keeps outlets in insertion order because it is a LinkedHashMap.
     */
    public static Map<String, EcomOutlet> slaOutlets = new LinkedHashMap<String, EcomOutlet>();

    /**
     * Picks the source of the flag by base product: RPOS7 reads the POS_SERVE sequence row, DE
     * reads the chkAccessPOSRemote option, and any other value, null included, reads the WBGTEWAY
     * sequence row. Any exception is thrown to init, which logs it and skips the gateway launch.
     */
    private boolean isGateWayEnabled() throws Exception {

        ResultSet rs = null;
        LOGGER.info("base_product :::: " + base_product);

        if ("RPOS7".equalsIgnoreCase(base_product)) {
            rs = DatabaseUtil.getResultSet("select msqm_tran_slno as slno from med_seq_mast where msqm_tran_type = 'POS_SERVE'");
        } else if ("DE".equalsIgnoreCase(base_product)) {
            rs = DatabaseUtil.getResultSet("select optvalue as slno from options where OPTNAME='chkAccessPOSRemote'");
        } else {
            rs = DatabaseUtil.getResultSet("Select msqm_tran_slno as slno from med_seq_mast where msqm_tran_type = 'WBGTEWAY'");
        }
        boolean isEnabled = false;

        // Each row overwrites the flag, so with several rows the last one decides; with no rows
        // the result stays false. A row whose slno is null throws from equalsIgnoreCase.
        while (rs.next()) {
            LOGGER.info(" med_seq_mast slno :::: " + rs.getString("slno"));

            isEnabled = rs.getString("slno").equalsIgnoreCase("1");
        }

        return isEnabled;

    }

    /**
     * Launches the gateway executable as a separate process and returns at once without waiting
     * for it.
     */
    private void invokeGFTGateWay() throws Exception {
        // The path is resolved against the JVM working directory. Started from C:\app\tomcat\bin
        // it becomes C:\app\tomcat\bin\..\..\gft_gateway, and the replace below turns that into
        // C:\app\gft_gateway.
        String appPath = new File("../../gft_gateway/").getAbsolutePath();
        appPath = appPath.replace("tomcat\\bin\\..\\..\\", "");

        LOGGER.log(Level.INFO, " APP PATH ::::::: " + appPath);
        LOGGER.log(Level.INFO, " FILE EXISTS ::: " + new File(appPath + "\\gft_gateway.exe"));

        String[] envp = null;

        // A null environment array makes the child inherit this JVM's environment, and its working
        // directory is set to the gateway folder.
        Runtime.getRuntime().exec(String.format("\"%s/gft_gateway.exe\"", appPath), envp, new File(appPath));
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        printSystemProperties();

        CommonReportUtil.isWebReporter = true;
        String webreporterCs = ConnectionUtil.getDBConfigProperty("cs.enable");
        base_product = ConnectionUtil.getDBConfigProperty("BaseProduct");
        if ("true".equalsIgnoreCase(webreporterCs)) {
            is_cs_enable = true;
        }
        try {
            // prop_set is set by getProperties, so the property tables are loaded at most once per
            // JVM even if something else already ran the loader.
            if (!ConnectionUtil.prop_set) {
                getProperties();
            }
        } catch (Exception ex) {
            throw new ServletException(ex);
        }

        // Post the installation status to SAM
        try {
            // The inner finally closes the connection whether or not the post succeeds; the outer
            // catch covers a failure to get the connection at all.
            Connection connection = ConnectionUtil.getConnection();
            try {
                LOGGER.info(" ######### Posting installation status to SAM ######## ");
                new PostToSam().postWRInstlnStatusToSAM(connection);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while updating to SAM", e);
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while updating to SAM", e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating to SAM", e);
        }

        try {
            LOGGER.info(" $$$$$$$$$$$$$$$ Invoking GFT GATEWAY ######## ");
            LOGGER.info(" OS DETAILS ::: " + System.getProperty("os.name"));
            // Because of short-circuit evaluation, the database is queried for the gateway flag
            // only on Windows.
            if (System.getProperty("os.name").toLowerCase().contains("windows") && isGateWayEnabled()) {
                invokeGFTGateWay();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while invoking GFT Gateway", e);
        }
        
        try{
            WebReporterUtil.enableHSNMenuMapping();
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, " Exception thrown while enabling HSN mapping menu");
        }

        // Same path as web_home, built the same way from catalina.home.
        SetupConfig.app_home = System.getProperty("catalina.home") + fs + ".." + fs + "WebReporter" + fs;
        LOGGER.log(Level.INFO, " Application Path ::  " + SetupConfig.app_home);

        

        String weborder = ConnectionUtil.getDBConfigProperty("Is_weborder");
        // Smart reports are turned on only by the exact text true, ignoring case; any other value
        // leaves both flags at their current values.
        if ("true".equalsIgnoreCase(ConnectionUtil.getDBConfigProperty("srfw"))) {
            smartReportsEnabled = true;
            SetupConfig.callSmartReport = true;
        }
        // Only the value "1" selects weborder mode. Anything else, null included, resets it to
        // false and picks the reporter title.
        if (weborder != null && "1".equalsIgnoreCase(weborder)) {
            is_weborder = true;
            SetupConfig.res_main_title = "RayMedi WebOrder";
        } else {
            is_weborder = false;
            SetupConfig.res_main_title = "RayMedi WebReporter";
        }
        // A missing BaseProduct is only logged. Startup continues, PRODUCT_NAME becomes "WR-null",
        // and every later product check falls into its non-DE, non-RPOS7 branch.
        if (base_product == null) {
            Exception ex = new Exception("Could not able to get the property 'BaseProduct' from db_config.ini file");
            LOGGER.log(Level.INFO, "Exception while processing my", ex);
        }
        SetupConfig.PRODUCT_NAME = "WR-" + base_product;

        try {
            // Only DE uses the "de" DAO set; every other product, null included, gets "rpos". A
            // failure here stops the servlet from starting.
            if ("DE".equalsIgnoreCase(base_product)) {
                TruemobileDaoFactory.initDao("de");
            } else {
                TruemobileDaoFactory.initDao("rpos");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while loading EarnSmartDao", e);
            throw new ServletException(e);
        }

        try {
            LOGGER.info(" ###################  Scheduling the differntial user sync to SAM ###########");
            // In Quartz cron syntax this fires at second 0 and minute 0 of every eighth hour
            // starting at midnight, so at 00:00, 08:00 and 16:00 each day.
            SAMSyncUtil.scheduleDifferentialEmployeeSync("0 0 0/8 ? * *");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while initializing cron job for incremental employee sync", e);
            throw new ServletException(e);
        }

        WebReporterWebFilterCodeGenerator wcgen = new WebReporterWebFilterCodeGenerator();
        wcgen.initialize();

        WebReporterCustomReportGenerator wCRI = new WebReporterCustomReportGenerator();
        wCRI.initialize();

        if ("DE".equalsIgnoreCase(base_product)) {
            try {
                // Only DE installs read a default company; a missing or blank value falls back to
                // company code C1.
                String defaultCmpCode = DatabaseUtil.getString("select PROP_VALUE from PROJECT_PROPERTIES where PROP_NAME = 'DEFAULT_COMPANY_CODE'");
                if (defaultCmpCode == null || "".equals(defaultCmpCode.trim())) {
                    defaultCmpCode = "C1";
                }
                WebUtil.setDefaultCompanyNameFromCompanyCode(defaultCmpCode);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception while processing my", ex);
            }
        }

        //Default number of rows....
        try {
            // A missing or blank NO_ROWS gives 25 rows. A non-numeric value makes parseInt throw,
            // which is logged and leaves the SetupConfig setting unchanged.
            String noOfRows = DatabaseUtil.getString("select PROP_VALUE from PROJECT_PROPERTIES where PROP_NAME = 'NO_ROWS'");
            if (noOfRows == null || "".equals(noOfRows.trim())) {
                noOfRows = "25";
            }
            SetupConfig.default_report_numRows = Integer.parseInt(noOfRows);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while processing my", ex);
        }

        CommonAuthInterface authImpl = new CommonAuthImpl();
        WebUtil.setAuthInterface(authImpl);

        //initializing email scheduled process.,.
        String jobClass = "com.rennero.raymedi.commonweb.util.ScheduledEMailProcess";
        // The job is created by reflection from its class name. If the class can't be loaded,
        // createObject returns null, startJob then throws and init ends.
        SMSJobsInterface si = (SMSJobsInterface) createObject(jobClass);
        si.startJob();

        String smartJobClass = "com.rennero.common.rfw.util.ScheduledSmartEMailProcess";
        SMSJobsInterface schedular = (SMSJobsInterface) createObject(smartJobClass);
        schedular.startJob();
        LOGGER.log(Level.INFO, "Email schedule process for Smartreport created ");

        //LOGOUT_REDIRECTION_PAGE
        try {
            // The value from the lookup replaces the default "/" whatever it is. If this line
            // throws, loadCommonMapList on the next line is skipped.
            LOGOUT_REDIRECTION_PAGE = DatabaseUtil.getProjectProperty("LOGOUT_REDIRECTION_PAGE");
            CommonUtil.loadCommonMapList();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while processing my", ex);
        }

        //init the API - SMART API
        try {
             LOGGER.log(Level.INFO, "Initializing Smart API Smart API 2");

             // Two APIDefaults classes from different packages share one try block, so if the
             // first throws, the second is never initialized.
             APIDefaults.initAPI();
             
             LOGGER.log(Level.INFO, "Initializing SmartMFW API Smart API 1");
             com.rennero.smartmfw.api.util.APIDefaults.initAPI();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in initializing SmartMFW API", e);
        }
        try {
            AddOnLicenseUtil.initLicense();
            LOGGER.log(Level.INFO, "************** Addon license initialization ");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while initializing addon license ", e);
        }
        DebugServlet.addLinks("Login Audit", "reports/index.html?reportId=50001");
        DebugServlet.addLinks("Service Audit", "reports/index.html?reportId=50002");

        try {
            // getShortReportsList catches its own exceptions, so this catch mainly covers the
            // compatibility check.
            getShortReportsList();
            WebReporterUtil.checkPOSCompatibility();
            LOGGER.log(Level.INFO, "************** POS Compatibility Information : " +WebReporterUtil.compatibility);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while checking POS compatibility ", e);
        }

        // These factories are given implementation class names as strings, so renaming those
        // classes breaks them only at run time.
        QueryGenFactory.initDBTypeObject();
        LicenseDataFactory.initLicenseInfo("com.rennero.raymedi.webreporter.util.LicenseInfoUtil");
        SalesOrderFactory.initService("com.rennero.raymedi.webreporter.handler.SaveSalesOrder");

        //initialize AWS S3 properties
        String configDirectory = SetupConfig.webDir + WEB_INF + File.separator;
        String uploadConfig = configDirectory +UPLOAD_CONFIG_FILE;
        try {
            FileUploadFactory.initialize(uploadConfig);
            // getCustomerId turns any lookup failure into an InterruptedException, which lands
            // here and stops startup as a ServletException.
            FileUploadFactory.setCustomerId(getCustomerId());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while initializing FileUploadFactory", e);
            throw new ServletException(e);
        }

        try {
            StockLookUp.initService();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while initializing Stock look up Object", e);
        }
        try{
            postToSam();
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "[analytics] Exception while posting analytics to sam "+e.getMessage());
        }
        try{
            // The expression sets second, minute and hour from ten minutes after startup and
            // leaves the date fields open, so the job runs daily at that time of day. Started at
            // 23:55:30, it becomes "30 5 0 ? * *", which runs at 00:05:30.
            LocalDateTime now = LocalDateTime.now().plusMinutes(10);
            int hour = now.getHour();
            int minute = now.getMinute();
            int second = now.getSecond();
            String cronExp = second+" "+minute+" "+hour+" ? * *";
            LOGGER.info("Cron exp for cust db detail post :: " + cronExp);
            scheduleCustDBDetailSync(cronExp);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "[Customer db details] Exception while posting db details to sam "+e.getMessage());
        }
        try{
            LOGGER.info("Inside Query update");
            DebugServlet.addLinks("Query Update Analyzer", "reports/index.html?reportId=110003&productId=5");
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error on adding Query Update anlayser link in init servlet"+e.getMessage());
        }

        try{
            LOGGER.info(" ###################  Scheduling the Weborder count to SAM ###########" +is_weborder);
            // Weborder mode only. The blank cron property makes scheduleCronJob use its fixed
            // two-minute expression.
            if(is_weborder){
                unscheduleCronJob(ADDON_ORDERDETAILSYNC_TRIGGERNAME);
                scheduleCronJob(ADDON_ORDERDETAILSYNC_TRIGGERNAME,ADDON_ORDERDETAILSYNC_JOBNAME, "", AddonOrderSyncDetails.class);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while initializing cron job for incremental employee sync", e);
            throw new ServletException(e);
        }
    }

    public static final String SAM_POST_SET_JOB = "sam_post_set_job";
    public static final String SAM_POST_SET_TRIGGER = "sam_post_set_trigger";
    /**
     * Posts analytics once right away, then replaces the repeating trigger with one whose
     * expression comes from the SAM_POST_CRON project property. When that property is blank, only
     * the immediate post happens.
     */
    private static void postToSam(){
        SamAnalytic.doUpdate("WebReporter");
        unscheduleCronJob(SAM_POST_SET_TRIGGER);
        scheduleCronJob(SAM_POST_SET_TRIGGER,SAM_POST_SET_JOB,"SAM_POST_CRON", SamAnalyticsServlet.class);
    }
    
    public static final String CUST_DBDETAILSYNC_JOBNAME = "CUST_DBDETAILSYNC_JOB";
    public static final String CUST_DBDETAILSYNC_TRIGGERNAME = "CUST_DBDETAILSYNC_TRIGGER";

    // Scheduler group used for all jobs and triggers of this servlet
    private static final String DEFAULT = "DEFAULT";

    /**
     * Synchronized on the class, so two callers can't interleave the exists check, the removal and
     * the new schedule. The job always runs CustomerDbDetail under a fixed job name. Errors, such
     * as a bad cron expression, are logged and leave no trigger in place, because the old one was
     * already removed.
     */
    public synchronized static void scheduleCustDBDetailSync(String cronExpression) {
        try {
            if(CommonSchedulerUtil.isTriggerExists(CUST_DBDETAILSYNC_TRIGGERNAME, DEFAULT)) {
                CommonSchedulerUtil.unScheduleTrigger(CUST_DBDETAILSYNC_TRIGGERNAME, DEFAULT);   
            }
            JobDetail jobDetail = CommonSchedulerUtil.createJobDetail(CUST_DBDETAILSYNC_JOBNAME, DEFAULT, CustomerDbDetail.class);
            CronTrigger trigger = CommonSchedulerUtil.createCronTrigger(CUST_DBDETAILSYNC_TRIGGERNAME, DEFAULT, cronExpression);

            CommonSchedulerUtil.scheduleJob(jobDetail, trigger);
            LOGGER.log(Level.INFO, "Scheduled Customer Db details Sync to SAM with Cron Expression: " + cronExpression);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while scheduling Customer Db details Sync: ", e);
        }
    }

    /**
     * Removes a trigger only if it exists, so an unknown name is not an error; the log entry is
     * written either way. Exceptions are logged and not rethrown.
     */
    public static void unscheduleCronJob(String triggerName) {
        try{
            if (CommonSchedulerUtil.isTriggerExists(triggerName, DEFAULT)) {
                CommonSchedulerUtil.unScheduleTrigger(triggerName, DEFAULT);
            }
            LOGGER.log(Level.SEVERE, triggerName+" unscheduled successfully");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unexpected Exception while unscheduling trigger " +triggerName+ " :: " , ex);
        }
    }

    public static final String ADDON_ORDERDETAILSYNC_JOBNAME = "ADDON_ORDERDETAILSYNC_JOB";
    public static final String ADDON_ORDERDETAILSYNC_TRIGGERNAME = "ADDON_ORDERDETAILSYNC_TRIGGER";

    public static void scheduleCronJob(String triggerName, String jobName, String cronProperty, Class classInstance) {
        try {
            if(CommonSchedulerUtil.isTriggerExists(triggerName, DEFAULT)) {
                CommonSchedulerUtil.unScheduleTrigger(triggerName, DEFAULT);
            }
            String cronExpression = "";
            if(is_weborder && StringUtils.isBlank(cronProperty)) {
                cronExpression = "0 */2 * ? * *";
                LOGGER.info("Cron exp for sche db detail post :: " + cronExpression);
            }else{
                cronExpression = DatabaseUtil.getProjectProperty(cronProperty);
                LOGGER.log(Level.INFO, "CRON PROPERTY :: "+cronExpression);
            }
            LOGGER.log(Level.INFO, "CRON Expression :: "+cronExpression);

            if (StringUtils.isNotBlank(cronExpression)) {
                JobDetail job = CommonSchedulerUtil.createJobDetail(jobName, DEFAULT, classInstance);
                CronTrigger trigger = CommonSchedulerUtil.createCronTrigger(triggerName, DEFAULT, cronExpression);
                CommonSchedulerUtil.scheduleJob(job, trigger);
                LOGGER.log(Level.INFO, jobName+" scheduled successfully");
            } else {
                LOGGER.log(Level.SEVERE, "Cron expression not defined");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unexpected Exception while scheduling " +jobName, ex);
        }
    }

    /**
     * Dynamic properties load before the peer group values. prop_set becomes true only when
     * neither call throws, which keeps init from loading them again.
     */
    public static void getProperties() throws Exception {
        try {
            updateDynamicProperties();
            updatePeergroupProperties();
            ConnectionUtil.prop_set = true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while processing my", e);
            throw (e);
        }
    }

    /**
     * Reads all the named project properties in one query and dispatches on the name, ignoring
     * case. If a name appears in more than one row, the row read last wins. Any exception, such as
     * a non-numeric value going to getInt or parseDouble, stops the loop. The port default, the
     * SMTP setup and the outlet id steps below are then skipped, and the exception is only logged.
     */
    public static void updateDynamicProperties() {

        ResultSet rso = null;
        int wr_peer_group_port = 0;
        try {
            rso = DatabaseUtil.getResultSet("select PROP_NAME,PROP_VALUE FROM project_properties where PROP_NAME in  ('SMTP_HOST_NAME','SMTP_AUTH_USER','SMTP_AUTH_PWD','ATTACHMENT_FILE_SIZE_IN_MB', 'DEMO_DATA_FROM', 'DEMO_DATA_TO', 'NO_OF_MENU_PERLINE','PEER_GROUP_SITE','PEER_GROUP_PORT','PROXY_HOST','PROXY_PORT','PEER_REG_CONTEXT','ACCOUNT_TYPE_VALUE','WR_PEER_GROUP_PORT')");
            String smtpHostname = "";
            String smtpUsername = "";
            String smtpPassword = "";
            while (rso.next()) {
                String propertyName = rso.getString("PROP_NAME");
                if ("SMTP_HOST_NAME".equalsIgnoreCase(propertyName)) {
                    smtpHostname = CommonReportUtil.getNullCheckedValue(rso.getString("PROP_VALUE"));

                } else if ("SMTP_AUTH_USER".equalsIgnoreCase(propertyName)) {
                    smtpUsername = CommonReportUtil.getNullCheckedValue(rso.getString("PROP_VALUE"));

                } else if ("SMTP_AUTH_PWD".equalsIgnoreCase(propertyName)) {
                    smtpPassword = CommonReportUtil.getNullCheckedValue(rso.getString("PROP_VALUE"));

                } else if ("ATTACHMENT_FILE_SIZE_IN_MB".equalsIgnoreCase(propertyName)) {
                    String fileSize = CommonReportUtil.getNullCheckedValue(rso.getString("PROP_VALUE"));
                    if (fileSize != null) {
                        // The size is parsed as a double, so values like 2.5 are accepted, while
                        // non-numeric text throws and ends the whole load.
                        SendMailAuthenticationUtil.ATTACHMENT_FILE_SIZE = Double.parseDouble(fileSize);
                    }
                } //demo....
                else if ("DEMO_DATA_FROM".equalsIgnoreCase(propertyName)) {
                    DEMO_DATA_FROM = CommonReportUtil.getNullCheckedValue(rso.getString("PROP_VALUE"));

                } else if ("DEMO_DATA_TO".equalsIgnoreCase(propertyName)) {
                    DEMO_DATA_TO = CommonReportUtil.getNullCheckedValue(rso.getString("PROP_VALUE"));
                }
                else if ("NO_OF_MENU_PERLINE".equalsIgnoreCase(propertyName)) {
                    NO_OF_MENU_PERLINE = rso.getInt("PROP_VALUE");

                }
                else if ("ACCOUNT_TYPE_VALUE".equalsIgnoreCase(propertyName)) {
                    CommonReportUtil.REPORT_ACC_TYPE_VALUE = rso.getInt("PROP_VALUE");
                }
                else if ("PEER_GROUP_SITE".equalsIgnoreCase(propertyName)) {
                    CmnlUtil.PEER_GROUP_SITE = rso.getString("PROP_VALUE");
                    LOGGER.log(Level.INFO, "URL ::: " + CmnlUtil.PEER_GROUP_SITE);
                } else if ("PEER_GROUP_PORT".equalsIgnoreCase(propertyName)) {
                    CmnlUtil.PEER_GROUP_PORT = rso.getInt("PROP_VALUE");
                } else if ("WR_PEER_GROUP_PORT".equalsIgnoreCase(propertyName)) {
                    wr_peer_group_port = rso.getInt("PROP_VALUE");
                } else if ("PEER_REG_CONTEXT".equalsIgnoreCase(propertyName)) {
                    CmnlUtil.PEER_REG_CONTEXT = rso.getString("PROP_VALUE");
                } else if ("PROXY_HOST".equalsIgnoreCase(propertyName)) {
                    CmnlUtil.PROXY_HOST = rso.getString("PROP_VALUE");
                }
            }
            // An absent or zero WR_PEER_GROUP_PORT gives a fixed per-product default that
            // overrides any PEER_GROUP_PORT row; for DE the result is 8282 even when
            // PEER_GROUP_PORT was set. Products other than DE, RPOS6 and RPOS7 keep whatever the
            // PEER_GROUP_PORT row set.
            if (wr_peer_group_port == 0) {
                if ("DE".equalsIgnoreCase(base_product)) {
                    CmnlUtil.PEER_GROUP_PORT = 8282;
                } else if ("RPOS6".equalsIgnoreCase(base_product)) {
                    CmnlUtil.PEER_GROUP_PORT = 8382;
                } else if ("RPOS7".equalsIgnoreCase(base_product)) {
                    CmnlUtil.PEER_GROUP_PORT = 8482;
                }
            } else {
                CmnlUtil.PEER_GROUP_PORT = wr_peer_group_port;
            }
            // smtpHostname starts as an empty string, so this branch runs unless the null-checked
            // value came back null; an empty host name still goes into the config.
            if (smtpHostname != null) {
                smtpUsername = (smtpUsername == null) ? "" : smtpUsername;
                smtpPassword = (smtpPassword == null) ? "" : smtpPassword;

                // authRequired only controls the log line; the config below marks authentication
                // as required in every case.
                boolean authRequired = !"".equals(smtpUsername);

                if (authRequired) {
                    LOGGER.log(Level.INFO, "SMTP Authentication Required in Mail Sending..");
                }

                // This is a reference to the shared default config object, so the assignments
                // below change that object in place for every user of it.
                SendMailConfig smtpConfig = SetupConfig.defaultSendMailConfig;
                smtpConfig.SMTP_HOST_NAME = smtpHostname;
                smtpConfig.SMTP_AUTH_USER = smtpUsername;
                smtpConfig.SMTP_AUTH_PWD = smtpPassword;
                  
                // Port, TLS and authentication are fixed values here and can't be changed through
                // project properties.
                smtpConfig.SMTP_PORT = 465;
                smtpConfig.SMTP_TLS_ENABLED=true;
                smtpConfig.SMTP_AUTH_REQUIRED=true;
            } else {
                LOGGER.log(Level.SEVERE, "Required SMTP Server Name is null!!!");
            }

            // The rows are sorted by outlet id in descending order, so the largest id comes first.
            // A non-numeric value makes parseInt throw, which is logged.
            String defaultId = DatabaseUtil.getString("SELECT RETAIL_OUTLET_ID FROM MED_REPORT_BASE ORDER BY RETAIL_OUTLET_ID DESC");

            if (CommonReportUtil.getNullCheckedValue(defaultId) != null) {
                CommonReportUtil.DEFAULT_WR_RETAIL_OUTLET_ID = Integer.parseInt(defaultId);
            }

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while processing my", ex);
        } finally {
            if (rso != null) {
                DatabaseUtil.closeResultSet(rso);
            }
        }
    }

    /**
     * The DE product reads the peer licence and phone from the PROJECT_PROPERTIES table qualified
     * by the prefix as written; other products use the unqualified table. LazyInitJob is in its
     * own try block, so it is still scheduled when the lookups fail.
     */
    public static void updatePeergroupProperties() {
        try {
            String phoneNumber = "";
            String licenceNumber = "";
            String prefix = "";
            if ("DE".equalsIgnoreCase(base_product)) {
                prefix = "Raymedi..";
            }
            licenceNumber = DatabaseUtil.getString("Select PROP_VALUE from " + prefix + "PROJECT_PROPERTIES where PROP_NAME = 'PEER_LIC_NUMBER'");
            phoneNumber = DatabaseUtil.getString("Select PROP_VALUE from " + prefix + "PROJECT_PROPERTIES where PROP_NAME = 'PEER_PHONE_NUMBER'");
            LOGGER.log(Level.INFO, "update peergroup [LicenceNumber]=={0}", licenceNumber);
            LOGGER.log(Level.INFO, "update peergroup [PhoneNumber]=={0}", phoneNumber);
            CmnlUtil.PEER_PHONE_NO = phoneNumber;
            CmnlUtil.PEER_LIC_NO = licenceNumber;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "************* Exception while processing updating peer group properties ", ex);
        }
        try {
            LazyInitJob.doScheduleJob();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while processing LazyInitJob", e);
        }
    }

    /**
     * Processes requests for both HTTP 
     * <code>GET</code> and 
     * <code>POST</code> methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Sends an empty text/html response to every GET and POST.
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.close();
    }

    /**
     * Properties.toString writes every system property into one log entry.
     */
    private static void printSystemProperties() {
        Properties prop = System.getProperties();
        LOGGER.log(Level.INFO, " Printing System Properties....");
        LOGGER.log(Level.INFO, "==============================");
        LOGGER.log(Level.INFO, "" + prop);
        LOGGER.log(Level.INFO, "==============================");
    }

    /**
     * Handles the HTTP 
     * <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP 
     * <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    public String getServletInfo() {
        return "Short description";
    }

    /**
     * Loads the class by name and creates it through its no-argument constructor. Any failure,
     * such as an unknown class or a constructor that can't be reached, is logged and gives null,
     * so callers get null instead of an exception.
     */
    public static Object createObject(String clsName) {
        Object obj = null;
        try {
            LOGGER.log(Level.INFO, "clsName  ==== " + clsName);
            Class iface = Class.forName(clsName);
            obj = iface.newInstance();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while processing my", e);
        }
        return obj;
    }

    /**
     * Adds the id of each report flagged with mrb_isshortrpt=1 to shortReports. Query errors are
     * logged and not rethrown, and the result set is closed in every case.
     */
    public static void getShortReportsList() throws Exception {
        ResultSet rs = null;
        try {
            rs = DatabaseUtil.getResultSet("Select mrb_id from MED_REPORT_BASE where mrb_isshortrpt=1");
            while (rs.next()) {
                shortReports.add(rs.getString("mrb_id"));
            }

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while processing my", ex);
        } finally {
            if (rs != null) {
                DatabaseUtil.closeResultSet(rs);
            }
        }
    }

    /**
     * Loads MSM_CUSTOMERID from med_shop_mast on first use and caches it in the static field. A
     * missing column value or a query error is logged and rethrown as a bare InterruptedException,
     * so the original cause appears only in the log.
     */
    public String getCustomerId() throws InterruptedException {
        try {
            if (customerId.isEmpty()) {
                customerId = APIUtils.getResultSetDataMap(DatabaseUtil.getResultSet("select MSM_CUSTOMERID from med_shop_mast",
                    2)).get("MSM_CUSTOMERID").toString();
            }
        } catch (Exception se) {
            LOGGER.log(Level.SEVERE, "Exception while getting customer Id", se);
            throw new InterruptedException();
        }
        return customerId;
    }
}
