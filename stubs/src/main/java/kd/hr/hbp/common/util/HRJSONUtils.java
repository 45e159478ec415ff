/*
 * Stand-in for the host platform's HR JSON helpers.
 */
package kd.hr.hbp.common.util;

public class HRJSONUtils {
    /** A custom parameter (number or text) as a Long; null when absent or blank. */
    public static Long getLongValOfCustomParam(Object value) {
        return value == null || value.toString().trim().isEmpty() ? null : Long.valueOf(value.toString().trim());
    }
}
