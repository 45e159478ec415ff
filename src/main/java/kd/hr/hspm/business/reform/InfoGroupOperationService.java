/*
 * The server side of the info-group save operations savehspm and saveandaddcert (registered in
 * forms.properties): a record that does not yet belong to a person is tied to the person,
 * employee, company and department employment that the form passes as the operation's
 * variables (ids as text). With the file view the form passes (cnfid), a field that the view
 * marks isaudit and the save changes becomes a change of the person's draft bill and keeps its
 * stored value; the others are saved. A form that passes its context (cnfid) has its record
 * saved as a version here (AttacheHandlerService.save: history, boid, modifytime), so that the
 * operation's kind in the form's definition then saves that current version.
 */
package kd.hr.hspm.business.reform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hspm.business.util.FileViewUtil;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;

public class InfoGroupOperationService {
    public void save(DynamicObject data, OperateOption option) {
        Map<String, Object> ids = new HashMap<>(8);
        for (String key : new String[]{"person", "employee", "cmpemp", "depemp"}) {
            String id = option.getVariableValue(key);
            // The self-service pages pass an absent id as the text "null".
            if (id != null && id.matches("\\d+")) {
                ids.put(key, id);
            }
        }
        if (data.get("person") == null) {
            PersonModelUtil.setPersonModelValue(data, ids);
        }
        String fileViewId = option.getVariableValue("cnfid");
        if (ids.get("person") != null && fileViewId != null && fileViewId.matches("\\d*[1-9]\\d*")) {
            putAuditChanges(Long.parseLong(fileViewId), data, Long.valueOf((String) ids.get("person")));
        }
        if (fileViewId != null) {
            AttacheHandlerService.getInstance().save(CommonUtil.getOriginNameByPageName(data.getDataEntityType().getName()), Collections.singletonList(data));
        }
    }

    /**
     * The audited fields of the view's groups of the record's entity (a field's entitynumber, else
     * its group's groupnumber) that the save changes: their changes (old -> new) go to the
     * person's draft bill, and the data keeps the stored values; a new record so changed gets its
     * id now and is saved not yet in force (datastatus -3), as EmployeeDataEdit saves one.
     */
    private static void putAuditChanges(long fileViewId, DynamicObject data, Long personId) {
        DynamicObject view = new HRBaseServiceHelper("hspm_fileview").loadSingle(fileViewId);
        String entity = CommonUtil.getOriginNameByPageName(data.getDataEntityType().getName());
        boolean isNew = data.getPkValue() == null || "0".equals(String.valueOf(data.getPkValue()));
        DynamicObject stored = isNew ? null : new HRBaseServiceHelper(entity).loadSingle(data.getPkValue());
        if (!isNew && stored == null) {
            return;
        }
        List<Map<String, Object>> changes = new ArrayList<>();
        for (Map<String, Object> entry : view == null ? new ArrayList<Map<String, Object>>() : FileViewUtil.getMainEntry(view)) {
            for (Map<String, Object> field : ParamAnalysisUtil.getFields(ParamAnalysisUtil.getGroups(entry).get(0))) {
                String key = (String) field.get("number");
                Object oldValue = stored == null ? null : stored.get(key);
                if (!Boolean.TRUE.equals(field.get("isaudit")) || !entity.equals(Objects.toString(field.get("entitynumber"), (String) entry.get("groupnumber")))
                    || Objects.equals(ApprovalHelper.plain(data.get(key)), ApprovalHelper.plain(oldValue))) {
                    continue;
                }
                if (isNew && changes.isEmpty()) {
                    data.set("id", ORM.create().genLongId(entity));
                    data.set("datastatus", "-3");
                }
                FieldTypeEnum type = FieldTypeEnum.geCodeByFieldType(field.get("type"));
                changes.add(ApprovalHelper.newChange(entity, data.getPkValue(), key, field.get("displayname"), type == null ? null : type.getCodeSimpleName(),
                    oldValue, data.get(key), isNew, entry.get("groupname"), entry.get("groupnumber")));
                data.set(key, oldValue);
            }
        }
        if (!changes.isEmpty()) {
            ApprovalHelper.addChangesToDraftBill(personId, changes);
        }
    }
}
