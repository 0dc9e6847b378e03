/*
 * REST-style entry point for the report API. Each HTTP verb becomes an operation code, and the
 * path after the servlet path is split on '/'. The first segment is either a keyword accepted by
 * checkParam, or a numeric report id followed by an operation name. A report id must exist for the
 * product in SR_REPORT_BASE and, unless the login is a service account, pass the menu permission
 * check. Requests that pass go to the "apiHelper" helper; the rest get an APIErrorCodes error
 * body.
 */
package com.rennero.common.rfw.servlet;

import com.rennero.common.rfw.util.APIErrorCodes;
import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.common.rfw.versionhelper.ApiHelperInterface;
import com.rennero.common.rfw.versionhelper.HelperFactoryClass;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SmartReportAPIServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("SmartReportsAPIServlet.class");
    /**
     * Operation codes handed to the api helper as its type argument: GET maps to READ, POST to
     * CREATE, PUT to UPDATE and DELETE to DELETE.
     */
    private static final Integer CREATE = 1;
    private static final Integer READ = 2;
    private static final Integer UPDATE = 3;
    private static final Integer DELETE = 4;
    private static final String INVALID_REQ = "Invalid request";
    private static final String EXCEPTION = "Exception SmartReportAPIServlet ::";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processReq(READ, req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processReq(CREATE, req, resp);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processReq(UPDATE, req, resp);
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processReq(DELETE, req, resp);
    }

    private void processReq(int type, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Example: URI "/app/api/12/data" with servlet path "/api" gives index 4, plus 4 for the
        // path and 1 for the slash gives 9, so the remainder "12/data" splits into ["12", "data"].
        int m = request.getRequestURI().indexOf(request.getServletPath());
        LOGGER.log(Level.INFO, " request.getRequestURI() :: " + request.getRequestURI());
        LOGGER.log(Level.INFO, " request.getServletPath() :: " + request.getServletPath());
        m = m + request.getServletPath().length() + 1;
        // split drops trailing empty strings, so a remainder made only of slashes gives an empty
        // array and the 400 branch. A URI ending exactly at the servlet path makes m one past its
        // end, and substring throws.
        String[] apiParam = request.getRequestURI().substring(m).split("/");
        int apiParamLen = apiParam.length;
        LOGGER.log(Level.INFO, " type of request :: " + type);
        if (apiParamLen > 0) {
            // Set before processApi runs, because even the error codes it writes are sent as the
            // JSON body.
            response.setContentType("application/json");
            processApi(request, response, type, apiParam);
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request");
        }
    }

    private void processApi(HttpServletRequest request, HttpServletResponse response, int type, String[] apiParam) throws IOException {
        boolean changeMessage = false;
        try {
            String loginId = (String) request.getSession().getAttribute("LOGIN_ID");
            // A null login counts as an ordinary user; the domain test ignores case.
            Boolean isServiceUserLogin = loginId != null && loginId.toLowerCase().contains("@vendor.example");
            LOGGER.info(" ISSERVICEUSERLOGIN :::: " + isServiceUserLogin);
            long tOne = System.currentTimeMillis();
            String oprType = null;
            if (apiParam[0] != null) {
                int reportId = 0;
                boolean flg = false;
                // Used when the productId parameter is missing or blank; it also selects
                // RETAIL_OUTLET_ID in validateReportId.
                String productId = "5";
                String tempStr = request.getParameter("productId");
                if (tempStr != null && tempStr.trim().length() > 0) {
                    productId = tempStr;
                }
                LOGGER.log(Level.INFO, " length :: " + apiParam.length);
                if (checkParam(apiParam[0])) {
                    // Keyword calls leave reportId at 0 and skip both the existence and the
                    // permission checks.
                    oprType = apiParam[0];
                    flg = true;
                } else if (apiParam.length == 2 || apiParam.length == 3) {
                    reportId = Integer.parseInt(apiParam[0]);
                    oprType = apiParam[1].trim();
                    // The existence check comes first, so an unknown report yields
                    // INVALID_REPORT_ID rather than USER_PERMISSION.
                    flg = validateReportId(reportId, productId, request);
                    if (flg && !isServiceUserLogin) { // Service logins have access to all reports and menus.
                        flg = checkUserPermission(reportId, productId, request);
                        if (!flg) {
                            // Marks that the report exists but the user is denied, so the
                            // permission error is written instead of the invalid-id one.
                            changeMessage = true;
                        }
                    }
                }
                if (flg) {
                    ApiHelperInterface api = (ApiHelperInterface) HelperFactoryClass.getInstance(request,"apiHelper");
                    api.processRequest(reportId, request, response, type, oprType);
                } else {
                    if (changeMessage) {
                        response.getWriter().write(APIErrorCodes.Errors.USER_PERMISSION.toString());
                    } else {
                        response.getWriter().write(APIErrorCodes.Errors.INVALID_REPORT_ID.toString());
                    }
                }
            } else {
                LOGGER.log(Level.INFO, " reportId :: " + apiParam[0]);
                response.getWriter().write(APIErrorCodes.Errors.INVALID_REPORT_ID.toString());
            }
            long tTwo = System.currentTimeMillis();
            long timeTaken = tTwo - tOne;
            LOGGER.log(Level.INFO, " reportId :: " + oprType + ", Timetaken :: " + timeTaken);

        } catch (NumberFormatException e) {
            // After the error body is written, the unchecked exception is rethrown and leaves
            // doGet or doPost unhandled.
            LOGGER.log(Level.INFO, " Invalid reportId :: " + apiParam[0]);
            LOGGER.log(Level.INFO, EXCEPTION, e);
            response.getWriter().write(APIErrorCodes.Errors.INVALID_REPORT_ID.toString());
            throw e;
        } catch (Exception e) {
            // Every other failure, including SmartReportException from the database checks,
            // becomes a 400 response.
            LOGGER.log(Level.INFO, EXCEPTION, e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request");
        }
    }

    /**
     * Builds SQL text, not a prepared statement. In web-reporter mode it selects menu rows from
     * WR_USER_MENUS by user id, or from WR_ROLE_MENUS by role id for ROLE users. DE mode adds a
     * "raymedi.." prefix and a company filter. Otherwise it looks in rsm_menu_role for the role
     * against menus whose form name points at this report. Only productId goes through
     * ConnectionUtil.getEscapeString.
     */
    private String getUserPermissionQuery(String roleId, int reportId, String productId, HttpServletRequest request) {
        if(CommonUtil.checkWebReporter()){
            String dbNamePrefix = "";
            String viewName = "WR_USER_MENUS";
           
            String id = (String) request.getSession().getAttribute("USER_ID");
          
            String userType = (String)request.getSession().getAttribute("USER_TYPE");
            //For DE Web Reporter RFW Part,
            String retail_outlet_id= "";
            if (CommonUtil.isDEWebReporter()) {
                dbNamePrefix = "raymedi..";
                String c= (String)request.getSession().getAttribute("companyTRcode");
                // Drop the leading character and the trailing nine characters to get the company id
                c= c.substring(1, c.length()-9);
                retail_outlet_id = "  AND rem_comp_id="+c;
                LOGGER.log(Level.INFO, "Got this :- "+retail_outlet_id);
                
            }
           
            if("ROLE".equalsIgnoreCase(userType)){
                viewName = "WR_ROLE_MENUS";
                // Role-type users are matched by their role id in the role view rather than by
                // user id.
                id = roleId;
                
            }
            // The caller only tests whether at least one row comes back.
            return "Select menu_id,menu_name,parent_id,reportid from "+dbNamePrefix+viewName+" where userid="+id+retail_outlet_id+" and reportid=" + reportId+" order by ReportSequence";
        }
        return "select * from rsm_menu_role where rmr_role_id = " + roleId + " and rmr_menu_id in " +
            "(select rsm_menu_id from rsm_menu_master" +
            " where rsm_form_name like'%reports/index.html?reportId=" + reportId + "&productId=" + ConnectionUtil.getEscapeString(productId) + "%' " +
            " and RSM_MENU_INTERNALID in ('" + reportId + "'))";
    }

    /**
     * Grants access at once when PRODUCT_NAME is not HQ, or when no rsm_menu_master row references
     * this report and product. Otherwise access depends on getUserPermissionQuery returning a row.
     * Any error is rethrown as SmartReportException.
     */
    private boolean checkUserPermission(int reportId, String productId, HttpServletRequest request) throws SmartReportException, SQLException {
        Connection con = null;
        ResultSet rs = null;
        ResultSet menurs = null;
        boolean flg = false;
        try {
            /* Need to check user permission only for reports created from HQ Products */
            if (!"HQ".equalsIgnoreCase(ConnectionUtil.getDBConfigProperty("PRODUCT_NAME"))) {
                // The early returns still run the finally block, which closes the connection once
                // it has been opened.
                return true;
            }
            String roleId = (String) request.getSession().getAttribute("ROLE_ID");
            LOGGER.info(" ROLE ID ::::: " + roleId);
            con = CommonUtil.getConnection(request);
            String menuQuery = " SELECT * from rsm_menu_master where " +
                " rsm_form_name like ?  and RSM_MENU_INTERNALID in (?)";
            PreparedStatement menuPs = con.prepareStatement(menuQuery);
            menuPs.setString(1, "%reports/index.html?reportId=" + reportId + "&productId=" + productId + "%");
            menuPs.setString(2, String.valueOf(reportId));
            menurs = menuPs.executeQuery();
            if (!menurs.next()) {   // No need for permission check from the SQL view. Display the report
                return true;
            }
            rs = DatabaseUtil.getResultSet(con, getUserPermissionQuery(roleId, reportId, productId, request));
            if (rs.next()) {
                flg = true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, EXCEPTION, e);
            throw new SmartReportException(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (con != null) {
                con.close();
            }
        }
        return flg;
    }

    /**
     * Returns true when SR_REPORT_BASE holds at least one row with this report id and with
     * productId stored as RETAIL_OUTLET_ID. Errors become SmartReportException, and the finally
     * block closes the result set, statement and connection in that order.
     */
    private boolean validateReportId(int reportId, String productId, HttpServletRequest request) throws SmartReportException, SQLException {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean flg = false;
        try {
            con = CommonUtil.getConnection(request);
            ps = con.prepareStatement(" SELECT COUNT(*) FROM SR_REPORT_BASE WHERE REPORT_ID = ?  AND RETAIL_OUTLET_ID=?");
            ps.setInt(1, reportId);
            ps.setString(2, productId);
            rs = ps.executeQuery();
            int count = 0;
            if (rs.next()) {
                count = rs.getInt(1);
            }
            if (count > 0) {
                flg = true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, EXCEPTION, e);
            throw new SmartReportException(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (ps != null) {
                ps.close();
                ps = null;
            }
            if (con != null) {
                con.close();
                con = null;
            }
        }
        return flg;
    }

    /**
     * Keywords that need no report id. Matching ignores case, and null or any other value gives
     * false.
     */
    private boolean checkParam(String param) {
        boolean flg = false;
        if (param == null) {
            flg = false;
        } else if ("favoriteReports".equalsIgnoreCase(param)) {
            flg = true;
        } else if ("gengroupxls".equalsIgnoreCase(param)) {
            flg = true;
        } else if ("genpivotxls".equalsIgnoreCase(param)) {
            flg = true;
        } else if ("templates".equalsIgnoreCase(param)) {
            flg = true;
        } else if ("shortcut".equalsIgnoreCase(param)) {
            flg = true;
        } else if ("srUserList".equalsIgnoreCase(param)) {
            flg = true;
        } else if ("version".equalsIgnoreCase(param)) {
            flg = true;
        } else if ("schedules".equalsIgnoreCase(param)) {
            flg = true;
        } else if ("user".equalsIgnoreCase(param)) {
            flg = true;
        }
        return flg;
    }

}
