/*
 * Imports an inbound file into database tables, driven by configuration rows in the inbound
 * master, segment, field and migration tables. The entry points find a master id by matching the
 * file name against stored filename patterns, then call insertRecord. insertRecord loads the
 * segment tree through getInboundInfo and getParamList, records a row in erp_inbound_logs, runs
 * pre-migration queries, hands the file to the XML convertor for import, runs post-migration
 * queries, and then commits or rolls back the target connection and any extra named connections.
 * executeMigration evaluates each stored SQL template with WebMacro and acts on it according to
 * its posting type. The instance holds segmentBaseTags and the transaction flags, while gLogger is
 * static and shared by all instances.
 */
package com.rennero.common.fw.io.util;

import com.rennero.common.fw.io.template.InboundProcessInterface;
import com.rennero.raymedi.common.util.CSVMetadataInboundProcessor;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DBUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.DebugUtil;
import com.rennero.raymedi.common.util.ERPUtil;
import com.rennero.raymedi.common.util.FileLogUtil;
import com.rennero.raymedi.common.util.QueryManager;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.common.util.SystemUtil;
import com.rennero.raymedi.common.util.UserDefinedCommonException;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.webmacro.Context;
import org.webmacro.Template;
import org.webmacro.WM;
import org.webmacro.WebMacro;
import org.webmacro.engine.StringTemplate;

public class CommInboundUtil {

	/**
	 * The logger is looked up by this literal string rather than by the class object, so logging
	 * configuration must use exactly this name.
	 */
	private static Logger logger = Logger.getLogger("CommInboundUtil.class");
	/**
	 * Platform path separator, used to join the backup directory with the file name and the script
	 * directory with script paths.
	 */
	public static final String fs = System.getProperty("file.separator");
	public static final String nl = System.getProperty("line.separator");

	public Integer row_count = null;

	public Integer max_row_count = new Integer(0);

	public boolean isTransaction=false;

	/**
	 * Set from IB_TRAN_CONN equal to "1" in insertRecord. When it is true and auto-commit is on,
	 * the target connection is switched to manual commit before pre-migration, so pre-migration,
	 * import and post-migration share one transaction.
	 */
	private boolean transactionConn = false;
	/**
	 * Records that insertRecord itself turned auto-commit off. The final commit and the rollback
	 * on failure both require this flag, so a connection the caller had already put in manual mode
	 * is left for the caller to finish.
	 */
	private boolean autoCommitDisabled = false;

	/**
	 * Static, so it is shared across instances and threads. insertRecord overwrites it with its
	 * own logger, and the short executeMigration overload creates one only while it is still null.
	 */
	public static FileLogUtil gLogger = null;

	public final static String file_separator = System.getProperty("file.separator");
	
	// Key is segment id and Value is base tag joined with hierarchy tags 
	private HashMap<String,String> segmentBaseTags = new HashMap<String,String> ();


	/**
	 * Passes a null logger, so the full overload creates a new file logger for this run.
	 */
	public String insertRecord(Connection con,Connection con_inbound_xml, String masterId,
			HashMap<String, String> cmn_params,HashMap<String, Object> paramObject,HashMap<String,String> metaDataParam) throws Exception {
		return insertRecord(con,con_inbound_xml, masterId, cmn_params, paramObject, metaDataParam,null);
	}

