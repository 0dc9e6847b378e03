/*
 * Builds and runs pivot-table SQL for a configured report. getPivotQuery reads the report's stored
 * FROM, WHERE, parameter and field settings from SR_REPORT_BASE and SR_REPORT_FIELD. It turns the
 * client's chosen row, column and data fields into a two-level SELECT: an inner select aliases
 * each chosen expression, and an outer one groups and aggregates. It returns the query pieces in a
 * map. constructPivotData must run afterwards on that same map, because it reads keys such as
 * rowCount, col0, groupBy, conditonQry and pivotQuery to lay out the dynamic columns and fill the
 * grid. When a request is given, both methods also publish results to the page through request
 * attributes.
 */
package com.rennero.common.rfw.util;

import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.WmUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.webmacro.Context;
import org.webmacro.WM;
import org.webmacro.WebMacro;

/**
 * Only static helpers and constants; the state the methods share travels through the returned
 * query map and the request attributes.
 */
public class PivotUtil {

    /**
     * Message prefix used for every exception this class logs.
     */
    private static final String EXCEPTION = "Exception ::";

    /**
     * clientParameters must hold "reportId" as a numeric string, and "row", "col" and "data" as
     * ArrayLists of HashMaps, each map having a "column" SQL expression and a "type" code.
     * productId selects the outlet's report configuration, and a non-zero invType adds an
     * invoice-type condition. Returns null when no row field is chosen. Failures inside the main
     * block are rethrown as SmartReportException carrying only the original message.
     */
    public static Map getPivotQuery(Connection con, Map clientParameters, HttpServletRequest request, int invType, int productId) throws SmartReportException {

        // This parse sits outside the try block, so a missing or non-numeric id propagates as a
        // NumberFormatException rather than a SmartReportException.
        int qid = Integer.parseInt((String) clientParameters.get("reportId"));
        String dateFilter = null;
        String purchaseTypeFilter = null;
        String bfilter = null;
        Hashtable hmap = new Hashtable();

        StringBuilder queryString = new StringBuilder();
        StringBuilder selectString = new StringBuilder();
        StringBuilder selectUnionString = new StringBuilder();
        List<String> groupByList = new ArrayList<String>();
        StringBuilder groupbyString = new StringBuilder();
        StringBuilder orderBy = new StringBuilder();
        String selectedColumns = "";
        // Maps each lower-cased pivot expression to its inner-select alias (innerRow i,
        // innerColumn i or innerData i). Row fields are registered first, so a column or data
        // field that repeats a row expression reuses that row's alias and the expression is
        // selected only once.
        Map<String, String> selectColumnsMap = new HashMap<String, String>();
        String parsedSelectedColumns = null;
        String groupString = null;
        String orderString = null;
        boolean isGroupByPresent = false;

        // The casts require ArrayList instances, and a null list fails at the size calls just
        // below.
        List row = (ArrayList) clientParameters.get("row");
        List col = (ArrayList) clientParameters.get("col");
        List data = (ArrayList) clientParameters.get("data");
        
        boolean flg = false;
        boolean aggregateFlg = false;
        String modifiedRowCol = "";

        // Result map read by constructPivotData; the counts let it split each result row into row
        // labels, column values and data values.
        Map queryMap = new HashMap();
        queryMap.put("rowCount", row.size());
        queryMap.put("colCount", col.size());
        queryMap.put("DataCount", data.size());
        // Example: 2 row fields, 1 column field and 3 data fields give totalCols 6.
        queryMap.put("totalCols", row.size() + col.size() + data.size());

        // A pivot needs at least one row field; otherwise nothing is built and the method returns
        // null.
        if (!row.isEmpty()) {

            // These four builders grow in step. selectString is the outer select of the main
            // query, selectUnionString is the outer select used when the condition query is a
            // two-part union, and the other two are the group-by and order-by lists.
            selectString.append("SELECT  ");
            selectUnionString.append("SELECT  ");
            groupbyString.append(" Group by  ");
            orderBy.append(" order by  ");
            int rowSize = row.size();
            for (int i = 0; i < rowSize; i++) {
                flg = false;
                aggregateFlg = false;
                modifiedRowCol = "";
                Map currRow = (HashMap) row.get(i);
                String rowColumn = currRow.get("column").toString();
                String rowType = currRow.get("type").toString();
                modifiedRowCol = "innerRow" + i;
                selectColumnsMap.put(rowColumn.toLowerCase(), "innerRow" + i);
                // D and M types default to an empty string and numeric types to 0. All other types
                // turn both null and '' into '-', the same placeholder constructPivotData uses for
                // nulls. Example for a text row: "(case when innerRow0 = '' then '-' else
                // ifnull(innerRow0,'-') end) as row0".
                if (!"D".equalsIgnoreCase(rowType) && !"M".equalsIgnoreCase(rowType)) {
                    if (CommonUtil.isNumericColumns(rowType)) {
                        selectString.append("ifnull(" + modifiedRowCol + ",0) as row" + i);
                    } else {
                        selectString.append("(case when " + modifiedRowCol + " = '' then '-' else ifnull(" + modifiedRowCol + ",'-') end) as row" + i);
                    }
                } else {
                    selectString.append("ifnull(" + modifiedRowCol + ",'') as row" + i);
                }
                selectUnionString.append("row" + i);
                groupbyString.append(modifiedRowCol);
                flg = true;
                groupByList.add(rowColumn.toLowerCase());
                isGroupByPresent = true;
                orderBy.append("row" + i);
                // A comma follows every row field except the last. The last one also gets a comma
                // when column or data fields follow, so the lists continue seamlessly; any comma
                // left dangling in group by or order by is trimmed further down.
                if (i < rowSize - 1) {
                    selectString.append(",");
                    selectUnionString.append(",");
                    if (flg) {
                        groupbyString.append(",");
                    }
                    orderBy.append(",");
                } else if (!col.isEmpty() || !data.isEmpty()) {
                    selectString.append(",");
                    selectUnionString.append(",");
                    if (flg) {
                        groupbyString.append(",");
                    }
                    orderBy.append(",");
                }
            }
            if (!col.isEmpty()) {
                int colSize = col.size();
                for (int i = 0; i < colSize; i++) {
                    flg = false;
                    aggregateFlg = false;
                    modifiedRowCol = "";
                    Map currRow = (HashMap) col.get(i);
                    String rowColumn = currRow.get("column").toString();
                    String rowType = currRow.get("type").toString();
                    // A column expression already used as a row reuses that alias instead of
                    // adding a second inner column.
                    if (selectColumnsMap.get(rowColumn.toLowerCase()) == null) {
                        selectColumnsMap.put(rowColumn.toLowerCase(), "innerColumn" + i);
                        modifiedRowCol = "innerColumn" + i;
                    } else {
                        modifiedRowCol = selectColumnsMap.get(rowColumn.toLowerCase());
                    }
                    if (!"D".equalsIgnoreCase(rowType) && !"M".equalsIgnoreCase(rowType)) {
                        if (CommonUtil.isNumericColumns(rowType)) {
                            selectString.append("ifnull(" + modifiedRowCol + ",0) as col" + i);
                            // "col<i>" holds the start of that column's distinct-value query. It
                            // uses the raw expression, not the alias, because constructPivotData
                            // runs it directly against the condition query. Example: numeric
                            // column qty gives "select distinct ifnull(qty,0)".
                            queryMap.put("col" + i, "select distinct ifnull(" + rowColumn + ",0)");
                        } else {
                            selectString.append("(case when " + modifiedRowCol + " = '' then '-' else ifnull(" + modifiedRowCol + ",'-') end) as col" + i);
                            queryMap.put("col" + i, "select distinct (case when " + rowColumn + " = '' then '-' else ifnull(" + rowColumn + ",'-') end) ");
                        }
                    } else {
                        selectString.append("ifnull(" + modifiedRowCol + ",'') as col" + i);
                        queryMap.put("col" + i, "select distinct ifnull(" + rowColumn + ",'')");
                    }
                    selectUnionString.append("col" + i);
                    // A column already grouped as a row is not grouped twice; flg then stays
                    // false, so no comma is written for it either.
                    if (!groupByList.contains(rowColumn.toLowerCase())) {
                        groupbyString.append(modifiedRowCol);
                        groupByList.add(rowColumn.toLowerCase());
                        flg = true;
                        isGroupByPresent = true;
                    }
                    orderBy.append("col" + i);
                    // After the last column only the two select lists get a comma, and only when
                    // data fields follow, because data fields are aggregated and never join group
                    // by or order by.
                    if (i < colSize - 1) {
                        selectString.append(",");
                        selectUnionString.append(",");
                        if (flg) {
                            groupbyString.append(",");
                        }
                        orderBy.append(",");
                    } else if (!data.isEmpty()) {
                        selectString.append(",");
                        selectUnionString.append(",");
                    }
                }
            }

            if (!isGroupByPresent) {
                groupbyString = new StringBuilder();
            }
            // Example: when every column field repeats a row, the builder is left as " Group by
            // innerRow0," and becomes " Group by  innerRow0".
            if (groupbyString.length() > 0 && (groupbyString.toString().length() - 1) == groupbyString.lastIndexOf(",")) {
                groupString = groupbyString.substring(0, groupbyString.lastIndexOf(","));
            } else {
                groupString = groupbyString.toString();
            }
            // Example: with rows and data but no columns, orderBy ends " order by  row0," and is
            // cut to " order by  row0".
            if (orderBy.length() > 0 && (orderBy.toString().length() - 1) == orderBy.lastIndexOf(",")) {
                orderString = orderBy.substring(0, orderBy.lastIndexOf(","));
            } else {
                orderString = orderBy.toString();
            }
            if (!data.isEmpty()) {
                flg = false;
                int dataSize = data.size();
                for (int i = 0; i < dataSize; i++) {
                    modifiedRowCol = "";
                    Map currRow = (HashMap) data.get(i);
                    String rowColumn = currRow.get("column").toString();
                    String rowType = currRow.get("type").toString();
                    if (selectColumnsMap.get(rowColumn.toLowerCase()) == null) {
                        selectColumnsMap.put(rowColumn.toLowerCase(), "innerData" + i);
                        modifiedRowCol = "innerData" + i;
                    } else {
                        modifiedRowCol = selectColumnsMap.get(rowColumn.toLowerCase());
                    }
                    // When the expression already contains an aggregate call, the inner select
                    // uses SUM for numeric types and COUNT otherwise. The union select then always
                    // sums those per-half results.
                    if (checkColumnType(rowColumn, rowType)) {
                        if (CommonUtil.isNumericColumns(rowType.toUpperCase())) {
                            selectString.append("SUM(" + modifiedRowCol + ") data" + i);
                        } else {
                            selectString.append("COUNT(" + modifiedRowCol + ") data" + i);
                        }
                        selectUnionString.append("sum(data" + i + ")");
                    } else {
                        // For plain expressions the union select reapplies the same function.
                        // Example: numeric "qty" gives "SUM(innerData0) data0" and "sum(data0)",
                        // while text "customer" gives "COUNT(innerData0) data0" and
                        // "count(data0)".
                        if (CommonUtil.isNumericColumns(rowType.toUpperCase())) {
                            selectString.append("SUM(" + modifiedRowCol + ") data" + i);
                            selectUnionString.append("sum(data" + i + ")");
                        } else {
                            selectString.append("COUNT(" + modifiedRowCol + ") data" + i);
                            selectUnionString.append("count(data" + i + ")");
                        }
                    }
                    if (i < dataSize - 1) {
                        selectString.append(",");
                        selectUnionString.append(",");
                    }
                }
            }
            // Builds the inner select list from the alias map, e.g. "item AS innerRow0,branch AS
            // innerColumn0,qty AS innerData0". HashMap order is arbitrary, which does not matter
            // because the outer query refers to the aliases only.
            for (Map.Entry<String, String> entry : selectColumnsMap.entrySet()) {
                selectedColumns += entry.getKey() + " AS " + entry.getValue() + ",";
            }
            if (selectedColumns.length() > 0 && (selectedColumns.length() - 1) == selectedColumns.lastIndexOf(",")) {
                selectedColumns = selectedColumns.substring(0, selectedColumns.lastIndexOf(","));
            }

            String parsedSelect = null;
            String parsedGroupBy = null;
            Statement stmt3 = null;
            ResultSet rs1 = null;
            ResultSet rs2 = null;
            ResultSet rs3 = null;
            ResultSet rs4 = null;
            ResultSet rsHaving = null;
            StringBuilder sb = null;
            if (debug) {
                LOGGER.log(Level.INFO, "query id={0}", Integer.valueOf(qid));
            }

            // With no request, both flags stay "FALSE". With a request, the session values replace
            // them and may be null.
            String isTab = STR_FALSE;
            String isMobile = STR_FALSE;
            boolean isSub = false;
            if (request != null) {
                // A "yes" sub attribute marks a sub-report, which skips the stored date filter,
                // the filter list and field filter conditions, and may take over the current
                // report's parameter list.
                isSub = "yes".equalsIgnoreCase((String) request.getAttribute("sub"));
                isTab = (String) request.getSession().getAttribute("IS_TAB");
                isMobile = (String) request.getSession().getAttribute("IS_MOBILE");
            }
            Map<String, String> columnTitleMap = new HashMap<String, String>();
            WebMacro wm = null;
            Context wmContext = null;
            String paramList = null;
            String paramCheckList = null;
            String paramCondition = null;
            String printViewColumns = "";
            

            try {

                // Fallback login when there is no request. It selects the display-config rows and
                // is passed on to the filter and group-by helpers.
                String loginId = "admin";
                if (request != null) {
                    loginId = (String) request.getSession().getAttribute("LOGIN_ID");
                }
                String localQuery1 = "SELECT * FROM SR_REPORT_BASE WHERE REPORT_ID =" + qid + " and RETAIL_OUTLET_ID = " + productId;
                // Joins each field to the user's display overrides, matched on lower-cased title.
                // It keeps only needed, selected, non-filter fields that are added, or not removed
                // when no add flag is set.
                String localQuery2 = "SELECT * FROM SR_REPORT_FIELD RF LEFT JOIN SR_REPORT_DISP_CONFIG RD ON RF.REPORT_ID = RD.REPORT_ID AND  lower(RF.COL_DEFAULT_TITLE) = lower(RD.COL_NAME) AND RD.LOGIN_ID='" + loginId + "'";
                localQuery2 += " WHERE 1=1 AND RF.RETAIL_OUTLET_ID = " + productId + " AND RF.IS_COL_NEED = 1 AND RF.REPORT_ID = " + qid + " AND RF.COL_SELECTED = 1 ";
                localQuery2 += " AND IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) = 1 AND RF.IS_FILTER <> 1 ";
                // The null-coalescing function name follows ConnectionUtil.databaseType: nvl for
                // 1, ifnull for 0, isnull otherwise. Grouped fields sort first; type 1 prefers the
                // user's position over the field's own, while the others prefer the field's own.
                if (ConnectionUtil.databaseType == 1) {
                    localQuery2 = localQuery2 + " order by nvl(IS_GROUPED,0) desc, nvl(RD.COL_POSITION,RF.COL_POSITION), RF.COL_TITLE desc ";
                } else if (ConnectionUtil.databaseType == 0) {
                    localQuery2 = localQuery2 + " order by ifnull(IS_GROUPED,0) desc, ifnull(RF.COL_POSITION,RD.COL_POSITION), RF.COL_TITLE desc ";
                } else {
                    localQuery2 = localQuery2 + " order by isnull(IS_GROUPED,0) desc, isnull(RF.COL_POSITION,RD.COL_POSITION), RF.COL_TITLE desc ";
                    
                }

                sb = new StringBuilder();
                rs1 = DatabaseUtil.getResultSet(con, localQuery1);
                String mrbSql = null;
                String sqlWhere = null;
                String srInvType = null;
                String srbDateFilter = null;
                String filterList = null;
                String filterDate = null;
                boolean dateReplace = false;
                String timeFilter = null;
                // Registered on the request before it is filled. The field loop adds entries
                // through the same reference, so anything reading the attribute later sees them.
                Map columnType = new HashMap();
                if (request != null) {
                    request.setAttribute("SQLUtil.columnType", columnType);
                }
                // A missing header row raises "Invalid report ID: n", which the catch below
                // rethrows as a SmartReportException with that message.
                if (rs1.next()) {
                    mrbSql = rs1.getString("SQL_FROM");
                    sqlWhere = rs1.getString("SQL_WHERE");
                    srInvType = rs1.getString("INVOICE_TYPE");
                    if (request != null) {
                        // The stored DATE_FILTER applies only without a request, or when
                        // procedure_arg is "0" and this is not a sub-report.
                        if ("0".equalsIgnoreCase((String) request.getAttribute("procedure_arg")) && !isSub) {
                            srbDateFilter = rs1.getString("DATE_FILTER");
                        }
                    } else if (request == null) {
                        srbDateFilter = rs1.getString("DATE_FILTER");
                    }
                    if (!isSub) {
                        filterList = rs1.getString("FILTER_LIST");
                    }
                    paramList = rs1.getString("PARAM_LIST");
                    paramCheckList = rs1.getString("PARAM_CHECK_LIST");
                    paramCondition = rs1.getString("PARAM_CONDITION");
                    timeFilter = rs1.getString("TIME_FILTER");
                    // Read as a flag: true when the trimmed value ends in "1", so "1" enables it
                    // and "0" or null does not.
                    dateReplace = ((rs1.getString("DATE_REPLACE") != null) && rs1.getString("DATE_REPLACE").trim().endsWith("1"));
                } else {
                    throw new Exception("Invalid report ID: " + qid);
                }
                rs1.close();
                rs1 = null;
                Pattern fromDatePattern = null;
                Pattern toDatePattern = null;
                boolean needToAddDateParams = false;
                // Applies only when a date filter column is configured. With DATE_REPLACE set,
                // literal relative dates in the FROM text are swapped for template variables; the
                // web reporter needs the date parameters even without the swap.
                if (CommonUtil.getMrbDateFilterColumn() != null && CommonUtil.getMrbDateFilterColumn().trim().length() > 0) {
                    if (dateReplace) {
                        // The getdate() form is chosen for databaseType 2 or whenever the FROM
                        // text contains getdate(). It allows spaces around the minus, while the
                        // now() form must read exactly "now()-1", ignoring case.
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
                        // The from-date pattern must run first, because the to-date pattern also
                        // matches the now() inside now()-1 and would leave '$todate'-1. Example:
                        // "d between now()-1 and now()" becomes "d between '$fromdate' and
                        // '$todate'"; the escaped dollar yields a literal $, so WebMacro resolves
                        // these later.
                        mrbSql = fromDatePattern.matcher(mrbSql).replaceAll("'\\$fromdate'");
                        mrbSql = toDatePattern.matcher(mrbSql).replaceAll("'\\$todate'");
                        if (debug) {
                            LOGGER.log(Level.INFO, "Date Format Modified in FROM SQL!!");
                        }
                        needToAddDateParams = true;
                    } else if (CommonUtil.checkWebReporter()) {
                        needToAddDateParams = true;
                    }
                }
                if (needToAddDateParams) {
                    // Makes sure the check list names both dates. Example: "" becomes
                    // "fromdate,todate" and "branch" becomes "branch,fromdate,todate"; if only one
                    // date is named, both are appended.
                    paramCheckList = (paramCheckList == null ? "" : paramCheckList.trim());
                    if ("".equals(paramCheckList)) {
                        paramCheckList = "fromdate,todate";
                    } else if (paramCheckList.toLowerCase().indexOf("fromdate") < 0 || paramCheckList.toLowerCase().indexOf("todate") < 0) {
                        paramCheckList += ",fromdate,todate";
                    }
                }
                // Keeps the report's own parameter list so it can be restored before filters are
                // built, after any sub-report substitution below.
                String orgParamList = null;
                if (paramList != null && paramList.trim().length() > 0) {
                    orgParamList = paramList;
                }
                // For a sub-report whose list contains '#', the current report's list is used
                // instead, minus the first two characters of the helper's result.
                if (paramList != null && paramList.indexOf('#') > -1 && isSub) {
                    String dummyParamList = CommonUtil.getCurrentReportParamList(request, paramList);
                    if (dummyParamList != null) {
                        paramList = dummyParamList.substring(2);
                    }
                }
                // Without a stored date filter, a non-sub report takes the special date filter
                // defined on its fields.
                if (!isSub && (srbDateFilter == null || srbDateFilter.trim().length() == 0)) {
                    srbDateFilter = RFWSQLUtil.getSpecialDateFilterFromMrfReportField(con, qid, productId,loginId);
                }
                boolean mrbGroupQuery = false;
                boolean paramAllowed = false;
                // The template engine exists only when there is a parameter list or a check list.
                // Every later evaluation is guarded by wm != null, so without parameters the
                // stored SQL text is used as is.
                if (paramList != null && !"".equals(paramList)) {
                    paramAllowed = true;
                } else if (paramCheckList != null && !"".equals(paramCheckList)) {
                    paramAllowed = true;
                }
                if (paramAllowed) {
                    wm = new WM();
                    wmContext = RFWSQLUtil.getWebMacroContext(con, qid, productId, wm, request, paramList, paramCheckList, true);
                }
                rs2 = DatabaseUtil.getResultSet(con, localQuery2);
                Map<String, String> titleMap = new HashMap<String, String>();
                Set<String> reportColumns = new HashSet<String>();

                // Per field: record its column for pivot validation, rewrite relative dates,
                // require a title, and build its XReportField metadata into hmap.
                while (rs2.next()) {
                    String columnName = rs2.getString("SQL_COLUMN");
                    // Recorded lower-cased and before date rewriting or template evaluation, so
                    // pivot columns are checked against the stored SQL_COLUMN text.
                    reportColumns.add(columnName.toLowerCase());
                    if (fromDatePattern != null && toDatePattern != null) {
                        columnName = fromDatePattern.matcher(columnName).replaceAll("'\\$fromdate'");
                        columnName = toDatePattern.matcher(columnName).replaceAll("'\\$todate'");
                        if (debug) {
                            LOGGER.log(Level.INFO, "Date Format Modified in COLUMN!!.");
                        }
                    }
                    String srTitle = rs2.getString("COL_TITLE");
                    if (srTitle != null && srTitle.trim().length() > 0) {
                        srTitle = CommonUtil.getCustomizedTitleName(srTitle);
                        RFWSQLUtil.setColumnAndTitleValue(columnTitleMap, columnName, srTitle);
                        String srTitle2 = null;
                        // Columns named DUMMY become quoted literals; other columns may map to a
                        // dummy title name used as the hmap key below.
                        if (columnName.toUpperCase().contains("DUMMY")) {
                            columnName = "'" + columnName + "'";
                        } else {
                            srTitle2 = CommonUtil.getDummyColumnName(columnName, srTitle);
                        }
                        if (wm != null) {
                            columnName = WmUtil.evaluateAsString(wm, wmContext, columnName);
                        }
                        if (srTitle != null) {
                            // Keys are the raw titles upper-cased and values are the customized
                            // titles upper-cased; the map is published as title_map.
                            titleMap.put(rs2.getString("COL_TITLE").toUpperCase(), srTitle.toUpperCase());
                        } else {
                            titleMap.put(rs2.getString("COL_TITLE").toUpperCase(), columnName.toUpperCase());
                        }
                        if (hmap != null) {
                            XReportField xfield = new XReportField();
                            xfield.setColumnName(rs2.getString("SQL_COLUMN"));
                            // Double quotes are removed from the label, which also feeds the
                            // print-view column list.
                            xfield.setColumnLabelName(srTitle.replaceAll("\"", "")); 
                            xfield.setTitleSort(srTitle);
                            xfield.setTitle(RFWSQLUtil.getTitleForDisplay(srTitle));
                            xfield.setLink(rs2.getString("COL_LINK"));
                            xfield.setEditLink(rs2.getString("EDIT_LINK"));
                            xfield.setColumnWidth(rs2.getString("COL_WIDTH"));
                            // Empty link and edit-link values become null, and an empty width
                            // falls back to "10".
                            if ("".equals(xfield.getLink())) {
                                xfield.setLink(null);
                            }
                            if ("".equals(xfield.getColumnWidth())) {
                                xfield.setColumnWidth("10");
                            }
                            if ("".equals(xfield.getEditLink())) {
                                xfield.setEditLink(null);
                            }
                            if ("".equals(xfield.getGroupId())) { 
                                xfield.setGroupId(null);
                            }
                            xfield.setType(rs2.getString("COL_TYPE"));
                            // Type M, or a FILTER_CONDITION containing "datetimefilter", marks a
                            // date-time filter. Conditions are split on commas, and a D-type field
                            // that has conditions becomes filterDate.
                            if ("M".equalsIgnoreCase(xfield.getType())) {
                                xfield.setDateTimeFilter(true);
                            }
                            String filterConditionStr = rs2.getString("FILTER_CONDITION");
                            if (filterConditionStr != null && !isSub) {
                                if (filterConditionStr.indexOf("datetimefilter") >= 0) {
                                    xfield.setDateTimeFilter(true);
                                }
                                xfield.setFilterConditionList(filterConditionStr.split(","));
                                if ("D".equalsIgnoreCase(xfield.getType())) {
                                    filterDate = xfield.getColumnName();
                                }
                            }
                            if (rs2.getString("IS_HIDE") != null) {
                                // "1".endsWith(value) is true for "1" and for the empty string,
                                // and false for "0".
                                xfield.setHide("1".endsWith(rs2.getString("IS_HIDE")));
                            }

                            String printHide = rs2.getString("IS_EXPORT_HIDE");
                            String tabVisible = rs2.getString("COL_TABLET_VISIBLE");
                            // Tablet or mobile sessions list fields whose COL_TABLET_VISIBLE is
                            // "1". Desktop sessions (both flags "FALSE") list fields whose
                            // IS_EXPORT_HIDE is "0" or null. If neither flag is "TRUE" and one is
                            // null, nothing is listed. Each entry is comma-prefixed, giving
                            // ",Item,Qty".
                            if (("TRUE".equalsIgnoreCase(isTab) || "TRUE".equalsIgnoreCase(isMobile)) && "1".equalsIgnoreCase(tabVisible)) {
                                printViewColumns = printViewColumns + "," + xfield.getColumnLabelName();
                            } else if (STR_FALSE.equalsIgnoreCase(isTab) && STR_FALSE.equalsIgnoreCase(isMobile) && (("0".equals(printHide)) || (printHide == null))) {
                                printViewColumns = printViewColumns + "," + xfield.getColumnLabelName();
                            }

                            String scol = xfield.getColumnName();
                            String stit = xfield.getTitle();
                            // CR and LF are stripped so a multi-line expression keys columnType as
                            // a single line; fields that have a dummy name are keyed by display
                            // title instead.
                            scol = scol.replaceAll("\r", "");
                            scol = scol.replaceAll("\n", "");
                            String dummycolumn = CommonUtil.getDummyColumnName(scol, stit);
                            if (dummycolumn != null) {
                                columnType.put(stit, xfield.getType());
                            } else {
                                columnType.put(scol, xfield.getType());
                            }
                           
                            if (CommonUtil.getNullCheckedValue(rs2.getString("IS_GROUPED")) != null) {
                                xfield.setGroup("1".endsWith(rs2.getString("IS_GROUPED")));
                            }
                            if (CommonUtil.getNullCheckedValue(rs2.getString("IS_TOTAL")) != null) {
                                xfield.setSum("1".endsWith(rs2.getString("IS_TOTAL")));
                            }

                            // The hmap key is the dummy title when there is one, else the title
                            // after its first dot (when the dot is not leading), upper-cased and
                            // unquoted. Example: "s.Qty" becomes "QTY". A later field with the
                            // same key replaces the earlier one.
                            String tempColname = srTitle;
                            if (srTitle2 != null) {
                                tempColname = srTitle2;
                            } else if (tempColname.indexOf('.') > 0) {
                                tempColname = tempColname.substring(tempColname.indexOf('.') + 1);
                            }
                            tempColname = tempColname.toUpperCase();
                            tempColname = tempColname.replaceAll("\"", "");
                            hmap.put(tempColname, xfield);
                            if (debug) {
                                LOGGER.log(Level.INFO, "xfield added for column  :: {0} :: {1}", new Object[]{tempColname, rs2.getString("SQL_COLUMN")});
                            }

                        }
                    } else {
                        // A field without a title stops the whole build; the catch rethrows it
                        // with the same message.
                        throw new SmartReportException("Title name is Null or Empty for the column \"" + columnName + "\"");
                    }
                }
                rs2.close();
                rs2 = null;
                // the pivot's rows, columns and data go into the SQL, so each must be one of the report's columns
                if (!reportColumns.containsAll(selectColumnsMap.keySet())) {
                    // Example: pivot column "Item" passes when a field's SQL_COLUMN is "item", but
                    // "sum(qty)" fails against a stored "SUM( qty )" because only case is ignored.
                    throw new SmartReportException("Invalid pivot column");
                }

                if (request != null) {
                    // Publishes the print-view list and title map for the page; the column-title
                    // map is set only when it has entries.
                    request.setAttribute("PRINT_VIEW_COLUMNS", printViewColumns);
                    LOGGER.log(Level.INFO,"Print view columns======================================"+printViewColumns);
                    request.setAttribute("title_map", titleMap);
                }

                if (request != null && !columnTitleMap.isEmpty()) {
                    request.setAttribute("column_and_title_map", columnTitleMap);
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append(" ");
                }

                // SQL_FROM, after template evaluation, becomes the start of sb. The final query
                // places sb directly after the inner select list, so this text must open with the
                // FROM clause.
                if (mrbSql != null) {

                    String parsedMrbSql = null;
                    String colStr = null;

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

                    sb.append(mrbSql);

                    // With templates active, the select, group-by and inner column lists are
                    // evaluated. Each "col<i>" prefix is rebuilt from the evaluated expression,
                    // replacing the raw one from the column loop; a null evaluation keeps the
                    // earlier prefix.
                    if (wm != null) {
                        parsedSelect = WmUtil.evaluateAsString(wm, wmContext, selectString.toString());
                        parsedGroupBy = WmUtil.evaluateAsString(wm, wmContext, groupString);
                        parsedSelectedColumns = WmUtil.evaluateAsString(wm, wmContext, selectedColumns.toString());
                        int colSize = col.size();
                        for (int i = 0; i < colSize; i++) {
                            Map currRow = (HashMap) col.get(i);
                            String rowColumn = currRow.get("column").toString();
                            colStr = WmUtil.evaluateAsString(wm, wmContext, rowColumn);
                            String rowType = currRow.get("type").toString();
                            if (colStr != null) {
                                if (!"D".equalsIgnoreCase(rowType) && !"M".equalsIgnoreCase(rowType)) {
                                    if (CommonUtil.isNumericColumns(rowType)) {

                                        queryMap.put("col" + i, "select distinct ifnull(" + colStr + ",0)");
                                    } else {
                                        queryMap.put("col" + i, "select distinct (case when " + colStr + " = '' then '-' else ifnull(" + colStr + ",'-') end) ");
                                    }
                                } else {
                                    queryMap.put("col" + i, "select distinct ifnull(" + colStr + ",'')");
                                }
                            }
                        }
                    }

                }
               
                String catjoin = null;
                boolean categoryFlag = CommonUtil.checkCategoryReport(con, qid, productId);

                if (categoryFlag) {
                    catjoin = RFWSQLUtil.getCategoryJoinQueryString(request, con, qid, productId);
                }
                // A non-blank category join is appended right after the FROM text, before any
                // WHERE.
                catjoin = CommonUtil.getNullCheckedValue(catjoin);
                categoryFlag = false;
                if (catjoin != null) {
                    sb.append(" ");
                    sb.append(catjoin);
                    categoryFlag = true;
                }
                if (!categoryFlag) {
                    categoryFlag = RFWSQLUtil.isModifiedCategoryReport(con, qid, productId);
                }
                // whereStringAvaiable records whether sb already has a WHERE, so each later
                // condition starts with either WHERE or AND. SQL_WHERE needs more than one
                // non-blank character. The web reporter gets "WHERE 1 = 1" so later clauses can
                // start with AND.
                boolean whereStringAvaiable = false;
                if ((sqlWhere != null) && (sqlWhere.trim().length() > 1)) {
                    sb.append(" WHERE ");
                    whereStringAvaiable = true;
                    String parsedSQLWHERE = null;
                    if (wm != null) {
                        parsedSQLWHERE = WmUtil.evaluateAsString(wm, wmContext, sqlWhere);
                        if (parsedSQLWHERE != null) {
                            sqlWhere = parsedSQLWHERE;
                        }
                    }

                    sb.append(sqlWhere);

                } else if (CommonUtil.checkWebReporter() && !mrbGroupQuery) {
                    sb.append(" WHERE 1 = 1");
                    whereStringAvaiable = true;
                }

                // Filters are built from the report's own parameter list even when a sub-report
                // swapped in another one above.
                if (orgParamList != null && orgParamList.trim().length() > 0) {
                    paramList = orgParamList;
                }
                boolean isMRBTimeFilter = false;
                boolean isMRBFilter = false;
                // isMRBFilter needs TIME_FILTER "1" and a date filter. isMRBTimeFilter needs both
                // a filter list and a date filter, plus "monthrangefilter_dt" in the list.
                if ("1".equalsIgnoreCase(timeFilter) && (srbDateFilter != null) && srbDateFilter.length() > 0) {
                    isMRBFilter = true;
                }
                if (filterList != null && srbDateFilter != null) {
                    if (filterList.indexOf("monthrangefilter_dt") >= 0) {
                        isMRBTimeFilter = true;
                    } else {
                        isMRBTimeFilter = false;
                    }
                }

                String filterQuery = null;
                String havingFilter = null;

                // The helper returns the WHERE condition first and the HAVING condition second,
                // using the field metadata gathered in hmap.
                String[] filters = RFWSQLUtil.getFilterQuery(con, qid, request, hmap, paramList, paramCondition, srbDateFilter, isMRBTimeFilter, isMRBFilter, wm, wmContext, productId, dateReplace,loginId);
                filterQuery = filters[0];
                havingFilter = filters[1];

                if (debug) {
                    LOGGER.log(Level.INFO, "filter_query={0}", filterQuery);
                    LOGGER.log(Level.INFO, "having_filter={0}", havingFilter);
                }
                srInvType = CommonUtil.getNullCheckedValue(srInvType);
                // Example: INVOICE_TYPE "s.inv_type" with invType 2 appends " AND s.inv_type = 2",
                // or " WHERE s.inv_type = 2" when no WHERE exists yet. An invType of 0 adds
                // nothing.
                if (srInvType != null && invType != 0) {
                    if (!whereStringAvaiable) {
                        sb.append(" WHERE ");
                        whereStringAvaiable = true;
                    } else {
                        sb.append(" AND ");
                    }
                    sb.append(srInvType + " = " + invType);
                }
                if (havingFilter != null && havingFilter.trim().length() > 0) {
                }

                if (filterQuery != null && filterQuery.trim().length() > 0) {
                    if (!whereStringAvaiable) {
                        sb.append(" WHERE ");
                        whereStringAvaiable = true;
                    } else {
                        sb.append(" AND ");
                    }
                    sb.append(filterQuery);
                }
                if (dateFilter != null) {
                    sb.append(dateFilter);
                }
                if (bfilter != null && bfilter.trim().length() > 0) {
                    if (sb.toString().contains("WHERE")) {
                        sb.append(" AND ");
                    } else {
                        sb.append(" WHERE ");
                        whereStringAvaiable = true;
                    }
                    sb.append(bfilter);
                }
                if (purchaseTypeFilter != null) {
                    sb.append(purchaseTypeFilter);
                }
                rs3 = null;
                // The builder itself is handed to the matrix-items helper, together with the
                // report and outlet ids.
                RFWSQLUtil.getQueryForMatrixItems(con, sb, qid, productId);

                LOGGER.log(Level.INFO, "formed query={0}", sb.toString());

                String groupByStr = null;
                String taxType = request != null ? (String) request.getSession().getAttribute("taxType") : null;
                

                // The report's own group-by goes inside the inner select and is stored under
                // "groupBy" for constructPivotData's distinct-value queries.
                groupByStr = RFWSQLUtil.getMainQueryGroupBy(loginId, productId, qid, false, con, wm, wmContext, taxType);
                queryMap.put("groupBy", groupByStr);

                // A condition query containing "UnIoN AlL" is taken as "SELECT * FROM ( part1
                // UnIoN AlL part2 ) mar_qry". The wrapper is stripped, each half gets its own
                // two-level query, and an outer query regroups the union by row and column
                // aliases. The text must contain ") mar_qry", or substring fails and the catch
                // rethrows.
                if (sb.indexOf("UnIoN AlL") > 0) {
                    String conditionQry = sb.toString();
                    conditionQry = conditionQry.replace("SELECT * FROM (", "");

                    conditionQry = conditionQry.substring(0, conditionQry.indexOf(") mar_qry"));

                    String qry1 = "";
                    String qry2 = "";

                    if (parsedSelect != null) {
                        qry1 = parsedSelect;
                        qry2 = parsedSelect;
                    } else {
                        qry1 = selectString.toString();
                        qry2 = selectString.toString();
                    }
                    String[] uniAry = conditionQry.split("UnIoN AlL");
                    qry1 = qry1 + " " + "from ( select ";
                    qry2 = qry2 + " " + "from ( select ";
                    if (parsedSelectedColumns != null) {
                        qry1 = qry1 + parsedSelectedColumns + " ";
                        qry2 = qry2 + parsedSelectedColumns + " ";
                    } else {
                        qry1 = qry1 + selectedColumns + " ";
                        qry2 = qry2 + selectedColumns + " ";
                    }
                    qry1 = qry1 + " " + uniAry[0];
                    qry2 = qry2 + " " + uniAry[1];
                    if (groupByStr != null) {
                        qry1 = qry1 + " " + "GROUP BY " + groupByStr;
                        qry2 = qry2 + " " + "GROUP BY " + groupByStr;

                    }
                    qry1 = qry1 + " ) inrQry ";
                    qry2 = qry2 + " ) inrQry ";
                    if (parsedGroupBy != null) {
                        qry1 = qry1 + " " + parsedGroupBy;
                        qry2 = qry2 + " " + parsedGroupBy;
                    } else {
                        qry1 = qry1 + " " + groupString;
                        qry2 = qry2 + " " + groupString;
                    }
                    queryString.setLength(0);
                    queryString.append(selectUnionString);
                    queryString.append(" from (");
                    queryString.append(qry1);
                    queryString.append(" union all ");
                    queryString.append(qry2);
                    queryString.append(" ) tbl group by ");
                    // orderString " order by  row0,col0" minus "order by" becomes the group list,
                    // so the tail reads "tbl group by    row0,col0  order by  row0,col0".
                    queryString.append(orderString.replace("order by", "") + " " + orderString);
                } else {
                    // Example result: "SELECT  ... as row0, ... as col0,SUM(innerData0) data0 from
                    // ( select item AS innerRow0,branch AS innerColumn0,qty AS innerData0 FROM ...
                    // WHERE ... GROUP BY ...) inrQry  Group by  innerRow0,innerColumn0 order by
                    // row0,col0".
                    if (parsedSelect != null) {
                        queryString.append(parsedSelect);
                    } else {
                        queryString.append(selectString);
                    }
                    queryString.append(" from ( select ");
                    if (parsedSelectedColumns != null) {
                        queryString.append(parsedSelectedColumns);
                    } else {
                        queryString.append(selectedColumns);
                    }
                    queryString.append(" ");
                    LOGGER.log(Level.INFO, "PivotQuery::::::::::::sb string::::::" + sb);
                    queryString.append(sb);
                    if (groupByStr != null) {
                        queryString.append(" GROUP BY ").append(groupByStr);
                    }
                    queryString.append(") inrQry ");
                    if (parsedGroupBy != null) {
                        queryString.append(parsedGroupBy);
                    } else {
                        queryString.append(groupString);
                    }
                    if (orderString != null) {
                        queryString.append(orderString);
                    }
                }
                LOGGER.log(Level.INFO, "PivotQry::::::"+queryString.toString());
                // The key is spelled "conditonQry", and constructPivotData reads it under that
                // spelling.
                queryMap.put("conditonQry", sb.toString());
                queryMap.put("pivotQuery", queryString.toString());

            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
                throw new SmartReportException(ex.getMessage());
            } finally {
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
                if (stmt3 != null) {
                    try {
                        stmt3.close();
                        stmt3 = null;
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
            if (request != null) {
                // Exposes the condition-query builder itself as mainQuery; it is not reached when
                // the block above throws.
                request.setAttribute("mainQuery", sb);
            }

            return queryMap;

        }
        // Reached only when no row field was chosen.
        return null;
    }

    /**
     * True when the expression contains sum, count, max, min or avg, in any case, followed by
     * optional spaces and "(". Examples: "SUM(qty)" and "max (price)" match, while "summary" does
     * not. rowType plays no part in the test.
     */
    private static boolean checkColumnType(String rowColumn, String rowType) {

        boolean flg = false;
        if (rowColumn.matches(".*[Ss][Uu][Mm]\\s*\\(.*")) {
            flg = true;
        } else if (rowColumn.matches(".*[Cc][Oo][Uu][Nn][Tt]\\s*\\(.*")) {
            flg = true;
        } else if (rowColumn.matches(".*[Mm][Aa][Xx]\\s*\\(.*")) {
            flg = true;
        } else if (rowColumn.matches(".*[Mm][Ii][Nn]\\s*\\(.*")) {
            flg = true;
        } else if (rowColumn.matches(".*[Aa][Vv][Gg]\\s*\\(.*")) {
            flg = true;
        }
        return flg;
    }

    /**
     * Expects the map from getPivotQuery. The result holds "colCount" once the column layout is
     * known, then "data" (grid rows) and "cols" (distinct values per pivot column). When the
     * dynamic column count exceeds 250, only "colCount" is returned. Any failure adds "error"
     * instead of throwing.
     */
    public static Map constructPivotData(Connection con, Map pivotQry, HttpServletRequest request) {

        Map pivotDataMap = new HashMap();
        ResultSet rs = null;
        try {

            // Unboxing casts: a missing count key throws a NullPointerException, which the catch
            // turns into the "error" entry.
            int rowCount = (Integer) pivotQry.get("rowCount");
            int colCount = (Integer) pivotQry.get("colCount");
            int dataCount = (Integer) pivotQry.get("DataCount");
            String conditionQry = (String) pivotQry.get("conditonQry");
            String pivotQuery = (String) pivotQry.get("pivotQuery");
            List pivotData = new ArrayList();

            List cols = new ArrayList();
            Map colsCount = new HashMap();
            int totColumnCount = 1;
            String pivotColumn = null;

            boolean aggregateFlg = false;

            String groupBy = "";

            // Same union unwrapping as getPivotQuery; the cut point is found in upper case, but
            // the substring is taken from the original text.
            if (conditionQry.indexOf("UnIoN AlL") > 0) {
                conditionQry = conditionQry.replace("SELECT * FROM (", "");
                conditionQry = conditionQry.substring(0, conditionQry.toUpperCase().indexOf(" ) MAR_QRY"));
            }

            // The report group-by also applies to the distinct-value queries, so they see the same
            // groups as the pivot query.
            if (pivotQry.get("groupBy") != null && pivotQry.get("groupBy").toString().length() > 0) {
                groupBy = " GROUP BY " + pivotQry.get("groupBy");
            }

            for (int i = 0; i < colCount; i++) {

                String colQry = " ";
                aggregateFlg = false;
                pivotColumn = pivotQry.get("col" + i).toString().toUpperCase();

                // Example: "SELECT DISTINCT COL FROM (select distinct ifnull(br,'') col <half1>
                // GROUP BY g union all select distinct ifnull(br,'') col <half2> GROUP BY g) tbl
                // order by 1".
                if (conditionQry.indexOf("UnIoN AlL") > 0) {
                    String[] uniAry = conditionQry.split("UnIoN AlL");
                    colQry = "SELECT DISTINCT COL FROM (" + pivotQry.get("col" + i) + " col " + uniAry[0] + groupBy + " union all " + pivotQry.get("col" + i) + " col " + uniAry[1] + groupBy + ") tbl order by 1";
                } else {
                    // An aggregate's value depends on the GROUP BY groups, so it is computed in an
                    // inner select with the DISTINCT removed, and distinct values are taken
                    // outside it. Example: "select distinct col from ( select  IFNULL(SUM(QTY),0)
                    // AS col FROM ...  GROUP BY g) inr order by 1".
                    if (pivotColumn.contains("SUM(") || pivotColumn.contains("MAX(") || pivotColumn.contains("GROUP_CONCAT(") || pivotColumn.contains("MIN(") || pivotColumn.contains("AVG(") || pivotColumn.contains("COUNT(")) {
                        colQry = "select distinct col from ( select ";
                        aggregateFlg = true;
                        pivotColumn = pivotColumn.replace("SELECT DISTINCT", "");
                    }
                    // Example without aggregates: " SELECT DISTINCT IFNULL(BRANCH,'') AS col FROM
                    // ... order by 1". Ordering by the value fixes the order of column groups in
                    // the grid.
                    colQry = colQry + pivotColumn + " AS col " + conditionQry + " " + groupBy;
                    if (aggregateFlg) {
                        colQry = colQry + ") inr";
                    }
                    colQry = colQry + " order by 1";
                }
                List colData = new ArrayList();
                LOGGER.log(Level.INFO, "COlQRY:::::::::::::::::::::::::::" + colQry);

                if (colQry == null) {
                    cols.add(i, colData);
                    continue;
                }
                rs = DatabaseUtil.getResultSet(con, colQry);
                int count = 0;
                while (rs.next()) {

                    colData.add(rs.getString(1));
                    count++;
                }
                rs.close();
                rs = null;
                // The number of dynamic column groups is the product of the distinct counts, with
                // empty columns skipped. Example: 3 branches and 4 months give 12.
                if (count > 0) {
                    totColumnCount = totColumnCount * count;
                }
                /**
                 * Restricting the dynamic columns to 250
                 */
                if (totColumnCount > 250) {
                    // Leaves the loop before this column's count and values are recorded.
                    break;
                }
                colsCount.put("col" + i, count);
                cols.add(i, colData);
            }
            // Only "colCount" is returned, which tells the caller the pivot is too wide.
            if (totColumnCount > 250) {

                pivotDataMap.put("colCount", totColumnCount);
                return pivotDataMap;
            }
            // Each column group holds one cell per data field. Example: 12 groups times 2 data
            // fields give 24 cells, and the 250 limit is checked again.
            totColumnCount = totColumnCount * dataCount;

            /**
             * Restricting the dynamic columns to 250
             */
            pivotDataMap.put("colCount", totColumnCount);
            if (totColumnCount > 250) {
                return pivotDataMap;
            }
            String colStr = null;
            if (pivotQuery != null) {

                // For databaseType 2 the caller's connection is switched to read-uncommitted;
                // nothing here switches it back.
                if (ConnectionUtil.databaseType == 2) {
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }

                // The query's order by sorts on row then column aliases, so all result rows for
                // one grid row arrive together. That is why only the last grid row is compared.
                rs = DatabaseUtil.getResultSet(con, pivotQuery);

                while (rs.next()) {
                    int dtaCount = pivotData.size();
                    boolean addNewline = true;
                    int currRow = 0;

                    // Row labels are compared case-insensitively, with nulls read as "-". Any
                    // difference starts a new grid row.
                    if (dtaCount > 0) {

                        currRow = dtaCount - 1;
                        List row = (List) pivotData.get(currRow);
                        for (int y = 0; y < rowCount; y++) {
                            colStr = rs.getString(y + 1);
                            if (colStr == null) {
                                colStr = "-";
                            }
                            addNewline = false;
                            if (!((String) row.get(y)).equalsIgnoreCase(colStr)) {
                                addNewline = true;
                                break;
                            }
                        }
                    }
                    if (addNewline) {
                        // A new grid row holds the row labels and then totColumnCount cells of
                        // "0", so combinations missing from the result show "0". Example: 1 row
                        // field and 24 cells give width 25.
                        int initSize = rowCount + totColumnCount;
                        List row = new ArrayList();
                        for (int k = 0; k < initSize; k++) {

                            if (k < rowCount) {
                                row.add(rs.getString(k + 1));
                            } else {
                                row.add("0");
                            }
                        }
                        pivotData.add(row);
                        currRow = pivotData.size() - 1;
                    }

                    // Mixed-radix offset: each column value's position is multiplied by dataCount
                    // and by the counts of all later columns. Example: values [A,B,C] and [X,Y]
                    // with 2 data fields, where (B,Y) gives 1*2*2 + 1*2 = 6, then 7 after one row
                    // label.
                    int colIdx = 0;
                    for (int colPos = 0; colPos < colCount; colPos++) {

                        List colDataArray = (List) cols.get(colPos);
                        String dbVal = rs.getString(rowCount + colPos + 1);

                        if (dbVal == null) {
                            dbVal = "-";
                        }
                        int colDataArraylen = colDataArray.size();
                        // A value missing from the distinct list adds nothing, so it falls into
                        // the first group.
                        for (int y = 0; y < colDataArraylen; y++) {
                            if (((String) colDataArray.get(y)).equalsIgnoreCase(dbVal)) {
                                int idx = y * dataCount;
                                for (int x = colPos + 1; x < colCount; x++) {

                                    idx *= (Integer) colsCount.get("col" + x);
                                }
                                colIdx += idx;
                                break;
                            }
                        }
                    }
                    colIdx = rowCount + colIdx;

                    // Data values fill consecutive cells from the computed offset. A null leaves
                    // the "0", and a later result row for the same cell overwrites it.
                    for (int dataPos = 0; dataPos < dataCount; dataPos++) {
                        colStr = rs.getString(rowCount + colCount + dataPos + 1);

                        List row = (List) pivotData.get(currRow);
                        if (colStr != null) {
                            row.set(colIdx + dataPos, colStr);
                        }
                    }
                }
                rs.close();
                rs = null;
            }
            // The position of each entry in "cols" matches its pivot column, "col<i>", in the
            // query map.
            pivotDataMap.put("data", pivotData);
            pivotDataMap.put("cols", cols);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, EXCEPTION, e);
            pivotDataMap.put("error", "Error while constructing pivot");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, EXCEPTION, e);
            }
        }
        return pivotDataMap;
    }
    /**
     * Default for the tablet and mobile flags, and the value that marks a desktop session in the
     * print-view check.
     */
    private static final String STR_FALSE = "FALSE";

    private static final String LABLE_DATE_FILTER = "DATE_FILTER";

    private static final String LABLE_DATE_REPLACE = "DATE_REPLACE";

    private static final String LABLE_SQL_COLUMN = "SQL_COLUMN";

    private static final String LABLE_COL_TITLE = "COL_TITLE";
    private static final String LABLE_MONTH_RANGE_FILTER = "monthrangefilter_dt";
    /**
     * When true, extra INFO logs trace the query id, date rewriting and the filter strings.
     */
    private static boolean debug = false;
    /**
     * Looked up by the literal name "RFWSQLUtil.class", so this class's output is configured under
     * that name.
     */
    private static final Logger LOGGER = Logger.getLogger("RFWSQLUtil.class");
}
