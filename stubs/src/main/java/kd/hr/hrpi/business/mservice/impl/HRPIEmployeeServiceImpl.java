/*
 * Stand-in for the hrpi app's employee service (called by name as hrpi.IHRPIEmployeeService):
 * checkEmployeeStatus tells, per person id, whether the person has an effective employee record
 * (an hrpi_employee row with businessstatus "1") in the host stand-in's store.
 */
package kd.hr.hrpi.business.mservice.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.orm.query.QFilter;

public class HRPIEmployeeServiceImpl {
    public Map<Object, Boolean> checkEmployeeStatus(List<Object> ids, String idType) {
        Map<Object, Boolean> status = new LinkedHashMap<>();
        for (Object id : ids) {
            status.put(id, !Host.get().store().find("hrpi_employee",
                    new QFilter[]{new QFilter(idType, "=", id), new QFilter("businessstatus", "=", "1")}).isEmpty());
        }
        return status;
    }
}
