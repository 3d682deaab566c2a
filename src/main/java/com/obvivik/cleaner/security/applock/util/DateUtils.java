package com.obvivik.cleaner.security.applock.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers on the device's time zone and locale.
 */
public class DateUtils {

    /**
     * True when the time falls on the current calendar day.
     */
    public static boolean isToday(long time) {
        Calendar now = Calendar.getInstance();
        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(time);
        return now.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Day of the year, 1 for January 1st.
     */
    public static int getTodayDayInYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Today at 00:00:00.000, in ms.
     */
    public static long getTodayZeroTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * For example "2017-03-05 14:20:00".
     */
    public static String getTimeString(long time) {
        return formatTimeWithStyle(time, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Today's date, for example "2017-03-05".
     */
    public static String getDateStringForToday() {
        return formatTimeWithStyle(System.currentTimeMillis(), "yyyy-MM-dd");
    }

    /**
     * Today's weekday name in the current locale, for example "Sunday".
     */
    public static String getWeekString() {
        return formatTimeWithStyle(System.currentTimeMillis(), "EEEE");
    }

    /**
     * This month's name in the current locale, for example "March".
     */
    public static String getMonthString() {
        return formatTimeWithStyle(System.currentTimeMillis(), "MMMM");
    }

    public static int getDayInMonth(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Splits a duration in ms into {hours, minutes}; seconds are dropped.
     */
    public static long[] getHMStringByTime(long time) {
        long minutes = Math.max(time, 0) / (60 * 1000);
        return new long[]{minutes / 60, minutes % 60};
    }

    /**
     * Formats the time with a SimpleDateFormat pattern, for example "HH:mm".
     */
    public static String formatTimeWithStyle(long time, String style) {
        return new SimpleDateFormat(style, Locale.getDefault()).format(new Date(time));
    }
}
