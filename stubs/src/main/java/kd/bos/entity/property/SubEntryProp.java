/*
 * Stand-in for the host platform's SubEntryProp: a sub-entry held by each row of an entry.
 */
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
    public SubEntryProp(String name) {
        super(name);
    }
}
