/*
 * Stand-in for the host platform's LoadDataEventArgs: the load of a form's data by pk; a plug-in
 * may hand in the data entity itself, else the host loads the row from the store.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class LoadDataEventArgs extends EventObject {
    private final Object pkId;
    private DynamicObject dataEntity;

    public LoadDataEventArgs(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }
}
