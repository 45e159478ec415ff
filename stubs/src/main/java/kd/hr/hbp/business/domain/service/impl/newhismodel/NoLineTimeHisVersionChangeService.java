/*
 * Stand-in for the HR platform's NoLineTimeHisVersionChangeService: saves a version of records
 * that have no time line. Each record is stored as a new row (a new id) that keeps its boid, or
 * takes its new id as boid when it had none; the saved rows are returned.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;

public class NoLineTimeHisVersionChangeService {
    private static final NoLineTimeHisVersionChangeService INSTANCE = new NoLineTimeHisVersionChangeService();

    public static NoLineTimeHisVersionChangeService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] handleNoLineData(HisVersionParamBo param) {
        for (DynamicObject row : param.getHisDyns()) {
            long id = Host.get().store().newId();
            row.set("id", id);
            if (row.get("boid") == null || row.getLong("boid") == 0L) {
                row.set("boid", id);
            }
            row.set("iscurrentversion", param.isEffImmediately());
            Host.get().store().save(row);
        }
        return param.getHisDyns();
    }
}
