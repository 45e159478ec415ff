/*
 * Stand-in for the host platform's BeforeF7SelectEvent: a base-data picker is about to open.
 */
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    /** The field whose picker opens: the key of the control. */
    public IDataEntityProperty getProperty() {
        return ((Control) getSource())::getKey;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The filters of the picker's list: add to it to narrow the rows offered. */
    public List<QFilter> getCustomQFilters() {
        return ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters();
    }

    public void addCustomQFilter(QFilter filter) {
        getCustomQFilters().add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
