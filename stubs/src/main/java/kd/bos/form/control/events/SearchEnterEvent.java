/*
 * Stand-in for the host platform's SearchEnterEvent: a search text was entered.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {
    public SearchEnterEvent(Object source) {
        super(source);
    }
}
