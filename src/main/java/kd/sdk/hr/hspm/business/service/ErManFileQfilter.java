/*
 * The current user's data permission on the file pages, from the HR permission app (hrcs): the
 * admin orgs the user may see and the values of the other permission dimensions (employee group,
 * managing scope).
 */
package kd.sdk.hr.hspm.business.service;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.DimValueResult;

public class ErManFileQfilter {
    /** The permission item of viewing files. */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    public static AuthorizedOrgResult getAdminOrgAuth(String entity, String permField) {
        AuthorizedOrgResultWithSub result = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService("hrcs",
            "IHRCSBizDataPermissionService", "getUserAdminOrgsF7WithSub", new Object[]{RequestContext.get().getCurrUserId(),
                "hspm", entity, VIEW_PERM_ITEM, permField, new HashMap<String, Object>(1)});
        List<Long> orgIds = result.getHasPermOrgsWithSub().stream().map(org -> org.getOrgId()).collect(Collectors.toList());
        return new AuthorizedOrgResult(result.isHasAllOrgPerm(), orgIds);
    }

    @SuppressWarnings("unchecked")
    public static DimValueResult getFieldMapQFilter(String entity, String permField) {
        Set<String> values = (Set<String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
            "getUserDimValues", new Object[]{RequestContext.get().getCurrUserId(), "hspm", entity, VIEW_PERM_ITEM, permField});
        return new DimValueResult(values.isEmpty(), values);
    }
}
