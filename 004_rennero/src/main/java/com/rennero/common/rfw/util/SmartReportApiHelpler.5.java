package com.rennero.common.rfw.util;

import com.rennero.common.rfw.versionhelper.ApiHelperInterface;
import com.rennero.raymedi.common.util.DatabaseUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.codehaus.jackson.JsonGenerator;

public class SmartReportApiHelpler implements ApiHelperInterface {

    private static final Logger LOGGER = Logger.getLogger("SmartReportsApiHelpler.class");
    String userId = null;
    String dateColumnFilter = null;
    String columnDateFilterName = null;
    String baseDateFilterName = "Date";
    String dateFilter = null;
    public boolean isServiceUserLogin = false;

    private void constructButtonJson(Connection con, JsonGenerator jGenerator, int reportId, int productId)
            throws SmartReportException, SQLException {
        ResultSet rs = null;
        ResultSet rs1 = null;
        PreparedStatement btnStmt = null;
        PreparedStatement subBtnStmt = null;
        try {
            jGenerator.writeArrayFieldStart("buttons");
            if (isSmartReportButtonViewExists(con)) {
                String tempId = userId;
                if (isServiceUserLogin) {
                    tempId = "impengg";
                }
                String btnQuery = "SELECT SRB_BTN_ID btnId,SRB_BTN_NAME btnName,SRB_BTN_VALUE btnValue,SRB_GRP_BTN_STATUS grpStatus,SRB_BASEGRP_BTN_ID baseBtnId "
                        + "FROM SR_REPORT_BUTTONS a INNER JOIN VIEW_SRBUTTON_ACCESS_CONFIG b on SRB_BTN_ID = BTN_ID AND SRB_REPORT_ID=REPORT_ID AND a.RETAIL_OUTLET_ID = b.RETAIL_OUTLET_ID "
                        + "WHERE SRB_REPORT_ID=? AND a.RETAIL_OUTLET_ID = ? AND USER_ID=? AND SRB_BASEGRP_BTN_ID =0 AND IS_ENABLED=1 ORDER BY SRB_BTN_ID";

                btnStmt = con.prepareStatement(btnQuery);
                btnStmt.setInt(1, reportId);
                btnStmt.setInt(2, productId);
                btnStmt.setString(3, tempId);
                rs = btnStmt.executeQuery();
                while (rs.next()) {
                    jGenerator.writeStartObject();
                    int btnId = rs.getInt("btnId");
                    int grpStatus = rs.getInt("grpStatus");
                    rs.getInt("baseBtnId");
                    jGenerator.writeNumberField("isGrouped", grpStatus);
                    String btnCaption = rs.getString("btnValue");
                    btnCaption = btnCaption == null ? "" : btnCaption;
                    jGenerator.writeStringField("buttonCaption", btnCaption);
                    jGenerator.writeArrayFieldStart("buttonValues");
                    if (grpStatus == 1) {

                        String subBtnQuery = "SELECT SRB_BTN_ID btnId,SRB_BTN_NAME btnName,SRB_BTN_VALUE btnValue "
                                + "FROM SR_REPORT_BUTTONS a INNER JOIN VIEW_SRBUTTON_ACCESS_CONFIG b on SRB_BTN_ID = BTN_ID AND SRB_REPORT_ID=REPORT_ID AND a.RETAIL_OUTLET_ID = b.RETAIL_OUTLET_ID "
                                + "where SRB_REPORT_ID=? AND a.RETAIL_OUTLET_ID = ? AND SRB_BASEGRP_BTN_ID=? AND USER_ID=?  AND IS_ENABLED=1 ORDER BY SRB_BTN_ID";
                        subBtnStmt = con.prepareStatement(subBtnQuery);
                        subBtnStmt.setInt(1, reportId);
                        subBtnStmt.setInt(2, productId);
                        subBtnStmt.setInt(3, btnId);
                        subBtnStmt.setString(4, tempId);
                        rs1 = subBtnStmt.executeQuery();
                        while (rs1.next()) {
                            jGenerator.writeStartObject();
                            jGenerator.writeNumberField("buttonId", rs1.getInt("btnId"));
                            String subBtnName = rs1.getString("btnName");
                            subBtnName = subBtnName == null ? "" : subBtnName;
                            String subBtnCaption = rs1.getString("btnValue");
                            subBtnCaption = subBtnCaption == null ? "" : subBtnCaption;
                            jGenerator.writeStringField("buttonName", subBtnName);
                            jGenerator.writeStringField("buttonCaption", subBtnCaption);
                            jGenerator.writeEndObject();
                        }
                        rs1.close();
                        rs1 = null;
                        subBtnStmt.close();
                        subBtnStmt = null;
                    } else {
                        jGenerator.writeStartObject();
                        jGenerator.writeNumberField("buttonId", btnId);
                        String btnName = rs.getString("btnName");
                        btnName = btnName == null ? "" : btnName;
                        jGenerator.writeStringField("buttonName", btnName);
                        jGenerator.writeStringField("buttonCaption", btnCaption);
                        jGenerator.writeEndObject();
                    }

                    jGenerator.writeEndArray();
                    jGenerator.writeEndObject();
                }
            }
            jGenerator.writeEndArray();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException(e.getMessage());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, " Exception :: ", e);
                    throw new SmartReportException(e.getMessage());
                }
            }
            if (rs1 != null) {
                try {
                    rs1.close();
                    rs1 = null;
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, " Exception :: ", e);
                    throw new SmartReportException(e.getMessage());
                }
            }
            if (subBtnStmt != null) {
                try {
                    subBtnStmt.close();
                    subBtnStmt = null;
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, " Exception :: ", e);
                    throw new SmartReportException(e.getMessage());
                }
            }
            if (btnStmt != null) {
                try {
                    btnStmt.close();
                    btnStmt = null;
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, " Exception :: ", e);
                    throw new SmartReportException(e.getMessage());
                }
            }
        }
    }

    /*
     * method to replace dynamic default titles with it corresponding value in the
     * LOV condition
     */
    private String replaceSqlColByDefaultTitle(Connection con, int reportId, int productId, String lovDep) {
        StringBuilder lovConditions = new StringBuilder();
        lovConditions.setLength(0);
        try {
            // split lov condition by #
            String[] condition = lovDep.split("#");
            int len = condition.length;
            for (int i = 0; i < len; i++) {
                String tempRow = condition[i];
                if (lovConditions.length() > 0) {
                    lovConditions.append('#');
                }
                if (tempRow.indexOf('@') >= 0) {
                    String[] tempArry = tempRow.split("@");
                    if (tempArry[1] != null && tempArry[1].trim().length() > 0) {
                        String defaultTitle = RFWCommonUtil.getDefaultTitle(con, reportId, productId, tempArry[1]);
                        if (defaultTitle != null) {
                            lovConditions.append(tempArry[0]);
                            lovConditions.append('@');
                            lovConditions.append(defaultTitle);
                        }
                    }
                } else {
                    lovConditions.append(tempRow);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            lovConditions.setLength(0);
            lovConditions.append(" ");
        }
        return lovConditions.toString();
    }

    private boolean getSavedFilters(Connection con, int reportId, JsonGenerator jGenerator, int productId)
            throws SmartReportException, SQLException {
        ResultSet rs = null;
        PreparedStatement filterStmt = null;
        boolean hasFilter = false;
        try {
            jGenerator.writeArrayFieldStart("savedFilters");
            filterStmt = con.prepareStatement(
                    "select SRF_COLUMN_TITLE,SRF_OPERATOR,SRF_VALUE,SRF_CONNECTOR,SRF_TYPE,SRF_ID from sr_report_filter where srf_report_id = ?"
                            + " and srf_user_id = ? and retail_outlet_id = ?");
            filterStmt.setInt(1, reportId);
            filterStmt.setString(2, userId);
            filterStmt.setInt(3, productId);
            rs = filterStmt.executeQuery();
            while (rs.next()) {
                jGenerator.writeStartObject();
                jGenerator.writeNumberField("id", rs.getInt(6));
                jGenerator.writeStringField("colDefault", rs.getString(1));
                jGenerator.writeStringField("opr", rs.getString(2));
                jGenerator.writeStringField("value", rs.getString(3));
                jGenerator.writeStringField("connector", rs.getString(4));
                jGenerator.writeStringField("type", rs.getString(5));
                jGenerator.writeEndObject();
                hasFilter = true;
            }
            jGenerator.writeEndArray();
            rs.close();
            rs = null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (filterStmt != null) {
                filterStmt.close();
                filterStmt = null;
            }
        }
        return hasFilter;
    }

    private void ConstructAreaFilterOptions(Connection con, JsonGenerator jGenerator) throws SmartReportException, SQLException {
        ResultSet rs = null;
        ResultSet rsadd = null;
        try {
            String depValues = "";
            jGenerator.writeFieldName("areaFilters");
            jGenerator.writeStartArray();

            rs = DatabaseUtil.getResultSet(con,
                    "SELECT FILTER_TYPE_ID ,FILTER_TYPE_NAME FROM VIEW_AREA_FILTER_TYPE ORDER BY FILTER_TYPE_ID");
            while (rs.next()) {
                jGenerator.writeStartObject();
                int filterTypeId = 0;
                filterTypeId = rs.getInt(1);
                jGenerator.writeFieldName("filterTypeName");
                jGenerator.writeString(rs.getString(2));
                jGenerator.writeFieldName("filters");
                jGenerator.writeStartArray();
                rsadd = DatabaseUtil.getResultSet(con,
                        "SELECT FILTER_TYPE_ID ,FILTER_ID ,FILTER_NAME ,SELECTION_TYPE ,AJAX_ID ,SERVLET_PATH,SERVER_PARAM FROM VIEW_AREA_FILTER WHERE FILTER_TYPE_ID="
                                + filterTypeId + " ORDER BY FILTER_ID");

                while (rsadd.next()) {
                    jGenerator.writeStartObject();
                    jGenerator.writeFieldName("param");
                    // server params are stored as comma separated name:value pairs
                    String[] param = rsadd.getString(7).split(",");
                    int paramSize = param.length;
                    jGenerator.writeStartObject();
                    for (int i = 0; i < paramSize; i++) {
                        if (param[i] != null) {
                            String[] subParam = param[i].split(":");
                            jGenerator.writeFieldName(subParam[0]);
                            if ("\"\"".equals(subParam[1])) {
                                subParam[1] = "";
                            }
                            jGenerator.writeString(subParam[1]);
                        }
                    }
                    jGenerator.writeEndObject();
                    jGenerator.writeFieldName("filtername");
                    jGenerator.writeString(rsadd.getString(3));
                    jGenerator.writeFieldName("zname");
                    jGenerator.writeString(rsadd.getString(3));
                    jGenerator.writeFieldName("title");
                    jGenerator.writeString(rsadd.getString(3));
                    jGenerator.writeFieldName("type");
                    jGenerator.writeString(rsadd.getString(4));
                    jGenerator.writeFieldName("qryId");
                    jGenerator.writeString("");
                    jGenerator.writeArrayFieldStart("defaultValues");
                    jGenerator.writeEndArray();
                    jGenerator.writeFieldName("serverpath");
                    jGenerator.writeString(rsadd.getString(6));
                    jGenerator.writeFieldName("dependent");
                    jGenerator.writeString(depValues);

                    // each filter depends on the filters listed before it in the same type
                    if (depValues.length() > 0) {
                        depValues = depValues + ",";
                    }
                    depValues = depValues + rsadd.getString(3);

                    jGenerator.writeEndObject();
                }
                rsadd.close();
                rsadd = null;
                depValues = "";
                jGenerator.writeEndArray();
                jGenerator.writeEndObject();
            }
            rs.close();
            rs = null;
            jGenerator.writeEndArray();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (rsadd != null) {
                rsadd.close();
            }
            rsadd = null;
        }
    }

    public int constructReportJColumns(Connection con, int reportId, JsonGenerator jGenerator, String userId, int productId, boolean isScr, String grpCol,
            boolean includeAllGroupedColumns, HttpServletRequest request) throws SmartReportException {
        ResultSet rs = null;
        try {
            String isHavingComplexHeader = "FALSE";
            boolean isReportHavingHourlySchedule = false;
            int firstLoop = 0, firstLoop1 = 0;
            boolean isReportGrouped = false;
            boolean isFilter = false;
            int groupCount = 0;
            String needTotal = "FALSE";
            StringBuilder groupCols = new StringBuilder();
            String taxType = null;

            // get report grouped
            isReportGrouped = RFWCommonUtil.checkIsGroupedReport(con, userId, reportId, productId);
            if (request != null)
                taxType = (String) request.getSession().getAttribute("taxType");
            LOGGER.log(Level.INFO, " Tax type constructReportJColumns :: " + taxType);

            rs = DatabaseUtil.getResultSet(con, getColumnQuery(userId, reportId, productId, isScr, isReportGrouped, con, taxType));
            jGenerator.writeFieldName("columns");
            jGenerator.writeStartArray();

            boolean addCols = false;
            StringBuilder columnListToBeSentInMeta = new StringBuilder();
            List<String> columnList = null;
            List<String> columnsInFormula = new ArrayList<>();
            while (rs.next()) {
                boolean addCurrentRow = false;

                isFilter = rs.getBoolean("filter");
                boolean isGrouped = rs.getBoolean("groupby");
                boolean isTotal = false;
                String defaultTitle = rs.getString("deftitle");
                String type = rs.getString("type");
                String formula_condition = rs.getString("FORMULACONDITION");
                columnList = new ArrayList<>();

                // fetch columns used in formula condition
                if (formula_condition != null && formula_condition.trim().length() > 0) {
                    RFWSQLUtil.getTotalFormulaColumns(columnList, formula_condition);
                }

                for (int i1 = 0; i1 < columnList.size(); i1++) {

                    // do not add same column twice
                    if (!columnsInFormula.contains(columnList.get(i1))) {
                        columnListToBeSentInMeta.append(columnList.get(i1));
                        columnListToBeSentInMeta.append(',');
                        columnsInFormula.add(columnList.get(i1));
                    }

                }

                if (rs.getInt("total") == 1 && RFWCommonUtil.isHavingTotal(type)) {
                    needTotal = "TRUE";
                    isTotal = true;
                }

                if (("D".equalsIgnoreCase(type) || "M".equalsIgnoreCase(type)) && rs.getString("filCont").trim().length() > 0 && !isFilter) {
                    dateColumnFilter = rs.getString("filCont").toLowerCase();
                    columnDateFilterName = rs.getString("title").replaceAll("\"", "");
                }

                if (!isReportGrouped) {
                    addCols = true;
                    addCurrentRow = true;
                } else {
                    if ((grpCol != null && grpCol.trim().length() != 0) || isGrouped) {
                        if (!includeAllGroupedColumns) {
                            if (isGrouped || isTotal) {
                                addCurrentRow = true;
                                if (grpCol != null && grpCol.trim().equalsIgnoreCase(defaultTitle)) {
                                    addCols = true;
                                }
                            } else {
                                addCurrentRow = false;
                            }
                        } else {
                            addCols = true;
                            addCurrentRow = true;
                        }
                    } else {
                        addCols = true;
                        addCurrentRow = true;
                    }
                }

                if (isGrouped) {
                    groupCols.append(defaultTitle).append(',');
                    groupCount++;
                }
                if (addCols && addCurrentRow) {
                    jGenerator.writeStartObject();

                    jGenerator.writeFieldName("title");
                    jGenerator.writeString(rs.getString("title").replaceAll("\"", ""));

                    boolean isVisible = rs.getBoolean(2);

                    if (isVisible && !isFilter) {
                        jGenerator.writeBooleanField("visible", true);
                    } else {
                        jGenerator.writeBooleanField("visible", false);
                    }

                    int width = rs.getInt("width");
                    if (width < 5) {
                        width = 5;
                    }
                    jGenerator.writeNumberField("width", width * 7);
                    if (RFWCommonUtil.isNumericColumns(type.toUpperCase())) {
                        jGenerator.writeStringField("type", type.toUpperCase());
                    } else if ("D".equalsIgnoreCase(type)) {
                        jGenerator.writeStringField("type", "D");
                        if (rs.getString("filCont").trim().length() > 0 && !isFilter) {
                            dateColumnFilter = rs.getString("filCont").toLowerCase();
                            LOGGER.log(Level.SEVERE, " RFW ^^^^^^^^^^^ type :: D,  filtername ::  " + dateColumnFilter);
                            columnDateFilterName = rs.getString("title").replaceAll("\"", "");
                        }
                    } else if ("M".equalsIgnoreCase(type)) {
                        jGenerator.writeStringField("type", "M");
                        if (rs.getString("filCont").trim().length() > 0 && !isFilter) {
                            dateColumnFilter = rs.getString("filCont").toLowerCase();
                            LOGGER.log(Level.SEVERE, " RFW ^^^^^^^^^^^ type :: M,  filtername :: " + dateColumnFilter);
                            columnDateFilterName = rs.getString("title").replaceAll("\"", "");
                        }
                    } else {
                        jGenerator.writeStringField("type", "T");
                    }

                    if (rs.getInt("total") == 1 && RFWCommonUtil.isHavingTotal(type)) {
                        jGenerator.writeBooleanField("total", true);
                        needTotal = "TRUE";
                    } else {
                        jGenerator.writeBooleanField("total", false);
                    }
                    if (isFilter) {
                        jGenerator.writeStringField("position", "-1");
                    } else {
                        jGenerator.writeStringField("position", firstLoop + "");
                        firstLoop++;
                    }

                    jGenerator.writeStringField("link", rs.getString("link").replaceAll("\"", "~").replaceAll("[\n\r]", ""));
                    jGenerator.writeStringField("xlink", rs.getString("elink").replaceAll("\"", "~").replaceAll("[\n\r]", ""));
                    if (rs.getString("elink").trim().length() > 0 || rs.getString("link").trim().length() > 0)
                        jGenerator.writeStringField("isLink", "Y");
                    else
                        jGenerator.writeStringField("isLink", "N");
                    jGenerator.writeBooleanField("isHide", rs.getBoolean("hide"));
                    String temp = rs.getString("columnsql").replaceAll("[\n\r]", "");
                    jGenerator.writeStringField("zColName", temp);

                    if (temp.trim().equalsIgnoreCase(dateFilter))
                        baseDateFilterName = rs.getString("title").replaceAll("\"", "");

                    jGenerator.writeNumberField("totalVal", 0);
                    jGenerator.writeStringField("zTitle", rs.getString("title2").replaceAll("\"", "~"));
                    jGenerator.writeStringField("filterCondition", "");
                    jGenerator.writeStringField("filterValue", "");
                    jGenerator.writeStringField("defaultTitle", defaultTitle);

                    jGenerator.writeBooleanField("isdelete", rs.getBoolean("isdelete"));
                    jGenerator.writeBooleanField("isfilter", isFilter);
                    jGenerator.writeBooleanField("isPrint", rs.getBoolean("printCol"));
                    jGenerator.writeBooleanField("isGrouped", isGrouped);

                    firstLoop1++;
                    jGenerator.writeEndObject();
                }
            }
            jGenerator.writeEndArray();

            jGenerator.writeBooleanField("isReportGrouped", isReportGrouped);
            jGenerator.writeNumberField("groupCount", groupCount);
            if (groupCols.length() > 0) {
                jGenerator.writeStringField("groupCols", groupCols.substring(0, groupCols.length() - 1));
            } else {
                jGenerator.writeStringField("groupCols", "");
            }
            rs.close();
            rs = null;

            if (columnListToBeSentInMeta != null && columnListToBeSentInMeta.toString().trim().length() > 0) {
                jGenerator.writeStringField("ColumnsUsedInformula",
                        columnListToBeSentInMeta.substring(0, columnListToBeSentInMeta.length() - 1));
            }

            // for time based reports
            rs = DatabaseUtil.getResultSet(con, "SELECT * FROM SR_REPORT_BASE SRB WHERE TIME_FILTER=1 AND FILTER_LIST LIKE '%DATETIME%' AND REPORT_ID= " + reportId
                    + "  AND RETAIL_OUTLET_ID= " + productId);
            if (rs.next()) {
                isReportHavingHourlySchedule = true;
            }
            rs.close();
            rs = null;
            jGenerator.writeBooleanField("isReportHavingHourlySchedule", isReportHavingHourlySchedule);
            jGenerator.writeStringField("isHavingComplexHeader", isHavingComplexHeader);
            jGenerator.writeStringField("needTotal", needTotal);
            jGenerator.writeNumberField("colCount", firstLoop);
            return firstLoop;
        } catch (SmartReportException e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while construction the reports");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
            }
        }
    }

}
