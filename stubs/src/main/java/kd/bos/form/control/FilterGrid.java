/*
 * Stand-in for the host platform's FilterGrid: the filter panel of a list or report over one
 * entity; each filterable field is a column {fieldName, fieldCaption}.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterGrid extends Control {
    private String entityNumber;
    private final List<Map<String, Object>> filterColumns = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterFieldKeys(List<String> keys) {
        filterColumns.clear();
        for (String key : keys) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", key);
            column.put("fieldCaption", "");
            filterColumns.add(column);
        }
        printChange("filter fields " + keys);
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }
}
