/*
 * Stand-in for the host platform's DataMutex: a network lock on one data object for one
 * operation, held by the current user in the host stand-in's lock table.
 */
package kd.bos.mutex;

import host.Host;
import kd.bos.context.RequestContext;

public class DataMutex {
    public static DataMutex create() {
        return new DataMutex();
    }

    public boolean require(String dataObjId, String entityKey, String operationKey) {
        return Host.get().lock(entityKey + "/" + dataObjId + "/" + operationKey, "user " + RequestContext.get().getCurrUserId());
    }

    /** Releases the lock when the current user holds it. */
    public void release(String dataObjId, String entityKey, String operationKey) {
        Host.get().unlock(entityKey + "/" + dataObjId + "/" + operationKey, "user " + RequestContext.get().getCurrUserId());
    }
}
