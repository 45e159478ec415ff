/*
 * Stand-in for the host platform's QuerySelectField: a select field of a query entity; its id is
 * its alias here.
 */
package kd.bos.entity.mulentities;

import kd.bos.dataentity.entity.LocaleString;

public class QuerySelectField {
    private final String alias;
    private final LocaleString displayName;

    public QuerySelectField(String alias, LocaleString displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getId() {
        return alias;
    }

    public String getAlias() {
        return alias;
    }

    public LocaleString getLocaleDisplayName() {
        return displayName;
    }
}
