/*
 * Stand-in for the host platform's MetadataServiceHelper: the runtime metadata of an entity, from
 * the definitions that ship in resources.
 */
package kd.bos.servicehelper;

import java.util.Collections;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity, Collections.emptyList());
    }
}
