/*
 * Stores, reads and deletes per-user emailed report schedules kept in SR_REPORT_SCHEDULE,
 * answering with JSON written either to the servlet response as status strings or through a
 * caller's JsonGenerator. A create or update goes through validateScheduleJson. It checks each
 * request field, stops and deletes the old rows and jobs, inserts one row per schedule time with a
 * "from#to" date window from getTriggerDates, commits, then starts the job via
 * ScheduledSmartEMailProcess. The window helpers compare the clock with the schedule time through
 * checkCurrentTime, shifting by the user's time zone when SetupConfig.isUTCEnabled. Write paths
 * work on the caller's connection, commit on success and roll back on failure.
 */
package com.rennero.common.rfw.util;

import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.Lang;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.commonweb.util.SendReportUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Every member is static; the only state here is the immutable formatters and constants below, and
 * the connection, request and response always come in as arguments.
 */
public class SmartReportScheduleHelper {

    /**
     * The logger name is the literal text "SmartReportScheduleHelper.class", so logging
     * configuration must use that exact string rather than the package-qualified class name.
     */
    private static final Logger LOGGER = Logger.getLogger("SmartReportScheduleHelper.class");
    /**
     * Date-only pattern used for every fromDate and toDate in the "from#to" windows, and for the
     * date prefix when a bare clock time is turned into a full timestamp.
     */
    private static final DateTimeFormatter sqlFmt = DateTimeFormat.forPattern("yyyy-MM-dd");
    /**
     * Clock-time pattern; converted schedule times are returned in this HH:mm form.
     */
    private static final DateTimeFormatter sqlFmt1 = DateTimeFormat.forPattern("HH:mm");
    /**
     * Full timestamp pattern used to pass instants through the CommonUtil time zone conversions
     * and to parse their results back.
     */
    private static final DateTimeFormatter sqlFmt2 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * The literal "00:00" in the pattern truncates minutes and seconds, so 16:25:40 prints as
     * 16:00:00; used for the next hourly run time.
     */
    private static final DateTimeFormatter sqlFmt3 = DateTimeFormat.forPattern("yyyy-MM-dd HH:00:00");
    /**
     * Checks shape only: four digits, then one or two digits twice, so a month of 13 or a day of
     * 40 still matches; String.matches requires the whole value to fit.
     */
    static final String PATTERN1 = "\\d{4}-\\d{1,2}-\\d{1,2}";
    private static final String STR_EXCEPTION = " Exception :: ";

    /**
     * Builds the {status, message} body sent by the servlet entry points; the message is inserted
     * verbatim between quotes, and callers pass fixed texts or exception messages.
     */
    private static String getResponseMsg(final String type, final String msg) {
        return "{\"status\":\"" + type + "\",\"message\":\"" + msg + "\"}";
    }

    /**
     * Returns a flag telling the caller on which calendar day, counted from the server's date, the
     * next run falls. 0 means the schedule time is still ahead (today) and 1 that it has passed
     * (tomorrow). With UTC enabled and interval "D" or "I", 2 means yesterday and 3 means two days
     * ahead, for when the user's local date differs from the server's. Times are compared as
     * hour.minute doubles, e.g. 14:30 becomes 14.30. For "M" and "W" only 0 or 1 can come back.
     */
    private static int checkCurrentTime(String timing, String interval, Connection con) {
        // Stays 1 when the current time is at or past the schedule time and none of the UTC
        // adjustments below applies.
        int flg = 1;
        DateTime triggerDate = DateTime.now();
        String currentTimeString = "";
        Double currentTime = 0.0, currentTimeUTC = 0.0;
        String hourForCurrentTimeString = "", minuteForCurrentTimeString = "";
        // Minutes are zero-padded before parsing so 9:05 becomes 9.05, not 9.5; with two minute
        // digits, comparing the doubles orders clock times correctly.
        if (triggerDate.getMinuteOfHour() > 9) {
            minuteForCurrentTimeString = triggerDate.getMinuteOfHour() + "";
            currentTime = Double.parseDouble(triggerDate.getHourOfDay() + "." + triggerDate.getMinuteOfHour());
        } else {
            minuteForCurrentTimeString = "0" + triggerDate.getMinuteOfHour();
            currentTime = Double.parseDouble(triggerDate.getHourOfDay() + ".0" + triggerDate.getMinuteOfHour());
        }
        // The padded hour matters only for the "HH:mm" text handed to getUserLocalTime; the double
        // form does not depend on it.
        if (triggerDate.getHourOfDay() > 9) {
            hourForCurrentTimeString = triggerDate.getHourOfDay() + "";
        } else {
            hourForCurrentTimeString = "0" + triggerDate.getHourOfDay();
        }

        // The schedule time must be "H:mm" or "HH:mm" with two minute digits for the comparison to
        // line up. "14:30" becomes 14.30, while a value with seconds such as "14:30:00" turns into
        // "14.30.00" and parseDouble throws NumberFormatException.
        Double triggerTime = Double.parseDouble(timing.replace(':', '.')), GMTTime = 0.0;
        if (SetupConfig.isUTCEnabled) {
            // Keeps the raw server reading, which the branches below treat as UTC, before
            // currentTime is replaced by the user's local clock time.
            currentTimeUTC = currentTime;
            try {
            	// From here currentTime is the user's local time, converted from the server clock
            	// by getUserLocalTime.
            	currentTime = Double.parseDouble(getUserLocalTime(con, hourForCurrentTimeString + ":" + minuteForCurrentTimeString).replace(':', '.'));
            	triggerTime = Double.parseDouble(timing.replace(':', '.'));
                // "ZZ" prints the zone's offset as text like "+05:30" or "-04:00" for instant 0L.
                // Once the colon becomes a dot these parse to 5.30 and -4.0, so GMTTime holds the
                // signed offset as hours.minutes.
                String timeZoneOffset = DateTimeFormat.forPattern("ZZ").
                        withZone(DateTimeZone.forID(CommonUtil.getUserDefaultTimeZone(con))).print(0L);
                LOGGER.log(Level.INFO, "time zone offset: " + timeZoneOffset);
                GMTTime = Double.parseDouble(timeZoneOffset.replace(':', '.'));
                LOGGER.log(Level.INFO, "currentTime: " + currentTime);
                LOGGER.log(Level.INFO, "triggerTime: " + triggerTime);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting time zone offset: " + e);
            }
        }
        if (currentTime < triggerTime) {
            // Only daily and interval windows get the cross-midnight shift; monthly and weekly
            // callers pass "M" and "W" and get a plain 0 here.
            if (SetupConfig.isUTCEnabled && ("D".equals(interval) || "I".equals(interval))) {
                // For a zone ahead of UTC, a local clock earlier than the offset means the server
                // date is still the previous day. Example: offset 5.30, local 3.00, schedule
                // 10:00. Since 3.00 < 5.30 the flag is 1, so the run date written is server
                // tomorrow, which is the user's local today; at local 7.00 the flag would be 0.
                if (GMTTime > 0.0) {
                    if (currentTime < GMTTime) {
                        flg = 1;
                    } else {
                        flg = 0;
                    }
                } else if (currentTimeUTC < Math.abs(GMTTime)) {
                    flg = 2;
                } else {
                    flg = 0;
                }
            } else {
                flg = 0;
            }
        } else {
            // Past the schedule time in a zone behind UTC while the local date is still a day
            // behind, the next local run falls on local tomorrow, which is the server's today, so
            // 0. Example: offset -4.0, server 1.00, local 21.00 after a 20:00 schedule.
            if (SetupConfig.isUTCEnabled && (GMTTime < 0.0 && currentTimeUTC < Math.abs(GMTTime))
                    && ("D".equals(interval) || "I".equals(interval))) {
                flg = 0;
            } else if (SetupConfig.isUTCEnabled && (GMTTime > 0.0 && currentTime < GMTTime)
                    && ("D".equals(interval) || "I".equals(interval))) {
                flg = 3;
            }
        }
        return flg;
    }

