package com.rennero.common.rfw.version2.util;
import com.rennero.common.rfw.util.SmartReportDesigner;
import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.raymedi.common.util.Base64Util;
import com.rennero.raymedi.common.util.DatabaseUtil;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public final class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger("RFWCommonUtil.class");
    private static boolean isWebReporter = false;
    private static SmartReportDesigner reportDesigner = null;

    private static int executeBoundUpdate(Connection con, String sql, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                if (params[i] == null) {
                    ps.setNull(i + 1, Types.VARCHAR);
                } else {
                    ps.setObject(i + 1, params[i]);
                }
            }
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    private static String buildPlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    private static boolean checkEmailParams(Map clientParameters) {
        boolean flg = true;
        String fileType = (String) clientParameters.get("type");
        String reportId = (String) clientParameters.get("reportId");
        String from = (String) clientParameters.get("senderid");
        String subject = (String) clientParameters.get("subject");
        String message = (String) clientParameters.get("message");

        if (fileType == null) {
            flg = false;
        } else if (reportId == null) {
            flg = false;
        } else if (from == null) {
            flg = false;
        } else if (subject == null) {
            flg = false;
        } else if (message == null) {
            flg = false;
        } else if (from.trim().length() <= 0) {
            flg = false;
        } else if (subject.trim().length() <= 0) {
            flg = false;
        } else if (message.trim().length() <= 0) {
            flg = false;
        }
        return flg;
    }

    private static void updateDefaultConfigValue(Connection con, Map<String, String> configValueMap) throws SmartReportException {
        ResultSet rs = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT MAX(CASE WHEN PROP_NAME = 'SMTP_HOST_NAME' THEN PROP_VALUE END) AS SMTP_HOST_NAME, ");
            query.append("MAX(CASE WHEN PROP_NAME = 'SMTP_AUTH_USER' THEN PROP_VALUE END) AS SMTP_AUTH_USER, ");
            query.append("MAX(CASE WHEN PROP_NAME = 'SMTP_AUTH_PWD' THEN PROP_VALUE END) AS SMTP_AUTH_PWD, ");
            query.append("MAX(CASE WHEN PROP_NAME = 'FROM_EMAILID' THEN PROP_VALUE END) AS FROM_EMAILID, ");
            query.append("MAX(CASE WHEN PROP_NAME = 'MAIL_PORT_NO' THEN PROP_VALUE END) AS MAIL_PORT_NO ");
            query.append("FROM PROJECT_PROPERTIES");

            rs = DatabaseUtil.getResultSet(con, query.toString());

            if (rs.next()) {
                configValueMap.put("smtp_hostname", rs.getString("SMTP_HOST_NAME"));
                configValueMap.put("smtp_username", rs.getString("SMTP_AUTH_USER"));

                String val = rs.getString("SMTP_AUTH_PWD");
                if (val != null && val.trim().length() > 0) {
                    byte[] encPwd = Base64Util.base64ToByteArray(val);
                    String decPwd = com.rennero.raymedi.common.util.CommonUtil.blowfishDecryption(encPwd, "email_report");
                    configValueMap.put("smtp_password", decPwd);
                } else {
                    configValueMap.put("smtp_password", val);
                }

                configValueMap.put("fromMailId", rs.getString("FROM_EMAILID"));
                configValueMap.put("port_no", rs.getString("MAIL_PORT_NO"));
            }

            rs.close();
            rs = null;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Problem in Default Email Config Values..");
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception while closing connection " + e);
                }
            }
        }
    }

    public static String savePivot(Connection con, String reportId, String userName, Map clientParameters) {
        ResultSet rs = null;
        try {
            List row = (ArrayList) clientParameters.get("row");
            List col = (ArrayList) clientParameters.get("col");
            List data = (ArrayList) clientParameters.get("data");
            int repId = Integer.parseInt((String) clientParameters.get("repId"));
            int prodId = Integer.parseInt((String) clientParameters.get("productId"));
            String repName = (String) clientParameters.get("repName");
            String pAccess = (String) clientParameters.get("pAccess");
            String filters = (String) clientParameters.get("filters");
            String rowName = "";
            String colName = "";
            String dataName = "";
            String output = "";
            if (!row.isEmpty()) {
                int rowSize = row.size();
                for (int i = 0; i < rowSize; i++) {
                    Map currRow = (Map) row.get(i);
                    String rowAlias = currRow.get("alias").toString();
                    if (rowName.trim().length() > 0) {
                        rowName = rowName + ",";
                    }
                    rowName = rowName + rowAlias;
                }
            }
            if (!col.isEmpty()) {
                int rowSize = col.size();
                for (int i = 0; i < rowSize; i++) {
                    Map currRow = (Map) col.get(i);
                    String rowAlias = currRow.get("alias").toString();
                    if (colName.trim().length() > 0) {
                        colName = colName + ",";
                    }
                    colName = colName + rowAlias;
                }
            }
            if (!data.isEmpty()) {
                int rowSize = data.size();
                for (int i = 0; i < rowSize; i++) {
                    Map currRow = (Map) data.get(i);
                    String rowAlias = currRow.get("alias").toString();
                    if (dataName.trim().length() > 0) {
                        dataName = dataName + ",";
                    }
                    dataName = dataName + rowAlias;
                }
            }
            if (repId == 0) {
                String seq = null;
                String roleId = null;
                PreparedStatement ps = con.prepareStatement(" SELECT IFNULL(MAX(MPR_SEQ_ID),0)+1 FROM MED_PIVOT_REPORTS WHERE MPR_BASE_REPORT_ID=? and RETAIL_OUTLET_ID=" + prodId);
                try {
                    ps.setString(1, reportId);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        seq = rs.getString(1);
                    }
                    rs.close();
                    rs = null;
                } finally {
                    ps.close();
                }
                ps = con.prepareStatement(" SELECT ID FROM VIEW_SR_USERS WHERE NAME=?");
                try {
                    ps.setString(1, userName);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        roleId = rs.getString(1);
                    }
                    rs.close();
                    rs = null;
                } finally {
                    ps.close();
                }
                executeBoundUpdate(con, "INSERT INTO MED_PIVOT_REPORTS(MPR_BASE_REPORT_ID,RETAIL_OUTLET_ID,MPR_SEQ_ID,MPR_REPORT_NAME,MPR_ROWS,MPR_COLUMNS,MPR_SUMMARIES,MPR_USER_ID,MPR_ROLE_ID,MPR_ACCESS,MPR_FILTER)  values(?,?,?,?,?,?,?,?,?,?,?)",
                        reportId, prodId, seq, repName, rowName, colName, dataName, userName, String.valueOf(roleId), pAccess, filters);
                output = "{\"status\":\"success\",\"message\":\"Pivot reports added successfully\",\"repId\":" + seq + "}";
            } else {
                String qry = "UPDATE MED_PIVOT_REPORTS SET MPR_ROWS=?,MPR_COLUMNS=?,MPR_SUMMARIES=?,MPR_ACCESS=?,MPR_FILTER=? where mpr_base_report_id=? and MPR_USER_ID=? and mpr_seq_id=" + repId + " and RETAIL_OUTLET_ID=" + prodId;

                executeBoundUpdate(con, qry, rowName, colName, dataName, pAccess, filters, reportId, userName);
                output = "{\"status\":\"success\",\"message\":\"Pivot reports updated successfully\",\"repId\":" + repId + "}";
            }
            return output;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
            return "{\"status\":\"error\",\"message\":\"Exception while saving the reports\"}";

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
                }
            }
        }
    }

    public static void deletePivot(Connection con, int reportId, int productId, int seqId, String usrName) throws SmartReportException {
        try {
            executeBoundUpdate(con, "DELETE FROM MED_PIVOT_REPORTS WHERE MPR_BASE_REPORT_ID=" + reportId + " AND MPR_USER_ID=? AND MPR_SEQ_ID=" + seqId + " and RETAIL_OUTLET_ID=" + productId + " ", usrName);

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        }
    }

    public static void updateColumnsShowList(Connection con, String userId, int reportId, boolean isScreen, String productId, HttpServletResponse response, final String columnsName) throws SQLException {
        ResultSet rs = null;
        int datacheck = 0;
        try {
            String dipCol = "COL_SCREEN_VISIBLE";
            if (!isScreen) {
                dipCol = "COL_TABLET_VISIBLE";
            }
            StringBuilder insertQuery = new StringBuilder("INSERT INTO SR_REPORT_DISP_CONFIG(MRD_REPORT_ACTION,REPORT_ID,MRD_TABLE_ID,LOGIN_ID,COL_NAME,DC.COL_POSITION,COL_SCREEN_VISIBLE,RETAIL_OUTLET_ID,COL_TABLET_VISIBLE ) ");
            insertQuery.append(" SELECT ");
            insertQuery.append("'/COMMONREPORT.DO?REPORTID=");
            insertQuery.append(reportId);
            insertQuery.append("' AS REPORT_ACTION,").append(reportId).append(" AS REPORT_ID,");
            insertQuery.append("'DEFAULT' AS DUMMY1,");
            insertQuery.append("? AS USR,");
            insertQuery.append("COL_TITLE,");
            insertQuery.append("RF.COL_POSITION,");
            insertQuery.append("CASE WHEN IS_SCREEN_HIDE=0 THEN 1 ELSE 0 END,");
            insertQuery.append("?").append(" , ");
            insertQuery.append(" CASE WHEN IS_MOBILE_HIDE=0 THEN 1 ELSE 0 END FROM ");
            insertQuery.append(" SR_REPORT_FIELD RF LEFT JOIN SR_REPORT_DISP_CONFIG DC ON ");
            insertQuery.append(" RF.REPORT_ID = DC.REPORT_ID  AND RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID");
            insertQuery.append(" AND (RF.SQL_COLUMN=DC.COL_NAME OR RF.COL_TITLE= DC.COL_NAME ) ");
            insertQuery.append(" AND LOGIN_ID=?");
            insertQuery.append(" WHERE 1=1 AND RF.RETAIL_OUTLET_ID=?").append(" AND RF.REPORT_ID=").append(reportId).append(" AND IS_COL_NEED = 1");
            insertQuery.append(" AND  IS_HIDE=0 AND IS_FILTER <> 1 AND COL_SELECTED = 1 AND DC.COL_NAME IS NULL ORDER BY DC.COL_POSITION,RF.COL_POSITION ");

            executeBoundUpdate(con, insertQuery.toString(), userId, productId, userId, productId);

            String update = "uPDATE SR_REPORT_DISP_CONFIG SET " + dipCol + "=1 WHERE RETAIL_OUTLET_ID=? AND REPORT_ID= " + reportId + " AND LOGIN_ID=?";
            datacheck = executeBoundUpdate(con, update, productId, userId);

            if (isWebReporter && isScreen) {
                update = "UPDATE SR_REPORT_FIELD SET IS_HIDE = 0 WHERE RETAIL_OUTLET_ID = ? AND REPORT_ID= " + reportId + " AND IS_COL_NEED = 1 "
                        + "AND ( IS_FILTER IS NULL OR IS_FILTER = 0  OR SQL_COLUMN LIKE '#VARIANT_DYNAMIC%') AND SQL_COLUMN NOT LIKE '#PROCEDURE_DYNAMIC_COLUMN#%' ";
                datacheck = executeBoundUpdate(con, update, productId);
            }

            if (columnsName.trim().length() > 0) {
                String[] columnNames = columnsName.split("','", -1);
                String inList = buildPlaceholders(columnNames.length);
                Object[] params = new Object[columnNames.length + 2];
                params[0] = productId;
                params[1] = userId;
                System.arraycopy(columnNames, 0, params, 2, columnNames.length);
                update = "UPDATE SR_REPORT_DISP_CONFIG SET " + dipCol + "=0 WHERE RETAIL_OUTLET_ID=? AND REPORT_ID= " + reportId + " AND IS_COL_NEED = 1 AND LOGIN_ID=? AND COL_NAME IN(" + inList + ")";
                datacheck = executeBoundUpdate(con, update, params);

                if (isWebReporter && isScreen) {
                    Object[] fieldParams = new Object[columnNames.length + 1];
                    fieldParams[0] = productId;
                    System.arraycopy(columnNames, 0, fieldParams, 1, columnNames.length);
                    update = "UPDATE SR_REPORT_FIELD SET IS_HIDE = 1 WHERE RETAIL_OUTLET_ID = ? AND REPORT_ID= " + reportId + " AND IS_COL_NEED = 1 AND COL_TITLE IN(" + inList + ")";
                    datacheck = executeBoundUpdate(con, update, fieldParams);
                }
            }
            response.getWriter().write(CommonUtil.getSuccessResponseMsg("Column show / hide updated successfully"));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    public static String getDbResource(Connection con, int reportId, int productId) throws SmartReportException, SQLException {
        String dbResource = null;
        ResultSet rs = null;
        try {
            rs = DatabaseUtil.getResultSet(con, " SELECT IFNULL(RESOURCE_NAME,'jdbc/mydb') FROM SR_REPORT_BASE WHERE REPORT_ID = " + reportId + " and RETAIL_OUTLET_ID = " + productId);
            if (rs.next()) {
                dbResource = rs.getString(1);
            } else {
                dbResource = "jdbc/mydb";
            }
            rs.close();
            rs = null;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
        return dbResource;
    }

    public static String getDEResourceName(HttpServletRequest request) {
        String dsname = null;
        if (isDEWebReporter() && request != null) {
            dsname = (String) request.getSession().getAttribute("dsname");
        }
        LOGGER.log(Level.INFO, "DE Dsname::::::" + dsname);
        return dsname;
    }

    public static void changeExpWidth(HttpServletRequest request, List repWidth, int reportId, String login_id, int productId) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        Connection con = null;
        try {
            con = getConnection(request);
            reportDesigner = (SmartReportDesigner) request.getSession().getAttribute("rfwDesigner");
            Hashtable jasper = reportDesigner.getJasperProp();
            if (jasper != null) {
                if (repWidth != null && !repWidth.isEmpty()) {
                    for (int i = 0; i < repWidth.size(); i++) {
                        Map row = (Map) repWidth.get(i);
                        String colName = (String) row.get("title");
                        colName = CommonUtil.getCustomizedTitleName(colName);
                        if (colName != null && jasper.get(colName.toUpperCase() + "_WIDTH") != null && row.get("width") != null) {
                            jasper.put(colName.toUpperCase() + "_WIDTH", (String) row.get("width"));
                        }
                    }
                } else {
                    String query = "SELECT  SRF.COL_TITLE,SRDC.COL_WIDTH FROM SR_REPORT_DISP_CONFIG SRDC INNER JOIN SR_REPORT_FIELD SRF ON "
                            + "SRF.REPORT_ID = SRDC.REPORT_ID AND SRDC.COL_NAME=SRF.COL_DEFAULT_TITLE AND SRDC.REPORT_ID =" + reportId + ""
                            + "  AND SRDC.LOGIN_ID = ? AND SRDC.RETAIL_OUTLET_ID= " + productId + "";
                    LOGGER.log(Level.INFO, "Query:- " + query);
                    ps = con.prepareStatement(query);
                    ps.setString(1, login_id);
                    rs = ps.executeQuery();
                    String columnName = null;
                    String colWidth = null;
                    int tempColWidth = 0;
                    while (rs.next()) {
                        columnName = rs.getString("COL_TITLE");
                        tempColWidth = rs.getInt("COL_WIDTH");
                        tempColWidth = ((int) Math.ceil((tempColWidth * 4.9)));
                        colWidth = tempColWidth + "";
                        columnName = CommonUtil.getCustomizedTitleName(columnName);
                        if (columnName != null && jasper.get(columnName.toUpperCase() + "_WIDTH") != null && colWidth != null) {
                            jasper.put(columnName.toUpperCase() + "_WIDTH", colWidth);
                        }
                    }
                }
                String dsname = CommonUtil.getDsName(con, request, reportId, productId);
                reportDesigner.setJasperProp(dsname, jasper);
                request.setAttribute("jasper_prop", jasper);
                request.getSession().setAttribute("rfwDesigner", reportDesigner);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occured:::", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception RFWCommonUtil ::", e);
            }
        }
    }

    public static void getReportQuery(HttpServletRequest request, JsonGenerator jGenerator) throws JsonGenerationException, IOException {
        String query = null;
        try {
            SmartReportDesigner reportDesigner = (SmartReportDesigner) request.getSession().getAttribute("rfwDesigner");
            if (reportDesigner != null) {
                query = reportDesigner.getQuery();
            }
            jGenerator.writeStartObject();
            jGenerator.writeFieldName("query");
            if (query != null) {
                jGenerator.writeString(query);
            } else {
                jGenerator.writeString("Query not found");
            }
            jGenerator.writeEndObject();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
            jGenerator.writeStartObject();
            jGenerator.writeStringField("query", "Query not found");
            jGenerator.writeEndObject();
        }
    }
}
