/*
 * Stand-in for the host platform's PermissionServiceHelper: a permission item is granted unless
 * the run took it away (the runner's "setting permission.ITEM false").
 */
package kd.bos.servicehelper.permission;

import host.Host;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        boolean granted = !"false".equals(Host.get().setting("permission." + permItem));
        Host.get().print("permission " + permItem + " on " + entity + " for user " + userId + (granted ? " granted" : " refused"));
        return granted;
    }
}
