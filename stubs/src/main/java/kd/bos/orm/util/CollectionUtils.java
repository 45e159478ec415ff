/*
 * Stand-in for the host platform's CollectionUtils: emptiness tests that accept null.
 */
package kd.bos.orm.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /** An array (of objects or primitives) as a list. */
    public static List<Object> arrayToList(Object array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; array != null && i < Array.getLength(array); i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }
}