	/**
	 * Runs one complete import for masterId and always returns an empty string, or throws.
	 * Configuration is loaded into a copy of cmn_params and the target connection is chosen.
	 * Pre-migration, metadata setup, import, post-migration and putConstraint run only if the
	 * backup file exists. The log row is updated in finally whether the run succeeds or fails. The
	 * acknowledgment step runs only after a normal finish, because an exception is rethrown before
	 * it is reached.
	 */
	public String insertRecord(Connection con,Connection con_inbound_xml, String masterId,
			HashMap<String, String> cmn_params,HashMap<String, Object> paramObject,HashMap<String,String> metaDataParam, FileLogUtil l_gLogger) throws Exception {

		String connectionFileName="";

		if(l_gLogger==null)
			l_gLogger = new FileLogUtil("InboundUtil.class", SetupConfig.webDir, "InboundXmlLog.html", false);
		this.gLogger = l_gLogger;
		
		
		
		// Captures the caller connection's auto-commit mode. Every auto-commit change, commit and
		// rollback below also requires this to be true. When con_inbound_xml is null, as it is
		// from doProcessInboundFile, it stays true.
		boolean autoCommitSet = true;

		if(con_inbound_xml != null)
			autoCommitSet = con_inbound_xml.getAutoCommit();

		HashMap<String, String> inboundParams = new HashMap<String, String>();
		String remarks = "";
		String status = "";
		int logId = 0;
		long start= System.currentTimeMillis();
		try {

			HashMap<String, HashMap<String,ArrayList<String>>> segmentParams = new HashMap<String, HashMap<String,ArrayList<String>>>();

			// Copying keeps the keys added during the run (log id, database type, configuration
			// values) out of the caller's cmn_params map.
			inboundParams.putAll(cmn_params);

			segmentParams.clear();

			CommAHDXmlConvertor aob = new CommAHDXmlConvertor();

			
			// Makes sure paramObject holds a "metaData" map. A supplied metaDataParam is stored as
			// that map itself when none exists, so later changes to either are shared. Otherwise
			// its entries are merged into the existing map.
			if(paramObject.get("metaData")==null){				
				if(metaDataParam!=null)	paramObject.put("metaData", metaDataParam);
				else paramObject.put("metaData", new HashMap<String, String> ());
			}
			else{				
				if(metaDataParam!=null){
					((HashMap<String, String> )paramObject.get("metaData")).putAll(metaDataParam);
				}
			}
			
		    // Fills inboundParams with TARGET_TABLE, BASE_TAG, ACK settings, IB_TRAN_CONN and
		    // connectionFilename, and fills segmentParams with per-path field lists. It throws for
		    // an unknown master id before any log row is written, so no log id exists for that
		    // failure.
		    getInboundInfo(con, masterId, inboundParams,paramObject,segmentParams);
			connectionFileName = (String) inboundParams.get("connectionFilename");


			inboundParams.put("inbound_master_id",masterId);

			String  bkpDirectory = inboundParams.get("bkpDirectory");
			String AHD_TRAN_ID = (String) inboundParams.get("AHD_TRAN_ID");
			// Defaults to "0" because AHD_TRAN_ID and RECV_REF_ID are concatenated unquoted, as
			// numbers, into the insert below.
			if(AHD_TRAN_ID==null) AHD_TRAN_ID="0";

			String RECV_REF_ID = (String) inboundParams.get("RECV_REF_ID");
			if(RECV_REF_ID==null) RECV_REF_ID="0";

			File inbound_file = new File(bkpDirectory + fs+ inboundParams.get("FILE_NAME"));
			// File.length returns 0 for a missing file, so a run whose file is absent still gets a
			// log row with size 0.
			long fileSize = inbound_file.length();
			// Opens the run's log row with status 'In Progress'. The int result is kept as logId,
			// and the closing update in finally uses it as IB_TRAN_ID.
			logId  = DatabaseUtil.executeQueryAuto("insert into erp_inbound_logs (FILE_NAME,FILE_OUT_TYPE,FILE_SIZE,AHD_TRAN_ID,IB_MASTER_ID,CRT_DT_TIME,STATUS,RECV_REF_ID)  values ('"
					+ConnectionUtil.getEscapeString(inboundParams.get("FILE_NAME"))+"','"+ inboundParams.get("FILE_OUTPUT_TYPE")+"', "+ fileSize+",  "+AHD_TRAN_ID +","+masterId+",now(),'In Progress',"+RECV_REF_ID +" )");

			// executeMigration reads ib_log_id to key its macro utility and its per-query audit
			// rows.
			inboundParams.put("ib_log_id",logId+"");

			String tempDB = (String) inboundParams.get("tempDB");

			int databaseType;
			// With IS_GLOBAL_CONNECTION set to "1", the passed connection is kept, tempDB comes
			// from params, and databaseType must be a numeric string in params. Otherwise, a
			// connection file name other than "default" opens a new connection from a file under
			// devHelpDir; that connection is closed in finally. The name "default" reuses con with
			// ConnectionUtil's tempDB and databaseType.
			if("1".equalsIgnoreCase((String) inboundParams.get("IS_GLOBAL_CONNECTION"))){
				databaseType = Integer.parseInt((String) inboundParams.get("databaseType"));

			}else{

				if (!"default".equalsIgnoreCase(connectionFileName)) {
					connectionFileName = SetupConfig.devHelpDir + File.separator
							+connectionFileName;
					con_inbound_xml = ConnectionUtil.getOutboundConnection(connectionFileName);
					Properties env_prop = ConnectionUtil.getOutboundProperties(connectionFileName);
					tempDB = env_prop.getProperty("tempDB");
					databaseType = Integer.parseInt(env_prop.getProperty("databaseType"));
				} else {
					con_inbound_xml = con;
					tempDB = ConnectionUtil.tempDB;
					databaseType = ConnectionUtil.databaseType;
				}
			}

				String tran_conn = inboundParams.get("IB_TRAN_CONN");
				transactionConn = "1".equals(tran_conn);

				// Auto-commit is turned off here only when the connection is still
				// auto-committing, the caller's connection was auto-committing, and IB_TRAN_CONN
				// is "1".
				if(con_inbound_xml.getAutoCommit()&&autoCommitSet && transactionConn){
					con_inbound_xml.setAutoCommit(false);
					autoCommitDisabled = true;
				}

			// Stores the resolved database type back as a string for the metadata and migration
			// steps that read inboundParams.
			inboundParams.put("databaseType", databaseType+"");


			String targetTable = (String)inboundParams.get("TARGET_TABLE");
			
			gLogger.log(Level.INFO, "processing file ===========" +inboundParams.get("FILE_NAME"));
			
			// A null TARGET_TABLE becomes an empty string, so importItem and later readers never
			// get null.
			if(targetTable==null)
				targetTable="";
			inboundParams.put("TARGET_TABLE", targetTable);

 
			String migType = inboundParams.get("md_bkpType");
			if (migType != null) {
				migType = migType.toLowerCase();
			}

			File xml_file = new File(bkpDirectory + fs+ inboundParams.get("FILE_NAME"));


			// Only an existing file is processed. A missing file ends as status Failed with
			// remarks "File Not Found" but throws nothing, so the acknowledgment step still runs.
			if (xml_file.exists()) {
				executeMigration(con,con_inbound_xml, inboundParams,masterId,tempDB,metaDataParam,paramObject, "pre",gLogger);

				// metadata_from_File equal to "1" selects the file-based metadata setup. Both
				// variants receive the segmentParams built by getInboundInfo and must run before
				// importItem.
				if("1".equalsIgnoreCase((String) inboundParams.get("metadata_from_File")))
					aob.setMetaDataFromFile(con_inbound_xml,inboundParams,paramObject,segmentParams);
				else
					aob.setMetaData(con_inbound_xml,inboundParams,paramObject,segmentParams);
				
				aob.importItem(bkpDirectory + fs+ inboundParams.get("FILE_NAME"),databaseType ,targetTable);

				logger.log(Level.INFO,"======================== values from paramObject Metadata at 233========" + paramObject.get("metaData"));

				// Points metaDataParam at the paramObject map, which now holds values merged in by
				// pre-migration, so post-migration and the acknowledgment see them. The log id is
				// added for the templates.
				if(paramObject.get("metaData")!=null){
					metaDataParam=(HashMap<String, String> )paramObject.get("metaData");
					metaDataParam.put("ib_log_id", logId+"");
				}

				// Local flag for IB_TRAN_CONN equal to "2": auto-commit is turned off only after
				// import, so only post-migration runs as one transaction, committed right after
				// putConstraint.
				boolean transactionConn = "2".equals(tran_conn);
				boolean autocommit_set  = false;
				if(con_inbound_xml.getAutoCommit()&&autoCommitSet && transactionConn){
					con_inbound_xml.setAutoCommit(false);
					autocommit_set = true;
					autoCommitDisabled = true;
				}
 
				executeMigration(con,con_inbound_xml, inboundParams,masterId,tempDB,metaDataParam,paramObject, "post",gLogger);

				aob.putConstraint();
				// Commits only what this block opened in manual mode. After the commit,
				// auto-commit is back on, so the general commit below finds nothing to do.
				if(con_inbound_xml.getAutoCommit()==false && autocommit_set && autoCommitSet){
					con_inbound_xml.commit();
					con_inbound_xml.setAutoCommit(true);

					commitConnections(paramObject,true);

				}

			}
			// Commits the IB_TRAN_CONN "1" transaction, and any other case this instance switched
			// to manual mode, together with the extra named connections.
			if(con_inbound_xml.getAutoCommit()==false && autoCommitDisabled && autoCommitSet){
				con_inbound_xml.commit();
				con_inbound_xml.setAutoCommit(true);

				commitConnections(paramObject,true);
			}

			
			// Drops the entry kept under this log id in the static macro parameter map. This
			// happens only on the success path.
			CommInboundMacroUtil.param.remove(Integer.valueOf(logId));

			if(xml_file.exists()){
				remarks = "Success";
				status = "Complete";
			}
			else{
				remarks = "File Not Found";
				status = "Failed";
			}

		} catch (Exception e) {

			// Rolls back the target connection and every extra named connection, but only when
			// this instance disabled auto-commit. The message is escaped because it goes into a
			// quoted SQL literal in finally.
			if(con_inbound_xml !=null && con_inbound_xml.getAutoCommit()==false && autoCommitDisabled && autoCommitSet){
				con_inbound_xml.rollback();
				con_inbound_xml.setAutoCommit(true);

				commitConnections(paramObject,false);

			}
			remarks = ConnectionUtil.getEscapeString(e.getMessage());
			status = "Failed";
			throw e;
		}finally{
			// Runs after success or failure and writes the elapsed milliseconds, status and
			// remarks. If getInboundInfo failed before the insert, logId is still 0, so the update
			// targets IB_TRAN_ID=0 with empty status and remarks.
			DatabaseUtil.executeQuery("update erp_inbound_logs set PROCESS_TIME="+(System.currentTimeMillis()-start)+",status='"+status+"',REMARKS='"+remarks+"' where IB_TRAN_ID="+logId);

			inboundParams.put("ib_log_id",logId+"");

			// Closes the target connection only when it was opened here from a connection file. A
			// global connection or the reused con stays open for its owner.
			if(!"1".equalsIgnoreCase(cmn_params.get("IS_GLOBAL_CONNECTION")) && !"default".equalsIgnoreCase(connectionFileName)&&con_inbound_xml!=null){
				con_inbound_xml.close();
			}
			// Closes the extra connections that executeMigration opened by name and empties the
			// map, so a reused paramObject does not hand closed connections to the next run.
			if(paramObject.get("connObjects")!=null){
				HashMap<String,Connection> connObjects = (HashMap<String,Connection>)paramObject.get("connObjects");
				for(Connection conn:connObjects.values()){
					conn.close();
				}
				connObjects.clear();
			}
		}
		
		String ACK_MASTER_ID=(String)inboundParams.get("ACK_MASTER_ID");
		String ACK_TYPE = (String)inboundParams.get("ACK_TYPE");
		// A missing ACK_TYPE counts as "0". "0" sends an outbound, "1" generates an archive XML,
		// and "2" groups files. Each is skipped when ACK_MASTER_ID is "0", which the master query
		// returns when the column is null.
		if(ACK_TYPE==null){
			ACK_TYPE = "0";
		}
		if("0".equalsIgnoreCase(ACK_TYPE)){
			if(!"0".equalsIgnoreCase(ACK_MASTER_ID)){
				CommOutboundUtil aou = new CommOutboundUtil();
				
				HashMap<String, String> outParams = new HashMap<String, String>();
				logger.log(Level.INFO,"=========================================================================== values carried out before in metadata\n" + metaDataParam);
			 	// setParamForOutbound sees metaDataParam before it is merged. After the merge,
			 	// metadata values replace inbound parameters that have the same key.
			 	aou.setParamForOutbound(con,inboundParams,metaDataParam,outParams);			
		        logger.log(Level.INFO,"=========================================================================== values carried out after in metadata\n" + metaDataParam);

		        if(metaDataParam!=null)
		        	inboundParams.putAll(metaDataParam);

		        logger.log(Level.INFO,"=========================================================================== values carried out for outbound from inbound\n" + inboundParams);

		        aou.sendOutbound(con, null, ACK_MASTER_ID, inboundParams,paramObject,outParams);
			 }	
		}else if("1".equalsIgnoreCase(ACK_TYPE)){
			if(!"0".equalsIgnoreCase(ACK_MASTER_ID)){
				// The archive generator reads the acknowledgment master id under TEMPLATEID.
				inboundParams.put("TEMPLATEID", ACK_MASTER_ID);
				HashMap<String, String> arclParams = new HashMap<String, String>();
				CommArchiveXmlGenerator archGener = new CommArchiveXmlGenerator() ;
				archGener.aXMLGeneration(con,inboundParams,arclParams,gLogger);
			}
		}
		else if("2".equalsIgnoreCase(ACK_TYPE)){
			if(!"0".equalsIgnoreCase(ACK_MASTER_ID)){
				// The file grouper reads the acknowledgment master id under FILE_GROUP_ID.
				inboundParams.put("FILE_GROUP_ID", ACK_MASTER_ID);
				HashMap<String, String> grpParams = new HashMap<String, String>();
				CommFileGroupGenerator groupGenerator = new CommFileGroupGenerator();
				groupGenerator.fileGrouper(inboundParams,grpParams,gLogger);
			}
		}

		inboundParams.clear();
		return "";
	 }
	
	
	/**
	 * Commits or rolls back every connection in paramObject's connObjects and restores auto-commit
	 * on each. It does nothing when the map is absent. The connections stay open, and an exception
	 * on one connection stops the loop before the remaining connections are handled.
	 */
	public static void commitConnections(HashMap<String, Object> paramObject,boolean commit) throws Exception{
		if(paramObject.get("connObjects")!=null){
			HashMap<String,Connection> connObjects = (HashMap<String,Connection>)paramObject.get("connObjects");
			for(Object key:connObjects.keySet()){
				Connection conn = connObjects.get(key);
				if(commit){
					conn.commit();
					conn.setAutoCommit(true);
				}else{
					conn.rollback();
					conn.setAutoCommit(true);
				}
			} 
		}
	}
	


