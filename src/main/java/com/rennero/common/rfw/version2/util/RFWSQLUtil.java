package com.rennero.common.rfw.version2.util;

import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.common.rfw.util.XReportField;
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

/**
 * Builds the SQL queries used by the report framework.
 */
public class RFWSQLUtil {

    /**
     * Jasper numeric patterns indexed by the number of decimal places.
     */
    private static final String[] JASPER_NUMERIC_PATTERN = new String[10];
    /**
     * Value written to the isOrderAdded request attribute when no ORDER BY could be produced;
     * getSumQueryFromMainQuery strips an ORDER BY from the main query only when that attribute
     * reads "TRUE".
     */
    private static final String STR_FALSE = "FALSE";
    private static final String LABLE_COL_TITLE = "COL_TITLE";
    /**
     * Marker text inside a column expression; getFilterQuery cuts the expression at this marker
     * before using it in a WHERE condition, so "X.CAT_DYNCATLOV" is filtered as "X.CAT".
     */
    private static final String LABLE_DYN_LOV = "_DYNCATLOV";
    /**
     * Request attribute set to "TRUE" whenever getQuery or appendOrderByToQuery appends an ORDER
     * BY; getSumQueryFromMainQuery reads it to decide whether the main query must be cut before
     * "ORDER BY" before it is used as a subquery.
     */
    private static final String LABLE_IS_ORDER_ADDED = "isOrderAdded";
    private static final String LABLE_SQL_COLUMN = "SQL_COLUMN";
    /**
     * Filter name looked for in the base row's FILTER_LIST; when it is present together with a
     * date column, the report date filter is built as a datetime month range using this same name.
     */
    private static final String LABLE_MONTH_RANGE_FILTER = "monthrangefilter_dt";
    /**
     * Base-row column; a value ending in "1" turns on replacement of now()/getdate() expressions
     * with $fromdate/$todate placeholders and stops the separate date-range condition from being
     * added.
     */
    private static final String LABLE_DATE_REPLACE = "DATE_REPLACE";
    /**
     * Base-row column naming the SQL column that the report date range applies to.
     */
    private static final String LABLE_DATE_FILTER = "DATE_FILTER";
    private static final Logger LOGGER = Logger.getLogger("RFWSQLUtil.class");
    private static final String EXCEPTION = "Exception ::";

    static {
        // Fills the pattern table so that index n holds "0." followed by n zeros: index 2 is
        // "0.00" and index 9 has nine zeros. Index 0 stays null because getJasperProp reads only
        // indices 1 to 9 and writes "0" for whole numbers.
        String format = "0.";
        JASPER_NUMERIC_PATTERN[0] = null;
        for (int i = 1; i < 10; i++) {
        	format += "0";
            JASPER_NUMERIC_PATTERN[i] = format;
        }
    }
    /**
     * Titles of the columns of the last built report query.
     */
    public static ArrayList<String> columnsTitleList = new ArrayList<String>();

    /**
     * Every member is static, so instances are never needed and construction from outside is
     * blocked.
     */
    private RFWSQLUtil() {
    }
    private static final String Q = "\"";
    /**
     * When true, extra INFO messages log the report id, the intermediate filter and HAVING text
     * and the final query; it starts false and is private to this class.
     */
    private static boolean debug = false;

