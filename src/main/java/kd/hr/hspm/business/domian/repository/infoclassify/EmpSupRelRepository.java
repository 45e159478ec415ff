/*
 * The reporting relations of a person's employment (hrpi_empsuprel): the superior, the report
 * type, the dates and the business status ("1" in effect).
 */
package kd.hr.hspm.business.domian.repository.infoclassify;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EmpSupRelRepository {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hrpi_empsuprel");

    private static final String REPORT_FIELDS = "id,reporttype.id,startdate,enddate,businessstatus,superior.name,superiordepemp.id";

    public static DynamicObject queryByPkId(long pkId, String fields) {
        return HELPER.queryOne(fields, pkId);
    }

    /**
     * The relations in effect (business status "1") of that report type whose field compares by
     * op with the ids (e.g. "depemp", "="), narrowed by the extra filter when given; flag "0"
     * keeps the current versions only.
     */
    public static DynamicObject[] queryEffectDys(List<Long> ids, long reportTypeId, String field, String op, QFilter extFilter, String flag) {
        QFilter filter = new QFilter(field, "=".equals(op) ? "in" : "not in", ids).and("reporttype", "=", reportTypeId)
            .and("businessstatus", "=", "1");
        if ("0".equals(flag)) {
            filter.and("iscurrentversion", "=", Boolean.TRUE);
        }
        return HELPER.query(REPORT_FIELDS, new QFilter[]{filter, extFilter});
    }

    /** The relations of the depemp, narrowed by the extra filters when given. */
    public static DynamicObject[] queryEffectReportDys(Long depempId, QFilter extFilter, QFilter otherFilter) {
        return HELPER.query(REPORT_FIELDS, new QFilter[]{new QFilter("depemp", "=", depempId), extFilter, otherFilter});
    }
}
