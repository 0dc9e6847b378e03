/*
 * Serves the related-reports API for one parent report by listing, adding and removing the child
 * reports linked to it. Listing builds a single SQL query and hands it to ResponseGenerator, which
 * writes the rows to the JSON output under "relatedReports". Adding and deleting check the request
 * input first. When that input is missing they write the INVALID_PARA error text to the response
 * and stop; otherwise they pass the work to CommonUtil. Any failure other than a
 * SmartReportException is logged and rethrown as a SmartReportException with a generic message.
 */
package com.rennero.common.rfw.version2.core.relatedReport;

import com.rennero.common.rfw.util.APIErrorCodes;
import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.common.rfw.version2.helper.SmartReportApiHelper;
import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.common.rfw.version2.util.ResponseGenerator;
import com.rennero.raymedi.common.util.ConnectionUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonGenerator;

public class RelatedReport {

	String errorMessage;
	private ResponseGenerator responseGenerator = new ResponseGenerator();
	private static final Logger LOGGER = Logger.getLogger("RelatedReport.class");

	public void getRelatedReportList(int reportId, Connection con, JsonGenerator jGenerator, String userType) throws SmartReportException {

		errorMessage = "Exception while retrieving the related reports";
		String query;
		if (CommonUtil.checkWebReporter()) {

			// In web reporter mode, a userType of "ROLE" in any letter case joins the role menus
			// on the role id. Any other value, null included, joins the per-user menus on the user
			// id.
			String wr_condition = (userType != null && "ROLE".equalsIgnoreCase(userType) ? " wr_role_menus menu on (menu.userid = rem.roleId) " : " wr_user_menus menu on (menu.userid = rem.id) ");
			// Only children of reportId that appear in the current user's menus are returned; the
			// user name is escaped before it is placed in the literal. queryCond is appended
			// directly after "srb.", so it must be a condition on a report base column.
			query = " select distinct RR_CHILD_REPORT_ID reportId,rr_child_report_name reportName,rr_child_report_url url,rr_created_by as createdBy , srb.retail_outlet_id as productId  from view_sr_users rem " + " inner join dual on (rem.name='" + ConnectionUtil.getEscapeString(SmartReportApiHelper.userId) + "') "
					+ " inner join " + wr_condition + " inner join sr_related_report on (menu.Reportid = RR_CHILD_REPORT_ID and RR_PARENT_REPORT_ID=" + reportId + ") "
					+ " inner join sr_report_base srb on (srb.report_id=RR_CHILD_REPORT_ID and srb." + SmartReportApiHelper.queryCond + ")" + " where RR_PARENT_REPORT_ID=" + reportId + " order by reportName";
		} else {
			// Outside web reporter mode, child reports are matched to the report base by name
			// rather than id, and there is no filtering by the user's menus.
			query = " select distinct RR_CHILD_REPORT_ID reportId,rr_child_report_name reportName,rr_child_report_url url,rr_created_by createdBy , srb.retail_outlet_id as productId from sr_related_report "
					+ " inner join sr_report_base srb on (srb.REPORT_name=RR_CHILD_REPORT_NAME and srb." + SmartReportApiHelper.queryCond + ") "
					+ " where RR_PARENT_REPORT_ID=" + reportId + " order by reportName";
		}
		LOGGER.log(Level.INFO, "Query in getRelatedReportList::::" + query);
		// ResponseGenerator runs the query on the given connection and writes the result list
		// under the "relatedReports" key.
		responseGenerator.getReportList(query, con, jGenerator, "relatedReports");
	}

	public void addRelatedReport(int reportId, Connection con, HttpServletResponse response, Map requestBody) throws SmartReportException {
		try {
			// The value is cast to ArrayList, so any other type fails here and ends up wrapped by
			// the generic catch below.
			List relreports = (ArrayList) requestBody.get("relatedReports");
			if (relreports != null) {
				CommonUtil.addRelatedReport(reportId, con, response, relreports);
			} else {
				// A missing key is answered with error text only; no exception is thrown and
				// nothing is added.
				response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
			}
		} catch (SmartReportException e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while adding Related Reports");
		}
	}

	public void deleterelreport(int reportId, Connection con, HttpServletRequest request, HttpServletResponse response) throws SmartReportException {

		try {
			// The repId parameter is handed on as a string without being parsed.
			String relatedReportId = request.getParameter("repId");
			if (relatedReportId == null) {
				response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
				return;
			}
			CommonUtil.deleteRelatedReport(con, response, reportId, relatedReportId);
		} catch (SmartReportException e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while deleting related report ");
		}
	}
}
