/*
 * Stand-in for the host platform's DynamicObject: a schemaless, map-backed data row. Any property
 * can be set and read; a reference is a nested DynamicObject, an entry a DynamicObjectCollection,
 * and a dotted name ("parent.id") reads through references. The pk is the property "id".
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DataStorage getDataStorage() {
        return new DataStorage(this);
    }

    /** The row's type: the entity's definition where one ships, else the properties the row holds. */
    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(type.getName(), values.keySet());
    }

    public DynamicObjectType getDynamicObjectType() {
        return getDataEntityType();
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && values.get(name.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, dot))).get(name.substring(dot + 1));
        }
        return null;
    }

    /** The value of the index-th property, in the order they were set. */
    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof Map) {
            return getLocaleString(name).getLocaleValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return toNumber(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    /** A multilingual value, or null; a plain text or a language map set on the row becomes one. */
    @SuppressWarnings("unchecked")
    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof OrmLocaleValue) {
            return (OrmLocaleValue) value;
        }
        OrmLocaleValue text = new OrmLocaleValue();
        if (value instanceof Map) {
            ((Map<String, Object>) value).forEach((k, v) -> text.put(k, v == null ? null : String.valueOf(v)));
        } else {
            text.put("zh_CN", String.valueOf(value));
        }
        if (name.indexOf('.') < 0) {
            values.put(name, text);
        }
        return text;
    }

    /** A date, or text in the form yyyy-MM-dd (with a time after it). */
    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return new SimpleDateFormat(((String) value).length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse((String) value);
            } catch (ParseException e) {
                throw new IllegalArgumentException(name + " is no date: " + value, e);
            }
        }
        return value instanceof Long ? new Date((Long) value) : (Date) (value instanceof Date ? value : null);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && name.indexOf('.') < 0) {
            value = new DynamicObjectCollection(new DynamicObjectType(name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** The host's view of all properties, in the order they were set. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** A deep copy: nested rows and entries are copied too, so the store and a model never share state. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((k, v) -> copy.values.put(k, copyValue(v)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(source.getDynamicObjectType());
            source.forEach(row -> copy.add(row.copy()));
            return copy;
        }
        if (value instanceof OrmLocaleValue) {
            OrmLocaleValue copy = new OrmLocaleValue();
            copy.putAll((OrmLocaleValue) value);
            return copy;
        }
        return value;
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(String.valueOf(value));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
