package com.rennero.common.rfw.util;

import com.rennero.common.rfw.versionhelper.ApiHelperInterface;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.Lang;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.codehaus.jackson.JsonGenerator;

public class SmartReportApiHelpler implements ApiHelperInterface {

    private static final Logger LOGGER = Logger.getLogger("SmartReportsApiHelpler.class");
    String userId = null;
    String baseDb = "";
    boolean hasAdminRights = false;
    String errorMessage = "Internal server Error";

    /**
     * Update report settings.
     *
     * @param reportId the report id
     * @param con the con
     * @param response the response
     * @param requestBody the request body
     * @param productId the product id
     * @param request the request
     * @throws SmartReportException the smart report exception
     */
    private void updateReportSettings(int reportId, Connection con, HttpServletResponse response, Map requestBody, int productId, HttpServletRequest request) throws SmartReportException {
	try {
	    boolean valid = false;
	    con.setAutoCommit(false);
	    String taxType = (String) request.getSession().getAttribute("taxType");
	    if (requestBody.get("colTotal") != null) {
		if (!hasAdminRights) {
		    response.getWriter().write(APIErrorCodes.Errors.NO_ADMIN_RIGHTS.toString());
		    return;
		}
		List columns = (ArrayList) requestBody.get("colTotal");
		valid = SmartReportUpdate.updateCommonCols(con, reportId, columns, userId, productId, "IS_TOTAL", taxType);
	    }
	    if (requestBody.get("colContrPer") != null) {
		if (!hasAdminRights) {
		    response.getWriter().write(APIErrorCodes.Errors.NO_ADMIN_RIGHTS.toString());
		    return;
		}
		List columns = (ArrayList) requestBody.get("colContrPer");
		valid = SmartReportUpdate.updateCommonCols(con, reportId, columns, userId, productId, "IS_CONTRIBUTION", taxType);
	    }
	    if (requestBody.get("colAvg") != null) {
		if (!hasAdminRights) {
		    response.getWriter().write(APIErrorCodes.Errors.NO_ADMIN_RIGHTS.toString());
		    return;
		}
		List columns = (ArrayList) requestBody.get("colAvg");
		valid = SmartReportUpdate.updateCommonCols(con, reportId, columns, userId, productId, "IS_AVERAGE", taxType);
	    }
	    if (requestBody.get("colName") != null) {
		if (!hasAdminRights) {
		    response.getWriter().write(APIErrorCodes.Errors.NO_ADMIN_RIGHTS.toString());
		    return;
		}
		List columns = (ArrayList) requestBody.get("colName");
		valid = SmartReportUpdate.updateCommonTitles(con, reportId, columns, userId, productId);
	    }
	    if (requestBody.get("colImage") != null) {
		if (!hasAdminRights) {
		    response.getWriter().write(APIErrorCodes.Errors.NO_ADMIN_RIGHTS.toString());
		    return;
		}
		Map columns = (HashMap) requestBody.get("colImage");
		valid = RFWCommonUtil.updateImgFields(reportId, con, userId, response, columns, productId);
	    }
	    if (requestBody.get("colFilters") != null) {
		String insertLov = getSettingLovInserQry(userId, reportId, productId);
		DatabaseUtil.executeQuery(con, insertLov);
		List columns = (ArrayList) requestBody.get("colFilters");
		valid = SmartReportUpdate.updateLOVCols(con, reportId, columns, userId, productId, taxType);
	    }
	    String qry = getSettingsInsertQry(userId, reportId, productId);
	    DatabaseUtil.executeQuery(con, qry);
	    if (requestBody.get("colDisplay") != null) {
		List columns = (ArrayList) requestBody.get("colDisplay");
		LOGGER.info("Column List :::::::::::::::;" + columns.toString());
		if (!columns.isEmpty()) {
		    valid = SmartReportUpdate.updateRepSettingCol(con, reportId, columns, userId, productId, "COL_ADD", taxType);
		}
	    }
	    if (requestBody.get("colScreenDisplay") != null) {
		List columns = (ArrayList) requestBody.get("colScreenDisplay");
		if (!columns.isEmpty()) {
		    valid = SmartReportUpdate.updateRepSettingCol(con, reportId, columns, userId, productId, "COL_SCREEN_VISIBLE", taxType);
		}
	    }
	    if (requestBody.get("colTabDisplay") != null) {
		List columns = (ArrayList) requestBody.get("colTabDisplay");
		if (!columns.isEmpty()) {
		    valid = SmartReportUpdate.updateRepSettingCol(con, reportId, columns, userId, productId, "COL_TABLET_VISIBLE", taxType);
		}
	    }
	    if (requestBody.get("colExportDisplay") != null) {
		List columns = (ArrayList) requestBody.get("colExportDisplay");
		if (!columns.isEmpty()) {
		    valid = SmartReportUpdate.updateRepSettingCol(con, reportId, columns, userId, productId, "COL_EXPORT_ENABLED", taxType);
		}
	    }
	    if (requestBody.get("colPositions") != null) {
		List columns = (ArrayList) requestBody.get("colPositions");
		if (!columns.isEmpty()) {
		    valid = SmartReportUpdate.updateColPostion(con, reportId, columns, userId, productId, taxType);
		}
	    }
	    if (requestBody.get("colGroup") != null) {
		List columns = (ArrayList) requestBody.get("colGroup");
		valid = SmartReportUpdate.updateRepGroupCol(con, reportId, columns, userId, productId, "COL_GROUPBY_ENABLED", taxType);
	    }
	    if (requestBody.get("colWidth") != null) {
		List columns = (ArrayList) requestBody.get("colWidth");
		if (!columns.isEmpty()) {
		    valid = SmartReportUpdate.updateRepColWidth(con, reportId, columns, userId, productId);
		}
	    }
	    if (requestBody.get("colOrder") != null) {
		List columns = (ArrayList) requestBody.get("colOrder");
		valid = SmartReportUpdate.updateRepColOrder(con, reportId, columns, userId, productId, taxType);
	    }
	    if (valid) {
		con.commit();
		response.getWriter().write(getResponseMsg("Settings saved successfully"));
	    } else {
		con.rollback();
	    }
	    return;
	} catch (SmartReportException e) {
	    rollBackOpr(con);
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw e;
	} catch (Exception e) {
	    rollBackOpr(con);
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw new SmartReportException("Internal Server Error");
	}
    }