	/**
	 * Uses everything after the first dot as the TYPE, so "orders.v1.xml" gives "v1.xml", and a
	 * name with no dot is used whole. Rows are tried in result order and the first full regex
	 * match wins. Returns an empty string when nothing matches.
	 */
	public static String getMasterId(Connection con,String file_path)throws Exception{
		String masterId="";
		File filePath = new File(file_path);
		String filename = filePath.getName();

		String ext = (filename.substring(filename.indexOf('.')+1));

		String q1 =  "select MASTER_ID,FILENAME_PATTERN,ifnull(PROCESS_CLASSNAME,'default') PROCESS_CLASSNAME from erp_inbound_master WHERE TYPE='"+ConnectionUtil.getEscapeString(ext)+"'";

		ResultSet rs0 = DatabaseUtil.getResultSet(con, q1);
		while(rs0.next()){
			String csv_filename_pattern=rs0.getString("FILENAME_PATTERN");

			// A pattern with no dot after its first character gets "(.*)" appended and matches as
			// a prefix. For example, "ORD" becomes "ORD(.*)" and matches "ORD_001.xml".
			if(csv_filename_pattern.indexOf(".")<=0)
				csv_filename_pattern +="(.*)";

			if ( filename.matches(csv_filename_pattern)){

				logger.log(Level.INFO, "csv_filename_pattern inside  ======" + csv_filename_pattern +":"+ "csv_filename_pattern: "+filename);
				masterId = rs0.getString("MASTER_ID");
				break;
			}
		}

		return masterId;
	}

	/**
	 * Loads master-level settings into params and paramObject, then walks each top-level segment
	 * to fill segmentParams. It always returns null; the results arrive only through the maps.
	 * Failures are logged and rethrown.
	 */
	public String getInboundInfo(Connection con,String masterId,HashMap<String, String>params,HashMap<String, Object> paramObject,HashMap<String, HashMap<String,ArrayList<String>>> segmentParams) throws Exception{
		String q1 = "";
		ResultSet rs0=null;
		String isGlobal = params.get("IS_GLOBAL_CONNECTION");
		try{

			q1 = "SELECT MASTER_ID,FILENAME_PATTERN,FILE_DESC,TARGET_TABLE,CONNECTION_INFO_FILENAME,BASE_TAG,TYPE,ifnull(ACK_MASTER_ID,0) ACK_MASTER_ID,TRAN_CONN,CSV_GEN_TYPE, ACK_TYPE from erp_inbound_master  where MASTER_ID="+ masterId + " ";

			rs0 = DatabaseUtil.getResultSet(con, q1);

			if (rs0.next()) {
				String csv_filename_pattern= rs0.getString("FILENAME_PATTERN");

				// When filename_chk_pattern_ is "true", FILE_NAME must fully match the stored
				// pattern as a regex, without the "(.*)" suffix that other lookups append.
				if ("true".equalsIgnoreCase(params.get("filename_chk_pattern_")) &&  !(params.get("FILE_NAME").matches(csv_filename_pattern))) {					
					throw new Exception("Filename does not matches.. Expected Pattern is: " + csv_filename_pattern);
				}

				String ACK_MASTER_ID = rs0.getString("ACK_MASTER_ID");
				String ACK_TYPE = rs0.getString("ACK_TYPE");
				String FILE_TYPE = rs0.getString("TYPE");

				if("yes".equalsIgnoreCase(params.get("IS_ARCHIVAL"))){
					// For archival runs the file name is rebuilt from the pattern and the type.
					// For example, "STOCK" and "xml" give "STOCK.xml".
					params.put("FILE_NAME", rs0.getString("FILENAME_PATTERN")+"."+FILE_TYPE);
				}

				String connectionFileName=rs0.getString("CONNECTION_INFO_FILENAME");
				String baseTag = rs0.getString("BASE_TAG");
				params.put("TARGET_TABLE",rs0.getString("TARGET_TABLE"));
				// The trailing slash lets segment names be concatenated into paths, such as
				// "ROOT/" plus "HEADER/".
				params.put("START_TAG", baseTag + "/");
				params.put("BASE_TAG", baseTag + "/");
				params.put("FILE_EXTN_TYPE", FILE_TYPE);

				params.put("ACK_MASTER_ID", ACK_MASTER_ID);
				params.put("ACK_TYPE", ACK_TYPE);
				
				paramObject.put("ib_process_name",rs0.getString("FILE_DESC"));		

				params.put("IB_TRAN_CONN",rs0.getString("TRAN_CONN"));
				
				params.put("fileGenFormat",rs0.getString("CSV_GEN_TYPE"));

				rs0.close();
				rs0=null;
				
				params.put("connectionFilename", connectionFileName);

				// Top-level segments are those whose parent is null or 0. Each one is seeded into
				// segmentBaseTags before the recursive call, because the segment overload reads
				// its base tag from there.
				String q2="SELECT SEGMENT_ID  "+
						"from erp_inbound_segment  "+ 
						"where MASTER_ID="+masterId +" AND (PARENT_SEGMENT_ID is null or PARENT_SEGMENT_ID=0) ";


				params.put("FILE_OUTPUT_TYPE",FILE_TYPE);	
				rs0 = DatabaseUtil.getResultSet(con, q2);

				while (rs0.next()) {
					String segment_id=rs0.getString("SEGMENT_ID");
					this.segmentBaseTags.put(segment_id, params.get("BASE_TAG"));
					getInboundInfo(con,masterId,segment_id,params,segmentParams);
				}

				DatabaseUtil.closeStatement(rs0);
				rs0=null;


			} else{

				throw new Exception(
						"Invalid idoc master_id " + masterId);
			}
		}	catch (Exception e) {
			logger.log(  Level.INFO, DebugUtil.getStacktraceAsString(e) );
			throw e;
		}
		finally{
			if ( rs0 != null ) rs0.close();
		}

		return null;
	}


