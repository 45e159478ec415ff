/*
 * Stand-in for the host platform's AbstractElement: an element of form or entity metadata, by key.
 */
package kd.bos.metadata;

public abstract class AbstractElement {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
