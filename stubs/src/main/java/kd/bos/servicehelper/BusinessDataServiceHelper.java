/*
 * Stand-in for the host platform's BusinessDataServiceHelper: loads rows of an entity from the
 * host stand-in's in-memory store.
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Host.get().store().load(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Host.get().store().load(entityName, selectProperties, filters, orderBy);
    }

    /** The rows in the order given ("field [desc], ..."), at most top of them. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] rows = Host.get().store().load(entityName, selectProperties, filters, orderBy);
        return Arrays.copyOf(rows, Math.min(top, rows.length));
    }
}
