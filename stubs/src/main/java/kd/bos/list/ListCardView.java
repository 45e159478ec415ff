/*
 * Stand-in for the host platform's ListCardView: the card view of a list, a panel of the card's
 * labels and columns; a column's property (e.g. "vi" 0 hides it) is printed.
 */
package kd.bos.list;

import kd.bos.form.container.Container;

public class ListCardView extends Container {
    public void setColumnProperty(String key, String property, Object value) {
        printChange("column " + key + " " + property + "=" + value);
    }
}
