/*
 * The file-view configurations from their field rows (hspm_fileviewfield: fileview, type, formid,
 * field and its configuration: groupname, entitynumber, pnumber, displayname, type of the field as
 * fieldtype, isedit, isrequired, isaudit, refkey). The rows of one page (formid) make one main
 * entry, an info group whose one group lists the fields; the head card's rows make the head
 * entries.
 */
package kd.hr.hspm.business.mservice.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hspm.business.mservice.IFileViewConfigService;
import kd.hr.hspm.business.util.FileViewUtil;

public class FileViewConfigServiceImpl implements IFileViewConfigService {

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getFileViewById(Map<String, Object> param) {
        QFilter filter = new QFilter("fileview", "=", param.get("configId")).and("type", "=", param.get("employeeself"));
        Map<String, Map<String, Object>> entries = new LinkedHashMap<>(16);
        Map<String, Map<String, Object>> headEntries = new LinkedHashMap<>(4);
        for (DynamicObject row : new HRBaseServiceHelper("hspm_fileviewfield").query(new QFilter[]{filter})) {
            String formId = row.getString("formid");
            Map<String, Object> entry = (FileViewUtil.HEAD_FORM.equals(formId) ? headEntries : entries)
                    .computeIfAbsent(formId, id -> newEntry(id, row.getString("groupname")));
            Map<String, Object> field = new HashMap<>(row.getValues());
            field.put("number", row.getString("field"));
            field.put("type", row.getString("fieldtype"));
            field.putIfAbsent("pnumber", formId);
            ((List<Map<String, Object>>) ((List<Map<String, Object>>) entry.get("groups")).get(0).get("fields")).add(field);
        }
        HashMap<String, Object> data = new HashMap<>(2);
        data.put("mainentry", new ArrayList<>(entries.values()));
        data.put("headentity", new ArrayList<>(headEntries.values()));
        HashMap<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    private static Map<String, Object> newEntry(String formId, String groupName) {
        Map<String, Object> group = new HashMap<>(2);
        group.put("fields", new ArrayList<Map<String, Object>>());
        List<Map<String, Object>> groups = new ArrayList<>();
        groups.add(group);
        Map<String, Object> entry = new LinkedHashMap<>(8);
        entry.put("pagenumber", formId);
        entry.put("groupnumber", formId);
        entry.put("groupname", groupName);
        entry.put("groups", groups);
        return entry;
    }
}
