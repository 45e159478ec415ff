/*
 * Stand-in for the host platform's HRBaseUtils: the latest end date of HR records.
 */
package kd.hr.hbp.common.util;

import java.util.Date;

public class HRBaseUtils {
    public static Date getMaxEndDate() {
        return HRDateTimeUtils.getSysMaxDate();
    }
}
