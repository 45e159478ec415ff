/*
 * Stand-in for the person-change service's PerChgBizResult (app hpfs): the result of a person
 * change, with the id of the change record it made.
 */
package kd.sdk.hr.hpfs.business.perchg.bizentity;

public class PerChgBizResult {
    private Long recordId;

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    @Override
    public String toString() {
        return "PerChgBizResult{recordId=" + recordId + "}";
    }
}
