/*
 * Stand-in for the host platform's BeforeClosedEvent: fired on a form's plug-ins before it closes.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