    /**
     * Update report settings.
     *
     * @param reportId the report id
     * @param con the con
     * @param response the response
     * @param requestBody the request body
     * @throws SmartReportException the smart report exception
     */
    private void updateReportSettings1(int reportId, Connection con, HttpServletResponse response, Map requestBody, int productId) throws SmartReportException {
	try {
	    String coltotal = (String) requestBody.get("coltotal");
	    boolean valid = false;
	    
	    if (coltotal != null) {
		errorMessage = "Exception while saving the column total";
		coltotal = coltotal.replaceAll("'", "''");
		coltotal = coltotal.replaceAll(",", "','").replaceAll("~", "\"");
		valid = RFWCommonUtil.updateColumnTotal(con, reportId, productId, coltotal);
	    }

	    if (requestBody.get("repKey") != null) { //set the reports keyboard shortcut
		errorMessage = "Exception while saving the reports shortcuts";
		valid = RFWCommonUtil.updateRepKeys(reportId, con, userId, response, requestBody, productId);
	    }
	    
	    if (requestBody.get("colImg") != null) { //set the image settings
		errorMessage = "Exception while saving the Image settings";
		valid = RFWCommonUtil.updateImgFields(reportId, con, userId, response, requestBody, productId);
	    }
	    
	    if (valid) {
		response.getWriter().write(getResponseMsg("settings saved successfully"));
	    }
	    return;
	} catch (SmartReportException e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw e;
	} catch (Exception e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw new SmartReportException("Internal Server Error");
	}
    }
    
