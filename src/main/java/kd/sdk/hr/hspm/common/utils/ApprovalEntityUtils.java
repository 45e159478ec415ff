/*
 * The pending changes of a person's file seen from a page: the page's info-group configuration,
 * the pending new values shown on forms and list rows, and the fields the approver did not pass.
 */
package kd.sdk.hr.hspm.common.utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.hr.hbp.common.util.HRJSONUtils;

public class ApprovalEntityUtils {

    /** Shows the pending new values of the record (entity, boid) on the form, as loaded data. */
    public static void setCacheValueToModel(IFormView view, String entityNumber, Long boid) {
        view.getModel().beginInit();
        for (Map<String, Object> change : getChanges(view)) {
            if (entityNumber.equals(change.get("entityName")) && isData(change, boid) && !Boolean.TRUE.equals(change.get("isdel"))) {
                view.getModel().setValue((String) change.get("fieldname"), getNewValue(change));
            }
        }
        view.getModel().endInit();
    }

    /** Shows the pending new values on the list rows of the list's entity. */
    public static void setCacheValueToList(BeforePackageDataEvent e, String parentFormId, IFormView view) {
        String entity = CommonUtil.getOriginNameByPageName(((IListView) view).getBillFormId());
        for (DynamicObject row : e.getPageData()) {
            for (Map<String, Object> change : getChanges(view)) {
                if (entity.equals(change.get("entityName")) && isData(change, row.getPkValue()) && change.get("fieldname") != null) {
                    row.set((String) change.get("fieldname"), getNewValue(change));
                }
            }
        }
    }

    /** The view's info-group configuration, the JSON custom parameter "params"; empty without one. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getTabList(IFormView view) {
        String params = view.getFormShowParameter().getCustomParam("params");
        return params == null ? new HashMap<>(16) : SerializationUtils.fromJsonString(params, Map.class);
    }

    /** Whether the approver did not pass the field of the form's record in a current bill, and the reason. */
    public static Tuple<Boolean, String> getRejectStatus(String fieldKey, IFormView view) {
        Long personId = HRJSONUtils.getLongValOfCustomParam(PageCacheUtils.getReformHomePageCache(view).get("personId"));
        Object dataId = view.getModel().getDataEntity().getPkValue();
        for (DynamicObject bill : CommonUtil.getCurrentEntry(personId)) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                if (fieldKey.equals(row.getString("fieldname")) && String.valueOf(dataId).equals(row.getString("dataid"))
                    && row.getBoolean("status")) {
                    return new Tuple<>(Boolean.TRUE, row.getString("reason"));
                }
            }
        }
        return new Tuple<>(Boolean.FALSE, null);
    }

    /** Every pending change of the file: the home page cache's "<group>-entrycache" lists. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getChanges(IFormView view) {
        List<Map<String, Object>> changes = new ArrayList<>();
        PageCacheUtils.getReformHomePageCache(view).getAll().forEach((key, value) -> {
            if (key.endsWith("-entrycache")) {
                changes.addAll(SerializationUtils.fromJsonString(value, List.class));
            }
        });
        return changes;
    }

    /** The new value of a change; a date, kept as yyyy-MM-dd, as a date again. */
    private static Object getNewValue(Map<String, Object> change) {
        Object value = change.get("newvalue");
        if ("DateProp".equals(change.get("fieldtype")) && value instanceof String) {
            try {
                return HspmDateUtils.parseDate((String) value, "yyyy-MM-dd");
            } catch (ParseException e) {
                return value;
            }
        }
        return value;
    }

    private static boolean isData(Map<String, Object> change, Object dataId) {
        return String.valueOf(dataId).equals(String.valueOf(change.get("dataid")));
    }
}
