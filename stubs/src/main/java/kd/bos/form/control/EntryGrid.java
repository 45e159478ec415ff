/*
 * Stand-in for the host platform's EntryGrid: the grid of an entry, whose key is the entry's. It
 * shows the model's rows of that entry; setCellStyle prints the coloured cells.
 */
package kd.bos.form.control;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;

public class EntryGrid extends Control {
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public void setCellStyle(List<CellStyle> styles) {
        printChange("cell styles " + styles);
    }
}
