/*
 * Stand-in for the host platform's QFilter: a query condition. Here it is evaluated on the
 * in-memory store's rows: =, !=, <>, <, <=, >, >=, in, not in, like, is null, is not null, with
 * and/or nesting (left to right) and dotted paths through references (through an entry or a
 * multi-select base-data field: any of its rows). A reference is compared by
 * its id, and an empty reference reads as id 0, as the database keeps it. A number in place of
 * the property is itself ("1" = 1 holds for every row).
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    /** A condition kept as text, here JSON {"property", "cp", "value"}. */
    public static QFilter fromSerializedString(String text) {
        com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSON.parseObject(text);
        return new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[]{"or", filter});
        return this;
    }

    /** Whether the row satisfies this condition and everything joined to it. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] join : nested) {
            boolean other = ((QFilter) join[1]).test(row);
            result = "and".equals(join[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        int dot = property.indexOf('.');
        if (dot > 0 && row.get(property.substring(0, dot)) instanceof DynamicObjectCollection) {
            QFilter inner = new QFilter(property.substring(dot + 1), cp, value);
            return ((DynamicObjectCollection) row.get(property.substring(0, dot))).stream().anyMatch(inner::testSelf);
        }
        Object actual = property.matches("\\d+") ? property : plain(row.get(property));
        switch (cp) {
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "like":
                StringBuilder regex = new StringBuilder();
                for (char c : String.valueOf(value).toCharArray()) {
                    regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                }
                return actual != null && Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(String.valueOf(actual)).matches();
            case "=":
                return same(actual, plain(value));
            case "!=":
            case "<>":
                return !same(actual, plain(value));
            default:
                if (actual == null) {
                    return false;
                }
                int order = compare(actual, plain(value));
                return "<".equals(cp) ? order < 0 : "<=".equals(cp) ? order <= 0 : ">".equals(cp) ? order > 0 : order >= 0;
        }
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        list.replaceAll(QFilter::plain);
        return list;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) value).getLocaleValue();
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || number(other) != null && number(other).signum() == 0;
        }
        return compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            int order = ((Comparable<Object>) a).compareTo(b);
            return order;
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number || value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(String.valueOf(value));
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + (cp.startsWith("is") ? "" : " "
                + (value != null && value.getClass().isArray() ? Arrays.deepToString(new Object[]{value}) : value)));
        nested.forEach(join -> text.append(' ').append(join[0]).append(" (").append(join[1]).append(')'));
        return text.toString();
    }
}
