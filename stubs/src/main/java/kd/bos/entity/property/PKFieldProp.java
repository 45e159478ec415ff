/*
 * Stand-in for the host platform's PKFieldProp: the pk property of an entity ("id"); its
 * comparator tells an empty pk (null or 0).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class PKFieldProp {
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).getPkValue();
    }

    public ValueComparator getValueComparator() {
        return value -> value == null || "0".equals(String.valueOf(value));
    }

    /** Whether a value equals the pk's empty value. */
    public interface ValueComparator {
        boolean compareValue(Object value);
    }
}
