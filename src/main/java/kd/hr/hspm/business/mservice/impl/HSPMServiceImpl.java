/*
 * The personnel file's service to other apps. An employee is on board while the labour relation
 * status period of its current employment record (hrpi_empentrel) is the on-board one.
 */
package kd.hr.hspm.business.mservice.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hspm.business.mservice.IHSPMService;

public class HSPMServiceImpl implements IHSPMService {
    /** The on-board labour relation status period (hbss_labrelstatusprd). */
    private static final long ON_PRD = 1010L;

    @Override
    public DynamicObject[] getOnBoardPersonByEmpId(Set<Long> employeeIds) {
        return new HRBaseServiceHelper("hrpi_empentrel").query("person", new QFilter[]{new QFilter("employee", "in", employeeIds),
            new QFilter("iscurrentversion", "=", "1"), new QFilter("labrelstatusprd", "=", ON_PRD)});
    }
}
