/*
 * Stand-in for the host platform's MetadataDao: designer metadata by number. Here the id of a
 * number is the number itself when a definition ships in resources/metadata, and the runtime
 * metadata is read from that definition: a form lists its fields and embedded pages as controls,
 * an entity its fields as items.
 */
package kd.bos.metadata.dao;

import host.Metadata;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return Metadata.of(number) == null ? null : number;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        if (Metadata.of(id) == null) {
            return null;
        }
        return category == MetaCategory.Form ? new FormMetadata(id) : new EntityMetadata(id);
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return readRuntimeMeta(id, category);
    }

    public static String getNumberById(String id) {
        return Metadata.of(id) == null ? null : id;
    }
}