	/**
	 * Builds one segment's path as its stored base tag plus SEGMENT_NAME plus a slash. It collects
	 * the segment's FIELD columns into parallel lists, stores segInfo under the path, then
	 * recurses into the child id that q3 returns. Because that id is one string, each call follows
	 * at most one child. Returns "SUCCESS" when nothing throws.
	 */
	public String getInboundInfo(Connection con, String masterId,
			String segmentId, HashMap<String, String> params,
			HashMap<String, HashMap<String, ArrayList<String>>> segmentParams)throws Exception {
		String q2 = "";
		ResultSet rs2 = null;
		String segmentPath = null;

		try {

			q2 = "SELECT SQL_QUERY,SEGMENT_NAME,PARENT_SEGMENT_ID,EXPORT_COLS_LIST,POSTING_TYPE,POSTING_DB,TARGET_TABLE,MIG_TYPE, DELETE_CONDITION  "
					+ "from erp_inbound_segment  "
					+ "where MASTER_ID="
					+ masterId
					+ " AND SEGMENT_ID ="+segmentId;

			String q3="SELECT SEGMENT_ID  "
					+"from erp_inbound_segment  "
					+"where MASTER_ID="+masterId +" AND PARENT_SEGMENT_ID ="+segmentId;

			// id of the child segment, if any
			String childSegmentId = DatabaseUtil.getString(con, q3);

			rs2 = DatabaseUtil.getResultSet(con, q2);

			String SQL_QUERY="";
			String posting_type="";
			String pre_post_posting_db="";
			String targetTable="";
			String mig_type="";
			String delete_condition = "";
			if (rs2.next()) {
				segmentPath = segmentBaseTags.get(segmentId) + rs2.getString("SEGMENT_NAME") + "/";
				SQL_QUERY = rs2.getString("SQL_QUERY");
				posting_type = rs2.getString("POSTING_TYPE");
				pre_post_posting_db= rs2.getString("POSTING_DB");
				targetTable = rs2.getString("TARGET_TABLE");
				mig_type = rs2.getString("MIG_TYPE");
				delete_condition = rs2.getString("DELETE_CONDITION");
			}
			// Prefixed so it can be appended to a WHERE clause. For example, "STATUS='X'" becomes
			// " and STATUS='X'", while null stays null.
			if(delete_condition!=null) delete_condition = " and "+delete_condition;

			DatabaseUtil.closeStatement(rs2);
			rs2=null;

			try {
				// An existing map for the same path is reused, so field lists for a repeated path
				// are extended rather than replaced.
				HashMap<String, ArrayList<String>> main_params = segmentParams.get(segmentPath);
				if(main_params==null) main_params = new HashMap<String, ArrayList<String>>();
				getParamList(con,masterId+"",segmentId+"","FIELD",main_params);
				ArrayList<String> output = main_params.get("segInfo");
				if(output==null) output = new ArrayList<String>();
				// segInfo is positional: 0 query, 1 target table, 2 posting type, 3 posting DB, 4
				// base tag of the segment, 5 migration type, 6 delete condition, 7 segment id.
				// Consumers read it by index, so the order must not change.
				output.add(0,SQL_QUERY);
				output.add(1,targetTable);
				output.add(2,posting_type);
				output.add(3,pre_post_posting_db);
				output.add(4,segmentBaseTags.get(segmentId));
				output.add(5,mig_type);	
				output.add(6,delete_condition);	
				output.add(7,segmentId);
				
				main_params.put("segInfo",output);				
				segmentParams.put(segmentPath, main_params);
				if(childSegmentId!=null){
					// The child's base tag is this segment's full path, which nests the paths
					// level by level.
					segmentBaseTags.put(childSegmentId, segmentPath);
					getInboundInfo(con, masterId, childSegmentId, params,segmentParams);
				}

			} catch (Exception e) {
				throw e;
			}

		} catch (Exception e) {
			logger.log(Level.INFO, DebugUtil.getStacktraceAsString(e));
			throw e;
		} finally {
			if (rs2 != null)
				DatabaseUtil.closeStatement(rs2);
		}
		String status = "SUCCESS";
		return status;
	}
	
	
	/**
	 * Overload without a collector that returns only the comma-joined column names.
	 */
	public String getParamList(Connection con,String MASTER_ID,String SEGMENT_ID,String GEN_TYPE) throws Exception{
		String param_list="";
		param_list = getParamList(con,MASTER_ID, SEGMENT_ID, GEN_TYPE,null);
		return param_list;		
	}
	
	
	/**
	 * Reads the segment's fields of GEN_TYPE in COLUMN_NO order. Rows A, B, C build ",A,B,C", and
	 * replaceFirst removes the leading comma to give "A,B,C"; no rows gives null. With dbParams,
	 * one entry per row is appended to each list, so index i in every list describes the same
	 * field.
	 */
	public String getParamList(Connection con,String MASTER_ID,String SEGMENT_ID,String GEN_TYPE, HashMap<String, ArrayList<String>> dbParams)throws Exception{
		String param_list="";
		ResultSet rs1 = null;
		boolean dbParamCollector=false;
		if(dbParams!=null) dbParamCollector = true;
		try{
		String q1="SELECT GEN_TYPE, COLUMN_NAME,TARGET_COLUMN_NAME,DATA_TYPE,DATA_SIZE,DATA_FORMAT,IS_KEY,IN_TYPE,DEFAULT_VALUE from erp_inbound_seg_field  "+
                " where MASTER_ID="+MASTER_ID+" and segment_id="+SEGMENT_ID+"  and GEN_TYPE='"+GEN_TYPE+"' ORDER BY COLUMN_NO";
		rs1 = DatabaseUtil.getResultSet(con, q1);

		while (rs1.next()) {
				param_list += "," + rs1.getString("COLUMN_NAME");
				if(dbParamCollector) {
					ArrayList<String> output=null;
					// Each list is created on first use and extended afterwards, so the lists stay
					// the same length as long as every row adds to all of them.
					if(dbParams.get("xmlColumn")==null) output = new ArrayList<String>(); else output =dbParams.get("xmlColumn");
					output.add(rs1.getString("COLUMN_NAME"));
					dbParams.put("xmlColumn", output);
									
					ArrayList<String> upExcepColumns=null;
					if(dbParams.get("upExcepColumn")==null) upExcepColumns = new ArrayList<String>(); else upExcepColumns =dbParams.get("upExcepColumn");
					// upExcepColumn receives an empty placeholder per field only to keep it
					// index-aligned with the other lists.
					upExcepColumns.add("");
					dbParams.put("upExcepColumn", upExcepColumns);
					
					ArrayList<String> dbColumn=null;
					if(dbParams.get("dbColumn")==null) dbColumn = new ArrayList<String>(); else dbColumn =dbParams.get("dbColumn");
					dbColumn.add(rs1.getString("TARGET_COLUMN_NAME"));
					dbParams.put("dbColumn", dbColumn);
					
					ArrayList<String> dbDataType=null;
					if(dbParams.get("dbDataType")==null) dbDataType = new ArrayList<String>(); else dbDataType =dbParams.get("dbDataType");
					dbDataType.add(rs1.getString("DATA_TYPE"));
					dbParams.put("dbDataType", dbDataType);
					
					ArrayList<String> dbDataSize=null;
					if(dbParams.get("dbDataSize")==null) dbDataSize = new ArrayList<String>(); else dbDataSize =dbParams.get("dbDataSize");
					dbDataSize.add(rs1.getString("DATA_SIZE"));
					dbParams.put("dbDataSize", dbDataSize);
					
					ArrayList<String> dbPrimaryKeyInfo=null;
					if(dbParams.get("dbPrimaryKeyInfo")==null) dbPrimaryKeyInfo = new ArrayList<String>(); else dbPrimaryKeyInfo =dbParams.get("dbPrimaryKeyInfo");
					dbPrimaryKeyInfo.add(rs1.getString("IS_KEY"));
					dbParams.put("dbPrimaryKeyInfo", dbPrimaryKeyInfo);
					
					ArrayList<String> inType=null;
					if(dbParams.get("inType")==null) inType = new ArrayList<String>(); else inType =dbParams.get("inType");
					inType.add(rs1.getString("IN_TYPE"));
					dbParams.put("inType", inType);
					
					
					ArrayList<String> dbDataFormat=null;
					if(dbParams.get("dbDataFormat")==null) dbDataFormat = new ArrayList<String>(); else dbDataFormat =dbParams.get("dbDataFormat");
					dbDataFormat.add(rs1.getString("DATA_FORMAT"));
					dbParams.put("dbDataFormat", dbDataFormat);
					
					ArrayList<String> defaultValue=null;
					if(dbParams.get("defaultValue")==null) defaultValue = new ArrayList<String>(); else defaultValue =dbParams.get("defaultValue");
					defaultValue.add(rs1.getString("DEFAULT_VALUE"));
					dbParams.put("defaultValue", defaultValue);
				}	
				}

				DatabaseUtil.closeStatement(rs1); rs1 = null;	

				param_list = param_list.replaceFirst(",", "");

		}catch (Exception e) {
			throw e;
		}
		finally{ 
		 	if ( rs1 != null ) DatabaseUtil.closeStatement(rs1);
		}
		if("".equalsIgnoreCase(param_list)) param_list=null;
		return param_list;		
	}
	
	
	/**
	 * Overload that creates its own file logger before delegating.
	 */
	public static void HqdUpdater(String sql_file_name, String retail_id, Connection inbound_con, HashMap<String, String> metaData) throws Exception {
		HqdUpdater(sql_file_name, retail_id, inbound_con, metaData,
				new FileLogUtil("InboundUtil.class", SetupConfig.webDir, "InboundXmlLog.html", false));
	}
	
