/*
 * Stand-in for the host platform's Toolbar: a bar of items; the runner's "item" fires its item
 * click listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> listeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    /** The host's click on one item of this bar. */
    public void fireItemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, itemKey);
        new ArrayList<>(listeners).forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            Host.get().print("item " + itemKey + " cancelled");
            return;
        }
        new ArrayList<>(listeners).forEach(l -> l.itemClick(new ItemClickEvent(this, itemKey, itemKey)));
    }
}
