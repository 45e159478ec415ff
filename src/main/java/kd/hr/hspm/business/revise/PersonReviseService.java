/*
 * The revise page's service. For the page: the history versions of an info group of a person,
 * the version list (custom control "customcontrolap") and the detail form in the container
 * "revise_info". As the revise operations' service: revisesave writes a revised version or a new
 * business object (an empty end date, or one the page shows empty, is the open end 2999-12-31), revisedeletebo deletes a business object, reviseendandnotice marks the
 * revisions as sent downstream; each revision is logged in the revise entity's log.
 */
package kd.hr.hspm.business.revise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.CustomControl;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hspm.business.revise.helper.ReviseEntityNameHelperEnum;

public class PersonReviseService {
    private static final List<String> REASON_FIELDS = Arrays.asList("revisereason", "revisedesc");

    private String entityName;

    public PersonReviseService() {
    }

    /** A service for the base entity; the flag says whether the page loads its versions on its own (the list and the detail look the same either way). */
    public PersonReviseService(boolean flag, String entityName) {
        this.entityName = entityName;
    }

    /**
     * The versions of the entity for the employee (and the person, when given): deleted ones
     * only when asked, all fields or only id, boid, bsed, iscurrentversion and datastatus, newest
     * bsed first when asked. The versions belong to the employee; the file only names the page.
     */
    public DynamicObject[] getHisVersions(String entityName, Long employeeId, Long ermanFileId, Long personId,
                                          boolean includeDeleted, boolean allFields, boolean newestFirst) {
        QFilter filter = new QFilter("employee", "=", employeeId);
        if (personId != null && personId != 0L) {
            filter.and(new QFilter("person", "=", personId));
        }
        if (!includeDeleted) {
            filter.and(new QFilter("datastatus", "!=", "-2"));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObject[] versions = allFields ? helper.loadDynamicObjectArray(new QFilter[]{filter})
                : helper.query("id,boid,bsed,iscurrentversion,datastatus", new QFilter[]{filter});
        if (newestFirst) {
            Arrays.sort(versions, Comparator.comparing((DynamicObject v) -> v.getDate("bsed"), Comparator.nullsLast(Comparator.reverseOrder())));
        }
        return versions;
    }

    /** The versions for the page's parameters (entityname, employeeid, ermanfileid, personid), all fields, newest first. */
    public DynamicObject[] getHisVersions(Map<String, Object> customParams) {
        Object name = customParams.get("entityname");
        return getHisVersions(name == null ? entityName : (String) name, toLong(customParams.get("employeeid")),
                toLong(customParams.get("ermanfileid")), toLong(customParams.get("personid")), false, true, true);
    }

    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(value.toString());
    }

    /** Fills the version list: its versions and the selected business object and version; type is updatelist, newbo or reviseversion. */
    public void customControlInitData(DynamicObject[] versions, String boId, String hisId, String type, IFormView view) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (DynamicObject version : versions) {
            Map<String, Object> item = new LinkedHashMap<>();
            version.getValues().forEach((key, value) -> item.put(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
            items.add(item);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", type);
        data.put("boid", boId);
        data.put("hisid", hisId);
        data.put("list", items);
        sendToList(view, data);
    }

    /** Puts the entry "new X" at the top of the list and selects it. */
    public void customControlNewBo(IFormView view, String groupName) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", "newbo");
        data.put("name", String.format(ResManager.loadKDString("新增%s", "PersonReviseService_0", "hr-hspm-business"), groupName));
        sendToList(view, data);
    }

    public void customControlCancelNewBo(IFormView view) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", "cancelnewbo");
        sendToList(view, data);
    }

