/*
 * Services the employee file's info-group pages share.
 */
package kd.sdk.hr.hspm.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;

public class AttacheHandlerService {
    private static final AttacheHandlerService INSTANCE = new AttacheHandlerService();
    /** The common buttons of an info-group page. */
    public static final String[] COMMON_BUTTONS = {"btnedit", "btnsave", "btncancel", "btnrevise"};

    public static AttacheHandlerService getInstance() {
        return INSTANCE;
    }

    /**
     * The page's tab configuration, the JSON of its "params" custom param ("groupname" and the
     * rest); empty when the page has none.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getPageCustomParam(FormShowParameter formShowParameter, String entityId) {
        String params = formShowParameter.getCustomParam("params");
        return HRStringUtils.isEmpty(params) ? new HashMap<>(16) : SerializationUtils.fromJsonString(params, Map.class);
    }

    /**
     * Names on the show parameter the entity whose attachments the page's attachment fields hold
     * ("attachentity"), unless the opener named one.
     */
    public void buildUniqueParam(FormShowParameter formShowParameter, String entityName) {
        if (formShowParameter.getCustomParam("attachentity") == null) {
            formShowParameter.setCustomParam("attachentity", entityName);
        }
    }

    /** Hands the result to the parent and closes the view. */
    public void closeView(IFormView view, Map<String, Object> resultMap, IFormView parentView) {
        view.returnDataToParent(resultMap);
        view.close();
    }

    /**
     * Saves the records of each entity, tells the user, and with closeView closes the view with
     * the result. Type "-1" is a person change: the result's data is the change record
     * (hpfs_chgrecord, one row per record: entity, chgmode "0" new or "1" changed, idafter);
     * otherwise the data lists the ids saved of each entity.
     */
    public Map<String, Object> invokeSaveOrUpdate(IFormView view, Map<String, DynamicObjectCollection> saveOrUpdateMap, boolean closeView,
                                                  String entityName, String type) {
        Map<String, Object> resultMap = "-1".equals(type) ? saveAsPersonChange(saveOrUpdateMap) : invokeSaveOrUpdate(saveOrUpdateMap);
        view.showSuccessNotification(ResManager.loadKDString("保存成功。", "AttacheHandlerService_0", "sdk-hr"));
        if (closeView) {
            closeView(view, resultMap, view.getParentView());
        }
        return resultMap;
    }

    /** Saves the records of each entity; the data lists each entity's saved ids (entitynumber, ids). */
    public Map<String, Object> invokeSaveOrUpdate(Map<String, DynamicObjectCollection> saveOrUpdateMap) {
        List<Map<String, Object>> data = new ArrayList<>();
        saveOrUpdateMap.forEach((entity, rows) -> {
            Map<String, Object> saved = new HashMap<>(4);
            saved.put("entitynumber", entity);
            saved.put("ids", Arrays.asList(save(entity, rows)));
            data.add(saved);
        });
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("data", data);
        return resultMap;
    }

