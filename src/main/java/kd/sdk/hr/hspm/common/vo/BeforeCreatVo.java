/*
 * One label of a card before it is made: the record's data, the field ("number", "displayname"),
 * the label texts by field, and the label's place ("time", "head", "text", "content", "extra",
 * "status").
 */
package kd.sdk.hr.hspm.common.vo;

import java.util.Map;

public class BeforeCreatVo {
    private final Map<String, Object> dataMap;
    private final Map<String, Object> labMap;
    private final Map<String, String> relMap;
    private final String labType;

    public BeforeCreatVo(Map<String, Object> dataMap, Map<String, Object> labMap, Map<String, String> relMap, String labType) {
        this.dataMap = dataMap;
        this.labMap = labMap;
        this.relMap = relMap;
        this.labType = labType;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public Map<String, Object> getLabMap() {
        return labMap;
    }

    public Map<String, String> getRelMap() {
        return relMap;
    }

    public String getLabType() {
        return labType;
    }
}