    // Returns "fromDate#toDate" for a monthly schedule
    private static String getMonthlyTriggerDates(int day, String timing, Connection con) {
        // day is the repeat count: 1 to 28, or 32 for the last day of the month. The window runs
        // from the day after the previous run up to the next run date.
        String triggerDates = null;
        String fromDate = null, toDate = null;
        DateTime triggerDate = DateTime.now();
        // With UTC enabled the current moment is first shifted into the user's time zone, so the
        // day-of-month checks use the user's date; if that fails the server date is kept.
        if (SetupConfig.isUTCEnabled) {
            try {
                triggerDate = DateTime.parse(CommonUtil.convertUTCtoUsrTimezone(DateTime.now().toString(sqlFmt2),
                        CommonUtil.getUserDefaultTimeZone(con)), sqlFmt2);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while parsing triggerTime: " + e);
            }
        }
        int currentDayOfMonth = triggerDate.getDayOfMonth();
        int lastDayOfMonth = triggerDate.dayOfMonth().getMaximumValue();
        LOGGER.log(Level.INFO, "day of the month ::" + currentDayOfMonth);
        LOGGER.log(Level.INFO, "Last day of the Month::" + lastDayOfMonth);
        LOGGER.log(Level.INFO, "Schedule day of the Month::" + day);
        boolean isScheduledToLastDayOfMonth = false;
        // 32 stands for the last day of the current month, so it is resolved here against this
        // month's length, e.g. 30 or 31.
        if (day == 32) {
            isScheduledToLastDayOfMonth = true;
            day = lastDayOfMonth;
        }
        // The run day has already passed this month. Example: day 10 on the 15th gives from the
        // 11th (15 minus 4) to the 10th of next month.
        if (day < currentDayOfMonth) {
            DateTime fromDateTime = triggerDate.minusDays(currentDayOfMonth - day - 1);
            fromDate = fromDateTime.toString(sqlFmt);
            // With counts from validateRepeatCount, day is at most 28 in this branch, because a
            // resolved last day is never below today; so withDayOfMonth always fits next month.
            DateTime toDateTime = triggerDate.plusMonths(1).withDayOfMonth(day);
            toDate = toDateTime.toString(sqlFmt);
        } else if (day == currentDayOfMonth) {
            int currentTimeCheck = checkCurrentTime(timing, "M", con);
            // The time is still ahead, so today's run closes a one-month window, e.g. on the 15th
            // from the 16th of last month to today.
            if (currentTimeCheck == 0) {
                DateTime fromDateTime = triggerDate.minusMonths(1).plusDays(1);
                fromDate = fromDateTime.toString(sqlFmt);
                toDate = triggerDate.toString(sqlFmt);
            } else if (currentTimeCheck == 1) {
                DateTime fromDateTime = triggerDate.plusDays(1);
                fromDate = fromDateTime.toString(sqlFmt);
                toDate = triggerDate.plusMonths(1).toString(sqlFmt);
                if (isScheduledToLastDayOfMonth) {
                    // For last-day schedules, plusMonths(2), then the first of that month minus
                    // one day, lands on the last day of next month whatever its length. E.g. run
                    // on the 30th of a 30-day month and the window ends on the 31st of a 31-day
                    // next month.
                    toDate = triggerDate.plusMonths(2).dayOfMonth().withMinimumValue().minusDays(1).toString(sqlFmt);
                }
            }
        } else {
            // The run day is later this month. Example: day 20 on the 15th gives to the 20th and
            // from the 21st of last month.
            DateTime toDateTime = triggerDate.plusDays(day - currentDayOfMonth);
            DateTime fromDateTime = toDateTime.minusMonths(1).plusDays(1);
            fromDate = fromDateTime.toString(sqlFmt);
            toDate = toDateTime.toString(sqlFmt);
        }
        triggerDates = fromDate + "#" + toDate;
        LOGGER.log(Level.INFO, "Trigger Dates for Daily ::" + triggerDates);
        return triggerDates;
    }

    /**
     * interval is the repeat count in days, 1 to 365 after validation, and every branch yields a
     * window that many days long. Dates come from the server clock, with flags 2 and 3 carrying
     * any day shift for the user's zone.
     */
    private static String getIntervalTriggerDates(int interval, String timing, Connection con) {
        String triggerDates = null;
        String fromDate = null, toDate = null;
        DateTime triggerDate = DateTime.now();

        int checkCurrentTime = checkCurrentTime(timing, "I", con);
        // The time is still ahead: the window ends today, e.g. interval 7 gives today minus 6
        // through today.
        if (checkCurrentTime == 0) {
            toDate = triggerDate.toString(sqlFmt);
            DateTime fromDateTime = triggerDate.minusDays(interval - 1);
            fromDate = fromDateTime.toString(sqlFmt);
        } else if (checkCurrentTime == 1) {
            DateTime fromDateTime = triggerDate.plusDays(1);
            fromDate = fromDateTime.toString(sqlFmt);
            DateTime toDateTime = triggerDate.plusDays(interval);
            toDate = toDateTime.toString(sqlFmt);
        } else if (checkCurrentTime == 2){
        	DateTime fromDateTime = triggerDate.minusDays(1);
        	fromDate = fromDateTime.toString(sqlFmt);
        	DateTime toDateTime = triggerDate.plusDays(interval-2);
            toDate = toDateTime.toString(sqlFmt);
        } else if (checkCurrentTime == 3) {
            toDate = triggerDate.plusDays(2).toString(sqlFmt);
            DateTime fromDateTime = triggerDate.plusDays(2).minusDays(interval - 1);
            fromDate = fromDateTime.toString(sqlFmt);
        }

        triggerDates = fromDate + "#" + toDate;
        LOGGER.log(Level.INFO, "Trigger Dates for Interval ::" + triggerDates);
        return triggerDates;
    }

    // Returns "fromDate#toDate" for a weekly schedule
    private static String getWeeklyTriggerDates(int dayOfWeek, String timing, Connection con) {
        String triggerDates = null;
        String fromDate = null, toDate = null;
        DateTime triggerDate = DateTime.now();
        // Same user-zone shift as in the monthly case, so weekday checks use the user's date when
        // UTC is enabled.
        if (SetupConfig.isUTCEnabled) {
            try {
                triggerDate = DateTime.parse(CommonUtil.convertUTCtoUsrTimezone(DateTime.now().toString(sqlFmt2),
                        CommonUtil.getUserDefaultTimeZone(con)), sqlFmt2);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while parsing triggerTime: " + e);
            }
        }
        // Joda numbers Monday 1 to Sunday 7, so the modulo leaves Monday to Saturday as 1 to 6,
        // within the 0 to 6 range that validateRepeatCount allows.
        int currentDayOfWeek = triggerDate.getDayOfWeek() % 7; // Sunday is 0, as in the schedule
        LOGGER.log(Level.INFO, "Trigger Weekly  dayOfWeek :: " + currentDayOfWeek + " , trigger day :: " + dayOfWeek);
        // Computed on every call but read only when today is the run day; with "W" it is 0 or 1.
        int currentTimeCheck = checkCurrentTime(timing, "W", con);
        // The run day is later this week. Example: today Tuesday (2), run Friday (5): to is +3 and
        // from is 6 days before that, -3.
        if (currentDayOfWeek < dayOfWeek) {
            DateTime toDateTime = triggerDate.plusDays(dayOfWeek - currentDayOfWeek);
            toDate = toDateTime.toString(sqlFmt);
            DateTime fromDateTime = toDateTime.minusDays(6);
            fromDate = fromDateTime.toString(sqlFmt);
        } else if (currentDayOfWeek == dayOfWeek) {
            if (currentTimeCheck == 0) {
                // plusDays(0) keeps today, so the 7-day window ends today.
                DateTime toDateTime = triggerDate.plusDays(dayOfWeek - currentDayOfWeek);
                toDate = toDateTime.toString(sqlFmt);
                DateTime fromDateTime = toDateTime.minusDays(6);
                fromDate = fromDateTime.toString(sqlFmt);
            } else if (currentTimeCheck == 1) {
                // With equal days, minusDays(-1) moves to tomorrow, and the window runs to the
                // same weekday next week.
                DateTime fromDateTime = triggerDate.minusDays(currentDayOfWeek - dayOfWeek - 1);
                DateTime toDateTime = fromDateTime.plusDays(6);
                fromDate = fromDateTime.toString(sqlFmt);
                toDate = toDateTime.toString(sqlFmt);
            }
        } else {
            // The run day has already passed this week. Example: today Friday (5), run Tuesday
            // (2): from is today minus 2, a Wednesday, and to is next Tuesday.
            DateTime fromDateTime = triggerDate.minusDays(currentDayOfWeek - dayOfWeek - 1);
            DateTime toDateTime = fromDateTime.plusDays(6);
            fromDate = fromDateTime.toString(sqlFmt);
            toDate = toDateTime.toString(sqlFmt);
        }
        triggerDates = fromDate + "#" + toDate;
        LOGGER.log(Level.INFO, "Trigger Dates for Weekly ::" + triggerDates);
        return triggerDates;
    }

