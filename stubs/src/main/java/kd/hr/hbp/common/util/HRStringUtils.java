/*
 * Stand-in for the host platform's HR string helpers.
 */
package kd.hr.hbp.common.util;

/**
 * Null-safe string checks; split treats the separator as literal text and gives an empty array for
 * null.
 */
public class HRStringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String[] split(String value, String separator) {
        return value == null ? new String[0] : value.split(java.util.regex.Pattern.quote(separator));
    }
}
