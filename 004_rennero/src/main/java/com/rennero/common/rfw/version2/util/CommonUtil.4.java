package com.rennero.common.rfw.version2.util;

import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public final class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger("RFWCommonUtil.class");

    private static boolean isWebReporter = false;

    private static void insertMainCategories(Connection con, HttpServletRequest request, int reportId, int productId, Connection resourceCon) {
        StringBuilder psQuery = new StringBuilder(500);
        StringBuilder mainCategoriesQueries = new StringBuilder(0);
        ResultSet rsMainCategories = null;
        psQuery.append("INSERT INTO SR_REPORT_FIELD (");
        psQuery.append("REPORT_ID, SQL_COLUMN, COL_TITLE, COL_POSITION, COL_TYPE, ");
        psQuery.append("COL_SELECTED,");
        psQuery.append("COL_DEFAULT_TITLE,");
        psQuery.append("COL_WIDTH,EDIT_LINK,");
        psQuery.append("RETAIL_OUTLET_ID");
        psQuery.append(") values (");
        psQuery.append("? , ? , ? , ? , 'T', ");
        psQuery.append("1,");
        psQuery.append("? , ");
        psQuery.append("15,?,");
        psQuery.append(productId);
        psQuery.append(")");
        PreparedStatement psCatInsertQuery = null;
        LOGGER.log(Level.INFO, "Selected category in filter :-   " + request.getParameter("Category Filter"));
        //--- Delete category field for this report for this branch
        try {
            DatabaseUtil.executeQuery(con, "DELETE FROM SR_REPORT_FIELD WHERE SQL_COLUMN LIKE '%DUMMYCATEGORY%' AND REPORT_ID= " + reportId + " AND RETAIL_OUTLET_ID =" + productId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while deleting categories" + e);
            return;
        }
        //----------- Fetch edit links of the other categories
        ResultSet getLinks = null;
        LinkedHashMap<String, String> links = new LinkedHashMap<String, String>();
        try {
            final String query = "SELECT SQL_COLUMN , EDIT_LINK FROM SR_CATEGORY_LINK "
                    + "WHERE REPORT_ID = " + reportId + " AND RETAIL_OUTLET_ID = " + productId
                    + " AND SQL_COLUMN <> ?";
            PreparedStatement psLinks = resourceCon.prepareStatement(query);
            psLinks.setString(1, String.valueOf(request.getParameter("Category Filter")));
            getLinks = psLinks.executeQuery();
            LOGGER.log(Level.INFO, "Query for fetching links :-   " + query);

            while (getLinks.next()) {
                links.put(getLinks.getString(1), getLinks.getString(2));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Problem while fetching link " + e);
        }
        mainCategoriesQueries.append("select  distinct MCH_CAT_DISPLAY_NAME,MCH_CAT_ANAME from MED_TYPE_MASTER inner join MED_CATEGORY_HDR ")
                .append("on MTM_TYPE_CODE = MCH_TYPE_CODE  where MTM_TYPE_ACTIVE = 'Y' and MCH_CAT_ENABLED = 'Y'")
                .append("AND MCH_CAT_ANAME <> ?");
        LOGGER.log(Level.INFO, "Main :-   =====================================  " + mainCategoriesQueries);
        int i = -10;
        try {
            PreparedStatement psMainCategories = resourceCon.prepareStatement(mainCategoriesQueries.toString());
            psMainCategories.setString(1, String.valueOf(request.getParameter("Category Filter")));
            rsMainCategories = psMainCategories.executeQuery();
            String edit_link = "";
            if (rsMainCategories.next()) {
                psCatInsertQuery = resourceCon.prepareStatement(psQuery.toString());
                do {
                    LOGGER.log(Level.INFO, " Main Category :-   " + rsMainCategories.getString("MCH_CAT_DISPLAY_NAME"));
                    psCatInsertQuery.setString(1, String.valueOf(reportId));
                    psCatInsertQuery.setString(2, "DUMMYCATEGORY" + (10 + i));
                    psCatInsertQuery.setString(3, rsMainCategories.getString("MCH_CAT_DISPLAY_NAME"));
                    psCatInsertQuery.setInt(4, i);
                    psCatInsertQuery.setString(5, rsMainCategories.getString("MCH_CAT_DISPLAY_NAME"));
                    edit_link = links.get(rsMainCategories.getString("MCH_CAT_ANAME"));
                    edit_link = edit_link.replace("$(code)", rsMainCategories.getString("MCH_CAT_ANAME").replace("MIH_CATEGORY_", ""));
                    psCatInsertQuery.setString(6, edit_link);
                    psCatInsertQuery.addBatch();
                    i++;
                } while (rsMainCategories.next());

                psCatInsertQuery.executeBatch();
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Problem while inserting MAIN CATEGORIES into sr_report_field :-" + e);
        } finally {
            if (psCatInsertQuery != null) {
                try {
                    psCatInsertQuery.close();
                } catch (Exception bbe) {
                    LOGGER.log(Level.SEVERE, " Exception while closing the satement :: " + bbe);
                }
            }
        }
    }

    private static boolean checkDateTypes(String viewname, String fieldName, String fieldType) {
        boolean flg = false;
        if (isPercentageView(viewname)) {
            flg = true;
        } else if (isOutletColumn(fieldName)) {
            flg = true;
        } else if ("T".equals(fieldType)) {
            flg = true;
        } else if ("D".equals(fieldType)) {
            flg = true;
        }
        return flg;
    }

    private static boolean checkExistingToDeleteRecords(Connection con, int qid, int productId, Connection erpCon, String colName) {
        String query = "";
        boolean flg = false;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            query = "SELECT COL_DEFAULT_TITLE FROM  SR_REPORT_FIELD WHERE 1=1 AND RETAIL_OUTLET_ID = " + productId + " AND REPORT_ID = " + qid + " AND IS_PROCEDURE_DELETE = 1 AND COL_DEFAULT_TITLE=?";
            ps = ((erpCon == null) ? con : erpCon).prepareStatement(query);
            ps.setString(1, colName);
            rs = ps.executeQuery();
            if (rs.next()) {
                flg = true;
            }
            rs.close();
            rs = null;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (ps != null) {
                    ps.close();
                    ps = null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
            }
        }
        return flg;
    }

    private static void updateExistingToDeleteRecords(Connection con, int qid, int productId, Connection erpCon) {
        String query = "";
        try {
            query = "UPDATE SR_REPORT_FIELD SET IS_COL_NEED = 0  WHERE 1=1 AND RETAIL_OUTLET_ID = " + productId + " AND REPORT_ID = " + qid + " AND IS_PROCEDURE_DELETE = 1";
            DatabaseUtil.executeQuery((erpCon == null) ? con : erpCon, query);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
        }
    }

    private static int[] getFieldPositionAndGroupByValue(Connection con, int qid, int productId, Connection erpCon) {
        int[] positions = new int[2];
        String query = "";
        ResultSet rs = null;
        try {
            query = "SELECT MAX(SRF.COL_POSITION),MAX(SRF.COL_GROUPBY) FROM SR_REPORT_FIELD SRF WHERE SRF.REPORT_ID = " + qid + " AND SRF.RETAIL_OUTLET_ID = " + productId;
            rs = DatabaseUtil.getResultSet((erpCon == null) ? con : erpCon, query);
            if (rs.next()) {
                
                positions[0] = rs.getInt(1)+11;
                positions[1] = rs.getInt(2)+1;
            }
            DatabaseUtil.closeStatement(rs);
            rs = null;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
        } finally {
            try {
                if (rs != null) {
                    DatabaseUtil.closeStatement(rs);
                    rs = null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception RFWCommonUtil ::", e);
            }
        }
        return positions;
    }

    private static int getFieldTotalValue(String viewName, String fieldType) {
        int fieldTotal = 1;
        if (isPercentageView(viewName)) {
            fieldTotal = 0;
        } else if ("T".equalsIgnoreCase(fieldType) || "D".equalsIgnoreCase(fieldType)) { //disable total for text and date fields
            fieldTotal = 0;
        }
        return fieldTotal;
    }

    private static boolean isPercentageView(String viewName) {
        boolean isPercentageView = false;
        if (viewName.toUpperCase().indexOf("PERC") > -1) {
            isPercentageView = true;
        }
        return isPercentageView;
    }

    private static boolean getSumColumnExist(Connection con, int qid, int productId, Connection erpCon) {
        boolean sumColumnExist = false;
        ResultSet rs = null;
        StringBuilder query = new StringBuilder(250);
        String sCase = null;
        try {
            if (!isWebReporter) {
                sCase = "UCASE";
            } else {
                sCase = "UPPER";
            }
            query.append("SELECT COUNT('X') FROM SR_REPORT_FIELD SRF ")
                    .append("WHERE (").append(sCase).append("(SRF.SQL_COLUMN) LIKE 'SUM(%' OR ").append(sCase).append("(SRF.SQL_COLUMN) LIKE ");
            query.append("'COUNT(%' OR ").append(sCase).append("(SRF.SQL_COLUMN) LIKE 'COUNT (%') AND SRF.COL_SELECTED <> 0 AND ");
            query.append("(SRF.IS_FORMULA <> 1 OR SRF.IS_FILTER<>1)  AND SRF.IS_COL_NEED = 1  AND SRF.REPORT_ID = ").append(qid).append(" ");
            query.append(" AND SRF.RETAIL_OUTLET_ID = " + productId);
            rs = DatabaseUtil.getResultSet((erpCon == null) ? con : erpCon, query.toString());
            query.setLength(0);
            if (rs.next()) {
                sumColumnExist = rs.getInt(1) > 0;
            }
            DatabaseUtil.closeStatement(rs);
            rs = null;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
        } finally {
            try {
                if (rs != null) {
                    DatabaseUtil.closeStatement(rs);
                    rs = null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception RFWCommonUtil ::", e);
            }
        }
        return sumColumnExist;
    }

    private static String getTitleNameFromView(String viewName, String fieldName) {
        String titleName = fieldName;
        if (isPercentageView(viewName)) {
            titleName = fieldName + " %";
        }
        return titleName;
    }

    private static String getColumnNameFromView(String viewName, String fieldName, boolean sumColumnExist, String fieldType) {
        char sqOpen = '"';
        char sqClose = '"';

        if (ConnectionUtil.databaseType == 2) {
            sqOpen = '[';
            sqClose = ']';
        }
        String columnName = viewName + "." + sqOpen + fieldName + sqClose;

        if (sumColumnExist && !isPercentageView(viewName) && !isOutletColumn(fieldName) && "N".equals(fieldType)) {
            columnName = "sum(" + viewName + "." + sqOpen + fieldName + sqClose + ")";
        }
        return columnName;
    }

    private static boolean isOutletColumn(String fieldName) {
        boolean isOutletColumn = false;
        if (fieldName.toUpperCase().indexOf("RETAIL_OUTLET_ID") > -1) {
            isOutletColumn = true;
        }
        return isOutletColumn;
    }

    private static String getRequiredDateFunction() {
        int dataBaseType = ConnectionUtil.databaseType;
        String getdate = "getdate()";
        switch (dataBaseType) {
            case 0:
                getdate = "now()";
                break;
            case 1:
                getdate = "sysdate";
                break;
            case 2:
                getdate = "getdate()";
                break;
            case 4:
                getdate = "sysdate";
                break;
            default:
                getdate = "now()";
                break;
        }

        return getdate;
    }

    public static boolean checkGroupColumnAvailability(Connection con, int qid, int productId, String loginId) throws SmartReportException {
        boolean groupColumnExist = false;
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuilder query = new StringBuilder(100);
        try {
            query.append(" select 'X' X from SR_REPORT_FIELD SRF LEFT JOIN SR_REPORT_DISP_CONFIG SRD ON SRF.REPORT_ID = SRD.REPORT_ID "
                    + "AND SRF.RETAIL_OUTLET_ID = SRD.RETAIL_OUTLET_ID AND SRF.COL_DEFAULT_TITLE = SRD.COL_NAME AND LOGIN_ID=?"
                    + " where 1=1 and SRF.RETAIL_OUTLET_ID = " + productId);
            query.append(" AND SRF.REPORT_ID = " + qid + " AND (SRF.SQL_COLUMN LIKE 'SUM(%' OR SRF.SQL_COLUMN LIKE 'COUNT(%' "
                    + "OR SRF.SQL_COLUMN LIKE 'COUNT (%' OR SRF.COL_GROUPBY <> 0 ) ");
            query.append(" AND (SRF.COL_SELECTED <> 0 AND IFNULL(COL_ADD,CASE WHEN IFNULL(IS_REMOVED,0)=0 THEN 1 ELSE 0 END)  <> 0) ");
            ps = con.prepareStatement(query.toString());
            ps.setString(1, loginId);
            rs = ps.executeQuery();
            if (rs.next()) {
                groupColumnExist = true;
            }
            DatabaseUtil.closeStatement(rs);
            rs = null;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (rs != null) {
                DatabaseUtil.closeStatement(rs);
                rs = null;
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception RFWCommonUtil ::", e);
                }
                ps = null;
            }
        }
        return groupColumnExist;
    }

    public static String[] getCategoryTypeCodeAndName(Connection con, int productId) throws SmartReportException {
        String[] typeDtl = new String[2];
        ResultSet rs = null;
        StringBuilder query = new StringBuilder(100);
        try {
            query.append("SELECT MTM_TYPE_CODE, MTM_TYPE_NAME FROM MED_TYPE_MASTER WHERE MTM_TYPE_ACTIVE = 'Y' ");
            rs = DatabaseUtil.getResultSet(con, query.toString());
            if (rs.next()) {
                String typeCode = rs.getString("MTM_TYPE_CODE");
                String typeName = rs.getString("MTM_TYPE_NAME");
                typeDtl[0] = (CommonUtil.getNullCheckedValue(typeCode) == null) ? "1" : typeCode;
                typeDtl[1] = (CommonUtil.getNullCheckedValue(typeName) == null) ? "" : typeName;
            }
            DatabaseUtil.closeStatement(rs);
            rs = null;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (rs != null) {
                DatabaseUtil.closeStatement(rs);
                rs = null;
            }
        }
        return typeDtl;
    }

    public static boolean isDEWebReporter() {
        boolean isDE = false;
        if (checkWebReporter() && "DE".equalsIgnoreCase(ConnectionUtil.getDBConfigProperty("BaseProduct"))) {
            isDE = true;
        }
        return isDE;
    }

    public static String getDsName(Connection con, HttpServletRequest request, int qid, int productId) throws Exception {
        String resourceName = null;
        if (isDEWebReporter()) {
            resourceName = getDEResourceName(request);
        } else {
            resourceName = getDataBaseResourceName(con, qid, productId);
        }
        return resourceName;
    }

}
