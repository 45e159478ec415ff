/*
 * Stand-in for the hrpi app's work-role service (called by name as hrpi.IHRPIWorkRoleService):
 * delSuperior deletes, for each {depemp, reporttype}, the depemp's relations of that report type
 * in effect (hrpi_empsuprel, businessstatus "1") from the host stand-in's store; it fails when
 * one has none.
 */
package kd.hr.hrpi.business.mservice.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;

public class HRPIWorkRoleServiceImpl {
    public HrApiResponse<Map<String, Object>> delSuperior(List<Map<String, Object>> superiors) {
        Map<String, Object> errors = new LinkedHashMap<>();
        for (Map<String, Object> superior : superiors) {
            List<DynamicObject> rows = Host.get().store().find("hrpi_empsuprel", new QFilter[]{new QFilter("depemp", "=", superior.get("depemp")),
                new QFilter("reporttype", "=", superior.get("reporttype")), new QFilter("businessstatus", "=", "1")});
            if (rows.isEmpty()) {
                errors.put(superior.get("depemp") + "_" + superior.get("reporttype"), "no relation in effect of depemp " + superior.get("depemp")
                    + " and report type " + superior.get("reporttype"));
            }
            rows.forEach(row -> Host.get().store().delete("hrpi_empsuprel", row.getPkValue()));
        }
        return errors.isEmpty() ? new HrApiResponse<>(true, EnumResponseCode.SUCCESS.getCode(), null, errors)
            : new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(), null, errors);
    }
}
