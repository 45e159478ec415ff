/*
 * Stand-in for the host platform's MergeListColumn: a column that groups other columns under one
 * caption.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class MergeListColumn extends ListColumn {
    private final List<Control> items = new ArrayList<>();

    public MergeListColumn(String listFieldKey) {
        super(listFieldKey);
    }

    public List<Control> getItems() {
        return items;
    }
}
