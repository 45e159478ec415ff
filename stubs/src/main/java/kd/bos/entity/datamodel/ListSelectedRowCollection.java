/*
 * Stand-in for the host platform's ListSelectedRowCollection: the rows chosen in a list (the
 * runner's "select"), known here by their pks.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public ListSelectedRowCollection() {
    }

    /** The rows of the pks, their row keys their places in the list. */
    public ListSelectedRowCollection(List<Object> primaryKeyValues) {
        primaryKeyValues.forEach(pk -> add(new ListSelectedRow(pk, size())));
    }

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
