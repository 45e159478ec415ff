/*
 * Compares the values of two rows of an entity, field by field, for the revise pages' message of
 * what a save changed.
 */
package kd.sdk.hr.hspm.business.revise.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicConvertUtils {

    /** One field of the two rows: same or not, with the values before (a) and after (b) as text. */
    public static CompareResult getCompareResult(IDataEntityProperty property, DynamicObject before, DynamicObject after) {
        CompareResult result = new CompareResult();
        result.setPropKey(property.getName());
        result.setPropType(property.getClass().getName());
        Object beforeValue = value(before.get(property.getName()));
        Object afterValue = value(after.get(property.getName()));
        result.setSame(Objects.equals(beforeValue, afterValue));
        result.setBeforeValue(beforeValue == null ? null : String.valueOf(beforeValue));
        result.setAfterValue(afterValue == null ? null : String.valueOf(afterValue));
        return result;
    }

    /** Two references to versioned base data are the same when they name the same business object (boid, else id). */
    public static boolean compareBoBaseDataCol(DynamicObject a, DynamicObject b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Objects.equals(boId(a), boId(b));
    }

    private static Object boId(DynamicObject data) {
        return data.get("boid") != null ? data.getLong("boid") : data.getLong("id");
    }

    /** A reference counts by its id, a number by its value, a date by its day and time. */
    private static Object value(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue() == null ? null : ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return new BigDecimal(String.valueOf(value)).stripTrailingZeros();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return "".equals(value) ? null : value;
    }

    public static class CompareResult {
        private String propKey;
        private String propType;
        private boolean same;
        private String beforeValue;
        private String afterValue;

        public String getPropKey() {
            return propKey;
        }

        public void setPropKey(String propKey) {
            this.propKey = propKey;
        }

        public void setPropType(String propType) {
            this.propType = propType;
        }

        public boolean isSame() {
            return same;
        }

        public void setSame(boolean same) {
            this.same = same;
        }

        public void setBeforeValue(String beforeValue) {
            this.beforeValue = beforeValue;
        }

        public void setAfterValue(String afterValue) {
            this.afterValue = afterValue;
        }
    }
}
