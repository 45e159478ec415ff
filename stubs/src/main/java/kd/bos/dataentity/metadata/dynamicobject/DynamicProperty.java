/*
 * Stand-in for the host platform's DynamicProperty: one property of a type, read and written on a
 * row by name. setValueFast writes without any change event.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Object getValue(DynamicObject row) {
        return row.get(name);
    }

    public void setValueFast(DynamicObject row, Object value) {
        row.set(name, value);
    }
}
