/*
 * Stand-in for the host platform's AbstractListPlugin: the base of list plug-ins. A list hears its
 * toolbar "toolbarap" and may add filters before its rows are read from the store.
 */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.mvc.list.ListView;

/**
 * registerListener listens to the toolbar "toolbarap". reload and getCurrentListAllRowCollection
 * cast the view to ListView, and getFocusRowPkId and getSelectedRows cast it to IListView, so any
 * other view throws ClassCastException. The other hooks do nothing.
 */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void billClosedCallBack(BillClosedCallBackEvent e) {
    }

    /** Reads the list's rows again. */
    protected void reload() {
        ((ListView) getView()).refresh();
    }

    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return ((ListView) getView()).getCurrentListAllRowCollection();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }
}
