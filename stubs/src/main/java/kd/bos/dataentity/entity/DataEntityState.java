/*
 * Stand-in for the host platform's DataEntityState: which properties of a row the user changed
 * since its data were last marked unchanged (the host's model keeps this).
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityState {
    private final Set<String> changed = new LinkedHashSet<>();

    public List<IDataEntityProperty> getBizChangedProperties() {
        return changed.stream().map(name -> new DynamicProperty(name)).collect(Collectors.toList());
    }

    /** The host marks a property changed, or all unchanged. */
    public void setBizChanged(String name, boolean bizChanged) {
        if (bizChanged) {
            changed.add(name);
        } else {
            changed.clear();
        }
    }
}
