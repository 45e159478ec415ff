/*
 * Stand-in for the host platform's MainEntityType: the type of a form's main entity.
 */
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.EntryProp;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, Collection<String> held) {
        super(name, held);
    }

    /** The entity's entries by key, each as its own type. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        getProperties().stream().filter(p -> p instanceof EntryProp).forEach(p -> entities.put(p.getName(), new EntityType(p.getName())));
        return entities;
    }
}
