/*
 * Stand-in for the host platform's AbstractListPlugin: the base of list plug-ins. A list hears its
 * toolbar "toolbarap" and may add filters before its rows are read from the store.
 */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListSelectedRowCollection;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    public void setFilter(SetFilterEvent e) {
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }
}
