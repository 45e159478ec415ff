/*
 * Stand-in for the host platform's ListSelectedRowCollection: the rows chosen in a list (the
 * runner's "select"), known here by their pks.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

public class ListSelectedRowCollection {
    private final List<Object> primaryKeyValues;

    public ListSelectedRowCollection(List<Object> primaryKeyValues) {
        this.primaryKeyValues = new ArrayList<>(primaryKeyValues);
    }

    public Object[] getPrimaryKeyValues() {
        return primaryKeyValues.toArray();
    }

    public int size() {
        return primaryKeyValues.size();
    }
}
