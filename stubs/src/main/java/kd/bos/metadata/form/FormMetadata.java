/*
 * Stand-in for the host platform's FormMetadata: a form's controls, one per field and embedded
 * page of its definition (host.Metadata), in that order.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    public FormMetadata(String number) {
        super(number);
    }

    public List<ControlAp<?>> getItems() {
        JSONObject form = Metadata.of(getNumber());
        List<ControlAp<?>> items = new ArrayList<>();
        for (String kind : new String[]{"fields", "embeds"}) {
            for (JSONObject item : Metadata.list(form, kind)) {
                ControlAp<?> ap = new ControlAp<>();
                ap.setKey(item.getString("key"));
                ap.setName(LocaleString.fromMap(Metadata.text(item, "name")));
                ap.setFormId(item.getString("formid"));
                items.add(ap);
            }
        }
        return items;
    }

    /** The id of the form's entity: its definition's "entity", else the form's own number. */
    public String getEntityId() {
        String entity = Metadata.of(getNumber()).getString("entity");
        return entity == null ? getNumber() : entity;
    }
}
