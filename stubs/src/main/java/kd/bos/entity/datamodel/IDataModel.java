/*
 * Stand-in for the host platform's IDataModel: the data of an opened form, a header row with its
 * entries. host.DataModel implements it; setValue fires propertyChanged unless inside
 * beginInit/endInit.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject row);

    void deleteEntryRow(String entryKey, int row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    MainEntityType getDataEntityType();

    boolean getDataChanged();

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void moveEntryRowsUp(String entryKey, int[] rows);

    void moveEntryRowsDown(String entryKey, int[] rows);

    void updateCache();

    void beginInit();

    void endInit();

    /** Tells the client the rows of the entry changed in place. */
    void updateEntryCache(DynamicObjectCollection rows);

    void setDataChanged(boolean changed);

    boolean isDataChanged();
    String getChangeDesc();
}
