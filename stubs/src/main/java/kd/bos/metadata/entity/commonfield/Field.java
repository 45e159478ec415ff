/*
 * Stand-in for the host platform's Field: a field of entity metadata.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    public Field(String key, LocaleString name, String fieldType, boolean mustInput, boolean lock, String baseEntityId) {
        super(key, name, fieldType, mustInput, lock, baseEntityId);
    }
}
