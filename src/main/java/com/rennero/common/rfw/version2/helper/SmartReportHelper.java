/*
 * Serves a report engine's JSON requests: processRequest reads the request body into a map and
 * picks a branch by its "moduleid" value, either an LOV lookup, an LOV query check, a pivot save,
 * or processQueryRequest. processQueryRequest turns the client's filter and sort lists into SQL
 * fragments (getFilterString, getSortString, getCombinedFilters), asks RFWSQLUtil for the report
 * query, and passes it to the export, summary, pivot or paged-grid writers, which stream JSON
 * through Jackson. Session attributes carry state between calls: "rfwDesigner", "rfwJasperProp"
 * plus the report id, and "total_row_count". Summary formatting and grid requests without a reload
 * therefore depend on an earlier data request. The metadata connection opened in processRequest is
 * closed there, while each writer opens and closes its own data-source connection.
 */
package com.rennero.common.rfw.version2.helper;

import com.rennero.common.rfw.util.PivotUtil;
import com.rennero.common.rfw.util.SmartReportDesigner;
import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.common.rfw.version2.common.SessionDefaults;
import com.rennero.common.rfw.version2.core.meta.MetaColumns;
import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.common.rfw.version2.util.RFWSQLUtil;
import com.rennero.common.rfw.versionhelper.ApiHelperInterface;
import com.rennero.raymedi.common.db.CustomView;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.JSONUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.ibm.icu.text.DecimalFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.json.JSONObject;

/**
 * Holds no instance state; everything a request needs travels through the request, its session,
 * the parsed body map and the connections handed down from processRequest.
 */
public class SmartReportHelper implements ApiHelperInterface {

    /**
     * These are values of the body field "moduleid". processRequest compares them with equals, so
     * case matters there; processQueryRequest uses equalsIgnoreCase for the data and summary check
     * and equals elsewhere.
     */
    private static final String MODULE_REPORT_DATA = "1001";
    private static final String MODULE_SUMMARY = "1002";
    private static final String MODULE_EXPORT = "1004";
    private static final String MODULE_PIVOT = "1008";
    private static final String MODULE_AJAX = "1021";
    private static final String MODULE_TEST_QUERY = "1023";
    private static final String MODULE_TEST_LOV = "1024";
    private static final String MODULE_SAVE_PIVOT = "3011";
    /**
     * These double as JSON keys in the responses and as log prefixes; LABEL_SORT is logged when
     * either a sort list or a filter list fails to convert.
     */
    private static final String LABEL_EXCEPTION = "Exception :: ";
    private static final String LABEL_SORT = "Sorting string";
    private static final String LABEL_MESSAGE = "message";
    private static final String LABEL_STATUS = "status";
    private static final String LABEL_COLCOUNT = "colCount";
    private static final String LABEL_ERROR = "error";
    private static final String LABEL_REPORTID = "reportId";
    /**
     * applyFormat parses stored values with STR_DATE for type D columns and with STR_DATE followed
     * by STR_TIME for type M, so database text must arrive in year-month-day order, plus
     * hour:minute:second for M.
     */
    private static final String STR_DATE = "yyyy-MM-dd";
    private static final String STR_TIME = " HH:mm:ss";
    private static final Logger LOGGER = Logger.getLogger("SmartReportHelper.class");

    @Override
    public void processRequest(int reportId, HttpServletRequest request, HttpServletResponse response, int type,
            String oprType) {

    }

