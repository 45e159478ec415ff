/*
 * Stand-in for the host platform's BasedataProp: a base-data field (one with "baseentity" in the
 * entity's definition).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String displayName) {
        super(name, displayName);
    }
}
