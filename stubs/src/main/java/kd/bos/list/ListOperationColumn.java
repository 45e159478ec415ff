/*
 * Stand-in for the host platform's ListOperationColumn: the column of row operations of a list.
 */
package kd.bos.list;

public class ListOperationColumn extends ListColumn {
    public ListOperationColumn(String listFieldKey) {
        super(listFieldKey);
    }
}
