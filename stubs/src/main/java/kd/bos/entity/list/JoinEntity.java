/*
 * Stand-in for the host platform's JoinEntity: an entity joined into a query under an alias.
 */
package kd.bos.entity.list;

import kd.bos.dataentity.entity.LocaleString;

public class JoinEntity {
    private final String alias;
    private final String entityName;
    private final LocaleString displayName;

    public JoinEntity(String alias, String entityName, LocaleString displayName) {
        this.alias = alias;
        this.entityName = entityName;
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public String getEntityName() {
        return entityName;
    }

    public LocaleString getLocaleDisplayName() {
        return displayName;
    }
}
