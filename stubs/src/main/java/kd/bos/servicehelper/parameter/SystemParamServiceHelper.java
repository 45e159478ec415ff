/*
 * Stand-in for the host platform's system parameters: an app's parameter is the run's setting
 * "param.APP.KEY" (the runner's "setting"), null when not set; a public parameter is the setting
 * "param.public.KEY", its value read as JSON (true, 1, "text").
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Host;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(String appId, String key) {
        return Host.get().setting("param." + appId + "." + key);
    }

    public static Map<String, Object> loadPublicParametersFromCache() {
        Map<String, Object> parameters = new HashMap<>();
        Host.get().settings().forEach((key, value) -> {
            if (key.startsWith("param.public.")) {
                parameters.put(key.substring("param.public.".length()), JSON.parse(value));
            }
        });
        return parameters;
    }
}
