/*
 * Stand-in for the host platform's TabPage: one page of a tab; a new title is printed.
 */
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class TabPage extends Control {
    public void setText(LocaleString text) {
        printChange("title " + text);
    }
}
