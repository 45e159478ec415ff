/*
 * Stand-in for the host platform's UserServiceHelper: a user's information, read from the
 * bos_user rows of the host stand-in's store.
 */
package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class UserServiceHelper {
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = Host.get().store().get("bos_user", userId);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", userId);
        if (user != null) {
            info.putAll(user.getValues());
        }
        return info;
    }
}
