package kd.sdk.hr.hspm.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description 信息组布局配置的解析：组下的分组（groups），分组下的字段（fields）
 */
public class ParamAnalysisUtil {
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getGroups(Map<String, Object> group) {
        Object groups = group.get("groups");
        return groups == null ? new ArrayList<>() : (List<Map<String, Object>>) groups;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getFields(Map<String, Object> subGroup) {
        Object fields = subGroup.get("fields");
        return fields == null ? new ArrayList<>() : (List<Map<String, Object>>) fields;
    }
}
