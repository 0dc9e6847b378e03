package com.rennero.common.rfw.version2.util;

import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.FileLogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public final class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger("RFWCommonUtil.class");
    private static boolean isWebReporter = false;

    private static String getProductInstallType() {
        String fs = System.getProperty("file.separator");
        String installIniPath = (String) FileLogUtil.filePathMap.get("app_path");
        installIniPath = installIniPath + fs + "dev_help" + fs + "install.ini";
        String product = null;
        try {
            File finiFile = new File(installIniPath);
            if (!finiFile.exists()) {
                return null;
            }
            Properties iniProp = new Properties();
            try (FileInputStream iniStream = new FileInputStream(installIniPath)) {
                iniProp.load(iniStream);
            }
            product = iniProp.getProperty("InstallType");
            product = getNullCheckedValue(product);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
        }
        return product;
    }

    private static String getCategoryJoinQueryForHQ(Connection con) throws SmartReportException, SQLException {
        StringBuilder catJoinQuery = new StringBuilder(250);
        ResultSet rs = null;
        try {
            rs = DatabaseUtil.getResultSet(con, "SELECT A_DESC, A_ID FROM HQ_ITEM_ATT_MAST WHERE IS_CAT = 'C' ORDER BY A_ID");
            catJoinQuery.setLength(0);
            while (rs.next()) {
                catJoinQuery.append(" LEFT JOIN HQ_ITEM_ATT_DTL A").append(rs.getString("A_ID"));
                catJoinQuery.append(" ON (A").append(rs.getString("A_ID"));
                catJoinQuery.append(".HQ_ITEM_CODE = HQ_ITEMMASTER.HQ_ITEM_CODE AND");
                catJoinQuery.append(" A").append(rs.getString("A_ID")).append(".A_ID = ").append(rs.getString("A_ID")).append(") ");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        if (catJoinQuery.length() > 0) {
            return catJoinQuery.toString();
        } else {
            return null;
        }
    }

    private static String getCatPrefix(Connection con, int qid, int productId) throws SmartReportException, SQLException {
        String catPrefix = null;
        ResultSet rs = null;
        try {
            rs = DatabaseUtil.getResultSet(con, "SELECT CATEGORY_FIELD_NAME FROM SR_REPORT_BASE WHERE 1 = 1 AND RETAIL_OUTLET_ID = " + productId + " and REPORT_ID = "+qid);
            if (rs.next()) {
                catPrefix = (rs.getString("CATEGORY_FIELD_NAME") == null || rs.getString("CATEGORY_FIELD_NAME").equalsIgnoreCase("dummy")) ? "" : rs.getString("CATEGORY_FIELD_NAME");
            }
            catPrefix = getNullCheckedValue(catPrefix);
            if (catPrefix != null) {
                int dotPosition = catPrefix.indexOf('.');
                if (dotPosition > 0) {
                    catPrefix = catPrefix.substring(0, dotPosition);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        LOGGER.log(Level.INFO, "Category Prefix found as : {0}", catPrefix);
        return catPrefix;
    }

    public static void addMenuConfig(HttpServletRequest request, String actionName, int reportId,
            boolean isCs, String reportName, int productId) throws SQLException, SmartReportException {
        int ncustomReportParentId = 9876;
        if (ConnectionUtil.isWebPOS) {
            ncustomReportParentId = 9001;
        }
        addMenuConfig(request, actionName, reportId, isCs, reportName, ncustomReportParentId, productId);
    }

    public static void addMenuConfig(HttpServletRequest request, String actionName, int reportId,
            boolean isCs, String reportName, int nParentId, int productId) throws SQLException, SmartReportException {
        if ((reportId < 90000000) || (reportId > 99999999)) {
            return;
        }
        Connection con = null;
        ResultSet rsHQOutletId = null;
        ResultSet seqnoRs = null;
        ResultSet rsConId = null;
        String hqIdQry, hqRetailOutletId, masterQry, formName, userName, conId, qry, loginId;
        try {
            con = ConnectionUtil.getConnection();
            hqIdQry = "SELECT RETAIL_OUTLET_ID FROM VIEW_HQ_INFO";
            rsHQOutletId = DatabaseUtil.getResultSet(hqIdQry);
            hqRetailOutletId = null;
            if (rsHQOutletId.next()) {
                hqRetailOutletId = rsHQOutletId.getString("RETAIL_OUTLET_ID");
            }
            formName = null;
            if (isCs) {
                formName = actionName + "?" + "reportid=" + reportId + "&dsname=jdbc/csdb";
            } else if (isWebReporter || ConnectionUtil.isWebPOS) {
                formName = actionName + "?" + "reportid=" + reportId;
            } else {
                formName = actionName + "?" + "reportid=" + reportId + "&productId=" + productId;
            }
            String roleId = (String) request.getSession().getAttribute("ROLE_ID");
            masterQry = "";
            if (!isWebReporter && ConnectionUtil.isWebPOS) {
                seqnoRs = DatabaseUtil.getResultSet("SELECT MAX(RSM_SEQUENCE) SEQ FROM RSM_MENU_MASTER WHERE RSM_PARENT_ID=" + nParentId);
                int seqno = 0;
                if (seqnoRs.next()) {
                    seqno = seqnoRs.getInt("Seq") + 1;
                }
                masterQry = "INSERT INTO RSM_MENU_MASTER (RSM_MENU_ID,RSM_MENU_INTERNALID,RSM_MENU_NAME,RSM_MENU_CAPTION,RSM_FORM_NAME,RSM_PARENT_ID,RSM_SCREEN_ENABLED,RSM_PASSWORD_ENABLED,RSM_PASSWORD,RSM_SEQUENCE,RSM_CATEGORY,RSM_MENU_TYPE,RSM_MENU_SEP,RMM_SCREEN_CODE,RETAIL_OUTLET_ID,RSM_MENU_LINK,RSM_IS_DIALOG,RSM_IS_OFFLINE,RSM_SCREEN_STYLE) "
                        + " VALUES (" + reportId + ",'MNU','" + reportName + "','" + reportName + "','REP" + reportId + "',"
                        + nParentId + ",1,'N','a'," + seqno + ",'R','D',0,0," + hqRetailOutletId + ",'" + formName + "','0','0','N')";
            } else {
                masterQry = "INSERT INTO RSM_MENU_MASTER (RETAIL_OUTLET_ID, RSM_FORM_NAME,RSM_MENU_NAME,RSM_MENU_ID,RSM_PARENT_ID,RMM_SCREEN_CODE,ISPOPUP) "
                        + " VALUES (" + hqRetailOutletId + ",'" + formName + "','" + reportName + "'," + reportId + "," + nParentId + "," + reportId + ",0)";
            }
            DatabaseUtil.executeQuery(con, masterQry);
            if (ConnectionUtil.isWebPOS) {
                String insertQry1 = "insert into rsm_menu_role (RETAIL_OUTLET_ID, RMR_ID, RMR_MENU_ID, RMR_ROLE_ID, SCR_CONTROL_STATUS,RMR_ROLE_TOOLBAR,RMR_MENU_STATUS) values (" + hqRetailOutletId + "," + reportId + "," + reportId + "," + roleId + ",0,0,1)";
                DatabaseUtil.executeQuery(con, insertQry1);
                insertQry1 = "delete from rsm_menu_role where RMR_MENU_ID =9001 and RMR_ROLE_ID =" + roleId;
                DatabaseUtil.executeQuery(con, insertQry1);
                insertQry1 = "insert into rsm_menu_role (RETAIL_OUTLET_ID, RMR_ID, RMR_MENU_ID, RMR_ROLE_ID, SCR_CONTROL_STATUS,RMR_ROLE_TOOLBAR,RMR_MENU_STATUS) values (" + hqRetailOutletId + ",9001,9001," + roleId + ",0,0,1)";
                DatabaseUtil.executeQuery(con, insertQry1);
            } else if ("2".equals(roleId.trim())) {
                String insertQry1 = "insert into rsm_menu_role (RETAIL_OUTLET_ID, RMR_ID, RMR_MENU_ID, RMR_ROLE_ID, SCR_CONTROL_STATUS,RMR_ROLE_TOOLBAR) values (" + hqRetailOutletId + "," + reportId + "," + reportId + ",2,0,0)";
                DatabaseUtil.executeQuery(con, insertQry1);
            } else {
                String insertQry1 = "insert into rsm_menu_role (RETAIL_OUTLET_ID, RMR_ID, RMR_MENU_ID, RMR_ROLE_ID, SCR_CONTROL_STATUS,RMR_ROLE_TOOLBAR)"
                        + "values (" + hqRetailOutletId + "," + reportId + "," + reportId + ",2,0,0)";
                DatabaseUtil.executeQuery(con, insertQry1);
                userName = null;
                userName = request.getRemoteUser();
                if (userName != null) {
                    loginId = userName.toUpperCase();
                    qry = "select CON_ID from user_login_master where UPPER(USER_LOGIN_ID) = '" + loginId + "'";
                    rsConId = DatabaseUtil.getResultSet(qry);
                    conId = null;
                    if (rsConId.next()) {
                        conId = rsConId.getString("CON_ID");
                        if ("1".equals(conId.trim())) {
                            LOGGER.log(Level.INFO, "Inside conId=1... please check code flow... critical issue...");
                        } else {
                            String insertqry2 = "insert into rsm_exceptional_menus (OUTLET_ID_JOB, REM_COMP_ID, HQ_CONTACT_ID, REM_ID, REM_MENU_ID, REM_MENU_STATE, SCR_CONTROL_STATUS, REM_PROFILE, CRT_DT_TIME, UPD_DT_TIME) "
                                    + "values (" + hqRetailOutletId + ",1," + conId + "," + reportId + "," + reportId + ",1," + "0,'R',NOW(),NOW())";
                            DatabaseUtil.executeQuery(con, insertqry2);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (rsHQOutletId != null) {
                DatabaseUtil.closeResultSet(rsHQOutletId);
            }
            if (seqnoRs != null) {
                DatabaseUtil.closeResultSet(seqnoRs);
            }
            if (rsConId != null) {
                DatabaseUtil.closeResultSet(rsConId);
            }
            if (con != null) {
                con.close();
            }
        }
    }

    public static String getDataBaseResourceName(Connection con, int qid, int productId) throws SmartReportException {
        if (isWebReporter) {
            return null;
        }
        try {
            String resourceName = null;
            String resourceNameQuery = "SELECT RESOURCE_NAME FROM SR_REPORT_BASE WHERE REPORT_ID = " + qid + "  and RETAIL_OUTLET_ID = " + productId;
            resourceName = DatabaseUtil.getString(con, resourceNameQuery);
            return CommonUtil.getNullCheckedValue(resourceName);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        }
    }

    public static String getOptimizedFieldName(String fieldName) {
        String tempFldName = fieldName.trim();
        tempFldName = tempFldName.replaceAll(",", "_");
        tempFldName = tempFldName.replaceAll("\\(", "_");
        tempFldName = tempFldName.replaceAll("\\)", "_");
        tempFldName = tempFldName.replaceAll("\\+", "");
        tempFldName = tempFldName.replaceAll("'", "");
        tempFldName = tempFldName.replaceAll("-", "_");
        tempFldName = tempFldName.replaceAll("\\.", "_");
        tempFldName = tempFldName.replaceAll(" ", "_");
        tempFldName = tempFldName.replaceAll("=", "_");
        tempFldName = tempFldName.replaceAll("\"", "");
        tempFldName = tempFldName.toUpperCase();
        tempFldName = tempFldName.replaceAll("<", "_lt_");
        tempFldName = tempFldName.replaceAll(">", "_gt_");
        return tempFldName;
    }

    public static String getOrderRemovedQuery(String query, boolean isGroupSplitRequired) {
        String tempQuery = query.toUpperCase();
        String finalQuery = query.toUpperCase();
        int tempOrderIndex = tempQuery.lastIndexOf("ORDER BY");
        if (tempOrderIndex != -1) {
            finalQuery = finalQuery.substring(0, tempOrderIndex);
        }
        int tempGroupIndex = tempQuery.lastIndexOf("GROUP BY");
        if (tempGroupIndex != -1) {
            if (isGroupSplitRequired) {
                finalQuery = finalQuery.substring(0, tempGroupIndex);
            }
        }
        return finalQuery;
    }

    public static boolean updateColumnTotal(Connection con, int reportId, int productId, String columnsName) throws SmartReportException {
        try {
            String update = "UPDATE SR_REPORT_FIELD SET IS_TOTAL=0 WHERE REPORT_ID= " + reportId + " AND RETAIL_OUTLET_ID =" + productId;
            DatabaseUtil.executeUpdate(con, update);
            if (columnsName.trim().length() > 0) {
                update = "UPDATE SR_REPORT_FIELD SET IS_TOTAL=1 WHERE REPORT_ID= " + reportId + " AND RETAIL_OUTLET_ID =" + productId
                        + " AND IS_COL_NEED = 1 AND COL_TITLE IN('" + columnsName + "')";
                DatabaseUtil.executeUpdate(con, update);
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        }
    }

    public static String getDummyColumnName(String columnName, String srTitle) {
        String srTitle2 = null;
        if ((columnName.indexOf(' ') > 0) || (columnName.indexOf('+') > 0) || (columnName.indexOf('*') > 0) || (columnName.indexOf('/') > 0)) {
            srTitle2 = srTitle;
        } else if ((columnName.indexOf("sum(") < 0) && (columnName.indexOf("SUM(") < 0) && (columnName.indexOf("count(") < 0) && (columnName.indexOf("COUNT(") < 0)) {
            if (columnName.indexOf("case ") >= 0) {
                srTitle2 = srTitle;
            } else if (columnName.indexOf('[') >= 0) {
                srTitle2 = srTitle;
            } else if (columnName.indexOf('(') >= 0) {
                srTitle2 = srTitle;
            } else if (columnName.indexOf('.') >= 0) {
                srTitle2 = srTitle;
            } else if (columnName.startsWith("'")) {
                srTitle2 = srTitle;
            } else if (columnName.matches("[0-9]+")) { //Digit check
                srTitle2 = srTitle;
            } else if (columnName.indexOf('-') > 0) {
                srTitle2 = srTitle;
            } else if (columnName.indexOf("concat") > 0) {
                srTitle2 = srTitle;
            }
        } else {
            srTitle2 = srTitle;
        }
        return srTitle2;
    }

    private static boolean checkParams(String[] skipParams, String param) {
        boolean defaultFound = false;
        for (String defaultparam : skipParams) {
            if (defaultparam.equalsIgnoreCase(param)) {
                defaultFound = true;
                return defaultFound;
            }
        }
        return defaultFound;
    }

    public static String getCurrentReportParamList(HttpServletRequest request, String paramList) throws SmartReportException {
        String currentParamList = null;
        Enumeration<String> params = null;
        StringBuilder paramsListBuf = new StringBuilder(20);
        paramsListBuf.setLength(0);
        if (request != null) {
            currentParamList = request.getParameter("current_param_list");
            if (currentParamList != null) {
                request.setAttribute("current_param_list", currentParamList);
            } else {
                params = request.getParameterNames();
            }
        }
        if (params != null) {
            String param;
            String[] skipParams = {"debug", "reportId", "reportid", "sub", "fromdate", "todate", "dsname", "linkid", "popup",
                "productId", "isbasereport", "jsondata", "cur_decimal", "num_decimal", "qty_decimal", "date_format"
            };
            while (params.hasMoreElements()) {
                param = params.nextElement().toLowerCase();
                param = param.trim();
                if (checkParams(skipParams, param)) {
                    continue;
                }
                if (paramsListBuf.length() != 0) {
                    paramsListBuf.append(",");
                }
                paramsListBuf.append(param);
            }
            String paramsListBufValue = paramsListBuf.toString();
            if (!"".equals(paramsListBufValue)) {
                paramsListBufValue = getOrderedArrayValues(paramsListBufValue);
            }
            boolean paramNotMatched = true;
            String[] paramListArr = paramList.split("#");
            for (int i = 0; i < paramListArr.length; i++) {
                param = paramListArr[i].toLowerCase();
                param = param.trim();
                if (param != null && param.trim().length() > 0) {
                    param = getOrderedArrayValues(param);
                }
                LOGGER.log(Level.INFO, "Params defined in DataBase : {0} <-: :-> Params Available in Request : {1}", new Object[]{param, paramsListBufValue});
                if (paramsListBufValue.equals(param)) {
                    currentParamList = i + "@" + param;
                    request.setAttribute("current_param_list", currentParamList);
                    paramNotMatched = false;
                    LOGGER.log(Level.INFO, "Param \"{0}\" matched with \"{1}\"", new Object[]{paramsListBufValue, param});
                    break;
                }
            }
            if (paramNotMatched) {
                throw new SmartReportException("Param(s) is/are not matched with the param(s) defined in DataBase. Available Param(s) : \"" + paramsListBufValue
                        + "\" should be matched with : " + paramList.replaceAll("#", " (OR) ").toLowerCase());
            }
        }
        LOGGER.log(Level.INFO, " return value :: {0}", currentParamList);
        return currentParamList;
    }

    private static String getOrderedArrayValues(String unOrderedValue) {
        String orderedValue = null;
        StringBuilder valueBf = new StringBuilder(50);
        valueBf.setLength(0);
        String[] unOrderedValueArr = unOrderedValue.split(",");
        Arrays.sort(unOrderedValueArr);
        for (String value : unOrderedValueArr) {
            if (valueBf.length() != 0) {
                valueBf.append(",");
            }
            valueBf.append(value);
        }
        if (valueBf.length() > 0) {
            orderedValue = valueBf.toString();
        }
        return orderedValue;
    }
}
