/*
 * Reads employees (hrpi_employee) for the revise pages.
 */
package kd.hr.hspm.business.domian.repository.inforevise;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EmployeeRepository {
    private static final EmployeeRepository INSTANCE = new EmployeeRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_employee");

    public static EmployeeRepository getInstance() {
        return INSTANCE;
    }

    /** The employee with its service period (startdate, enddate), or null. */
    public DynamicObject queryByPkId(Long id) {
        return helper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", id)});
    }
}