	/**
	 * Runs every query of a QueryManager script, in ascending order key because the map is a
	 * TreeMap, through one Statement on inbound_con. Each query can be limited to listed products.
	 * Placeholders are replaced and the query is optimised before it runs. Some SQL errors skip
	 * the query, and any other error stops the run with a message naming the script kind and the
	 * order key. The statement is closed in finally.
	 */
	public static void HqdUpdater(String sql_file_name, String retail_id, Connection inbound_con, HashMap<String, String> metaData, FileLogUtil fileLogger) throws Exception {
		// For Updating Hqd with any SQL File
		
		
		Statement stmt = null;

		String temp_dump_db = (String) metaData.get("temp_dump_db");

		fileLogger.log(Level.INFO, "Inside Migrate_RT ");
		fileLogger.log(Level.INFO, "sql file name is = " + sql_file_name);
		QueryManager qm;
		String product_orig,product,Query,baseProduct;
		double orderKey;
		try{
			qm = new QueryManager(sql_file_name);
			Set<Double> uniqueSet;
			TreeMap<Double, Hashtable<String, String>> sqlMap = qm.getQueries();

			uniqueSet = sqlMap.keySet();
			Iterator<Double> itr = uniqueSet.iterator();
			Hashtable<String, String> qryHashTemp;
			long s,e,S,E;
			S =  System.currentTimeMillis();
			stmt = inbound_con.createStatement();
			baseProduct = metaData.get("BASE_PRODUCT");
			// A BASE_PRODUCT contained in the literal "RPOS6" is normalised. For example, "RPOS6"
			// becomes "RPOS" before the product comparison.
			if("RPOS6".contains(baseProduct))
				baseProduct="RPOS";
			
			while(itr.hasNext()) {

				s = System.currentTimeMillis();							
				orderKey = ( (Double) itr.next() ).doubleValue(); 

				qryHashTemp = (Hashtable<String, String>) sqlMap.get(orderKey);			

				Query = (String) qryHashTemp.get("QUERY");

				product_orig = (String) qryHashTemp.get("PRODUCT");
				product = product_orig.toUpperCase();
				baseProduct = baseProduct.toUpperCase();

				try{
					// An empty PRODUCT runs the query for every base product. Otherwise the
					// upper-cased comma list must contain the base product exactly: "rpos,hq" runs
					// for RPOS. Entries are not trimmed, so "rpos, hq" holds " HQ".
					String[] productArr = product.split(",");
					ArrayList<String> productList = new ArrayList<String>(Arrays.asList(productArr));

					if("".equals(product))
						;
					else{
						if(!productList.contains(baseProduct))
							continue;

					}

					fileLogger.log(Level.INFO,  "Current Query order :"+orderKey);
		            //RetailOutletID replace the value from ##retail_id## arg 
					
					Query = Query.replaceAll("##DatabaseName##",temp_dump_db); 
					// replaceAll treats '$' and '\' in the replacement value as special, so the
					// database name and retail id are inserted as regex replacement strings.
					Query = Query.replaceAll("##retail_id##",retail_id); 
					String optimisedQuery = ConnectionUtil.queryOptimisation(Query.toString());								

					DBUtil.querylog("query from database util :"+optimisedQuery);
					stmt.executeUpdate(optimisedQuery);

					e =  System.currentTimeMillis();

					logger.log(Level.INFO,  "Time taken : "+(e-s)+"ms");
					fileLogger.log(Level.INFO,  "Time taken : "+(e-s)+"ms");	
					
				}catch (SQLException sqle) {
					logger.log(Level.INFO, "Problem in the query order "+orderKey+" product="+product+" query="+Query);
					fileLogger.log(Level.INFO, "Problem in the query order "+orderKey+" product="+product+" query="+Query);
					logger.log(Level.INFO, "error code ::" + sqle.getErrorCode());
					
					// Each error code is checked only together with its matching
					// ConnectionUtil.databaseType value. As the log line says, a matching error
					// skips the query as a missing base table, and the loop continues with the
					// next order key.
					if ((sqle.getErrorCode()==1146 && ConnectionUtil.databaseType==0)||(sqle.getErrorCode()==942 && ConnectionUtil.databaseType==1)||(sqle.getErrorCode()==-204 && ConnectionUtil.databaseType==4)) {
						fileLogger.log(Level.INFO,  "Skipping order :"+orderKey+" since Base table doesn't exist...");
						continue;
					}

					if ((sqle.getMessage().indexOf("ORA-00955: name is already used by an existing object") >= 0)) {
						fileLogger.log(Level.INFO,  "Skipping order :"+orderKey+" since name is exists (DDL statement)...");
						continue;
					}
					// The label is chosen by the first substring the script name contains, checked
					// in this order. For example, "oracle_migrate_rt_complete.xml" gets the
					// Migrate RT label, because "deleted_records" is absent.
					String err_info="";
					if (sql_file_name.contains("deleted_records"))
						err_info=" - Deleted Recs - Qry Order : ";
					else if (sql_file_name.contains("migrate_rt"))
						err_info=" - Migrate RT - Qry Order : ";
					else if (sql_file_name.contains("cs"))
						err_info=" Migrate CS_HQ - Qry Order: ";
					else
						err_info=" - Migrate HQ - Qry Order : ";
					throw new Exception(sqle.getMessage() + " " + err_info + orderKey);
					}
			} 
			E =  System.currentTimeMillis();
			fileLogger.log(Level.INFO,  "Net Time taken : "+(E-S)+"ms");
		}  catch ( Exception e1 ) {          
          logger.log(  Level.INFO, " Error in HqUpdater: doUpdate :" + e1 );

          // The exception is passed to analyzeSQLException on the connection before it is rethrown
          // to the caller.
          DBUtil.analyzeSQLException(inbound_con, e1);

          throw e1;  
      } finally{
      try
          {
              if( stmt!= null )
                  stmt.close();
          }
          catch( SQLException e )
          {
              logger.log(  Level.INFO, DebugUtil.getStacktraceAsString(e) );
          }
      }
	}
	
	
	



	/**
	 * Creates the static gLogger only when none exists yet, which also affects later callers, then
	 * delegates.
	 */
	public static void executeMigration(Connection con,Connection inbound_con, HashMap<String, String> params,String masterId,String tempDB,HashMap<String,String>metaData,HashMap<String, Object> paramObject,String migType) throws Exception{
		if(gLogger==null)
			gLogger = new FileLogUtil("InboundUtil.class", SetupConfig.webDir, "InboundXmlLog.html", true);
		executeMigration(con, inbound_con, params, masterId, tempDB, metaData, paramObject, migType, gLogger);
	}
	

