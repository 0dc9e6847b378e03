package com.rennero.common.rfw.version2.util;

import com.rennero.common.rfw.util.APIErrorCodes;
import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.Lang;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger("RFWCommonUtil.class");
    
    private static boolean isWebReporter = false;

    /**
     * Position given to the columns inserted from the procedure views; starts at 500.
     */
    private static int position = 500;

    private static String dateFilterColumn = null;

    private static String dateFilterTitle = "";

    /**
     * @param con Connection to DB
     * @param response HttpServletResponse response
     * @param reportId selected report id
     * @param relatedReportId related Report Id
     * @throws SmartReportException SmartReportException
     * @throws SQLException SQLException
     */
    public static void deleteRelatedReport(Connection con, HttpServletResponse response, int reportId,
            String relatedReportId) throws SmartReportException, SQLException {
        String query = "";
        ResultSet rs = null;
        int count;
       
        try {
            rs = DatabaseUtil.getResultSet(con," select count(RR_CHILD_REPORT_ID) from SR_RELATED_REPORT "
                    + "where RR_PARENT_REPORT_ID = " + reportId + " and RR_CHILD_REPORT_ID = "
                    + relatedReportId);
            if(rs.next()){
                    count = rs.getInt(1);
                    if(count<=0){
                        response.getWriter().write(APIErrorCodes.Errors.NO_RELATED_REPORT.toString());
                        return;
                    }
            }
                query = "DELETE FROM SR_RELATED_REPORT " + "WHERE RR_PARENT_REPORT_ID="
                        + reportId + " AND RR_CHILD_REPORT_ID=" + relatedReportId
                        + " ";
                DatabaseUtil.executeQuery(con, query);
                response.getWriter().write(getSuccessResponseMsg("Related Report removed successfully"));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "exception while removing the related reports ");
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

    }

    /**
     * @param con Connection con
     * @param reportId Report Id
     * @param srbDateColumn date column of the report base
     * @throws SQLException SQLException
     * @throws SmartReportException
     */
    public static void setDateFilterColumnAndTitle(Connection con, int reportId, String srbDateColumn)
            throws SQLException, SmartReportException {
        ResultSet rs = null;
        String outletFilter = "";
        String tempDate = null;
        StringBuilder query = new StringBuilder(150);
        try {

            tempDate = getNullCheckedValue(srbDateColumn);
            query.setLength(0);
            query.append("SELECT SQL_COLUMN, COL_TITLE FROM SR_REPORT_FIELD "
                    + "WHERE 1=1 ");
            query.append(outletFilter).append(" ");
            query.append("AND REPORT_ID = ").append(reportId).append(" " + "AND IS_COL_NEED = 1 ");
            if (tempDate != null) {
                query.append("AND SQL_COLUMN like '").append(tempDate.replaceAll("'", "''")).append("'");
            } else {
                query.append("AND COL_TYPE = 'D'");
            }

            rs = DatabaseUtil.getResultSet(con, query.toString());
            String tempDateColumn = null;
            String tempDateTitle = null;
            if (rs.next()) {
                tempDateColumn = rs.getString("SQL_COLUMN");
                tempDateTitle = getTitleForDisplay(rs.getString("COL_TITLE"));
            }
            rs.close();
            rs = null;

            tempDateColumn = getNullCheckedValue(tempDateColumn);
            tempDateTitle = getNullCheckedValue(tempDateTitle);
            tempDate = (tempDate == null) ? "" : tempDate;

            tempDateColumn = (tempDateColumn == null) ? tempDate : tempDateColumn;
            tempDateTitle = (tempDateTitle == null) ? "" : tempDateTitle;
            dateFilterColumn = tempDateColumn;
            dateFilterTitle = tempDateTitle;
            LOGGER.log(Level.FINE, "Date Column is : " + dateFilterColumn);
            LOGGER.log(Level.FINE, "Date Title is  : " + dateFilterTitle);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * @return MRB Date Filter Column
     */
    public static String getMrbDateFilterColumn() {
        return dateFilterColumn;
    }

    /**
     * Resets the DateFilterColumn Variable
     */
    public static void setMrbDateFilterColumn() {
        dateFilterColumn = null;
        dateFilterTitle = "";
    }

    private static String getDateParamAppenedXLink(String customizedXlink) {
        if (!isWebReporter) {
            return customizedXlink;
        }
        String customizedCloneXlink = customizedXlink;
        StringBuilder dateAddedXlink = new StringBuilder(150);
        dateAddedXlink.setLength(0);
        if (customizedCloneXlink == null || customizedCloneXlink.indexOf('\'') <= 0) {
            return customizedCloneXlink;
        }
        String[] splittedXlinkArray = customizedCloneXlink.split("'");
        for (String partOfUrl : splittedXlinkArray) {
            if (partOfUrl.indexOf(".do") > -1) {
                partOfUrl = partOfUrl + "&fromdate=$fromdate&todate=$todate";
            }
            if (dateAddedXlink.length() > 0) {
                dateAddedXlink.append("'");
            }
            dateAddedXlink.append(partOfUrl);
        }
        if (dateAddedXlink.length() > 0) {
            customizedCloneXlink = dateAddedXlink.toString();
        }

        return customizedCloneXlink;
    }

    /**
     * @param value String to be checked for null.
     * @return a new value of null if value is an empty String.
     */
    public static String getNullCheckedValue(String value) {
        return getNullCheckedValue(value, new String[]{});
    }

    /**
     * @param value String to be checked for removed
     * @param addtionalValues String array tobe removed.
     * @return new Value of Null , if value is present in the AdditionalValues array ignoring the case.
     *
     */
    public static String getNullCheckedValue(String value, String[] addtionalValues) {
        String tempVal = value;
        if (tempVal != null && tempVal.trim().length() < 1) {
            tempVal = null;

        } else if ("null".equalsIgnoreCase(tempVal)) {
            tempVal = null;
        }
        if (tempVal != null) {
            tempVal = tempVal.trim();
            for (int i = 0; i < addtionalValues.length; i++) {
                if (addtionalValues[i].equalsIgnoreCase(tempVal)) {
                    tempVal = null;
                    return tempVal;

                }
            }
            return tempVal;
        } else {
            return tempVal;
        }
    }

    private static String keyWordCheck(String title) {
        String orgTitle = title;
        String[] keywords = {
                "GROUP", "ORDER", "SIZE", "USER", "ADD", "FROM", "CHECK", "AUTHORIZATION", "TABLE", "TRANSACTION"
            };
        for (String tempTitle : keywords) {
            if (tempTitle.equalsIgnoreCase(title)) {
                orgTitle = title + "_";
            }

        }
        return orgTitle;
    }

    /**
     * @param srTitle Column Title
     * @return Customized Title Name with out any Key Words
     */
    public static String getCustomizedTitleName(String srTitle) {
        String srTitleClone = srTitle;
        if (srTitleClone.indexOf('%') > 0) {
            srTitleClone = srTitleClone.trim().replaceAll("%", "_P_");
        }
        if (srTitleClone.indexOf('(') > 0) {
            srTitleClone = srTitleClone.trim().replace("(", "_O_");

        }
        if (srTitleClone.indexOf(')') > 0) {
            srTitleClone = srTitleClone.trim().replace(")", "_C_");
        }
        srTitleClone = srTitleClone.trim().replaceAll("[^\\w]", "_");
        Pattern digitPattern = Pattern.compile("^\\d.");
        Matcher digitMatcher = digitPattern.matcher(srTitleClone.trim());
        if (digitMatcher.find()) {
            if (ConnectionUtil.databaseType == 1) {
                srTitleClone = "\"" + srTitleClone + "\"";
            } else {
                srTitleClone = "_" + srTitleClone;
            }
        }
        srTitleClone = keyWordCheck(srTitleClone);
        return srTitleClone;
    }

    public static String getTitlereplace(String title) {
        String tempTitle = title.toUpperCase();
        if (tempTitle.startsWith("RCOL.")) {
            String strColumnNames = tempTitle.replace("RCOL.", "RCOL_");
            tempTitle = Lang.get(strColumnNames);
            return tempTitle;
        } else {
            return tempTitle;
        }

    }

    /**
     * @param toFind Character to find
     * @param finder String to search in
     * @return total occurrences
     */
    private static int getOccurrencesOf(char toFind, String finder) {
        int occurrences = 0;
        char[] charArray = finder.toCharArray();
        for (char c : charArray) {
            if (c == toFind) {
                ++occurrences;
            }
        }
        return occurrences;
    }

    /**
     * @param currencyFormat currency format to convert
     * @param decimalDigits number of decimal digits
     * @return the converted currency format, "0.00" when it has no or several dots
     */
    public static String parseCurrency(String currencyFormat, int decimalDigits) {
        int dotOccurrences = getOccurrencesOf('.', currencyFormat);
        if (dotOccurrences > 1) {
            currencyFormat = "0.00";
        }
        else if (dotOccurrences == 1) {
            currencyFormat = currencyFormat.substring(0, currencyFormat.indexOf("."));
            currencyFormat = currencyFormat.substring(0, currencyFormat.length() - 1) + "0";
            if (decimalDigits > 0) {
                currencyFormat = currencyFormat + ".";
                for (int dd = 0; dd < decimalDigits; ++dd) {
                  currencyFormat = currencyFormat + "0";
                }
            }
        }
        else {
            currencyFormat = "0.00";
        }
        return currencyFormat;
    }

    /**
     * @param con Connection to DB
     * @param decimalDigits number of decimal digits
     * @return currency format read from view_report_format, or the default one
     */
    public static String getCurrencyFormatForJasper(Connection con, int decimalDigits) {
        String currencyFormat = "##,##,##,##0.00";
        ResultSet rs = null;
        try {
            rs = DatabaseUtil.getResultSet(con, "select CURRENCY_FORMAT from view_report_format");
            if (rs.next()) {
                currencyFormat = rs.getString(1);
                currencyFormat = parseCurrency(currencyFormat, decimalDigits);
                LOGGER.log(Level.INFO, "Inside the  currencyFormat");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting currency format: " + e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception eRs) {
                    LOGGER.log(Level.SEVERE, "Exception while closing result set: " + eRs);
                }
            }
        }
        return currencyFormat;
    }

    /**
     * @param title Title taken from database
     * @return Title for display with space instead of underscore
     */
    public static String getTitleForDisplay(String title) {
        String tempTitle = title;
        LOGGER.log(Level.INFO, "..., CommonReport ^^^^^^^^^^^^^^^^^^^^^^^^ ::: {0}", tempTitle);
        if (!CommonUtil.isWebReporter
                && ("RETAILOUTLETID".equalsIgnoreCase(tempTitle) || "RETAIL_OUTLET_ID"
                        .equalsIgnoreCase(tempTitle))) {
            tempTitle = "OUTLET NAME";
        }
        tempTitle = tempTitle.replaceAll("[_][pP][_]", "%");
        tempTitle = tempTitle.replaceAll("[_][0][_]", "(");
        tempTitle = tempTitle.replaceAll("[_][cC][_]", ")");
        tempTitle = tempTitle.replaceAll("\"", "");

        String tempTitleForRcol = tempTitle.toUpperCase();
        String t2;
        if (tempTitleForRcol.startsWith("RCOL_")) {
            t2 = tempTitleForRcol.replace("RCOL_", "RCOL.");
            t2 = t2.toLowerCase();
            tempTitleForRcol = Lang.get(t2);
            return tempTitleForRcol;
        } else if (tempTitleForRcol.startsWith("RCOL.")) {
            String strColumnNames = tempTitleForRcol.replace("RCOL.", "rcol.");
            tempTitleForRcol = Lang.get(strColumnNames);
            return tempTitleForRcol;
        }

        tempTitle = tempTitle.trim().replaceAll("_", " ");
        return tempTitle;
    }

    /**
     * Inserts or updates the columns of the procedure views in SR_REPORT_FIELD, without a
     * request and with no separate ERP connection.
     *
     * @param con Database Connection Object
     * @param viewNameList Array of view which has to be updated
     * @param fixedcolList number of fixed columns for each view in viewNameList
     * @param reportId Report Id
     * @param productId Retail Outlet Id
     * @throws SQLException SQLException
     * @throws SmartReportException SmartReportException
     */
    public static void updateDynamicProcedureValues(Connection con, String[] viewNameList,
            String[] fixedcolList, int reportId, int productId) throws SQLException,
            SmartReportException {
        updateDynamicProcedureValues(null, con, viewNameList, fixedcolList, reportId, productId, null);

    }

    /**
     * Inserts or updates each column of the procedure views in SR_REPORT_FIELD.
     *
     * @param request HttpServletRequest object
     * @param con Database Connection Object
     * @param retviewnameList Array of view which has to be updated
     * @param fixedcolList number of fixed columns for each view in retviewnameList
     * @param qid Report Id
     * @param productId Retail Outlet Id
     * @param erpCon ERP Connection, used instead of con when not null
     * @throws SQLException SQLException
     * @throws SmartReportException SmartReportException
     */
    public static void updateDynamicProcedureValues(HttpServletRequest request, Connection con,
            String[] retviewnameList, String[] fixedcolList, int qid, int productId, Connection erpCon)
            throws SQLException, SmartReportException {

        ResultSet rsView = null;
        boolean sumColumnExist = false;
        int colGroupby = 0;
        int colPosition = 0;
        Connection resourceCon = null;
        ResultSet rsCatgeoryColQuery = null;
        try {
            String resourceName = getDsName(erpCon == null ? con : erpCon, request, qid, productId);
            LOGGER.log(Level.INFO, "Resource Name : {0}", resourceName);
            resourceCon = ConnectionUtil.getConnection(resourceName);
            con.setAutoCommit(true);
            StringBuilder query = new StringBuilder(250);
            String viewRetailFilter = "";
            if (!CommonUtil.isWebReporter) {
                viewRetailFilter = " WHERE RETAIL_OUTLET_ID = " + productId;
            }
            updateExistingToDeleteRecords(con, qid, productId, erpCon);
            int[] positions = getFieldPositionAndGroupByValue(con, qid, productId, erpCon);
            colPosition = positions[0];
            colGroupby = positions[1];
            int width = 15;
            int hide = 0;
            int hidePrint = 0;
            int mobileHide = 0;
            sumColumnExist = getSumColumnExist(con, qid, productId, erpCon);
            ArrayList<ArrayList<String>> retViewColumns = new ArrayList<ArrayList<String>>(0);
            for (int i = 0; i < retviewnameList.length; i++) {
                ArrayList<String> viewColumns = new ArrayList<String>();
                String viewname = retviewnameList[i];
                int fixedcol = Integer.parseInt(fixedcolList[i]) + 1;
                if (rsView != null) {
                    rsView.close();
                    rsView = null;
                }
                rsView = DatabaseUtil.getResultSet(resourceCon, "select * from " + viewname
                        + viewRetailFilter);
                ResultSetMetaData rsViewMetadata = rsView.getMetaData();
                int columncount = rsViewMetadata.getColumnCount();
                for (int j = fixedcol; j <= columncount; j++) {
                    String fieldName = rsViewMetadata.getColumnName(j);
                    String fieldType = null;
                    int columnTypeValue = rsViewMetadata.getColumnType(j);
                    LOGGER.log(Level.INFO, "fieldName =>" + fieldName + "-" + columnTypeValue);
                    if (columnTypeValue == Types.VARCHAR) {
                        fieldType = "T";
                    } else if (columnTypeValue == Types.TIMESTAMP) {
                        fieldType = "D";
                    } else {
                        // Numeric is the default type for all other columns.
                        fieldType = "N";
                    }
                    int fieldTotal = getFieldTotalValue(viewname, fieldType);
                    String titleName = getTitleNameFromView(viewname, fieldName);
                    String columnName = getColumnNameFromView(viewname, fieldName, sumColumnExist,
                            fieldType);
                    titleName = titleName.replace('_', ' ');
                    boolean groupByEnable = false;
                    if (sumColumnExist && checkDateTypes(viewname, fieldName, fieldType)) {
                        groupByEnable = true;
                        colGroupby++;
                    }
                    boolean availability = checkExistingToDeleteRecords(con, qid, productId,
                            erpCon, titleName);
                    if (availability) {
                        LOGGER.log(Level.INFO, "Procedure Column Already Exists " + titleName);
                        query.append("UPDATE SR_REPORT_FIELD SET  SQL_COLUMN ='")
                                .append(columnName).append("' ,")
                                .append("COL_POSITION= ").append(position)
                                .append(", IS_COL_NEED = 1 ,IS_MOBILE_HIDE=1").append(" WHERE REPORT_ID =").append(qid)
                                .append(" ").append(" AND RETAIL_OUTLET_ID = ").append(productId)
                                .append("").append(" AND IS_PROCEDURE_DELETE = 1 ")
                                .append(" AND COL_DEFAULT_TITLE='").append(titleName)
                                .append("'");

                        DatabaseUtil.executeQuery(erpCon == null ? con : erpCon, query.toString());
                        ++position;
                        query.setLength(0);
                        viewColumns.add(columnName);
                    } else {
                        LOGGER.log(Level.INFO, "Procedure column newly inserted for  " + titleName);
                        query.append("INSERT INTO SR_REPORT_FIELD (REPORT_ID,SQL_COLUMN,COL_TITLE,"
                                + "COL_DEFAULT_TITLE,COL_ORDERBY,COL_POSITION,");
                        query.append("COL_WIDTH,IS_GROUPED,IS_TOTAL,IS_HIDE,IS_EXPORT_HIDE,COL_TYPE, ");
                        query.append("COL_SELECTED, ");
                        query.append("IS_FORMULA,IS_FILTER, ");
                        query.append("LOV_FLDNAME,LOV_TABNAME,LOV_KEYFIELD,COL_GROUPBY,LOV_WHEREFIELD, ");
                        query.append("IS_PROCEDURE_DELETE,IS_REMOVED,");
                        query.append("IS_MOBILE_HIDE,RETAIL_OUTLET_ID,IS_COL_NEED,IS_TAB_HIDE) VALUES ");
                        query.append("(" + qid + ", '" + columnName + "', '" + titleName + "','"
                                + titleName + "',0," + position);
                        query.append("," + width + ",0," + fieldTotal + "," + hide + "," + hidePrint
                                + ",'" + fieldType);
                        query.append("',1,1,0,'','','',");
                        query.append(groupByEnable ? colGroupby : 0);
                        query.append(",'',1,0,");
                        query.append("1");
                        query.append("," + productId);
                        query.append(",1,0) ");
                        DatabaseUtil.executeQuery(erpCon == null ? con : erpCon, query.toString());
                        query.setLength(0);
                        ++colPosition;
                        ++position;
                        viewColumns.add(columnName);
                    }
                }
                retViewColumns.add(viewColumns);
            }
            if (request != null) {
                String categoryColquery = "SELECT SHOW_CATEGORY_COLUMNS FROM SR_REPORT_BASE WHERE REPORT_ID = " + qid + "  AND RETAIL_OUTLET_ID = "
                        + productId;
                rsCatgeoryColQuery = DatabaseUtil.getResultSet(con, categoryColquery);

                if (rsCatgeoryColQuery.next()) {
                    boolean toAddMainCategories = rsCatgeoryColQuery.getBoolean("SHOW_CATEGORY_COLUMNS");
                    LOGGER.log(Level.INFO, "Value of add main categories:-    " + toAddMainCategories);
                    if (toAddMainCategories) {
                        insertMainCategories(con, request, qid, productId, resourceCon);
                    }
                }

            }
            if (request != null) {
                request.setAttribute("ret_view_columns", retViewColumns);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (rsView != null) {
                try {
                    rsView.close();
                } catch (Exception ex1) {
                    LOGGER.log(Level.SEVERE, "Exception RFWCommonUtil ::", ex1);
                }
            }
            if (rsCatgeoryColQuery != null) {
                try {
                    rsCatgeoryColQuery.close();
                } catch (Exception ex1) {
                    LOGGER.log(Level.SEVERE, "Exception RFWCommonUtil ::", ex1);
                }
            }
            if (resourceCon != null) {
                resourceCon.close();
                resourceCon = null;
            }
            con.setAutoCommit(false);
        }
    }

}
