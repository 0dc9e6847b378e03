/*
 * Builds spreadsheet exports of report data with the JXL library, writes each workbook into a
 * per-server folder under the application's export root, and streams it back to the browser.
 * generatePivotXls takes a prepared pivot body and writes merged column headers, data rows,
 * per-group summary rows and a grand summary. generateGroupXls gathers options from the request or
 * body, picks the file type and data connection, then calls generateXls. generateXls reads column
 * settings from SR_REPORT_FIELD, runs the report query in group order and hands each row to the
 * render helpers, which write group headers, detail rows and level totals. The entry methods set
 * up the shared fields (sheet, current row, counts, summary arrays) that those helpers read and
 * change, so one instance should run one export at a time; sendFile streams the finished file and
 * then deletes it.
 */
package com.rennero.common.rfw.util;

import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.ibm.icu.text.DecimalFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.CellView;
import jxl.SheetSettings;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * This class exports the given list data in XLS or ODS format.
 * 
 */
public class SmartReportExport {

	private static final Logger LOGGER = Logger.getLogger("SmartReportExport.class");

	private static final String CATALINA_HOME = "catalina.home";
	private static final String LABEL_SMART_REPORT = "smartReport_exports";
	private static final String LABEL_LOGIN_ID = "LOGIN_ID";

	/**
	 * Platform path separator; it is used only to build the mail export path in generateGroupXls.
	 */
	private String fs = System.getProperty("file.separator");

	/**
	 * Default export root under the Tomcat home; the constructor replaces it with a folder under
	 * SetupConfig.app_home before any method can use it.
	 */
	private String homepath = System.getProperty(CATALINA_HOME) + File.separator + ".."
							+ File.separator + "RayMedi_WebPOS" + File.separator + "web" + File.separator + LABEL_SMART_REPORT
							+ File.separator;

	private String userId = null;
	/**
	 * Current group value for each group level. In the pivot it has one entry per row-header
	 * column. In the grouped export the marker "@#$" means that level's summary has just been
	 * written and its header must be printed again for the next row.
	 */
	private String summStrArray [] = null;
	/**
	 * Running totals indexed [level][column]. In the grouped export, row groupCount collects
	 * detail totals and row x+1 holds the open totals of level x until writeGroupSummary rolls
	 * them into row x. In the pivot, row lastSummCol collects details and row 0 ends up with the
	 * grand totals.
	 */
	private Double summValArray [][] = null;
	/**
	 * Per-level values of formula operand columns, substituted into formulas when a grouped
	 * summary row is written.
	 */
	private Double tempValArray [][] = null;
	/**
	 * Holds the array returned by renderGroupSummaryRows, which is summStrArray itself, so it
	 * always shows the current group values.
	 */
	private String[] groupedValues = null;
	/**
	 * Pivot: number of measure columns beside the row headers, taken from the body. Grouped:
	 * number of columns kept from SR_REPORT_FIELD.
	 */
	private int colCount = 0;
	private int rowSize = 0;
	/**
	 * Next sheet row to write. The entry methods and every render helper share it and move it
	 * forward as they add rows.
	 */
	private int currentRow = 0;
	private int currentCol = 0;
	/**
	 * Pivot row of summValArray that collects detail values: rowSize - 1 when there are several
	 * row headers, otherwise 0, so with a single row header details and grand totals share row 0.
	 */
	private int lastSummCol = 0;
	private int groupCount = 0;
	/**
	 * Number of detail rows since a group header was last printed. renderGroupSummaryRows resets
	 * it to 0 and renderGroupRows then counts the current row, so the first row of a new group
	 * leaves it at 1.
	 */
	int noOfRowsInSubgroup = 0;
	private String dateFormat = null;
	private int numericDecimal = 0;
	private int integerDecimal = 0;
	private int currencyDecimal = 0;
	private int qtyDecimal = 0;
	private String currencyFormat = null;
	private String reportName = null;
	private List cols = null;
	private List data = null;
	private List columns = null;
	/**
	 * Upper-cased column names in the same order as columns, so an index here is also an index
	 * into each data row.
	 */
	private List orderOfColumns = null;
	/**
	 * Positions in orderOfColumns of the formula operand columns, with the formula column's own
	 * position in the last slot; indexOf gives -1 for names that were not included.
	 */
	int columnposarray[] = null;
	/**
	 * True when the formula column lies to the right of every operand column. With no operands the
	 * loop that sets it does not run, so it keeps its earlier value.
	 */
	boolean columncondtion = false;
	/**
	 * Upper-cased names of every column used in a formula. generateXls adds to it and does not
	 * reset it, so it carries over between exports on the same instance.
	 */
	ArrayList<String> getcols = new ArrayList<String>();
	/**
	 * Formula text keyed by column title; operands are wrapped in << >> markers.
	 */
	HashMap<Object, Object> updatedFormulaValues = new HashMap<Object, Object>();
	/**
	 * Operand names for each formula column, keyed by the formula's column title, in insertion
	 * order.
	 */
	Map<String, ArrayList<String>> ColumnsUsedInFormula = new LinkedHashMap<String, ArrayList<String>>();
	private List rows = null;
	private List selDatas = null;
	/**
	 * Static, so the pattern read by setConfiguredCurrencyFormat is shared by every instance until
	 * it is read again.
	 */
	private static String configuredCurrencyFormat = "##,##,##0.00";
	/**
	 * Set only when a sendMail option is present; otherwise it keeps the value from an earlier
	 * export on the same instance.
	 */
	private boolean sendMail = false;

	private static final String GROUP = "Group";
	private static final String TITLE = "title";
	private static final String STR_DATE = "yyyy-MM-dd";
	private static final String STR_TIME = " HH:mm";
	private static final String COL_TOTAL = "total";
	private static final String STR_FALSE = "FALSE";
	private static final String COL_TITLE = "colTitle";

	/**
	 * Sheet currently being written; every render helper adds its cells here.
	 */
	WritableSheet sheet = null;
	private static final String EXCEPTION = "Exception SmartReportExport ::";
	ScriptEngineManager mgr = new ScriptEngineManager();
	/**
	 * Evaluates summary formulas in writeGroupSummary. If the runtime has no JavaScript engine
	 * this is null, the evaluation fails inside that method's try block, and the plain summed
	 * total is written instead.
	 */
	ScriptEngine engine = mgr.getEngineByName("JavaScript");

	/**
	 * Resets the export state. The default date pattern "DD-MM-YYYY" becomes "dd-MM-yyyy" once the
	 * D and Y letters are lower-cased before use.
	 */
	public SmartReportExport() {
		homepath = SetupConfig.app_home + "web" + File.separator + LABEL_SMART_REPORT
				+ File.separator;
		LOGGER.log(Level.INFO, " Application Path ::  " + SetupConfig.app_home);

		summStrArray = null;
		summValArray = null;
		colCount = 0;
		rowSize = 0;
		currentRow = 0;
		currentCol = 0;
		lastSummCol = 0;
		groupCount = 0;
		dateFormat = "DD-MM-YYYY";
		integerDecimal = 0;
		numericDecimal = 2;
		currencyDecimal = 2;
		qtyDecimal = 0;
		currencyFormat = "##,##,##,###.##";
		reportName = null;
		cols = null;
		data = null;
		columns = null;
		rows = null;
		selDatas = null;
	}
	
