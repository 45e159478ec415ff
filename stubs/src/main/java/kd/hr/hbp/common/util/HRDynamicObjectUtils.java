/*
 * Stand-in for the host platform's HRDynamicObjectUtils: copies every property of one row onto
 * another; with a set of names to leave out, the target keeps its own pk too (a copy into a new
 * record).
 */
package kd.hr.hbp.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {
    public static void copy(DynamicObject source, DynamicObject target) {
        source.copy().getValues().forEach(target::set);
    }

    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignore) {
        source.copy().getValues().forEach((name, value) -> {
            if (!ignore.contains(name) && !"id".equals(name)) {
                target.set(name, value);
            }
        });
    }
}