    private void updateReportShortcut(int reportId, Connection con, HttpServletResponse response, Map requestBody, int productId) throws SmartReportException {
	try {
	    boolean valid = false;
	    
	    if(!hasAdminRights){
		response.getWriter().write(APIErrorCodes.Errors.NO_ADMIN_RIGHTS.toString());
		return;
	    }

	    if (requestBody.get("keyboard") != null) { //set the reports keyboard shortcut
		errorMessage = "Exception while saving the reports shortcuts";
		valid = RFWCommonUtil.updateRepKeys(reportId, con, userId, response, requestBody, productId);
	    }
	    
	    if (valid) {
		response.getWriter().write(getResponseMsg("settings saved successfully"));
		
	    } else{
		response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
	    }
	    return;
	} catch (SmartReportException e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw e;
	} catch (Exception e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw new SmartReportException("Internal Server Error");
	}
    }
    
    /**
     * Process ajax lov.
     *
     * @param reportId the report id
     * @param request the request
     * @param con the con
     * @param jGenerator the j generator
     * @throws SmartReportException the smart report exception
     */
    private void processAjaxLov(int reportId, HttpServletRequest request, Connection con, JsonGenerator jGenerator, int productId) throws SmartReportException {
	ResultSet rs = null;
	Connection dataCon = null;
	String ajxQry = null, columnName;
	int colCount;
	boolean hasDec;
	try {
	    columnName = request.getParameter("column_name");
	    String srcStr = request.getParameter("srcStr");
	    colCount = 0;
	    hasDec = false;
	    String dbResource = RFWCommonUtil.getDsName(con, request, reportId, productId);
	    dataCon = ConnectionUtil.getConnection(dbResource);
	    jGenerator.writeStartObject();
	    jGenerator.writeFieldName("data");
	    jGenerator.writeStartArray();
	    ajxQry = RFWCommonUtil.getLovQuery(request, con, reportId, productId, columnName, false);
	    colCount = constructAjxData(dataCon, jGenerator, ajxQry, colCount);
	    if (colCount < 8 && srcStr != null && srcStr.trim().length() > 0) {
		ajxQry = RFWCommonUtil.getLovQuery(request, con, reportId, productId, columnName, true);
		colCount = constructAjxData(dataCon, jGenerator, ajxQry, colCount);
	    }
	    dataCon.close();
	    dataCon = null;
	    jGenerator.writeEndArray();
	    jGenerator.writeBooleanField("hasDec", hasDec);
	    jGenerator.writeEndObject();
	} catch (SmartReportException e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw e;
	} catch (Exception e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw new SmartReportException("Exception while processing the ajax request");
	} finally {
	    try {
		if (rs != null) {
		    rs.close();
		    rs = null;
		}
		if (dataCon != null) {
		    dataCon.close();
		    dataCon = null;
		}
	    } catch (SQLException e) {
		LOGGER.log(Level.INFO, " Unable to close resource :: ", e);
	    }
	}
    }

