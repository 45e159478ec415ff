/*
 * The person's change request under preparation: the pending changes that the file pages keep
 * in the home page cache ("<group>-entrycache" JSON lists) are written to the person's draft
 * hspm_infoapproval bill, one entryentity row per change; the changes of a save on the server
 * join it (addChangesToDraftBill) and come back to the home's cache (updateSyncDataBaseToCache).
 */
package kd.sdk.hr.hspm.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ImmutableBiMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.reform.ManFileFormMobHelper;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

public class ApprovalHelper {

    /** Bill status of a change request not yet submitted. */
    private static final String DRAFT = "A";

    /** The names a change (as the pages keep it) gives what the bill's rows name otherwise: change -> row. */
    private static final ImmutableBiMap<String, String> ROW_NAMES = ImmutableBiMap.of("entityName", "entityname", "groupname", "firstgroup",
        "groupnumber", "firstgroupnum");

    @SuppressWarnings("unchecked")
    public static void updateSyncCacheToDataBase(IFormView view) {
        IPageCache homeCache = PageCacheUtils.getReformHomePageCache(view);
        DynamicObject bill = getDraftBill(HRJSONUtils.getLongValOfCustomParam(homeCache.get("personId")));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        rows.clear();
        homeCache.getAll().forEach((key, value) -> {
            if (key.endsWith("-entrycache")) {
                ((List<Map<String, Object>>) SerializationUtils.fromJsonString(value, List.class)).forEach(change -> addRow(rows, change));
            }
        });
        new HRBaseServiceHelper("hspm_infoapproval").saveOne(bill);
    }

    /**
     * The other way round, after a save whose changes joined the draft bill on the server: the
     * home's pending changes become the bill's rows again, each group's list under its key.
     */
    public static void updateSyncDataBaseToCache(IFormView view) {
        IPageCache homeCache = PageCacheUtils.getReformHomePageCache(view);
        Map<String, List<Map<String, Object>>> groups = new HashMap<>(8);
        for (DynamicObject row : getDraftBill(HRJSONUtils.getLongValOfCustomParam(homeCache.get("personId"))).getDynamicObjectCollection("entryentity")) {
            Map<String, Object> change = new HashMap<>(16);
            row.getValues().forEach((name, value) -> change.put(ROW_NAMES.inverse().getOrDefault(name, name), value));
            change.remove("id");
            groups.computeIfAbsent(row.getString("firstgroup") + "-entrycache", key -> new ArrayList<>()).add(change);
        }
        groups.forEach((key, changes) -> homeCache.put(key, SerializationUtils.toJsonString(changes)));
    }

    /**
     * The changes (as the pages keep them, see newChange) join the person's draft bill, each
     * replacing an earlier row of its record's field.
     */
    public static void addChangesToDraftBill(Long personId, List<Map<String, Object>> changes) {
        DynamicObject bill = getDraftBill(personId);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        for (Map<String, Object> change : changes) {
            rows.removeIf(row -> String.valueOf(change.get("dataid")).equals(row.getString("dataid")) && change.get("fieldname").equals(row.getString("fieldname")));
            addRow(rows, change);
        }
        new HRBaseServiceHelper("hspm_infoapproval").saveOne(bill);
    }

    /** The person's change request not yet submitted, a new one when there is none. */
    private static DynamicObject getDraftBill(Long personId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_infoapproval");
        DynamicObject bill = helper.queryOne(new QFilter[]{new QFilter("person", "=", personId), new QFilter("billstatus", "=", DRAFT)});
        if (bill == null) {
            bill = helper.generateEmptyDynamicObject();
            bill.set("person", new HRBaseServiceHelper("hrpi_person").loadSingle(personId));
            bill.set("billstatus", DRAFT);
        }
        return bill;
    }

    /**
     * A row of the change: its group (firstgroup, firstgroupnum) places it on the approval page;
     * change (its record changed since, marked on that page) starts false, and status (true: the
     * approver did not pass it) is the approver's.
     */
    private static void addRow(DynamicObjectCollection rows, Map<String, Object> change) {
        DynamicObject row = rows.addNew();
        row.set("change", Boolean.FALSE);
        change.forEach((name, changed) -> row.set(ROW_NAMES.getOrDefault(name, name), changed));
    }

