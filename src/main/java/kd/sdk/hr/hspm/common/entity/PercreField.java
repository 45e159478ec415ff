/*
 * The fields a credential page shows for one credential type, and on mobile the background images
 * of its face and reverse pictures (no reverse image: the credential has one picture).
 */
package kd.sdk.hr.hspm.common.entity;

import java.util.Set;

public class PercreField {
    private final Set<String> fieldSet;
    private String mobileFaceUrl;
    private String mobileReverseUrl;

    public PercreField(Set<String> fieldSet) {
        this.fieldSet = fieldSet;
    }

    public PercreField(Set<String> fieldSet, String mobileFaceUrl, String mobileReverseUrl) {
        this.fieldSet = fieldSet;
        this.mobileFaceUrl = mobileFaceUrl;
        this.mobileReverseUrl = mobileReverseUrl;
    }

    public Set<String> getFieldSet() {
        return fieldSet;
    }

    public String getMobileFaceUrl() {
        return mobileFaceUrl;
    }

    public String getMobileReverseUrl() {
        return mobileReverseUrl;
    }
}
