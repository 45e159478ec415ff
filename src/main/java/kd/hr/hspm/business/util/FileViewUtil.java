/*
 * File-view configuration: the fields a file view shows on a page.
 */
package kd.hr.hspm.business.util;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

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
}
