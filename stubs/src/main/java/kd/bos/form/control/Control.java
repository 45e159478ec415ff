/*
 * Stand-in for the host platform's Control: a control of an opened form, made on demand by key.
 * Here it keeps its click listeners (the runner's "click" fires them) and its metadata's
 * invisible flag.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import host.FormView;
import host.Host;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private boolean invisible;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private boolean visible = true;
    private boolean enable = true;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setVisibleIntegerVal(int visible) {
        printChange("visible value " + visible);
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        printChange("visible=" + visible);
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
        printChange("enable=" + enable);
    }

    /** The host's click on this control: beforeClick on the form's plug-ins, then every registered listener. */
    public void fireClick() {
        if (view instanceof FormView) {
            ((FormView) view).fire(p -> p.beforeClick(new BeforeClickEvent(this)));
        }
        new ArrayList<>(clickListeners).forEach(l -> l.click(new EventObject(this)));
    }

    /** Prints a change the plug-in code made to this control. */
    protected void printChange(String change) {
        Host.get().print("control " + key + " " + change);
    }
}
