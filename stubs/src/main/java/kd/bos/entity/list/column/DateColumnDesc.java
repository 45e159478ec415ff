/*
 * Stand-in for the host platform's DateColumnDesc: a list column of dates.
 */
package kd.bos.entity.list.column;

public class DateColumnDesc extends AbstractColumnDesc {
    public DateColumnDesc(String key) {
        super(key);
    }
}
