/*
 * Stand-in for the host platform's AfterF7SelectEvent: its source is the picker's field control.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