    /** Selects the version in the list; null puts the selection back where it was. */
    public void customControlChangeSelect(String hisId, IFormView view) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", hisId == null ? "revertselect" : "changeselect");
        data.put("hisid", hisId);
        sendToList(view, data);
    }

    private static void sendToList(IFormView view, Map<String, Object> data) {
        CustomControl control = view.getControl("customcontrolap");
        control.setData(data);
    }

    /** Opens the detail form of the revise entity to add a new record (id: the one the page made for it). */
    public void openDetailEditRevise(String id, String reviseEntityName, IFormView view, Map<String, Object> params) {
        BillShowParameter showParameter = detail(reviseEntityName, params);
        showParameter.setCustomParam("id", id);
        showParameter.setStatus(OperationStatus.ADDNEW);
        view.showForm(showParameter);
    }

    /** Opens the version in the detail form of the revise entity, to view: as itself, not as a new record. */
    public void openDetailViewRevise(String hisId, String reviseEntityName, IFormView view, Map<String, Object> params) {
        BillShowParameter showParameter = detail(reviseEntityName, params);
        showParameter.setCustomParam("revisetype", null);
        showParameter.setCustomParam("formSource", null);
        showParameter.setPkId(Long.valueOf(hisId));
        showParameter.setStatus(OperationStatus.VIEW);
        view.showForm(showParameter);
    }

    private static BillShowParameter detail(String reviseEntityName, Map<String, Object> params) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(reviseEntityName);
        showParameter.setCustomParams(new LinkedHashMap<>(params));
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("revise_info");
        return showParameter;
    }

    /**
     * revisesave. newbo: the record becomes a new business object (its own boid, current and in
     * effect). reviseversion: the version gets a new id, the old one is kept as deleted (-2), and a
     * changed core field is changed in every other version of the business object too; no change
     * gives resultFlag noInfoChange. Answers resultFlag, errMsg, newHisId, newBoId, reviseHisId.
     */
    public void reviseSave(DynamicObject data, OperateOption option) {
        String baseEntityName = option.getVariableValue("entityname");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseEntityName);
        DynamicObject version = new DynamicObject(new DynamicObjectType(baseEntityName));
        data.getValues().forEach((key, value) -> {
            if (!REASON_FIELDS.contains(key)) {
                version.set(key, value);
            }
        });
        long id = data.getLong("id");
        Date openEnd = HisEffDateCommonService.getInstance().getDate2999(null);
        if (version.get("enddate") == null) {
            version.set("enddate", openEnd);
        }
        List<String> changed = new ArrayList<>();
        if ("newbo".equals(option.getVariableValue("revisetype"))) {
            version.set("boid", id);
            version.set("iscurrentversion", "1");
            version.set("datastatus", "1");
            helper.saveOne(version);
            option.setVariableValue("newHisId", String.valueOf(id));
        } else {
            DynamicObject old = helper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", id)});
            version.getValues().forEach((key, value) -> {
                if (value == null && openEnd.equals(old.get(key))) {
                    version.set(key, old.get(key));
                } else if (!Objects.equals(value(value), value(old.get(key)))) {
                    changed.add(key);
                }
            });
            if (changed.isEmpty()) {
                option.setVariableValue("resultFlag", "noInfoChange");
                option.setVariableValue("errMsg", ResManager.loadKDString("无信息变更，请确认是否已变更信息。", "PersonReviseService_1", "hr-hspm-business"));
                return;
            }
            long newId = ORM.create().genLongId(baseEntityName);
            version.set("id", newId);
            version.set("boid", old.get("boid"));
            version.set("iscurrentversion", old.get("iscurrentversion"));
            version.set("datastatus", old.get("datastatus"));
            old.set("iscurrentversion", "0");
            old.set("datastatus", "-2");
            helper.saveOne(old);
            helper.saveOne(version);
            List<String> coreFields = coreFields(baseEntityName);
            QFilter sameBo = new QFilter("boid", "=", old.getLong("boid"));
            sameBo.and(new QFilter("datastatus", "!=", "-2"));
            sameBo.and(new QFilter("id", "!=", newId));
            for (DynamicObject other : helper.loadDynamicObjectArray(new QFilter[]{sameBo})) {
                changed.stream().filter(coreFields::contains).forEach(key -> other.set(key, version.get(key)));
                helper.saveOne(other);
            }
            option.setVariableValue("newHisId", String.valueOf(newId));
        }
        option.setVariableValue("reviseHisId", String.valueOf(id));
        option.setVariableValue("newBoId", String.valueOf(version.getLong("boid")));
        log(data, option, version, String.join(",", changed));
        option.setVariableValue("resultFlag", "success");
    }

    /** revisedeletebo: every version of the business object of the record becomes deleted (-2). */
    public void reviseDeleteBo(DynamicObject data, OperateOption option) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(option.getVariableValue("entityname"));
        DynamicObject record = helper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", data.getLong("id"))});
        for (DynamicObject version : helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", record.getLong("boid"))})) {
            version.set("iscurrentversion", "0");
            version.set("datastatus", "-2");
            helper.saveOne(version);
        }
        log(data, option, record, "");
    }

    /** reviseendandnotice: the person's revisions of the entity not yet sent are marked sent. */
    public void reviseEndAndNotice(DynamicObject data, OperateOption option) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper(logEntityName(option.getVariableValue("entityname")));
        QFilter filter = new QFilter("person", "=", Long.valueOf(option.getVariableValue("personid")));
        filter.and(new QFilter("noticestatus", "=", "0"));
        for (DynamicObject log : logHelper.loadDynamicObjectArray(new QFilter[]{filter})) {
            log.set("noticestatus", "1");
            logHelper.saveOne(log);
        }
    }

    private static String logEntityName(String baseEntityName) {
        return ReviseEntityNameHelperEnum.getLogEntityNameByReviseEntityName(ReviseEntityNameHelperEnum.getEntityNameByBaseEntityName(baseEntityName));
    }

    /** A row of the revise log: who revised which version of whose record, how, why, and what changed. */
    private static void log(DynamicObject data, OperateOption option, DynamicObject version, String changedFields) {
        String baseEntityName = option.getVariableValue("entityname");
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper(logEntityName(baseEntityName));
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("reviserecord", Long.valueOf(option.getVariableValue("reviserecordid")));
        log.set("person", Long.valueOf(option.getVariableValue("personid")));
        log.set("baseentityname", baseEntityName);
        log.set("boid", version.getLong("boid"));
        log.set("hisid", version.getLong("id"));
        log.set("revisetype", option.getVariableValue("revisetype"));
        log.set("changefields", changedFields);
        log.set("revisereason", data.get("revisereason"));
        log.set("revisedesc", data.get("revisedesc"));
        log.set("modifier", RequestContext.get().getCurrUserId());
        log.set("modifytime", new Date());
        log.set("noticestatus", "0");
        logHelper.saveOne(log);
    }

    /** The core fields of the entity (type 1010), from the person-info service. */
    @SuppressWarnings("unchecked")
    private static List<String> coreFields(String baseEntityName) {
        return (List<String>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIAttachReviseConService", "getFieldsByEntityNameAndType",
                baseEntityName, Collections.singletonList(1010L));
    }

    /** A reference counts by its id; numbers and dates by value. */
    private static Object value(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue() == null ? null : Long.valueOf(((DynamicObject) value).getPkValue().toString());
        }
        if (value instanceof Number) {
            return new java.math.BigDecimal(String.valueOf(value)).stripTrailingZeros();
        }
        return value instanceof Date ? ((Date) value).getTime() : "".equals(value) ? null : value;
    }
}
