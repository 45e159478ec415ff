/*
 * Stand-in for the host platform's AbstractColumnDesc: a list column, known by its field key.
 */
package kd.bos.entity.list.column;

public class AbstractColumnDesc {
    private final String key;

    public AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getFieldKey() {
        return key;
    }
}
