/*
 * Stand-in for the host platform's BillClosedCallBackEvent: a bill form that the list opened
 * (e.g. by "new") has closed.
 */
package kd.bos.list.events;

import java.util.EventObject;

public class BillClosedCallBackEvent extends EventObject {
    public BillClosedCallBackEvent(Object source) {
        super(source);
    }
}
