/*
 * Stand-in for the host platform's ORM: here only new ids, from the store's counter.
 */
package kd.bos.orm;

import host.Host;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Host.get().store().newId();
    }
}
