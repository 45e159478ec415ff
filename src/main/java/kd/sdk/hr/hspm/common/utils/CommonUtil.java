/*
 * Common helpers of the personnel file.
 */
package kd.sdk.hr.hspm.common.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonUtil {
    /**
     * Whether two values are the same, also across their JSON forms: dates (or their millisecond
     * numbers) as text in the pattern, numbers by value, base data (or its property map) by id.
     */
    public static boolean customObjectEquals(Object a, Object b, String datePattern) {
        if (a instanceof Date || b instanceof Date) {
            SimpleDateFormat format = new SimpleDateFormat(datePattern);
            return Objects.equals(a == null ? null : format.format(toDate(a)), b == null ? null : format.format(toDate(b)));
        }
        Object x = plain(a);
        Object y = plain(b);
        if (x instanceof Number && y instanceof Number) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
        }
        return Objects.equals(x == null ? null : x.toString(), y == null ? null : y.toString());
    }

    private static Date toDate(Object value) {
        return value instanceof Date ? (Date) value : new Date(((Number) value).longValue());
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof Map ? ((Map<?, ?>) value).get("id") : value;
    }
}