    /**
     * An hrpi_* record carries versions: a new one (no id) is saved as the current version
     * (iscurrentversion and datastatus 1) of its business object, its boid being its own id when it
     * has none. A new version of a stored business object, or an update of a stored current version,
     * takes the id of that current version, whose values are kept as a history version (a new id,
     * iscurrentversion 0, datastatus 2). A new record of a business object one of whose current
     * versions the same save updates (an adjust ends that one) stands beside them as another.
     * Each saved version is stamped with its modifytime.
     */
    public Object[] save(String entity, List<DynamicObject> rows) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        Object[] ids = new Object[rows.size()];
        Set<Long> updated = rows.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        for (int i = 0; i < ids.length; i++) {
            DynamicObject row = rows.get(i);
            boolean isNew = row.getLong("id") == 0L;
            if (entity.startsWith("hrpi_")) {
                Object id = isNew ? ORM.create().genLongId(entity) : row.get("id");
                if (!isNew || row.getLong("boid") != 0L) {
                    DynamicObject[] currents = helper.loadDynamicObjectArray(new QFilter[]{isNew ? new QFilter("boid", "=", row.getLong("boid"))
                        : new QFilter("id", "=", id), new QFilter("iscurrentversion", "=", "1")});
                    for (DynamicObject current : isNew && Arrays.stream(currents).anyMatch(c -> updated.contains(c.getLong("id")))
                        ? new DynamicObject[0] : currents) {
                        id = current.get("id");
                        current.set("boid", current.getLong("boid") == 0L ? id : current.get("boid"));
                        row.set("boid", current.get("boid"));
                        current.set("id", ORM.create().genLongId(entity));
                        current.set("iscurrentversion", "0");
                        current.set("datastatus", "2");
                        helper.saveOne(current);
                    }
                }
                row.set("id", id);
                // A new record, or one stored before without versions (a new one given its id first), is its boid's current version.
                if (isNew || row.getLong("boid") == 0L) {
                    row.set("boid", row.getLong("boid") == 0L ? id : row.get("boid"));
                    row.set("iscurrentversion", "1");
                    row.set("datastatus", isNew || HRStringUtils.isEmpty(row.getString("datastatus")) ? "1" : row.get("datastatus"));
                }
                row.set("modifytime", new Date());
            }
            ids[i] = helper.saveOne(row);
        }
        return ids;
    }

    private Map<String, Object> saveAsPersonChange(Map<String, DynamicObjectCollection> saveOrUpdateMap) {
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hpfs_chgrecord");
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        DynamicObjectCollection details = record.getDynamicObjectCollection("entryentity");
        saveOrUpdateMap.forEach((entity, rows) -> {
            List<String> chgModes = rows.stream().map(row -> row.getPkValue() == null || Long.valueOf(0L).equals(row.getPkValue()) ? "0" : "1")
                .collect(Collectors.toList());
            Object[] ids = save(entity, rows);
            for (int i = 0; i < ids.length; i++) {
                DynamicObject detail = details.addNew();
                detail.set("entity", entity);
                detail.set("chgmode", chgModes.get(i));
                detail.set("idafter", ids[i]);
            }
        });
        PerChgBizResult change = new PerChgBizResult();
        change.setRecordId((Long) recordHelper.saveOne(record));
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("data", change);
        return resultMap;
    }

    /** Removes the record's attachment of the uid (its bd_attachment row). */
    public void invokeRemoveAttachment(String formId, Long pkId, String uid) {
        new HRBaseServiceHelper("bd_attachment").deleteByFilter(new QFilter[]{new QFilter("entitynum", "=", formId),
            new QFilter("interid", "=", String.valueOf(pkId)), new QFilter("id", "=", Long.valueOf(uid))});
    }

    /**
     * The field limits of a change action (hpfs_chgaction, its "fieldlimits" rows: entity, field,
     * limittype, chgtype, valuefixed, valrange, valrange_tag): entity -> field -> limits.
     */
    public Map<String, Object> getActionPersonalChange(Map<String, Object> params) {
        DynamicObject action = new HRBaseServiceHelper("hpfs_chgaction").loadSingle(params.get("chgActionId"));
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("success", action != null);
        if (action == null) {
            resultMap.put("errorMsg", ResManager.loadKDString("未找到变动操作。", "AttacheHandlerService_1", "sdk-hr"));
            return resultMap;
        }
        Map<String, Map<String, Map<String, Object>>> data = new HashMap<>(4);
        for (DynamicObject limit : action.getDynamicObjectCollection("fieldlimits")) {
            Map<String, Object> values = new HashMap<>(limit.getValues());
            data.computeIfAbsent(limit.getString("entity"), entity -> new HashMap<>(16)).put(limit.getString("field"), values);
        }
        resultMap.put("data", data);
        return resultMap;
    }

    /** Saves the person's avatar on the person (hrpi_person) and on the current non-employment record (hrpi_pernontsprop). */
    public Map<String, Object> saveHeadsCulpture(String personId, Object picPath) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pernontsprop");
        DynamicObject row = helper.queryOne(new QFilter[]{new QFilter("person", "=", Long.valueOf(personId)), new QFilter("iscurrentversion", "=", "1")});
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("success", row != null);
        if (row != null) {
            row.set("headsculpture", picPath);
            helper.saveOne(row);
        }
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hrpi_person");
        DynamicObject person = personHelper.loadSingle(Long.valueOf(personId));
        if (person != null) {
            person.set("headsculpture", picPath);
            personHelper.saveOne(person);
        }
        return resultMap;
    }

    public void setMainPageStyle(IFormView view) {
        view.setVisible(Boolean.FALSE, "btnok", "btncancel");
    }

    /** The plug-in hears the clicks of the common buttons (edit, save, cancel, revise). */
    public void commonBtnReg(IFormView view, ClickListener plugin) {
        for (String key : COMMON_BUTTONS) {
            view.getControl(key).addClickListener(plugin);
        }
    }

    /**
     * Binds the attachments (maps with name, url, size...) to the attachment panels (keys of the
     * map) of the record.
     */
    @SuppressWarnings("unchecked")
    public void invokeAttachment(String entity, long pkId, String appId, Map<String, Object> panelAttachments) {
        panelAttachments.forEach((panel, attachments) -> AttachmentServiceHelper.upload(entity, pkId, panel, (List<Map<String, Object>>) attachments));
    }

    public void invokeAttachment(String entity, Long pkId, String appId, Map<String, Object> panelAttachments) {
        invokeAttachment(entity, pkId.longValue(), appId, panelAttachments);
    }

    public static boolean isSuccess(Map<String, Object> resultMap) {
        return resultMap != null && Boolean.TRUE.equals(resultMap.get("success"));
    }

    /** Fields a system user takes from the person; a change of them is passed on to the user. */
    private static final List<String> SYNC_FIELDS = Arrays.asList("name", "phone", "peremail", "headsculpture");
    /** The person's own records, whose synchronised fields are the person's (not those of an emergency contact or a relative). */
    private static final List<String> SYNC_ENTITIES = Arrays.asList("hrpi_person", "hrpi_pernontsprop", "hrpi_percontact");

    /** The records to save change the value of a field of the person's own records synchronised to the person's system user. */
    public boolean validateSyncFieldsUpdateChange(Map<String, DynamicObjectCollection> saveOrUpdateMap, Long personId, boolean isUpdate) {
        return saveOrUpdateMap.entrySet().stream().filter(entry -> SYNC_ENTITIES.contains(entry.getKey())).anyMatch(entry -> entry.getValue().stream().anyMatch(row -> {
            DynamicObject stored = new HRBaseServiceHelper(entry.getKey()).loadSingle(row.getPkValue());
            return SYNC_FIELDS.stream().anyMatch(field -> row.getDataEntityType().getProperties().containsKey(field)
                && !Objects.equals(row.get(field), stored == null ? null : stored.get(field)));
        }));
    }

    /** The persons whose synchronised fields go with the deleted records (contact records): person per record. */
    public List<Long> validateSyncFieldsDelChange(String ormId, Map<Long, Long> pkPersonIdMap) {
        return "hrpi_percontact".equals(ormId) ? new ArrayList<>(pkPersonIdMap.values()) : new ArrayList<>();
    }

    /** Passes the persons' changes on to their system users (hspm_syncuser, one row a person). */
    public void sendChangeInfoSyncToSysUser(List<Long> personIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_syncuser");
        for (Long personId : personIds) {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("person", personId);
            helper.saveOne(row);
        }
    }

    /** The form the page stands for: the value under key in its configuration ("params"), else its own form. */
    public String getRealFormId(IFormView view, String key, boolean isMobile) {
        Object formId = getPageCustomParam(view.getFormShowParameter(), view.getEntityId()).get(key);
        return formId == null ? view.getFormShowParameter().getFormId() : formId.toString();
    }

    /** Records the saved records as changes of the file (hpfs_chgexternalrecord, one row a record). */
    public void sendHpfsChgSaveOrUpdateRecord(Map<String, DynamicObjectCollection> saveOrUpdateMap, Set<Long> boIds, String formId) {
        saveOrUpdateMap.forEach((entity, rows) -> rows.forEach(row -> chgRecord(entity, row.getLong("boid") != 0L ? row.getLong("boid") : row.getLong("id"),
            boIds.contains(row.getLong("boid")) ? "1" : "0", formId)));
    }

    /** Records the deleted records as changes of the file. */
    public void sendHpfsChgDeleteRecord(DynamicObject[] rows, String ormId, String formId) {
        for (DynamicObject row : rows) {
            chgRecord(ormId, row.getLong("boid") != 0L ? row.getLong("boid") : row.getLong("id"), "2", formId);
        }
    }

    private void chgRecord(String entity, long boid, String chgMode, String formId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgexternalrecord");
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("entity", entity);
        record.set("boid", boid);
        record.set("chgmode", chgMode);
        record.set("formid", formId);
        helper.saveOne(record);
    }

    /** Deletes the records of the entity. */
    public Map<String, Object> invokeDel(List<Long> ids, String ormId, boolean isDelete) {
        new HRBaseServiceHelper(ormId).deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)});
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("success", Boolean.TRUE);
        return resultMap;
    }

    /** Removes all attachments of the record. */
    public void removeAllAttachment(String ormId, Long pkId) {
        new HRBaseServiceHelper("bd_attachment").deleteByFilter(new QFilter[]{new QFilter("entitynum", "=", ormId),
            new QFilter("interid", "=", String.valueOf(pkId))});
    }
}
