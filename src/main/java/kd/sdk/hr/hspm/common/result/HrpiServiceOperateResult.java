/*
 * The result of a save through the person data service: whether it succeeded and, per entity,
 * the ids saved (entitynumber, ids).
 */
package kd.sdk.hr.hspm.common.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HrpiServiceOperateResult {
    private boolean success;
    private List<Map<String, Object>> data = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static HrpiServiceOperateResult build(Map<String, Object> resultMap) {
        HrpiServiceOperateResult result = new HrpiServiceOperateResult();
        result.success = resultMap != null && Boolean.TRUE.equals(resultMap.get("success"));
        if (resultMap != null && resultMap.get("data") instanceof List) {
            result.data = (List<Map<String, Object>>) resultMap.get("data");
        }
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }
}
