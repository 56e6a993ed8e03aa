/*
 * Checks DateUtils under a non-UTC default zone. UTCDate's time of day, measured from
 * getAtBeginingOfDay, must match the UTC wall clock. getDayOfYear must read an instant in the
 * default zone. restoreZone puts back the default zone that each test changes.
 */
package com.torvatec.geswallpapers.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtilsTest {
    private final TimeZone original = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(original);
    }

    @Test
    public void dayFractionOfUTCDateIsTheUTCWallClock() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        long before = System.currentTimeMillis();
        Date utc = DateUtils.UTCDate();
        // Elapsed time since the start of the day as a fraction of 86,400,000 ms; if the GMT+05:30
        // wall clock leaked in, the fraction would be off by 5.5/24, about 0.229.
        double fraction = (utc.getTime() - DateUtils.getAtBeginingOfDay(utc).getTime()) / 86400000.0;
        assertEquals((before % 86400000L) / 86400000.0, fraction, 0.001);
    }

    @Test
    public void dayOfYearIsReadInTheDefaultZone() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2024, Calendar.FEBRUARY, 29, 20, 0);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        // 2024-02-29 20:00 UTC is 01:30 on 1 March in GMT+05:30, and 2024 is a leap year, so that
        // is day 61, while in UTC it is still day 60.
        assertEquals(61, DateUtils.getDayOfYear(utc.getTime()));
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals(60, DateUtils.getDayOfYear(utc.getTime()));
    }
}
