/*
 * Stand-in for the host platform's storage of a row's values: the value a row holds for a
 * property.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataStorage {
    private final DynamicObject row;

    DataStorage(DynamicObject row) {
        this.row = row;
    }

    public Object getLocalValue(IDataEntityProperty property) {
        return row.get(property.getName());
    }
}