	/**
	 * Selects the pre, post or per-segment migration rows for this master, in QRY_ORDER. Each row
	 * is checked, its SQL template evaluated, and the row handled by its posting type on the
	 * chosen connection. Values the macro utility gathered are merged into metaData and
	 * paramObject. On failure it writes a Failed audit row and throws a plain Exception that
	 * carries the query order.
	 */
	public static void executeMigration(Connection con,Connection inbound_con, HashMap<String, String> params,String masterId,String tempDB,HashMap<String,String>metaData,HashMap<String, Object> paramObject,String migType, FileLogUtil gLogger) throws Exception{
		ResultSet rs = null;
		
		if(paramObject.get("connObjects")==null)
			paramObject.put("connObjects",new HashMap<String,Connection>());
		HashMap<String,Connection> connObjects = (HashMap<String,Connection>)paramObject.get("connObjects");

		String qry_order = "";
		String calling_type="";
		String sql_query = null;
		int no_rows_affected = 0;

		String ib_log_id = params.get("ib_log_id");
		if(ib_log_id==null) ib_log_id = "0";
		
		long start= System.currentTimeMillis();
		String msg = migType;
		if("mig".equalsIgnoreCase(migType)) msg = "ib";
		
		gLogger.log(Level.INFO,"==================Inside "+msg +" Migration =================");

		try {
			String sql = "";

			if ("post".equalsIgnoreCase(migType)) {

				sql = "SELECT SQL_QUERY,DB_TYPE,POSTING_TYPE,QRY_ORDER,ifnull(CONN_NAME,'default') CONN_NAME,CHK_QRY,CHK_TYPE  from erp_ib_post_migration   where MASTER_ID="
						+ masterId + " ORDER BY QRY_ORDER";
				calling_type ="2";
			} else if ("pre".equalsIgnoreCase(migType)) {

				sql = "SELECT SQL_QUERY,DB_TYPE,POSTING_TYPE,QRY_ORDER,ifnull(CONN_NAME,'default') CONN_NAME,CHK_QRY,CHK_TYPE  from erp_ib_pre_migration   where MASTER_ID="
						+ masterId + " ORDER BY QRY_ORDER";
				calling_type="1";
			}else if ("mig".equalsIgnoreCase(migType)) {

				sql = "SELECT SQL_QUERY,DB_TYPE,POSTING_TYPE,QRY_ORDER,ifnull(CONN_NAME,'default') CONN_NAME,CHK_QRY,CHK_TYPE  from erp_ib_migration   where MASTER_ID="
						+ masterId + " and SEGMENT_ID="+params.get("out_current_segment_id")+"  ORDER BY QRY_ORDER";

				calling_type ="3";
			}

			String processType=params.get("processType");
			String PostingDB=params.get("PostingDB");

			// When processType and PostingDB are both "2", ##DatabaseName## becomes a schema
			// prefix; for example, tempDB "stage" turns "##DatabaseName##T1" into "stage.T1".
			// Otherwise the placeholder is removed, leaving bare table names.
			boolean temp_db = "2".equalsIgnoreCase(processType)
			&& "2".equalsIgnoreCase(PostingDB);
			String dump_db = "";
			if (temp_db) {
				dump_db = tempDB + ".";
			}

			rs = DatabaseUtil.getResultSet(con,sql);

			Context context = null;
			WebMacro wm = new WM();
			context = wm.getContext();
			// The macro utility is exposed to templates under two names. The values it stores
			// under ib_log_id are merged into metaData after the loop.
			CommInboundMacroUtil inboundMacroUtil=new CommInboundMacroUtil(con,1000,ib_log_id);
			if(metaData==null)
				metaData = new HashMap<String, String> ();

			context.put("SAPMacroUtil",inboundMacroUtil);
			context.put("InboundMacroUtil",inboundMacroUtil);
			// metaData entries are copied into the context once, before the loop, so the context
			// keeps the values present at that moment.
			if(metaData!=null)
				for(String key:metaData.keySet()){
					context.put(key,metaData.get(key));
				}

			Template incomingChange = null;

			while (rs.next()) {
				// Counts processed migration rows only when the caller has seeded
				// current_row_count in paramObject.
				Integer curRowCount=(Integer)paramObject.get("current_row_count");
				if(curRowCount!=null)
					paramObject.put("current_row_count",curRowCount + 1);


				String sqlTemplate = rs.getString("SQL_QUERY");
				String posting_type = rs.getString("POSTING_TYPE");
				String conn_name = rs.getString("CONN_NAME");
				String chk_qry = rs.getString("CHK_QRY");	
				int chk_type = rs.getInt("CHK_TYPE");
				qry_order = rs.getString("QRY_ORDER");

				sql_query = null;
				
				String migrationQuery = sqlTemplate.replaceAll("##DatabaseName##", dump_db);

				
				

				Connection conExt = null;
				// A null or "default" name uses inbound_con. Any other name is opened once per
				// run, given inbound_con's auto-commit mode so that commitConnections can commit
				// or roll it back together with it, and cached in connObjects for insertRecord to
				// close.
				if(conn_name==null || "default".equalsIgnoreCase(conn_name))
					conExt = inbound_con;
				else{

					if(connObjects.get(conn_name)==null){
						conExt = ConnectionUtil.getConnection(conn_name); 
						conExt.setAutoCommit(inbound_con.getAutoCommit());
						connObjects.put(conn_name, conExt);
					}

					conExt = connObjects.get(conn_name);
				}
				

				// A check query that is null, the text "null", or empty is ignored. Otherwise it
				// is macro-expanded with metaData. Type 1 needs a record to exist on con, not on
				// conExt, and type 2 needs the expression to evaluate true. A failed check skips
				// the row without an audit entry.
				if (!(chk_qry==null||"null".equalsIgnoreCase(chk_qry)  || "".equalsIgnoreCase(chk_qry) )) {
					
					if(metaData!=null)
						chk_qry = CommOutboundUtil.getStringUsingMacro(chk_qry, metaData);
					
					
					if(chk_type==1 && !DatabaseUtil.isRecordExists(con,chk_qry)){
						logger.log(  Level.INFO, "Data Is not Available for this Query ==============================" + chk_qry + "\n  \n  \n");
						continue;
					}
					if(chk_type==2 && !CommOutboundUtil.getStringUsingEval(chk_qry)){
						logger.log(  Level.INFO, "Data Is not Available for this Statement ==============================" + chk_qry + "\n  \n  \n");
						continue;
					}
				}


				gLogger.log(Level.INFO, "Current Query Order :" + qry_order+"\n");
				
				logger.log(Level.INFO,"metaData===========>>>>>>>>>>>>"+metaData+"\n\nmigType======>>>>>>"+migType+"\n\nqryOrder======>>>>>>"+qry_order);

				
				if(metaData!=null){
					// metaData is never null at this point, so both keys are rewritten before each
					// row. This also resets any "T_" value that a previous type 2 row set.
					metaData.put("dump_db", dump_db);
					metaData.put("temp_dump_db", tempDB);
				}
				// The template is parsed again for each row because migrationQuery changes each
				// time.
				incomingChange = new StringTemplate(wm.getBroker(), migrationQuery);
				incomingChange.parse();

				sql_query = incomingChange.evaluateAsString(context);	

				if (sql_query != null) {
					sql_query = sql_query.trim();
				}
				long s = System.currentTimeMillis();

				// Type 1 runs the evaluated SQL. Type 5 runs migrationQuery without template
				// evaluation. Only these two update no_rows_affected, so other types log the
				// previous count. Types other than 1, 2, 4, 5, 7 and 8 run nothing.
				if ("1".equalsIgnoreCase(posting_type)){ 
					no_rows_affected = DatabaseUtil.executeQuery(conExt,sql_query);
				}else if ("2".equalsIgnoreCase(posting_type)&&(metaData!=null)){

					String RETAIL_OUTLET_ID = metaData.get("RETAIL_OUTLET_ID");
					String bkp_type = metaData.get("BKP_TYPE");

					String bkptempType = bkp_type;
					HashMap<String, String> mtrDta_parm = new HashMap<String, String>();

					String Migrate_HQ = null;
					String Migrate_Hq_Daily = null;
					String Migrate_Rt = null;
					String Migrate_Rt_Daily = null;

					// The script is chosen by the global ConnectionUtil.databaseType and by
					// BKP_TYPE. For example, type 0, BKP_TYPE "complete" and evaluated text
					// "MIGRATE_HQ" resolve to sqlScriptDir/output/mysql_migrate_complete.xml; any
					// other BKP_TYPE picks the daily variant.
					if (ConnectionUtil.databaseType == 1) {
						Migrate_HQ = "output" + fs + "oracle_migrate_complete.xml";
						Migrate_Rt = "output" + fs + "oracle_migrate_rt_complete.xml";
						Migrate_Hq_Daily = "output" +  fs + "oracle_migrate_daily.xml";
						Migrate_Rt_Daily = "output" + fs + "oracle_migrate_rt_daily.xml";
					}else if(ConnectionUtil.databaseType == 0){
						Migrate_HQ = "output" + fs + "mysql_migrate_complete.xml";
						Migrate_Hq_Daily = "output" + fs + "mysql_migrate_daily.xml";
						Migrate_Rt = "output" + fs + "mysql_migrate_rt_complete.xml";
						Migrate_Rt_Daily = "output" + fs + "mysql_migrate_rt_daily.xml";

					} else if (ConnectionUtil.databaseType == 4) {

						Migrate_HQ = "output" + fs + "db2_migrate_complete.xml";
						Migrate_Hq_Daily = "output" + fs+ "db2_migrate_daily.xml";
						Migrate_Rt = "output"+ fs + "db2_migrate_rt_complete.xml";
						Migrate_Rt_Daily = "output"+ fs + "db2_migrate_rt_daily.xml";
					}

					String migrateHQ_PATH = SetupConfig.sqlScriptDir+ fs + Migrate_HQ;
					String migrateHQ_Daily_PATH = SetupConfig.sqlScriptDir+ fs + Migrate_Hq_Daily;
					String migrateRT_PATH = SetupConfig.sqlScriptDir+ fs + Migrate_Rt;
					String migrateRT_Daily_PATH = SetupConfig.sqlScriptDir+ fs + Migrate_Rt_Daily;

					if ("complete".equalsIgnoreCase(bkptempType)) {
						mtrDta_parm.put("MIGRATE_RT", migrateRT_PATH);
						mtrDta_parm.put("MIGRATE_HQ", migrateHQ_PATH);
					} else {

						mtrDta_parm.put("MIGRATE_RT", migrateRT_Daily_PATH);
						mtrDta_parm.put("MIGRATE_HQ", migrateHQ_Daily_PATH);
					}
					// For type 2, the evaluated text must be exactly MIGRATE_RT or MIGRATE_HQ; it
					// is replaced by the script path.
					sql_query = (String) mtrDta_parm.get(sql_query);
					// An RT script path sets temp_dump_db to "T_", which HqdUpdater puts in place
					// of ##DatabaseName##.
					if (sql_query.indexOf("migrate_rt") > 0) {
						metaData.put("temp_dump_db", "T_");
					}
					HqdUpdater(sql_query, RETAIL_OUTLET_ID, conExt, metaData, gLogger);
				}else if ("4".equalsIgnoreCase(posting_type)&&(metaData!=null)){
					// Type 4 expects "retailId,method[,arg...]", with at least two parts. Each
					// extra part becomes a String argument. For example, "R1,refresh,a,b" calls
					// refresh with two String parameters on conExt.
					String[] postingArguments = sql_query.split(",");
					String retail_id = postingArguments[0];
					String methodName = postingArguments[1];

					if(postingArguments.length>2){
						Class [] c = new Class[postingArguments.length-2];

						Object [] objArr = new Object[postingArguments.length-2];
						for(int i=2; i<postingArguments.length; i++){
							c[i-2]=String.class;
							objArr[i-2]= new String(postingArguments[i]);				 
						}
						ERPUtil.CalldynamicMethod(retail_id, methodName,c, objArr, conExt);

						logger.log(  Level.INFO, "inside 4################ at line 1159");
					}else{
						Class [] c = new Class[0];

						Object [] objArr = new Object[0];
						 
						ERPUtil.CalldynamicMethod(retail_id, methodName,c, objArr, conExt);

						logger.log(  Level.INFO, "inside 4################ at line 1166");
					}

				}else if ("5".equalsIgnoreCase(posting_type)
						&& (metaData != null)) {
					no_rows_affected=DatabaseUtil.executeQuery(conExt,migrationQuery);
				}else if ("7".equalsIgnoreCase(posting_type)
						&& (metaData != null)) {
					// During post-migration, pending work on inbound_con and the extra connections
					// is committed before the command starts, and auto-commit stays on afterwards.
					// insertRecord's later commit checks then find nothing to commit.
					if(inbound_con.getAutoCommit()==false && "post".equals(migType))					{
						inbound_con.commit();
						inbound_con.setAutoCommit(true);

						commitConnections(paramObject,true);
					}
					// The evaluated text supplies the arguments after the fixed executable. For
					// example, "x,y" gives cmd.exe, /c, the executable, x, y. The command runs in
					// the current working directory.
					String commands[] = {"cmd.exe","/c","..\\..\\CallDLLfromERP.exe"};

					String dllparams[] = sql_query.split(",");

					int commandLen = commands.length+dllparams.length;

					commands = new String[commandLen];

					commands[0] = "cmd.exe";
					commands[1] = "/c";
					commands[2] = "..\\..\\CallDLLfromERP.exe";
					int added = 2;
					for(int ii=0;ii<dllparams.length;ii++)
						commands[added+ii+1]=dllparams[ii];

					String[] result = SystemUtil.executeCommand(commands,new File("."));
					
					logger.log(Level.INFO, "output="+result[0]);
					logger.log(Level.INFO, "error="+result[1]);
				}else if ("8".equalsIgnoreCase(posting_type)
						&& (metaData != null)) {

					// Type 8 runs the evaluated text as the command itself. For example, "dir,/b"
					// gives cmd.exe, /c, dir, /b.
					String commands[] = {"cmd.exe","/c"};

					String dllparams[] = sql_query.split(",");

					int commandLen = commands.length+dllparams.length;

					commands = new String[commandLen];

					commands[0] = "cmd.exe";
					commands[1] = "/c";
					int added = 1;
					for(int ii=0;ii<dllparams.length;ii++)
						commands[added+ii+1]=dllparams[ii];

					String[] result = SystemUtil.executeCommand(commands,new File("."));
					logger.log(Level.INFO, "output="+result[0]);
					logger.log(Level.INFO, "error="+result[1]);
				}

				long e = System.currentTimeMillis();

				logger.log(Level.INFO, "Time taken : " + (e - s) + "ms");
				gLogger.log(Level.INFO, "Time taken : " + (e - s) + "ms \n");

				// A Completed audit row is written for each executed row only when
				// DEBUG_MIG_COUNT_ENABLE is set. Failure rows are written in every case.
				if (ConnectionUtil.DEBUG_MIG_COUNT_ENABLE) {
					DatabaseUtil.executeQueryAuto("insert into erp_inbound_log_info "
									+ "(IB_TRAN_ID,NO_ROWS_AFFECTED,CALLING_TYPE,IB_MASTER_ID,QRY_ORDER"
									+ ",PROCESS_TIME,STATUS)  "
									+ "values ('"
									+ ib_log_id
									+ "','"
									+no_rows_affected
								+ "','"+calling_type
								+ "','"+masterId
								+ "','"+qry_order
								+ "',now(),'Completed' )");
				}
			}


			// Values that templates stored through the macro utility for this log id flow into
			// metaData, and from there into paramObject's map, which insertRecord reads after
			// import.
			if(inboundMacroUtil.getParam().get(ib_log_id)!=null)
				metaData.putAll((Map) inboundMacroUtil.getParam().get(ib_log_id));
			
			logger.log(Level.INFO,":::::::::::::::::::::::::::::::::::::::::::::metadat from inboundmacroutil:::::::::::"+metaData+"::::::::::::mig type::::::::::"+migType);

			if(paramObject.get("metaData")==null)
				paramObject.put("metaData", metaData);
			else{
				((HashMap<String,String>)paramObject.get("metaData")).putAll(metaData);
			}

			DatabaseUtil.closeStatement(rs);
			rs = null;

		} catch ( UserDefinedCommonException e )
	  	 {  
 			// Failure handling writes an audit row with the escaped message, then throws a plain
 			// Exception carrying getErrorMsg. Rolling back is left to insertRecord.
 			String err_message = ConnectionUtil.getEscapeString(e.getMessage());
 			logger.log(Level.INFO, "problem in " + migType + " migration qry order: "+qry_order);
 			gLogger.log( Level.INFO, "problem in " +msg+ " migration \nQuery Order : "+qry_order+"\nNo of Rows Affected : "+
 					no_rows_affected +" \nReason : "+err_message+"\nQuery: \n" + sql_query + "\n\n");
 			DatabaseUtil.executeQueryAuto("insert into erp_inbound_log_info "
					+ "(IB_TRAN_ID,NO_ROWS_AFFECTED,CALLING_TYPE,IB_MASTER_ID,QRY_ORDER"
					+ ",PROCESS_TIME,STATUS,REMARKS)  "
					+ "values ('"
					+ ib_log_id
					+ "','"
					+no_rows_affected
				+ "','"+calling_type
				+ "','"+masterId
				+ "','"+qry_order
				+ "',now(),'Failed','"+err_message+"' )");
			 logger.log(  Level.INFO, DebugUtil.getStacktraceAsString(e) );

			 throw new Exception(" message:" + e.getErrorMsg());
		} catch ( Exception e ) {
			String err_message = ConnectionUtil.getEscapeString(e.getMessage());
			gLogger.log( Level.INFO, "problem in " +msg + " migration \nQuery Order : "+qry_order+"\nNo of Rows Affected : "+
					no_rows_affected + " \nReason : "+err_message+"\nQuery: \n" + sql_query + "\n\n");
			logger.log(  Level.INFO, "problem in " + migType + " migration qry order: "+qry_order);

			DatabaseUtil.executeQueryAuto("insert into erp_inbound_log_info "
					+ "(IB_TRAN_ID,NO_ROWS_AFFECTED,CALLING_TYPE,IB_MASTER_ID,QRY_ORDER"
					+ ",PROCESS_TIME,STATUS,REMARKS)  "
					+ "values ('"
					+ ib_log_id
					+ "','"
					+no_rows_affected
				+ "','"+calling_type
				+ "','"+masterId
				+ "','"+qry_order
				+ "',now(),'Failed','"+err_message+"' )");

			logger.log(  Level.INFO, DebugUtil.getStacktraceAsString(e) );

			// The original exception type is lost; callers receive a plain Exception whose message
			// names the migration type and query order.
			throw new Exception( "problem in " + migType + " migration qry order: "+qry_order + "\n Exception:"+e.getMessage());
		}finally{

			// Closes the migration result set if a failure left it open, and logs the total time
			// for all rows.
			if (rs != null)
				DatabaseUtil.closeStatement(rs);

			long e =  System.currentTimeMillis();
			gLogger.log(Level.INFO, "Net Time taken for "+msg+" Migration : " + (e - start) + "ms");

		}		
	}



