/*
 * Stand-in for the host platform's Container: a panel holding other controls, those built from
 * runtime metadata or else the keys that controls.properties lists under "<form>.<key>.items" or
 * "<key>.items", or the form's definition under "containers" (form metadata).
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.FormView;
import host.Host;
import host.Metadata;
import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        if (items.isEmpty() && getView() != null) {
            for (String item : Host.get().containerItems(getView().getEntityId(), getKey().toLowerCase()).split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(getView().getControl(item.trim()));
                }
            }
            JSONObject form = Metadata.of(((FormView) getView()).getFormId());
            JSONObject containers = form == null ? null : form.getJSONObject("containers");
            if (items.isEmpty() && containers != null && containers.containsKey(getKey().toLowerCase())) {
                containers.getJSONArray(getKey().toLowerCase()).forEach(key -> items.add(getView().getControl(key.toString())));
            }
        }
        return items;
    }
}
