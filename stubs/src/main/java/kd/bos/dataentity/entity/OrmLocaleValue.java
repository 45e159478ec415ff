/*
 * Stand-in for the host platform's OrmLocaleValue: a multilingual text, language -> text. The
 * current language is zh_CN.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class OrmLocaleValue extends LinkedHashMap<String, String> {
    public String getLocaleValue() {
        return containsKey("zh_CN") ? get("zh_CN") : values().stream().findFirst().orElse(null);
    }
}
