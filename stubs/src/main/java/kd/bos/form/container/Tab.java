/*
 * Stand-in for the host platform's Tab: a tab control. Selecting a page (by code or by the
 * runner's "tab") tells its listeners. Its pages are the controls built at runtime, else those
 * that the form's metadata lists.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.FormView;
import host.Metadata;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The pages: those built at runtime, else those the form's metadata lists ("containers"). */
    @Override
    public List<Control> getItems() {
        List<Control> items = super.getItems();
        if (!items.isEmpty() || getView() == null) {
            return items;
        }
        List<Control> pages = new ArrayList<>();
        JSONObject form = Metadata.of(((FormView) getView()).getFormId());
        JSONObject containers = form == null ? null : form.getJSONObject("containers");
        if (containers != null && containers.containsKey(getKey())) {
            containers.getJSONArray(getKey()).forEach(key -> pages.add(getView().getControl(key.toString())));
        }
        return pages;
    }

    /** The selected page; the first one until another is selected. */
    public String getCurrentTab() {
        if (currentTab == null && !getItems().isEmpty()) {
            currentTab = getItems().get(0).getKey();
        }
        return currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        printChange("active " + tabKey);
    }

    public void selectTab(String tabKey) {
        currentTab = tabKey;
        printChange("selected " + tabKey);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(new TabSelectEvent(this, tabKey)));
    }
}
