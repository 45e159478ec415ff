/*
 * Stand-in for the host platform's IPageCache: string values kept per opened page, and big
 * objects (serialised text) beside them.
 */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    default void batchRemove(java.util.List<String> keys) {
        keys.forEach(this::remove);
    }

    Map<String, String> getAll();

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);
}
