/*
 * Stand-in for the host platform's EntryProp: an entry of a header; its value on a row is the
 * entry's rows.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name) {
        super(name);
    }

    @Override
    public Object getValue(DynamicObject row) {
        return row.getDynamicObjectCollection(getName());
    }
}
