/*
 * Looks up hspm_ermanfile records through one static helper built once for the class and shared by
 * all calls.
 */
package kd.sdk.hr.hspm.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 人员档案（hspm_ermanfile）
 */
public class ErmanFileRepository {
    private static final HRBaseServiceHelper ERMANFILE_HELPER = new HRBaseServiceHelper("hspm_ermanfile");

    /**
     * 人员的主档案（isprimary），没有时为 null
     */
    public static DynamicObject getPrimaryErmanFile(Long personId) {
        // Both filters apply together: the person's id and isprimary "1".
        return ERMANFILE_HELPER.queryOne(new QFilter[]{new QFilter("person.id", "=", personId), new QFilter("isprimary", "=", "1")});
    }
}
