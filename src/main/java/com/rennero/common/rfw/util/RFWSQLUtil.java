/*
 * Builds SQL text for configurable reports from their definitions in SR_REPORT_BASE and
 * SR_REPORT_FIELD, merged with per-user display settings, request filters and WebMacro-evaluated
 * parameters. getQuery reads the report row and formats each column, registering an XReportField
 * per column in the caller's Hashtable. It then appends FROM, WHERE, GROUP BY, HAVING and ORDER BY
 * and stores the inner query on the request as mainQuery. getSummaryQuery totals over that stored
 * query when present. getJasperProp turns the same Hashtable into export properties and reads
 * formulas that getQuery left in a thread-local map. getLimitQuery and getTotalRowsCount adapt a
 * finished query for paging and counting.
 */
package com.rennero.common.rfw.util;

import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.db.CustomView;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.common.util.WebUtil;
import com.rennero.raymedi.common.util.WmUtil;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.webmacro.Context;
import org.webmacro.WM;
import org.webmacro.WebMacro;

public class RFWSQLUtil {

    /**
     * Decimal-format patterns indexed by the number of decimal places. Index i holds "0." followed
     * by i zeros, so index 2 is "0.00" and index 9 is "0.000000000". Index 0 stays null, and
     * getJasperProp reads only indexes 1 to 9.
     */
    private static final String JASPER_NUMERIC_PATTERN[];
    private static final String STR_FALSE = "FALSE";
    private static final String LABLE_COL_TITLE = "COL_TITLE";
    private static final String LABLE_DYN_LOV = "_DYNCATLOV";
    private static final String LABLE_IS_ORDER_ADDED = "isOrderAdded";
    private static final String LABLE_SQL_COLUMN = "SQL_COLUMN";
    private static final String LABLE_MONTH_RANGE_FILTER = "monthrangefilter_dt";
    private static final String LABLE_DATE_REPLACE = "DATE_REPLACE";
    private static final String LABLE_DATE_FILTER = "DATE_FILTER";
    static {
        // Each pass appends one more zero before storing, which is why the stored pattern grows by
        // one digit per index.
        String str = "0.";
        JASPER_NUMERIC_PATTERN = new String[10];
        JASPER_NUMERIC_PATTERN[0] = null;
        for (int i = 1; i < 10; i++) {
            str = str + "0";
            JASPER_NUMERIC_PATTERN[i] = str;
        }
    }
    private static final Logger LOGGER = Logger.getLogger("RFWSQLUtil.class");
    private static final String EXCEPTION = "Exception ::";

    private RFWSQLUtil() {
    }
    /**
     * Per-thread map from column alias to the Jasper form of that column's formula. getQuery
     * replaces and fills it; getJasperProp publishes it as COLUMN_WITH_FORMULA. getJasperProp must
     * therefore run on the same thread, after the getQuery it belongs to and before the next
     * getQuery on that thread. Entries keep the column order of the field query.
     */
    private static final ThreadLocal<LinkedHashMap<String, String>> colswithformula = ThreadLocal.withInitial(LinkedHashMap::new);
    private static final String Q = "\"";
    /**
     * When true, extra INFO logs are written: the query id, the formed clauses and each registered
     * field. Nothing in the generated SQL depends on this flag.
     */
    private static boolean debug = false;

    /**
     * Delegates with no group column and an empty sort list. As a result, no non-grouped column is
     * rounded for sorting and no outer grouped query is built.
     */
    public static String getQuery(Connection con, int qid,
            String retailFilter, String bsort, String bfilter, String sumFilters,
            Hashtable hmap, HttpServletRequest request, int invType, int productId,
            String loginId, boolean needOrder, boolean fromWhatsNow)
            throws SmartReportException, SQLException {
        return getQuery(con, qid, retailFilter, bsort, bfilter, sumFilters, hmap, request, invType, productId, loginId, needOrder, null, fromWhatsNow, new ArrayList());
    }

    /**
     * Delegates with a null tax type. The full method replaces it with the session attribute
     * taxType whenever a request is given.
     */
    public static String getQuery(Connection con, int qid,
            String retailFilter, String bsort, String bfilter, String sumFilters,
            Hashtable hmap, HttpServletRequest request, int invType, int productId,
            String loginId, boolean needOrder, String grpCol, boolean fromWhatsNow, List<String> sortStrWithoutOrder)
            throws SmartReportException, SQLException {
        return getQuery(con, qid, retailFilter, bsort, bfilter, sumFilters, hmap, request, invType, productId, loginId, needOrder, grpCol, fromWhatsNow, sortStrWithoutOrder, null);
    }

