/*
 * Stand-in for the host platform's ComboProp: a combo field ("type": "combo" in the entity's
 * definition) with its items ("items": [{value, caption}]).
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.ComboItem;

public class ComboProp extends DynamicProperty {
    private final JSONObject definition;

    public ComboProp(JSONObject definition) {
        super(definition.getString("key"), Metadata.text(definition, "name").get("zh_CN"));
        this.definition = definition;
    }

    public List<ComboItem> getComboItems() {
        List<ComboItem> items = new ArrayList<>();
        Metadata.list(definition, "items").forEach(item -> items.add(new ComboItem(new LocaleString(item.getString("caption")), item.getString("value"))));
        return items;
    }
}
