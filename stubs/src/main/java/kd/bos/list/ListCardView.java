/*
 * Stand-in for the host platform's ListCardView: the card view of a list; a column's property
 * (e.g. "vi" 0 hides it) is printed.
 */
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListCardView extends Control {
    public void setColumnProperty(String key, String property, Object value) {
        printChange("column " + key + " " + property + "=" + value);
    }
}
