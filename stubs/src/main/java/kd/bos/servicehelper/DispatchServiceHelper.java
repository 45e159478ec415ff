/*
 * Stand-in for the host platform's DispatchServiceHelper: calls another app's service by name,
 * served in-process as HRMServiceHelper serves it.
 */
package kd.bos.servicehelper;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        return HRMServiceHelper.invokeBizService(cloud, app, service, method, args);
    }
}
