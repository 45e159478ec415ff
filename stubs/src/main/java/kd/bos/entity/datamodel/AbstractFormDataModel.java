/*
 * Stand-in for the host platform's AbstractFormDataModel: the form data model with its batch entry
 * calls; host.DataModel is the one implementation.
 */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    public abstract void deleteEntryData(String entryKey);

    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
