/*
 * Stand-in for the host platform's PermCommonUtil: whether buttons the user has no permission
 * for are hidden, a system setting (the runner's "setting nopermbtnhide false" turns it off).
 */
package kd.bos.permission.cache.util;

import host.Host;

public class PermCommonUtil {
    public static boolean isEnableNoPermBtnHide() {
        return !"false".equals(Host.get().setting("nopermbtnhide"));
    }
}
