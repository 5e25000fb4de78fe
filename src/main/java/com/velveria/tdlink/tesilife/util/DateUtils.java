package com.velveria.tdlink.tesilife.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import android.content.Context;

/**
 * Date helpers. Record times are kept as millis, so the day bounds bound into SQL are millis as
 * decimal text.
 */
public class DateUtils {

    public static Date getDayBeginToDateObj(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date getDayEndToDateObj(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    public static String getDayBeginToStringObj(Date date) {
        return String.valueOf(getDayBeginToDateObj(date).getTime());
    }

    public static String getDayEndToStringObj(Date date) {
        return String.valueOf(getDayEndToDateObj(date).getTime());
    }

    /** Today's date: its midnight, the day a chart's or a period's end counts from. */
    public static Date getCurrentDateToDateObj() {
        return getDayBeginToDateObj(new Date());
    }

    /** Days from one time to the other, a day begun counting whole: 17 hours give 1. */
    public static long calculateDifferenceDays(Date from, Date to) {
        Calendar fromDay = Calendar.getInstance();
        fromDay.setTime(from);
        Calendar toDay = Calendar.getInstance();
        toDay.setTime(to);
        // Clock time, so a daylight-saving hour neither adds nor cuts a day.
        long millis = toDay.getTimeInMillis() + toDay.get(Calendar.DST_OFFSET)
                - fromDay.getTimeInMillis() - fromDay.get(Calendar.DST_OFFSET);
        return (long) Math.ceil(millis / (double) TimeUnit.DAYS.toMillis(1));
    }

    /** Minutes from one time to the other, negative when to is earlier. */
    public static long calculateDefferenceInMinutes(long fromMillis, long toMillis) {
        return TimeUnit.MILLISECONDS.toMinutes(toMillis - fromMillis);
    }

    /** A time of day in millis from midnight. */
    public static long calculateTimeInMillis(int hour, int minute) {
        return TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minute);
    }

    /** The date in the locale's form, with the time when withTime; longFormat spells the month. */
    public static String getDateString(Context context, Locale locale, Date date, boolean withTime, boolean longFormat) {
        String text = DateFormat.getDateInstance(longFormat ? DateFormat.LONG : DateFormat.MEDIUM, locale).format(date);
        if (withTime) {
            text = text + " " + getTimeString(context, date);
        }
        return text;
    }

    /** The time in 24 or 12 hours, as the device is set. */
    public static String getTimeString(Context context, Date date) {
        String pattern = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** A short month/day label for a chart axis. */
    public static String getMonthDateString(Context context, Date date) {
        return new SimpleDateFormat("MM/dd", Locale.getDefault()).format(date);
    }
}
