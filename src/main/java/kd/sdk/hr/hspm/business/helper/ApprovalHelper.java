/*
 * The person's change request under preparation: the pending changes that the file pages keep
 * in the home page cache ("<group>-entrycache" JSON lists) are written to the person's draft
 * hspm_infoapproval bill, one entryentity row per change.
 */
package kd.sdk.hr.hspm.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

public class ApprovalHelper {

    /** Bill status of a change request not yet submitted. */
    private static final String DRAFT = "A";

    @SuppressWarnings("unchecked")
    public static void updateSyncCacheToDataBase(IFormView view) {
        IPageCache homeCache = PageCacheUtils.getReformHomePageCache(view);
        Long personId = HRJSONUtils.getLongValOfCustomParam(homeCache.get("personId"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_infoapproval");
        DynamicObject bill = helper.queryOne(new QFilter[]{new QFilter("person", "=", personId), new QFilter("billstatus", "=", DRAFT)});
        if (bill == null) {
            bill = helper.generateEmptyDynamicObject();
            bill.set("person", personId);
            bill.set("billstatus", DRAFT);
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        rows.clear();
        homeCache.getAll().forEach((key, value) -> {
            if (key.endsWith("-entrycache")) {
                for (Map<String, Object> change : (List<Map<String, Object>>) SerializationUtils.fromJsonString(value, List.class)) {
                    DynamicObject row = rows.addNew();
                    change.forEach((name, changed) -> row.set("entityName".equals(name) ? "entityname" : name, changed));
                }
            }
        });
        helper.saveOne(bill);
    }

    /** The person's change request in approval (any status but draft and audited), or null. */
    public static DynamicObject getInProcessWorkFlowBill(long personId) {
        return new HRBaseServiceHelper("hspm_infoapproval").queryOne(new QFilter[]{new QFilter("person", "=", personId),
            new QFilter("billstatus", "not in", new String[]{DRAFT, "C"})});
    }
}
