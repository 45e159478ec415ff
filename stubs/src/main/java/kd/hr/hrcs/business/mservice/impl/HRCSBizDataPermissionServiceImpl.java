/*
 * Stand-in for the HR permission app's data-permission service (hrcs): a user's admin-org
 * permission. Rows of "hrcs_adminorgperm" (user, org, containssub, longnumber) take it away: a
 * user with rows sees those orgs only; a user without rows sees all (granted unless a script
 * takes it away).
 */
package kd.hr.hrcs.business.mservice.impl;

import java.util.List;
import java.util.Map;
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
}
