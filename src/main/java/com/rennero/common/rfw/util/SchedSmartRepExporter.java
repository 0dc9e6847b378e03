/*
 * Exports one saved smart report to a file, either for a web request or from the command line for
 * scheduled mailing, and returns a status map. main builds the output folder and a date filter,
 * then calls schedReport for each report id. schedReport builds the export query, runs basetable
 * to load column titles, the data source name and the title, then loads the rows and writes them
 * with a grouped spreadsheet writer or the general export helper. All these steps pass data
 * through static fields, so calls share state and must not overlap. exportReport and
 * exportreportsch instead configure and run the shared report designer.
 */
package com.rennero.common.rfw.util;

import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.db.CustomView;
import com.rennero.raymedi.common.db.CustomViewManager;
import com.rennero.raymedi.common.util.CommonReportUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.Lang;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRResultSetDataSource;

/**
 * SchedSmartRepExporter : Scheduler Smart Export Report
 */

public class SchedSmartRepExporter {
	
	private static  Logger logger = Logger.getLogger("SchedSmartRepExporter.class") ;

	/**
	 * Decimal format patterns indexed by the number of fraction digits; index 0 stays null and
	 * index i holds "0." followed by i zeros, filled on each schedReport call.
	 */
	private static final String[] jasper_numeric_pattern = new String[10];

	public static boolean debug = false;

	/**
	 * Comma-led list of printable column titles, rebuilt by basetable and copied into the designer
	 * by exportReport.
	 */
	public static String print_view_column = "";
	/**
	 * Data source name set by basetable; the non-multi-tenant path of schedReport and the
	 * designer's data source name read it.
	 */
	public static String resource_name = null;
	public static String reporttitle = "";
	public static String filename = "";
	/**
	 * Set to true only by main; it makes basetable use a fixed resource name and lets schedReport
	 * delete an old export file when a report has no rows.
	 */
	public static boolean bAuto = false;

	/**
	 * One designer shared by every call, so settings left by one export stay in place for the next
	 * unless they are overwritten.
	 */
	public static SmartReportDesigner reportDesigner = new SmartReportDesigner("-1");

	/**
	 * Same as the full overload with repName "Y", so the file takes the localized report name
	 * rather than a date stamp.
	 */
	public static HashMap schedReport(Connection con, int reportid, int productId,
			String type, String filter, String exportpath, HttpServletRequest request,
			HttpServletResponse response, String usrName,String groupCol) throws Exception {
		return schedReport(con, reportid, productId, type, filter,
				exportpath, request, response, usrName, "Y",groupCol);
	}

