/*
 * Stand-in for the host platform's EntryGrid: the grid of an entry, whose key is the entry's. It
 * shows the model's rows of that entry; setCellStyle prints the coloured cells. It keeps the
 * selected rows (the runner's "rows" selects them and fires the row-click listeners); selecting
 * rows also focuses the first of them in the model, so that sub-entries follow it.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public void setCellStyle(List<CellStyle> styles) {
        printChange("cell styles " + styles);
    }

    public String getEntryKey() {
        return getKey();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects the rows; -1 alone clears the selection. */
    public void selectRows(int... rows) {
        selectRows = rows.length == 1 && rows[0] < 0 ? new int[0] : rows.clone();
        if (selectRows.length > 0) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), selectRows[0]);
        }
        printChange("selected rows " + Arrays.toString(selectRows));
    }

    /** Selects the rows with the focus on one of them. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    /** The runner's "rows": the user selects rows, then the row-click listeners hear it. */
    public void fireSelect(int[] rows) {
        selectRows(rows);
        RowClickEvent event = new RowClickEvent(this, rows.length == 0 ? -1 : rows[0]);
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(event));
    }
}
