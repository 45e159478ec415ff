/*
 * Stand-in for the host platform's Tab: a tab control. Selecting a page (by code or by the
 * runner's "tab") tells its listeners.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void selectTab(String tabKey) {
        printChange("selected " + tabKey);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(new TabSelectEvent(this, tabKey)));
    }
}
