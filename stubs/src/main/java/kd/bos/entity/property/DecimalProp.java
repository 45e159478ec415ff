/*
 * Stand-in for the host platform's DecimalProp: a decimal field and its scale (a field with
 * "scale" in its metadata definition).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    private final int scale;

    public DecimalProp(String name, int scale) {
        super(name);
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }
}
