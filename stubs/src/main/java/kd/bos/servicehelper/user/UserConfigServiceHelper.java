/*
 * Stand-in for the host platform's UserConfigServiceHelper: a user's stored settings of a form
 * (list columns and the like). The host keeps none, so clearing one is only printed.
 */
package kd.bos.servicehelper.user;

import host.Host;

public class UserConfigServiceHelper {
    public static void clearSetting(long userId, String formId) {
        Host.get().print("user setting of " + formId + " cleared for user " + userId);
    }
}
