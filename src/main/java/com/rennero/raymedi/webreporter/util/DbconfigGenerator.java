/*
 * Generates Tomcat configuration from the db_config.ini in a working directory by handing template
 * paths, output paths and placeholder/value vectors to DatabaseConfigGen. dbconfigProcess loads
 * the ini first, then builds server.xml from the database settings unless local is set. After that
 * it deletes the old WebReporter.xml and WebOrder.xml contexts and regenerates the WebReporter
 * context and the ROOT index.html with the webapp name. Last, it processes quartz.properties and
 * generates the batch file. main reads the arguments, sets local, and reruns the process when a
 * FileNotFoundException occurs.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.DatabaseConfigGen;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DbconfigGenerator {
	private static final Logger logger = Logger.getLogger("DbconfigGenerator.class");
	/**
	 * Set only by main, when an argument after the first is "local"; when true, the server.xml
	 * step is skipped.
	 */
	private boolean local = false;

	public void dbconfigProcess(String workingDir) throws Exception {
		String dftDatabaseName = "raymedi", key = "##app.webappname##", webappname = "WebReporter";
		DatabaseConfigGen dbConfigGen = new DatabaseConfigGen();
		dbConfigGen.loadConfigFile(workingDir + File.separator + "db_config.ini");

		// ds_enabled picks which ini keys hold the credentials: secured_password and
		// secured_user_name when "true", otherwise Password and User_Name.
		boolean ds_enabled = "true".equalsIgnoreCase(dbConfigGen.getProperty("ds_enabled"));
		// An empty array passed as the last argument to each dbConfigConversion call.
		String addDiffStrs[] = new String[] {};

		// The server.xml template is looked for under ../package first and falls back to
		// ../../tomcat, but only in the non-local branch that uses it.
		File templateFile1 = new File(workingDir + File.separator + "../package/tomcat/conf/server.xml.template");
		if(!local) {
			if (!templateFile1.exists()) {
				templateFile1 = new File(workingDir + File.separator + "../../tomcat/conf/server.xml.template");
			}
			String password = dbConfigGen.getProperty(ds_enabled ? "secured_password" : "Password");
			// A missing, empty or "Fiduciary" password becomes an empty string.
			if (("Fiduciary".equals(password))||(password==null) || "".equals(password)) {
				password = "";
			}
			
			String username = dbConfigGen.getProperty(ds_enabled ? "secured_user_name" : "User_Name");
			// Only an empty user name defaults to sa; a null one is passed on unchanged.
			if ("".equals(username)) {
				username = "sa";
			}
			String baseProduct = dbConfigGen.getProperty("BaseProduct");
			String portNo = dbConfigGen.getProperty("PortNo");
			String instanceName = dbConfigGen.getProperty("InstanceName");
			String isWeborder = dbConfigGen.getProperty("Is_weborder");
			String weborder = "false";
			if ("1".equals(isWeborder)) {
				weborder = "true";
			}
			String dbName = dbConfigGen.getProperty("Database_Name");
			// For base product DE, the database name is forced to raymedi whatever the ini says.
			if ("DE".equalsIgnoreCase(baseProduct) && !dftDatabaseName.equalsIgnoreCase(dbName)) {
				dbName = dftDatabaseName;
			}
			// Example: BaseProduct DE, InstanceName SQL1, Is_weborder 1 and PortNo 1433 give
			// "DE,raymedi,SQL1,true,1433"; a missing property shows as null in the string.
			String databaseConfigValue = baseProduct + "," + dbName + "," + instanceName + "," + weborder + "," + portNo;

			Vector<String> addDiffStrs1 = new Vector<String>();
			dbConfigGen.addVecProperty(addDiffStrs1, "##databaseConfigValue##", databaseConfigValue);
			dbConfigGen.addVecProperty(addDiffStrs1, "##databasePasswordValue##", password);
			dbConfigGen.addVecProperty(addDiffStrs1, "##databaseUsernameValue##", username);
			dbConfigGen.dbConfigConversion(templateFile1.getPath(), workingDir + File.separator + "../../tomcat/conf/server.xml", addDiffStrs1,
					addDiffStrs);
		}
		
		// Both templates switch to the ../../tomcat locations together, decided only by whether
		// WebReporter.xml.template exists under ../package.
		File templateFile2 = new File(workingDir + File.separator + "../package/tomcat/webapps/ROOT/index.html.template");
		File templateFile3 = new File(workingDir + File.separator + "../package/tomcat/conf/Catalina/localhost/WebReporter.xml.template");
		if (!templateFile3.exists()) {
			templateFile3 = new File(workingDir + File.separator + "../../tomcat/conf/Catalina/localhost/WebReporter.xml.template");
			templateFile2 = new File(workingDir + File.separator + "../../tomcat/webapps/ROOT/index.html.template");
		}

		File targetFile3 = new File(workingDir + File.separator + "../../tomcat/conf/Catalina/localhost/WebReporter.xml");
		// Existing context files are deleted first, so WebOrder.xml is left absent and
		// WebReporter.xml is rebuilt below.
		if (targetFile3.exists()) {
			targetFile3.delete();
			
		}
		
		File targetFile4 = new File(workingDir + File.separator + "../../tomcat/conf/Catalina/localhost/WebOrder.xml");
		if (targetFile4.exists()) {
			targetFile4.delete();
			
		}
		// Each conversion gets its own vector, pairing ##app.webappname## with WebReporter, so the
		// context file is written as WebReporter.xml.
		Vector<String> addDiffStrs11 = new Vector<String>();
		dbConfigGen.addVecProperty(addDiffStrs11, key, webappname);
		dbConfigGen.dbConfigConversion(templateFile3.getPath(),
				workingDir + File.separator + "../../tomcat/conf/Catalina/localhost/" + webappname + ".xml", addDiffStrs11, addDiffStrs);
		Vector<String> addDiffStrs22 = new Vector<String>();
		dbConfigGen.addVecProperty(addDiffStrs22, key, webappname);
		dbConfigGen.dbConfigConversion(templateFile2.getPath(), workingDir + File.separator + "../../tomcat/webapps/ROOT/index.html",
				addDiffStrs22, addDiffStrs);
		dbConfigGen.dbConfigQuartzProperties(workingDir + File.separator + "quartz.properties", workingDir + File.separator
				+ "../../WebReporter/web/WEB-INF/classes/quartz.properties");
		dbConfigGen.generateDBConfigBatchFile(workingDir);
	}

	public static void main(String args[]) {

		String briefUsage = "java DbConfigGenerator [<basedir>] [local]";
		int retryAttempt = 1;
		String workingDir;
		// With no arguments, the current directory is the working directory.
		if (args.length == 0)
			workingDir = ".";
		else
			workingDir = args[0];
		
		DbconfigGenerator dbc = new DbconfigGenerator();
		// Arguments after the first are only checked for "local"; anything else just logs the
		// usage string.
		for (int index = 1; index < args.length; index++) {
			if("local".equals(args[index])) {
				dbc.local = true;	
			} else {
				logger.log(Level.INFO,"java DbConfigGenerator [<basedir>] [local] is===:"+briefUsage);
			}
		}

		// retryAttempt is both the loop bound and the failure count: each FileNotFoundException
		// raises it so the loop runs again after a 10 second sleep. Trace: the third failure
		// raises it to 4, which exits with 1, so there are at most three attempts.
		for (int i = 0; i < retryAttempt; i++) {		
		logger.log(Level.INFO,"Retry Attempt:::"+retryAttempt);
		try {	
			dbc.dbconfigProcess(workingDir);
		} catch (FileNotFoundException e) {
			retryAttempt++;
			logger.log(Level.INFO,"File not Found Exception .So ReTrying it",e);
			logger.log(Level.INFO,"Retry Attempt:::"+retryAttempt);
			if (retryAttempt > 3) {
				// Trying 3 time if it fails then exiting it.
				System.exit(1);
			}
			try {
				// Wait 10 seconds before retrying
				logger.log(Level.INFO,"Thread sleep for 10 secs....");
				Thread.sleep(10000);
			} catch (Exception e1) {
				logger.log(Level.INFO,"Exception in thread sleep ",e1);
				System.exit(1);
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while processing my",e);
			System.exit(1);
		}}
		// Reached only after a successful run.
		System.exit(0);
	}

}