	/**
	 * Reads currency_place from the first row of view_report_format and turns it into a
	 * DecimalFormat pattern through CommonUtil. If there is no row the pattern is left unchanged;
	 * if anything fails it falls back to "##,##,##0.00". Because the field is static, the result
	 * applies to every instance.
	 */
	private void setConfiguredCurrencyFormat(Connection con) {
		ResultSet rs = null;
		try {
			rs = DatabaseUtil.getResultSet(con,
					"select currency_place from view_report_format");
			if (rs.next()) {
				configuredCurrencyFormat = CommonUtil
						.getCurrencyFormatForJasper(con, rs.getInt(1));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "###Exception while setting configured currency format: "
					+ e);
			configuredCurrencyFormat = "##,##,##0.00";
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "###Exception while closing result set: "
							+ e);
				}
		}
	}


	/**
	 * Generates the pivot report in an xls format.
	 * 
	 * @param request
	 * @param response
	 * @param requestBody generated pivot report body
	 */
	public void generatePivotXls(HttpServletRequest request,
							HttpServletResponse response, Map requestBody)
							throws SmartReportException {
		Connection con = null;
		try {
			con = CommonUtil.getConnection(request);
			// Get Currency format which is configured by user
			setConfiguredCurrencyFormat(con);
			// Login id from the session; it becomes part of the export file name.
			userId = (String)request.getSession().getAttribute(LABEL_LOGIN_ID);
			String serverName = request.getServerName();
			// A missing or non-numeric colCount throws here and is reported as
			// SmartReportException by the outer catch.
			colCount = Integer.parseInt((String) requestBody.get("colCount"));
			reportName = (String) requestBody.get("reportName");
			cols = (ArrayList) requestBody.get("cols");
			data = (ArrayList) requestBody.get("data");
			columns = (ArrayList) requestBody.get("selColumn");
			rows = (ArrayList) requestBody.get("selRow");
			selDatas = (ArrayList) requestBody.get("selData");
			String dateFt = (String) requestBody.get("dateFormat");
			if (dateFt != null && dateFt.trim().length() > 0)
				dateFormat = dateFt;
			// Upper-case D and Y are lower-cased to SimpleDateFormat's day and year letters, so
			// "DD-MM-YYYY" becomes "dd-MM-yyyy".
			dateFormat = dateFormat.replaceAll("D", "d");
			dateFormat = dateFormat.replaceAll("Y", "y");
			// Any missing list or name stops the export: an error code is written to the response
			// and no file is created.
			if (!checkReportParams(reportName, cols, data, columns, rows, selDatas)) {
				response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
				return;
			}

			boolean isUTCEnabled = false;
			String userTimeZone = null;
			if (request != null) {
				// Time-zone conversion is used only when it is enabled globally and the session
				// has a TIME_ZONE.
				isUTCEnabled = SetupConfig.isUTCEnabled;
				userTimeZone = (String)request.getSession().getAttribute("TIME_ZONE");

				if (userTimeZone == null)
					isUTCEnabled = false;
			}

			// The file name is built from the customized title.
			reportName = CommonUtil.getCustomizedTitleName(reportName);
			// Creating report folder if it does not exist
			File f = resolveInside(new File(homepath), serverName);
			if (!f.exists()) {
				f.mkdirs();
			}
			// For example, a customized name Sales and user u1 give "Sales_u1_pivot.xls".
			String filePath = reportName + "_" + userId + "_pivot.xls";

			WritableWorkbook workbook = Workbook.createWorkbook(resolveInside(f, filePath));
			sheet = workbook.createSheet("Sheet", 0);
			String strVal = null;
			Map row = null;
			Label label = null;
			Map tempRow = null;
			List currRow = null;
			BigDecimal bDec = null;
			int i = 0;
			int y = 0;
			int z = 0;
			int loop = 0;
			int multiplier = 1;
			// Row cols.size() holds the row-header titles and measure titles. The nested column
			// values fill the rows above it, from row cols.size()-1 up to row 0, and data starts
			// at row cols.size()+1.
			currentRow = cols.size();
			currentCol = 0;
			rowSize = rows.size();
			if (rowSize == 1)
				lastSummCol = 0;
			else
				lastSummCol = rowSize - 1;

			// Printing row header
			for (i = 0; i < rowSize; i++) {
				row = (HashMap) rows.get(i);
				label = new Label(currentCol, currentRow, (String) row.get(TITLE), 
										getHeaderCellFormat());
				sheet.addCell(label);
				currentCol++;
			}
			// Number of leaf column combinations. For example, colCount 12 with 2 measures gives
			// 6, so the two measure titles are repeated 6 times.
			loop = colCount / selDatas.size();
			// Printing column name
			for (i = 0; i < loop; i++) {
				for (y = 0; y < selDatas.size(); y++) {
					row = (HashMap) selDatas.get(y);
					label = new Label(currentCol, currentRow, (String) row.get(TITLE), 
										getHeaderCellFormat());
					sheet.addCell(label);
					currentCol++;
				}
			}
			// Moves up to the row just above the titles, where the innermost column level goes.
			currentRow--;
			currentCol = rowSize;

			// Printing column values
			if (!cols.isEmpty()) {

				// Width in sheet columns of one header cell at the current level. It starts at the
				// measure count and grows outward. For example, with levels [2023,2024] and
				// [Q1,Q2,Q3] and 2 measures: the inner level writes six cells 2 wide, then
				// multiplier becomes 6 and the outer level writes two cells 6 wide.
				multiplier = multiplier * selDatas.size();
				for (i = cols.size() - 1; i >= 0; i--) {
					currRow = (ArrayList) cols.get(i);
					// How many times this level's values repeat across the sheet. In the example
					// above, loop goes from 6 to 2 for the inner level and to 1 for the outer
					// level.
					loop = loop / currRow.size();
					currentCol = rowSize;
					for (z = 0; z < loop; z++) {
						for (y = 0; y < currRow.size(); y++) {
							strVal = (String) currRow.get(y);
							// The selected column at index i gives the data type for header level
							// i.
							Map currCol = (HashMap) columns.get(i);
							String type = (String) currCol.get("type");

							if (CommonUtil.isNumericColumns(type)) {
								// A null numeric header is shown as zero.
								if (strVal == null)
									strVal = "0.0";

								bDec = null;
								if ("C".equalsIgnoreCase(type)) {									
									// Currency goes through the configured grouping pattern after
									// HALF_UP rounding. The other numeric types are only rescaled,
									// to quantity, numeric or integer decimals.
									strVal = new DecimalFormat(configuredCurrencyFormat).format(new BigDecimal(strVal).setScale(currencyDecimal, RoundingMode.HALF_UP));
								} else if ("Q".equalsIgnoreCase(type)) {
									bDec = new BigDecimal(strVal).setScale(qtyDecimal,
															RoundingMode.HALF_UP);
								} else if ("N".equalsIgnoreCase(type)) {
									bDec = new BigDecimal(strVal).setScale(numericDecimal,
															RoundingMode.HALF_UP);
								} else {
									bDec = new BigDecimal(strVal).setScale(integerDecimal,
															RoundingMode.HALF_UP);
								}
								if (bDec != null) strVal = bDec.toString();
							} else if ("D".equalsIgnoreCase(type)) {
								if (strVal != null && strVal.trim().length() > 0) {
									SimpleDateFormat fromFormatter = 
											new SimpleDateFormat(STR_DATE);
									SimpleDateFormat toFormatter = 
											new SimpleDateFormat(dateFormat);
									// if UTC is enabled and a user timezone is available then convert to user timezone
									if (isUTCEnabled && userTimeZone.trim().length() > 0) { 								        
									        strVal = CommonUtil.convertUTCtoUsrTimezone(strVal, userTimeZone);
									}  
									Date dt = fromFormatter.parse(strVal);
									strVal = toFormatter.format(dt);
								} else strVal = " ";
							} else if ("M".equalsIgnoreCase(type)) {
								if (strVal != null && strVal.trim().length() > 0) {
									SimpleDateFormat fromFormatter = 
											new SimpleDateFormat(STR_DATE + STR_TIME);
									SimpleDateFormat toFormatter = 
											new SimpleDateFormat(dateFormat + STR_TIME);
									// if UTC is enabled and a user timezone is available then convert to user timezone
									if (isUTCEnabled && userTimeZone.trim().length() > 0) {
										strVal = CommonUtil.convertUTCtoUsrTimezone(strVal, userTimeZone);																			
									}
									Date dt = fromFormatter.parse(strVal);
									strVal = toFormatter.format(dt);
								} else strVal = " ";
							}
							label = new Label(currentCol, currentRow, strVal , 
										getHeaderCellFormat());
							sheet.addCell(label);
							// Merges the value across the columns its subtree covers, then moves
							// past them.
							sheet.mergeCells(currentCol, currentRow, multiplier + currentCol - 1,
										currentRow);
							currentCol = multiplier + currentCol;
						}
					}
					// The next outer level's cells span all combinations of this level.
					multiplier = multiplier * currRow.size();
					currentRow--;
				}
			}

			// Preparing summary value and string to group values
			currentRow = (cols.size() + 1);
			currentCol = 0;
			jxl.write.Number numVal = null;
			// summStrArray and summValArray are allocated only by the first
			// checkAndAddPivotSummary call in this loop, so the steps after it need at least one
			// data row.
			for (i = 0; i < data.size(); i++) {
				currRow = (ArrayList) data.get(i);
				// Runs before the row is written, so summary rows for groups that just ended
				// appear above it and currentRow has already moved past them.
				checkAndAddPivotSummary(i, currRow);
				for (y = 0; y < currRow.size(); y++) {
					// The first rowSize cells are row-header values; the rest are measures.
					if (y < rowSize) {
						// Records this row's group values for comparison with the next row.
						summStrArray[y] = (String) currRow.get(y);
						strVal = (String) currRow.get(y);
						tempRow = (HashMap) rows.get(y);
						String type = (String) tempRow.get("type");

						if (CommonUtil.isNumericColumns(type)) {
							if (strVal == null)
								strVal = "0.0";

							bDec = null;
							if ("C".equalsIgnoreCase(type)) {
								strVal = new DecimalFormat(
										configuredCurrencyFormat)
										.format(new BigDecimal(strVal)
												.setScale(currencyDecimal,
														RoundingMode.HALF_UP));
							} else if ("Q".equalsIgnoreCase(type)) {
								bDec = new BigDecimal(strVal).setScale(
										qtyDecimal, RoundingMode.HALF_UP);
							} else if ("N".equalsIgnoreCase(type)) {
								bDec = new BigDecimal(strVal).setScale(
										numericDecimal, RoundingMode.HALF_UP);
							} else {
								bDec = new BigDecimal(strVal).setScale(
										integerDecimal, RoundingMode.HALF_UP);
							}
							if (bDec != null) strVal = bDec.toString();
						} else if ("D".equalsIgnoreCase(type)) {
							if (strVal != null && strVal.trim().length() > 0) {
								SimpleDateFormat fromFormatter = 
										new SimpleDateFormat(STR_DATE);
								SimpleDateFormat toFormatter = 
										new SimpleDateFormat(dateFormat);
								// if UTC is enabled and a user timezone is available then convert to user timezone
								if (isUTCEnabled && userTimeZone.trim().length() > 0) { 								        
								        strVal = CommonUtil.convertUTCtoUsrTimezone(strVal, userTimeZone);
								}
								Date dt = fromFormatter.parse(strVal);
								strVal = toFormatter.format(dt);
							} else strVal = "";
						} else if ("M".equalsIgnoreCase(type)) {
							if (strVal != null && strVal.trim().length() > 0) {
								SimpleDateFormat fromFormatter = 
										new SimpleDateFormat(STR_DATE + STR_TIME);
								SimpleDateFormat toFormatter = 
										new SimpleDateFormat(dateFormat + STR_TIME);
								// if UTC is enabled and a user timezone is available then convert to user timezone
								if (isUTCEnabled && userTimeZone.trim().length() > 0) { 								        
								        strVal = CommonUtil.convertUTCtoUsrTimezone(strVal, userTimeZone);
								}
								Date dt = fromFormatter.parse(strVal);
								strVal = toFormatter.format(dt);
							} else strVal = "";
						} else {
							if (strVal == null) strVal = "";
						}
						
						// Row-header cells have no format, unlike the header and summary cells.
						label = new Label(y, currentRow, strVal);
						sheet.addCell(label);
					} else {
						// Maps a data column to its measure. For example, with rowSize 2 and 2
						// measures, y=5 gives (5-2)%2 = 1, the second measure.
						int idx = (y - rowSize) % selDatas.size();
						int roundOff = Integer.parseInt(
								(String) ((HashMap) selDatas.get(idx)).get("roundoff"));
						BigDecimal bDec1 = new BigDecimal((String) currRow.get(y))
												.setScale(roundOff, RoundingMode.HALF_UP);
						double nVal = bDec1.doubleValue();
						// Adds the rounded value to the detail accumulator; summary rows later
						// roll it outward.
						summValArray[lastSummCol][y] = summValArray[lastSummCol][y] + nVal;
						numVal = new jxl.write.Number(y, currentRow, nVal);
						sheet.addCell(numVal);
					}
				}
				currentRow++;
				currentCol = 0;
			}
			// Setting every group value to "-1" makes the final check see the levels as changed,
			// unless the last row itself holds "-1", so the remaining summaries are written.
			for (i = 0; i < summStrArray.length; i++) 
				summStrArray[i] = "-1";
			
			// Passing data.size(), which is never 0 here, takes the comparison branch against the
			// last row.
			checkAndAddPivotSummary(data.size(), (ArrayList) data.get(data.size() - 1));

			// Grand total
			for (i = 0; i < colCount + rowSize; i++) {
				if (i < rowSize) {
					if (i == 0)
						label = new Label(i, currentRow, "Grand Summary", getSummaryCellFormat());
					else
						label = new Label(i, currentRow, " ", getSummaryCellFormat());
					sheet.addCell(label);
				} else {
					numVal = new jxl.write.Number(i, currentRow, summValArray[0][i].doubleValue(),
									getSummaryCellFormat());
					sheet.addCell(numVal);
				}
			}
			for (i = 0; i < colCount + rowSize; i++) {
				CellView cell = sheet.getColumnView(i);
				cell.setAutosize(true);
				cell.setSize(250);
				sheet.setColumnView(i, cell);
			}
			
			SheetSettings sSettings = sheet.getSettings();
			// Freezes the header rows (column levels plus the title row) and the row-header
			// columns.
			sSettings.setVerticalFreeze(cols.size() + 1);
			sSettings.setHorizontalFreeze(rowSize);

			workbook.write();
			workbook.close();

			// setting fileType for xls
			if (response != null) {
				// Cookie telling the page which file type was exported. Its path is the context
				// path plus "/reports/"; for example, URI "/app/api/x" with servlet path "/api"
				// gives "/app/reports/".
				Cookie expCookie = new Cookie("expCookie","xls");
				System.out.println(request.getRequestURI() +"     "+ request.getServletPath());
				expCookie.setPath(request.getRequestURI().substring(0, request.getRequestURI()
			    		.indexOf(request.getServletPath())) +"/reports/");
				response.addCookie(expCookie);
			}			

			// Sending file to browser
			sendFile(filePath.replace("\\", "/"), response, "xls", homepath + serverName);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, EXCEPTION, e);
			// Every failure, including I/O and parse errors, reaches the caller as
			// SmartReportException; the connection is closed either way.
			throw new SmartReportException(e.getMessage());
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception occured:::"+e);
				}
			}
		}
	}

	/**
	 * Returns false when any argument is null. Empty lists pass this check.
	 */
	private boolean checkReportParams(String repName, List expCols, List expDatas,
				List expColumns, List expRows, List expSelData) {
		boolean flag = true;
		if (repName == null) 
			flag = false;
		else if (expCols == null) 
			flag = false;
		else if (expDatas == null) 
			flag = false;
		else if (expColumns == null) 
			flag = false;
		else if (expRows == null) 
			flag = false;
		else if (expSelData == null) 
			flag = false;
		return flag;
	}

	/*
	 * Method to add summary of pivot report on group values. It takes current
	 * data row as an argument.
	 */
	private void checkAndAddPivotSummary(int idx, List row) throws RowsExceededException,
				WriteException {
		// The first row allocates the arrays, sized by this row's width, and zeroes the
		// accumulators of every level.
		if (idx == 0) {
			summStrArray = new String[rowSize];
			summValArray = new Double[rowSize][row.size()];
			for (int i = 0; i < rowSize; i++) {
				summStrArray[i] = "";
				clearPivotSummaryArray(row, i);
			}
		} else {
			boolean isDiff = false;
			// Checks every level except the last row-header column, which is the detail level. A
			// level counts as changed only if a non-blank value was recorded for it earlier.
			for (int i = rowSize - 2; i >= 0; i--) {
				if (!summStrArray[i].equalsIgnoreCase((String) row.get(i)) &&
								summStrArray[i].trim().length() > 0) {
					isDiff = true;
				}
			}
			if (isDiff) {
				renderPivotSummaryRows(row);
			}
		}
	}

	/*
	 * This method is used to calculate/show summary of pivot report.
	 */
	private void renderPivotSummaryRows(List row) throws RowsExceededException, WriteException {

		// For the outermost changed level i, writes one summary row for each level from the
		// innermost group level out to i. Each row prints the accumulator one level deeper, adds
		// it into level z and zeroes it. For example, with rowSize 3 and level 0 changed: z=1
		// prints row 2 into row 1, then z=0 prints row 1 into row 0. Clearing summStrArray[z]
		// makes later values of i skip levels already closed.
		Label label = null;
		for (int i = 0; i < rowSize - 1; i++) {
			if (!summStrArray[i].equalsIgnoreCase((String) row.get(i)) &&
							summStrArray[i].trim().length() > 0) {
				for (int z = rowSize - 2; z >= i; z--) {
					label = new Label(z, currentRow, "Summary", getSummaryCellFormat());
					sheet.addCell(label);
					for (int y = 0; y < row.size(); y++) {
						if (y >= rowSize) {
							jxl.write.Number numVal = new jxl.write.Number(y, currentRow, 
													summValArray[z+1][y].doubleValue(), 
													getSummaryCellFormat());
							summValArray[z][y] =  summValArray[z][y] + summValArray[z+1][y];	
							sheet.addCell(numVal);
						} else {
							// Row-header cells to the right of the "Summary" label are filled
							// blank with the summary style.
							if (y > z) {
								label = new Label(y, currentRow, " ", getSummaryCellFormat());
								sheet.addCell(label);
							}
						}
					}
					clearPivotSummaryArray(row, z+1);
					currentRow++;
					summStrArray[z] = "";
				}
			}
		}
	}

	/*
	 * used to clear the summary array which is there to track summary values
	 * and string to find the group is differing.
	 */
	private void clearPivotSummaryArray(List row, int idx) {
		// Zeroes one accumulator row across the width of the given row.
		for (int i = 0; i < row.size(); i++) {
			summValArray[idx][i] = 0.0;
		}
	}


	// Header style
	private static WritableCellFormat getHeaderCellFormat() throws  WriteException {
		
		// Header cells: bold Times 11, centred, light green background, thin borders. A new format
		// object is made on each call.
		WritableFont cellFont = new WritableFont(WritableFont.TIMES, 11, WritableFont.BOLD);
		WritableCellFormat cellFormat = new WritableCellFormat(cellFont);
		
		cellFormat.setAlignment(Alignment.CENTRE);
		cellFormat.setBackground(Colour.LIGHT_GREEN);
		cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
		
		return cellFormat;
	}
	
	private static WritableCellFormat getNameCellFormat() throws  WriteException {
		
		// Same as the header format but left aligned; used for the report name line.
		WritableFont cellFont = new WritableFont(WritableFont.TIMES, 11, WritableFont.BOLD);
		WritableCellFormat cellFormat = new WritableCellFormat(cellFont);
		
		cellFormat.setAlignment(Alignment.LEFT);
		cellFormat.setBackground(Colour.LIGHT_GREEN);
		cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
		
		return cellFormat;
	}
	
	// Summary style
	private static WritableCellFormat getSummaryCellFormat() throws  WriteException {
		// Bold Times 11 on a 50% grey background, used for pivot summary rows.
		WritableFont cellFont = new WritableFont(WritableFont.TIMES, 11, WritableFont.BOLD,true,
													UnderlineStyle.NO_UNDERLINE,Colour.BLACK);
		WritableCellFormat cellFormat = new WritableCellFormat(cellFont);
		cellFormat.setBackground(Colour.GRAY_50);
		return cellFormat;
	}
	
	private static WritableCellFormat getGrpHeaderCellFormat() {
		
		// Bold Times 11 with no background, used for group header lines and the net total label.
		WritableFont cellFont = new WritableFont(WritableFont.TIMES, 11, WritableFont.BOLD,true,
													UnderlineStyle.NO_UNDERLINE,Colour.BLACK);
		WritableCellFormat cellFormat = new WritableCellFormat(cellFont);
		 
		return cellFormat;
	}
	
	private static WritableCellFormat getGrpSummaryCellFormat(int level) throws WriteException {
		
		WritableFont cellFont = new WritableFont(WritableFont.TIMES, 11, WritableFont.BOLD,true,
														UnderlineStyle.NO_UNDERLINE,Colour.BLACK);
		WritableCellFormat cellFormat = new WritableCellFormat(cellFont);
		Colour customColor = null;
		// Background colour by group level: level 0 yellow, level 1 sky blue, any other level
		// (including the 10 used for net totals) light orange.
		if (level == 0) customColor = Colour.YELLOW;
		else if (level == 1) customColor = Colour.SKY_BLUE;
		else customColor = Colour.LIGHT_ORANGE;
		cellFormat.setBackground(customColor);
		return cellFormat;
	}


	/**
	 * Generates the grouped report and sends it or keeps it for mailing.
	 * 
	 * @param request
	 * @param response
	 * @param requestBody export options, or null to read them from the request
	 */
	public void generateGroupXls(Connection con, HttpServletRequest request,
								 HttpServletResponse response, Map requestBody, int productId)
								 throws SmartReportException {
		ResultSet rs = null;
		Connection reportCon = null;
		colCount = 0;
		groupCount = 0;
		String baseProduct = "";
		String grpCol = null;

		try {
			String fileType = "xlsx";
			String condition = null;
			String query = null;
			int invType = 1;
			// The export relies on a SmartReportDesigner stored in the session under
			// "rfwDesigner"; without it the call fails and SmartReportException is thrown.
			userId = (String)request.getSession().getAttribute(LABEL_LOGIN_ID);
			SmartReportDesigner reportDesigner = 
					(SmartReportDesigner)request.getSession().getAttribute("rfwDesigner");
			String serverName = request.getServerName();

			reportName = reportDesigner.getTitle();
			condition = reportDesigner.getSubTitle();
			query = reportDesigner.getQuery();
			int reportId = Integer.parseInt(reportDesigner.getReportId());
			reportDesigner.getJasperProp();

			// Exposes the report's base query to later request handling as a request attribute.
			request.setAttribute("mainQuery", new StringBuilder(query));

			// With no body, the options come from request parameters; otherwise from the body. In
			// both cases the type defaults to xlsx and invtype to 1.
			if (requestBody == null) {
				if (request.getParameter("type") != null) {
					fileType = request.getParameter("type");
				}
				if (request.getParameter("invtype") != null) {
					invType = Integer.parseInt(request.getParameter("invtype"));
				}
				grpCol = request.getParameter("groupby");
				if (grpCol != null && grpCol.contains("_P_")) {
					// The marker "_P_" in the group column is turned into "%"; for example "A_P_B"
					// becomes "A%B".
					grpCol = grpCol.replaceAll("_P_", "%");
				}
				if (request.getParameter("sendMail") != null) {
	                if ("TRUE".equalsIgnoreCase(request.getParameter("sendMail"))) {
	                    sendMail = true;
	                } else sendMail = false;
	            }
	        } else {
	                if ((String) requestBody.get("type") != null) {
	                    fileType = (String) requestBody.get("type");
	                }
	                if ((String) requestBody.get("invtype") != null) {
	                    invType = Integer.parseInt((String) requestBody.get("invtype"));
	                }				
	                grpCol = (String)requestBody.get("groupby");

	            if ((String)requestBody.get("sendMail") != null) {
	            	if ("TRUE".equalsIgnoreCase((String)requestBody.get("sendMail"))) {
	                    sendMail = true;
	                } else sendMail = false;
	            }	            
	        }

			Map<String, String> param = new HashMap<String, String>();
			// Called only to check that serverName stays inside the export root; the returned file
			// is not used.
			resolveInside(new File(homepath), serverName);
			param.put("serverName", homepath + serverName);
			param.put("query", query);
			param.put("condition", condition);

			String dsName = "";
			dsName = CommonUtil.getDsName(con, request, reportId, productId);
			// Connection to the report's own data source, passed to generateXls and closed in the
			// finally block.
			reportCon = ConnectionUtil.getConnection(dsName);
			
			// For spreadsheet types, the extension stored for this user, report and product
			// replaces the type, with its first character dropped and lower-cased; for example
			// ".XLSX" becomes "xlsx".
			if (fileType.toLowerCase().indexOf("xls") > -1)
				fileType = ReportExporterUtil.setAndGetXlsxExt(con, userId,
							String.valueOf(reportId), String.valueOf(productId)).substring(1).toLowerCase();

			param.put("fileType", fileType);
			param.put("repName", reportName);
			param.put("grpCol", grpCol);
			String taxType = "";
			if (request != null) 
				taxType = (String)request.getSession().getAttribute("taxType");
			String path = generateXls(con, reportId, productId, param, userId, response,
									  reportCon, request, taxType);
			if (path != null) {
				// setting fileType
				if (response != null) {
					Cookie expCookie = new Cookie("expCookie",fileType);
					System.out.println(request.getRequestURI() +"     "+ request.getServletPath());
					expCookie.setPath(request.getRequestURI().substring(0, request.getRequestURI()
				    		.indexOf(request.getServletPath())) +"/reports/");
					response.addCookie(expCookie);
				}															
				// For mail, the file is left on disk and its path without extension is put on the
				// request; otherwise it is streamed and deleted.
				if (sendMail) {					
					String xlsExportPath = homepath + serverName + fs  +  
							CommonUtil.getCustomizedTitleName(reportName) + "_" + userId + "_group";
					request.setAttribute("exportedFileName", xlsExportPath);					
				} else sendFile(path, response, param.get("fileType"), param.get("serverName"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, EXCEPTION, e);
			throw new SmartReportException("Exception while generating grouped reports");
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (SQLException e) {
				LOGGER.log(Level.INFO, EXCEPTION, e);
			}

			try {
				if (reportCon != null) {
					reportCon.close();
					reportCon = null;
				}
			} catch (SQLException e) {
				LOGGER.log(Level.SEVERE, EXCEPTION, e);
			}
		}
	}

	private void sendFile(String xlsExportFilePath, HttpServletResponse response,
						  String fileType, String serverName)	throws IOException {
		OutputStream out = null;
		FileInputStream in = null;
		// resolveInside makes the request fail with IOException if the name points outside the
		// server folder.
		File file = resolveInside(new File(serverName), xlsExportFilePath);
        LOGGER.log(Level.INFO, SetupConfig.appDir);

		try {
			if (fileType != null)
				fileType = fileType.toLowerCase();
			// the API has taken the response's writer for JSON: set it aside (keeping the cookies), the file goes out byte for byte
			List<String> cookies = new ArrayList<String>(response.getHeaders("Set-Cookie"));
			// reset also clears the status and headers, which is why the cookie headers are copied
			// before it and added back after.
			response.reset();
			for (String cookie : cookies) response.addHeader("Set-Cookie", cookie);
			out = response.getOutputStream();
			LOGGER.log(Level.INFO, "xlsExportPath::::::::::;" + xlsExportFilePath);
			LOGGER.log(Level.INFO, "serverName:::::::::::::::" + serverName);
			in = new FileInputStream(file);
			// Any type containing "xls" (so both xls and xlsx) is sent as Excel. The ods check is
			// true when the type is a substring of "ods".
			if (fileType.indexOf("xls") > -1) { 
				response.setContentType ("application/vnd.ms-excel");
			} else if ("ods".indexOf(fileType) > -1) {
				response.setContentType ("application/vnd.oasis.opendocument.spreadsheet");
			}
			response.addHeader("Content-Disposition", "attachment;filename=" + file.getName() + "");

			int i;
			// Copies one byte at a time until end of file.
			while ((i = in.read()) != -1) {
				out.write(i);
			}
		} finally {
			if (in != null)
				in.close();
			if (out != null) {
				out.flush();
				out.close();
			}
			// Runs even when sending fails, so the exported file does not stay in the folder.
			file.delete();
		}
	}

	/**
	 * Builds base/name and checks that its canonical path starts with the base's canonical path
	 * plus a separator. For example, with base /exports, "../x" resolves to /x and is rejected.
	 * The added separator also rejects a sibling such as /exports2.
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File file = new File(base, name);
		String basePath = base.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid export file name: " + name);
		}
		return file;
	}

	/**
	 * This method generates grouped reports
	 * @param reportId
	 * @param productId
	 * @param param
	 * @param ursId
	 * @param response
	 * @param request
	 * @param taxType
	 * @return path of the generated file
	 * @throws SmartReportException
	 */
	public String generateXls(Connection con, int reportId, int productId,  
						Map<String, String> param, String ursId, HttpServletResponse response, 
						HttpServletRequest request, String taxType) throws SmartReportException {
		// Passing no report connection lets the main overload open its own from the report's data
		// source.
		return generateXls(con, reportId, productId, param, ursId, response, null, request, taxType);
	}
	
	public String generateXls(Connection con, int reportId, int productId,
							  Map<String, String> param, String ursId, 
							  HttpServletResponse response, Connection reportCon,
							  HttpServletRequest request, String taxType)
							  throws SmartReportException {
		ResultSet rs = null;
		Connection ownReportCon = null;
		colCount = 0;
		groupCount = 0;
		String baseProduct = "";
		List currRow = null;
		boolean needDetails = true;
		String serverName = param.get("serverName");
		String query = param.get("query");		
		String condition = param.get("condition");
		String colTempValue = null;
		String fileType = param.get("fileType");
		String repName = param.get("repName");
		String grpCol = param.get("grpCol");
		
		try {
			// Get Currency format which is configured by user
			setConfiguredCurrencyFormat(con);
			// Group sort order for this user's report, added to the query later.
			String orderBy = CommonUtil.getGroupOrder(con, reportId, productId, ursId, null);
			String colHide = " AND IFNULL(COL_SCREEN_VISIBLE, CASE WHEN IS_SCREEN_HIDE = 0 THEN 1"
							 + " ELSE 0 END) = 1  ";
			String colVisible = "ifnull(COL_EXPORT_ENABLED, Case when IS_EXPORT_HIDE = 1" + 
								" then 0 else 1 end)";
			
			// serverName is a full folder path here, and it is created if missing.
			File f = new File(serverName);
			if (!f.exists())
				f.mkdirs();

			// For example, customized name Sales, user u1 and type xlsx give
			// "Sales_u1_group.xlsx".
			String filePath = CommonUtil.getCustomizedTitleName(repName) + "_" + ursId + "_group." + fileType;

			// Creating the report file in the export folder.
			WritableWorkbook workbook = Workbook.createWorkbook(resolveInside(f, filePath));
			sheet = workbook.createSheet("Sheet1", 0);
			String dipMessage = "Report Name : " + repName;
			if (condition != null)
				dipMessage = dipMessage + " , Filter Condition :" + condition;

			// Stored report formats replace the date pattern, the currency pattern and the decimal
			// counts; getInteger's -1 keeps the current value. These are instance fields, so the
			// changes carry into later exports.
			Map formats = CommonUtil.getReportFormats(con);

			if (formats != null) {
				if (formats.get("DATE_FORMAT") != null) {
					dateFormat = (String) formats.get("DATE_FORMAT");
				}
				int tempQty = CommonUtil.getInteger((String) formats.get("QUANTITY_PLACE"));
				int tempCurrency = CommonUtil.getInteger((String) formats.get("CURRENCY_PLACE"));
				int tempNumeric = CommonUtil.getInteger((String) formats.get("NUMERIC_PLACE"));
				String currFor = (String) formats.get("CURRENCY_FORMAT");
				if (tempQty != -1) qtyDecimal = tempQty;
				if (tempCurrency != -1) currencyDecimal = tempCurrency;
				if (tempNumeric != -1) numericDecimal = tempNumeric;
				if (currFor != null) currencyFormat = currFor;
			}
			
			dateFormat = dateFormat.replaceAll("D", "d");
			dateFormat = dateFormat.replaceAll("Y", "y");
			// Loads the report's formulas and, for each one, collects its operand names into
			// ColumnsUsedInFormula and the upper-cased names into getcols.
			updatedFormulaValues = new HashMap<Object, Object>();
			updatedFormulaValues.putAll(RFWSQLUtil.getFormulaForGroupExport(reportId, productId));
			ColumnsUsedInFormula = new LinkedHashMap<String, ArrayList<String>>();
			ArrayList<String> columns1 = new ArrayList<String>();

			Iterator it = updatedFormulaValues.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> mpe = (Map.Entry<String, String>) it.next();
				RFWSQLUtil.getTotalFormulaColumns(columns1, mpe.getValue().toString());
				for (int i = 0; i < columns1.size(); i++) {
					ColumnsUsedInFormula.put(mpe.getKey(), columns1);
					if (getcols != null && !getcols.contains(columns1.get(i)))
						getcols.add(columns1.get(i).toUpperCase());
				}
				columns1 = new ArrayList<String>();
			}
			boolean isScreen = true;
			String baseDb = "";
			if (SetupConfig.PRODUCT_NAME != null) 
				baseProduct = SetupConfig.PRODUCT_NAME.trim().toUpperCase();
			// to enable product based Join Query
			if (SetupConfig.IS_MULTI_TENANT_ENABLED && 
						"TRUEPOS".equalsIgnoreCase(baseProduct)) baseDb = "raymedi_webpos.";
			if (!isScreen)
				colHide = " AND IFNULL(COL_TABLET_VISIBLE, CASE WHEN IS_MOBILE_HIDE = 1 THEN 0 ELSE 1 END) = 1 ";
			// login id is placed in a quoted literal, so its quotes and backslashes are escaped
			String safeUrsId = ursId == null ? null : ursId.replace("\\", "\\\\").replace("'", "''");
			// Columns: 1 display title, 2 export flag, 3 type (default T), 4 total flag, 5 title,
			// 6 group flag (0 for hidden columns), 7 default title. Sorting grouped columns first
			// puts every group column ahead of the detail columns, so later code treats indexes
			// below groupCount as group columns.
			String grpExportQuery = "SELECT  IFNULL(ARM_EN_VALUE,COL_TITLE)," + colVisible + ","
									+ " IFNULL(COL_TYPE,'T'),IS_TOTAL,COL_TITLE,CASE WHEN IS_HIDE = 1"
									+ " THEN 0 ELSE IFNULL(COL_GROUPBY_ENABLED,IS_GROUPED) END,COL_DEFAULT_TITLE defTitle FROM SR_REPORT_FIELD RF " 
									+ " LEFT JOIN " + " " + baseDb + "APPL_RESOURCE_MASTER ON COL_TITLE = IFNULL(ARM_LABEL_KEY,COL_TITLE) "
									+ "LEFT JOIN SR_REPORT_DISP_CONFIG DC ON RF.REPORT_ID = DC.REPORT_ID AND RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID "
									+ " AND lower(RF.COL_DEFAULT_TITLE) = lower(DC.COL_NAME) AND LOGIN_ID='" + safeUrsId + "'"
									+ " WHERE  RF.REPORT_ID=" + reportId + " AND " + CommonUtil.getTaxQuery(taxType)
									+ "  COL_SELECTED = 1  AND IS_COL_NEED = 1 AND RF.RETAIL_OUTLET_ID = " + productId + " AND IS_HIDE <> 1 "
									+ "AND IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) = 1 AND IS_FILTER <> 1 AND UPPER(SQL_COLUMN) NOT LIKE 'DUMMY%' "
									+ " " + colHide + " ORDER BY "
									+ " IFNULL(COL_GROUPBY_ENABLED,IS_GROUPED) DESC,"
									+ " IFNULL(DC.COL_POSITION,IFNULL(RF.COL_POSITION,0)), COL_TITLE";
			rs = DatabaseUtil.getResultSet(con, grpExportQuery);
			columns = new ArrayList();
			orderOfColumns	= new ArrayList();
			Map row = null;
			StringBuilder summQry = new StringBuilder();
			boolean isColGrouped = false;
			int isVisisble = 0;
			String type = null;
			boolean isTotal = false;
			String title = null;
			String defTitle = null;
			boolean secondSum = false;
			boolean grpLevel = true;
			String formulaValue = "";

			while (rs.next()) {
				isColGrouped = rs.getBoolean(6);
				type = rs.getString(3);
				// Dots in titles become underscores; renderGroupRows turns them back when matching
				// formula operands.
				title = rs.getString(5).replace(".", "_");
				defTitle = rs.getString("defTitle");
				isVisisble = rs.getInt(2);
				isTotal = CommonUtil.isHavingTotal(type) && rs.getBoolean(4);

				// Once the chosen group-by column has been passed, later grouped columns are shown
				// as ordinary visible columns.
				if (isColGrouped && !grpLevel) {
					isVisisble = 1;
					isColGrouped = false;
				} else if (grpCol != null && grpCol.trim().length() > 0) {
					if (!isTotal && !isColGrouped) 
						isVisisble = 0;
					needDetails = false; // no need to show normal details
				}
				
				if (isVisisble == 1 || isColGrouped) {
					row = new HashMap();
					row.put(TITLE, rs.getString(1));
					if (isVisisble == 1) row.put("isVisible", "TRUE");
					else row.put("isVisible", STR_FALSE);
					row.put("type", type);
					if (isTotal) {
						row.put(COL_TOTAL, "TRUE");
						if (!isColGrouped) {
							// Builds one aggregate query over the report query. Formula columns
							// have << >> turned into SUM( ), so "<<A>>/<<B>>" becomes
							// "SUM(A)/SUM(B)"; plain totals become sum(NAME).
							if (secondSum) {
								summQry.append(" , ");
							} else summQry.append("select ");
							secondSum = true;
							if(updatedFormulaValues != null && updatedFormulaValues.containsKey(rs.getString(5))) {
						    	formulaValue = updatedFormulaValues.get(rs.getString(5)).toString();
						    	formulaValue = formulaValue.replace("<<", "SUM(");
						    	formulaValue = formulaValue.replace(">>", ")");
						    	summQry.append(formulaValue)
								.append("  AS  ")
								.append(CommonUtil.getCustomizedTitleName(rs.getString(5)).toUpperCase());
						    } else {
						        summQry.append("sum(" + CommonUtil.getCustomizedTitleName(title).toUpperCase() +
										") " + CommonUtil.getCustomizedTitleName(title));
						    }
						}
					} else row.put(COL_TOTAL, STR_FALSE);
					row.put(COL_TITLE, title.replace(".", "_"));
					if (isColGrouped && grpLevel) {
						row.put(GROUP, "TRUE");
						groupCount++;
					} else row.put(GROUP, STR_FALSE);
					columns.add(columns.size(), row);
					orderOfColumns.add(orderOfColumns.size(), CommonUtil.getCustomizedTitleName(title).toUpperCase());
					colCount++;
				}
				// Marks the chosen group-by column as the deepest group level.
				if (isColGrouped && grpCol != null && grpCol.equalsIgnoreCase(defTitle))
					grpLevel = false;
			}
			columnposarray = new int[getcols.size() + 1];
			for (int i = 0; i < getcols.size(); i++) {
				columnposarray[i] = orderOfColumns.indexOf(getcols.get(i));
			}
			Iterator iter = updatedFormulaValues.entrySet().iterator();
			String formula_column = "";

			while (iter.hasNext()) {
				Map.Entry<String, String> mpe = (Map.Entry<String, String>) iter.next();
				formula_column = CommonUtil.getCustomizedTitleName(mpe.getKey().toString()).toUpperCase();
				columnposarray[getcols.size()] = orderOfColumns.indexOf(formula_column);
			}
			LOGGER.log(Level.INFO, " formula column position array length  " + columnposarray.length);
			// Sets columncondtion to true only if the formula column's position is greater than
			// every operand position.
			for (int i = 0; i < columnposarray.length - 1; i++) {
				if (columnposarray[columnposarray.length - 1] <= columnposarray[i]) {
					columncondtion = false;
					break;
				} else columncondtion = true;
			}
			rs.close();
			rs = null;
			// The aggregate query reads from the report query as a subquery named summary.
			if (secondSum) {
				summQry.append(" from ("); 
				summQry.append(query);
				summQry.append(" ) summary");
			}
			// the groups' order comes before the report's own ORDER BY, if it has one
			int sortAt = query.lastIndexOf(" ORDER BY ");
			// For example, "select ... ORDER BY x" with group order "g1" becomes "select ... order
			// by g1, x": substring(sortAt + 9) keeps the space before x.
			if (orderBy != null) query = sortAt < 0 ? query + " order by " + orderBy
					: query.substring(0, sortAt) + " order by " + orderBy + "," + query.substring(sortAt + 9);
			// One accumulator row per group level plus one for details.
			summValArray = new Double[groupCount + 1][colCount];
			tempValArray = new Double[groupCount + 1][colCount];
			summStrArray = new String[groupCount];
			// A connection is opened here only when the caller passed none and multi-tenancy is
			// off; it is closed in the finally block.
			if ((reportCon == null) && !SetupConfig.IS_MULTI_TENANT_ENABLED) {
				String resourceName = CommonUtil.getDsName(con, request, reportId, productId);
				ownReportCon = ConnectionUtil.getConnection(resourceName);
				reportCon = ownReportCon;
			}
			rs = DatabaseUtil.getResultSet(reportCon != null ? reportCon : con, query);
			// Row 0 is kept for the report name; the first data row is detected in
			// renderGroupSummaryRows by currentRow being 1.
			currentRow = 1;
			String strVal = "";
			boolean isUTCEnabled = false;
			String userTimeZone = null;
			while (rs.next()) {
				currRow = new ArrayList();
				for (int i = 0; i < colCount; i++) {
					row = (HashMap) columns.get(i);
					// Reads each value by its customized column label with double quotes removed,
					// in columns order.
					colTempValue = rs.getString(CommonUtil.getCustomizedTitleName((String) row.get(COL_TITLE)).replace("\"", ""));
					currRow.add(i, colTempValue);
				}

				if (request != null) {
					// if UTC is enabled, times in the db are shown in the user's timezone
					isUTCEnabled = SetupConfig.isUTCEnabled;
					userTimeZone = (String)request.getSession().getAttribute("TIME_ZONE");

					if (userTimeZone == null)
						isUTCEnabled = false;
				}

				renderGroupRows(currRow, needDetails, userTimeZone, isUTCEnabled);
			}
			rs.close();
			rs = null;
			// Writes the summaries still open after the last row, from the innermost level out to
			// level 0.
			renderGroupSummary(0);
			int currCol = 0;
			// Net totals come from the SQL aggregate query, not from the accumulated values, and
			// are written only when there are groups and at least one total column.
			if (groupCount > 0 && summQry != null && summQry.length() > 0) {
				Label netTotalLabel = new Label(0, currentRow,"Net Total:",	getGrpHeaderCellFormat());
				sheet.addCell(netTotalLabel);
				// Spans the detail columns, which fill columns 0 to colCount - groupCount - 1
				// because group columns get no cells of their own.
				sheet.mergeCells(0, currentRow, colCount - groupCount - 1, currentRow);
				currentRow = currentRow + 1;
				rs = DatabaseUtil.getResultSet(reportCon != null ? reportCon : con, summQry.toString());
				if (rs.next()) {
					for (int i = 0; i < colCount; i++) {
						row = (HashMap) columns.get(i);
						if (STR_FALSE.equalsIgnoreCase((String) row.get(GROUP))) {
							if ("TRUE".equalsIgnoreCase((String) row.get(COL_TOTAL))) {
								String str = rs.getString(CommonUtil.getCustomizedTitleName((String) row.get(COL_TITLE)).replace("\"", ""));
								BigDecimal bDec2 = null;

								type = (String) row.get("type");
								strVal = str;
								if (strVal == null)
									strVal = "0.0";

								bDec2 = null;
								if ("C".equalsIgnoreCase(type)) {
									strVal = new DecimalFormat(
											configuredCurrencyFormat)
											.format(new BigDecimal(strVal)
													.setScale(currencyDecimal,
															RoundingMode.HALF_UP));
								} else if ("Q".equalsIgnoreCase(type)) {
									bDec2 = new BigDecimal(strVal).setScale(qtyDecimal,
															RoundingMode.HALF_UP);
								} else if ("N".equalsIgnoreCase(type)) {
									bDec2 = new BigDecimal(strVal).setScale(numericDecimal,
															RoundingMode.HALF_UP);
								} else {
									bDec2 = new BigDecimal(strVal).setScale(integerDecimal,
														RoundingMode.HALF_UP);
								}
								if ("C".equalsIgnoreCase(type)) {
									Label label = new Label(currCol, currentRow, strVal, 
																getGrpSummaryCellFormat(10));
									sheet.addCell(label);
								} else {
									jxl.write.Number numVal = new jxl.write.Number(currCol, currentRow, 
																	bDec2.doubleValue(), 
																	getGrpSummaryCellFormat(10));
									sheet.addCell(numVal);
								}
							} else {
								Label label = new Label(currCol, currentRow, " ",
										getGrpSummaryCellFormat(10));
								sheet.addCell(label);
							}
							currCol++;
						}
					}
				}
			}
			if (colCount - groupCount > 0) {
				sheet.mergeCells(0, 0, colCount - groupCount - 1, 0);
			}
			// Report Name
			Label label = new Label(0, 0, dipMessage, getNameCellFormat());
			sheet.addCell(label);
			// Column Width adjustment
			for (int i = 1; i < colCount - groupCount; i++) {
				CellView cell = sheet.getColumnView(i);
				cell.setAutosize(true); /* Set the cell autosize */
				sheet.setColumnView(i, cell);
			}

			SheetSettings sSettings = sheet.getSettings();
			// Keeps the report name and the column titles visible while scrolling.
			sSettings.setVerticalFreeze(2);
			// Drops per-export arrays before writing the file.
			columns = null;
			summValArray = null;
			tempValArray = null;
			summStrArray = null;

			workbook.write();
			workbook.close();
			// Returns only the file name; callers add the folder themselves.
			return filePath.replace("\\", "/");
		} catch (RowsExceededException ree) {	
			try {
				if (response != null) {
					// Writes an error code to the response, then throws with the row-limit
					// message. That exception is not an IOException, so it reaches the caller
					// unchanged.
					response.getWriter().write(APIErrorCodes.Errors.GROUP_EXPORT_ROWS_EXCEEDED.toString());
				}
				throw new SmartReportException("Report exceeds maximum limit of 65536 rows. Please schedule with lesser levels.");
			} catch (IOException ioe) {
				LOGGER.log(Level.INFO, EXCEPTION, ioe);
				throw new SmartReportException("Exception while generating grouped reports");
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, EXCEPTION, e);
			throw new SmartReportException("Exception while generating grouped reports");
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (SQLException e) {
				LOGGER.log(Level.INFO, EXCEPTION, e);
			}
			try {
				// Only a connection opened here is closed; one passed in stays open for the caller
				// to close.
				if (ownReportCon != null) {
					ownReportCon.close();
					ownReportCon = null;
				}
			} catch (SQLException e) {
				LOGGER.log(Level.SEVERE, EXCEPTION, e);
			}
		}
	}

	private void renderGroupRows(List currRow, boolean needDetails, String userTimeZone, 
							boolean isUTCEnabled) throws WriteException, ParseException, 
							SmartReportException, SQLException {

		// Handles group changes first, so headers and summaries are written above this detail row.
		groupedValues = renderGroupSummaryRows(currRow, userTimeZone, isUTCEnabled);
		noOfRowsInSubgroup++;
		String type = null;
		String strVal = null;
		int currCol = 0;
		Map row = null;
		BigDecimal bDec = null;
		Label label = null;
		jxl.write.Number numVal = null;
		String colName = "";

		if (colCount - groupCount > 0) {
			for (int i = 0; i < colCount; i++) {
				row = (HashMap) columns.get(i);
				colName = (String) row.get(COL_TITLE);
				// Group columns are the first groupCount entries. Numeric ones used in formulas
				// add their raw value to row 0, which a level-0 formula reads.
				if ((i < groupCount) && (CommonUtil.isNumericColumns((String) row.get("type")))) {
					if (getcols.contains(CommonUtil.getCustomizedTitleName(colName.replace("_", ".")).toUpperCase())) {
						if (currRow.get(i) == null) {
							summValArray[0][i] = summValArray[0][i] + 0.0;
						} else {
							summValArray[0][i] = summValArray[0][i] + Double.parseDouble((String) currRow.get(i));
						}
					}
				}
				// Detail columns are written from column 0 leftward-packed, skipping group
				// columns.
				if (STR_FALSE.equalsIgnoreCase((String) row.get(GROUP))) {
					type = (String) row.get("type");
					strVal = (String) currRow.get(i);

					try {
						if (CommonUtil.isNumericColumns(type)) {
							if (strVal == null)
								strVal = "0.0";

							bDec = null;
							if ("C".equalsIgnoreCase(type)) {
								strVal = new DecimalFormat(
										configuredCurrencyFormat)
										.format(new BigDecimal(strVal)
												.setScale(currencyDecimal,
														RoundingMode.HALF_UP));
							} else if ("Q".equalsIgnoreCase(type)) {
								bDec = new BigDecimal(strVal).setScale(qtyDecimal,
														RoundingMode.HALF_UP);
							} else if ("N".equalsIgnoreCase(type)) {
								bDec = new BigDecimal(strVal).setScale(numericDecimal,
														RoundingMode.HALF_UP);
							} else {
								bDec = new BigDecimal(strVal).setScale(integerDecimal,
															RoundingMode.HALF_UP);
							}
							if (needDetails) {
								if ("C".equalsIgnoreCase(type)) {
									label = new Label(currCol, currentRow, strVal);
									sheet.addCell(label);
								} else {
									numVal = new jxl.write.Number(currCol, currentRow, 
															bDec.doubleValue());
									sheet.addCell(numVal);
								}
							}

							if ("TRUE".equalsIgnoreCase((String) row.get(COL_TOTAL))) {
									// Totals are summed from the formatted text with commas
									// removed, so a currency cell "1,234.50" adds 1234.5 to the
									// innermost accumulator.
									summValArray[groupCount][i] = summValArray[groupCount][i] + 
												Double.parseDouble(strVal.replace(",", ""));
							}
						} else if ("D".equalsIgnoreCase(type)) {
							if (strVal != null && strVal.trim().length() > 0) {
								SimpleDateFormat fromFormatter = 
										new SimpleDateFormat(STR_DATE);
								SimpleDateFormat toFormatter = 
										new SimpleDateFormat(dateFormat);
								Date dt = fromFormatter.parse(strVal);
								strVal = toFormatter.format(dt);
							} else strVal = " ";
							
							if (needDetails) {
								label = new Label(currCol, currentRow, strVal);
								sheet.addCell(label);
							}
						} else if ("M".equalsIgnoreCase(type)) {
							if (strVal != null && strVal.trim().length() > 0) {
								SimpleDateFormat fromFormatter = 
										new SimpleDateFormat(STR_DATE + STR_TIME);
								SimpleDateFormat toFormatter = 
										new SimpleDateFormat(dateFormat + STR_TIME);
								// if UTC is enabled and a user timezone is available then convert to user timezone
								if (isUTCEnabled && userTimeZone.trim().length() > 0) { 								        
								        strVal = CommonUtil.convertUTCtoUsrTimezone(strVal, userTimeZone);
								}
								Date dt = fromFormatter.parse(strVal);
								strVal = toFormatter.format(dt);
							} else strVal = "";
														
							if (needDetails) {
								label = new Label(currCol, currentRow, strVal);
								sheet.addCell(label);
							}
						} else {
							if (needDetails) {
								label = new Label(currCol, currentRow, strVal);
								sheet.addCell(label);
							}
						}
					} catch (Exception e) {
						LOGGER.log(Level.INFO, EXCEPTION, e);
						LOGGER.log(Level.INFO, " Exception while convertion :: type = " + 
										type + ", Data = " + strVal);
						if (needDetails) {
							label = new Label(currCol, currentRow, strVal);
							sheet.addCell(label);
						}
					}
					currCol++;
				}
			}
			// In summary-only mode nothing is written here, so the row does not advance.
			if (needDetails)
				currentRow++;
		}
	}

	private String[] renderGroupSummaryRows(List currRow, String userTimeZone, 
					boolean isUTCEnabled) throws WriteException, ParseException {

		Map row;
		Label label;
		String strVal = null;
		String type = null;
		String strStr = null;
		int currCol = 0;
		BigDecimal bDec = null;
		int i, j, x, y;
		String rowValue = "";
		String strStrBeforeFormatting = null;

		// First data row: writes the detail column titles in row 1 and one header line per group
		// level below them. With two groups the labels go to rows 2 and 3 and details start at row
		// 4.
		if (currentRow == 1) {
			for (i = 0; i < colCount; i++) {
				row = (HashMap) columns.get(i);
				strVal = (String) row.get(TITLE);
				type = (String) row.get("type");
				if (STR_FALSE.equalsIgnoreCase((String) row.get(GROUP))) {
					label = new Label(currCol, 1, strVal, getHeaderCellFormat());
					sheet.addCell(label);
					currCol++;
				} else {
					currentRow++;
					strStr = (String) currRow.get(i);
					strStrBeforeFormatting = (String) currRow.get(i);
					if (CommonUtil.isNumericColumns(type)) {
						if (strStr == null || strStr.trim().length() == 0) strStr = "0.0";

						bDec = null;
						if ("C".equalsIgnoreCase(type)) {
							// Group headers round HALF_EVEN, while detail and summary cells round
							// HALF_UP.
							strStr = new DecimalFormat(configuredCurrencyFormat)
									.format(new BigDecimal(strStr).setScale(currencyDecimal,
															RoundingMode.HALF_EVEN));
						} else if ("Q".equalsIgnoreCase(type)) {
							bDec = new BigDecimal(strStr).setScale(qtyDecimal,
													RoundingMode.HALF_EVEN);
						} else if ("N".equalsIgnoreCase(type)) {
							bDec = new BigDecimal(strStr).setScale(numericDecimal,
													RoundingMode.HALF_EVEN);
						} else {
							bDec = new BigDecimal(strStr).setScale(integerDecimal,
												RoundingMode.HALF_EVEN);
						}
						if (bDec != null) strStr = bDec.toString();
					} else if ("D".equalsIgnoreCase(type)) {
						if (strStr != null && strStr.trim().length() > 0) {
							SimpleDateFormat fromFormatter = 
									new SimpleDateFormat(STR_DATE);
							SimpleDateFormat toFormatter = 
									new SimpleDateFormat(dateFormat);
							Date dt = fromFormatter.parse(strStr);
							strStr = toFormatter.format(dt).toString();
						} else strStr = " ";
					} else if ("M".equalsIgnoreCase(type)) {
						if (strStr != null && strStr.trim().length() > 0) {
							SimpleDateFormat fromFormatter = 
									new SimpleDateFormat(STR_DATE + STR_TIME);
							SimpleDateFormat toFormatter = 
									new SimpleDateFormat(dateFormat + STR_TIME);
							// if UTC is enabled and a user timezone is available then convert to user timezone
							if (isUTCEnabled && userTimeZone.trim().length() > 0) { 								        
							        strStr = CommonUtil.convertUTCtoUsrTimezone(strStr, userTimeZone);
							}
							Date dt = fromFormatter.parse(strStr);
							strStr = toFormatter.format(dt).toString();
						} else strStr = "";
					}
					// empty group values are shown as a blank
					if(strStr == null || strStr.length() == 0){
						strStr = " ";
					}
					// The label shows the formatted value.
					summStrArray[i] = strStr;
					label = new Label(0, currentRow, "Group " + (i + 1) + " " + strVal + ": " + 
											summStrArray[i], getGrpHeaderCellFormat());
					sheet.addCell(label);
					if (colCount - groupCount > 0)
						sheet.mergeCells(0, currentRow, colCount - groupCount - 1, currentRow);
					
					// keep the raw value for comparing groups
					if (strStrBeforeFormatting != null && strStrBeforeFormatting.trim().length() > 0) summStrArray[i] = strStrBeforeFormatting;
				}
			}
			// All accumulators start at zero for the first row.
			for (i = 0; i <= groupCount; i++) {
				for (x = 0; x < colCount; x++) {
					summValArray[i][x] = 0.0;
					tempValArray[i][x] = 0.0;
				}
			}
			// When the formula column does not follow all its operands, every level's operand
			// values are seeded with this row's values.
			if (!columncondtion && columnposarray.length > 0) {
				for (i = 0; i < groupCount; i++) {
					for (j = 0; j < columnposarray.length - 1; j++) {
						rowValue = (String) currRow.get(columnposarray[j]);
						if (rowValue == null || rowValue.trim().length() == 0) rowValue = "0.0";
						
						tempValArray[i][columnposarray[j]] = Double.parseDouble(rowValue);
					}
				}
			}
			currentRow++;
		} else {
			// Checks levels from innermost to outermost with a case-insensitive match, and treats
			// empty values as a blank.
			for (i = groupCount - 1; i >= 0; i--) {
				strStr = (String) currRow.get(i);
				if (strStr == null || strStr.trim().length() == 0)
					strStr = " "; 
				if (!summStrArray[i].equalsIgnoreCase(strStr)) {
					if(!columncondtion && columnposarray.length > 0) {
					    for (j = 0; j < columnposarray.length - 1; j++) {
						    strStr = (String) currRow.get(columnposarray[j]);
						    if (strStr == null || strStr.trim().length() == 0)
						    	strStr = "0.0";
						    // With more than one level, an outermost change takes this row's
						    // operand values off level 1's stored values before the summaries are
						    // written.
						    if (groupCount > 1 && i == 0)
						    	tempValArray[i + 1][columnposarray[j]] =  
						    			tempValArray[i + 1][columnposarray[j]] - Double.parseDouble(strStr);
					    }
					}
					// Closes summaries from the innermost level out to level i; levels already
					// closed by an inner change are skipped because they carry the marker.
					for (j = i; j < groupCount; j++) 
						renderGroupSummary(j);
					if (!columncondtion && columnposarray.length > 0) {
					    for (j = 0; j < columnposarray.length - 1; j++) {
						    strStr = (String) currRow.get(columnposarray[j]);
						    if (strStr == null || strStr.trim().length() == 0)
						    	strStr = "0.0";
						    // After closing, the levels from i inward restart their operand values
						    // from this row.
						    for(y = i; y < groupCount; y++) 
						    	tempValArray[y][columnposarray[j]] =  Double.parseDouble(strStr);
					    }
					}
				} else if (!columncondtion && columnposarray.length > 0) {
					for (j = 0; j < columnposarray.length - 1; j++) {
						strStr = (String) currRow.get(columnposarray[j]);
						if (strStr == null || strStr.trim().length() == 0)
							strStr = "0.0";
						tempValArray[i][columnposarray[j]] =  tempValArray[i][columnposarray[j]] + 
															  Double.parseDouble(strStr);
					}
				}
			}
			// Printing changed groups.
			for (i = 0; i < groupCount; i++) {
				if ("@#$".equals(summStrArray[i].trim())) {
					strStr = (String) currRow.get(i);
					if (strStr == null || strStr.trim().length() == 0)
						strStr = " ";
					summStrArray[i] = strStr;
					renderGroupHeader(summStrArray[i], i, isUTCEnabled, userTimeZone);
					noOfRowsInSubgroup = 0;
				}
			}
		}
		// Returns summStrArray itself, not a copy.
		return summStrArray;
	}

	/**
	 * Formats the value by column type and writes a "Group n name: value" line spanning the detail
	 * columns. A blank numeric value (" ") cannot be parsed, so the catch writes the raw text
	 * instead.
	 */
	private void renderGroupHeader(String heading, int idx, boolean isUTCEnabled, 
							String userTimeZone) throws WriteException {
		Map row = (HashMap) columns.get(idx);
		String type = (String) row.get("type");
		String name = (String) row.get(TITLE);
		String strVal = heading;

		try {
			if (CommonUtil.isNumericColumns(type)) {
				if (strVal == null) strVal = "0.0";
				BigDecimal bDec = null;
				if ("C".equalsIgnoreCase(type)) {
					strVal = new DecimalFormat(configuredCurrencyFormat)
							.format(new BigDecimal(heading).setScale(currencyDecimal,
									RoundingMode.HALF_EVEN));
				} else if ("Q".equalsIgnoreCase(type)) {
					bDec = new BigDecimal(heading).setScale(qtyDecimal,
											RoundingMode.HALF_EVEN);
				} else if ("N".equalsIgnoreCase(type)) {
					bDec = new BigDecimal(heading).setScale(numericDecimal,
											RoundingMode.HALF_EVEN);
				} else {
					bDec = new BigDecimal(heading).setScale(integerDecimal,
										RoundingMode.HALF_EVEN);
				}
				Label label = null;
				if ("C".equalsIgnoreCase(type)) {
					label = new  Label(0, currentRow, "Group" + (idx + 1) + " " + name + ": " + 
																strVal, getGrpHeaderCellFormat());
					sheet.addCell(label);
				} else {
					label = new Label(0, currentRow, "Group" + (idx + 1) + " " + name + ": " + 
													bDec.toString(), getGrpHeaderCellFormat());
					sheet.addCell(label);
				}
			} else if ("D".equalsIgnoreCase(type)) {
				if (strVal != null && strVal.trim().length() > 0) {				    
					SimpleDateFormat fromFormatter = new SimpleDateFormat(STR_DATE);
					// To display in customized date format by default it displays in yyyy-mm-dd.
					SimpleDateFormat toFormatter = new SimpleDateFormat(dateFormat);
					Date dt = fromFormatter.parse(strVal);
					strVal = toFormatter.format(dt).toString();
				} else strVal = " ";
				Label label = new Label(0, currentRow, "Group " + (idx + 1) + " " + name + 
										": " + strVal, getGrpHeaderCellFormat());
				sheet.addCell(label);
			} else if ("M".equalsIgnoreCase(type)) {
				if (strVal != null && strVal.trim().length() > 0) {				    
					SimpleDateFormat fromFormatter = new SimpleDateFormat(STR_DATE+STR_TIME);
					// To display in customized date format by default it displays in yyyy-mm-dd.
					SimpleDateFormat toFormatter = new SimpleDateFormat(dateFormat + STR_TIME);
					// if UTC is enabled and a user timezone is available then convert to user timezone
					if (isUTCEnabled && userTimeZone.trim().length() > 0) { 								        
					    // For date-time groups, the raw value is moved to the user's zone before
					    // it is reformatted.
					    heading = CommonUtil.convertUTCtoUsrTimezone(heading, userTimeZone);
					}
					Date dt = fromFormatter.parse(heading);
					strVal = toFormatter.format(dt).toString();
				} else strVal = "";
				Label label = new Label(0, currentRow, "Group " + (idx + 1) + " " + name + 
										": " + strVal, getGrpHeaderCellFormat());
				sheet.addCell(label);
			} else {
				Label label = new Label(0, currentRow, "Group" + (idx + 1) + " " + name + ": " 
											+ heading, getGrpHeaderCellFormat());
				sheet.addCell(label);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, " Exception while convertion :: type = " + type 
										+ ", Data = " + heading);
			LOGGER.log(Level.INFO, EXCEPTION, e);
			Label label = new Label(0, currentRow, "Group " + (idx + 1) + " " + 
										name + ": " + heading, getGrpHeaderCellFormat());
			sheet.addCell(label);
		}

		if (colCount - groupCount > 0)
			sheet.mergeCells(0, currentRow, colCount - groupCount - 1, currentRow);
		currentRow++;
	}

	/**
	 * Writes one summary row for level x, coloured by level. Each total column shows the level's
	 * accumulator, or its formula result when one exists, and every column is then rolled into
	 * level x and cleared.
	 */
	private void writeGroupSummary(int x) throws WriteException {
		Map row;
		Label label;
		String total = null;
		String strVal = null;
		String type = null;
		int countOfColumns = 0;
		int count = 0;
		int currCol = 0;
		int pos = 0;
		BigDecimal bDec = null;
		Double tempValue = 0.0;
		String title;
		String formula = null;
		String columnName = "";

		for (int i = 0; i < colCount; i++) {
			row = (HashMap) columns.get(i);
			if (STR_FALSE.equalsIgnoreCase((String) row.get(GROUP))) {
				total = (String) row.get(COL_TOTAL);
				if ("TRUE".equalsIgnoreCase(total)) {
					type = (String) row.get("type");
					title = (String) row.get(COL_TITLE);
					strVal = null;
					strVal = summValArray[x + 1][i].toString();
					try {
						// Substitutes each operand name with a number. A detail column (pos >=
						// groupCount) uses the level's stored value. A group column uses the row-0
						// sum at level 0, otherwise its value times the rows in the subgroup. For
						// example, "<<A>>/<<B>>" becomes "A/B", then "120.0/4.0", which evaluates
						// to 30.
						if (updatedFormulaValues != null && updatedFormulaValues.containsKey(title)) {
							formula = updatedFormulaValues.get(title).toString();
							formula = formula.replace("<<", "");
							formula = formula.replace(">>", "");
							countOfColumns = (ColumnsUsedInFormula.get(title).size());
							for (count = 0; count < countOfColumns; count++) {
								columnName = ColumnsUsedInFormula.get(title).get(count);
								columnName = CommonUtil.getCustomizedTitleName(columnName).toUpperCase();
								pos = orderOfColumns.indexOf(columnName);
								if (pos >= groupCount) {
									tempValue = tempValArray[x][pos];
								} else if (x == 0) {
									tempValue = summValArray[0][pos];
									summValArray[0][pos] = 0.0;
								} else {
									tempValue = Double.parseDouble(groupedValues[pos])
										* noOfRowsInSubgroup;
								}
								formula = formula.replace(
										ColumnsUsedInFormula.get(title).get(count),
										tempValue + "");
							}
							LOGGER.log(Level.INFO, "Formula for x  " + x + " --- " + formula);
							strVal = engine.eval(formula).toString();
						}
					} catch (Exception e) {
						LOGGER.log(Level.INFO,
								"Exception encountered while substituing the values in formula:-  "
										+ e);
					}

					if ("C".equalsIgnoreCase(type)) {
						strVal = new DecimalFormat(
								configuredCurrencyFormat)
								.format(new BigDecimal(strVal).setScale(
										currencyDecimal, RoundingMode.HALF_UP));
					} else if ("Q".equalsIgnoreCase(type)) {
						bDec = new BigDecimal(strVal).setScale(qtyDecimal,
								RoundingMode.HALF_UP);
					} else if ("N".equalsIgnoreCase(type)) {
						bDec = new BigDecimal(strVal).setScale(numericDecimal,
								RoundingMode.HALF_UP);
					} else {
						bDec = new BigDecimal(strVal).setScale(integerDecimal,
								RoundingMode.HALF_UP);
					}
					if ("C".equalsIgnoreCase(type)) {
						label = new Label(currCol, currentRow, strVal,
								getGrpSummaryCellFormat(x));
						sheet.addCell(label);
					} else {
						jxl.write.Number numVal = new jxl.write.Number(currCol,
								currentRow, bDec.doubleValue(),
								getGrpSummaryCellFormat(x));
						sheet.addCell(numVal);
					}
				} else {
					label = new Label(currCol, currentRow, " ",
							getGrpSummaryCellFormat(x));
					sheet.addCell(label);
				}
				currCol++;
			}
			if (x >= 0) {
				// Adds the level's totals into the next outer level, saves them as operand values
				// for that level, and zeroes the closed level.
				summValArray[x][i] = summValArray[x][i] + summValArray[x + 1][i];
				tempValArray[x][i] = summValArray[x + 1][i];
				summValArray[x + 1][i] = 0.0;
			}
		}
		// Marks the level as closed, so the next row prints its header again and later summary
		// calls skip it.
		summStrArray[x] = "@#$";
		currentRow++;
	}

	private void renderGroupSummary(int j) throws WriteException {
		// Writes summaries from the innermost level out to level j, skipping levels that are unset
		// or already closed.
		for (int x = groupCount - 1; x >= j; x--) {
			if ((summStrArray[x] != null) && (!"@#$".equals(summStrArray[x].trim()))) 
				writeGroupSummary(x);
		}
	}

}
