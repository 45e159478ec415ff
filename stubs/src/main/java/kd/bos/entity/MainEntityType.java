/*
 * Stand-in for the host platform's MainEntityType: the type of a form's main entity.
 */
package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, Collection<String> held) {
        super(name, held);
    }
}