	/**
	 * Synchronized on the class because every run rewrites the static title, file name, column
	 * list and resource name; two overlapping runs would read each other's values. The returned
	 * map holds "Status" and "FileName" keys; it stays empty if the grouped writer returns no file
	 * name.
	 */
	public static synchronized HashMap schedReport(Connection con, int reportid, int productId,
			String type, String dateFilters, String exportpath,
			HttpServletRequest request, HttpServletResponse response,
			String usrName, String repName,String groupCol) throws Exception {

		String query="";

		if (debug) {
			logger.log(Level.INFO,  "Report Id=" + reportid);
			logger.log(Level.INFO,  "Export Type=" + type);
			logger.log(Level.INFO,  "Export Path=" + exportpath);
		}

		ResultSet rs = null, rs1 = null;
		HashMap rhmap;
		try {
			rhmap = new HashMap();
			StringBuffer compName = new StringBuffer("");
			boolean isCompAdded = false;

			String format = "0.";

			// Rebuilt each call: i=1 gives "0.0", i=2 gives "0.00", up to nine zeros at index 9.
			jasper_numeric_pattern[0] = null;
			for (int i = 1; i < 10; i++) {
				format = format + "0";
				jasper_numeric_pattern[i] = format;
			}

			Hashtable hmap = new Hashtable();

			boolean isGrouped = CommonUtil.checkIsGroupedReport(con, usrName,reportid,productId);
			logger.log(Level.INFO,  " Calling RFWSQLUTIL getQuery ");
			logger.log(Level.INFO,  " query from RFWSQLUtil :: " + query);


			String dispDate = null;
			String taxType = null;
			if (dateFilters != null && dateFilters.trim().length() > 0) {
				// The filter has the form 'from'#'to'; quotes are stripped from both halves before
				// the tax type and date conversions use them.
				if (dateFilters.indexOf('#') > -1) {
					String[] date_cond = dateFilters.split("#");
					taxType = CommonUtil.getTaxTypeBasedOnFilterRange(date_cond[0].replace("\'", "").trim(), date_cond[1].replace("\'", "").trim());

					// Also fills hmap with field settings that updateHmap later keeps instead of
					// its defaults.
					query = SmartReportExportUtil.getExportQuery(con, reportid, productId,dateFilters, hmap, usrName, isGrouped, taxType);

					// Replaces the quoted $fromdate and $todate placeholders in the query with the
					// converted range bounds.
					query = query.replaceAll("'\\$fromdate'","'"+ CommonUtil.convertFROMDate(date_cond[0].replace("\'", "").trim())+"'");
					query = query.replaceAll("'\\$todate'","'"+ CommonUtil.convertTODate(date_cond[1].replace("\'", "").trim())+"'");

					// The display range is built only when the converted to-date actually appears
					// in the query. It is stored as "from#to", shifted into the user's default
					// time zone when one is configured.
					if (query.indexOf(CommonUtil.convertTODate(date_cond[1].replace("\'", "").trim())) > -1) {
						String timeZone = CommonUtil.getUserDefaultTimeZone(con);
						if (timeZone != null && timeZone.trim().length() > 0) {
							dispDate = CommonUtil.convertUTCtoUsrTimezone(CommonUtil.convertFROMDate(date_cond[0].replace("\'", "").trim()),timeZone) + "#"+ CommonUtil.convertUTCtoUsrTimezone(CommonUtil.convertTODate(date_cond[1].replace("\'", "").trim()),timeZone);
						} else {
							dispDate = CommonUtil.convertFROMDate(date_cond[0].replace("\'", "").trim()) + "#"+ CommonUtil.convertTODate(date_cond[1].replace("\'", "").trim());
						}
					}


				}
			} else {
				// With no filter at all, the query is built with a null tax type and no
				// placeholder substitution.
				query = SmartReportExportUtil.getExportQuery(con, reportid, productId,dateFilters, hmap, usrName, isGrouped, taxType);
			}
			// Must run before the rows are loaded, because it sets resource_name, reporttitle and
			// print_view_column, which the code below reads.
			basetable(con, reportid, request, repName,productId,usrName);

			CustomView resultSet = null;
			// For the web reporter, all company names are joined with commas, e.g. two rows A and
			// B give "A,B", for use in the export header.
			if (CommonReportUtil.isWebReporter){
				rs = DatabaseUtil.getResultSet(con, "select cname from CompanyMast");
				while (rs.next()) {
					if(isCompAdded){
						compName.append(',');
					}
					compName.append(rs.getString(1));
					isCompAdded = true;
				}
			}

			logger.log(Level.INFO, "SetupConfig.IS_MULTI_TENANT_ENABLED" + SetupConfig.IS_MULTI_TENANT_ENABLED);

			// Multi-tenant and web-reporter runs query through the given connection; other runs
			// use the data source named by resource_name.
			if(SetupConfig.IS_MULTI_TENANT_ENABLED || CommonReportUtil.isWebReporter){
				resultSet = CustomViewManager.getCustomView(query, con);
			}else{
				resultSet = CustomViewManager.getCustomView(query, (String)null, resource_name);
			}
			logger.log(Level.INFO, "Total Records $$$$$" + resultSet.getTotalRecords());

			Vector repParams = new Vector();

			// Adds a default field entry for each result column that getExportQuery did not
			// already describe, then exposes the map to the request for the export helpers.
			updateHmap(resultSet, hmap);

			if (request != null) {
				request.setAttribute("hmap", hmap);
			}

			if (resultSet != null) {
				if (resultSet.getTotalRecords() > 0) {
					// Grouped reports exported to a spreadsheet format go through
					// SmartReportExport, which receives the query, display range, title and group
					// column.
					if (isGrouped && ("xlsx".equalsIgnoreCase(type) || "xls".equalsIgnoreCase(type) || "ods".equalsIgnoreCase(type))) {

						String reportName = null;
						rs1 = DatabaseUtil.getResultSet(con,"SELECT REPORT_NAME FROM SR_REPORT_BASE WHERE REPORT_ID ="+ reportid + " AND RETAIL_OUTLET_ID ="+productId);
						if (rs1.next()) {
							reportName = rs1.getString(1);
						}

						rs1.close();
						rs1 = null;

						Map<String, String> param = new HashMap<String, String>();
						param.put("serverName", exportpath);
						param.put("query", query);
						param.put("condition", dispDate);
						param.put("fileType", type);
						param.put("repName", reporttitle);
						param.put("grpCol",groupCol);

						SmartReportExport genXls = new SmartReportExport(); 
						String tempFileName = genXls.generateXls(con, reportid,productId, param, usrName, response, request, taxType);
						if(tempFileName != null) {
							// The returned name's extension is dropped and the requested type is
							// appended, e.g. "Sales.xlsx" becomes filename "Sales" and FileName
							// "Sales.xlsx".
							filename = tempFileName.substring(0, tempFileName.lastIndexOf('.'));
							rhmap.put("Status", "Success");
							rhmap.put("FileName", filename + "." + type);
						}
					} else {

						//Check the number of rows are larger, and set the type to csv 
						//to send mail to the report user; and set files as part of AutoReporter.
						String maxExportRows = DatabaseUtil.getProjectProperty("MAX_EXPORT_ROWS");
						logger.info(" Max Export rows $$$$$$$ " + maxExportRows);
						String message = "";
						if(maxExportRows != null && maxExportRows.trim().length() > 0){
							// The limit is inclusive: with MAX_EXPORT_ROWS 50000, a result of
							// exactly 50000 rows is already switched to csv. With no message the
							// status reads "Success - ".
							if (resultSet.getTotalRecords() >= Integer.parseInt(maxExportRows)) {
								logger.info(" Inside the large set of records switch type :::: " + maxExportRows);
								type = "csv";
								message = " AS the number of records are larger, Mail attachment is in CSV format.";
							}	
						}
						filename = SmartReportExportUtil.createSRFExport(request, resultSet,hmap, con, query, compName.toString(),repName, resource_name, type, exportpath,print_view_column, reporttitle,dispDate,reportid);

						rhmap.put("Status", "Success - " + message);
						rhmap.put("FileName", filename + "." + type);
					}
				} else {
					// In scheduled runs, a file left in the export folder by an earlier run under
					// the same name is deleted so that an empty report does not mail stale data.
					if (bAuto && exportpath != null) {						 
						File delFile = new File(exportpath+ getCustomizedFileName(reporttitle,repName) + "." + type);
						delFile.delete();
					}
					rhmap.put("Status", "No Records");
					filename = "";
					rhmap.put("FileName", filename);
				}
			} else {
				if (bAuto && exportpath != null) {
					File delFile = new File(exportpath + getCustomizedFileName(reporttitle, repName) + "." + type);
					delFile.delete();
				}
				rhmap.put("Status", "Failed");
				filename = "";
				rhmap.put("FileName", filename);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO,  "Exception", ex );
			throw ex;
		}finally{
			// Each result set is closed in its own try so that a failure on one still lets the
			// other close.
			try {
				if (rs1 != null) {
					rs1.close();
					rs1 = null;
				}	
			} catch (Exception e) {
				logger.log(Level.INFO,  " Exception while closing result set ", e );
			}
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e1) {
				logger.log(Level.INFO, "Exception while closing result Set ", e1);
			}
		}
		return rhmap;
	}

	/**
	 * Each column name serves as the field's name, label and title, with no link, decorator or
	 * hiding; entries already in hmap are left unchanged.
	 */
	private static void updateHmap(CustomView resultSet, Hashtable hmap) {
		if (resultSet == null)
			return;

		String columnNames[] = resultSet.getColumnNames();
		resultSet.getColumnTypes();
		int totalColumns = columnNames.length;
		for (int i = 0; i < totalColumns; i++) {
			XReportField xfield = new XReportField();
			xfield.setColumnName(columnNames[i]);
			xfield.setColumnLabelName(columnNames[i]);
			xfield.setTitle(columnNames[i]);
			xfield.setLink(null);
			xfield.setEditLink(null);
			xfield.setDecorator(null);
			xfield.setHide(false);

			if (hmap.get(columnNames[i]) == null) {
				hmap.put(columnNames[i], xfield);
			}
		}
	}

	/**
	 * Loads the report's exportable column titles and header data into the static fields
	 * print_view_column, resource_name and reporttitle, and copies the request's data source name
	 * back onto it as an attribute.
	 */
	private static void basetable(Connection con, int reportid,
			HttpServletRequest request, String repName, int productId, String loginId) throws Exception {
		ResultSet rs = null;
		PreparedStatement exportStmt = null;

		try {
			if (request != null) {
				String dsname = null;
				if (CommonReportUtil.isWebReporter) {
					// The web reporter keeps the data source name in the session; other callers
					// pass it as a request parameter.
					dsname = (String) request.getSession().getAttribute("dsname");
					logger.log(Level.INFO,  "Data Resource Name : " + dsname);
				} else {
					dsname = request.getParameter("dsname");
				}
				dsname = CommonReportUtil.getNullCheckedValue(dsname);
				request.setAttribute("dsname", dsname);
			}

			// Selects the report's visible columns, joining the login's own display settings by
			// login id. It drops columns that are filters, hidden from export, removed without
			// being re-added, or dynamic variant placeholders. The order is the user's position,
			// then the field's default position, then 0, then the title.
			String exportqry = new StringBuilder()
			.append("Select SQL_COLUMN,COL_TITLE  FROM SR_REPORT_FIELD RF  ")
			.append("LEFT JOIN SR_REPORT_DISP_CONFIG RD  ON RF.REPORT_ID = RD.REPORT_ID AND  ")
			.append("RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID AND  lower(RF.COL_DEFAULT_TITLE) = lower(RD.COL_NAME) AND  LOGIN_ID=? ")
			.append(" WHERE 1=1 ")
			.append(" AND RF.IS_COL_NEED = 1 ")
			.append(" AND RF.RETAIL_OUTLET_ID = ").append(productId).append(" AND ")
			.append(" RF.REPORT_ID = ").append(reportid).append(" AND ")
			.append(" COL_SELECTED = 1 AND ")
			.append(" IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) = 1 AND ")
			.append(" IFNULL(IS_EXPORT_HIDE,0) = 0 AND ")
			.append(" IS_FILTER <> 1 AND ")
			.append(" SQL_COLUMN NOT LIKE '#VARIANT_DYNAMIC_COLUMN%' ")
			.append(" ORDER BY ")
			.append(" IFNULL(RD.COL_POSITION,IFNULL(RF.COL_POSITION,0)), ")
			.append(" COL_TITLE ").toString();

			exportStmt = con.prepareStatement(exportqry);
			exportStmt.setString(1, loginId);
			rs = exportStmt.executeQuery();
			// Reset first because the fields are static and would otherwise keep the previous
			// report's values.
			print_view_column = "";
			reporttitle = "";
			String mrf_title = "", mrf_title2 = "";
			String columnName = "";
			while (rs.next()) {
				mrf_title = rs.getString("COL_TITLE");
				mrf_title = CommonUtil.getCustomizedTitleName(mrf_title);
				columnName = rs.getString("SQL_COLUMN");
				if (CommonReportUtil.isWebReporter) {
					mrf_title2 = mrf_title;
				} else {
					mrf_title2 = CommonUtil.getDummyColumnName(columnName,mrf_title);
				}

				if (mrf_title2 != null) {
					// Each title is added with a leading comma, so two columns give ",Name,Qty".
					print_view_column = print_view_column + ","+ mrf_title2;
				} else {
					print_view_column = print_view_column + ","+ CommonUtil.getCustomizedTitleName(rs.getString("COL_TITLE"));
				}
			}
			rs.close();
			rs = null;
			exportStmt.close();
			exportStmt = null;

			String query1 = "select REPORT_NAME, IS_BASE, DATE_FILTER, FILTER_LIST, PARAM_LIST, PARAM_CHECK_LIST, RESOURCE_NAME,TIME_FILTER ";
			query1 = query1 + "from SR_REPORT_BASE where REPORT_ID = "+ reportid + " and retail_outlet_id = "+ productId;
			rs = DatabaseUtil.getResultSet(con, query1);
			if (rs.next()) {
				// Scheduled runs always use the fixed name "jdbc/mydb"; the web reporter reads the
				// name from the schedule table only in its DE variant and otherwise leaves it
				// null.
				if (bAuto) {
					resource_name = "jdbc/mydb";
				} else {
					resource_name = null;

					if (CommonReportUtil.isWebReporter) {
						if(CommonUtil.isDEWebReporter()){
							resource_name = DatabaseUtil.getString(con,"select resource_name from sr_report_schedule where report_id="+ reportid);
						}
						logger.log(Level.INFO,  "WebReporter Found, DsName assigned to Resource Name (resource_name = dsname = "+ resource_name + ")");
					} else {
						resource_name = rs.getString("RESOURCE_NAME");
					}
				}

				resource_name = CommonReportUtil.getNullCheckedValue(resource_name);

				String reporttitle_label = rs.getString("REPORT_NAME");

				// With repName "Y" the title is the localized report name; otherwise it is the
				// current date as eight digits, year, month and day, with English formatting.
				if ("Y".equalsIgnoreCase(repName)) {
					reporttitle = Lang.get(reporttitle_label);
				} else {
					java.text.SimpleDateFormat formatter2 = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.ENGLISH);
					Date cDate = new Date();
					reporttitle = (formatter2.format(cDate));
				}
			}
			rs.close();
			rs = null;
		} catch (Exception ex) {
			logger.log(Level.INFO,  "Exception", ex);
			throw ex;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (exportStmt != null) {
				exportStmt.close();
				exportStmt = null;
			}
		}
	}

	/**
	 * Runs the designer's query and writes the rows in the requested format through
	 * ReportExporterUtil. A connection is opened from the resource name only when no tenant
	 * connection is given, and only that connection is closed afterward.
	 */
	private static void exportreportsch(String resource_name, String type,
			HttpServletRequest request, HttpServletResponse response,
			String export, String repName, Connection tenantcon) throws Exception {

		boolean createFile = true;

		String report_query = reportDesigner.getQuery();
		if ("Y".equalsIgnoreCase(repName)) {
			reportDesigner.setTitle(reporttitle);
			filename = CommonUtil.getCustomizedFileName(reportDesigner);
		} else {
			filename = CommonUtil.getCustomizedFileName(reportDesigner,repName, reporttitle);
		}

		ResultSet rs = null;
		Connection con = null;

		//If query is null -- throw report not found exception.
		if (report_query == null) {
			throw new ServletException("Invalid report name....");
		}

		try {
			if (tenantcon == null) {
				con = ConnectionUtil.getConnection(resource_name);
			} else{
				con = tenantcon;
			}
			// When group export is off, the rollup is turned into a plain grouping: "ROLLUP(" is
			// removed and everything from the last ')' onward is cut off, so "GROUP BY
			// ROLLUP(a,b)" becomes "GROUP BY a,b".
			if (reportDesigner.getExportGroup() == false) {
				if (report_query.indexOf("ROLLUP(") >= 0) {
					report_query = report_query.replace("ROLLUP(", "");
					report_query = report_query.substring(0, report_query.lastIndexOf(')'));
				}
			}

			report_query = ConnectionUtil.queryOptimisation(report_query);
			// The session is reverted when the query contains " UnIoN AlL " in exactly that letter
			// case, or contains no "like" in any case.
			boolean b =   report_query.matches(".*[lL][iI][kK][eE].*");
			if (report_query.indexOf(" UnIoN AlL ") > - 1||(!b)) {
				ConnectionUtil.setRevertSession(con);
			}

			// A scroll-insensitive statement lets the code jump to the last row to count rows and
			// then rewind; an empty result leaves the count at 0.
			Statement stmt = con.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
			int noOfRows = 0;
			try {
				rs = stmt.executeQuery(report_query);
				if (rs.next()) {
					rs.last();
					noOfRows = rs.getRow();
					rs.beforeFirst();
				}
			} catch (SQLException e) {
				logger.log(Level.INFO, "Problem in execute Query=" + report_query);
				logger.log(Level.INFO,  "Exception", e);
				throw new ServletException("Problem in export report. Error code: 5001 . Contact Administrator");
			}
			JRResultSetDataSource ds = new JRResultSetDataSource(rs);
			ResultSetMetaData rsmd = rs.getMetaData();
			try {
				// The type match ignores case. Only html, pdf, xls, xlsx and csv produce output;
				// csv re-runs the query from the connection instead of using the data source.
				if (type.equalsIgnoreCase("html")) {
					ReportExporterUtil.getHtmlReport(ds, rsmd, response, null, noOfRows, createFile, reportDesigner, export, repName, reporttitle);
				} else if (type.equalsIgnoreCase("pdf")) {
					ReportExporterUtil.getPdfReport(ds, rsmd, response, noOfRows, createFile, reportDesigner, export, repName, reporttitle, null);
				} else if (type.equalsIgnoreCase("xls") || type.equalsIgnoreCase("xlsx")) {
					ReportExporterUtil.getXlsReport(ds, rsmd, response, noOfRows, createFile, reportDesigner, export, repName, reporttitle, null);
				} else if (type.equalsIgnoreCase("csv")) {
					ReportExporterUtil.getCsvReport(con, rsmd, request,response, report_query, createFile, reportDesigner, export, repName, reporttitle, null);
				}
			} catch (Exception ex) {
				logger.log(Level.INFO,  "Exception", ex );
				throw new ServletException("Problem in generting report...for report id="+ reportDesigner.getReportId()+ " ( "+ ex.getMessage()+ ")");
			}
		} catch (Exception ex) {
			logger.log(Level.INFO,  "Exception", ex);
			throw ex;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (tenantcon == null) {
				if (con != null && !con.isClosed()) { 
					con.close();
				}	
			}
		}
	}

	/**
	 * Copies the query, outlet details, grouping, sum, subtitle, jasper properties and the column
	 * list from basetable into the shared designer; it must follow basetable for the same report.
	 */
	public static void exportReport(HttpServletRequest request, String id,
			String query, String subtitle, String outletName, String addressOne,
			String addressTwo, Hashtable printSummaryValues,
			Hashtable jasper_prop, String repName) {

		reportDesigner.setQuery(query.toUpperCase());

		reportDesigner.setOutletName(outletName);
		reportDesigner.setAddressOne(addressOne);
		reportDesigner.setAddressTwo(addressTwo);

		reportDesigner.setPrintSummaryValues(printSummaryValues);
		reportDesigner.setTitlePosition("LEFT");

		//Set grouping attributes
		if(query.toLowerCase().indexOf("rollup") > -1){
			String export_with_group = (String) jasper_prop.get("EXPORT_GROUP");
			if ("TRUE".equalsIgnoreCase(export_with_group)) {
				reportDesigner.setGroupEnabled(true);
				reportDesigner.setTotalBRF(true);
				reportDesigner.setDisplayOpeningBalance(true);
				reportDesigner.setExportGroup(true);
			}else{
				reportDesigner.setGroupEnabled(false);
				reportDesigner.setTotalBRF(false);
				reportDesigner.setDisplayOpeningBalance(false);
				reportDesigner.setExportGroup(false);
			}
		}

		String dsname = CommonReportUtil.getNullCheckedValue(resource_name);
		reportDesigner.setDsName(dsname);
		String sumfield = (String) jasper_prop.get("SUM_COLUMN");		
		// A sum row is printed only for ungrouped reports that name a SUM_COLUMN.
		if (sumfield != null && sumfield.trim().length() != 0 && reportDesigner.getGroupEnabled()== false) {
			reportDesigner.setPrintSum(true);			
		}
		//SubTitle
		if(subtitle!=null){
			reportDesigner.setSubTitle(subtitle);
		}else if ("Y".equalsIgnoreCase(repName)) {
			reportDesigner.setSubTitle(reporttitle);
		}

		if (jasper_prop != null)
			reportDesigner.setJasperProp(dsname, jasper_prop);

		String toPrintView = print_view_column;
		reportDesigner.setPrintViewColumns(toPrintView);


	}	

	/**
	 * With repName "Y" the name is trimmed, spaces become underscores and every other
	 * non-alphanumeric character is removed. A result over 30 characters is cut to 25, and null
	 * gives "Report"; "Daily Sales (All)" becomes "Daily_Sales_All". Any other repName returns
	 * reporttitle and ignores fileName.
	 */
	public static String getCustomizedFileName(String fileName, String repName) {

		if ("Y".equalsIgnoreCase(repName)) {
			if (fileName != null) {
				fileName = fileName.trim().replaceAll(" ", "_");
				fileName = fileName.replaceAll("[^_a-zA-Z0-9]", "");
				if (fileName.length() > 30)
					fileName = fileName.substring(0, 25);
			} else {
				fileName = "Report";
			}
		} else {
			fileName = reporttitle;
		}
		return (fileName);
	}

	/**
	 * Arguments are comma-separated report ids, export type, period (M month to date, D today, Z
	 * none), Y to add a weekday folder, the repName flag and a domain, where "localhost" means the
	 * default connection. Fewer than six arguments exits with status 1.
	 */
	public static void main(String[] args) {
		String nl = System.getProperty("line.separator");
		String help = "Example: reportid xls M Y/N Y/N domain name" + nl
				+ "reportid csv D Y/N Y/N domain name"+ nl
				+ "reportid pdf Z Y/N Y/N domain name";
		String domain_name="localhost";

		if (args.length == 0) {
			logger.log(Level.INFO,  "Number of arguments is 0 ");
			logger.log(Level.INFO,  help);
			System.exit(1);
		}

		if (args.length < 6) {
			logger.log(Level.INFO,  help);
			System.exit(1);
		}

		SetupConfig.connection_standalone = true;
		Connection con = null;

		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH);
		String filter = "";

		String fromDate = "";
		String toDate = "";

		StringBuffer Path_home = new StringBuffer(500);
		String sWeekDays = "";

		try {
			bAuto = true;

			if (args[2] == null) {
				args[2] = "Z";
			}
			if (args[3] == null) {
				args[3] = "Y";
			}
			if (args[4] == null) {
				args[4] = "Y";
			}
			if(args[5]!=null){
				domain_name=args[5];
			}


			// Files go under catalina.home/../RayMedi_WebPOS/Email_Files/, followed by the domain
			// folder for non-local domains and the weekday folder when requested.
			Path_home.append(System.getProperty("catalina.home")+File.separator+".."+File.separator+"RayMedi_WebPOS"+File.separator);
			logger.log(Level.INFO,"domain_name"+domain_name);
			Path_home.append("Email_Files").append(File.separator);

			if(!domain_name.equalsIgnoreCase("localhost")){
				Path_home.append(domain_name).append(File.separator);
			}
			Date curr_date = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(curr_date);

			if (args[3].equalsIgnoreCase("Y")) {
				// Calendar numbers days from 1 for Sunday to 7 for Saturday.
				int weekday = cal.get(Calendar.DAY_OF_WEEK);

				if (weekday == 1) {
					sWeekDays = "Sunday";
				} else if (weekday == 2) {
					sWeekDays = "Monday";
				} else if (weekday == 3) {
					sWeekDays = "Tuesday";
				} else if (weekday == 4) {
					sWeekDays = "Wednesday";
				} else if (weekday == 5) {
					sWeekDays = "Thursday";
				} else if (weekday == 6) {
					sWeekDays = "Friday";
				} else if (weekday == 7) {
					sWeekDays = "Saturday";
				}

				Path_home.append(sWeekDays).append(File.separator);
			}
			File f = new File(Path_home.toString());
			f.mkdirs();

			if (args[2].equalsIgnoreCase("M")) {
				// Subtracting the day-of-month minus one moves to the first of the month, e.g. day
				// 17 adds -16.
				cal.add(Calendar.DAY_OF_MONTH, -cal.get(Calendar.DAY_OF_MONTH)+ 1);
				Date mDate = cal.getTime();
				fromDate = (formatter2.format(mDate));
			} else if (args[2].equalsIgnoreCase("D")) {
				Date dDate = cal.getTime();
				fromDate = (formatter2.format(dDate));
			}

			cal.setTime(curr_date);
			// The upper bound is tomorrow, so the range includes all of today.
			cal.add(Calendar.DAY_OF_MONTH, 1);
			Date tDate = cal.getTime();
			toDate = (formatter2.format(tDate));

			// Period Z sends an empty filter, so schedReport builds its query with no date range.
			if (!args[2].equalsIgnoreCase("Z")) {
				filter = "'" + fromDate + "'#" + "'" + toDate + "'";
			}
			if(!domain_name.equalsIgnoreCase("localhost")){
				con=ConnectionUtil.getMultiTenantConnection(domain_name);
			}else{
				con = ConnectionUtil.getConnection();
			}
			String[] reportId = args[0].split(",");

			for (int i = 0; i < reportId.length; i++) {
				// Each report uses outlet id 5 and has no request, response, user or group column.
				// An exception in one report is caught outside the loop, so the remaining ids are
				// skipped.
				schedReport(con, Integer.parseInt(reportId[i]), 5, args[1],filter, Path_home.toString(), null, null, null, args[4],null);
			}


		} catch (Exception e) {
			logger.log(Level.INFO,  "Exception", e);

		}finally{
			if (con != null) {
				try {
					con.close();
				} catch (Exception ex) {
					logger.log(Level.INFO,  "Exception", ex );
				}
			}
		}
	}
}
