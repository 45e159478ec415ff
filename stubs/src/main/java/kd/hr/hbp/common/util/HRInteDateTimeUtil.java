/*
 * Stand-in for the host platform's HRInteDateTimeUtil: formats a date as the entity's field shows
 * it (here always yyyy-MM-dd).
 */
package kd.hr.hbp.common.util;

import java.util.Date;

public class HRInteDateTimeUtil {
    public static String formatDate(String entity, String field, Date date) {
        return HRDateTimeUtils.format(date, "yyyy-MM-dd");
    }
}
