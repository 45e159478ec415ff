package kd.hr.hspm.business.domian.repository.attachment;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 标准附件类型（hspm_attachtype）
 */
public class AttachTypeRepository {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hspm_attachtype");

    /**
     * @return every attachment type with its name, enable flag and parent (null at the top level)
     */
    public static DynamicObject[] queryAll() {
        return HELPER.query("id,name,enable,parent", null);
    }
}
