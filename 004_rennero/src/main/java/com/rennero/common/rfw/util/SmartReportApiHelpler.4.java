package com.rennero.common.rfw.util;

import com.rennero.common.rfw.versionhelper.ApiHelperInterface;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.Lang;
import com.rennero.raymedi.common.util.SetupConfig;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.codehaus.jackson.JsonGenerator;

public class SmartReportApiHelpler implements ApiHelperInterface {

	private final static Logger LOGGER = Logger.getLogger("SmartReportsApiHelpler.class");

	String userId = null;// User id

	String baseProduct = "";
	String dateColumnFilter = null;
	String columnDateFilterName = null;
	String baseDateFilterName = "Date";
	String dateFilter = null;

	boolean isAdmin = false;

	boolean isScreen = true;

	private void getMetaData(int reportId, HttpServletRequest request, java.sql.Connection con,
			JsonGenerator jGenerator, int productId, boolean includeAllGroupedColumns) throws SmartReportException {
		ResultSet rs = null;
		PreparedStatement ps = null;
		String filters = null;
		String paramCheckList = null;
		String parameterList = null;
		String isProcedureReport = "FALSE";
		int isCategoryReport = 0;
		int isBaseReport = 0;
		Map<String, String> parmFil = new HashMap<String, String>();
		boolean hasFilter = false;
		boolean hasParamCheckListOrParamList = false;
		boolean isUTCEnabled = SetupConfig.isUTCEnabled;
		String tbDbPrefix = RFWCommonUtil.getDBPrefix();
		dateColumnFilter = "";
		columnDateFilterName = "";
		String sqlUserId = String.valueOf(userId);
		try {
			ps = con.prepareStatement(
					"select REPORT_NAME,ifnull(JAVASCRIPT_CODE,' '),ifnull(COL_FREEZE,0), SRB.RETAIL_OUTLET_ID "
							+ ",FILTER_LIST,DATE_FILTER,ifnull(IS_CATEGORY,0),ifnull(PARAM_CHECK_LIST,' '), "
							+ "ifnull(IS_BASE,0),ifnull(PARAM_LIST,' '),ifnull(PROCEDURE_REPORT,''),ifnull(REPORT_DESC,' '), "
							+ "ifnull(IS_IMAGE_REPORT,0) isImageReport,ifnull(IMAGE_URL,'') imageUrl,ifnull(IMAGE_HEADER,'') imgHeader,ifnull(IMAGE_SUB_HEADER,'') imgSubHeader,"
							+ "ifnull(SHOW_FILTER,0) showFilter,DATE_FILTER_NAME from SR_REPORT_BASE SRB LEFT JOIN SR_REPORT_SETTINGS SRS ON "
							+ "( SRB.REPORT_ID = SRS.REPORT_ID AND SRB.RETAIL_OUTLET_ID = "
							+ "SRS.RETAIL_OUTLET_ID AND SRS.LOGIN_ID = ?) "
							+ " where SRB.REPORT_ID=" + reportId + " and SRB.RETAIL_OUTLET_ID =" + productId);
			ps.setString(1, sqlUserId);
			rs = ps.executeQuery();
			jGenerator.writeStartObject();

			if (!rs.next()) {
				jGenerator.writeStringField("status", "error");
				jGenerator.writeStringField("message", "Report not available");
				jGenerator.writeEndObject();
				return;
			}
			jGenerator.writeFieldName("reportId");
			jGenerator.writeNumber(reportId);
			jGenerator.writeFieldName("reportName");
			jGenerator.writeString(Lang.get(rs.getString(1)));
			jGenerator.writeFieldName("javaScriptCode");
			jGenerator.writeString(rs.getString(2));
			jGenerator.writeFieldName("columnFreeze");
			jGenerator.writeNumber(rs.getInt(3));
			jGenerator.writeFieldName("outletId");
			jGenerator.writeNumber(productId);
			jGenerator.writeBooleanField("isWebreporter", RFWCommonUtil.checkWebReporter());
			LOGGER.log(Level.INFO, "RFWCommonUtil.isTrueBooks()::::::::" + RFWCommonUtil.isTrueBooks());
			if (RFWCommonUtil.isTrueBooks()) {
				LOGGER.log(Level.INFO,
						"RFWCommonUtil.getCurrentTranYear()()::::::::" + RFWCommonUtil.getCurrentTranYear());
				jGenerator.writeFieldName("dataContext");
				jGenerator.writeString(RFWCommonUtil.getCurrentTranYear());
			}
			filters = rs.getString(5);

			dateFilter = rs.getString(6);

			isCategoryReport = rs.getInt(7);
			paramCheckList = rs.getString(8);
			isBaseReport = rs.getInt(9);
			parameterList = rs.getString(10);
			if (paramCheckList.trim().length() > 0 || parameterList.trim().length() > 0)
				hasParamCheckListOrParamList = true;
			if (rs.getString(11) != null && rs.getString(11).trim().length() > 0)
				isProcedureReport = "TRUE";
			LOGGER.log(Level.SEVERE, " is procedure report :::: " + isProcedureReport);
			LOGGER.log(Level.INFO, " Has Parameter Check List Or Parameter LIst :::  " + hasParamCheckListOrParamList);
			jGenerator.writeFieldName("hasParamCheckListOrParamList");
			jGenerator.writeBoolean(hasParamCheckListOrParamList);
			jGenerator.writeFieldName("isProcedureReport");
			jGenerator.writeString(isProcedureReport);
			jGenerator.writeStringField("baseProduct", baseProduct);

			jGenerator.writeFieldName("description");
			jGenerator.writeString(rs.getString(12).replace("\"", "'"));

			jGenerator.writeFieldName("isImageReport");
			jGenerator.writeBoolean(rs.getBoolean("isImageReport"));
			jGenerator.writeFieldName("imgUrl");
			jGenerator.writeString(rs.getString("imageUrl"));
			jGenerator.writeFieldName("imgHeader");
			jGenerator.writeString(rs.getString("imgHeader"));
			jGenerator.writeFieldName("imgSubHeader");
			jGenerator.writeString(rs.getString("imgSubHeader"));
			jGenerator.writeFieldName("showFilter");
			jGenerator.writeBoolean(rs.getBoolean("showFilter"));
			jGenerator.writeFieldName("isAdmin");
			jGenerator.writeBoolean(isAdmin);

			baseDateFilterName = rs.getString("DATE_FILTER_NAME");
			rs.close();
			rs = null;
			ps.close();
			ps = null;

			if (!isScreen) {
				String inv = RFWCommonUtil.getInventoryType(con, userId);
				if ("0".equalsIgnoreCase(inv)) {
					jGenerator.writeBooleanField("isBothBooksEnabled", true);
				} else {
					jGenerator.writeBooleanField("isBothBooksEnabled", false);
				}
			} else {
				jGenerator.writeBooleanField("isBothBooksEnabled", false);
			}

			jGenerator.writeFieldName("user");
			jGenerator.writeString(userId);
			jGenerator.writeStringField("sessionId", request.getSession(false).getId());

			jGenerator.writeBooleanField("isUTCEnabled", isUTCEnabled);
			jGenerator.writeFieldName("isScreen");
			jGenerator.writeBoolean(isScreen);

			jGenerator.writeFieldName("serverParam");
			jGenerator.writeStartObject();			
				rs = DatabaseUtil.getResultSet(con,
						" select PROP_VALUE from SR_REPORT_PROPS where REPORT_ID=" + reportId
								+ " and RETAIL_OUTLET_ID =" + productId);
				if (rs.next()) {
					String propValue = rs.getString(1);
					if (propValue != null) {
						if ("baseproduct".equalsIgnoreCase(propValue))
							jGenerator.writeStringField(propValue, ConnectionUtil.baseProduct);
						else if ("csenable".equalsIgnoreCase(propValue))
							jGenerator.writeStringField(propValue, ConnectionUtil.csenable);
					}
				}
				rs.close();
				rs = null;

			boolean isSub = "yes".equalsIgnoreCase(request.getParameter("sub"));
			jGenerator.writeFieldName("sub");
			if (isSub) {
				jGenerator.writeString("yes");
			} else {
				jGenerator.writeString("no");
				if ("false".equalsIgnoreCase(request.getParameter("dontUpdateSrAccountType"))) {
					request.getSession().setAttribute("srAccountType", "1");
					// Change the srAccountType
					if ("2".equalsIgnoreCase(RFWCommonUtil.getInventoryType(con, userId))) {
						request.getSession().setAttribute("srAccountType", "2");
					}
				}
			}
			String popup = request.getParameter("popup");
			jGenerator.writeFieldName("popup");
			if ("true".equalsIgnoreCase(popup)) {
				jGenerator.writeBoolean(true);
				isSub = true;
			} else {
				jGenerator.writeBoolean(false);
			}

			jGenerator.writeFieldName("isBaseReport");
			if (isSub) {
				jGenerator.writeBoolean(false);
			} else {
				jGenerator.writeBoolean(true);
			}
			LOGGER.info("paramListtttttttttttt::::::::::" + parameterList);
			if (parameterList.trim().length() > 0) {
				String param[] = parameterList.split("#");
				int paramSize = param.length;
				for (int i = 0; i < paramSize; i++) {
					if (param[i] != null) {
						String[] paramList = param[i].trim().split(",");
						int paramListSize = paramList.length;
						for (int y = 0; y < paramListSize; y++) {

							String paramVal = request.getParameter(paramList[y]);
							if (paramVal == null)
								paramVal = (String) request.getSession().getAttribute(paramList[y]);

							if (paramVal != null && parmFil.get(paramList[y]) == null) {
								parmFil.put(paramList[y], paramVal);
								jGenerator.writeFieldName(paramList[y]);
								jGenerator.writeString(paramVal);
							}
						}
					}
				}
			}

			if (paramCheckList.trim().length() > 0) {
				String param[] = paramCheckList.split("#");
				int paramSize = param.length;
				for (int i = 0; i < paramSize; i++) {
					if (param[i] != null) {
						String[] paramList = param[i].trim().split(",");
						int paramListSize = paramList.length;
						for (int y = 0; y < paramListSize; y++) {

							String paramVal = request.getParameter(paramList[y]);
							if (paramVal == null)
								paramVal = (String) request.getSession().getAttribute(paramList[y]);
							if (paramVal != null && parmFil.get(paramList[y]) == null) {
								parmFil.put(paramList[y], paramVal);
								jGenerator.writeFieldName(paramList[y]);
								jGenerator.writeString(paramVal);
							}
						}
					}
				}
			}
			jGenerator.writeEndObject();
			jGenerator.writeFieldName("wrAccountType");
			String srAccountType = "1";
			if (RFWCommonUtil.checkWebReporter()) {
				srAccountType = (String) request.getSession().getAttribute("srAccountType");
				if (!"0".equalsIgnoreCase(srAccountType) && !"1".equalsIgnoreCase(srAccountType)
						&& !"2".equalsIgnoreCase(srAccountType)) {

					srAccountType = "1";
				}
			}
			jGenerator.writeString(srAccountType);

			if (isCategoryReport == 1) {
				RFWCommonUtil.insertDeleteCatCols(request, con, reportId, productId, null, null);
			}

			String grpCol = request.getParameter("groupby");
			constructReportJColumns(con, reportId, jGenerator, userId, productId, isScreen, grpCol,
					includeAllGroupedColumns, request);
			jGenerator.writeFieldName("filters");
			jGenerator.writeStartArray();
			if (!isSub) {
				int i = 0;
				if (filters != null && filters.trim().length() > 0) {

					String[] filterNames = filters.split(",", -1);
					StringBuilder filts = new StringBuilder();
					for (int f = 0; f < filterNames.length; f++) {
						if (f > 0)
							filts.append(',');
						filts.append('?');
					}
					ps = con.prepareStatement(
							"select lower(SRF_NAME) SRF_NAME ,SRF_FILTER_ID,SRF_CAPTION,SRF_TYPE"
									+ ",SRF_AJAX_ID, SRF_STORED_AJAX_ID,SRF_OPTION,SRF_VALUE,SRF_ISMANDATORY,ifnull(SRF_DEPENDENT_FILTER,' ') SRF_DEPENDENT_FILTER from sr_filter_list where "
									+ "srf_name in (" + filts + ")  " + " order by SRF_SNO asc");
					for (int f = 0; f < filterNames.length; f++) {
						ps.setString(f + 1, filterNames[f]);
					}
					rs = ps.executeQuery();
					while (rs.next()) {
						String filType = rs.getString("SRF_TYPE");
						jGenerator.writeStartObject();
						jGenerator.writeFieldName("zname"); // to differentiate name and id
						jGenerator.writeString(rs.getString("SRF_FILTER_ID"));
						jGenerator.writeFieldName("filtername");
						jGenerator.writeString(rs.getString("SRF_NAME"));
						jGenerator.writeFieldName("show");
						jGenerator.writeBoolean(true);
						jGenerator.writeFieldName("name");
						jGenerator.writeString("fil" + i);
						jGenerator.writeFieldName("title");
						jGenerator.writeString(rs.getString("SRF_CAPTION"));
						jGenerator.writeFieldName("type");
						jGenerator.writeString(filType);
						if ("AJAX".equalsIgnoreCase(filType) || "MULTIAJAX".equalsIgnoreCase(filType)) {
							jGenerator.writeFieldName("options");
							jGenerator.writeStartArray();
							jGenerator.writeEndArray();

							jGenerator.writeFieldName("defaultValues");
							jGenerator.writeStartArray();
							jGenerator.writeEndArray();
						} else if ("SELECT".equalsIgnoreCase(filType) || "MULTISELECT".equalsIgnoreCase(filType)
								|| "MULTIAJAXSELECT".equalsIgnoreCase(filType)
								|| "AJAXSELECT".equalsIgnoreCase(filType)) {
							String filOpt = rs.getString("SRF_OPTION");
							String filVals = rs.getString("SRF_VALUE");

							jGenerator.writeFieldName("options");
							jGenerator.writeStartArray();
							if (filOpt != null && filOpt.length() > 0) {
								String filOptArry[] = filOpt.split(";");
								for (int x = 0; x < filOptArry.length; x++) {
									jGenerator.writeStartObject();
									String[] filOptList = filOptArry[x].split(":");
									jGenerator.writeFieldName("id");
									jGenerator.writeString(filOptList[1]);
									jGenerator.writeFieldName("text");
									jGenerator.writeString(filOptList[0]);
									jGenerator.writeEndObject();
								}
							}
							jGenerator.writeEndArray();
							jGenerator.writeFieldName("defaultValues");
							jGenerator.writeStartArray();
							if (filOpt != null && filOpt.length() > 0) {
								String filOptArry[] = filOpt.split(";");
								for (int x = 0; x < filOptArry.length; x++) {

									String filOptList[] = filOptArry[x].split(":");
									if (filVals == null || filVals.indexOf(filOptList[1]) <= -1)
										continue;
									jGenerator.writeStartObject();
									jGenerator.writeFieldName("id");
									jGenerator.writeString(filOptList[1]);
									jGenerator.writeFieldName("text");
									jGenerator.writeString(filOptList[0]);
									jGenerator.writeEndObject();
								}
							}
							jGenerator.writeEndArray();
						}
						jGenerator.writeFieldName("qryId");
						jGenerator.writeString(rs.getString("SRF_AJAX_ID"));
						jGenerator.writeFieldName("qrySaveId");
						jGenerator.writeString(rs.getString("SRF_STORED_AJAX_ID"));
						jGenerator.writeFieldName("serverpath");
						jGenerator.writeString("");
						jGenerator.writeFieldName("param");
						jGenerator.writeString("");
						jGenerator.writeFieldName("mandatory");
						jGenerator.writeString(rs.getString("SRF_ISMANDATORY"));

						jGenerator.writeFieldName("dependent");
						jGenerator.writeString(rs.getString("SRF_DEPENDENT_FILTER"));
						jGenerator.writeEndObject();
						i++;
					}
					rs.close();
					rs = null;
					ps.close();
					ps = null;

				}
				String ftype = "MULTIAJAX"; // default lov filter type
				ps = con.prepareStatement(
						"SELECT IFNULL(ARM_EN_VALUE,COL_TITLE) COL_TITLE, COL_DEFAULT_TITLE,"
								+ "IFNULL(LOV_TABNAME,'0') LOV_TABLE_NAME, LOV_CAPTION,  IFNULL(LOV_REL_KEYFIELD,' ') LOV_REL_KEYFIELD, "
								+ " IFNULL(IS_LOV_MANDATORY,0) IS_MANDATORY, AJAX_FILTER_TYPE FILTERTYPE FROM SR_REPORT_FIELD RF "
								+ " LEFT JOIN APPL_RESOURCE_MASTER "
								+ " ON COL_TITLE = ARM_LABEL_KEY LEFT JOIN SR_LOV_CONFIG DC   "
								+ " ON RF.REPORT_ID = DC.SLC_REPORT_ID "
								+ " AND  RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID AND  RF.COL_DEFAULT_TITLE= DC.SLC_COLUMN "
								+ "AND   SLC_LOGIN_ID=? "
								+ " LEFT JOIN SR_REPORT_DISP_CONFIG RD ON RF.REPORT_ID = RD.REPORT_ID AND "
								+ " RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID AND "
								+ " lower(RF.COL_DEFAULT_TITLE) = lower(RD.COL_NAME) AND "
								+ " LOGIN_ID=? " + " where  rf.REPORT_ID=" + reportId + " and "
								+ " rf.RETAIL_OUTLET_ID = " + productId + " and	"
								+ " IFNULL(SLC_LOV,IFNULL(IS_LOV,0)) = 1  AND "
								+ " IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 0 THEN 1 ELSE 0 END) = 1 AND "
								+ " IFNULL(LOV_TABNAME,'0') <>'0'  AND "
								+ " IFNULL(LOV_TABNAME,' ') <> ' '  AND "
								+ " IFNULL(LOV_FLDNAME,'0') <>'0'  AND "
								+ " IFNULL(LOV_FLDNAME,' ') <> ' '  AND "
								+ " ISNULL(COL_ADD,CASE WHEN IS_REMOVED = 0 THEN 1 ELSE 0 END) = 1 AND "
								+ " IFNULL(LOV_KEYFIELD,' ') <> ' '	 ORDER BY RF.COL_POSITION, COL_TITLE DESC");
				ps.setString(1, sqlUserId);
				ps.setString(2, sqlUserId);
				rs = ps.executeQuery();

				while (rs.next()) {
					jGenerator.writeStartObject();

					String lovName = rs.getString(4);
					if (lovName == null || lovName.trim().length() <= 0)
						lovName = rs.getString(1);
					jGenerator.writeStringField("zname", rs.getString(2));
					jGenerator.writeFieldName("filtername");
					jGenerator.writeString(rs.getString(2).replace("_DYNCATLOV", ""));
					jGenerator.writeBooleanField("show", false);
					jGenerator.writeStringField("name", "fil" + i);
					jGenerator.writeStringField("title", lovName.replaceAll("\"", ""));
					LOGGER.info("Inside Filters list::::::::::::::::" + rs.getString(7));
					LOGGER.info("Inside Filters list::::::::::::::::" + rs.getString("FILTERTYPE"));
					if (rs.getString(7) == null || rs.getString(7).trim().length() == 0) {
						jGenerator.writeStringField("type", ftype);
					} else {
						jGenerator.writeStringField("type", rs.getString(7));
					}
					jGenerator.writeArrayFieldStart("defaultValues");
					jGenerator.writeEndArray();
					jGenerator.writeStringField("qryId", "");
					jGenerator.writeStringField("serverpath", "/reportsApi/" + reportId + "/processajaxlov");
					jGenerator.writeObjectFieldStart("param");
					jGenerator.writeNumberField("repid", reportId);
					jGenerator.writeStringField("column_name", rs.getString(2));
					jGenerator.writeNumberField("productId", productId);
					jGenerator.writeEndObject();
					jGenerator.writeStringField("mandatory", rs.getString(6));

					String lovDep = rs.getString("LOV_REL_KEYFIELD");
					if (lovDep == null || lovDep.indexOf("##") > -1)
						lovDep = "";
					else if (lovDep.indexOf('@') >= 0 || lovDep.indexOf('#') >= 0)
						lovDep = replaceSqlColByDefaultTitle(con, reportId, productId, lovDep);
					jGenerator.writeStringField("lov_dependent", lovDep);
					jGenerator.writeEndObject();
					i++;
				}
				rs.close();
				rs = null;
				ps.close();
				ps = null;

				String filterName = null;
				if (filters != null && filters.trim().length() > 0) {
					String[] filList = filters.split(",");
					for (int filI = 0; filI < filList.length; filI++) {
						if (RFWCommonUtil.checkDataFilterTypes(filList[filI].trim()))
							filterName = filList[filI].trim();
					}
				}
				String filterCaption = null;

				if (filterName == null) {
					if (dateFilter != null && dateFilter.trim().length() > 0) {
						filterName = "datefilter";
						filterCaption = baseDateFilterName;
					} else if (dateColumnFilter != null && dateColumnFilter.trim().length() > 0) {
						filterName = dateColumnFilter;
						filterCaption = columnDateFilterName;
					}
				} else {
					filterCaption = columnDateFilterName;
				}

				if (filterCaption == null || filterCaption.trim().length() <= 0)
					filterCaption = "Date range";

				LOGGER.info(" dateFilter :::: " + dateFilter + " filterName ::: " + filterName + " filterCaption "
						+ filterCaption);
				if (filterName != null) {
					jGenerator.writeStartObject();
					jGenerator.writeFieldName("zname"); // to differentiate name and id
					jGenerator.writeString(dateFilter);
					jGenerator.writeFieldName("filtername");
					jGenerator.writeString(filterName);
					jGenerator.writeFieldName("show");
					jGenerator.writeBoolean(true);

					jGenerator.writeFieldName("name");
					jGenerator.writeString("fil" + i);
					jGenerator.writeFieldName("title");
					jGenerator.writeString(filterCaption);
					jGenerator.writeFieldName("type");
					jGenerator.writeString("DATE");
					jGenerator.writeFieldName("mandatory");
					jGenerator.writeString("1");
					jGenerator.writeEndObject();
				}
			}
			jGenerator.writeEndArray();
			if (filters != null) {
				Set<String> filterSet = new HashSet<String>(Arrays.asList(filters.split(",")));
				if (filterSet.contains("areafilter")) {
					ConstructAreaFilterOptions(con, jGenerator);
				}
			}
			String isMailActive = "INACTIVE";
			LOGGER.log(Level.INFO, "True books Prefix for Email ststua::::", tbDbPrefix);
			rs = DatabaseUtil.getResultSet(con,
					"SELECT ifnull(PROP_VALUE,'INACTIVE') FROM " + tbDbPrefix
							+ "project_properties where PROP_NAME='EMAIL_STATUS'");
			if (rs.next())
				isMailActive = rs.getString(1);
			if ("ACTIVE".equalsIgnoreCase(isMailActive))
				jGenerator.writeBooleanField("enableEmail", true);
			else
				jGenerator.writeBooleanField("enableEmail", false);

			rs.close();
			rs = null;

			ps = con.prepareStatement("SELECT EMAILSCHEDULE,SENDMAIL FROM VIEW_SR_USERS WHERE NAME=?");
			ps.setString(1, sqlUserId);
			rs = ps.executeQuery();
			if (rs.next()) {
				jGenerator.writeBooleanField("emailSchedule", rs.getBoolean(1));
				jGenerator.writeBooleanField("mailSend", rs.getBoolean(2));
			} else {
				jGenerator.writeBooleanField("emailSchedule", false);
				jGenerator.writeBooleanField("mailSend", false);
			}
			rs.close();
			rs = null;
			ps.close();
			ps = null;

			hasFilter = getSavedFilters(con, reportId, jGenerator, productId);
			int rowCount = -1;
			LOGGER.log(Level.INFO, "True books Prefix for MAx export rows::::", tbDbPrefix);
			rs = DatabaseUtil
					.getResultSet(con,
							"select ifnull(PROP_VALUE,'-1') from " + tbDbPrefix
									+ "project_properties where PROP_NAME = 'MAX_EXPORT_ROWS'");
			if (rs.next())
				rowCount = rs.getInt(1);
			rs.close();
			rs = null;
			jGenerator.writeNumberField("maxExportCount", rowCount);

			jGenerator.writeBooleanField("hasFilter", hasFilter);

			jGenerator.writeStringField("status", "success");
			constructButtonJson(con, jGenerator, reportId, productId);

			jGenerator.writeEndObject();
		} catch (SmartReportException e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while construction the reports");
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (SQLException e) {
				LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
			}
			try {
				if (ps != null) {
					ps.close();
					ps = null;
				}
			} catch (SQLException e) {
				LOGGER.log(Level.INFO, " Unable to close Statement :: ", e);
			}
		}
	}
}
