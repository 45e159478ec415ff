/*
 * Stand-in for the host platform's BasedataProp: a base-data field (one with "baseentity" in the
 * entity's definition), with its must-input flag from the definition.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private boolean mustInput;
    private String baseEntity;

    public BasedataProp(String name, String displayName) {
        super(name, displayName);
    }

    public BasedataProp(String name, String displayName, String baseEntity) {
        super(name, displayName);
        this.baseEntity = baseEntity;
    }

    /** The type of the referenced base data. */
    public DynamicObjectType getComplexType() {
        return new DynamicObjectType(baseEntity);
    }

    public BasedataProp(String name, boolean mustInput) {
        super(name);
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
