/*
 * Stand-in for the host platform's JSONUtils: JSON text to objects and back (fastjson); a map or
 * list comes back as plain Java maps and lists, as SerializationUtils gives them.
 */
package kd.bos.util;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;

public class JSONUtils {
    public static <T> T cast(String text, Class<T> type) throws IOException {
        if (Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
            return SerializationUtils.fromJsonString(text, type);
        }
        return JSON.parseObject(text, type);
    }

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}
