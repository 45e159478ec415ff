/*
 * Stand-in for the host platform's EntityMetadata: an entity's fields, from its definition
 * (host.Metadata).
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {
    public EntityMetadata(String number) {
        super(number);
    }

    /**
     * Builds a new list from the shipped definition on every call, so edits to it are lost, unlike
     * the platform's EntityMetadata, which returns its stored items.
     */
    public List<EntityItem<?>> getItems() {
        List<EntityItem<?>> items = new ArrayList<>();
        for (JSONObject field : Metadata.list(Metadata.of(getNumber()), "fields")) {
            items.add(new Field<>(field.getString("key"), LocaleString.fromMap(Metadata.text(field, "name")),
                    field.getString("type"), field.getBooleanValue("mustinput"), field.getBooleanValue("lock"),
                    field.getString("baseentity")));
        }
        return items;
    }
}
