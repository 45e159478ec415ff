/*
 * Stand-in for the host platform's HRMServiceHelper: calls a microservice by name. The service
 * I<Name> of app APP in cloud CLOUD is served in-process by the class
 * kd.CLOUD.APP.business.mservice.impl.<Name>Impl, the method found by name and argument count.
 */
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.Method;

public class HRMServiceHelper {
    /** A service of another HR app: as invokeBizService in cloud "hr". */
    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return invokeBizService("hr", app, service, method, args);
    }

    public static Object invokeHRService(String app, String service, String method, Object[] args) {
        return invokeBizService("hr", app, service, method, args);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        try {
            Class<?> type = Class.forName("kd." + cloud + "." + app + ".business.mservice.impl." + service.substring(1) + "Impl");
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no method " + method + " in " + service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + app + "." + service + "." + method, e);
        }
    }
}
