package com.torvatec.geswallpapers.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    public static Date now() {
        return new Date();
    }

    /**
     * The current instant shifted by the default zone's offset, so that Calendar fields read in the
     * default zone show the UTC wall clock.
     */
    public static Date UTCDate() {
        long now = System.currentTimeMillis();
        return new Date(now - TimeZone.getDefault().getOffset(now));
    }

    /**
     * Midnight of the given day in the default zone.
     */
    public static Date getAtBeginingOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static int getDayOfYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }
}
