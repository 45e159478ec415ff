/*
 * Stand-in for the host platform's MutexHelper: releases the locks that the current user holds
 * (taken for the view) in the host stand-in's lock table.
 */
package kd.bos.form.operate;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;

public class MutexHelper {
    public static void release(IFormView view) {
        Host.get().release("user " + RequestContext.get().getCurrUserId());
    }
}
