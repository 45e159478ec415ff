/*
 * Stand-in for the host platform's OrmLocaleValue: a multilingual text, language -> text. The
 * current language is zh_CN.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class OrmLocaleValue extends LinkedHashMap<String, String> implements ILocaleString {
    public void setItem(String locale, String text) {
        put(locale, text);
    }

    @Override
    public String getLocaleValue() {
        return containsKey("zh_CN") ? get("zh_CN") : values().stream().findFirst().orElse(null);
    }

    public String getDefaultItem() {
        return get("zh_CN");
    }
}
