package com.rennero.common.rfw.version2.util;

import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public final class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger("RFWCommonUtil.class");
    private static boolean isWebReporter = false;

    public static String getCategoryQueryString(HttpServletRequest request, Connection con, int qid, int productId, Connection erpCon) throws SmartReportException {
        boolean categoryFlag = checkCategoryReport(con, qid, productId);
        if (!categoryFlag) {
            return null;
        }
        int in1 = 1;
        String loginId = "admin";
        String catjoin = "";
        String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");
        String query = "";
        ResultSet rs = null;
        Connection resourceCon = null;
        try {
            con.setAutoCommit(true);
            if (request != null) {
                loginId = (String) request.getSession().getAttribute("LOGIN_ID");
            }
            String isCentralServer = ConnectionUtil.getDBConfigProperty("cs.enable");
            boolean csEnabled = false;
            if (isCentralServer != null && "true".equalsIgnoreCase(isCentralServer)) {
                csEnabled = true;
            }

            String resourceName = getDsName(erpCon == null ? con : erpCon, request, qid, productId);
            resourceCon = ConnectionUtil.getConnection(resourceName);
            String product = getProductInstallType();
            LOGGER.log(Level.INFO, "Install Type : " + product);
            if (!"jdbc/csdb".equalsIgnoreCase(resourceName) && "HQ".equalsIgnoreCase(product)) {
                return getCategoryJoinQueryForHQ(con);
            }

            checkGroupColumnAvailability(erpCon == null ? con : erpCon, qid, productId, loginId);
            String[] typeDtl = getCategoryTypeCodeAndName(erpCon == null ? resourceCon : erpCon, productId);

            String typeCode = typeDtl[0];
            String sCase = null;
            if (!isWebReporter) {
                sCase = "UCASE";
            } else {
                sCase = "UPPER";
            }
            query = "SELECT DISTINCT MCH_CAT_ANAME," + sCase + "(MCH_CAT_DISPLAY_NAME) MCH_CAT_DISPLAY_NAME, MCH_CAT_SEQUENCE ";
            if ("RPOS7".equalsIgnoreCase(baseProduct) && checkWebReporter()) {
                query += ", '0' AS MCH_DEFGROUPRPT ";
            }
            query += "FROM MED_CATEGORY_HDR  WHERE MCH_TYPE_CODE =  " + typeCode + " AND MCH_CAT_ENABLED = 'Y' ";

            if (!isWebReporter) {
                query += " AND RETAIL_OUTLET_ID IN (SELECT OUTLET_ID FROM VIEW_OUTLET_INFO WHERE STATUS = 'ACTIVE')";
            }
            query += " ORDER BY MCH_CAT_SEQUENCE ";
            LOGGER.log(Level.INFO, "category Query L::::: " + query);
            rs = DatabaseUtil.getResultSet(resourceCon, query);
            boolean catPrefixExist = false;
            String catPrefix = null;
            while (rs.next()) {
                catjoin += " LEFT OUTER JOIN MED_CATEGORY_DTL MCD" + Integer.toString(in1).trim() + " ON MCD" + Integer.toString(in1).trim() + ".MCD_CAT_CODE=" + rs.getString("MCH_CAT_ANAME");
                if (csEnabled) {
                    if (!catPrefixExist) {
                        catPrefix = getCatPrefix((erpCon == null ? con : erpCon), qid, productId);
                        catPrefixExist = true;
                    }
                    if (catPrefix != null) {
                        catjoin += " AND MCD" + Integer.toString(in1).trim() + ".RETAIL_OUTLET_ID = " + catPrefix + ".RETAIL_OUTLET_ID ";
                        if ("DE".equalsIgnoreCase(baseProduct)) {
                            catjoin += " and MCD" + Integer.toString(in1).trim() + ".TRAN_YEAR = " + catPrefix + ".TRAN_YEAR ";
                        }
                    }}
                in1++;

            }
            rs.close();
            rs = null;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            try {
                con.setAutoCommit(false);
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (resourceCon != null) {
                    resourceCon.close();
                    resourceCon = null;
                }
            } catch (Exception exe) {
                LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", exe);
            }
        }
        return getNullCheckedValue(catjoin);

    }

    /***
     * Insert Category dynamic given columns and LOV
     *
     * @param request
     * @param con
     * @param qid
     * @param productId
     * @param outletFilterColumn
     * @param erpCon
     * @throws SmartReportException
     */
    public static void insertDeleteCatCols(HttpServletRequest request, Connection con, int qid, int productId, String outletFilterColumn, Connection erpCon) throws SmartReportException {
        boolean categoryFlag = checkCategoryReport(con, qid, productId);
        if (!categoryFlag) {
            return;
        }

        int catfldpos = -10;
        int in1 = 1;
        String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");
        String query = "";
        ResultSet rs = null;
        ResultSet rs1 = null;
        PreparedStatement psCatInsertQuery = null;
        PreparedStatement psCatLovInsQuery = null;
        boolean isRpos7 = false;
        String loginId = "admin";
        Connection resourceCon = null;
        try {
            long startTime = System.currentTimeMillis();
            con.setAutoCommit(true);
            isRpos7 = "RPOS7".equalsIgnoreCase(baseProduct);
            if (request != null) {
                loginId = (String) request.getSession().getAttribute("LOGIN_ID");
            }
            String retailOutletIdColumn = ", RETAIL_OUTLET_ID";
            String retailOutletIdValue = ", " + productId;
            String isCentralServer = ConnectionUtil.getDBConfigProperty("cs.enable");
            boolean csEnabled = false;
            if (isCentralServer != null && "true".equalsIgnoreCase(isCentralServer)) {
                csEnabled = true;
            }
            String resourceName = getDsName(erpCon == null ? con : erpCon, request, qid, productId);
            resourceCon = ConnectionUtil.getConnection(resourceName);
            String product = getProductInstallType();
            LOGGER.log(Level.INFO, "Install Type : " + product);
            if (!"jdbc/csdb".equalsIgnoreCase(resourceName) && "HQ".equalsIgnoreCase(product)) {
                return;
            }

            boolean groupColumnExist = false;
            groupColumnExist = checkGroupColumnAvailability((erpCon == null ? con : erpCon), qid, productId, loginId);

            String[] typeDtl = getCategoryTypeCodeAndName((erpCon == null ? resourceCon : erpCon), productId);
            String typeCode = typeDtl[0];
            //Deleting existing fields
            DatabaseUtil.executeQuery((erpCon == null ? con : erpCon), "DELETE FROM SR_REPORT_FIELD WHERE 1 = 1 AND RETAIL_OUTLET_ID = " + productId + " and REPORT_ID =  " + qid + " "
                    + " AND (SQL_COLUMN LIKE '%MIH_CAT%' OR SQL_COLUMN LIKE '%MID_CAT%' OR SQL_COLUMN LIKE '%MCD|_CAT%' ESCAPE '|') "
                    + " AND IS_PROCEDURE_DELETE IS NULL");
            //Existing default LOV rel key fields
            StringBuilder defalutLovrelKeyfield = updateDefalutLovRelKeyField((erpCon == null ? con : erpCon), qid, productId);

            StringBuilder psQuery = new StringBuilder(500);
            psQuery.append("INSERT INTO SR_REPORT_FIELD (");
            psQuery.append("REPORT_ID, SQL_COLUMN, COL_TITLE, IS_GROUPED, COL_POSITION, IS_TOTAL, IS_HIDE, COL_TYPE, ");
            psQuery.append("COL_SELECTED,");
            psQuery.append(" IS_FORMULA, IS_FILTER,");
            psQuery.append("LOV_FLDNAME, LOV_TABNAME, LOV_KEYFIELD, COL_GROUPBY,LOV_WHEREFIELD, COL_DEFAULT_TITLE,IS_EXPORT_HIDE,COL_WIDTH,COL_ORDERBY,ORDERBY_TYPE,IS_REMOVED,IS_MOBILE_HIDE");
            psQuery.append(",IS_COL_NEED");
            psQuery.append(retailOutletIdColumn);
            psQuery.append(",IS_TAB_HIDE");
            psQuery.append(") values (");
            psQuery.append("?, ?, ?, ?, ?,0,?, ?, ");
            psQuery.append("1, 0, 0, ");
            psQuery.append("'', '', '', ?, '',");
            psQuery.append("? , ?,?,?,?,?,? ");

            psQuery.append(",1 ");
            psQuery.append(retailOutletIdValue);
            psQuery.append(",? ");
            psQuery.append(")");

            StringBuilder psLovQuery = new StringBuilder(500);
            psLovQuery.append("INSERT INTO SR_REPORT_FIELD (REPORT_ID, SQL_COLUMN, COL_TITLE, COL_ORDERBY, COL_POSITION, ");
            psLovQuery.append("IS_GROUPED, IS_TOTAL, IS_HIDE, COL_TYPE, ");
            psLovQuery.append("COL_SELECTED,");
            psLovQuery.append(" IS_FORMULA, IS_FILTER, ");
            psLovQuery.append("LOV_FLDNAME, LOV_TABNAME, LOV_KEYFIELD, COL_GROUPBY, LOV_WHEREFIELD, ");
            psLovQuery.append("LOV_CAPTION, LOV_REL_KEYFIELD,COL_DEFAULT_TITLE,IS_EXPORT_HIDE,COL_WIDTH,IS_LOV,IS_REMOVED,IS_MOBILE_HIDE");
            psLovQuery.append(",IS_COL_NEED");
            psLovQuery.append(retailOutletIdColumn);
            psLovQuery.append(",IS_TAB_HIDE");
            psLovQuery.append(") values (");
            psLovQuery.append("?, ?, ?, 0, ?, ");
            psLovQuery.append("0, 0,1, 'I', ");
            psLovQuery.append("1,");
            psLovQuery.append(" 0, 1, ");
            psLovQuery.append("'DISTINCT MCD_CAT_NAME', 'MED_CATEGORY_DTL MCD', 'MCD_CAT_CODE', ?, ?, ");
            psLovQuery.append("?, ?, ? , ?,?,?,?,?");
            psLovQuery.append(",1 ");
            psLovQuery.append(retailOutletIdValue);
            psLovQuery.append(",? ");
            psLovQuery.append(")");
            if (erpCon == null) {
                LOGGER.log(Level.SEVERE, "Using CS connection for Dynamic reports : ");
                psCatInsertQuery = con.prepareStatement(psQuery.toString());
                psCatLovInsQuery = con.prepareStatement(psLovQuery.toString());
            } else {
                LOGGER.log(Level.SEVERE, "Using ERP connection for Dynamic reports : ");
                psCatInsertQuery = erpCon.prepareStatement(psQuery.toString());
                psCatLovInsQuery = erpCon.prepareStatement(psLovQuery.toString());
            }
            String sCase = null;
            if (!isWebReporter) {
                sCase = "UCASE";
            } else {
                sCase = "UPPER";
            }
            query = "SELECT DISTINCT MCH_CAT_ANAME," + sCase + "(MCH_CAT_DISPLAY_NAME) MCH_CAT_DISPLAY_NAME, MCH_CAT_SEQUENCE ";
            if (isRpos7 && checkWebReporter()) {
                query += " ,MCH_DEFGROUPRPT ";
            }
            query += " FROM MED_CATEGORY_HDR  WHERE MCH_TYPE_CODE =  " + typeCode + " and MCH_CAT_ENABLED = 'Y' ";

            if (!isWebReporter) {
                query += " AND RETAIL_OUTLET_ID IN (SELECT OUTLET_ID FROM VIEW_OUTLET_INFO WHERE STATUS = 'ACTIVE')";
            }
            query += " ORDER BY MCH_CAT_SEQUENCE ";

            LOGGER.log(Level.INFO, "Category Fetch Query:-");
            LOGGER.log(Level.INFO, query);
            rs = DatabaseUtil.getResultSet(resourceCon, query);
            StringBuilder categoryOnRelkeyfield = new StringBuilder(250);
            categoryOnRelkeyfield.setLength(0);
            while (rs.next()) {
                int width = 20;
                int hide = 0;
                int print = 0;
                int orderby = 0;
                int lov = 1;
                int colRemove = 0;
                int mobile = 0;
                String orderType = null;
                //For MIH Tab(CS)
                psCatInsertQuery.setString(1, Integer.toString(qid));
                psCatInsertQuery.setString(2, rs.getString("MCH_CAT_ANAME"));
                psCatInsertQuery.setString(3, rs.getString("MCH_CAT_DISPLAY_NAME") + " Code");
                psCatInsertQuery.setInt(4, 0);
                psCatInsertQuery.setString(5, "" + Integer.toString(catfldpos) + "");//POS
                psCatInsertQuery.setInt(6, 1);
                psCatInsertQuery.setString(7, "I");
                psCatInsertQuery.setInt(8, (groupColumnExist ? 1 : 0));
                psCatInsertQuery.setString(9, rs.getString("MCH_CAT_DISPLAY_NAME") + " Code");
                psCatInsertQuery.setInt(10, 1);
                psCatInsertQuery.setInt(11, width);
                psCatInsertQuery.setInt(12, orderby);
                psCatInsertQuery.setString(13, orderType);
                psCatInsertQuery.setInt(14, colRemove);
                psCatInsertQuery.setInt(15, 1);
                psCatInsertQuery.setInt(16, 1);
                psCatInsertQuery.executeUpdate();

                //For MID Tab(CS)
                String mchGroup = null;
                if (isRpos7 && checkWebReporter()) {
                    mchGroup = rs.getString("MCH_DEFGROUPRPT");
                }
                int catOdr = 0;

                if (mchGroup != null) {
                    catOdr = getCategoryGroup(mchGroup);
                }

                if (catOdr > 0) {
                    catfldpos = catOdr;
                    catOdr = 11 - catOdr;
                }
                psCatInsertQuery.setString(1, Integer.toString(qid));
                psCatInsertQuery.setString(2, "MCD" + Integer.toString(in1).trim() + ".MCD_CAT_NAME");
                String catDisplayname = rs.getString("MCH_CAT_DISPLAY_NAME");
                if (ConnectionUtil.databaseType == 0) {
                    catDisplayname = '"' + catDisplayname + '"';
                }
                psCatInsertQuery.setString(3, catDisplayname);
                psCatInsertQuery.setInt(4, catOdr);
                psCatInsertQuery.setInt(5, catfldpos);
                psCatInsertQuery.setInt(6, hide);
                psCatInsertQuery.setString(7, "T");
                psCatInsertQuery.setInt(8, (groupColumnExist ? 1 : 0));
                psCatInsertQuery.setString(9, rs.getString("MCH_CAT_DISPLAY_NAME"));
                psCatInsertQuery.setInt(10, print);
                psCatInsertQuery.setInt(11, width);
                psCatInsertQuery.setInt(12, orderby);
                psCatInsertQuery.setString(13, orderType);
                psCatInsertQuery.setInt(14, colRemove);
                psCatInsertQuery.setInt(15, mobile);
                psCatInsertQuery.setInt(16, mobile);
                psCatInsertQuery.executeUpdate();
                //Category Get joined on lov_relkey field for item master table
                String catColumn = rs.getString("MCH_CAT_ANAME");
                String categoryMrfWhere = "where MCD_TYPE_CODE = " + typeCode + " and (MCD_CAT_ANAME = '" + (catColumn == null ? null : catColumn.replace("'", "''")) + "') ";
                int groupBy = (groupColumnExist ? 1 : 0);

                if (csEnabled) {
                    catColumn += "_DYNCATLOV";
                    groupBy = 0;
                }
                if (categoryOnRelkeyfield.length() > 0) {
                    categoryOnRelkeyfield.append(",");
                }
                categoryOnRelkeyfield.append(catColumn);

                psCatLovInsQuery.setString(1, Integer.toString(qid));
                psCatLovInsQuery.setString(2, catColumn);
                psCatLovInsQuery.setString(3, rs.getString("mch_cat_display_name"));
                psCatLovInsQuery.setInt(4, catfldpos);//POS
                psCatLovInsQuery.setInt(5, groupBy);
                psCatLovInsQuery.setString(6, categoryMrfWhere);
                psCatLovInsQuery.setString(7, rs.getString("mch_cat_display_name"));
                psCatLovInsQuery.setString(8, null);
                psCatLovInsQuery.setString(9, rs.getString("mch_cat_display_name") + " LOV");
                psCatLovInsQuery.setInt(10, 1);
                psCatLovInsQuery.setInt(11, width);
                psCatLovInsQuery.setInt(12, lov);
                psCatLovInsQuery.setInt(13, colRemove);
                psCatLovInsQuery.setInt(14, 0);
                psCatLovInsQuery.setInt(15, 0);
                psCatLovInsQuery.executeUpdate();

                in1++;
                catfldpos++;
            }
            rs.close();
            rs = null;

            psCatInsertQuery.close();
            psCatInsertQuery = null;
            psCatLovInsQuery.close();
            psCatLovInsQuery = null;

            //Updation SR_REPORT_FIELD for RelKey field 
            updateRelKeyFieldForItemList(erpCon == null ? con : erpCon, qid, defalutLovrelKeyfield, categoryOnRelkeyfield);

            long endTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "Category Field Updation for the report id = {0} took -- {1} ms", new Object[]{qid, (endTime - startTime)});
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            try {
                con.setAutoCommit(false);
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (rs1 != null) {
                    rs1.close();
                    rs1 = null;
                }
                if (psCatInsertQuery != null) {
                    psCatInsertQuery.close();
                    psCatInsertQuery = null;
                }
                if (psCatLovInsQuery != null) {
                    psCatLovInsQuery.close();
                    psCatLovInsQuery = null;
                }
                if (resourceCon != null) {
                    resourceCon.close();
                    resourceCon = null;
                }
            } catch (Exception exe) {
                LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", exe);
            }
        }
    }

    private static int getCategoryGroup(String mchGroup){
        int catOdr = 0;
        try {
            catOdr = Integer.parseInt(mchGroup);
        } catch(Exception e){
            LOGGER.log(Level.SEVERE," non numeric category group value  ",e);
        }
        return catOdr;
    }
    public static boolean checkCategoryReport(Connection con, int qid, int productId) throws SmartReportException {
        boolean categoryFlag = false;
        ResultSet rs = null;
        try {
            rs = DatabaseUtil.getResultSet(con, "SELECT COUNT('X') FROM SR_REPORT_BASE WHERE REPORT_ID = " + qid + " AND (IS_CATEGORY = 1) AND RETAIL_OUTLET_ID = " + productId);
            if (rs.next() && rs.getInt(1) > 0) {
                categoryFlag = true;
            }
            DatabaseUtil.closeStatement(rs);
            rs = null;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
            throw new SmartReportException(e.getMessage());
        } finally {
            if (rs != null) {
                DatabaseUtil.closeStatement(rs);
                rs = null;
            }
        }
        return categoryFlag;
    }

    private static void updateRelKeyFieldForItemList(Connection con, int reportId, StringBuilder defalutLovrelKeyfield, StringBuilder categoryOnRelkeyfield) {
        String[] categoryFields = new String[0];
        StringBuilder updatedRelkeyField = new StringBuilder(250);
        String query = "";
        PreparedStatement ps = null;
        try {
            updatedRelkeyField.append(defalutLovrelKeyfield);
            categoryFields = categoryOnRelkeyfield.toString().split(",");
            for (int i = 0; i < categoryFields.length; i++) {
                String tempCat = categoryFields[i];
                if (updatedRelkeyField.length() > 0) {
                    updatedRelkeyField.append("#");
                }

                if (getNullCheckedValue(categoryFields[i]) != null) {
                    updatedRelkeyField.append(tempCat.replace("_DYNCATLOV", ""));
                    updatedRelkeyField.append("@");
                    updatedRelkeyField.append(tempCat);
                }

            }

            query = "UPDATE SR_REPORT_FIELD SET LOV_REL_KEYFIELD = ?";
            query += " WHERE REPORT_ID = " + reportId;
            query += " AND IS_COL_NEED = 1 AND UPPER(LOV_KEYFIELD) = 'MIH_ITEM_CODE'";
            ps = con.prepareStatement(query);
            ps.setString(1, updatedRelkeyField.toString());
            ps.executeUpdate();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception exe) {
                    LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", exe);
                }
            }
        }
    }
}
