/*
 * Stand-in for the host platform's DynamicObjectType: the name of the entity that a data row
 * belongs to and its fields. The fields are the entity's definition where one ships in
 * entities.properties, else the properties the row holds.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final Collection<String> held;

    public DynamicObjectType(String name) {
        this(name, Collections.emptySet());
    }

    public DynamicObjectType(String name, Collection<String> held) {
        this.name = name;
        this.held = held;
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        String definition = Host.get().entity(name);
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (String field : definition == null ? held : Arrays.asList(definition.split(","))) {
            fields.put(field.trim(), field::trim);
        }
        return fields;
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(getAllFields().keySet());
    }
}
