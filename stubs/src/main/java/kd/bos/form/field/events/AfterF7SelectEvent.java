/*
 * Stand-in for the host platform's AfterF7SelectEvent: its source is the picker's field control.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final List<Object> picked;

    public AfterF7SelectEvent(Object source) {
        this(source, new ArrayList<>());
    }

    public AfterF7SelectEvent(Object source, List<Object> picked) {
        super(source);
        this.picked = picked;
    }

    /** The rows picked in the list. */
    public ListSelectedRowCollection getListSelectedRowCollection() {
        return new ListSelectedRowCollection(picked);
    }

    /** Values typed into the field instead of picking: none here. */
    public List<Object> getInputValues() {
        return new ArrayList<>();
    }

    /** A pick on a header field: no entry row. */
    public int getCurrentRowIndex() {
        return -1;
    }
}
