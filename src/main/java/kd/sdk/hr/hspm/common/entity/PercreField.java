/*
 * The fields a credential page shows for one credential type.
 */
package kd.sdk.hr.hspm.common.entity;

import java.util.Set;

public class PercreField {
    private final Set<String> fieldSet;

    public PercreField(Set<String> fieldSet) {
        this.fieldSet = fieldSet;
    }

    public Set<String> getFieldSet() {
        return fieldSet;
    }
}
