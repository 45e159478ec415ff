/*
 * Stand-in for the host platform's HRPageCache: objects kept in a view's page cache as JSON text.
 */
package kd.hr.hbp.common.cache;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class HRPageCache {
    private final IPageCache pageCache;

    public HRPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public void put(String key, Object value) {
        pageCache.put(key, value == null ? null : SerializationUtils.toJsonString(value));
    }

    public <T> T get(String key, Class<T> type) {
        return SerializationUtils.fromJsonString(pageCache.get(key), type);
    }
}
