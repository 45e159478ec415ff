/*
 * The items of a combo field of an entity, from the entity's metadata.
 */
package kd.sdk.hr.hspm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ComboItemUtil {
    public static List<ComboItem> getComboItem(String entity, String field) {
        IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(entity).getAllFields().get(field);
        return property instanceof ComboProp ? ((ComboProp) property).getComboItems() : new ArrayList<>();
    }

    /** The item of the value, or null. */
    public static ComboItem findByVaue(String entity, String field, String value) {
        return getComboItem(entity, field).stream().filter(item -> item.getValue().equals(value)).findFirst().orElse(null);
    }
}
