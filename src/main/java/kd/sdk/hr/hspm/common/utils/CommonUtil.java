/*
 * Common helpers of the personnel file.
 */
package kd.sdk.hr.hspm.common.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;

public class CommonUtil {
    /**
     * Whether two values are the same, also across their JSON forms: dates (or their millisecond
     * numbers) as text in the pattern, numbers by value, base data (or its property map) by id.
     */
    public static boolean customObjectEquals(Object a, Object b, String datePattern) {
        if (a instanceof Date || b instanceof Date) {
            SimpleDateFormat format = new SimpleDateFormat(datePattern);
            return Objects.equals(a == null ? null : format.format(toDate(a)), b == null ? null : format.format(toDate(b)));
        }
        Object x = plain(a);
        Object y = plain(b);
        if (x instanceof Number && y instanceof Number) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
        }
        return Objects.equals(x == null ? null : x.toString(), y == null ? null : y.toString());
    }

    private static Date toDate(Object value) {
        return value instanceof Date ? (Date) value : new Date(((Number) value).longValue());
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof Map ? ((Map<?, ?>) value).get("id") : value;
    }

    /** Bill status of a change request in approval. */
    private static final String AUDITING = "B";

    /** Bill status of a change request the approver returned with results per change. */
    private static final String RETURNED = "G";

    /**
     * The entity a page shows: hspm_pernontsprop_pref gives hrpi_pernontsprop; a name without a
     * page suffix keeps its part after the prefix.
     */
    public static String getOriginNameByPageName(String pageName) {
        int first = pageName.indexOf('_');
        int last = pageName.lastIndexOf('_');
        return "hrpi_" + (last > first ? pageName.substring(first + 1, last) : pageName.substring(first + 1));
    }

    /** The person's current change requests (hspm_infoapproval): in approval or returned. */
    public static DynamicObject[] getCurrentEntry(Long personId) {
        return new HRBaseServiceHelper("hspm_infoapproval").query(new QFilter[]{new QFilter("person", "=", personId),
            new QFilter("billstatus", "in", Arrays.asList(AUDITING, RETURNED))});
    }

    public static boolean existAuditingEntry(Long personId) {
        return new HRBaseServiceHelper("hspm_infoapproval").query(new QFilter[]{new QFilter("person", "=", personId),
            new QFilter("billstatus", "=", AUDITING)}).length > 0;
    }

    /**
     * True when the approver did not pass a change of that record in the bill (an entryentity row
     * of the entity and dataid with status true), so it may be withdrawn.
     */
    public static boolean hasAbandonButton(String entity, Long dataId, IFormView view, DynamicObject entry) {
        return entry.getDynamicObjectCollection("entryentity").stream().anyMatch(row -> entity.equals(row.getString("entityname"))
            && dataId != null && dataId == row.getLong("dataid") && row.getBoolean("status"));
    }

    /** Whether the current user holds the permission item on the entity in the app. */
    public static boolean hasPerm(String entityId, String permItemId, String appId, IFormView view) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entityId, permItemId);
    }

    /** The change requests not yet approved of the form's person (custom param "person"). */
    public static DynamicObject[] getCurrentEntry(IFormView view) {
        return getCurrentEntry(HRJSONUtils.getLongValOfCustomParam(view.getFormShowParameter().getCustomParam("person")));
    }

    /** A change request of the form's person is in approval. */
    public static boolean existAuditingEntry(IFormView view) {
        return existAuditingEntry(HRJSONUtils.getLongValOfCustomParam(view.getFormShowParameter().getCustomParam("person")));
    }

    public static String listToString(List<String> list, char separator) {
        return String.join(String.valueOf(separator), list);
    }

    /** The date is the open end of a record (the latest end date). */
    public static boolean getMaxDate(Date date) {
        return date != null && new SimpleDateFormat("yyyy-MM-dd").format(date).equals(new SimpleDateFormat("yyyy-MM-dd").format(HRBaseUtils.getMaxEndDate()));
    }

    /** The property class of the simple name is the base-data class or one of its kinds. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean isBaseDataType(Class baseDataClass, String classSimpleName) {
        FieldTypeEnum type = FieldTypeEnum.getFieldTypeBySimpleCode(classSimpleName);
        Class typeClass = type == null ? null : FieldTypeEnum.getTypeClassObject(type.getCode());
        return baseDataClass != null && typeClass != null && baseDataClass.isAssignableFrom(typeClass);
    }

    /** The deleted rows of a list become pending deletions (isdel) of its group. */
    public static void afterDelete(OperationResult result, IFormView view) {
        String entity = getOriginNameByPageName(((IListView) view).getBillFormId());
        List<Map<String, Object>> changes = getGroupCache(view);
        for (Object pk : ((IListView) view).getSelectedRows().getPrimaryKeyValues()) {
            Map<String, Object> change = new HashMap<>(8);
            change.put("entityName", entity);
            change.put("dataid", pk);
            change.put("isnew", Boolean.FALSE);
            change.put("isdel", Boolean.TRUE);
            change.put("groupname", ApprovalEntityUtils.getTabList(view).get("groupname"));
            changes.add(change);
        }
        putGroupCache(view, changes);
        ApprovalHelper.updateSyncCacheToDataBase(view);
    }

    /** The withdrawn rows of a list lose their pending changes. */
    public static void cacheDealAfterAbandon(OperationResult result, IFormView view) {
        List<Object> pks = Arrays.asList(((IListView) view).getSelectedRows().getPrimaryKeyValues());
        List<Map<String, Object>> changes = getGroupCache(view);
        changes.removeIf(change -> pks.stream().anyMatch(pk -> String.valueOf(pk).equals(String.valueOf(change.get("dataid")))));
        putGroupCache(view, changes);
    }

    /** The pending changes of the view's group ("<groupname>-entrycache" of the home page cache). */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getGroupCache(IFormView view) {
        String cache = PageCacheUtils.getReformHomePageCache(view).get(ApprovalEntityUtils.getTabList(view).get("groupname") + "-entrycache");
        return cache == null ? new ArrayList<>() : SerializationUtils.fromJsonString(cache, List.class);
    }

    private static void putGroupCache(IFormView view, List<Map<String, Object>> changes) {
        IPageCache homeCache = PageCacheUtils.getReformHomePageCache(view);
        homeCache.put(ApprovalEntityUtils.getTabList(view).get("groupname") + "-entrycache", SerializationUtils.toJsonString(changes));
    }

    /**
     * The decimal of the field on the page, else the person's current service-length record's
     * field (hrpi_perserlen), else 0.
     */
    public static BigDecimal getBigDecimalIfExist(IDataModel model, String field, long personId, String field2) {
        if (model.getDataEntityType().getAllFields().containsKey(field) && model.getValue(field) != null) {
            return new BigDecimal(model.getValue(field).toString());
        }
        DynamicObject stored = new HRBaseServiceHelper("hrpi_perserlen").queryOne(field2,
            new QFilter[]{new QFilter("person", "=", personId), new QFilter("iscurrentversion", "=", "1")});
        return stored == null || stored.get(field2) == null ? BigDecimal.ZERO : stored.getBigDecimal(field2);
    }
}
