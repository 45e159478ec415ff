/*
 * Stand-in for the host platform's HRDateTimeUtils: formats a date with a pattern, adds months or
 * days, compares days.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addDay(Date date, long days) {
        return add(date, Calendar.DATE, (int) days);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static boolean dayEquals(Date a, Date b) {
        return a != null && b != null && format(a, "yyyy-MM-dd").equals(format(b, "yyyy-MM-dd"));
    }
}
