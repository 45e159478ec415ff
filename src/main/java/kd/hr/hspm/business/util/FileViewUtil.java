/*
 * File-view configuration: the fields a file view (the saved hspm_fileview bill) shows on a page.
 */
package kd.hr.hspm.business.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.list.ListCardView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

public class FileViewUtil {
    /** The avatar, a head card field whose configuration lies in an info group. */
    private static final String HEAD_AVATAR = "headsculpture";

    /**
     * The fields the file view (hspm_fileview) configures for the page (form id): the fields of
     * its info groups (groupentity) whose page (pagenumber) or entity (groupnumber) is the form
     * id, keyed by field key, each with its configuration as getFileViewById answers it. The type
     * ("0" file management, "1" the employee's own) is the view's own kind, named by its id.
     */
    public static Map<String, Map<String, Object>> getFileViewField(long fileViewId, String formId, String type) {
        Map<String, Map<String, Object>> fields = new LinkedHashMap<>();
        for (DynamicObject group : getGroups(fileViewId, formId)) {
            for (DynamicObject row : group.getDynamicObjectCollection("fieldentity")) {
                fields.put(row.getString("fieldnumber"), toField(row));
            }
        }
        return fields;
    }

    /**
     * The entity the page (form id) shows in the file view: the entity (groupnumber) of its info
     * group, or null when the view does not configure the page.
     */
    public static String getEntityByPageNumber(long fileViewId, String formId, String type) {
        List<DynamicObject> groups = getGroups(fileViewId, formId);
        return groups.isEmpty() ? null : groups.get(0).getString("groupnumber");
    }

    private static List<DynamicObject> getGroups(long fileViewId, String formId) {
        DynamicObject view = new HRBaseServiceHelper("hspm_fileview").loadSingle(fileViewId);
        List<DynamicObject> groups = new ArrayList<>();
        if (view != null) {
            for (DynamicObject group : view.getDynamicObjectCollection("groupentity")) {
                if (formId.equals(group.getString("pagenumber")) || formId.equals(group.getString("groupnumber"))) {
                    groups.add(group);
                }
            }
        }
        return groups;
    }

