/*
 * Stand-in for the host platform's ListSelectedRow: one row chosen in a list, by its pk.
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    private final int rowKey;

    public ListSelectedRow(Object primaryKeyValue) {
        this(primaryKeyValue, 0);
    }

    public ListSelectedRow(Object primaryKeyValue, int rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.rowKey = rowKey;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