    // Returns "fromDate#toDate" for a daily schedule
    private static String getDailyTriggerDates(String timings, Connection con) {
        String triggerDates = null;
        String fromDate = null, toDate = null;
        // The flag maps to a one-day window on the server calendar: 0 today, 1 tomorrow, 2
        // yesterday, and the final else, reached for 3, two days ahead.
        int currentTimeCheck = checkCurrentTime(timings, "D", con);
        if (currentTimeCheck == 0) {
            DateTime triggerDate = DateTime.now();
            toDate = triggerDate.toString(sqlFmt);
            DateTime triggerDate1 = triggerDate;
            fromDate = triggerDate1.toString(sqlFmt);
            LOGGER.log(Level.INFO, "in current time check 0");
        } else if (currentTimeCheck == 1) {
            DateTime triggerDate = DateTime.now();
            fromDate = triggerDate.plusDays(1).toString(sqlFmt);
            DateTime triggerDate1 = triggerDate.plusDays(1);
            toDate = triggerDate1.toString(sqlFmt);
            LOGGER.log(Level.INFO, "in current time check 1");
        } else if (currentTimeCheck == 2){
            DateTime triggerDate = DateTime.now();
            fromDate = triggerDate.minusDays(1).toString(sqlFmt);
            DateTime triggerDate1 = triggerDate.minusDays(1);
            toDate = triggerDate1.toString(sqlFmt);
            LOGGER.log(Level.INFO, "in current time check 2");
        } else {
            DateTime triggerDate = DateTime.now();
            fromDate = triggerDate.plusDays(2).toString(sqlFmt);
            DateTime triggerDate1 = triggerDate.plusDays(2);
            toDate = triggerDate1.toString(sqlFmt);
            LOGGER.log(Level.INFO, "in current time check 3");
        }
        triggerDates = fromDate + "#" + toDate;
        LOGGER.log(Level.INFO, "Trigger Dates for Daily ::" + triggerDates);
        return triggerDates;
    }

