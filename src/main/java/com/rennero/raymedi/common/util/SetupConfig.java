package com.rennero.raymedi.common.util;

import java.io.File;

/**
 * The program's settings. The folders come from the system properties of the same name; the
 * defaults fit a run from the project root (mvn jetty:run, mvn exec:java).
 */
public class SetupConfig {

	/** the folder of db_config.ini */
	public static String devHelpDir = System.getProperty("devHelpDir", "src/main/webapp/WEB-INF");
	/** the web application's folder, with a trailing separator */
	public static String webDir = System.getProperty("webDir", "src/main/webapp/");
	/**
	 * The folder the program runs in, as an absolute path. It is the current working folder unless
	 * appDir is set.
	 */
	public static String appDir = System.getProperty("appDir", new File("").getAbsolutePath());
	/**
	 * Defaults to the sqlscript folder inside appDir. It uses appDir as read at class load, so a
	 * later change to appDir does not move it.
	 */
	public static String sqlScriptDir = System.getProperty("sqlScriptDir", appDir + File.separator + "sqlscript");
	public static String app_home = null;
	public static String PRODUCT_NAME = null;
	public static String res_main_title = null;
	public static String deviceUUID = "";

	public static boolean connection_standalone = false;
	public static boolean IS_MULTI_TENANT_ENABLED = false;
	public static boolean isUTCEnabled = false;
	public static boolean callSmartReport = false;

	public static int default_report_numRows = 25;

	public static SendMailConfig defaultSendMailConfig = new SendMailConfig("127.0.0.1", "", "", 25, false, false);
}