	/**
	 * Delegates with no receive reference and no parameter map; failures are logged and rethrown.
	 */
	public static void doProcessInboundFile(Connection con, String filePath,String fileType)
	throws Exception {
		try{
			doProcessInboundFile(con, filePath, fileType,null,null);
		}catch(Exception e){
			logger.log(  Level.INFO, DebugUtil.getStacktraceAsString(e) );
			throw e;
		}
	}


	/**
	 * The file must exist. Among default-class masters of fileType, a master matches when its
	 * pattern, with "(.*)" removed, appears case-insensitively anywhere in the file name, and the
	 * longest pattern wins. For example, "ORD_DAILY_1.csv" matches both ORD and ORD_DAILY and
	 * picks ORD_DAILY. The file is then imported in place through insertRecord.
	 */
	public static void doProcessInboundFile(Connection con, String filePath, String fileType, String recvRefId, HashMap<String, Object> param) throws Exception {

		File fName = new File(filePath);
		if(!fName.exists()){
			throw new Exception("please check file path:::" + filePath );
		}
		String filename = fName.getName();
		String targetDir =  fName.getParent();

		if(param==null) param = new HashMap<String,Object>();

		ResultSet rs = null;
		try {
			StringBuilder sb = new StringBuilder();
			String masterId;
			sb.setLength(0);
			
			sb.append("select MASTER_ID ,CSV_GEN_TYPE ");
			
			// Only the string-search function and the length function differ between the three SQL
			// branches, chosen by ConnectionUtil.databaseType.
			if (ConnectionUtil.databaseType == 1)
				sb.append(" , LENGTH(FILENAME_PATTERN) PATTERNLEN from erp_inbound_master where  instr('"+ConnectionUtil.getEscapeString(filename.toUpperCase())+"',upper(replace(ifnull(filename_pattern,''),'(.*)','')),1) > 0");
			else if (ConnectionUtil.databaseType == 0)
				sb.append(" , LENGTH(FILENAME_PATTERN) PATTERNLEN  from erp_inbound_master where  instr('"+ConnectionUtil.getEscapeString(filename.toUpperCase())+"',upper(replace(ifnull(filename_pattern,''),'(.*)',''))) > 0");
			else
				sb.append(" , LEN(FILENAME_PATTERN) PATTERNLEN from erp_inbound_master where  charindex(upper(replace(ifnull(filename_pattern,''),'(.*)','')),'"+ConnectionUtil.getEscapeString(filename.toUpperCase())+"',1) > 0 ");
	
			sb.append("  AND TYPE='"+fileType+"' and ifnull(PROCESS_CLASSNAME,'default') = 'default' order by PATTERNLEN desc");

			String csvGenType="";
			
			rs = DatabaseUtil.getResultSet(con, sb.toString());
			if (rs.next()) {
				masterId = rs.getString("MASTER_ID");
				csvGenType = rs.getString("CSV_GEN_TYPE");
			}else{
				logger.log(Level.INFO,
						"File pattern not available. Cannot import - "+filename);
				throw new Exception(
						"File pattern not available. Cannot import - "+filename);
			}
			rs.close();rs=null;

			CommInboundUtil inboundUtil = new CommInboundUtil();
			HashMap<String, String> cmn_params = new HashMap<String, String>();

			cmn_params.put("IS_ARCHIVAL","NO");
			cmn_params.put("FILE_NAME",filename);
			cmn_params.put("bkpDirectory",targetDir);
			cmn_params.put("md_bkpType","period");  
			cmn_params.put("fileGenFormat", csvGenType);
			// A blank recvRefId becomes "0". A null one stays null, and insertRecord turns it into
			// "0".
			if(recvRefId!=null && recvRefId.trim().length()==0)
				recvRefId="0";
			// Pram_Values entries are applied after the defaults, so they can replace them, but
			// RECV_REF_ID is set last and always wins.
			if(param.get("Pram_Values")!=null)
				cmn_params.putAll((HashMap<String,String>)param.get("Pram_Values"));
			cmn_params.put("RECV_REF_ID",recvRefId);
			
			// param is passed as paramObject, so after the call the caller can see the metaData
			// and connObjects entries that the run left in it.
			inboundUtil.insertRecord(con, null, masterId, cmn_params, param, null);


		} catch (Exception e) {
			logger.log(  Level.INFO, DebugUtil.getStacktraceAsString(e) );
			throw e;
		} finally {
			if (rs != null) DatabaseUtil.closeStatement(rs);
		}
	}

	

