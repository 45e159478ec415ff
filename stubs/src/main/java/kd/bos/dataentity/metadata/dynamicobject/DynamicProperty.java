/*
 * Stand-in for the host platform's DynamicProperty: one property of a type, read and written on a
 * row by name, with the caption its definition gives. setValueFast writes without any change event.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private String caption;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public DynamicProperty(String name, String caption) {
        this(name);
        this.caption = caption;
    }

    @Override
    public LocaleString getDisplayName() {
        return caption == null ? null : new LocaleString(caption);
    }

    @Override
    public String getName() {
        return name;
    }

    public Object getValue(DynamicObject row) {
        return row.get(name);
    }

    public void setValue(DynamicObject row, Object value) {
        row.set(name, value);
    }

    public void setValueFast(DynamicObject row, Object value) {
        row.set(name, value);
    }
}