    /**
     * Entry point for the JSON API. Any exception, including a malformed body or a non-numeric id,
     * is logged at INFO and swallowed, so the client may get an empty or partial response. The
     * connection from CommonUtil.getConnection is closed in the finally block after whichever
     * branch ran.
     */
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response) {
        Connection con = null;
        Map clientParameters = null;

        try {
            con = CommonUtil.getConnection(request);
            response.setContentType("application/json");

            // Defaults to 5 unless a non-blank "productId" query parameter is present; a
            // non-numeric value throws NumberFormatException, which the outer catch logs.
            int productId = 5;

            StringBuilder jsonBuilder = new StringBuilder();
            String dataStr = null;
            // Line breaks are dropped while reading, which leaves a JSON body intact because they
            // are only whitespace between tokens.
            BufferedReader br = request.getReader();
            while ((dataStr = br.readLine()) != null) {
                jsonBuilder.append(dataStr);
            }

            // The tax type is derived from the request's filter range and written to the session
            // on every call, before the body is parsed and whichever branch is chosen.
            String taxType = CommonUtil.getTaxTypeBasedOnFilterRange(request);
            LOGGER.log(Level.INFO, "tax type :::: " + taxType);
            request.getSession().setAttribute("taxType", taxType);
            // The body is parsed only when it is non-empty; the branches below cast the map's
            // values to String, List or HashMap depending on the key.
            if (jsonBuilder.length() > 0) {
                JSONObject o = new JSONObject(jsonBuilder.toString());
                clientParameters = JSONUtil.getHashMap(o);
            }
            request.setAttribute("procedure_arg", "0");

            // The sub and popup flags are copied from query parameters to request attributes only
            // when set, so code further down sees them as attributes rather than parameters.
            boolean isSub = "yes".equalsIgnoreCase(request.getParameter("sub"));
            if (isSub) {
                request.setAttribute("sub", "yes");
            }
            String popup = request.getParameter("popup");
            if ("true".equalsIgnoreCase(popup)) {
                request.setAttribute("popup", "true");
            }
            // moduleId and reportId come from the JSON body, while productId comes from the query
            // string.
            String moduleId = (String) clientParameters.get("moduleid");
            String reportId = (String) clientParameters.get(LABEL_REPORTID);
            String prodId = request.getParameter("productId");
            if (prodId != null && prodId.trim().length() > 0) {
                productId = Integer.parseInt(prodId);
            }

            String userId = (String) request.getSession().getAttribute("LOGIN_ID");

            // Dispatch: MODULE_AJAX goes to the type-ahead LOV, MODULE_TEST_LOV checks every LOV
            // query of the report, MODULE_SAVE_PIVOT stores a pivot layout, and every other module
            // id falls through to processQueryRequest.
            if (MODULE_AJAX.equals(moduleId)) {
                processAjaxLov(response, clientParameters, con);
            } else if (MODULE_TEST_LOV.equals(moduleId)) {
                // reportId is the string from the body, so a missing or non-numeric value fails
                // here before any output is written.
                String lovRes = processLOVQuery(request, con, Integer.parseInt(reportId), userId, productId);
                response.setContentType("text/html; charset=UTF-8");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                // processLOVQuery returns an empty string when every LOV query ran, the failing
                // column names run together otherwise, or "-1" when the check itself failed. The
                // client receives that text as HTML rather than JSON.
                if (lovRes != null) {
                    out.print(lovRes);
                } else {
                    out.print("-1");
                }
                out.close();
            } else if (MODULE_SAVE_PIVOT.equals(moduleId)) {
                PrintWriter out = null;
                out = response.getWriter();
                Map columnsMap = null;
                // colData is the nested map of the pivot layout from the body. The string returned
                // by CommonUtil.savePivot is written to the client unchanged.
                columnsMap = (HashMap) clientParameters.get("colData");
                String output = CommonUtil.savePivot(con, reportId, userId, columnsMap);
                out.write(output);
            } else {
                processQueryRequest(request, response, clientParameters, con, moduleId, productId);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
        } finally {
            // Helpers receive con but leave it open; this is the one place that closes it.
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, LABEL_EXCEPTION, ex);
            }
        }
    }

    /**
     * Builds and runs the report query for the data, summary, export, pivot and test-query
     * modules. Order matters. The export shortcut and the procedure run come first, pivot and test
     * query return before the filtered query is built, and summary, export and data use the query
     * built from the filters. Failures write {"error":"1"} unless a branch has already returned.
     */
    private static void processQueryRequest(HttpServletRequest request, HttpServletResponse response,
            Map clientParameters, Connection con, String moduleId, int productId) {
        String sort = null;
        String filters = null;
        String sumFil = null;
        String query = null;

        String isProcedureReport = null;
        String grpCol = null;
        ResultSet proRs = null;
        ResultSet myRs = null;
        boolean hasParamCheck = false;
        // getSortString fills this list with the sort column names minus their direction, and it
        // is passed to every RFWSQLUtil.getQuery call below.
        List<String> sortStrWithoutOrder = new ArrayList<String>();

        try {
            SessionDefaults sessionDefault = new SessionDefaults(request);
            List bSort = (ArrayList) clientParameters.get("sort");
            List bFilters = (ArrayList) clientParameters.get("filters");
            List sumFilters = (ArrayList) clientParameters.get("sumFilters");
            // Decimal places used to round numeric columns in filter comparisons, keyed by kind. A
            // missing parameter becomes "0", and integer columns are fixed at "0".
            HashMap<String, String> reportDecimalFormats = new HashMap<String, String>();

            reportDecimalFormats.put("cur_decimal",
                    request.getParameter("cur_decimal") == null ? "0" : request.getParameter("cur_decimal"));
            reportDecimalFormats.put("num_decimal",
                    request.getParameter("num_decimal") == null ? "0" : request.getParameter("num_decimal"));
            reportDecimalFormats.put("qty_decimal",
                    request.getParameter("qty_decimal") == null ? "0" : request.getParameter("qty_decimal"));
            reportDecimalFormats.put("int_decimal", "0");
            List advFilters = (ArrayList) clientParameters.get("advFilters");
            List advSumFilters = (ArrayList) clientParameters.get("advSumFilters");
            // Only the data and summary modules read hasParamCheckListOrParamList, and the key
            // must be present for them or toString fails into the catch. The flag decides whether
            // getFilterString escapes with one backslash or two.
            if (moduleId.equalsIgnoreCase(MODULE_REPORT_DATA) || moduleId.equalsIgnoreCase(MODULE_SUMMARY)) {
                hasParamCheck = clientParameters.get("hasParamCheckListOrParamList").toString()
                        .equalsIgnoreCase("true");
            }
            int reportId = Integer.parseInt((String) clientParameters.get(LABEL_REPORTID));
            String dipCond = (String) clientParameters.get("dipsQry");
            String userId = (String) request.getSession().getAttribute("LOGIN_ID");

            // UTC conversion applies only when SetupConfig enables it and the session holds a
            // TIME_ZONE; without a zone the values stay as stored.
            boolean isUTCEnabled = false;
            String userTimeZone = null;
            if (request != null) {
                isUTCEnabled = SetupConfig.isUTCEnabled;
                userTimeZone = (String) request.getSession().getAttribute("TIME_ZONE");
                if (userTimeZone == null) {
                    isUTCEnabled = false;
                }
            }

            // Falls back to 1 when "invtype" is absent; getAccountType also maps out-of-range or
            // unparsable values to 1. The result is stored in the session as a string.
            int invType = 1;
            // Starts from the client's dipsQry text; filter captions are appended after it below,
            // and the whole text goes to CommonUtil.exportReport as the display condition.
            StringBuilder dispCondition = new StringBuilder();
            dispCondition.setLength(0);
            if (dipCond != null && dipCond.trim().length() > 0) {
                dispCondition.append(dipCond);
            }
            String accType = (String) clientParameters.get("invtype");
            if (accType != null) {
                invType = getAccountType(accType);
            }

            request.getSession().setAttribute("srAccountType", "" + invType);

            boolean procedureSuccess = true;
            isProcedureReport = (String) clientParameters.get("isProcedureReport");
            grpCol = (String) clientParameters.get("groupby");
            query = null;

            // The same Hashtable instance is passed to RFWSQLUtil.getQuery and later to
            // getJasperProp, so anything getQuery puts into it reaches the jasper properties.
            Hashtable htable = new Hashtable();
            /*
             * For jasper properties
             */
            if (MODULE_EXPORT.equals(moduleId)) {
                SmartReportDesigner reportDesigner = null;
                reportDesigner = (SmartReportDesigner) request.getSession().getAttribute("rfwDesigner");
                int repId = 0;
                if (reportDesigner != null) {
                    repId = Integer.parseInt(reportDesigner.getReportId());
                }
                String needJasperGen = (String) clientParameters.get("needJasperGen");
                LOGGER.log(Level.INFO,
                        " Report Ids :::: JasperReportId ::" + repId + ", RequestedReportId ::" + reportId);
                if (repId == reportId && (needJasperGen == null || "FALSE".equalsIgnoreCase(needJasperGen))) {
                    LOGGER.log(Level.INFO, " Jasper properties generation not required");
                    List repWidth = (ArrayList) clientParameters.get("repWidth");
                    CommonUtil.changeExpWidth(request, repWidth, reportId, userId, productId);
                    response.getWriter().write("{\"status\":\"success\",\"message\":\"jasper updated\"}");
                    return;
                } else {
                    LOGGER.log(Level.INFO, " Jasper properties generation required");
                }
            }

            // For a test query the procedure flag is read from SR_REPORT_BASE instead of trusting
            // the client: a non-blank PROCEDURE_REPORT sets isProcedureReport to TRUE, otherwise
            // FALSE. Category reports have their category columns inserted or deleted before the
            // query is built.
            if (MODULE_TEST_QUERY.equals(moduleId)) {
                int isCategoryReport = 0;
                boolean isProcedureRep = false;
                myRs = DatabaseUtil.getResultSet(con,
                        "select ifnull(PROCEDURE_REPORT,' '),ifnull(IS_CATEGORY,0) from SR_REPORT_BASE where REPORT_ID = "
                                + reportId + " and  retail_outlet_id = " + productId);
                if (myRs.next()) {
                    String procedure = myRs.getString(1);
                    isCategoryReport = myRs.getInt(2);
                    if (procedure != null && procedure.trim().length() > 0) {
                        isProcedureReport = "TRUE";
                        isProcedureRep = true;
                    } else {
                        isProcedureReport = "FALSE";
                    }
                }
                myRs.close();
                myRs = null;
                if (isCategoryReport == 1) {
                    CommonUtil.insertDeleteCatCols(request, con, reportId, productId, null, null);
                }
            }
            // The report's procedure runs only for the pivot, test-query and data modules when the
            // procedure flag is TRUE. Any failure sets procedureSuccess to false, so the data
            // writer later sends an empty data array. A message containing the resource-busy text
            // is instead returned at once as {"error": message}.
            if ("TRUE".equalsIgnoreCase(isProcedureReport) && (MODULE_PIVOT.equals(moduleId)
                    || MODULE_TEST_QUERY.equals(moduleId) || MODULE_REPORT_DATA.equals(moduleId))) {
                try {
                    procedureSuccess = CommonUtil.executeReportProcedure(con, request, reportId, productId, null);
                } catch (Exception e) {
                    String procErr = e.getMessage();
                    procedureSuccess = false;
                    LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
                    if (procErr != null && procErr.toLowerCase()
                            .indexOf("ora-00054: resource busy and acquire with nowait specified") > -1) {
                        JsonGenerator jGenerator = null;
                        JsonFactory jfactory = new JsonFactory();
                        try {
                            PrintWriter outjack = response.getWriter();
                            jGenerator = jfactory.createJsonGenerator(outjack);
                            jGenerator.writeStartObject();
                            jGenerator.writeFieldName(LABEL_ERROR);
                            jGenerator.writeString(e.getMessage());
                            jGenerator.writeEndObject();
                            jGenerator.close();
                            jGenerator = null;
                            return;
                        } catch (IOException e1) {
                            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e1);
                            return;
                        }
                    }

                }
            }
            // Pivot returns before the filtered query is built because PivotUtil constructs its
            // own query from the colData layout.
            if (MODULE_PIVOT.equals(moduleId)) {
                processPivotConstruction(request, response, clientParameters, con, productId);
                return;
            }
            // A test query builds the report query with no sort or filter and returns it as plain
            // text, or "error" when getQuery gives null.
            if (MODULE_TEST_QUERY.equals(moduleId)) {
                response.setContentType("text/html; charset=UTF-8");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                query = RFWSQLUtil.getQuery(con, reportId, null, null, null, null, htable, request, invType, productId,
                        userId, false, grpCol, false, sortStrWithoutOrder);
                if (query != null) {
                    out.print(query);
                } else {
                    out.print("error");
                }
                out.close();
                return;
            }
            // Exports of grouped reports are built without sorting, and the client's groupby is
            // dropped for every export.
            boolean needSort = true;
            if (MODULE_EXPORT.equals(moduleId)) {
                boolean isGrpReport = CommonUtil.checkIsGroupedReport(con, userId, reportId, productId);
                needSort = !isGrpReport;
                grpCol = null;
            }
            // Filter and sort fragments are built only when at least one of the five lists has
            // entries; otherwise the unfiltered query is used. Base and advanced filters are
            // joined with "and" into the row filter, and summary and advanced summary filters are
            // joined the same way into the summary filter.
            if (checkFilterAndSort(bFilters, sumFilters, bSort, advFilters, advSumFilters)) {
                sort = getSortString(bSort, sortStrWithoutOrder);
                filters = null;
                sumFil = null;
                String tempFilters = getFilterString(bFilters, isUTCEnabled, userTimeZone, hasParamCheck,
                        reportDecimalFormats);
                String tempSumFil = getFilterString(sumFilters, isUTCEnabled, userTimeZone, hasParamCheck,
                        reportDecimalFormats);
                String tempAdvFils = getFilterString(advFilters, isUTCEnabled, userTimeZone, hasParamCheck,
                        reportDecimalFormats);
                String tempAdvSFils = getFilterString(advSumFilters, isUTCEnabled, userTimeZone, hasParamCheck,
                        reportDecimalFormats);
                filters = getCombinedFilters(tempFilters, tempAdvFils);
                sumFil = getCombinedFilters(tempSumFil, tempAdvSFils);

                // Only the captions of base and summary filters reach the display text; advanced
                // filters are left out. For example, dipsQry "Branch A" plus a filter with caption
                // Name, opt is and value 'Bob' gives "Branch A, Name is  Bob", since getFilterDisp
                // removes apostrophes.
                String filDisp = getFilterDisp(bFilters);
                String sumFilDisp = getFilterDisp(sumFilters);
                if (filDisp != null && filDisp.length() > 0) {
                    if (dispCondition.length() > 0) {
                        dispCondition.append(", ");
                    }
                    dispCondition.append(filDisp);
                }
                if (sumFilDisp != null && sumFilDisp.length() > 0) {
                    if (dispCondition.length() > 0) {
                        dispCondition.append(", ");
                    }
                    dispCondition.append(sumFilDisp);
                }
                // The sort string passes through CommonUtil.getTitlereplace only after
                // sortStrWithoutOrder was filled, so that list keeps the names as getSortString
                // produced them.
                sort = CommonUtil.getTitlereplace(sort);
                query = RFWSQLUtil.getQuery(con, reportId, null, sort, filters, sumFil, htable, request, invType,
                        productId, userId, needSort, grpCol, false, sortStrWithoutOrder);
            } else {
                query = RFWSQLUtil.getQuery(con, reportId, null, null, null, null, htable, request, invType, productId,
                        userId, needSort, grpCol, false, sortStrWithoutOrder);
            }
            // The summary module builds its own totals query inside processSummaryQuery through
            // RFWSQLUtil.getSummaryQuery.
            if (MODULE_SUMMARY.equals(moduleId)) {
                processSummaryQuery(request, response, clientParameters, con, reportId, invType, productId);
                return;
            }

            // Export reports its outcome as a status and message object: success when
            // processExportQuery finished, error when it caught an exception.
            if (MODULE_EXPORT.equals(moduleId)) {
                boolean flg = processExportQuery(request, clientParameters, con, reportId, query, htable, dispCondition,
                        productId);
                if (flg) {
                    response.getWriter().write("{\"status\":\"success\",\"message\":\"jasper updated\"}");
                } else {
                    response.getWriter().write("{\"status\":\"error\",\"message\":\"Internal server error\"}");
                }
                return;
            }
            // A data request replaces the session designer with one holding this query before the
            // rows are streamed.
            if (MODULE_REPORT_DATA.equals(moduleId)) {
                SmartReportDesigner reportDesigner = new SmartReportDesigner();
                reportDesigner.setQuery(query);
                request.getSession().setAttribute("rfwDesigner", reportDesigner);
                processReportDataQuery(request, response, clientParameters, con, query, htable, procedureSuccess,
                        dispCondition, productId, sessionDefault);
            }
        } catch (Exception e) {
            // Whatever a branch wrote before failing stays in the response, and {"error":"1"} is
            // appended after it.
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
            JsonGenerator jGenerator = null;
            JsonFactory jfactory = new JsonFactory();
            try {
                PrintWriter outjack = response.getWriter();
                jGenerator = jfactory.createJsonGenerator(outjack);
                jGenerator.writeStartObject();
                jGenerator.writeFieldName(LABEL_ERROR);
                jGenerator.writeString("1");
                jGenerator.writeEndObject();
                jGenerator.close();
                jGenerator = null;
            } catch (IOException e1) {
                LOGGER.log(Level.INFO, LABEL_EXCEPTION, e1);
            }
        } finally {
            // myRs is closed and nulled inside the test-query branch, so this block only closes it
            // when that branch failed midway.
            try {
                if (proRs != null) {
                    proRs.close();
                    proRs = null;
                }
                if (myRs != null) {
                    myRs.close();
                    myRs = null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
            }
        }

    }

    /**
     * Joins two fragments with " and ". For example, " ( a = 1 ) " and " ( b = 2 ) " give " ( a =
     * 1 )  and  ( b = 2 )  ". A fragment that is null or only whitespace, such as the " " that
     * getFilterString returns on error, counts as absent, and with both absent the result is "".
     */
    private static String getCombinedFilters(String tempFilters, String tempAdvFils) {
        String retStr = "";
        if (tempAdvFils != null && tempAdvFils.trim().length() > 0) {
            if (tempFilters != null && tempFilters.trim().length() > 0) {
                retStr = tempFilters + " and " + tempAdvFils + " ";
            } else {
                retStr = tempAdvFils;
            }
        } else if (tempFilters != null && tempFilters.trim().length() > 0) {
            retStr = tempFilters;
        }
        LOGGER.log(Level.INFO, " Returend Filters :::: " + retStr);
        return retStr;
    }

    /**
     * Returns true when any of the five lists is non-null and non-empty; a null list counts the
     * same as an empty one.
     */
    private static boolean checkFilterAndSort(List bFilters, List sumFilters, List bSort, List advFilter,
            List advSumFilters) {
        boolean flg = false;
        if (bFilters != null && !bFilters.isEmpty()) {
            flg = true;
        } else if (sumFilters != null && !sumFilters.isEmpty()) {
            flg = true;
        } else if (bSort != null && !bSort.isEmpty()) {
            flg = true;
        } else if (advFilter != null && !advFilter.isEmpty()) {
            flg = true;
        } else if (advSumFilters != null && !advSumFilters.isEmpty()) {
            flg = true;
        }
        return flg;
    }

    /**
     * Keeps parsed values from 0 to 2 and maps everything else to 1. For example, "0" gives 0, "5"
     * gives 1, and "x" gives 1 after the parse failure is logged.
     */
    private static int getAccountType(String accType) {
        int invType = 1;
        try {
            invType = Integer.parseInt(accType);
            if (invType > 2 || invType < 0) {
                invType = 1;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Invalid account type " + accType);
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
        }
        return invType;
    }

    /**
     * Runs the report query once on the report's data source so CustomView can derive the jasper
     * properties, stores them as the request attribute jasper_prop, then calls
     * CommonUtil.exportReport and saves the column widths. Returns false on any exception. It
     * closes its own result set and data connection but leaves con open.
     */
    private static boolean processExportQuery(HttpServletRequest request, Map clientParameters, Connection con,
            int reportId, String query, Hashtable htable, StringBuilder dispCondition, int productId) {
        ResultSet rs = null;
        Connection dataCon = null;
        String dbResource = null;
        try {
            dbResource = CommonUtil.getDsName(con, request, reportId, productId);
            String login_id = "";
            dataCon = ConnectionUtil.getConnection(dbResource);
            if (request != null) {
                login_id = (String) request.getSession().getAttribute("LOGIN_ID");
            }

            String reportname = (String) clientParameters.get("reportname");

            // When databaseType is 1 both connections get setRevertSession; when it is 2 both are
            // switched to READ_UNCOMMITTED before the query runs.
            if (ConnectionUtil.databaseType == 1) {
                ConnectionUtil.setRevertSession(con);
                ConnectionUtil.setRevertSession(dataCon);
            } else if (ConnectionUtil.databaseType == 2) {
                con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                dataCon.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            }
            rs = DatabaseUtil.getResultSet(dataCon, query);
            CustomView resultSet = new CustomView(rs);

            Hashtable jasperProp = new java.util.Hashtable();
            jasperProp = RFWSQLUtil.getJasperProp(resultSet, htable, con);
            request.setAttribute("jasper_prop", jasperProp);
            // Company names are gathered only when checkWebReporter() is true and
            // isDEWebReporter() is false.
            if (CommonUtil.checkWebReporter() && !CommonUtil.isDEWebReporter()) {
                getCompanyName(request, con, reportId, productId);
            }
            CommonUtil.exportReport(request, query, dispCondition.toString(), jasperProp, reportname, reportId + "",
                    dbResource);
            List repWidth = (ArrayList) clientParameters.get("repWidth");
            CommonUtil.changeExpWidth(request, repWidth, reportId, login_id, productId);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
            return false;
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
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, LABEL_EXCEPTION, ex);
            }
        }
    }

    /**
     * Finds the report field whose LOV table name contains med_company. That field's SQL_COLUMN
     * names a request parameter holding comma-separated ids, and apostrophes in it are doubled.
     * For example, "3,7" becomes where mc_id in ('3','7'). With no such field or parameter, every
     * company name is read. Names are joined with commas into session attribute COMPANY_NAME, and
     * nothing is stored when none were found.
     */
    private static void getCompanyName(HttpServletRequest request, Connection con, int reportId, int productId) {
        ResultSet compRs = null;
        StringBuilder compList = new StringBuilder();
        compList.setLength(0);
        try {
            String companyStr = null;
            compRs = DatabaseUtil.getResultSet(con,
                    " select SQL_COLUMN from SR_REPORT_FIELD where REPORT_ID = " + reportId
                            + " and LOV_TABNAME like '%med_company%' and is_col_need = 1 and retail_outlet_id="
                            + productId);
            if (compRs.next()) {
                companyStr = compRs.getString(1);
            }
            compRs.close();
            compRs = null;
            String compId = " ";
            StringBuilder companyQry = new StringBuilder("select mc_name from med_company");
            if (companyStr != null && companyStr.trim().length() > 0) {
                compId = request.getParameter(companyStr);
                if (compId != null) {
                    companyQry.append(" where mc_id in ('" + compId.replace("'", "''").replace(",", "','") + "')");
                }
            }
            compRs = DatabaseUtil.getResultSet(con, companyQry.toString());
            while (compRs.next()) {
                if (compList.length() > 0) {
                    compList.append(",");
                }
                compList.append(compRs.getString(1));
            }
            if (request != null && compList.length() > 0) {
                request.getSession(false).setAttribute("COMPANY_NAME", compList.toString());
            }
            compRs.close();
            compRs = null;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
        } finally {
            if (compRs != null) {
                try {
                    compRs.close();
                    compRs = null;
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
                }
            }
        }
    }

    /**
     * Streams one page of report rows as {columns..., "data":[...], "rowCount":n}. It runs the
     * paged query on a scrollable statement, audits its run time, reads or recomputes the total
     * row count, optionally writes column metadata, derives jasper properties from the page and
     * then rewinds it to emit rows. A failure appends a status and message to the open object.
     */
    private static void processReportDataQuery(HttpServletRequest request, HttpServletResponse response,
            Map clientParameters, Connection con, String query, Hashtable htable, boolean procedureSuccess,
            StringBuilder dispCondition, int productId, SessionDefaults sessionDefault) {

        JsonGenerator jGenerator = null;
        ResultSet rs = null;
        ResultSet rsTotalCount = null;
        Connection dataCon = null;
        Connection reportAuditCon = null;
        String dbResource = null;
        String timeZone = null;
        boolean isUTCEnabled = false;
        int slNo = 0;
        Statement stmt = null;
        try {
            int reportId = Integer.parseInt((String) clientParameters.get(LABEL_REPORTID));
            String userId = (String) request.getSession().getAttribute("LOGIN_ID");
            boolean isScreen = true;
            Hashtable jasperProp = new java.util.Hashtable();
            // Column metadata starts enabled for grouped reports, and the client can force it with
            // needColumns TRUE; it is also written for procedure reports whose procedure
            // succeeded.
            boolean needColumns = CommonUtil.checkIsGroupedReport(con, userId, reportId, productId);

            isUTCEnabled = SetupConfig.isUTCEnabled;
            timeZone = (String) request.getSession().getAttribute("TIME_ZONE");
            // Dates are converted only when UTC is enabled and the session carries a non-blank
            // TIME_ZONE.
            if (isUTCEnabled && (timeZone == null || timeZone.trim().length() <= 0)) {
                isUTCEnabled = false;
                LOGGER.log(Level.INFO, " Timezone is null in the session");
            }
            String isProcedureReport = (String) clientParameters.get("isProcedureReport");

            String needColumnStr = (String) clientParameters.get("needColumns");

            String isTab = (String) request.getSession().getAttribute("IS_TAB");
            String isMobile = (String) request.getSession().getAttribute("IS_MOBILE");

            if (needColumnStr != null && "TRUE".equalsIgnoreCase(needColumnStr)) {
                needColumns = true;
            }
            // Tablet and mobile sessions get isScreen false, which is passed to
            // constructReportJColumns.
            if ("TRUE".equalsIgnoreCase(isTab) || "TRUE".equalsIgnoreCase(isMobile)) {
                isScreen = false;
            }
            dbResource = CommonUtil.getDsName(con, request, reportId, productId);
            dataCon = ConnectionUtil.getConnection(dbResource);
            reportAuditCon = CommonUtil.getConnection(request);
            JsonFactory jfactory = new JsonFactory();
            PrintWriter outjack = response.getWriter();
            jGenerator = jfactory.createJsonGenerator(outjack);
            // iDisplayStart and iDisplayLength select the page window. Serial numbers continue
            // from the start offset, so with iDisplayStart 20 the first row gets SlNo 21.
            int maxRec = Integer.parseInt((String) clientParameters.get("iDisplayLength"));
            int recStart = Integer.parseInt((String) clientParameters.get("iDisplayStart"));
            slNo = recStart;
            // The client's colCount is only logged and then replaced by the size of the static
            // RFWSQLUtil.columnsTitleList. That list, read after getQuery ran in
            // processQueryRequest, decides how many columns each row emits and what their titles
            // are.
            int colCount = Integer.parseInt((String) clientParameters.get(LABEL_COLCOUNT));

            // Boolean.valueOf accepts "true" in any case. Then the full count is recomputed and
            // cached in the session as total_row_count; any other value reuses the cached count
            // from an earlier request.
            String isCountRequired = (String) clientParameters.get("isGridReload");
            boolean isRowTotalRequired = Boolean.valueOf(isCountRequired);

            LOGGER.log(Level.INFO, "Before init :: " + colCount);
            colCount = RFWSQLUtil.columnsTitleList.size();
            LOGGER.log(Level.INFO, "After init :: " + colCount);
            String grpCol = (String) clientParameters.get("groupby");
            String reportname = (String) clientParameters.get("reportname");

            if (ConnectionUtil.databaseType == 1) {
                ConnectionUtil.setRevertSession(con);
                ConnectionUtil.setRevertSession(dataCon);
            }
            // The outer object is opened before the success check, so both branches share the
            // writeEndObject after them.
            jGenerator.writeStartObject();

            if (procedureSuccess) {
                // The query first passes through RFWSQLUtil.getLimitQuery and then
                // ConnectionUtil.getLimitQuery with the start and length, which yields the paged
                // SQL.
                String limitquery = RFWSQLUtil.getLimitQuery(query);
                String sessionId = request.getSession().getId();
                if (ConnectionUtil.databaseType == 2) {
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                    dataCon.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }
                // The measured time covers only the paged query. reportAudit writes it on a
                // separate connection, and an audit failure throws, sending the whole response to
                // the error path.
                long tOne = System.currentTimeMillis();

                String limitQuery_2 = ConnectionUtil.getLimitQuery(limitquery, recStart, maxRec);
                // Scrollable so the result set can be rewound after building the jasper properties
                stmt = dataCon.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                rs = stmt.executeQuery(limitQuery_2);

                long tTwo = System.currentTimeMillis();
                long timeTaken = tTwo - tOne;
                reportAudit(userId, sessionId, timeTaken, reportId + "", reportAuditCon, productId);

                String totalcount = "0";

                if (query != null) {
                    if (isRowTotalRequired) {
                        // Only the total count query sees the full result set; the page itself
                        // comes from limitQuery_2.
                        totalcount = getReportTotalCount(dataCon, query, grpCol);
                        request.getSession().setAttribute("total_row_count", totalcount);
                    } else {
                        totalcount = (String) request.getSession().getAttribute("total_row_count");
                    }
                }

                if (("TRUE".equalsIgnoreCase(isProcedureReport) && procedureSuccess) || needColumns) {
                    MetaColumns metaColumns = new MetaColumns();
                    metaColumns.constructReportJColumns(con, reportId, jGenerator, userId, productId, isScreen, grpCol,
                            false, sessionDefault, request);
                }

                jGenerator.writeFieldName("data");
                jGenerator.writeStartArray();

                // When databaseType is 2 every result-set index is shifted by one. For example,
                // title 0 reads column 2, so the first returned column is skipped.
                int idx = 0;
                if (ConnectionUtil.databaseType == 2) {
                    idx = 1;
                }

                rs.getMetaData();
                int i = 0;
                // The jasper properties come from the current page through CustomView and are
                // stored per report in the session, where processSummaryQuery later finds them.
                // rs.beforeFirst then rewinds the page, which works only because the statement was
                // created scroll-insensitive.
                CustomView resultSet = new CustomView(rs);
                jasperProp = RFWSQLUtil.getJasperProp(resultSet, htable, con);
                request.getSession().setAttribute("rfwJasperProp" + reportId, jasperProp);
                rs.beforeFirst();
                LOGGER.log(Level.INFO, "arraylist size ::::: " + colCount);
                while (rs.next()) {
                    jGenerator.writeStartObject();
                    jGenerator.writeFieldName("SlNo");
                    slNo++;
                    jGenerator.writeNumber(slNo);
                    for (i = 0; i < colCount; i++) {
                        String colTitle = RFWSQLUtil.columnsTitleList.get(i);
                        String colName = rs.getMetaData().getColumnName(i + 1 + idx);

                        // With UTC on, a value counts as a date when its JDBC type is DATE or
                        // TIMESTAMP, or when its start parses under the lenient yyyy-MM-dd pattern
                        // with trailing text ignored. Text such as 12-5-7A therefore also counts
                        // and is converted to the user's zone. Values in this branch skip
                        // applyFormat.
                        if (isUTCEnabled) {
                            int colType = rs.getMetaData().getColumnType(i + 1 + idx);
                            String colVal = rs.getString(i + 1 + idx);

                            boolean isDateCol = false;

                            if (colVal != null) {
                                try {
                                    isDateCol = (new SimpleDateFormat(STR_DATE).parse(colVal) != null);
                                } catch (Exception e) {
                                    // ignore, error means it is not date format,
                                    // it is a generic char type column
                                    if (colType == Types.DATE || colType == Types.TIMESTAMP) {
                                        LOGGER.log(Level.INFO, "#exception while parsing date column check: " + e);
                                    }
                                }
                            }

                            if (colType == Types.DATE || colType == Types.TIMESTAMP || isDateCol) {
                                if (colVal != null) {
                                    String dbDate = CommonUtil.convertUTCtoUsrTimezone(colVal, timeZone);
                                    jGenerator.writeFieldName(colTitle);
                                    jGenerator.writeString(dbDate);
                                } else {
                                    jGenerator.writeFieldName(colTitle);
                                    jGenerator.writeString(rs.getString(i + 1 + idx));
                                }
                            } else {
                                jGenerator.writeFieldName(colTitle);
                                jGenerator.writeString(rs.getString(i + 1 + idx));
                            }
                        } else {
                            // Without UTC each value goes through applyFormat, looked up in
                            // jasperProp by the JDBC column name rather than by the display title.
                            String colVal = rs.getString(i + 1 + idx);
                            jGenerator.writeFieldName(colTitle);
                            jGenerator.writeString(applyFormat(colVal, jasperProp, colName));
                        }
                    }
                    jGenerator.writeEndObject();
                }
                jGenerator.writeEndArray();
                // rowCount is written from the string count, either freshly computed or taken from
                // the session.
                jGenerator.writeFieldName("rowCount");
                jGenerator.writeNumber(totalcount);
            } else {
                // When the procedure failed, the client gets an empty data array and no rowCount.
                jGenerator.writeFieldName("data");
                jGenerator.writeStartArray();
                jGenerator.writeEndArray();
            }
            jGenerator.writeEndObject();
            // Company names and CommonUtil.exportReport run after the JSON object is closed. This
            // happens for both branches, with jasperProp left empty when the procedure failed.
            if (CommonUtil.checkWebReporter() && !CommonUtil.isDEWebReporter()) {
                getCompanyName(request, con, reportId, productId);
            }
            CommonUtil.exportReport(request, query, dispCondition.toString(), jasperProp, reportname, reportId + "",
                    dbResource);
            jGenerator.close();
            jGenerator = null;
        } catch (Exception e) {
            // Writes status ERROR and the exception message into whatever object or array is open
            // at that point, then one writeEndObject.
            LOGGER.log(Level.SEVERE, LABEL_EXCEPTION, e);
            try {
                jGenerator.writeFieldName(LABEL_STATUS);
                jGenerator.writeString("ERROR");

                jGenerator.writeFieldName(LABEL_MESSAGE);
                jGenerator.writeString(e.getMessage());

                jGenerator.writeEndObject();
                jGenerator.close();
                jGenerator = null;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, LABEL_EXCEPTION, ex);
            }
        } finally {
            // Closes the statement, page result set, data connection, audit connection and
            // generator; con belongs to processRequest and stays open.
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (dataCon != null) {
                    dataCon.close();
                    dataCon = null;
                }
                if (reportAuditCon != null) {
                    reportAuditCon.close();
                    reportAuditCon = null;
                }
                if (rsTotalCount != null) {
                    rsTotalCount.close();
                    rsTotalCount = null;
                }
                if (jGenerator != null) {
                    jGenerator.close();
                    jGenerator = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, LABEL_EXCEPTION, ex);
            }

        }
    }

    /**
     * Formats one value using jasperProp entries keyed by the column name plus _NUMERICTYPE,
     * _NUMERICVALUE and _PATTERN. Types I, R, T or a missing type return the value unchanged. C
     * and Q use a decimal pattern, N is rounded, and D and M are re-patterned dates. Parse
     * failures propagate to the caller.
     */
    private static String applyFormat(String data, Hashtable jasperProp, String colName) throws Exception {
        String colType = (String) jasperProp.get(colName + "_NUMERICTYPE");

        String formattedData = data;

        if (colType == null || "I".equalsIgnoreCase(colType) || "R".equalsIgnoreCase(colType)
                || "T".equalsIgnoreCase(colType)) {
            return formattedData;
        }

        String strVal = data;
        String type = colType;

        BigDecimal bDec = null;
        // For C and Q, null becomes "0.0". Otherwise the value is rounded HALF_UP to _NUMERICVALUE
        // places and formatted with _PATTERN, defaulting to ##,##,##,##0.00, after
        // CommonUtil.parseCurrency has adjusted that pattern for the precision.
        if ("C".equalsIgnoreCase(type) || "Q".equalsIgnoreCase(type)) {
            if (strVal == null) {
                return ("0.0");
            }

            int colPrecision = Integer.parseInt((String) jasperProp.get(colName + "_NUMERICVALUE"));
            String colPattern;
            if ((String) jasperProp.get(colName + "_PATTERN") == null) {
                colPattern = "##,##,##,##0.00";
            } else {
                colPattern = (String) jasperProp.get(colName + "_PATTERN");
            }
            colPattern = CommonUtil.parseCurrency(colPattern, colPrecision);
            strVal = new DecimalFormat(colPattern)
                    .format(new BigDecimal(strVal).setScale(colPrecision, RoundingMode.HALF_UP));
            return (strVal);

        } else if ("N".equalsIgnoreCase(type)) {
            if (strVal == null) {
                return ("0.0");
            }
            int colPrecision = Integer.parseInt((String) jasperProp.get(colName + "_NUMERICVALUE"));
            bDec = new BigDecimal(strVal).setScale(colPrecision, RoundingMode.HALF_UP);
            return (bDec.toString());
        } else if ("D".equals(colType)) {
            String dateFormat = (String) jasperProp.get(colName + "_PATTERN");
            if (strVal != null && strVal.trim().length() > 0) {
                SimpleDateFormat fromFormatter = new SimpleDateFormat(STR_DATE);
                SimpleDateFormat toFormatter = new SimpleDateFormat(dateFormat);
                Date dt = fromFormatter.parse(strVal);
                strVal = toFormatter.format(dt);
            } else {
                strVal = " ";
            }
            return (strVal);
        } else if ("M".equals(colType)) {
            String dateFormat = (String) jasperProp.get(colName + "_PATTERN");
            if (strVal != null && strVal.trim().length() > 0) {
                SimpleDateFormat fromFormatter = new SimpleDateFormat(STR_DATE + STR_TIME);
                SimpleDateFormat toFormatter = new SimpleDateFormat(dateFormat);
                Date dt = fromFormatter.parse(strVal);
                strVal = toFormatter.format(dt);
            } else {
                strVal = " ";
            }
            return (strVal);
        }
        return formattedData;
    }

    /**
     * Counts the rows of the full report query. For grouped reports everything from the last
     * "oRdEr" marker onward is removed first, so "select ... oRdEr by x" is counted as "select ...
     * ". The TOTALCOUNT column of the first row is returned, or "0" when there is no row. Failures
     * are rethrown as SmartReportException with the original message.
     */
    private static String getReportTotalCount(Connection dataCon, String query, String grpCol)
            throws SQLException, JsonGenerationException, IOException, SmartReportException {
        ResultSet rsTotalCount = null;
        String totalcount = "0";
        String query1 = null;
        query1 = query;
        if (grpCol != null && grpCol.trim().length() > 0) {
            if (query1.indexOf("oRdEr") > -1) {
                query1 = query.substring(0, query1.lastIndexOf("oRdEr"));
            }
        }
        try {
            query1 = RFWSQLUtil.getTotalRowsCount(query1);
            rsTotalCount = DatabaseUtil.getResultSet(dataCon, query1);
            if (rsTotalCount.next()) {
                totalcount = rsTotalCount.getString("TOTALCOUNT");
            }
            rsTotalCount.close();
            rsTotalCount = null;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, LABEL_EXCEPTION, ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (rsTotalCount != null) {
                rsTotalCount.close();
                rsTotalCount = null;
            }
        }
        return totalcount;
    }

    /**
     * Writes column totals as {"nettotal":{name:value,...},"status":"success"}. fetchlist is a
     * comma-separated list of names, and each is looked up in the summary row by its customized
     * title with double quotes removed. Nulls become "0" before formatting. An empty fetchlist
     * writes status error with "Field list is empty", and a query returning no row writes nothing.
     */
    private static void processSummaryQuery(HttpServletRequest request, HttpServletResponse response, Map clientParameters,
            Connection con, int reportId, int invType, int productId) {

        JsonGenerator jGenerator = null;
        ResultSet rs = null;
        Connection dataCon = null;
        String dbResource = null;

        try {
            JsonFactory jfactory = new JsonFactory();
            PrintWriter outjack = response.getWriter();
            jGenerator = jfactory.createJsonGenerator(outjack);
            String cols = (String) clientParameters.get("fetchlist");
            dbResource = CommonUtil.getDsName(con, request, reportId, productId);
            dataCon = ConnectionUtil.getConnection(dbResource);

            if (ConnectionUtil.databaseType == 1) {
                ConnectionUtil.setRevertSession(con);
                ConnectionUtil.setRevertSession(dataCon);
            }
            String userId = (String) request.getSession().getAttribute("LOGIN_ID");
            // Formatting relies on the jasper properties saved by the last data request for this
            // report. Without them an empty table is used, and applyFormat then returns every
            // value unchanged.
            Hashtable jasperProp = (Hashtable) request.getSession().getAttribute("rfwJasperProp" + reportId);
            if (jasperProp == null) {
                jasperProp = new java.util.Hashtable();
            }
            if (cols != null && cols.trim().length() > 0) {
                String sumQuery = RFWSQLUtil.getSummaryQuery(con, reportId, null, request, invType, productId, userId);
                if (ConnectionUtil.databaseType == 2) {
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }
                rs = DatabaseUtil.getResultSet(dataCon, sumQuery);
                if (rs.next()) {
                    String[] val = cols.split(",");
                    int len = val.length;
                    jGenerator.writeStartObject();
                    jGenerator.writeFieldName("nettotal");
                    jGenerator.writeStartObject();
                    for (int i = 0; i < len; i++) {
                        // For fetchlist "Amount,Qty" the response keys are Amount and Qty as sent,
                        // while the values come from the result columns named by their customized
                        // titles.
                        String value = rs.getString(CommonUtil.getCustomizedTitleName(val[i]).replace("\"", ""));
                        if (value == null) {
                            value = "0";
                        }
                        jGenerator.writeStringField(val[i], applyFormat(value, jasperProp, CommonUtil
                                .getCustomizedTitleName(val[i]).replace("\"", "").toUpperCase()));
                    }
                    jGenerator.writeEndObject();
                    jGenerator.writeStringField(LABEL_STATUS, "success");
                    jGenerator.writeEndObject();
                    jGenerator.close();
                }
                jGenerator = null;
            } else {
                jGenerator.writeStartObject();
                jGenerator.writeStringField(LABEL_STATUS, "error");
                jGenerator.writeStringField(LABEL_MESSAGE, "Field list is empty");
                jGenerator.close();
            }
        } catch (Exception ex1) {
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, ex1);
            try {
                jGenerator.writeStartObject();
                jGenerator.writeStringField(LABEL_STATUS, "error");
                jGenerator.writeStringField(LABEL_MESSAGE, "Exception while processing");
                jGenerator.close();
            } catch (Exception e) {
                LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
            }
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
                if (jGenerator != null) {
                    jGenerator.close();
                    jGenerator = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, LABEL_EXCEPTION, ex);
            }

        }
    }

    /**
     * Builds a pivot on the report's data source: PivotUtil.getPivotQuery turns the colData layout
     * into queries using con, and constructPivotData runs them on dataCon. An error entry in the
     * result, more than 250 values in a pivot column, or 5000 or more data rows all produce status
     * error with a message. Exceptions are only logged, so the client may get no JSON at all.
     */
    private static void processPivotConstruction(HttpServletRequest request, HttpServletResponse response,
            Map clientParameters, Connection con, int productId) {

        JsonGenerator jGenerator = null;
        Connection dataCon = null;
        String dbResource = null;

        try {
            JsonFactory jfactory = new JsonFactory();
            PrintWriter outjack = response.getWriter();
            jGenerator = jfactory.createJsonGenerator(outjack);
            int qid = Integer.parseInt((String) clientParameters.get(LABEL_REPORTID));
            Map columnsMap = null;
            dbResource = CommonUtil.getDsName(con, request, qid, productId);
            dataCon = ConnectionUtil.getConnection(dbResource);
            columnsMap = (HashMap) clientParameters.get("colData");

            if (ConnectionUtil.databaseType == 1) {
                ConnectionUtil.setRevertSession(con);
                ConnectionUtil.setRevertSession(dataCon);
            }
            // To Construct Pivot Query
            Map queryMap = PivotUtil.getPivotQuery(con, columnsMap, request, 0, productId);
            // Construct Pivot Data From the Constructed Query
            Map pivotDataMap = PivotUtil.constructPivotData(dataCon, queryMap, request);

            if ((String) pivotDataMap.get(LABEL_ERROR) == null) {
                List pivotCols = (ArrayList) pivotDataMap.get("cols");
                int ptColCount = (Integer) pivotDataMap.get("colCount");
                jGenerator.writeStartObject();
                if (ptColCount > 250) {
                    jGenerator.writeFieldName(LABEL_STATUS);
                    jGenerator.writeString(LABEL_ERROR);
                    jGenerator.writeFieldName(LABEL_MESSAGE);
                    jGenerator.writeString(
                            "Pivot can not be generated since the number of records exceed the maximum limit of 250 in one of the selected columns.");
                } else {
                    List pivotData = (ArrayList) pivotDataMap.get("data");
                    int dataCount = pivotData.size();
                    // The row limit is strict: 4999 rows are returned, while 5000 rows give the
                    // error message below.
                    if (dataCount < 5000) {
                        int pivotColCount = (Integer) queryMap.get("colCount");
                        jGenerator.writeFieldName(LABEL_STATUS);
                        jGenerator.writeString("success");
                        jGenerator.writeFieldName(LABEL_COLCOUNT);
                        jGenerator.writeString(ptColCount + "");
                        jGenerator.writeFieldName("cols");
                        jGenerator.writeStartArray();
                        // Only the first colCount entries from the query map are written, and a
                        // null column list is skipped rather than emitted as an empty array.
                        for (int i = 0; i < pivotColCount; i++) {
                            List colData = (ArrayList) pivotCols.get(i);
                            if (colData != null) {
                                int rowCount = colData.size();
                                jGenerator.writeStartArray();
                                for (int j = 0; j < rowCount; j++) {
                                    jGenerator.writeString((String) colData.get(j));
                                }
                                jGenerator.writeEndArray();
                            }
                        }
                        jGenerator.writeEndArray();
                        jGenerator.writeFieldName("data");
                        jGenerator.writeStartArray();
                        for (int i = 0; i < dataCount; i++) {
                            List row = (ArrayList) pivotData.get(i);
                            int rowCount = row.size();
                            jGenerator.writeStartArray();
                            for (int y = 0; y < rowCount; y++) {
                                jGenerator.writeString((String) row.get(y));
                            }
                            jGenerator.writeEndArray();
                        }
                        jGenerator.writeEndArray();
                    } else {
                        jGenerator.writeFieldName(LABEL_STATUS);
                        jGenerator.writeString(LABEL_ERROR);
                        jGenerator.writeFieldName(LABEL_MESSAGE);
                        jGenerator.writeString("Pivot cannot be generated,if row data exist 4000 rows.");
                    }
                }
                jGenerator.writeEndObject();
                jGenerator.close();
                jGenerator = null;
            } else {
                jGenerator.writeStartObject();
                jGenerator.writeFieldName(LABEL_STATUS);
                jGenerator.writeString(LABEL_ERROR);
                jGenerator.writeFieldName(LABEL_MESSAGE);
                jGenerator.writeString((String) pivotDataMap.get(LABEL_ERROR));
                jGenerator.writeEndObject();
                jGenerator.close();
                jGenerator = null;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
        } finally {
            try {
                if (jGenerator != null) {
                    jGenerator.close();
                    jGenerator = null;
                }
                if (dataCon != null) {
                    dataCon.close();
                    dataCon = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, LABEL_EXCEPTION, ex);
            }
        }
    }

    /**
     * Runs the given query on con and writes {"data":[{reportId, reportName, url},...]}; the query
     * must return columns with exactly those three labels.
     */
    private static void processRelatedAndFavoriteReports(String query, HttpServletResponse response,
            Connection con) {
        ResultSet rs = null;
        JsonGenerator jGenerator = null;
        try {
            JsonFactory jfactory = new JsonFactory();
            PrintWriter outjack = response.getWriter();
            jGenerator = jfactory.createJsonGenerator(outjack);
            rs = DatabaseUtil.getResultSet(con, query);
            jGenerator.writeStartObject();
            jGenerator.writeFieldName("data");
            jGenerator.writeStartArray();
            while (rs.next()) {
                jGenerator.writeStartObject();
                jGenerator.writeStringField(LABEL_REPORTID, rs.getString(LABEL_REPORTID));
                jGenerator.writeStringField("reportName", rs.getString("reportName"));
                jGenerator.writeStringField("url", rs.getString("url"));
                jGenerator.writeEndObject();
            }
            rs.close();
            rs = null;
            jGenerator.writeEndArray();
            jGenerator.writeEndObject();
            jGenerator.close();
            jGenerator = null;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (jGenerator != null) {
                    jGenerator.close();
                    jGenerator = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, LABEL_EXCEPTION, ex);
            }
        }
    }

    /**
     * Type-ahead lookup for one report column. It reads that column's LOV definition from
     * SR_REPORT_FIELD, builds a query against the LOV table, and returns at most 10 [display, key]
     * pairs. With flag "1" the search string is a list of exact values; otherwise it is a prefix.
     * Failures write {"error":"1"}.
     */
    private static void processAjaxLov(HttpServletResponse response, Map clientParameters, Connection con) {

        ResultSet rs = null;
        JsonGenerator jGenerator = null;

        try {
            JsonFactory jfactory = new JsonFactory();
            PrintWriter outjack = response.getWriter();
            jGenerator = jfactory.createJsonGenerator(outjack);
            String reportId = (String) clientParameters.get(LABEL_REPORTID);
            String columnName = (String) clientParameters.get("column_name");
            String srcStr = (String) clientParameters.get("srcStr");
            String flag = (String) clientParameters.get("flag");
            String ajxQry = null;
            String qry = "";
            // The two queries differ only in how LOV_FLDNAME is trimmed, chosen by databaseType.
            // The column name is compared with LIKE after doubling apostrophes, so % or _ in the
            // name act as wildcards.
            if (ConnectionUtil.databaseType == 2) {
                qry = "select LOV_FLDNAME,LOV_KEYFIELD,LOV_TABNAME,ifnull(LOV_WHEREFIELD,' ') from SR_REPORT_FIELD where rtrim(ltrim(LOV_FLDNAME)) is not null and LOV_FLDNAME <> '0'  and IS_REMOVED <>1 and is_col_need = 1 and REPORT_ID="
                        + Integer.parseInt(reportId.trim()) + " and SQL_COLUMN like '" + String.valueOf(columnName).replace("'", "''") + "'";
            } else {
                qry = "select LOV_FLDNAME,LOV_KEYFIELD,LOV_TABNAME,ifnull(LOV_WHEREFIELD,' ') from SR_REPORT_FIELD where trim(LOV_FLDNAME) is not null and LOV_FLDNAME <> '0'  and IS_REMOVED <>1 and is_col_need = 1 and REPORT_ID="
                        + Integer.parseInt(reportId.trim()) + " and SQL_COLUMN like '" + String.valueOf(columnName).replace("'", "''") + "'";
            }
            LOGGER.log(Level.INFO, " qry  :: " + qry);
            rs = DatabaseUtil.getResultSet(con, qry);
            if (rs.next()) {
                // The first field of LOV_FLDNAME is kept after removing DISTINCT. For example,
                // "distinct name, code" becomes "  NAME". That field is both selected and
                // searched.
                String ajxConditionField = rs.getString(1).toUpperCase();
                ajxConditionField = ajxConditionField.replace("DISTINCT", " ");
                if (ajxConditionField.contains(",")) {
                    ajxConditionField = ajxConditionField.split(",")[0];
                }
                String ajxKeyfield = rs.getString(2);
                String ajxTableName = rs.getString(3);
                String ajxSelectField = "select " + ajxConditionField + "," + ajxKeyfield + " from " + ajxTableName;
                String ajxWhereField = rs.getString(4);
                // A non-blank LOV_WHEREFIELD is inserted verbatim before " and ...", so it has to
                // carry its own WHERE keyword. Without one, a WHERE is added here.
                if (flag != null && "1".equalsIgnoreCase(flag)) {
                    if (ajxWhereField.trim().length() > 0) {
                        ajxQry = ajxSelectField + " " + ajxWhereField + " and " + ajxConditionField + " in (" + CommonUtil.quoteInList(srcStr)
                                + ")";
                    } else {
                        ajxQry = ajxSelectField + " where " + ajxConditionField + " in(" + CommonUtil.quoteInList(srcStr) + ")";
                    }
                } else {
                    if (ajxWhereField.trim().length() > 0) {
                        ajxQry = ajxSelectField + " " + ajxWhereField + " and " + ajxConditionField + " like '"
                                + ConnectionUtil.getEscapeString(String.valueOf(srcStr)) + "%'";
                    } else {
                        ajxQry = ajxSelectField + " where " + ajxConditionField + " like '"
                                + ConnectionUtil.getEscapeString(String.valueOf(srcStr)) + "%'";
                    }
                }
            }
            rs.close();
            rs = null;
            LOGGER.log(Level.INFO, " qry :: " + ajxQry);
            rs = DatabaseUtil.getResultSet(con, ajxQry);
            jGenerator.writeStartObject();
            jGenerator.writeFieldName("data");
            jGenerator.writeStartArray();
            // The cap stops output after ten rows.
            for (int rowCount = 0; rs.next() && rowCount < 10; rowCount++) {
                jGenerator.writeStartArray();
                jGenerator.writeString(rs.getString(1));
                jGenerator.writeString(rs.getString(2));
                jGenerator.writeEndArray();
            }
            rs.close();
            rs = null;
            jGenerator.writeEndArray();
            jGenerator.writeEndObject();
            jGenerator.close();
            jGenerator = null;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
            try {
                jGenerator.writeStartObject();
                jGenerator.writeFieldName(LABEL_ERROR);
                jGenerator.writeString("1");
                jGenerator.writeEndObject();
                jGenerator.close();
                jGenerator = null;
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, LABEL_EXCEPTION, ex);
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (jGenerator != null) {
                    jGenerator.close();
                    jGenerator = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, LABEL_EXCEPTION, ex);
            }

        }

    }

    /**
     * Turns [{col, order},...] into "<col1> asc,<col2> desc", with each name passed through
     * CommonUtil.getCustomizedTitleName and the direction copied as sent. The names alone are
     * added to sortStrWithoutOrder. On any failure, such as a null list, " 1" is returned and
     * entries already added to that list remain.
     */
    private static String getSortString(List sort, List<String> sortStrWithoutOrder) {
        try {
            String sortStr = "";
            String temp = "";
            for (int i = 0; i < sort.size(); i++) {
                Map row = (HashMap) sort.get(i);
                if (i > 0) {
                    sortStr += ",";
                }
                temp = CommonUtil.getCustomizedTitleName(row.get("col").toString());
                sortStr += (temp + " " + row.get("order"));
                sortStrWithoutOrder.add(temp);
            }
            return sortStr;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, LABEL_SORT, sort);
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
            return " 1";
        }
    }

    /**
     * Escapes LIKE wildcards. % and _ are first wrapped as ~%~ and ~_~, then rewritten when any
     * special character is present. For example, "50%_a" with escapeSeq backslash gives "50\%\_a"
     * and flag "true", while databaseType 1 leaves the underscore plain. Brackets are escaped only
     * when databaseType is 2. An apostrophe only sets the flag, because callers have already
     * doubled it.
     */
    public static String[] escapeSpecialCharacters(String val, String escapeSeq) {
        val = val.replace("%", "~%~");
        val = val.replace("_", "~_~");
        String[] escapeArray = new String[2];
        escapeArray[0] = val;
        escapeArray[1] = "false";
        if (val.indexOf("~%~") >= 0 || val.indexOf("~_~") >= 0 || val.indexOf("[") >= 0 || val.indexOf("]") >= 0
                || val.indexOf("\\") >= 0 || val.indexOf("#") >= 0 || val.indexOf("\'") >= 0) {
            LOGGER.log(Level.INFO, " In escape special Char" + val);
            if (ConnectionUtil.databaseType == 0) {
                val = val.replace("\\", escapeSeq + escapeSeq);
            } else {
                val = val.replace("\\", escapeSeq);
            }
            if (ConnectionUtil.databaseType == 2) {
                val = val.replace("[", escapeSeq + "[");
                val = val.replace("]", escapeSeq + "]");
            }
            val = val.replace("~%~", escapeSeq + "%");
            val = (ConnectionUtil.databaseType != 1) ? val.replace("~_~", escapeSeq + "_") : val.replace("~_~", "_");
            LOGGER.log(Level.INFO, "val obtained after oracle based change:-   " + val);
            escapeArray[0] = val;
            escapeArray[1] = "true";
        }
        return escapeArray;
    }

    /**
     * Returns {quoted value, LIKE or NOT LIKE}. The value is escaped, upper-cased, then wrapped by
     * the operator: is as 'V' with LIKE, != as 'V' with NOT LIKE, ew as '%V', sw as 'V%', contains
     * as '%V%'. Any other operator leaves it unquoted. For example, "ab_c" with sw and
     * databaseType 2 gives 'AB\_C%' ESCAPE '\'.
     */
    public static String[] getValueBasedOnOper(String value, String opr, String escapeSeq) {
        String[] valCond = new String[2];
        String cond = "LIKE";

        String[] obVal = escapeSpecialCharacters(value, escapeSeq);
        value = (String) obVal[0];
        value = value.toUpperCase();

        if (opr.toLowerCase().equalsIgnoreCase("is") || opr.toLowerCase().equalsIgnoreCase("!=")) {
            value = "'" + value + "'";
            cond = opr.toLowerCase().equalsIgnoreCase("is") ? "LIKE" : "NOT LIKE";
        } else if (opr.toLowerCase().equalsIgnoreCase("ew")) {
            value = "'%" + value + "'";
        } else if (opr.toLowerCase().equalsIgnoreCase("sw")) {
            value = "'" + value + "%'";
        } else if (opr.toLowerCase().equalsIgnoreCase("contains")) {
            value = "'%" + value + "%'";
        }

        // The ESCAPE clause is added only when escaping actually happened and databaseType is not
        // 0.
        if (ConnectionUtil.databaseType != 0) {
            if (((String) obVal[1]).toLowerCase().equals("true")) {
                value = value + " ESCAPE '" + escapeSeq + "'";
            }
        }
        valCond[0] = value;
        valCond[1] = cond;
        LOGGER.log(Level.INFO, " Return in getValueBased:-   " + valCond[0]);
        return valCond;
    }

    /**
     * Web-reporter deployments get rtrim(ltrim(col)); the rest get trim(col).
     */
    public static String appendTrimConditionToCol(String colName) {
        if (CommonUtil.checkWebReporter()) {
            colName = "rtrim(ltrim(" + colName + "))";
        } else {
            colName = "trim(" + colName + ")";
        }
        return colName;
    }

    private static String getFilterString(List filter, boolean isUTCEnabled, String userTimeZone,
            boolean hasParamListOrParamCheckList, HashMap<String, String> formats) {
        try {
            String filterStr = "";
            for (int i = 0; i < filter.size(); i++) {
                Map row = (HashMap) filter.get(i);

                String colName = row.get("col").toString();
                String opr = row.get("operator").toString();
                // Each backslash in the value is doubled first, because regex replaceAll needs
                // \\\\ in the pattern and eight backslashes in the replacement to produce two.
                String val = row.get("value").toString().replaceAll("\\\\", "\\\\\\\\");
                String type = row.get("type").toString();

                String appendStr = hasParamListOrParamCheckList ? "\\\\" : "\\";
                String conditionToBeAdded = opr;
                LOGGER.log(Level.INFO, colName + " -- " + opr + " -- " + val);

                // Matching is by substring, so any operator containing is, !=, sw, ew or contains
                // counts as a LIKE-style operator.
                boolean isLikeCondition = opr.toLowerCase().indexOf("contains") > -1 || opr.toLowerCase().indexOf("is") > -1
                        || opr.toLowerCase().indexOf("!=") > -1 || opr.toLowerCase().indexOf("sw") > -1
                        || opr.toLowerCase().indexOf("ew") > -1;
                boolean isNumericColumn = CommonUtil.isNumericColumns(type);
                boolean isDate = type.equalsIgnoreCase("D") || type.equalsIgnoreCase("M");

                // Accepts one or two of < > = !, or an optional ! followed by word characters. For
                // example, ">=", "contains" and "!ed" pass, while anything containing spaces or
                // quotes throws.
                if (!opr.matches("[<>=!]{1,2}|!?\\w+")) {
                    throw new IllegalArgumentException("Invalid filter operator " + opr);
                }
                String[] valCond = new String[2];
                if (!isNumericColumn && !isDate) {
                    valCond = getValueBasedOnOper(val.replace("'", "''"), opr, appendStr);
                    val = valCond[0];
                } else if (isDate) {
                    val = val.replace("'", "''");
                }
                // Numeric columns are compared on their rounded, null-safe value
                if (isNumericColumn && !"ed".equalsIgnoreCase(opr) && !"!ed".equalsIgnoreCase(opr)) {
                    val = new BigDecimal(val.trim()).toPlainString();
                    if (type.equalsIgnoreCase("I")) {
                        colName = "ifnull(" + colName + ",0)";
                    } else {
                        String decimalPlaces = (!type.equalsIgnoreCase("N") && !type.equalsIgnoreCase("Q"))
                                ? formats.get("cur_decimal")
                                : (type.equalsIgnoreCase("N") ? formats.get("num_decimal")
                                : formats.get("qty_decimal"));
                        colName = "round(ifnull(" + colName + ",0)," + decimalPlaces + ")";
                    }
                }
                LOGGER.log(Level.INFO, " MEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE   " + val + " ---- " + colName + " --- "
                        + conditionToBeAdded);
                // LIKE-style text filters compare upper(trim(col)) with the upper-cased value.
                // LIKE-style numeric filters become = for "is" and != for every other operator. ed
                // and !ed test for an empty trimmed value as ifnull(trim(col),' ') = or <> ' '.
                if (isLikeCondition && !isNumericColumn && !isDate) {
                    colName = appendTrimConditionToCol(colName);
                    colName = "upper(" + colName + ")";
                    conditionToBeAdded = valCond[1];
                    LOGGER.log(Level.INFO, "Column Name :-  " + colName);
                } else if (isLikeCondition && isNumericColumn) {
                    conditionToBeAdded = opr.toLowerCase().equals("is") ? "=" : "!=";
                } else if ("ed".equalsIgnoreCase(opr) || "!ed".equalsIgnoreCase(opr)) {
                    colName = "ifnull(" + appendTrimConditionToCol(colName) + ",' ')";
                    opr = "ed".equalsIgnoreCase(opr) ? "=" : "<>";
                    conditionToBeAdded = opr;
                    val = "' '";
                }

                // A date value with # after its first character is a from#to range. Each end is
                // converted to UTC when enabled, and an operator other than != gives (col>='from'
                // and col<'to' ). A single date is quoted after the operator, except the ' '
                // placeholder from ed or !ed, which is appended as it stands.
                if (isDate) {
                    if (val.indexOf('#') > 0) {
                        String fromDate = val.split("#")[0];
                        String toDate = val.split("#")[1];
                        fromDate = (isUTCEnabled ? CommonUtil.parseToUTC(fromDate, userTimeZone) : fromDate);
                        toDate = (isUTCEnabled ? CommonUtil.parseToUTC(toDate, userTimeZone) : toDate);

                        String opr1 = opr.equalsIgnoreCase("!=") ? "<" : ">=";
                        String opr2 = opr.equalsIgnoreCase("!=") ? ">=" : "<";

                        filterStr += "(" + colName + opr1 + "\'" + fromDate + "\' and " + colName + opr2 + "\'" + toDate
                                + "\' )";
                    } else {
                        val = (isUTCEnabled ? CommonUtil.parseToUTC(val, userTimeZone) : val);
                        filterStr += (colName + " " + opr);
                        filterStr += (val.equalsIgnoreCase("' '") ? val : " '" + val + "'");
                    }
                } else {
                    filterStr += colName + " " + conditionToBeAdded + " " + val;
                }
                // The joiner comes from the current row's condition: OR when it says OR in any
                // case, AND otherwise. It goes between that row and the next, and none follows the
                // last row.
                if (i != filter.size() - 1) {
                    filterStr += "OR".equalsIgnoreCase(String.valueOf(row.get("condition"))) ? " OR " : " AND ";
                }
            }
            if (filterStr.trim().length() > 0) {
                filterStr = " ( " + filterStr + " ) ";
            }
            LOGGER.log(Level.INFO, " After FILTER STRING " + filterStr);
            return filterStr;
        } catch (IllegalArgumentException e) {
            // a value or an operator that cannot go into the SQL fails the request rather than dropping the filters
            throw e;
        } catch (Exception e) {
            // Other failures, such as a missing key or a null list, drop the filters by returning
            // " ", which getCombinedFilters treats as empty.
            LOGGER.log(Level.INFO, LABEL_SORT, filter);
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
            return " ";
        }
    }

    /**
     * Returns true for "equals" and for the eight relative-period labels, compared
     * case-insensitively.
     */
    private static boolean checkDateLabels(String opr) {
        boolean flg = false;
        if ("equals".equalsIgnoreCase(opr)) {
            flg = true;
        } else if ("Today".equalsIgnoreCase(opr)) {
            flg = true;
        } else if ("Yesterday".equalsIgnoreCase(opr)) {
            flg = true;
        } else if ("This Week".equalsIgnoreCase(opr)) {
            flg = true;
        } else if ("Last Week".equalsIgnoreCase(opr)) {
            flg = true;
        } else if ("This Year".equalsIgnoreCase(opr)) {
            flg = true;
        } else if ("Last Year".equalsIgnoreCase(opr)) {
            flg = true;
        } else if ("This Month".equalsIgnoreCase(opr)) {
            flg = true;
        } else if ("Last Month".equalsIgnoreCase(opr)) {
            flg = true;
        }
        return flg;
    }

    /**
     * Builds a human-readable text such as "Name is  Bob, Qty >  5" from caption, opt and value,
     * joined by ", ". Apostrophes and percent signs are then removed. Any failure gives " ".
     */
    private static String getFilterDisp(List filter) {
        try {
            StringBuilder filterStr = new StringBuilder();
            filterStr.setLength(0);
            for (int i = 0; i < filter.size(); i++) {
                Map row = (HashMap) filter.get(i);
                if (i > 0) {
                    filterStr.append(", ");
                }
                String colName = row.get("caption").toString();
                String opr = row.get("opt").toString();
                String val = row.get("value").toString();
                filterStr.append(colName + " " + opr + " " + " " + val);
            }
            return filterStr.toString().replaceAll("\'", "").replaceAll("%", "");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, LABEL_SORT, filter);
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
            return " ";
        }
    }

    /**
     * Inserts one audit row stamped with the database's now(). Only loginId is escaped through
     * getEscapeString. Any failure is rethrown as SmartReportException, which aborts the caller's
     * data response.
     */
    private static void reportAudit(String loginId, String sessionId, Long timeTaken, String reportId, Connection con,
            int productId) throws SmartReportException {
        try {
            String query = "insert into SR_REPORT_AUDIT(REPORT_ID,LOGIN_ID,LAST_ACCESS_DATE,SESSION_ID,QUERY_TIME_TAKEN,RETAIL_OUTLET_ID)  values ("
                    + reportId + ",'" + ConnectionUtil.getEscapeString(loginId) + "',now(),'" + sessionId + "'," + timeTaken + "," + productId + ")";
            DatabaseUtil.executeQuery(con, query);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
            throw new SmartReportException("Exception while inserting the audit for the report");
        }
    }

    /**
     * Reads COL_TYPE of the report field bound to a procedure argument number. The request
     * attribute outlet_filter is appended as a raw SQL fragment, or omitted when absent, and
     * erpCon is used instead of con when it is non-null. Returns null, after logging the query,
     * when no field matches or the lookup fails.
     */
    private static String getDataTypeForProcdureParam(HttpServletRequest request, Connection con, int rptId,
            String paramNumber, Connection erpCon) {
        String dataType = null;
        StringBuilder query = new StringBuilder(250);
        ResultSet rs = null;
        try {
            String outletFilter = (String) request.getAttribute("outlet_filter");
            if (outletFilter == null) {
                outletFilter = "";
            }
            query.append("Select SQL_COLUMN,COL_TITLE,COL_TYPE,IS_FILTER,PROCEDURE_ARG ");
            query.append("From SR_REPORT_FIELD Where 1=1 and REPORT_ID = ").append(rptId).append(" ");
            query.append(outletFilter).append(" ");
            query.append(" and is_col_need = 1 and PROCEDURE_ARG = ").append(paramNumber).append(" ");

            if (erpCon != null) {
                rs = DatabaseUtil.getResultSet(erpCon, query.toString());
            } else {
                rs = DatabaseUtil.getResultSet(con, query.toString());
            }

            if (rs.next()) {
                dataType = rs.getString("COL_TYPE");
            } else {
                LOGGER.log(Level.SEVERE, "Query = " + query.toString());
                LOGGER.log(Level.SEVERE,
                        "Could not able to get the Procedure param - report_id=" + rptId + " paramNumber=" + paramNumber);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
        } finally {
            if (rs != null) {
                try {
                    DatabaseUtil.closeStatement(rs);
                    rs = null;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error in passing arguments : Data problem occured!!! ");
                    LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
                }
            }
        }
        return dataType;
    }

    /**
     * Lists the report's LOV-enabled columns in the user's display order, falling back to the
     * field's own position, and test-runs each column's LOV query on the data source. Failing
     * column names are appended with no separator, so failures in Branch and Item give
     * "BranchItem". Any error in the check itself gives "-1".
     */
    private static String processLOVQuery(HttpServletRequest request, Connection con, int reportId, String userId,
            int productId) {
        Connection dataCon = null;
        ResultSet rs = null;
        StringBuilder lovExcep = new StringBuilder();
        try {
            String dbResource = CommonUtil.getDsName(con, request, reportId, productId);
            dataCon = ConnectionUtil.getConnection(dbResource);
            String qry = new StringBuilder()
                    .append(" SELECT COL_DEFAULT_TITLE FROM SR_REPORT_FIELD RF LEFT JOIN SR_REPORT_DISP_CONFIG DC ")
                    .append("  ON RF.REPORT_ID = DC.REPORT_ID AND RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID AND  RF.COL_DEFAULT_TITLE = DC.COL_NAME AND ")
                    .append("  LOGIN_ID='").append(ConnectionUtil.getEscapeString(userId)).append("' WHERE  RF.REPORT_ID=").append(reportId)
                    .append(" AND RF.RETAIL_OUTLET_ID = ").append(productId).append(" ")
                    .append(" AND IFNULL(LOV_TABNAME,'0') <>'0'  AND IFNULL(LOV_TABNAME,' ') <> ' ' ")
                    .append(" AND IFNULL(LOV_FLDNAME,'0') <>'0'  ")
                    .append(" AND IFNULL(LOV_FLDNAME,' ') <> ' '  AND IFNULL(LOV_KEYFIELD,'0') <>'0'  AND IFNULL(LOV_KEYFIELD,' ') <> ' ' AND IS_COL_NEED = 1")
                    .append(" ORDER BY IFNULL(DC.COL_POSITION,RF.COL_POSITION), COL_TITLE DESC ").toString();

            rs = DatabaseUtil.getResultSet(con, qry);
            while (rs.next()) {
                String columnName = rs.getString(1);
                if (columnName != null && columnName.trim().length() > 0) {
                    String lovQry = CommonUtil.getLovQuery(request, dataCon, reportId, productId, columnName, false);
                    if (lovQry != null && lovQry.trim().length() > 0) {
                        if (!checkLOVQuery(dataCon, lovQry)) {
                            lovExcep.append(columnName);
                        }
                    }
                }
            }
            rs.close();
            rs = null;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
            lovExcep.setLength(0);
            lovExcep.append("-1");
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
            } catch (Exception e) {
                LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
            }

        }
        return lovExcep.toString();
    }

    /**
     * Reports only whether the LOV query ran without throwing; the rows are never read.
     */
    private static boolean checkLOVQuery(Connection dataCon, String lovQry) {
        boolean flag = false;
        try {
            DatabaseUtil.getResultSet(dataCon, lovQry);
            flag = true;
        } catch (Exception e) {
            flag = false;
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
        }

        return flag;
    }

}
