package kd.hr.hspm.business.domian.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 人员档案（hspm_ermanfile）
 */
public class ERMFileRepository {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hspm_ermanfile");

    /**
     * @return the files with these pks (name, number, person, employee, empposrel); none for null
     */
    public static DynamicObject[] queryByPkValues(List<Long> pkValues) {
        if (pkValues == null) {
            return new DynamicObject[0];
        }
        return HELPER.query("id,name,number,person,employee,empposrel", new QFilter[]{new QFilter("id", "in", pkValues)});
    }
}
