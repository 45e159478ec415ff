/*
 * Stand-in for the host platform's EntityMetadataCache: the runtime type of an entity number; a
 * query entity (its definition has "selects") gives a QueryEntityType.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        JSONObject definition = Metadata.of(number);
        if (definition == null) {
            throw new IllegalArgumentException("no metadata ships for " + number);
        }
        return definition.containsKey("selects") ? new QueryEntityType(number) : new MainEntityType(number, java.util.Collections.emptySet());
    }
}
