/*
 * Tells whether an object's entity type declares a property; a null object counts as lacking it.
 */
package kd.sdk.hr.hspm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 数据实体的属性
 */
public class PropertyHelper {
    public static boolean existProperty(DynamicObject dynamicObject, String property) {
        return dynamicObject != null && dynamicObject.getDataEntityType().getProperties().containsKey(property);
    }
}