    /**
     * A pending change of a record's field needing approval: {entityName, dataid, fieldname,
     * displayname, fieldtype, oldvalue, newvalue (as plain values), isnew, isdel, groupname,
     * groupnumber}.
     */
    public static Map<String, Object> newChange(String entity, Object dataId, String field, Object displayName, String fieldType,
                                                Object oldValue, Object newValue, boolean isNew, Object groupName, Object groupNumber) {
        Map<String, Object> change = new HashMap<>(16);
        change.put("entityName", entity);
        change.put("dataid", dataId);
        change.put("fieldname", field);
        change.put("displayname", displayName);
        change.put("fieldtype", fieldType);
        change.put("oldvalue", plain(oldValue));
        change.put("newvalue", plain(newValue));
        change.put("isnew", isNew);
        change.put("isdel", Boolean.FALSE);
        change.put("groupname", groupName);
        change.put("groupnumber", groupNumber);
        return change;
    }

    /** A value as a change keeps it: a reference by its pk, a date as yyyy-MM-dd. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof Date ? String.format("%tF", (Date) value) : value;
    }

    /** The person's change request in approval (any status but draft and audited), or null. */
    public static DynamicObject getInProcessWorkFlowBill(long personId) {
        return new HRBaseServiceHelper("hspm_infoapproval").queryOne(new QFilter[]{new QFilter("person", "=", personId),
            new QFilter("billstatus", "not in", new String[]{DRAFT, "C"})});
    }

    /** Bill status of a change request the approver did not pass. */
    private static final String NOT_PASSED = "G";

    /** The rows of the person's current change request (not yet approved) for the record, or none. */
    private static List<DynamicObject> getRecordRows(IFormView view, String pkId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject bill : CommonUtil.getCurrentEntry(view)) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                if (String.valueOf(row.get("dataid")).equals(pkId)) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * The pending changes of a finished change request are dropped: when every bill of the person
     * is approved (C), or none is left, the home's "-entrycache" lists go.
     */
    public static void removeOldVersonData(IFormView home) {
        IPageCache homeCache = home.getPageCache();
        Long personId = HRJSONUtils.getLongValOfCustomParam(homeCache.get("personId"));
        if (personId == null || new HRBaseServiceHelper("hspm_infoapproval").query(new QFilter[]{new QFilter("person", "=", personId),
            new QFilter("billstatus", "!=", "C")}).length > 0) {
            return;
        }
        List<String> keys = new ArrayList<>();
        homeCache.getAll().keySet().stream().filter(key -> key.endsWith("-entrycache")).forEach(keys::add);
        homeCache.batchRemove(keys);
    }

    /** The record's deletion waits in the change request: it is neither saved nor deleted again. */
    public static boolean isHideDelBtnForDel(IFormView view, String pkId) {
        return getRecordRows(view, pkId).stream().anyMatch(row -> row.getBoolean("isdel"));
    }

    /** The record is a new one waiting in the change request: it is not deleted. */
    public static boolean isHideDelBtnForAdd(IFormView view, String pkId) {
        return getRecordRows(view, pkId).stream().anyMatch(row -> row.getBoolean("isnew"));
    }

    /**
     * The approver did not pass the record's changes (bill status G, rows of the entity with status
     * true): a confirm lists each field and the reason; answering it with Yes abandons the change
     * (callback callbackKey on the form's plug-ins).
     */
    public static void showNotPassInfoComfirm(IFormView view, String callbackKey, String entity, String pkId) {
        StringBuilder info = new StringBuilder();
        for (DynamicObject row : getNotPassedRows(view, entity, pkId)) {
            info.append(row.getString("displayname")).append("：").append(HRStringUtils.isEmpty(row.getString("reason"))
                ? ResManager.loadKDString("未填写不通过理由。", "ApprovalHelper_0", "sdk-hr") : row.getString("reason")).append("\r\n");
        }
        if (info.length() > 0) {
            view.showConfirm(ResManager.loadKDString("以下信息审核不通过，是否放弃修改？", "ApprovalHelper_1", "sdk-hr"), info.toString(),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(callbackKey));
        }
    }

