/*
 * Stand-in for the host platform's IDataEntityProperty: a property of an entity, known by its name
 * and, where the entity's definition gives one, its caption.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    default LocaleString getDisplayName() {
        return null;
    }
}
