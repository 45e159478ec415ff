/*
 * Stand-in for the host platform's RequestContext: who the current user is. The runner's
 * "user" verb changes it; user 1 is signed in at start.
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    /** The current language: zh_CN. */
    public Lang getLang() {
        return Lang.zh_CN;
    }

    public String getTraceId() {
        return "trace-" + currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