    /**
     * Gets the related report list.
     *
     * @param reportId the report id
     * @param con the con
     * @param jGenerator the j generator
     * @param userType the user type
     * @throws SmartReportException the smart report exception
     */
    private void getRelatedReportList(int reportId, Connection con, JsonGenerator jGenerator, String userType) throws SmartReportException {
	errorMessage = "Exception while retriving the related reports";
	String query = "select distinct RR_CHILD_REPORT_ID reportId,rr_child_report_name reportName,rr_child_report_url url from sr_related_report where RR_PARENT_REPORT_ID=" + reportId + " ";
	if (RFWCommonUtil.checkWebReporter()) {
		if (userType != null && "ROLE".equalsIgnoreCase(userType)) {
		    query = new StringBuilder(" select distinct RR_CHILD_REPORT_ID reportId,rr_child_report_name reportName,rr_child_report_url url,rr_created_by as createdBy from view_sr_users rem  inner join dual on (rem.name='").append(userId).append("') ")
			    .append(" inner join wr_role_menus menu on (menu.userid = rem.roleId) ")
			    .append(" inner join sr_related_report on (menu.Reportid = RR_CHILD_REPORT_ID and RR_PARENT_REPORT_ID=").append(reportId).append(") ")
			    .append(" where RR_PARENT_REPORT_ID=").append(reportId).append(" order by reportName").toString();
		} else {
		    query = new StringBuilder(" select distinct RR_CHILD_REPORT_ID reportId,rr_child_report_name reportName,rr_child_report_url url,rr_created_by as createdBy from view_sr_users rem  inner join dual on (rem.name='").append(userId).append("') ")
			    .append(" inner join wr_user_menus menu on (menu.userid = rem.id) ")
			    .append(" inner join sr_related_report on (menu.Reportid = RR_CHILD_REPORT_ID and RR_PARENT_REPORT_ID=").append(reportId).append(") ")
			    .append(" where RR_PARENT_REPORT_ID=").append(reportId).append(" order by reportName").toString();
		}
	} else {
	    query = "select distinct RR_CHILD_REPORT_ID reportId,rr_child_report_name reportName,rr_child_report_url url,rr_created_by createdBy from sr_related_report where RR_PARENT_REPORT_ID=" + reportId + " order by reportName";
	}
	processRelatedAndFavoriteReports(query, con, jGenerator, true);
    }

    /**
     * Gets the favorite report list.
     *
     * @param con the con
     * @param jGenerator the j generator
     * @param userType the user type
     * @throws SmartReportException the smart report exception
     */
    private void getFavoriteReportList(Connection con, JsonGenerator jGenerator, String userType) throws SmartReportException {
	errorMessage = "Exception while retriving the favorite reports";
	String query = null;
	if (ConnectionUtil.databaseType == 2) {
	    if (userType != null && "ROLE".equalsIgnoreCase(userType)) {
		query = new StringBuilder("select distinct REPORT_ID reportId ,isnull(ARM_EN_VALUE,REPORT_NAME) reportName,'gfc/#/reports/' + cast(REPORT_ID as varchar(10)) url from view_sr_users rem  inner join dual on (rem.name='")
				.append(userId).append("') inner join wr_role_menus menu on (menu.userid = rem.roleId) inner join ")
				.append("SR_USER_FAVRPTS on (menu.Reportid = REPORT_ID) ").append("left join appl_resource_master on REPORT_NAME = arm_label_key where login_id='")
				.append(userId).append("'  order by reportName").toString();
	    } else {
		query = new StringBuilder("select distinct REPORT_ID reportId ,isnull(ARM_EN_VALUE,REPORT_NAME) reportName,'gfc/#/reports/' + cast(REPORT_ID as varchar(10)) url from view_sr_users rem  inner join dual on (rem.name='")
				.append(userId).append("') inner join wr_user_menus menu on (menu.userid = rem.id) inner join ")
				.append("SR_USER_FAVRPTS on (menu.Reportid = REPORT_ID) ").append("left join appl_resource_master on REPORT_NAME = arm_label_key where login_id='")
				.append(userId).append("'  order by reportName").toString();
	    }
	} else {
	    query = "select distinct REPORT_ID reportId ,ifnull(ARM_EN_VALUE,REPORT_NAME) reportName,concat(concat(concat('reports/index.html?reportId=',REPORT_ID),'&productId='),retail_outlet_id) url from SR_USER_FAVRPTS left join " +
			    baseDb + "appl_resource_master on REPORT_NAME = arm_label_key where login_id='" + userId + "' order by reportName";
	}
	processRelatedAndFavoriteReports(query, con, jGenerator, false);
    }