    /**
     * Dispatches on repeatType, ignoring case. repeatCount is the monthly day, the weekday or the
     * interval length, and interval is the hour step, read only for hourly. Returns "from#to", or
     * null for an unknown type or a failed hourly conversion.
     */
    public static String getTriggerDates(String repeatType, int repeatCount, String timings, int interval, Connection con) {
        String triggerDates = null;
        // Hourly schedules reuse the daily window for the next hour boundary that is a multiple of
        // interval; timings is only logged on this path.
        if ("hourly".equalsIgnoreCase(repeatType)) {
        	LOGGER.log(Level.INFO, "Timings passed to getTriggerDates: " + timings);
        	DateTime currentDate = DateTime.now();
            int currentTime = currentDate.getHourOfDay();
            // interval must be nonzero here; validateScheduleJson passes a value checked by
            // validateIntervalValue for hourly.
            int modDivision = currentTime % interval;
            LOGGER.log(Level.INFO, "modDivision: " + modDivision);
        	// Rounds up to the next multiple: hour 14 with interval 4 gives 14 + 4 - 2 = 16, and
        	// hour 14 with interval 1 gives 15.
        	int schTime = currentTime + interval - modDivision;
        	String scheduleTimeHour = schTime + "";
        	LOGGER.log(Level.INFO, "scheduleTimeHour: " + scheduleTimeHour);
            if (schTime <= 9) {
        		scheduleTimeHour = "0" + schTime;
            }
        	int schHr = Integer.parseInt(scheduleTimeHour);
        	LOGGER.log(Level.INFO, "schHr: " + schHr);
         	// The accepted intervals all divide 24, so schTime is at most 24, and 24 - 24 wraps to
         	// "0", e.g. hour 22 with interval 4.
         	if (schHr >= 24) {
         		scheduleTimeHour = String.valueOf(24 - schHr);
         	}
        	LOGGER.log(Level.INFO, "final: " + scheduleTimeHour);
        	// Characters 14 and 15 of the timestamp are the minutes, so the boundary keeps the
        	// current minute, e.g. 16:25.
        	String currentDateMinutes = (currentDate.toString("yyyy-MM-dd HH:mm:ss")).substring(14, 16);
        	try {
        		// The server-clock hour and minute are converted to the user's local time and then
        		// handled like a daily schedule time; on failure triggerDates stays null.
        		triggerDates = getDailyTriggerDates(getUserLocalTime(con, scheduleTimeHour + ":" + currentDateMinutes), con);
        	} catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting time zone offset in getTriggerDates: " + e);
            }
        	LOGGER.log(Level.INFO, "triggerDates: " + triggerDates);
        } else if ("daily".equalsIgnoreCase(repeatType)) {
            triggerDates = getDailyTriggerDates(timings, con);
        } else if ("monthly".equalsIgnoreCase(repeatType)) {
            triggerDates = getMonthlyTriggerDates(repeatCount, timings, con);
        } else if ("weekly".equalsIgnoreCase(repeatType)) {
            triggerDates = getWeeklyTriggerDates(repeatCount, timings, con);
        } else if ("interval".equalsIgnoreCase(repeatType)) {
        	triggerDates = getIntervalTriggerDates(repeatCount, timings, con);
        }
        return triggerDates;
    }

    /**
     * Writes one {name, type} object per non-blank entry of the comma-separated list into an array
     * the caller has already opened. type is "role" when the entry is in roleEmail and "mail"
     * otherwise. Entries are matched and written as split, without trimming, so " Sales" would not
     * match "Sales"; getEmailUserNames stores names trimmed and joined without spaces.
     */
    private static void writeSenderMails(final JsonGenerator jGenerator, String senders, Set<String> roleEmail)
            throws JsonGenerationException, IOException {
        // A null or blank list writes nothing, leaving the caller's array empty.
        if (senders != null && senders.trim().length() > 0) {
            String[] senderList = senders.split(",");
            int len = senderList.length;
            String temp = null;
            boolean flg = false;
            for (int i = 0; i < len; i++) {
                temp = senderList[i];
                if (temp != null && temp.trim().length() > 0) {
                    flg = roleEmail.contains(temp);
                    if (flg) {
                        jGenerator.writeStartObject();
                        jGenerator.writeStringField("name", temp);
                        jGenerator.writeStringField("type", "role");
                        jGenerator.writeEndObject();
                    } else {
                        jGenerator.writeStartObject();
                        jGenerator.writeStringField("name", temp);
                        jGenerator.writeStringField("type", "mail");
                        jGenerator.writeEndObject();
                    }
                }
            }
        }
    }

    /**
     * Each list element must be a HashMap, or the cast throws ClassCastException. The "name"
     * values are trimmed and comma-joined, e.g. [{name:"a"}, {name:" b "}] gives "a,b". Returns
     * null when the list is null or empty or holds no non-blank names.
     */
    private static String getEmailUserNames(List sentTo) {
        StringBuilder emailBuilder = null;
        Map<String, Object> row = null;
        String emails = null;
        String name = null;
        if (sentTo != null && sentTo.size() > 0) {
            int arrySize = sentTo.size();
            emailBuilder = new StringBuilder();
            for (int i = 0; i < arrySize; i++) {
                row = (HashMap) sentTo.get(i);
                name = (String) row.get("name");
                if (name != null && name.trim().length() > 0) {
                    emailBuilder.append(name.trim());
                    emailBuilder.append(",");
                }
            }
        }
        if (emailBuilder != null && emailBuilder.length() > 0) {
            // Drops the comma appended after the last name.
            emails = emailBuilder.substring(0, emailBuilder.length() - 1);
        }
        LOGGER.log(Level.INFO, " email names ::  " + emails);
        return emails;
    }

    /**
     * Parses the repeat count and checks it against the repeat type. Blank or non-numeric input
     * becomes "Invalid repeat count", even for daily and hourly. Types other than the five known
     * ones return the parsed value unchecked.
     */
    private static int validateRepeatCount(String repeatType, String repeatCount) throws SmartReportException {
        int tempCount = 0;
        try {
            if (repeatCount == null || repeatCount.trim().length() == 0) {
                throw new SmartReportException("Invalid repeat count");
            }
            tempCount = Integer.parseInt(repeatCount);
            // Daily and hourly ignore the value and store 1.
            if ("daily".equalsIgnoreCase(repeatType) || "hourly".equalsIgnoreCase(repeatType)) {
                tempCount = 1;
            } else if ("monthly".equalsIgnoreCase(repeatType)) {
                // 32 is the last-day-of-month marker that getMonthlyTriggerDates resolves; 29 to
                // 31 are rejected.
                if (tempCount < 1 || (tempCount > 28 && tempCount !=32)) {
                    throw new SmartReportException("Repeat days should be 1 to 28 for monthly schedule");
                }
            } else if ("weekly".equalsIgnoreCase(repeatType)) {
                // Matches the Sunday-based 0 to 6 numbering used by getWeeklyTriggerDates.
                if (tempCount < 0 || tempCount > 6) {
                    throw new SmartReportException("Repeat days should be 0 to 6 for weekly schedule");
                }
            } else if ("interval".equalsIgnoreCase(repeatType)) {
            	if (tempCount < 1 || tempCount > 365) {
            		throw new SmartReportException("Repeat days should be 1 to 365 for interval schedule");
            	}
            }
        } catch (SmartReportException e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw e;
        } catch (NumberFormatException e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Invalid repeat count");
        }
        return tempCount;
    }

    /**
     * Never returns null: null or blank input becomes "", and anything else is trimmed.
     */
    private static String validateScheduleMessage(final String message) {
        String tempMessage = "";
        if (message != null && message.trim().length() > 0) {
            tempMessage = message.trim();
        }
        return tempMessage;
    }

    /**
     * Maps the requested format ignoring case; null, blank or unrecognised values fall back to
     * "pdf", and "csv" or "ods" come back lowercase.
     */
    private static String validateScheduleAttachType(final String attachType, Connection con, String userName, String reportId, String productId) {

        String tempAttachType = null;
        if (attachType == null || attachType.trim().length() == 0) {
            tempAttachType = "pdf";
        } else if ("xlsx".equalsIgnoreCase(attachType) || "xls".equalsIgnoreCase(attachType)) {
            tempAttachType = "xlsx";
            // Both "xls" and "xlsx" take the extension that ReportExporterUtil.setAndGetXlsxExt
            // returns for this user, report and product, minus its first character, so ".xlsx"
            // would become "xlsx".
            tempAttachType = ReportExporterUtil.setAndGetXlsxExt(con, userName, String.valueOf(reportId), String.valueOf(productId)).substring(1);
        } else if ("csv".equalsIgnoreCase(attachType)) {
            tempAttachType = "csv";
        } else if ("ods".equalsIgnoreCase(attachType)) {
            tempAttachType = "ods";
        }else{
            tempAttachType = "pdf";
        }
        return tempAttachType;
    }

    /**
     * Null or blank means no end date and returns null; otherwise the trimmed value must match
     * PATTERN1.
     */
    private static String validateRepeatEndDate(final String endDate) throws SmartReportException {
        String tempEndDate = null;
        if (endDate != null && endDate.trim().length() > 0) {
            tempEndDate = endDate.trim();
        }
        //YYYY-MM-DD Format Validation
        if (tempEndDate != null) {
            if (!tempEndDate.matches(PATTERN1)) {
                throw new SmartReportException("Invalid date format for Schedule End date [ YYYY-MM-DD ]");
            }
        }
        return tempEndDate;
    }

    /**
     * Returns the distinct trimmed schedule times in a HashSet, so duplicates collapse and
     * iteration order is unspecified; validateScheduleJson numbers its rows in that order. Any
     * parse or cast failure becomes "Invalid schedule time".
     */
    private static Set validateRepeatTime(Connection con, List timeList, String repeatType) throws SmartReportException, NumberFormatException {
        Set<String> times = new HashSet<>();
        try {
            // A null list or six or more entries are rejected for every type.
            if (timeList == null || timeList.size() >= 6) {
                throw new SmartReportException("Invalid schedule time");
            }
            int len = timeList.size();
            // Hourly takes no times; validateScheduleJson adds the interval instead.
            if (("HOURLY".equalsIgnoreCase(repeatType)) && len > 0) {
                throw new SmartReportException("Invalid schedule time");
            }
            // Weekly, monthly and interval need exactly one time, while daily takes one to five.
            if (!("HOURLY".equalsIgnoreCase(repeatType)) && !("DAILY".equalsIgnoreCase(repeatType)) && len != 1) {
                throw new SmartReportException("Invalid schedule time");
            }
            if (("DAILY".equalsIgnoreCase(repeatType)) && !(len > 0 && len <= 5)) {
                throw new SmartReportException("Invalid schedule time");
            }
            String repeatTime = null;
            for (int i = 0; i < len; i++) {
                repeatTime = (String) timeList.get(i);
                // A dot after the first character is rejected, so "9.30" cannot slip through as a
                // parseable hour.
                if (repeatTime == null || repeatTime.trim().length() == 0 || repeatTime.trim().indexOf(".") > 0) {
                    throw new SmartReportException("Invalid schedule time");
                }
                LOGGER.log(Level.INFO, "Repeat Time :: " + repeatTime);
                String[] temp = repeatTime.trim().split(":");
                String sec = null;
                // The hour part parses as a double, so "7" and "07" both pass the 0 to 23 check.
                Double value = Double.parseDouble(temp[0].toString());

                if (value < 0 || value >= 24) {
                    throw new SmartReportException("Invalid schedule time");
                }
                Double secValue = null;
                // Minutes are range-checked only when the entry splits into exactly two parts, so
                // "9" alone is accepted as a time with no minutes.
                if (temp.length == 2) {
                    sec = temp[1];
                    if (sec != null && sec.trim().length() > 0) {
                        secValue = Double.parseDouble(sec);
                        if (secValue < 0 || secValue > 59) {
                            throw new SmartReportException("Invalid schedule time");
                        }
                    }
                }
                if (SetupConfig.isUTCEnabled) {
                    times.add(repeatTime.trim());
                } else {
                    times.add(repeatTime.trim());
                }
            }

        } catch (SmartReportException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Exception :: ", e);
            throw new SmartReportException("Invalid schedule time");
        }
        return times;
    }

    /**
     * Reads time as the user's local HH:mm on today's server date and converts it with
     * CommonUtil.getDateValueInUTC. It returns the converted clock time as HH:mm, or the input
     * unchanged when the user has no default time zone. Any failure becomes "Internal server
     * error".
     */
    private static String getUTCTime(Connection con, String time) throws SmartReportException, SQLException {
        String UTCtime = time, timeZone = null;
        ResultSet rs = null;

        try {
            timeZone = CommonUtil.getUserDefaultTimeZone(con);
            if (timeZone != null && timeZone.trim().length() > 0) {
                DateTime temp = sqlFmt2.parseDateTime(DateTime.now().toString(sqlFmt) + " " + time.trim() + ":00");
                String tempUtc = CommonUtil.getDateValueInUTC(temp.toString(sqlFmt2), timeZone);
                DateTime temp1 = sqlFmt2.parseDateTime(tempUtc);
                UTCtime = temp1.toString(sqlFmt1);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Exception :: ", e);
            throw new SmartReportException("Internal server error");
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
        LOGGER.log(Level.INFO, "Schedule time :: " + UTCtime);
        return UTCtime;
    }
    
    /**
     * The reverse of getUTCTime: time is read as a server-clock HH:mm without seconds on today's
     * date and passed through CommonUtil.convertUTCtoUsrTimezone. The result comes back as HH:mm,
     * so a date change shows only in the clock time. With no default zone the input is returned as
     * given.
     */
    private static String getUserLocalTime(Connection con, String time) throws SmartReportException, SQLException {
        String UTCtime = time, timeZone = null;
        ResultSet rs = null;

        try {
            timeZone = CommonUtil.getUserDefaultTimeZone(con);
            if (timeZone != null && timeZone.trim().length() > 0) {
                DateTime temp = sqlFmt2.parseDateTime(DateTime.now().toString(sqlFmt) + " " + time.trim() + ":00");
                String tempUtc = CommonUtil.convertUTCtoUsrTimezone(temp.toString(sqlFmt2), timeZone);
                DateTime temp1 = sqlFmt2.parseDateTime(tempUtc);
                UTCtime = temp1.toString(sqlFmt1);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Exception :: ", e);
            throw new SmartReportException("Internal server error");
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
        LOGGER.log(Level.INFO, "Schedule time :: " + UTCtime);
        return UTCtime;
    }

    /**
     * Accepts HOURLY, DAILY, WEEKLY, MONTHLY and INTERVAL in any letter case; null, blank or any
     * other value throws "Invalid schedule type". Values are not trimmed, so " DAILY" is rejected.
     */
    private static void validateRepeatType(final String type) throws SmartReportException {
        boolean flg = true;
        LOGGER.log(Level.INFO, "Repeat Type :: " + type);
        if (type == null) {
            flg = true;
        } else if (type.trim().length() == 0) {
            flg = true;
        } else if ("HOURLY".equalsIgnoreCase(type)) {
            flg = false;
        } else if ("DAILY".equalsIgnoreCase(type)) {
            flg = false;
        } else if ("WEEKLY".equalsIgnoreCase(type)) {
            flg = false;
        } else if ("MONTHLY".equalsIgnoreCase(type)) {
            flg = false;
        } else if ("INTERVAL".equalsIgnoreCase(type)) {
        	flg = false;
        } 
        if (flg) {
            throw new SmartReportException("Invalid schedule type");
        }
    }

    /**
     * Removes the session user's schedule for one report and product; the user needs the
     * EMAILSCHEDULE right.
     */
    public static void deleteEmailSchedule(final int reportId, HttpServletRequest request, final HttpServletResponse response, final Connection con, int productId) throws JsonGenerationException, IOException, SQLException {
        ResultSet rs = null;
        try {
            String userId = (String) request.getSession().getAttribute("LOGIN_ID");
            boolean havePermission = CommonUtil.validateUserPermission(con, userId, "EMAILSCHEDULE");
            String tenant = CommonUtil.getTenantInfo(request);
            if (havePermission) {
                // Auto-commit is turned off only on the permitted path, so stopping jobs and
                // deleting rows end in one commit or rollback.
                con.setAutoCommit(false);
                // Jobs are stopped before the rows go; false means no rows exist, and the delete
                // is skipped.
                boolean flg = removeAlljobs(con, reportId, productId, userId, tenant);
                if (flg) {
                    DatabaseUtil.executeQuery(con, "DELETE FROM SR_REPORT_SCHEDULE WHERE REPORT_ID = " + reportId + " AND RETAIL_OUTLET_ID = " + productId + " AND CREATEDBY ='" + ConnectionUtil.getEscapeString(userId) + "'");
                    response.getWriter().write(getResponseMsg("success", "Schedule removed successfully"));
                } else {
                    response.getWriter().write(getResponseMsg("error", "Schedule doesn't exists"));
                }
                // Commits on both outcomes; with no rows, nothing has changed.
                con.commit();
            } else {
                response.getWriter().write(getResponseMsg("error", "User doesn't have schedule permission"));
            }
        } catch (Exception e) {
            // Any failure, including one from stopping jobs, rolls back and replies with a generic
            // error.
            con.rollback();
            LOGGER.log(Level.INFO, " Exception :: ", e);
            response.getWriter().write(getResponseMsg("error", "Internal server error"));
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Same flow as deleteEmailSchedule, but it removes the schedule created by the userId argument
     * rather than the session user, and the session user needs the SETTINGS right.
     */
    public static void deleteUserEmailSchedule(final int reportId, HttpServletRequest request, final HttpServletResponse response, final Connection con, int productId, String userId) throws JsonGenerationException, IOException, SQLException {
        ResultSet rs = null;
        try {
            String usrId = (String) request.getSession().getAttribute("LOGIN_ID");
            boolean havePermission = CommonUtil.validateUserPermission(con, usrId, "SETTINGS");
            String tenant = CommonUtil.getTenantInfo(request);
            if (havePermission) {
                con.setAutoCommit(false);
                boolean flg = removeAlljobs(con, reportId, productId, userId, tenant);
                if (flg) {
                    DatabaseUtil.executeQuery(con, "DELETE FROM SR_REPORT_SCHEDULE WHERE REPORT_ID = " + reportId + " AND RETAIL_OUTLET_ID = " + productId + " AND CREATEDBY ='" + ConnectionUtil.getEscapeString(userId) + "'");
                    response.getWriter().write(getResponseMsg("success", "Schedule removed successfully"));
                } else {
                    response.getWriter().write(getResponseMsg("error", "Schedule doesn't exists"));
                }
                con.commit();
            } else {
                response.getWriter().write(getResponseMsg("error", "User doesn't have settings permission"));
            }
        } catch (Exception e) {
            con.rollback();
            LOGGER.log(Level.INFO, " Exception :: ", e);
            response.getWriter().write(getResponseMsg("error", "Internal server error"));
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * recCount 0 makes validateScheduleJson insist that no schedule exists yet; validation
     * messages are sent back as they are, other failures as a generic error.
     */
    public static void createEmailSchedule(final int reportId, final Connection con, HttpServletRequest request, final HttpServletResponse response, final Map requestBody, int productId) throws SmartReportException, SQLException, IOException {
        try {
            validateScheduleJson(reportId, con, request, response, requestBody, productId, 0);
            response.getWriter().write(getResponseMsg("success", "Schedule created successfully"));
        } catch (SmartReportException e) {
            LOGGER.log(Level.INFO, " Exception :: ", e);
            response.getWriter().write(getResponseMsg("error", e.getMessage()));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Exception :: ", e);
            response.getWriter().write((getResponseMsg("error", "Internal server error")));
        }
    }

    /**
     * recCount 1 requires an existing schedule, which validateScheduleJson then replaces
     * completely.
     */
    public static void updateEmailSchedule(final int reportId, final Connection con, HttpServletRequest request, final HttpServletResponse response, final Map requestBody, int productId) throws SmartReportException, SQLException, IOException {
        try {
            validateScheduleJson(reportId, con, request, response, requestBody, productId, 1);
            response.getWriter().write((getResponseMsg("success", "Schedule updated successfully")));
        } catch (SmartReportException e) {
            LOGGER.log(Level.INFO, " Exception :: ", e);
            response.getWriter().write((getResponseMsg("error", e.getMessage())));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Exception :: ", e);
            response.getWriter().write((getResponseMsg("error", "Internal server error")));
        }
    }

    /**
     * Writes {schedules: [...], count, maxCount} into the caller's generator. SETTINGS users see
     * every creator's schedules and others only their own.
     */
    public static void getAllEmailSchedule(final int reportId, HttpServletRequest request, final Connection con, JsonGenerator jGenerator) throws JsonGenerationException, IOException, SQLException {
        ResultSet rs = null;
        try {
            final String tbDbPrefix = CommonUtil.getDBPrefix();
            String userId = (String) request.getSession().getAttribute("LOGIN_ID");
            boolean havePermission = CommonUtil.validateUserPermission(con, userId, "SETTINGS");
            String qry = null;
            if (havePermission) {
                // One entry per distinct report, product and creator, each filled by
                // processEmailSchedule inside its own object.
                qry = "select distinct REPORT_ID,RETAIL_OUTLET_ID,CREATEDBY from sr_report_schedule";
            } else {
                qry = "select distinct REPORT_ID,RETAIL_OUTLET_ID,CREATEDBY from sr_report_schedule "
                        + " where CREATEDBY = '" + ConnectionUtil.getEscapeString(userId) + "'";
            }
            jGenerator.writeStartObject();
            int repId = 0, prodId = 0;
            String usrId = null;
            rs = DatabaseUtil.getResultSet(con, qry);
            jGenerator.writeArrayFieldStart("schedules");
            while (rs.next()) {
                repId = rs.getInt(1);
                prodId = rs.getInt(2);
                usrId = rs.getString(3);
                jGenerator.writeStartObject();
                processEmailSchedule(repId, request, con, jGenerator, prodId, usrId);
                jGenerator.writeEndObject();
            }
            jGenerator.writeEndArray();
            int count = 0, maxCount = -1;
            // count covers every row in the table, not only the listed ones, the same total that
            // checkSchedularCount starts from.
            rs = DatabaseUtil.getResultSet(con, "select count(*) from sr_report_schedule");
            if (rs.next()) {
                count = rs.getInt(1);
            }
            jGenerator.writeNumberField("count", count);
            LOGGER.log(Level.INFO, "True books Prefix for MAx Schedule count::::", tbDbPrefix);
            // maxCount stays -1 when the property row is missing and reads -1 when its value is
            // null; checkSchedularCount treats -1 as no limit. The table name carries the prefix
            // from CommonUtil.getDBPrefix.
            rs = DatabaseUtil.getResultSet(con, "SELECT IFNULL(PROP_VALUE,'-1') FROM "
                    + tbDbPrefix + "PROJECT_PROPERTIES WHERE PROP_NAME = 'MAX_SCHEDULE_COUNT'");
            if (rs.next()) {
                maxCount = rs.getInt(1);
            }
            jGenerator.writeNumberField("maxCount", maxCount);
            jGenerator.writeEndObject();
        } catch (Exception e) {
            // Errors are logged and not rethrown.
            LOGGER.log(Level.INFO, " Exception :: ", e);
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

        }
    }

    /**
     * Writes the session user's schedule for one report and product as one object; without the
     * EMAILSCHEDULE right it writes a status and message error object instead.
     */
    public static void getEmailSchedule(final int reportId, HttpServletRequest request, final Connection con, final JsonGenerator jGenerator, int productId) throws JsonGenerationException, IOException, SQLException {
        ResultSet rs = null;
        try {
            final String tbDbPrefix = CommonUtil.getDBPrefix();
            String userId = (String) request.getSession().getAttribute("LOGIN_ID");
            boolean havePermission = CommonUtil.validateUserPermission(con, userId, "EMAILSCHEDULE");
            if (havePermission) {
                jGenerator.writeStartObject();
                boolean flg = processEmailSchedule(reportId, request, con, jGenerator, productId, userId);
                // count and maxCount are added only when a schedule was found; otherwise the
                // object stays empty, {}.
                if (flg) {
                    int count = 0, maxCount = -1;
                    rs = DatabaseUtil.getResultSet(con, "select count(*) from sr_report_schedule");
                    if (rs.next()) {
                        count = rs.getInt(1);
                    }
                    jGenerator.writeNumberField("count", count);
                    rs = DatabaseUtil.getResultSet(con, "SELECT IFNULL(PROP_VALUE,'-1') FROM "
                            + tbDbPrefix + "PROJECT_PROPERTIES WHERE PROP_NAME = 'MAX_SCHEDULE_COUNT'");
                    if (rs.next()) {
                        maxCount = rs.getInt(1);
                    }
                    jGenerator.writeNumberField("maxCount", maxCount);
                }
                jGenerator.writeEndObject();
            } else {
                jGenerator.writeStartObject();
                jGenerator.writeStringField("status", "error");
                jGenerator.writeStringField("message", "User doesn't have schedule permission");
                jGenerator.writeEndObject();
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Exception :: ", e);
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

        }
    }

    /**
     * Fills an object the caller has already started and will close, and returns true when at
     * least one row exists for this report, product and creator. Only the first row's columns are
     * read, apart from REPEAT_TIME, which every row adds to the timing list.
     */
    public static boolean processEmailSchedule(final int reportId, HttpServletRequest request, final Connection con, final JsonGenerator jGenerator, int productId, String userId) throws JsonGenerationException, IOException, SQLException {
        ResultSet rs = null;
        String repeatType = null;
        List<String> repeatTime = new ArrayList<>();
        String schEndDate = null;
        String attachType = null;
        String message = null;
        String repName = null, sentToStr = null;
        List sentTo = null;
        String sentCCToStr = null;
        List sentCCTo = null;
        String subject = null;
        int repeatCount = 0;
        String mailTo = null, scheduleType = null, mailCCTo = null;
        int repeatInterval = -1;
        String nextScheduleDate = null;
        String nextScheduleTime = null;
        String groupCol = null;
        boolean flg = false;
        try {
            rs = DatabaseUtil.getResultSet(con, "select REPORT_NAME from sr_report_base where REPORT_ID = "
                    + reportId + " and RETAIL_OUTLET_ID= " + productId);
            if (rs.next()) {
                // repName stays null when the report row is missing.
                repName = Lang.get(rs.getString(1));
            }
            rs.close();
            rs = null;

            // SCHEDULE_TYPE and REPEAT_INTERVAL default to 'T' and -1 when null; ordering by
            // NEXT_DATE makes the row with the earliest next date supply the shared fields.
            rs = DatabaseUtil.getResultSet(con, "select REPEAT_TYPE,REPEAT_TIME,END_DATE,ATTACH_TYPE,MESSAGE, MAILTO_NAMES,MAIL_CC_TO_NAMES,SUBJECT,REPEAT_DAYS,IFNULL(SCHEDULE_TYPE,'T') as SCHEDULE_TYPE,  IFNULL(REPEAT_INTERVAL,-1) as REPEAT_INTERVAL,NEXT_DATE,NEXT_TIME,GROUP_COL FROM SR_REPORT_SCHEDULE WHERE REPORT_ID = "
                    + reportId + " " + " AND CREATEDBY = '" + ConnectionUtil.getEscapeString(userId) + "' AND RETAIL_OUTLET_ID = " + productId + " order by NEXT_DATE");
            int idx = 0;
            while (rs.next()) {
                if (!flg) {
                    flg = true;
                    repeatType = rs.getString("REPEAT_TYPE");
                    // idx always equals the list's size, so add(idx, ...) appends.
                    repeatTime.add(idx, rs.getString("REPEAT_TIME"));
                    schEndDate = rs.getString("END_DATE");
                    attachType = rs.getString("ATTACH_TYPE");
                    message = rs.getString("MESSAGE");
                    mailTo = rs.getString("MAILTO_NAMES");
                    mailCCTo = rs.getString("MAIL_CC_TO_NAMES");
                    subject = rs.getString("SUBJECT");
                    repeatCount = rs.getInt("REPEAT_DAYS");
                    scheduleType = rs.getString("SCHEDULE_TYPE");
                    repeatInterval = rs.getInt("REPEAT_INTERVAL");
                    nextScheduleDate = rs.getString("NEXT_DATE");
                    nextScheduleTime = rs.getString("NEXT_TIME");
                    groupCol = rs.getString("GROUP_COL");
                } else {
                    idx++;
                    repeatTime.add(idx, rs.getString("REPEAT_TIME"));
                }
            }
            rs.close();
            rs = null;
            Set<String> roleEmail = getRoleIds(con);
            if (flg) {
                jGenerator.writeNumberField("reportId", reportId);
                jGenerator.writeStringField("reportName", repName);
                jGenerator.writeNumberField("productId", productId);
                jGenerator.writeStringField("repeatType", repeatType.toUpperCase());
                jGenerator.writeArrayFieldStart("timing");
                // Hourly rows store the interval number in REPEAT_TIME, so the next run time from
                // NEXT_TIME is shown instead.
                if(("HOURLY".equalsIgnoreCase(repeatType.toUpperCase()))) {
                	jGenerator.writeString(nextScheduleTime);
                } else {
                	for (int i = 0; i < repeatTime.size(); i++) {
                		jGenerator.writeString(repeatTime.get(i));
                	}
                }
                jGenerator.writeEndArray();
                jGenerator.writeStringField("endDate", schEndDate);
                jGenerator.writeStringField("attachType", attachType);
                jGenerator.writeStringField("message", message);
                jGenerator.writeStringField("subject", subject);
                jGenerator.writeNumberField("repeatCount", repeatCount);
                jGenerator.writeStringField("scheduleType", scheduleType);
                jGenerator.writeStringField("nextSchedule", nextScheduleDate);
                jGenerator.writeNumberField("scheduleInterval", repeatInterval);
                jGenerator.writeArrayFieldStart("receivers");
                //Email list for To
                writeSenderMails(jGenerator, mailTo, roleEmail);
                jGenerator.writeEndArray();
                //Email ID for CC
                jGenerator.writeArrayFieldStart("receiversCC");
                writeSenderMails(jGenerator, mailCCTo, roleEmail);
                jGenerator.writeEndArray();
                jGenerator.writeStringField("createdBy", userId);
                // A stored group column is shown as it is, an empty string as "All", and null as
                // "".
                if (groupCol != null && groupCol.length() > 0) {
                    jGenerator.writeStringField("groupCol", groupCol);
                } else if (groupCol != null && groupCol.length() == 0) {
                    jGenerator.writeStringField("groupCol", "All");
                } else {
                    jGenerator.writeStringField("groupCol", "");
                }

            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Exception :: ", e);
            // On failure an error object is written in place of the schedule fields, and false or
            // true is returned depending on whether rows were read first.
            jGenerator.writeStartObject();
            jGenerator.writeStringField("status", "error");
            jGenerator.writeStringField("message", "Internal server error");
            jGenerator.writeEndObject();
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

        }
        return flg;
    }

    /**
     * recCount 0 means create and 1 means update. Fields are checked in a fixed order, so the
     * first failing check decides the error message. Nothing is written until every check has
     * passed.
     */
    private static void validateScheduleJson(final int reportId, final Connection con, HttpServletRequest request, final HttpServletResponse response, final Map requestBody, int productId, int recCount) throws SmartReportException, SQLException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String repeatType = null;
        Set<String> repeatTime = null;
        String schEndDate = null;
        String attachType = null;
        String message = null;
        String sentToStr = null;
        List sentTo = null;
        String sentCCToStr = null;
        List sentCCTo = null;
        String subject = null;
        int repeatCount = 0;
        String mailTo = null;
        String mailCCTo = null;
        String fromDate = null, nextDate = null, groupCol = null;
        String dsname = null;
        String userId = (String) request.getSession().getAttribute("LOGIN_ID");
        String tenant = CommonUtil.getTenantInfo(request);
        String scheduleType = "T";
        int scheduleInterval = -1;
        try {
            // Auto-commit stays off for the whole method, so deleting the old rows and inserting
            // the new batch commit or roll back together.
            con.setAutoCommit(false);
            int count = 0;
            boolean havePermission = CommonUtil.validateUserPermission(con, userId, "EMAILSCHEDULE");
            if (havePermission) {
                //Check for the Existance of the Schedule
                rs = DatabaseUtil.getResultSet(con, "select count(*) from sr_report_schedule where REPORT_ID = "
                        + reportId + " and RETAIL_OUTLET_ID = " + productId + " AND CREATEDBY ='" + ConnectionUtil.getEscapeString(userId) + "'");
                if (rs.next()) {
                    count = rs.getInt(1);
                }
                rs.close();
                rs = null;

                // A create with an existing schedule, or an update without one, stops before any
                // field is read.
                if (recCount == 0 && count > 0) {
                    throw new SmartReportException("Schedule already exists");
                }

                if (recCount == 1 && count == 0) {
                    throw new SmartReportException("Schedule doesn't exists");
                }
                //Repeat Type Validation
                repeatType = ((String) requestBody.get("repeatType"));
                validateRepeatType(repeatType);
                //Repeat Timing Validation
                List<String> tempDuration = (ArrayList) requestBody.get("timing");
                String tempInterval = (String) requestBody.get("scheduleInterval");
                repeatTime = validateRepeatTime(con, tempDuration, repeatType);
                int len = repeatTime.size();
                // For hourly the set from validateRepeatTime is empty, so the interval becomes its
                // only entry and len is 1. That value is stored as REPEAT_TIME and passed to
                // getTriggerDates as the time.
                if("hourly".equalsIgnoreCase(repeatType)) {
                	scheduleType = "I";
                	scheduleInterval = validateIntervalValue(tempInterval);
                	repeatTime.add(scheduleInterval + "");
                	len = repeatTime.size();
                } else {
                	scheduleType = "T";
                	scheduleInterval = -1;
                }
                //Check for the Permitted Count
                checkSchedularCount(con, reportId, productId, userId, len);
                //Repeat End Date
                schEndDate = validateRepeatEndDate((String) requestBody.get("endDate"));
                //Attach type of the Schedule
                attachType = validateScheduleAttachType((String) requestBody.get("attachType"), con, (String) request.getSession().getAttribute("LOGIN_ID"), String.valueOf(reportId), String.valueOf(productId));
                //Message of the Schedule
                message = validateScheduleMessage((String) requestBody.get("message"));
                //Email ids of the receivers
                sentTo = ((ArrayList) requestBody.get("receivers"));
                // getEmailIds turns the receiver list into an email string; an empty result
                // rejects the request before the format check.
                sentToStr = CommonUtil.getEmailIds(sentTo, con, true);
                if (sentToStr == null || sentToStr.trim().length() == 0) {
                    throw new SmartReportException("Email ids not found");
                }
                //Email id Validation
                boolean flg = SendReportUtil.emailValidate(sentToStr);
                if (!flg) {
                    throw new SmartReportException("Invalid Email id");
                }
                //CC email id
                sentCCTo = ((ArrayList) requestBody.get("receiversCC"));
                // CC receivers are optional and not validated; getEmailUserNames below turns both
                // lists into the comma-joined names stored in MAILTO_NAMES and MAIL_CC_TO_NAMES.
                sentCCToStr = CommonUtil.getEmailIds(sentCCTo, con, true);
                //Subject
                subject = (String) requestBody.get("subject");
                if (subject == null || subject.trim().length() == 0) {
                    throw new SmartReportException("Mail subject not available");
                }
                //Repeat Count Validation
                repeatCount = validateRepeatCount(repeatType, (String) requestBody.get("repeatCount"));
                mailTo = getEmailUserNames(sentTo);
                mailCCTo = getEmailUserNames(sentCCTo);
                // The group column is stored as given, null included.
                groupCol = (String) requestBody.get("groupby");

                // len is always at least 1 here, because validateRepeatTime demands times for
                // every non-hourly type and hourly adds the interval.
                if(len > 0) {
                	String sql = " INSERT INTO SR_REPORT_SCHEDULE(REPORT_ID,RETAIL_OUTLET_ID,REPEAT_TYPE,REPEAT_DAYS,END_DATE ,  "
                			+ "REPEAT_TIME,ATTACH_TYPE,SUBJECT,MESSAGE,MAILTO_NAMES,MAIL_CC_TO_NAMES,FROM_DATE,NEXT_DATE,CREATEDBY,SCHEDULE_TYPE,SCHEDULE_COUNT,REPEAT_INTERVAL,NEXT_TIME,GROUP_COL,RESOURCE_NAME)"
                			+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                	// Old jobs are stopped and old rows deleted before inserting, so an update
                	// replaces the whole schedule; for a create there is nothing to remove.
                	removeAlljobs(con, reportId, productId, userId, tenant);
                	DatabaseUtil.executeQuery(con, "DELETE FROM SR_REPORT_SCHEDULE WHERE REPORT_ID = " + reportId + " AND RETAIL_OUTLET_ID = " + productId + " AND CREATEDBY ='" + ConnectionUtil.getEscapeString(userId) + "'");
                	stmt = con.prepareStatement(sql);
                	int i = 1;
                	String triggerDates;
                	String timeZone = CommonUtil.getUserDefaultTimeZone(con);
                	// One row per time; i becomes SCHEDULE_COUNT, numbering rows 1 to len in the
                	// set's iteration order.
                	for (String time : repeatTime) {
                		String[] dates;
                		triggerDates = getTriggerDates(repeatType, repeatCount, time, scheduleInterval, con);
                		// When getTriggerDates returns null, fromDate and nextDate keep the
                		// previous row's values, or null for the first row.
                		if (triggerDates != null) {
                			dates = triggerDates.split("#");
                			fromDate = dates[0];
                			nextDate = dates[1];
                		}
                		stmt.setInt(1, reportId);
                		stmt.setInt(2, productId);
                		stmt.setString(3, repeatType.toUpperCase());
                		stmt.setInt(4, repeatCount);
                		stmt.setString(5, schEndDate);
                		stmt.setString(6, time);
                		stmt.setString(7, attachType);
                		stmt.setString(8, subject);
                		stmt.setString(9, message);
                		stmt.setString(10, mailTo);
                		stmt.setString(11, mailCCTo);
                		stmt.setString(12, fromDate);
                		stmt.setString(13, nextDate);
                		stmt.setString(14, userId);
                		stmt.setString(15, scheduleType);
                		stmt.setInt(16, i);
                		stmt.setInt(17, scheduleInterval);
                		// For hourly, NEXT_TIME is the next interval boundary on the user's local
                		// clock. Local 14:25 with interval 4 gives 14 % 4 = 2; adding 2 hours
                		// gives 16:25, printed with sqlFmt3 so its time part is "16:00:00", and
                		// substring(11) keeps "16:00:00".
                		if("HOURLY".equalsIgnoreCase(repeatType)) {
                			DateTime currentDate = DateTime.now();
                			String tempTime = currentDate.toString(sqlFmt2);
                			if (timeZone != null && timeZone.trim().length() > 0) {
                				tempTime = CommonUtil.convertUTCtoUsrTimezone(tempTime, timeZone);
                			}
                			currentDate = DateTime.parse(tempTime, sqlFmt2);
                			int currentTime = currentDate.getHourOfDay();
                            int modDivision = currentTime % scheduleInterval;
                            DateTime currentDate1 = currentDate.plusHours(scheduleInterval - modDivision);
                            nextDate = currentDate1.toString(sqlFmt3);
                			stmt.setString(18, nextDate.substring(11));
                		}else{
                			stmt.setString(18, null);
                		}
                		stmt.setString(19, groupCol);
                		stmt.setString(20, tenant);
                		stmt.addBatch();
                		i++;
                	}
                    stmt.executeBatch();
                    stmt.close();
                    stmt = null;
                    // After the loop i equals len + 1, and it is passed on with the report,
                    // tenant, product, user and repeat type.
                    ScheduledSmartEMailProcess.stopJob(reportId, tenant, productId, userId, i, repeatType);
                }

                // The commit comes before startJob, so the new rows are committed when the job is
                // started with the same connection.
                con.commit();
                ScheduledSmartEMailProcess.startJob(con,reportId, tenant, productId, userId);
            } else {
                throw new SmartReportException("User doesn't have schedule permission");
            }
        } catch (SmartReportException e) {
            // Validation failures roll back and keep their message; other exceptions roll back and
            // are rethrown with their own message.
            con.rollback();
            LOGGER.log(Level.INFO, " Exception :: ", e);
            throw e;
        } catch (Exception e) {
            con.rollback();
            LOGGER.log(Level.INFO, " Exception :: ", e);
            throw new SmartReportException(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

        }

    }

	/**
	 * Hour step for hourly schedules: only 1, 2, 3, 4, 6, 8 and 12 pass, each a divisor of 24,
	 * which getTriggerDates relies on when wrapping past midnight. Null, blank, non-numeric or
	 * other values throw the same message.
	 */
	private static int validateIntervalValue(String tempInterval) throws SmartReportException {
		boolean flg = true;
		int scheduleInterval = -1;
		try {
			if (tempInterval == null || tempInterval.trim().length() <= 0) {
				throw new SmartReportException("Invalid schedule Interval,Interval should be (1,2,3,4,6,8,12)");
			}
			scheduleInterval = Integer.parseInt(tempInterval);
			if(scheduleInterval == 1) {
				flg = false;
			} else if (scheduleInterval == 2) {
				flg = false;
			} else if (scheduleInterval == 3) {
				flg = false;
			} else if (scheduleInterval == 4) {
				flg = false;
			} else if (scheduleInterval == 6) {
				flg = false;
			} else if (scheduleInterval == 8) {
				flg = false;
			} else if (scheduleInterval == 12) {
				flg = false;
			}
			if (flg) {
	            throw new SmartReportException("Invalid schedule Interval,Interval should be (1,2,3,4,6,8,12)");
	        }
			return scheduleInterval;
		} catch (NumberFormatException e) {
			LOGGER.log(Level.INFO, " Exception :: ", e);
			throw new SmartReportException("Invalid schedule Interval,Interval should be (1,2,3,4,6,8,12)");
		}
	}

    /**
     * Enforces MAX_SCHEDULE_COUNT across all users: all rows, minus this user's rows for this
     * report and product (about to be replaced), plus len. Example: limit 10, 9 rows in total, 2
     * of them this schedule's, len 3 gives 7 + 3 = 10 and passes; len 4 gives 11 and throws. A
     * limit of -1, or a missing property, disables the check.
     */
    private static void checkSchedularCount(Connection con, int reportId, int productId, String userId, int len) throws SQLException, SmartReportException {
        ResultSet rs = null;
        try {
            final String tbDbPrefix = CommonUtil.getDBPrefix();
            int count = 0;
            rs = DatabaseUtil.getResultSet(con, "SELECT COUNT(*) FROM SR_REPORT_SCHEDULE");
            if (rs.next()) {
                count = rs.getInt(1);
            }
            rs.close();
            rs = null;
            rs = DatabaseUtil.getResultSet(con, "SELECT COUNT(*) FROM SR_REPORT_SCHEDULE "
                    + "WHERE REPORT_ID = " + reportId + " "
                    + "AND RETAIL_OUTLET_ID = " + productId + " AND CREATEDBY ='" + ConnectionUtil.getEscapeString(userId) + "'");
            if (rs.next()) {
                count -= rs.getInt(1);
            }
            rs.close();
            rs = null;
            int maxCount = -1;
            rs = DatabaseUtil.getResultSet(con, "SELECT IFNULL(PROP_VALUE,'-1') FROM "
                    + tbDbPrefix + "PROJECT_PROPERTIES WHERE PROP_NAME = 'MAX_SCHEDULE_COUNT'");
            if (rs.next()) {
                maxCount = rs.getInt(1);
            }
            rs.close();
            rs = null;
            if (maxCount > -1 && maxCount < (len + count)) {
                throw new SmartReportException("Schedule count exceeds the maximum limit(" + maxCount + ")");
            }
        } catch (Exception e) {
            // Every exception, including the limit message above, is rethrown as a new
            // SmartReportException with the same message.
            LOGGER.log(Level.INFO, " Exception :: ", e);
            throw new SmartReportException(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Deletes every schedule created by the userId request parameter, stopping each row's job
     * first, and replies with the number of rows handled.
     */
    public static void deleteAllUserSchedules(HttpServletRequest request, final HttpServletResponse response, final Connection con) throws SQLException, IOException, SmartReportException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            String usrId = request.getParameter("userId");
            if (usrId == null || usrId.trim().length() == 0) {
                response.getWriter().write(getResponseMsg("error", "Invalid userId passed"));
                // A blank userId rolls back and returns before any database work.
                con.rollback();
                return;
            }
            // another user's schedules need the SETTINGS right, one's own the EMAILSCHEDULE right
            String loginId = (String) request.getSession().getAttribute("LOGIN_ID");
            // The id comparison ignores case, so "Admin" and "admin" count as the same user here.
            if (!CommonUtil.validateUserPermission(con, loginId, usrId.equalsIgnoreCase(loginId) ? "EMAILSCHEDULE" : "SETTINGS")) {
                response.getWriter().write(getResponseMsg("error", "User doesn't have settings permission"));
                // A denied request returns without commit or rollback.
                return;
            }
            int count = 0;
            int reportId = 0, productId = 0;
            int idx = 0;
            String repeatType = null;
            String tenant = CommonUtil.getTenantInfo(request);
            stmt = con.prepareStatement("SELECT REPORT_ID,RETAIL_OUTLET_ID,SCHEDULE_COUNT,REPEAT_TYPE FROM SR_REPORT_SCHEDULE WHERE CREATEDBY = ?");
            stmt.setString(1, usrId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                reportId = rs.getInt(1);
                productId = rs.getInt(2);
                idx = rs.getInt(3);
                repeatType = rs.getString(4);
                // SCHEDULE_COUNT tells which of the report's jobs to stop, as in removeAlljobs.
                ScheduledSmartEMailProcess.stopJob(reportId, tenant, productId, usrId, idx,repeatType);
                count++;
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = con.prepareStatement("DELETE FROM SR_REPORT_SCHEDULE WHERE CREATEDBY = ?");
            stmt.setString(1, usrId);
            stmt.executeUpdate();
            stmt.close();
            stmt = null;
            // count is the number of rows, one per schedule time, not the number of reports.
            response.getWriter().write("{\"status\":\"success\",\"message\":\"Schedule deleted successfully\",\"count\":" + count + "}");
            con.commit();
        } catch (Exception e) {
            con.rollback();
            LOGGER.log(Level.INFO, " Exception :: ", e);
            response.getWriter().write(getResponseMsg("error", "Internal server error"));
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        }
    }

    /**
     * Stops the job of each stored row for this report, product and creator but leaves the rows in
     * place; callers delete them afterwards. Returns true when at least one row was found, and any
     * failure is rethrown as SmartReportException.
     */
    private static boolean removeAlljobs(Connection con, final int reportId, int productId, String userId, String tenant) throws SQLException, SmartReportException {
        ResultSet rs = null;
        boolean flg = false;
        try {
            rs = DatabaseUtil.getResultSet(con, "SELECT REPORT_ID,RETAIL_OUTLET_ID,SCHEDULE_COUNT,REPEAT_TYPE FROM SR_REPORT_SCHEDULE WHERE REPORT_ID = " + reportId + " AND RETAIL_OUTLET_ID = " + productId + " AND CREATEDBY ='" + ConnectionUtil.getEscapeString(userId) + "'");
            while (rs.next()) {
                ScheduledSmartEMailProcess.stopJob(rs.getInt(1), tenant, rs.getInt(2), userId, rs.getInt(3), rs.getString(4));
                flg = true;
            }
            rs.close();
            rs = null;
        } catch (Exception e) {
            throw new SmartReportException(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
        return flg;
    }

    /**
     * Collects the role names from view_sr_roles; a failure returns the names read so far, and
     * with an empty set writeSenderMails labels every receiver as "mail".
     */
    private static Set<String> getRoleIds(Connection con) throws SmartReportException, SQLException {
        Set<String> roleList = new HashSet<>();
        ResultSet rs = null;
        try {
            String name = null;
            rs = DatabaseUtil.getResultSet(con, "select name from view_sr_roles");
            while (rs.next()) {
                name = rs.getString(1);
                roleList.add(name);
            }
            rs.close();
            rs = null;
        } catch (Exception e) {
            return roleList;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
        return roleList;
    }

}
