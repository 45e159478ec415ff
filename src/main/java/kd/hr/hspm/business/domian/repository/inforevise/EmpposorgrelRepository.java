/*
 * Reads an employee's job assignments (hrpi_empposorgrel) for the revise pages.
 */
package kd.hr.hspm.business.domian.repository.inforevise;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EmpposorgrelRepository {
    private static final EmpposorgrelRepository INSTANCE = new EmpposorgrelRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_empposorgrel");

    public static EmpposorgrelRepository getInstance() {
        return INSTANCE;
    }

    /** The employee's assignments in effect now: the current version of each, not deleted. */
    public DynamicObject[] queryEffectDataByEmployeeId(Long employeeId) {
        QFilter filter = new QFilter("employee", "=", employeeId);
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        filter.and(new QFilter("datastatus", "=", "1"));
        return helper.loadDynamicObjectArray(new QFilter[]{filter});
    }
}