    /**
     * Gets the report settings.
     *
     * @param reportId the report id
     * @param request the request
     * @param con the con
     * @param jGenerator the j generator
     * @throws SmartReportException the smart report exception
     */
    private void getReportSettings(int reportId, HttpServletRequest request, Connection con, JsonGenerator jGenerator, int productId) throws SmartReportException {
	ResultSet rs = null;
	try {
	    String rfOutletFilter = "";
            String retailOutletId = (String)request.getAttribute("low_version_outlet");
            if (retailOutletId != null && retailOutletId.trim().length() > 0) {
                rfOutletFilter = " and rf.RETAIL_OUTLET_ID = "+retailOutletId;
            }
	    rs = DatabaseUtil.getResultSet(con, "select REPORT_NAME from SR_REPORT_BASE where REPORT_ID=" + reportId + " and RETAIL_OUTLET_ID = " + productId);
	    jGenerator.writeStartObject();
	    if (!rs.next()) {
		rs.close();
		rs = null;
		jGenerator.writeStringField("status", "error");
		jGenerator.writeStringField("message", "Invalid report id");
		jGenerator.writeEndObject();
		return;
	    }
	    jGenerator.writeStringField("reportName", Lang.get(rs.getString(1)));
	    jGenerator.writeNumberField("reportId", reportId);
	    jGenerator.writeStringField("userId", userId);
	    jGenerator.writeBooleanField("isWebreporter", RFWCommonUtil.checkWebReporter());
	    rs.close();
	    rs = null;
	    String taxType = (String) request.getSession().getAttribute("taxType");
	    rs = DatabaseUtil.getResultSet(con, getAdminQuery(userId, reportId, productId, taxType));
	    jGenerator.writeFieldName("columns");
	    jGenerator.writeStartArray();
	    while (rs.next()) {
		jGenerator.writeStartArray();
		jGenerator.writeString(RFWCommonUtil.getTitleForDisplay(rs.getString("TITLE")));
		jGenerator.writeString(rs.getString("TYPE"));
		jGenerator.writeBoolean(rs.getBoolean("COLREMOVE"));
		jGenerator.writeBoolean(rs.getBoolean("SCREEN"));
		jGenerator.writeBoolean(rs.getBoolean("TAB"));
		jGenerator.writeBoolean(rs.getBoolean("EXPORT"));
		jGenerator.writeNumber(rs.getInt("POS"));
		jGenerator.writeBoolean(rs.getBoolean("TOTAL"));
		jGenerator.writeBoolean(rs.getBoolean("AVERAGE"));
		jGenerator.writeBoolean(rs.getBoolean("CONTRIBUTION"));
		jGenerator.writeString(rs.getString("TITLEDEFAULT"));
		jGenerator.writeNumber(rs.getInt("ORDERBY"));
		jGenerator.writeString(rs.getString("ORDERBY_TYPE"));
		jGenerator.writeNumber(rs.getInt("GROUPBY"));
		jGenerator.writeBoolean(rs.getBoolean("NAMEEDIT"));
		jGenerator.writeBoolean(rs.getBoolean("PRINTHIDE"));
		jGenerator.writeString(rs.getString("TITLETORESET"));
		jGenerator.writeEndArray();
	    }
	    jGenerator.writeEndArray();
	    rs.close();
	    rs = null;
	    rs = DatabaseUtil.getResultSet(con, getLOVQuery(userId, reportId, productId, taxType));
	    jGenerator.writeFieldName("lov");
	    jGenerator.writeStartArray();
	    while (rs.next()) {
		jGenerator.writeStartObject();
		jGenerator.writeStringField("colName", rs.getString(1));
		jGenerator.writeStringField("colDefault", rs.getString(2));
		jGenerator.writeStringField("filterName", rs.getString(3));
		jGenerator.writeBooleanField("isSelected", rs.getBoolean(4));
		jGenerator.writeEndObject();
	    }
	    jGenerator.writeEndArray();
	    rs.close();
	    rs = null;
	    jGenerator.writeStringField("status", "success");
	    jGenerator.writeEndObject();
	} catch (SmartReportException e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw e;
	} catch (Exception e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw new SmartReportException("Exception while retriving the reports settings");
	} finally {
	    try {
		if (rs != null) {
		    rs.close();
		    rs = null;
		}
	    } catch (SQLException e) {
		LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
	    }
	}
    }
    
}
