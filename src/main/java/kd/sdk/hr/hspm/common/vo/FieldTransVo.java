/*
 * The tab's data map (its field configuration) with the card fields to check against it.
 */
package kd.sdk.hr.hspm.common.vo;

import java.util.Map;

public class FieldTransVo {
    private final Map<String, Object> dataMap;
    private final CardViewCompareVo compareVo;

    public FieldTransVo(Map<String, Object> dataMap, CardViewCompareVo compareVo) {
        this.dataMap = dataMap;
        this.compareVo = compareVo;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public CardViewCompareVo getCompareVo() {
        return compareVo;
    }
}
