/*
 * Stand-in for the host platform's DateListColumn: a date column of a list; it prints its format.
 */
package kd.bos.list;

import host.Host;

public class DateListColumn extends ListColumn {
    public DateListColumn(String listFieldKey) {
        super(listFieldKey);
    }

    public void setDisplayFormatString(String format) {
        Host.get().print("column " + getListFieldKey() + " format " + format);
    }
}
