/*
 * Stand-in for the host platform's system parameters: an app's parameter is the run's setting
 * "param.APP.KEY" (the runner's "setting"), null when not set.
 */
package kd.bos.servicehelper.parameter;

import host.Host;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(String appId, String key) {
        return Host.get().setting("param." + appId + "." + key);
    }
}
