/*
 * Date helpers of the personnel file: parsing, today's midnight and age.
 */
package kd.sdk.hr.hspm.common.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

public class HspmDateUtils {
    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    /** A date as yyyy-MM-dd. */
    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, "yyyy-MM-dd");
    }

    /** Today at 00:00. */
    public static Date getMidnight() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The age in whole years of someone born on the date; null without a birthday. */
    public static BigDecimal dateDiff(Date birthday) {
        if (birthday == null) {
            return null;
        }
        LocalDate born = new Date(birthday.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return BigDecimal.valueOf(Period.between(born, LocalDate.now()).getYears());
    }

    /** The latest end date of a record: an open end (2999-12-31, as the platform keeps it). */
    public static Date getMaxEndDate() {
        return java.sql.Date.valueOf("2999-12-31");
    }

    public static Date addDay(Date date, int days) {
        return Date.from(new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).plusDays(days).toInstant());
    }

    /** The date's day at 00:00. */
    public static Date getMidnight(Date date) {
        return Date.from(new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
