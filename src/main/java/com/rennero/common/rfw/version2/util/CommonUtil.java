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
import com.rennero.common.rfw.util.APIErrorCodes;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.rennero.raymedi.common.util.Lang;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.LinkedHashMap;
import com.rennero.raymedi.common.util.FileLogUtil;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import com.rennero.common.rfw.util.ReportExporterUtil;
import com.rennero.common.rfw.util.SmartReportExport;
import com.rennero.raymedi.common.util.SendMailAuthenticationUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.raymedi.commonweb.util.SendReportUtil;
import com.rennero.raymedi.commonweb.util.SendScheduledEMail;
import java.util.Hashtable;
import javax.servlet.ServletException;
import com.rennero.raymedi.common.util.Base64Util;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import java.util.Collections;
import java.sql.CallableStatement;
import java.text.ParseException;
import java.util.TimeZone;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import com.rennero.common.rfw.version2.helper.SmartReportApiHelper;
import java.math.BigDecimal;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated, so
 * every caller shares the static state declared below.
 */
public final class CommonUtil {

    private static final Logger LOGGER = Logger.getLogger("RFWCommonUtil.class");
    /**
     * Process-wide mode switch that many methods read. It picks UPPER over UCASE, drops outlet
     * filters from view and category queries, changes the form names of menu entries and enables
     * the web-only branches. Because it is static, a change made through setWebReporter affects
     * every request and thread at once.
     */
    private static boolean isWebReporter = false;
    /**
     * Date.getYear() counts years from 1900, so adding this gives the calendar year; a getYear()
     * of 100 maps to the year 2000.
     */
    private static final int CALENDERYEAR = 1900;
    /**
     * Quarter-hour boundaries. The schedule methods use them to floor the current minute to the
     * start of a slot when a DAILY repeat runs every 15 or 30 minutes.
     */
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
    /**
     * Filter condition names treated as date filters. checkDataFilterTypes matches them ignoring
     * case, and getDateFilterColumnFromFieldTable quotes each one into a SQL IN list, so an entry
     * must not contain a quote.
     */
    private static final String[] DATE_FILTERS_STRING = {"datefilter", "monthfilter", "daysrangefilter",
            "asondatefilter", "datetime12filter", "monthrangefilter", "monthrangefilter_dt", "month_to_month_filter",
            "datetimefilter", "datedivfilter", "daterangefilter", "monthtodatefilter", "todayrangefilter",
            "todayrangefilter_dt", "todaydttimefilter", "datetime24filter"};
    /**
     * Next COL_POSITION given to procedure view columns by updateDynamicProcedureValues. It is
     * static and is only ever incremented, so positions keep growing across calls and across
     * reports for the life of the class.
     */
    private static int position = 500;
    /**
     * Date filter column and its display title for the current report. setDateFilterColumnAndTitle
     * fills them, getMrbDateFilterColumn reads the column and setMrbDateFilterColumn clears both.
     * Because they are static, concurrent requests share one value.
     */
    private static String dateFilterColumn = null;
    private static String dateFilterTitle = "";
    /**
     * Both formatters use the same pattern: sqlFmt serves convertUTCtoUsrTimezone and sqlFmt1
     * serves getDateValueInUTC. Joda-Time formatters are immutable, so both can be shared
     * statically across threads.
     */
    private static final DateTimeFormatter sqlFmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter sqlFmt1 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * The three accepted date shapes are a date alone, a date with hours and minutes, and a date
     * with seconds; month and day may have one or two digits. The same expressions are written
     * inline in parseToUTC, convertFROMDate, convertTODate and incrementOneDay.
     */
    static final String PATTERN1 = "\\d{4}-\\d{1,2}-\\d{1,2}";
    static final String PATTERN2 = "\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{2}:\\d{2}";
    static final String PATTERN3 = "\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{2}:\\d{2}:\\d{2}";
    
    /**
     * String forms that getDefaultTaxType returns and getTaxTypeBasedOnFilterRange compares
     * against. The combined form is already a quoted SQL list, ready for an IN clause.
     */
    private static final String VAT_TAX_TYPE = "VAT";
    private static final String GST_TAX_TYPE = "GST";
    private static final String BOTH_TAX_TYPE = "'VAT','GST'";

    private CommonUtil() {}

    /**
     * Builds the JSON success body by plain concatenation. msg goes in as it is, so it must not
     * contain double quotes or backslashes of its own; "Saved" gives
     * {"status":"success","message":"Saved"}.
     */
    private static String getSuccessResponseMsg(String msg) {
        return "{\"status\":\"" + "success" + "\",\"message\":\"" + msg + "\"}";
    }

    public static boolean checkWebReporter() {
        return isWebReporter;
    }

    public static void setWebReporter(boolean status) {
        isWebReporter = status;
    }

    /**
     * Returns "1" unless web reporter mode is on; in that mode it reads rem_inv_type for the user
     * id instead. When no row matches, the default "1" stays, while a NULL column value comes back
     * as null. Query errors are logged and swallowed, so the default is kept.
     */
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

    /**
     * Chooses the data source. When isDEWebReporter holds, it uses the name stored in the session
     * under "dsname" (through getDEResourceName); otherwise it uses the default connection. The
     * caller owns the returned connection and must close it.
     */
    public static Connection getConnection(HttpServletRequest request) throws Exception {

        if (isDEWebReporter()) {
            return ConnectionUtil.getConnection(getDEResourceName(request));
        } else {
            return ConnectionUtil.getConnection();
        }
    }