    /**
     * @param con con.
     * @param qid qid.
     * @param retailFilter retailFilter.
     * @param bsort  bsort.
     * @param bfilter bfilter.
     * @param sumFilters sumFilters
     * @param hmap  hmap
     * @param request  request
     * @param invType invType
     * @param productId product id
     * @param loginId loginId
     * @param needOrder  is order by needed
     * @param fromWhatsNow fromWhats now
     * @return query String
     * @throws SmartReportException SmartReportException
     * @throws SQLException  SQLException
     */
    public static String getQuery(Connection con, int qid,
                                  String retailFilter, String bsort, String bfilter, String sumFilters,
                                  Hashtable hmap, HttpServletRequest request, int invType, int productId, String loginId, boolean needOrder, boolean fromWhatsNow)
    throws SmartReportException, SQLException {
        // Delegates with no grouping column and an empty sort list, so no column receives the
        // extra rounding that the longer overload applies to sorted columns.
        return getQuery(con, qid,
                        retailFilter, bsort, bfilter, sumFilters,
                        hmap, request, invType, productId, loginId, needOrder, null, fromWhatsNow, new ArrayList<String>());
    }
    /**
     * Builds the report query for the given report.
     * @param con con
     * @param qid qid
     * @param retailFilter retailFilter
     * @param bsort bsort
     * @param bfilter bfilter
     * @param sumFilters sumFilters
     * @param hmap hmap
     * @param request request
     * @param invType invType
     * @param productId productId
     * @param loginId loginId
     * @param needOrder compulsion to add order by
     * @param grpCol grp name
     * @param fromWhatsNow fromWhatsNow
     * @param sortStrWithoutOrder sortString without order by
     * @return query string
     * @throws SmartReportException ex
     * @throws SQLException ex
     */
    public static String getQuery(Connection con, int qid,
                                  String retailFilter, String bsort, String bfilter, String sumFilters,
                                  Hashtable hmap, HttpServletRequest request, int invType, int productId, String loginId, boolean needOrder,
                                  String grpCol, boolean fromWhatsNow, List<String> sortStrWithoutOrder)
    throws SmartReportException, SQLException {

        ResultSet rs = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        ResultSet rs3 = null;
        ResultSet rs4 = null;
        ResultSet rsHaving = null;
        StringBuilder sb = null;
        StringBuilder sb2 = null;
        StringBuilder outerSelect = null;
        StringBuilder outerGrouping = null;
        boolean appendSelComma = false;
        boolean isGroupedReport = false;
        String firstColTitle = null;
        // Working copy of the summary filters; later it is run through WebMacro, has each '#'
        // turned into '+', and is placed in the HAVING clause.
        String tempSumFilters = sumFilters;
        // Defaults used for rounding and date display: two decimal places for plain numbers and
        // currency, none for quantities, and a day-month-year pattern; request parameters, or the
        // stored report formats when there is no request, can replace them below.
        int numericDecimal = 2;
        int currencyDecimal = 2;
        int qytDecimal = 0;
        String dateFormat = "DD-MM-YYYY";
        boolean isUTCEnabled = false;
        String userTimeZone = null;

        // With a request, date conversion to UTC needs both the global SetupConfig switch and a
        // non-blank TIME_ZONE session attribute; a blank zone turns conversion off for this call
        // only.
        if (request != null) {
            isUTCEnabled = SetupConfig.isUTCEnabled;
            userTimeZone = (String) request.getSession().getAttribute("TIME_ZONE");

            if (userTimeZone == null || userTimeZone.trim().length() <= 0) {
                isUTCEnabled = false;
            }

            // Decimal counts can be overridden per request through num_decimal, cur_decimal and
            // qty_decimal, and date_format replaces the display date pattern.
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
            // Without a request the formats come from CommonUtil.getReportFormats; a place value
            // that getInteger returns as -1 is treated as not configured and leaves the matching
            // default in place.
            Map formats = CommonUtil.getReportFormats(con);

            if (formats != null) {
                if (formats.get("DATE_FORMAT") != null) {
                    dateFormat = (String) formats.get("DATE_FORMAT");
                }

                int tempQty = CommonUtil.getInteger((String) formats.get("QUANTITY_PLACE"));
                int tempCurrency = CommonUtil.getInteger((String) formats.get("CURRENCY_PLACE"));
                int tempNumeric = CommonUtil.getInteger((String) formats.get("NUMERIC_PLACE"));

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

        // Only D and Y are lowered, so "DD-MM-YYYY" becomes "dd-MM-yyyy" while M stays upper case;
        // this string becomes the decorator of D and M columns.
        dateFormat = dateFormat.replaceAll("D", "d");
        dateFormat = dateFormat.replaceAll("Y", "y");

        if (debug) {
            LOGGER.log(Level.INFO, "query id={0}", qid);
        }

        StringBuilder columns = new StringBuilder("");
        String temp = "";
        String columnName = null;
        boolean isTab = false;
        boolean isMobile = false;
        boolean isSub = false;

        // isSub marks a sub-report run, signalled by the request attribute sub equal to "yes";
        // such runs skip the base date filter setup, FILTER_LIST and field filter conditions. The
        // IS_TAB and IS_MOBILE session flags later decide which visibility flags admit a column to
        // print.
        if (request != null) {
            isSub = "yes".equalsIgnoreCase((String) request.getAttribute("sub"));

            String chkTab = (String) request.getSession().getAttribute("IS_TAB");

            if (chkTab != null && "TRUE".equalsIgnoreCase(chkTab)) {
                isTab = true;
            }

            String chkMobile = (String) request.getSession().getAttribute("IS_MOBILE");

            if (chkMobile != null && "TRUE".equalsIgnoreCase(chkMobile)) {
                isMobile = true;
            }
        }

        int dupCount = 0;
        // Maps each raw SQL column expression to its upper-case title, or to the dummy name
        // CommonUtil gives it, and is published as column_and_title_map when not empty.
        Map<String, String> columnTitleMap = new HashMap<String, String>();
        WebMacro wm = null;
        Context wmContext = null;
        String paramList = null;
        String paramCheckList = null;
        String paramCondition = null;
        String printViewColumns = "";

        try {
            boolean isGrpReport = false;

            // Base-row lookup; the report id and outlet id (productId) are ints, so they are
            // concatenated straight into the SQL.
            String localQuery1 = "select * from SR_REPORT_BASE where REPORT_ID ="
                                 + qid + " and RETAIL_OUTLET_ID = " + productId;
            // Field query for this report and login; isGrpReport is false here, so only a
            // non-blank grpCol can make totalled numeric columns sort first.
            String localQuery2 = getRepSelectQry(qid, loginId, productId, grpCol, isGrpReport, fromWhatsNow, con);
            sb = new StringBuilder();
            sb2 = new StringBuilder();
            outerSelect = new StringBuilder();
            outerGrouping = new StringBuilder();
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
            // The map is placed in the request before it is filled; since the same object is
            // stored, readers of SQLUtil.columnType later see the types added in the loop below.
            if(request!=null){
            request.setAttribute("SQLUtil.columnType",columnType);
            }
            // Only the first base row is used; if none exists, SQL_FROM, SQL_WHERE and the
            // parameter lists stay null and the query is built from the select list and filter
            // conditions alone.
            if (rs1.next()) {
                mrbSql = rs1.getString("SQL_FROM");
                sqlWhere = rs1.getString("SQL_WHERE");
                srInvType = rs1.getString("INVOICE_TYPE");

                //Added to reset the mrbDateFilterColumn
                CommonUtil.setMrbDateFilterColumn();

                // Top-level runs take DATE_FILTER as stored. Runs without a request fall back to
                // the first date filter column found in SR_REPORT_FIELD when the base row names
                // none. Sub-reports with a request do neither, leaving srbDateFilter null.
                if ( (request != null) && !isSub) {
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

                if (!isSub) {
                    filterList = rs1.getString("FILTER_LIST");
                }

                paramList = rs1.getString("PARAM_LIST");
                paramCheckList = rs1.getString("PARAM_CHECK_LIST");
                paramCondition = rs1.getString("PARAM_CONDITION");
                timeFilter = rs1.getString("TIME_FILTER");
                // DATE_REPLACE is read by its last character after trimming, so "1" and " 01 "
                // both enable replacement while "0" or null do not.
                dateReplace = ((rs1.getString(LABLE_DATE_REPLACE) != null)
                               && rs1.getString(LABLE_DATE_REPLACE).trim().endsWith("1"));
            }

            // Closed and cleared here so the finally block does not try to close it again.
            rs1.close();
            rs1 = null;

            Pattern fromDatePattern = null;
            Pattern toDatePattern = null;
            boolean needToAddDateParams = false;

            // Replacement happens only when CommonUtil holds a date filter column and DATE_REPLACE
            // is on. Database type 2 uses getdate() patterns and other types now() patterns, but
            // FROM text containing getdate() in any case forces the getdate() patterns. The
            // minus-one form must be replaced first: "getdate() - 1" becomes '$fromdate', and only
            // then is a remaining "getdate()" turned into '$todate'; in the reverse order the
            // first pattern could no longer match.
            if (((CommonUtil.getMrbDateFilterColumn() != null)
                        && (CommonUtil.getMrbDateFilterColumn().trim().length() > 0)) && dateReplace) {
                if (ConnectionUtil.databaseType == 2) {
                    fromDatePattern = Pattern.compile("[gG][eE][tT][dD][aA][tT][eE]\\(\\)\\s*+-\\s*+1");
                    toDatePattern = Pattern.compile("[gG][eE][tT][dD][aA][tT][eE]\\(\\)");
                } else {
                    fromDatePattern = Pattern.compile("[nN][oO][wW]\\(\\)-1");
                    toDatePattern = Pattern.compile("[nN][oO][wW]\\(\\)");
                }

                if (mrbSql.toLowerCase().indexOf("getdate()") > -1) {
                    fromDatePattern = Pattern.compile("[gG][eE][tT][dD][aA][tT][eE]\\(\\)\\s*+-\\s*+1");
                    toDatePattern = Pattern.compile("[gG][eE][tT][dD][aA][tT][eE]\\(\\)");
                }

                // The replacement text escapes $ so the quoted placeholder is inserted literally
                // rather than being read as a group reference.
                mrbSql = fromDatePattern.matcher(mrbSql).replaceAll("'\\$fromdate'");
                mrbSql = toDatePattern.matcher(mrbSql).replaceAll("'\\$todate'");

                if (debug) {
                    LOGGER.log(Level.INFO, "Date Format Modified in FROM SQL!!");
                }

                needToAddDateParams = true;
            }

            // The placeholders need values, so fromdate and todate are added to the check list
            // that getWebMacroContext loads: a blank list becomes "fromdate,todate" and "store"
            // becomes "store,fromdate,todate"; if either name is missing, both are appended.
            if (needToAddDateParams) {
                paramCheckList = ((paramCheckList == null) ? "" : paramCheckList.trim());

                if ("".equals(paramCheckList)) {
                    paramCheckList = "fromdate,todate";
                } else if ((paramCheckList.toLowerCase().indexOf("fromdate") < 0)
                           || (paramCheckList.toLowerCase().indexOf("todate") < 0)) {
                    paramCheckList += ",fromdate,todate";
                }
            }

            // Keeps the full PARAM_LIST before sub-report narrowing so it can be restored before
            // the filter conditions are built.
            String orgParamList = null;

            if ((paramList != null) && (paramList.trim().length() > 0)) {
                orgParamList = paramList;
            }

            // For sub-reports a '#' in PARAM_LIST separates alternative lists. The helper's result
            // starts with a one-digit index, which getFilterQuery reads again, plus one more
            // character; substring(2) keeps only the chosen list.
            if ((paramList != null) && (paramList.indexOf('#') > -1) && isSub) {
                String dummyParamList = CommonUtil.getCurrentReportParamList(request, paramList);

                if (dummyParamList != null) {
                    paramList = dummyParamList.substring(2);
                }
            }

            // When the base row names no date column, the first selected date-type filter field
            // without an LOV key field, by display position, is used instead.
            if (!isSub && ((srbDateFilter == null) || (srbDateFilter.trim().length() == 0))) {
                srbDateFilter = getSpecialDateFilterFromMrfReportField(con, qid, productId, loginId, fromWhatsNow);
            }

            boolean mrbGroupQuery = false;
            if (!mrbGroupQuery) {
                sb.append("SELECT ");
                outerSelect.append("SELECT ");
            }

            // The WebMacro engine is created only when there is a parameter list or a check list;
            // otherwise wm stays null, every later evaluation step is skipped, and $ names in the
            // stored SQL stay as written.
            boolean paramAllowed = false;

            if ((paramList != null) && (paramList.trim().length() > 0)) {
                paramAllowed = true;
            } else if ((paramCheckList != null) && (paramCheckList.trim().length() > 0)) {
                paramAllowed = true;
            }

            if (paramAllowed) {
                wm = new WM();
                // Passing true asks getWebMacroContext to fill its parameter maps as well as the
                // context.
                wmContext = getWebMacroContext(con, qid, productId, wm, request, paramList, paramCheckList, true);
            }

            rs2 = DatabaseUtil.getResultSet(con, localQuery2);

            int groupByCounter = 0;

            // Maps each raw upper-case title to the final alias; getSumQueryFromMainQuery reads it
            // through the title_map attribute to resolve <<TITLE>> names in total formulas.
            Map<String, String> titleMap = new HashMap<String, String>();

            Map<String, Integer> dupTitle = new HashMap<String, Integer>();
            Map<String, Integer> dupCol = new HashMap<String, Integer>();
            int idx = 0;

            LOGGER.log(Level.INFO, "ColumnsTitle list adding");
            /* Initiating the new ArrayList for current run*/
            columnsTitleList = new ArrayList<String>();
            // One pass per field row, in the order set by getRepSelectQry: each row yields one
            // select item, one XReportField and entries in the title maps. columnsTitleList
            // receives the raw title before the blank-title check, so a failing row is still
            // listed.
            while (rs2.next()) {
                idx++;

                boolean isGrouped = false;
                columnName = rs2.getString("SQLCOLUMN");

                // The same date placeholders are put into column expressions, so a column computed
                // from the current date follows the chosen range.
                if ((fromDatePattern != null) && (toDatePattern != null)) {
                    columnName = fromDatePattern.matcher(columnName).replaceAll("'\\$fromdate'");
                    columnName = toDatePattern.matcher(columnName).replaceAll("'\\$todate'");

                    if (debug) {
                        LOGGER.log(Level.INFO, "Date Format Modified in COLUMN!!.");
                    }
                }

                String srTitle = rs2.getString("TITLE");

                /* assigning into Collection(ArrayList)*/
                columnsTitleList.add(srTitle);

                String titleForJasperProp = rs2.getString("TITLE");
                String sqlDefTitle = rs2.getString("defaultTitle").trim();

                // A blank title aborts the whole query; the exception message names the column
                // expression.
                if ((srTitle == null) || (srTitle.trim().length() == 0)) {
                    throw new SmartReportException("Title name is Null or Empty for the column \"" + columnName + "\"");
                }

                // Upper-cased and then customized by CommonUtil; the result is the SQL alias and
                // the base of the hmap key and the title-map values.
                srTitle = srTitle.toUpperCase();

                srTitle = CommonUtil.getCustomizedTitleName(srTitle);
                setColumnAndTitleValue(columnTitleMap, columnName, srTitle);

                String srTitle2 = null;
                boolean print = rs2.getBoolean("PRT");
                boolean screenVisible = rs2.getBoolean("SCREENVISIBLE");
                boolean tabVisible = rs2.getBoolean("TABVISIBLE");
                boolean mobileVisible = rs2.getBoolean("MOBILEVISIBLE");
                boolean screenHide = rs2.getBoolean("HIDE");
                String colType = rs2.getString("TYPE");

                // Any column expression containing DUMMY in any case becomes a quoted string
                // literal and is kept out of print, so DUMMY_X is selected as 'DUMMY_X' AS title.
                if (columnName.toUpperCase().contains("DUMMY")) {
                    columnName = "'" + columnName + "'";
                    print = false;
                } else {
                    srTitle2 = CommonUtil.getDummyColumnName(columnName, srTitle);
                }

                // Parameter substitution runs after dummy quoting, so a dummy literal can still
                // receive $ values.
                if (wm != null) {
                    columnName = WmUtil.evaluateAsString(wm, wmContext, columnName);
                }

                if (!isGrouped) {
                    String tempCol = columnName;
                    boolean isColSorted = false;
                    // sortStrWithoutOrder lists titles the caller sorts on, compared without case.
                    // A matching column of type Q, C, N or R is wrapped as round(ifnull(expr,0),d)
                    // with that type's decimal count: type C, currencyDecimal 2 and expression AMT
                    // give " round(ifnull(AMT,0),2) ", so nulls count as 0.
                    for(String sortString:sortStrWithoutOrder){
                        if(srTitle.equalsIgnoreCase(sortString)){
                            isColSorted = true;
                            break;
                        }
                    }
                    if(isColSorted){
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
                    sb.append( tempCol );
                } else {
                    String tempCol = columnName;

                    if ("M".equalsIgnoreCase(colType)) {
                        if(ConnectionUtil.databaseType == 0) {
                            tempCol = "DATE_FORMAT("+columnName+",'%Y-%m-%d %H:%i:%s    ')";
                        } else if(ConnectionUtil.databaseType == 1) {
                            tempCol = "TO_CHAR("+columnName+",'YYYY-MM-DD HH24:MI:SS')";
                        } else if(ConnectionUtil.databaseType == 2) {
                            tempCol = "dbo.formatdatetime(" + columnName
                                    + ", 'YYYY-MM-DD')+' '+dbo.formatdatetime("
                                    + columnName + ", 'HH:MM:SS 24')";
                        }
                    } else if ("D".equalsIgnoreCase(colType)) {
                        if(ConnectionUtil.databaseType == 0) {
                            tempCol = "DATE_FORMAT("+columnName+",'%Y-%m-%d')";
                        } else if(ConnectionUtil.databaseType == 1) {
                            tempCol = "TO_CHAR("+columnName+",'YYYY-MM-DD')";
                        } else if(ConnectionUtil.databaseType == 2) {
                            tempCol = "dbo.formatdate(" + columnName
                                    + ",'YYY-MM-DD')";
                        }
                    } else if ("Q".equalsIgnoreCase(colType)) {
                        tempCol = " round(ifnull("+columnName+",0)," + qytDecimal + ") ";
                        if(ConnectionUtil.databaseType == 0) {
                            tempCol = "replace(" + tempCol + ", ',', '')";
                        }
                    } else if ("C".equalsIgnoreCase(colType)) {
                        tempCol = " round(ifnull("+columnName+",0)," + currencyDecimal + ") ";
                        if(ConnectionUtil.databaseType == 0) {
                            tempCol = "replace(" + tempCol + ", ',', '')";
                        }
                    } else if ("N".equalsIgnoreCase(colType)) {
                        tempCol = " round(ifnull("+columnName+",0)," + numericDecimal + ") ";
                        if(ConnectionUtil.databaseType == 0) {
                            tempCol = "replace(" + tempCol + ", ',', '')";
                        }
                    } else if ("R".equalsIgnoreCase(colType)) {
                        tempCol = " round(ifnull("+columnName+",0)," + numericDecimal + ") ";
                        if(ConnectionUtil.databaseType == 0) {
                            tempCol = "replace(" + tempCol + ", ',', '')";
                        }
                    } else if ("I".equalsIgnoreCase(colType) || "R".equalsIgnoreCase(colType)) {
                        tempCol = " ifnull("+columnName+",0) ";
                    }

                    sb2.append( tempCol );
                }

                // The alias follows the expression; the first alias is kept as firstColTitle,
                // which appendOrderByToQuery returns as the ORDER BY for database type 2 when no
                // ordering columns are configured.
                if (srTitle != null) {
                    if(isGrouped) {
                        sb2.append(" AS ").append( srTitle );
                    } else {
                        sb.append(" AS ").append( srTitle );
                    }

                    if (firstColTitle == null) {
                        firstColTitle = srTitle;
                    }

                    titleMap.put(rs2.getString("TITLE").toUpperCase(), srTitle.toUpperCase());
                } else {
                    titleMap.put(rs2.getString("TITLE").toUpperCase(), columnName.toUpperCase());

                    if (firstColTitle == null) {
                        firstColTitle = srTitle;
                    }
                }

                if (isGrouped) {
                    if ((grpCol != null) && sqlDefTitle.equalsIgnoreCase(grpCol)) {
                        outerSelect.append(srTitle);
                        appendSelComma = true;
                        isGroupedReport = true;
                        outerGrouping.append(srTitle);
                    } else if (appendSelComma) {
                        outerSelect.append(",' ' grp" + idx);
                    }
                }

                // Every item ends with a comma; the final one is removed once the loop is done.
                if (isGrouped) {
                    sb2.append(",");
                } else {
                    sb.append(",");
                }

                // When a Hashtable is supplied, each column also gets an XReportField describing
                // display, filtering, totals and print visibility; getFilterQuery and
                // getJasperProp read these entries back.
                if (hmap != null) {
                    XReportField xfield = new XReportField();
                    xfield.setColumnName(rs2.getString("SQLCOLUMN"));
                    xfield.setColumnLabelName(srTitle.replaceAll("\"", ""));
                    xfield.setTitleSort(srTitle);
                    xfield.setTitle(getTitleForDisplay(titleForJasperProp));
                    xfield.setLink(rs2.getString("LINK"));
                    xfield.setEditLink(rs2.getString("ELINK"));
                    xfield.setColumnWidth(rs2.getString("WIDTH"));

                    // An empty link or edit link becomes null, and an empty width becomes "10";
                    // getJasperProp later scales widths by 4.9.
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
                        xfield.setDecorator(dateFormat + " HH:mm:ss");
                        xfield.setDateTimeFilter(true);
                    }

                    // FILCONDITION is a comma-separated list of filter names, ignored for
                    // sub-reports; "datetimefilter" anywhere in it marks a datetime filter. For a
                    // D field its raw column is kept in filterDate, the last such field winning,
                    // and checkFiltersType falls back to it when the base row has no date column.
                    String filterConditionStr = rs2.getString("FILCONDITION");

                    if ((filterConditionStr != null) && !isSub) {
                        if (filterConditionStr.indexOf("datetimefilter") >= 0) {
                            xfield.setDateTimeFilter(true);
                        }

                        xfield.setFilterConditionList(filterConditionStr.split(","));

                        if ("D".equalsIgnoreCase(xfield.getType())) {
                            filterDate = xfield.getColumnName();
                        }
                    }

                    // A field hidden on screen or not printable is print-hidden. In a tablet or
                    // mobile session, tablet or mobile visibility admits it; otherwise screen
                    // visibility decides. Printed labels gather in printViewColumns, each with a
                    // leading comma, e.g. ",AMOUNT,QTY".
                    xfield.setHide(screenHide);
                    LOGGER.log(Level.INFO,xfield.getColumnLabelName()+" print :: "+print);

                    if (!screenHide && print) {
                        if ((isTab || isMobile) && (tabVisible || mobileVisible) && print) {
                            printViewColumns += ("," + xfield.getColumnLabelName());
                            xfield.setPrintHide(false);
                        } else {
                            if (screenVisible && print) {
                                printViewColumns += ("," + xfield.getColumnLabelName());
                                xfield.setPrintHide(false);
                            } else {
                                xfield.setPrintHide(true);
                            }
                        }
                    } else {
                        xfield.setPrintHide(true);
                    }

                    // columnType is keyed by the title when CommonUtil gives the column a dummy
                    // name, otherwise by the column expression with carriage returns and line
                    // feeds removed.
                    String scol = xfield.getColumnName();
                    String stit = xfield.getTitle();
                    scol = scol.replaceAll("\r", "");
                    scol = scol.replaceAll("\n", "");
                    String dummycolumn = CommonUtil.getDummyColumnName(scol, stit);
                    if (dummycolumn != null) {
                        columnType.put(stit, xfield.getType());
                    } else {
                        columnType.put(scol, xfield.getType());
                    }

                    // GRP is computed in the field query as 0 for hidden fields; a value of "1"
                    // sets the group flag.
                    if (CommonUtil.getNullCheckedValue(rs2.getString("GRP")) != null) {
                        xfield.setGroup("1".endsWith(rs2.getString("GRP")));
                    }

                    // A field is totalled when TOTAL is 1 and CommonUtil.isHavingTotal accepts its
                    // type; getJasperProp later lists such fields in SUM_COLUMN.
                    if ((rs2.getInt("TOTAL") == 1) && CommonUtil.isHavingTotal(xfield.getType())) {
                        xfield.setSum(true);

                        if (appendSelComma && !isGrouped) {
                            outerSelect.append(",sum(" + srTitle + ") " + srTitle);
                        }
                    }

                    String tempColname = null;
                    // Keeps only the text after the first dot, so "S.AMOUNT" becomes "AMOUNT";
                    // without a dot, indexOf gives -1 and the whole text stays.
                    scol = scol.substring(scol.indexOf('.') + 1);

                    // Outside the web reporter, titles are cross-checked against bare column
                    // names: a field is flagged when its title equals an earlier column name or
                    // its column name equals an earlier title. A first field "S.QTY" titled AMOUNT
                    // and a second "T.AMOUNT" titled QTY flag the second. Both maps record a field
                    // only after its own check, so a field never matches itself.
                    if (!CommonUtil.checkWebReporter()) {
                        if ((dupCol.get(srTitle.toUpperCase()) != null)
                                || (dupTitle.get(scol.toUpperCase()) != null)) {
                            xfield.setHasDuplicate(true);
                        }

                        dupCol.put(scol.toUpperCase(), dupCount);
                        dupTitle.put(srTitle.toUpperCase(), dupCount);
                    }

                    // The hmap key is the title without double quotes and without any prefix
                    // ending at a dot past the first character, so "\"T.QTY\"" gives "QTY";
                    // getJasperProp skips result columns whose names have no key here.
                    tempColname = (srTitle.replaceAll("\"", ""));

                    if (tempColname.indexOf('.') > 0) {
                        tempColname = tempColname.substring(tempColname.indexOf('.') + 1);
                    }

                    hmap.put(tempColname, xfield);

                    if (debug) {
                        LOGGER.log(Level.INFO, "xfield added for column  :: {0} :: {1}", new Object[]{tempColname,rs2.getString("SQLCOLUMN")});
                    }
                }

                // Counts processed rows; the value is stored in the duplicate maps, where only
                // presence is checked.
                dupCount++;
            }

            rs2.close();
            rs2 = null;
            LOGGER.log(Level.INFO,"      :: "+columnsTitleList);

            if (sb2.length() > 0) {
                sb.append(sb2);
            }

            // Publishes the printable label list and the title map for the print view and the
            // summary formulas.
            if (request != null) {
                request.setAttribute("PRINT_VIEW_COLUMNS", printViewColumns);
                LOGGER.log(Level.INFO,"Print view columns======================================"+printViewColumns);
                request.setAttribute("title_map", titleMap);
            }

            if ((request != null) && !columnTitleMap.isEmpty()) {
                request.setAttribute("column_and_title_map", columnTitleMap);
            }

            // Drops the final comma and leaves a space before the FROM text.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                sb.append(" ");
            }

            // mrbSql is the base row's SQL_FROM text and follows the select list directly. After
            // WebMacro evaluation, a retailFilter of the form "from#to" supplies the dates: quotes
            // are removed, each side is converted and moved to UTC when enabled, and the quoted
            // placeholders are filled, so "'A'#'B'" puts the converted A and B into '$fromdate'
            // and '$todate'.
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
                    mrbSql = ("SELECT * FROM (" + mrbSql + ") CustomSubQuery WHERE 1=1 ");
                }

                if ((retailFilter != null) && (retailFilter.trim().length() > 0)
                        && (retailFilter.indexOf('#') > -1)) {
                    String[] dateCond = retailFilter.replace("'", "").split("#");

                    String tempFrom = null;
                    String tempTo = null;

                    if (isUTCEnabled) {
                        tempFrom = CommonUtil.parseToUTC(CommonUtil.convertFROMDate(dateCond[0].trim()),
                                                         userTimeZone);
                        tempTo = CommonUtil.parseToUTC(CommonUtil.convertTODate(dateCond[1].trim()),
                                                       userTimeZone);
                    } else {
                        tempFrom = CommonUtil.convertFROMDate(dateCond[0].trim());
                        tempTo = CommonUtil.convertTODate(dateCond[1].trim());
                    }

                    mrbSql = mrbSql.replaceAll("'\\$fromdate'", "'" + tempFrom + "'");
                    mrbSql = mrbSql.replaceAll("'\\$todate'", "'" + tempTo + "'");
                }

                sb.append(mrbSql);
            }

            // For category reports the join text from CommonUtil is appended after FROM; a blank
            // join clears the flag, after which an IS_CATEGORY value of 2 can set it again. A set
            // flag later lets getQueryForMatrixItems add the matrix-item union.
            String catjoin = null;
            boolean categoryFlag = CommonUtil.checkCategoryReport(con, qid, productId);

            if (categoryFlag) {
                catjoin = getCategoryJoinQueryString(request, con, qid, productId);
            }

            catjoin = CommonUtil.getNullCheckedValue(catjoin);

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

            Boolean iswherepresentInTable = false;
            boolean whereStringAvaiable = false;

            // A base SQL_WHERE longer than one character is evaluated and its $fromdate/$todate
            // are replaced with bare converted values, with no quotes added as in the FROM text;
            // it is appended only after the filter conditions.
            if ((sqlWhere != null) && (sqlWhere.trim().length() > 1)) {
                iswherepresentInTable = true;
                whereStringAvaiable = false;

                String parsedSQLWHERE = null;

                if (wm != null) {
                    parsedSQLWHERE = WmUtil.evaluateAsString(wm, wmContext, sqlWhere);

                    if (parsedSQLWHERE != null) {
                        sqlWhere = parsedSQLWHERE;
                    }
                }

                if ((retailFilter != null) && (retailFilter.trim().length() > 0)
                        && (retailFilter.indexOf('#') > -1)) {
                    String[] dateCond = retailFilter.replace("'", "").split("#");

                    String tempFrom = null;
                    String tempTo = null;

                    if (isUTCEnabled) {
                        tempFrom = CommonUtil.parseToUTC(CommonUtil.convertFROMDate(dateCond[0].trim()),
                                                         userTimeZone);
                        tempTo = CommonUtil.parseToUTC(CommonUtil.convertTODate(dateCond[1].trim()),
                                                       userTimeZone);
                    } else {
                        tempFrom = CommonUtil.convertFROMDate(dateCond[0].trim());
                        tempTo = CommonUtil.convertTODate(dateCond[1].trim());
                    }

                    sqlWhere = sqlWhere.replaceAll("\\$fromdate", tempFrom);
                    sqlWhere = sqlWhere.replaceAll("\\$todate", tempTo);
                }
            } else if (CommonUtil.checkWebReporter() && !mrbGroupQuery) {
                sb.append(" WHERE 1 = 1");
                whereStringAvaiable = true;
            }

            boolean having = false;
            boolean havingAvailable = false;

            // Restores the full parameter list that was narrowed for sub-reports.
            if ((orgParamList != null) && (orgParamList.trim().length() > 0)) {
                paramList = orgParamList;
            }

            boolean isSrbDateFilterDatetime = false;
            boolean isTimeFilter = false;

            // TIME_FILTER "1" together with a date column asks for a datetime filter; FILTER_LIST
            // containing monthrangefilter_dt asks for a datetime month range, which getFilterQuery
            // checks first.
            if (("1".equalsIgnoreCase(timeFilter)) && (srbDateFilter != null)
                    && (srbDateFilter.length() > 0)) {
                isTimeFilter = true;
            }

            if ((filterList != null) && (srbDateFilter != null)
                    && (filterList.indexOf(LABLE_MONTH_RANGE_FILTER) >= 0)) {
                isSrbDateFilterDatetime = true;
            }

            String filterQuery = null;
            String havingFilter = null;
            LOGGER.log(Level.INFO," ");
            // With a known date column, a non-blank retailFilter and no DATE_REPLACE, the range
            // comes straight from retailFilter and getFilterQuery is not called, so field filters,
            // LOV selections and the parameter condition are not added on this path. "A#B" on
            // column S.DT gives "'A1' <= S.DT AND 'B1' >S.DT" with converted A1, B1; the web
            // reporter uses >= for the upper bound. Without '#', filterQuery stays null and
            // retailFilter is added later as a raw condition.
            if(checkFiltersType(srbDateFilter,filterDate,retailFilter) && !dateReplace) {
                String filterAppend = null;
                if(srbDateFilter!=null && srbDateFilter.length()>0){
                    filterAppend = srbDateFilter;
                } else if(filterDate != null && filterDate.length()>0) {
                    filterAppend = filterDate;
                }

                if (retailFilter.indexOf('#') > -1) {
                    String[] dateCond = retailFilter.replace("'", "").split("#");
                    if(CommonUtil.checkWebReporter()) {
                        filterQuery = "'" + CommonUtil.convertFROMDate(dateCond[0])
                                + "' <= " + filterAppend + " AND '"
                                + CommonUtil.convertTODate(dateCond[1]) + "' >=" + filterAppend;
                    } else {
                        filterQuery = "'" + CommonUtil.convertFROMDate(dateCond[0])
                                + "' <= " + filterAppend + " AND '"
                                + CommonUtil.convertTODate(dateCond[1]) + "' >" + filterAppend;
                    }
                    havingFilter = "";
                }
            }else {
                // Otherwise getFilterQuery returns the WHERE conditions without the keyword in
                // slot 0 and the HAVING text in slot 1.
                String[] filters = getFilterQuery(con, qid, request, hmap, paramList, paramCondition, srbDateFilter,
                        isSrbDateFilterDatetime, isTimeFilter, wm, wmContext, productId, dateReplace, loginId);
                filterQuery = filters[0];
                havingFilter = filters[1];
            }

            if (debug) {
                LOGGER.log(Level.INFO, "filter_query={0}", filterQuery);
                LOGGER.log(Level.INFO, "having_filter={0}", havingFilter);
            }

            // havingAvailable records that the filter result already carries its own HAVING
            // keyword, found past index 0 because of the leading space.
            if ((havingFilter != null) && (havingFilter.trim().length() > 0)) {
                having = true;
                havingAvailable = (havingFilter.indexOf("HAVING") > 0);
            }

            // WHERE parts are added in a fixed order: filter conditions, base SQL_WHERE, invoice
            // type, bfilter, then a plain retailFilter; whereStringAvaiable makes the first part
            // use WHERE and the rest AND.
            if ((filterQuery != null) && (filterQuery.trim().length() > 0)) {
                if (!whereStringAvaiable) {
                    sb.append(" WHERE ");
                    whereStringAvaiable = true;
                } else {
                    sb.append(" AND ");
                }

                sb.append(filterQuery);
            }

            // Outside the web reporter a null filter result still opens the WHERE clause with 1=1;
            // a blank but non-null result opens nothing.
            if (filterQuery == null && !CommonUtil.checkWebReporter()) {
                sb.append(" WHERE 1=1 ");
                whereStringAvaiable = true;
            }
            if (iswherepresentInTable) 
            {
                if(whereStringAvaiable)
                {
                     sb.append("  AND  ").append(sqlWhere);
                }
                else
                {
                     sb.append("  WHERE  ").append(sqlWhere);
                     whereStringAvaiable = true;
                }
            }

            srInvType = CommonUtil.getNullCheckedValue(srInvType);

            // The invoice condition applies only when the base row names an INVOICE_TYPE column
            // and invType is not 0, e.g. column INV_TYPE and 3 give "INV_TYPE = 3".
            if ((srInvType != null) && (invType != 0)) {
                if (!whereStringAvaiable) {
                    sb.append(" WHERE ");
                    whereStringAvaiable = true;
                } else {
                    sb.append(" AND ");
                }

                sb.append(srInvType + " = " + invType);
            }

            // bfilter is SQL text from the caller, evaluated for $ parameters when an engine
            // exists.
            String tempFilters = bfilter;

            if ((tempFilters != null) && (tempFilters.trim().length() > 0)) {
                if (wm != null) {
                    tempFilters = WmUtil.evaluateAsString(wm, wmContext, tempFilters);
                }

                if (whereStringAvaiable) {
                    sb.append(" AND ");
                } else {
                    sb.append(" WHERE ");
                    whereStringAvaiable = true;
                }

                sb.append(tempFilters);
            }

            // A retailFilter without '#' is taken as a finished SQL condition rather than a date
            // pair.
            if ((retailFilter != null) && (retailFilter.trim().length() > 0) && (retailFilter.indexOf('#') <= -1)) {
                if (!whereStringAvaiable) {
                    sb.append(" WHERE ");
                    whereStringAvaiable = true;
                } else {
                    sb.append(" AND ");
                }

                sb.append(retailFilter);
            }

            // GROUP BY comes from fields with a nonzero COL_GROUPBY; null means no clause is
            // added.
            String groupByStr = getMainQueryGroupBy(loginId,productId,qid,fromWhatsNow,con,wm,wmContext);
            if(groupByStr != null) {
                sb.append(" GROUP BY ").append(groupByStr);
            }

            String groupHaving = "";
            
			// SQL_HAVING is read with its own query, evaluated, and wrapped in parentheses so it
			// can be ANDed with the other HAVING parts.
			String reportHaving = null;
			String havingQuery = "select SQL_HAVING from SR_REPORT_BASE where REPORT_ID="
					+ qid + " and RETAIL_OUTLET_ID = " + productId;
			rsHaving = DatabaseUtil.getResultSet(con, havingQuery);
			if (rsHaving.next()) {
				String havingString = rsHaving.getString("SQL_HAVING");
				if (havingString != null
						&& !"".equals(havingString.trim())) {
					String parsedMrbHaving = null;
					if (wm != null) {
						parsedMrbHaving = WmUtil.evaluateAsString(wm,
								wmContext, havingString);

						if (parsedMrbHaving != null) {
							havingString = parsedMrbHaving;
						}
					}
					havingString = "(" + havingString + ")";
					reportHaving = havingString;

				}
			}

			rsHaving.close();

			rsHaving = null;
			
            // Summary filters come first in the HAVING text, with each '#' turned into '+':
            // "SUM(A)#SUM(B) > 0" becomes "SUM(A)+SUM(B) > 0".
            if ((tempSumFilters != null) && (tempSumFilters.trim().length() > 0)) {
                if (wm != null) {
                    tempSumFilters = WmUtil.evaluateAsString(wm, wmContext, tempSumFilters);
                }

                tempSumFilters = tempSumFilters.replaceAll("#", "+");

                if (!havingAvailable) {
                    groupHaving += " HAVING ";
                    havingAvailable = true;
                } else {
                    groupHaving += " AND ";
                }

                groupHaving += tempSumFilters;
            }

            // A filter result without the keyword is opened with HAVING or joined with AND; one
            // already starting with " HAVING " is put in front. Sum filter S and filter result "
            // HAVING F" give " HAVING F AND S", because havingAvailable was already true when S
            // was added. The base SQL_HAVING always comes last.
            if (having) {
                if (!havingAvailable) {
                    groupHaving += " HAVING " + havingFilter;
                    havingAvailable = true;
                } else if (havingFilter.indexOf("HAVING") > 0) {
                    groupHaving = havingFilter + groupHaving;
                } else {
                    groupHaving += (" AND " + havingFilter);
                }
            }
            
			if (reportHaving != null) {
				if (!havingAvailable) {
					groupHaving += " HAVING " + reportHaving;
				} else {
					groupHaving += (" AND " + reportHaving);
				}
			}

            // A leading " AND " is cut to the text after it, keeping one space: " AND X" becomes "
            // X".
            if ((groupHaving != null) && groupHaving.startsWith(" AND ")) {
                groupHaving = groupHaving.substring(4);
            }

            sb.append(groupHaving);

            // An explicit bsort wins and marks isOrderAdded; otherwise, unless fromWhatsNow is
            // set, the configured ordering columns are used. needOrder false leaves the query
            // unordered.
            if (!isGroupedReport && needOrder) {
                if ((bsort != null) && (bsort.trim().length() > 0)) {
                    sb.append(" ORDER BY ").append(bsort);

                    if (request != null) {
                        request.setAttribute(LABLE_IS_ORDER_ADDED, "TRUE");
                    }
                } else if(!fromWhatsNow) {
                    String ordBy = appendOrderByToQuery(con, wm, wmContext, qid, productId, request, firstColTitle, loginId,fromWhatsNow);

                    if ((ordBy != null) && (ordBy.trim().length() > 0)) {
                        sb.append(" ORDER BY ").append(ordBy);
                    }
                }
            }

            // Category reports may become a union with the matrix-item variant here, after ORDER
            // BY is in place; getQueryForMatrixItems moves that ORDER BY outside the union.
            if (categoryFlag) {
                getQueryForMatrixItems(con, sb, qid, productId);
            }

            // The text "#outlet_filter#" anywhere in the SQL is replaced by "WHERE
            // RETAIL_OUTLET_ID = n", where n comes from the request parameter named after the
            // outlet filter column plus "_code", or is removed when that parameter is blank. A
            // non-numeric value makes parseInt throw, and the catch below turns that into a
            // SmartReportException.
            String outletFilterColumn = null;

            if (request != null) {
                outletFilterColumn = (String) request.getAttribute("outlet_filter_column");
            }

            boolean outletFilterExist = false;
            outletFilterExist = ((outletFilterColumn != null) && (outletFilterColumn.trim().length() > 0));

            if ((sb.indexOf("#outlet_filter#") > -1) && outletFilterExist) {
                String tempSbString = sb.toString();
                String outletFilterValue = null;

                if (request != null) {
                    outletFilterValue = request.getParameter(outletFilterColumn + "_code");
                }

                String outletFilterCondition = "";

                if ((outletFilterValue != null) && (outletFilterValue.trim().length() > 0)) {
                    outletFilterCondition = ("WHERE RETAIL_OUTLET_ID = " + Integer.parseInt(outletFilterValue.trim()));
                }

                tempSbString = tempSbString.replaceAll("#outlet_filter#", outletFilterCondition);

                sb.setLength(0);
                sb.append(tempSbString);
            }

            if (debug) {
                LOGGER.log(Level.INFO, "formed query={0}", sb.toString() );
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, EXCEPTION, ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            // Each result set still open is closed; close errors are logged and not thrown, so
            // they do not replace the exception already in flight.
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, EXCEPTION, ex);
                }
            }

