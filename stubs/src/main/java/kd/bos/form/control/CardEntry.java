/*
 * Stand-in for the host platform's CardEntry: an entry shown as cards, whose fields can be shown
 * or hidden row by row. Here the changes are printed.
 */
package kd.bos.form.control;

import java.util.Arrays;

public class CardEntry extends Control {
    public void setChildVisible(boolean visible, int row, String... keys) {
        printChange("row " + row + " " + Arrays.toString(keys) + " visible=" + visible);
    }
}
