/*
 * Stand-in for the host platform's DateProp: a date field (type "date" in the entity's
 * definition); its values are dates.
 */
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {
    public DateProp(String name, String displayName) {
        super(name, displayName);
    }

    @Override
    public Class<?> getPropertyType() {
        return Date.class;
    }
}