	/**
	 * Runs the regex-based lookup with md_bkpType "complete"; failures are logged and rethrown.
	 */
	public static void doProcessInboundFile(String filePath, String targetDir,String fileType)throws Exception {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("md_bkpType","complete");  
		try{
			ProcessInboundFile(filePath,targetDir, fileType, param);
		}catch(Exception e){
			logger.log(  Level.INFO, DebugUtil.getStacktraceAsString(e) );
			throw e;
		}
	}


	/**
	 * Finds the master by regex over all rows of fileType and returns quietly when none matches.
	 * The default class moves the file into targetDir, opens its own connection and calls
	 * insertRecord, writing its keys into the caller's param map. CSV_METADATA_IB and any other
	 * class name get the original filePath. A custom class must implement InboundProcessInterface.
	 */
	public static void ProcessInboundFile(String filePath, String targetDir, String fileType,HashMap<String, String> param) throws Exception {
		logger.log(Level.INFO, "inbound csv ~~~~~~~~~~~~~~~~~~~~~~~~~~" + filePath);
		File fName = new File(filePath);
		String filename=fName.getName();
		String targetFile = targetDir + File.separator+ fName.getName();
		File gFile = new File(targetFile);
		String masterId=null;
		logger.log(Level.INFO, "inbound csv ++++++++++++" + filePath);
		Connection con = null;		
		ResultSet rs0 = null;
		String csvGenType="";
		String this_csv_filename = fName.getName(); // csvFile name

		try {
			String q1 = "select MASTER_ID,FILENAME_PATTERN,ifnull(PROCESS_CLASSNAME,'default') PROCESS_CLASSNAME,CSV_GEN_TYPE  from erp_inbound_master WHERE TYPE='"+fileType+"'";

			String processClass=null;

			rs0 = DatabaseUtil.getResultSet(q1);
			masterId = "";
			while(rs0.next()){
				String csv_filename_pattern = rs0.getString("FILENAME_PATTERN");
				// Overwritten on every row read, so after the break it holds the value from the
				// matching row.
				csvGenType = rs0.getString("CSV_GEN_TYPE");				

				if(csv_filename_pattern.indexOf(".")<=0)
					csv_filename_pattern +="(.*)";


				if(this_csv_filename.matches(csv_filename_pattern)){
					logger.log(Level.INFO, "csv_filename_pattern inside  ======" + csv_filename_pattern + ":"+ "csv_filename_pattern: " + this_csv_filename);
					processClass = rs0.getString("PROCESS_CLASSNAME");
					
					masterId = rs0.getString("MASTER_ID");
					logger.log(Level.INFO, "===========master id========" +masterId +" =======class name ======"+processClass);
					break;
				}
			 
			}

			DatabaseUtil.closeResultSet(rs0);
			rs0.close();rs0=null;

			if("".equalsIgnoreCase(masterId))  {
				logger.log(  Level.INFO, "master id is empty hence quitting ");
				return;
			}
			
			// The stored master id must be numeric, or parseInt throws before any processing
			// starts.
			int masterIdi = Integer.parseInt(masterId);
			
			if("default".equalsIgnoreCase(processClass)){
				con = ConnectionUtil.getConnection();
				boolean isMovable  = false;

				try{
					// A false result from renameTo is treated as a locked file: the file stays
					// where it is and the method returns without importing.
					isMovable = fName.renameTo(gFile);
				}catch(Exception e){
					logger.log(  Level.INFO, DebugUtil.getStacktraceAsString(e) );
					return;
				}

				if(!isMovable){
					logger.log(Level.INFO,	"File " + fName + " is locked now. skipping the processing...");
					return;
				}
					HashMap<String, Object> params = new HashMap<String, Object>();

				CommInboundUtil inboundUtil = new CommInboundUtil();
				param.put("IS_ARCHIVAL","NO");
				param.put("FILE_NAME",filename);
				param.put("bkpDirectory",targetDir);
				param.put("fileGenFormat", csvGenType);

				logger.log(Level.INFO,"calling in bound from csv aup process====");
				
				try {
						 
					inboundUtil.insertRecord(con, null, masterId, param, params, null);

				}catch (Exception e) {
			  	    throw e;
			    }	

				logger.log(Level.INFO,"finished=============================================*****************************************************====");

				con.close();
				con = null;
			}else{
				if("CSV_METADATA_IB".equalsIgnoreCase(processClass)){
					HashMap<String,String> metaData = new HashMap<String,String>();
					metaData.put("bkpDirectory",targetDir);
					
					logger.log(Level.INFO,"********************customised inbound calling type CSV_METADATA_IB********************************** ");
					CSVMetadataInboundProcessor customer =  new CSVMetadataInboundProcessor();
					customer.doProcessInboundFile(filePath, masterIdi, metaData);
				} else {
					logger.log(Level.INFO,"********************customised inbound calling********************************** ");
	
					try {
						Class classDefinition = Class.forName(processClass);
						if(InboundProcessInterface.class.isAssignableFrom(classDefinition)){
	
							InboundProcessInterface customer =  (InboundProcessInterface)classDefinition.newInstance();
							HashMap<String,String> metaData = new HashMap<String,String>();
							try{
								customer.doProcessInboundFile(filePath, masterIdi, metaData);
							} catch (Exception e) {
					  	       throw e;
						    }
						}else{
							throw new Exception("Classname '"+processClass+"' not an instance of CSVInboundProcessInterface");
						}
					} catch (Exception e) {
				  	       throw e;
					}
				}
			}
		}catch (Exception e) {

			logger.log(  Level.INFO, DebugUtil.getStacktraceAsString(e) );
			throw e;

		}finally {
			// Closes the connection when insertRecord threw before the normal close; an error
			// while closing is only logged.
			if(con!=null)try{
				con.close();
			
			}catch(Exception e){
				logger.log(  Level.INFO, DebugUtil.getStacktraceAsString(e) );
			}

			if (rs0 != null)
				DatabaseUtil.closeResultSet(rs0);
			
		}
	}

	/**
	 * Only sets the standalone connection flag; no file is processed.
	 */
	public static void main(String args[]){
		try{
			SetupConfig.connection_standalone = true;
		}catch(Exception e){
			logger.log(  Level.INFO, DebugUtil.getStacktraceAsString(e) );
		}
	}
}
