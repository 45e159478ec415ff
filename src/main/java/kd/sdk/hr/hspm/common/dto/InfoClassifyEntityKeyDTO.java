/*
 * The keys of an info-classify record: the entity its attachments belong to.
 */
package kd.sdk.hr.hspm.common.dto;

public class InfoClassifyEntityKeyDTO {
    private final String sourceKey;

    public InfoClassifyEntityKeyDTO(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public String getSourceKey() {
        return sourceKey;
    }
}
