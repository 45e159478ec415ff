/*
 * Stand-in for the host platform's FormMetadata: a form's controls, one per field and embedded
 * page of its definition (host.Metadata), in that order, then its top panels ("containers") with
 * the controls in them.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.embedform.EmbedFormAp;

public class FormMetadata extends AbstractMetadata {
    public FormMetadata(String number) {
        super(number);
    }

    public List<ControlAp<?>> getItems() {
        JSONObject form = Metadata.of(getNumber());
        List<ControlAp<?>> items = new ArrayList<>();
        for (String kind : new String[]{"fields", "embeds"}) {
            for (JSONObject item : Metadata.list(form, kind)) {
                ControlAp<?> ap = "embeds".equals(kind) ? new EmbedFormAp() : new ControlAp<>();
                ap.setKey(item.getString("key"));
                ap.setName(LocaleString.fromMap(Metadata.text(item, "name")));
                ap.setFormId(item.getString("formid"));
                items.add(ap);
            }
        }
        JSONObject containers = form.getJSONObject("containers");
        if (containers != null) {
            containers.keySet().stream().filter(key -> containers.values().stream().noneMatch(children -> ((List<?>) children).contains(key)))
                    .forEach(key -> items.add(container(form, containers, key, items)));
        }
        return items;
    }

    /** The id of the form's entity: its definition's "entity", else the form's own number. */
    public String getEntityId() {
        String entity = Metadata.of(getNumber()).getString("entity");
        return entity == null ? getNumber() : entity;
    }

    /**
     * A panel of "containers" with its children: a FieldsetPanelAp when "fieldsets" lists it, else a
     * FlexPanelAp; a child is a panel, else the embed or field of that key.
     */
    private static ControlAp<?> container(JSONObject form, JSONObject containers, String key, List<ControlAp<?>> controls) {
        JSONArray fieldsets = form.getJSONArray("fieldsets");
        ContainerAp<?> panel = fieldsets != null && fieldsets.contains(key) ? new FieldsetPanelAp() : new FlexPanelAp();
        panel.setKey(key);
        for (Object child : containers.getJSONArray(key)) {
            String childKey = child.toString();
            panel.getItems().add(containers.containsKey(childKey) ? container(form, containers, childKey, controls)
                    : controls.stream().filter(c -> childKey.equals(c.getKey())).findFirst().orElseGet(() -> {
                        ControlAp<?> field = new ControlAp<>();
                        field.setKey(childKey);
                        return field;
                    }));
        }
        return panel;
    }
}
