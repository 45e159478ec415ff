/*
 * Stand-in for the host platform's Container: a panel holding other controls, those built from
 * runtime metadata or else the keys that controls.properties lists under "<form>.<key>.items" or
 * "<key>.items" (form metadata).
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import host.Host;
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
        }
        return items;
    }
}
