/*
 * File-view configuration: the fields a file view shows on a page.
 */
package kd.hr.hspm.business.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
    /** The head card, whose fields a file view lists like a page's. */
    public static final String HEAD_FORM = "hspm_dynfileheadreform";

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

    /**
     * The entity the page (form id) shows in the file view: its configured fields' entity number,
     * or null when the view does not configure the page.
     */
    public static String getEntityByPageNumber(long fileViewId, String formId, String type) {
        QFilter filter = new QFilter("fileview", "=", fileViewId).and("formid", "=", formId).and("type", "=", type);
        DynamicObject[] rows = new HRBaseServiceHelper("hspm_fileviewfield").loadDynamicObjects(new QFilter[]{filter});
        return rows.length == 0 ? null : rows[0].getString("entitynumber");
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
     * The id of the file view of a file: the view (hspm_fileview) of the file's type for the
     * view type ("0" the file management's, "1" the employee's own: employeeself), 0 when there
     * is none.
     */
    public static long getFileViewIdByFileId(long fileId, String viewType) {
        DynamicObject file = new HRBaseServiceHelper("hspm_ermanfile").loadSingle(fileId);
        if (file == null || file.getDynamicObject("filetype") == null) {
            return 0L;
        }
        DynamicObject view = new HRBaseServiceHelper("hspm_fileview").queryOne("id",
            new QFilter[]{new QFilter("filetype", "=", file.getLong("filetype.id")), new QFilter("employeeself", "=", "1".equals(viewType))});
        return view == null ? 0L : view.getLong("id");
    }

    /** The head card fields the file view lists, by field, each with its configuration. */
    public static Map<String, LinkedHashMap<String, Object>> getFileViewHeadField(long fileViewId, String viewType) {
        Map<String, LinkedHashMap<String, Object>> fields = new LinkedHashMap<>();
        getFileViewField(fileViewId, HEAD_FORM, viewType).forEach((key, config) -> fields.put(key, new LinkedHashMap<>(config)));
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
