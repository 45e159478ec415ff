/*
 * Stand-in for the host platform's ContextMenuClickEvent: an item of a context menu was clicked.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class ContextMenuClickEvent extends EventObject {
    private final String itemKey;

    public ContextMenuClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