    /**
     * Returns the product name from setup, trimmed and upper-cased, or an empty string when none
     * is configured; " abc " becomes "ABC".
     */
    public static String getBaseproduct()
    {
        String baseProduct = "";
        if(SetupConfig.PRODUCT_NAME != null)
            baseProduct = SetupConfig.PRODUCT_NAME.trim().toUpperCase();
        return baseProduct;
    }
    /**
     * Adds a report to a user's favourites in two steps: it first reads REPORT_NAME for the report
     * and outlet, then inserts the favourite row with that name. Any failure is logged and
     * rethrown as a SmartReportException that carries the original message. Commit behaviour
     * follows the connection's current mode.
     */
    public static void addFavoritReport(int reportId, int productId, String userName, Connection con) throws SmartReportException, SQLException {
        ResultSet rs = null;
        String query = "", reportName = null;
        try {
            query = "SELECT REPORT_NAME FROM SR_REPORT_BASE WHERE REPORT_ID = " + reportId + " and RETAIL_OUTLET_ID = " + productId;
            rs = DatabaseUtil.getResultSet(con, query);
            if (rs.next()) {
                reportName = rs.getString(1);
            }

            // The lookup result set is closed and set to null before the insert, so the finally
            // block does not close it a second time.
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

            // The inner finally closes the insert statement even when executeUpdate fails; the
            // outer catch then wraps that failure.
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

    /**
     * Saves edits to a mail schedule template and carries them to every report scheduled with it.
     * After updating sr_schedule_templete, it recomputes the current run window (fromDate and
     * nextDate) from the clock and the repeat settings, rewrites the matching med_report_schedule
     * rows and restarts each report's mail job for the tenant. Numeric settings that are absent or
     * blank default to -1. message and endDate must be present in the map, and blank ones are
     * stored as NULL.
     */
    public static void editMailScheduleTemplete(Connection con, HttpServletResponse response, Map clientParameters, String tenant) throws SmartReportException, SQLException {
        ResultSet rs = null;
        ResultSet templateRs = null;
        try {

            PreparedStatement stmt;
            String sql;
            String temp = "";
            // templateId is required. A missing or non-numeric value makes parseInt throw, and the
            // catch turns that into a SmartReportException.
            int templateId = Integer.parseInt((String) clientParameters.get("templateId"));
            String templateName = (String) clientParameters.get("templateName");
            String repeatType = (String) clientParameters.get("repeatType");
            // -1 marks an unset value for each optional number. insertMailScheduleTemplete uses
            // the same sentinel, so a setting left blank reads back from a stored template as -1.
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

            // Bind positions follow the SET list, so receverId goes to sst_sendto_id and
            // receverName to sst_sendto_list. If a column is added, keep the list and the bind
            // positions in step.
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

            // Holds the reports that use this template. The if below consumes the first row, and
            // the do-while at the end of the block handles that row first and then the rest. When
            // no report uses the template, only the template row changes.
            rs = DatabaseUtil.getResultSet(con, "SELECT MRS_REPORT_ID FROM MED_REPORT_SCHEDULE WHERE MRS_TEMPLATE_ID=" + templateId);

            if (rs.next()) {
                String[] startTime = null;
                int startHours = 0;
                int startMin = 0;

                // timings arrive as "hh.mm" followed by am/pm; convert to 24-hour values
                if (timings.toLowerCase().indexOf("am") > -1) {
                    // Examples: "09.30am" gives 9:30, "12.15am" gives 0:15, "02.45pm" gives 14:45
                    // and "12.10pm" stays 12:10. A value with neither suffix leaves hours and
                    // minutes at 0, and a value without a dot makes startTime[1] throw.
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

                // currentDate supplies the local clock fields through the deprecated Date getters,
                // while canlen starts at the same moment and is moved to build the window. Both
                // use the JVM default time zone.
                Date currentDate = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat dateWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
                Calendar canlen = Calendar.getInstance();
                canlen.setTime(new Date());
                // A DAILY schedule with a positive repeatDuration counts in minutes: the current
                // time is floored to the start of its slot, fromDate is that slot and nextDate is
                // one duration later, both as yyyy-MM-dd HH:mm. At 10:37, a 15-minute repeat gives
                // 10:30 and 10:45, and a 30-minute repeat gives 10:30 and 11:00. Any other
                // duration, such as 60, floors to the hour and gives 10:00 and 11:00.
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
                        // On the scheduled weekday the run time decides. Before
                        // startHours:startMin, today is still the next run and the same day last
                        // week starts the window; at or after that time, today starts the window
                        // and the next run is seven days later.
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
                        // getActualMaximum gives the length of the current month, for example 30
                        // in a 30-day month, so this setting follows the real end of each month.
                        repeatDays = canlen.getActualMaximum(Calendar.DATE);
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

                // parse(String) reads only the leading yyyy-MM-dd and ignores any time. For a
                // minute-based DAILY window, a nextDate at 10:45 therefore becomes midnight of
                // that day, and the end-date check compares whole days.
                canlen.setTime(sdf.parse(nextDate));

                // endDate arrives as dd-MM-yyyy. When the shared checkDate returns false for the
                // stop date against the next run, both window dates are cleared and the schedule
                // rows get no next run. endDate is then rewritten as yyyy-MM-dd for storage.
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
                // Picks the null-coalescing function by database type: nvl for type 1, isnull for
                // type 2, and ifnull for type 0 and any other type. It feeds the MRS_STOP_DATE
                // CASE, which stores NULL when SST_END is NULL or -1 and the end date otherwise.
                String ifnull = "ifnull";

                if (ConnectionUtil.databaseType == 1) {
                    ifnull = "nvl";
                } else if (ConnectionUtil.databaseType == 0) {
                    ifnull = "ifnull";
                } else if (ConnectionUtil.databaseType == 2) {
                    ifnull = "isnull";
                }
                // The template is read back after the update, so each schedule row copies the
                // values as they were stored.
                templateRs = DatabaseUtil.getResultSet(con, " select SST_REPEAT_TYPE,SST_REPEAT_DAYS,SST_ATTACH_TYPE,SST_SENDTO_ID,SST_SENDTO_LIST,SST_END,SST_SENDTO"
                        + " from sr_schedule_templete where SST_SCHEDULE_ID=" + templateId + "");
                while (templateRs.next()) {
                    // SST_SENDTO is bound twice, once for each arm of the CASE. USERLIST maps to U
                    // and ROLELIST to R; any other value, including NULL, becomes U.
                    sql = new StringBuilder().append("update med_report_schedule set  ").append("MRS_TYPE = ?, ").append("MRS_PERFORM = ?, ").append("MRS_FROM_DATE = ?, ").append("MRS_FROM_TIME = ?, ").append("MRS_NEXT_DATE = ?, ").append("MRS_EXPORT_TYPE = ?, ").append("MRS_MAIL_LIST = ?, ").append("MRS_MAIL_TYPE = case when upper(?)='USERLIST' then 'U' when upper(?)='ROLELIST' then 'R' else 'U' end , ").append("MRS_NAME_LIST = ?, ").append("MRS_REPEAT = ?, ").append("MRS_STOP_DATE=case when ").append(ifnull).append("(?,-1)=-1 then null else ? end ").append(" where MRS_TEMPLATE_ID = ? ").toString();
                    stmt = con.prepareStatement(sql);

                    stmt.setString(1, templateRs.getString("SST_REPEAT_TYPE"));
                    stmt.setString(2, templateRs.getString("SST_REPEAT_DAYS"));
                    stmt.setString(3, fromDate);
                    // MRS_FROM_TIME is stored as the minutes, a space and then the 24-hour hours,
                    // so 14:45 becomes "45 14". processMailSchedule writes the same layout.
                    stmt.setString(4, startMin + " " + startHours);
                    stmt.setString(5, nextDate);
                    stmt.setString(6, templateRs.getString("SST_ATTACH_TYPE"));
                    stmt.setString(7, templateRs.getString("SST_SENDTO_ID"));
                    stmt.setString(8, templateRs.getString("SST_SENDTO"));
                    stmt.setString(9, templateRs.getString("SST_SENDTO"));
                    stmt.setString(10, templateRs.getString("SST_SENDTO_LIST"));
                    // MRS_REPEAT carries the duration in minutes, or -1 when the template has
                    // none.
                    stmt.setInt(11, repeatDuration);
                    stmt.setString(12, templateRs.getString("SST_END"));
                    stmt.setString(13, endDate);
                    stmt.setInt(14, templateId);
                    stmt.execute();

                }

                // The template result set is closed before the job restarts below, which need only
                // the report ids and the connection.
                templateRs.close();
                templateRs = null;

                // restart the mail job of every report using this template
                do {
                    // stopJob receives the report id as text, and startJob receives it as an int
                    // read from the same column. Because rs.next() already moved to the first row,
                    // the do-while handles that row before advancing.
                    ScheduledEMailProcess.stopJob(rs.getString(1), tenant);
                    ScheduledEMailProcess.startJob(con, rs.getInt(1), tenant);
                } while (rs.next());

            }
            // This is written only after every job restart has succeeded. Any earlier failure goes
            // to the catch, and no success body is sent.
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



    /**
     * Inserts a new mail schedule template from the client map. The optional numbers are parsed
     * with the same -1 default as in editMailScheduleTemplete, and a blank message or endDate is
     * stored as NULL. RETAIL_OUTLET_ID is fixed at 5 in the SQL text. No schedule rows or jobs are
     * touched; processMailSchedule creates those for each report from the stored template.
     */
    public static void insertMailScheduleTemplete(Connection con, HttpServletResponse response,
            HttpServletResponse response2, Map clientParameters) throws SmartReportException, SQLException {
        ResultSet rs = null;
        try {

            String temp = "";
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
            // Bind order matches editMailScheduleTemplete: position 10 is receverId for
            // sst_sendto_id, and position 11 is receverName for sst_sendto_list.
            String sql = " insert into sr_schedule_templete(sst_templete_name,sst_repeat_type,sst_repeat_days,sst_repeat_year_month,sst_end,sst_end_date, sst_time,"
                    + "sst_attach_type,sst_sendto,sst_sendto_id,sst_sendto_list,sst_message,sst_repeat_duration,retail_outlet_id )  values(?,?,?,?,?,?,?,?,?,?,?,?,?,5)";

            PreparedStatement stmt = con.prepareStatement(sql);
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
            stmt.execute();

            response.getWriter().write(getSuccessResponseMsg("Mail template saved successfully"));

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
     * Creates one med_report_schedule row for a report from a stored template. It loads the
     * template by id, computes the current run window with the same rules as
     * editMailScheduleTemplete, then copies the template settings into a new schedule row with
     * INSERT ... SELECT. A missing template does nothing, while a missing reportId rolls back the
     * caller's transaction and throws. updateMailSchedule calls this once per report inside its
     * transaction.
     */
    public static void processMailSchedule(Connection con, HttpServletResponse response, Map row, String tenant)
            throws SmartReportException, SQLException {
        ResultSet rs = null;
        PreparedStatement selectStmt = null;
        try {

            String templateId = (String) row.get("templateId");
            selectStmt = con.prepareStatement("select sst_templete_name,sst_repeat_type,sst_repeat_days,sst_repeat_year_month,sst_end,sst_end_date,"
                    + "sst_time,sst_attach_type,sst_sendto,sst_sendto_id,sst_sendto_list,sst_message,sst_repeat_duration from sr_schedule_templete where sst_schedule_id=?");
            selectStmt.setString(1, templateId);
            rs = selectStmt.executeQuery();
            if (rs.next()) {

                // getInt returns 0 for SQL NULL, while a value saved as -1 by the template methods
                // reads back as -1. Only a duration above 0 selects the minute-based DAILY branch.
                String sstRepeatType = rs.getString("sst_repeat_type");
                int sstRepeatDays = rs.getInt("sst_repeat_days");
                int sstRepeatYearMonth = rs.getInt("sst_repeat_year_month");
                String sstEndDate = rs.getString("sst_end_date");
                String sstTime = rs.getString("sst_time");
                int sstRepeatDuration = rs.getInt("sst_repeat_duration");

                String[] startTime = null;
                int startHours = 0;
                int startMin = 0;
                // Uses the same am/pm conversion as editMailScheduleTemplete. Here the minutes are
                // parsed before the 12am adjustment, which gives the same result; "12.05am"
                // becomes 0:05.
                if (sstTime.toLowerCase().indexOf("am") > -1) {
                    sstTime = sstTime.toLowerCase().replace("am", "");
                    startTime = sstTime.split("\\.");
                    startHours = Integer.parseInt(startTime[0]);
                    startMin = Integer.parseInt(startTime[1]);
                    if (startHours == 12) {
                        startHours = 0;
                    }
                } else if (sstTime.toLowerCase().indexOf("pm") > -1) {
                    sstTime = sstTime.toLowerCase().replace("pm", "");
                    startTime = sstTime.split("\\.");
                    startHours = Integer.parseInt(startTime[0]);
                    if (startHours < 12) {
                        startHours += 12;
                    }
                    startMin = Integer.parseInt(startTime[1]);
                }

                String fromDate = null;
                String nextDate = null;
                Date currentDate = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat dateWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
                Calendar canlen = Calendar.getInstance();
                canlen.setTime(new Date());

                // The window rules below match editMailScheduleTemplete branch for branch. A
                // change to one copy needs the same change in the other, so that stored and edited
                // schedules get the same windows.
                if ("DAILY".equalsIgnoreCase(sstRepeatType)) {
                    if (sstRepeatDuration > 0) {
                        if (sstRepeatDuration == 15) {
                            if (currentDate.getMinutes() >= 0 && currentDate.getMinutes() < 15) {
                                canlen.set((currentDate.getYear() + 1900), currentDate.getMonth(), currentDate.getDate(),
                                        currentDate.getHours(), 0);
                            } else if (currentDate.getMinutes() >= 15 && currentDate.getMinutes() < 30) {
                                canlen.set((currentDate.getYear() + 1900), currentDate.getMonth(), currentDate.getDate(),
                                        currentDate.getHours(), 15);
                            } else if (currentDate.getMinutes() >= 30 && currentDate.getMinutes() < 45) {
                                canlen.set((currentDate.getYear() + 1900), currentDate.getMonth(), currentDate.getDate(),
                                        currentDate.getHours(), 30);
                            } else if (currentDate.getMinutes() >= 45) {
                                canlen.set((currentDate.getYear() + 1900), currentDate.getMonth(), currentDate.getDate(),
                                        currentDate.getHours(), 45);
                            }
                        } else if (sstRepeatDuration == 30) {
                            if (currentDate.getMinutes() >= 30) {
                                canlen.set((currentDate.getYear() + 1900), currentDate.getMonth(), currentDate.getDate(),
                                        currentDate.getHours(), 30);
                            } else {
                                canlen.set((currentDate.getYear() + 1900), currentDate.getMonth(), currentDate.getDate(),
                                        currentDate.getHours(), 0);
                            }
                        } else {
                            canlen.set((currentDate.getYear() + 1900), currentDate.getMonth(), currentDate.getDate(),
                                    currentDate.getHours(), 0);
                        }

                        fromDate = dateWithTime.format(canlen.getTime());
                        canlen.add(Calendar.MINUTE, sstRepeatDuration);
                        nextDate = dateWithTime.format(canlen.getTime());
                    } else {
                        fromDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.DATE, sstRepeatDays);
                        nextDate = sdf.format(canlen.getTime());
                    }
                } else if ("WEEKLY".equalsIgnoreCase(sstRepeatType)) {
                    int currentWeek = currentDate.getDay();
                    if (currentWeek < sstRepeatDays) {
                        canlen.add(Calendar.DATE, (sstRepeatDays - currentWeek));
                        nextDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.DATE, -7);
                        fromDate = sdf.format(canlen.getTime());
                    } else if (currentWeek == sstRepeatDays) {
                        // same day as the schedule: compare against the scheduled time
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
                        canlen.add(Calendar.DATE, -(currentWeek - sstRepeatDays));
                        fromDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.DATE, 7);
                        nextDate = sdf.format(canlen.getTime());
                    }
                } else if ("MONTH".equalsIgnoreCase(sstRepeatType)) {
                    int curDate = currentDate.getDate();
                    if (sstRepeatDays == 32) {
                        sstRepeatDays = canlen.getActualMaximum(Calendar.DAY_OF_MONTH);
                    }
                    if (curDate < sstRepeatDays) {
                        canlen.add(Calendar.DATE, sstRepeatDays - curDate);
                        nextDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.MONTH, -1);
                        fromDate = sdf.format(canlen.getTime());
                    } else if (curDate == sstRepeatDays) {
                        // same day as the schedule: compare against the scheduled time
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
                        canlen.add(Calendar.DATE, sstRepeatDays - curDate);
                        fromDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.MONTH, 1);
                        nextDate = sdf.format(canlen.getTime());
                    }
                } else if ("YEARLY".equalsIgnoreCase(sstRepeatType)) {
                    int curMonth = currentDate.getMonth();
                    if (curMonth < sstRepeatYearMonth) {
                        canlen.set((currentDate.getYear() + 1900), sstRepeatYearMonth, sstRepeatDays);
                        nextDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.YEAR, -1);
                        fromDate = sdf.format(canlen.getTime());
                    } else if (curMonth == sstRepeatYearMonth) {
                        int curDate = currentDate.getDate();
                        if (curDate < sstRepeatDays) {
                            canlen.set((currentDate.getYear() + 1900), sstRepeatYearMonth, sstRepeatDays);
                            nextDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.YEAR, -1);
                            fromDate = sdf.format(canlen.getTime());
                        } else if (curDate == sstRepeatDays) {
                            // same day as the schedule: compare against the scheduled time
                            if (currentDate.getHours() < startHours) {
                                canlen.set((currentDate.getYear() + 1900), sstRepeatYearMonth, sstRepeatDays);
                                nextDate = sdf.format(canlen.getTime());
                                canlen.add(Calendar.YEAR, -1);
                                fromDate = sdf.format(canlen.getTime());
                            } else if (currentDate.getHours() == startHours && currentDate.getMinutes() < startMin) {
                                canlen.set((currentDate.getYear() + 1900), sstRepeatYearMonth, sstRepeatDays);
                                nextDate = sdf.format(canlen.getTime());
                                canlen.add(Calendar.YEAR, -1);
                                fromDate = sdf.format(canlen.getTime());
                            } else {
                                canlen.set((currentDate.getYear() + 1900), sstRepeatYearMonth, sstRepeatDays);
                                fromDate = sdf.format(canlen.getTime());
                                canlen.add(Calendar.YEAR, 1);
                                nextDate = sdf.format(canlen.getTime());
                            }
                        } else {
                            canlen.set((currentDate.getYear() + 1900), sstRepeatYearMonth, sstRepeatDays);
                            fromDate = sdf.format(canlen.getTime());
                            canlen.add(Calendar.YEAR, 1);
                            nextDate = sdf.format(canlen.getTime());
                        }
                    } else {
                        canlen.set((currentDate.getYear() + 1900), sstRepeatYearMonth, sstRepeatDays);
                        fromDate = sdf.format(canlen.getTime());
                        canlen.add(Calendar.YEAR, 1);
                        nextDate = sdf.format(canlen.getTime());
                    }
                }

                // These values are read after the window is computed. The rollback undoes the
                // whole transaction opened by updateMailSchedule, including the delete of all
                // existing schedules and any rows already inserted for earlier reports.
                String reportId = (String) row.get("reportId");
                String productId = (String) row.get("RETAILOUTLETID");
                if (reportId == null) {
                    con.rollback();
                    throw new SmartReportException("Invalid parameters or required parameters not available");
                }

                // As in editMailScheduleTemplete, only the leading yyyy-MM-dd of nextDate is
                // parsed.
                canlen.setTime(sdf.parse(nextDate));
                Calendar stopDate = Calendar.getInstance();
                boolean exQry = true;
                // Unlike the edit path, DAILY schedules skip checkDate and keep their window even
                // after the stop date; for other types a false result clears both dates. The end
                // date is always reformatted from dd-MM-yyyy to yyyy-MM-dd.
                if (sstEndDate != null) {
                    stopDate.setTime(sdf1.parse(sstEndDate));
                    if (!"DAILY".equalsIgnoreCase(sstRepeatType)) {
                        exQry = com.rennero.raymedi.common.util.CommonUtil.checkDate(stopDate, canlen);
                        LOGGER.log(Level.INFO, "Check value " + exQry);
                        if (!exQry) {
                            fromDate = null;
                            nextDate = null;
                        }
                    }
                    sstEndDate = sdf.format(stopDate.getTime());
                }
                String ifnull = "ifnull";
                if (ConnectionUtil.databaseType == 1) {
                    ifnull = "nvl";
                } else if (ConnectionUtil.databaseType == 0) {
                    ifnull = "ifnull";
                } else if (ConnectionUtil.databaseType == 2) {
                    ifnull = "isnull";
                }
                // The LEFT JOIN ... ON (1=1), with SST_SCHEDULE_ID in the WHERE, pairs the one
                // report row with the one template row. When no SR_REPORT_BASE row matches the
                // report and outlet, the SELECT returns nothing and no row is inserted, without an
                // error. MRS_LOGIN_ID is always 'ADMIN', and the mail type uses the same
                // USERLIST/ROLELIST mapping as the edit path.
                String sql = "insert into med_report_schedule(MRS_REPORT_ID,MRS_TYPE,MRS_PERFORM,MRS_FROM_DATE,"
                        + "MRS_FROM_TIME, MRS_NEXT_DATE,MRS_EXPORT_TYPE,MRS_MAIL_LIST,MRS_MAIL_TYPE,MRS_LOGIN_ID,"
                        + "RETAIL_OUTLET_ID,MRS_NAME_LIST,MRS_TEMPLATE_ID,MRS_REPEAT,MRS_STOP_DATE)  "
                        + "SELECT SRB.REPORT_ID,SST_REPEAT_TYPE,SST_REPEAT_DAYS,?,?,"
                        + "?,SST_ATTACH_TYPE,SST_SENDTO_ID, CASE WHEN UPPER(SST_SENDTO)='USERLIST' THEN 'U' WHEN UPPER(SST_SENDTO)='ROLELIST' THEN 'R' ELSE 'U' END ,'ADMIN',SRB.RETAIL_OUTLET_ID,SST_SENDTO_LIST, SST_SCHEDULE_ID,?,CASE WHEN " + ifnull + "(SST_END,-1)=-1 THEN NULL ELSE ? END  "
                        + "FROM SR_REPORT_BASE SRB LEFT JOIN SR_SCHEDULE_TEMPLETE ON (1=1) WHERE SRB.REPORT_ID = ? AND SRB.RETAIL_OUTLET_ID = ? AND SST_SCHEDULE_ID=?";
                PreparedStatement stmt = con.prepareStatement(sql);

                stmt.setString(1, fromDate); //from date
                stmt.setString(2, startMin + " " + startHours); //from time
                stmt.setString(3, nextDate); //next date
                stmt.setInt(4, sstRepeatDuration); //repeat duration
                stmt.setString(5, sstEndDate);
                stmt.setString(6, reportId);
                stmt.setString(7, productId);
                stmt.setString(8, templateId);
                stmt.execute();
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
            throw new SmartReportException(e.getLocalizedMessage());
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (selectStmt != null) {
                selectStmt.close();
                selectStmt = null;
            }
        }
    }

    /**
     * Replaces the whole schedule table with the list the client sends, as one transaction. It
     * stops the tenant's mail jobs, deletes every row of med_report_schedule, inserts one row per
     * report through processMailSchedule, commits, and only then starts the jobs again. A null
     * list answers INVALID_PARA and rolls back, and an empty list commits the delete, which
     * removes all schedules. Any exception rolls back and is rethrown as SmartReportException.
     */
    public static void updateMailSchedule(Connection con, HttpServletResponse response, Map clientParameters,
            String tenant) throws SQLException, SmartReportException {

        try {
            con.setAutoCommit(false);

            ScheduledEMailProcess scEmail = new ScheduledEMailProcess();
            int rowLen = 0;
            // Jobs are stopped before any row changes, and startJobCreate is called only after the
            // commit.
            scEmail.stopJobCreate(tenant);

            // The delete has no WHERE clause, so it removes the schedules of every report in this
            // table, and the client's list must hold all of them.
            DatabaseUtil.executeQuery(con, "delete from med_report_schedule");
            List repList = (ArrayList) clientParameters.get("reports");

            if (repList == null) {
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
                con.rollback();
                return;
            }

            if (repList.isEmpty()) {
                con.commit();
                response.getWriter().write(getSuccessResponseMsg("All schedule reports removed successfully"));
                return;
            }
            rowLen = repList.size();

            if (rowLen > 0) {
                for (int i = 0; i < rowLen; i++) {
                    Map row = (HashMap) repList.get(i);
                    processMailSchedule(con, response, row, tenant);
                }
            }
            con.commit();
            scEmail.startJobCreate(con, tenant);
            response.getWriter().write(getSuccessResponseMsg("Schedule reports updated successfully"));

        } catch (Exception ex) {
            con.rollback();
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        }
    }

    /**
     * Removes one favourite for the user, report and outlet. Deleting a favourite that does not
     * exist succeeds silently, and errors are wrapped in SmartReportException.
     */
    public static void deleteFavoritReport(Connection con, String reportId, int productId, String userId)
            throws SmartReportException {
        String query = "";

        try {

            query = "DELETE FROM SR_USER_FAVRPTS WHERE LOGIN_ID = ? AND REPORT_ID = ? AND RETAIL_OUTLET_ID = ?";

            PreparedStatement ps = con.prepareStatement(query);
            try {
                ps.setString(1, userId);
                ps.setString(2, reportId);
                ps.setInt(3, productId);
                ps.execute();
            } finally {
                ps.close();
            }

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        }

    }

    /**
     * Links child reports to a parent report. Autocommit is switched off, and each list entry is
     * validated (reportId, reportName and url are required) and checked against the links already
     * stored. All inserts then run as one batch and commit. The first invalid or already-linked
     * entry writes an error body and returns before executeBatch, so nothing from the call is
     * written.
     */
    public static void addRelatedReport(int reportId, Connection con, HttpServletResponse response,
            List relatedReportId)
            throws IOException, SQLException, SmartReportException {
        String query = "";
        PreparedStatement ps = null;
        PreparedStatement countPs = null;
        ResultSet rs = null;
        try {
            con.setAutoCommit(false);
            query = "INSERT INTO SR_RELATED_REPORT (RR_PARENT_REPORT_ID,RR_CHILD_REPORT_ID,RR_CHILD_REPORT_NAME,RR_CHILD_REPORT_URL,"
                    + "RR_CREATED_BY) VALUES (?,?,?,?,?)";
            ps = con.prepareStatement(query);
            countPs = con.prepareStatement(
                    " select count(RR_CHILD_REPORT_ID) from SR_RELATED_REPORT where RR_PARENT_REPORT_ID = ?"
                    + " and RR_CHILD_REPORT_ID = ?");
            for (int i = 0; i < relatedReportId.size(); i++) {
                Map row = (HashMap) relatedReportId.get(i);
                String relReportid = (String) row.get("reportId");
                String relName = (String) row.get("reportName");
                String relUrl = (String) row.get("url");
                String relCreatedUsr = (String) row.get("createdUser");
                if (relReportid == null || relName == null || relUrl == null) {
                    response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
                    // Returning inside the try still runs the finally block that closes the
                    // statements, and it skips the success body written after it.
                    return;
                }

                countPs.setInt(1, reportId);
                countPs.setString(2, relReportid);
                rs = countPs.executeQuery();
                if (rs.next()) {
                    int count = rs.getInt(1);
                    if (count > 0) {
                        response.getWriter().write(APIErrorCodes.Errors.DUPLICATE_RELATED_REPORT.toString("::" + relName));
                        return;
                    }
                }
                rs.close();
                rs = null;

                ps.setInt(1, reportId);
                // relReportid is bound as text for the duplicate count but must parse as an int
                // for the insert. A non-numeric id throws, and the catch rolls back.
                ps.setInt(2, Integer.parseInt(relReportid));
                ps.setString(3, relName);
                ps.setString(4, relUrl);
                ps.setString(5, relCreatedUsr);
                ps.addBatch();
            }
            ps.executeBatch();
            con.commit();
        } catch (Exception ex) {
            con.rollback();
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception in Add Related Reports ");
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
            throw new SmartReportException(ex.getMessage());
        } finally {
            if (ps != null) {
                ps.close();
                ps = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (countPs != null) {
                countPs.close();
                countPs = null;
            }
        }
        // Reached only when every entry passed and the batch was committed.
        response.getWriter().write(getSuccessResponseMsg("Related Reports saved successfully"));
    }


    

    /**
     * Position given to the columns inserted from the procedure views; starts at 500.
     */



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
            // The child id is trimmed and must be an integer; otherwise parseInt throws and the
            // failure is wrapped. A count of zero answers NO_RELATED_REPORT and returns without
            // deleting anything.
            rs = DatabaseUtil.getResultSet(con," select count(RR_CHILD_REPORT_ID) from SR_RELATED_REPORT "
                    + "where RR_PARENT_REPORT_ID = " + reportId + " and RR_CHILD_REPORT_ID = "
                    + Integer.parseInt(relatedReportId.trim()));
            if(rs.next()){
                    count = rs.getInt(1);
                    if(count<=0){
                        response.getWriter().write(APIErrorCodes.Errors.NO_RELATED_REPORT.toString());
                        return;
                    }
            }
                query = "DELETE FROM SR_RELATED_REPORT " + "WHERE RR_PARENT_REPORT_ID="
                        + reportId + " AND RR_CHILD_REPORT_ID=" + Integer.parseInt(relatedReportId.trim())
                        + " ";
                // Runs on the caller's connection without an explicit commit, so whether it
                // persists depends on that connection's autocommit mode.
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

            // Picks the report's date filter column. When srbDateColumn is given, it is the needed
            // field whose SQL_COLUMN matches it through LIKE, so % and _ act as wildcards;
            // otherwise it is the first needed field of type D. outletFilter stays empty, so the
            // lookup is not limited by outlet.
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

            // Fallbacks: without a match, srbDateColumn is kept as the column (or "" when it was
            // blank) and the title is empty. With srbDateColumn "INV_DATE" and no matching field,
            // the column is "INV_DATE" and the title is "".
            tempDateColumn = getNullCheckedValue(tempDateColumn);
            tempDateTitle = getNullCheckedValue(tempDateTitle);
            tempDate = (tempDate == null) ? "" : tempDate;

            tempDateColumn = (tempDateColumn == null) ? tempDate : tempDateColumn;
            tempDateTitle = (tempDateTitle == null) ? "" : tempDateTitle;
            // The results go into the shared static fields and overwrite the previous report's
            // values for every caller.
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

    /**
     * In web reporter mode, appends fromdate and todate placeholders to every quoted URL part that
     * contains ".do". The link is split on single quotes and joined again with them, so
     * open('list.do?id=3') becomes open('list.do?id=3&fromdate=$fromdate&todate=$todate'). A null
     * link, a link without quotes or a link that starts with a quote comes back unchanged.
     */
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
        // Delegates with an empty exclusion list, so only null, blank text and the text "null"
        // become null.
        return getNullCheckedValue(value, new String[]{});
    }

    /**
     * @param value String to be checked for removed
     * @param addtionalValues String array tobe removed.
     * @return new Value of Null , if value is present in the AdditionalValues array ignoring the case.
     *
     */
    public static String getNullCheckedValue(String value, String[] addtionalValues) {
        // null, whitespace-only text and "null" in any case map to null. Anything else is trimmed
        // and then compared, ignoring case, with the extra values, so " abc " gives "abc" and "
        // dummy " with {"DUMMY"} gives null. The "null" test runs before trimming, so " null "
        // comes back as "null".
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

    /**
     * Appends an underscore to a title that equals one of these SQL keywords, ignoring case, so
     * the result can serve as a column alias. Only whole-title matches count: "Order" becomes
     * "Order_", but "Order Qty" is unchanged.
     */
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
        // Encodes a display title as an alias. % becomes _P_, ( becomes _O_, ) becomes _C_ and any
        // other non-word character becomes _; a title starting with a digit is quoted for database
        // type 1 and prefixed with _ otherwise. "Sales (%)" becomes "Sales__O__P__C_" and "1st
        // Qty" becomes "_1st_Qty". The three token checks use index > 0, so such a character in
        // first position just becomes _. The title must not be null.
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

    /**
     * Upper-cases the title. For an RCOL. prefix it returns the Lang text for the key with RCOL_
     * instead, so "rcol.qty" looks up "RCOL_QTY"; other titles come back upper-cased.
     */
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
        // Rewrites a currency pattern for the requested precision. The integer part before the
        // single dot keeps its grouping, but its last character becomes 0; a dot and decimalDigits
        // zeros follow. "#,###.##" with 2 gives "#,##0.00", "##,##,##0.00" with 3 gives
        // "##,##,##0.000", and with 0 digits no dot is added. The integer part must not be empty.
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
        // When the view has no row or the read fails, the default pattern is returned as written,
        // without passing through parseCurrency. A NULL CURRENCY_FORMAT reaches parseCurrency and
        // throws; the catch logs it and null is returned, because the default has already been
        // overwritten.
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
        // Turns a stored alias back into display text. Outside web reporter mode, outlet id
        // columns show as OUTLET NAME. _P_ and _C_ in any case become % and ), the _0_ token (with
        // a digit zero) becomes (, and double quotes are removed. Titles starting with RCOL_ or
        // RCOL. return their Lang text, keyed with a lower-case rcol. prefix, without further
        // changes. Otherwise underscores become spaces, so "NET_AMT_P_" gives "NET AMT%".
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
        // Runs the full refresh without a request, so no category columns are inserted and no
        // ret_view_columns attribute is set. With no ERP connection, fields are written through
        // con.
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
            // Views are read through a separate connection named by getDsName (taken from erpCon
            // when one is given), and the finally block closes it. The field rows themselves are
            // written through erpCon when present, and through con otherwise.
            String resourceName = getDsName(erpCon == null ? con : erpCon, request, qid, productId);
            LOGGER.log(Level.INFO, "Resource Name : {0}", resourceName);
            resourceCon = ConnectionUtil.getConnection(resourceName);
            // Autocommit is on while fields change, so each statement commits at once. The finally
            // block sets it to false whatever it was before the call.
            con.setAutoCommit(true);
            StringBuilder query = new StringBuilder(250);
            String viewRetailFilter = "";
            // Outside web reporter mode each view is filtered to the outlet. Only the view's
            // metadata is read; no rows are fetched.
            if (!CommonUtil.isWebReporter) {
                viewRetailFilter = " WHERE RETAIL_OUTLET_ID = " + productId;
            }
            // Order matters here. Every procedure-created field of the report is first marked
            // IS_COL_NEED = 0. The UPDATE branch below then revives the columns still present in
            // the views, so columns dropped from a view stay hidden.
            updateExistingToDeleteRecords(con, qid, productId, erpCon);
            // positions[0] is the highest COL_POSITION plus 11, and positions[1] is the highest
            // COL_GROUPBY plus 1. With no fields they are 11 and 1, and after an error both are 0.
            int[] positions = getFieldPositionAndGroupByValue(con, qid, productId, erpCon);
            colPosition = positions[0];
            colGroupby = positions[1];
            int width = 15;
            int hide = 0;
            int hidePrint = 0;
            int mobileHide = 0;
            // When the report already has SUM or COUNT columns, getColumnNameFromView wraps
            // numeric view columns in sum(), and the remaining columns get COL_GROUPBY numbers.
            sumColumnExist = getSumColumnExist(con, qid, productId, erpCon);
            ArrayList<ArrayList<String>> retViewColumns = new ArrayList<ArrayList<String>>(0);
            for (int i = 0; i < retviewnameList.length; i++) {
                ArrayList<String> viewColumns = new ArrayList<String>();
                String viewname = retviewnameList[i];
                // The first fixedcol view columns are skipped. Metadata indexes are 1-based, so a
                // fixed count of 3 starts the loop at column 4.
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
                    // Only VARCHAR maps to T and only TIMESTAMP maps to D, so CHAR, DATE and every
                    // other type take the numeric default.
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
                    // Underscores in the title become spaces. This title is also the
                    // COL_DEFAULT_TITLE key used to find an existing procedure field; NET_AMT from
                    // a PERC view gives "NET AMT %".
                    titleName = titleName.replace('_', ' ');
                    boolean groupByEnable = false;
                    // checkDateTypes is true exactly for the columns that getColumnNameFromView
                    // leaves unaggregated, so when aggregates exist every column is either summed
                    // or grouped. The counter is incremented before use: if the highest stored
                    // COL_GROUPBY is 2, the first grouped column gets 4. It also advances for
                    // updated fields, whose COL_GROUPBY is not rewritten.
                    if (sumColumnExist && checkDateTypes(viewname, fieldName, fieldType)) {
                        groupByEnable = true;
                        colGroupby++;
                    }
                    boolean availability = checkExistingToDeleteRecords(con, qid, productId,
                            erpCon, titleName);
                    // An existing procedure field is revived with the new SQL column, the next
                    // static position, IS_COL_NEED = 1 and IS_MOBILE_HIDE = 1. Its title, type and
                    // other settings stay as stored.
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
                        // New fields get width 15, COL_ORDERBY 0, IS_TOTAL from
                        // getFieldTotalValue, COL_SELECTED 1, IS_FORMULA 1, IS_FILTER 0, empty LOV
                        // settings, IS_MOBILE_HIDE 1, IS_COL_NEED 1 and IS_TAB_HIDE 0.
                        // IS_PROCEDURE_DELETE 1 lets the next refresh hide or revive the field.
                        // The column name and title are concatenated into the SQL text.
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
            // Only with a request: when SHOW_CATEGORY_COLUMNS is true, the main categories are
            // inserted as extra fields through resourceCon.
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
                // Holds one list per view, in view order, with the SQL column expression of each
                // processed column.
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




    /**
     * Rebuilds placeholder category fields for a report. It deletes the DUMMYCATEGORY fields,
     * loads edit links from SR_CATEGORY_LINK and inserts one text field for each enabled main
     * category, skipping the category named in the "Category Filter" parameter. Positions start at
     * -10 and rise by one, and the SQL columns run DUMMYCATEGORY0, DUMMYCATEGORY1 and so on.
     * Failures are logged and never thrown. The delete goes through con, while the lookups and
     * inserts use resourceCon.
     */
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
        // Only productId is placed in the SQL text; the other values are bound. COL_TYPE 'T',
        // COL_SELECTED 1 and width 15 are fixed.
        psQuery.append(productId);
        psQuery.append(")");
        PreparedStatement psCatInsertQuery = null;
        LOGGER.log(Level.INFO, "Selected category in filter :-   " + request.getParameter("Category Filter"));
        //--- Delete category field for this report for this branch
        try {
            // When the delete fails the method stops, so no new category fields are added.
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
            // String.valueOf passes an absent parameter as the text "null", so the <> condition
            // then excludes no real column.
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
        // i starts at -10 and becomes the COL_POSITION of each inserted field, while 10 + i
        // numbers the SQL column from 0.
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
                    // Each category needs a link row. The $(code) placeholder becomes the category
                    // name without its MIH_CATEGORY_ prefix, so MIH_CATEGORY_3 gives 3. A category
                    // without a link makes replace throw; the catch logs it and the batch is not
                    // executed.
                    edit_link = edit_link.replace("$(code)", rsMainCategories.getString("MCH_CAT_ANAME").replace("MIH_CATEGORY_", ""));
                    psCatInsertQuery.setString(6, edit_link);
                    psCatInsertQuery.addBatch();
                    i++;
                } while (rsMainCategories.next());

                // The batch runs only when at least one category row exists.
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

    /**
     * True for columns of PERC views, outlet id columns, and text and date columns. It is false
     * only for numeric, non-outlet columns of other views, which are exactly the ones
     * getColumnNameFromView wraps in sum().
     */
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

    /**
     * Looks up a procedure-created field (IS_PROCEDURE_DELETE = 1) by its default title. Errors
     * are logged and give false, which sends the caller down the insert branch.
     */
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

    /**
     * Hides every procedure-created field of the report before a refresh. Failures are only
     * logged, so the refresh goes on and the old fields stay as they were.
     */
    private static void updateExistingToDeleteRecords(Connection con, int qid, int productId, Connection erpCon) {
        String query = "";
        try {
            query = "UPDATE SR_REPORT_FIELD SET IS_COL_NEED = 0  WHERE 1=1 AND RETAIL_OUTLET_ID = " + productId + " AND REPORT_ID = " + qid + " AND IS_PROCEDURE_DELETE = 1";
            DatabaseUtil.executeQuery((erpCon == null) ? con : erpCon, query);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
        }
    }

    /**
     * With a highest position of 40 and a highest group of 2, the result is {51, 3}. MAX over no
     * rows is NULL, which getInt reads as 0.
     */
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

    /**
     * Totals stay on only for numeric columns outside PERC views; text, date and percentage
     * columns get 0.
     */
    private static int getFieldTotalValue(String viewName, String fieldType) {
        int fieldTotal = 1;
        if (isPercentageView(viewName)) {
            fieldTotal = 0;
        } else if ("T".equalsIgnoreCase(fieldType) || "D".equalsIgnoreCase(fieldType)) { //disable total for text and date fields
            fieldTotal = 0;
        }
        return fieldTotal;
    }

    /**
     * Matches PERC anywhere in the view name, ignoring case, as in v_sales_perc.
     */
    private static boolean isPercentageView(String viewName) {
        boolean isPercentageView = false;
        if (viewName.toUpperCase().indexOf("PERC") > -1) {
            isPercentageView = true;
        }
        return isPercentageView;
    }

    /**
     * Counts selected, needed fields whose SQL starts with SUM( or COUNT(, with or without a space
     * before the bracket. The text is upper-cased with UCASE or UPPER depending on the mode. Rows
     * with both IS_FORMULA and IS_FILTER at 1 are excluded, and errors give false.
     */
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

    /**
     * Percentage views get " %" appended, so QTY becomes "QTY %".
     */
    private static String getTitleNameFromView(String viewName, String fieldName) {
        String titleName = fieldName;
        if (isPercentageView(viewName)) {
            titleName = fieldName + " %";
        }
        return titleName;
    }

    /**
     * Qualifies the field with its view and quotes it: double quotes in general and square
     * brackets for database type 2, giving V."QTY" or V.[QTY]. When aggregates exist, numeric
     * non-outlet fields of non-percentage views become sum(V."QTY").
     */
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

    /**
     * Matches RETAIL_OUTLET_ID anywhere in the name, ignoring case.
     */
    private static boolean isOutletColumn(String fieldName) {
        boolean isOutletColumn = false;
        if (fieldName.toUpperCase().indexOf("RETAIL_OUTLET_ID") > -1) {
            isOutletColumn = true;
        }
        return isOutletColumn;
    }

    /**
     * Picks the current-time function by database type: now() for type 0 and any unlisted type,
     * sysdate for types 1 and 4, and getdate() for type 2.
     */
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

    /**
     * True when the report has at least one selected, not-removed field that is an aggregate (SUM
     * or COUNT) or has a non-zero COL_GROUPBY. Removal is decided per user: the login's COL_ADD
     * value in SR_REPORT_DISP_CONFIG wins, and without one a field counts when IS_REMOVED is 0 or
     * NULL. Errors are wrapped in SmartReportException.
     */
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

    /**
     * Reads the first active category type. A blank code becomes "1" and a blank name becomes "";
     * with no active type, both entries stay null.
     */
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

    /**
     * True only in web reporter mode when the BaseProduct setting matches the value tested here,
     * ignoring case. getConnection, getDsName and getDEResourceName switch to the session data
     * source when it holds.
     */
    public static boolean isDEWebReporter() {
        boolean isDE = false;
        if (checkWebReporter() && "DE".equalsIgnoreCase(ConnectionUtil.getDBConfigProperty("BaseProduct"))) {
            isDE = true;
        }
        return isDE;
    }

    /**
     * Compares the BaseProduct setting with a fixed value, ignoring case; getDBPrefix depends on
     * the result.
     */
    public static boolean isTrueBooks() {
        return "TB".equalsIgnoreCase(ConnectionUtil.getDBConfigProperty(LABEL_BASEPRODUCT));
    }

    /**
     * Returns the prefix placeholder, with its leading space and trailing dot, when isTrueBooks
     * holds, and an empty string otherwise.
     */
    public static String getDBPrefix() {
        return isTrueBooks() ? " ##HqUserName##." : "";
    }

    /**
     * Returns the year of the default-zone calendar as text.
     */
    public static String getCurrentTranYear() {
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    }

    /**
     * Uses the session data source when isDEWebReporter holds. Otherwise it returns RESOURCE_NAME
     * from SR_REPORT_BASE, which getDataBaseResourceName gives as null in web reporter mode and
     * for blank values.
     */
    public static String getDsName(Connection con, HttpServletRequest request, int qid, int productId) throws Exception {
        String resourceName = null;
        if (isDEWebReporter()) {
            resourceName = getDEResourceName(request);
        } else {
            resourceName = getDataBaseResourceName(con, qid, productId);
        }
        return resourceName;
    }



    /**
     * Builds the LEFT OUTER JOIN clauses that attach category details to a report query, with one
     * MED_CATEGORY_DTL alias per enabled category header: MCD1, MCD2 and so on, in
     * MCH_CAT_SEQUENCE order. insertDeleteCatCols numbers its MCDn.MCD_CAT_NAME fields from the
     * same query and order, so the two must stay aligned. It returns null for non-category reports
     * or when no category exists. HQ installs that read from a source other than jdbc/csdb get
     * attribute joins from getCategoryJoinQueryForHQ instead.
     */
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
            // Autocommit is on for the duration of the method, and the finally block sets it back
            // to false.
            con.setAutoCommit(true);
            // Without a request, the login id stays "admin".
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
                // Each clause joins on the category code column. For a first header MIH_CATEGORY_1
                // it gives " LEFT OUTER JOIN MED_CATEGORY_DTL MCD1 ON
                // MCD1.MCD_CAT_CODE=MIH_CATEGORY_1".
                catjoin += " LEFT OUTER JOIN MED_CATEGORY_DTL MCD" + Integer.toString(in1).trim() + " ON MCD" + Integer.toString(in1).trim() + ".MCD_CAT_CODE=" + rs.getString("MCH_CAT_ANAME");
                // With cs.enable true, the join also matches the outlet, and for one base product
                // the TRAN_YEAR, against the table alias taken from CATEGORY_FIELD_NAME. The alias
                // is looked up once, on the first header, and a null alias adds nothing.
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
        // An empty join string comes back as null.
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
        // Rebuilds the category fields of a category report. It deletes the earlier category
        // fields, records the existing LOV relation keys, then inserts three fields for each
        // enabled category header: a hidden code field, a visible name field MCDn.MCD_CAT_NAME
        // that matches the join aliases from getCategoryQueryString, and a hidden LOV filter
        // field. Finally it rewrites LOV_REL_KEYFIELD on item-code lookups so they follow the
        // category filters. Non-category reports, and HQ installs not using jdbc/csdb, return
        // without changes.
        boolean categoryFlag = checkCategoryReport(con, qid, productId);
        if (!categoryFlag) {
            return;
        }

        // Category fields get positions from -10 upward, one per category, unless a numeric
        // default group resets the counter.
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
            // Autocommit is on while fields change, and the finally block sets it back to false.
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
            // When the report aggregates, the code and name fields get COL_GROUPBY 1, so they join
            // the grouping.
            groupColumnExist = checkGroupColumnAvailability((erpCon == null ? con : erpCon), qid, productId, loginId);

            String[] typeDtl = getCategoryTypeCodeAndName((erpCon == null ? resourceCon : erpCon), productId);
            String typeCode = typeDtl[0];
            //Deleting existing fields
            DatabaseUtil.executeQuery((erpCon == null ? con : erpCon), "DELETE FROM SR_REPORT_FIELD WHERE 1 = 1 AND RETAIL_OUTLET_ID = " + productId + " and REPORT_ID =  " + qid + " "
                    + " AND (SQL_COLUMN LIKE '%MIH_CAT%' OR SQL_COLUMN LIKE '%MID_CAT%' OR SQL_COLUMN LIKE '%MCD|_CAT%' ESCAPE '|') "
                    + " AND IS_PROCEDURE_DELETE IS NULL");
            //Existing default LOV rel key fields
            StringBuilder defalutLovrelKeyfield = updateDefalutLovRelKeyField((erpCon == null ? con : erpCon), qid, productId);

            // The delete above removes category fields not created by procedures, and the '|'
            // escape makes the underscore in MCD_CAT literal. Bind map for this insert: 1 report,
            // 2 SQL column, 3 title, 4 IS_GROUPED, 5 position, 6 IS_HIDE, 7 COL_TYPE, 8
            // COL_GROUPBY, 9 default title, 10 IS_EXPORT_HIDE, 11 width, 12 COL_ORDERBY, 13
            // ORDERBY_TYPE, 14 IS_REMOVED, 15 IS_MOBILE_HIDE, 16 IS_TAB_HIDE. IS_TOTAL 0,
            // COL_SELECTED 1 and IS_COL_NEED 1 are fixed.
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
            reportName = ConnectionUtil.getEscapeString(reportName);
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
                    qry = "select CON_ID from user_login_master where UPPER(USER_LOGIN_ID) = '" + ConnectionUtil.getEscapeString(loginId) + "'";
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
                String[] columnNames = columnsName.split("','", -1);
                for (int i = 0; i < columnNames.length; i++) {
                    columnNames[i] = columnNames[i].replace("''", "'");
                }
                update = "UPDATE SR_REPORT_FIELD SET IS_TOTAL=1 WHERE REPORT_ID= " + reportId + " AND RETAIL_OUTLET_ID =" + productId
                        + " AND IS_COL_NEED = 1 AND COL_TITLE IN(" + buildPlaceholders(columnNames.length) + ")";
                executeBoundUpdate(con, update, (Object[]) columnNames);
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


  public static void exportReport(final HttpServletRequest request, final String query, final String subtitle,
      final Hashtable jasperProp, final String repName, final String reportId, final String dsName) {

    final SmartReportDesigner reportDesigner = new SmartReportDesigner(reportId);
    final String productId = request.getParameter("productId");
    reportDesigner.setProductId(productId == null || productId.trim().length() == 0 ? "5" : productId);
    StringBuilder companyInfo = new StringBuilder(0);
    if ((String) request.getSession(false).getAttribute("COMPANY_NAME") != null) {
      companyInfo.append((String) request.getSession(false).getAttribute(
          "COMPANY_NAME"));
      if ((String) request.getSession(false).getAttribute("ADDRESS") != null) {
        companyInfo.append(", ");
        companyInfo.append((String) request.getSession(false).getAttribute(
            "ADDRESS"));
      }
      reportDesigner.setAddressOne(companyInfo.toString());
    }

    final String hasDuplicateName = (String) jasperProp
        .get("HAS_DUPLICATE_NAMES");

    if (hasDuplicateName != null && "1".equalsIgnoreCase(hasDuplicateName)) {
      reportDesigner.setQuery("select * from (" + query
          + ") sr_temp_table");
    } else {
      reportDesigner.setQuery(query);
    }

    reportDesigner.setPrintSummaryValues(null);
    reportDesigner.setTitlePosition("LEFT");
    reportDesigner.setPrintTitleOnEachPage(true);

    if (query.toLowerCase().indexOf("rollup") > -1) {
      final String exportWithGroup = (String) jasperProp.get("EXPORT_GROUP");
      if ("TRUE".equalsIgnoreCase(exportWithGroup)) {
        reportDesigner.setGroupEnabled(true);
        reportDesigner.setTotalBRF(true);
        reportDesigner.setDisplayOpeningBalance(true);
        reportDesigner.setExportGroup(true);
      } else {
        reportDesigner.setGroupEnabled(false);
        reportDesigner.setTotalBRF(false);
        reportDesigner.setDisplayOpeningBalance(false);
        reportDesigner.setExportGroup(false);
      }
    }
    reportDesigner.setTitle(repName);
    if (request != null) {
      final String userId = (String) request.getSession().getAttribute(
          "LOGIN_ID");
      final String sessionId = request.getSession().getId();
      if (userId != null && userId.trim().length() > 0) {
        reportDesigner.setUserId(userId);
        reportDesigner.setSessionId(sessionId.substring(sessionId.length() - 4));
      }
    }
    final String toPrintView = (String) request
        .getAttribute("PRINT_VIEW_COLUMNS");
    LOGGER.log(Level.INFO, "To Print view " + toPrintView);
    reportDesigner.setPrintViewColumns(toPrintView);

    reportDesigner.setDsName(dsName);
    reportDesigner.setPdfCellSpace(0);
    if (subtitle != null) {
      reportDesigner.setSubTitle(subtitle);
    } else {
      if ("Y".equalsIgnoreCase(repName)) {
        reportDesigner.setSubTitle("reporttitle");
      }
    }

    if (jasperProp != null) {
      reportDesigner.setJasperProp(dsName, jasperProp);
    }

    request.getSession().setAttribute("rfwDesigner", reportDesigner);
  }

  public static boolean updateImgFields(final int reportId,
      final Connection con, final String userId,
      final HttpServletResponse response, final Map cols, 
      final int productId) throws SmartReportException {
    try {
      final String head = (String) cols.get("header");
      final String sub = (String) cols.get("subHeader");
      boolean dataEmpty = true;
      if (head == null || sub == null) {
        response.getWriter().write(APIErrorCodes.Errors.EMPTY_VALUE.toString());
        return false;
      } else {
        if (head.trim().length() > 0) {
          final String str = "UPDATE  SR_REPORT_BASE SET IMAGE_HEADER=?"
                + " WHERE REPORT_ID=" + reportId
                + " AND RETAIL_OUTLET_ID=" + productId;
          try (PreparedStatement pstmt = con.prepareStatement(str)) {
            pstmt.setString(1, head);
            pstmt.executeUpdate();
          }
          LOGGER.log(Level.INFO, "\n header Update executed \n\n" + head + "\n\n");
          dataEmpty = false;
        }
        if (sub.trim().length() > 0) {
          final String str = "UPDATE  SR_REPORT_BASE SET IMAGE_SUB_HEADER=?"
                + " WHERE REPORT_ID=" + reportId
                + " AND RETAIL_OUTLET_ID=" + productId;
          try (PreparedStatement pstmt = con.prepareStatement(str)) {
            pstmt.setString(1, sub);
            pstmt.executeUpdate();
          }
          LOGGER.log(Level.INFO, "\n sub header Update executed \n" + sub);
          dataEmpty = false;
        }
        if (dataEmpty) {
          response.getWriter().write(APIErrorCodes.Errors.EMPTY_VALUE.toString());
          return false;
        }
      }
    } catch (Exception ex) {
      LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
      throw new SmartReportException(ex.getMessage());
    }
    return true;

  }

  public static boolean updateRepKeys(final int reportId,
      final Connection con, final String userId,
      final HttpServletResponse response, final Map clientParameters, 
      final int productId) throws SmartReportException, SQLException {

    PreparedStatement stmt = null;

    try {
      stmt = con.prepareStatement("UPDATE SR_REPORT_FUNCTION_KEYS SET SRFK_KEY = ?"
          + "  WHERE SRFK_MAP = ? AND SRFK_IS_DEFAULT = 0");

      final List repKey = (ArrayList) clientParameters.get("keyboard");
      con.setAutoCommit(false);

      if (repKey == null) {
        response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
        return false;
      } else {
        if (!repKey.isEmpty()) {
          for (int i = 0; i < repKey.size(); i++) {
            final Map row = (HashMap) repKey.get(i);
            final String key = (String) row.get("key");
            final String map = (String) row.get("map");

            if (key == null || map == null) {
              con.rollback();
              response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
              return false;
            } else {
              stmt.setString(1, key);
              stmt.setString(2, map);
              stmt.addBatch();
            }
          }
          stmt.executeBatch();
        }
      }

      // All key updates are committed as one transaction
      stmt.close();
      stmt = null;
      con.commit();
    } catch (Exception ex) {
      con.rollback();
      LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
      throw new SmartReportException(ex.getMessage());
    } finally {
      if (stmt != null) {
        stmt.close();
        stmt = null;
      }
    }
    return true;
  }

  public static void sendEmailReports(final Connection con,
      final HttpServletRequest request, final HttpServletResponse response,
      final Map clientParameters, final boolean isGroup, 
      final int productId)
      throws IOException, SmartReportException, ServletException, SQLException {

    String fileName = null;
    if (isGroup) {
      final SmartReportExport genXls = new SmartReportExport();
      genXls.generateGroupXls(con, request, response, clientParameters, 
          productId);
      fileName = (String) request.getAttribute("exportedFileName");
    } else {
      request.setAttribute("printHide", "true");
      request.setAttribute("footerHide", "true");
      String dsName = "jdbc/csdb";

      dsName = getNullCheckedValue(dsName);
      request.setAttribute("dsname", dsName);
      final SmartReportDesigner reportDesigner = (SmartReportDesigner) request
          .getSession().getAttribute("rfwDesigner");
      fileName = getCustomizedFileName(reportDesigner);
      request.setAttribute("exportedFileName", fileName);
    }

    String fileType = (String) clientParameters.get("type");

    final String reportId = (String) clientParameters.get("reportId");

    final List toEmailArrayIds = (ArrayList) clientParameters.get("receivers");
    final List toEmailArrayCCIds = (ArrayList) clientParameters
        .get("receiversCC");

    String toEmailIds = null;
    String toEmailCCIds = null;

    final String from = (String) clientParameters.get("senderid");
    final String subject = (String) clientParameters.get("subject");
    final String message = (String) clientParameters.get("message");
    
    if (!checkEmailParams(clientParameters)) {
      response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
      return;
    }

    if (!"PDF".equalsIgnoreCase(fileType) && !"CSV".equalsIgnoreCase(fileType)
        && !"XLSX".equalsIgnoreCase(fileType)
        && !"ODS".equalsIgnoreCase(fileType)) {
      response.getWriter().write(APIErrorCodes.Errors.INVALID_EXPORT_TYPE.toString());
      return;
    }
    if (!isGroup) {
      final String resString = ReportExporterUtil.processRequest(request,
          response);
      if (resString != null && resString.indexOf("failed") > 0) {
        response.getWriter().write(APIErrorCodes.Errors.MAIL_SEND_PROBLEM.toString());
        return;
      }
    }
    toEmailIds = getEmailIds(toEmailArrayIds, con, false);
    toEmailCCIds = getEmailIds(toEmailArrayCCIds, con, false);

    if (fileType == null) {
      fileType = "pdf";
    }
    request.setAttribute("exportedFileType", fileType);

    final boolean layerView = Boolean
        .valueOf(request.getParameter("layerView"));
    if (layerView) {
      request.setAttribute("layerView", String.valueOf(layerView));
      request.setAttribute("printHide", "true");
      request.setAttribute("footerHide", "true");
    }

    try {
      String smtpHostname = null;
      String smtpUsername = null;
      String smtpPassword = null;
      String fromMailId = null;
      String portNo = null;

      final Map<String, String> configValueMap = new HashMap<String, String>();

      updateDefaultConfigValue(con, configValueMap);
      
      smtpHostname = configValueMap.get("smtp_hostname");
      smtpHostname = getNullCheckedValue(smtpHostname) != null ? smtpHostname : "";
      
      smtpUsername = configValueMap.get("smtp_username");
      smtpUsername = getNullCheckedValue(smtpUsername) != null ? smtpUsername : "";
      
      smtpPassword = configValueMap.get("smtp_password");
      smtpPassword = getNullCheckedValue(smtpPassword) != null ? smtpPassword : "";
      
      fromMailId = configValueMap.get("fromMailId");
      fromMailId = getNullCheckedValue(fromMailId) != null ? fromMailId : "";
      
      portNo = configValueMap.get("port_no");
      portNo = getNullCheckedValue(portNo) != null ? portNo : "25";

      smtpHostname = getNullCheckedValue(smtpHostname);

      if (smtpHostname != null) {
        LOGGER.log(Level.INFO, "SMTP Server Name/IpAddress : " + smtpHostname);
        request.setAttribute("hostAvailable", "true");
      }

      if (getNullCheckedValue(toEmailIds) == null) {
        response.getWriter().write(APIErrorCodes.Errors.EMAILID_NOT_AVAILABLE.toString());
        return;
      } else if (!SendReportUtil.emailValidate(toEmailIds)) {

        response.getWriter().write(APIErrorCodes.Errors.INVALID_EMAILID.toString());
        return;
      }

      if (toEmailCCIds != null && toEmailCCIds.trim().length() <= 0) {
        toEmailCCIds = null;
      }

      request.setAttribute("mailContent", message);

      if ("xls".equalsIgnoreCase(fileType)
          || "xlsx".equalsIgnoreCase(fileType)) {
        fileType = ReportExporterUtil.getXlsxExt().substring(1);
      }

      /** FILE SIZE VALIDATION CODE START */
        String actualFileName = fileName + "." + fileType;
        File f = new File(actualFileName);
        long fileSize = f.length();
        double fileSizeInMB = fileSize / 1048576.0;
        if(fileSizeInMB > SendMailAuthenticationUtil.ATTACHMENT_FILE_SIZE){
          response.getWriter().write(CommonUtil.getSuccessResponseMsg("File size exceeded. Actual size : " + 
            fileSizeInMB + "(MB), Maximum size : " + SendMailAuthenticationUtil.ATTACHMENT_FILE_SIZE + "(MB)"));
          return;
        }
      /** FILE SIZE VALIDATION CODE END */

      boolean tls = false;
      boolean b = false;

      if (!(smtpUsername == null || "null".equalsIgnoreCase(smtpUsername) || smtpUsername.trim().length() <= 0)) {
        tls = true;
        b = true;
      }

      final SendMailConfig mailConfig = new SendMailConfig(smtpHostname, smtpUsername, smtpPassword,
          Integer.parseInt(portNo), tls, b);

      final Map<String, String> mailSentMap = new LinkedHashMap<String, String>();
      mailSentMap.putAll(sendExportedReport(request, mailConfig, fileName, fileType, from,
          subject, message, toEmailIds, toEmailCCIds));

      final boolean mailSent = Boolean.parseBoolean(mailSentMap.get("mailSent"));

      if (!mailSent) {
        final String errorMessage = mailSentMap.get("Message");
        if(errorMessage != null && errorMessage.contains("exceeds maximum fixed size")){
          response.getWriter().write("{ \"status\" : \"error\",\"message\":\"File size exceeded. Actual size : " + fileSizeInMB + "(MB)\",\" Maximum size\" : \"" +  SendMailAuthenticationUtil.ATTACHMENT_FILE_SIZE + "(MB)\"}");
        }else{
          response.getWriter().write(APIErrorCodes.Errors.MAIL_SEND_PROBLEM.toString());
        }
        return;
      } else {
        request.setAttribute("sent", "sent");
      }
      if (layerView) {
        request.setAttribute("layerViewClose", "true");
      }

      final StringBuffer sentBy = new StringBuffer((String) request.getSession()
          .getAttribute("LOGIN_ID"));

      SendScheduledEMail.updateSendingHistort(toEmailIds, message, sentBy,
          Integer.parseInt(reportId), 'M');

    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Exception RFWCommonUtil ::", ex);
      response.getWriter().write(APIErrorCodes.Errors.MAIL_SEND_PROBLEM.toString());
      return;
    }
    response.getWriter().write(getSuccessResponseMsg("mail sent successfully"));
  }

  public static Map<String, String> sendExportedReport(final HttpServletRequest request,
      final SendMailConfig mailConfig, String fileName, final String fileType,
      final String from, final String subject, final String message,
      final String toEmailIds, final String toCCEmailIds) throws Exception {

    final String org_fileName = fileName; // Original file name to be deleted

    new SendMailAuthenticationUtil();
    fileName = fileName + "." + fileType;

    final File file = new File(fileName);

    final String absolutePathOfFirstFile = file.getAbsolutePath();

    LOGGER.log(Level.INFO, "The file is          : " + fileName);
    LOGGER.log(Level.INFO, "The absolute path is : " + absolutePathOfFirstFile);

    String[] to = {};
    if (toEmailIds != null && !"".equals(toEmailIds)) {
      to = toEmailIds.split(",");
    }

    String[] tocc = null;

    if (toCCEmailIds != null && toCCEmailIds.trim().length() > 0) {
      tocc = toCCEmailIds.split(",");
    }
    LOGGER.log(Level.INFO, "from      : " + from);
    LOGGER.log(Level.INFO, "subject   : " + subject);
    LOGGER.log(Level.INFO, "message   : " + message);

    final Map<String, String> mailSent = new LinkedHashMap<String, String>();
    if (to.length > 0) {

      /** sending mail functionality start */
        try {
        String[] fileNameArr = new String[1];
        fileNameArr[0] = fileName;
        SendMailAuthenticationUtil.postMail(mailConfig, to, tocc, null, from, subject, message, fileNameArr, null);
          mailSent.put("mailSent", "true");
          mailSent.put("Message", "Success");
        LOGGER.log(Level.INFO, " Mail sent Successfuly");
        } catch (Exception e) {
          mailSent.put("mailSent", "false");
          mailSent.put("Message", e.getMessage());
          LOGGER.log(Level.INFO, "Exception", e);

        }
      /** sending mail functionality end */

    } else {
      LOGGER.log(Level.SEVERE, " To Address is empty!!!");
    }

    SendReportUtil.deleteProcessedFiles(org_fileName);
    return mailSent;
  }

  public static String getEmailIds(final String emailsIds, final Connection con)
      throws SmartReportException, SQLException {
    StringBuilder emailBuilder = null;
    String emails = null;

    StringBuilder tempEmails = null;

    if (emailsIds != null && emailsIds.length() > 0) {
      final String toEmailArrayIds[] = emailsIds.split(",");
      final int arrySize = toEmailArrayIds.length;

      emailBuilder = new StringBuilder();

      for (int i = 0; i < arrySize; i++) {
        tempEmails = getEmails(toEmailArrayIds[i], con);
        if (tempEmails != null && tempEmails.length() > 0) {
          emailBuilder.append(tempEmails.toString().trim());
        }
      }
    }

    // Drop the trailing comma
    if (emailBuilder != null && emailBuilder.length() > 0) {
      emails = emailBuilder.substring(0, emailBuilder.length() - 1);
    }

    return emails;
  }

  public static String getEmailIds(final List toEmailArrayIds,
      final Connection con, final boolean checkIds) throws SmartReportException,
      SQLException {
    StringBuilder emailBuilder = null;
    String emails = null;

    StringBuilder tempEmails = null;

    if (toEmailArrayIds != null && toEmailArrayIds.size() > 0) {
      final int arrySize = toEmailArrayIds.size();

      emailBuilder = new StringBuilder();

      for (int i = 0; i < arrySize; i++) {
        final HashMap row = (HashMap) toEmailArrayIds.get(i);
        tempEmails = getEmails(row, con, checkIds);
        if (tempEmails != null && tempEmails.length() > 0) {
          emailBuilder.append(tempEmails.toString().trim());
        }
      }
    }

    // Drop the trailing comma
    if (emailBuilder != null && emailBuilder.length() > 0) {
      emails = emailBuilder.substring(0, emailBuilder.length() - 1);
    }

    return emails;
  }

  /**
   * Resolves a role name to its users' e-mail ids, or else accepts the name
   * itself when it is the e-mail id of an active user.
   */
  private static StringBuilder getEmails(final String name, final Connection con)
      throws SmartReportException, SQLException {

    final String POSTGRE_ROLES_EMAIL_IDS = "select distinct email from view_sr_users where rolename = ? ";
    StringBuilder emails = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
      emails = new StringBuilder();
      emails.setLength(0);

      boolean flg = false;

      pstmt = con.prepareStatement(POSTGRE_ROLES_EMAIL_IDS);
      pstmt.setString(1, name);
      rs = pstmt.executeQuery();
      while (rs.next()) {
        flg = true;
        final String email = rs.getString(1);
        if (SendReportUtil.emailValidate(email)) {
          emails.append(email.trim());
          emails.append(",");
        }
      }
      rs.close();
      rs = null;
      pstmt.close();
      pstmt = null;
      if (!flg) {
        int tempCount = 0;

        final String POSTGRE_USERS_EMAIL_IDS = "select count(*) from view_sr_users where email = ?"
            + " and ( isActive = 'A' or isActive = 'ACTIVE' ) ";
        pstmt = con.prepareStatement(POSTGRE_USERS_EMAIL_IDS);
        pstmt.setString(1, name);
        rs = pstmt.executeQuery();
        if (rs.next()) {
          tempCount = rs.getInt(1);
        }

        if (tempCount >= 1 && SendReportUtil.emailValidate(name)) {
          emails.append(name.trim());
          emails.append(",");
        }
        rs.close();
        rs = null;
        pstmt.close();
        pstmt = null;
      }

    } catch (SmartReportException e) {
      emails = null;
      throw e;
    } catch (Exception e) {
      emails = null;
      LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
      throw new SmartReportException(e.getMessage());
    } finally {
      if (rs != null) {
        rs.close();
        rs = null;
      }
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
    }

    return emails;
  }

  private static StringBuilder getEmails(final HashMap row, final Connection con,
      final boolean checkIds) throws SmartReportException, SQLException {

    final String POSTGRE_ROLE_SELECT_STATEMENT_CHECK_ROLES = "select count(*) from view_sr_roles where name = ? ";
    final String POSTGRE_ROLES_EMAIL_IDS = "select distinct email from view_sr_users where rolename = ? ";
    final String POSTGRE_USERS_EMAIL_IDS_CHECK_USER = "select count(*) from view_sr_users where email = ?"
        + " and ( isActive = 'A' or isActive = 'ACTIVE' ) ";

    StringBuilder emails = null;

    PreparedStatement pstmt = null;
    ResultSet rs = null;
    int tempCount;
    String name;
    String type;

    try {
      emails = new StringBuilder();

      emails.setLength(0);

      type = (String) row.get("type");
      name = (String) row.get("name");

      if (type == null) {
        throw new SmartReportException(" Invalid type in receiver list ");
      }

      if ("role".equalsIgnoreCase(type)) {

        // check role or name

        if (checkIds) {
          tempCount = 0;

          pstmt = con.prepareStatement(POSTGRE_ROLE_SELECT_STATEMENT_CHECK_ROLES);
          pstmt.setString(1, name);
          rs = pstmt.executeQuery();

          if (rs.next()) {
            tempCount = rs.getInt(1);
          }

          rs.close();
          rs = null;
          pstmt.close();
          pstmt = null;

          if (tempCount == 0) {
            throw new SmartReportException(
                " Invalid role specified in mail list ");
          }
        }

        pstmt = con.prepareStatement(POSTGRE_ROLES_EMAIL_IDS);
        pstmt.setString(1, name);
        rs = pstmt.executeQuery();

        while (rs.next()) {
          final String email = rs.getString(1);
          if (SendReportUtil.emailValidate(email)) {
            emails.append(email.trim());
            emails.append(",");
          }

        }
        rs.close();
        rs = null;
        pstmt.close();
        pstmt = null;

      } else {

        if (checkIds) {
          tempCount = 0;

          pstmt = con.prepareStatement(POSTGRE_USERS_EMAIL_IDS_CHECK_USER);
          pstmt.setString(1, name);
          rs = pstmt.executeQuery();

          if (rs.next()) {
            tempCount = rs.getInt(1);
          }

          rs.close();
          rs = null;
          pstmt.close();
          pstmt = null;

          if (tempCount == 0) {
            throw new SmartReportException(
                " Invalid user specified in mail list ");
          }
        }

        if (SendReportUtil.emailValidate(name)) {
          emails.append(name.trim());
          emails.append(",");
        } else {
          throw new SmartReportException("Invalid email id");
        }
      }
    } catch (SmartReportException e) {
      emails = null;
      throw e;
    } catch (Exception e) {
      emails = null;
      LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
      throw new SmartReportException(e.getMessage());
    } finally {
      if (rs != null) {
        rs.close();
        rs = null;
      }
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
    }

    return emails;
  }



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

    public static String quoteInList(String values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values.split(",")) {
            String item = value.trim();
            if (item.length() > 1 && item.startsWith("'") && item.endsWith("'")) {
                item = item.substring(1, item.length() - 1).replace("''", "'");
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("'").append(ConnectionUtil.getEscapeString(item)).append("'");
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
            SmartReportDesigner reportDesigner = (SmartReportDesigner) request.getSession().getAttribute("rfwDesigner");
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
                            ajxQry.append(quoteInList(srchStr));
                            ajxQry.append(")");
                        }
                    } else {
                        ajxQry.append(ajxSelectField);
                        if (srchStr != null && srchStr.trim().length() > 0) {
                            ajxQry.append(" where ");
                            ajxQry.append(ajxKeyfield);
                            ajxQry.append(" in(");
                            ajxQry.append(quoteInList(srchStr));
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
                        ajxQry.append(ConnectionUtil.getEscapeString(srchStr));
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
                            ajxQry.append(ConnectionUtil.getEscapeString(srchStr));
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



	private static String passingArgumentsToProcedure(HttpServletRequest request, Connection con, String procedure,
			int qid, int productId, String retailFilter) throws SmartReportException {
		ResultSet rs = null;
		ResultSet reportFieldColumnRs = null;

		StringBuilder query1 = new StringBuilder(512);

		String repProcedure = procedure;

		String columnName = "";

		String procedureParams = repProcedure.substring(repProcedure.indexOf('\''));
		LOGGER.log(Level.INFO," check 1 ::" + procedureParams);
		String[] paramsArray = procedureParams.split(",");
		int numberOfParams = paramsArray.length;
		LOGGER.log(Level.INFO," check 2 ::" + numberOfParams);

		String[] paramNumbersArray = new String[numberOfParams];

		for (int i = 0; i < numberOfParams; i++) {
			String paramstring = paramsArray[i].trim();

			if (paramstring.contains("PARA")) {
				if (paramstring.indexOf('\'') > -1) {
					paramstring = paramstring.replaceAll("'", "");
				}
				LOGGER.log(Level.INFO," Procedure Substring :::: " + paramstring + "    " + paramstring.substring(4, 5));
				paramNumbersArray[i] = paramstring.substring(4, 5);
			}
		}

		for (int i = 0; i < paramNumbersArray.length; i++) {
			String paramNumber = paramNumbersArray[i];
			LOGGER.log(Level.INFO," Procedure Parameter :::: " + paramNumber);

			if (paramNumber == null || "".equals(paramNumber.trim())) {
				continue;
			}

			try {
				query1.setLength(0);
				query1.append(
						"Select ifnull(FILTER_CONDITION,SQL_COLUMN) SQL_COLUMN,COL_TITLE,COL_DEFAULT_TITLE,COL_TYPE,IS_FILTER,PROCEDURE_ARG ");
				query1.append("From SR_REPORT_FIELD Where 1=1 and REPORT_ID = ").append(qid).append(" ");
				query1.append(" and retail_outlet_id = ").append(productId).append(" ");
				query1.append(" and is_col_need = 1 and PROCEDURE_ARG = ").append(paramNumber).append(" ");

				reportFieldColumnRs = DatabaseUtil.getResultSet(con, query1.toString());

				String dataType = null;

				if (reportFieldColumnRs.next()) {
					dataType = reportFieldColumnRs.getString("COL_TYPE");
					columnName = reportFieldColumnRs.getString("COL_DEFAULT_TITLE");
				}

				reportFieldColumnRs.close();
				reportFieldColumnRs = null;

				LOGGER.log(Level.INFO," check 3 ::" + dataType + "  " + i);

				if ("D".equalsIgnoreCase(dataType) || "M".equalsIgnoreCase(dataType)) {
					boolean isUTCEnabled = false;

					String userTimeZone = null;
					String fromdate = "";
					String todate = "";

					if (request != null) {
						fromdate = request.getParameter("fromdate");
						todate = request.getParameter("todate");

						if (!checkWebReporter()) {
							todate = incrementOneDay(todate);
						}

						// UTC setup
						isUTCEnabled = SetupConfig.isUTCEnabled;
						userTimeZone = (String) request.getSession().getAttribute("TIME_ZONE");
						if (userTimeZone == null) {
							isUTCEnabled = false;
						}

						if (isUTCEnabled) {
							if (checkWebReporter()) {
								todate = parseToUTC(convertTODate(todate.trim()), userTimeZone);
							} else {
								todate = parseToUTC(convertFROMDate(todate.trim()), userTimeZone);
							}

							fromdate = parseToUTC(convertFROMDate(fromdate.trim()), userTimeZone);
						}

					} else if (retailFilter != null) {
						String[] dateCond = retailFilter.split("#");

						fromdate = dateCond[0].trim().replace("'", "");
						todate = dateCond[1].trim().replace("'", "");

						if (!checkWebReporter()) {
							todate = incrementOneDay(todate);
						}
					}

					LOGGER.log(Level.INFO," Procedure before replace :: " + repProcedure + "   " + paramNumber);
					LOGGER.log(Level.INFO,"FromDate :: " + fromdate + " , ToDate  " + todate);

					repProcedure = repProcedure.replace("PARA" + paramNumber + "A", escapeProcedureLiteral(todate));
					repProcedure = repProcedure.replace("PARA" + paramNumber, escapeProcedureLiteral(fromdate));

					LOGGER.log(Level.INFO," Procedure after replace :: " + repProcedure);

				} else if(isNumericColumns(dataType) || "T".equalsIgnoreCase(dataType)) {
					String parameter = "";
					if (request != null) {
						parameter = request.getParameter(columnName);
					} else {
						parameter = getProcedureDefaultValue(con, qid, productId, columnName);
					}

					if (parameter == null || parameter.trim().length() < 1) {
						parameter = ("T".equalsIgnoreCase(dataType) ? "" : "0");
					}

					if ("T".equalsIgnoreCase(dataType)) {
						parameter = escapeProcedureLiteral(parameter);
					} else {
						try {
							new BigDecimal(parameter.trim());
						} catch (NumberFormatException nfe) {
							throw new SmartReportException("Error in passing arguments : Invalid numeric value for " + columnName);
						}
					}

					LOGGER.log(Level.INFO,"MyProcedureCall  PARA" + paramNumber + " columnName ::::" + columnName
							+ "       value is :::: " + parameter);
					LOGGER.log(Level.INFO," Procedure before replace :: " + repProcedure);

					repProcedure = repProcedure.replace("PARA" + paramNumber, parameter);

					LOGGER.log(Level.INFO," Procedure after replace :: " + repProcedure);
				} else {
					throw new SmartReportException("Error in passing arguments : Invalid dataType found!!! "+dataType);
				}
			} catch (Exception e1) {
				LOGGER.log(Level.INFO,"Exception RFWCommonUtil ::", e1);
				throw new SmartReportException(e1.getMessage());
			} finally {
				if (rs != null) {
					try {
						DatabaseUtil.closeStatement(rs);
						rs = null;
					} catch (Exception e3) {
						LOGGER.log(Level.INFO,"Exception RFWCommonUtil ::", e3);
					}
				}
				if (reportFieldColumnRs != null) {
					try {
						reportFieldColumnRs.close();
						rs = null;
					} catch (Exception e3) {
						LOGGER.log(Level.INFO,"Exception RFWCommonUtil ::", e3);
					}
				}

			}
		}
		
		LOGGER.log(Level.INFO,"Procedure with parameter : " + repProcedure);
	
		return repProcedure;
	}

	private static String escapeProcedureLiteral(String value) {
		if (value == null) {
			return null;
		}
		String escaped = value;
		if (ConnectionUtil.databaseType != 1) {
			escaped = escaped.replace("\\", "\\\\");
		}
		return escaped.replace("'", "''");
	}

	private static String incrementOneDay(String dateStr) {
		String retDateStr = dateStr;
		DateTimeFormatter tempSqlFmt = null;

		if (dateStr != null && dateStr.length() > 0) {
			if (dateStr.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
				tempSqlFmt = DateTimeFormat.forPattern("yyyy-MM-dd");
			} else if (dateStr.matches("\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{2}:\\d{2}")) {
				tempSqlFmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
			} else if (dateStr.matches("\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{2}:\\d{2}:\\d{2}")) {
				tempSqlFmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
			}

			// Parse to DateTime object
			DateTime tempDate = DateTime.parse(dateStr, tempSqlFmt);

			// Add one day
			DateTime tempDate1 = tempDate.plusDays(1);

			// Convert plusDate object back into string
			retDateStr = tempDate1.toString(tempSqlFmt);
		}

		return retDateStr;
	}

	public static String getProcedureDefaultValue(Connection con, int qid, int productId, String columnName)
			throws SQLException {
		String val = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("select PROP_VALUE from sr_schedule_properties where report_Id = " + qid
					+ " and retail_outlet_id = " + productId + " and prop_name = ?");
			ps.setString(1, columnName);
			rs = ps.executeQuery();
			if (rs.next()) {
				val = rs.getString(1);
			}
			rs.close();
			rs = null;
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception RFWCommonUtil ::", e);
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (ps != null) {
				ps.close();
			}
		}
		return val;
	}

	public static String getTenantInfo(HttpServletRequest request) {
		String tenant = "";

		if (SetupConfig.IS_MULTI_TENANT_ENABLED) {
			HttpServletRequest hreq = request;
			tenant = hreq.getHeader("host");
			tenant = tenant.replaceAll(":8080", "");
			tenant = tenant.replaceAll(":7171", "");
		} else if (checkWebReporter()) {
			tenant = (String) request.getSession().getAttribute("dsname");
		}

		return tenant;
	}



	public static int getInteger(String value) {
		int intVal = -1;
		try {
			if (value != null && value.trim().length() > 0) {
				intVal = Integer.parseInt(value);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception RFWCommonUtil ::", value);
			LOGGER.log(Level.SEVERE,"Exception RFWCommonUtil ::", e);
		}
		return intVal;
	}


	public static boolean validateUserPermission(Connection con, String userId, String column) throws SQLException {
		boolean havePermission = false;
		int permission = 0;
		ResultSet rs = null;
		PreparedStatement ps = null;
		new SmartReportApiHelper();
		try {
			ps = con.prepareStatement("SELECT " + column + " FROM VIEW_SR_USERS WHERE NAME = ?");
			ps.setString(1, userId);
			rs = ps.executeQuery();
			if (rs.next()) {
				permission = rs.getInt(1);
			}
			rs.close();
			rs = null;

			if (permission > 0)
				havePermission = true;
			if (SmartReportApiHelper.isServiceUserLogin.get())
				havePermission = true;
		} catch (Exception e) {
			havePermission = false;

			LOGGER.log(Level.INFO,"Exception RFWCommonUtil ::", e);
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (ps != null) {
				ps.close();
			}
		}
		return havePermission;
	}

	public static String getUserDefaultTimeZone(Connection con) throws SmartReportException, SQLException {
		ResultSet rs = null;
		String timeZone = null;
		try {
			if (SetupConfig.isUTCEnabled) {
				rs = DatabaseUtil.getResultSet(con,
						"SELECT PROP_VALUE FROM PROJECT_PROPERTIES WHERE PROP_NAME = 'DEFAULT_TIMEZONE' ");
				if (rs.next()) {
					timeZone = rs.getString(1);
				}
				rs.close();
				rs = null;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception RFWCommonUtil ::", e);
			throw new SmartReportException(e.getMessage());
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
		return timeZone;
	}



	public static boolean checkIsGroupedReport(Connection con, String userId2, int reportId, int productId)
			throws SQLException, SmartReportException {
		ResultSet rs = null;
		PreparedStatement ps = null;
		boolean flg = false;

    String qry = "SELECT count(*) FROM SR_REPORT_FIELD RF " +
			"  LEFT JOIN  APPL_RESOURCE_MASTER ON COL_TITLE = ifnull(ARM_LABEL_KEY,COL_TITLE)" +
			"  LEFT JOIN SR_REPORT_DISP_CONFIG DC " +
			" ON RF.REPORT_ID = DC.REPORT_ID  AND  RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID" +
			" AND  RF.COL_DEFAULT_TITLE = DC.COL_NAME AND  LOGIN_ID=? " +
			" WHERE RF.REPORT_ID= " + reportId + " AND COL_SELECTED = 1  AND RF.IS_COL_NEED = 1 " +
			" AND RF.RETAIL_OUTLET_ID = " + productId + "  AND ifnull(COL_ADD,CASE WHEN ifnull(IS_REMOVED,0)=0 THEN 1 ELSE 0 END)  <> 0 AND " +
			" SQL_COLUMN NOT LIKE '#VARIANT_DYNAMIC_COLUMN%' and IS_HIDE = 0 and ifnull(COL_GROUPBY_ENABLED,ifnull(IS_GROUPED,0))  <> 0";

		try {
			ps = con.prepareStatement(qry);
			ps.setString(1, userId2);
			rs = ps.executeQuery();

			if (rs.next()) {
				int temp = rs.getInt(1);
				if (temp > 0) {
					flg = true;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception RFWCommonUtil ::", e);
			throw new SmartReportException("Internal server exception");
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (ps != null) {
				ps.close();
			}
		}
		return flg;
	}

	public static Map getReportFormats(Connection con) throws SQLException {
		Map formats = null;
		ResultSet rs = null;

		try {
			rs = DatabaseUtil.getResultSet(con,
					"SELECT DATE_FORMAT,IFNULL(NUMERIC_PLACE,0),IFNULL(QUANTITY_PLACE,0),IFNULL(CURRENCY_PLACE,0),CURRENCY_FORMAT FROM VIEW_REPORT_FORMAT");
			if (rs.next()) {
				formats = new HashMap();

				formats.put("DATE_FORMAT", rs.getString(1));
				formats.put("NUMERIC_PLACE", rs.getString(2));
				formats.put("QUANTITY_PLACE", rs.getString(3));
				formats.put("CURRENCY_PLACE", rs.getString(4));
				formats.put("CURRENCY_FORMAT", rs.getString(5));

			} // end of if()
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception RFWCommonUtil ::", e);
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		} // end of finally
		return formats;
	}

	public static String getGroupOrder(Connection con, int reportId, int productId, String userId, String grpCol)
			throws SQLException {
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuilder orderStr = new StringBuilder();

		try {
			String qry = "SELECT COL_TITLE,ifnull(COL_ORDERBY_ENABLED,RF.COL_ORDERBY),ifnull(RD.COL_ORDERBY_TYPE,ORDERBY_TYPE)  "
					+ " FROM SR_REPORT_FIELD RF LEFT JOIN SR_REPORT_DISP_CONFIG RD ON "
					+ "RF.REPORT_ID = RD.REPORT_ID AND RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID  AND RF.COL_DEFAULT_TITLE = RD.COL_NAME AND LOGIN_ID=?"
					+ " WHERE 1=1 AND RF.IS_COL_NEED = 1 AND RF.RETAIL_OUTLET_ID = '" + productId
					+ "' AND RF.REPORT_ID = " + reportId + " and CASE WHEN IS_HIDE = 1 THEN 0 ELSE IFNULL(COL_GROUPBY_ENABLED,IS_GROUPED) END > 0 ";

			if (grpCol != null && grpCol.trim().length() > 0) {
				qry = qry + " AND COL_DEFAULT_TITLE = ?  ";
			}

			qry += " order by IFNULL(RD.COL_GROUPBY_ENABLED,IFNULL(IS_GROUPED,0)) DESC,case when COL_TYPE = 'T' then 0 when col_Type='D' then 0  when col_Type='M' then 0 when col_Type='I' then 0 else IS_TOTAL end desc, IFNULL(RD.COL_POSITION,IFNULL(RF.COL_POSITION,0)),COL_TITLE ";
			ps = con.prepareStatement(qry);
			ps.setString(1, userId);
			if (grpCol != null && grpCol.trim().length() > 0) {
				ps.setString(2, grpCol);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				if (orderStr.length() > 0) {
					orderStr.append(',');
				}
				String title = rs.getString(1);
				int orderBy = rs.getInt(2);
				String orderType = rs.getString(3);

				if (orderType != null) {
					if (orderBy > 0 && orderType.trim().length() > 0) {
						orderStr.append(getCustomizedTitleName(title) + " " + orderType);
					} else
						orderStr.append(getCustomizedTitleName(title) + " ASC");
				} else
					orderStr.append(getCustomizedTitleName(title) + " ASC");
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception RFWCommonUtil ::", e);
			orderStr = null;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (ps != null) {
				ps.close();
			}
		}

		return orderStr.toString();
	}

	/*
	 * This method is help to get default title from report config table
	 */
	public static String getDefaultTitle(Connection con, int reportId, int productId, String sqlCol) throws SQLException {
		ResultSet rs = null;
		String temp = null;
		try {
			String qry = "";
			if (ConnectionUtil.databaseType == 1) {
				qry = "SELECT COL_DEFAULT_TITLE FROM SR_REPORT_FIELD WHERE REPORT_ID = " + reportId
						+ " AND " + "RETAIL_OUTLET_ID = " + productId + " AND NVL(LOV_TABNAME, ' ') <> ' ' "
						+ "AND upper(to_char(SQL_COLUMN)) =  '" + sqlCol.replaceAll("'", "''") + "'";
			} else {

				qry = "SELECT COL_DEFAULT_TITLE FROM SR_REPORT_FIELD WHERE REPORT_ID = " + reportId +
						" AND RETAIL_OUTLET_ID = "+productId+" AND IFNULL(LOV_TABNAME, ' ') <> ' ' AND SQL_COLUMN = '" + sqlCol.replaceAll("'", "''") + "'";
			}
			rs = DatabaseUtil.getResultSet(con, qry);

			if (rs.next()) {
				temp = rs.getString(1);
			}

			rs.close();
			rs = null;

		} catch (Exception e) {

		} finally {

			if (rs != null) {
				rs.close();
				rs = null;
			}

		}
		return temp;
	}


	public static String getDefaultTaxType() throws Exception {
		String taxType = DatabaseUtil.getProjectProperty("DEFAULT_TAX_TYPE");

		if ("both".equalsIgnoreCase(taxType)) {
			return "'VAT','GST'";
		} else if (taxType == null || taxType.trim().length() == 0) {
			return "VAT";
		}
		return taxType;
	}
	
	public static Date getGstEnabledDate() throws Exception{
		SimpleDateFormat simpleDateFormat= new SimpleDateFormat("yyyy-MM-dd");
		String gstEnabledDate = DatabaseUtil.getProjectProperty("GST_ENABLED_DATE");
		if(gstEnabledDate!=null && gstEnabledDate.trim().length()>0){
			return simpleDateFormat.parse(gstEnabledDate);
		}
		return null;
	}
	
	public static boolean isGSTEnabled() throws Exception{
		String gstEnabledDate = DatabaseUtil.getProjectProperty("GST_ENABLED_DATE");
		if(gstEnabledDate!=null && gstEnabledDate.trim().length()>0){
			return true;
		}
		return false;
	}
	
	
	public static String getTaxQuery(String taxType) {
		String taxQuery = "";

		if (taxType != null) {
			if (taxType.equalsIgnoreCase("VAT") || taxType.equalsIgnoreCase("GST")){
				taxQuery = " (RF.TAX_TYPE IS NULL  OR RF.TAX_TYPE IN ('" + taxType + "')) AND ";
			}
			else{
				taxQuery = " (RF.TAX_TYPE IS NULL  OR RF.TAX_TYPE IN (" + taxType + ")) AND ";
			}
		}

		return taxQuery;
	}

	/**
	 * Return tax type based on fromDate and toDate filter
	 * 
	 * This method returns:
	 * 	'GST' -> If filter date >= GST_ENABLED_DATE
	 * 	'VAT' -> If filter to date before GST_ENABLED_DATE
	 *  there is no control on invalid date ranges
	 */
	public static String getTaxTypeBasedOnFilterRange(HttpServletRequest request) throws Exception{
		String fromDateStr = null;
		String toDateStr = null;
		if(request != null){
			fromDateStr = request.getParameter("fromdate");
			toDateStr = request.getParameter("todate");
		}
		return getTaxTypeBasedOnFilterRange(fromDateStr,toDateStr);
	}
	
	/**
	 * Return tax type based on fromDate and toDate filter
	 * 
	 * This method returns:
	 * 	'GST' -> If filter date >= GST_ENABLED_DATE
	 * 	'VAT' -> If filter to date before GST_ENABLED_DATE
	 *  there is no control on invalid date ranges
	 */
	public static String getTaxTypeBasedOnFilterRange(String fromDateStr, String toDateStr) throws Exception{
		SimpleDateFormat dateFormatter= new SimpleDateFormat("yyyy-MM-dd");
		
		Date fromDate;
		Date toDate;
		Date gstEnableDate = null;
		
		if(isGSTEnabled()){
			LOGGER.log(Level.INFO," fromdate " + fromDateStr);
			LOGGER.log(Level.INFO," todate " + toDateStr);
			String defaultTaxType = getDefaultTaxType();
			
			if(defaultTaxType.equalsIgnoreCase("'VAT','GST'")){
				return defaultTaxType;
			}
			
			if(fromDateStr == null && toDateStr == null){
				return defaultTaxType;
			}
			
			gstEnableDate = getGstEnabledDate();
			if(gstEnableDate == null){
				return "VAT";
			}
			
			fromDate = dateFormatter.parse(fromDateStr);
			toDate = dateFormatter.parse(toDateStr);
			
			if(fromDate.after(gstEnableDate) || fromDate.equals(gstEnableDate)){
				//Cases: 
				//	1) -------------GD<FD<=TD------------
				//	2) -------------GD-FD<=TD------------
				return "GST";
			}
			
			if(fromDate.before(gstEnableDate) && toDate.before(gstEnableDate)){
				//Cases: 
				//	1) ---FD--TD---GD--------------
				//	2) ---FD--TD-GD--------------
				//	3) --FD---TD---GD--------------
				//	4) --FD--TD-GD--------------
				return "VAT";
			}
			
			if(fromDate.before(gstEnableDate) && (toDate.after(gstEnableDate) || toDate.equals(gstEnableDate))){
				//Cases:
				//	1) ---FD--GD<TD-------------
				//	2) ---FD--GD-TD-------------
				//	3) --FD---GD<TD-------------
				//	4) --FD---GD-TD-------------
				return "'VAT','GST'";
			}
			
			throw new SmartReportException(" todate range is chosen wrongly , Kindly choose the date before gst enabled date - "+dateFormatter.format(gstEnableDate));
			
		} else{
			return "VAT";
		}
	}
}
