/*
 * Stand-in for the host platform's MuliLangTextProp: a multilingual text field (type "mullang" in
 * the entity's definition).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {
    public MuliLangTextProp(String name, String displayName) {
        super(name, displayName);
    }
}
