/*
 * Stand-in for the host platform's AuthorizedOrgResultWithSub: the admin orgs a user may see, or
 * all of them.
 */
package kd.hr.hbp.common.model;

import java.util.List;

public class AuthorizedOrgResultWithSub {
    private final boolean hasAllOrgPerm;
    private final List<OrgSubInfo> hasPermOrgsWithSub;

    public AuthorizedOrgResultWithSub(boolean hasAllOrgPerm, List<OrgSubInfo> hasPermOrgsWithSub) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgsWithSub = hasPermOrgsWithSub;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<OrgSubInfo> getHasPermOrgsWithSub() {
        return hasPermOrgsWithSub;
    }
}
