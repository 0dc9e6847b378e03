/*
 * Powers a type-ahead search for reports that could be linked to a parent report, writing a
 * "relatedReports" JSON array. The first pass returns entries whose name or id starts with the
 * search text. If that pass yields fewer than 8, a second pass adds entries that contain the text
 * but do not start with it. A single counter carries across both passes and caps the total at 10.
 * relatedGetQuery builds the SQL for each pass: web reporter mode reads the menu tables and
 * escapes LIKE wildcards with brackets, while the other mode reads the role menu tables and uses
 * backslashes.
 */
package com.rennero.common.rfw.version2.core.relatedReport;

import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.common.rfw.version2.helper.SmartReportApiHelper;
import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class RelatedReportSearch {

	private static final Logger LOGGER = Logger.getLogger("RelatedReportSearch.class");

	public void getRelatedSearchList(int reportId, Connection con, JsonGenerator jGenerator, String userType, String srcStr) throws SmartReportException {

		try {
			// Counts the entries written so far across both passes.
			int i = 0;
			jGenerator.writeStartObject();
			jGenerator.writeFieldName("relatedReports");
			jGenerator.writeStartArray();
			
			 // A search made only of digits and spaces is matched against report ids instead of
			 // names. An empty string also counts as numeric, but null does not.
			 boolean isNumerical = StringUtils.isNumericSpace(srcStr);

			i = relatedResponseWrite(con, srcStr, reportId, userType, jGenerator, false, i, isNumerical);

			// For example, if the prefix pass writes 5 entries, the contains pass starts at 5 and
			// can add up to 5 more. If it writes 8 or 9, no second pass runs. The contains query
			// excludes prefix matches, so no entry appears twice.
			if (i < 8)
				relatedResponseWrite(con, srcStr, reportId, userType, jGenerator, true, i, isNumerical);

			jGenerator.writeEndArray();
			jGenerator.writeEndObject();

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while retriving the related reports list");
		}
	}

	/*
	 * Writes the related reports matching the search into the JSON array
	 */
	private int relatedResponseWrite(Connection con, String srcStr, int reportId, String userType, JsonGenerator jGenerator, boolean isContains, int count, boolean isNumerical) throws JsonGenerationException, SQLException, IOException, SmartReportException {

		ResultSet rs = null;
		// Starting from the caller's count lets the limit of 10 apply across both passes.
		int i = count;
		try {
			rs = DatabaseUtil.getResultSet(con, relatedGetQuery(srcStr, reportId, userType, isContains, isNumerical));
			// The loop ends once 10 entries have been written in total, and any remaining rows are
			// left unread.
			while (rs.next() && i < 10) {

				jGenerator.writeStartObject();
				jGenerator.writeNumberField("reportId", rs.getInt(1));
				jGenerator.writeStringField("reportName", rs.getString(2));
				jGenerator.writeStringField("url", rs.getString(3));
				// createdUser is always the current user id, not a column of the row.
				jGenerator.writeStringField("createdUser", SmartReportApiHelper.userId);
				String url = rs.getString(3);
				String realReportId = "";
				int Andposition = -1;
				// For links containing "/index" past position 0, realReportId is the text after
				// "reportId=" up to the first "&" or the end of the link. For example,
				// "reports/index.html?reportId=42&m=1" gives "42".
				if (url.indexOf("/index") > 0) {
					Andposition = url.indexOf("&");
					if (Andposition < 0) {
						Andposition = url.length();
					}

					realReportId = url.substring(url.indexOf("reportId=") + 9, Andposition);
					jGenerator.writeStringField("realReportId", realReportId);
				} else {
					// Otherwise the row's own id is used, written as a string.
					jGenerator.writeStringField("realReportId", rs.getString(1));
				}
				jGenerator.writeEndObject();
				i++;
			}
		} catch (SmartReportException e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while retriving the related reports list");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while retriving the related reports list");
		} finally {
			// Closing in finally releases the result set even when writing JSON fails. A close
			// failure is only logged, so it cannot hide the real outcome.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (SQLException e) {
				LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
			}
		}
		return i; // number of reports written so far, at most 10
	}

	
	/**
	 * Every variant returns the id, the name and the link as its first three columns, because
	 * relatedResponseWrite reads them by position.
	 */
	private String relatedGetQuery(String srcStr, int reportId, String userType, boolean isContains, boolean isNumerical) {
		String query;
		
		// keep quotes in the search text inside the SQL string literals
		if (srcStr != null) {
			if (CommonUtil.checkWebReporter()) {
				// Brackets make LIKE treat these characters literally. "[" is replaced first so
				// that the brackets added afterwards are not escaped again; for example, "50%_a"
				// becomes "50[%][_]a".
				srcStr = srcStr.replace("[", "[[]").replace("%", "[%]").replace("_", "[_]");
			} else {
				// The Java literals produce four backslashes, and two backslashes before % or _.
				// Backslash is replaced first so that the escapes added afterwards are not
				// doubled.
				srcStr = srcStr.replace("\\", "\\\\\\\\").replace("%", "\\\\%").replace("_", "\\\\_");
			}
			srcStr = srcStr.replace("'", "''");
		}
		
		if (CommonUtil.checkWebReporter()) {
			if(isNumerical){
				// In numeric mode the id is cast to varchar so that LIKE can run on it.
				query = "select cast(menu.reportid as varchar(10)) as report_id,";
			}else{
				query = "select menu.reportid,";
			}
			
			if (userType != null && "ROLE".equalsIgnoreCase(userType)) {
				// Rows without a positive report id, and reports already linked as children of
				// reportId, are left out. The text ends in "and" because a search condition is
				// always appended after it.
				query += "menu_name,('gfc/#/reports/'+cast(reportid as varchar(10))) link" + " from view_sr_users rem  inner join dual on (rem.name='" + ConnectionUtil.getEscapeString(SmartReportApiHelper.userId) + "') " + "inner join wr_role_menus menu " + " on (menu.userid = rem.roleId) inner join SR_REPORT_BASE on (menu.Reportid = REPORT_ID and " + SmartReportApiHelper.queryCond + ") where isnull(menu.reportid,0) > 0 "
						+ " and menu.reportid not in (select distinct RR_CHILD_REPORT_ID from sr_related_report where RR_PARENT_REPORT_ID=" + reportId + ") and ";
			} else {
				query += "menu_name,('gfc/#/reports/'+cast(reportid as varchar(10))) link  " + " from view_sr_users rem  inner join dual on (rem.name='" + ConnectionUtil.getEscapeString(SmartReportApiHelper.userId) + "') " + "inner join wr_user_menus menu " + " on (menu.userid = rem.id) inner join SR_REPORT_BASE on (menu.Reportid = REPORT_ID and " + SmartReportApiHelper.queryCond + ") where isnull(menu.reportid,0) > 0 "
						+ " and menu.reportid not in (select distinct RR_CHILD_REPORT_ID from sr_related_report where RR_PARENT_REPORT_ID=" + reportId + ") and ";
			}
			
			if(isNumerical){
		
				// The contains variant requires the text somewhere in the value but not at its
				// start. With "12", the prefix pass finds 12 or 1234, and this pass finds 312 or
				// 5120.
				if (isContains) {
					query += " report_id like '%" + srcStr + "%'  and report_id  not like '" + srcStr + "%'";
				} else {
					query += " report_id like '" + srcStr + "%' ";
				}
				
				// The parent report itself is never offered as its own related report.
				query += " and report_id  <> '"+reportId+"'";
			}else{
				if (isContains) {
					query += " menu_name like '%" + srcStr + "%'  and menu_name not like '" + srcStr + "%'";
				} else {
					query += " menu_name like '" + srcStr + "%' ";
				}
				query += " and menu.reportid <> '"+reportId+"'";
			}
			query += " order by  menu.menu_name asc";
		} else {
			if(isNumerical){
				// Numeric search wraps the query in a derived table. It takes the id from the
				// link, starting 9 characters after "reportId" to skip "reportId=", and ends just
				// before the next "&" or at the end of the link. The closing parenthesis and the
				// outer filter on that id are added further down.
				query = "select rsm_menu_id,repName,rsm_menu_link,report_id,productId  from (select  substr(rsm_menu_link, INSTR(rsm_menu_link, 'reportId') + 9, case when INSTR(substr(rsm_menu_link, INSTR(rsm_menu_link, 'reportId') + 9), '&') = 0 then length(rsm_menu_link) else INSTR(substr(rsm_menu_link, INSTR(rsm_menu_link, 'reportId') + 9), '&') - 1 end) as report_id, ";
			}else{
				query = "select ";
					
			}
					// Joins the menus enabled for the user's role and the report base by caption.
					// It also joins labels in the langPre language, falling back to the English
					// value and then to the caption. Only links to reports/index.html are kept,
					// and existing children are left out.
					query += " RSM_MENU_ID,ifnull(ifnull(ard_label_value,arm_en_value),rsm_menu_caption)  repName,  " + " rsm_menu_link , SRB.RETAIL_OUTLET_ID productId from view_sr_users rem inner join ddual on (rem.name='" + ConnectionUtil.getEscapeString(SmartReportApiHelper.userId) + "')  "
				+ " inner join rsm_menu_role rmr on (rmr.RMR_ROLE_ID=rem.roleId and RMR_MENU_STATUS=1) inner join  " + " rsm_menu_master rmm on (rmm.rsm_menu_id=rmr.RMR_MENU_ID)  INNER JOIN SR_REPORT_BASE SRB ON SRB.REPORT_NAME = RMM.RSM_MENU_CAPTION " + " AND SRB." + SmartReportApiHelper.queryCond + " left join "
				+ SmartReportApiHelper.baseDb + "appl_resource_master arm on arm.arm_label_key=rsm_menu_caption left  " + " join " + SmartReportApiHelper.baseDb + "appl_resource_detail ard on ard.ard_id=arm.arm_id and ard.ard_language_code='" + SmartReportApiHelper.langPre + "'"
				+ " where RSM_MENU_LINK like '%reports/index.html%' and RSM_MENU_ID not in (select distinct RR_CHILD_REPORT_ID from sr_related_report " + " where RR_PARENT_REPORT_ID=" + reportId + ") ";
			
			if(isNumerical){
				if (isContains) {
					query += " )inrQry where report_id like '%" + srcStr + "%'  and report_id not like '" + srcStr + "%'";
				} else {
					query += " )inrQry where report_id like '" + srcStr + "%' ";
				}
			}else{
				// Name search uses the same fallback expression as repName, so matches agree with
				// the names shown.
				if (isContains) {
					query += " and ifnull(ifnull(ard_label_value,arm_en_value),rsm_menu_caption) like '%" + srcStr + "%'  and ifnull(ifnull(ard_label_value,arm_en_value),rsm_menu_caption) not like '" + srcStr + "%'";
				} else {
					query += " and ifnull(ifnull(ard_label_value,arm_en_value),rsm_menu_caption) like '" + srcStr + "%' ";
				}
			}
			
			// Leaves out the parent's own menu link. In numeric mode this condition follows the
			// outer where of inrQry.
			query += " and RSM_MENU_LINK not like '%reports/index.html?reportId=" + reportId + "%' order by repName  asc";
		}
		LOGGER.log(Level.INFO, "Related Search Query:-  " + query);
		return query;
	}
}
