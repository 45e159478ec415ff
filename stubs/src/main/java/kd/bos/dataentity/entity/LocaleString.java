/*
 * Stand-in for the host platform's LocaleString: a multilingual caption, language -> text. The
 * current language is zh_CN; a caption made from one text holds it in zh_CN.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    public LocaleString() {
    }

    public LocaleString(String value) {
        put("zh_CN", value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString text = new LocaleString();
        text.putAll(map);
        return text;
    }

    @Override
    public String getLocaleValue() {
        return containsKey("zh_CN") ? get("zh_CN") : values().stream().findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
