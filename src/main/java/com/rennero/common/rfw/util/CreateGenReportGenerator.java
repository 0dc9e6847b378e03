/*
 * Loads report definitions from an XML file into the report tables over one JDBC connection.
 * updateDefaultValue parses the file and reads the file-wide reportlist_constant defaults, and it
 * may first delete old rows in the report id range. For each report element it then inserts or
 * updates an sr_report_base row, writes the long text columns with bound parameters, and passes
 * the element to processMenuSecondLevel, which writes the columns, order, grouping, totals,
 * buttons, schedule parameters and script code. Files whose names contain report_header_gen.xml go
 * to updateReportHeaderValues instead, which writes med_report_header_dtl rows and reuses
 * processMenuSecondLevel for each header's columns. Static maps and lists carry state between
 * these steps: ht across files, the two constant maps and the property collections within one
 * file, and paramList and paramCheckList from the latest report to editLinkCheck, so doInit must
 * run before any of them is used.
 */
package com.rennero.common.rfw.util;

import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DBUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.DebugUtil;
import com.rennero.raymedi.common.util.DefaultValueUpdateInterface;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreateGenReportGenerator implements DefaultValueUpdateInterface
{
private static final Logger LOGGER = Logger.getLogger("CreateGenReportGenerator.class");  
/**
 * Duplicate-id register: it maps "reportId,outletId" to the name of the file where that pair was
 * first seen. doInit creates it lazily, and it is not reset between updateDefaultValue calls, so
 * it detects duplicates across files until clearDuplicateCheckHashMap empties it.
 */
private static Map ht = null;

/**
 * Fallback values for column attributes, used by processMenuSecondLevel when neither the column,
 * the report constants nor the list constants give a value. They are pasted into SQL text as
 * written, so "0" becomes a numeric literal and "T" is quoted by the query itself.
 */
private static final String DEFAULT_COL_COUNT_VALUE            = "0";
private static final String DEFAULT_COL_WIDTH_VALUE            = "10";
private static final String DEFAULT_COL_GROUPTOTALALL_VALUE    = "0";
private static final String DEFAULT_COL_HIDE_VALUE             = "0";
private static final String DEFAULT_COL_TYPE_VALUE             = "T";
private static final String DEFAULT_COL_SELECTED_VALUE         = "1";
private static final String DEFAULT_COL_HIDE_ALLOW_VALUE       = "0";
private static final String DEFAULT_COL_TOTAL_ALLOW_VALUE      = "0";
private static final String DEFAULT_COL_GROUPTOTAL_ALLOW_VALUE = "0";
private static final String DEFAULT_COL_COUNT_ALLOW_VALUE      = "0";
private static final String DEFAULT_COL_GROUP_ALLOW_VALUE      = "0";
private static final String DEFAULT_COL_MRF_FILTER             = "0";
private static final String DEFAULT_COL_MRF_COLUMN_REMOVED     = "0";
private static final String DEFAULT_COL_MRF_GROUP              = "0";
private static final String DEFAULT_COL_MRF_TOTAL              = "0";
/**
 * A null default is concatenated into the SQL string as the text null, so the database column
 * receives SQL NULL for these attributes.
 */
private static final String DEFAULT_COL_MRF_FLDNAMES           = null;
private static final String DEFAULT_COL_MRF_TABNAME            = null;
private static final String DEFAULT_COL_MRF_KEYFIELD           = null;
private static final String DEFAULT_COL_MRF_WHEREKEYFIELD      = null;
private static final String DEFAULT_COL_MRF_TBLNAME_DESC       = null;
private static final String DEFAULT_COL_MRF_LOV_FLDNAME        = "";
private static final String DEFAULT_COL_MRF_NUMERIC_FIELD	   = "0";
private static final String DEFAULT_COL_MRF_FORMULA	 	       = null;
private static final String DEFAULT_COL_MRF_TODELETE	 	   = null;
private static final String DEFAULT_MRF_SUB_COLUMN	 		   = null;
private static final String DEFAULT_COL_IDENTITY	 		   = "0";
private static final String DEFAULT_REF_GROUPBY	 		   	   = null;
/**
 * Outlet id used when a report has no retail_outlet_id; it is pasted unquoted into the SQL, as in
 * " and RETAIL_OUTLET_ID = 5".
 */
private static       String DEFAULT_RETAIL_OUTLET_ID		   = "5";
private static final String DEFAULT_COL_MRF_REL_KEYFIELD       = null;
/**
 * Header id that processMenu hands to processMenuSecondLevel for ordinary reports; the header path
 * passes the header's own id instead.
 */
private static final String DEFAULT_COL_MRF_HEADER_ID          = "0";
//multi tenancy flag read from db_config.ini; duplicate report id check is done only when it is FALSE.
private static String isMultiTenant="FALSE";
private static final String DEFAULT_MOBILE_HIDE                = "0";
private static final String DEFAULT_SCREEN_HIDE                = "0";
/**
 * Per-report constants from report_constant elements; processMenuSecondLevel clears the map at the
 * start of each report, so one report's constants never reach the next.
 */
private static final Map REPORTCONSTMAP = new HashMap();
/**
 * File-wide constants from reportlist_constant elements; getColumnValue consults them only after
 * the column attributes and REPORTCONSTMAP.
 */
private static final Map REPORTLISTCONSTMAP = new HashMap();

/**
 * Properties gathered from report-properties elements while a file is processed, each stored as
 * {outletId, reportId, name, value}; processReportProperties writes them once after the last
 * report.
 */
private static ArrayList<String[]> reportPropertiesList = null;
/**
 * Keys "outlet##report##property" for properties already in sr_report_props; keys named again in
 * the XML are removed, and whatever remains is deleted by processReportProperties.
 */
private static Set<String> toDeleteReportPropertiesSet = null;

/**
 * Holds "min-max" from the first reportlist element. When both attributes are absent, getAttribute
 * yields empty strings and the value is "-", which deleteExistingOldRecords reads as "no id
 * range".
 */
private static String reportRange = null;

/**
 * Raw param_list of the most recent report; editLinkCheck reads it to decide which $ references in
 * an edit link are parameters rather than column names.
 */
private static String paramList = null; 

/**
 * Raw param_check_list of the most recent report, read by editLinkCheck in the same way as
 * paramList.
 */
private static String paramCheckList = null;

/**
 * While processing large number of reports, here we use single map to check
 * whether any other report exists with same id. So this map should be cleared
 * before starting to process reports of new inf. file
 * @see #clearDuplicateCheckHashMap().
 * 
 * If you want this check to skipped then call setGenReportDuplicateChk(false)
 */ 
 
private static boolean genReportDuplicateChk  = true;
/**
 * Name of the file being processed; checkUniqueId stores it in ht and quotes it in the duplicate
 * message.
 */
private        String  currentFileName        = null;
/**
 * Database column names taken from the update_exception_list attribute; processMenuSecondLevel
 * leaves these columns untouched when it updates an existing sr_report_field row.
 */
private	String[] updateExceptionList = new String[0];
/**
 * Operand column names of total formulas gathered by processMenuSecondLevel;
 * updateColumnsUsedInFormula makes each of them visible and totalled.
 */
private	List<String> Columns = new LinkedList<String>();
private static String sr2Enable = "0"; 
 
/*
 * seperating common level initialisation to do init
 */
private void doInit()
{
	//static REPORTCONSTMAP THIS HAVE TO CLEAR FOR EVERY PROCESS
	if(ht == null)
	{
		// ht is created only once, so duplicate detection spans every file handled until
		// clearDuplicateCheckHashMap is called.
		ht  =  new HashMap();
	}
	// Both constant maps are static, so clearing them here keeps defaults from a previous file out
	// of this one.
	REPORTCONSTMAP.clear();
	REPORTLISTCONSTMAP.clear();

	// New collections per file: processReportProperties only sees properties collected from the
	// current file.
	reportPropertiesList = new ArrayList<String[]>();
    toDeleteReportPropertiesSet = new HashSet<String>();
}


/**
 * Empties the duplicate-id register; main calls it before each database so the same file can be
 * loaded into several databases without false duplicates.
 */
public static void clearDuplicateCheckHashMap()
{
	
	if(ht != null)
	{
		ht.clear();
	}
	
}

/**
 * Turns the duplicate report id check on or off for every later report; updateDefaultValue also
 * skips the check when isMultiTenant is anything but FALSE.
 */
public static void setGenReportDuplicateChk(boolean enabled)
{
	genReportDuplicateChk = enabled;
}

public static boolean isGenReportDuplicateChkEnabled()
{
	return genReportDuplicateChk;
} 



/**
 * Registers the pair id and outlet in ht, or throws if it is already there. For example report
 * 1001 at outlet 5 gives the key "1001,5"; a second report with that key, in this file or an
 * earlier one, throws SmartReportException, and the log message names both files. ht must already
 * exist, which doInit ensures.
 */
private void checkUniqueId(String id,String retailOutletId) throws SmartReportException
{
	String concatedId=id+","+retailOutletId;
	if(ht.get(concatedId)!=null)
	{
		String mesg="Duplicate Report ID "+  id+ " exists between  "
                                       +currentFileName +" and "+ ht.get(concatedId);

		LOGGER.log(Level.INFO, mesg, "Duplicate report id: "+id); 
		
		throw new SmartReportException("Duplicate report id: "+id);
	}
	else
	{
		ht.put(concatedId, currentFileName);
	}
	
	
	
}

/**
 Gets all the attributes of the node plus the CDATA content of its child
 elements (keyed by the child element name) as a map.
 @param node Node element of the document.
 @throws SmartReportException when a key occurs both as attribute and as CDATA child.
 
 @return Map containing all the attributes and CDATA values.
 */
 private static Map getAttributes(Node node) throws SmartReportException
 {

     // Builds one map from the node's attributes plus, for each child element, the trimmed text of
     // its CDATA sections keyed by the child's name. For example <column
     // name="A"><link><![CDATA[x.jsp]]></link></column> gives {name=A, link=x.jsp}.
     NamedNodeMap nodeMap = node.getAttributes();
     Map xmlElement = new HashMap();
	    // Non-element nodes have no attribute map; they return an empty map and their CDATA
	    // children are not examined.
	    if (nodeMap == null)
	    {
	        return xmlElement;
	    }
	    for (int k = 0; k < nodeMap.getLength(); k++)
	    {
	        Node attrNode = nodeMap.item(k);
	        xmlElement.put(attrNode.getNodeName(), attrNode.getNodeValue());
	    }
	    //CDATA
	    NodeList child_node_list = node.getChildNodes();
	    // Only CDATA sections count here; plain text inside a child element is ignored. A child
	    // with two CDATA sections throws, because the second one finds the key already present,
	    // even when the first value was empty.
	    for (int n = 0; n < child_node_list.getLength(); n++)
	    {
	        Node cnode = child_node_list.item(n);
	        NodeList cdata_node_list = cnode.getChildNodes();
	        for (int r = 0; r < cdata_node_list.getLength(); r++)
	        {
	            Node cdata_node = cdata_node_list.item(r);
	            if (cdata_node.getNodeType() == Node.CDATA_SECTION_NODE)
	            {
	                String prop_name = cnode.getNodeName();
                    String prop_value = cdata_node.getNodeValue().trim(); //Displays all Special Characters Entered
                    //It cannot be allowed any duplicate keys inside(attributes & CDATA) of one xml node.
                    if(xmlElement.get(prop_name)!=null)
                    {
                    	throw new SmartReportException("Duplicate prop_name='"+prop_name+"' exists" +
                    			" in the node "+node.getNodeName()+" Attributes = "+xmlElement);
                    }
	                xmlElement.put(prop_name,prop_value);
	            }
	        }
	    }
	    return xmlElement;
 }

	/**
	 * Entry point for one XML file. It resets per-file state, reads the list constants and the id
	 * range, loads user names and the tenancy flag from db_config.ini, writes each report in
	 * document order, and finally writes the collected report properties. A database write of the
	 * base row that fails is only logged, but validation errors throw and stop the file. All
	 * exceptions leave as SmartReportException carrying only the message.
	 */
	public void updateDefaultValue(Connection con, String file)throws SmartReportException, IOException 
	{
		
		
		
		//Xml Parsing Implementation.
		doInit();
		this.currentFileName = file;
		// Header definition files take a separate path and never reach the report loop below.
		if(file.contains("report_header_gen.xml")||file.contains("decs_report_header_gen.xml"))
		{
			updateReportHeaderValues(con, file);
			return;
		} 
		
		FileInputStream fis = null;
		
		try {

			fis = new FileInputStream(file);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off, so the parser does not
			// fetch entity content from outside the file.
			factory.setIgnoringElementContentWhitespace(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(fis);

			//reportListConst Hashmap to hold reportlist_constants..
			String defNode;
			NodeList listDef;
			Element nodeDef;
			String defNodeName;
			REPORTLISTCONSTMAP.clear();	
			defNode="reportlist_constant";
			listDef = doc.getElementsByTagName(defNode);
			// Every reportlist_constant element anywhere in the document feeds the same map; when
			// a property appears twice, the later element's value wins.
			for (int i = 0; i < listDef.getLength(); i++) 
			{
				nodeDef = (Element) listDef.item(i);
				defNodeName=nodeDef.getNodeName();
				if("reportlist_constant".equalsIgnoreCase(defNodeName))
				{
				    getReportListConstantValue(REPORTLISTCONSTMAP,nodeDef); //In order to process consts of all reports only once.
				}
			}
			/**
			 * delete Existing records for creating debug report or base report with report constraints.
			 */
			String nodeId = "reportlist";
	        NodeList rptListNodes = doc.getElementsByTagName(nodeId);
	        if(rptListNodes ==null){
	        	throw new SmartReportException("reportlist tag not found!!");
	        }
	        reportRange = null;
	        // getAttribute returns an empty string rather than null for a missing attribute, so
	        // reportRange is set on the first pass and only the first reportlist element is read.
	        for (int i = 0; i < rptListNodes.getLength() && reportRange == null; i++) {
                Element element = (Element) rptListNodes.item(i);
                String rptRangeFrom = element.getAttribute("min_report_id");
                String rptRangeTo = element.getAttribute("max_report_id");
                String updateExceptionListString = element.getAttribute("update_exception_list");
                if(updateExceptionListString != null){
                	// Comma-separated database column names, for example "IS_HIDE,COL_TYPE"; an
                	// absent attribute splits into a single empty entry, which matches no column.
                	updateExceptionList = updateExceptionListString.split(",");
                }
                String isDelete = element.getAttribute("delete_records");
	        	if(rptRangeFrom ==null || rptRangeTo ==null){
	        		throw new SmartReportException("Report Range does not Exist!!");
	        	}
	        	reportRange = rptRangeFrom+"-"+rptRangeTo;
	        	//if isDelete attribute does not exist is not equal to "true" , just do nothing.
	        	if(isDelete==null){
	        		isDelete = "";
	        	}
	        	// Only delete_records="true", in any case, removes old rows before loading; any
	        	// other value or an absent attribute leaves existing rows alone.
	        	if("true".equalsIgnoreCase(isDelete)){
	        		deleteExistingOldRecords(con,rptRangeFrom,rptRangeTo);
	        	}
            } 
	        //multi tenancy flag and database user names from db_config.ini
	        try
			{
	        	
			// The configuration supplies the tenancy flag and three user names. A user name is
			// taken only when ConnectionUtil does not already hold one, so a value set earlier in
			// the process is kept. A missing or unreadable file is only logged, and the current
			// values stay in place.
			Properties prop = new Properties();
			prop.load(new FileInputStream(SetupConfig.devHelpDir+File.separator+"db_config.ini"));
			if(prop.getProperty("isMultiTenant")!=null)
			{	
				isMultiTenant = prop.getProperty("isMultiTenant");
				
			}
			if(ConnectionUtil.hqUserName == null){
				ConnectionUtil.hqUserName = prop.getProperty("User_Name");
			}
			if(ConnectionUtil.csUserName == null){
				ConnectionUtil.csUserName = prop.getProperty("cs.User_Name");
			}
			if(ConnectionUtil.AudUserName == null){
				ConnectionUtil.AudUserName = prop.getProperty("aud.User_Name");
			}
			}catch (Exception e) {
				LOGGER.log(Level.INFO,"Exception" , e);
			}
			String nodeStr = "report"; 
			// Every report element in the document is processed in document order, wherever it is
			// nested.
			NodeList list = doc.getElementsByTagName(nodeStr);
			if(list == null){
				throw new SmartReportException("report node not found...");
			}
			
			//processing each report
			 for (int i = 0; i < list.getLength(); i++)
			 {
				// Element.getAttribute gives an empty string for an absent attribute. Attributes
				// tested below only for null therefore keep "" and are quoted as an empty string
				// literal, while those tested for blank fall back to their defaults.
				Element node = (Element) list.item(i);
				String reportId = node.getAttribute("id");
				String reportName = node.getAttribute("name");
				String reportSql = node.getAttribute("sql");
				String reportBase = node.getAttribute("base");
			
				String reportDesc = node.getAttribute("desc");
				
				String reportFilterList = node.getAttribute("filter_list");
				
				String paramlist = node.getAttribute("param_list");
				
				String paramchecklist = node.getAttribute("param_check_list");
				
				String paramCondition = node.getAttribute("param_condition");
				
				String reportWhere = node.getAttribute("where");
				
				String reportHaving = node.getAttribute("having");
				
				String reportProcedure = node.getAttribute("procedure");
				
				String reportRetviewname = node.getAttribute("retviewname");
				
				String reportFixedcol = node.getAttribute("fixedcol"); 
				
				String reportDateFilter = node.getAttribute("mrb_date_filter");
				
				String reportDateFilterName = node.getAttribute("date_filter_name");
				
				String reportMrbCatfldname = node.getAttribute("mrb_catfldname");
				
				String reportMrfCategoryId = node.getAttribute("mrf_category_id");
				
				String reportMrbResourceName = node.getAttribute("resource_name");
				
				String reportRetailOutletId = node.getAttribute("retail_outlet_id");
				
				String mrbInvType = node.getAttribute("mrb_inv_type");
				
				String mrbDateReplace = node.getAttribute("mrb_date_replace");
				
				String mrbTimeFilter = node.getAttribute("mrb_time_filter");
				
				String isImgReport = node.getAttribute("mrb_isimage_report");
				
				String imgUrl = node.getAttribute("mrb_img_url");
				
				String imgHeader = node.getAttribute("mrb_img_header");
				
				String imgSubHeader = node.getAttribute("mrb_img_subheader");
				
				String showFilter = node.getAttribute("show_filter");
				
				String show_category_columns = node.getAttribute("show_category_columns");
				
				String isScreenVisible = node.getAttribute("IS_SCREEN_VISIBLE");
				
				String isMobileVisible = node.getAttribute("IS_MOBILE_VISIBLE");
				
				String isTabVisible = node.getAttribute("IS_TAB_VISIBLE");

				String isExportVisible = node.getAttribute("IS_EXPORT_VISIBLE");
				
				String isPrintVisible = node.getAttribute("IS_PRINT_VISIBLE");
				
				String  advanceOptions = node.getAttribute("srb_advance_options");
				
				String isSr2Enable = node.getAttribute("sr2_enabled");
				
				String isMultipleUse = node.getAttribute("is_mutiple_use");
				
				String queryHint = node.getAttribute("query_hint");
				
				String sqlWith = node.getAttribute("sqlwith");
				
				String infoBox = node.getAttribute("infobox");
				
				String isGroupExpanEnabled = node.getAttribute("IS_GROUP_EXPAND_ENABLED");

				// desc, sqlwith and sql may also be given as child elements, which lets long text
				// avoid attribute escaping; getElementValue returns "" when no such child exists.
				if(reportDesc == null || "".equals(reportDesc)){
					reportDesc = getElementValue(node, "desc");
				}
				if(sqlWith == null || "".equals(sqlWith)){
					sqlWith = getElementValue(node, "sqlwith");
				}
				if(reportSql == null || "".equals(reportSql)){
					reportSql = getElementValue(node, "sql");
				}
				
				// Placeholders in the SQL text, WITH clause, procedure and view name are replaced
				// by the user names loaded from db_config.ini. String.replace does not accept a
				// null replacement, so each placeholder that occurs needs its user name to be set.
				if(reportSql != null && reportSql.trim().length() > 0){
					if(reportSql.indexOf("##AudUserName##") >= 0){
						reportSql = reportSql.replace("##AudUserName##", ConnectionUtil.AudUserName);
					}
					if(reportSql.indexOf("##csUserName##") >= 0){
						reportSql = reportSql.replace("##csUserName##", ConnectionUtil.csUserName);
					}
					if(reportSql.indexOf("##HqUserName##") >= 0){
						reportSql = reportSql.replace("##HqUserName##", ConnectionUtil.hqUserName);
					}
				}
				if(sqlWith != null && sqlWith.trim().length() > 0){
					if(sqlWith.indexOf("##AudUserName##") >= 0){
						sqlWith = sqlWith.replace("##AudUserName##", ConnectionUtil.AudUserName);
					}
					if(sqlWith.indexOf("##csUserName##") >= 0){
						sqlWith = sqlWith.replace("##csUserName##", ConnectionUtil.csUserName);
					}
					if(sqlWith.indexOf("##HqUserName##") >= 0){
						sqlWith = sqlWith.replace("##HqUserName##", ConnectionUtil.hqUserName);
					}
				}
				if(reportProcedure != null && reportProcedure.trim().length() > 0){
					if(reportProcedure.indexOf("##AudUserName##") >= 0){
						reportProcedure = reportProcedure.replace("##AudUserName##", ConnectionUtil.AudUserName);
					}
					if(reportProcedure.indexOf("##csUserName##") >= 0){
						reportProcedure = reportProcedure.replace("##csUserName##", ConnectionUtil.csUserName);
					}
					if(reportProcedure.indexOf("##HqUserName##") >= 0){
						reportProcedure = reportProcedure.replace("##HqUserName##", ConnectionUtil.hqUserName);
					}
				}
				if(reportRetviewname != null && reportRetviewname.trim().length() > 0){
					if(reportRetviewname.indexOf("##AudUserName##") >= 0){
						reportRetviewname = reportRetviewname.replace("##AudUserName##", ConnectionUtil.AudUserName);
					}
					if(reportRetviewname.indexOf("##csUserName##") >= 0){
						reportRetviewname = reportRetviewname.replace("##csUserName##", ConnectionUtil.csUserName);
					}
					if(reportRetviewname.indexOf("##HqUserName##") >= 0){
						reportRetviewname = reportRetviewname.replace("##HqUserName##", ConnectionUtil.hqUserName);
					}
				}
				
				// From here on each value is turned into the text of a SQL literal for the
				// statements below: quoted values become 'text', and missing ones become either
				// the text "null" or a Java null, which prints as null when concatenated.
				if (reportFilterList == null){
					reportFilterList =  "null";
				}else{
					reportFilterList =  "'"+ reportFilterList+ "'";
				}
				
				if (paramlist== null){
					paramlist =   "null";
				}else{
				    // paramList and paramCheckList keep the raw lists, before quoting, so
				    // editLinkCheck can compare edit link parameters against them while this
				    // report's columns are processed.
				    paramList = paramlist;
					paramlist =   "'"+ paramlist + "'";
				}
				
				if (paramchecklist == null){
				    paramchecklist =  "null"; 
				}else{
				    paramCheckList = paramchecklist;
				    paramchecklist =  "'"+ paramchecklist+ "'";
				}
				
				if (paramCondition == null){
				    paramCondition =  "null";
				}else{
					// A condition that already contains two adjacent single quotes is taken as
					// already escaped and only wrapped; any other condition is escaped first. For
					// example a='x' is escaped, while a=''x'' is kept as it is.
					if(paramCondition.indexOf("''") < 0){
						paramCondition =  "'"+ ConnectionUtil.getEscapeString(paramCondition) + "'";
					}else{
					   paramCondition =  "'"+ paramCondition + "'";
					}
				}
				
				if (reportWhere == null){
					reportWhere = "null"; 
				}else{
					reportWhere = "'" + ConnectionUtil.getEscapeString(reportWhere)+ "'"; 
				}
				
				// reportHaving and the other values left null here appear as null in the
				// concatenated SQL, which writes SQL NULL.
				if (reportHaving == null){
					reportHaving = null; 
				}else{
					reportHaving =  "'" + ConnectionUtil.getEscapeString(reportHaving)+ "'";  
				}
				
				if (reportProcedure == null){
					reportProcedure = null; 
				}else{ 
					reportProcedure = "'" + ConnectionUtil.getEscapeString(reportProcedure)+ "'"; 
				}
				
				if (reportRetviewname == null){
					reportRetviewname = null;  	
				}else{
					reportRetviewname = "'"+ ConnectionUtil.getEscapeString(reportRetviewname)+ "'"; 
				}
				
				if (reportFixedcol == null){
					reportFixedcol = null; 
				}
				else{
					reportFixedcol =  "'" + ConnectionUtil.getEscapeString(reportFixedcol) + "'"; 
				}
				
				if ( reportMrbCatfldname == null){
					reportMrbCatfldname = null; 
				}else{
					reportMrbCatfldname  =  "'"+reportMrbCatfldname+ "'"; 
				}
				
				// A category id of "1" later makes processMenuSecondLevel keep category columns
				// from being marked for deletion; blank becomes "0".
				if(reportMrfCategoryId == null || reportMrfCategoryId.trim().length() < 1){
					reportMrfCategoryId = "0"; 
				}	
				
				if(reportMrbResourceName == null || reportMrbResourceName.trim().length() < 1){
					reportMrbResourceName = null;
				}	
				else{
					reportMrbResourceName = "'" + reportMrbResourceName+ "'";
				}	
				
				if(isImgReport == null || isImgReport.trim().length() < 1){	
					isImgReport = "0"; 
				}
				
				if(show_category_columns == null || show_category_columns.trim().length() < 1){
					show_category_columns ="0";
				}
				
				if(imgUrl != null && imgUrl.trim().length() > 0){
					imgUrl = "'"+imgUrl+"'";
				}else{
					imgUrl = null;
				}
				
				if(imgHeader != null && imgHeader.trim().length() > 0){
					imgHeader = "'"+imgHeader+"'";
				}else{
					imgHeader = null;
				}
				
				if(imgSubHeader != null && imgSubHeader.trim().length() > 0){
					imgSubHeader = "'"+imgSubHeader+"'";
				}else{
					imgSubHeader = null;
				}
				
				// Report-level flags accept only "1"; any other text becomes "0". Screen, tablet
				// and multiple-use visibility default to "1" when absent or blank, while mobile,
				// print, export and filter display default to "0".
				if(showFilter == null){
					showFilter = "0";
				}else{
					if(!"1".equalsIgnoreCase(showFilter)){
						showFilter = "0";
					}
				}
				if(isScreenVisible == null || isScreenVisible.trim().length() == 0){
					isScreenVisible = "1";
				}
				else {
					if(!"1".equalsIgnoreCase(isScreenVisible)){
						isScreenVisible = "0";
					}
					
				}
				if(isMobileVisible == null ){
					isMobileVisible = "0";
				}else{
					if(!"1".equalsIgnoreCase(isMobileVisible)){
						isMobileVisible = "0";
					}
				}
				
				if(isTabVisible == null || isTabVisible.trim().length() == 0){
					isTabVisible = "1";
				}
				else {
					if(!"1".equalsIgnoreCase(isTabVisible)){
						isTabVisible = "0";
					}
				}
				if(isPrintVisible == null){
					isPrintVisible = "0";
				}
				else {
					if(!"1".equalsIgnoreCase(isPrintVisible)){
						isPrintVisible = "0";
					}
				}
				
				if(isExportVisible == null){
					isExportVisible = "0";
				}
				else {
					if(!"1".equalsIgnoreCase(isExportVisible)){
						isExportVisible = "0";
					}
					
				}
				// Only a blank value is replaced by "0"; any other text is pasted into the SQL
				// unchanged.
				if(isGroupExpanEnabled!=null){
					if(isGroupExpanEnabled.trim().length() == 0){
						isGroupExpanEnabled = "0"; 
					}
				}else{
					isGroupExpanEnabled = "0";
				}
				
				// Double-quoted date masks become doubled single quotes so they stay valid inside
				// the single-quoted literal. For example to_char(d,"dd/mm/yy") is stored as
				// to_char(d,''dd/mm/yy'').
				if (reportDateFilter == null){
					reportDateFilter = null; 
				}else{
					if(reportDateFilter.indexOf("\"dd/mm/yy\"") > -1){
						reportDateFilter = reportDateFilter.replaceAll("\"dd/mm/yy\"", "''dd/mm/yy''");
					}
					reportDateFilter = "'"+reportDateFilter+"'"; 
				}
				
				if(reportDateFilterName != null && reportDateFilterName.trim().length() > 0){
					reportDateFilterName = "'"+reportDateFilterName.trim()+"'"; 
				}else {
					reportDateFilterName = null;
				}
				
				// A blank outlet id falls back to DEFAULT_RETAIL_OUTLET_ID; a given id is used
				// unquoted exactly as written in the XML.
				if(reportRetailOutletId == null || reportRetailOutletId.trim().length() < 1){
					reportRetailOutletId = DEFAULT_RETAIL_OUTLET_ID;
				}else {
					reportRetailOutletId = ""+reportRetailOutletId+"";
				}
				
				if(mrbInvType == null){
					mrbInvType = null;
				}else{
					mrbInvType = "'"+mrbInvType+"'";
				}
				
				// Whatever CommonUtil.getNullCheckedValue returns as null becomes the literal '0';
				// any other value is quoted.
				mrbDateReplace = CommonUtil.getNullCheckedValue(mrbDateReplace);
				if(mrbDateReplace == null){
					mrbDateReplace = "'0'";
				}else {
					mrbDateReplace = "'"+ mrbDateReplace+"'";
				}
				
				mrbTimeFilter = CommonUtil.getNullCheckedValue(mrbTimeFilter);
				if(mrbTimeFilter == null){
					mrbTimeFilter = "'0'";
				}else {
					mrbTimeFilter = "'"+ mrbTimeFilter+"'";
				}
				// For outlet 5 this gives " and RETAIL_OUTLET_ID = 5", which is appended to every
				// statement that targets this report.
				String outletFilter=getRetailOutletFilter(reportRetailOutletId); 
				
				String processedQuery = null;
				if (reportId == null || reportName == null ){
					throw new SmartReportException("Null not allowed...");
				}
				else{
					// The duplicate check runs only for the single-tenant setting and while it is
					// enabled; otherwise the same id and outlet may appear several times, and the
					// later report overwrites the earlier one.
					if("FALSE".equalsIgnoreCase(isMultiTenant) && isGenReportDuplicateChkEnabled())
					{
						checkUniqueId(reportId,reportRetailOutletId);
					}
				}
				
				if(advanceOptions == null){
					advanceOptions = null;
				}else{
					advanceOptions = "'"+advanceOptions+"'";
				}
				
				if(isSr2Enable == null){
					isSr2Enable = "0";
				}else{
					if(!"1".equalsIgnoreCase(isSr2Enable)){
						isSr2Enable = "0";
					}
				}
				
				if(isMultipleUse == null || isMultipleUse.trim().length() == 0){
					isMultipleUse = "1";
				}
				else {
					if(!"1".equalsIgnoreCase(isMultipleUse)){
						isMultipleUse = "0";
					}
					
				}
				if(queryHint == null || queryHint.trim().length() == 0){
					queryHint = null;
				}else{
					queryHint = "'" + queryHint+ "'";
				}
				
				if(infoBox == null || infoBox.trim().length() == 0){
					infoBox = null;
				}else{
					infoBox = "'" + infoBox+ "'";
				}
				
				
				// The existence check decides between UPDATE and INSERT for the base row of this
				// report and outlet.
				String checkQuery = "SELECT REPORT_ID from sr_report_base where REPORT_ID="+reportId +outletFilter;
				Statement stmt2 =  null;
				ResultSet rs2 =  null;
				try{
						stmt2   = con.createStatement();
						rs2 = stmt2.executeQuery(checkQuery);
						
						if(rs2.next())
						{

							// The update rewrites every attribute-derived column but not REPORT_ID
							// or RETAIL_OUTLET_ID, which identify the row; the description and SQL
							// text are written separately by updateReportDescAndSQL.
							processedQuery = "UPDATE sr_report_base set REPORT_NAME='" + reportName + "', " +
										" IS_BASE="+reportBase+"," +
										" SQL_WHERE="+ reportWhere   + " ," +
										" PARAM_LIST="+ paramlist +   " , PARAM_CONDITION="+ paramCondition	+ " , " +
										" PARAM_CHECK_LIST="+ paramchecklist+   " , " +
										" SQL_HAVING="+reportHaving +   " , " +
										" PROCEDURE_REPORT="+reportProcedure +   " , " +
										" PROCEDURE_VIEW_NAME="+reportRetviewname +   " , " +
										" PROCEDURE_FIXED_COLUMN=" + reportFixedcol + " , "+
										" FILTER_LIST="+reportFilterList+" , "+
										" DATE_FILTER = "+reportDateFilter+" , "+
										" DATE_FILTER_NAME = "+reportDateFilterName+" , "+
										" CATEGORY_FIELD_NAME = "+reportMrbCatfldname+" , "+
										" IS_CATEGORY = "+reportMrfCategoryId+", "+
										" RESOURCE_NAME = "+reportMrbResourceName+", "+
										" INVOICE_TYPE = "+mrbInvType+", "+
										" DATE_REPLACE = "+mrbDateReplace+", "+
										" TIME_FILTER = "+mrbTimeFilter+", "+
										" IS_IMAGE_REPORT = "+isImgReport+", "+
										" IMAGE_URL = "+imgUrl+", "+
										" IMAGE_HEADER = "+imgHeader+", "+
										" IMAGE_SUB_HEADER = "+imgSubHeader+", "+
										" SHOW_FILTER = "+showFilter+" , "+
										" SHOW_CATEGORY_COLUMNS = "+show_category_columns+" ,"+
										" IS_SCREEN_VISIBLE = "+isScreenVisible+", "+
										" IS_MOBILE_VISIBLE = "+isMobileVisible+", "+
										" IS_TAB_VISIBLE = "+isTabVisible+", "+
										" IS_EXPORT_VISIBLE = "+isExportVisible+", "+
										" IS_PRINT_VISIBLE = "+isPrintVisible+", "+
										" SRB_ADVANCE_OPTIONS = "+advanceOptions+","+
										" SR2_ENABLED = "+isSr2Enable+","+
										" IS_MULTIPLE_USE = "+isMultipleUse+", "+
										" QUERY_HINT = "+queryHint+", "+
										" INFO_BOX = "+infoBox+", "+
										" IS_GROUP_EXPAND_ENABLED = "+isGroupExpanEnabled+" where REPORT_ID="+reportId+
										outletFilter;
						}
						else
						{	

							// Column names and values are listed in the same order and must be
							// kept aligned when a field is added; RETAIL_OUTLET_ID is written only
							// here.
							processedQuery ="INSERT into sr_report_base (REPORT_ID,REPORT_NAME,"+
											"   IS_BASE, SQL_WHERE, "+
											" PARAM_LIST, PARAM_CHECK_LIST, PARAM_CONDITION, "+
											" FILTER_LIST," +
											"SQL_HAVING, PROCEDURE_REPORT, "+
											" PROCEDURE_VIEW_NAME, PROCEDURE_FIXED_COLUMN, DATE_FILTER, CATEGORY_FIELD_NAME, "+
											" IS_CATEGORY, RESOURCE_NAME, RETAIL_OUTLET_ID, INVOICE_TYPE,DATE_REPLACE,TIME_FILTER,IS_IMAGE_REPORT," +
											"IMAGE_URL,IMAGE_HEADER,IMAGE_SUB_HEADER,SHOW_FILTER,DATE_FILTER_NAME,SHOW_CATEGORY_COLUMNS, " +
											"IS_SCREEN_VISIBLE,\t IS_MOBILE_VISIBLE,\t IS_TAB_VISIBLE , IS_EXPORT_VISIBLE,\t IS_PRINT_VISIBLE, SRB_ADVANCE_OPTIONS,SR2_ENABLED,IS_MULTIPLE_USE,QUERY_HINT," +
											"INFO_BOX,IS_GROUP_EXPAND_ENABLED  ) values("+reportId+",'"+reportName+"'," +
											" "+reportBase+"," +
											 reportWhere + " ," +
											" "+paramlist+" , "+paramchecklist+" , "+paramCondition+" , " +
											" "+reportFilterList+" ,"+
											reportHaving+" , "+reportProcedure+","+
											reportRetviewname+","+
											reportFixedcol +" , "+
											reportDateFilter+", " +
											reportMrbCatfldname+" , "+
											reportMrfCategoryId+", "+reportMrbResourceName+" , "+
											reportRetailOutletId+" , "+
											mrbInvType+","+mrbDateReplace+","+mrbTimeFilter+" , "+ isImgReport+" , "+imgUrl+" , "+imgHeader+" , "+
											imgSubHeader+", "+showFilter+", "+reportDateFilterName+" , "+show_category_columns+" , "+isScreenVisible+" , "+isMobileVisible+" , "+
											isTabVisible+" , "+isExportVisible+" , "+isPrintVisible+" , "+advanceOptions+" ,"+isSr2Enable+","+isMultipleUse+"," +queryHint+","+infoBox+","+isGroupExpanEnabled+")" ;
						}
						// reportFilterList is always either "null" or a quoted string at this
						// point; a list containing "noall" (case-sensitive) also removes the saved
						// hq_user_outlet_filter entries of this report.
						boolean isNoAllShopFilter = reportFilterList.contains("noall"); // For removing all shop names from SR_REPORT_FILTER after updating noall filter.
						if (isNoAllShopFilter)
						{
							deleteAllShopNameForNoAllReport(con, reportId, reportRetailOutletId);
						}
					}
					catch (Exception ex)
					{
						throw ex;
					}finally {
						if(stmt2 != null) {
							try {
								stmt2.close();
							}catch (Exception ex2) {
								LOGGER.log(Level.INFO,"Exception" , ex2);
							}
						}
						if(rs2 != null) {
							try {
								rs2.close();
							}catch (Exception ex2) {
								LOGGER.log(Level.INFO,"Exception" , ex2);
							}
						}
					}
				// The generated statement is written to the query log only when DBUtil reports
				// that logging is on.
				if(DBUtil.getQueryLogStatus()){
					DBUtil.querylog("processedQuery="+processedQuery);
				}
				try 
				{
					ResultSet rst = null;
					PreparedStatement pstmt = null;
					// A failure to write the base row is logged, and processing continues with the
					// text columns, properties and columns of the same report.
					try {
						pstmt = con.prepareStatement(processedQuery);
						pstmt.executeUpdate();
					}catch(Exception e) {
						LOGGER.log(Level.INFO,"Problem in execute query:"+processedQuery,e);
					}finally {
						if(rst != null) {
							DatabaseUtil.closeStatement(rst);
				            rst = null;
						}
				        if(pstmt != null) {
				        	try {
				        		pstmt.close();
				        	}catch (Exception ex2) {
				        		LOGGER.log(Level.INFO,"Exception" , ex2);
				        	}
						}
					}
			        
					// Description, WITH clause and SQL text go through bound parameters, so quotes
					// and line breaks in them need no escaping; the where clause reuses the report
					// id and outlet filter.
					updateReportDescAndSQL(con,reportDesc,reportSql,sqlWith,(" where REPORT_ID="+reportId+outletFilter));
					
				}
				catch (Exception ex)
				{
					LOGGER.log(Level.INFO,"ProcessedQuery="+processedQuery);
					throw ex;
				}
				// Existing property names must be collected before processMenu, because
				// getReportProperties removes from that set each property the XML still lists.
				collectExistingReportProperties(con, reportId, reportRetailOutletId);
				processMenu(node, reportId,con,reportRetailOutletId,reportMrfCategoryId);
			}
			// Properties are written once per file, after every report has been processed.
			processReportProperties(con);


		} catch (Exception e) { 
			// Every failure, including validation errors thrown above, leaves as a
			// SmartReportException that carries only the original message.
			LOGGER.log(Level.INFO,"Exception" , e); 
			throw new SmartReportException(e.getMessage());
		} finally {
			try {
				if (fis != null)
					fis.close();  
			} catch (Exception e) {
				LOGGER.log(Level.INFO,"Exception" , e); 
				}
		}
	}
	
	/**
	 * Adds a key of the form "outlet##report##property" for each property stored for this report
	 * and outlet. For example outlet "'5'", report 1001 and PAGE_SIZE give "5##1001##PAGE_SIZE";
	 * quotes are removed so the key matches the one getReportProperties removes.
	 */
	private static void collectExistingReportProperties(Connection con, String reportId, String retailOutletId) throws Exception {
		ResultSet rs = null;
		try {
			rs = DatabaseUtil.getResultSet(con, "select PROP_NAME from sr_report_props where REPORT_ID = " + reportId
					+ " and RETAIL_OUTLET_ID = " + retailOutletId, false);
			while (rs.next()) {
				toDeleteReportPropertiesSet.add(retailOutletId.replaceAll("'", "") + "##" + reportId + "##" + rs.getString(1));
			}
		} finally {
			if (rs != null) {
				DatabaseUtil.closeStatement(rs);
				rs.close();
			}
		}
	}
	
	/**
	 * Returns the text content, including CDATA, of the last direct child whose name matches
	 * case-insensitively, or "" when there is none.
	 */
	private static String getElementValue(Node node, String nodeName) {
		NodeList serverChild = node.getChildNodes();
		String nodeStr = "";
		for(int k=0; k<serverChild.getLength(); k++) {
			Node attrNode = serverChild.item(k);
			if(attrNode.getNodeName().equalsIgnoreCase(nodeName)) {
				nodeStr = attrNode.getTextContent();
			}
		}
		return nodeStr;
	}
	
	/**
	 * Removes saved filters of one report and outlet whose column title contains
	 * hq_user_outlet_filter and whose value contains -1; a failure is analysed, logged and
	 * rethrown as SmartReportException.
	 */
	private static void deleteAllShopNameForNoAllReport(Connection con, String reportId,String retailOutletId)throws SmartReportException
	{
		StringBuffer filterQuery;
		filterQuery	= new StringBuffer(250);
		try 
		{
			filterQuery.setLength(0);
			filterQuery.append("DELETE FROM SR_REPORT_FILTER WHERE ");
			filterQuery.append("SRF_REPORT_ID="+reportId);
			filterQuery.append(" AND RETAIL_OUTLET_ID="+retailOutletId);
			filterQuery.append(" AND SRF_COLUMN_TITLE like '%hq_user_outlet_filter%'");
			filterQuery.append(" AND SRF_VALUE LIKE '%-1%'");
			
			DatabaseUtil.executeQuery(con, filterQuery.toString());

		}
		catch (Exception e1)
		{
			 LOGGER.log(Level.INFO,"Problem in deleting procedure for no all shop name filters ");
			 DBUtil.analyzeSQLException(con, e1);
	         throw new SmartReportException(e1.getMessage());
		}
		
	}
	/**
	 * Writes REPORT_DESC and SQL_WITH on every call, storing NULL for blank values, but writes
	 * SQL_FROM only when the SQL text is non-blank, so a report without SQL keeps its stored SQL.
	 * whereCondition is appended to each statement as given.
	 */
	private static void updateReportDescAndSQL(Connection con,String desc,String sql,String sqlWith,String whereCondition) throws SmartReportException
	{
		PreparedStatement ptmDesc = null;
		PreparedStatement ptm = null;
		PreparedStatement ptmSqlWith = null;
		//These Are To Update Clob Of SQL Column In SR_REPORT_BASE Table.
		
		try 
		{
			ptmDesc = con.prepareStatement("update sr_report_base set REPORT_DESC=? "+whereCondition);
			if(desc != null && !"".equals(desc.trim())){
				ptmDesc.setString(1, desc);
			}else{
		    	ptmDesc.setNull(1, Types.VARCHAR); 
		    }
			ptmDesc.executeUpdate();
			
			ptmSqlWith = con.prepareStatement("update sr_report_base set SQL_WITH=? "+whereCondition);
			if(sqlWith != null && !"".equals(sqlWith.trim())){
				ptmSqlWith.setString(1, sqlWith);
			}else{
				ptmSqlWith.setNull(1, Types.VARCHAR);
			}
			ptmSqlWith.executeUpdate();
			
			if(sql != null && !"".equals(sql.trim())){
				ptm = con.prepareStatement("update sr_report_base set SQL_FROM=? "+whereCondition);
				ptm.setString(1, sql);
				ptm.executeUpdate();
			}
			
		} 
		catch (Exception e1)
		{
			 LOGGER.log(Level.INFO,"Problem ine execute CLOB procedure ");
			 LOGGER.log(Level.INFO,whereCondition);
			 DBUtil.analyzeSQLException(con, e1);
	         throw new SmartReportException(e1.getMessage());
		}finally {
			if(ptmDesc != null) {
		    	try {
		    		ptmDesc.close();
		    		ptmDesc = null;
		    	}catch (Exception ex2) {
		    		LOGGER.log(Level.INFO,"Exception" , ex2);
		    	}
			}
			
			if(ptmSqlWith != null) {
		    	try {
		    		ptmSqlWith.close();
		    		ptmSqlWith = null;
		    	}catch (Exception ex2) {
		    		LOGGER.log(Level.INFO,"Exception" , ex2);
		    	}
			}
			
			if(ptm != null) {
		    	try {
		    		ptm.close();
		    		ptm = null;
		    	}catch (Exception ex2) {
		    		LOGGER.log(Level.INFO,"Exception" , ex2);
		    	}
			}
		}
	}
	
	/**
	 * For each formula operand column, adds one batch entry to each statement: the field row gets
	 * IS_HIDE, IS_MOBILE_HIDE, IS_EXPORT_HIDE and IS_SCREEN_HIDE 0 with IS_TOTAL 1, and the
	 * display row gets screen, tablet and export enabled. The batches run only when
	 * processMenuSecondLevel executes them after its loop.
	 */
	private void updateColumnsUsedInFormula(PreparedStatement updateFieldTable,PreparedStatement updateDispTable,String reportId, String retailOutletId,List<String> Columns) throws SmartReportException
	{
		int i=0; 
		try
		{ 
			for(i=0;i<Columns.size();i++)
			{
				updateFieldTable.setInt(1, 0);
				updateFieldTable.setInt(2, 0);
				updateFieldTable.setInt(3, 0);
				updateFieldTable.setInt(4, 1);
				updateFieldTable.setInt(5, 0);
				updateFieldTable.setInt(6,Integer.parseInt(reportId));
				// Quotes are stripped before parsing, because the header path passes the outlet id
				// as "'5'"; a non-numeric report or outlet id throws NumberFormatException, which
				// is rethrown as SmartReportException.
				updateFieldTable.setInt(7,Integer.parseInt(retailOutletId.replace("'", "")));
				updateFieldTable.setString(8, Columns.get(i));
				updateFieldTable.addBatch();
				updateDispTable.setInt(1, 1);
				updateDispTable.setInt(2, 1);
				updateDispTable.setInt(3, 1);
				updateDispTable.setInt(4, Integer.parseInt(reportId));
				updateDispTable.setInt(5,Integer.parseInt(retailOutletId.replace("'", "")));
				updateDispTable.setString(6,Columns.get(i));
				updateDispTable.addBatch();
			}
		}
		catch (Exception e) 
		{  
			LOGGER.log(Level.INFO,"Caught an exception :-  "+ e); 
			throw new SmartReportException(e.getMessage()); 
		}
	}
	
	/**
	 * Adds one batch entry that sets the column link: parameter 1 is the link, or NULL when blank,
	 * and parameter 2 is matched with LIKE against COL_DEFAULT_TITLE.
	 */
	private void clobupdate(PreparedStatement  clobUpStat , String clobVal , String colName) throws SmartReportException
	{
		try{
			
			if(clobVal != null && !"".equals(clobVal.trim())){
				clobUpStat.setString(1, clobVal);
			}else{
		    	clobUpStat.setNull(1, Types.VARCHAR);  
		    }
			clobUpStat.setString(2, colName);
			clobUpStat.addBatch();
		 } catch (Exception e1){
			 LOGGER.log(Level.INFO,"Problem ine execute CLOB procedure ");
			 LOGGER.log(Level.INFO,clobVal);
	         throw new SmartReportException(e1.getMessage());
		}
	}
	
	/**
	 * Returns the default when the value is null or empty and the value unchanged otherwise.
	 */
	private static String getDefaultWOQ(String val, String defaultVal) throws SmartReportException
	{
		String temp="";
		if(val == null || val.length() <=0)
		{
			temp=defaultVal;
		}else{
	    	temp = ""+val+""; 
		}
		return temp;
		
	}
	
	/**
	 * Ordinary reports pass the default header id "0" to the shared column processing.
	 */
	private void processMenu(Node node, String reportId,Connection con, String retailOutletId, String reportMrfCategoryId) throws Exception {		
		
		String colMrfHeaderId = DEFAULT_COL_MRF_HEADER_ID; 
		processMenuSecondLevel(node, reportId, con, retailOutletId, colMrfHeaderId, reportMrfCategoryId);
		
	}
	
	
	/**
	 * Writes one report's columns and related settings. It marks existing column rows as deleted,
	 * walks the child elements in document order while queuing SQL text in batchUpdate and
	 * parameter batches, and then executes everything. After that it removes still-marked rows,
	 * removes buttons when there is no buttonlist, and deletes columns whose default title was not
	 * processed. It serves report elements and header elements alike.
	 */
	private void processMenuSecondLevel(Node node, String reportId,Connection con, String retailOutletId, String colMrfHeaderId, String reportMrfCategoryId) throws Exception {		
		ResultSet rs2 =  null;
		String  tempColMrfHeaderId = colMrfHeaderId;
		int btnCounter = 0;
		int columnGroupConter = 0;
		String groupIdList = "";
		NodeList child_node_list = node.getChildNodes();
		// parse the column tag ( within format)
		
		String submenuCheckQuery = null;
		String submenuProcessedQuery = null;
		ArrayList vec = new ArrayList();
		int colSno = 0;
		Map colHt = new HashMap();
		Map colTitleHt = new HashMap();
		
		// Every statement built here is limited to this report and outlet through this filter.
		String outletFilter = getRetailOutletFilter(retailOutletId);
		Properties prop = new Properties();
		// db_config.ini is read again so the user names exist even when this method is reached
		// through the header path; a failure to read it is only logged.
		try {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(SetupConfig.devHelpDir+File.separator+"db_config.ini");
				prop.load(fis);
			} catch (Exception ex2) {
				throw ex2;
			}finally {
				if(fis != null) {
					try {
						fis.close();
					}catch (Exception ex2) {
						LOGGER.log(Level.INFO,"Exception" , ex2);
					}
				}
			}
			if(ConnectionUtil.hqUserName == null){
				ConnectionUtil.hqUserName = prop.getProperty("User_Name");
			}
			if(ConnectionUtil.csUserName == null){
				ConnectionUtil.csUserName = prop.getProperty("cs.User_Name");
			}
			if(ConnectionUtil.AudUserName == null){
				ConnectionUtil.AudUserName = prop.getProperty("aud.User_Name");
			}
		}catch (Exception e) {
				LOGGER.log(Level.INFO,"Exception" , e);
		}
		
		
		// headerCondition is a single space, so statements built with it filter by report and
		// outlet only.
		String headerCondition = " ";
			// The ? is bound per column by clobupdate, with the column's title as the value
			// compared to COL_DEFAULT_TITLE.
			String whereCondition1 = " where 1=1 and REPORT_ID = "+reportId+outletFilter+headerCondition+" and  COL_DEFAULT_TITLE like ? " + "";
		/* 
		 * Batch updation 
		 */
		ArrayList batchUpdate = new ArrayList();
		/**
		* Initially mark columns is_deleted = 1,
		* if a column is exist in the sr_report_field then is_deleted will be changed to 0.
		* delete all the columns which are having is_deleted = 1 after processing.
		*/
		String updateDelQuery = "Update sr_report_field set is_deleted = 1 WHERE REPORT_ID = "+reportId+outletFilter+headerCondition
									+"  and ifnull(is_procedure_delete,0) <> 1 " ;
		
		// For category reports, columns whose SQL_COLUMN contains MIH_CAT, MID_CAT or MCD_CAT are
		// not marked, so they survive the final IS_DELETED cleanup. ESCAPE '|' makes the
		// underscore in MCD_CAT literal instead of a one-character wildcard.
		if(reportMrfCategoryId != null && "1".equalsIgnoreCase(reportMrfCategoryId.trim())){
			updateDelQuery += " AND (SQL_COLUMN NOT LIKE '%MIH_CAT%' AND SQL_COLUMN NOT LIKE '%MID_CAT%' AND SQL_COLUMN NOT LIKE '%MCD|_CAT%' ESCAPE '|') ";
		}
		
		// Runs at once rather than in the batch, so every existing row is marked before the column
		// statements below reset IS_DELETED to 0 for the columns still present.
		DatabaseUtil.executeQuery(con, updateDelQuery);
		
		// These three statements collect one batch entry per column and run after the loop,
		// following the plain SQL batch.
		PreparedStatement  clobUpStat = con.prepareStatement( "update sr_report_field set COL_LINK=?  "+whereCondition1);
		PreparedStatement updateFieldTable = con.prepareStatement("UPDATE SR_REPORT_FIELD SET IS_HIDE= ? ,IS_MOBILE_HIDE= ? ,IS_EXPORT_HIDE= ?  , IS_TOTAL= ? , IS_SCREEN_HIDE=?  WHERE REPORT_ID = ?  AND RETAIL_OUTLET_ID = ? AND COL_DEFAULT_TITLE = ?");
		PreparedStatement updateDispTable = con.prepareStatement("UPDATE SR_REPORT_DISP_CONFIG  SET COL_SCREEN_VISIBLE = ? , COL_TABLET_VISIBLE = ? , COL_EXPORT_ENABLED = ? WHERE REPORT_ID  = ? AND RETAIL_OUTLET_ID =  ?  AND COL_NAME = ?");
		
		String errorColumn = "";
		// Repeated column names are not rejected; they are only gathered in errorColumn, which
		// appears in the log if the batch fails.
		HashMap<String, String>  duplicateColumnCheck= new HashMap<String, String>();
		// Cleared per report so constants of a previous report never fill in this report's
		// columns.
		REPORTCONSTMAP.clear();
		
		int isGroupedCount = 0;
		String isGroupedCols = "";
		for (int c = 0; c < child_node_list.getLength(); c++) {
			Node cnode = child_node_list.item(c);
			// The whole report node is passed in, so all report_constant children are read at this
			// point. Their values apply only to columns that follow the first report_constant
			// element in document order.
			if ("report_constant".equalsIgnoreCase(cnode.getNodeName())){
				getReportConstantValue(REPORTCONSTMAP,node);
			} else if ("column".equalsIgnoreCase(cnode.getNodeName())) {				
				colSno++;
				// Attributes and CDATA children together form the column's settings;
				// checkHashTableKeys then rejects any key with an upper-case letter. For that
				// reason col_Color and mrf_lov_fldName, which contain capitals, can only be
				// supplied through the report or list constants.
				Map  colNodeAttr = getAttributes(cnode);
				checkHashTableKeys(colNodeAttr, reportId,(String)colNodeAttr.get("name"));
	            
				String colName = (String)colNodeAttr.get("name");
				if(colName!=null)
				{
					colName=colName.trim();
				}
				if( duplicateColumnCheck.get(colName)!=null){
					errorColumn = errorColumn + colName+",";
				}
				duplicateColumnCheck.put(colName, colName);
				
				
				// Each value comes from the column, then the report constants, then the list
				// constants. For example with <default_value property="width" value="15"/> in
				// reportlist_constant, a column without width gets 15; with no constant at all it
				// gets DEFAULT_COL_WIDTH_VALUE, 10.
				String colTitle = getColumnValue("title",colNodeAttr) ;
				
				String colDefTitle = this.getColumnValue("deftitle",colNodeAttr) ;
				// The default title identifies the stored row, so it must stay stable for a column
				// to be updated rather than reinserted; it falls back to the title.
				if(colDefTitle == null) {
					colDefTitle = colTitle;
				}
				
				String colWidth = this.getColumnValue("width",colNodeAttr) ;
				String colCount = this.getColumnValue("count",colNodeAttr) ;
				
				String colGroupTotalAll = this.getColumnValue("grouptotalall",colNodeAttr) ;
								
				String colHide = this.getColumnValue("hide",colNodeAttr) ;
				
				
				String colType = this.getColumnValue("type",colNodeAttr) ;
				String colSelected = this.getColumnValue("selected",colNodeAttr) ;
				
				String colHideAllow = this.getColumnValue("hide_allow",colNodeAttr) ;
				
				String colGroupAllow =this.getColumnValue("group_allow",colNodeAttr) ;
				
				String colTotalAllow =this.getColumnValue("total_allow",colNodeAttr) ;
				
				String colGrouptotalAllow = this.getColumnValue("grouptotal_allow",colNodeAttr) ;
				
				String colCountAllow = this.getColumnValue("count_allow",colNodeAttr) ;
				String colLink = this.getColumnValue("link",colNodeAttr) ;
				
				String colDecorator = this.getColumnValue("decorator",colNodeAttr) ;	
				String colFilterCondition = this.getColumnValue("filter_condition",colNodeAttr) ;
				
				String colEditLink = this.getColumnValue("edit_link",colNodeAttr) ;
				
				String colGroupId = this.getColumnValue("group_id",colNodeAttr) ;
				
				String colMrfFilter= this.getColumnValue("mrf_filter",colNodeAttr) ;
				
				String colMrfColumnRemoved = this.getColumnValue("mrf_column_removed",colNodeAttr) ;
				
				String colMrfGroup = this.getColumnValue("mrf_group",colNodeAttr) ;
				
				String colMrfTotal = this.getColumnValue("mrf_total",colNodeAttr) ;
				
				String colMrfFldnames = this.getColumnValue("mrf_fldnames",colNodeAttr) ;
				
				String colMrfTabname = this.getColumnValue("mrf_tabname",colNodeAttr) ;
				
				String colMrfKeyfield = this.getColumnValue("mrf_keyfield",colNodeAttr) ;
				
				String colMrfWherekeyfield = this.getColumnValue("mrf_wherekeyfield",colNodeAttr) ;
				
				String colMrfTblnameDesc = this.getColumnValue("mrf_tblname_desc",colNodeAttr) ;

				String colMrfLovFldname = this.getColumnValue("mrf_lov_fldName",colNodeAttr) ;
				
				String colMrfNumericField = this.getColumnValue("mrf_numeric_field",colNodeAttr) ;
				
				String colMrfFormula = this.getColumnValue("mrf_formula",colNodeAttr) ;
				
				String colMrfTodelete = this.getColumnValue("mrf_todelete",colNodeAttr) ;
				
				String colMrfPosition = this.getColumnValue("mrf_position",colNodeAttr) ;
				
				String mrfSubColumn = this.getColumnValue("sub_column",colNodeAttr) ;
				
				String colIdentity = this.getColumnValue("identity",colNodeAttr) ; 
				
				String colMrfRelKeyfield = this.getColumnValue("mrf_rel_keyfield",colNodeAttr) ; 
				
				String mrfFormulaSet = this.getColumnValue("used_to_formula",colNodeAttr) ;
				
				String mrfFormulaCond = this.getColumnValue("total_formula",colNodeAttr) ; 
				String colPrintHide =this.getColumnValue("print_hide",colNodeAttr);
					
				String colMrfProcedureArg =this.getColumnValue("mrf_procedure_arg",colNodeAttr);
				
				String mrfPivot = this.getColumnValue("mrf_pivot",colNodeAttr);
				
				String mrfPivotDispScript = this.getColumnValue("mrf_pivot_disp_script",colNodeAttr);
				
				String mrfPivotPseudoScript = this.getColumnValue("mrf_pivot_pseudo_script",colNodeAttr);
				
				String mrfPivotAvg = this.getColumnValue("mrf_pivot_avg",colNodeAttr);
				
				String colMobileHide = this.getColumnValue("mobile_hide",colNodeAttr);
				
				String colScreenHide = this.getColumnValue("screen_hide",colNodeAttr);
				
				String colMrfLovOrderby = this.getColumnValue("mrf_lov_orderby",colNodeAttr);
				
				String isLov = this.getColumnValue("is_lov", colNodeAttr);
				
				String ajax_filter_type = getColumnValue("ajax_filter_type",colNodeAttr);
				
				String colTabHide = getColumnValue("tab_hide",colNodeAttr);
				
				String colExportHide = getColumnValue("export_hide",colNodeAttr);
				
				String taxType = getColumnValue("tax_type",colNodeAttr);
				
				String colDesc = getColumnValue("col_descr",colNodeAttr);
				
				String colOrderType = getColumnValue("orderby_type",colNodeAttr);
				
				String colColor = getColumnValue("col_Color",colNodeAttr);
				
				String refGroupBy = getColumnValue("ref_groupby",colNodeAttr);
				
				// Blank filter and tax types become SQL NULL; non-blank ones are quoted without
				// escaping.
				if(ajax_filter_type != null && ajax_filter_type.trim().length() != 0){
					ajax_filter_type = "'" +ajax_filter_type+"'";
				}else{
					ajax_filter_type = null;
				}
				
				if(taxType != null && taxType.trim().length() != 0){
					taxType = "'" +taxType+"'";
				}else{
					taxType = null;
				}
				if(colOrderType != null){ colOrderType = "'"+colOrderType+"'"; }
				if(colDesc != null){ colDesc = "'"+ConnectionUtil.getEscapeString(colDesc)+"'"; }
				
				// is_lov accepts only "0" or "1"; anything else, including an absent value,
				// becomes "0".
				if(!"0".equalsIgnoreCase(isLov) && !"1".equalsIgnoreCase(isLov)){
					isLov = "0";
				}
				if(tempColMrfHeaderId == null){
					tempColMrfHeaderId = DEFAULT_COL_MRF_HEADER_ID; 
				}
				if(colHideAllow == null){
					colHideAllow = DEFAULT_COL_HIDE_ALLOW_VALUE; 
				}
				if(colCount == null){
					colCount = DEFAULT_COL_COUNT_VALUE;
				}
				
				if(colWidth == null){
					colWidth = DEFAULT_COL_WIDTH_VALUE;
				}
				
				if(colGroupTotalAll == null){
					colGroupTotalAll = DEFAULT_COL_GROUPTOTALALL_VALUE;
				}
				
				if(colHide == null){
					 colHide = DEFAULT_COL_HIDE_VALUE;
				}
				
				// Column-level hide flags work the other way round from the report flags: any
				// value other than "0" becomes "1", and an absent value becomes "0".
				if(colMobileHide == null){
					 colMobileHide = DEFAULT_MOBILE_HIDE;
				}else {
					if(!"0".equalsIgnoreCase(colMobileHide)){
						colMobileHide = "1";
					}
				}
				
				if(colScreenHide == null){
					 colScreenHide = DEFAULT_SCREEN_HIDE;
				}else {
					if(!"0".equalsIgnoreCase(colScreenHide)){
						colScreenHide = "1";
					}
				}
				
				if(colTabHide == null){
					 colTabHide = "0";
				}else {
					if(!"0".equalsIgnoreCase(colTabHide)){
						colTabHide = "1";
					}
				}
				
				if(colType == null){
					 colType = DEFAULT_COL_TYPE_VALUE;
				}
				
				if(colSelected == null){
					 colSelected = DEFAULT_COL_SELECTED_VALUE;
				}
				
				if(colGroupAllow == null){
					 colGroupAllow = DEFAULT_COL_GROUP_ALLOW_VALUE;
				}
				
				if(colTotalAllow == null){
					 colTotalAllow = DEFAULT_COL_TOTAL_ALLOW_VALUE;
				}
				
				if(colGrouptotalAllow == null){
					colGrouptotalAllow = DEFAULT_COL_GROUPTOTAL_ALLOW_VALUE;
				}
				
				if(colCountAllow == null || "".equalsIgnoreCase(colCountAllow)){
					colCountAllow = DEFAULT_COL_COUNT_ALLOW_VALUE;
				}
				
				if (colMrfFilter == null)  {
					colMrfFilter = DEFAULT_COL_MRF_FILTER;
				}if (colMrfColumnRemoved == null)  {
					colMrfColumnRemoved = DEFAULT_COL_MRF_COLUMN_REMOVED;
				}else {
					if(!"0".equalsIgnoreCase(colMrfColumnRemoved)){
						colMrfColumnRemoved = "1";
					}
				}
				if (colMrfGroup == null)   {  
					colMrfGroup = DEFAULT_COL_MRF_GROUP;
				}
				// mrf_group must be numeric, otherwise NumberFormatException ends the report. At
				// most two columns per report may be grouped: with A=1, B=2 and C=1 the third one
				// throws, listing "A,B,C,".
				if(Integer.parseInt(colMrfGroup) > 0){
					isGroupedCount++;
					isGroupedCols = isGroupedCols+colTitle+",";
					if(isGroupedCount > 2){
						throw new SmartReportException("Grouping more than two columns in mrf_group is not allowed."+
								"Following columns are grouped : "+ isGroupedCols+" report_id="+reportId);
					}
				}
				if (colMrfTotal == null) { 
					colMrfTotal = DEFAULT_COL_MRF_TOTAL;
				}
				
				// LOV attributes are quoted without escaping, so they must not contain single
				// quotes; mrf_wherekeyfield is the one handled differently below.
				if (colMrfFldnames == null) { 
					colMrfFldnames = DEFAULT_COL_MRF_FLDNAMES;
				}else{
					colMrfFldnames = "'"+ colMrfFldnames +"'"; 
				}
				
				if (colMrfTabname == null) { 
					colMrfTabname = DEFAULT_COL_MRF_TABNAME;
				}else{
					colMrfTabname ="'"+ colMrfTabname +"'"; 
				}
				
				if (colMrfKeyfield == null) { 
					colMrfKeyfield = DEFAULT_COL_MRF_KEYFIELD;
				}else{
					colMrfKeyfield = "'"+ colMrfKeyfield +"'"; 
				}
				
				if (colMrfWherekeyfield == null) { 
					colMrfWherekeyfield = DEFAULT_COL_MRF_WHEREKEYFIELD;
				}else{
					// Quotes after the first character are doubled, for example CODE='X' is stored
					// as CODE=''X'', so the value survives inside the quoted literal.
					if(colMrfWherekeyfield.indexOf('\'') > 0){
						colMrfWherekeyfield = colMrfWherekeyfield.replaceAll("\'", "\'\'");
					}
					colMrfWherekeyfield = "'"+ colMrfWherekeyfield +"'"; 
				}
				
				if (colMrfTblnameDesc == null) { 
					colMrfTblnameDesc = DEFAULT_COL_MRF_TBLNAME_DESC;
				}else{
					colMrfTblnameDesc = "'"+ colMrfTblnameDesc +"'"; 
				}
				
				if (colMrfLovFldname== null) { 
					colMrfLovFldname = DEFAULT_COL_MRF_LOV_FLDNAME;
				}
				
				colMrfLovOrderby = CommonUtil.getNullCheckedValue(colMrfLovOrderby);
				if (colMrfLovOrderby!= null) { 
					colMrfLovOrderby ="'"+ colMrfLovOrderby +"'"; 
				}
				
				if (colMrfNumericField== null) { 
					colMrfNumericField = DEFAULT_COL_MRF_NUMERIC_FIELD;
				}
				
				if (colMrfFormula== null) { 
					colMrfFormula = DEFAULT_COL_MRF_FORMULA;
				}
				
				if (colMrfTodelete== null) { 
					colMrfTodelete = DEFAULT_COL_MRF_TODELETE;
				}
				
				
				// Without mrf_position a column takes its 1-based order among the column elements
				// seen so far in this report; the third column gets "3".
				if (colMrfPosition== null) { 
					colMrfPosition = Integer.toString(colSno);
				}
				
				// Export and print hiding default to the general hide flag when not given.
				if (colExportHide== null) { 
					colExportHide = colHide;
				}
				
					
				if (refGroupBy== null) { 
					refGroupBy = DEFAULT_REF_GROUPBY;
				}else {
					refGroupBy = "'"+refGroupBy+"'"; 
				}
				
				if (mrfSubColumn== null) { 
					mrfSubColumn = DEFAULT_MRF_SUB_COLUMN;
				}
				
				if (colIdentity== null) { 
					colIdentity = DEFAULT_COL_IDENTITY;
				}
				
				// A blank related key field becomes SQL NULL; a given one is quoted without
				// escaping.
				if (colMrfRelKeyfield == null || colMrfRelKeyfield.trim().length() < 1) { 
					colMrfRelKeyfield = DEFAULT_COL_MRF_REL_KEYFIELD;
				}else {
					colMrfRelKeyfield = "'"+ colMrfRelKeyfield+"'"; 
				}
				
				mrfFormulaSet = CommonUtil.getNullCheckedValue(mrfFormulaSet);
				if (mrfFormulaSet != null) { 
					mrfFormulaSet = "'"+ mrfFormulaSet+"'"; 
				}
				
				mrfFormulaCond = CommonUtil.getNullCheckedValue(mrfFormulaCond);
				if (mrfFormulaCond != null) { 
					mrfFormulaCond = "'"+ mrfFormulaCond+"'"; 
				}
				
				mrfPivot =CommonUtil.getNullCheckedValue(mrfPivot);
				if(mrfPivot != null){
					mrfPivot = "'"+ mrfPivot+"'";
				}
				mrfPivotDispScript = CommonUtil.getNullCheckedValue(mrfPivotDispScript);
				if(mrfPivotDispScript != null){
					mrfPivotDispScript = "'"+ mrfPivotDispScript+"'";
				}
				mrfPivotPseudoScript = CommonUtil.getNullCheckedValue(mrfPivotPseudoScript);
				if(mrfPivotPseudoScript != null){
					mrfPivotPseudoScript = "'"+ mrfPivotPseudoScript+"'";
				}
				mrfPivotAvg = CommonUtil.getNullCheckedValue(mrfPivotAvg);
				if(mrfPivotAvg != null){
					mrfPivotAvg = "'"+ mrfPivotAvg+"'";
				}
				// "null" marks a missing link and is turned back into a Java null before
				// clobupdate, which then binds SQL NULL.
				String qColLink  = null;
				if(colLink == null) {						 
					qColLink = "null";
				}else{
					qColLink = colLink ;
				}

				
				String eColLink  = null;
				if(colEditLink == null) {						 
					eColLink = null;
				}else{
					// The edit link is checked against the report's parameter lists before it is
					// escaped and quoted.
					editLinkCheck(colEditLink,reportId);
					eColLink = "'" + ConnectionUtil.getEscapeString(colEditLink) + "'";
				}

				String qColDecorator  = null;
				if(colDecorator == null) {						 
					qColDecorator = "null";
				}else if (colDecorator.length()==0) {
					qColDecorator = "null";
				}else {
					qColDecorator =  "'"+colDecorator +"'";
					
				}
				
				 String qColGroupId  = null;
				 if(colGroupId== null) {						 
					 qColGroupId = "null";
				 }else{
					 
				     if (colGroupId.trim().length() < 1) {
				    	 qColGroupId = "null";
				     }else{
				    	 qColGroupId = ""+colGroupId +"";
				     }
				 }
				 
				 // The filter condition is quoted without escaping, so it must not contain single
				 // quotes.
				 if (colFilterCondition== null) { 
					 colFilterCondition = "null";
				 }
				 else{
					 colFilterCondition =  "'"+colFilterCondition +"'"; 
				 }
				if (colPrintHide== null) { 
					 colPrintHide = colHide;
				 }
				 if(colName == null || colCount == null || colHideAllow == null){
					throw new SmartReportException("Null not allowed...");
				}else{
					if(!colName.equals(colName.trim()))
					{	
						throw new SmartReportException("Column name '"+colName+"' contains space or special " +
								"character in report id="+reportId);
					}
				}
				// The procedure argument is pasted as raw SQL text; a blank value becomes NULL.
				if(colMrfProcedureArg== null || "".equals(colMrfProcedureArg)){
					colMrfProcedureArg = "NULL";
				}
				
				try {
				if((colType.equalsIgnoreCase("D") || colType.equalsIgnoreCase("M") || colType.equalsIgnoreCase("I")  || colType.equalsIgnoreCase("T"))
						&& mrfFormulaCond != null && mrfFormulaCond.trim().length() > 0){
					
					throw new SmartReportException("Formula is present for Column '"+colName+"' which is of type "+colType+" " +
					"character in report id="+reportId);
					
				}
				}catch (Exception e) {
					LOGGER.log(Level.INFO,"Exception occured :-   "+ e.getMessage());
				}
				
				// Operand names that RFWSQLUtil.getTotalFormulaColumns places in cols are added to
				// Columns without duplicates and carry over to the following formula columns; a
				// column without a formula replaces Columns with an empty list.
				if(mrfFormulaCond!= null && mrfFormulaCond.trim().length() > 0){
					List<String> cols = new LinkedList<String>();
					RFWSQLUtil.getTotalFormulaColumns(cols, mrfFormulaCond);
					for(int i=0;i<cols.size();i++)
					{
						if(!Columns.contains(cols.get(i)))
						{
							Columns.add(cols.get(i));
						}
					}
				}else{
					Columns = new LinkedList<String>();
				}
				
				LOGGER.log(Level.INFO,"Report Id ",reportId);
				LOGGER.log(Level.INFO,"REF_GROUPBY ",refGroupBy);
				LOGGER.log(Level.INFO,"REF_GROUPBY from tag ",getColumnValue("REF_GROUPBY",colNodeAttr));
				String tOriginalColNameWithoutEscape = colTitle;
				// Quotes in the SQL name are doubled for the literals below. colHt keys the
				// escaped name, and colTitleHt maps the upper-cased title to it, so orderby,
				// groupby and sumquery can name a column either way. For a column amt titled
				// Amount these are {amt} and {AMOUNT=amt}.
				colName = colName.replace("'", "''");
				colName = colName.trim();		
				colHt.put(colName,colName);
				colTitleHt.put(colTitle.trim().toUpperCase(),colName);
				// replace database user name placeholders
				try {
					// Placeholders are replaced after colHt is filled, so orderby, groupby and
					// sumquery lists must use the placeholder form. replaceAll reads $ and \ in
					// the replacement text as group references and escapes.
					if(colName.indexOf("##AudUserName##") >= 0 && ConnectionUtil.AudUserName != null){
						colName = colName.replaceAll("##AudUserName##",ConnectionUtil.AudUserName);
					}
					if(colName.indexOf("##csUserName##") >= 0 && ConnectionUtil.csUserName != null){
						colName = colName.replaceAll("##csUserName##", ConnectionUtil.csUserName);
					}
					if(colName.indexOf("##HqUserName##") >= 0 && ConnectionUtil.hqUserName != null){
						colName = colName.replaceAll("##HqUserName##", ConnectionUtil.hqUserName);
					}
				}catch (Exception e) {
					LOGGER.log(Level.INFO, "Exception "+colName);
					LOGGER.log(Level.INFO, "Exception "+e);
					throw e;
				}
				// check existant of column
				String titleUpdate="";
				String sqlColTitle = colTitle.replace("'", "''");
				String sqlColDefTitle = colDefTitle.replace("'", "''");
				// Existing rows are found by default title within the report and outlet, not by
				// SQL column name.
				submenuCheckQuery ="SELECT SQL_COLUMN from sr_report_field where 1=1 and REPORT_ID = "+reportId+outletFilter+
									headerCondition +"  and COL_DEFAULT_TITLE = '"+ sqlColDefTitle+ "' ";
				
				rs2 = DatabaseUtil.getResultSet(con,submenuCheckQuery,false);
				// An existing row is updated in place, so identifiers stored elsewhere for it
				// remain valid. COL_WIDTH is set only on insert, so a width changed in the XML
				// does not reach existing columns.
				if(rs2.next()) {
					titleUpdate = " UPDATE sr_report_field set COL_TITLE = '"+sqlColTitle+"'" +
									" where REPORT_ID="+reportId+outletFilter+headerCondition +
									" and COL_TITLE='"+sqlColTitle+"'  and COL_DEFAULT_TITLE = '"+ sqlColDefTitle+ "' ";

					//update the values in the field table				
					submenuProcessedQuery = "UPDATE sr_report_field set COL_DEFAULT_TITLE='"+sqlColDefTitle+"', "+
										" COL_POSITION="+colMrfPosition+", ";
					// Columns named in update_exception_list keep their stored value, for example
					// a user's own hide setting; all other attributes are overwritten from the
					// XML.
					if(!Arrays.asList(updateExceptionList).contains("IS_HIDE")){
						submenuProcessedQuery +=" IS_HIDE="+colHide+",";
					}
					if(!Arrays.asList(updateExceptionList).contains("COL_TYPE")){
						submenuProcessedQuery +=" COL_TYPE='"+colType+"', ";
					}
					if(!Arrays.asList(updateExceptionList).contains("COL_SELECTED")){
						submenuProcessedQuery +=" COL_SELECTED="+colSelected+", ";
					}
					if(!Arrays.asList(updateExceptionList).contains("FILTER_CONDITION")){
						submenuProcessedQuery +=" FILTER_CONDITION="+colFilterCondition +", ";
					}
					if(!Arrays.asList(updateExceptionList).contains("EDIT_LINK")){
						submenuProcessedQuery +=" EDIT_LINK="+ eColLink +", ";
					}
					// The update resets COL_GROUPBY to 0 and IS_DELETED to 0; the second keeps the
					// row from the final cleanup, and the first is set again by any groupby
					// element queued later.
					submenuProcessedQuery +=" SQL_COLUMN ='"+colName+"' ," +
										" COL_GROUPBY=0" +
										" ,IS_FILTER="+colMrfFilter+"," +
										" IS_REMOVED="+colMrfColumnRemoved+"," +
										" LOV_FLDNAME="+colMrfFldnames+"," +
										" LOV_TABNAME="+colMrfTabname+
										",LOV_KEYFIELD="+colMrfKeyfield+"," +
										" LOV_WHEREFIELD="+colMrfWherekeyfield+
										",LOV_CAPTION="+colMrfTblnameDesc+","+
										" LOV_ORDERBY = "+colMrfLovOrderby+", "+
										" IS_GROUPED = '"+colMrfGroup+"', " +
										" IS_FORMULA = "+colMrfFormula+" ,"+
										" IS_PROCEDURE_DELETE = "+colMrfTodelete+" ," +
										" LOV_REL_KEYFIELD = "+colMrfRelKeyfield+", " +
										" PROCEDURE_ARG= "+colMrfProcedureArg+", " +
										" FORMULA_CONDITION = "+mrfFormulaCond+", "+
										" IS_MOBILE_HIDE="+colMobileHide+", "+
										" IS_SCREEN_HIDE="+colScreenHide+", "+
										" IS_DELETED = 0, "+
										" IS_LOV='"+isLov+"' ," +
										"AJAX_FILTER_TYPE="+ajax_filter_type+","+
										"IS_TAB_HIDE="+colTabHide+","+
										"IS_PRINT_HIDE="+colPrintHide+","+
										"IS_EXPORT_HIDE="+colExportHide+"," +
										"TAX_TYPE = "+taxType+","+
										"IS_TOTAL="+colMrfTotal+","+
										"ORDERBY_TYPE="+colOrderType+","+
										"COLUMN_DESC="+colDesc+","+
										"COL_COLOR='"+colColor+"',"+
										"REF_GROUPBY="+refGroupBy+""+
										" where  REPORT_ID="+reportId+outletFilter+headerCondition +
										" and COL_DEFAULT_TITLE = '"+ sqlColDefTitle+ "' ";

				}else{
					// A new row starts with COL_GROUPBY 0 and IS_DELETED 0; its values follow the
					// column list in the same order.
					submenuProcessedQuery = "INSERT into  "+
										"sr_report_field (REPORT_ID,SQL_COLUMN,  COL_TITLE,  "+
									    "COL_POSITION, COL_WIDTH,COL_GROUPBY,IS_FILTER,IS_REMOVED, "+
										"IS_HIDE, COL_TYPE, COL_SELECTED, FILTER_CONDITION,EDIT_LINK,  "+
										"IS_GROUPED,IS_TOTAL,LOV_FLDNAME,LOV_TABNAME, "+
										"LOV_KEYFIELD,LOV_WHEREFIELD, LOV_CAPTION,IS_FORMULA, "+
										"IS_PROCEDURE_DELETE, RETAIL_OUTLET_ID, LOV_REL_KEYFIELD, " +
										"PROCEDURE_ARG, FORMULA_CONDITION,COL_DEFAULT_TITLE,IS_EXPORT_HIDE,IS_MOBILE_HIDE,IS_SCREEN_HIDE,LOV_ORDERBY,IS_DELETED,IS_LOV" +
										",AJAX_FILTER_TYPE,IS_TAB_HIDE,IS_PRINT_HIDE,TAX_TYPE,ORDERBY_TYPE,COLUMN_DESC,COL_COLOR,REF_GROUPBY) " +
										"values("+reportId+",'"+colName+"'," +
										"'"+sqlColTitle+"'," +
										""+colMrfPosition+"," +
										colWidth+"," +
										"0," +
										""+colMrfFilter+"," +
										""+colMrfColumnRemoved+"," +
										""+colHide+"," +
										"'"+colType+"'," +
										""+colSelected+","+
										colFilterCondition+","+
										eColLink+","+
										colMrfGroup+","+
										colMrfTotal+","+
										colMrfFldnames+","+
										colMrfTabname+","+""+
										colMrfKeyfield+","+
										colMrfWherekeyfield+","+
										colMrfTblnameDesc+","+
										colMrfFormula+", "+
										colMrfTodelete+", "+
										retailOutletId+", "+
										colMrfRelKeyfield+", " +
										colMrfProcedureArg+","+
										mrfFormulaCond+",'"+sqlColDefTitle+"',"+colExportHide+","+colMobileHide+","+colScreenHide+","+colMrfLovOrderby+",0,'"+isLov+"',"+ajax_filter_type+","+colTabHide+","+colPrintHide+","+taxType+","+colOrderType+","+colDesc+",'"+colColor+"',"+refGroupBy+")";
					}

					// The existence check's statement and result set are closed before the next
					// column, since each column opens a new one.
					DatabaseUtil.closeStatement(rs2);
					rs2.close();
					rs2 = null;
				if(DBUtil.getQueryLogStatus()){
						DBUtil.querylog("submenu="+submenuProcessedQuery);
					}					
					// Statements are queued in document order and executed only after the loop, so
					// the order and group settings queued later in the loop run after the column
					// rows they refer to exist.
					if(titleUpdate.length()!=0){
						batchUpdate.add(titleUpdate);
					}
				 try {
					 batchUpdate.add(submenuProcessedQuery);
						
							if("null".equalsIgnoreCase(qColLink)){
								qColLink = null;
							}
							
							if(mrfSubColumn != null){
								if(mrfSubColumn.indexOf("##AudUserName##") >= 0){
									mrfSubColumn = mrfSubColumn.replace("##AudUserName##", ConnectionUtil.AudUserName);
								}
								if(mrfSubColumn.indexOf("##csUserName##") >= 0){
									mrfSubColumn = mrfSubColumn.replace("##csUserName##", ConnectionUtil.csUserName);
								}
								if(mrfSubColumn.indexOf("##HqUserName##") >= 0){
									mrfSubColumn = mrfSubColumn.replace("##HqUserName##", ConnectionUtil.hqUserName);
								}
							}
							// The link is matched by the title as written in the XML, not the
							// escaped form, because it is bound as a parameter.
							clobupdate(clobUpStat,qColLink,tOriginalColNameWithoutEscape);
							updateColumnsUsedInFormula(updateFieldTable,updateDispTable,reportId,retailOutletId,Columns);
		        } catch (Exception ex) {
					LOGGER.log(Level.INFO,"Problem in execute query "+submenuProcessedQuery);
					throw new SmartReportException(ex.getMessage());
				}
		        // vec collects each processed default title, already quote-doubled, for the final
		        // delete of columns that are no longer listed.
		        vec.add(sqlColDefTitle);
			} else if ("orderby".equalsIgnoreCase(cnode.getNodeName())) {
				//update delete batch
				Map  colNodeAttr = getAttributes(cnode);
				// columnlist holds comma-separated entries "NAME [ASC|DESC]". The first queued
				// statement clears every COL_ORDERBY of the report; each entry then sets its
				// position, counted from the list index. For "amt desc, qty", amt gets 1 with
				// 'DESC' and qty gets 2 with NULL.
				String columnlist = (String)colNodeAttr.get("columnlist");
				if(columnlist == null){
					LOGGER.log(Level.INFO,"Null not allowed for orderby columnlist="+reportId);
					throw new SmartReportException("Null not allowed for orderby");
				}
				
				// clear  orderby
				String updateQuery = "UPDATE sr_report_field set COL_ORDERBY=0  where REPORT_ID="+
										reportId+outletFilter+headerCondition;
				batchUpdate.add(updateQuery);
				
				// set the order by value
				String defaultOrderbyType = null;
				String[] colArray = columnlist.split(",");
				String colName = null;
				boolean orderbyError = false;
				String orderbyErrorMsg = "";
				for (int i = 0; i < colArray.length; i++) {
					colName = colArray[i];
					if(colName != null){
						colName = colName.trim();
					}
					if(!"".equals(colName)){
						defaultOrderbyType = null;
						//Processing for optional type attribute
						int m = colName.indexOf(' ');
						// Text after the first space is the sort direction, upper-cased; only ASC
						// or DESC is accepted, and anything else throws.
						if(m >0)
						{
							defaultOrderbyType = colName.substring(m + 1).trim().toUpperCase();
							colName = colName.substring(0, m).trim();
						}
						if(defaultOrderbyType != null  && !"".equals(defaultOrderbyType) )
						{
							if(!("ASC".equals(defaultOrderbyType) || "DESC".equals(defaultOrderbyType)))
							{
								throw new SmartReportException("Invalid default_orderby_type value '"+defaultOrderbyType+"' " +
										" for report id="+reportId);
							}
							defaultOrderbyType = "'"+defaultOrderbyType+"'";
							
						}else{
							defaultOrderbyType = "null"; 
						}
						// A name is resolved as the SQL name, then as a title exactly as written,
						// then as an upper-cased title. Because colTitleHt keys are upper-case,
						// the second lookup only hits titles written in upper case.
						if(colHt.get(colName)==null)
						{
							 if(colTitleHt.get(colName) != null)
							 {
								 colName = (String) colTitleHt.get(colName);
							 }
							else
							{	   
								 colName = colName.trim().toUpperCase();
							  	 if(colTitleHt.get(colName) != null)
							  	 {
							     colName = (String) colTitleHt.get(colName);
							   }
							}	
						}
						// An unknown name is added to the error text. From then on no further
						// update is queued, and the collected message is thrown after the loop.
						if(colHt.get(colName)== null){
							String error = "orderby column "+colName+" not found in report_id="+reportId+" ";
							orderbyErrorMsg = orderbyErrorMsg+"\n"+error;
							orderbyError = true;
						}//if
						if(!orderbyError)
						{
							// With databaseType 1 the name is matched with LIKE, with any other
							// type with =; both compare against the SQL name stored with doubled
							// quotes.
							if(ConnectionUtil.databaseType==1){
								updateQuery = "UPDATE sr_report_field set COL_ORDERBY="+(i+1)+", "+
									" ORDERBY_TYPE="+defaultOrderbyType+" "+
									" where REPORT_ID="+reportId+outletFilter+headerCondition+" and "+
									" SQL_COLUMN LIKE '"+colName+"' ";
							}else{
								updateQuery = "UPDATE sr_report_field set COL_ORDERBY="+(i+1)+", "+
									" ORDERBY_TYPE="+defaultOrderbyType+" "+
									" where REPORT_ID="+reportId+outletFilter+headerCondition+" and "+
									" SQL_COLUMN = '"+colName+"' ";
							}
							batchUpdate.add(updateQuery);
						}
					}//if
				}//for
				if(orderbyError){
					throw new SmartReportException(orderbyErrorMsg);
				}
			} else if ("groupby".equalsIgnoreCase(cnode.getNodeName())){
				//update delete batch
				Map  colNodeAttr = getAttributes(cnode);
				// A groupby entry receives its list position in COL_GROUPBY, for example
				// "region,city" gives 1 and 2; name resolution and error handling match the
				// orderby branch.
				String columnlist = (String)colNodeAttr.get("columnlist");
				if(columnlist == null){
					String error = "Null not allowed for groupby reportid="+reportId;
					throw new SmartReportException(error);
				}
				// clear groupby
				String updateQuery = "UPDATE sr_report_field set IS_GROUPED=0  where REPORT_ID="+reportId+outletFilter+headerCondition;
				String[] colArray = columnlist.split(",");
				String colName = null;
				boolean groupbyError = false;
				String groupbyErrorMsg = "";
				for (int i = 0; i < colArray.length; i++) {
					colName = colArray[i];
					if(colName != null){
						colName = colName.trim();
					}
					if(!"".equals(colName)){

						if( colHt.get(colName) == null)
						{
							if(colTitleHt.get(colName) != null)
							{
								colName = (String) colTitleHt.get(colName);
							}
							else
							{	   
								colName = colName.trim().toUpperCase();
								if(colTitleHt.get(colName) != null)
								{
									colName = (String) colTitleHt.get(colName);
								}
							}
						}
						
						if( colHt.get(colName) == null){
							String error = "groupby column "+colName+" not found in the report id = "+reportId;
							groupbyErrorMsg = groupbyErrorMsg+"\n"+error;
							groupbyError = true;
						}//if
						if(!groupbyError){
							// update groupby
							if(ConnectionUtil.databaseType==1){
								updateQuery = "UPDATE sr_report_field set  COL_GROUPBY="+(i+1)+" "+
									" where REPORT_ID="+reportId+outletFilter+headerCondition+" and "+
									" SQL_COLUMN LIKE '"+colName+"' ";
							}else{
								updateQuery = "UPDATE sr_report_field set  COL_GROUPBY="+(i+1)+" "+
									" where REPORT_ID="+reportId+outletFilter+headerCondition+" and "+
									" SQL_COLUMN = '"+colName+"' ";
							}
							batchUpdate.add(updateQuery);
						}
					}//if
				}//for
				if(groupbyError){
					LOGGER.log(Level.INFO,"col_ht_keys="+DebugUtil.getKeyListString(colHt)); 
					LOGGER.log(Level.INFO,"col_title_ht_keys="+DebugUtil.getKeyListString(colTitleHt)); 
					throw new SmartReportException(groupbyErrorMsg);
				}
			} else if ("sumquery".equalsIgnoreCase(cnode.getNodeName())){
				//update delete batch
				Map  colNodeAttr = getAttributes(cnode);
				// Listed sumquery columns are set to IS_TOTAL=1 once their names resolve; names
				// are resolved as in orderby, with an extra title lookup.
				String columnlist = (String)colNodeAttr.get("columnlist");
				if(columnlist == null){
					String error = "Null not allowed for sumquery reportid="+reportId;
					throw new SmartReportException(error);
				}
				// clear sumquery
				String updateQuery = "UPDATE sr_report_field set IS_TOTAL=0  where REPORT_ID="+
										reportId+outletFilter+headerCondition+
										" and IS_TOTAL <> 1  ";
				// This first statement sets IS_TOTAL to 0 only for rows whose IS_TOTAL is not
				// already 1.
				batchUpdate.add(updateQuery);
				String[] colArray = columnlist.split(",");
				String colName = null;
				boolean sumqueryError = false;
				String sumqueryErrorMsg = "";
				for (int i = 0; i < colArray.length; i++) { 
					colName = colArray[i];
					if(colName != null){
						colName = colName.trim();
					}
					if(!"".equals(colName)){
						//checking for table column name mismatch with tag column name. 
					     if(colHt.get(colName) == null)									 
						 {	
							 if(colTitleHt.get(colName) != null)  
							 {
								 colName = (String) colTitleHt.get(colName);
							 }
						 }
					     //checking for column name not defined in xml but used in sumquery.
						 if( colHt.get(colName) == null)
						 {
						 		if(colTitleHt.get(colName) != null)
								{
									colName = (String) colTitleHt.get(colName);
								}
				                 else
												 {	   
							 	 		colName = colName.trim().toUpperCase();

			  	 		 			if(colTitleHt.get(colName) != null)
				  	 		 			{
										     colName = (String) colTitleHt.get(colName);
										}

											}	 
						 }//if1
						if( colHt.get(colName) == null){
							String error = "sumquery column '"+colName+"' not found for report id="+reportId;
							sumqueryErrorMsg = sumqueryErrorMsg+"\n"+error;
							sumqueryError = true;
						}//if
						if(!sumqueryError){
							// update the sumquery
							if(ConnectionUtil.databaseType==1){
								updateQuery = "UPDATE sr_report_field set IS_TOTAL=1  where  REPORT_ID="+
										reportId+outletFilter+headerCondition+" and "+
										" SQL_COLUMN LIKE '"+colName+"' ";
							}else{
								updateQuery = "UPDATE sr_report_field set IS_TOTAL=1  where  REPORT_ID="+
										reportId+outletFilter+headerCondition+" and "+
										" SQL_COLUMN = '"+colName+"' ";
							}
							batchUpdate.add(updateQuery);
						}
					}//if
				}//for
				if(sumqueryError){
					LOGGER.log(Level.INFO,"col_ht_keys="+DebugUtil.getKeyListString(colHt)); 
					LOGGER.log(Level.INFO,"col_title_ht_keys="+DebugUtil.getKeyListString(colTitleHt)); 
					throw new SmartReportException(sumqueryErrorMsg);
				}
			}
			else if("footerlist".equalsIgnoreCase(cnode.getNodeName())){
				processFooterList(con,cnode,retailOutletId);
			}
		else if("buttonlist".equalsIgnoreCase(cnode.getNodeName())){	
			// Counts buttonlist elements; with none, the report's buttons are deleted after the
			// batch.
			btnCounter++;
			processButtonsList(con,cnode,retailOutletId,reportId);						
		}
		else if("scheduleParameter".equalsIgnoreCase(cnode.getNodeName()))
		{
		    // Each param child of scheduleParameter is written to SR_SCHEDULE_PROPERTIES right
		    // away, outside the batch.
		    processProcedureList(con,reportId,cnode,retailOutletId);
		}
		else if("javascriptcode".equalsIgnoreCase(cnode.getNodeName())) {				
			// Script code is written right away, outside the batch.
			processJavaScriptCode(con,reportId,cnode); 
		}
			else if("columngroup".equalsIgnoreCase(cnode.getNodeName())){
				// Group ids are gathered into a comma-prefixed list, for example ",1,2".
				columnGroupConter++;
				Map  colNodeAttr = getAttributes(cnode);
				String groupId = (String)colNodeAttr.get("group_id");
				groupIdList = groupIdList + ","+groupId;
		}
			else if ("report-properties".equalsIgnoreCase(cnode.getNodeName())) {
				//collecting report properties to be stored into the database
				getReportProperties(reportId, retailOutletId, cnode);
		}	else{
				// Only text, comments and the desc, sql and sqlwith children are allowed besides
				// the handled elements; any other element name stops the report with an exception.
				String cnodeName = cnode.getNodeName();
					boolean b = "#text".equalsIgnoreCase(cnodeName) ||
						"#comment".equalsIgnoreCase(cnodeName) ||
						"desc".equalsIgnoreCase(cnodeName) ||
						"sql".equalsIgnoreCase(cnodeName)||
						"sqlwith".equalsIgnoreCase(cnodeName);
					if (!b){
						throw new SmartReportException("Unexpected node element "+ cnodeName);
					}
				}		
		}//for control report
		
		/* execute the column as batch update*/
		ResultSet rst = null;
		PreparedStatement pstmt  = null;
		Statement pstat = null;
		try {
			// All plain SQL runs first, in queue order, then the link, formula field and display
			// batches, and last the removal of rows still marked IS_DELETED=1; that removal
			// filters on report id only. Failures here are logged, not thrown.
			pstat = con.createStatement();
			for (int h = 0; h < batchUpdate.size(); h++) {
				String query = batchUpdate.get(h).toString();
				pstat.addBatch(query);
			}
			try{
				pstat.executeBatch();
				clobUpStat.executeBatch();
				updateFieldTable.executeBatch();
				updateDispTable.executeBatch();
				DatabaseUtil.executeQuery(con, "delete from sr_report_field where IS_DELETED = 1 and report_id = "+reportId);
			}catch (Exception e1) {
				LOGGER.log(Level.INFO,"problem in report Id  :"+reportId +" Column : "+errorColumn +" \n "+e1.getMessage());
				LOGGER.log(Level.INFO,"Exception" , e1);
			}
		}catch(Exception e) {
			LOGGER.log(Level.INFO,"Exception" , e);
		}finally {
			if(rst != null) {
	        	DatabaseUtil.closeStatement(rst);
	            rst = null;
			}
			if(pstat != null) {
	        	try {
	        		pstat.close();
	        	}catch (Exception ex2) {
	        		LOGGER.log(Level.INFO,"Exception" , ex2);
	        	}
			}
			if(pstmt != null) {
	        	try {
	        		pstmt.close();
	        	}catch (Exception ex2) {
	        		LOGGER.log(Level.INFO,"Exception" , ex2);
	        	}
			}
			if(clobUpStat != null) {
	        	try {
	        		clobUpStat.close();
	        	}catch (Exception ex2) {
	        		LOGGER.log(Level.INFO,"Exception" , ex2);
	        	}
			}
		}
		// A report without a buttonlist keeps no buttons for this outlet; when a buttonlist
		// exists, processButtonsList has already replaced them.
		if(btnCounter <=0){
			String Query = "DELETE from sr_report_buttons where SRB_REPORT_ID="+reportId+" "+outletFilter;
			try {
				PreparedStatement pstmt1 = null;
				try {
					pstmt1 = con.prepareStatement(Query);
					pstmt1.executeUpdate();
				}catch(Exception e) {
					LOGGER.log(Level.INFO,"Exception",e);
				}finally {
					if(pstmt1 != null) {
						try {
							pstmt1.close();
						}catch (Exception ex2) {
							LOGGER.log(Level.INFO,"Exception" , ex2);
						}
					}
				}
            }catch(Exception ex) {
                LOGGER.log(Level.INFO,"Query="+Query);
                throw ex;
            }  
		}
		
		// Builds a list such as 'A','B' from the processed default titles; substring drops the
		// leading comma. With no column element str2 is empty, and substring(1) throws
		// StringIndexOutOfBoundsException, which leaves this method.
		String str2 = "";
		for(int i=0; i<vec.size(); i++) {
			str2 = str2+",'" + vec.get(i)+"'" ;  
		}
		str2 = str2.substring(1);
		String query2 = "";
			if(ConnectionUtil.databaseType == 1 ){
				
			        // Deletes the columns of this report and outlet whose default title no longer
			        // occurs in the XML, including category and procedure-kept rows that were not
			        // marked earlier.
			        query2 = "DELETE from sr_report_field where REPORT_ID="+ reportId  +" AND COL_DEFAULT_TITLE not in ("+ str2 +")"+outletFilter+headerCondition;
			}
			else {
				
				query2 = "DELETE from sr_report_field where REPORT_ID="+ reportId +" AND COL_DEFAULT_TITLE not in ("+ str2 +")"+outletFilter+headerCondition;	
			}
			
			
		ResultSet rst2 = null;
		PreparedStatement pstmt2  = null;
		try {
			try {
				pstmt2 = con.prepareStatement(query2);
				pstmt2.executeUpdate();
			}catch(Exception e) {
				LOGGER.log(Level.INFO,"Exception" , e);
			}
		}finally {
			if(rst2 != null) {
	        	DatabaseUtil.closeStatement(rst2);
	            rst2 = null;
			}
			if(pstmt2 != null) {
	        	try {
	        		pstmt2.close();
	        	}catch (Exception ex2) {
	        		LOGGER.log(Level.INFO,"Exception" , ex2);
	        	}
			}
		}
	}
	/**
	 * Reads name and value from every param child and stores each pair through
	 * updateProcedureValues.
	 */
	private void processProcedureList(Connection con,String reportId,Node cnode, String retailOutletId) throws SmartReportException,SQLException {

		NodeList child_node_list = cnode.getChildNodes();
		if(child_node_list != null) {
			int len = child_node_list.getLength();
			for(int i = 0; i < len; i++) {
				Node child_node = child_node_list.item(i);
				if("param".equalsIgnoreCase(child_node.getNodeName())) {
					Map props = getAttributes(child_node);
					String name = (String)props.get("name");
					String value = (String)props.get("value");
					
					updateProcedureValues(con,reportId,name,value,retailOutletId);
				}
			}
		}
		
	}
	 /**
	  * Writes one schedule property for a report and outlet, updating the row when a count finds
	  * one and inserting otherwise; a null name is ignored. Name and value are quoted without
	  * escaping.
	  */
	 private void updateProcedureValues(Connection con,String reportId,String name,String value, String retailOutletId) throws SQLException {
		 if(name != null) {
				ResultSet rs = null;
				try {
					// true when a row already exists and has to be updated
					boolean needInsert = false;
					rs = DatabaseUtil.getResultSet(con,"SELECT COUNT(*) FROM SR_SCHEDULE_PROPERTIES WHERE REPORT_ID = "+reportId+" AND RETAIL_OUTLET_ID = "+retailOutletId+" AND PROP_NAME = '"+name+"'");
					if(rs.next()) {
						if(rs.getInt(1) > 0) {						
							needInsert = true;							
						}
					}
					rs.close();
					rs = null;

					
					if(needInsert) {
						DatabaseUtil.executeQuery(con," update SR_SCHEDULE_PROPERTIES set PROP_VALUE ='"+value+"' WHERE REPORT_ID = "+reportId+" AND RETAIL_OUTLET_ID = "+retailOutletId+" AND PROP_NAME = '"+name+"'");
					}
					else {
					DatabaseUtil.executeQuery(con," insert into SR_SCHEDULE_PROPERTIES(report_id,RETAIL_OUTLET_ID,PROP_NAME,PROP_VALUE) values("+reportId+","+retailOutletId+",'"+name+"','"+value+"')");
					}
				}
				catch (Exception e) {
				}
				finally {
					if(rs != null) {
						rs.close();
						rs = null;
					}
				}
				
			}
	 }
	private static void processFooterList(Connection con,Node cnode,String retailOutletId) throws SmartReportException{
			int id = 0;
			String fquery = null;
			NodeList child_node_list = cnode.getChildNodes();
			// parse the column tag ( within format)
			for (int c = 0; c < child_node_list.getLength(); c++){
				Node fnode = child_node_list.item(c);
				if ("footer".equalsIgnoreCase(fnode.getNodeName())) 
				{
					id++;
					Map fnode_attr = getAttributes(fnode);
					String desc = (String) fnode_attr.get("desc");
					desc = ConnectionUtil.getEscapeString(desc);
					try {
						fquery = ConnectionUtil.queryOptimisation(fquery);
						ResultSet rst = null;
						PreparedStatement pstmt  = null;
						try {
							pstmt = con.prepareStatement(fquery);
							pstmt.executeUpdate();
						}catch(Exception e) {
							 LOGGER.log(Level.INFO,"Exception" , e);
						}finally {
							if(rst != null) {
					        	DatabaseUtil.closeStatement(rst);
					            rst = null;
							}
							if(pstmt != null) {
					        	try {
					        		pstmt.close();
					        	}catch (Exception ex2) {
					        		LOGGER.log(Level.INFO,"Exception" , ex2);
					        	}
							}
						}
					} catch (Exception ex2) {
						LOGGER.log(Level.INFO,"Problem in executeQuery "+fquery);
						LOGGER.log(Level.INFO,"Exception" , ex2);
						throw new SmartReportException(ex2.getMessage());
					}		
				}
			}
	}
	 
	/**
	 * Replaces a report's buttons in one statement batch: the delete is queued first, then one
	 * insert per button. A first pass gathers the attributes, the base group ids that are
	 * referenced and the ids of grouped buttons; a second pass validates in document order and
	 * queues the inserts.
	 */
	private static void processButtonsList(Connection con,Node cnode,String retailOutletId, String reportId) throws SmartReportException{
		String bquery = null;
		ResultSet rs3 =  null;
		Statement stmt = null;
		String outletFilter =getRetailOutletFilter(retailOutletId);
		try {
			stmt = con.createStatement();
			// The delete is only queued; nothing is removed if validation below throws before the
			// batch runs.
			bquery="DELETE from sr_report_buttons where SRB_REPORT_ID="+reportId+"  "+outletFilter;
			stmt.addBatch(bquery);

		} catch (Exception e1) {
			LOGGER.log(Level.INFO,"Exception" , e1);
		}
			
		int i = 0;
		ArrayList<String> btnIds = new ArrayList<String>();
		ArrayList<String> baseGrpBtnIds = new  ArrayList<String>();
		ArrayList<String> GrpedBtnIds = new  ArrayList<String>();
		String
				id, name, val;
		
		List<Map<String, String>> listOfBtns = new ArrayList<Map<String, String>>();

		NodeList child_node_list = cnode.getChildNodes();

		for (int c = 0; c < child_node_list.getLength(); c++) {
			Node bnode = child_node_list.item(c);

			if ("button".equalsIgnoreCase(bnode.getNodeName())) {

				Map<String, String> btnVal = getAttributes(bnode);
				listOfBtns.add(btnVal);

				// Buttons without baseGroupBtnId add a null entry, which matches no id.
				baseGrpBtnIds.add(btnVal.get("baseGroupBtnId"));

				String status = btnVal.get("groupStatus");
				if ("1".equals(status)) {
					GrpedBtnIds.add(btnVal.get("id"));
				}

			}
		}

		int btnSize = listOfBtns.size();
		while (i < btnSize) {
			int btnId = 0;
			int baseGrpId = 0;
			int grpStatus = 0;

			Map<String, String> btnVal = listOfBtns.get(i);

			id = btnVal.get("id");
			name = btnVal.get("name");
			val = btnVal.get("value");
			String groupStatus = btnVal.get("groupStatus");
			String baseGroupBtnId = btnVal.get("baseGroupBtnId");
			i++;

			if (id == null)
				throw new SmartReportException(
						"Null button id not allowed...for report_id = " + reportId);
			if (id.trim().length() == 0)
				throw new SmartReportException(
						"empty  button id not allowed...for report_id = " + reportId);
			// Ids must be present, non-blank, unique, numeric and greater than 0; for example "0"
			// or "a1" throws.
			if (btnIds.contains(id))
				throw new SmartReportException(
						"Duplicate button id not allowed.. for report_id = " + reportId);
			try {
				btnId = Integer.parseInt(id);
				if (btnId <= 0) {
					throw new SmartReportException(
							"button id must be greater than 0 for report_id = " + reportId);
				}
				btnIds.add(id);
			} catch (NumberFormatException e) {
				throw new SmartReportException(
						"Button id must be valid number \n" + e.getMessage());
			}

			if (groupStatus != null && groupStatus.trim().length() > 0) {

				try {
					grpStatus = Integer.parseInt(groupStatus);
					// groupStatus 1 requires another button that names this id as its
					// baseGroupBtnId; values other than 0 or 1 throw.
					if (grpStatus == 1) {
						if (!baseGrpBtnIds.contains(id))
							throw new SmartReportException(
									"No sub buttons for the Grouped button = " + id
											+ ", report_id = " + reportId);
					} else if (grpStatus != 0) {
						throw new SmartReportException(
								"Group status must be 0 or 1  \n");
					}
				} catch (NumberFormatException e) {
					throw new SmartReportException(
							"Group status must be 0 or 1  \n" + e.getMessage());
				}
			}

			if (baseGroupBtnId != null && baseGroupBtnId.trim().length() > 0) {
				try {
					baseGrpId = Integer.parseInt(baseGroupBtnId);

					// A positive baseGroupBtnId must belong to a button seen earlier in the
					// document and with groupStatus 1. If button 2 refers to 1 but comes before
					// it, the check throws because 1 is not yet in btnIds.
					if (baseGrpId > 0 && !btnIds.contains(baseGroupBtnId))
						throw new SmartReportException(
								"Not a valid baseGroupBtnId for button id = " + id
										+ ", report_id = " + reportId);
					if (baseGrpId > 0 && !GrpedBtnIds.contains(baseGroupBtnId))
						throw new SmartReportException(
								"baseGroupBtnId must be a grouped one for  button id  = "
										+ id + ", report_id = " + reportId);

				} catch (NumberFormatException e) {
					throw new SmartReportException(
							"baseGroupBtnId must be valid number \n"
									+ e.getMessage());
				}
			}
			
			try {
				// Name and value are quoted without escaping; a missing groupStatus or
				// baseGroupBtnId is stored as 0.
				bquery="INSERT into sr_report_buttons (SRB_REPORT_ID,RETAIL_OUTLET_ID,SRB_BTN_ID, SRB_BTN_NAME,SRB_BTN_VALUE,SRB_GRP_BTN_STATUS,SRB_BASEGRP_BTN_ID) "+
						" VALUES ("+reportId+","+retailOutletId+","+id+",'"+name+"','"+val+"',"+grpStatus+"," +
						baseGrpId+")";

				bquery = ConnectionUtil.queryOptimisation(bquery);
				stmt.addBatch(bquery);
			 }catch(Exception e){
				 LOGGER.log(Level.INFO,"Exception" , e);
				 throw new SmartReportException(e.getMessage());
			 }finally {
				if(rs3 != null) {
			    	DatabaseUtil.closeStatement(rs3);
			    	try {
			    		rs3.close();
			    	}catch (Exception ex2) {
			    		LOGGER.log(Level.INFO,"Exception" , ex2);
			    	}
			    	rs3 = null;
				}
			}
		}

		try {
			// The delete and all inserts run together; a failure is logged and not rethrown.
			stmt.executeBatch();
		} catch (Exception e) {
			LOGGER.log(Level.INFO ,"Exception"+e);
		}finally {
			if(stmt != null) {
		    	try {
		    		stmt.close();
		    	}catch (Exception ex2) {
		    		LOGGER.log(Level.INFO,"Exception" , ex2);
		    	}
			}
		}
	}
	
	/**
	 * Stores the script of a javascriptcode element in JAVASCRIPT_CODE. When there are several
	 * CDATA sections the last one wins; carriage returns, line feeds and tabs are removed, and a
	 * missing script is stored as an empty string. The update matches REPORT_ID only, so every
	 * outlet's row of that report gets the same script.
	 */
	private static void processJavaScriptCode(Connection con,String report_id,Node cnode)throws SmartReportException{
			
			String javascriptCode = null;
			NodeList cdata_node_list = cnode.getChildNodes();
			for (int r = 0; r < cdata_node_list.getLength(); r++)
			{
	            Node cdata_node = cdata_node_list.item(r);
	            if (cdata_node.getNodeType() == Node.CDATA_SECTION_NODE)
	            {
                    javascriptCode = cdata_node.getNodeValue().trim(); //Displays all Special Characters Entered
	            }
	        }
			// remove line breaks and tabs
			if(javascriptCode==null)javascriptCode="";
			else
				javascriptCode=javascriptCode.replaceAll("(\\r|\\n|\\t)", "");
			
			String query = "UPDATE sr_report_base set JAVASCRIPT_CODE=? where REPORT_ID="+report_id+" ";
			try {
				ResultSet rst = null;
				PreparedStatement pstmt =  null;
				try {
					pstmt  = con.prepareStatement(query);
					pstmt.setString(1,javascriptCode);
					pstmt.addBatch();
					pstmt.executeBatch();
				}catch(Exception e) {
					 LOGGER.log(Level.INFO,"Exception" , e);
				}finally {
					if(rst != null) {
						DatabaseUtil.closeStatement(rst);
						rst = null;
					}
					if(pstmt != null) {
						try {
							pstmt.close();
						}catch (Exception ex2) {
							LOGGER.log(Level.INFO,"Exception" , ex2);
						}
					}
				}
			} catch (Exception ex2) {
				LOGGER.log(Level.INFO,"Problem in execute query "+query);
				LOGGER.log(Level.INFO,"Exception" , ex2);
				throw new SmartReportException(ex2.getMessage());
			}		
	}
	
	/**
	 * Reads every report_constant child of the report node and stores each default_value's
	 * property and value; a property repeated later overwrites the earlier one.
	 */
	private static void getReportConstantValue(Map reportConstMap,Node node) throws SmartReportException
	{
			NodeList child_node_list = node.getChildNodes();
			// parse the column tag ( within format)
			for (int c = 0; c < child_node_list.getLength(); c++) {
				Node cnode = child_node_list.item(c);
				String cnodeName = cnode.getNodeName();
				if ("report_constant".equalsIgnoreCase(cnodeName))
				{
					NodeList child_node_list_1 = cnode.getChildNodes();
					for (int m = 0; m < child_node_list_1.getLength(); m++) {
						Node cnode_2= child_node_list_1.item(m);
						String cnodeName2=cnode_2.getNodeName();
						if("default_value".equalsIgnoreCase(cnodeName2))
						{
							Map reportConstHash=getAttributes(cnode_2);
							String colName=(String) reportConstHash.get("property");
							String colValue=(String) reportConstHash.get("value");		
							reportConstMap.put(colName, colValue);
							
						}
					}
				}
			}
	}
	
	/**
	* Before processing report had to read default value list.
	*/
	private static void getReportListConstantValue(Map reportListConstMap, Node node) throws SmartReportException
	{
		// Reads only the direct default_value children of one reportlist_constant element; other
		// node names are ignored.
		NodeList child_node_list = node.getChildNodes();
		String  nodeName = node.getNodeName();
		if ("reportlist_constant".equalsIgnoreCase(nodeName))
				{
					Node defNode;
					for (int d = 0; d < child_node_list.getLength(); d++) 
					{
						defNode = child_node_list.item(d);
						String defnodeName=defNode.getNodeName();
						
						if("default_value".equalsIgnoreCase(defnodeName))
						{
							Map defvalTab=getAttributes(defNode);
							String constColName=(String) defvalTab.get("property");
							String constColValue=(String) defvalTab.get("value");		
							reportListConstMap.put(constColName, constColValue);
							
						}
					}
				}
	}

	/*
		Looks up the attribute on the column, then in the report constants,
		then in the report list constants.
	*/

	private static String getColumnValue(String attributeName,Map colNodeAttr){
			// An attribute given but empty stays "" and does not fall back to the constants,
			// because only a missing key is null.
			String colValue = (String)colNodeAttr.get(attributeName) ;
			if (colValue == null){
				colValue = (String) REPORTCONSTMAP.get(attributeName);
			}
			if (colValue == null){
				colValue = (String) REPORTLISTCONSTMAP.get(attributeName);
			}
			if(colValue != null){
				colValue = colValue.trim();
			}
			return colValue;
			
	}
		

	/**
	 * Builds the outlet clause appended to queries, for example " and RETAIL_OUTLET_ID = 5" or, on
	 * the header path, " and RETAIL_OUTLET_ID = '5'".
	 */
	private static String getRetailOutletFilter(String retailOutletId){
		String retailOutletFiler =  " and RETAIL_OUTLET_ID = " + retailOutletId ;
		return retailOutletFiler;
	}
	
	/**
	 * Removes rows with no outlet id from the base, field and button tables, plus every row whose
	 * report id lies in the inclusive range. For min 1000 and max 1999 that adds " or
	 * (REPORT_ID>=1000 and REPORT_ID<=1999)"; when reportRange is "-" only the outlet-less rows
	 * go. Failures are logged and do not stop the load.
	 */
	private void deleteExistingOldRecords(Connection con, String rptRangeFrom, String rptRangeTo){
		String[] tableNames = {"sr_report_base","sr_report_field","sr_report_buttons"};
		String[] reportIdName = {"REPORT_ID","REPORT_ID","SRB_REPORT_ID"};
		try{
		for(int i = 0; i < tableNames.length;i++){
			String idCondition = "";
			if(!"-".equalsIgnoreCase(reportRange)){
				idCondition = " or ("+reportIdName[i]+">="+rptRangeFrom+" and "+reportIdName[i]+"<="+rptRangeTo+")";
			}
			String query = "select count('X') from "+tableNames[i]+" where RETAIL_OUTLET_ID is null "+idCondition;
			// The count must parse as an integer; a delete runs only when there is at least one
			// matching row.
			int recordCount = Integer.parseInt(DatabaseUtil.getString(con, query));
			if(recordCount > 0){
				query = "delete from "+tableNames[i]+" where RETAIL_OUTLET_ID is null "+idCondition;
				ResultSet rst = null;
				PreparedStatement pstmt =  null;
				try {
					pstmt  = con.prepareStatement(query);
					pstmt.executeUpdate();
				}catch(Exception e) {
					LOGGER.log(Level.INFO,"Exception" , e);
				}finally {
					if(rst != null) {
			        	DatabaseUtil.closeStatement(rst);
			            rst = null;
					}
					if(pstmt != null) {
			        	try {
			        		pstmt.close();
			        	}catch (Exception ex2) {
			        		LOGGER.log(Level.INFO,"Exception" , ex2);
			        	}
					}
				}
			}
		}
		}catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception" , e);
		}
	}
	
	/**
	 * all attribute keys (including CDATA) inside one node must be in LowerCase 
	 * to have unique attribute key which id parsed in DOM with both lower case, else it is still issue.
	 */
	private static void checkHashTableKeys(Map<String, String> attributeTable,String reportId,String column)
            throws SmartReportException
    {   
       // Keys from both attributes and CDATA child names are checked, so <column Width="5"> or a
       // <Link> child throws and stops the report.
       Set<String> e = attributeTable.keySet();
       for (String key : e)
       {
            String temp = key.toLowerCase();
            if (!key.equals(temp))
            {
              String str = "SEVERE : Column Attribute key \"" + key + "\" should be in LowerCase for the column=\""+column
                            + "\" in the report(Id) = " + reportId ;
              throw new SmartReportException(str);

            }
       }
   }

	/**
	 * Parses a header definition file with the same parser settings as report files, then hands
	 * the document to updateReportHeaderValuesFromNodeList.
	 */
	private void updateReportHeaderValues(Connection con, String file)throws SmartReportException, IOException{
		FileInputStream fis = null;
		
		try 
		{
			fis = new FileInputStream(file);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringElementContentWhitespace(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(fis);
			updateReportHeaderValuesFromNodeList(con,doc);
		}catch(Exception e) {
			LOGGER.log(Level.INFO,"Exception" , e);
			throw new SmartReportException(e.getMessage());
		}finally {
			if(fis != null) {
				fis.close();
			}
		}
		
	}
	
	/**
	 * For every header element this checks the required ids and the from clause, builds SQL
	 * literals for the optional fields, inserts or updates a med_report_header_dtl row, and then
	 * processes the header's own column children through processMenuSecondLevel. Any failure is
	 * logged at SEVERE and rethrown as SmartReportException, which stops the remaining headers.
	 */
	public void updateReportHeaderValuesFromNodeList(Connection con, Document doc) throws SmartReportException {
		
		ResultSet rs = null;
		try {
			String nodeStr = "header";
			NodeList list = doc.getElementsByTagName(nodeStr);
			if(list == null) {
				return;
			}
			for (int i = 0; i < list.getLength(); i++) {
				Element node = (Element) list.item(i);

				String baseReportId = node.getAttribute("base_report_id");
				String headerId = node.getAttribute("header_id");
				String headerDes = node.getAttribute("description");
				String headerFrom = node.getAttribute("from");
				String headerParamList = node.getAttribute("param_list");
				String headerParamCheckList = node.getAttribute("param_check_list");
				String headerParamCondition = node.getAttribute("param_condition");
				String headerWhere = node.getAttribute("where");
				String headerHaving = node.getAttribute("having");
				String headerOutletId = node.getAttribute("retail_outlet_id");
				String headerNeedFixedRow = node.getAttribute("need_fixed_row");
				String headerMrhdFooter = node.getAttribute("footer");
				StringBuilder headerProcessedQuery;
				// Code for executing inserts to table
				if (baseReportId == null || headerId == null || "".equals(baseReportId) || "".equals(headerId) ) {
					// getAttribute returns "" for a missing attribute, so the empty-string tests
					// are the ones that reject headers without base_report_id or header_id.
					LOGGER.log(Level.INFO,"Null not allowed for base_report_id = " + baseReportId +
										", header_id = " + headerId);
					throw new SmartReportException("Null not allowed...");
				}   
				if(headerDes != null && headerDes.trim().length() > 0){
					headerDes = "'"+ headerDes+ "'";
				}else{
					headerDes = null;
				}
				if(headerFrom != null && headerFrom.trim().length() > 0){
					headerFrom = "'"+headerFrom+"'";
				}else{
					headerFrom = null;
				}
				// A header without a from clause is rejected.
				if (headerFrom == null) {
					LOGGER.log(Level.INFO,"Null not allowed for from= " + headerFrom + " ");
					throw new SmartReportException("Null not allowed...");
				}
				// Parameter lists and conditions are quoted without escaping; blank values become
				// SQL NULL.
				if(headerParamList != null && headerParamList.trim().length() > 0){	
					headerParamList = "'"+ headerParamList+ "'";
				}else{
					headerParamList = null;
				}
				if(headerParamCheckList != null && headerParamCheckList.trim().length() > 0){	
					headerParamCheckList = "'"+ headerParamCheckList+ "'";
				}else{
					headerParamCheckList = null;
				}
				if(headerParamCondition != null && headerParamCondition.trim().length() > 0){	
					headerParamCondition = "'"+ headerParamCondition+ "'";
				}else{
					headerParamCondition = null;
				}
				// where and having are escaped before quoting, unlike the parameter fields.
				if(headerWhere != null && headerWhere.trim().length() > 0){
					headerWhere = "'" + ConnectionUtil.getEscapeString(headerWhere) + "'";
				}else{
					headerWhere = null;
				}
				if(headerHaving != null && headerHaving.trim().length() > 0){
					headerHaving = "'" + ConnectionUtil.getEscapeString(headerHaving) + "'";
				}else{
					headerHaving = null;
				}
				// Without a given outlet the header uses '5' when ConnectionUtil.hqId is set, and
				// otherwise the unquoted default; a given outlet id is quoted.
				if(headerOutletId == null || headerOutletId.trim().length() < 1) {
					if(ConnectionUtil.hqId!=null && ConnectionUtil.hqId.trim().length() >0) {
						headerOutletId = "'5'";
					}
					else {
						headerOutletId = DEFAULT_RETAIL_OUTLET_ID;
					}
					
				}else{
					headerOutletId = "'"+ headerOutletId +"'";
				}
				// Fixed-row and footer flags default to the literal '0'.
				headerNeedFixedRow = CommonUtil.getNullCheckedValue(headerNeedFixedRow);
				if(headerNeedFixedRow != null) {
					headerNeedFixedRow = "'"+ headerNeedFixedRow+ "'";
				}else {
					headerNeedFixedRow = "'0'";
				}
				headerMrhdFooter = CommonUtil.getNullCheckedValue(headerMrhdFooter);
				if(headerMrhdFooter != null){
					headerMrhdFooter = "'"+headerMrhdFooter+"'";
				}else{
					headerMrhdFooter = "'0'"; 
				}
				headerProcessedQuery = new StringBuilder(500);
				headerProcessedQuery.setLength(0);
				// Existence is decided by base id and header id only, while the update also
				// filters on the outlet.
				String headerCheckQuery = "SELECT MRHD_HEADER_ID from med_report_header_dtl where MRHD_BASE_ID="
						+ baseReportId
						+" AND MRHD_HEADER_ID = " +headerId;
				rs = DatabaseUtil.getResultSet(con,headerCheckQuery,false);
				if(rs.next()) {
					headerProcessedQuery.append("UPDATE med_report_header_dtl set ");
					headerProcessedQuery.append("MRHD_FROM=").append(headerFrom).append(", ");
					headerProcessedQuery.append("MRHD_DESC=").append(headerDes).append(", ");
					headerProcessedQuery.append("MRHD_WHERE=").append(headerWhere).append(", ");
					headerProcessedQuery.append("MRHD_HAVING=").append(headerHaving).append(", ");
					headerProcessedQuery.append("MRHD_PARAM_LIST=").append(headerParamList).append(", ");
					headerProcessedQuery.append("MRHD_PARAM_CHECK_LIST=").append(headerParamCheckList).append(", ");
					headerProcessedQuery.append("MRHD_PARAM_CONDITION=").append(headerParamCondition).append(", ");
					headerProcessedQuery.append("MRHD_NEED_FIXED_ROW=").append(headerNeedFixedRow).append(", ");
					headerProcessedQuery.append("MRHD_FOOTER=").append(headerMrhdFooter).append(" ");
					headerProcessedQuery.append("where MRHD_BASE_ID=").append(baseReportId).append(" and RETAIL_OUTLET_ID=").append(headerOutletId).append(" and ");
					headerProcessedQuery.append("MRHD_HEADER_ID=").append(headerId);
				}
				else 
				{

					headerProcessedQuery.append("INSERT into med_report_header_dtl(");
					headerProcessedQuery.append("MRHD_BASE_ID, MRHD_HEADER_ID, MRHD_FROM, MRHD_DESC, MRHD_WHERE, ");
					headerProcessedQuery.append("MRHD_HAVING, MRHD_PARAM_LIST, MRHD_PARAM_CHECK_LIST, MRHD_PARAM_CONDITION, ");
					headerProcessedQuery.append("RETAIL_OUTLET_ID, MRHD_NEED_FIXED_ROW, MRHD_FOOTER) values(");
					headerProcessedQuery.append(baseReportId).append(", ").append(headerId).append(", ");
					headerProcessedQuery.append(headerFrom).append(", ").append(headerDes).append(", ");
					headerProcessedQuery.append(headerWhere).append(", ").append(headerHaving).append(", ");
					headerProcessedQuery.append(headerParamList).append(", ").append(headerParamCheckList).append(", ").append(headerParamCondition).append(", ");
					headerProcessedQuery.append(headerOutletId).append(", ").append(headerNeedFixedRow);
					headerProcessedQuery.append(", ").append(headerMrhdFooter);
				
					headerProcessedQuery.append(")");
				}
				DatabaseUtil.closeStatement(rs);
				rs.close();
				rs = null;
				try {
					ResultSet rst = null;
					PreparedStatement pstmt =  null;
					try {
						// A failed write is logged and processing continues with this header's
						// columns.
						pstmt  = con.prepareStatement(headerProcessedQuery.toString());
						pstmt.executeUpdate();
					}catch(Exception e) {
						LOGGER.log(Level.INFO,"Exception" , e);
					}finally {
						if(rst != null) {
				        	DatabaseUtil.closeStatement(rst);
				            rst = null;
						}
						if(pstmt != null) {
				        	try {
				        		pstmt.close();
				        	}catch (Exception ex2) {
				        		LOGGER.log(Level.INFO,"Exception" , ex2);
				        	}
						}
					}
				}catch (Exception ex) {
					LOGGER.log(Level.INFO,"Problem in Header Processed Query : " + headerProcessedQuery);
					throw ex;
				}
				// The header's columns go through the shared column processing, with the header id
				// passed in and category "0", so no category columns are kept from being marked.
				processMenuSecondLevel(node, baseReportId,con,headerOutletId,headerId,"0");
			}
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception" , ex);
			throw new SmartReportException(ex.getMessage());
		}finally {
			if(rs != null) { 
				try {
					rs.close();
				}catch(Exception ex2) {
					LOGGER.log(Level.INFO,"Exception" , ex2);
				}
			 }
		}
	}
	
	
	
	/**
	 * Collects name and value from each property child for processReportProperties and removes the
	 * key from the delete set, so a property the XML still lists is kept.
	 */
	private static void getReportProperties(String reportId, String retailOutletId, Node node) throws SmartReportException 
	{				
		NodeList child_node_list = node.getChildNodes();
		String cnode_name = null;
		for (int m = 0; m < child_node_list.getLength(); m++) 
		{				
			Node cnode = child_node_list.item(m);				
			cnode_name = cnode.getNodeName();
			if ("property".equalsIgnoreCase(cnode_name)) 
			{
				Map reportConstHash = getAttributes(cnode);
				String propName = (String) reportConstHash.get("name");
				String propValue = (String) reportConstHash.get("value");
				/*
				 The property values are collected in a List<String[]> to be stored into the sr_report_props table,
				 and removed from the set of properties to delete.
				 */
				reportPropertiesList.add(new String[] { retailOutletId, reportId, propName , propValue });
				// Quotes are removed from the outlet id so the key matches the one built in
				// collectExistingReportProperties.
				toDeleteReportPropertiesSet.remove(retailOutletId.replaceAll("'", "") + "##" + reportId + "##" +propName);
			}				
		}
		
	}
	
	
	
	/**
	 * First deletes every stored property the XML no longer lists, then updates or inserts each
	 * collected property after a count query. For example with PAGE_SIZE and TITLE stored for
	 * report 1001 and the XML listing only PAGE_SIZE, TITLE is deleted and PAGE_SIZE is updated.
	 * Single statement failures are logged; a failed count query aborts as SmartReportException.
	 */
	private static void processReportProperties(Connection con) throws SmartReportException,SQLException 
	{
		ResultSet rs = null;		
		StringBuilder query = new StringBuilder(250);
		try 
		{
			String hquery;
			Iterator<String> i = toDeleteReportPropertiesSet.iterator();
		    while (i.hasNext()) 
		    {
		    	String props = i.next();
		    	
		    	// Keys split into [outlet, report, property], the order in which
		    	// collectExistingReportProperties built them.
		    	String[] propsArray = props.split("##");
			     hquery = "delete from sr_report_props where REPORT_ID = "+
			            propsArray[1] +" and RETAIL_OUTLET_ID = "+
			            propsArray[0] + " and  PROP_NAME = '"+propsArray[2] +"'";
			     ResultSet rst = null;
					PreparedStatement pstmt  = null;
					try {
						pstmt = con.prepareStatement(hquery);
						pstmt.executeUpdate();
					}catch(Exception e) {
						 LOGGER.log(Level.INFO,"Exception" , e);
					}finally {
						if(rst != null) {
				        	DatabaseUtil.closeStatement(rst);
				            rst = null;
						}
						if(pstmt != null) {
				        	try {
				        		pstmt.close();
				        	}catch (Exception ex2) {
				        		LOGGER.log(Level.INFO,"Exception" , ex2);
				        	}
						}
					}
		    }
		    
			for (String[] propertyValueArray : reportPropertiesList) 
			{
				String outletId = propertyValueArray[0];
				String reportId = propertyValueArray[1];
				String propName = propertyValueArray[2];
				String propValue = propertyValueArray[3];
				
				// Only the value is escaped; property names are quoted as they are.
				propValue=ConnectionUtil.getEscapeString(propValue);
				
				query.setLength(0);

				query.append("select count('X') from sr_report_props ");
				query.append("where REPORT_ID = "+ reportId +" and RETAIL_OUTLET_ID = "+ outletId +" and ");
				query.append("PROP_NAME = '"+ propName +"' ");
				
				boolean recordExist = false;
				rs = DatabaseUtil.getResultSet(con,query.toString(),false);
				if (rs.next()) {
					int count = rs.getInt(1);
					if (count > 0) {
						recordExist = true;
					}
				}
				query.setLength(0);
				DatabaseUtil.closeStatement(rs);
				rs.close();
				rs = null;
				
				if (recordExist) {
					query.append("update sr_report_props set PROP_VALUE = '"+ propValue +"' ");
					query.append("where REPORT_ID = "+ reportId +" and  RETAIL_OUTLET_ID = "+ outletId +" and ");
					query.append("");
					query.append("PROP_NAME = '"+ propName +"' ");
					
					ResultSet rst = null;
					PreparedStatement pstmt  = null;
					try {
						pstmt = con.prepareStatement(query.toString());
						pstmt.executeUpdate();
					}catch(Exception e) {
						 LOGGER.log(Level.INFO,"Exception" , e);
					}finally {
						if(rst != null) {
				        	DatabaseUtil.closeStatement(rst);
				            rst = null;
						}
						if(pstmt != null) {
				        	try {
				        		pstmt.close();
				        	}catch (Exception ex2) {
				        		LOGGER.log(Level.INFO,"Exception" , ex2);
				        	}
						}
					}
					
				} else {					
					query.append("insert into sr_report_props(");
					query.append("RETAIL_OUTLET_ID, REPORT_ID, PROP_NAME, PROP_VALUE");
					query.append(") values (");										
					query.append(outletId +", "+ reportId +", '"+ propName +"', '"+ propValue +"'");
					query.append(")");
					
					ResultSet rst = null;
					PreparedStatement pstmt  = null;
					try {
						pstmt = con.prepareStatement(query.toString());
						pstmt.executeUpdate();
					}catch(Exception e) {
						 LOGGER.log(Level.INFO,"Exception" , e);
					}finally {
						if(rst != null) {
				        	DatabaseUtil.closeStatement(rst);
				            rst = null;
						}
						if(pstmt != null) {
				        	try {
				        		pstmt.close();
				        	}catch (Exception ex2) {
				        		LOGGER.log(Level.INFO,"Exception" , ex2);
				        	}
						}
					}
				}					
			}
			
		} catch (Exception e) {
			
			LOGGER.log(Level.INFO,"SEVERE : Problem on Processing Report Properties!!");
			LOGGER.log(Level.INFO,"Exception" , e);
			throw new SmartReportException(e.getMessage());
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
	}
	
	
	/**
	 * Checks the column references in an edit link. The query text after '?', up to '>' when
	 * present, is split on '&'. Each $ reference that is not one of the report's parameters must
	 * contain no '.' and no lower-case letter. For example with param_list FROM_DATE,
	 * "r.jsp?d=$(FROM_DATE)&c=$CUST_ID" passes, while "&c=$t.id" or "&c=$custId" throws. Every
	 * failure is rethrown as SmartReportException.
	 */
	private static void editLinkCheck(String editLinkValue,String reportId) throws SmartReportException 
	{
		String editLink = null;
		String result = null;
		try
		{  
			  // Double quotes become single quotes and line breaks are dropped before parsing; a
			  // link without '?' passes without checks.
			  editLink = editLinkValue.replaceAll("\"", "'");
			  editLink = editLink.replace("\n", "");
			  
			  if(editLink.indexOf('?') >= 0){
				  if(editLink.indexOf('>') == -1){
					 editLink = editLink.substring(editLink.indexOf('?')+1);
				  }else{
					  String tempStr = editLink.substring(editLink.indexOf('?'));
					  editLink = tempStr.substring(1,tempStr.indexOf('>'));
				  }
				  
				  // Escaped ampersands from the markup are turned back into separators.
				  editLink = editLink.replaceAll("&amp;", "&");
				  
				  String[] editArr = {""};
				  if(editLink.indexOf('&') >= 0){
					  editArr = editLink.split("&");
				  }else{
					  editArr[0] = editLink;
				  }				 
				  
				  ArrayList columnName = new ArrayList();       
			      ArrayList paramValues = new ArrayList();
			      
				  // Both parameter lists form one set of allowed names, read from the static
				  // fields set for the report being processed.
				  if(paramList != null){
					  String[] paramListArr = paramList.split(",");
					  for (int i = 0; i < paramListArr.length; i++) {
						paramValues.add(paramListArr[i]);
					  }
				  }
				  if(paramCheckList != null){
					  String[] paramCheckListArr = paramCheckList.split(",");
					  for (int i = 0; i < paramCheckListArr.length; i++) {
						paramValues.add(paramCheckListArr[i]);
					  }
				  }
				  
				  for (int i = 0; i < editArr.length; i++) {
					  String param = editArr[i];
					  // A $ at the very start of a parameter is not treated as a reference; only a
					  // $ after at least one character is.
					  if(editArr[i].indexOf('$') > 0){
						  String col = param.substring(param.indexOf('$')+1,param.length());
						  
						  boolean check = false;
						  for (int s = 0;s < paramValues.size();s++) {
							String val = "("+paramValues.get(s)+")";
							// Text from the first single quote on is cut off, so $CODE'x compares
							// as CODE.
							if(col.indexOf('\'') >= 0){
								col = col.substring(0,col.indexOf('\''));
							}
							// A reference matches a parameter either bare or in parentheses,
							// case-insensitively; for example $(FROM_DATE) and $from_date both
							// match FROM_DATE.
							if(val.equalsIgnoreCase(col) || col.equalsIgnoreCase(paramValues.get(s).toString())){
								check = true;
								break;
							}
						  }
						  
						  if(!check){
							  columnName.add(col);
						  }
					  }
				  }
				  
				  boolean invalid = false;
				  if(!columnName.isEmpty()){
					for (int j = 0; j < columnName.size(); j++) {
						boolean colCheck = false;
						String colName = (String) columnName.get(j);
						if(colName != null){
						  // A dot rejects the reference at once; otherwise any lower-case letter
						  // rejects it.
						  if(colName.indexOf('.') >= 0) {
							colCheck = true;
							invalid = true;
							result = "Param Value  : "+colName+" '.' is included ";
							break;
						  }
						  char[] chars = colName.toCharArray();
					      for(char c : chars){
					    	 if(Character.isLowerCase(c)){
					    		 result = "Param Value  : "+colName+" is in Lowercase ";
					    		 colCheck = true;
					    		 break;
					    	 }
					      }
					      if(colCheck){
					    	  invalid = true;
					    	  break;
					      }						  
						}
					}
				  }
				  
				  if(invalid){
					  LOGGER.log(Level.INFO, "Report ID : "+ reportId+
							  " ::::: Error Reason : "+result);
					  throw new SmartReportException("In Edit Link Param Value " +
						  		"contains Special Characters or Lower Case ....."+result);
				  }
			 } 
					  
		}catch (Exception e) {
			LOGGER.log(Level.INFO,"Report ID : "+ reportId+
						" :::: Edit Link : "+editLink);
			throw new SmartReportException(e.getMessage());
		}
	}
	
	/**
	 * Command-line loader: args[0] is the XML file path. Each target database is processed in its
	 * own transaction: autocommit off, duplicate map cleared, file loaded, commit; on any
	 * exception the work is rolled back and logged, and the next database is still processed.
	 */
	public static void main(String[] args) {
		String filename = args[0];
		
		// Marks the run as standalone so that ConnectionUtil can provide connections outside a
		// server.
		SetupConfig.connection_standalone = true;
		
		
		try {
			CreateGenReportGenerator u = new CreateGenReportGenerator();
			// #prodname# in the path is replaced by ConnectionUtil.baseProduct, but only when it
			// does not start the path.
			if(filename.indexOf("#prodname#") > 0) {
				filename = filename.replaceAll("#prodname#", ConnectionUtil.baseProduct);
			}
			List<String> databaseList = new ArrayList<String>();
			// When the BaseProduct setting is DE, the database names come from the comma-separated
			// sr_db_list setting; otherwise only mydb is loaded.
			if("DE".equalsIgnoreCase(ConnectionUtil.getDBConfigProperty("BaseProduct"))) {
				String dbList = ConnectionUtil.getDBConfigProperty("sr_db_list");
				databaseList = Arrays.asList(dbList.split(","));
			}else {
				databaseList.add("mydb");
			}
			Connection con = null;
			String dsname = null;
			for (String database : databaseList) {
				try {
					dsname = "jdbc/" + database;
					LOGGER.log(Level.INFO,"database name::::::" + dsname );
					con = ConnectionUtil.getConnection(dsname);
					con.setAutoCommit(false);
					// Without this, the second database would report every report id as a
					// duplicate of the first one.
					clearDuplicateCheckHashMap();
					u.updateDefaultValue(con, filename);
					// Commit happens only after the whole file has loaded into this database, so a
					// validation error leaves that database unchanged.
					con.commit();
					con.setAutoCommit(true);
				}catch(Exception ex) {
					if(con != null) {
						con.rollback();
					}
					LOGGER.log(Level.INFO,"Exception" , ex);
				}finally {
					try {
						con.close();
						con = null;
					}catch(Exception e) {
						LOGGER.log(Level.INFO,"Exception" , e);
					}
				}
			}
		}catch (Exception ex2) {
			LOGGER.log(Level.INFO,"Exception" , ex2);
		}
	}
	
}
