/*
 * Reads the info-group layout that a form opens with: getParams parses the form's "params" JSON
 * into a map, then getGroups and getFields walk it down level by level, and getMappingFormId takes
 * the target form.
 */
package kd.sdk.hr.hspm.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;

/**
 * @Description 信息组布局配置的解析：组下的分组（groups），分组下的字段（fields）
 */
public class ParamAnalysisUtil {
    /**
     * A missing key gives a new empty list, not tied to the map. A value that is not a `List`
     * throws `ClassCastException` at the cast.
     */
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

    /** The layout ("params" custom parameter, JSON) a form is opened with; empty without one. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getParams(FormShowParameter parameter) {
        // The parameter's `toString` must be JSON for a map.
        Object params = parameter.getCustomParam("params");
        return params == null ? new HashMap<>() : (Map<String, Object>) SerializationUtils.fromJsonString(params.toString(), Map.class);
    }

    /** The form the layout maps to ("formid"), else its entity ("entitynumber"). */
    public static String getMappingFormId(Map<String, Object> params) {
        // "formid" wins whenever it is non-null. For example, no "formid" and "entitynumber"
        // "hrpi_x" gives "hrpi_x"; with both absent the result is null.
        Object formId = params.get("formid") != null ? params.get("formid") : params.get("entitynumber");
        return formId == null ? null : formId.toString();
    }
}