            if (rs1 != null) {
                try {
                    rs1.close();
                    rs1 = null;
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, EXCEPTION, ex);
                }
            }

            if (rs2 != null) {
                try {
                    rs2.close();
                    rs2 = null;
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, EXCEPTION, ex);
                }
            }

            if (rs3 != null) {
                try {
                    rs3.close();
                    rs3 = null;
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, EXCEPTION, ex);
                }
            }

            if (rs4 != null) {
                try {
                    rs4.close();
                    rs4 = null;
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, EXCEPTION, ex);
                }
            }

            if (rsHaving != null) {
                try {
                    rsHaving.close();
                    rsHaving = null;
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, EXCEPTION, ex);
                }
            }

        }

        // The builder itself is stored as mainQuery; getSummaryQuery reuses it as a subquery
        // instead of building the query again.
        if (request != null) {
            request.setAttribute("mainQuery", sb);
        }

        if (isGroupedReport) {
            outerSelect.append(" from (").append( sb).append(" ) grp_qry ");
            outerSelect.append(" group by ").append( outerGrouping);

            if (needOrder) {
                String orderBy = CommonUtil.getGroupOrder(con, qid, productId, loginId, grpCol);

                if ((orderBy != null) && (orderBy.trim().length() > 0)) {
                    outerSelect.append(" oRdEr by ").append( orderBy);
                }
            }

            return outerSelect.toString();
        } else {
            return sb.toString();
        }
    }
    /**
     * this function is used getquery to get the group by part.
     * @param loginId login ID
     * @param productId productID
     * @param qid query ID
     * @param fromWhatsNow return fromWhatsNow
     * @param con connection obj
     * @param wm WebMacro obj
     * @param wmContext Context obj
     * @return String Group by part in query
     * @throws Exception exception
     */
    public static String getMainQueryGroupBy(String loginId,int productId,int qid,boolean fromWhatsNow,Connection con,WebMacro wm,Context wmContext) throws Exception {
        // Lists GROUP BY expressions from selected fields with a nonzero COL_GROUPBY, in
        // COL_GROUPBY order. They are joined by "@#@" during WebMacro evaluation and by commas
        // afterwards, so "A.X@#@B.Y" ends as "A.X,B.Y". Returns null when no field groups, and the
        // caller then adds no clause.
        ResultSet rs3= null;
        String temp = null;
        int groupByCounter = 0;
        StringBuilder groupBy = new StringBuilder();
        String groupByStr = null;

        StringBuilder groupbyQuery = new StringBuilder(
            new StringBuilder()
            .append("SELECT RF.SQL_COLUMN,RF.COL_DEFAULT_TITLE as defaultTitle FROM SR_REPORT_FIELD RF ")
            .append("LEFT JOIN SR_REPORT_DISP_CONFIG RD ")
            .append("ON  RF.REPORT_ID = RD.REPORT_ID AND  RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID ")
            .append("AND  RF.COL_DEFAULT_TITLE = RD.COL_NAME AND  RD.LOGIN_ID='").append(ConnectionUtil.getEscapeString(loginId)).append("'")
            .append(" where 1=1 and RF.RETAIL_OUTLET_ID = ").append(productId)
            .append(" and ")
            .append(" RF.REPORT_ID = ").append(qid)
            .append(" and ")
            .append(" RF.COL_SELECTED = 1 and RF.is_col_need = 1 ").toString()
        );

        try {
            // COL_ADD from the login's display config overrides the field's IS_REMOVED flag; this
            // check is left out for fromWhatsNow runs.
            if (!fromWhatsNow) {
            	groupbyQuery.append(" and IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) = 1 ");
            }

            groupbyQuery.append("AND  RF.COL_GROUPBY <> 0  ");
            // The category condition is computed from the query text built so far, which still
            // ends inside its WHERE clause; the ORDER BY is added only afterwards.
            groupbyQuery.append(addConditionToRemoveCategoryCodeColumnsInReportQuery(
                    productId, qid, groupbyQuery.toString(), con, true));
            groupbyQuery.append("  order by COL_GROUPBY ");

            rs3 = DatabaseUtil.getResultSet(con, groupbyQuery.toString());

            while (rs3.next()) {
                temp = rs3.getString("SQL_COLUMN");

                // Outside the web reporter a trailing alias is dropped unless the text after the
                // last " AS" contains "(", so "A.X AS XX" gives "A.X".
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
                if (groupByCounter > 0) {
                    groupBy.append("@#@");
                }

                groupBy.append(temp);
                groupByCounter++;
            }

            String xtraCondition  = " and COL_SELECTED <> 0 and (IS_REMOVED = 0 or IS_REMOVED is NULL)"
                    +" and (IS_FILTER = 0  or IS_FILTER is NULL)";

            xtraCondition += " and (SQL_COLUMN not like '%,%' or SQL_COLUMN not like '%*%')";
            if (groupBy.length() > 0) {
                if (wm != null) {
                    groupByStr = WmUtil.evaluateAsString(wm, wmContext, groupBy.toString());
                } else {
                    groupByStr = groupBy.toString();
                }

                groupByStr = groupByStr.replaceAll("@#@", ",");
            }
        } finally {
            try {
                if(rs3!=null) {
                    rs3.close();
                }
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE,"Exception occured while closing connection"+e);
            }
        }
        return groupByStr;
    }
    /**
     * this function is used to check type of filter
     * @param srbDateFilter date format used to filter
     * @param filterDate date format from filter
     * @param retailFilter filter condition
     * @return flage
     */
    private static boolean checkFiltersType(String srbDateFilter, String filterDate, String retailFilter) {
        // True only when a date column is known from either source and retailFilter is not blank;
        // a date column with an empty retailFilter gives false, sending getQuery to
        // getFilterQuery.
        boolean flg=false;
        if(srbDateFilter!=null && srbDateFilter.length()>0) {
            flg=true;
        }else if(filterDate != null && filterDate.length()>0) {
            flg=true;
        }
        if(flg) {
            if(retailFilter != null && retailFilter.trim().length()>0) {
                flg=true;
            }else {
                flg=false;
            }
        }
        return flg;
    }
    /**
     * getCategoryJoinQueryString.
     * @param request request
     * @param con Connection
     * @param qid QID
     * @param productId productId
     * @throws SmartReportException Exception
     * @return String query string
     */
    public static String getCategoryJoinQueryString(HttpServletRequest request, Connection con, int qid, int productId) throws SmartReportException {
        // Passes null as the last argument of CommonUtil.getCategoryQueryString; getSummaryQuery
        // calls this without a request.
        return CommonUtil.getCategoryQueryString(request, con, qid, productId, null);
    }

    /**
     * getFilterQuery.
     * @param con Connection.
     * @param qid QID.
     * @param request request
     * @param hmap  hmap
     * @param paramList  paramList
     * @param paramCondition  paramCondition
     * @param srbDateFilter srbDateFilter
     * @param isSrbDateFilterDatetime isSrbDateFilterDatetime
     * @param isTimeFilter isTimeFilter
     * @param wm wm
     * @param wmContext wmContext
     * @param productId productId
     * @param dateReplace  dateReplace
     * @param userId userId
     * @return query string
     * @throws SmartReportException ex
     * @throws SQLException SQLException
     */
    public static String[] getFilterQuery(Connection con, int qid,
                                          HttpServletRequest request, Hashtable hmap, String paramList,
                                          String paramCondition, String srbDateFilter, boolean isSrbDateFilterDatetime,
                                          boolean isTimeFilter, WebMacro wm, Context wmContext, int productId,boolean dateReplace,
                                          String userId) throws SmartReportException, SQLException {
        // Returns two strings: slot 0 holds WHERE conditions joined with AND and no keyword, or
        // null; slot 1 holds HAVING text starting with " HAVING ", or "". Sources are field filter
        // conditions in hmap, the report date column, LOV selections in the request, the
        // PARAM_CONDITION template and the retview column filter; conditions containing aggregates
        // are routed to HAVING.
        ResultSet rs3 = null;
        ResultSet rs4 = null;
        Statement stmt3 = null;
        String filterQuery = null;
        String[] filterQueryArr = null;
        String tempCondition = paramCondition;
        boolean isSub = false;
        StringBuilder sbHaving = new StringBuilder(512);
        sbHaving.setLength(0);

        try {
            if (request != null) {
                isSub = "yes".equalsIgnoreCase((String) request.getAttribute("sub"));
            }

            int paramIndex = 0;

            // For sub-reports a '#' in PARAM_CONDITION separates alternatives; the first digit of
            // the current parameter list picks one, so "A#B" with index 1 gives "B". A null
            // current list is an error.
            if ((tempCondition != null) && (tempCondition.indexOf('#') > -1) && isSub) {
                String dummyParamList = CommonUtil.getCurrentReportParamList(request, paramList);

                if (dummyParamList == null) {
                    throw new SmartReportException("Current Report param list is Null");
                } else {
                    paramIndex = Integer.parseInt(dummyParamList.substring(0, 1));
                    tempCondition = tempCondition.split("#")[paramIndex];
                    LOGGER.log(Level.INFO, "new paramCondition={0} [index returns ={1}]",
                               new Object[] { tempCondition, paramIndex });
                }
            }

            filterQuery = CommonUtil.getNullCheckedValue(filterQuery);
            LOGGER.log(Level.INFO, "The value of filter on the query=====**************==========", filterQuery);

            if ((filterQuery != null) && filterQuery.startsWith(" AND ")) {
                filterQuery = filterQuery.substring(4);
            }

            // Field-level filters need both a request and the field map; the map is also published
            // as column_details_table.
            if ((request != null) && (hmap != null)) {
                boolean b = false;
                StringBuilder sb = new StringBuilder();
                request.setAttribute("column_details_table", hmap);

                boolean isHavingFilter = false;
                boolean bHaving = false;
                // Hashtable enumeration order is not defined, so the order of the ANDed field
                // conditions can vary, though every condition is still included.
                Enumeration e = hmap.keys();

                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    XReportField xfield = (XReportField) hmap.get(key);

                    if (xfield.getFilterConditionList() != null) {
                        // The _DYNCATLOV part is cut from the field's column name in place, so
                        // later readers of the same map see the shortened name.
                        if (xfield.getColumnName().indexOf(LABLE_DYN_LOV) > 0) {
                            xfield.setColumnName(xfield.getColumnName().substring(0,
                                                                                  xfield.getColumnName().indexOf(LABLE_DYN_LOV)));
                        }

                        String f = null;

                        String[] filterName = xfield.getFilterConditionList();

                        // A single date-type filter name builds its bounds from the request's
                        // fromdate and todate; any other list goes to
                        // WebUtil.generateSearchQueryFilter, whose result is then evaluated for $
                        // parameters.
                        if ((filterName.length == 1) && CommonUtil.checkDataFilterTypes(filterName[0])) {
                            f = getDateFilterQueryString(request, xfield.getColumnName(), filterName[0]);
                        } else {
                            f = WebUtil.generateSearchQueryFilter(xfield.getColumnName(),
                                                               xfield.getFilterConditionList(), request);

                            if ((wm != null) && (f != null)) {
                                f = WmUtil.evaluateAsString(wm, wmContext, f);
                            }
                        }

                        // Conditions holding aggregates go to HAVING and the rest to WHERE; b and
                        // bHaving decide between the keyword and AND.
                        isHavingFilter = false;

                        if (f != null) {
                            isHavingFilter = filterTypeIdentification(f);

                            if (isHavingFilter) {
                                if (!bHaving) {
                                    bHaving = true;
                                    sbHaving.append(" HAVING ");
                                } else {
                                    sbHaving.append(" AND ");
                                }

                                sbHaving.append(f);
                            } else {
                                if (!b) {
                                    b = true;
                                } else {
                                    sb.append(" AND ");
                                }

                                sb.append(f);
                            }
                        }
                    }
                }

                // The report date column gets its own range condition unless DATE_REPLACE already
                // put the dates into the SQL. Its filter name is monthrangefilter_dt for datetime
                // month ranges, datetimefilter for time filters, and monthrangefilter otherwise.
                if ((srbDateFilter != null) && (srbDateFilter.length() > 0) && !dateReplace) {
                    String[] dateFilterConditionList = new String[1];

                    if (isSrbDateFilterDatetime) {
                        dateFilterConditionList[0] = LABLE_MONTH_RANGE_FILTER;
                    } else if (isTimeFilter) {
                        dateFilterConditionList[0] = "datetimefilter";
                    } else {
                        dateFilterConditionList[0] = "monthrangefilter";
                    }

                    String f = null;

                    if ((dateFilterConditionList.length == 1)
                            && CommonUtil.checkDataFilterTypes(dateFilterConditionList[0])) {
                        f = getDateFilterQueryString(request, srbDateFilter, dateFilterConditionList[0]);
                    } else {
                        f = WebUtil.generateSearchQueryFilter(srbDateFilter, dateFilterConditionList, request);
                    }

                    if (f != null) {
                        if (!b) {
                            b = true;
                        } else {
                            sb.append(" AND ");
                        }

                        sb.append(f);
                    }
                }

                // LOV selections come from fields that are filters or have a real LOV key field
                // and are not procedure arguments; the login's sr_lov_config row can switch a
                // field off, and rows come in column position order.
                String ajaxFilterFieldQuery =
                     new StringBuilder()
                    .append("select * from SR_REPORT_FIELD RF  ")
                    .append("LEFT JOIN sr_lov_config RD  ")
                    .append("ON RF.REPORT_ID = RD.SLC_REPORT_ID ")
                    .append("AND RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID ")
                    .append("AND RF.COL_DEFAULT_TITLE = RD.SLC_COLUMN ")
                    .append("AND SLC_LOGIN_ID='").append(ConnectionUtil.getEscapeString(userId)).append("'")
                    .append(" where 1 = 1 AND RF.IS_COL_NEED = 1 ").toString();

                ajaxFilterFieldQuery += " and RF.RETAIL_OUTLET_ID = " + productId + " and RF.REPORT_ID = " + qid
                    + " and IFNULL(SLC_LOV,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) = 1 ";
                ajaxFilterFieldQuery += " and (RF.IS_FILTER = 1 or (RF.LOV_KEYFIELD is not null and RF.LOV_KEYFIELD <> ' ' and RF.LOV_KEYFIELD <> '0' and RF.LOV_KEYFIELD <> 'null'))";
                ajaxFilterFieldQuery += " and ifnull(RF.PROCEDURE_ARG,0) = 0 ";
                ajaxFilterFieldQuery += " order by RF.COL_POSITION ";
                rs4 = DatabaseUtil.getResultSet(con, ajaxFilterFieldQuery);

                while (rs4.next()) {
                    String tLovKeyfield = rs4.getString("LOV_KEYFIELD");

                    // Only key fields longer than one character produce a condition.
                    if ((tLovKeyfield != null) && (tLovKeyfield.trim().length() > 1)) {
                        String sqlColumn = rs4.getString(LABLE_SQL_COLUMN).trim();
                        String sqlDefTitle = rs4.getString("COL_DEFAULT_TITLE").trim();
                        String whereFieldCond = rs4.getString(LABLE_SQL_COLUMN).trim();

                        if (sqlColumn.indexOf(LABLE_DYN_LOV) > 0) {
                            whereFieldCond = sqlColumn.substring(0, sqlColumn.indexOf(LABLE_DYN_LOV));
                        }

                        String f = null;

                        // The request parameter named after the default title holds
                        // comma-separated selected values; each is quoted with inner quotes
                        // doubled, so "A,B'C" gives " COL in ('A','B''C') ".
                        if (request.getParameter(sqlDefTitle) != null) {
                            String[] filArray = request.getParameter(sqlDefTitle).split(",");
                            StringBuffer filterStr = new StringBuffer();
                            filterStr.setLength(0);

                            for (int i = 0; i < filArray.length; ++i) {
                                if (i > 0) {
                                    filterStr.append(",");
                                }

                                filterStr.append("'").append(filArray[i].replace("'", "''")).append("'");
                            }

                            // For the web reporter, location, division and company lists also match the '0' entry
                            if(CommonUtil.checkWebReporter() && filterStr.length()>0) {
                                String tblName = rs4.getString("LOV_TABNAME").trim().toLowerCase();

                                if((tblName.indexOf("med_location") >= 0)
                                        || (tblName.indexOf("med_division") >= 0)
                                        || (tblName.indexOf("med_company") >= 0)) {
                                    filterStr.append(",'0'");
                                }
                            }

                            LOGGER.log(Level.INFO," filter String ::  "+whereFieldCond+" in ("+filterStr.toString()+") ");
                            f = " " + whereFieldCond + " in (" + filterStr.toString() + ") ";
                        }

                        // For the RetailOutletId field a "<SQL_COLUMN>_code" value of "0" drops
                        // the condition, leaving outlets unrestricted.
                        if ("RetailOutletId".equalsIgnoreCase(rs4.getString(LABLE_COL_TITLE))) {
                            String retailValue = request.getParameter(rs4.getString(LABLE_SQL_COLUMN) + "_code");

                            if ("0".equalsIgnoreCase(retailValue)) {
                                f = null;
                            }
                        }

                        if (f != null) {
                            if (!b) {
                                b = true;
                            } else {
                                sb.append(" AND ");
                            }

                            sb.append(f);
                        }
                    }
                }

                rs4.close();
                rs4 = null;

                // When any condition was collected, the joined text becomes the WHERE text, or is
                // appended with AND to a text that already contains WHERE.
                if (b) {
                    if (filterQuery == null) {
                        filterQuery = sb.toString();
                    } else if (filterQuery.contains("WHERE")) {
                        filterQuery = (filterQuery + " AND " + sb.toString());
                    } else {
                        filterQuery = sb.toString();
                    }
                }
            }

            boolean havingAdded = false;

            // PARAM_CONDITION is applied only when an engine exists and either the request
            // attribute isBaseReport is "true" or the run is a sub-report; without a request it is
            // never applied.
            if (wm != null) {
                String isBaseReportStr = "true";

                if (request != null) {
                    isBaseReportStr = (String) request.getAttribute("isBaseReport");
                } else {
                    isBaseReportStr = "false";
                }

                boolean isParamConditionRequired = false;

                if ("true".equalsIgnoreCase(isBaseReportStr) || isSub) {
                    isParamConditionRequired = true;
                }

                String parseParamCondition = null;
                if (((tempCondition != null) && isParamConditionRequired)) {
                    parseParamCondition = WmUtil.evaluateAsString(wm, wmContext, tempCondition);
                }

                boolean isHavingFilter = false;
                boolean bHaving1 = false;
                String lastchr;
                // With ';'-separated parts, the last part not ending in '=' is kept, so "A=1;B="
                // keeps "A=1"; a condition still ending in '=', as when a parameter was empty, is
                // dropped.
                if (((parseParamCondition != null) && (parseParamCondition.length() > 1)) && isParamConditionRequired) {
                    if (parseParamCondition.indexOf(';') > -1) {
                        String[] tmpParamCond = parseParamCondition.split(";");

                        for (int i = 0; i < tmpParamCond.length; ++i) {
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

                // An aggregate condition joins HAVING; any other is URL-decoded and ANDed into the
                // WHERE text, which starts as a single space when null.
                if (((parseParamCondition != null) && (parseParamCondition.length() > 1))
                        && (lastchr.indexOf('=') < 0)) {
                    isHavingFilter = filterTypeIdentification(parseParamCondition);

                    if (isHavingFilter) {
                        if (!bHaving1) {
                            bHaving1 = true;
                            sbHaving.append(" HAVING ");
                            havingAdded = true;
                        } else {
                            sbHaving.append(" AND ");
                        }

                        sbHaving.append(parseParamCondition);
                    } else {
                        if (filterQuery == null) {
                            filterQuery = " ";
                        } else if (filterQuery.trim().length() > 1) {
                            filterQuery += (" AND ");
                        }

                        parseParamCondition = decodeParamCondition(parseParamCondition);
                        filterQuery += parseParamCondition;
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "paramList value is ''{0}''. Not taken for filter....", paramList);
            }

            StringBuilder retviewColFilter = new StringBuilder(250);
            retviewColFilter.setLength(0);

            // When retview_col_filter is "true", each column named in ret_view_columns is tested
            // for a nonzero value and the tests are ORed, giving "( A <> 0  OR B <> 0  )"; an
            // aggregate in the group sends it to HAVING.
            if ((request != null) && ("true".equals(request.getAttribute("retview_col_filter")))) {
                ArrayList<ArrayList<String>> retViewColumns = (ArrayList<ArrayList<String>>) request.getAttribute("ret_view_columns");
                if (retViewColumns != null && !retViewColumns.isEmpty()) {
                    for (int i = 0; i < retViewColumns.size(); ++i) {
                        List<String> viewColumns = retViewColumns.get(i);

                        for (int j = 0; j < viewColumns.size(); ++j) {
                            if (retviewColFilter.length() > 0) {
                                retviewColFilter.append(" OR ");
                            }

                            retviewColFilter.append(viewColumns.get(j)).append(" <> 0 ");
                        }
                    }
                }
            }
            if (retviewColFilter.length() > 0) {
                String retviewColFilterClone = retviewColFilter.toString();
                retviewColFilter.setLength(0);
                retviewColFilter.append("( ").append(retviewColFilterClone).append(" )");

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
                        filterQuery += (" AND ");
                    }

                    filterQuery += (retviewColFilter.toString());
                }
            }

            if (sbHaving.length() == 0) {
                sbHaving.append("");
            }

            // Slot 0 may be null; slot 1 is always a string, empty when nothing went to HAVING.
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

            // A failure while closing here escapes as SQLException.
            if (rs4 != null) {
                rs4.close();
                rs4 = null;
            }
        }

        return filterQueryArr;
    }
    /**
     * this function is used to get the date filter query string.
     * @param request request
     * @param columnName columnName
     * @param repFilter reportFilter
     * @return query String
     * @throws ParseException ex
     * @throws SmartReportException ex
     */
    private static String getDateFilterQueryString(HttpServletRequest request, String columnName, String repFilter)
    throws ParseException, SmartReportException {
        // Bounds come from the fromdate and todate request parameters; asondatefilter uses only
        // the upper bound. UTC conversion follows the same switch and session-zone rule as
        // getQuery.
        String filFromDate = request.getParameter("fromdate");
        String filToDate = request.getParameter("todate");
        String retFilter = null;
        boolean isUTCEnabled = false;
        String userTimeZone = null;

        if (request != null) {
            isUTCEnabled = SetupConfig.isUTCEnabled;
            userTimeZone = (String) request.getSession().getAttribute("TIME_ZONE");

            if ((userTimeZone == null) || (userTimeZone.trim().length() <= 0)) {
                isUTCEnabled = false;
            }
        }

        if (((columnName == null) || (columnName.trim().length() <= 0))) {
            throw new SmartReportException("Invalid column name mentioned ...");
        } else {
            if ("asondatefilter".equalsIgnoreCase(repFilter)) {
                retFilter = getAsonDateQuery(columnName.trim(), filToDate, isUTCEnabled, userTimeZone);
            } else {
                retFilter = getDateFilterQuery(columnName.trim(), filFromDate, filToDate, isUTCEnabled, userTimeZone);
            }
        }

        return retFilter;
    }
    /**
     * this function is to get date value.
     * @param column columns
     * @param fromDate fromDate
     * @param toDate toDate
     * @param isUTCEnabled isUTCEnabled
     * @param userTimeZone userTimeZone
     * @return String
     * @throws ParseException ex
     * @throws SmartReportException ex
     */
    private static String getDateFilterQuery(String column, String fromDate, String toDate, boolean isUTCEnabled,
            String userTimeZone) throws ParseException, SmartReportException {
        // Column S.DT with converted bounds F and T gives "S.DT >= 'F' and S.DT <= 'T'", each
        // bound moved to UTC when enabled; a blank from or to date throws SmartReportException.
        StringBuilder qry = new StringBuilder(0);

        qry.append( column.trim());

        if ((fromDate == null) || (fromDate.trim().length() <= 0)) {
            throw new SmartReportException("Invalid FromDate mentioned ...");
        } else {
            String str = CommonUtil.convertFROMDate(fromDate);

            qry.append(" >= '");

            if (isUTCEnabled) {
                qry.append( CommonUtil.parseToUTC(str, userTimeZone));
            } else {
                qry.append( str);
            }

            qry.append("'");

            qry.append(" and ").append( column.trim());

            if ((toDate == null) || (toDate.trim().length() <= 0)) {
                throw new SmartReportException("Invalid ToDate mentioned ...");
            } else {
                str = CommonUtil.convertTODate(toDate);
                qry.append(" <= '");

                if (isUTCEnabled) {
                    qry.append( CommonUtil.parseToUTC(str, userTimeZone));
                } else {
                    qry.append( str);
                }

                qry.append("'");
            }
        }

        return qry.toString();
    }
    /**
     * this function is to query string to get date for amount as on.
     * @param column colum value
     * @param toDate toDate value
     * @param isUTCEnabled isUTCEnabled
     * @param userTimeZone userTimeZone
     * @return string query
     * @throws ParseException ex
     * @throws SmartReportException ex
     */
    private static String getAsonDateQuery(String column, String toDate, boolean isUTCEnabled, String userTimeZone)
    throws ParseException, SmartReportException {
        // Produces only an upper bound, e.g. "S.DT <= 'T'"; a blank date throws
        // SmartReportException.
        StringBuilder qry = new StringBuilder(0);

        qry.append( column.trim());

        if ((toDate == null) || (toDate.trim().length() <= 0)) {
            throw new SmartReportException("Invalid Todate mentioned ...");
        } else {
            String str = CommonUtil.convertTODate(toDate);
            qry.append(" <= '");

            if (isUTCEnabled) {
                qry.append( CommonUtil.parseToUTC(str, userTimeZone));
            } else {
                qry.append( str);
            }

            qry.append("'");
        }

        return qry.toString();
    }

	/**
	 * this function is used to get the summary query.
	 * 
	 * @param con
	 *            con
	 * @param qid
	 *            qid
	 * @param hmap
	 *            hmap
	 * @param request
	 *            request
	 * @param invType
	 *            invType
	 * @param productId
	 *            productId
	 * @param loginId
	 *            loginId
	 * @return query string
	 * @throws SmartReportException
	 *             ex
	 */
    public static String getSummaryQuery(Connection con, int qid, Hashtable hmap, HttpServletRequest request, int invType, int productId, String loginId)
            throws SmartReportException {

        // Builds one row of totals over numeric fields of types N, Q, R or C that are marked as
        // totals or carry a formula. When getQuery already stored mainQuery in this request, the
        // totals are taken over that query as a subquery; otherwise a separate aggregate query is
        // rebuilt from the base row with its own select list, filters, GROUP BY and HAVING.
        // Returns null when no column qualifies.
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
            StringBuilder localQuerySb = new StringBuilder(225);
            localQuerySb.append( new StringBuilder()
                .append("select SQL_COLUMN, COL_TITLE, FORMULA_CONDITION from SR_REPORT_FIELD RF  ")
                .append("LEFT JOIN SR_REPORT_DISP_CONFIG RD  ")
                .append("ON RF.REPORT_ID = RD.REPORT_ID ")
                .append("AND RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID ")
                .append("AND RF.COL_DEFAULT_TITLE = RD.COL_NAME ")
                .append("AND LOGIN_ID='").append(ConnectionUtil.getEscapeString(loginId)).append("'")
                .append(" where 1 = 1 AND RF.IS_COL_NEED = 1 ").toString());

            localQuerySb.append(" and RF.RETAIL_OUTLET_ID = " + productId);
            localQuerySb.append(" and RF.REPORT_ID = ").append( qid);
            localQuerySb.append(" and (RF.IS_TOTAL = 1 or RF.FORMULA_CONDITION is not null)")
                .append(" and (RF.COL_TYPE = 'N' or RF.COL_TYPE = 'Q' or RF.COL_TYPE = 'R' or RF.COL_TYPE = 'C') ");
            localQuerySb.append(" and RF.COL_SELECTED = 1 and ")
                .append(" IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) = 1 ")
                .append(" and RF.IS_FILTER <> 1");
            localQuerySb.append(" and RF.SQL_COLUMN not like '#VARIANT_DYNAMIC_COLUMN%' ");
            localQuerySb.append(" order by IFNULL(RD.COL_POSITION,RF.COL_POSITION) ");

            String localQuery = localQuerySb.toString();

            StringBuilder sbMainQuery = new StringBuilder(500);
            sbMainQuery.setLength(0);

            /*
             * If the main query is already in the request, it is used as a
             * subquery to get the summary instead of building it again.
             */
            if (request != null) {
                sbMainQuery = (StringBuilder) request.getAttribute("mainQuery");

                if (sbMainQuery != null && sbMainQuery.length() != 0) {
                    return getSumQueryFromMainQuery(request, con, localQuery, sbMainQuery);
                }
            }

            // Fallback path: the base row is read again to rebuild FROM, WHERE and the parameter
            // lists.
            String localQuery2 = "select * from SR_REPORT_BASE where REPORT_ID ="
                                 + qid + " and RETAIL_OUTLET_ID = " + productId;
            stmt2 = con.createStatement();

            rs2 = stmt2.executeQuery(localQuery2);
            rs2.next();

            String fromTable = rs2.getString("SQL_FROM");
            String sqlWhere = rs2.getString("SQL_WHERE");
            String srInvType = rs2.getString("INVOICE_TYPE");
            String paramList = rs2.getString("PARAM_LIST");
            String paramCheckList = rs2.getString("PARAM_CHECK_LIST");
            String paramCondition = rs2.getString("PARAM_CONDITION");
            String srbDateFilter = null;

            // The date column is used only when the request attribute procedure_arg is "0" and the
            // run is not a sub-report.
            if ((request != null)
                    && "0".equalsIgnoreCase((String) request.getAttribute("procedure_arg")) && !isSub) {
                srbDateFilter = rs2.getString(LABLE_DATE_FILTER);
            }

            String filterList = null;

            if (!isSub) {
                filterList = rs2.getString("FILTER_LIST");
            }

            dateReplace = ((rs2.getString(LABLE_DATE_REPLACE) != null)
                           && rs2.getString(LABLE_DATE_REPLACE).trim().endsWith("1"));

            rs2.close();
            rs2 = null;

            boolean paramAllowed = false;
            String orgParamList = null;

            if ((paramList != null) && (paramList.trim().length() > 0)) {
                orgParamList = paramList;
            }

            // Here the '#' narrowing applies to every run, not only to sub-reports as in getQuery.
            if ((paramList != null) && (paramList.indexOf('#') > -1)) {
                String dummyParamList = CommonUtil.getCurrentReportParamList(request, paramList);

                if (dummyParamList != null) {
                    paramList = dummyParamList.substring(2);
                }
            }

            if ((paramList != null) && (paramList.trim().length() > 0)) {
                paramAllowed = true;
            } else if ((paramCheckList != null) && (paramCheckList.trim().length() > 0)) {
                paramAllowed = true;
            }

            // Uses the overload without fromWhatsNow, so removed columns are always excluded from
            // the date lookup.
            if (!isSub && ((srbDateFilter == null) || (srbDateFilter.trim().length() == 0))) {
                srbDateFilter = getSpecialDateFilterFromMrfReportField(con, qid, productId, loginId);
            }

            if (paramAllowed) {
                wm = new WM();
                // false here, so the context is filled without the parameter maps.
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
                sumColumn = rt.getString(LABLE_SQL_COLUMN);

                String srTitle = rt.getString(LABLE_COL_TITLE);
                String sumColumnAlias = null;

                if (wm != null) {
                    sumColumn = WmUtil.evaluateAsString(wm, wmContext, sumColumn);
                }

                // Keyword case is normalized so the checks below can look for upper-case names:
                // "sum(qty)" becomes "SUM(qty)"; the count rule also drops the space before COUNT.
                sumColumn = sumColumn.replaceAll(" [cC][oO][uU][nN][tT]", "COUNT");
                sumColumn = sumColumn.replaceAll("[sS][eE][lL][eE][cC][tT]", "SELECT");
                sumColumn = sumColumn.replaceAll("[iI][sS][nN][uU][lL][lL]", "ISNULL");
                sumColumn = sumColumn.replaceAll("[iI][fF][nN][uU][lL][lL]", "IFNULL");
                sumColumn = sumColumn.replaceAll("[sS][uU][mM]", "SUM");
                sumColumn = sumColumn.replaceAll("[cC][aA][sS][eE]", "CASE");
                sumColumn = sumColumn.replaceAll("[aA][vV][gG]", "AVG");
                sumColumn = sumColumn.replaceAll("[mM][aA][xX]", "MAX");
                sumColumn = sumColumn.replaceAll("[sS][eE][lL][eE][cC][tT]", "SELECT");

                // Columns containing sub-selects, COUNT, AVG or MAX, or made only of digits, are
                // left out of the totals.
                if (checkSummaryCondition(sumColumn)) {
                    continue;
                }

                // The alias is the quoted title with spaces turned into "__", so Net Amt becomes
                // "\"Net__Amt\""; the outer wrapper turns "__" back into spaces.
                sumColumnAlias = ("\"" + srTitle + "\"");

                String sumColumnTrim = sumColumn.trim();
                sumColumnTrim = sumColumnTrim.replaceAll("[sS][uU][mM]", "SUM");
                sumColumnTrim = sumColumnTrim.replaceAll("[iI][sS][nN][uU][lL][lL]", "ISNULL");
                sumColumnTrim = sumColumnTrim.replaceAll("[cC][aA][sS][eE]", "CASE");
                sumColumnTrim = sumColumnTrim.replaceAll("[cC][oO][uU][nN][tT]", "COUNT");
                sumColumnTrim = sumColumnTrim.replaceAll("[iI][fF][nN][uU][lL][lL]", "IFNULL");

                if (sumColumnAlias != null) {
                    sumColumnAlias = sumColumnAlias.trim().replaceAll(" ", "__");
                }

                // An expression already starting with an aggregate is kept; if it divides, every
                // SUM is removed and the whole is summed once, so "SUM(A)/SUM(B)" becomes "SUM(
                // (A)/ (B))".
                if (isAggregateColumn(sumColumn, sumColumnTrim)) {
                    // Division expressions are wrapped in a single SUM
                    if (sumColumn.indexOf('/') > 0) {
                        sumColumn = sumColumn.replaceAll("SUM", " ");
                        sumColumn = "SUM(" + sumColumn + ")";
                    }

                    strbuffer1.append("").append( sumColumn).append(" ");

                    if (sumColumnAlias != null) {
                        strbuffer1.append(" AS ").append( sumColumnAlias);
                    }
                } else {
                    // Any other expression is wrapped in SUM, after inner SUM calls are blanked
                    // when it contains CASE or a later SUM(, so "A*B" gives "SUM(A*B)  AS alias".
                    if (sumColumnAlias == null) {
                        sumColumnAlias = sumColumn;
                    }

                    if(sumColumn.contains("CASE") || sumColumn.indexOf("SUM(") > 0) {
                        sumColumn = sumColumn.replaceAll("SUM", " ");
                    }

                    strbuffer1.append("SUM(").append( sumColumn).append(")  AS ").append( sumColumnAlias).append(" ");
                }

                strbuffer1.append( ",");

                b = true;

                if (titles.length() != 0) {
                    titles.append(",");
                }

                titles.append( sumColumnAlias);
            }

            // No qualifying column means there is nothing to total.
            if (!b) {
                return null;
            }

            // Drops the last comma and leaves a space before the FROM text.
            strbuffer1.setLength(strbuffer1.length() - 1);
            strbuffer1.append(" ");

	        // Only the FROM text before the first UNION past position 0 is used.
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

            // The category join comes from the catQuery request attribute when a request exists,
            // and is rebuilt otherwise.
            boolean categoryFlag = CommonUtil.checkCategoryReport(con, qid, productId);

            if (categoryFlag) {
                String catjoin = "";

                if (request != null) {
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


            // Unlike getQuery, SQL_WHERE here opens the WHERE clause directly and is neither
            // evaluated nor date-substituted.
            if ((sqlWhere != null) && (sqlWhere.trim().length() > 1)) {
                strbuffer1.append(" WHERE ");
                whereStringAvaiable = true;
                strbuffer1.append(sqlWhere);
            }

            if ((orgParamList != null) && (orgParamList.trim().length() > 0)) {
                paramList = orgParamList;
            }

            boolean isSrbDateFilterDatetime = false;
            boolean isTimeFilter = false;

            // monthrangefilter_dt in FILTER_LIST takes precedence over datetimefilter; TIME_FILTER
            // is not read on this path.
            if ((filterList != null) && (srbDateFilter != null)) {
                if (filterList.indexOf(LABLE_MONTH_RANGE_FILTER) >= 0) {
                    isSrbDateFilterDatetime = true;
                } else if (filterList.indexOf("datetimefilter") >= 0) {
                    isTimeFilter = true;
                }
            }

            String[] filters = getFilterQuery(con, qid, request, hmap, paramList, paramCondition, srbDateFilter,
                                              isSrbDateFilterDatetime, isTimeFilter, wm, wmContext, productId,dateReplace, loginId);
            String filterQuery = filters[0];
            String havingQuery = filters[1];

            srInvType = CommonUtil.getNullCheckedValue(srInvType);

            if ((srInvType != null) && (invType != 0)) {
                if (!whereStringAvaiable) {
                    strbuffer1.append(" WHERE ");
                    whereStringAvaiable = true;
                } else {
                    strbuffer1.append(" AND ");
                }

                strbuffer1.append(srInvType + " = " + invType);
            }

            if ((filterQuery != null) && (filterQuery.trim().length() > 0)) {
                if (!whereStringAvaiable) {
                    strbuffer1.append(" WHERE ");
                    whereStringAvaiable = true;
                } else {
                    strbuffer1.append(" AND ");
                }

                strbuffer1.append(filterQuery);
            }

            // A trailing " AND " left by the filter text is removed.
            if (strbuffer1.toString().endsWith(" AND ")) {
                strbuffer1.setLength(strbuffer1.length() - 5);
            }

            int groupByCounter = 0;
            StringBuilder groupBy = new StringBuilder("");
            // Grouping here ignores the login's display config and COL_SELECTED, and always drops
            // a trailing alias unless the text after the last " AS" contains "(".
            String groupbyQuery = new StringBuilder().append("SELECT SQL_COLUMN")
                .append(" FROM SR_REPORT_FIELD RF ")
                .append("  where 1=1 and RF.RETAIL_OUTLET_ID = ").append(productId)
                .append(" AND RF.IS_COL_NEED = 1")
                .append(" AND ").append(" RF.REPORT_ID=").append(qid)
                .append(" AND RF.COL_GROUPBY <>0 ")
                .append(" order by RF.COL_GROUPBY ").toString();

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

                groupBy.append( temp);
                groupByCounter++;
            }

            rsGroup.close();
            rsGroup = null;

            if (groupBy.length() > 0) {
                String groupByStr = null;

                if (wm != null) {
                    groupByStr = WmUtil.evaluateAsString(wm, wmContext, groupBy.toString());
                }else {
                    groupByStr  = groupBy.toString();
                }
                strbuffer1.append(" GROUP BY ").append( groupByStr);
            }
            // The HAVING keyword is prefixed only when the filter text lacks it.
            if ((havingQuery != null) && (havingQuery.trim().length() > 0)) {
                if(!havingQuery.contains("HAVING")){
                    strbuffer1.append(" HAVING ");
                }

                strbuffer1.append(havingQuery);
            }

            String groupHaving = "";
            
			// Here SQL_HAVING is not evaluated; it is ANDed when the text already contains "
			// HAVING ".
			String reportHaving = null;
			String havingFilterQuery = "select SQL_HAVING from SR_REPORT_BASE where REPORT_ID="
					+ qid + " and RETAIL_OUTLET_ID =" + productId;
			rsHaving = DatabaseUtil.getResultSet(con, havingFilterQuery);
			if (rsHaving.next()) {
				String havingString = rsHaving.getString("SQL_HAVING");
				if (havingString != null
						&& !"".equals(havingString.trim())) {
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
            if (rt != null) {
                try {
                    rt.close();
                    rt = null;
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, EXCEPTION, ex);
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, EXCEPTION, ex);
                }
            }
            
			if (rsHaving != null) {
				try {
					rsHaving.close();
					rsHaving = null;
				} catch (Exception ex) {
					LOGGER.log(Level.INFO, EXCEPTION, ex);
				}
			}

            if (rsGroup != null) {
                try {
                    rsGroup.close();
                    rsGroup = null;
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, EXCEPTION, ex);
                }
            }

            if (stmtGroup != null) {
                try {
                    stmtGroup.close();
                    stmtGroup = null;
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, EXCEPTION, ex);
                }
            }

            if (rs2 != null) {
                try {
                    rs2.close();
                    rs2 = null;
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, EXCEPTION, ex);
                }
            }

            if (stmt2 != null) {
                try {
                    stmt2.close();
                    stmt2 = null;
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, EXCEPTION, ex);
                }
            }
        }

        // With GROUP BY the inner query yields one row per group, so totals are summed again
        // outside it: alias "\"Net__Amt\"" gives SUM("Net__Amt") AS "Net Amt", and for database
        // type 0 the inner quotes are dropped, giving SUM(Net__Amt) AS "Net Amt".
        StringBuilder summaryQuery = new StringBuilder(512);
        summaryQuery.setLength(0);

        if ((strbuffer1.indexOf(" GROUP BY ") > 0) && (titles.length() > 0)) {
            LOGGER.log(Level.INFO, "Titles used for Inner Query: {0}", titles.toString());

            String[] sub = titles.toString().split(",");
            String sub1 = "";

            for (int i = 0; i < sub.length; i++) {
                sub1 = sub[i].replaceAll("__", " ");

                if (summaryQuery.length() == 0) {
                    summaryQuery.append("SELECT ");
                }

                summaryQuery.append("SUM(");

                if ((ConnectionUtil.databaseType == 0) && (sub[i].indexOf('"') > -1)) {
                    sub[i] = sub[i].replaceAll("\"", "");
                }

                summaryQuery.append( sub[i]);
                summaryQuery.append(") AS ").append( sub1).append(", ");
            }

            // Removes the final ", " before the FROM of the outer query.
            summaryQuery.setLength(summaryQuery.length() - 2);
            summaryQuery.append(" FROM (");
            summaryQuery.append( strbuffer1.toString());
            summaryQuery.append(") SUB");
        }

        if (summaryQuery.length() > 0) {
            return summaryQuery.toString();
        }

        return strbuffer1.toString();
    }

    /**
     * this function is used to identify the column is aggregate or not
     * @param sumColumn sumColumn
     * @param sumColumnTrim sumColumnTrim
     * @return flg flag
     */
    private static boolean isAggregateColumn(String sumColumn, String sumColumnTrim) {
        // True when the raw or trimmed expression starts with SUM(, SUM (, COUNT( or (SUM, when
        // the raw text starts with IFNULL(, or when the trimmed text starts with IFNULL at all.
        boolean flg=false;
        if(sumColumn.startsWith("SUM(")) {
            flg=true;
        }else if(sumColumnTrim.startsWith("SUM(")) {
            flg=true;
        }else if(sumColumn.startsWith("SUM (")) {
            flg=true;
        }else if(sumColumnTrim.startsWith("SUM (")) {
            flg=true;
        }else if(sumColumn.startsWith("COUNT(")) {
            flg=true;
        }else if(sumColumnTrim.startsWith("COUNT(")) {
            flg=true;
        }else if(sumColumn.startsWith("(SUM")) {
            flg=true;
        }else if(sumColumnTrim.startsWith("(SUM")) {
            flg=true;
        }else if(sumColumn.startsWith("IFNULL(")) {
            flg=true;
        }else if(sumColumnTrim.startsWith("IFNULL")) {
            flg=true;
        }
        return flg;
    }

    /**
     * checkSummaryCondition.
     * @param sumColumn sumColumn
     * @return boolean check summary column
     */
    private static boolean checkSummaryCondition(String sumColumn) {
        // True for text containing "SELECT " or "SELECT(", COUNT( in either case, AVG(, or MAX
        // anywhere with no parenthesis needed, or for text made only of digits such as "1".
        boolean flg=false;
        if(sumColumn.indexOf("SELECT ")>=0) {
            flg=true;
        }else if(sumColumn.indexOf("SELECT(")>=0) {
            flg=true;
        }else if(sumColumn.indexOf("COUNT(")>=0) {
            flg=true;
        }else if(sumColumn.indexOf("count(")>=0) {
            flg=true;
        }else if(sumColumn.indexOf("AVG(")>=0) {
            flg=true;
        }else if(sumColumn.indexOf("MAX")>=0) {
            flg=true;
        }else if(sumColumn.matches("[0-9]+")) {
            flg=true;
        }
        return flg;
    }
    /**
     * this function is used get webmarco context
     *
     * @param con
     *            Connection con
     * @param reportId
     *            ReportId
     * @param productId
     *            Prdouct Id
     * @param wm
     *            WebMarco wm
     * @param request
     *            HttpServletRequest request
     * @param paramList
     *            String paramList
     * @param paramCheckList
     *            String paramCheckList
     * @param isUpdateParamAttribute
     *            boolean isUpdateParamAttribute
     * @return webmarco context
     * @throws ParseException
     *             ParseException
     * @throws SQLException
     *             SQLException
     */
    public static Context getWebMacroContext(Connection con, int reportId,
            int productId, WebMacro wm, HttpServletRequest request,
            String paramList, String paramCheckList,
            boolean isUpdateParamAttribute) throws ParseException, SQLException {
        // Puts each name from paramList and then paramCheckList into the WebMacro context. With a
        // request, a value comes from the parameter, then the attribute, and for the check list
        // also the session; without one, fromdate and todate become the literal "$fromdate" and
        // "$todate" and other names use procedure defaults. Missing values become "", and dates
        // are converted and optionally moved to UTC.
        Map<String, String> exportParamMap = null;
        Hashtable parammap = null;
        boolean isUTCEnabled = false;
        String userTimeZone = null;

        if (request != null) {
            isUTCEnabled = SetupConfig.isUTCEnabled;
            userTimeZone = (String) request.getSession().getAttribute("TIME_ZONE");

            if ((userTimeZone == null) || (userTimeZone.trim().length() <= 0)) {
                isUTCEnabled = false;
            }
        }

        if (isUpdateParamAttribute) {
            parammap = new Hashtable();
            exportParamMap = new HashMap<String, String>();
        }

        Context wmContext = wm.getContext();
        if (paramList != null) {
            String[] paramListArr = paramList.split(",");
            for (int i = 0; i < paramListArr.length; ++i) {
                String paramName = paramListArr[i].trim();
                String paramValue = null;

                if (request != null) {
                    paramValue = request.getParameter(paramName);

                    if ((paramValue == null) || "".equals(paramValue.trim())
                            || (paramValue.trim().length() < 0)) {
                        paramValue = (String) request.getAttribute(paramName);
                    }
                } else if ("fromdate".equalsIgnoreCase(paramName)) {
                    paramValue = "$fromdate";
                } else if ("todate".equalsIgnoreCase(paramName)) {
                    paramValue = "$todate";
                } else {
                    paramValue = CommonUtil.getProcedureDefaultValue(con,
                            reportId, productId, paramName);
                }

                // Missing and blank values are stored as "", so every listed name gets some value.
                if ((paramValue == null) || "".equals(paramValue.trim())
                        || (paramValue.trim().length() < 0)) {
                    paramValue = "";
                }

                if (debug) {
                    LOGGER.log(Level.INFO, "paramList -- -- wmContext.put(\"{0}\", \"{1}\")", new Object[] { paramName, paramValue });
                }

                // With a request, fromdate and todate are converted by CommonUtil before the
                // optional UTC step; without one, the "$fromdate" and "$todate" placeholders pass
                // through unchanged.
                if ((request != null) && "fromdate".equalsIgnoreCase(paramName)) {
                    paramValue = CommonUtil.convertFROMDate(paramValue.trim());
                } else if ((request != null) && "todate".equalsIgnoreCase(paramName)) {
                    paramValue = CommonUtil.convertTODate(paramValue.trim());
                }

                if (isUTCEnabled
                        && ("fromdate".equalsIgnoreCase(paramName) || "todate".equalsIgnoreCase(paramName))) {
                    LOGGER.log(Level.INFO,  " Param name :: " + paramName + " , value before replace :: "
                               + paramValue);

                    if ((paramValue != null) && (paramValue.trim().length() > 0)) {
                        paramValue = CommonUtil.parseToUTC(paramValue, userTimeZone);
                    }

                    LOGGER.log(Level.INFO, " Param :: " + paramName + " , value after replace :: "
                               + paramValue);
                }

                // The context receives the value passed through ConnectionUtil.getEscapeString
                // because it is substituted into SQL; the maps keep the unescaped value.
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
            String[] paramCheckListArr = paramCheckList.split(",");
            HttpSession session = null;

            if (request != null) {
                session = request.getSession();
            }

            for (int i = 0; i < paramCheckListArr.length; ++i) {
                String paramName = paramCheckListArr[i].trim();
                String paramValue = null;

                // The name baseProduct takes ConnectionUtil.baseProduct, and with a request that
                // value skips the request and session lookups.
                if ("baseProduct".equalsIgnoreCase(paramName)) {
                    paramValue = ConnectionUtil.baseProduct;
                }

                if ((request != null) && (paramValue == null)) {
                    paramValue = request.getParameter(paramName);

                    if ((paramValue == null) || "".equals(paramValue.trim())
                            || (paramValue.trim().length() < 0)) {
                        paramValue = (String) request.getAttribute(paramName);
                    }

                    // The session is the last fallback for check-list names when a request exists.
                    if ((session != null) && (paramValue == null)) {
                        paramValue = (String) session.getAttribute(paramName);
                    }
                } else if ("fromdate".equalsIgnoreCase(paramName)) {
                    paramValue = "$fromdate";
                } else if ("todate".equalsIgnoreCase(paramName)) {
                    paramValue = "$todate";
                } else {
                    paramValue = CommonUtil.getProcedureDefaultValue(con,
                            reportId, productId, paramName);
                }

                if ((paramValue == null) || "".equals(paramValue.trim())
                        || (paramValue.trim().length() < 0)) {
                    paramValue = "";
                }

                if (debug) {
                    LOGGER.log(Level.INFO, "paramCheckList -- wmContext.put(\"{0}\", \"{1}\")", new Object[] { paramName, paramValue });
                }

                if ((request != null) && "fromdate".equalsIgnoreCase(paramName)) {
                    paramValue = CommonUtil.convertFROMDate(paramValue.trim());
                } else if ((request != null) && "todate".equalsIgnoreCase(paramName)) {
                    paramValue = CommonUtil.convertTODate(paramValue.trim());
                }

                if (isUTCEnabled
                        && ("fromdate".equalsIgnoreCase(paramName) || "todate".equalsIgnoreCase(paramName))) {
                    LOGGER.log(Level.INFO, " Param name :: " + paramName + " , value before replace :: "
                               + paramValue);

                    if ((paramValue != null) && (paramValue.trim().length() > 0)) {
                        paramValue = CommonUtil.parseToUTC(paramValue, userTimeZone);
                    }

                    LOGGER.log(Level.INFO, " Param :: " + paramName + " , value after replace :: "
                               + paramValue);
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
     * this function is used to get the special date filter from mrf report
     * field
     *
     * @param con
     *            Connection con
     * @param qid
     *            QID
     * @param productId
     *            Product Id
     * @param loginId
     *            User Login
     * @return datefilter string
     */
    public static String getSpecialDateFilterFromMrfReportField(
        Connection con, int qid, int productId, String loginId) {
        // Delegates with fromWhatsNow false, so fields removed through COL_ADD or IS_REMOVED are
        // excluded.
        return getSpecialDateFilterFromMrfReportField(con, qid, productId, loginId, false);
    }
    /**
     * this function is used to get the special date filter from mrf report
     * field
     *
     * @param con
     *            Connection con
     * @param qid
     *            QID
     * @param productId
     *            Product Id
     * @param loginId
     *            User Login
     * @param fromWhatsNow from whats now
     * @return datefilter string
     */
    public static String getSpecialDateFilterFromMrfReportField(
        Connection con, int qid, int productId, String loginId,boolean fromWhatsNow) {
        // Picks the first selected date-type field that is only a filter (IS_FILTER 1 and no LOV
        // key field), by display position; returns null when none exists or when the query fails,
        // in which case the error is logged.
        String sqlColumn = null;
        ResultSet rs5 = null;

        try {
            StringBuilder sb = new StringBuilder(
                new StringBuilder()
                    .append(" SELECT RF.SQL_COLUMN FROM SR_REPORT_FIELD RF ")
                    .append("LEFT JOIN SR_REPORT_DISP_CONFIG RD  ")
                    .append("ON RF.REPORT_ID = RD.REPORT_ID ")
                    .append("AND RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID ")
                    .append("AND RF.COL_DEFAULT_TITLE = RD.COL_NAME ")
                    .append("AND LOGIN_ID='").append(ConnectionUtil.getEscapeString(loginId)).append("'")
                    .append(" WHERE RF.REPORT_ID=").append(qid)
                    .append(" AND RF.RETAIL_OUTLET_ID = ").append(productId)
                    .append(" AND RF.IS_FILTER=1 AND RF.IS_COL_NEED = 1 ")
                    .append(" AND ( RF.LOV_KEYFIELD IS NULL OR RF.LOV_KEYFIELD='' OR RF.LOV_KEYFIELD='0') ")
                    .append(" AND RF.COL_TYPE='D' AND RF.COL_SELECTED = 1 ").toString());

            if(!fromWhatsNow) {
            	sb.append(" AND IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) = 1 ");
            }

            sb.append(" ORDER BY IFNULL(RD.COL_POSITION,RF.COL_POSITION) ");
            boolean columnExist=false;
            rs5 = DatabaseUtil.getResultSet(con, sb.toString());

            if (rs5.next()) {
                sqlColumn = rs5.getString("SQL_COLUMN");
                if(CommonUtil.getNullCheckedValue(sqlColumn)!=null) {
                    columnExist=true;
                }
            }

            rs5.close();
            rs5 = null;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, EXCEPTION, ex);
        } finally {
            if (rs5 != null) {
                try {
                    rs5.close();
                    rs5 = null;
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, EXCEPTION, ex);
                }
            }
        }

        return sqlColumn;
    }

    /**
     * filterTypeIdentification.
     * @param query Objects
     * @return boolean check filter Type
     */
    private static boolean filterTypeIdentification(String query) {
        // Case of SUM, MAX, MIN, AVG and GROUP_CONCAT is normalized, then the text counts as
        // aggregate when one of them is followed by "(" or " (": "sum(x) > 5" is true and "x > 5"
        // false. Callers route true results to HAVING.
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
     * This function is used when mainquery is not null
     * @param request request
     * @param con con
     * @param fieldQuery fieldQuery
     * @param sbMainQuery sbMainQuery
     * @return query string
     * @throws SQLException SQLException
     */
    private static String getSumQueryFromMainQuery(HttpServletRequest request, Connection con, String fieldQuery , StringBuilder sbMainQuery ) throws SQLException {
        // Turns each totalled field into "SUM(TITLE) AS title", or into its formula when
        // FORMULA_CONDITION is set, and selects them from the main query as subquery SUB. A
        // formula names report columns as <<TITLE>>; each name must be a key of title_map, else
        // the error is logged and null is returned.
        StringBuilder sumQuery = new StringBuilder(100);
        StringBuilder queryColumns = new StringBuilder(100);
        ResultSet rs = null;

        try {
            sumQuery.setLength(0);
            queryColumns.setLength(0);
            Map<String,String> titleMap = null;

            if (request != null) {
                titleMap = (HashMap<String,String>) request.getAttribute("title_map");
            }

            String formulaValue = null;
            // Each plain totalled title is recorded with 0.0 and the table is stored as request
            // attribute sumColumnTable.
            Hashtable<String, Double> sumColumnTable = new Hashtable<String, Double>(0);
            rs = DatabaseUtil.getResultSet(con, fieldQuery);
            while (rs.next()) {
                if (queryColumns.length() != 0) {
                    queryColumns.append(", ");
                }

                formulaValue = CommonUtil.getNullCheckedValue(rs.getString("FORMULA_CONDITION"));

                if (formulaValue != null && titleMap!=null) {
                    List<String> columnList = new ArrayList<String>(0);
                    getTotalFormulaColumns(columnList,formulaValue.toUpperCase());

                    for (int i=0;i<columnList.size();i++) {
                        String column = (String) columnList.get(i);

                        if(titleMap.get(column.toUpperCase())==null) {
                            if(debug) {
                                LOGGER.log(Level.INFO,"Formula Column(Title) Details : {0}", titleMap);
                            }

                            throw new SmartReportException("Formula Column : "+column+" does not match with report Columns!!");
                        }

                        // Formula "<<Net>>/<<Qty>>" with title_map NET to NET and QTY to QTY
                        // becomes "sum(NET)/sum(QTY)" below and is appended upper-cased as
                        // "SUM(NET)/SUM(QTY)".
                        formulaValue = (formulaValue.toUpperCase().replace(column,titleMap.get(column.toUpperCase())));
                    }

                    formulaValue = (formulaValue.replaceAll("<<","sum("));
                    formulaValue = (formulaValue.replaceAll(">>",")"));
                }

                String columnOrTitle = CommonUtil.getCustomizedTitleName(rs.getString(LABLE_COL_TITLE));

                if(formulaValue!=null) {
                    queryColumns.append(formulaValue.toUpperCase()).append(" ");
                } else {
                    queryColumns.append("SUM(").append(columnOrTitle.toUpperCase()).append(") ");
                    sumColumnTable.put(columnOrTitle.toUpperCase(),0.0);
                }

                queryColumns.append("AS ").append(columnOrTitle);
            }

            rs.close();
            rs = null;

            // The main query is cut just before its first "ORDER BY" only when isOrderAdded is
            // "TRUE"; otherwise it is used whole.
            String qryOrderbyRemoved = "";
            if(request !=null && "TRUE".equalsIgnoreCase((String)request.getAttribute("isOrderAdded"))) {
                int ordIdx = sbMainQuery.indexOf("ORDER BY");
                if(ordIdx > 0) {
                    qryOrderbyRemoved = sbMainQuery.substring(0,ordIdx-1);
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
     * getQueryForMatrixItems.
     * @param con con
     * @param query query
     * @param reportId reportId
     * @param productId productId
     * @throws SmartReportException Exception
     * @throws SQLException SQLException
     */
    public static void getQueryForMatrixItems(Connection con,StringBuilder query, int reportId, int productId) throws SmartReportException, SQLException {
        String formedQuery = query.toString().toUpperCase();// Query for Matrix Items

        // Acts only when the upper-cased query contains MIH_PRODTYPE <> 4 in one of four spacings.
        // An upper-cased copy has its category prefixes replaced with CATEGORY_FIELD_NAME and the
        // test flipped to = 4, and the result is "SELECT * FROM ( original UnIoN AlL copy )
        // mar_qry" with the ORDER BY moved after it; getLimitQuery looks for this mixed-case union
        // marker.
        if ( (formedQuery.indexOf("MIH_PRODTYPE<>4")>-1) || (formedQuery.indexOf("MIH_PRODTYPE<> 4")>-1) || ( formedQuery.indexOf("MIH_PRODTYPE <>4")>-1) || (formedQuery.indexOf("MIH_PRODTYPE <> 4")>-1)) {
            ResultSet rs6 = null;
            StringBuilder matrixQuery = new StringBuilder(100);
            matrixQuery.setLength(0);

            try {
                String catFldName = null;
                matrixQuery.append("SELECT CATEGORY_FIELD_NAME FROM SR_REPORT_BASE WHERE REPORT_ID = ");
                matrixQuery.append(reportId);
                matrixQuery.append("  AND RETAIL_OUTLET_ID = ").append(productId);

                rs6 = DatabaseUtil.getResultSet(con, matrixQuery.toString());

                // A null CATEGORY_FIELD_NAME or the value "dummy" gives an empty name, which skips
                // the replacements below.
                if (rs6.next()) {
                    catFldName = ((rs6.getString("CATEGORY_FIELD_NAME") != null) && !rs6.getString("CATEGORY_FIELD_NAME").equalsIgnoreCase(
                                      "dummy")) ? rs6.getString("CATEGORY_FIELD_NAME") : "";
                }

                rs6.close();
                rs6 = null;

                if ((catFldName != null) && (catFldName.trim().length() > 0)) {
                    formedQuery = (formedQuery.replaceAll("MIH.MIH_CATEGORY_", catFldName));
                    formedQuery = (formedQuery.replaceAll("MIH_CATEGORY_", catFldName));
                    formedQuery = (formedQuery.replaceAll("MIH_PRODTYPE<>4", "MIH_PRODTYPE = 4"));
                    formedQuery = (formedQuery.replaceAll("MIH_PRODTYPE <> 4", "MIH_PRODTYPE = 4"));
                    formedQuery = (formedQuery.replaceAll("MIH_PRODTYPE <>4", "MIH_PRODTYPE = 4"));
                    formedQuery = (formedQuery.replaceAll("MIH_PRODTYPE<> 4", "MIH_PRODTYPE = 4"));
                }

                // Both halves lose their last ORDER BY, and the copy's upper-cased ORDER BY goes
                // after the union, so "Q ORDER BY X" ends as "SELECT * FROM ( Q  UnIoN AlL Q2  )
                // mar_qry ORDER BY X".
                String duplicatedQuery = query.toString();
                int orderbyLastIndex = duplicatedQuery.lastIndexOf("ORDER BY");

                if(orderbyLastIndex > 0) {
                    duplicatedQuery = duplicatedQuery.substring(0, orderbyLastIndex);
                }

                int orderbyFormedQuery = formedQuery.lastIndexOf("ORDER BY");
                String orderby="";

                if(orderbyFormedQuery > 0) {
                    orderby = formedQuery.substring(orderbyFormedQuery, formedQuery.length());
                    formedQuery = formedQuery.substring(0, orderbyFormedQuery);
                }

                query.setLength(0);
                query.append("SELECT * FROM ( ").append(duplicatedQuery);
                query.append(" UnIoN AlL ").append(formedQuery).append(" ) mar_qry ").append(orderby);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, EXCEPTION, e);
                throw new SmartReportException(e.getMessage());
            } finally {
                if (rs6 != null) {
                    rs6.close();
                }
            }
        }
    }

    /**
     * setColumnAndTitleValue.
     * @param map map
     * @param column column
     * @param title title
     */
    public static void setColumnAndTitleValue(Map<String, String> map, String column, String title) {
        // The key is the column expression and the value its dummy name, or the expression itself,
        // upper-cased; the title is used only to look up the dummy name.
        String dummyTitle = CommonUtil.getDummyColumnName(column, title);
        String tempTitle = (dummyTitle != null) ? dummyTitle : column;
        map.put(column,tempTitle.toUpperCase());
    }

    /**
     * setOutletFilterAttribute.
     * @param request request
     * @param outletFilter outletFilter
     * @param con con
     */
    public static void setOutletFilterAttribute(HttpServletRequest request, String outletFilter, Connection con) {
        // Runs only when outlet_filter_column is not yet set. The outletFilter text is inserted
        // twice as raw SQL, and each field whose SQL column and LOV caption both contain OUTLET,
        // in any case, sets the attribute, so the last match wins; errors are logged.
        String outletFilterColumn = (String) request.getAttribute("outlet_filter_column");
        ResultSet rs = null;

        try {
            if (outletFilterColumn == null) {
                rs = DatabaseUtil.getResultSet(con, "SELECT * from SR_REPORT_FIELD where REPORT_ID="
                        + request.getAttribute("reportId") + " " + outletFilter
                        + " and LOV_KEYFIELD is not null " + outletFilter
                        + " and is_col_need = 1 and LOV_KEYFIELD <> 'null'  order by COL_POSITION");

                while (rs.next()) {
                    String sqlColumn = rs.getString(LABLE_SQL_COLUMN).trim();
                    String lovCaption = rs.getString("LOV_CAPTION");

                    if ((sqlColumn.toUpperCase().indexOf("OUTLET") > -1)
                            && (lovCaption.toUpperCase().indexOf("OUTLET") > -1)) {
                        request.setAttribute("outlet_filter_column", sqlColumn);
                        LOGGER.log(Level.INFO, "Outlet filter column : {0}", sqlColumn);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, EXCEPTION, ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, EXCEPTION, ex);
                }
            }
        }
    }

    /**
     * getTitleForDisplay.
     * @param title title
     * @return String title name
     */
    public static String getTitleForDisplay(String title) {
    	return CommonUtil.getTitleForDisplay(title);

    }
    /**
     * This function is called without isFromWhatsNowFlag.
     * @param con con
     * @param wm wm
     * @param wmContext wmContext
     * @param qid qid
     * @param productId productId
     * @param request request
     * @param firstColTitle firstColTitle
     * @param loginId loginId
     * @throws SmartReportException Exception
     * @throws SQLException SQLException
     * @return String
     */
    private static String appendOrderByToQuery(Connection con,WebMacro wm, Context wmContext, int qid, int productId, HttpServletRequest request, String firstColTitle,String loginId) throws SmartReportException, SQLException {
        // Delegates with fromWhatsNow false, so removed columns are left out of the ordering.
        return appendOrderByToQuery(con, wm, wmContext, qid, productId, request, firstColTitle, loginId, false);
    }
    /**
     * this function is used to append Order by To Query.
     * @param con con
     * @param wm wm
     * @param wmContext wmContext
     * @param qid qid
     * @param productId productId
     * @param request request
     * @param firstColTitle firstColTitle
     * @param loginId loginId
     * @param fromWhatsNow fromWhatsNow
     * @throws SmartReportException Exception
     * @throws SQLException SQLException
     * @return String
     */
    private static String appendOrderByToQuery(Connection con,WebMacro wm, Context wmContext, int qid, int productId, HttpServletRequest request, String firstColTitle,String loginId,boolean fromWhatsNow) throws SmartReportException, SQLException {
        // Orders by fields with ordering enabled, the login's config overriding the field default
        // and also setting the sequence. Each title is customized, cut at its first " AS", wrapped
        // in UPPER() for type T outside the web reporter and database type 5, and followed by its
        // direction: "UPPER(NAME) , AMT DESC".
        ResultSet rs = null;
        StringBuilder orderBy = new StringBuilder(100);

        try {
            orderBy.setLength(0);

            StringBuilder orderByQuery = new StringBuilder(
                new StringBuilder()
                    .append("SELECT RF.SQL_COLUMN, RF.COL_TYPE,RF.COL_TITLE ")
                    .append(",IFNULL(RD.COL_ORDERBY_TYPE,ORDERBY_TYPE) orderby ")
                    .append("from SR_REPORT_FIELD RF  ")
                    .append("LEFT JOIN SR_REPORT_DISP_CONFIG RD  ")
                    .append("ON RF.REPORT_ID = RD.REPORT_ID ")
                    .append("AND RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID ")
                    .append("AND RF.IS_COL_NEED = 1 ")
                    .append("AND RF.COL_DEFAULT_TITLE = RD.COL_NAME ")
                    .append("AND LOGIN_ID='").append(ConnectionUtil.getEscapeString(loginId)).append("' ")
                    .append(" where 1=1 and RF.RETAIL_OUTLET_ID = ")
                    .append(productId).append(" and RF.REPORT_ID =  ")
                    .append(qid).append(" ").toString());

            orderByQuery.append(" and IFNULL(COL_ORDERBY_ENABLED,RF.COL_ORDERBY) <> 0 ")
                 .append(" and RF.IS_FILTER <> 1 and RF.COL_SELECTED = 1 ");

            if(!fromWhatsNow) {
            	orderByQuery.append(" and IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) = 1 ");
            }

            orderByQuery.append(" order by IFNULL(COL_ORDERBY_ENABLED,RF.COL_ORDERBY) ");

            String temp1 = null;
            String column = null;
            String defaultOrderbyType = null;
            String type;
            String title = null;
            rs = DatabaseUtil.getResultSet(con, orderByQuery.toString());

            while (rs.next()) {
                column = rs.getString(LABLE_COL_TITLE);
                type = rs.getString("COL_TYPE");
                defaultOrderbyType = rs.getString("orderby");

                if(defaultOrderbyType == null) {
                    defaultOrderbyType = "";
                }

                temp1 = column;

                if (temp1 != null) {
                    title = rs.getString(LABLE_COL_TITLE);
                    title = CommonUtil.getCustomizedTitleName(title);
                    int last = title.indexOf(" AS");
                    if (last > -1) {
                        title = title.substring(0, last);
                    }

                    if ("T".equalsIgnoreCase(type) && !CommonUtil.checkWebReporter() && (ConnectionUtil.databaseType != 5)) {
                        title = "UPPER("+ title + ")";
                    }

                    if (orderBy.length() > 0) {
                        orderBy.append(", ");
                    }

                    orderBy.append(title).append(" ").append(defaultOrderbyType);

                    // The first ordering column's title is stored once per request as
                    // 1_orderByColumn.
                    if ((request != null) && (request.getAttribute("1_orderByColumn") == null)) {
                        request.setAttribute("1_orderByColumn", column);
                    }
                }
            }

            rs.close();
            rs = null;

            if (debug) {
                LOGGER.log(Level.INFO, "     order_by value is: {0}", orderBy);
            }

            // A non-empty list is evaluated for $ parameters and marks isOrderAdded. With none,
            // database type 2 falls back to the first column alias and still marks it; other types
            // return "" and mark FALSE.
            if (orderBy.length() > 0) {
                String orderByStr = null;

                if (wm != null) {
                    orderByStr = WmUtil.evaluateAsString(wm, wmContext, orderBy.toString());
                } else {
                    orderByStr = orderBy.toString();
                }

                if (request != null) {
                    request.setAttribute( LABLE_IS_ORDER_ADDED, "TRUE");
                }

                return orderByStr;
            } else {
                if(ConnectionUtil.databaseType == 2) {

                    if (request != null) {
                        request.setAttribute(LABLE_IS_ORDER_ADDED, "TRUE");
                    }

                    return firstColTitle;
                }

                if (request != null) {
                    request.setAttribute(LABLE_IS_ORDER_ADDED, STR_FALSE);
                }

                return "";
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, EXCEPTION, e);
            throw new SmartReportException("Exception while generating the order by clause");
        } finally {
            if(rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * getTotalFormulaColumns.
     * @param columnList columnList
     * @param formulaValue formulaValue
     */
    private static void getTotalFormulaColumns(List<String> columnList , String formulaValue) {
        // Collects names between << and >> recursively, left to right: "<<A>>+<<B>>" yields A then
        // B.
        int ltIndex = formulaValue.indexOf("<<");
        int gtIndex = formulaValue.indexOf(">>");

        if(ltIndex > -1 || gtIndex > -1) {
            String column = formulaValue.substring(ltIndex + 2, gtIndex);
            columnList.add(column);
            String restValue = formulaValue.substring(formulaValue.indexOf(">>") + 2);
            getTotalFormulaColumns(columnList,restValue);
        }
    }

    /**
     * isModifiedCategoryReport.
     * @param con con
     * @param qid qid
     * @param productId productId
     * @throws SmartReportException Exception
     * @throws SQLException SQLException
     * @return boolean
     */
    public static boolean isModifiedCategoryReport(Connection con, int qid, int productId)
    throws SmartReportException, SQLException {
        // True when the base row for this report and outlet has IS_CATEGORY = 2.
        ResultSet rs = null;
        boolean categoryFlag = false;

        try {
            rs = DatabaseUtil.getResultSet(con, "select count('X') from SR_REPORT_BASE where REPORT_ID = "
                                           + qid + " and (IS_CATEGORY = 2)  and RETAIL_OUTLET_ID = " + productId);

            if (rs.next()) {
                int temp = rs.getInt(1);

                if (temp > 0) {
                    categoryFlag = true;
                }
            }

            rs.close();
            rs = null;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, EXCEPTION, e);
            throw new SmartReportException( e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

        return categoryFlag;
    }

    /**
     * getTotalRowsCount.
     * @param query Object
     * @return String
     * @throws SmartReportException Exception
     */
    public static String getTotalRowsCount(String query) throws SmartReportException {
        // Wraps the query in a count, cutting it just before its first "ORDER BY" (or "ORDER by"):
        // "SELECT a FROM t ORDER BY a" gives "SELECT count('x') as TOTALCOUNT FROM(SELECT a FROM
        // t) CVTOT". Text without an upper-case SELECT is rejected.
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
            querySub = query.substring(0,j-1);
        }

        query2 = "SELECT count('x') as TOTALCOUNT FROM(" + querySub + ") CVTOT";

        return query2;
    }

    /**
     * getLimitQuery.
     * @param query query
     * @return String
     * @throws SmartReportException exception
     */
    public static String getLimitQuery(String query) throws SmartReportException {
	// Prepares a query for paged reading, depending on the database type. Types 1, 4 and 5 only go
	// through ConnectionUtil.queryOptimisation, types 0 and 2 are rewritten first, and any other
	// type throws.
	try {
	    String tempQry = query.trim();

	    if (ConnectionUtil.databaseType == 0) {
	    	// For mysql only the SQL_CALC_FOUND_ROWS keyword is added.
	    	// Original Query: select a,b,c from xyz
	    	// Converted Query: SELECT SQL_CALC_FOUND_ROWS a,b,c from xyz

	      if (tempQry.indexOf("SQL_CALC_FOUND_ROWS") < 0) {
	         boolean b = true;
	         int m = 6;
	         int i = tempQry.indexOf("SELECT");

	         // A query without SELECT is accepted unchanged only when it starts with show or SHOW;
	         // anything else is rejected.
	         if (i < 0) {
                 if (!(tempQry.startsWith("show") || tempQry.startsWith("SHOW"))) {
                     LOGGER.log(Level.INFO, "invalid query='" + tempQry + "'");
                     throw new SmartReportException("SELECT statement not found.");
                 } else {
                     b = false;
                 }
             }

	         if (b == true) {
	            tempQry = tempQry.substring(0, i + 6) + " SQL_CALC_FOUND_ROWS "
	            		+ tempQry.substring(i + 6);
	         }
	      }
	    } else if (ConnectionUtil.databaseType == 2) {
	      // Type 2 adds a row number column ordered like the query, unless ROW_NUMBER() OVER is
	      // already present.
	      if (tempQry.indexOf("ROW_NUMBER() OVER") < 0) {
	         int m = 6;
	         int i = tempQry.toUpperCase().indexOf("SELECT");

	         if (i < 0) {
                 LOGGER.log(Level.INFO, "invalid query='" + tempQry + "'");
                 throw new SmartReportException("SELECT statement not found.");
	         }

                // These replacements change only letter case and keep the length, so the SELECT
                // position found above stays valid.
                tempQry = tempQry.replaceAll("[oO][rR][dD][eE][rR]", "ORDER");
	        tempQry = tempQry.replaceAll("[bB][yY]", "BY");

	        String queryOrd = "";

	        // The last ORDER BY is moved into OVER(...), so "SELECT a FROM t ORDER BY a" numbers
	        // rows by a.
	        if (tempQry.lastIndexOf("ORDER BY") > 0){
	        	queryOrd = tempQry.substring(tempQry.lastIndexOf("ORDER BY"));
	        	tempQry = tempQry.substring(0, tempQry.indexOf(queryOrd));
	        }

	        // Plain queries are wrapped as "Select ROW_NUMBER() OVER (ORDER BY a) as rowtype, *
	        // from (inner) SUBQ"; grouped (grp_qry) and matrix union (UnIoN AlL) queries get the
	        // column inserted right after their first SELECT.
	        if (tempQry.indexOf("grp_qry") <= 0 && tempQry.indexOf("UnIoN AlL") <= 0) {
                    tempQry = tempQry.substring(0, i + 6) + tempQry.substring(i + 6);
                    tempQry = "Select ROW_NUMBER() OVER (" + queryOrd
                        + ") as rowtype, * from (" + tempQry + ") SUBQ";
	        } else {
                    tempQry = tempQry.substring(0, i + 6) + " ROW_NUMBER() OVER ("
                        + queryOrd + ") as rowtype,"+ tempQry.substring(i + 6);
	        }
	      }

	      tempQry = ConnectionUtil.queryOptimisation(tempQry);
	    } else if (ConnectionUtil.databaseType == 1 || ConnectionUtil.databaseType == 4) {
            tempQry = ConnectionUtil.queryOptimisation(tempQry);
	    } else if (ConnectionUtil.databaseType == 5) {
        tempQry = ConnectionUtil.queryOptimisation(tempQry);
	    } else {
	    	throw new SmartReportException("Unsupported databasetype - "+ConnectionUtil.databaseType);
	    }

	    LOGGER.log(Level.INFO, "Query After adding the limit condition=" + tempQry);

	    return tempQry;
	} catch (Exception ex) {
        LOGGER.log(Level.INFO, EXCEPTION, ex);
        LOGGER.log(Level.INFO, "Query=" + query);
        throw new SmartReportException(ex.getMessage());
	}
    }

    /**
     * To get the JasperReporting properties.
     * @param resultSet CustomView resultSet
     * @param hmap Hashtable hmap
     * @param con connection con
     * @return Hashtable jasperProp
     */
    public static Hashtable getJasperProp(CustomView resultSet, Hashtable hmap, Connection con) {
        // Builds formatting properties for each result column from its XReportField: titles,
        // widths, number or date patterns, alignment and type, plus lists of skipped, datetime and
        // totalled columns. Returns null when the view has no column names.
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
        String[] alignStr = { "RIGHT", "LEFT" };
        int alignType = 1;
        boolean hasDuplicateTitle = false;

        for (int i = 0; i < columnNames.length; i++) {
            LOGGER.log(Level.INFO, "columnNames  = '" + columnNames[i] + "' ");

            // Result column names must match the keys getQuery put into hmap; an unmatched column
            // is only skipped.
            XReportField xfield = (XReportField) hmap.get(columnNames[i]);

            if (xfield == null) {
                LOGGER.log(Level.INFO, "Header: ColumnName " + columnNames[i] + "  - xfield is null");
                skipField += ("," + columnNames[i]);
                continue;
            }

            // Hidden or print-hidden columns are skipped from output but still add their total and
            // duplicate-title information.
            if (xfield.getHide() || xfield.getPrintHide()) {
                if (xfield.getGroup()) {
                    groupField += ("," + columnNames[i]);
                }

                skipField += ("," + columnNames[i]);
                LOGGER.log(Level.INFO, "Header: ColumnName " + columnNames[i] + "  - print hided");

                if (xfield.getSum()) {
                    sumField += ("," + columnNames[i]);
                }

                if (xfield.getHasDuplicate()) {
                    hasDuplicateTitle = true;
                }

                continue;
            }

            if ("M".equalsIgnoreCase(xfield.getType())) {
                fieldType += ("," + columnNames[i]);
            }

            // Blank or "0" width gives 100, below 1 gives 50, else ceil(width × 4.9), so "25"
            // becomes 123; a non-numeric width throws NumberFormatException.
            int width = 0;

            if ((xfield.getColumnWidth() == null) || (xfield.getColumnWidth().trim().length() == 0)
                    || "0".equalsIgnoreCase(xfield.getColumnWidth())) {
                width = 100;
            } else {
                int tempWidth = Integer.parseInt(xfield.getColumnWidth());
                if (tempWidth < 1) {
                    width = 50;
                } else {
                    width = (int) Math.ceil(tempWidth * 4.9);
                }
            }

            // Properties are keyed both by the field's label name and by the result column name.
            jasperProp.put(xfield.getColumnLabelName(), "CUSTOM");
            jasperProp.put(xfield.getColumnLabelName() + "_TITLE", xfield.getTitle());
            jasperProp.put(columnNames[i] + "_TITLE", xfield.getTitle());
            jasperProp.put(xfield.getColumnLabelName() + "_WIDTH", Integer.toString(width));
            xfield.setDatabaseType(columnTypes[i]);

            // For the numeric type codes, columns align right; 1 to 9 decimals take the pattern
            // table, so 3 gives "0.000", currency uses CommonUtil's currency pattern, and any
            // other count uses "0".
            if (checkDBColumnType(columnTypes[i])) {
                alignType = 0;

                if ((xfield.getNumericField() > 0) && (xfield.getNumericField() < 10)) {
                    String pattern = JASPER_NUMERIC_PATTERN[xfield.getNumericField()];

                    if ("C".equalsIgnoreCase(xfield.getType())) {
                        pattern = CommonUtil.getCurrencyFormatForJasper(con,xfield.getNumericField());
                    }

                    jasperProp.put(xfield.getColumnLabelName() + "_PATTERN", pattern);
                    jasperProp.put(xfield.getColumnLabelName() + "_NUMERICVALUE", String.valueOf(xfield.getNumericField()));
                    jasperProp.put(columnNames[i] + "_PATTERN", pattern);
                    jasperProp.put(columnNames[i] + "_NUMERICVALUE", String.valueOf(xfield.getNumericField()));
                } else {
                    String pattern = "0";

                    if ("C".equalsIgnoreCase(xfield.getType())) {
                        pattern = CommonUtil.getCurrencyFormatForJasper(con,xfield.getNumericField());
                    }

                    jasperProp.put(xfield.getColumnLabelName() + "_PATTERN",pattern);
                    jasperProp.put(xfield.getColumnLabelName() + "_NUMERICVALUE", "0");
                    jasperProp.put(columnNames[i] + "_PATTERN", pattern);
                    jasperProp.put(columnNames[i] + "_NUMERICVALUE", "0");
                }
            } else if (!"D".equals(xfield.getType()) && !"M".equals(xfield.getType())) {
                alignType = 1;

                if (CommonUtil.isNumericColumns(xfield.getType())) {
                    //These should come as Q or C or N (already taken care)
                    LOGGER.log(Level.INFO, "WARNING: Changing the type from '" + xfield.getType() + "' to 'T' for column " + columnNames[i] + " datatype=" + columnTypes[i]);
                    xfield.setType("T");
                }

                xfield.setSum(false);
            } else {
                {
                    // D and M columns use their decorator as pattern and align left.
                    alignType = 1;
                    jasperProp.put(xfield.getColumnLabelName() + "_PATTERN", xfield.getDecorator());
                    jasperProp.put(columnNames[i] + "_PATTERN", xfield.getDecorator());
                }
            }

            jasperProp.put(xfield.getColumnLabelName() + "_NUMERICTYPE", xfield.getType());
            jasperProp.put(xfield.getColumnLabelName() + "_ALIGN", alignStr[alignType]);

            if (xfield.getSum()) {
                sumField += ("," + columnNames[i]);
            }

            if (xfield.getHasDuplicate()) {
                hasDuplicateTitle = true;
            }
        }

        // Each list is built with leading commas, so ",A,B" is trimmed to "A,B".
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

        // A failure reading the export group, or a null value that Hashtable rejects, is logged
        // and leaves EXPORT_GROUP out.
        try {
        	String exportGroup = DatabaseUtil.getProjectProperty(con,
					"COMMON_REPORT_EXPORT_GROUP");
        	jasperProp.put("EXPORT_GROUP", exportGroup);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, EXCEPTION, e);
        }

        return jasperProp;
    }

    /**
     * checkDBColumnType.
     * @param column column
     * @return Boolean
     */
    private static boolean checkDBColumnType(int column){
        // True for type codes 2, 3, 4, 6, 7 and 8, which getJasperProp formats as right-aligned
        // numbers.
        boolean flg=false;
        if(column==4) {
            flg = true;
        }else if(column==6) {
            flg = true;
        }else if(column==8) {
            flg = true;
        }else if(column==3) {
            flg = true;
        }else if(column==2) {
            flg = true;
        }else if(column==7) {
            flg = true;
        }
        return flg;
    }

    /**
     * This function is used to add condition to query for not displaying category code columns if there is no equal amount of category columns and category code columns in the report query.
     * @param productId productId
     * @param reportId reportId
     * @param originalQuery originalQuery
     * @param con connection object
     * @param isCalledForGroupByQuery isCalledForGroupByQuery
     * @return condition string or empty string
     */
    public static String addConditionToRemoveCategoryCodeColumnsInReportQuery(
            int productId, int reportId, String originalQuery,
            Connection con,boolean isCalledForGroupByQuery) {
        // For category reports, compares "X Code" fields with plain category fields (SQL_COLUMN
        // mentioning MIH_CAT, MCD_CAT or MID_CAT) in originalQuery, which must end inside its
        // WHERE clause. It returns an exclusion condition for code fields whose base name has no
        // plain field, and also their "X LOV" fields when called for grouping; otherwise "".
        ResultSet rs = null;
        String queryToReturn = "";
        try {
            //check whether this a category report
            if(!CommonUtil.checkCategoryReport(con, reportId, productId)) {
                LOGGER.log(Level.INFO, "This report (" + reportId + "  ---  " +
                    productId + ") is not a category report and hence not adding condition to remove category code columns.");
                return queryToReturn;
            }
        } catch(SmartReportException sre) {
            LOGGER.log(Level.SEVERE, "Unexpected exception while checking category report: " + sre);
            return queryToReturn;
        }
        String columnsToBeRemoved = "";
        try {
            // Fetching all category code columns without code in the end
            rs = DatabaseUtil.getResultSet(con, originalQuery+" AND COL_DEFAULT_TITLE like '% Code' AND "
                        + "(SQL_COLUMN LIKE '%MIH_CAT%' OR SQL_COLUMN LIKE '%MCD_CAT%' OR SQL_COLUMN LIKE '%MID_CAT%')");
            ArrayList<String> allCodeColsWithoutCodeString = new ArrayList<String>();
            while(rs.next()) {
                String defaultTitle = "";
                try {
                    defaultTitle = rs.getString("defaultTitle");
                } catch(SQLException e) {
                    // Fall back to the DEFTITLE alias
                    defaultTitle = rs.getString("DEFTITLE");
                }
                // Strips the five characters " Code", so "Brand Code" becomes "Brand".
                allCodeColsWithoutCodeString.add(defaultTitle.substring(0, defaultTitle.length() - 5));
            }

            LOGGER.log(Level.INFO, "#allCodeColsWithoutCodeString: " + allCodeColsWithoutCodeString);

            rs.close();
            rs = null;

            // Fetching all category columns other than code and LOV columns
            rs = DatabaseUtil.getResultSet(con, originalQuery+" AND COL_DEFAULT_TITLE not like '% Code' AND "
                        + "COL_DEFAULT_TITLE not like '% LOV' AND "
                        + "(SQL_COLUMN LIKE '%MIH_CAT%' OR SQL_COLUMN LIKE '%MCD_CAT%' OR SQL_COLUMN LIKE '%MID_CAT%')"
                        );
            ArrayList<String> allNonCodeCols = new ArrayList<String>();

            while(rs.next()) {
                String defaultTitle = "";
                try {
                    defaultTitle = rs.getString("defaultTitle");
                } catch(SQLException e) {
                    // Fall back to the DEFTITLE alias
                    defaultTitle = rs.getString("DEFTITLE");
                }
                allNonCodeCols.add(defaultTitle);
            }

            LOGGER.log(Level.INFO, "#allNonCodeCols: " + allNonCodeCols);

            // Exclusion applies only when both lists are non-empty with differing sizes, or when
            // no plain field exists. Codes Brand and Size against plain Brand give "  AND
            // COL_DEFAULT_TITLE not in ('Size Code')  "; equal sizes exclude nothing even when
            // names differ.
            if(allCodeColsWithoutCodeString.size() > 0
                        && allNonCodeCols.size() > 0
                        && allCodeColsWithoutCodeString.size() != allNonCodeCols.size()) {
                columnsToBeRemoved += "";
                int allCodeColsSize = allCodeColsWithoutCodeString.size();

                for(int i = 0; i < allCodeColsSize; i++) {
                    String oneCodeCol = allCodeColsWithoutCodeString.get(i);

                    if(!allNonCodeCols.contains(oneCodeCol)) {
                        columnsToBeRemoved += ",'" + oneCodeCol + " Code'";

                        if(isCalledForGroupByQuery) {
                            columnsToBeRemoved += ",'" + oneCodeCol + " LOV'";
                        }
                    }
                }
            } else if(allNonCodeCols.size() == 0 && allCodeColsWithoutCodeString.size() > 0) {

                int allCodeColsSize = allCodeColsWithoutCodeString.size();
                for(int i = 0; i < allCodeColsSize; i++) {
                    String oneCodeCol = allCodeColsWithoutCodeString.get(i);
                    columnsToBeRemoved += ",'" + oneCodeCol + " Code'";
                    if(isCalledForGroupByQuery) {
                        columnsToBeRemoved += ",'" + oneCodeCol + " LOV'";
                    }
                }
            }

            if(columnsToBeRemoved.length() > 1) {
                columnsToBeRemoved = columnsToBeRemoved.substring(1);
                LOGGER.log(Level.INFO, "#####columnsToBeRemoved: " + columnsToBeRemoved);
                queryToReturn = "  AND COL_DEFAULT_TITLE not in (" + columnsToBeRemoved + ")  ";
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while adding condition" +
                    " to remove category" +
                    " code columns in report query: " + e);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch(Exception re) {
                    LOGGER.log(Level.INFO, "Exception while closing result set: " + re);
                }
            }
        }
        LOGGER.log(Level.INFO, "########### queryToReturn: " + queryToReturn);
        return queryToReturn;
    }


    /**
     * This function is used to get the select query for report fields
     * @param reportId reportId
     * @param loginId login id object
     * @param rfOutletFilter retail outlet id
     * @param grpCol Grouping column
     * @param isGrpReport is group report
     * @param fromWhatsNow from whats now
     * @param con connection
     * @return query string
     */
    private static String getRepSelectQry(int reportId, String loginId , int rfOutletFilter, String grpCol, boolean isGrpReport,boolean fromWhatsNow,Connection con) {
        // Selects field rows with the aliases getQuery reads, each display setting taken from the
        // login's config when present and otherwise from the field. The config width wins when
        // nonzero, visibility flags fall back to the inverse of the matching hide flag, and GRP is
        // 0 for hidden fields.
        StringBuilder query = new StringBuilder(
                new StringBuilder()
                .append(" SELECT   ")
                .append("CASE WHEN IS_HIDE = 1 THEN 0 ELSE IFNULL(COL_GROUPBY_ENABLED,IS_GROUPED) END GRP, ")
                .append("SQL_COLUMN SQLCOLUMN, ")
                .append("COL_TITLE TITLE, ")
                .append("COL_LINK LINK, EDIT_LINK ELINK, ")
                .append("CASE WHEN IFNULL(RD.COL_WIDTH,0) = 0 THEN RF.COL_WIDTH ELSE RD.COL_WIDTH END WIDTH, ")
                .append("COL_TYPE as TYPE, FILTER_CONDITION FILCONDITION, ")
                .append("IFNULL(COL_EXPORT_ENABLED, CASE WHEN IS_EXPORT_HIDE = 0 THEN 1 ELSE 0 END) PRT, ")
                .append("IFNULL(COL_SCREEN_VISIBLE,CASE WHEN IS_SCREEN_HIDE = 0 THEN 1 ELSE 0 END) SCREENVISIBLE, ")
                .append("IFNULL(COL_TABLET_VISIBLE,CASE WHEN IS_TAB_HIDE = 0 THEN 1 ELSE 0 END) TABVISIBLE, ")
                .append("IS_PROCEDURE_DELETE TODELETE, IS_HIDE HIDE, IFNULL(IS_TOTAL,0) TOTAL,  ")
                .append("COL_DEFAULT_TITLE defaultTitle,")
                .append("IFNULL(COL_MOBILE_VISIBLE,CASE WHEN IS_MOBILE_HIDE = 0 THEN 1 ELSE 0 END) MOBILEVISIBLE ")
                .append("FROM SR_REPORT_FIELD RF  ")
                .append("LEFT JOIN SR_REPORT_DISP_CONFIG RD  ")
                .append("ON RF.REPORT_ID = RD.REPORT_ID ")
                .append("AND  RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID ")
                .append("AND  RF.COL_DEFAULT_TITLE = RD.COL_NAME ")
                .append("AND  LOGIN_ID='").append(ConnectionUtil.getEscapeString(loginId)).append("' ")
                .append(" WHERE 1=1 ")
                .append(" AND RF.IS_COL_NEED = 1 ")
                .append(" AND RF.RETAIL_OUTLET_ID = ").append(rfOutletFilter).append(" AND ")
                .append(" RF.REPORT_ID = ").append(reportId).append(" AND ")
                .append(" COL_SELECTED = 1 AND ")
                .toString()
            );

        // The COL_ADD override of IS_REMOVED is left out for fromWhatsNow runs, so such runs also
        // list removed fields.
        if (!fromWhatsNow) {
        	query.append(" IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) = 1 AND ");
        }

        query.append(" IS_FILTER <> 1 AND  SQL_COLUMN NOT LIKE '#VARIANT_DYNAMIC_COLUMN%' ");
        // The category condition is computed from the text so far, which still ends inside the
        // WHERE clause, before the ORDER BY is added.
        query.append(" "+addConditionToRemoveCategoryCodeColumnsInReportQuery(
                rfOutletFilter, reportId, query.toString(), con,false)+" ");
            // Grouped fields come first, then, for grouped reports, totalled numeric columns, then
            // display position and title.
            query.append(
                new StringBuilder()
                .append(" ORDER BY  IFNULL(RD.COL_GROUPBY_ENABLED,IFNULL(IS_GROUPED,0)) DESC, ")
                .append("").toString());
        // Grouped reports list the totalled numeric columns first
          if(isGrpReport == true || (grpCol != null && grpCol.trim().length() > 0)){
            query.append(" case when COL_TYPE = 'T' then 0 when col_Type='D' then 0  when col_Type='M' then 0 when col_Type='I' then 0 else IS_TOTAL end desc, ");
        }
        query .append(" IFNULL(RD.COL_POSITION,IFNULL(RF.COL_POSITION,0)),  COL_TITLE ");
        LOGGER.log(Level.INFO," Report column select query :::: "+query);
        return query.toString();
    }

    /**
     * URL-decodes the parameter condition, returning it unchanged when decoding fails.
     * @param parseParamCondition parameter condition
     * @return decoded condition
     */
    private static String decodeParamCondition(String parseParamCondition) {
        // URLDecoder turns "+" into a space and %xx sequences into characters, so "a%3D1" becomes
        // "a=1"; a malformed % sequence throws, and the original text is kept.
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

}
