/*
 * Stand-in for the host platform's uid source: new unique ids from the host stand-in's counter.
 */
package kd.bos.cache.ehcache.syncstatus;

import host.Host;

public class MemoryCacheSyncStatusMange {
    public static long getUid() {
        return Host.get().store().newId();
    }
}