    /**
     * Returns the report's full SELECT text. For a grouped report whose grpCol matches a grouped
     * column, it returns an outer query that groups that inner SELECT instead. Side effects: hmap
     * gets one XReportField per column, keyed by the bare alias; the request gets
     * SQLUtil.columnType, PRINT_VIEW_COLUMNS, title_map, column_and_title_map, isOrderAdded and
     * mainQuery; and the thread-local formula map is reset. getFilterQuery, getSummaryQuery and
     * getJasperProp read these later. Any exception is logged and rethrown as SmartReportException
     * carrying only its message.
     */
    public static String getQuery(Connection con, int qid,
            String retailFilter, String bsort, String bfilter, String sumFilters,
            Hashtable hmap, HttpServletRequest request, int invType, int productId,
            String loginId, boolean needOrder, String grpCol, boolean fromWhatsNow, List<String> sortStrWithoutOrder, String taxType)
            throws SmartReportException, SQLException {
        // A new map per call, so formulas collected by an earlier call on this thread never reach
        // this report's export properties.
        colswithformula.set(new LinkedHashMap<String, String>());
        Map<String, String> titleMap = new HashMap<String, String>();
        ResultSet rs = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        ResultSet rs3 = null;
        ResultSet rs4 = null;
        ResultSet rsHaving = null;
        StringBuilder sb = null;
        StringBuilder sb2 = null;
        StringBuilder outerSelect = null;//  outer query for grouped field
        StringBuilder outerGrouping = null;// outer query group by  for grouped field
        boolean appendSelComma = false;// if group col not null then append
        // select
        boolean isGroupedReport = false;// group col has some data it
        String firstColTitle = null;
        String tempSumFilters = sumFilters;
        // Defaults used when neither the request nor the stored report formats supply a value: two
        // places for plain numbers and for currency, none for quantities, and a day-month-year
        // date format.
        int numericDecimal = 2;
        int currencyDecimal = 2;
        int qytDecimal = 0;
        String dateFormat = "DD-MM-YYYY";
        boolean isUTCEnabled = false;
        String userTimeZone = null;

        // With a request, decimal places and the date format come from request parameters, and UTC
        // conversion depends on the session time zone. Without a request, the stored report
        // formats are used instead and UTC conversion stays off.
        if (request != null) {
            isUTCEnabled = SetupConfig.isUTCEnabled;
            userTimeZone = (String) request.getSession().getAttribute("TIME_ZONE");
            // UTC conversion is switched off when the session has no TIME_ZONE, because parseToUTC
            // would have no zone to convert from.
            if (userTimeZone == null || userTimeZone.trim().length() <= 0) {
                isUTCEnabled = false;
            }
            if (request.getParameter("num_decimal") != null) {
                numericDecimal = CommonUtil.getInteger(request.getParameter("num_decimal"));
            }
            if (request.getParameter("cur_decimal") != null) {
                currencyDecimal = CommonUtil.getInteger(request.getParameter("cur_decimal"));
            }
            if (request.getParameter("qty_decimal") != null) {
                qytDecimal = CommonUtil.getInteger(request.getParameter("qty_decimal"));
            }
            if (request.getParameter("date_format") != null) {
                dateFormat = request.getParameter("date_format");
            }
        } else {
            Map m = CommonUtil.getReportFormats(con);
            if (m != null) {
                if (m.get("DATE_FORMAT") != null) {
                    dateFormat = (String) m.get("DATE_FORMAT");
                }
                int tempQty = CommonUtil.getInteger((String) m.get("QUANTITY_PLACE"));
                int tempCurrency = CommonUtil.getInteger((String) m.get("CURRENCY_PLACE"));
                int tempNumeric = CommonUtil.getInteger((String) m.get("NUMERIC_PLACE"));
                // A value of -1 from getInteger is treated as not set and keeps the default, so a
                // stored 0 still overrides it.
                if (tempQty != -1) {
                    qytDecimal = tempQty;
                }
                if (tempCurrency != -1) {
                    currencyDecimal = tempCurrency;
                }
                if (tempNumeric != -1) {
                    numericDecimal = tempNumeric;
                }
            }
        }

        // Turns the stored D and Y letters into the lower-case letters of Java date patterns, so
        // the default DD-MM-YYYY becomes dd-MM-yyyy. M is left unchanged because Java uses upper
        // case for months.
        dateFormat = dateFormat.replaceAll("D", "d");
        dateFormat = dateFormat.replaceAll("Y", "y");

        if (debug) {
            LOGGER.log(Level.INFO, "query id={0}", qid);
        }
        StringBuilder query2 = new StringBuilder("");
        String temp = "";
        boolean isTab = false;
        boolean isMobile = false;
        boolean isSub = false;
        if (request != null) {
            // A sub report is marked by the request attribute sub equal to yes. It skips the
            // report's own DATE_FILTER and FILTER_LIST and picks its parameters from the
            // '#'-separated alternatives further down.
            isSub = "yes".equalsIgnoreCase((String) request.getAttribute("sub"));
            String chkTab = (String) request.getSession().getAttribute("IS_TAB");
            // Tablet and mobile sessions change which visibility column decides whether a column
            // is printed; see the print rule in the column loop.
            if (chkTab != null && "TRUE".equalsIgnoreCase(chkTab)) {
                isTab = true;
            }
            String chkMobile = (String) request.getSession().getAttribute("IS_MOBILE");
            if (chkMobile != null && "TRUE".equalsIgnoreCase(chkMobile)) {
                isMobile = true;
            }
        }
        Map<String, String> columnTitleMap = new HashMap<String, String>();
        WebMacro wm = null;
        Context wmContext = null;
        String paramList = null;
        String paramCheckList = null;
        String paramCondition = null;
        String printViewColumns = "";
        try {
            // For grouped reports, numeric formula columns are prepared in advance as SUM-based
            // SQL expressions keyed by COL_TITLE. The column loop uses them as the outer-query
            // totals in place of a plain sum of the alias.
            boolean isGrpReport = CommonUtil.checkIsGroupedReport(con, loginId, qid, productId);
            HashMap<String, String> hmap1 = new HashMap();
            if (isGrpReport) {
                hmap1.putAll(getUpdatedFormulaValueForGroupQuery(qid, productId));
            }
            // The session value overrides whatever taxType the caller passed. It then feeds the
            // tax condition of the field, group-by and order-by queries built below.
            if (request != null) {
                taxType = (String) request.getSession().getAttribute("taxType");
            }
            LOGGER.log(Level.INFO, "(String)request.getSession().getAttribute(\"taxType\") Inside the get query :::" + taxType);
            // Reads the report definition row: SQL_FROM, SQL_WHERE, INVOICE_TYPE, the filter and
            // parameter lists, and the time-filter and date-replace flags. Only the first row is
            // used.
            String localQuery1 = "select * from SR_REPORT_BASE where REPORT_ID =" + qid + " and RETAIL_OUTLET_ID = " + productId;
            String localQuery2 = getRepSelectQry(qid, loginId, productId, grpCol, isGrpReport, fromWhatsNow, con, taxType);
            sb = new StringBuilder();
            sb2 = new StringBuilder();
            outerSelect = new StringBuilder();
            outerGrouping = new StringBuilder();

            boolean categoryFlag = CommonUtil.checkCategoryReport(con, qid, productId);
            rs1 = DatabaseUtil.getResultSet(con, localQuery1);
            String mrbSql = null;
            String sqlWhere = null;
            String srInvType = null;
            String srbDateFilter = null;
            String filterList = null;
            String filterDate = null;
            boolean dateReplace = false;
            String timeFilter = null;
            Map columnType = new HashMap();
            // The map is published before it is filled, so readers of SQLUtil.columnType see every
            // type the column loop adds later.
            if (request != null) {
                request.setAttribute("SQLUtil.columnType", columnType);
            }
            if (rs1.next()) {
                mrbSql = rs1.getString("SQL_FROM");
                sqlWhere = rs1.getString("SQL_WHERE");
                srInvType = rs1.getString("INVOICE_TYPE");
                CommonUtil.setMrbDateFilterColumn();
                // Interactive main reports take DATE_FILTER as stored. Runs without a request fall
                // back to the first date filter column in SR_REPORT_FIELD when DATE_FILTER is
                // empty. A sub report with a request leaves srbDateFilter null here.
                if (request != null && !isSub) {
                    srbDateFilter = rs1.getString(LABLE_DATE_FILTER);
                    if (srbDateFilter != null) {
                        CommonUtil.setDateFilterColumnAndTitle(con, qid, srbDateFilter);
                    }
                } else if (request == null) {
                    srbDateFilter = rs1.getString(LABLE_DATE_FILTER);
                    if (srbDateFilter == null) {
                        LOGGER.log(Level.INFO, "Date_filter is null in sr_report_base...");
                        srbDateFilter = CommonUtil.getDateFilterColumnFromFieldTable(con, qid, productId, false);
                        LOGGER.log(Level.INFO, "date filter column taken from sr_report_field is: " + srbDateFilter);
                    }
                    if (srbDateFilter != null) {
                        CommonUtil.setDateFilterColumnAndTitle(con, qid, srbDateFilter);
                    }
                }

                // Sub reports ignore FILTER_LIST, so they can never select the monthrangefilter_dt
                // date filter type from it.
                if (!isSub) {
                    filterList = rs1.getString("FILTER_LIST");
                }
                paramList = rs1.getString("PARAM_LIST");
                paramCheckList = rs1.getString("PARAM_CHECK_LIST");
                paramCondition = rs1.getString("PARAM_CONDITION");
                timeFilter = rs1.getString("TIME_FILTER");
                //This is for changing the mrb date filter
                dateReplace = rs1.getString(LABLE_DATE_REPLACE) != null && rs1.getString(LABLE_DATE_REPLACE).trim().endsWith("1");

            }
            // Closed and nulled here so that the finally block does not close it a second time.
            rs1.close();
            rs1 = null;
            Pattern fromDatePattern = null;
            Pattern toDatePattern = null;
            boolean needToAddDateParams = false;
            // Date replacement applies when DATE_REPLACE ends in 1 and a date filter column is
            // set. In that case the literal now()-1 and now() expressions (getdate() forms on type
            // 2) in SQL_FROM and in every column become the '$fromdate' and '$todate'
            // placeholders. Later steps fill these placeholders with real bounds.
            if (CommonUtil.getMrbDateFilterColumn() != null && CommonUtil.getMrbDateFilterColumn().trim().length() > 0 && dateReplace) {
                // Type 2 uses the getdate() spelling and every other type uses now(). Both
                // patterns match any letter case, and only the getdate() form allows spaces around
                // the minus sign.
                if (ConnectionUtil.databaseType == 2) {
                    fromDatePattern = Pattern.compile("[gG][eE][tT][dD][aA][tT][eE]\\(\\)\\s*+-\\s*+1");
                } else {
                    fromDatePattern = Pattern.compile("[nN][oO][wW]\\(\\)-1");
                }
                if (ConnectionUtil.databaseType == 2) {
                    toDatePattern = Pattern.compile("[gG][eE][tT][dD][aA][tT][eE]\\(\\)");
                } else {
                    toDatePattern = Pattern.compile("[nN][oO][wW]\\(\\)");
                }//a query written with getdate() is always treated as sql server syntax
                // The test is on lower-cased text, so getdate() written in any case switches both
                // patterns to the getdate() form, whatever the database type.
                if (mrbSql.toLowerCase().indexOf("getdate()") > -1) {
                    fromDatePattern = Pattern.compile("[gG][eE][tT][dD][aA][tT][eE]\\(\\)\\s*+-\\s*+1");
                    toDatePattern = Pattern.compile("[gG][eE][tT][dD][aA][tT][eE]\\(\\)");
                }
                // The from pattern must run first, because the to pattern also matches the now()
                // inside now()-1; the reverse order would leave '$todate'-1 behind. Example:
                // between now()-1 and now() becomes between '$fromdate' and '$todate'.
                mrbSql = fromDatePattern.matcher(mrbSql).replaceAll("'\\$fromdate'");
                mrbSql = toDatePattern.matcher(mrbSql).replaceAll("'\\$todate'");
                if (debug) {
                    LOGGER.log(Level.INFO, "Date Format Modified in FROM SQL!!");
                }
                needToAddDateParams = true;
            }
            // The placeholders need values, so fromdate and todate are added to the checked
            // parameters that feed the WebMacro context. An empty list becomes exactly
            // fromdate,todate; a list lacking either name gets both appended.
            if (needToAddDateParams) {
                paramCheckList = paramCheckList == null ? "" : paramCheckList.trim();
                if ("".equals(paramCheckList)) {
                    paramCheckList = "fromdate,todate";
                } else if ((paramCheckList.toLowerCase()).indexOf("fromdate") < 0 || (paramCheckList.toLowerCase()).indexOf("todate") < 0) {
                    paramCheckList += ",fromdate,todate";
                }
            }
            //We wanted to keep the original param list(parm_list) as is to pass it along..
            String orgParamList = null;
            // Keeps the full PARAM_LIST so it can be restored after the sub-report narrowing
            // below. getFilterQuery needs the whole list to find the current report's index.
            if (paramList != null && paramList.trim().length() > 0) {
                orgParamList = paramList;
            }
            // In a sub report, '#' in PARAM_LIST separates alternative lists.
            // getCurrentReportParamList returns the chosen list with a leading index character,
            // which getFilterQuery parses. substring(2) drops that index and the character after
            // it, leaving only the parameter names.
            if (paramList != null && paramList.indexOf('#') > -1 && isSub) {
                String dummyParamList = CommonUtil.getCurrentReportParamList(request, paramList);
                if (dummyParamList != null) {
                    paramList = dummyParamList.substring(2);
                }
            }

            // Without a DATE_FILTER, a date column marked only as a filter in SR_REPORT_FIELD
            // becomes the report date filter. fromWhatsNow decides whether user COL_ADD settings
            // apply to that lookup.
            if (!isSub && (srbDateFilter == null || srbDateFilter.trim().length() == 0)) {
                srbDateFilter = getSpecialDateFilterFromMrfReportField(con, qid, productId, loginId, fromWhatsNow);
            }

            boolean mrbGroupQuery = false;
            if (!mrbGroupQuery) {
                sb.append("SELECT ");
                outerSelect.append("SELECT ");
            }
            //Process the param list before query execution...
            boolean paramAllowed = false;
            // WebMacro evaluation happens only when either parameter list is non-blank. It covers
            // column expressions, FROM, WHERE, bfilter, GROUP BY, HAVING and ORDER BY. Otherwise
            // wm stays null and all of that text is used literally.
            if ((paramList != null && paramList.trim().length() > 0)) {
                paramAllowed = true;
            } else if ((paramCheckList != null && paramCheckList.trim().length() > 0)) {
                paramAllowed = true;
            }
            if (paramAllowed) {
                wm = new WM();
                wmContext = getWebMacroContext(con, qid, productId, wm, request, paramList, paramCheckList, true);
            }

            // Field rows arrive with grouped columns first (see getRepSelectQry). That order fixes
            // both the alias order of the inner select and the outer select list.
            rs2 = DatabaseUtil.getResultSet(con, localQuery2);
            int groupByCounter = 0;
            int dupCount = 0;
            // Remember the upper-cased aliases and bare column names already seen. A column whose
            // alias equals an earlier column name, or whose name equals an earlier alias, can then
            // be flagged as a duplicate for export.
            Map<String, Integer> dupTitle = new HashMap<String, Integer>();
            Map<String, Integer> dupCol = new HashMap<String, Integer>();
            //Register Jasper properties as each column gets added to the query
            int idx = 0;
            // Each field row adds one select item. Non-grouped columns go to sb and grouped
            // columns to sb2, each followed by a comma. sb2 is appended after sb once the loop
            // ends.
            while (rs2.next()) {
                String srTitle = rs2.getString("TITLE");

                idx++;
                boolean isGrouped = false;
                // GRP is read as a boolean. getRepSelectQry returns 0 for hidden columns, so a
                // hidden column is never treated as grouped.
                isGrouped = rs2.getBoolean("GRP");
                String columnName = rs2.getString("SQLCOLUMN");
                LOGGER.info("Column :::: " + srTitle + " :::: isGrouped :::: " + isGrouped);
                // Column expressions get the same placeholder rewrite as SQL_FROM whenever date
                // replacement is active.
                if (fromDatePattern != null && toDatePattern != null) {
                    columnName = fromDatePattern.matcher(columnName).replaceAll("'\\$fromdate'");
                    columnName = toDatePattern.matcher(columnName).replaceAll("'\\$todate'");
                    if (debug) {
                        LOGGER.log(Level.INFO, "Date Format Modified in COLUMN!!.");
                    }
                }
                String colType = rs2.getString("TYPE");
                String titleForJasperProp = rs2.getString("TITLE");
                String sqlDefTitle = rs2.getString("defaultTitle").trim();
                String d1 = sqlDefTitle;
                // A blank title stops the whole query, because titles become both the column
                // aliases and the keys in hmap.
                if (srTitle == null || srTitle.trim().length() == 0) {
                    throw new SmartReportException("Title name is Null or Empty for the column \"" + columnName + "\"");
                }
                // The alias is the upper-cased, customized title. d1 is the default title with
                // parentheses replaced by _O_ and _C_, the same escaping applied to formula text,
                // so formula references can be looked up in titleMap.
                srTitle = srTitle.toUpperCase();
                srTitle = CommonUtil.getCustomizedTitleName(srTitle);
                d1 = d1.replace("(", "_O_");
                d1 = d1.replace(")", "_C_");
                if (srTitle != null) {
                    titleMap.put(d1, srTitle);
                } else {
                    titleMap.put(d1, columnName);
                }
                // column_and_title_map maps each column expression to its dummy name, or to the
                // expression itself, upper-cased.
                setColumnAndTitleValue(columnTitleMap, columnName, srTitle);

                String srTitle2 = null;
                boolean print = rs2.getBoolean("PRT");
                boolean screenVisible = rs2.getBoolean("SCREENVISIBLE");
                boolean tabVisible = rs2.getBoolean("TABVISIBLE");
                boolean screenHide = rs2.getBoolean("HIDE");
                String formula_condition = rs2.getString("formulaCondition");
                // A formula column gets an export expression. Its divisors are guarded using
                // getFormula's Jasper form, then each <<column>> becomes a Jasper variable named
                // after that column's alias plus _VAR.
                boolean isformula_not_null = (formula_condition != null && formula_condition.trim().length() > 0);
                if (isformula_not_null == true) {
                    String dup_formula_condition = formula_condition.trim();

                    // Example: <<QTY>>/<<AMT>> becomes <<QTY>>/(<<AMT>> !=0 ? <<AMT>> :1). With
                    // aliases Q and A, the loop and the marker removal below then give
                    // $V{Q_VAR}/($V{A_VAR} !=0 ? $V{A_VAR} :1).
                    dup_formula_condition = getFormula(dup_formula_condition, true);

                    List<String> Cols = new LinkedList();
                    getTotalFormulaColumns(Cols, formula_condition);

                    String col_name = "";

                    for (int i = 0; i < Cols.size(); i++) {
                        col_name = Cols.get(i);
                        col_name = col_name.replace("(", "_O_");
                        col_name = col_name.replace(")", "_C_");
                        // titleMap holds only the columns already read in this loop. A formula
                        // naming a later or unselected column falls back to a database lookup of
                        // its COL_TITLE.
                        if (titleMap.get(Cols.get(i)) != null) {
                            // replaceAll reads the column name as a regular expression. The dollar
                            // sign in the replacement is escaped so that it is written literally.
                            dup_formula_condition = dup_formula_condition.replaceAll(col_name, "\\$V{" + titleMap.get(col_name) + "_VAR}");

                        } else {
                            dup_formula_condition = dup_formula_condition.replaceAll(col_name, "\\$V{" + CommonUtil.getCustomizedTitleName(getColumnTitle(Cols.get(i), qid, productId)).toUpperCase() + "_VAR}");

                        }
                    }
                    dup_formula_condition = dup_formula_condition.replaceAll("<<", "");
                    dup_formula_condition = dup_formula_condition.replaceAll(">>", "");
                    // Stored under the alias. getJasperProp hands the whole map to the export as
                    // COLUMN_WITH_FORMULA.
                    colswithformula.get().put(srTitle, dup_formula_condition.trim());
                }
                // A column whose expression contains DUMMY is selected as a quoted string literal
                // and is never printed. Other columns may get a dummy name derived from their
                // expression and title.
                if (columnName.toUpperCase().contains("DUMMY")) {
                    columnName = "'" + columnName + "'";
                    print = false;
                } else {
                    srTitle2 = CommonUtil.getDummyColumnName(columnName, srTitle);
                }

                // Parameters inside the column expression, such as $fromdate, are resolved by
                // WebMacro here, after the DUMMY quoting.
                if (wm != null) {
                    columnName = WmUtil.evaluateAsString(wm, wmContext, columnName);
                }

                String tempCol = null;
                if (!isGrouped) {
                    tempCol = columnName;
                    // A non-grouped numeric column named in sortStrWithoutOrder is rounded to its
                    // type's places, with null read as 0. Q uses the quantity places, C the
                    // currency places, and N and R the numeric places. Other non-grouped columns
                    // stay raw.
                    boolean isColSorted = false;
                    for (String sortString : sortStrWithoutOrder) {
                        if (srTitle.equalsIgnoreCase(sortString)) {
                            isColSorted = true;
                            break;
                        }
                    }
                    if (isColSorted) {
                        if ("Q".equalsIgnoreCase(colType)) {
                            tempCol = " round(ifnull(" + columnName + ",0)," + qytDecimal + ") ";
                        } else if ("C".equalsIgnoreCase(colType)) {
                            tempCol = " round(ifnull(" + columnName + ",0)," + currencyDecimal + ") ";
                        } else if ("N".equalsIgnoreCase(colType)) {
                            tempCol = " round(ifnull(" + columnName + ",0)," + numericDecimal + ") ";
                        } else if ("R".equalsIgnoreCase(colType)) {
                            tempCol = " round(ifnull(" + columnName + ",0)," + numericDecimal + ") ";
                        }
                    }

                    // For category reports, when the PRODUCT_NAME check passes, a category-name
                    // column becomes a CASE. Rows with MIH_PRODTYPE 4 keep the column; other rows
                    // look the name up in MED_CATEGORY_DTL by MIH_CATEGORY_ plus the text between
                    // position 3 and the first dot. Example: MCD2.MCD_CAT_NAME gives 2, so
                    // MIH_CATEGORY_2. The expression must have a dot after position 3.
                    if (columnName.toLowerCase().contains("mcd_cat_name") && categoryFlag && SetupConfig.PRODUCT_NAME.equalsIgnoreCase("wr-rpos7")) {
                        LOGGER.info(" tempCol.indexOf(\".\") ::::: " + tempCol + " :::: " + tempCol.indexOf("."));
                        String index = tempCol.substring(3, tempCol.indexOf("."));
                        LOGGER.info(" INDEX : :: " + index);
                        String modifiedColName = " CASE WHEN MIH_PRODTYPE = 4     "
                                + "THEN " + tempCol + "  "
                                + "ELSE (SELECT MCD_CAT_NAME "
                                + "FROM MED_CATEGORY_DTL "
                                + "WHERE MCD_CAT_CODE = MIH_CATEGORY_" + index + ") "
                                + "END";
                        tempCol = modifiedColName;
                    }
                    sb.append(tempCol);
                } else {
                    //Using date_format to get HHMM in minutes also...
                    tempCol = columnName;
                    // Grouped columns are put into display form in SQL. Dates and date-times
                    // become text in each database's syntax: DATE_FORMAT on type 0, TO_CHAR on
                    // type 1, the dbo.formatdate functions on type 2. Numbers are rounded to their
                    // type's places with null read as 0.
                    if ("M".equalsIgnoreCase(colType)) {
                        if (ConnectionUtil.databaseType == 0) {
                            tempCol = "DATE_FORMAT(" + columnName + ",'%Y-%m-%d %H:%i:%s    ')";
                        } else if (ConnectionUtil.databaseType == 1) {
                            tempCol = "TO_CHAR(" + columnName + ",'YYYY-MM-DD HH24:MI:SS')";
                        } else if (ConnectionUtil.databaseType == 2) {
                            tempCol = "dbo.formatdatetime(" + columnName + ", 'YYYY-MM-DD')+' '+dbo.formatdatetime(" + columnName + ", 'HH:MM:SS 24')";
                        }
                    } else if ("D".equalsIgnoreCase(colType)) {
                        if (ConnectionUtil.databaseType == 0) {
                            tempCol = "DATE_FORMAT(" + columnName + ",'%Y-%m-%d')";
                        } else if (ConnectionUtil.databaseType == 1) {
                            tempCol = "TO_CHAR(" + columnName + ",'YYYY-MM-DD')";
                        } else if (ConnectionUtil.databaseType == 2) {
                            tempCol = "dbo.formatdate(" + columnName + ",'YYY-MM-DD')";
                        }
                    } else if ("Q".equalsIgnoreCase(colType)) {//round the value to- number of decimal points..
                        // On type 0 the rounded value is also passed through replace to remove
                        // commas. Example: quantity column QTY with 0 places gives replace(
                        // round(ifnull(QTY,0),0) , ',', '').
                        tempCol = " round(ifnull(" + columnName + ",0)," + qytDecimal + ") ";
                        if (ConnectionUtil.databaseType == 0) {
                            tempCol = "replace(" + tempCol + ", ',', '')";
                        }
                    } else if ("C".equalsIgnoreCase(colType)) {
                        tempCol = " round(ifnull(" + columnName + ",0)," + currencyDecimal + ") ";
                        if (ConnectionUtil.databaseType == 0) {
                            tempCol = "replace(" + tempCol + ", ',', '')";
                        }
                    } else if ("N".equalsIgnoreCase(colType)) {
                        tempCol = " round(ifnull(" + columnName + ",0)," + numericDecimal + ") ";
                        if (ConnectionUtil.databaseType == 0) {
                            tempCol = "replace(" + tempCol + ", ',', '')";
                        }
                    } else if ("R".equalsIgnoreCase(colType)) {
                        tempCol = " round(ifnull(" + columnName + ",0)," + numericDecimal + ") ";
                        if (ConnectionUtil.databaseType == 0) {
                            tempCol = "replace(" + tempCol + ", ',', '')";
                        }
                    } else if ("I".equalsIgnoreCase(colType) || "R".equalsIgnoreCase(colType)) {
                        tempCol = " ifnull(" + columnName + ",0) ";
                    }

                    // The same category-name CASE rewrite as for non-grouped columns. It wraps the
                    // already formatted expression.
                    if (columnName.toLowerCase().contains("mcd_cat_name") && categoryFlag && SetupConfig.PRODUCT_NAME.equalsIgnoreCase("wr-rpos7")) {
                        LOGGER.info(" tempCol.indexOf(\".\") ::::: " + tempCol + " :::: " + tempCol.indexOf("."));
                        String index = tempCol.substring(3, tempCol.indexOf("."));
                        LOGGER.info(" INDEX : :: " + index);
                        String modifiedColName = " CASE WHEN MIH_PRODTYPE = 4     "
                                + "THEN " + tempCol + "  "
                                + "ELSE (SELECT MCD_CAT_NAME "
                                + "FROM MED_CATEGORY_DTL "
                                + "WHERE MCD_CAT_CODE = MIH_CATEGORY_" + index + ") "
                                + "END";
                        tempCol = modifiedColName;
                    }

                    sb2.append(tempCol);
                }
                // Remembers the first titled column. On database type 2, appendOrderByToQuery
                // returns it as the ORDER BY when no order columns are configured.
                if (srTitle != null) {
                    if (isGrouped) {
                        sb2.append(" AS ").append(srTitle);
                    } else {
                        sb.append(" AS ").append(srTitle);
                    }
                    if (firstColTitle == null) {
                        firstColTitle = srTitle;
                    }
                } else if (firstColTitle == null) {
                    firstColTitle = srTitle;
                }
                // Builds the outer query for grouped reports. The grouped column whose default
                // title equals grpCol starts the outer select and its GROUP BY. Later grouped
                // columns become a blank literal named grp plus the row index; earlier ones are
                // left out. Example: grouped rows CITY then AREA with grpCol CITY give SELECT
                // CITY,' ' grp2.
                if (isGrouped) {
                    LOGGER.info("if is Grouped ::: grpCol " + grpCol);
                    if (grpCol != null && sqlDefTitle.equalsIgnoreCase(grpCol)) {
                        outerSelect.append(srTitle);
                        appendSelComma = true;
                        isGroupedReport = true;
                        outerGrouping.append(srTitle);
                    } else if (appendSelComma) {
                        outerSelect.append(",' ' grp" + idx);
                    }
                }
                if (isGrouped) {
                    sb2.append(",");
                } else {
                    sb.append(",");
                }
                //Now add to jasperprop xfield
                if (hmap != null) {
                    // Export and display metadata are built only when the caller supplies hmap.
                    // The outer-query totals further down also depend on this block.
                    XReportField xfield = new XReportField();
                    // Stores the raw SQLCOLUMN, taken before DUMMY quoting and WebMacro
                    // evaluation. The label is the alias with double quotes removed.
                    xfield.setColumnName(rs2.getString("SQLCOLUMN"));
                    xfield.setColumnLabelName(srTitle.replaceAll("\"", ""));
                    xfield.setTitleSort(srTitle);
                    xfield.setTitle(getTitleForDisplay(titleForJasperProp));
                    xfield.setLink(rs2.getString("LINK"));
                    xfield.setEditLink(rs2.getString("ELINK"));
                    xfield.setColumnWidth(rs2.getString("WIDTH"));
                    // Normalises empty strings from the field row: an empty link or edit link
                    // becomes null, and an empty width becomes 10.
                    if ("".equals(xfield.getLink())) {
                        xfield.setLink(null);
                    }
                    if ("".equals(xfield.getColumnWidth())) {
                        xfield.setColumnWidth("10");
                    }
                    if ("".equals(xfield.getEditLink())) {
                        xfield.setEditLink(null);
                    }
                    xfield.setType(colType);
                    if ("Q".equalsIgnoreCase(xfield.getType())) {
                        xfield.setNumericField(qytDecimal);
                    } else if ("C".equalsIgnoreCase(xfield.getType())) {
                        xfield.setNumericField(currencyDecimal);
                    } else if ("N".equalsIgnoreCase(xfield.getType())) {
                        xfield.setNumericField(numericDecimal);
                    } else if ("I".equalsIgnoreCase(xfield.getType()) || "R".equalsIgnoreCase(xfield.getType())) {
                        xfield.setNumericField(0);
                    } else if ("D".equalsIgnoreCase(xfield.getType())) {
                        xfield.setDecorator(dateFormat);
                    } else if ("M".equalsIgnoreCase(xfield.getType())) {
                        xfield.setDecorator(dateFormat + " HH:mm");//setting mobile date filter only for datatime
                        xfield.setDateTimeFilter(true);
                    }
                    // Filter conditions are taken only outside sub reports. FILCONDITION is
                    // comma-separated, and an entry containing datetimefilter marks the field as a
                    // date-time filter. A filtered D column becomes filterDate, the fallback date
                    // column for the retail date range; a later D column replaces an earlier one.
                    String filterConditionStr = rs2.getString("FILCONDITION");
                    if (filterConditionStr != null && !isSub) {
                        if (filterConditionStr.indexOf("datetimefilter") >= 0) {
                            xfield.setDateTimeFilter(true);
                        }
                        xfield.setFilterConditionList(filterConditionStr.split(","));
                        if ("D".equalsIgnoreCase(xfield.getType())) {
                            filterDate = xfield.getColumnName();
                        }
                    }
                    // Print rule: a hidden or non-exportable column is never printed. Otherwise
                    // tablet and mobile sessions print it when TABVISIBLE is set, and in all other
                    // cases it prints when SCREENVISIBLE is set. Printed labels collect with a
                    // leading comma, e.g. ,QTY,AMT.
                    xfield.setHide(screenHide);
                    if (!screenHide && print) {
                        if ((isTab || isMobile) && tabVisible && print) {
                            printViewColumns = printViewColumns + "," + xfield.getColumnLabelName();
                            xfield.setPrintHide(false);
                        } else {
                            if (screenVisible && print) {
                                printViewColumns = printViewColumns + "," + xfield.getColumnLabelName();
                                xfield.setPrintHide(false);
                            } else {
                                xfield.setPrintHide(true);
                            }
                        }

                    } else {
                        xfield.setPrintHide(true);
                    }
                    String scol = xfield.getColumnName();
                    String stit = xfield.getTitle();
                    //Replacing the carriage return and line feed if any for the dynamic column lov details
                    scol = scol.replaceAll("\r", "");
                    scol = scol.replaceAll("\n", "");
                    // columnType is keyed by the title when the column has a dummy name, and by
                    // the cleaned column expression otherwise.
                    String dummycolumn = CommonUtil.getDummyColumnName(scol, stit);
                    if (dummycolumn != null) {
                        columnType.put(stit, xfield.getType());
                    } else {
                        columnType.put(scol, xfield.getType());
                    }
                    // The group flag is true for a GRP value of 1.
                    if (CommonUtil.getNullCheckedValue(rs2.getString("GRP")) != null) {
                        xfield.setGroup("1".endsWith(rs2.getString("GRP")));
                    }

                    // TOTAL 1 on a type that can be totalled marks the field for summing. In an
                    // outer grouped query, each non-grouped total becomes the precomputed formula
                    // from hmap1, or sum(alias) when there is none. Example: AMT adds ,sum(AMT) AS
                    // AMT.
                    if (rs2.getInt("TOTAL") == 1 && CommonUtil.isHavingTotal(xfield.getType())) {
                        xfield.setSum(true);
                        if (appendSelComma && !isGrouped) {
                            String columnTitle = CommonUtil.getCustomizedTitleName(rs2.getString("TITLE")).toUpperCase();
                            if (hmap1 != null && hmap1.containsKey(rs2.getString("TITLE"))) {
                                outerSelect.append(", ").append(hmap1.get(rs2.getString("TITLE")).toString()).append(" ").append(" AS ").append(columnTitle);
                            } else {
                                outerSelect.append(",sum(" + srTitle + ") AS " + srTitle);
                            }
                        }
                    }

                    //For maintaining the same column based on same name in group query
                    String tempColname = null;
                    // Drops the table prefix before the duplicate check, so T.QTY becomes QTY.
                    // Text without a dot stays whole.
                    scol = scol.substring(scol.indexOf('.') + 1);
                    if (!CommonUtil.checkWebReporter()) {

                        // Flags the field when this alias was an earlier column name, or this
                        // column name was an earlier alias. The check is skipped entirely for the
                        // web reporter.
                        if (dupCol.get(srTitle.toUpperCase()) != null || dupTitle.get(scol.toUpperCase()) != null) {
                            xfield.setHasDuplicate(true);
                        }
                        dupCol.put(scol.toUpperCase(), dupCount);
                        dupTitle.put(srTitle.toUpperCase(), dupCount);

                    }

                    // The hmap key is the alias without quotes, minus any prefix up to a first dot
                    // past position 0. A later column with the same key replaces the earlier
                    // field.
                    tempColname = srTitle.replaceAll("\"", "");
                    if (tempColname.indexOf('.') > 0) {
                        tempColname = tempColname.substring(tempColname.indexOf('.') + 1);
                    }

                    hmap.put(tempColname, xfield);
                    if (debug) {
                        LOGGER.log(Level.INFO, "xfield added for column  :: {0} :: {1}", new Object[]{tempColname, rs2.getString("SQLCOLUMN")});
                    }
                }
                dupCount++;

            }
            rs2.close();
            rs2 = null;
            // Grouped items are appended after the non-grouped ones. The select list therefore
            // puts grouped columns last, although the field query returns them first.
            if (sb2.length() > 0) {
                sb.append(sb2);
            }
            // Published for the display and export layers. title_map, keyed by the escaped default
            // title, is also what getSumQueryFromMainQuery uses to resolve formula columns.
            if (request != null) {
                request.setAttribute("PRINT_VIEW_COLUMNS", printViewColumns);
                LOGGER.log(Level.INFO, "Print view columns======================================" + printViewColumns);
                request.setAttribute("title_map", titleMap);
            }
            if (request != null && !columnTitleMap.isEmpty()) {
                request.setAttribute("column_and_title_map", columnTitleMap);
            }
            // Once any column has been added, sb ends with the trailing comma of the last item,
            // whichever builder it came from. That comma becomes a space before the FROM text.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                sb.append(" ");
            }

            // SQL_FROM is appended directly after the select list, so it must carry its own FROM
            // keyword. It is evaluated by WebMacro first. When retailFilter carries a from#to
            // pair, its '$fromdate' and '$todate' placeholders get the converted bounds.
            if (mrbSql != null) {
                String parsedMrbSql = null;
                if (wm != null) {
                    parsedMrbSql = WmUtil.evaluateAsString(wm, wmContext, mrbSql);
                    if (parsedMrbSql != null) {
                        mrbSql = parsedMrbSql;
                    }
                }
                if (mrbGroupQuery) {
                    mrbSql = CommonUtil.getOrderRemovedQuery(mrbSql, false);
                    mrbSql = "SELECT * FROM (" + mrbSql + ") CustomSubQuery WHERE 1=1 ";
                }
                if (retailFilter != null && retailFilter.trim().length() > 0 && retailFilter.indexOf('#') > -1) {
                    // retailFilter is read as two parts around '#' with single quotes stripped.
                    // convertFROMDate and convertTODate give the bounds, which are shifted to UTC
                    // when the session has a time zone.
                    String dateCond[] = retailFilter.replace("'", "").split("#");
                    String tempFrom = null;
                    String tempTo = null;

                    if (isUTCEnabled) {
                        tempFrom = CommonUtil.parseToUTC(CommonUtil.convertFROMDate(dateCond[0].trim()), userTimeZone);
                        tempTo = CommonUtil.parseToUTC(CommonUtil.convertTODate(dateCond[1].trim()), userTimeZone);
                    } else {
                        tempFrom = CommonUtil.convertFROMDate(dateCond[0].trim());
                        tempTo = CommonUtil.convertTODate(dateCond[1].trim());
                    }

                    mrbSql = mrbSql.replaceAll("'\\$fromdate'", "'" + tempFrom + "'");
                    mrbSql = mrbSql.replaceAll("'\\$todate'", "'" + tempTo + "'");
                }
                sb.append(mrbSql);
            }
            String catjoin = null;
            // check for category Filter
            if (categoryFlag) {
                // Category reports add the join text from getCategoryJoinQueryString.
                catjoin = getCategoryJoinQueryString(request, con, qid, productId);
            }
            catjoin = CommonUtil.getNullCheckedValue(catjoin);
            // categoryFlag is recomputed here: true when a join was added, otherwise whether the
            // report base row has IS_CATEGORY 2.
            if (catjoin != null) {
                sb.append(" ");
                sb.append(catjoin);
                categoryFlag = true;
            } else {
                categoryFlag = false;
            }
            if (!categoryFlag) {
                categoryFlag = isModifiedCategoryReport(con, qid, productId);
            }
            if (categoryFlag && SetupConfig.PRODUCT_NAME.equalsIgnoreCase("wr-rpos7")) {
                // When the PRODUCT_NAME check passes, the whole query built so far is rewritten
                // for matrix items and upper-cased; see getSimplifiedQueryForMatrixItems.
                getSimplifiedQueryForMatrixItems(con, sb, qid, productId, false, false);
            }

            Boolean iswherepresentInTable = false;
            boolean whereStringAvaiable = false;
            // A stored SQL_WHERE longer than one character is only prepared here; it is appended
            // after the filter conditions. Its $fromdate and $todate are replaced without adding
            // quotes, so the stored text must supply them.
            if (sqlWhere != null && sqlWhere.trim().length() > 1) {
                iswherepresentInTable = true;
                whereStringAvaiable = false;
                String parsedSQLWHERE = null;
                if (wm != null) {
                    parsedSQLWHERE = WmUtil.evaluateAsString(wm, wmContext, sqlWhere);
                    if (parsedSQLWHERE != null) {
                        sqlWhere = parsedSQLWHERE;
                    }
                }
                if (retailFilter != null && retailFilter.trim().length() > 0 && retailFilter.indexOf('#') > -1) {
                    String dateCond[] = retailFilter.replace("'", "").split("#");
                    String tempFrom = null;
                    String tempTo = null;

                    if (isUTCEnabled) {
                        tempFrom = CommonUtil.parseToUTC(CommonUtil.convertFROMDate(dateCond[0].trim()), userTimeZone);
                        tempTo = CommonUtil.parseToUTC(CommonUtil.convertTODate(dateCond[1].trim()), userTimeZone);
                    } else {
                        tempFrom = CommonUtil.convertFROMDate(dateCond[0].trim());
                        tempTo = CommonUtil.convertTODate(dateCond[1].trim());
                    }
                    sqlWhere = sqlWhere.replaceAll("\\$fromdate", tempFrom);
                    sqlWhere = sqlWhere.replaceAll("\\$todate", tempTo);
                }
            } else {
                // With no SQL_WHERE, the web reporter opens the WHERE clause immediately, so every
                // later condition joins with AND.
                if (CommonUtil.checkWebReporter() && !mrbGroupQuery) {
                    sb.append(" WHERE 1 = 1");
                    whereStringAvaiable = true;
                }
            }
            boolean having = false;
            boolean havingAvailable = false;
            if (orgParamList != null && orgParamList.trim().length() > 0) {
                paramList = orgParamList;
            }
            boolean isSrbDateFilterDatetime = false;
            boolean isTimeFilter = false;
            // TIME_FILTER 1 makes the date filter a date-time filter, and monthrangefilter_dt in
            // FILTER_LIST picks that filter type. getFilterQuery gives monthrangefilter_dt
            // precedence when both are set.
            if ("1".equalsIgnoreCase(timeFilter) && srbDateFilter != null && srbDateFilter.length() > 0) {
                isTimeFilter = true;
            }
            if (filterList != null && srbDateFilter != null && filterList.indexOf(LABLE_MONTH_RANGE_FILTER) >= 0) {
                isSrbDateFilterDatetime = true;
            }
            String filterQuery = null;
            String havingFilter = null;
            // Shortcut: when a date column is known, retailFilter is set and no date replacement
            // applies, only the retail date range is used and getFilterQuery is not called.
            // Column, LOV and parameter filters are skipped in that case. Without '#' in
            // retailFilter, the filter stays null here and retailFilter is appended as plain text
            // later.
            if (checkFiltersType(srbDateFilter, filterDate, retailFilter) && !dateReplace) {
                String filterAppend = null;
                if (srbDateFilter != null && srbDateFilter.length() > 0) {
                    filterAppend = srbDateFilter;
                } else if (filterDate != null && filterDate.length() > 0) {
                    filterAppend = filterDate;
                }
                if (retailFilter.indexOf('#') > -1) {
                    String[] dateCond = retailFilter.replace("'", "").split("#");
                    // The web reporter includes the upper bound (>=), while other modes exclude it
                    // (>). Example for the latter: 'from' <= COL AND 'to' > COL.
                    if (CommonUtil.checkWebReporter()) {
                        filterQuery = "'" + CommonUtil.convertFROMDate(dateCond[0]) + "' <= " + filterAppend + " AND '" + CommonUtil.convertTODate(dateCond[1]) + "' >=" + filterAppend;
                    } else {
                        filterQuery = "'" + CommonUtil.convertFROMDate(dateCond[0]) + "' <= " + filterAppend + " AND '" + CommonUtil.convertTODate(dateCond[1]) + "' >" + filterAppend;
                    }
                    havingFilter = "";
                }
            } else {
                // Otherwise column, LOV, date and parameter filters all come from getFilterQuery:
                // element 0 is the WHERE part and element 1 the HAVING part.
                String filters[] = getFilterQuery(con, qid, request, hmap, paramList, paramCondition, srbDateFilter, isSrbDateFilterDatetime, isTimeFilter, wm, wmContext, productId, dateReplace, loginId);
                filterQuery = filters[0];
                havingFilter = filters[1];
            }
            if (debug) {
                LOGGER.log(Level.INFO, "filter_query={0}", filterQuery);
                LOGGER.log(Level.INFO, "having_filter={0}", havingFilter);
            }
            // havingAvailable records whether the filter's HAVING text already starts with the
            // keyword. getFilterQuery prefixes it with a space, so the keyword sits at index 1.
            if (havingFilter != null && havingFilter.trim().length() > 0) {
                having = true;
                havingAvailable = havingFilter.indexOf("HAVING") > 0;
            }

            // whereStringAvaiable decides whether each appended condition opens the clause with
            // WHERE or continues with AND. Conditions are appended in this order: filter query,
            // SQL_WHERE, invoice type, bfilter, then a plain retailFilter.
            if (filterQuery != null && filterQuery.trim().length() > 0) {
                if (!whereStringAvaiable) {
                    sb.append(" WHERE ");
                    whereStringAvaiable = true;
                } else {
                    sb.append(" AND ");
                }
                sb.append(filterQuery);

            }
            LOGGER.log(Level.INFO, "filter_query in 960", sb.toString());
            // Outside the web reporter, a null filter still opens WHERE 1=1, so SQL_WHERE and
            // every later condition can start with AND.
            if (filterQuery == null && (CommonUtil.checkWebReporter() == false)) {
                sb.append(" WHERE 1=1 ");
                whereStringAvaiable = true;
            }

            //Add the SQL_WHERE condition of the report definition
            if (iswherepresentInTable) {
                // SQL_WHERE is appended only now, after the request filters, and joins them with
                // AND.
                if (whereStringAvaiable) {
                    sb.append("  AND  ").append(sqlWhere);
                } else {
                    sb.append("  WHERE  ").append(sqlWhere);
                    whereStringAvaiable = true;
                }
            }
            LOGGER.log(Level.INFO, "filter_query in 977", sb.toString());
            srInvType = CommonUtil.getNullCheckedValue(srInvType);
            // Invoice filtering applies only when the report names an invoice column and the
            // caller passes a non-zero type. Example: INV_TYPE = 2.
            if (srInvType != null && invType != 0) {
                if (!whereStringAvaiable) {
                    sb.append(" WHERE ");
                    whereStringAvaiable = true;
                } else {
                    sb.append(" AND ");
                }
                sb.append(srInvType + " = " + invType);
            }

            //ADD BFILTER TO QUERY
            String tempFilters = bfilter;
            // The caller's bfilter is appended as one condition after WebMacro evaluation.
            if (tempFilters != null && tempFilters.trim().length() > 0) {
                if (wm != null) {
                    /*WebMacro evaluation drops one backslash of each escape,
                     so backslashes (e.g. in category codes) are doubled first*/
                    tempFilters = tempFilters.replace("\\", "\\\\");
                    tempFilters = WmUtil.evaluateAsString(wm, wmContext, tempFilters);
                }
                LOGGER.log(Level.INFO, "filter_query in 1000", tempFilters);
                if (whereStringAvaiable) {
                    sb.append(" AND ");
                } else {
                    sb.append(" WHERE ");
                    whereStringAvaiable = true;
                }
                sb.append(tempFilters);
            }
            LOGGER.log(Level.INFO, "filter_query in 1010", sb.toString());
            //Detect Retail filter option. It does not comes as filter query set by Ajax
            //this is appended here...
            if (retailFilter != null && retailFilter.trim().length() > 0) {
                // A retailFilter without '#' is treated as a complete SQL condition and appended
                // as given.
                if (retailFilter.indexOf('#') < 0) {
                    if (!whereStringAvaiable) {
                        sb.append(" WHERE ");
                        whereStringAvaiable = true;
                    } else {
                        sb.append(" AND ");
                    }
                    sb.append(retailFilter);
                }
            }
            LOGGER.log(Level.INFO, "filter_query in 1022", sb.toString());

            //ADD GROUPBY TO QUERY
            String groupByStr = getMainQueryGroupBy(loginId, productId, qid, fromWhatsNow, con, wm, wmContext, taxType);
            // GROUP BY comes from the fields with a non-zero COL_GROUPBY. For category reports
            // that pass the PRODUCT_NAME check, each category column also gets its category-field
            // column added.
            if (groupByStr != null) {
                StringBuilder groupByStrBuilder = new StringBuilder(groupByStr);
                if (categoryFlag && SetupConfig.PRODUCT_NAME.equalsIgnoreCase("wr-rpos7")) {
                    LOGGER.info(" Inside the category field group by query change :::::::: " + groupByStr);
                    getSimplifiedQueryForMatrixItems(con, groupByStrBuilder, qid, productId, true, false);
                    groupByStr = groupByStrBuilder.toString();
                    LOGGER.info(" Inside the category field group by after query change :::::::: " + groupByStr);
                }
                sb.append(" GROUP BY ").append(groupByStr);
            }
            LOGGER.log(Level.INFO, "filter_query in 1040", sb.toString());

            //ADD HAVING TO QUERY
            //if it contains report having condition  Select SQL_HAVING from sr_report_base
            String groupHaving = "";
            String reportHaving = null;
            String havingQuery = "select SQL_HAVING from SR_REPORT_BASE where REPORT_ID=" + qid + " and RETAIL_OUTLET_ID = " + productId;
            // SQL_HAVING is WebMacro-evaluated like the other stored clauses.
            rsHaving = DatabaseUtil.getResultSet(con, havingQuery);
            if (rsHaving.next()) {
                String havingString = rsHaving.getString("SQL_HAVING");
                if (havingString != null && !"".equals(havingString.trim())) {
                    String parsedMrbHaving = null;
                    if (wm != null) {
                        parsedMrbHaving = WmUtil.evaluateAsString(wm, wmContext, havingString);
                        if (parsedMrbHaving != null) {
                            havingString = parsedMrbHaving;
                        }
                    }
                    reportHaving = havingString;
                }
            }
            rsHaving.close();
            rsHaving = null;
            // HAVING parts are merged in order: the caller's summary filters, getFilterQuery's
            // having part, then SQL_HAVING. Example: filter having ' HAVING SUM(X)>0' and summary
            // filter 'A>1' give ' AND A>1', then ' AND  HAVING SUM(X)>0 AND A>1'. The final trim
            // makes this '  HAVING SUM(X)>0 AND A>1', after which SQL_HAVING is added with AND.
            if (tempSumFilters != null && tempSumFilters.trim().length() > 0) {
                if (wm != null) {
                    tempSumFilters = WmUtil.evaluateAsString(wm, wmContext, tempSumFilters);
                }
                // Every '#' in the summary filters becomes '+' after WebMacro evaluation.
                tempSumFilters = tempSumFilters.replaceAll("#", "+");
                if (!havingAvailable) {
                    groupHaving += " HAVING ";
                    havingAvailable = true;
                } else {
                    groupHaving += " AND ";
                }
                groupHaving += tempSumFilters;
            }
            if (having) {
                if (!havingAvailable) {
                    groupHaving += " HAVING " + havingFilter;
                    havingAvailable = true;
                } else {
                    groupHaving = " AND " + havingFilter + groupHaving;
                }
            }
            if (reportHaving != null) {
                if (!havingAvailable) {
                    groupHaving += " HAVING " + reportHaving;
                } else {
                    groupHaving += " AND " + reportHaving;
                }

            }
            // Only a leading ' AND ' is trimmed, and substring(4) keeps its trailing space as the
            // separator before HAVING.
            if (groupHaving != null && groupHaving.startsWith(" AND ")) {
                groupHaving = groupHaving.substring(4);
            }

            sb.append(groupHaving);
            LOGGER.log(Level.INFO, "filter_query in 1108", sb.toString());

            //check if there are any report specific order by fields....else get default col
            if (!isGroupedReport && needOrder) {
                // ORDER BY is added only for non-grouped reports that ask for it. The caller's
                // bsort wins; otherwise the configured order columns are used unless fromWhatsNow.
                // isOrderAdded TRUE tells getSumQueryFromMainQuery to cut the ORDER BY from the
                // stored main query.
                if (bsort != null && bsort.trim().length() > 0) {
                    sb.append(" ORDER BY ").append(bsort);
                    if (request != null) {
                        request.setAttribute(LABLE_IS_ORDER_ADDED, "TRUE");
                    }
                } else {
                    if (!fromWhatsNow) {
                        String ordBy = appendOrderByToQuery(con, wm, wmContext, qid, productId, request, firstColTitle, loginId, fromWhatsNow, taxType);
                        if (ordBy != null && ordBy.trim().length() > 0) {
                            sb.append(" ORDER BY ").append(ordBy);
                        }
                    }
                }
            }
            // Other products get the matrix UNION ALL rewrite, which wraps the finished query
            // together with its ORDER BY; see getQueryForMatrixItems.
            if (categoryFlag && !SetupConfig.PRODUCT_NAME.equalsIgnoreCase("wr-rpos7")) {
                getQueryForMatrixItems(con, sb, qid, productId);
            }

            //Work with the outlet filter column
            String outletFilterColumn = null;
            if (request != null) {
                outletFilterColumn = (String) request.getAttribute("outlet_filter_column");
            }
            boolean outletFilterExist = false;
            outletFilterExist = outletFilterColumn != null && outletFilterColumn.trim().length() > 0;
            //sb has #outlet_filter#... and we have seen outlet_filter exist(as string). 
            //If no outlet value is passed, we will replace it with an empty string
            if (sb.indexOf("#outlet_filter#") > -1 && outletFilterExist) {
                String tempSbString = sb.toString();
                String outletFilterValue = null;
                if (request != null) {
                    outletFilterValue = request.getParameter(outletFilterColumn + "_code");
                }
                String outletFilterCondition = "";
                if (outletFilterValue != null && outletFilterValue.trim().matches("-?\\d+")) {
                    outletFilterCondition = "WHERE RETAIL_OUTLET_ID = " + outletFilterValue.trim();
                }
                tempSbString = tempSbString.replaceAll("#outlet_filter#", outletFilterCondition);

                sb.setLength(0);
                sb.append(tempSbString);

            }
            LOGGER.log(Level.INFO, "filter_query in 1157", sb.toString());
            if (debug) {
                LOGGER.log(Level.INFO, "formed query={0}", sb.toString());
            }
        } catch (Exception ex) {
            // Any failure, including SQL errors, surfaces as SmartReportException with only the
            // message. The stack trace goes to the log.
            LOGGER.log(Level.INFO, EXCEPTION, ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
            }
            try {
                if (rs1 != null) {
                    rs1.close();
                    rs1 = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
            }
            try {
                if (rs2 != null) {
                    rs2.close();
                    rs2 = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
            }
            try {
                if (rs3 != null) {
                    rs3.close();
                    rs3 = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
            }

            try {
                if (rs4 != null) {
                    rs4.close();
                    rs4 = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
            }
            try {
                if (rsHaving != null) {
                    rsHaving.close();
                    rsHaving = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
            }
        }
        if (request != null) {
            // Stores the StringBuilder itself, taken before any grouped wrapping. getSummaryQuery
            // reads this attribute and totals over the inner query.
            request.setAttribute("mainQuery", sb);
        }
        LOGGER.log(Level.INFO, " isGroupedReport in MainQuery :::::: " + isGroupedReport);
        // A grouped report returns the outer query: the select list built in the loop, FROM
        // (inner) grp_qry, and GROUP BY the grpCol alias. The mixed-case oRdEr by is not matched
        // by the exact ORDER BY and ORDER by searches in getTotalRowsCount, so a count query keeps
        // it. getLimitQuery looks for the grp_qry alias.
        if (isGroupedReport) {
            outerSelect.append(" from (").append(sb).append(" ) grp_qry ");

            outerSelect.append(" group by ").append(outerGrouping);
            if (needOrder) {
                // The outer ORDER BY comes from CommonUtil.getGroupOrder for grpCol and is added
                // only when needOrder is set.
                String orderBy = CommonUtil.getGroupOrder(con, qid, productId, loginId, grpCol);
                if (orderBy != null && orderBy.trim().length() > 0) {
                    outerSelect.append(" oRdEr by ").append(orderBy);
                }
            }
            LOGGER.log(Level.INFO, "Grouped Report  MainQuery :::::: " + sb);
            return outerSelect.toString();
        }
        LOGGER.log(Level.INFO, " MainQuery :::::: " + sb);
        return sb.toString();
    }

    /**
     * Rewrites query in place, upper-casing all of it, so that MIH_CATEGORY_ references point at
     * the report's CATEGORY_FIELD_NAME columns. Any failure is rethrown as SmartReportException.
     */
    private static void getSimplifiedQueryForMatrixItems(Connection con, StringBuilder query, int reportId, int productId, boolean fromGroupBy, boolean fromWhere) throws SQLException, SmartReportException {
        String formedQuery = query.toString().toUpperCase();
        ResultSet rsMatrix = null;
        StringBuilder matrixQuery = new StringBuilder(100);
        matrixQuery.setLength(0);
        try {
            LOGGER.info(" Inside the matrix query construction  before conversion ::::::: " + query);
            String catFldName = null;
            matrixQuery.append("SELECT CATEGORY_FIELD_NAME FROM SR_REPORT_BASE WHERE REPORT_ID = ");
            matrixQuery.append(reportId);
            matrixQuery.append("  AND RETAIL_OUTLET_ID = ").append(productId);
            rsMatrix = DatabaseUtil.getResultSet(con, matrixQuery.toString());
            if (rsMatrix.next()) {
                // A missing row leaves the name null; a null or dummy (any case)
                // CATEGORY_FIELD_NAME gives an empty name. In either case the text changes only by
                // upper-casing.
                catFldName = (rsMatrix.getString("CATEGORY_FIELD_NAME") != null && !rsMatrix.getString("CATEGORY_FIELD_NAME").equalsIgnoreCase("dummy")) ? rsMatrix.getString("CATEGORY_FIELD_NAME") : "";
            }
            rsMatrix.close();
            rsMatrix = null;
            LOGGER.info(" CAT FLD NAME :::::::::::::: " + catFldName);

            // Select or WHERE text: every MIH.MIH_CATEGORY_ and MIH_CATEGORY_ takes the field
            // prefix, so with prefix CF_, MIH_CATEGORY_2 becomes CF_2. The lookup inside the
            // category-name CASE built by getQuery is then restored to MIH_CATEGORY_.
            if (catFldName != null && catFldName.trim().length() > 0 && !fromGroupBy) {
                formedQuery = formedQuery.replaceAll("MIH.MIH_CATEGORY_", catFldName);
                formedQuery = formedQuery.replaceAll("MIH_CATEGORY_", catFldName);
                formedQuery = formedQuery.replaceAll("SELECT MCD_CAT_NAME FROM MED_CATEGORY_DTL WHERE MCD_CAT_CODE = " + catFldName, "SELECT MCD_CAT_NAME FROM MED_CATEGORY_DTL WHERE MCD_CAT_CODE = MIH_CATEGORY_");
            } else if (catFldName != null && catFldName.trim().length() > 0 && fromGroupBy) {
                // GROUP BY text: for numbers 1 to 10, a MIH_CATEGORY_ reference gets the
                // category-field column with the same number placed before it, joined by a comma.
                // Example: MIH_CATEGORY_2 becomes CF_2,MIH_CATEGORY_2, so both columns are
                // grouped.
                for (int i = 1; i <= 10; i++) {
                    LOGGER.info(" inside the fromGroup by  ::::::: " + i + " ------- " + formedQuery);
                    formedQuery = formedQuery.replaceAll("MIH.MIH_CATEGORY_" + i, catFldName + "" + i + ",MIH.MIH_CATEGORY_" + i);
                    formedQuery = formedQuery.replaceAll("MIH_CATEGORY_" + i, catFldName + "" + i + ",MIH_CATEGORY_" + i);
                }

            }
            // The builder's content is replaced, so callers keep using the same StringBuilder
            // instance.
            query.setLength(0);
            LOGGER.info(" Formed query ::::: " + formedQuery);
            query.append(formedQuery);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, EXCEPTION, e);
            throw new SmartReportException(e.getMessage());
        } finally {
            if (rsMatrix != null) {
                rsMatrix.close();
            }
        }
    }

    /**
     * Returns the GROUP BY list for the report, or null when no selected field has a non-zero
     * COL_GROUPBY. Columns follow COL_GROUPBY order. Unless fromWhatsNow, user COL_ADD settings
     * can remove columns.
     */
    public static String getMainQueryGroupBy(String loginId, int productId, int qid, boolean fromWhatsNow,
            Connection con, WebMacro wm, Context wmContext, String taxType) throws Exception {
        ResultSet rs3 = null;
        String temp = null;
        int groupByCounter = 0;
        StringBuilder groupBy = new StringBuilder();
        String groupByStr = null;

        StringBuilder groupbyQuery = new StringBuilder(new StringBuilder().append("SELECT RF.SQL_COLUMN,RF.COL_DEFAULT_TITLE as defaultTitle FROM SR_REPORT_FIELD RF LEFT JOIN SR_REPORT_DISP_CONFIG RD ON  RF.REPORT_ID = RD.REPORT_ID AND  RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID AND  lower(RF.COL_DEFAULT_TITLE) = lower(RD.COL_NAME) AND  RD.LOGIN_ID='").append(ConnectionUtil.getEscapeString(loginId)).append("'").append(" where 1=1 and ").append(CommonUtil.getTaxQuery(taxType)).append("RF.RETAIL_OUTLET_ID = ").append(productId).append(" and ").append(" RF.REPORT_ID = ").append(qid).append(" and ").append(" RF.COL_SELECTED = 1 and RF.is_col_need = 1 ").toString());
        try {
            if (!fromWhatsNow) {
                groupbyQuery.append(" and IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) = 1 ");
            }
            groupbyQuery.append("AND  RF.COL_GROUPBY <> 0  ");
            groupbyQuery.append(RFWSQLUtil.addConditionToRemoveCategoryCodeColumnsInReportQuery(productId, qid, groupbyQuery.toString(), con, true));
            groupbyQuery.append("  order by COL_GROUPBY ");

            rs3 = DatabaseUtil.getResultSet(con, groupbyQuery.toString());
            while (rs3.next()) {
                temp = rs3.getString("SQL_COLUMN");
                // Outside the web reporter, a trailing alias is cut off: text from the last ' AS'
                // is dropped unless it contains '('. Example: T.NAME AS NM groups by T.NAME.
                if (!CommonUtil.checkWebReporter()) {
                    int last = temp.lastIndexOf(" AS");
                    String column = "";
                    if (last > -1) {
                        column = temp.substring(last);
                        if (!column.contains("(")) {
                            temp = temp.substring(0, last);
                        }
                    }
                }
                // Items are joined with @#@ and turned into commas only after WebMacro evaluation.
                if (groupByCounter > 0) {
                    groupBy.append("@#@");
                }
                groupBy.append(temp);
                groupByCounter++;
            }
            String xtraCondition = " and COL_SELECTED <> 0 and (IS_REMOVED = 0 or IS_REMOVED is NULL) and (IS_FILTER = 0  or IS_FILTER is NULL)";
            // If column contains any operator - dont group it
            xtraCondition += " and (SQL_COLUMN not like '%,%' or SQL_COLUMN not like '%*%')";
            if (groupBy.length() > 0) {
                if (wm != null) {
                    groupByStr = WmUtil.evaluateAsString(wm, wmContext, groupBy.toString());
                } else {
                    groupByStr = groupBy.toString();
                }
                groupByStr = groupByStr.replaceAll("@#@", ",");
                // Category reports that pass the PRODUCT_NAME check also group by MIH_PRODTYPE,
                // which the category-name CASE in the select list reads.
                if (CommonUtil.checkCategoryReport(con, qid, productId) && SetupConfig.PRODUCT_NAME.equalsIgnoreCase("wr-rpos7")) {
                    groupByStr = groupByStr + " ,MIH_PRODTYPE ";
                }
            }
        } finally {
            try {
                if (rs3 != null) {
                    rs3.close();
                    rs3 = null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while closing connection" + e);
            }
        }
        return groupByStr;
    }

    /**
     * Returns true only when a date column is known (from DATE_FILTER or a filtered D column) and
     * retailFilter is non-blank. getQuery then takes its retail date range shortcut instead of
     * calling getFilterQuery.
     */
    private static boolean checkFiltersType(String srbDateFilter, String filterDate, String retailFilter) {
        boolean flg = false;
        if (srbDateFilter != null && srbDateFilter.length() > 0) {
            flg = true;
        } else if (filterDate != null && filterDate.length() > 0) {
            flg = true;
        }
        if (flg && retailFilter != null && retailFilter.trim().length() > 0) {
            flg = true;
        } else {
            flg = false;
        }
        return flg;
    }

    /**
     * Asks CommonUtil for the category join with no extra argument.
     */
    public static String getCategoryJoinQueryString(HttpServletRequest request, Connection con, int qid, int productId) throws SmartReportException {
        return CommonUtil.getCategoryQueryString(request, con, qid, productId, null);
    }
    
    /**
     * Returns the report's CATEGORY_FIELD_NAME: null when the report row is missing, empty when
     * the value is null or dummy in any case, otherwise the stored text. getFilterQuery appends
     * the last character of a MIH_CATEGORY_ column to it.
     */
    public static String getCatFieldName(int reportId, int productId, Connection con) throws Exception {
        ResultSet rsMatrix = null;
        StringBuilder matrixQuery = new StringBuilder(100);
        matrixQuery.setLength(0);
        String catFldName = null;
        try {
            matrixQuery.append("SELECT CATEGORY_FIELD_NAME FROM SR_REPORT_BASE WHERE REPORT_ID = ");
            matrixQuery.append(reportId);
            matrixQuery.append("  AND RETAIL_OUTLET_ID = ").append(productId);
            rsMatrix = DatabaseUtil.getResultSet(con, matrixQuery.toString());
            if (rsMatrix.next()) {
                catFldName = (rsMatrix.getString("CATEGORY_FIELD_NAME") != null && !rsMatrix.getString("CATEGORY_FIELD_NAME").equalsIgnoreCase("dummy")) ? rsMatrix.getString("CATEGORY_FIELD_NAME") : "";
            }

        } finally {
            if (rsMatrix != null) {
                rsMatrix.close();
            }
        }
        return catFldName;
    }

    /**
     * Returns a two-element array: the WHERE conditions without the WHERE keyword (null when none
     * apply) and the HAVING text, which is empty or starts with ' HAVING '. Conditions containing
     * an aggregate function go to HAVING, all others to WHERE. Column and LOV filters are built
     * only when both request and hmap are present. Failures become SmartReportException.
     */
    public static String[] getFilterQuery(Connection con, int qid, HttpServletRequest request,
            Hashtable hmap, String paramList, String paramCondition, String srbDateFilter,
            boolean isSrbDateFilterDatetime, boolean isTimeFilter, WebMacro wm, Context wmContext, int productId, boolean dateReplace, String userId)
            throws SmartReportException, SQLException {
        ResultSet rs3 = null;
        ResultSet rs4 = null;
        Statement stmt3 = null;

        String filterQuery = null;
        String[] filterQueryArr = null;
        //for checking the param condition
        String tempCondition = paramCondition;
        boolean isSub = false;
        StringBuilder sbHaving = new StringBuilder(512);
        sbHaving.setLength(0);
        try {
            if (request != null) {
                isSub = "yes".equalsIgnoreCase((String) request.getAttribute("sub"));
            }
            boolean categoryFlag = CommonUtil.checkCategoryReport(con, qid, productId);
            int paramIndex = 0;
            // In a sub report, '#' separates one PARAM_CONDITION per parameter list, and the first
            // character of the current list picks the part. Example: A#B#C with index 1 picks B.
            // Only indexes 0 to 9 can be expressed; a missing current list throws
            // SmartReportException.
            if (tempCondition != null && tempCondition.indexOf('#') > -1
                    && isSub) {
                String dummyParamList = CommonUtil.getCurrentReportParamList(request, paramList);
                if (dummyParamList == null) {
                    throw new SmartReportException("Current Report param list is Null");
                }
                paramIndex = Integer.parseInt(dummyParamList.substring(0, 1));
                tempCondition = tempCondition.split("#")[paramIndex];
                LOGGER.log(Level.INFO, "new paramCondition={0} [index returns ={1}]", new Object[]{tempCondition, paramIndex});
            }
            filterQuery = CommonUtil.getNullCheckedValue(filterQuery);
            LOGGER.log(Level.INFO, "The value of filter on the query=====**************==========", filterQuery);
            if (filterQuery != null && filterQuery.startsWith(" AND ")) {
                filterQuery = filterQuery.substring(4);
            }
            if (request != null && hmap != null) {
                boolean b = false;
                StringBuilder sb = new StringBuilder();
                // hmap is published before the loop, so later request handling sees the column
                // names this loop edits.
                request.setAttribute("column_details_table", hmap);

                boolean bHaving = false;
                // Hashtable enumeration has no fixed order, so the order of these conditions in
                // the SQL may differ from the column order.
                Enumeration e = hmap.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    XReportField xfield = (XReportField) hmap.get(key);
                    if (xfield.getFilterConditionList() != null) {
                        // The _DYNCATLOV suffix is cut from the stored field itself, so the
                        // shortened column name stays in hmap for later readers.
                        if (xfield.getColumnName().indexOf(LABLE_DYN_LOV) > 0) {
                            xfield.setColumnName(xfield.getColumnName().substring(0, xfield.getColumnName().indexOf(LABLE_DYN_LOV)));
                        }
                        String f = null;
                        String[] filterName = xfield.getFilterConditionList();
                        // A single date-type filter becomes a range read from the fromdate and
                        // todate request parameters. Any other list goes through WebUtil and then
                        // WebMacro.
                        if (filterName.length == 1 && CommonUtil.checkDataFilterTypes(filterName[0])) {
                            f = getDateFilterQueryString(request, xfield.getColumnName(), filterName[0]);
                        } else {
                            LOGGER.info("$$$$$$$$$$xfield List::::::" + xfield.toString());
                            f = WebUtil.generateSearchQueryFilter(xfield.getColumnName(), xfield.getFilterConditionList(), request);
                            LOGGER.info("################After generateSearchQueryFilter::::::::" + f);
                            if (wm != null && f != null) {
                                f = WmUtil.evaluateAsString(wm, wmContext, f);
                            }
                        }
                        boolean isHavingFilter = false;
                        if (f != null) {
                            isHavingFilter = filterTypeIdentification(f);// this function check f  contains any sum,avg,max,min function if true means adding  f value to having clouse(sbhaving)   
                            // Aggregate conditions open HAVING once and are joined with AND after
                            // that. All others are joined with AND in the WHERE builder, and b
                            // records that it has content.
                            if (isHavingFilter) {
                                if (!bHaving) {
                                    bHaving = true;
                                    sbHaving.append(" HAVING ");
                                } else {
                                    sbHaving.append(" AND ");
                                }
                                sbHaving.append(f);
                            } else {
                                if (b == true) {
                                    sb.append(" AND ");
                                } else {
                                    b = true;
                                }
                                sb.append(f);
                            }
                        }
                    }
                }
                LOGGER.info("ssssssbbbbbbbbb  before date filter:::::::::::" + sb);
                // The report date filter is added unless date replacement already put the bounds
                // into SQL_FROM. Its type is monthrangefilter_dt, else datetimefilter when
                // TIME_FILTER is set, else monthrangefilter.
                if (srbDateFilter != null && srbDateFilter.length() > 0 && !dateReplace) {
                    String[] dateFilterConditionList = new String[1];
                    if (isSrbDateFilterDatetime) {
                        dateFilterConditionList[0] = LABLE_MONTH_RANGE_FILTER;
                    } else if (isTimeFilter) {
                        dateFilterConditionList[0] = "datetimefilter";
                    } else {
                        dateFilterConditionList[0] = "monthrangefilter";
                    }
                    String f = null;
                    if (dateFilterConditionList.length == 1 && CommonUtil.checkDataFilterTypes(dateFilterConditionList[0])) {
                        f = getDateFilterQueryString(request, srbDateFilter, dateFilterConditionList[0]);
                    } else {
                        f = WebUtil.generateSearchQueryFilter(srbDateFilter, dateFilterConditionList, request);
                    }
                    if (f != null) {
                        if (b == true) {
                            sb.append(" AND ");
                        } else {
                            b = true;
                        }
                        sb.append(f);
                    }
                }
                LOGGER.info("sssssssssssssssssssbbbbbbbbbbbbbbbbbbbbbbbbbbb:::::::::::" + sb);
                //query from user settings for ajax filter fields..
                String ajaxFilterFieldQuery = new StringBuilder().append("select * from SR_REPORT_FIELD RF  LEFT JOIN sr_lov_config RD  ON RF.REPORT_ID = RD.SLC_REPORT_ID AND RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID AND RF.COL_DEFAULT_TITLE = RD.SLC_COLUMN AND SLC_LOGIN_ID='").append(ConnectionUtil.getEscapeString(userId)).append("'").append(" where 1 = 1 AND RF.IS_COL_NEED = 1 ").toString();
                ajaxFilterFieldQuery = ajaxFilterFieldQuery + " and RF.RETAIL_OUTLET_ID = " + productId + " and RF.REPORT_ID = " + qid + " and IFNULL(SLC_LOV,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) = 1 ";
                ajaxFilterFieldQuery += " and (RF.IS_FILTER = 1 or (RF.LOV_KEYFIELD is not null and RF.LOV_KEYFIELD <> ' ' and RF.LOV_KEYFIELD <> '0' and RF.LOV_KEYFIELD <> 'null'))";
                ajaxFilterFieldQuery += " order by RF.COL_POSITION ";

                rs4 = DatabaseUtil.getResultSet(con, ajaxFilterFieldQuery);
                while (rs4.next()) {
                    String tLovKeyfield = rs4.getString("LOV_KEYFIELD");
                    // A LOV key field of one character or less is ignored. Selected values come
                    // from the request parameter named after the column's default title.
                    if (tLovKeyfield != null && tLovKeyfield.trim().length() > 1) {
                        String sqlColumn = rs4.getString(LABLE_SQL_COLUMN).trim();
                        String sqlDefTitle = rs4.getString("COL_DEFAULT_TITLE").trim();

                        String whereFieldCond = rs4.getString(LABLE_SQL_COLUMN).trim();
                        if (sqlColumn.indexOf(LABLE_DYN_LOV) > 0) {
                            // whereFieldCond is the SQL column with any _DYNCATLOV suffix removed.
                            whereFieldCond = sqlColumn.substring(0, sqlColumn.indexOf(LABLE_DYN_LOV));
                        }
                        String f = null;
                        if (request.getParameter(sqlDefTitle) != null) {
                            // Each comma-separated value is quoted, with inner single quotes
                            // doubled. Example: A,B'C gives 'A','B''C'.
                            String[] filArray = request.getParameter(sqlDefTitle).split(",");
                            StringBuffer filterStr = new StringBuffer();
                            filterStr.setLength(0);
                            for (int i = 0; i < filArray.length; i++) {
                                if (i > 0) {
                                    filterStr.append(",");
                                }
                                filterStr.append("'").append(filArray[i].replace("'", "''")).append("'");
                            }

                            //add condition for web reporter. add "0" filter for location, division, company
                            if (CommonUtil.checkWebReporter() && filterStr.length() > 0) {
                                String tblName = rs4.getString("LOV_TABNAME").trim().toLowerCase();
                                if (tblName.indexOf("med_location") >= 0 || tblName.indexOf("med_division") >= 0 || tblName.indexOf("med_company") >= 0) {
                                    filterStr.append(",");
                                    filterStr.append("'0'");
                                }
                            }
                            LOGGER.log(Level.INFO, " filter String ::  " + whereFieldCond + " in (" + filterStr.toString() + ") ");
                            // For category reports that pass the PRODUCT_NAME check, a
                            // MIH_CATEGORY_ column also matches on the category-field column with
                            // the same last character. Example: MIH_CATEGORY_3 with field CF_
                            // gives ( MIH_CATEGORY_3 in ('a') OR CF_3 in ('a')).
                            if (whereFieldCond.contains("MIH_CATEGORY_") && categoryFlag && SetupConfig.PRODUCT_NAME.equalsIgnoreCase("wr-rpos7")) {
                                String lastChar = whereFieldCond.substring(whereFieldCond.length() - 1);
                                f = "( " + whereFieldCond + " in (" + filterStr.toString() + ") OR " + getCatFieldName(qid, productId, con) + lastChar + " in (" + filterStr.toString() + "))";
                            } else {
                                f = " " + whereFieldCond + " in (" + filterStr.toString() + ") ";
                            }
                        }
                        // An outlet filter whose _code parameter is 0 adds no condition, even when
                        // values were selected.
                        if ("RetailOutletId".equalsIgnoreCase(rs4.getString(LABLE_COL_TITLE))) {
                            String retailValue = request.getParameter(rs4.getString(LABLE_SQL_COLUMN) + "_code");
                            if ("0".equalsIgnoreCase(retailValue)) {
                                f = null;
                            }
                        }

                        if (f != null) {
                            if (b == true) {
                                sb.append(" AND ");
                            } else {
                                b = true;
                            }
                            sb.append(f);
                        }
                    }
                }
                rs4.close();
                rs4 = null;
                if (b) {
                    if (filterQuery == null) {
                        filterQuery = sb.toString();
                    } else if (filterQuery.contains("WHERE")) {
                        filterQuery += " AND " + sb.toString();
                    } else {
                        filterQuery = sb.toString();
                    }
                }
            }
            LOGGER.info("Where filter query:::::::::::" + filterQuery);
            LOGGER.info("wwwwwwwmmmmmmmmmmmmmmmmmmmmm:::::::::::" + wm);
            boolean havingAdded = false;
            // The parameter condition is used only when WebMacro parameters exist and the report
            // is a base report (request attribute isBaseReport true) or a sub report. Without a
            // request it is never used.
            if (wm != null) {
                String isBaseReportStr = "true";
                if (request != null) {
                    isBaseReportStr = (String) request.getAttribute("isBaseReport");
                } else {
                    isBaseReportStr = "false";
                }
                boolean isParamConditionRequired = false;
                //when the report is a base report or a sub report
                if ("true".equalsIgnoreCase(isBaseReportStr) || (isSub == true)) {
                    isParamConditionRequired = true;
                }
                String parseParamCondition = null;
                if (tempCondition != null && isParamConditionRequired == true) {
                    parseParamCondition = WmUtil.evaluateAsString(wm, wmContext, tempCondition);
                }
                boolean isHavingFilter1 = false;
                boolean bHaving1 = false;
                String lastchr;
                // Example: a=1;b= selects a=1, because b= ends in '=' and is skipped.
                if (parseParamCondition != null && parseParamCondition.length() > 1 && isParamConditionRequired) {
                    if (parseParamCondition.indexOf(';') > -1) {
                        String tmpParamCond[] = parseParamCondition.split(";");
                        for (int i = 0; i < tmpParamCond.length; i++) {
                            String tmpParam = tmpParamCond[i];
                            if (tmpParam.substring(tmpParam.length() - 1).indexOf('=') < 0) {
                                parseParamCondition = tmpParam;
                            }
                        }
                    }
                    lastchr = parseParamCondition.substring(parseParamCondition.length() - 1);
                } else {
                    lastchr = "";
                }
                //When several ';'-separated conditions are parsed, the last one not ending in '=' is used.
                //A condition still ending in '=' has no value and is not added as a filter.
                if (parseParamCondition != null && parseParamCondition.length() > 1 && lastchr.indexOf('=') < 0) {
                    isHavingFilter1 = filterTypeIdentification(parseParamCondition);
                    if (isHavingFilter1) {
                        if (!bHaving1) {
                            bHaving1 = true;
                            sbHaving.append(" HAVING ");
                            havingAdded = true;
                        } else {
                            sbHaving.append(" AND ");
                        }
                        sbHaving.append(parseParamCondition);
                    } else {
                        // With no earlier WHERE part, the text starts from a single space and no
                        // AND is added; otherwise AND joins it.
                        if (filterQuery == null) {
                            filterQuery = " ";
                        } else if (filterQuery.trim().length() > 1) {
                            filterQuery += " AND ";
                        }
                        // URL decoding turns %XX sequences into characters and '+' into a space
                        // before the condition is appended.
                        parseParamCondition = decodeParamCondition(parseParamCondition);
                        filterQuery += parseParamCondition;
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "paramList value is ''{0}''. Not taken for filter....", paramList);
            }
            StringBuilder retviewColFilter = new StringBuilder(250);
            retviewColFilter.setLength(0);

            // When retview_col_filter is true, at least one column listed in ret_view_columns must
            // be non-zero. The tests are ORed and parenthesised, e.g. ( A <> 0  OR B <> 0  ).
            if (request != null && "true".equals(request.getAttribute("retview_col_filter"))) {
                ArrayList<ArrayList<String>> retViewColumns = (ArrayList<ArrayList<String>>) request.getAttribute("ret_view_columns");
                if (retViewColumns != null && !retViewColumns.isEmpty()) {
                    ArrayList<String> viewColumns;
                    for (int i = 0; i < retViewColumns.size(); i++) {
                        viewColumns = retViewColumns.get(i);
                        for (int j = 0; j < viewColumns.size(); j++) {
                            if (retviewColFilter.length() > 0) {
                                retviewColFilter.append(" OR ");
                            }
                            retviewColFilter.append(viewColumns.get(j));
                            retviewColFilter.append(" <> 0 ");
                        }
                    }
                }
            }

            if (retviewColFilter.length() > 0) {
                String tmpString = retviewColFilter.toString();
                retviewColFilter.setLength(0);
                retviewColFilter.append("( ");
                retviewColFilter.append(tmpString);
                retviewColFilter.append(" )");
                // If any of these column names contains an aggregate function, the whole group
                // goes to HAVING.
                boolean isHavingFilter = filterTypeIdentification(retviewColFilter.toString());
                if (isHavingFilter) {
                    if (!havingAdded) {
                        sbHaving.append(" HAVING ");
                        havingAdded = true;
                    } else {
                        sbHaving.append(" AND ");
                    }
                    sbHaving.append(retviewColFilter);
                } else {
                    if (filterQuery == null) {
                        filterQuery = " ";
                    } else if (filterQuery.trim().length() > 1) {
                        filterQuery += " AND ";
                    }
                    filterQuery += retviewColFilter.toString();
                }
            }

            if (sbHaving.length() == 0) {
                sbHaving.append("");
            }
            LOGGER.info("Filter query at last:::::::::::::::::" + filterQuery);
            filterQueryArr = new String[2];
            filterQueryArr[0] = filterQuery;
            filterQueryArr[1] = sbHaving.toString();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, EXCEPTION, ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (rs3 != null) {
                rs3.close();
                rs3 = null;
            }
            if (stmt3 != null) {
                stmt3.close();
                stmt3 = null;
            }
            if (rs4 != null) {
                rs4.close();
                rs4 = null;
            }

        }
        return filterQueryArr;
    }

    /**
     * Builds a date condition on columnName from the fromdate and todate request parameters.
     * asondatefilter gives only the upper bound; every other type gives a closed range. A blank
     * column name throws SmartReportException.
     */
    private static String getDateFilterQueryString(HttpServletRequest request, String columnName, String repFilter)
            throws ParseException, SmartReportException {
        String filFromDate = request.getParameter("fromdate");
        String filToDate = request.getParameter("todate");
        String retFilter = null;
        boolean isUTCEnabled = false;
        String userTimeZone = null;
        if (request != null) {
            isUTCEnabled = SetupConfig.isUTCEnabled;
            userTimeZone = (String) request.getSession().getAttribute("TIME_ZONE");
            if (userTimeZone == null || userTimeZone.trim().length() <= 0) {
                isUTCEnabled = false;
            }
        }
        if (columnName == null || columnName.trim().length() <= 0) {
            throw new SmartReportException("Invalid column name mentioned ...");
        }
        if ("asondatefilter".equalsIgnoreCase(repFilter)) {
            retFilter = getAsonDateQuery(columnName.trim(), filToDate, isUTCEnabled, userTimeZone);
        } else {
            retFilter = getDateFilterQuery(columnName.trim(), filFromDate, filToDate, isUTCEnabled, userTimeZone);
        }
        return retFilter;
    }

    /**
     * Returns COL >= 'from' and COL <= 'to'. The bounds come from convertFROMDate and
     * convertTODate and are shifted to UTC when enabled. A blank bound throws
     * SmartReportException.
     */
    private static String getDateFilterQuery(String column, String fromDate, String toDate, boolean isUTCEnabled, String userTimeZone) throws ParseException, SmartReportException {
        String str = null;
        StringBuilder qry = new StringBuilder(0);
        qry.append(column.trim());
        if (fromDate == null || fromDate.trim().length() <= 0) {
            throw new SmartReportException("Invalid FromDate mentioned ...");
        } else {
            str = CommonUtil.convertFROMDate(fromDate);
            qry.append(" >= '");
            if (isUTCEnabled) {
                qry.append(CommonUtil.parseToUTC(str, userTimeZone));
            } else {
                qry.append(str);
            }

            qry.append("'");
            qry.append(" and ");
            qry.append(column.trim());
        }
        if (toDate == null || toDate.trim().length() <= 0) {
            throw new SmartReportException("Invalid ToDate mentioned ...");
        } else {
            str = CommonUtil.convertTODate(toDate);
            qry.append(" <= '");
            if (isUTCEnabled) {
                qry.append(CommonUtil.parseToUTC(str, userTimeZone));
            } else {
                qry.append(str);
            }

            qry.append("'");

        }
        return qry.toString();

    }

    /**
     * Returns COL <= 'to' only, with the same conversion; a blank to-date throws
     * SmartReportException.
     */
    private static String getAsonDateQuery(String column, String toDate, boolean isUTCEnabled, String userTimeZone) throws ParseException, SmartReportException {
        StringBuilder qry = new StringBuilder(0);
        qry.append(column.trim());
        String str = null;
        if (toDate == null || toDate.trim().length() <= 0) {
            throw new SmartReportException("Invalid Todate mentioned ...");
        } else {
            str = CommonUtil.convertTODate(toDate);
            qry.append(" <= '");
            if (isUTCEnabled) {
                qry.append(CommonUtil.parseToUTC(str, userTimeZone));
            } else {
                qry.append(str);
            }
            qry.append("'");
        }
        return qry.toString();

    }

    /**
     * Builds the totals query for the report's summable numeric columns. With a request, it totals
     * over the mainQuery stored by getQuery when that is non-empty. Otherwise it rebuilds FROM,
     * WHERE, GROUP BY and HAVING from the definition. Returns null when no column qualifies;
     * failures become SmartReportException.
     */
    public static String getSummaryQuery(Connection con, int qid, Hashtable hmap,
            HttpServletRequest request, int invType, int productId, String loginId)
            throws SmartReportException {
        Statement stmt = null;
        Statement stmt2 = null;
        ResultSet rt = null;
        ResultSet rs2 = null;
        String sumColumn = null;
        StringBuilder strbuffer1 = null;
        ResultSet rsHaving = null;
        Statement stmtGroup = null;
        ResultSet rsGroup = null;
        StringBuilder titles = new StringBuilder(512);
        boolean isSub = false;
        boolean dateReplace = false;
        if (request != null) {
            isSub = "yes".equalsIgnoreCase((String) request.getAttribute("sub"));
        }
        WebMacro wm = null;
        Context wmContext = null;
        try {
            String taxType = request != null ? (String) request.getSession().getAttribute("taxType") : null;
            StringBuilder localQuerySb = new StringBuilder(225);
            // Summable columns are N, Q, R or C columns that are totals or formulas, are not
            // filters or variant placeholders, and are visible to this user. They come in the
            // user's column order.
            localQuerySb.append(new StringBuilder().append("select SQL_COLUMN, COL_TITLE, FORMULA_CONDITION from SR_REPORT_FIELD RF  LEFT JOIN SR_REPORT_DISP_CONFIG RD  ON RF.REPORT_ID = RD.REPORT_ID AND RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID AND lower(RF.COL_DEFAULT_TITLE) = lower(RD.COL_NAME) AND LOGIN_ID='").append(ConnectionUtil.getEscapeString(loginId)).append("'").append(" where 1 = 1 AND RF.IS_COL_NEED = 1 ").toString());
            localQuerySb.append(" and RF.RETAIL_OUTLET_ID = " + productId);
            localQuerySb.append(" and RF.REPORT_ID = ").append(qid);
            // Add the formula field condition in filter column.
            localQuerySb.append(" and (RF.IS_TOTAL = 1 or RF.FORMULA_CONDITION is not null) and (RF.COL_TYPE = 'N' or RF.COL_TYPE = 'Q' or RF.COL_TYPE = 'R' or RF.COL_TYPE = 'C') ");

            localQuerySb.append(new StringBuilder().append(" and RF.COL_SELECTED = 1 and ").append(CommonUtil.getTaxQuery(taxType)).append(" IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) = 1 ").append(" and RF.IS_FILTER <> 1").toString());
            localQuerySb.append(" and RF.SQL_COLUMN not like '#VARIANT_DYNAMIC_COLUMN%' ");
            localQuerySb.append(" order by IFNULL(RD.COL_POSITION,RF.COL_POSITION) ");
            String localQuery = localQuerySb.toString();

            StringBuilder sbMainQuery = new StringBuilder(500);
            sbMainQuery.setLength(0);
            if (request != null) {
                sbMainQuery = (StringBuilder) request.getAttribute("mainQuery");
                boolean getSumFromMainEnabled = false;
                // With a request, the mainQuery attribute set by an earlier getQuery on that
                // request must be present.
                if (sbMainQuery.length() != 0) {
                    getSumFromMainEnabled = true;
                }
                if (getSumFromMainEnabled) {
                    return getSumQueryFromMainQuery(request, con, localQuery, sbMainQuery, qid, productId);
                }
            }

            String localQuery2 = "select * from SR_REPORT_BASE where REPORT_ID =" + qid + " and RETAIL_OUTLET_ID = " + productId;
            stmt2 = con.createStatement();
            rs2 = stmt2.executeQuery(localQuery2);
            // The report base row must exist, because its columns are read right after this single
            // next().
            rs2.next();

            String fromTable = rs2.getString("SQL_FROM");
            String sqlWhere = rs2.getString("SQL_WHERE");
            String srInvType = rs2.getString("INVOICE_TYPE");
            String paramList = rs2.getString("PARAM_LIST");
            String paramCheckList = rs2.getString("PARAM_CHECK_LIST");
            String paramCondition = rs2.getString("PARAM_CONDITION");
            String srbDateFilter = null;
            // The report date filter is used only when procedure_arg is 0 and this is not a sub
            // report.
            if (request != null && "0".equalsIgnoreCase((String) request.getAttribute("procedure_arg")) && !isSub) {
                srbDateFilter = rs2.getString(LABLE_DATE_FILTER);
            }
            String filterList = null;
            if (!isSub) {
                filterList = rs2.getString("FILTER_LIST");
            }
            dateReplace = rs2.getString(LABLE_DATE_REPLACE) != null && rs2.getString(LABLE_DATE_REPLACE).trim().endsWith("1");
            rs2.close();
            rs2 = null;
            boolean paramAllowed = false;
            String orgParamList = null;
            if (paramList != null && paramList.trim().length() > 0) {
                orgParamList = paramList;
            }
            // Here the '#' list narrowing applies to every report, not only sub reports. The full
            // list is restored before getFilterQuery.
            if (paramList != null && paramList.indexOf('#') > -1) {
                String dummyParamList = CommonUtil.getCurrentReportParamList(request, paramList);
                if (dummyParamList != null) {
                    paramList = dummyParamList.substring(2);
                }
            }

            if ((paramList != null && !"".equals(paramList))) {
                paramAllowed = true;
            } else if ((paramCheckList != null && !"".equals(paramCheckList))) {
                paramAllowed = true;
            }

            // Without a date filter, a filter-only date column is used, with user COL_ADD settings
            // applied.
            if (!isSub && (srbDateFilter == null || srbDateFilter.trim().length() == 0)) {
                srbDateFilter = getSpecialDateFilterFromMrfReportField(con, qid, productId, loginId);
            }

            if (paramAllowed) {
                wm = new WM();
                wmContext = getWebMacroContext(con, qid, productId, wm, request, paramList, paramCheckList, false);
            }
            boolean mrbGroupQuery = false;
            stmt = con.createStatement();
            rt = stmt.executeQuery(localQuery);
            strbuffer1 = new StringBuilder();
            if (!mrbGroupQuery) {
                strbuffer1.append("SELECT ");
            }
            boolean b = false;
            titles.setLength(0);

            while (rt.next()) {
                sumColumn = rt.getString("SQL_COLUMN");
                
                String srTitle = rt.getString("COL_TITLE");
                String sumColumnAlias = null;

                if (wm != null) {
                    sumColumn = WmUtil.evaluateAsString(wm, wmContext, sumColumn);
                }
                // Keyword spellings are upper-cased so the exact SUM(, COUNT(, SELECT and similar
                // checks below work for any input case. The space before count is also removed.
                sumColumn = sumColumn.replaceAll(" [cC][oO][uU][nN][tT]", "COUNT");

                sumColumn = sumColumn.replaceAll("[sS][eE][lL][eE][cC][tT]", "SELECT");
                sumColumn = sumColumn.replaceAll("[iI][sS][nN][uU][lL][lL]", "ISNULL");
                sumColumn = sumColumn.replaceAll("[iI][fF][nN][uU][lL][lL]", "IFNULL");
                sumColumn = sumColumn.replaceAll("[sS][uU][mM]", "SUM");
                sumColumn = sumColumn.replaceAll("[cC][aA][sS][eE]", "CASE");
                sumColumn = sumColumn.replaceAll("[aA][vV][gG]", "AVG");
                sumColumn = sumColumn.replaceAll("[mM][aA][xX]", "MAX");
                sumColumn = sumColumn.replaceAll("[sS][eE][lL][eE][cC][tT]", "SELECT");
                
                // Columns with subqueries, COUNT, AVG, MAX or a bare number are left out of the
                // totals.
                if (checkSummaryCondition(sumColumn)) {
                    continue;
                } else {
                    // The alias is the quoted COL_TITLE with spaces turned into double
                    // underscores. Example: Net Amt gives "Net__Amt".
                    sumColumnAlias = "\"" + srTitle + "\"";
                }
                String sumColumnTrim = sumColumn.trim();
                if (sumColumnAlias != null) {
                    sumColumnAlias = sumColumnAlias.trim().replaceAll(" ", "__");
                }
                // Expressions that already start with an aggregate or IFNULL are kept. If such an
                // expression contains '/', all its SUMs are blanked and the whole is wrapped in
                // one SUM. Other expressions are wrapped in SUM, after blanking inner SUMs when
                // CASE or a nested SUM appears. Example: QTY*RATE gives SUM(QTY*RATE).
                if (isAggregateColumn(sumColumn, sumColumnTrim)) {
                    if (sumColumn.indexOf('/') > 0) {
                        sumColumn = sumColumn.replaceAll("SUM", " ");
                        sumColumn = "SUM(" + sumColumn + ")";
                    }
                    strbuffer1.append("").append(sumColumn).append(" ");
                    if (sumColumnAlias != null) {
                        strbuffer1.append(" AS ").append(sumColumnAlias);
                    }

                } else {
                    if (sumColumnAlias == null) {
                        sumColumnAlias = sumColumn;
                    }
                    if (sumColumn.contains("CASE") || sumColumn.indexOf("SUM(") > 0) {
                        sumColumn = sumColumn.replaceAll("SUM", " ");
                    }
                    strbuffer1.append("SUM(").append(sumColumn).append(")  AS ").append(sumColumnAlias).append(" ");
                }
                strbuffer1.append(",");
                b = true;
                if (titles.length() != 0) {
                    titles.append(",");
                }
                // titles collects each alias for the outer SUM wrapper built after the query.
                titles.append(sumColumnAlias);
            }

           
            // Returns null when no column qualifies for totalling.
            if (!b) {
                return null;
            }
            
            // Drops the trailing comma left by the loop.
            strbuffer1.setLength(strbuffer1.length() - 1);
            strbuffer1.append(" ");
            // Only the part of SQL_FROM before its first UNION is used.
            if (fromTable.indexOf("UNION") > 0) {
                fromTable = fromTable.substring(0, fromTable.indexOf("UNION"));
            }
            if (fromTable != null) {
                String parsedFromTable = null;
                if (wm != null) {
                    parsedFromTable = WmUtil.evaluateAsString(wm, wmContext, fromTable);
                    if (parsedFromTable != null) {
                        fromTable = parsedFromTable;
                    }
                }
                strbuffer1.append(fromTable);
            }
            boolean categoryFlag = CommonUtil.checkCategoryReport(con, qid, productId);
            if (categoryFlag) {
                String catjoin = "";
                if (request != null) {
                    // With a request, the category join stored as catQuery is reused; without one,
                    // it is built again.
                    catjoin = (String) request.getAttribute("catQuery");
                } else {
                    catjoin = getCategoryJoinQueryString(request, con, qid, productId);
                }
                if (catjoin != null) {
                    strbuffer1.append(" ");
                    strbuffer1.append(catjoin);
                }
            }

            boolean whereStringAvaiable = false;
            // Here SQL_WHERE is used as stored, without WebMacro evaluation or date replacement,
            // and it opens the WHERE clause.
            if (sqlWhere != null && sqlWhere.trim().length() > 1) {
                strbuffer1.append(" WHERE ");
                whereStringAvaiable = true;
                strbuffer1.append(sqlWhere);
            }
            
            if (orgParamList != null && orgParamList.trim().length() > 0) {
                paramList = orgParamList;
            }

            boolean isSrbDateFilterDatetime = false;
            boolean isTimeFilter = false;
            // Here datetimefilter in FILTER_LIST, not TIME_FILTER, makes the date filter a
            // date-time filter.
            if (filterList != null && srbDateFilter != null) {
                if (filterList.indexOf(LABLE_MONTH_RANGE_FILTER) >= 0) {
                    isSrbDateFilterDatetime = true;
                } else if (filterList.indexOf("datetimefilter") >= 0) {
                    isTimeFilter = true;
                }
            }
            String filters[] = getFilterQuery(con, qid, request, hmap, paramList, paramCondition, srbDateFilter, isSrbDateFilterDatetime, isTimeFilter, wm, wmContext, productId, dateReplace, loginId);

            String filterQuery = filters[0];
            String havingQuery = filters[1];

            srInvType = CommonUtil.getNullCheckedValue(srInvType);
            if (srInvType != null && invType != 0) {
                if (!whereStringAvaiable) {
                    strbuffer1.append(" WHERE ");
                    whereStringAvaiable = true;
                } else {
                    strbuffer1.append(" AND ");
                }
                strbuffer1.append(srInvType + " = " + invType);
            }
            if (filterQuery != null && filterQuery.trim().length() > 0) {
                if (!whereStringAvaiable) {
                    strbuffer1.append(" WHERE ");
                    whereStringAvaiable = true;
                } else {
                    strbuffer1.append(" AND ");
                }
                strbuffer1.append(filterQuery);
            }

            // A trailing ' AND ' is cut so the query does not end in a dangling AND.
            if (strbuffer1.toString().endsWith(" AND ")) {
                strbuffer1.setLength(strbuffer1.length() - " AND ".length());
            }

            //adding group by condition
            int groupByCounter = 0;
            StringBuilder groupBy = new StringBuilder("");

            // This GROUP BY list ignores user display settings and uses plain commas. It always
            // cuts a trailing ' AS' alias that has no '('.
            String groupbyQuery = new StringBuilder().append("SELECT SQL_COLUMN FROM SR_REPORT_FIELD RF   where 1=1 and RF.RETAIL_OUTLET_ID = ").append(productId).append(" AND RF.IS_COL_NEED = 1 AND  RF.REPORT_ID=").append(qid).append(" AND RF.COL_GROUPBY <>0 ").append(" order by RF.COL_GROUPBY ").toString();
            stmtGroup = con.createStatement();
            rsGroup = stmtGroup.executeQuery(groupbyQuery);
            while (rsGroup.next()) {
                String temp = rsGroup.getString("SQL_COLUMN");
                int last = temp.lastIndexOf(" AS");
                String column = "";
                if (last > -1) {
                    column = temp.substring(last);
                    if (!column.contains("(")) {
                        temp = temp.substring(0, last);
                    }
                }
                if (groupByCounter > 0) {
                    groupBy.append(",");
                }
                groupBy.append(temp);
                groupByCounter++;
            }
            rsGroup.close();
            rsGroup = null;
            if (groupBy.length() > 0) {
                String groupByStr = null;
                if (wm != null) {
                    groupByStr = WmUtil.evaluateAsString(wm, wmContext, groupBy.toString());
                } else {
                    groupByStr = groupBy.toString();
                }
                strbuffer1.append(" GROUP BY ").append(groupByStr);
            }
            //adding the having clause to summary query
            if (havingQuery != null && havingQuery.trim().length() > 0) {
                // The filter having normally already starts with HAVING; the keyword is added only
                // when it is missing.
                if (!havingQuery.contains("HAVING")) {
                    strbuffer1.append(" HAVING ");
                }
                strbuffer1.append(havingQuery);
            }
            //adding report having
            String groupHaving = "";
            String reportHaving = null;
            String havingFilterQuery = "select SQL_HAVING from SR_REPORT_BASE where REPORT_ID=" + qid + " and RETAIL_OUTLET_ID =" + productId;
            rsHaving = DatabaseUtil.getResultSet(con, havingFilterQuery);
            if (rsHaving.next()) {
                String havingString = rsHaving.getString("SQL_HAVING");
                if (havingString != null && !"".equals(havingString.trim())) {
                    // SQL_HAVING is parenthesised here without WebMacro evaluation. It joins with
                    // AND when HAVING is already present and opens HAVING otherwise.
                    havingString = "(" + havingString + ")";
                    reportHaving = havingString;
                }
            }

            rsHaving.close();
            rsHaving = null;
            if (reportHaving != null) {
                if (strbuffer1.indexOf(" HAVING ") > 0) {
                    groupHaving += " AND " + reportHaving;
                } else {
                    groupHaving += " HAVING " + reportHaving;
                }
            }
            strbuffer1.append(groupHaving);

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, EXCEPTION, ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            try {
                if (rt != null) {
                    rt.close();
                    rt = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
            }
            try {
                if (rsHaving != null) {
                    rsHaving.close();
                    rsHaving = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
            }

            try {
                if (rsGroup != null) {
                    rsGroup.close();
                    rsGroup = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
            }

            try {
                if (stmtGroup != null) {
                    stmtGroup.close();
                    stmtGroup = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
            }
            try {
                if (rs2 != null) {
                    rs2.close();
                    rs2 = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
            }
            try {
                if (stmt2 != null) {
                    stmt2.close();
                    stmt2 = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
            }

        }

        StringBuilder summaryQuery = new StringBuilder(512);
        summaryQuery.setLength(0);
        // A grouped totals query yields one row per group, so it is wrapped in an outer SUM of
        // each alias. Example: "Net__Amt" gives SELECT SUM("Net__Amt") AS "Net Amt" FROM (...)
        // SUB. On type 0 the quotes are removed inside SUM, giving SUM(Net__Amt).
        if (strbuffer1.indexOf(" GROUP BY ") > 0 && titles.length() > 0) {
            LOGGER.log(Level.INFO, "Titles used for Inner Query: {0}", titles.toString());
            String sub[] = titles.toString().split(",");
            String sub1 = "";
            for (int i = 0; i < sub.length; i++) {
                sub1 = sub[i].replaceAll("__", " ");
                if (summaryQuery.length() == 0) {
                    summaryQuery.append("SELECT ");
                }
                summaryQuery.append("SUM(");
                //Removing double quotes for MySql
                if (ConnectionUtil.databaseType == 0) {
                    if (sub[i].indexOf('"') > -1) {
                        sub[i] = sub[i].replaceAll("\"", "");
                    }

                }
                summaryQuery.append(sub[i]);
                summaryQuery.append(") AS ").append(sub1).append(", ");
            }
            summaryQuery.setLength(summaryQuery.length() - 2);
            summaryQuery.append(" FROM (");
            summaryQuery.append(strbuffer1.toString()).append(") SUB");

        }
        if (summaryQuery.length() > 0) {
            return summaryQuery.toString();
        }
        return strbuffer1.toString();

    }

    /**
     * Returns true when the expression, raw or trimmed, starts with SUM(, SUM (, COUNT(, (SUM or
     * IFNULL. The trimmed IFNULL test needs no parenthesis.
     */
    private static boolean isAggregateColumn(String sumColumn, String sumColumnTrim) {
        boolean flg = false;
        if (sumColumn.startsWith("SUM(")) {
            flg = true;
        } else if (sumColumnTrim.startsWith("SUM(")) {
            flg = true;
        } else if (sumColumn.startsWith("SUM (")) {
            flg = true;
        } else if (sumColumnTrim.startsWith("SUM (")) {
            flg = true;
        } else if (sumColumn.startsWith("COUNT(")) {
            flg = true;
        } else if (sumColumnTrim.startsWith("COUNT(")) {
            flg = true;
        } else if (sumColumn.startsWith("(SUM")) {
            flg = true;
        } else if (sumColumnTrim.startsWith("(SUM")) {
            flg = true;
        } else if (sumColumn.startsWith("IFNULL(")) {
            flg = true;
        } else if (sumColumnTrim.startsWith("IFNULL")) {
            flg = true;
        }
        return flg;
    }

    /**
     * Returns true for expressions that must not be totalled: any SELECT, SELECT(, COUNT( or
     * count(, AVG(, MAX anywhere, or digits only. Example: 100 is skipped, while SUM(QTY) is kept.
     */
    private static boolean checkSummaryCondition(String sumColumn) {
        boolean flg = false;
        if (sumColumn.indexOf("SELECT ") >= 0) {
            flg = true;
        } else if (sumColumn.indexOf("SELECT(") >= 0) {
            flg = true;
        } else if (sumColumn.indexOf("COUNT(") >= 0) {
            flg = true;
        } else if (sumColumn.indexOf("count(") >= 0) {
            flg = true;
        } else if (sumColumn.indexOf("AVG(") >= 0) {
            flg = true;
        } else if (sumColumn.indexOf("MAX") >= 0) {
            flg = true;
        } else if (sumColumn.matches("[0-9]+")) {
            flg = true;
        }
        return flg;

    }

    /**
     * Fills wm's context with one escaped string per name in paramList and paramCheckList. With a
     * request, values come from parameters, then attributes, and for check parameters finally the
     * session. Without a request, fromdate and todate get the $fromdate and $todate placeholders,
     * and other names their procedure defaults. Missing values become empty strings.
     */
    public static Context getWebMacroContext(Connection con, int reportId, int productId, WebMacro wm,
            HttpServletRequest request, String paramList, String paramCheckList,
            boolean isUpdateParamAttribute) throws ParseException, SQLException {
        Map<String, String> exportParamMap = null;
        Hashtable parammap = null;
        boolean isUTCEnabled = false;
        String userTimeZone = null;
        if (request != null) {
            isUTCEnabled = SetupConfig.isUTCEnabled;
            userTimeZone = (String) request.getSession().getAttribute("TIME_ZONE");
            if (userTimeZone == null || userTimeZone.trim().length() <= 0) {
                isUTCEnabled = false;
            }
        }
        if (isUpdateParamAttribute) {
            parammap = new Hashtable();
            exportParamMap = new HashMap<String, String>();
        }
        // The context belongs to wm, so callers must pass this wm and context together to
        // WmUtil.evaluateAsString.
        Context wmContext = wm.getContext();
        if (paramList != null) {
            String paramListArr[] = paramList.split(",");
            for (int i = 0; i < paramListArr.length; i++) {
                String paramName = paramListArr[i].trim();
                String paramValue = null;
                if (request != null) {
                    paramValue = request.getParameter(paramName);
                    //if still null,param value taken from request attributes
                    if (paramValue == null || "".equals(paramValue.trim()) || paramValue.trim().length() < 0) {
                        paramValue = (String) request.getAttribute(paramName);
                    }
                } else if ("fromdate".equalsIgnoreCase(paramName)) {
                    paramValue = "$fromdate";
                } else if ("todate".equalsIgnoreCase(paramName)) {
                    paramValue = "$todate";
                } else {
                    paramValue = CommonUtil.getProcedureDefaultValue(con, reportId, productId, paramName);
                }

                if (paramValue == null || "".equals(paramValue.trim()) || paramValue.trim().length() < 0) {
                    paramValue = "";
                }
                if (debug) {
                    LOGGER.log(Level.INFO, "paramList -- -- wmContext.put(\"{0}\", \"{1}\")", new Object[]{paramName, paramValue});
                }

                // Only request values are converted into from and to bounds. The placeholders used
                // without a request stay as text, and getQuery later replaces them from
                // retailFilter.
                if (request != null && "fromdate".equalsIgnoreCase(paramName)) {
                    paramValue = CommonUtil.convertFROMDate(paramValue.trim());
                } else if (request != null && "todate".equalsIgnoreCase(paramName)) {
                    paramValue = CommonUtil.convertTODate(paramValue.trim());
                }

                if (isUTCEnabled && ("fromdate".equalsIgnoreCase(paramName) || "todate".equalsIgnoreCase(paramName))) {
                    LOGGER.log(Level.INFO, " Param name :: " + paramName + " , value before replace :: " + paramValue);
                    if (paramValue != null && paramValue.trim().length() > 0) {
                        paramValue = CommonUtil.parseToUTC(paramValue, userTimeZone);
                    }
                    LOGGER.log(Level.INFO, " Param :: " + paramName + " , value after replace :: " + paramValue);
                }

                // Only the escaped value enters the context.
                wmContext.put(paramName, ConnectionUtil.getEscapeString(paramValue));
                if (parammap != null) {
                    parammap.put(paramName, paramValue);
                }
                if (exportParamMap != null) {
                    exportParamMap.put(paramName, paramValue);
                }
            }
        }

        if (paramCheckList != null) {
            String paramCheckListArr[] = paramCheckList.split(",");

            HttpSession session = null;
            if (request != null) {
                session = request.getSession();
            }
            for (int i = 0; i < paramCheckListArr.length; i++) {
                String paramName = paramCheckListArr[i].trim();
                String paramValue = null;
                // baseProduct always comes from ConnectionUtil, never from the request.
                if ("baseProduct".equalsIgnoreCase(paramName)) {
                    paramValue = ConnectionUtil.baseProduct;
                }
                if (request != null && paramValue == null) {
                    paramValue = request.getParameter(paramName);
                    //if still null,param value taken from request attributes
                    if (paramValue == null || "".equals(paramValue.trim()) || paramValue.trim().length() < 0) {
                        paramValue = (String) request.getAttribute(paramName);
                    }
                    // A check parameter falls back to the session attribute of the same name when
                    // neither parameter nor request attribute supplies it.
                    if (session != null && paramValue == null) {
                        paramValue = (String) session.getAttribute(paramName);
                    }
                } else if ("fromdate".equalsIgnoreCase(paramName)) {
                    paramValue = "$fromdate";
                } else if ("todate".equalsIgnoreCase(paramName)) {
                    paramValue = "$todate";
                } else {
                    paramValue = CommonUtil.getProcedureDefaultValue(con, reportId, productId, paramName);
                }

                if (paramValue == null || "".equals(paramValue.trim()) || paramValue.trim().length() < 0) {
                    paramValue = "";
                }
                if (debug) {
                    LOGGER.log(Level.INFO, "paramCheckList -- wmContext.put(\"{0}\", \"{1}\")", new Object[]{paramName, paramValue});
                }
                if (request != null && "fromdate".equalsIgnoreCase(paramName)) {
                    paramValue = CommonUtil.convertFROMDate(paramValue.trim());
                } else if (request != null && "todate".equalsIgnoreCase(paramName)) {
                    paramValue = CommonUtil.convertTODate(paramValue.trim());
                }
                if (isUTCEnabled && ("fromdate".equalsIgnoreCase(paramName) || "todate".equalsIgnoreCase(paramName))) {
                    LOGGER.log(Level.INFO, " Param name :: " + paramName + " , value before replace :: " + paramValue);
                    if (paramValue != null && paramValue.trim().length() > 0) {
                        paramValue = CommonUtil.parseToUTC(paramValue, userTimeZone);
                    }

                    LOGGER.log(Level.INFO, " Param :: " + paramName + " , value after replace :: " + paramValue);
                }

                wmContext.put(paramName, ConnectionUtil.getEscapeString(paramValue));
                if (exportParamMap != null) {
                    exportParamMap.put(paramName, paramValue);
                }
            }

        }
        return wmContext;
    }

    /**
     * The same lookup, with user COL_ADD settings applied.
     */
    public static String getSpecialDateFilterFromMrfReportField(Connection con,
            int qid, int productId, String loginId) {
        return getSpecialDateFilterFromMrfReportField(con, qid, productId, loginId, false);
    }

    /**
     * Returns the SQL_COLUMN of the first selected date column that is a filter without a LOV, in
     * the user's column order, or null when there is none. Any error is logged, and the value read
     * so far is returned.
     */
    public static String getSpecialDateFilterFromMrfReportField(Connection con,
            int qid, int productId, String loginId, boolean fromWhatsNow) {
        String sqlColumn = null;
        ResultSet rs5 = null;
        try {
            StringBuilder sb = new StringBuilder(new StringBuilder().append(" SELECT RF.SQL_COLUMN FROM SR_REPORT_FIELD RF LEFT JOIN SR_REPORT_DISP_CONFIG RD  ON RF.REPORT_ID = RD.REPORT_ID AND RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID AND lower(RF.COL_DEFAULT_TITLE) = lower(RD.COL_NAME) AND LOGIN_ID='").append(ConnectionUtil.getEscapeString(loginId)).append("'").append(" WHERE RF.REPORT_ID=").append(qid).append(" AND RF.RETAIL_OUTLET_ID = ").append(productId).append(" AND RF.IS_FILTER=1 AND RF.IS_COL_NEED = 1 ").append(" AND ( RF.LOV_KEYFIELD IS NULL OR RF.LOV_KEYFIELD='' OR RF.LOV_KEYFIELD='0') ").append(" AND RF.COL_TYPE='D' AND RF.COL_SELECTED = 1 ").toString());
            if (!fromWhatsNow) {
                sb.append(" AND IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) = 1 ");
            }
            sb.append(" ORDER BY IFNULL(RD.COL_POSITION,RF.COL_POSITION) ");
            boolean columnExist = false;
            rs5 = DatabaseUtil.getResultSet(con, sb.toString());
            if (rs5.next()) {
                sqlColumn = rs5.getString(LABLE_SQL_COLUMN);
                if (CommonUtil.getNullCheckedValue(sqlColumn) != null) {
                    columnExist = true;
                }
            }
            rs5.close();
            rs5 = null;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, EXCEPTION, ex);
        } finally {
            try {
                if (rs5 != null) {
                    rs5.close();
                    rs5 = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
            }
        }
        return sqlColumn;
    }

    /**
     * Returns true when the text calls SUM, MAX, MIN, AVG or GROUP_CONCAT in any letter case, with
     * or without one space before the parenthesis. Example: sum(qty) > 5 counts as an aggregate,
     * while summary = 1 does not, since it contains no SUM(.
     */
    private static boolean filterTypeIdentification(String query) {
        String tempQuery = query.replaceAll("[sS][uU][mM]", "SUM");
        tempQuery = tempQuery.replaceAll("[mM][aA][xX]", "MAX");
        tempQuery = tempQuery.replaceAll("[mM][iI][nN]", "MIN");
        tempQuery = tempQuery.replaceAll("[aA][vV][gG]", "AVG");
        tempQuery = tempQuery.replaceAll("[gG][rR][oO][uU][pP][_][cC][oO][nN][cC][aA][tT]", "GROUP_CONCAT");
        boolean aggregateColumnExist = false;
        if (tempQuery.contains("SUM(") || tempQuery.contains("SUM (")) {
            aggregateColumnExist = true;
        } else if (tempQuery.contains("MAX(") || tempQuery.contains("MAX (")) {
            aggregateColumnExist = true;
        } else if (tempQuery.contains("MIN(") || tempQuery.contains("MIN (")) {
            aggregateColumnExist = true;
        } else if (tempQuery.contains("AVG(") || tempQuery.contains("AVG (")) {
            aggregateColumnExist = true;
        } else if (tempQuery.contains("GROUP_CONCAT(") || tempQuery.contains("GROUP_CONCAT (")) {
            aggregateColumnExist = true;
        }
        return aggregateColumnExist;
    }

    /**
     * Builds SELECT totals FROM (main query) SUB. Plain columns become SUM(TITLE) and are listed
     * in the request attribute sumColumnTable with 0.0. Formula columns use getFormula's SQL form,
     * with each <<column>> replaced by its title from title_map. A formula column missing from
     * title_map, or any other error in the loop, is logged and makes the method return null.
     */
    private static String getSumQueryFromMainQuery(HttpServletRequest request, Connection con, String fieldQuery, StringBuilder sbMainQuery, int reportId, int productId) throws SQLException, SmartReportException {

        StringBuilder sumQuery = new StringBuilder(100);
        StringBuilder queryColumns = new StringBuilder(100);
        ResultSet rs = null;
        try {
            sumQuery.setLength(0);
            queryColumns.setLength(0);

            List<String> queryColumnTitle = new ArrayList<String>();
            Map<String, String> titleMap = null;
            if (request != null) {
                titleMap = (HashMap<String, String>) request.getAttribute("title_map");
            }
            Hashtable<String, Double> sumColumnTable = new Hashtable<String, Double>(0);
            rs = DatabaseUtil.getResultSet(con, fieldQuery);
            while (rs.next()) {
                if (queryColumns.length() != 0) {
                    queryColumns.append(", ");
                }
                String formulaValue = CommonUtil.getNullCheckedValue(rs.getString("FORMULA_CONDITION"));
                String dup = "";

                // Example: <<QTY>>*<<RATE>> with titles Q and R gives SUM(Q)*SUM(R), which then
                // takes the column's title as alias.
                if (formulaValue != null && titleMap != null) {
                    formulaValue = formulaValue.replace("(", "_O_");
                    formulaValue = formulaValue.replace(")", "_C_");
                    List<String> columnList = new ArrayList<String>(0);
                    dup = getFormula(formulaValue, false);
                    getTotalFormulaColumns(columnList, formulaValue);
                    for (int i = 0; i < columnList.size(); i++) {
                        String column = columnList.get(i);
                        if (titleMap.get(column) != null) {
                            LOGGER.log(Level.INFO, " formula :-   " + dup + " ----  " + titleMap.get(column) + " ----  " + column);
                            dup = dup.replace(column, titleMap.get(column));
                        } else {
                            if (debug) {
                                LOGGER.log(Level.INFO, "Formula Column(Title) Details : {0}", titleMap);                                        
                            }
                            throw new SmartReportException("Formula Column : " + column + " does not match with report Columns!!");
                        }
                    }
                    dup = dup.replaceAll("<<", "SUM(");
                    dup = dup.replaceAll(">>", ")");
                    dup = dup.replaceAll("\\{", "(");
                    dup = dup.replaceAll("\\}", ")");
                    dup = dup.toUpperCase();
                }

                String columnOrTitle = CommonUtil.getCustomizedTitleName(rs.getString(LABLE_COL_TITLE));

                if (formulaValue != null) {
                    queryColumns.append(dup.toUpperCase()).append(" ");
                } else {
                    queryColumns.append("SUM(").append(columnOrTitle.toUpperCase()).append(") ");
                    sumColumnTable.put(columnOrTitle.toUpperCase(), 0.0);
                }

                queryColumns.append("AS ").append(columnOrTitle);
            }
            rs.close();
            rs = null;
            String qryOrderbyRemoved = null;
            // When getQuery added an ORDER BY, the stored query is cut just before its first ORDER
            // BY. The character before it, the separating space, is dropped too.
            if (request != null && "TRUE".equalsIgnoreCase((String) request.getAttribute(LABLE_IS_ORDER_ADDED))) {
                int ordIdx = sbMainQuery.indexOf("ORDER BY");
                if (ordIdx > 0) {
                    qryOrderbyRemoved = sbMainQuery.substring(0, ordIdx - 1);
                } else {
                    qryOrderbyRemoved = sbMainQuery.toString();
                }
            } else {
                qryOrderbyRemoved = sbMainQuery.toString();
            }

            if (queryColumns.length() != 0) {
                sumQuery.append("SELECT ");
                sumQuery.append(queryColumns);
                sumQuery.append(" FROM (");
                sumQuery.append(qryOrderbyRemoved);
                sumQuery.append(") SUB");
            }

            request.setAttribute("sumColumnTable", sumColumnTable);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, EXCEPTION, e);
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
        if (sumQuery.length() == 0) {
            return null;
        }
        return sumQuery.toString();
    }

    /**
     * Acts only when the query excludes MIH_PRODTYPE 4, written <>4 with any of the four spacings.
     * The result is SELECT * FROM ( original UnIoN AlL copy ) mar_qry plus the copy's ORDER BY.
     * The copy is upper-cased, reads the category-field columns and keeps only MIH_PRODTYPE = 4.
     * Errors become SmartReportException.
     */
    public static void getQueryForMatrixItems(Connection con, StringBuilder query, int reportId, int productId) throws SmartReportException, SQLException {
        String formedQuery = query.toString().toUpperCase();
        if (formedQuery.indexOf("MIH_PRODTYPE<>4") > -1 || formedQuery.indexOf("MIH_PRODTYPE<> 4") > -1
                || formedQuery.indexOf("MIH_PRODTYPE <>4") > -1 || formedQuery.indexOf("MIH_PRODTYPE <> 4") > -1) {
            ResultSet rsMatrix = null;
            StringBuilder matrixQuery = new StringBuilder(100);
            matrixQuery.setLength(0);
            try {
                String catFldName = null;
                matrixQuery.append("SELECT CATEGORY_FIELD_NAME FROM SR_REPORT_BASE WHERE REPORT_ID = ");
                matrixQuery.append(reportId);
                matrixQuery.append("  AND RETAIL_OUTLET_ID = ").append(productId);
                rsMatrix = DatabaseUtil.getResultSet(con, matrixQuery.toString());
                if (rsMatrix.next()) {
                    catFldName = (rsMatrix.getString("CATEGORY_FIELD_NAME") != null && !rsMatrix.getString("CATEGORY_FIELD_NAME").equalsIgnoreCase("dummy")) ? rsMatrix.getString("CATEGORY_FIELD_NAME") : "";
                }
                rsMatrix.close();
                rsMatrix = null;
                if (catFldName != null && catFldName.trim().length() > 0) {
                    formedQuery = formedQuery.replaceAll("MIH.MIH_CATEGORY_", catFldName);
                    formedQuery = formedQuery.replaceAll("MIH_CATEGORY_", catFldName);
                    formedQuery = formedQuery.replaceAll("MIH_PRODTYPE<>4", "MIH_PRODTYPE = 4");
                    formedQuery = formedQuery.replaceAll("MIH_PRODTYPE <> 4", "MIH_PRODTYPE = 4");
                    formedQuery = formedQuery.replaceAll("MIH_PRODTYPE <>4", "MIH_PRODTYPE = 4");
                    formedQuery = formedQuery.replaceAll("MIH_PRODTYPE<> 4", "MIH_PRODTYPE = 4");
                }
                // Both halves lose their last ORDER BY so that the union can be ordered once,
                // outside mar_qry.
                String duplicatedQuery = query.toString();
                int orderbyLastIndex = duplicatedQuery.lastIndexOf("ORDER BY");
                if (orderbyLastIndex > 0) {
                    duplicatedQuery = duplicatedQuery.substring(0, orderbyLastIndex);
                }
                int orderbyFormedQuery = formedQuery.lastIndexOf("ORDER BY");
                String orderby = "";
                if (orderbyFormedQuery > 0) {
                    orderby = formedQuery.substring(orderbyFormedQuery, formedQuery.length());
                    formedQuery = formedQuery.substring(0, orderbyFormedQuery);
                }
                query.setLength(0);
                query.append("SELECT * FROM ( ");
                query.append(duplicatedQuery);
                // The mixed-case UnIoN AlL is the exact text getLimitQuery looks for when it
                // chooses its row-number form.
                query.append(" UnIoN AlL ");
                query.append(formedQuery);
                query.append(" ) mar_qry ").append(orderby);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, EXCEPTION, e);
                throw new SmartReportException(e.getMessage());
            } finally {
                if (rsMatrix != null) {
                    rsMatrix.close();
                }
            }
        }
    }

    /**
     * Maps column to its dummy name when CommonUtil provides one, otherwise to the column itself,
     * upper-cased in both cases.
     */
    public static void setColumnAndTitleValue(Map<String, String> map, String column, String title) {
        String dummyTitle = CommonUtil.getDummyColumnName(column, title);
        String tempTitle = (dummyTitle != null) ? dummyTitle : column;
        map.put(column, tempTitle.toUpperCase());
    }

    /**
     * Sets outlet_filter_column, read by getQuery, to the SQL_COLUMN of a LOV field whose column
     * and LOV caption both contain OUTLET. With several matches, the last one in position order
     * wins. It runs only while the attribute is unset. outletFilter is appended to the WHERE text
     * in two places as given. Errors are only logged.
     */
    public static void setOutletFilterAttribute(HttpServletRequest request, String outletFilter, Connection con) {
        String outletFilterColumn = (String) request.getAttribute("outlet_filter_column");
        ResultSet rs = null;
        try {
            if (outletFilterColumn == null) {
                rs = DatabaseUtil.getResultSet(con, "SELECT * from SR_REPORT_FIELD where REPORT_ID=" + request.getAttribute("reportId") + " " + outletFilter + " and LOV_KEYFIELD is not null " + outletFilter + " and is_col_need = 1 and LOV_KEYFIELD <> 'null'  order by COL_POSITION");
                while (rs.next()) {
                    String sqlColumn = rs.getString(LABLE_SQL_COLUMN).trim();
                    String lovCaption = rs.getString("LOV_CAPTION");
                    if (sqlColumn.toUpperCase().indexOf("OUTLET") > -1 && lovCaption.toUpperCase().indexOf("OUTLET") > -1) {
                        request.setAttribute("outlet_filter_column", sqlColumn);
                        LOGGER.log(Level.INFO, "Outlet filter column : {0}", sqlColumn);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, EXCEPTION, ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }

            } catch (Exception e) {
                LOGGER.log(Level.INFO, EXCEPTION, e);
            }

        }
    }

    public static String getTitleForDisplay(String title) {
        return CommonUtil.getTitleForDisplay(title);
    }

    /**
     * Uses no tax condition and applies user COL_ADD settings.
     */
    private static String appendOrderByToQuery(Connection con, WebMacro wm,
            Context wmContext, int qid, int productId, HttpServletRequest request, String firstColTitle, String loginId)
            throws SmartReportException, SQLException {
        return appendOrderByToQuery(con, wm, wmContext, qid, productId, request, firstColTitle, loginId, false, null);
    }

    /**
     * Returns the ORDER BY list, without the keyword, from fields whose order flag (the user
     * setting first) is non-zero, in that flag's order. Each alias is followed by its stored order
     * type. With nothing configured, type 2 falls back to the first alias and other types return
     * an empty string; isOrderAdded records which case happened. Errors become
     * SmartReportException with a fixed message.
     */
    private static String appendOrderByToQuery(Connection con, WebMacro wm,
            Context wmContext, int qid, int productId, HttpServletRequest request, String firstColTitle, String loginId, boolean fromWhatsNow, String taxType)
            throws SmartReportException, SQLException {
        ResultSet rs = null;
        StringBuilder orderBy = new StringBuilder(100);
        try {
            orderBy.setLength(0);
            StringBuilder orderByQuery = new StringBuilder(new StringBuilder().append("SELECT RF.SQL_COLUMN, RF.COL_TYPE,RF.COL_TITLE ,IFNULL(RD.COL_ORDERBY_TYPE,ORDERBY_TYPE) orderby from SR_REPORT_FIELD RF  LEFT JOIN SR_REPORT_DISP_CONFIG RD  ON RF.REPORT_ID = RD.REPORT_ID AND RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID AND RF.IS_COL_NEED = 1 AND lower(RF.COL_DEFAULT_TITLE) = lower(RD.COL_NAME) AND LOGIN_ID='").append(ConnectionUtil.getEscapeString(loginId)).append("' ").append(" where 1=1 and ").append(CommonUtil.getTaxQuery(taxType)).append("RF.RETAIL_OUTLET_ID = ").append(productId).append(" and RF.REPORT_ID =  ").append(qid).append(" ").toString());
            orderByQuery.append(" and IFNULL(COL_ORDERBY_ENABLED,RF.COL_ORDERBY) <> 0  and RF.IS_FILTER <> 1 and RF.COL_SELECTED = 1 ");
            if (!fromWhatsNow) {
                orderByQuery.append(" and IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) = 1 ");
            }
            orderByQuery.append(" order by IFNULL(COL_ORDERBY_ENABLED,RF.COL_ORDERBY) ");
            String defaultOrderbyType = null;
            rs = DatabaseUtil.getResultSet(con, orderByQuery.toString());
            while (rs.next()) {
                String column = rs.getString(LABLE_COL_TITLE);
                String type = rs.getString("COL_TYPE");
                defaultOrderbyType = rs.getString("orderby");
                if (defaultOrderbyType == null) {
                    defaultOrderbyType = "";
                }
                if (column != null) {
                    String title = rs.getString("COL_TITLE");
                    title = CommonUtil.getCustomizedTitleName(title);

                    // Anything from the first ' AS' in the title is dropped.
                    int last = title.indexOf(" AS");
                    if (last > -1) {
                        title = title.substring(0, last);
                    }
                    // Text columns are ordered through UPPER, which makes letter case irrelevant,
                    // except for the web reporter and database type 5. Example: CITY with order
                    // type DESC gives UPPER(CITY) DESC.
                    if ("T".equalsIgnoreCase(type) && !CommonUtil.checkWebReporter() && ConnectionUtil.databaseType != 5) {
                        title = "UPPER(" + title + ")";
                    }

                    if (orderBy.length() > 0) {
                        orderBy.append(", ");
                    }
                    orderBy.append(title).append(" ").append(defaultOrderbyType);

                    // 1_orderByColumn keeps the alias of the first order column for the rest of
                    // the request.
                    if (request != null && request.getAttribute("1_orderByColumn") == null) {
                        request.setAttribute("1_orderByColumn", column);
                    }
                }
            }
            rs.close();
            rs = null;
            if (debug) {
                LOGGER.log(Level.INFO, "     order_by value is: {0}", orderBy);
            }
            if (orderBy.length() > 0) {
                String orderByStr = null;
                if (wm != null) {
                    orderByStr = WmUtil.evaluateAsString(wm, wmContext, orderBy.toString());
                } else {
                    orderByStr = orderBy.toString();
                }
                if (request != null) {
                    request.setAttribute(LABLE_IS_ORDER_ADDED, "TRUE");
                }
                return orderByStr;
            } else if (ConnectionUtil.databaseType == 2) {
                if (request != null) {
                    request.setAttribute(LABLE_IS_ORDER_ADDED, "TRUE");
                }

                // Type 2 always receives an ORDER BY, using the first select alias.
                return firstColTitle;
            } else {
                if (request != null) {
                    request.setAttribute(LABLE_IS_ORDER_ADDED, "FALSE");
                }
                return "";
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, EXCEPTION, e);
            throw new SmartReportException("Exception while generating the order by clause");
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Appends to columnList each name found between << and >>, in order, recursing on the text
     * after each >>. Example: <<QTY>>/<<AMT>> adds QTY then AMT. Text with neither marker adds
     * nothing.
     */
    public static void getTotalFormulaColumns(List<String> columnList, String formulaValue) {
        int ltIndex = formulaValue.indexOf("<<");
        int gtIndex = formulaValue.indexOf(">>");
        if (ltIndex > -1 || gtIndex > -1) {
            String column = formulaValue.substring(ltIndex + 2, gtIndex);
            columnList.add(column);
            String restValue = formulaValue.substring(formulaValue.indexOf(">>") + 2);
            getTotalFormulaColumns(columnList, restValue);
        }
    }

    /**
     * Returns true when the report base row has IS_CATEGORY 2. getQuery calls it when no category
     * join was produced.
     */
    public static boolean isModifiedCategoryReport(Connection con, int qid, int productId) throws SmartReportException, SQLException {
        boolean categoryFlag = false;
        ResultSet rs = null;
        int temp = 0;
        try {
            rs = DatabaseUtil.getResultSet(con, "select count('X') from SR_REPORT_BASE where REPORT_ID = " + qid + " and (IS_CATEGORY = 2)  and RETAIL_OUTLET_ID = " + productId);
            if (rs.next()) {
                temp = rs.getInt(1);
                if (temp > 0) {
                    categoryFlag = true;
                }
            }

            rs.close();
            rs = null;

        } catch (Exception e) {
            LOGGER.log(Level.INFO, EXCEPTION, e);
            throw new SmartReportException(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

        return categoryFlag;
    }

    /**
     * Wraps the query as SELECT count('x') as TOTALCOUNT FROM(query) CVTOT. It first cuts the
     * query before ORDER BY or ORDER by and drops the character before that. Example: SELECT a
     * FROM t ORDER BY a gives SELECT count('x') as TOTALCOUNT FROM(SELECT a FROM t) CVTOT. A query
     * with no upper-case SELECT throws.
     */
    public static String getTotalRowsCount(String query) throws SmartReportException {
        String query2 = null;
        int i = query.indexOf("SELECT");
        if (i < 0) {
            throw new SmartReportException("SELECT statement not found.");
        }
        String querySub = null;
        int j = query.indexOf("ORDER BY");
        if (j < 0) {
            j = query.indexOf("ORDER by");
        }
        if (j < 0) {
            querySub = query;
        } else {
            querySub = query.substring(0, j - 1);
        }
        query2 = "SELECT count('x') as TOTALCOUNT FROM(" + querySub + ") CVTOT";
        return query2;
    }

    /**
     * Prepares a query for paged fetching according to ConnectionUtil.databaseType. The type 0 and
     * type 2 branches first check for their own marker, so repeating the call there changes
     * nothing. Types 1, 4 and 5 go through queryOptimisation, other types throw, and any failure
     * becomes SmartReportException.
     */
    public static String getLimitQuery(String query) throws SmartReportException {
        try {
            String tempQry = query.trim();

            if (ConnectionUtil.databaseType == 0) {// Mysql condition
                if (tempQry.indexOf("SQL_CALC_FOUND_ROWS") < 0) {
                    boolean b = true;
                    // m is the length of SELECT, so the keyword is inserted right after the first
                    // SELECT. Example: SELECT a FROM t becomes SELECT SQL_CALC_FOUND_ROWS  a FROM
                    // t. SHOW statements pass unchanged.
                    int m = 6;
                    int i = tempQry.indexOf("SELECT");
                    if (i < 0) {
                        if (tempQry.startsWith("show") || tempQry.startsWith("SHOW")) {
                            b = false;
                        } else {
                            LOGGER.log(Level.INFO, "invalid query='" + tempQry + "'");
                            throw new SmartReportException("SELECT statement not found.");
                        }
                    }
                    if (b) {
                        tempQry = tempQry.substring(0, i + m) + " SQL_CALC_FOUND_ROWS " + tempQry.substring(i + m);
                    }
                }
            } else if (ConnectionUtil.databaseType == 2) {
                if (tempQry.indexOf("ROW_NUMBER() OVER") < 0) {
                    int m = 6;
                    int i = tempQry.toUpperCase().indexOf("SELECT");
                    if (i < 0) {
                        LOGGER.log(Level.INFO, "invalid query='" + tempQry + "'");
                        throw new SmartReportException("SELECT statement not found.");
                    }
                    // ORDER and BY are upper-cased wherever those letters occur, so the last ORDER
                    // BY can be found and moved into the OVER clause.
                    tempQry = tempQry.replaceAll("[oO][rR][dD][eE][rR]", "ORDER");
                    tempQry = tempQry.replaceAll("[bB][yY]", "BY");
                    String queryOrd = "";
                    if (tempQry.lastIndexOf("ORDER BY") > 0) {
                        queryOrd = tempQry.substring(tempQry.lastIndexOf("ORDER BY"));
                        tempQry = tempQry.substring(0, tempQry.indexOf(queryOrd));
                    }
                    //ROW_NUMBER() OVER will not work with Union or Union All
                    if (tempQry.indexOf("grp_qry") > 0 || tempQry.indexOf("UnIoN AlL") > 0) {
                        // Grouped and union queries get the row number inside their own first
                        // select. Others are wrapped, e.g. Select ROW_NUMBER() OVER (ORDER BY a)
                        // as rowtype, * from (SELECT a FROM t ) SUBQ.
                        tempQry = tempQry.substring(0, i + m) + " ROW_NUMBER() OVER (" + queryOrd + ") as rowtype," + tempQry.substring(i + m);

                    } else {
                        tempQry = tempQry.substring(0, i + m) + tempQry.substring(i + m);
                        tempQry = "Select ROW_NUMBER() OVER (" + queryOrd + ") as rowtype, * from (" + tempQry + ") SUBQ";
                    }

                }
            } else if (ConnectionUtil.databaseType == 1 || ConnectionUtil.databaseType == 4) {
                //query optimization for oracle
                tempQry = ConnectionUtil.queryOptimisation(tempQry);
            } else if (ConnectionUtil.databaseType == 5) {
                tempQry = ConnectionUtil.queryOptimisation(tempQry);

            } else {
                throw new SmartReportException("Unsupported databasetype - " + ConnectionUtil.databaseType);
            }
            LOGGER.log(Level.INFO, "Query After adding the limit condition=   " + tempQry);
            return tempQry;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, EXCEPTION, ex);
            LOGGER.log(Level.INFO, "Query=" + query);
            throw new SmartReportException(ex.getMessage());
        }
    }

    /**
     * Builds the export properties from the fetched columns and the XReportField map that getQuery
     * filled. Keys are the column label or result name plus suffixes such as _TITLE, _WIDTH,
     * _PATTERN, _NUMERICVALUE, _NUMERICTYPE and _ALIGN, plus the lists SKIP_FIELD, FIELD_TYPE and
     * SUM_COLUMN. Returns null when the view has no column names. It may change a field's type and
     * sum flag in hmap.
     */
    public static Hashtable getJasperProp(CustomView resultSet, Hashtable hmap, Connection con) throws java.sql.SQLException {
        LOGGER.info("getJasperProp called ::: ");
        Hashtable jasperProp = new Hashtable();
        String[] columnNames = resultSet.getColumnNames();
        if (columnNames == null) {
            return null;
        }
        int[] columnTypes = resultSet.getColumnTypes();
        String skipField = "";
        String sumField = "";
        String groupField = "";
        String fieldType = "";
        //Column alignment: 0 -> RIGHT, 1 -> LEFT
        String alignStr[] = {"RIGHT", "LEFT"};
        int alignType = 1;
        XReportField xfield;
        int width = 0;
        int tempWidth = 0;
        boolean hasDuplicateTitle = false;
        for (int i = 0; i < columnNames.length; i++) {
            // A result column with no field in hmap is listed in SKIP_FIELD.
            xfield = (XReportField) hmap.get(columnNames[i]);
            if (xfield == null) {
                skipField += "," + columnNames[i];
                continue;
            }
            // Hidden or non-printed columns are skipped, but they still add to the sum list and
            // the duplicate flag.
            if (xfield.getHide() || xfield.getPrintHide()) {
                if (xfield.getGroup()) {
                    groupField += "," + columnNames[i];
                }
                skipField += "," + columnNames[i];
                if (xfield.getSum()) {
                    sumField += "," + columnNames[i];
                }
                if (xfield.getHasDuplicate()) {
                    hasDuplicateTitle = true;
                }
            } else {
                String pattern = "0.0";
                if ("M".equalsIgnoreCase(xfield.getType())) {
                    fieldType += "," + columnNames[i];
                }

                // Scales the stored width by 4.9, rounding up: 10 gives 49. Values below 1 give
                // 50, and a blank or 0 width gives 100. The stored width must be an integer
                // string.
                if (xfield.getColumnWidth() != null && xfield.getColumnWidth().trim().length() != 0 && !"0".equalsIgnoreCase(xfield.getColumnWidth())) {
                    tempWidth = Integer.parseInt(xfield.getColumnWidth());
                    if (tempWidth < 1) {
                        width = 50;
                    } else {
                        //Column width is given in characters, converted here to points
                        width = (int) Math.ceil(tempWidth * 4.9);
                    }
                } else {
                    width = 100;
                }

                jasperProp.put(xfield.getColumnLabelName(), "CUSTOM");
                jasperProp.put(xfield.getColumnLabelName() + "_TITLE", xfield.getTitle());
                jasperProp.put(columnNames[i] + "_TITLE", xfield.getTitle());

                jasperProp.put(xfield.getColumnLabelName() + "_WIDTH", Integer.toString(width));
                xfield.setDatabaseType(columnTypes[i]);
                // Numeric JDBC types are right-aligned. One to nine decimal places select the
                // matching pattern, so 2 places give 0.00. Currency takes its own format, and any
                // other place count gets pattern 0.
                if (checkDBColumnType(columnTypes[i])) {
                    alignType = 0;

                    //Based on the numeric type(decimal point),the format will be decided.
                    if (xfield.getNumericField() > 0 && xfield.getNumericField() < 10) {
                        pattern = JASPER_NUMERIC_PATTERN[xfield.getNumericField()];
                        if ("C".equalsIgnoreCase(xfield.getType())) {
                            pattern = CommonUtil.getCurrencyFormatForJasper(con, xfield.getNumericField());
                        }
                        jasperProp.put(xfield.getColumnLabelName() + "_PATTERN", pattern);
                        jasperProp.put(xfield.getColumnLabelName() + "_NUMERICVALUE", String.valueOf(xfield.getNumericField()));
                        jasperProp.put(columnNames[i] + "_PATTERN", pattern);
                        jasperProp.put(columnNames[i] + "_NUMERICVALUE", String.valueOf(xfield.getNumericField()));

                    } else {
                        pattern = "0";
                        if ("C".equalsIgnoreCase(xfield.getType())) {
                            pattern = CommonUtil.getCurrencyFormatForJasper(con, xfield.getNumericField());
                        }
                        jasperProp.put(xfield.getColumnLabelName() + "_PATTERN", pattern);
                        jasperProp.put(xfield.getColumnLabelName() + "_NUMERICVALUE", "0");
                        jasperProp.put(columnNames[i] + "_PATTERN", pattern);
                        jasperProp.put(columnNames[i] + "_NUMERICVALUE", "0");
                    }
                } // Non numeric database columns other than dates are set to type 'T'.
                else if ("D".equals(xfield.getType()) || "M".equals(xfield.getType())) {
                    alignType = 1;
                    jasperProp.put(xfield.getColumnLabelName() + "_PATTERN", xfield.getDecorator());
                    jasperProp.put(columnNames[i] + "_PATTERN", xfield.getDecorator());
                } else {
                    alignType = 1;
                    // A column declared numeric but fetched as a non-numeric type is exported as
                    // text T and never summed.
                    if (CommonUtil.isNumericColumns(xfield.getType())) {
                        LOGGER.log(Level.INFO, "WARNING: Changing the type from '" + xfield.getType() + "' to 'T' for column " + columnNames[i] + " datatype=" + columnTypes[i]);
                        xfield.setType("T");
                    }
                    xfield.setSum(false);
                }

                jasperProp.put(xfield.getColumnLabelName() + "_NUMERICTYPE", xfield.getType());
                jasperProp.put(xfield.getColumnLabelName() + "_ALIGN", alignStr[alignType]);

                if (xfield.getSum()) {
                    sumField += "," + columnNames[i];
                }
                if (xfield.getHasDuplicate()) {
                    hasDuplicateTitle = true;
                }
            }
        }
        // Each list was built with a leading comma, which is removed here: ,A,B becomes A,B.
        if (skipField.length() > 0) {
            skipField = skipField.substring(1);
        }
        jasperProp.put("SKIP_FIELD", skipField);

        if (fieldType.length() > 0) {
            fieldType = fieldType.substring(1);
        }
        jasperProp.put("FIELD_TYPE", fieldType);

        if (sumField.length() > 0) {
            sumField = sumField.substring(1);
        }
        if (groupField.length() > 0) {
            groupField = groupField.substring(1);
        }
        jasperProp.put("SUM_COLUMN", sumField);
        LOGGER.log(Level.INFO, " Summary field ::  " + sumField);
        if (hasDuplicateTitle) {
            jasperProp.put("HAS_DUPLICATE_NAMES", "1");
        }

        // The formulas collected by the getQuery call on this thread.
        jasperProp.put("COLUMN_WITH_FORMULA", colswithformula.get());

        //This is about the export group
        try {
            // A missing export-group property is only logged; all other properties are still
            // returned.
            String exportGroup = DatabaseUtil.getProjectProperty(con, "COMMON_REPORT_EXPORT_GROUP");
            jasperProp.put("EXPORT_GROUP", exportGroup);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception ::", e);
        }

        return jasperProp;
    }

    /**
     * Returns true only for DOUBLE, FLOAT, REAL, INTEGER, DECIMAL and NUMERIC JDBC types. Any
     * other type, such as BIGINT, is handled as non-numeric by getJasperProp.
     */
    private static boolean checkDBColumnType(int column) {
        boolean flg = false;
        if (column == java.sql.Types.DOUBLE) {
            flg = true;
        } else if (column == java.sql.Types.FLOAT) {
            flg = true;
        } else if (column == java.sql.Types.REAL) {
            flg = true;
        } else if (column == java.sql.Types.INTEGER) {
            flg = true;
        } else if (column == java.sql.Types.DECIMAL) {
            flg = true;
        } else if (column == java.sql.Types.NUMERIC) {
            flg = true;
        }
        return flg;
    }

    public static String addConditionToRemoveCategoryCodeColumnsInReportQuery(int productId, int reportId,
            String originalQuery, Connection con, boolean isCalledForGroupByQuery) {
        String queryToReturn = "";
        return queryToReturn;
    }

    /**
     * Builds the field query that drives getQuery's column loop. User rows in
     * SR_REPORT_DISP_CONFIG override defaults. GRP is the user group flag or IS_GROUPED, and 0 for
     * hidden columns. PRT, SCREENVISIBLE and TABVISIBLE invert the stored hide flags unless the
     * user set them. WIDTH uses the user width when it is non-zero.
     */
    private static String getRepSelectQry(int reportId, String loginId, int rfOutletFilter, String grpCol,
            boolean isGrpReport, boolean fromWhatsNow, Connection con, String taxType) throws SQLException {
        StringBuilder query;
        query = new StringBuilder(new StringBuilder().append(" SELECT   CASE WHEN IS_HIDE = 1 THEN 0 ELSE IFNULL(COL_GROUPBY_ENABLED,IS_GROUPED) END GRP, SQL_COLUMN SQLCOLUMN, COL_TITLE TITLE, COL_LINK LINK, EDIT_LINK ELINK, CASE WHEN IFNULL(RD.COL_WIDTH,0) = 0 THEN RF.COL_WIDTH ELSE RD.COL_WIDTH END WIDTH, COL_TYPE as TYPE, FILTER_CONDITION FILCONDITION, IFNULL(COL_EXPORT_ENABLED, CASE WHEN IS_EXPORT_HIDE = 0 THEN 1 ELSE 0 END) PRT, IFNULL(COL_SCREEN_VISIBLE,CASE WHEN IS_SCREEN_HIDE = 0 THEN 1 ELSE 0 END) SCREENVISIBLE, IFNULL(COL_TABLET_VISIBLE,CASE WHEN IS_TAB_HIDE = 0 THEN 1 ELSE 0 END) TABVISIBLE, IS_PROCEDURE_DELETE TODELETE, IS_HIDE HIDE, IS_MOBILE_HIDE MOBILEHIDE, IFNULL(IS_TOTAL,0) TOTAL,  COL_DEFAULT_TITLE defaultTitle,FORMULA_CONDITION formulaCondition ").
                append("FROM SR_REPORT_FIELD RF ").append(" LEFT JOIN SR_REPORT_DISP_CONFIG RD  ON RF.REPORT_ID = RD.REPORT_ID AND  RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID AND  lower(RF.COL_DEFAULT_TITLE) = lower(RD.COL_NAME) AND  LOGIN_ID='").append(ConnectionUtil.getEscapeString(loginId)).append("' ").append(" WHERE 1=1 ").append(" AND RF.IS_COL_NEED = 1 ").append(" AND RF.RETAIL_OUTLET_ID = ").
                append(rfOutletFilter).append(" AND ").append(CommonUtil.getTaxQuery(taxType)).
                append(" RF.REPORT_ID = ").append(reportId).append(" AND ").append(" COL_SELECTED = 1 AND ").toString());

        if (!fromWhatsNow) {
            query.append(" IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) = 1 AND ");
        }
        query.append(" IS_FILTER <> 1 AND  SQL_COLUMN NOT LIKE '#VARIANT_DYNAMIC_COLUMN%' ");

        query.append(" " + addConditionToRemoveCategoryCodeColumnsInReportQuery(rfOutletFilter,
                reportId, query.toString(), con, false) + " ");

        // Orders grouped columns first. In grouped reports, summable non-text columns come next by
        // IS_TOTAL, then the rest by position and title. This order fixes the alias order and the
        // outer select order in getQuery.
        query.append(" ORDER BY  IFNULL(RD.COL_GROUPBY_ENABLED,IFNULL(IS_GROUPED,0)) DESC, ");
        if (isGrpReport || (grpCol != null && grpCol.trim().length() > 0)) {
            query.append(" case when COL_TYPE = 'T' then 0 when col_Type='D' then 0  when col_Type='M' then 0 when col_Type='I' then 0 else IS_TOTAL end desc, ");
        }

        query.append(" IFNULL(RD.COL_POSITION,IFNULL(RF.COL_POSITION,0)), ");

        // On type 1, titles are compared through lower().
        if (ConnectionUtil.databaseType == 1) {
            query.append(" lower (COL_TITLE )");
        } else {
            query.append(" COL_TITLE ");
        }
        LOGGER.log(Level.INFO, " Getrepselect Query ::: " + query);
        return query.toString();
    }

    /**
     * URL-decodes the condition as UTF-8 and returns the input unchanged if decoding fails, for
     * example on a stray %. Example: a%3D1 gives a=1.
     */
    private static String decodeParamCondition(String parseParamCondition) {
        String param = null;
        try {
            LOGGER.log(Level.INFO, EXCEPTION, "before decoding " + parseParamCondition);
            param = URLDecoder.decode(parseParamCondition, "UTF-8");
            LOGGER.log(Level.INFO, EXCEPTION, "after decoding " + param);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, EXCEPTION, e);
            param = parseParamCondition;
        }
        return param;
    }

    /**
     * Looks up COL_TITLE by default title for the report and outlet, using the DatabaseUtil
     * overload that takes no connection. With several rows the last one wins; no row or an error
     * gives an empty string.
     */
    private static String getColumnTitle(String colDefaultTitle, int reportId, int productId) throws SQLException {
        String colTitle = "";
        String colquery = "";
        ResultSet rs = null;
        try {
            colquery = "SELECT COL_TITLE FROM SR_REPORT_FIELD WHERE REPORT_ID= " + reportId + " AND RETAIL_OUTLET_ID= " + productId + " AND COL_DEFAULT_TITLE = '" + colDefaultTitle + "'";
            rs = DatabaseUtil.getResultSet(colquery);
            while (rs.next()) {
                colTitle = rs.getString(1);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting the col title in getColumnTitle function:- " + e);
        } finally {
            DatabaseUtil.closeResultSet(rs);
        }
        return colTitle;
    }

    /**
     * Maps COL_TITLE to FORMULA_CONDITION for the report's numeric formula columns. The type 1
     * query leaves out the empty-string test. On error, the entries read so far are returned.
     */
    private static HashMap<String, String> getTitleAndFormulaValuePresentInReport(int reportId, int productId) {
        ResultSet rs = null;
        String query = "";
        HashMap<String, String> hmap = new HashMap<String, String>();
        try {
            if(ConnectionUtil.databaseType == 1){
            	
            	query = " SELECT COL_TITLE,FORMULA_CONDITION FROM SR_REPORT_FIELD WHERE REPORT_ID= " + reportId + "  AND RETAIL_OUTLET_ID=  " + productId + " AND COL_TYPE IN ('N','C','R','Q')   AND FORMULA_CONDITION IS NOT NULL";
            }
            else {query = " SELECT COL_TITLE,FORMULA_CONDITION FROM SR_REPORT_FIELD WHERE REPORT_ID= " + reportId + "  AND RETAIL_OUTLET_ID=  " + productId + " AND COL_TYPE IN ('N','C','R','Q')   AND FORMULA_CONDITION IS NOT NULL AND FORMULA_CONDITION <> ''";
            }
            LOGGER.log(Level.INFO, "Got the query :- " + query);
            rs = DatabaseUtil.getResultSet(query);
            while (rs.next()) {
                hmap.put(rs.getString(1).toString(), rs.getString(2).toString());
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Exception thrown while getting the formula condition & col_title " + e);
            return hmap;
        } finally {
            DatabaseUtil.closeResultSet(rs);
            
        }
        return hmap;
    }

    /**
     * Returns formulas keyed by COL_TITLE. Each <<column>> name is replaced by that column's
     * upper-cased customized title, braces become parentheses, and the whole result is
     * upper-cased. The << and >> markers stay, parentheses of the stored formula remain as _O_ and
     * _C_, and no divisor guard is added.
     */
    public static HashMap<String, String> getFormulaForGroupExport(int reportId, int productId) throws SQLException {
        HashMap<String, String> formulaColumns = getTitleAndFormulaValuePresentInReport(reportId, productId);
        HashMap<String, String> updatedFormula = new HashMap<String, String>();

        Iterator it = formulaColumns.entrySet().iterator();
        List<String> li = new ArrayList();
        String formulaValue = null;
        String col_name = "";
        while (it.hasNext()) {
            Map.Entry<String, String> mpe = (Map.Entry) it.next();
            formulaValue = mpe.getValue().toString();
            li.clear();
            getTotalFormulaColumns(li, formulaValue);
            formulaValue = formulaValue.replace("(", "_O_");
            formulaValue = formulaValue.replace(")", "_C_");
            for (int i = 0; i < li.size(); i++) {
                col_name = li.get(i);
                col_name = col_name.replace("(", "_O_");
                col_name = col_name.replace(")", "_C_");
                formulaValue = formulaValue.replace(col_name,
                        CommonUtil.getCustomizedTitleName(getColumnTitle(li.get(i), reportId, productId)).toUpperCase());
            }
            formulaValue = formulaValue.replaceAll("\\{", "(");
            formulaValue = formulaValue.replaceAll("\\}", ")");
            LOGGER.log(Level.INFO, "Added Formula Value in getFormulaForGroupExport:-    " + formulaValue.toUpperCase());
            updatedFormula.put(mpe.getKey().toString(), formulaValue.toUpperCase());
        }
        return updatedFormula;
    }

    /**
     * Returns SQL formulas keyed by COL_TITLE for the outer grouped query. Divisors are guarded by
     * getFormula, and columns are replaced by titles and wrapped in SUM. Example: <<QTY>>/<<AMT>>
     * with titles Q and A gives SUM(Q)/(CASE WHEN SUM(A) !=0 THEN SUM(A) ELSE 1 END).
     */
    private static HashMap<String, String> getUpdatedFormulaValueForGroupQuery(int reportId, int productId) throws SQLException {

        HashMap<String, String> formulaColumns = getTitleAndFormulaValuePresentInReport(reportId, productId);
        HashMap<String, String> updatedFormula = new HashMap<String, String>();

        Iterator it = formulaColumns.entrySet().iterator();
        List<String> li = new ArrayList();
        String formula = null;
        String column_name = "";
        while (it.hasNext()) {
            Map.Entry<Object, Object> mpe = (Map.Entry) it.next();
            formula = mpe.getValue().toString();
            li = new ArrayList();
            getTotalFormulaColumns(li, mpe.getValue().toString());
            formula = getFormula(formula, false);
            for (int i = 0; i < li.size(); i++) {
                column_name = li.get(i);
                column_name = column_name.replace("(", "_O_");
                column_name = column_name.replace(")", "_C_");
                formula = formula.replace(column_name, CommonUtil.getCustomizedTitleName(getColumnTitle(li.get(i), reportId, productId)).toUpperCase());
            }
            formula = formula.replace("<<", "SUM(");
            formula = formula.replace(">>", ")");
            formula = formula.replace("{", "(");
            formula = formula.replace("}", ")");

            LOGGER.log(Level.INFO, "Added Formula Value:-    " + formula.toUpperCase());
            updatedFormula.put(mpe.getKey().toString(), formula.toUpperCase());
        }

        return updatedFormula;
    }

    /**
     * Guards every divisor of the formula against zero.
     *
     * @param formula
     * @param export true for the Jasper export form, false for the SQL form
     * @return
     */
    private static String getFormula(String formula, boolean export) {
        boolean hasdivisionsign = formula.contains("/");
        String[] splitwithClose = null;
        String[] splitwithdivision = null;
        String h = "";

        // Existing parentheses are hidden as _O_ and _C_ first, so the only parentheses left are
        // those the divisor guards add. Braces are turned into parentheses at the end.
        formula = formula.replaceAll("\\(", "_O_");
        formula = formula.replaceAll("\\)", "_C_");

        if (!export) {
            if (hasdivisionsign) {

                // The text is cut at each } and each piece split at /; the part after the first /
                // in a piece is the divisor. A divisor starting with { gets its closing } back,
                // and with {{ one brace is kept outside the guard.
                splitwithClose = formula.split("}");
                for (int i = 0; i < splitwithClose.length; i++) {
                    splitwithdivision = splitwithClose[i].split("/");
                    if (splitwithdivision.length > 1) {
                        String temp;
                        String dtemp = "";

                        h = splitwithdivision[1];
                        if (splitwithdivision[1].startsWith("{")) {
                            dtemp = "}";
                            if (h.startsWith("{{")) {
                                h = h.substring(1, h.length());
                            }
                        } else {
                            dtemp = "";
                        }

                        if (splitwithdivision[1].startsWith("{{")) {
                            // Example: <<QTY>>/{<<A>>+<<B>>} gives <<QTY>>/(case when
                            // (<<A>>+<<B>>) !=0 THEN (<<A>>+<<B>>) ELSE 1 END) after the final
                            // brace conversion.
                            temp = "/{(case when " + h + dtemp + " !=0 THEN " + h + dtemp + " ELSE 1 END)";
                        } else {
                            temp = "/(case when " + h + dtemp + " !=0 THEN " + h + dtemp + " ELSE 1 END)";
                        }

                        LOGGER.log(Level.INFO, "Temp :- " + temp);
                        LOGGER.log(Level.INFO, "Constructed:  " + "/" + splitwithdivision[1] + dtemp);
                        formula = formula.replace("/" + splitwithdivision[1] + dtemp, temp);

                    }
                }
            }
            formula = formula.replaceAll("\\{", "(");
            formula = formula.replaceAll("\\}", ")");
            LOGGER.log(Level.INFO, "in get formula of without export:-   " + formula);

        } else {
            if (hasdivisionsign) {

                splitwithClose = formula.split("}");
                for (int i = 0; i < splitwithClose.length; i++) {
                    splitwithdivision = splitwithClose[i].split("/");
                    if (splitwithdivision.length > 1) {
                        String temp;
                        String dtemp = "";
                        h = splitwithdivision[1];
                        if (splitwithdivision[1].startsWith("{")) {
                            dtemp = "}";
                            if (h.startsWith("{{")) {
                                h = h.substring(1, h.length());
                            }
                        } else {
                            dtemp = "";
                        }

                        if (splitwithdivision[1].startsWith("{{")) {
                            // Example: <<QTY>>/<<AMT>> gives <<QTY>>/(<<AMT>> !=0 ? <<AMT>> :1),
                            // the Java conditional form used in place of the SQL CASE.
                            temp = "/{(" + h + dtemp + " !=0 ? " + h + dtemp + " :1)";
                        } else {
                            temp = "/(" + h + dtemp + " !=0 ? " + h + dtemp + " :1)";
                        }

                        formula = formula.replace("/" + splitwithdivision[1] + dtemp, temp);

                    }
                }
            }

            formula = formula.replaceAll("\\{", "(");
            formula = formula.replaceAll("\\}", ")");
            LOGGER.log(Level.INFO, "Substituted formula in export :- " + formula);
        }
        return formula;
    }
}
