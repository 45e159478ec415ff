/*
 * Stand-in for the host platform's LocaleDynamicObjectCollection: the language rows of a
 * multilingual field, each row (pkid, localeid, text) read by position. The host hands it as the
 * new value when a multilingual field changes.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    public LocaleDynamicObjectCollection(Map<String, String> texts) {
        super(new DynamicObjectType("multilanguagetext"));
        texts.forEach((locale, text) -> {
            DynamicObject row = addNew();
            row.set("pkid", null);
            row.set("localeid", locale);
            row.set("text", text);
        });
    }

    /** The row of a language, made when missing. */
    public DynamicObject getOrCreateItemByLocaleId(String localeId) {
        return stream().filter(row -> localeId.equals(row.getString("localeid"))).findFirst().orElseGet(() -> {
            DynamicObject row = addNew();
            row.set("localeid", localeId);
            return row;
        });
    }
}
