/*
 * Date helpers on SimpleDateFormat and Calendar: text to epoch milliseconds, milliseconds back to
 * text, and the weekday's Chinese name.
 */
package cn.com.garrolix.corelib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils_Date {
    private static final String[] WEEK_DAYS_ZH = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    private Utils_Date() {
    }

    /**
     * @return the milliseconds of date read with pattern, 0 if date is null or does not match
     */
    public static long timeStamp(String pattern, String date) {
        if (date == null) {
            return 0L;
        }
        try {
            // Locale.US keeps digits and month names fixed whatever the device language; a new
            // formatter is made on each call.
            return new SimpleDateFormat(pattern, Locale.US).parse(date.trim()).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    public static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /**
     * @return "星期一" .. "星期日"
     */
    public static String dayOfWeekZh(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Monday (2) gives index 1.
        return WEEK_DAYS_ZH[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }
}
