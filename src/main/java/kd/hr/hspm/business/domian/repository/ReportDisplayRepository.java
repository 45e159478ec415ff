/*
 * Reads one report display plan's detail rows into an ordered map, keyed by each row's shown node
 * id, with its display alias as the value.
 */
package kd.hr.hspm.business.domian.repository;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 报表方案展示字段
 */
public class ReportDisplayRepository {

    private static final HRBaseServiceHelper PLAN_HELPER = new HRBaseServiceHelper("hspm_reportplanconfig");

    /**
     * The display plan's fields: alias -> display name, in the plan's order; empty when there is no
     * such plan.
     */
    public static Map<String, String> getField(Long displayPlanId) {
        Map<String, String> fields = new LinkedHashMap<>();
        // The plan is queried by its id, loading only the detailshowentity rows.
        DynamicObject[] plans = PLAN_HELPER.query("detailshowentity", new QFilter[]{new QFilter("id", "=", displayPlanId)});
        for (DynamicObject plan : plans) {
            for (DynamicObject row : plan.getDynamicObjectCollection("detailshowentity")) {
                // A node id that repeats keeps its first position but takes the last row's alias,
                // as LinkedHashMap.put does.
                fields.put(row.getString("shownodeid"), row.getString("displayalias"));
            }
        }
        return fields;
    }
}
