/*
 * Runs the ordered SQL statements of one patch XML file against the database, or writes them to a
 * trial XML file instead. parseXml must run first: it loads the statements through QueryManager
 * into a map sorted by order number and sets per-file flags from the file path. executeSQL then
 * walks that map in ascending order. It may skip statements whose MD5 matches the one stored in
 * dbpatch_check_info, fills placeholders and WebMacro templates, runs each statement on a
 * connection it opens itself, and commits once at the end. A failing statement is logged,
 * classified by error code and counted, the loop carries on, and the count is returned; the check
 * queries, user names and run timestamp are static and shared by all instances.
 */
package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webmacro.Context;
import org.webmacro.WM;

public class PatchSQL implements DefaultValueUpdateInterface {

	private static Logger logger = Logger.getLogger("PatchSQL.class");

	/**
	 * Maps a Double order number to a Hashtable record holding QUERY and optionally MD5, EX_TYPE
	 * and name; TreeMap ordering is the execution order. Null until parseXml runs.
	 */
	private TreeMap queries = null;
	private boolean parsed = false;
	private boolean xmlLoaded = false;
	private String fileName = null;
	private String filePath = null;
	/**
	 * Copied from PatchDB when the class loads, so later changes to PatchDB.PatchDBCheck are not
	 * seen here.
	 */
	private static boolean patchDbCheck = PatchDB.PatchDBCheck;
	private Long version = (long) 0;
	private String vertical, verticalId, market, marketId;
    /**
     * Copied from PatchDB.ErrorCount at class load; main resets only this copy to zero.
     */
    public static int ErrorCount = PatchDB.ErrorCount;
    private static final String lineSeparator =
    System.getProperty("line.separator");

	/** Trial mode or not */

	private boolean trial = false;
	/**
	 * Opened by setTrial, written by executeSQL and closed and cleared at the end of executeSQL,
	 * so each trial file covers a single run.
	 */
	private FileWriter trialWriter = null;
	private String databaseTypeName = null;
	/**
	* database type name given on the command line
	*/
	private String databaseTypeOverride = null;

	/**
	 * Set by parseXml from the path; when true, each statement's MD5 is compared with
	 * dbpatch_check_info before it runs.
	 */
	private boolean md5Check = false;
	/**
	 * Turns a Double order key into text with up to four decimals, e.g. 3.0 becomes "3" and 12.5
	 * becomes "12.5"; that text is parsed back to a double for the check-table binds.
	 */
	private static DecimalFormat orderFormat = new DecimalFormat("##.####");