    /**
     * The main entries of a saved file view: one an info group (groupentity), {pagenumber,
     * groupnumber, groupname, groups: [{fields}]}, its fields those of its fieldentity.
     */
    public static List<Map<String, Object>> getMainEntry(DynamicObject view) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (DynamicObject group : view.getDynamicObjectCollection("groupentity")) {
            List<Map<String, Object>> fields = new ArrayList<>();
            group.getDynamicObjectCollection("fieldentity").forEach(row -> fields.add(toField(row)));
            Map<String, Object> entry = new LinkedHashMap<>(8);
            entry.put("pagenumber", group.getString("pagenumber"));
            entry.put("groupnumber", group.getString("groupnumber"));
            entry.put("groupname", text(group, "groupname"));
            entry.put("groups", new ArrayList<>(Collections.singletonList(new LinkedHashMap<>(Collections.singletonMap("fields", fields)))));
            entries.add(entry);
        }
        return entries;
    }

    /** A saved field row (fieldentity) as the pages read it: number, displayname, type, isedit, isrequired, isaudit, ... */
    private static Map<String, Object> toField(DynamicObject row) {
        Map<String, Object> field = new LinkedHashMap<>(16);
        field.put("number", row.getString("fieldnumber"));
        field.put("name", text(row, "fieldname"));
        field.put("displayname", text(row, "displayname"));
        field.put("type", row.getString("fieldtype"));
        field.put("isedit", row.getBoolean("isedit"));
        field.put("isrequired", row.getBoolean("isrequired"));
        field.put("isaudit", row.getBoolean("isaudit"));
        field.put("pnumber", row.getString("entitynumber"));
        field.put("entitynumber", row.getString("entitynumber"));
        field.put("embednumber", row.getString("embednumber"));
        field.put("refkey", row.getString("baseentityid"));
        field.put("category", row.getString("category"));
        return field;
    }

    private static String text(DynamicObject row, String key) {
        ILocaleString value = row.getLocaleString(key);
        return value == null ? null : value.getLocaleValue();
    }

    /** Whether the person of the file has left: the file home page's "quit". */
    public static boolean getPersonQuit(IFormView view) {
        return Boolean.TRUE.equals(PageCacheUtils.getHomePage(view).getModel().getValue("quit"));
    }

    /** Gives the card view's column the caption the configuration names (displayname), if it names one. */
    public static void updateCardFieldName(ListCardView cardView, String colKey, Map<String, Object> fieldCfg) {
        Object displayName = fieldCfg.get("displayname");
        if (displayName != null) {
            cardView.setColumnProperty(colKey, "text", displayName);
        }
    }

    /** Gives the field the caption the configuration names (displayname), if it names one. */
    public static void updateFieldName(IFormView view, Map<String, Object> fieldCfg, String key) {
        Object displayName = fieldCfg.get("displayname");
        if (displayName != null) {
            view.updateControlMetadata(key, Collections.singletonMap("name", displayName));
        }
    }

    /** The field controls inside the panel, panels within it searched too. */
    public static List<Control> getAllFieldInContainer(Container container) {
        List<Control> fields = new ArrayList<>();
        for (Control item : container.getItems()) {
            if (item instanceof Container) {
                fields.addAll(getAllFieldInContainer((Container) item));
            } else if (item instanceof FieldEdit) {
                fields.add(item);
            }
        }
        return fields;
    }

    /**
     * The id of the file view of a file: the saved view (hspm_fileview) of the view type ("0"
     * the file management's, "1" the employee's own: employeeself); a management view is the one
     * whose file type (filepageinfo) is the file's (filetype). 0 when there is none.
     */
    public static long getFileViewIdByFileId(long fileId, String viewType) {
        DynamicObject file = new HRBaseServiceHelper("hspm_ermanfile").loadSingle(fileId);
        if (file == null || file.getDynamicObject("filetype") == null) {
            return 0L;
        }
        QFilter filter = new QFilter("employeeself", "=", "1".equals(viewType));
        if (!"1".equals(viewType)) {
            filter.and("filepageinfo", "=", file.getLong("filetype.id"));
        }
        DynamicObject view = new HRBaseServiceHelper("hspm_fileview").queryOne("id", new QFilter[]{filter});
        return view == null ? 0L : view.getLong("id");
    }

    /**
     * The head card fields the file view lists (headentity), by field: number, name and source
     * (the entity it comes from); the avatar also takes its configuration in the info groups
     * (e.g. isaudit), as the mobile head card does.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, LinkedHashMap<String, Object>> getFileViewHeadField(long fileViewId, String viewType) {
        Map<String, LinkedHashMap<String, Object>> fields = new LinkedHashMap<>();
        DynamicObject view = new HRBaseServiceHelper("hspm_fileview").loadSingle(fileViewId);
        if (view == null) {
            return fields;
        }
        for (DynamicObject row : view.getDynamicObjectCollection("headentity")) {
            LinkedHashMap<String, Object> field = new LinkedHashMap<>(4);
            field.put("number", row.getString("headfieldnumber"));
            field.put("name", text(row, "headfieldname"));
            field.put("source", row.getString("headpagenumber"));
            fields.put(row.getString("headfieldnumber"), field);
        }
        for (Map<String, Object> entry : getMainEntry(view)) {
            for (Map<String, Object> group : (List<Map<String, Object>>) entry.get("groups")) {
                for (Map<String, Object> field : (List<Map<String, Object>>) group.get("fields")) {
                    if (HEAD_AVATAR.equals(field.get("number"))) {
                        fields.computeIfAbsent(HEAD_AVATAR, key -> new LinkedHashMap<>()).putAll(field);
                    }
                }
            }
        }
        return fields;
    }

    /** {success, data: {configId}} of the file's management view; data is empty without one. */
    public static Map<String, Object> invokeGetFileViewByFileId(long fileId) {
        long viewId = getFileViewIdByFileId(fileId, "0");
        Map<String, Object> data = new HashMap<>(2);
        if (viewId != 0L) {
            data.put("configId", viewId);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /** The configuration of the file view (main and head entries) from the file-view service. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> invokeGetFileViewById(long fileViewId, String viewType) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("configId", fileViewId);
        param.put("employeeself", viewType);
        return (Map<String, Object>) HRMServiceHelper.invokeBizService("hr", "hspm", "IFileViewConfigService", "getFileViewById", new Object[]{param});
    }

    public static boolean hasFileView(long fileId) {
        return getFileViewIdByFileId(fileId, "0") != 0L;
    }
}
