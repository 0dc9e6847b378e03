package com.rennero.common.rfw.version2.util;

import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.common.rfw.version2.helper.SmartReportApiHelper;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class CommonUtil {

	private static final Logger LOGGER = Logger.getLogger("RFWCommonUtil.class");

	private static String passingArgumentsToProcedure(HttpServletRequest request, Connection con, String procedure,
			int qid, int productId, String retailFilter) throws SmartReportException {
		ResultSet rs = null;
		ResultSet reportFieldColumnRs = null;

		StringBuilder query1 = new StringBuilder(512);

		String repProcedure = procedure;

		String columnName = "";

		String procedureParams = repProcedure.substring(repProcedure.indexOf('\''));
		LOGGER.log(Level.INFO," check 1 ::" + procedureParams);
		String[] paramsArray = procedureParams.split(",");
		int numberOfParams = paramsArray.length;
		LOGGER.log(Level.INFO," check 2 ::" + numberOfParams);

		String[] paramNumbersArray = new String[numberOfParams];

		for (int i = 0; i < numberOfParams; i++) {
			String paramstring = paramsArray[i].trim();

			if (paramstring.contains("PARA")) {
				if (paramstring.indexOf('\'') > -1) {
					paramstring = paramstring.replaceAll("'", "");
				}
				LOGGER.log(Level.INFO," Procedure Substring :::: " + paramstring + "    " + paramstring.substring(4, 5));
				paramNumbersArray[i] = paramstring.substring(4, 5);
			}
		}

		for (int i = 0; i < paramNumbersArray.length; i++) {
			String paramNumber = paramNumbersArray[i];
			LOGGER.log(Level.INFO," Procedure Parameter :::: " + paramNumber);

			if (paramNumber == null || "".equals(paramNumber.trim())) {
				continue;
			}

			try {
				query1.setLength(0);
				query1.append(
						"Select ifnull(FILTER_CONDITION,SQL_COLUMN) SQL_COLUMN,COL_TITLE,COL_DEFAULT_TITLE,COL_TYPE,IS_FILTER,PROCEDURE_ARG ");
				query1.append("From SR_REPORT_FIELD Where 1=1 and REPORT_ID = ").append(qid).append(" ");
				query1.append(" and retail_outlet_id = ").append(productId).append(" ");
				query1.append(" and is_col_need = 1 and PROCEDURE_ARG = ").append(paramNumber).append(" ");

				reportFieldColumnRs = DatabaseUtil.getResultSet(con, query1.toString());

				String dataType = null;

				if (reportFieldColumnRs.next()) {
					dataType = reportFieldColumnRs.getString("COL_TYPE");
					columnName = reportFieldColumnRs.getString("COL_DEFAULT_TITLE");
				}

				reportFieldColumnRs.close();
				reportFieldColumnRs = null;

				LOGGER.log(Level.INFO," check 3 ::" + dataType + "  " + i);

				if ("D".equalsIgnoreCase(dataType) || "M".equalsIgnoreCase(dataType)) {
					boolean isUTCEnabled = false;

					String userTimeZone = null;
					String fromdate = "";
					String todate = "";

					if (request != null) {
						fromdate = request.getParameter("fromdate");
						todate = request.getParameter("todate");

						if (!checkWebReporter()) {
							todate = incrementOneDay(todate);
						}

						// UTC setup
						isUTCEnabled = SetupConfig.isUTCEnabled;
						userTimeZone = (String) request.getSession().getAttribute("TIME_ZONE");
						if (userTimeZone == null) {
							isUTCEnabled = false;
						}

						if (isUTCEnabled) {
							if (checkWebReporter()) {
								todate = parseToUTC(convertTODate(todate.trim()), userTimeZone);
							} else {
								todate = parseToUTC(convertFROMDate(todate.trim()), userTimeZone);
							}

							fromdate = parseToUTC(convertFROMDate(fromdate.trim()), userTimeZone);
						}

					} else if (retailFilter != null) {
						String[] dateCond = retailFilter.split("#");

						fromdate = dateCond[0].trim().replace("'", "");
						todate = dateCond[1].trim().replace("'", "");

						if (!checkWebReporter()) {
							todate = incrementOneDay(todate);
						}
					}

					LOGGER.log(Level.INFO," Procedure before replace :: " + repProcedure + "   " + paramNumber);
					LOGGER.log(Level.INFO,"FromDate :: " + fromdate + " , ToDate  " + todate);

					repProcedure = repProcedure.replace("PARA" + paramNumber + "A", escapeProcedureLiteral(todate));
					repProcedure = repProcedure.replace("PARA" + paramNumber, escapeProcedureLiteral(fromdate));

					LOGGER.log(Level.INFO," Procedure after replace :: " + repProcedure);

				} else if(isNumericColumns(dataType) || "T".equalsIgnoreCase(dataType)) {
					String parameter = "";
					if (request != null) {
						parameter = request.getParameter(columnName);
					} else {
						parameter = getProcedureDefaultValue(con, qid, productId, columnName);
					}

					if (parameter == null || parameter.trim().length() < 1) {
						parameter = ("T".equalsIgnoreCase(dataType) ? "" : "0");
					}

					if ("T".equalsIgnoreCase(dataType)) {
						parameter = escapeProcedureLiteral(parameter);
					} else {
						try {
							new BigDecimal(parameter.trim());
						} catch (NumberFormatException nfe) {
							throw new SmartReportException("Error in passing arguments : Invalid numeric value for " + columnName);
						}
					}

					LOGGER.log(Level.INFO,"MyProcedureCall  PARA" + paramNumber + " columnName ::::" + columnName
							+ "       value is :::: " + parameter);
					LOGGER.log(Level.INFO," Procedure before replace :: " + repProcedure);

					repProcedure = repProcedure.replace("PARA" + paramNumber, parameter);

					LOGGER.log(Level.INFO," Procedure after replace :: " + repProcedure);
				} else {
					throw new SmartReportException("Error in passing arguments : Invalid dataType found!!! "+dataType);
				}
			} catch (Exception e1) {
				LOGGER.log(Level.INFO,"Exception RFWCommonUtil ::", e1);
				throw new SmartReportException(e1.getMessage());
			} finally {
				if (rs != null) {
					try {
						DatabaseUtil.closeStatement(rs);
						rs = null;
					} catch (Exception e3) {
						LOGGER.log(Level.INFO,"Exception RFWCommonUtil ::", e3);
					}
				}
				if (reportFieldColumnRs != null) {
					try {
						reportFieldColumnRs.close();
						rs = null;
					} catch (Exception e3) {
						LOGGER.log(Level.INFO,"Exception RFWCommonUtil ::", e3);
					}
				}

			}
		}
		
		LOGGER.log(Level.INFO,"Procedure with parameter : " + repProcedure);
	
		return repProcedure;
	}

	private static String escapeProcedureLiteral(String value) {
		if (value == null) {
			return null;
		}
		String escaped = value;
		if (ConnectionUtil.databaseType != 1) {
			escaped = escaped.replace("\\", "\\\\");
		}
		return escaped.replace("'", "''");
	}

	private static String incrementOneDay(String dateStr) {
		String retDateStr = dateStr;
		DateTimeFormatter tempSqlFmt = null;

		if (dateStr != null && dateStr.length() > 0) {
			if (dateStr.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
				tempSqlFmt = DateTimeFormat.forPattern("yyyy-MM-dd");
			} else if (dateStr.matches("\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{2}:\\d{2}")) {
				tempSqlFmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
			} else if (dateStr.matches("\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{2}:\\d{2}:\\d{2}")) {
				tempSqlFmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
			}

			// Parse to DateTime object
			DateTime tempDate = DateTime.parse(dateStr, tempSqlFmt);

			// Add one day
			DateTime tempDate1 = tempDate.plusDays(1);

			// Convert plusDate object back into string
			retDateStr = tempDate1.toString(tempSqlFmt);
		}

		return retDateStr;
	}

	public static String getProcedureDefaultValue(Connection con, int qid, int productId, String columnName)
			throws SQLException {
		String val = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("select PROP_VALUE from sr_schedule_properties where report_Id = " + qid
					+ " and retail_outlet_id = " + productId + " and prop_name = ?");
			ps.setString(1, columnName);
			rs = ps.executeQuery();
			if (rs.next()) {
				val = rs.getString(1);
			}
			rs.close();
			rs = null;
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception RFWCommonUtil ::", e);
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (ps != null) {
				ps.close();
			}
		}
		return val;
	}

	public static String getTenantInfo(HttpServletRequest request) {
		String tenant = "";

		if (SetupConfig.IS_MULTI_TENANT_ENABLED) {
			HttpServletRequest hreq = request;
			tenant = hreq.getHeader("host");
			tenant = tenant.replaceAll(":8080", "");
			tenant = tenant.replaceAll(":7171", "");
		} else if (checkWebReporter()) {
			tenant = (String) request.getSession().getAttribute("dsname");
		}

		return tenant;
	}



	public static int getInteger(String value) {
		int intVal = -1;
		try {
			if (value != null && value.trim().length() > 0) {
				intVal = Integer.parseInt(value);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception RFWCommonUtil ::", value);
			LOGGER.log(Level.SEVERE,"Exception RFWCommonUtil ::", e);
		}
		return intVal;
	}


	public static boolean validateUserPermission(Connection con, String userId, String column) throws SQLException {
		boolean havePermission = false;
		int permission = 0;
		ResultSet rs = null;
		PreparedStatement ps = null;
		new SmartReportApiHelper();
		try {
			ps = con.prepareStatement("SELECT " + column + " FROM VIEW_SR_USERS WHERE NAME = ?");
			ps.setString(1, userId);
			rs = ps.executeQuery();
			if (rs.next()) {
				permission = rs.getInt(1);
			}
			rs.close();
			rs = null;

			if (permission > 0)
				havePermission = true;
			if (SmartReportApiHelper.isServiceUserLogin)
				havePermission = true;
		} catch (Exception e) {
			havePermission = false;

			LOGGER.log(Level.INFO,"Exception RFWCommonUtil ::", e);
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (ps != null) {
				ps.close();
			}
		}
		return havePermission;
	}

	public static String getUserDefaultTimeZone(Connection con) throws SmartReportException, SQLException {
		ResultSet rs = null;
		String timeZone = null;
		try {
			if (SetupConfig.isUTCEnabled) {
				rs = DatabaseUtil.getResultSet(con,
						"SELECT PROP_VALUE FROM PROJECT_PROPERTIES WHERE PROP_NAME = 'DEFAULT_TIMEZONE' ");
				if (rs.next()) {
					timeZone = rs.getString(1);
				}
				rs.close();
				rs = null;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception RFWCommonUtil ::", e);
			throw new SmartReportException(e.getMessage());
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
		return timeZone;
	}



	public static boolean checkIsGroupedReport(Connection con, String userId2, int reportId, int productId)
			throws SQLException, SmartReportException {
		ResultSet rs = null;
		PreparedStatement ps = null;
		boolean flg = false;

    String qry = "SELECT count(*) FROM SR_REPORT_FIELD RF " +
			"  LEFT JOIN  APPL_RESOURCE_MASTER ON COL_TITLE = ifnull(ARM_LABEL_KEY,COL_TITLE)" +
			"  LEFT JOIN SR_REPORT_DISP_CONFIG DC " +
			" ON RF.REPORT_ID = DC.REPORT_ID  AND  RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID" +
			" AND  RF.COL_DEFAULT_TITLE = DC.COL_NAME AND  LOGIN_ID=? " +
			" WHERE RF.REPORT_ID= " + reportId + " AND COL_SELECTED = 1  AND RF.IS_COL_NEED = 1 " +
			" AND RF.RETAIL_OUTLET_ID = " + productId + "  AND ifnull(COL_ADD,CASE WHEN ifnull(IS_REMOVED,0)=0 THEN 1 ELSE 0 END)  <> 0 AND " +
			" SQL_COLUMN NOT LIKE '#VARIANT_DYNAMIC_COLUMN%' and IS_HIDE = 0 and ifnull(COL_GROUPBY_ENABLED,ifnull(IS_GROUPED,0))  <> 0";

		try {
			ps = con.prepareStatement(qry);
			ps.setString(1, userId2);
			rs = ps.executeQuery();

			if (rs.next()) {
				int temp = rs.getInt(1);
				if (temp > 0) {
					flg = true;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception RFWCommonUtil ::", e);
			throw new SmartReportException("Internal server exception");
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (ps != null) {
				ps.close();
			}
		}
		return flg;
	}

	public static Map getReportFormats(Connection con) throws SQLException {
		Map formats = null;
		ResultSet rs = null;

		try {
			rs = DatabaseUtil.getResultSet(con,
					"SELECT DATE_FORMAT,IFNULL(NUMERIC_PLACE,0),IFNULL(QUANTITY_PLACE,0),IFNULL(CURRENCY_PLACE,0),CURRENCY_FORMAT FROM VIEW_REPORT_FORMAT");
			if (rs.next()) {
				formats = new HashMap();

				formats.put("DATE_FORMAT", rs.getString(1));
				formats.put("NUMERIC_PLACE", rs.getString(2));
				formats.put("QUANTITY_PLACE", rs.getString(3));
				formats.put("CURRENCY_PLACE", rs.getString(4));
				formats.put("CURRENCY_FORMAT", rs.getString(5));

			} // end of if()
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception RFWCommonUtil ::", e);
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		} // end of finally
		return formats;
	}

	public static String getGroupOrder(Connection con, int reportId, int productId, String userId, String grpCol)
			throws SQLException {
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuilder orderStr = new StringBuilder();

		try {
			String qry = "SELECT COL_TITLE,ifnull(COL_ORDERBY_ENABLED,RF.COL_ORDERBY),ifnull(RD.COL_ORDERBY_TYPE,ORDERBY_TYPE)  "
					+ " FROM SR_REPORT_FIELD RF LEFT JOIN SR_REPORT_DISP_CONFIG RD ON "
					+ "RF.REPORT_ID = RD.REPORT_ID AND RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID  AND RF.COL_DEFAULT_TITLE = RD.COL_NAME AND LOGIN_ID=?"
					+ " WHERE 1=1 AND RF.IS_COL_NEED = 1 AND RF.RETAIL_OUTLET_ID = '" + productId
					+ "' AND RF.REPORT_ID = " + reportId + " and CASE WHEN IS_HIDE = 1 THEN 0 ELSE IFNULL(COL_GROUPBY_ENABLED,IS_GROUPED) END > 0 ";

			if (grpCol != null && grpCol.trim().length() > 0) {
				qry = qry + " AND COL_DEFAULT_TITLE = ?  ";
			}

			qry += " order by IFNULL(RD.COL_GROUPBY_ENABLED,IFNULL(IS_GROUPED,0)) DESC,case when COL_TYPE = 'T' then 0 when col_Type='D' then 0  when col_Type='M' then 0 when col_Type='I' then 0 else IS_TOTAL end desc, IFNULL(RD.COL_POSITION,IFNULL(RF.COL_POSITION,0)),COL_TITLE ";
			ps = con.prepareStatement(qry);
			ps.setString(1, userId);
			if (grpCol != null && grpCol.trim().length() > 0) {
				ps.setString(2, grpCol);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				if (orderStr.length() > 0) {
					orderStr.append(',');
				}
				String title = rs.getString(1);
				int orderBy = rs.getInt(2);
				String orderType = rs.getString(3);

				if (orderType != null) {
					if (orderBy > 0 && orderType.trim().length() > 0) {
						orderStr.append(getCustomizedTitleName(title) + " " + orderType);
					} else
						orderStr.append(getCustomizedTitleName(title) + " ASC");
				} else
					orderStr.append(getCustomizedTitleName(title) + " ASC");
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception RFWCommonUtil ::", e);
			orderStr = null;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (ps != null) {
				ps.close();
			}
		}

		return orderStr.toString();
	}

	/*
	 * This method is help to get default title from report config table
	 */
	public static String getDefaultTitle(Connection con, int reportId, int productId, String sqlCol) throws SQLException {
		ResultSet rs = null;
		String temp = null;
		try {
			String qry = "";
			if (ConnectionUtil.databaseType == 1) {
				qry = "SELECT COL_DEFAULT_TITLE FROM SR_REPORT_FIELD WHERE REPORT_ID = " + reportId
						+ " AND " + "RETAIL_OUTLET_ID = " + productId + " AND NVL(LOV_TABNAME, ' ') <> ' ' "
						+ "AND upper(to_char(SQL_COLUMN)) =  '" + sqlCol.replaceAll("'", "''") + "'";
			} else {

				qry = "SELECT COL_DEFAULT_TITLE FROM SR_REPORT_FIELD WHERE REPORT_ID = " + reportId +
						" AND RETAIL_OUTLET_ID = "+productId+" AND IFNULL(LOV_TABNAME, ' ') <> ' ' AND SQL_COLUMN = '" + sqlCol.replaceAll("'", "''") + "'";
			}
			rs = DatabaseUtil.getResultSet(con, qry);

			if (rs.next()) {
				temp = rs.getString(1);
			}

			rs.close();
			rs = null;

		} catch (Exception e) {

		} finally {

			if (rs != null) {
				rs.close();
				rs = null;
			}

		}
		return temp;
	}


	public static String getDefaultTaxType() throws Exception {
		String taxType = DatabaseUtil.getProjectProperty("DEFAULT_TAX_TYPE");

		if ("both".equalsIgnoreCase(taxType)) {
			return "'VAT','GST'";
		} else if (taxType == null || taxType.trim().length() == 0) {
			return "VAT";
		}
		return taxType;
	}
	
	public static Date getGstEnabledDate() throws Exception{
		SimpleDateFormat simpleDateFormat= new SimpleDateFormat("yyyy-MM-dd");
		String gstEnabledDate = DatabaseUtil.getProjectProperty("GST_ENABLED_DATE");
		if(gstEnabledDate!=null && gstEnabledDate.trim().length()>0){
			return simpleDateFormat.parse(gstEnabledDate);
		}
		return null;
	}
	
	public static boolean isGSTEnabled() throws Exception{
		String gstEnabledDate = DatabaseUtil.getProjectProperty("GST_ENABLED_DATE");
		if(gstEnabledDate!=null && gstEnabledDate.trim().length()>0){
			return true;
		}
		return false;
	}
	
	
	public static String getTaxQuery(String taxType) {
		String taxQuery = "";

		if (taxType != null) {
			if (taxType.equalsIgnoreCase("VAT") || taxType.equalsIgnoreCase("GST")){
				taxQuery = " (RF.TAX_TYPE IS NULL  OR RF.TAX_TYPE IN ('" + taxType + "')) AND ";
			}
			else{
				taxQuery = " (RF.TAX_TYPE IS NULL  OR RF.TAX_TYPE IN (" + taxType + ")) AND ";
			}
		}

		return taxQuery;
	}

	/**
	 * Return tax type based on fromDate and toDate filter
	 * 
	 * This method returns:
	 * 	'GST' -> If filter date >= GST_ENABLED_DATE
	 * 	'VAT' -> If filter to date before GST_ENABLED_DATE
	 *  there is no control on invalid date ranges
	 */
	public static String getTaxTypeBasedOnFilterRange(HttpServletRequest request) throws Exception{
		String fromDateStr = null;
		String toDateStr = null;
		if(request != null){
			fromDateStr = request.getParameter("fromdate");
			toDateStr = request.getParameter("todate");
		}
		return getTaxTypeBasedOnFilterRange(fromDateStr,toDateStr);
	}
	
	/**
	 * Return tax type based on fromDate and toDate filter
	 * 
	 * This method returns:
	 * 	'GST' -> If filter date >= GST_ENABLED_DATE
	 * 	'VAT' -> If filter to date before GST_ENABLED_DATE
	 *  there is no control on invalid date ranges
	 */
	public static String getTaxTypeBasedOnFilterRange(String fromDateStr, String toDateStr) throws Exception{
		SimpleDateFormat dateFormatter= new SimpleDateFormat("yyyy-MM-dd");
		
		Date fromDate;
		Date toDate;
		Date gstEnableDate = null;
		
		if(isGSTEnabled()){
			LOGGER.log(Level.INFO," fromdate " + fromDateStr);
			LOGGER.log(Level.INFO," todate " + toDateStr);
			String defaultTaxType = getDefaultTaxType();
			
			if(defaultTaxType.equalsIgnoreCase("'VAT','GST'")){
				return defaultTaxType;
			}
			
			if(fromDateStr == null && toDateStr == null){
				return defaultTaxType;
			}
			
			gstEnableDate = getGstEnabledDate();
			if(gstEnableDate == null){
				return "VAT";
			}
			
			fromDate = dateFormatter.parse(fromDateStr);
			toDate = dateFormatter.parse(toDateStr);
			
			if(fromDate.after(gstEnableDate) || fromDate.equals(gstEnableDate)){
				//Cases: 
				//	1) -------------GD<FD<=TD------------
				//	2) -------------GD-FD<=TD------------
				return "GST";
			}
			
			if(fromDate.before(gstEnableDate) && toDate.before(gstEnableDate)){
				//Cases: 
				//	1) ---FD--TD---GD--------------
				//	2) ---FD--TD-GD--------------
				//	3) --FD---TD---GD--------------
				//	4) --FD--TD-GD--------------
				return "VAT";
			}
			
			if(fromDate.before(gstEnableDate) && (toDate.after(gstEnableDate) || toDate.equals(gstEnableDate))){
				//Cases:
				//	1) ---FD--GD<TD-------------
				//	2) ---FD--GD-TD-------------
				//	3) --FD---GD<TD-------------
				//	4) --FD---GD-TD-------------
				return "'VAT','GST'";
			}
			
			throw new SmartReportException(" todate range is chosen wrongly , Kindly choose the date before gst enabled date - "+dateFormatter.format(gstEnableDate));
			
		} else{
			return "VAT";
		}
	}

}
