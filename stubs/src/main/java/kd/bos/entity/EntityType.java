/*
 * Stand-in for the host platform's EntityType: the type of an entity or of one of its entries.
 */
package kd.bos.entity;

import java.util.Collections;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name, Collections.emptySet());
    }
}
