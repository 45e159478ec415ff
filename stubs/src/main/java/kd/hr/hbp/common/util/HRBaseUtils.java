/*
 * Stand-in for the host platform's HRBaseUtils: the latest end date of HR records and the
 * no-permission message.
 */
package kd.hr.hbp.common.util;

import java.util.Date;

public class HRBaseUtils {
    public static Date getMaxEndDate() {
        return HRDateTimeUtils.getSysMaxDate();
    }

    public static String getNoPermMsg() {
        return "无权限执行该操作。";
    }
}
