/*
 * Stand-in for the host platform's FieldEdit: the edit control of a field; the host makes one for
 * each field of the form's entity.
 */
package kd.bos.form.field;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        printChange("mustinput=" + mustInput);
    }

    public void addTips(Tips tips) {
        printChange("tips " + tips);
    }
}
