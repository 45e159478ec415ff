/*
 * Stand-in for the host platform's BasedataEdit: a base-data field; the runner's "f7" opens its
 * picker: the before-F7 listeners add filters, then the picker list is printed with them.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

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
        }
    }
}
