/*
 * Stand-in for the host platform's MulBasedataDynamicObjectCollection: the value of a multi-select
 * base-data field (e.g. an attachment field), rows that each point at one base-data row through
 * "fbasedataid".
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType) {
        super(rowType);
    }
}
