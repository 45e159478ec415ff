/*
 * Stand-in for the host platform's IDataEntityProperty: a property of an entity, known by its name
 * and, where the entity's definition gives one, its caption.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    String getName();

    default boolean getReadOnly() {
        return false;
    }

    /** The value's class: a reference field (one with a "_id" column) holds a DynamicObject. */
    default Class<?> getPropertyType() {
        return Object.class;
    }

    default LocaleString getDisplayName() {
        return null;
    }
}
