/*
 * Stand-in for the host platform's ComboEdit: a combo field whose options a plug-in can set.
 */
package kd.bos.form.field;

import java.util.List;


public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        printChange("items " + items);
    }
}
