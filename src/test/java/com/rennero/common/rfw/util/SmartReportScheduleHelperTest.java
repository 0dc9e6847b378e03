package com.rennero.common.rfw.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The next schedule dates ("from#next") of the report mail schedules, on a fixed clock. */
class SmartReportScheduleHelperTest {

    private static String next(String now, String type, int count, String time) {
        // The fixed clock is global to the JVM, so realClock puts the system clock back after each
        // test to keep other tests off it.
        DateTimeUtils.setCurrentMillisFixed(DateTime.parse(now).getMillis());
        return SmartReportScheduleHelper.getTriggerDates(type, count, time, -1, null);
    }

    @AfterEach
    void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    void dailyRunsTodayUntilItsTimeThenTomorrow() {
        assertEquals("2026-03-10#2026-03-10", next("2026-03-10T10:00", "DAILY", 1, "11:30"));
        assertEquals("2026-03-11#2026-03-11", next("2026-03-10T10:00", "DAILY", 1, "09:30"));
    }

    @Test
    void weeklyCoversTheSevenDaysUpToItsDayIncludingSunday() {
        assertEquals("2026-03-10#2026-03-16", next("2026-03-10T10:00", "WEEKLY", 1, "09:00"));
        // Sunday is day 0 of a schedule: on a Sunday past its time the next one is a week on
        assertEquals("2026-03-09#2026-03-15", next("2026-03-08T10:00", "WEEKLY", 0, "09:00"));
        assertEquals("2026-03-02#2026-03-08", next("2026-03-08T08:00", "WEEKLY", 0, "09:00"));
    }

    @Test
    void monthlyRunsOnItsDayEvenInAShortMonthAndOnTheLastDay() {
        // Day 28 seen on 30 January: the next run is 28 February, and the window starts the day
        // after the last run, 29 January.
        assertEquals("2026-01-29#2026-02-28", next("2026-01-30T10:00", "MONTHLY", 28, "09:00"));
        // Day 32 fits no month, so it runs on the month's last day, here 31 March.
        assertEquals("2026-03-01#2026-03-31", next("2026-02-28T10:00", "MONTHLY", 32, "09:00"));
        assertEquals("2026-03-11#2026-04-10", next("2026-03-31T10:00", "MONTHLY", 10, "09:00"));
    }
}
