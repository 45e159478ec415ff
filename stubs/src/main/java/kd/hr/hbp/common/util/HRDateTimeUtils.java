/*
 * Stand-in for the host platform's HRDateTimeUtils: formats dates, adds months or days, compares
 * days, counts the years or days between dates, truncates and parses dates, and gives the
 * system's latest date.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date, String pattern, java.util.TimeZone zone) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(zone);
        return format.format(date);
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

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** Whole units from one date to the other: "yyyy" years, "MM" months, else days. */
    public static long dateDiff(String unit, Date from, Date to) {
        ChronoUnit chrono = "yyyy".equals(unit) ? ChronoUnit.YEARS : "MM".equals(unit) ? ChronoUnit.MONTHS : ChronoUnit.DAYS;
        return chrono.between(new Date(from.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                new Date(to.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /** The start of the date's day. */
    public static Date truncateDate(Date date) {
        try {
            return parseDate(format(date));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A date from text yyyy-MM-dd. */
    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /** The system's latest date. */
    public static Date getSysMaxDate() {
        return java.sql.Date.valueOf("2999-12-31");
    }
}
