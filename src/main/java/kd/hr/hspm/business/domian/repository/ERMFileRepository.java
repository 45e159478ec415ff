package kd.hr.hspm.business.domian.repository;

import java.util.List;
import java.util.Set;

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

    /** The files of the employee, with the fields selected. */
    public static DynamicObject[] queryByEmployeeId(String fields, Long employeeId) {
        return HELPER.query(fields, new QFilter[]{new QFilter("employee", "=", employeeId)});
    }

    /** The files whose depemp is one of the ids, with the fields selected. */
    public static DynamicObject[] queryFileDysByDepempId(Set<Long> depempIds, String fields) {
        return HELPER.query(fields, new QFilter[]{new QFilter("depemp", "in", depempIds)});
    }
}
