package com.rennero.common.rfw.util;

import com.rennero.common.rfw.versionhelper.ApiHelperInterface;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class SmartReportApiHelpler implements ApiHelperInterface{
	private static final Logger LOGGER = Logger.getLogger("SmartReportsApiHelpler.class");
	
	String userId = null;
	String baseDb = "";
	
	private void getColumnPosition(final int reportId, final HttpServletRequest request, final Connection con, final JsonGenerator jGenerator, final int productId)
			throws SmartReportException {
		ResultSet rs = null;
		try {
			String rfOutletFilter = "";
			final String retailOutletId = (String) request.getAttribute("low_version_outlet");
			if (retailOutletId != null && retailOutletId.trim().length() > 0) {
				rfOutletFilter = " and rf.RETAIL_OUTLET_ID = " + retailOutletId;
			}
			jGenerator.writeStartObject();
			final String taxType = (String) request.getSession().getAttribute("taxType");

			rs = DatabaseUtil.getResultSet(con, getAdminQuery(userId, reportId, productId, taxType));
			jGenerator.writeFieldName("colPositions");
			jGenerator.writeStartArray();

			while (rs.next()) {
				jGenerator.writeString(rs.getString("TITLEDEFAULT"));
			}

			jGenerator.writeEndArray();
			rs.close();
			rs = null;

			jGenerator.writeStringField("status", "success");
			jGenerator.writeEndObject();
		} catch (final SmartReportException e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw e;
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while retriving the reports column positions");
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (final SQLException e) {
				LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
			}
		}
	}

	private void getRelatedSearchList(final int reportId, final Connection con, final JsonGenerator jGenerator, final String userType,
			final String srcStr) throws SmartReportException {
		try {
			int i = 0;
			jGenerator.writeStartObject();
			jGenerator.writeFieldName("data");
			jGenerator.writeStartArray();
			final boolean isNumerical = StringUtils.isNumericSpace(srcStr);
			// prefix matches first, then fill up with "contains" matches
			i = relatedResponseWrite(con, srcStr, reportId, userType, jGenerator, false, i, isNumerical);
			if (i < 8) {
				relatedResponseWrite(con, srcStr, reportId, userType, jGenerator, true, i, isNumerical);
			}
			jGenerator.writeEndArray();
			jGenerator.writeEndObject();
			return;
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while retriving the related reports list");
		}
	}

	String langPre = null;
	boolean isAdmin = false;
	private int relatedResponseWrite(final Connection con, final String srcStr, final int reportId, final String userType, final JsonGenerator jGenerator,
			final boolean isContains, int count, final boolean isNumerical) throws JsonGenerationException, SQLException, IOException, SmartReportException {
		ResultSet rs = null;
		int i = count;
		try {
			rs = DatabaseUtil.getResultSet(con, relatedGetQuery(srcStr, reportId, userType, isContains, isNumerical));
			while (rs.next() && i < 10) {
				i++;
				jGenerator.writeStartObject();
				jGenerator.writeNumberField("reportId", rs.getInt(1));
				jGenerator.writeStringField("reportName", rs.getString(2));
				jGenerator.writeNumberField("sel", 0);
				jGenerator.writeStringField("url", rs.getString(3));
				jGenerator.writeBooleanField("isAdmin", isAdmin);
				jGenerator.writeEndObject();
			}
		} catch (final SmartReportException e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while retriving the related reports list");
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while retriving the related reports list");
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (final SQLException e) {
				LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
			}
		}
		return i;
	}

	private String relatedGetQuery(String srcStr, final int reportId, final String userType, final boolean isContains, final boolean isNumerical) {
		String query = null;
		final String tbDbPrefix = ((RFWCommonUtil.isTrueBooks()) ? " ##HqUserName##." : "");
		// keep the search text, user name and language inside their string literals
		srcStr = escapeLiteral(srcStr);
		final String userName = escapeLiteral(userId);
		final String langCode = escapeLiteral(langPre);
		if (ConnectionUtil.databaseType == 2) {
			if (isNumerical) {
				query = "select cast(menu.reportid as varchar(10)) as report_id,";
			} else {
				query = "select menu.reportid,";
			}
			if (userType != null && "ROLE".equalsIgnoreCase(userType)) {
				query += "menu_name," + "('gfc/#/reports/'+cast(reportid as varchar(10))) link" + " from view_sr_users rem "
						+ " inner join dual on (rem.name='" + userName + "') " + "inner join wr_role_menus menu " + " on (menu.userid = rem.roleId) inner join "
						+ "SR_REPORT_BASE" + " on (menu.Reportid = REPORT_ID) where isnull(menu.reportid,0) > 0 "
						+ " and menu.reportid not in (select distinct RR_CHILD_REPORT_ID from sr_related_report where RR_PARENT_REPORT_ID=" + reportId + ") and ";
			} else {
				query += "menu_name,('gfc/#/reports/'+cast(reportid as varchar(10))) link  " + " from view_sr_users rem " + " inner join dual on (rem.name='"
						+ userName + "') " + "inner join wr_user_menus menu " + " on (menu.userid = rem.id) inner join " + "SR_REPORT_BASE"
						+ " on (menu.Reportid = REPORT_ID) where isnull(menu.reportid,0) > 0 "
						+ " and menu.reportid not in (select distinct RR_CHILD_REPORT_ID from sr_related_report where RR_PARENT_REPORT_ID=" + reportId + ") and ";
			}
			if (isNumerical) {
				if (isContains) {
					query += " report_id like '%" + srcStr + "%'  and report_id  not like '" + srcStr + "%'";
				} else {
					query += " report_id like '" + srcStr + "%' ";
				}
				query += " and report_id  <> '" + reportId + "'";
			} else {
				if (isContains) {
					query += " menu_name like '%" + srcStr + "%'  and menu_name not like '" + srcStr + "%'";
				} else {
					query += " menu_name like '" + srcStr + "%' ";
				}
				query += " and menu.reportid <> '" + reportId + "'";
			}
			query += " order by  menu.menu_name asc";
		} else {
			if (isNumerical) {
				query = "select rsm_menu_id,repName,rsm_menu_link,report_id from (select "
						+ " substr(rsm_menu_link, INSTR(rsm_menu_link, 'reportId') + 9, case when INSTR(substr(rsm_menu_link, INSTR(rsm_menu_link, 'reportId') + 9), '&') = 0 then length(rsm_menu_link) else INSTR(substr(rsm_menu_link, INSTR(rsm_menu_link, 'reportId') + 9), '&') - 1 end) as report_id,";
			} else {
				query = "select ";
			}
			query += "rsm_menu_id,ifnull(ifnull(ard_label_value,arm_en_value),rsm_menu_caption)  repName,  " + "rsm_menu_link from view_sr_users rem "
					+ "inner join ddual on (rem.name='" + userName + "')  " + "inner join" + tbDbPrefix + " rsm_menu_role rmr"
					+ " on (rmr.RMR_ROLE_ID=rem.roleId and RMR_MENU_STATUS=1) inner join  " + tbDbPrefix + "rsm_menu_master rmm on "
					+ "(rmm.rsm_menu_id=rmr.RMR_MENU_ID)  " + "left join " + baseDb + "appl_resource_master arm on " + "arm.arm_label_key=rsm_menu_caption left  " + "join "
					+ baseDb + "appl_resource_detail ard " + "on ard.ard_id=arm.arm_id and ard.ard_language_code='" + langCode + "'"
					+ "where RSM_MENU_LINK like '%reports/index.html%' "
					+ "and RSM_MENU_ID not in (select distinct RR_CHILD_REPORT_ID from sr_related_report " + " where RR_PARENT_REPORT_ID=" + reportId + ") ";
			if (isNumerical) {
				if (isContains) {
					query += " )inrQry where report_id like '%" + srcStr + "%'  and report_id not like '" + srcStr + "%'";
				} else {
					query += " )inrQry where report_id like '" + srcStr + "%' ";
				}
			} else {
				if (isContains) {
					query += " and ifnull(ifnull(ard_label_value,arm_en_value),rsm_menu_caption) like '%" + srcStr + "%'  "
							+ "and ifnull(ifnull(ard_label_value,arm_en_value),rsm_menu_caption) not like '" + srcStr + "%'";
				} else {
					query += " and ifnull(ifnull(ard_label_value,arm_en_value),rsm_menu_caption) like '" + srcStr + "%' ";
				}
			}
			query += " and RSM_MENU_LINK not like '%reports/index.html?reportId=" + reportId + "%'  order by repName  asc";
		}
		return query;
	}

	private static String escapeLiteral(final String value) {
		if (value == null) {
			return null;
		}
		String escaped = value;
		if (ConnectionUtil.databaseType != 2) {
			escaped = escaped.replace("\\", "\\\\");
		}
		return escaped.replace("'", "''");
	}

}
