package kd.hr.hspm.business.domian.repository.attachment;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 附件命名规则（hspm_attachnamerule）
 */
public class AttachNameRuleRepository {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hspm_attachnamerule");

    /**
     * @return every naming rule with its separator and its segments (entryentity)
     */
    public static DynamicObject[] queryRules() {
        return HELPER.query("id,name,splitsign,entryentity", null);
    }
}
