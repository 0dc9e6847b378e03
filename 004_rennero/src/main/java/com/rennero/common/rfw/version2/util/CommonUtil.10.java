package com.rennero.common.rfw.version2.util;
import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger("RFWCommonUtil.class");
    private static final DateTimeFormatter sqlFmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter sqlFmt1 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    
    /**
     * convert Date by user timezone
     */
    public static String convertUTCtoUsrTimezone(String date, String timeZoneId) {
        String retVal = null;
        String tempDate = "";
        try {
            if (date != null) {
                tempDate = date;
                LOGGER.log(Level.INFO, "Obtained temp date:-   " + tempDate);
                if (tempDate.length() < 19) {
                    tempDate = date + " 00:00:00.0";
                }
                DateTime dbDate = DateTime.parse(tempDate.substring(0, 19), sqlFmt.withZoneUTC());
                DateTime retDateValue = dbDate.withZone(DateTimeZone.forID(timeZoneId));
                retVal = retDateValue.toString(sqlFmt);
                LOGGER.log(Level.SEVERE, "UTC date :: " + date + " , Modified Date" + tempDate + ", converted timezone date :: " + retVal);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while parsing date : " + date, e);
        }
        return retVal;
    }

    public static String getDateValueInUTC(String date, String timezone) {
        String retValue = null;
        try {
            DateTime dbDate = DateTime.parse(date, sqlFmt1.withZone(DateTimeZone.forID(timezone)));
            DateTime retDateValue = dbDate.withZone(DateTimeZone.UTC);
            retValue = retDateValue.toString(sqlFmt1);
            LOGGER.log(Level.SEVERE, "UTC date :: " + date + ", converted timezone date :: " + retValue);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while parsing date : " + date);
        }
        return retValue;
    }

    public static Date parseDate(String dateStr, String timeZone) throws ParseException {
        if (dateStr != null) {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
            sd.setTimeZone(TimeZone.getTimeZone(timeZone));
            return sd.parse(dateStr);
        }
        return null;
    }

    public static Date parseDateTime(String dateStr, String timeZone) throws ParseException {
        if (dateStr != null) {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            sd.setTimeZone(TimeZone.getTimeZone(timeZone));
            return sd.parse(dateStr);
        }
        return null;
    }

    public static Date parseDateTimeWithSec(String dateStr, String timeZone) throws ParseException {
        if (dateStr != null) {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sd.setTimeZone(TimeZone.getTimeZone(timeZone));
            return sd.parse(dateStr);
        }
        return null;
    }

    public static String parseToUTC(String str, String timeZone) throws ParseException {
        String retVal = null;
        LOGGER.log(Level.INFO, " input str ::" + str);
        if (str != null) {
            String temp = null;
            if (str.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                temp = str + " 00:00:00";
            } else if (str.matches("\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{2}:\\d{2}")) {
                temp = str + ":00";
            } else if (str.matches("\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{2}:\\d{2}:\\d{2}")) {
                temp = str;
            } else {
                throw new ParseException("Invalid Date", 0);
            }
            retVal = getDateValueInUTC(temp, timeZone);
            LOGGER.log(Level.INFO, " return UTC str ::" + retVal);
        }
        return retVal;
    }

    /**
     * Used to convert date string to database query date string (start of the day).
     */
    public static String convertFROMDate(String dateStr) {
        String retDateStr = null;
        if ((dateStr != null) && (dateStr.length() > 0)) {
            if (dateStr.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                retDateStr = dateStr.trim() + " 00:00:00";
            } else if (dateStr.matches("\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{2}:\\d{2}")) {
                retDateStr = dateStr.trim() + ":00";
            } else if (dateStr.matches("\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{2}:\\d{2}:\\d{2}")) {
                retDateStr = dateStr.trim();
            }
        }
        return retDateStr;
    }

    /**
     * Used to convert date string to database query date string (end of the day).
     */
    public static String convertTODate(String dateStr) {
        String retDateStr = null;
        if ((dateStr != null) && (dateStr.length() > 0)) {
            if (dateStr.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                retDateStr = dateStr.trim() + " 23:59:59";
            } else if (dateStr.matches("\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{2}:\\d{2}")) {
                retDateStr = dateStr.trim() + ":59";
            } else if (dateStr.matches("\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{2}:\\d{2}:\\d{2}")) {
                retDateStr = dateStr.trim();
            }
        }
        return retDateStr;
    }

    public static boolean executeReportProcedure(Connection con, HttpServletRequest request, int reportId, int productId, String retailFilter) throws SmartReportException {
        boolean procedureSuccess = false;
        ResultSet proRs = null;
        String procedureReport = null, procedureViewName = null, mrbFixedcol = null, mrbParamList = null, srParamCheckList = null;
        try {
            proRs = DatabaseUtil.getResultSet(con, "select PROCEDURE_REPORT,PROCEDURE_FIXED_COLUMN,PROCEDURE_VIEW_NAME,PARAM_LIST,PARAM_CHECK_LIST from SR_REPORT_BASE where REPORT_ID=" + reportId + " and retail_outlet_id = " + productId);
            if (proRs.next()) {
                procedureReport = proRs.getString("PROCEDURE_REPORT");
                mrbFixedcol = proRs.getString("PROCEDURE_FIXED_COLUMN");
                procedureViewName = proRs.getString("PROCEDURE_VIEW_NAME");
                mrbParamList = proRs.getString("PARAM_LIST");
                srParamCheckList = proRs.getString("PARAM_CHECK_LIST");
                if (procedureReport != null && procedureReport.trim().length() > 0) {
                    procedureSuccess = processProcedure(con, reportId, procedureReport, procedureViewName, mrbFixedcol, request, productId, mrbParamList, srParamCheckList, retailFilter);
                }
            }
            proRs.close();
            proRs = null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception RFWCommonUtil ::", e);
            throw new SmartReportException(e.getMessage());
        } finally {
            try {
                if (proRs != null) {
                    proRs.close();
                    proRs = null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error while closing resultSet:- ", e);
            }
        }
        return procedureSuccess;
    }

    /**
     * Executes the procedure configured for a report.
     */
    public static boolean processProcedure(Connection con, int qid, int productId) throws SmartReportException {
        return processProcedure(con, qid, productId, null);
    }

    public static boolean processProcedure(Connection con, int qid, int productId, Connection erpCon) throws SmartReportException {
        ResultSet rs = null;
        String procedureList = null;
        String procedureViewName = null;
        String procedureFixedColumn = null;
        String srParamList = null;
        String srParamCheckList = null;
        boolean executed = false;
        try {
            if (erpCon != null) {
                rs = DatabaseUtil.getResultSet(erpCon, "select PROCEDURE_REPORT, PROCEDURE_VIEW_NAME, PROCEDURE_FIXED_COLUMN,PARAM_LIST,PARAM_CHECK_LIST from SR_REPORT_BASE where REPORT_ID = " + qid + " and RETAIL_OUTLET_ID = "
                        + productId);
            } else {
                rs = DatabaseUtil.getResultSet(con, "select PROCEDURE_REPORT, PROCEDURE_VIEW_NAME, PROCEDURE_FIXED_COLUMN,PARAM_LIST,PARAM_CHECK_LIST from SR_REPORT_BASE where REPORT_ID = " + qid + " and RETAIL_OUTLET_ID = "
                        + productId);
            }
            if (rs.next()) {
                procedureList = rs.getString("PROCEDURE_REPORT");
                procedureViewName = rs.getString("PROCEDURE_VIEW_NAME");
                procedureFixedColumn = rs.getString("PROCEDURE_FIXED_COLUMN");
                srParamList = rs.getString("PARAM_LIST");
                srParamCheckList = rs.getString("PARAM_CHECK_LIST");
                DatabaseUtil.closeStatement(rs);
                rs = null;
                executed = processProcedure(con, qid, procedureList, procedureViewName, procedureFixedColumn, null, productId, erpCon, srParamList, srParamCheckList, null);
                return executed;
            } else {
                return false;
            }
        } catch (SmartReportException e) {
            LOGGER.log(Level.SEVERE, e.getMessage() + " - report id = " + qid);
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
        } catch (SQLException e) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
            throw new SmartReportException("Exception while executing the procedure");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
            throw new SmartReportException("Exception while executing the procedure");
        } finally {
            if (rs != null) {
                DatabaseUtil.closeStatement(rs);
                rs = null;
            }
        }
        return executed;
    }

    private static boolean processProcedure(Connection con, int qid, String procedureList, String procedureViewName, String procedureFixedColumn,
            HttpServletRequest request, int productId, String mrbParamList, String srParamCheckList, String retailFilter) throws SmartReportException, SQLException {
        return processProcedure(con, qid, procedureList, procedureViewName, procedureFixedColumn, request, productId, null, mrbParamList, srParamCheckList, retailFilter);
    }

    private static boolean processProcedure(Connection con, int qid, String procedureList, String mrbRetviewname, String mrbFixedcol, HttpServletRequest request,
            int productId) throws SmartReportException, SQLException {
        return processProcedure(con, qid, procedureList, mrbRetviewname, mrbFixedcol, request, productId, null, null, null, null);
    }

    private static boolean processProcedure(Connection con, int qid, String procedureList, String mrbRetviewname, String mrbFixedcol, HttpServletRequest request,
            int productId, Connection erpCon, String srParamList, String srParamCheckList, String retailFilter) throws SmartReportException, SQLException {
        boolean b = true;
        String procedureCall = procedureList;
        procedureCall = procedureCall.replaceAll("\n", " ");
        procedureCall = procedureCall.replaceAll("\r", " ");
        procedureCall = procedureCall.toUpperCase();
        LOGGER.log(Level.INFO, " Procedure :::: " + procedureCall);
        Pattern goSplit = Pattern.compile(" GO ");
        String[] procedure = goSplit.split(procedureCall);
        Connection resourceCon = null;
        CallableStatement stm = null;
        try {
            con.setAutoCommit(true);
            String resourceName = getDsName(erpCon == null ? con : erpCon, request, qid, productId);
            resourceCon = ConnectionUtil.getConnection(resourceName);
            for (int i = 0; i < procedure.length; i++) {
                String currentProcedure = procedure[i].toUpperCase();
                LOGGER.log(Level.INFO, " passing argument :::: " + currentProcedure);
                if (currentProcedure.indexOf("PARA") >= 0) {
                    currentProcedure = passingArgumentsToProcedure(request, con, currentProcedure, qid, productId, retailFilter);
                    LOGGER.log(Level.INFO, "Get his :-   " + currentProcedure.toString());
                    if (request != null) {
                        request.setAttribute("procedure_arg", "1");
                    }
                }
                if (checkParamLists(srParamList, srParamCheckList)) {
                    if (currentProcedure.indexOf('\'') > 0) {
                        String procedureParams = currentProcedure.substring(currentProcedure.indexOf('\''));
                        String[] paramsArray = procedureParams.split(",");
                        int paramLen = paramsArray.length;
                        for (int x = 0; x < paramLen; x++) {
                            boolean hasProcedureFilter = false;
                            String paramName = paramsArray[x].replaceAll("'", "");
                            String requestParam = null;
                            String[] filterList = null;
                            int filLen = 0;
                            if (srParamList != null) {
                                filterList = srParamList.split(",");
                                filLen = filterList.length;
                                for (int y = 0; y < filLen; y++) {
                                    if (filterList[y].trim().equalsIgnoreCase(paramName.trim())) {
                                        hasProcedureFilter = true;
                                        requestParam = filterList[y].trim();
                                    }
                                }
                            }
                            filterList = null;
                            if (srParamCheckList != null && !hasProcedureFilter) {
                                filterList = srParamCheckList.split(",");
                                filLen = filterList.length;
                                for (int y = 0; y < filLen; y++) {
                                    if (filterList[y].trim().equalsIgnoreCase(paramName.trim())) {
                                        hasProcedureFilter = true;
                                        requestParam = filterList[y].trim();
                                    }
                                }
                            }
                            if (hasProcedureFilter) {
                                if (request != null) {
                                    String paramValue = request.getParameter(requestParam);
                                    if (paramValue == null) {
                                        paramValue = "";
                                    }
                                    // the value is placed inside a quoted SQL literal, so quotes are doubled
                                    paramValue = paramValue.replace("'", "''");
                                    currentProcedure = currentProcedure.replaceAll(paramName.trim(), Matcher.quoteReplacement(paramValue));
                                } else {
                                    String paramValue = getProcedureDefaultValue(resourceCon, qid, productId, requestParam);
                                    if (paramValue == null) {
                                        paramValue = "";
                                    }
                                    currentProcedure = currentProcedure.replace(paramName, paramValue);
                                }
                            }
                        }
                    }

                }
                LOGGER.log(Level.INFO, " passing argument completed :::: " + currentProcedure);
                if (ConnectionUtil.databaseType == 1) {
                    // this database runs procedures through a JDBC call escape
                    int start = currentProcedure.indexOf('\'');
                    String cmd = "";
                    if (start > 0) {
                        String stString = currentProcedure.substring(0, start);
                        String enString = currentProcedure.substring(start);
                        cmd = " call " + stString.replaceFirst("EXECUTE", "") + "(" + enString + ")";
                        if (stString.indexOf("EXEC ") >= 0) {
                            cmd = " call " + stString.replaceFirst("EXEC", "") + "(" + enString + ")";
                        }

                    } else {
                        cmd = " call (" + currentProcedure.replaceFirst("EXECUTE", "") + " ())";
                    }
                    LOGGER.log(Level.INFO, "DEBUG: " + cmd);
                    stm = resourceCon.prepareCall("{" + cmd + "}");
                    stm.execute();
                } else if (ConnectionUtil.databaseType == 2) {
                    DatabaseUtil.executeQuery(resourceCon, currentProcedure);

                } else if (ConnectionUtil.databaseType == 0) {
                    DatabaseUtil.executeQuery(resourceCon, currentProcedure);
                } else if (ConnectionUtil.databaseType == 4) {
                    DatabaseUtil.executeQuery(resourceCon, currentProcedure);
                } else {
                    throw new SmartReportException("Unsupported database type - " + ConnectionUtil.databaseType);
                }
            }
            if (mrbFixedcol != null && mrbRetviewname != null) {
                String[] retviewnameList = {};
                String[] fixedcolList = {};
                if (mrbRetviewname != null && mrbRetviewname.length() > 0) {
                    retviewnameList = mrbRetviewname.split(",");
                }
                if (mrbFixedcol != null && mrbFixedcol.length() > 0) {
                    fixedcolList = mrbFixedcol.split(",");
                }
                if (retviewnameList.length != fixedcolList.length) {
                    throw new SmartReportException("Problem in Procedure Support [View count and Fixedcol count is mismatch]");
                } else {
                    updateDynamicProcedureValues(request, con, retviewnameList, fixedcolList, qid, productId, erpCon);
                }
                con.setAutoCommit(false);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            String s = ex.getMessage().toLowerCase();
            s = s.replaceAll("\n", "");
            s = s.replaceAll("\r", "");
            if (s.indexOf("invalid length parameter passed to the") >= 0) {
                b = false;
                LOGGER.log(Level.INFO, "(1)Skipping exception - " + s);
            } else if (s.indexOf("ora-00936: missing expressionora-06512: at \"raymedi_cs.crosstab_view\"") >= 0) {
                b = false;
                LOGGER.log(Level.SEVERE, "(2)Skipping exception - " + s);
            } else {
                b = false;
                throw new SmartReportException(ex.getMessage());
            }
        } finally {
            if (stm != null) {
                try {
                    stm.close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, " Exception while closing db entity :: " + e);
                }
            }
            if (resourceCon != null) {
                try {
                    resourceCon.close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, " Exception while closing db entity :: " + e);
                }
            }
            try {
                if (con.getAutoCommit())
                {
                    con.setAutoCommit(false);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, " Exception while setting db entity :: " + e);
            }
        }
        return b;
    }

    private static boolean checkParamLists(String srParamList, String srParamCheckList) {
        boolean flg = false;
        if (srParamList != null && srParamList.trim().length() > 0 && !("0".equalsIgnoreCase(srParamList.trim()))) {
            flg = true;
        } else if (srParamCheckList != null && srParamCheckList.trim().length() > 0 && !("0".equalsIgnoreCase(srParamCheckList.trim()))) {
            flg = true;
        }
        return flg;
    }
}
