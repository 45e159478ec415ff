/*
 * File-view configuration: the fields a file view shows on a page.
 */
package kd.hr.hspm.business.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FileViewUtil {
    /**
     * The fields configured for the page (form id) in the file view, keyed by field key, each
     * with its configuration; the type flag tells the kind of page ("0" info-classify, "1" file).
     */
    public static Map<String, Map<String, Object>> getFileViewField(long fileViewId, String formId, String type) {
        QFilter filter = new QFilter("fileview", "=", fileViewId).and("formid", "=", formId).and("type", "=", type);
        Map<String, Map<String, Object>> fields = new LinkedHashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("hspm_fileviewfield").loadDynamicObjects(new QFilter[]{filter})) {
            fields.put(row.getString("field"), row.getValues());
        }
        return fields;
    }
}
