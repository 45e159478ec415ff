/*
 * Stand-in for the host platform's ListDataProvider: reads a page of a list's rows; here the rows
 * the list's query found, which the host hands it.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {
    private List<DynamicObject> rows = new ArrayList<>();

    /** The rows of the list's query (host side). */
    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    /** The rows from start, at most limit of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
        return page;
    }
}
