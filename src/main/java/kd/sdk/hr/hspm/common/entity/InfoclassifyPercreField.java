/*
 * The layout of one credential type: the fields it shows and the sample images of its two sides.
 */
package kd.sdk.hr.hspm.common.entity;

import java.util.Set;

public class InfoclassifyPercreField extends PercreField {
    private final String faceUrl;
    private final String reverseUrl;

    public InfoclassifyPercreField(Set<String> fieldSet, String faceUrl, String reverseUrl) {
        super(fieldSet);
        this.faceUrl = faceUrl;
        this.reverseUrl = reverseUrl;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public String getReverseUrl() {
        return reverseUrl;
    }
}
