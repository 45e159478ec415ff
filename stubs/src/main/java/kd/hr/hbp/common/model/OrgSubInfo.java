/*
 * Stand-in for the host platform's OrgSubInfo: an admin org a user may see, with or without its
 * sub-orgs.
 */
package kd.hr.hbp.common.model;

public class OrgSubInfo {
    private final Long orgId;
    private final boolean containsSub;
    private final String longStructNumber;

    public OrgSubInfo(Long orgId, boolean containsSub, String longStructNumber) {
        this.orgId = orgId;
        this.containsSub = containsSub;
        this.longStructNumber = longStructNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }
}
