package com.rennero.common.rfw.version2.util;

import com.rennero.common.rfw.util.SmartReportDesigner;
import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.commonweb.util.ScheduledEMailProcess;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger("RFWCommonUtil.class");
    private static boolean isWebReporter = false;
    private static SmartReportDesigner reportDesigner = null;
    private static final int CALENDERYEAR = 1900;
    private static final int CONST_00 = 0;
    private static final int CONST_15 = 15;
    private static final int CONST_30 = 30;
    private static final int CONST_45 = 45;
    private static final String EXCEPTION = "Exception RFWCommonUtil ::";
    private static final String LABEL_REP = "Report";
    private static final String LABEL_SCHEDULE = "schedule";
    private static final String LABEL_EMAIL = "EMAIL";
    private static final String LABEL_REMOVE = "removeThis";
    private static final String LABEL_DESIGNER = "rfwDesigner";
    private static final String LABEL_RPOS7 = "RPOS7";
    private static final String LABEL_MESSAGE = "message";
    private static final String LABEL_RECEVERID = "receverId";
    private static final String LABEL_RECEVER_NAME = "receverName";
    private static final String LABEL_RCOL = "RCOL.";
    private static final String LABEL_RETAILOUTLETID = "RETAILOUTLETID";
    private static final String LABEL_BASEPRODUCT = "BaseProduct";
    private static final String LABEL_LOGIN_ID = "LOGIN_ID";
    private static final String[] DATE_FILTERS_STRING = {"datefilter", "monthfilter", "daysrangefilter",
            "asondatefilter", "datetime12filter", "monthrangefilter", "monthrangefilter_dt", "month_to_month_filter",
            "datetimefilter", "datedivfilter", "daterangefilter", "monthtodatefilter", "todayrangefilter",
            "todayrangefilter_dt", "todaydttimefilter", "datetime24filter"};
    private static int position = 500;
    private static String dateFilterColumn = null;
    private static String dateFilterTitle = "";
    private static final DateTimeFormatter sqlFmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter sqlFmt1 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    static final String PATTERN1 = "\\d{4}-\\d{1,2}-\\d{1,2}";
    static final String PATTERN2 = "\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{2}:\\d{2}";
    static final String PATTERN3 = "\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{2}:\\d{2}:\\d{2}";
    
    private static final String VAT_TAX_TYPE = "VAT";
    private static final String GST_TAX_TYPE = "GST";
    private static final String BOTH_TAX_TYPE = "'VAT','GST'";

    private CommonUtil() {}

    private static String getSuccessResponseMsg(String msg) {
        return "{\"status\":\"" + "success" + "\",\"message\":\"" + msg + "\"}";
    }

    public static boolean checkWebReporter() {
        return isWebReporter;
    }

    public static void setWebReporter(boolean status) {
        isWebReporter = status;
    }

    public static String getInventoryType(Connection con, String userId) {
        String inventoryType = "1";
        if (checkWebReporter()) {
            ResultSet accRs = null;
            PreparedStatement accStmt = null;
            try {
                accStmt = con.prepareStatement("select rem_inv_type from rsm_employee_master where rem_emp_userid=?");
                accStmt.setString(1, String.valueOf(userId));
                accRs = accStmt.executeQuery();
                if (accRs.next()) {
                    inventoryType = accRs.getString(1);
                }

            } catch (Exception accE) {
                LOGGER.log(Level.SEVERE, "Exception while closing accRsE: " + accE);
            } finally {
                if (accRs != null) {

                    try {
                        accRs.close();
                    } catch (Exception accRsE) {
                        LOGGER.log(Level.SEVERE, "Exception while closing accRsE: " + accRsE);
                    }
                }
                if (accStmt != null) {
                    try {
                        accStmt.close();
                    } catch (Exception accStmtE) {
                        LOGGER.log(Level.SEVERE, "Exception while closing accStmt: " + accStmtE);
                    }
                }
            }
        }
        return inventoryType;
    }

    public static Connection getConnection(HttpServletRequest request) throws Exception {

        if (isDEWebReporter()) {
            return ConnectionUtil.getConnection(getDEResourceName(request));
        } else {
            return ConnectionUtil.getConnection();
        }
    }

    public static String getBaseproduct()
    {
        String baseProduct = "";
        if(SetupConfig.PRODUCT_NAME != null)
            baseProduct = SetupConfig.PRODUCT_NAME.trim().toUpperCase();
        return baseProduct;
    }
    public static void addFavoritReport(int reportId, int productId, String userName, Connection con) throws SmartReportException, SQLException {
        ResultSet rs = null;
        String query = "", reportName = null;
        try {
            query = "SELECT REPORT_NAME FROM SR_REPORT_BASE WHERE REPORT_ID = " + reportId + " and RETAIL_OUTLET_ID = " + productId;
            rs = DatabaseUtil.getResultSet(con, query);
            if (rs.next()) {
                reportName = rs.getString(1);
            }

            rs.close();
            rs = null;
            query = "INSERT INTO SR_USER_FAVRPTS( "
                    + "LOGIN_ID ,"
                    + "REPORT_ID ,"
                    + "REPORT_NAME,RETAIL_OUTLET_ID) "
                    + "VALUES( "
                    + "?,"
                    + "?,"
                    + "?," + productId + ")";

            PreparedStatement insertStmt = con.prepareStatement(query);
            try {
                insertStmt.setString(1, String.valueOf(userName));
                insertStmt.setString(2, String.valueOf(reportId));
                insertStmt.setString(3, String.valueOf(reportName));
                insertStmt.executeUpdate();
            } finally {
                insertStmt.close();
            }

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, EXCEPTION, ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    public static void editMailScheduleTemplete(Connection con, HttpServletResponse response, Map clientParameters, String tenant) throws SmartReportException, SQLException {
        ResultSet rs = null;
        ResultSet templateRs = null;
        try {

            PreparedStatement stmt;
            String sql;
            String temp = "";
            int templateId = Integer.parseInt((String) clientParameters.get("templateId"));
            String templateName = (String) clientParameters.get("templateName");
            String repeatType = (String) clientParameters.get("repeatType");
            int repeatDays = -1;
            temp = (String) clientParameters.get("repeatDays");
            if (temp != null && temp.trim().length() > 0) {
                repeatDays = Integer.parseInt(temp);
            }

            int repeatYearMonth = -1;
            temp = (String) clientParameters.get("repeatYearMonth");
            if (temp != null && temp.trim().length() > 0) {
                repeatYearMonth = Integer.parseInt(temp);
            }

            int ends = -1;
            temp = (String) clientParameters.get("ends");
            if (temp != null && temp.trim().length() > 0) {
                ends = Integer.parseInt(temp);
            }
            int repeatDuration = -1;
            temp = (String) clientParameters.get("repeatDuration");
            if (temp != null && temp.trim().length() > 0) {
                repeatDuration = Integer.parseInt(temp);
            }

            String endDate = (String) clientParameters.get("endDate");
            String timings = (String) clientParameters.get("timings");
            String attachType = (String) clientParameters.get("attachType");
            String receverType = (String) clientParameters.get("receverType");
            String receverName = (String) clientParameters.get("receverName");
            String receverId = (String) clientParameters.get("receverId");
            String message = (String) clientParameters.get("message");

            if (message.trim().length() <= 0) {
                message = null;
            }

            if (endDate.trim().length() <= 0) {
                endDate = null;
            }

            sql = " update sr_schedule_templete set  "
                    + "sst_templete_name=?,"
                    + "sst_repeat_type=?,"
                    + "sst_repeat_days=?,"
                    + "sst_repeat_year_month=?,"
                    + "sst_end=?,"
                    + "sst_end_date=?,"
                    + "sst_time=?, "
                    + "sst_attach_type=?,"
                    + "sst_sendto=?,"
                    + "sst_sendto_id=?,"
                    + "sst_sendto_list=?,"
                    + "sst_message=?,"
                    + "sst_repeat_duration=? "
                    + " where SST_SCHEDULE_ID=" + templateId;
            stmt = con.prepareStatement(sql);
            stmt.setString(1, templateName);
            stmt.setString(2, repeatType);
            stmt.setInt(3, repeatDays);
            stmt.setInt(4, repeatYearMonth);
            stmt.setInt(5, ends);
            stmt.setString(6, endDate);
            stmt.setString(7, timings);
            stmt.setString(8, attachType);
            stmt.setString(9, receverType);
            stmt.setString(10, receverId);
            stmt.setString(11, receverName);
            stmt.setString(12, message);
            stmt.setInt(13, repeatDuration);

            stmt.executeUpdate();

            rs = DatabaseUtil.getResultSet(con, "SELECT MRS_REPORT_ID FROM MED_REPORT_SCHEDULE WHERE MRS_TEMPLATE_ID=" + templateId);

            if (rs.next()) {
                String[] startTime = null;
                int startHours = 0;
                int startMin = 0;

                // timings arrive as "hh.mm" followed by am/pm; convert to 24-hour values
                if (timings.toLowerCase().indexOf("am") > -1) {
                    timings = timings.toLowerCase().replace("am", "");
                    startTime = timings.split("\\.");
                    startHours = Integer.parseInt(startTime[0]);
                    if (startHours == 12) {
                        startHours = 0;
                    }
                    startMin = Integer.parseInt(startTime[1]);
                } else if (timings.toLowerCase().indexOf("pm") > -1) {
                    timings = timings.toLowerCase().replace("pm", "");
                    startTime = timings.split("\\.");
                    startHours = Integer.parseInt(startTime[0]);
                    startMin = Integer.parseInt(startTime[1]);
                    if (startHours < 12) {
                        startHours = startHours + 12;
                    }
                }

                String fromDate = null;
                String nextDate = null;

                Date currentDate = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat dateWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
                Calendar canlen = Calendar.getInstance();
                canlen.setTime(new Date());
                if ("DAILY".equalsIgnoreCase(repeatType)) {
                    if (repeatDuration > 0) {
                        if (repeatDuration == 15) {
                            if (currentDate.getMinutes() >= CONST_00 && currentDate.getMinutes() < CONST_15) {
                                canlen.set(currentDate.getYear() + CALENDERYEAR, currentDate.getMonth(), currentDate.getDate(), currentDate.getHours(), CONST_00);
                            } else if (currentDate.getMinutes() >= CONST_15 && currentDate.getMinutes() < CONST_30) {
                                canlen.set(currentDate.getYear() + CALENDERYEAR, currentDate.getMonth(), currentDate.getDate(), currentDate.getHours(), CONST_15);
                            } else if (currentDate.getMinutes() >= CONST_30 && currentDate.getMinutes() < CONST_45) {
                                canlen.set(currentDate.getYear() + CALENDERYEAR, currentDate.getMonth(), currentDate.getDate(), currentDate.getHours(), CONST_30);
                            } else if (currentDate.getMinutes() >= CONST_45) {
                                canlen.set(currentDate.getYear() + CALENDERYEAR, currentDate.getMonth(), currentDate.getDate(), currentDate.getHours(), CONST_45);
                            }
                        } else if (repeatDuration == 30) {
                            if (currentDate.getMinutes() >= CONST_30) {
                                canlen.set(currentDate.getYear() + CALENDERYEAR, currentDate.getMonth(), currentDate.getDate(), currentDate.getHours(), CONST_30);
                            } else {
                                canlen.set(currentDate.getYear() + CALENDERYEAR, currentDate.getMonth(), currentDate.getDate(), currentDate.getHours(), CONST_00);
                            }
                        } else {
                            canlen.set(currentDate.getYear() + CALENDERYEAR, currentDate.getMonth(), currentDate.getDate(), currentDate.getHours(), CONST_00);
                        }
                        fromDate = dateWithTime.format(canlen.getTime());
                        canlen.add(Calendar.MINUTE, repeatDuration);
                        nextDate = dateWithTime.format(canlen.getTime());
                    } else {
                        fromDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.DATE, repeatDays);
                        nextDate = sdf.format(canlen.getTime());
                    }
                } else if ("WEEKLY".equalsIgnoreCase(repeatType)) {
                    int currentWeek = currentDate.getDay();
                    if (currentWeek < repeatDays) {
                        canlen.add(Calendar.DATE, (repeatDays - currentWeek));
                        nextDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.DATE, -7);
                        fromDate = sdf.format(canlen.getTime());
                    } else if (currentWeek == repeatDays) {
                        if (currentDate.getHours() < startHours) {
                            nextDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.DATE, -7);
                            fromDate = sdf.format(canlen.getTime());
                        } else if (currentDate.getHours() == startHours && currentDate.getMinutes() < startMin) {
                            nextDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.DATE, -7);
                            fromDate = sdf.format(canlen.getTime());
                        } else {
                            fromDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.DATE, 7);
                            nextDate = sdf.format(canlen.getTime());
                        }
                    } else {
                        canlen.add(Calendar.DATE, -(currentWeek - repeatDays));
                        fromDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.DATE, 7);
                        nextDate = sdf.format(canlen.getTime());
                    }
                } else if ("MONTH".equalsIgnoreCase(repeatType)) {
                    int curDate = currentDate.getDate();
                    // 32 stands for the last day of the month
                    if (repeatDays == 32) {
                        repeatDays = canlen.getMaximum(Calendar.DATE);
                    }
                    if (curDate < repeatDays) {
                        canlen.add(Calendar.DATE, repeatDays - curDate);
                        nextDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.MONTH, -1);
                        fromDate = sdf.format(canlen.getTime());
                    } else if (curDate == repeatDays) {
                        if (currentDate.getHours() < startHours) {
                            nextDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.MONTH, -1);
                            fromDate = sdf.format(canlen.getTime());
                        } else if (currentDate.getHours() == startHours && currentDate.getMinutes() < startMin) {
                            nextDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.MONTH, -1);
                            fromDate = sdf.format(canlen.getTime());
                        } else {
                            fromDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.MONTH, 1);
                            nextDate = sdf.format(canlen.getTime());
                        }
                    } else {
                        canlen.add(Calendar.DATE, repeatDays - curDate);
                        fromDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.MONTH, 1);
                        nextDate = sdf.format(canlen.getTime());
                    }
                } else if ("YEARLY".equalsIgnoreCase(repeatType)) {
                    int curMonth = currentDate.getMonth();
                    if (curMonth < repeatYearMonth) {
                        canlen.set(currentDate.getYear() + CALENDERYEAR, repeatYearMonth, repeatDays);
                        nextDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.YEAR, -1);
                        fromDate = sdf.format(canlen.getTime());
                    } else if (curMonth == repeatYearMonth) {
                        int curDate = currentDate.getDate();
                        if (curDate < repeatDays) {
                            canlen.set(currentDate.getYear() + CALENDERYEAR, repeatYearMonth, repeatDays);
                            nextDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.YEAR, -1);
                            fromDate = sdf.format(canlen.getTime());
                        } else if (curDate == repeatDays) {
                            if (currentDate.getHours() < startHours) {
                                canlen.set(currentDate.getYear() + CALENDERYEAR, repeatYearMonth, repeatDays);
                                nextDate = sdf.format(canlen.getTime());
                                canlen.add(Calendar.YEAR, -1);
                                fromDate = sdf.format(canlen.getTime());
                            } else if (currentDate.getHours() == startHours && currentDate.getMinutes() < startMin) {
                                canlen.set(currentDate.getYear() + CALENDERYEAR, repeatYearMonth, repeatDays);
                                nextDate = sdf.format(canlen.getTime());
                                canlen.add(Calendar.YEAR, -1);
                                fromDate = sdf.format(canlen.getTime());
                            } else {
                                canlen.set(currentDate.getYear() + CALENDERYEAR, repeatYearMonth, repeatDays);
                                fromDate = sdf.format(canlen.getTime());
                                canlen.add(Calendar.YEAR, 1);
                                nextDate = sdf.format(canlen.getTime());
                            }
                        } else {
                            canlen.set(currentDate.getYear() + CALENDERYEAR, repeatYearMonth, repeatDays);
                            fromDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.YEAR, 1);
                            nextDate = sdf.format(canlen.getTime());
                        }
                    } else {
                        canlen.set(currentDate.getYear() + CALENDERYEAR, repeatYearMonth, repeatDays);
                        fromDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.YEAR, 1);
                        nextDate = sdf.format(canlen.getTime());
                    }
                }

                canlen.setTime(sdf.parse(nextDate));

                if (endDate != null) {
                    Calendar stopDate = Calendar.getInstance();
                    stopDate.setTime(sdf1.parse(endDate));
                    boolean datVal = com.rennero.raymedi.common.util.CommonUtil.checkDate(stopDate, canlen);
                    LOGGER.log(Level.INFO, "Date result  :" + datVal);
                    if (!datVal) {
                        nextDate = null;
                        fromDate = null;
                    }
                    endDate = sdf.format(stopDate.getTime());

                }
                String ifnull = "ifnull";

                if (ConnectionUtil.databaseType == 1) {
                    ifnull = "nvl";
                } else if (ConnectionUtil.databaseType == 0) {
                    ifnull = "ifnull";
                } else if (ConnectionUtil.databaseType == 2) {
                    ifnull = "isnull";
                }
                templateRs = DatabaseUtil.getResultSet(con, " select SST_REPEAT_TYPE,SST_REPEAT_DAYS,SST_ATTACH_TYPE,SST_SENDTO_ID,SST_SENDTO_LIST,SST_END"
                        + " from sr_schedule_templete where SST_SCHEDULE_ID=" + templateId + "");
                while (templateRs.next()) {
                    sql = new StringBuilder().append("update med_report_schedule set  ").append("MRS_TYPE = ?, ").append("MRS_PERFORM = ?, ").append("MRS_FROM_DATE = ?, ").append("MRS_FROM_TIME = ?, ").append("MRS_NEXT_DATE = ?, ").append("MRS_EXPORT_TYPE = ?, ").append("MRS_MAIL_LIST = ?, ").append("MRS_MAIL_TYPE = case when upper(?)='USERLIST' then 'U' when upper(?)='ROLELIST' then 'R' else 'U' end , ").append("MRS_NAME_LIST = ?, ").append("MRS_REPEAT = ?, ").append("MRS_STOP_DATE=case when ").append(ifnull).append("(?,-1)=-1 then null else ? end ").append(" where MRS_TEMPLATE_ID = ? ").toString();
                    stmt = con.prepareStatement(sql);

                    stmt.setString(1, templateRs.getString("SST_REPEAT_TYPE"));
                    stmt.setString(2, templateRs.getString("SST_REPEAT_DAYS"));
                    stmt.setString(3, fromDate);
                    stmt.setString(4, startMin + " " + startHours);
                    stmt.setString(5, nextDate);
                    stmt.setString(6, templateRs.getString("SST_ATTACH_TYPE"));
                    stmt.setString(7, templateRs.getString("SST_SENDTO_ID"));
                    stmt.setString(8, templateRs.getString("SST_REPEAT_TYPE"));
                    stmt.setString(9, templateRs.getString("SST_REPEAT_TYPE"));
                    stmt.setString(10, templateRs.getString("SST_SENDTO_LIST"));
                    stmt.setInt(11, repeatDuration);
                    stmt.setString(12, templateRs.getString("SST_END"));
                    stmt.setString(13, endDate);
                    stmt.setInt(14, templateId);
                    stmt.execute();

                }

                templateRs.close();
                templateRs = null;

                // restart the mail job of every report using this template
                do {
                    ScheduledEMailProcess.stopJob(rs.getString(1), tenant);
                    ScheduledEMailProcess.startJob(con, rs.getInt(1), tenant);
                } while (rs.next());

            }
            response.getWriter().write(getSuccessResponseMsg("Mail template updated successfully"));

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, EXCEPTION, ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (templateRs != null) {
                templateRs.close();
            }
        }
    }

}
