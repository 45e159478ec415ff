/*
 * Stand-in for the host platform's AnchorControl: the anchor bar of a form; it prints the items
 * it is given.
 */
package kd.bos.ext.form.control;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {
    public void addItems(List<AnchorItems> items) {
        printChange("anchors " + items.size() + " " + items.stream().filter(i -> !i.getTarget().isEmpty())
                .map(i -> i.getCaption() + "->" + i.getTarget()).collect(Collectors.toList()));
    }
}
