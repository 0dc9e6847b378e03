package com.rennero.common.rfw.version2.util;

import com.rennero.common.rfw.util.SmartReportDesigner;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

/**
 * Report-related helpers that build LOV and ajax query strings, file names from report settings,
 * and date filter queries.
 */
public final class CommonUtil {
    private static final Logger LOGGER = Logger.getLogger("RFWCommonUtil.class");

    private static boolean isWebReporter = false;

    public static String getLovQuery(HttpServletRequest request, Connection con, int reportId, int pId, String columnName, boolean isContains) {
        ResultSet rs = null;
        StringBuilder ajxQry = new StringBuilder();
        try {
            String srchStr = request.getParameter("srcStr");
            String flag = request.getParameter("flag");
            request.getParameter("ids");
            String safeColumnName = columnName == null ? null : columnName.replace("'", "''");
            String qry = "";
            if (ConnectionUtil.databaseType == 2) {
                qry = "SELECT LOV_FLDNAME,LOV_KEYFIELD,LOV_TABNAME,IFNULL(LOV_WHEREFIELD,' '), IFNULL(LOV_REL_KEYFIELD,' ') LOV_REL_KEYFIELD, LOV_ORDERBY AS LOVORDER FROM SR_REPORT_FIELD WHERE RTRIM(LTRIM(LOV_FLDNAME)) IS NOT NULL AND LOV_FLDNAME <> '' AND IS_COL_NEED = 1 AND LOV_FLDNAME <> '0'  AND REPORT_ID=" + reportId + " AND COL_DEFAULT_TITLE like '" + safeColumnName + "'  AND RETAIL_OUTLET_ID =" + pId;
            } else {
                qry = "SELECT LOV_FLDNAME,LOV_KEYFIELD,LOV_TABNAME,IFNULL(LOV_WHEREFIELD,' '), IFNULL(LOV_REL_KEYFIELD,' ') LOV_REL_KEYFIELD, LOV_ORDERBY AS LOVORDER FROM SR_REPORT_FIELD WHERE TRIM(LOV_FLDNAME) IS NOT NULL AND LOV_FLDNAME <> ' ' AND IS_COL_NEED = 1 AND LOV_FLDNAME <> '0'  AND REPORT_ID=" + reportId + " AND COL_DEFAULT_TITLE like '" + safeColumnName + "' AND RETAIL_OUTLET_ID =" + pId;
            }
            LOGGER.log(Level.SEVERE, " qry  in RFWCommon Util :: " + qry);
            rs = DatabaseUtil.getResultSet(con, qry);
            boolean hasDec = false;
            StringBuilder decCols = new StringBuilder();
            decCols.setLength(0);
            int colCount = 0;
            if (rs.next()) {
                String selectField = rs.getString(1).toUpperCase();
                String ajxConditionField = selectField.replace("DISTINCT", " ");
                String[] QColAr = ajxConditionField.split(",");
                int tempCount = 0;
                int tempOpenCount = 0;
                int tempCloseCount = 0;
                String fullCol = "";
                String tempColStr = "";
                ArrayList<String> cols = new ArrayList<String>();
                // split the select list on commas that are not inside parentheses
                for (int q = 0; q < QColAr.length; q++) {
                    tempColStr = (tempCount == 0) ? QColAr[q] : fullCol + QColAr[q];
                    if (QColAr[q].indexOf('(') != -1) {
                        tempOpenCount = tempColStr.length() - tempColStr.replace("(", "").length();
                    }
                    if (QColAr[q].indexOf(')') != -1) {
                        tempCloseCount = tempColStr.length() - tempColStr.replace(")", "").length();
                    }
                    tempCount = tempOpenCount - tempCloseCount;
                    if (tempCount == 0) {
                        cols.add((fullCol.length() == 0) ? QColAr[q] : fullCol + "," + QColAr[q]);
                        fullCol = "";
                    } else {
                        if (fullCol.length() != 0) {
                            fullCol += ",";
                        }
                        fullCol += QColAr[q];
                    }
                }
                colCount = cols.size();
                if (colCount > 1) {
                    hasDec = true;
                    ajxConditionField = cols.get(0);
                    for (int i = 1; i < colCount; i++) {
                        if (i > 1) {
                            decCols.append(",");
                        }
                        decCols.append(cols.get(i));
                    }
                }
                ++colCount;
                String ajxKeyfield = rs.getString(2);
                String ajxTableName = rs.getString(3);
                String ajxSelectField = "select  distinct " + cols.get(0) + "," + ajxKeyfield;
                if (hasDec) {
                    ajxSelectField += "," + decCols;
                }
                ajxSelectField += " from " + ajxTableName;
                String ajxWhereField = rs.getString(4);
                String relConField = rs.getString(5);
                String lovOrder = rs.getString("lovOrder");
                StringBuilder relCondition = new StringBuilder(0);
                if (relConField.trim().length() > 0) {
                    if (relConField.indexOf(35) > 0) {
                        String[] conditionArray = relConField.toUpperCase().trim().split("#");
                        for (int i = 0; i < conditionArray.length; i++) {
                            if (conditionArray[i].indexOf(64) > 0) {
                                String[] conField = conditionArray[i].trim().split("@");
                                String conVal = null;
                                if (conField[1] != null && conField[1].trim().length() > 0) {
                                    String temp = getDefaultTitle(con, reportId, pId, conField[1]);
                                    if (temp != null) {
                                        conVal = request.getParameter(temp);
                                        if ((conVal != null) && (("MIH_COMPID".indexOf(conField[0]) > -1) || ("MIH_DIVIID".indexOf(conField[0]) > -1))) {
                                            conVal += ",0";
                                        }
                                    }

                                }
                                if (conVal != null) {
                                    conVal = conVal.replace("'", "''");
                                    if (relCondition.length() > 0) {
                                        relCondition.append(" and ");
                                    }
                                    relCondition.append(" " + conField[0]);
                                    if (conVal.indexOf(',') > 0) {
                                        relCondition.append(" in ");
                                        conVal = conVal.replaceAll(",", "','");
                                        relCondition.append("('" + conVal + "')");
                                    } else {
                                        relCondition.append(" = ");
                                        relCondition.append("'" + conVal + "'");
                                    }
                                }
                            }
                        }
                    } else if (relConField.indexOf(64) > 0) {
                        String[] conField = relConField.trim().split("@");
                        String temp = getDefaultTitle(con, reportId, pId, conField[1]);
                        String conVal = "";
                        if (temp != null) {
                            conVal = request.getParameter(temp);
                            if ((conVal != null) && (("MIH_COMPID".indexOf(conField[0]) > -1) || ("MIH_DIVIID".indexOf(conField[0]) > -1))) {
                                conVal += ",0";
                            }
                        }
                        if (conVal != null) {
                            conVal = conVal.replace("'", "''");
                            if (relCondition.length() > 0) {
                                relCondition.append(" and ");
                            }
                            relCondition.append(" " + conField[0]);
                            if (conVal.indexOf(',') > 0) {
                                relCondition.append(" in ");
                                conVal = conVal.replaceAll(",", "','");
                                relCondition.append("('" + conVal + "')");
                            } else {
                                relCondition.append(" = ");
                                relCondition.append("'" + conVal + "'");
                            }
                        }
                    }
                    LOGGER.log(Level.SEVERE, " rel Key before :: " + relCondition);
                    if (relCondition.toString().trim().length() > 0) {
                        String[] conField = relCondition.toString().trim().split("and");
                        relCondition.setLength(0);
                        relCondition.append(" ");
                        for (int i = 0; i < conField.length; i++) {
                            String tempStr = conField[i];
                            if (i > 0) {
                                relCondition.append(" and ");
                            }
                            relCondition.append("(");
                            relCondition.append(tempStr);
                            relCondition.append(" or ");
                            relCondition.append(tempStr.replace("MIH_CATEGORY_", "MID_CAT"));
                            relCondition.append(")");
                        }
                    }
                    LOGGER.log(Level.SEVERE, " rel Key after :: " + relCondition);
                }
                if ((ajxWhereField.trim().length() > 0) && (relCondition.toString().trim().length() > 0)) {
                    ajxWhereField = ajxWhereField + " and " + relCondition.toString();
                } else if (relCondition.toString().trim().length() > 0) {
                    ajxWhereField = " where " + relCondition.toString();
                }
                if (flag != null && "1".equalsIgnoreCase(flag)) {
                    if (ajxWhereField.trim().length() > 0) {
                        ajxQry.append(ajxSelectField);
                        ajxQry.append(" ");
                        ajxQry.append(ajxWhereField);
                        if (srchStr != null && srchStr.trim().length() > 0) {
                            ajxQry.append(" and ");
                            ajxQry.append(ajxKeyfield);
                            ajxQry.append(" in (");
                            ajxQry.append(srchStr);
                            ajxQry.append(")");
                        }
                    } else {
                        ajxQry.append(ajxSelectField);
                        if (srchStr != null && srchStr.trim().length() > 0) {
                            ajxQry.append(" where ");
                            ajxQry.append(ajxKeyfield);
                            ajxQry.append(" in(");
                            ajxQry.append(srchStr);
                            ajxQry.append(")");
                        }
                    }
                } else {
                    ajxQry.append(ajxSelectField);
                    ajxQry.append(" ");
                    if (ajxWhereField.trim().length() > 0) {
                        ajxQry.append(ajxWhereField);
                    }

                    if (srchStr != null && srchStr.trim().length() > 0) {
                        if (ajxWhereField.trim().length() > 0) {
                            ajxQry.append(" and ");
                        } else {
                            ajxQry.append(" where ");
                        }

                        if (ConnectionUtil.databaseType == 2) {
                            ajxQry.append(" rtrim(ltrim(");
                            ajxQry.append(ajxConditionField);
                            ajxQry.append(")) ");
                        } else {
                            ajxQry.append(ajxConditionField);
                        }

                        ajxQry.append(" like '");
                        if (isContains) {
                            ajxQry.append("%");
                        }
                        ajxQry.append(srchStr.replace("'", "''"));
                        ajxQry.append("%'");

                        if (isContains) {
                            if (ConnectionUtil.databaseType == 2) {
                                ajxQry.append(" and rtrim(ltrim(");
                                ajxQry.append(ajxConditionField);
                                ajxQry.append(")) ");
                            } else {
                                ajxQry.append("and ");
                                ajxQry.append(ajxConditionField);
                            }
                            ajxQry.append(" not like '");
                            ajxQry.append(srchStr.replace("'", "''"));
                            ajxQry.append("%'");
                        }
                    }
                }
                if (lovOrder != null && lovOrder.trim().length() > 0) {
                    ajxQry.append(" order by ");
                    ajxQry.append(lovOrder.trim());
                }
                // limit the result to 25 rows through rownum
                if (ConnectionUtil.databaseType == 1) {
                    StringBuilder dupajxQuery = new StringBuilder(0);
                    dupajxQuery.append("SELECT  ").append(cols.get(0) + "," + ajxKeyfield + " FROM ( ").append(ajxQry).append(") A where rownum<=25");
                    LOGGER.log(Level.INFO, "Constructed :-   " + dupajxQuery);
                    LOGGER.log(Level.INFO, "Ajax Query :-   " + ajxQry);
                    ajxQry = new StringBuilder(0);
                    ajxQry.append(dupajxQuery);
                    LOGGER.log(Level.INFO, "Ajax Qry  :- " + ajxQry);
                }
            }
            rs.close();
            rs = null;
            LOGGER.log(Level.SEVERE, " qry :: " + ajxQry);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
            }
        }
        return ajxQry.toString();
    }

    private static String[] getWebReporterCheckedIdAndMail(String id, String email) {
        if (isWebReporter) {
            ArrayList<String> splittedIds = new ArrayList<String>(Arrays.asList(id.split(",")));
            ArrayList<String> splittedEmails = new ArrayList<String>(Arrays.asList(email.split(",")));

            for (int i = 0; i < splittedIds.size(); i++) {
                if (Integer.parseInt(splittedIds.get(i)) >= 5000) {
                    splittedIds.set(i, "removeThis");
                    splittedEmails.set(i, "removeThis");
                }
            }
            splittedIds.removeAll(Collections.singleton("removeThis"));
            splittedEmails.removeAll(Collections.singleton("removeThis"));
            String formattedIds = "";
            String formattedEmails = "";

            for (int i = 0; i < splittedIds.size(); i++) {
                formattedIds += splittedIds.get(i);
                formattedEmails += splittedEmails.get(i);
                if (i != splittedEmails.size() - 1) {
                    formattedIds += ",";
                    formattedEmails += ",";
                }
            }
            LOGGER.log(Level.INFO, "checkedId: " + formattedIds);
            LOGGER.log(Level.INFO, "checkedNames: " + formattedEmails);
            return new String[]{formattedIds, formattedEmails};
        } else {
            return new String[]{id, email};
        }
    }

    public static String getCustomizedFileName(SmartReportDesigner reportDesigner) {
        String fileName = reportDesigner.getTitle();
        String userName = reportDesigner.getUserId();
        String sessionId = reportDesigner.getSessionId();

        if (fileName != null) {
            fileName = fileName.trim().replaceAll(" ", "_");
            fileName = fileName.replaceAll("[^_a-zA-Z0-9]", "");
            if (fileName.length() > 30) {
                fileName = fileName.substring(0, 25);
            }
        } else {
            fileName = "Report";
        }

        if (userName != null && userName.trim().length() > 0) {
            fileName = fileName + "_" + userName + "_" + sessionId;
        }
        return fileName;
    }

    public static String getCustomizedFileName(SmartReportDesigner reportDesigner, String repName, String reporttitle) {
        String fileName = "";
        String userName = reportDesigner.getUserId();
        String sessionId = reportDesigner.getSessionId();
        if ("Y".equalsIgnoreCase(repName)) {
            fileName = reportDesigner.getTitle();
            if (fileName != null) {
                fileName = fileName.trim().replaceAll(" ", "_");
                fileName = fileName.replaceAll("[^_a-zA-Z0-9]", "");
                if (fileName.length() > 30) {
                    fileName = fileName.substring(0, 25);
                }
            } else {
                fileName = "Report";
            }
        } else {
            fileName = reporttitle;
        }
        if (userName != null && userName.trim().length() > 0) {
            fileName = fileName + "_" + userName + "_" + sessionId;
        }
        return fileName;
    }

    public static String getCustomizedFileName(String fileName, String repName, String userName) {
        String tempName = fileName;
        if ("Y".equalsIgnoreCase(repName)) {
            if (tempName != null) {
                tempName = tempName.trim().replaceAll(" ", "_");
                tempName = tempName.replaceAll("[^_a-zA-Z0-9]", "");
                if (tempName.length() > 30) {
                    tempName = tempName.substring(0, 25);
                }
            } else {
                tempName = "Report";
            }
        }
        if (userName != null && userName.trim().length() > 0) {
            tempName = tempName + "_" + userName;
        }
        return tempName;
    }

    public static boolean isNumericColumns(String type) {
        boolean flg = false;
        if ("N".equals(type)) {
            flg = true;
        } else if ("I".equals(type)) {
            flg = true;
        } else if ("C".equals(type)) {
            flg = true;
        } else if ("Q".equals(type)) {
            flg = true;
        } else if ("R".equals(type)) {
            flg = true;
        }
        return flg;
    }

    public static boolean isHavingTotal(String type) {
        boolean flg = false;
        if ("N".equals(type)) {
            flg = true;
        } else if ("C".equals(type)) {
            flg = true;
        } else if ("Q".equals(type)) {
            flg = true;
        } else if ("R".equals(type)) {
            flg = true;
        }
        return flg;
    }

    private static StringBuilder updateDefalutLovRelKeyField(Connection con, int reportId, int productId) {
        ResultSet rs = null;
        String query = "";
        StringBuilder lovrel_keyfield = new StringBuilder();
        lovrel_keyfield.setLength(0);
        try {
            query = "select SQL_COLUMN  from SR_REPORT_FIELD where REPORT_ID = " + reportId;
            query += " and RETAIL_OUTLET_ID = " + productId + " and is_col_need = 1 and LOV_KEYFIELD is not null";
            rs = DatabaseUtil.getResultSet(con, query);
            boolean outlet_filter_added = false;

            while (rs.next()) {
                String column = rs.getString("SQL_COLUMN");
                if (column != null) {
                    column = column.replace("'", "''");
                }
                if (column.toUpperCase().contains("OUTLET")) {
                    lovrel_keyfield.append("#med_item_hdr.RETAIL_OUTLET_ID@");
                    lovrel_keyfield.append(column);
                    outlet_filter_added = true;
                } else if (column.toUpperCase().contains("COMPID")) {
                    lovrel_keyfield.append("#MIH_COMPID@");
                    lovrel_keyfield.append(column);
                } else if (column.toUpperCase().contains("DIVIID")) {
                    lovrel_keyfield.append("#MIH_DIVIID@");
                    lovrel_keyfield.append(column);
                }
            }
            if (!outlet_filter_added) {
                lovrel_keyfield.append("#med_item_hdr.RETAIL_OUTLET_ID@");
                lovrel_keyfield.append(productId);
            }
            if (lovrel_keyfield.length() > 0) {
                lovrel_keyfield.deleteCharAt(0);
            }
        } catch (Exception e) {
            lovrel_keyfield.setLength(0);
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception RFWCommonUtil ::", e);
            }
        }
        return lovrel_keyfield;
    }

    public static boolean checkDataFilterTypes(String filter) {
        boolean flg = false;
        if (filter != null) {
            for (int i = 0; i < DATE_FILTERS_STRING.length; i++) {
                if (DATE_FILTERS_STRING[i].equalsIgnoreCase(filter)) {
                    flg = true;
                    break;
                }
            }
        } else {
            flg = false;
        }
        return flg;
    }

    public static String getDateFilterColumnFromFieldTable(Connection con, int reportId, int productId, boolean getQuery) {
        String dateFilterColumn = "";
        try {
            String query = "select SQL_COLUMN from sr_report_field where report_id='" + reportId + "' and retail_outlet_id='" + productId + "'";
            query += "and filter_condition in (";
            for (int i = 0; i < DATE_FILTERS_STRING.length; i++) {
                if (i != 0) {
                    query += ",";
                }
                query += "'" + DATE_FILTERS_STRING[i] + "'";
            }
            query += ")";
            if (getQuery) {
                dateFilterColumn = query;
            } else {
                ResultSet rs = DatabaseUtil.getResultSet(con, query);
                if (rs.next()) {
                    dateFilterColumn = rs.getString(1);
                }
                rs.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting date filter column from sr_report_field: ", e);
        }
        return dateFilterColumn;
    }

}
