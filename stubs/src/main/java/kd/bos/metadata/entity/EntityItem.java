/*
 * Stand-in for the host platform's EntityItem: one field of an entity's designer metadata, with
 * its caption, kind, must-input and lock flags and referenced entity.
 */
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;

public class EntityItem<T> extends AbstractElement {
    private final String key;
    private final LocaleString name;
    private final String fieldType;
    private final boolean mustInput;
    private final boolean lock;
    private final String baseEntityId;

    public EntityItem(String key, LocaleString name, String fieldType, boolean mustInput, boolean lock, String baseEntityId) {
        this.key = key;
        this.name = name;
        this.fieldType = fieldType;
        this.mustInput = mustInput;
        this.lock = lock;
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    /** The kind of field: text, boolean, date, combo, basedata, picture, attachment, ... */
    public String getFieldType() {
        return fieldType;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public boolean isLock() {
        return lock;
    }

    /** The entity a base-data field refers to, else null. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
