/*
 * Stand-in for the HR permission app's data-permission service (hrcs): a user's admin-org
 * permission. Rows of "hrcs_adminorgperm" (user, org, containssub, longnumber) take it away: a
 * user with rows sees those orgs only; a user without rows sees all (granted unless a script
 * takes it away). Rows of "hrcs_dimvalueperm" (user, dim, value) do the same for the values of
 * another dimension (e.g. empgroup).
 */
package kd.hr.hrcs.business.mservice.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import host.Host;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;

public class HRCSBizDataPermissionServiceImpl {
    public AuthorizedOrgResultWithSub getUserAdminOrgsF7WithSub(Object userId, String appId, String entity, String permItem,
                                                                String property, Map<String, Object> custom) {
        List<OrgSubInfo> orgs = Host.get().store().find("hrcs_adminorgperm", new QFilter[]{new QFilter("user", "=", userId)})
                .stream()
                .map(r -> new OrgSubInfo(r.getLong("org"), r.getBoolean("containssub"), r.getString("longnumber")))
                .collect(Collectors.toList());
        return new AuthorizedOrgResultWithSub(orgs.isEmpty(), orgs);
    }

    /** The values of the dimension the user may see, ids as text; empty when the user sees all. */
    public Set<String> getUserDimValues(Object userId, String appId, String entity, String permItem, String dim) {
        return Host.get().store().find("hrcs_dimvalueperm", new QFilter[]{new QFilter("user", "=", userId), new QFilter("dim", "=", dim)})
                .stream().map(r -> r.getString("value")).collect(Collectors.toSet());
    }
}