	/**
	 * These check-table statements are built by the first constructor and then shared by every
	 * instance.
	 */
	private static String updateCheckQuery = null;
	private static String markUnaffectedQuery = null;
	private static String insertCheckQuery = null;
	/**
	 * Cleared only by the system property xml.md5.check=false; then unchanged statements still
	 * run, though their check row is still marked.
	 */
	private boolean md5CheckEnabled = true;
	/**
	 * Handed to executeSQL as checkFile by updateDefaultValue, so true means
	 * XmlUtil.createCheckFile decides whether the whole file runs.
	 */
	private boolean alwaysExecute = false;
	/**
	 * Shared guard for setDefaultUser and usersName: whichever runs first loads the user names,
	 * and the other then does nothing.
	 */
	private static boolean defaultUserSet = false;
	private boolean debugQuery = false;

	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.ENGLISH);
	/**
	 * Formatted once when the class loads and substituted for $TSID$, so every file patched in one
	 * JVM run gets the same value.
	 */
	private static String timestamp = null;

	static {
		timestamp = timestampFormat.format(new Date());
	}
	/**
	* default ctor
	*/

	public PatchSQL() {
		int databaseType = ConnectionUtil.databaseType;
		// The null check makes only the first construction build the statements; queryOptimisation
		// is applied to the update and insert statements but not to markUnaffectedQuery.
		if (updateCheckQuery == null)
			try {
				updateCheckQuery = "update dbpatch_check_info set CHK_INFO=?," +
				"UPDATED_TIME=now(),IS_DB_AFFECTED='2' where  xml_filename=? and order_no=? and chk_type='1'";
				updateCheckQuery = ConnectionUtil.queryOptimisation(updateCheckQuery);

				markUnaffectedQuery = "update dbpatch_check_info set IS_DB_AFFECTED='1' where  xml_filename=? and order_no=? and chk_type='1'";

				insertCheckQuery = "insert into dbpatch_check_info (ORDER_NO,CHK_INFO,XML_FILENAME,CHK_TYPE,UPDATED_TIME,IS_DB_AFFECTED) values (?,?,?,?,now(),?)";
				insertCheckQuery = ConnectionUtil.queryOptimisation(insertCheckQuery);
			} catch (Exception ex) {
				// Wraps checked failures from queryOptimisation so the constructor need not
				// declare them.
				throw new RuntimeException(ex);
			}
	}
	public void debugPrintQuery(boolean flag) {
		debugQuery = flag;
	}
	/**
	* parse xml file
	*/

	public void parseXml(String fileName) throws Exception {
		parseXml(fileName, ConnectionUtil.getDatabaseTypeName());
	}
	/**
	* parse xml file
	*/

	public void parseXml(String fileName, String oracleVersion) throws Exception {
		databaseTypeName = oracleVersion;

		this.fileName = fileName;

		File file = new File(this.fileName);
		if (!file.exists()) {
			throw new Exception("ERROR: ..... File : " + this.fileName
					+ " not found ...");
		}
		  this.filePath = file.getAbsolutePath();
		  this.filePath = getInsertFilename(filePath);

		// Matching is by substring on the shortened path, tested in this order, so a path
		// containing "_view" takes the first branch even if it also contains "_function". For
		// _function and _schema_trg files on database type 0, per-statement MD5 checks are off and
		// the file runs with checkFile set.
		if(filePath.contains("_view") || filePath.contains("_procedure") || filePath.contains("ref_seq_cs")) {
      		 md5Check = true;
      	}else if(filePath.contains("_function") || filePath.contains("_schema_trg")) {
      		 if(ConnectionUtil.databaseType == 0) {
      			alwaysExecute = true;
      			md5Check = false;
      		 } else {
        		 md5Check = true;
      		}
      	}else if(filePath.contains("_always.xml")){
      		alwaysExecute = false;
      	}

      	// Any value other than "false" in any case, including an unset property, keeps MD5
      	// skipping on.
      	String checkDisabled = System.getProperty("xml.md5.check");
      	md5CheckEnabled =  !"false".equalsIgnoreCase(checkDisabled);

		QueryManager queryManager = new QueryManager(fileName, oracleVersion);
		queries = queryManager.getQueries();
		version = queryManager.getVersion();
		vertical = queryManager.getVertical();
		verticalId = queryManager.getVerticalId();
		market = queryManager.getMarket();
		marketId = queryManager.getMarketId();

		// executeSQL refuses to run until this flag is set.
		parsed = true;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * The digest is read as a signed two's-complement number, so the text may start with "-" and
	 * has no leading zeros; this string is what goes into CHK_INFO.
	 */
	public String chkToString(byte[] digest) {
		BigInteger md5Number = new BigInteger(digest);
		return md5Number.toString(16);
	}

	/**
	 * Reverses chkToString; toByteArray returns the shortest two's-complement form, so the array
	 * length may differ from the original digest.
	 */
	public byte[] stringToChk(String checksum) {
		BigInteger checkSumNumber = new BigInteger(checksum,16);
		return checkSumNumber.toByteArray();
	}


	/**
	* execute the sql
	*/

	public int executeSQL(Connection connection) throws Exception {
		return executeSQL(connection, false);

	}

	/**
	 * Loads the HQ user variables through ConnectionUtil only when no HQ user name is set yet, at
	 * most once per JVM.
	 */
	public static void setDefaultUser() throws Exception {
		if (!defaultUserSet) {
			if (ConnectionUtil.hqUserName == null) {
				ConnectionUtil.doInitHQUserVariables();
			}
			defaultUserSet = true;
		}
	}

	/**
	 * If checkFile is set and the xml file is not changed, nothing is executed.
	 * @return number of failed queries, or -1 if there are no queries
	 */
	public int executeSQL(Connection connection, boolean checkFile)
	throws Exception {
		// The WebMacro engine and context are created on the first wm_proc statement and reused
		// for the rest of this call.
		WM wm = null;
		Context ctx = null;
		// When checkFile is set and createCheckFile reports no change, the method returns 0 before
		// anything is parsed-checked or executed.
		if (checkFile) {
			boolean shouldProcess = XmlUtil.createCheckFile(connection,fileName);
			if (!shouldProcess) {
				logger.log(Level.INFO,"... skipping update because of no changes in XML" );
				return 0;
			}
		}


		Statement statement = null;

		int errors = 0;

		String hqOutletId = null;

		if (!parsed) {
			throw new Exception(
			"First call parseXml method before calling executeSQL()");
		}

		if (queries == null) {
			logger.log(Level.INFO,"No queries to execute. Returning...");
			return -1;
		}
		// User names must exist before the schema placeholders below are replaced.
		setDefaultUser();

		Hashtable record = null;
		Connection conn = null;
		try {

			long s1 = System.currentTimeMillis();
			// Iterating the TreeMap key set yields ascending order numbers, e.g. 1, 1.5, 2.
			TreeMap orderMap = queries;
			Set keySet = orderMap.keySet();
			Iterator keyItr = keySet.iterator();
			// In trial mode no connection is opened and conn stays null.
			if (trial) {
			} else {
				// Statements and check-table writes go through this connection, not the passed
				// one; with auto-commit off they are committed together after the loop.
				conn = ConnectionUtil.getConnection();
				conn.setAutoCommit(false);
			}
			// Holds the last logged warning text so a warning repeated on consecutive statements
			// is logged only once.
			String lastWarnMsg = "";
			while (keyItr.hasNext()) {
				long startquery = System.currentTimeMillis();
				Double orderKey = (Double) keyItr.next();
				// E.g. key 3.0 gives "3"; check rows are keyed on this formatted value.
				String orderNumber = orderFormat.format(orderKey);

				record = (Hashtable) orderMap.get(orderKey);

				String query = ( (String) record
					.get("QUERY"));


				//If md5 column values not match in checkinfo table, it should execute query. otherwise skip.
    				if (md5Check) {
				// Outcomes: stored checksum differs, so the row is updated and the statement runs;
				// it matches, so the row is marked unaffected and the statement is skipped unless
				// md5CheckEnabled is off; no row, so one is inserted and the statement runs.
				String checkQuery = "select chk_info from dbpatch_check_info where xml_filename=? and " +
    					"chk_type=1 and order_no=?";

				 ResultSet result = null;
				 PreparedStatement  preparedStatement = null;
	    			String dbMd5 = null;
	    			String fileMd5 = (String) record.get("MD5");
	    			// A checksum supplied by the XML record is used as given; otherwise one is
	    			// computed from the statement text and cached in the record.
	    			if(fileMd5 == null) {
					  //   Convert the content into a byte array
					    byte[] buf = new byte[query.length()];

				            int len = buf.length;
				            // This String.getBytes form copies the low eight bits of each char, so
				            // the digest covers the text as single bytes.
				            query.getBytes(0, len, buf, 0);

				            // Obtain a message digest object.
				            MessageDigest md = MessageDigest.getInstance("MD5");

				            // Calculate the digest for the given bytes.
					    if (len > 0) {
				            	md.update(buf, 0, len);
					    }
				            // With an empty query nothing is fed in, and this is the digest of
				            // empty input.
				            byte[] digest = md.digest();
					    fileMd5 = chkToString(digest);
					    record.put("MD5",fileMd5);
	    			}
	    			try{
	    				preparedStatement = conn.prepareStatement(checkQuery);
	    				preparedStatement.setString(1,filePath);
	    				preparedStatement.setDouble(2,Double.parseDouble(orderNumber));
					result = preparedStatement.executeQuery();
	    				if (result.next()) {
	    					dbMd5 = result.getString("chk_info");
	    					if (!fileMd5.equals(dbMd5)) {
	    						 PreparedStatement statement2 = conn.prepareStatement(updateCheckQuery);
	    						 statement2.setString(1,fileMd5);
	    						 statement2.setString(2,filePath);
	    						 statement2.setDouble(3,Double.parseDouble(orderNumber));
	    						 statement2.executeUpdate();
	    						 statement2.close();
	    					} else {
	    						 PreparedStatement statement2 = conn.prepareStatement(markUnaffectedQuery);
	    						 statement2.setString(1,filePath);
	    						 statement2.setDouble(2,Double.parseDouble(orderNumber));
	    						 statement2.executeUpdate();
	    						 statement2.close();

	    						if(md5CheckEnabled) {
	    							// Skips to the next order number, bypassing placeholder
	    							// filling and execution; the finally below still closes the
	    							// prepared statement.
	    							continue;
	    						}
	    					}

	    				} else {
		 				 PreparedStatement statement2 = conn.prepareStatement(insertCheckQuery);
	    					 statement2.setDouble(1,Double.parseDouble(orderNumber));
	    					 statement2.setString(2,fileMd5);
	    					 statement2.setString(3,filePath);
	    					 statement2.setInt(4,1);
	    					 statement2.setInt(5,1);
						 statement2.executeUpdate();
						 statement2.close();
		    			}
					DatabaseUtil.closeStatement(result);
					result = null;
	   			}catch (Exception e1){
	   				logger.log(Level.SEVERE,"Exception",e1);
	   			} finally {
					if (result != null) {
						DatabaseUtil.closeStatement(result);
					}
   					if(preparedStatement != null){
	    					try{
	    						 preparedStatement.close();
	    					}catch (Exception e) {
	    						logger.log(Level.SEVERE,"Exception",e);
	    					}
	    				}
	    			}
	    		}

	            String type = (String) record.get("EX_TYPE");
	            if (type == null) {
	            	type = "";
	            }
    				try {
    					// For wm_proc records the text is a WebMacro template rendered against a
    					// context set up for databaseTypeName and holding a PatchUtil on conn; one
    					// trailing semicolon is removed from the result.
    					if (type.indexOf("wm_proc") >= 0) {
    						if (wm == null) {
    							wm = new WM();
    							ctx = wm.getContext();
    							WmUtil.initProcedureWebMacro(ctx,databaseTypeName);
    							ctx.put("PatchUtil", new PatchUtil(conn));
    						}
    						query = WmUtil.evaluateAsString(wm, ctx, query);
    						if (query.endsWith(";")) {
    							query = query.substring(0, query.length() - 1);
    						}
    					}
    					boolean isRunProc = false;
    					if (trial) {
    						//Don't do any trail processing.
    					} else {
    						try {
    							// Outside multi-tenant mode each schema placeholder becomes the
    							// configured user name, e.g. "##HqUserName##.orders" becomes "<hq
    							// user>.orders".
    							if (!SetupConfig.IS_MULTI_TENANT_ENABLED) {
    								if (query.indexOf("##HqUserName##") >= 0) {
    									query = query.replace("##HqUserName##", ConnectionUtil.hqUserName);
    								}
    								if (query.indexOf("##csUserName##") >= 0) {
    									query = query.replace("##csUserName##", ConnectionUtil.csUserName);
    								}

    								if (query.indexOf("##AudUserName##") >= 0) {
    									query = query.replace("##AudUserName##",ConnectionUtil.AudUserName);
    								}
    							} else {
    								// drop the schema prefixes
    												Pattern schemaCleanerCompiler = Pattern.compile("##HqUserName##\\.|##csUserName##\\.|##AudUserName##\\.",Pattern.CASE_INSENSITIVE);
    												// In multi-tenant mode each placeholder and its dot
    												// are removed, matched case-insensitively, so
    												// "##hqusername##.orders" becomes "orders".
    												Matcher schemaCleanerMatcher = schemaCleanerCompiler.matcher(query);
    												query = schemaCleanerMatcher.replaceAll("");
    							}
    							// Read only for database type 5, where the statement is run with
    							// executeQuery instead of executeUpdate.
    							if (query.indexOf("#RUN_PROC#") >= 0) { // if this flag, then run as a query in postgresql
    								isRunProc = true;
    							}

    							if (query.indexOf("$hq_outlet_id$") >= 0 ||
    									query.indexOf("#hq_outlet_id#") >= 0 ) {
    								// The outlet id is looked up once per executeSQL call through
    								// the passed connection and also stored in
    								// ConnectionUtil.hqId.
    								if (hqOutletId == null) {
	    								hqOutletId = getHqOutletId(connection);
	    								ConnectionUtil.hqId = hqOutletId;
    								}
    								query = query.replace("$hq_outlet_id$", hqOutletId);
    								query = query.replace("#hq_outlet_id#", hqOutletId);
								}
    							
    							if (query.indexOf("$TSID$") >= 0) {
    								query = query.replace("$TSID$", timestamp);
    							}

    							// Becomes the HQ user name, "_" and the current financial year,
    							// e.g. user hq and year value Y give hq_Y.
    							if (query.indexOf("##HQFINYEAR##") >= 0) {
    								String hqUserName  = ConnectionUtil.hqUserName;
    								if (hqUserName != null) {
    									hqUserName = hqUserName + "_" + getFinancialYear();
    								}
    								query = query.replace("##HQFINYEAR##", hqUserName);
    							}
							} catch (Exception e) {
								logger.log(Level.SEVERE,"Exception",e);
							}
    					}
						// Applied in trial mode too, so the trial file shows the text that would
						// be executed.
						query = ConnectionUtil.getRealQuery(query);
						query = ConnectionUtil.queryOptimisation(query);
						// Each statement is written inside a query element carrying its order key,
						// wrapped in a CDATA section.
						if (trial) {
							trialWriter.write("<query order=\"" + orderKey + "\">" + lineSeparator);
							trialWriter.write("<![CDATA[ " + lineSeparator);
							trialWriter.write(query);
							trialWriter.write(lineSeparator);
							trialWriter.write("]]>  "  + lineSeparator);
							trialWriter.write("</query>");
							trialWriter.write(lineSeparator);
						} else {
							int rowCount = -1;
							statement = conn.createStatement();
							// Cleared first so only warnings from this statement are read below.
							statement.clearWarnings();
							int row = 0;
							ResultSet rs = null;
							Savepoint pg = null;
							try {
								if (debugQuery ){
									logger.log(Level.INFO,"query: " + query);
					 			}
								// Blank statements are not sent; row stays 0, so no warnings are
								// read for them.
								if (query.trim().length() > 0) {
									row++;
									if (isRunProc && ConnectionUtil.databaseType == 5) {
										rs = statement.executeQuery(query);
									} else {
										// Execute query
										if (ConnectionUtil.databaseType == 5) {
									 		// On database type 5 each update runs under a
									 		// savepoint, so a failure can be rolled back to it
									 		// without losing earlier statements of the same
									 		// transaction.
									 		pg = conn.setSavepoint();
									 	}
										rowCount = statement.executeUpdate(query);
										if (ConnectionUtil.databaseType == 5) {
											conn.releaseSavepoint(pg);
									 	}
									}
								}
							} catch (Exception e) {
								if (pg != null) {
									conn.rollback(pg);
								}
								int errorCode = -1;
								if (e instanceof SQLException) {
									SQLException cause = (SQLException)e;
									errorCode = cause.getErrorCode();
								}
								// A statement starting with lowercase "drop table" that fails with
								// code 942 is logged and treated as done; anything else is
								// rethrown to the handler below, which counts it.
								if (errorCode == 942 &&
								query.startsWith("drop table")) {
									logger.log(Level.INFO,"  " + "...skipping " + query + "   exception");
								} else {
									logger.log(Level.INFO,"Problem in query order: " + orderKey + " ::  execute query: " + query);
									throw e;
								}
							}finally{
							 	if(rs != null){
							 		try{
							 			rs.close();
							 		}catch (Exception ex) {
							 			logger.log(Level.INFO,"Exception",ex);
							 		}
							 	}
							}

							if (row != 0) {
								// Check warnings
								SQLWarning warning = statement.getWarnings();
								if (warning != null) {
									String warnmsg = DatabaseUtil.getSQLWarningMessage(warning);
									// Only a warning text that differs from the previous one is
									// logged, analyzed and cleared.
									if (!warnmsg.equals(lastWarnMsg)) {
										lastWarnMsg = warnmsg;
										statement.clearWarnings();
										logger.log(Level.INFO,warnmsg);
										logger.log(Level.INFO,"Query=" + query);
										DBUtil.analyzeSQLWarning(conn,query,warning);
										// doHandleUnknownTypeError always throws, so this
										// statement ends up counted as an error.
										if (warnmsg.indexOf("has type \"unknown\"") >= 0) {
											logger.log(Level.INFO,"try to process doHandleUnknownTypeError ");
											doHandleUnknownTypeError(query,record,conn);
										}
									} else {
										//same message skip... ignoring
									}
								}
							}
							long endquery = System.currentTimeMillis();

							long endtime = (endquery - startquery);
							logger.log(Level.INFO,"SQL: ORDER :" + orderKey + "\t"
							+ " Rows Affected Value:" + rowCount
							+"\t" + " Time taken:" + endtime + "ms\n");
						}
					} catch (Exception e) {
						// Logs with the database user, URL, file and code, records the failure
						// through PatchDB when enabled, and classifies it by code or message text;
						// the loop then moves to the next order number.
						int errorCode = -1;
						String msg = "";
						if (conn != null) {
							try {
								msg = " DB UserName: "+ conn.getMetaData().getUserName()+" url="+conn.getMetaData().getURL();
							}catch (Exception ex) {
								msg = " Could not able to get the DB Username:  Reason: "+ex.getMessage() +" ";
								logger.log(Level.INFO,"Problem  in get MetdaData information ....",ex);
							}
						}
						if (e instanceof SQLException) {
							SQLException cause = (SQLException)e;
							errorCode = cause.getErrorCode();
						}
						msg = msg + " file=" + fileName;
						msg = msg + " error code= " +errorCode;
						logger.log(Level.SEVERE,"Exception ::: "+msg,e);
						if(patchDbCheck) {
			        		PatchDB.updatePatchFullErrorLog(conn,e,filePath,orderKey + "",query,null);
			        	}
						if (type.indexOf("wm_proc")>= 0) {
							logger.log(Level.INFO,"Query=" + query);
						}
						if (errorCode != -1) {
							DBUtil.analyzeSQLException(conn,e,query);
						}
						// The branches below only change what is logged; every path still reaches
						// errors++.
						if ( (errorCode == 1146 && ConnectionUtil.databaseType == 0 ) ||
						(errorCode == 942 && ConnectionUtil.databaseType == 1)) {
							DBUtil.querylog(query);
							DBUtil.querylog(e.getMessage());
							DBUtil.querylog("Error code=" + errorCode);
							logger.log(Level.INFO,"Skipping order :" + orderKey + " since Base table doesn't exist...");
						} else if (errorCode == 1050) {
							logger.log(Level.INFO,"===== WARNING: errorcode=" + errorCode + ":"+e.getMessage());
						} else if (errorCode == 1091) {
							logger.log(Level.INFO,"===== WARNING: errorcode=" + errorCode + ":"+e.getMessage());
						} else if (errorCode == 1060) {
							logger.log(Level.INFO,"===== WARNING: errorcode=" + errorCode + ":"+e.getMessage());
							logger.log(Level.INFO,"Query=" + query);
						} else if (errorCode == 1062 || e.getMessage().indexOf("Duplicate key or integrity constraint violation") > 0) {
							logger.log(Level.INFO,"ERROR: " + e.getMessage());
							logger.log(Level.INFO,"Query=" + query);
							logger.log(Level.SEVERE,"Exception",e);
						} else if (e.getMessage().indexOf("Multiple primary key defined") > 0) {
							logger.log(Level.INFO,"===== WARNING: errorcode=" + errorCode + ":"+e.getMessage());
							logger.log(Level.INFO,"Query=" + query);
						} else if (errorCode == -204) {
							logger.log(Level.INFO,"===== WARNING: errorcode=" + errorCode + ":"+e.getMessage());
							logger.log(Level.INFO,"Query=" + query);
						} else if (errorCode == -476) {
							// duplicate function
							logger.log(Level.INFO,"Query=" + query);
							logger.log(Level.INFO,"To find the duplicate function name, execute the following query (in DB2)");
							logger.log(Level.INFO,"  Note: funcname is case sensitive field");
							logger.log(Level.INFO,"select funcname,specificname,ordinal,parmname,typename,length from syscat.funcparms where funcname='DAYOFMONTH' order by specificname");
							logger.log(Level.SEVERE,"Exception",e);
						} else {
							logger.log(Level.INFO,"Query=" + query);
							logger.log(Level.SEVERE,"Exception",e);
						}
						if (statement != null) {
							SQLWarning warning = statement.getWarnings();
							if (warning != null) {
								DatabaseUtil.printSQLWarning(warning);
								statement.clearWarnings();
							}
						}
						errors++;
					} finally {
						// Closed and cleared after each order number, so every statement gets a
						// fresh Statement object.
						if (statement != null) {
							try {
								statement.close();
							} catch (Exception ex) {
								logger.log(Level.SEVERE,"Exception",ex);
							}
							statement = null;
						}
					}
				}
			// Closes the root element that setTrial opened.
			if (trialWriter != null) {
				trialWriter.write("</querymanager>" + lineSeparator);
			}
			logger.log(Level.INFO,"File name: " + fileName);
			// The single commit for every statement run in this call.
			if (conn != null && !conn.getAutoCommit()) {
				conn.commit();
			}
			long e1 = System.currentTimeMillis();
			long tt = (e1 - s1);
			logger.log(Level.INFO,"Net Time taken : " + tt + "ms");
		} catch (Exception e) {
			logger.log(Level.INFO," Error in PatchSQL : "+e);
			logger.log(Level.SEVERE, "Exception", e);
			throw e;
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Exception", e);
			}

			if (trialWriter != null) {
				try {
					trialWriter.close();
				} catch (Exception fex) {
					logger.log(Level.SEVERE, "Exception", fex);
				}
				trialWriter = null;
			}
		}

			// Counts failed statements; MD5-skipped statements and tolerated drop-table failures
			// are not counted.
			return errors;
	}

	/**
	 * Drops the view named in the record when the query creates a view,
	 * then reports the query as failed.
	 */
	private static void doHandleUnknownTypeError(String query, Hashtable record, Connection conn)
	throws Exception {
		String viewName;
		if (query.indexOf("CREATE OR REPLACE VIEW ") >= 0
				&& (viewName = (String) record.get("name")) != null) {
			String dropQuery = "DROP view if exists " + viewName;
			try {
				DatabaseUtil.executeQuery(conn, dropQuery);
				logger.log(Level.INFO,"Executed the query:: " + dropQuery);
			} catch (Exception e) {
				logger.log(Level.INFO,"Problem while execute: " + dropQuery + " ... ", e);
			}
		}
		// Thrown in every case, so the caller counts the statement as failed.
		throw new Exception("query/view with unknown not supported. Do include ##TEXT_DATATYPE## 'yourValue' ");
	}


	/**
	 * Reads user names from db_config.ini under SetupConfig.devHelpDir, filling only names still
	 * null; HQ falls back from hq.User_Name to User_Name, and audit from HQ_User_Name to
	 * aud.User_Name.
	 */
	public static void usersName() throws Exception {
      		try{
      			if (!defaultUserSet)
      			{
      				String propertyName = "db_config.ini";
      				String propertieFile = SetupConfig.devHelpDir + File.separator
      				+ propertyName;
      				Properties props = CommonUtil.getProperties(propertieFile);
      				if (ConnectionUtil.hqUserName == null) {
      					ConnectionUtil.hqUserName = props.getProperty("hq.User_Name");
      					if (ConnectionUtil.hqUserName == null) {
      						ConnectionUtil.hqUserName = props.getProperty("User_Name");
      					}

      				}

      				if (ConnectionUtil.csUserName == null) {
      					ConnectionUtil.csUserName = props.getProperty("cs.User_Name");
      				}

      				if (ConnectionUtil.AudUserName == null) {
      					ConnectionUtil.AudUserName = props.getProperty("HQ_User_Name");
      					if(ConnectionUtil.AudUserName == null) {
      						ConnectionUtil.AudUserName = props.getProperty("aud.User_Name");
      					}
      				}
      				defaultUserSet = true;
      			}
      		} catch(Exception ex){
      			throw ex;
      		}
      	}




	/**
	 * Must be called before executeSQL; it writes the XML header and opening root element, and
	 * executeSQL writes the closing tag and closes the file. The writer is opened whatever the
	 * trial flag is.
	 */
	public void setTrial(boolean trial, String trialFile) throws Exception {
		this.trial = trial;
		trialWriter = new FileWriter(trialFile);
		trialWriter.write("<?xml version=\"1.0\"?>" + lineSeparator);
		trialWriter.write("<querymanager>" + lineSeparator);
	}

	/**
	 * updateDefaultValue
	 */
	@Override
	public void updateDefaultValue(Connection conn, String xmlFilePath)
	throws Exception {

		// Parses the file only on the first call for this instance; later calls reuse the loaded
		// statements and only run executeSQL again.
		if (!xmlLoaded) {
			logger.log(Level.INFO,"Entering into parsing .... xmlfile : " + xmlFilePath);

      		 String dbName = null;

      		 // A database type name given on the command line replaces the one from
      		 // ConnectionUtil.
      		 if (databaseTypeOverride == null) {
      			dbName = ConnectionUtil.getDatabaseTypeName();
      		} else {
      			dbName = databaseTypeOverride;
      		}

			String fileName = DefaultValueUpdate.getRealFilename(xmlFilePath);
			File file = new File(fileName);
			// A missing file is only logged here; parseXml then throws for it.
			if (!file.exists()) {
				logger.log(Level.INFO,"Central Server xmlFile '" + fileName
						+ "' is not exist!!");
			}

			parseXml(fileName, dbName);

			xmlLoaded = true;
		}

		// alwaysExecute is handed over as checkFile. A non-zero count, including -1 when there are
		// no statements, is only logged.
		int errors = executeSQL(conn, alwaysExecute);
		if (errors != 0) {
			logger.log(Level.INFO,"WARNING:  Total number of errors found = "+errors +" . ");
		}
	}

	/**
	 * Shortens the path to start at the dev_help or sqlscript directory,
	 * prefixed with the name of its parent directory.
	 */
	public String getInsertFilename(String filePath) {
		String path = "";
		// E.g. "/opt/app/dev_help/a.xml": index 9, the prefix "/opt/app" is cut to "/app/", giving
		// "/app/dev_help/a.xml".
		int index = filePath.lastIndexOf("dev_help");
		// Requiring index > 0 sends a match at position 0 on to the sqlscript search; with neither
		// name found, the full path is returned unchanged.
		if (index > 0) {
			path = filePath.substring(0,index-1);
			if (path.contains("/")) {
				path = path.substring(path.lastIndexOf('/')) + "/";
			}
			// Both separator checks run, the second on what the first left.
			if (path.contains("\\")) {
				path = path.substring(path.lastIndexOf('\\')) + "\\";
			}
			filePath = filePath.substring(index);

		} else {
			index = filePath.lastIndexOf("sqlscript");
			if (index > 0) {
				path = filePath.substring(0,index-1);
				if (path.contains("/")) {
					path = path.substring(path.lastIndexOf('/')) + "/";
				}
				if (path.contains("\\")) {
					path = path.substring(path.lastIndexOf('\\')) + "\\";
				}
				filePath = filePath.substring(index);
			}
		}
		return path + filePath;
	}

	/**
	 * Reads RETAIL_OUTLET_ID from view_hq_info, schema-qualified with the HQ user name when one is
	 * set; with no rows it logs and returns "1".
	 */
	private static String getHqOutletId(Connection conn) throws Exception {
		ResultSet result = null;
		String hqOutletId = "1";
		String schema = ConnectionUtil.hqUserName;
		String prefix = (schema != null)? (schema+'.'):"";

		String query = "SELECT RETAIL_OUTLET_ID,MSM_SHOP_NAME FROM "+
						prefix+ "view_hq_info  ";
		try {
			result = DatabaseUtil.getResultSet(conn,query);
			if (result.next()) {
				hqOutletId = result.getString("RETAIL_OUTLET_ID");
			}else{
				logger.log(Level.INFO,"Problem in getting the hqOutlet for $hq_outlet_id$ :: "+query);
			}
			DatabaseUtil.closeStatement(result);
			result =null;
			return hqOutletId;
		} catch (Exception e) {
		   throw e;
		} finally {
			if(result != null){
				DatabaseUtil.closeStatement(result);
			}
		}
	}

	 /**
	  * Reads the financial year whose begin/end range contains the current database time, through
	  * DatabaseUtil rather than a passed connection.
	  */
	 private static String getFinancialYear() throws Exception {

		 String query = "select financialyear from accyearenddetails where now() between finyearbegin and finyearend";
		 String financialYear = null;
		 try {
			 financialYear = DatabaseUtil.getString(query);
			 return financialYear;
		 } catch (Exception e) {
			throw e;
		 }
	 }

	    /**
		 * Getter for version
		 *
		 * @return Returns the version.
		 */
		public Long getVersion() {
			return version;
		}

		public String getVertical() {
			return vertical;
		}
		public String getVerticalId() {
			return verticalId;
		}
		public String getMarket() {
			return market;
		}
		public String getMarketId() {
			return marketId;
		}

	/**
	* Main method
	*/

	public static void main(String[] args) {
		SetupConfig.connection_standalone = true;

		// Arguments are the XML file, then optionally "trial", then optionally a database type
		// name that is read only together with trial.
		boolean trail = false;
		ErrorCount=0;
		String usage = "java PatchSQL filename \n" +
				"   java PatchSQL filename trial \n"
						+ "   java PatchSQL filename trial mysql ";
		if (args.length == 0) {
			logger.log(Level.INFO,"Invalid arguments...");
			logger.log(Level.INFO,usage);
			System.exit(1);
		}

		// Keeps the original stdout so the final pointers to the log reach the console after
		// stdout and stderr go to log/log.txt in append mode.
		PrintStream oldOut =  System.out;
		String xmlFilePath = null;
		String dbName = null;
		xmlFilePath = args[0];
		if (args.length > 1) {
			if ("trial".equalsIgnoreCase(args[1])) {
				trail = true;
				dbName = args.length > 2 ? args[2] : null;
			}
		}

		String log = "log" + File.separator + "log.txt";
		try {
			FileOutputStream out = new FileOutputStream(log,true);
			PrintStream printStream = new PrintStream(out);
			System.setOut(printStream);
			System.setErr(printStream);
		 	logger.log(Level.INFO,"Date:" + new Date());
		 	logger.log(Level.INFO,"xmlFile:" + xmlFilePath);

			PatchSQL patchSQL = new PatchSQL();

			if (dbName == null) {
				dbName = ConnectionUtil.getDatabaseTypeName();
			} else {
				// The override is set only when a database name was given with trial.
				patchSQL.databaseTypeOverride = dbName;
			}
			logger.log(Level.INFO,"DBName:" + patchSQL.databaseTypeOverride);

			if (trail) {
				File file = new File(xmlFilePath);
				// Trial output goes to log/<db>_<xml file name>.
				String trailExcel = "log" + File.separator + dbName + "_" + file.getName();
				patchSQL.setTrial(true, trailExcel);
				oldOut.println("Refer the Trail output in " + trailExcel);
			}
			Connection con = null;
			try {
			// This connection serves the check-file and outlet lookups and is committed or rolled
			// back here; the statements run on the connection executeSQL opens.
			con = ConnectionUtil.getConnection();
			con.setAutoCommit(false);
			patchSQL.updateDefaultValue(con, xmlFilePath);
			con.commit();
			con.setAutoCommit(true);
			} catch (Exception ex) {
				if (con != null) {
					con.rollback();
				}
				logger.log(Level.SEVERE,"Exception", ex);
			} finally {
				try {
					// Any exception from close, including when no connection was obtained, is
					// ignored.
					con.close();
				}catch (Exception ex) {
				}
			}
			oldOut.println("Refer the log file: "+ log);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception", e);
			oldOut.println("Refer the log file: "+ log);
		}
	}// end of main

}
