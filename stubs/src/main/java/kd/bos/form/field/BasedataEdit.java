/*
 * Stand-in for the host platform's BasedataEdit: a base-data field; the runner's "f7" opens its
 * picker: the before-F7 listeners add filters, then the picker list is printed with them. On a
 * form, click opens the picker of the field's base entity (its definition's "baseentity") and
 * prints the rows it lists; the runner's "f7 KEY IDS" picks rows from it, sets the field and tells
 * the after-F7 listeners.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.Metadata;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Opens the picker of base-data ENTITY as a list over the store, with the filters the listeners add. */
    public void fireF7(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, parameter);
        new ArrayList<>(listeners).forEach(l -> l.beforeF7Select(event));
        if (!event.isCancel()) {
            Host.get().open(parameter, (host.FormView) getView());
        } else {
            Host.get().print("f7 " + getKey() + " cancelled, filter " + parameter.getListFilterParameter().getQFilters());
        }
    }

    /** The field's property, with the must-input flag of its definition. */
    public IDataEntityProperty getProperty() {
        JSONObject field = Metadata.field(getView().getModel().getDataEntityType().getName(), getKey());
        return new BasedataProp(getKey(), field != null && field.getBooleanValue("mustinput"));
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    /** A click on the field opens its picker. */
    @Override
    public void fireClick() {
        super.fireClick();
        click();
    }

    /** Opens the picker on a form: the rows it lists. */
    public void click() {
        List<Object> ids = new ArrayList<>();
        pickerRows().forEach(row -> ids.add(row.getPkValue()));
        printChange("f7 list " + ids);
    }

    private List<DynamicObject> pickerRows() {
        String entity = Metadata.field(getView().getModel().getDataEntityType().getName(), getKey()).getString("baseentity");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, parameter);
        new ArrayList<>(listeners).forEach(l -> l.beforeF7Select(event));
        return Host.get().store().find(entity, parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
    }

    /** The user picks these rows in the picker: rows it does not list are refused. */
    public void pick(List<Object> pks) {
        List<DynamicObject> picked = new ArrayList<>();
        for (DynamicObject row : pickerRows()) {
            if (pks.contains(row.getPkValue())) {
                picked.add(row);
            }
        }
        if (picked.size() < pks.size()) {
            printChange("f7 refused: not all of " + pks + " are listed");
            return;
        }
        getView().getModel().setValue(getKey(), value(picked));
        new ArrayList<>(afterListeners).forEach(l -> l.afterF7Select(new AfterF7SelectEvent(this, pks)));
    }

    protected Object value(List<DynamicObject> picked) {
        return picked.isEmpty() ? null : picked.get(0);
    }
}