    private static List<DynamicObject> getNotPassedRows(IFormView view, String entity, String pkId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject bill : CommonUtil.getCurrentEntry(view)) {
            if (NOT_PASSED.equals(bill.getString("billstatus"))) {
                bill.getDynamicObjectCollection("entryentity").stream().filter(row -> row.getBoolean("status") && entity.equals(row.getString("entityname"))
                    && (HRStringUtils.isEmpty(pkId) || String.valueOf(row.get("dataid")).equals(pkId))).forEach(rows::add);
            }
        }
        return rows;
    }

    /** The approver did not pass the record's deletion: the record stays, its change is to be abandoned. */
    public static boolean isHasNotPassInfoAfterDelete(IFormView view, String entity, String pkId) {
        return getNotPassedRows(view, entity, pkId).stream().anyMatch(row -> row.getBoolean("isdel"));
    }

    /** The fields of the home's configuration (cnfjson) whose changes need approval: key -> caption. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getAuditFieldMap(IFormView home) {
        Map<String, Object> fields = new HashMap<>(16);
        String cnfjson = home.getPageCache().get("cnfjson");
        if (HRStringUtils.isNotEmpty(cnfjson)) {
            for (Map<String, Object> entry : (List<Map<String, Object>>) SerializationUtils.fromJsonString(cnfjson, Map.class).get("mainentry")) {
                for (Map<String, Object> group : ParamAnalysisUtil.getGroups(entry)) {
                    ParamAnalysisUtil.getFields(group).stream().filter(field -> Boolean.TRUE.equals(field.get("isaudit")))
                        .forEach(field -> fields.put((String) field.get("number"), field.get("displayname")));
                }
            }
        }
        return fields;
    }

    /**
     * A record of a group with audited fields is not deleted at once: its deletion is queued in the
     * group's pending changes (isdel) and the change request; true when so.
     */
    @SuppressWarnings("unchecked")
    public static boolean dealAuditBeforeDel(IFormView view, String ormId, Long dataId, DynamicObject row, Map<String, Object> tabList) {
        if (tabList == null || ManFileFormMobHelper.getAllAuditFieldKeyList(tabList).isEmpty()) {
            return false;
        }
        IPageCache homeCache = PageCacheUtils.getHomePageCache(view);
        String key = tabList.get("groupname") + "-entrycache";
        List<Map<String, Object>> changes = homeCache.get(key) == null ? new ArrayList<>() : SerializationUtils.fromJsonString(homeCache.get(key), List.class);
        Map<String, Object> change = new HashMap<>(8);
        change.put("entityName", ormId);
        change.put("dataid", dataId);
        change.put("isdel", Boolean.TRUE);
        change.put("isnew", Boolean.FALSE);
        change.put("groupname", tabList.get("groupname"));
        changes.add(change);
        homeCache.put(key, SerializationUtils.toJsonString(changes));
        updateSyncCacheToDataBase(view);
        return true;
    }

    /** The key of a change request row: group, entity, field and record, joined. */
    public static String getFullKey(DynamicObject row) {
        return row.getString("firstgroupnum") + row.getString("entityname") + row.getString("fieldname") + row.getString("dataid");
    }

    /** Opens the file's change records (the person of the page's "personId" cache). */
    public static void viewChangeRecord(IFormView view) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("hspm_changerecordmob");
        parameter.setCustomParam("personId", view.getPageCache().get("personId"));
        view.showForm(parameter);
    }

    /** Opens the list of the person's change requests. */
    public static void viewAuditRecord(IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hspm_infoapproval");
        parameter.getListFilterParameter().getQFilters().add(new QFilter("person", "=",
            HRJSONUtils.getLongValOfCustomParam(view.getPageCache().get("personId"))));
        view.showForm(parameter);
    }
}
