/*
 * Builds a mobile approval detail view for one info group's changes and pushes the approver's
 * decisions back to the parent form. beforeBindData reads the "data" list of field maps and the
 * "billstatus" code from the show parameter. It fills "entryentity" with one row per changed field
 * that is not deleted, and one combined row per deleted record grouped by "dataid". Clicks on the
 * yes/no vectors write "status" on the current row, and propertyChanged forwards "status" and
 * "reason" edits to parent rows whose entry matches "datarefid". The attachment containers open a
 * modal form for the clicked row.
 */
package kd.hr.hspm.formplugin.web.approval.mobile;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.ext.file.EmployeeBillParamsDTO;
import kd.sdk.hr.hspm.common.utils.InfoGroupApprovalUtil;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.employee.MobileBillDetailExtUtil;

/**
 * Holds no fields of its own, so every handler reads the "data" and "billstatus" custom params
 * again from the form show parameter.
 */
public class InfoGroupDetailPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // The three yes/no pairs and both attachment containers all send clicks to click(); each
        // cast assumes the control with that key exists on the form and has that type.
        Vector noVec = (Vector) this.getControl("no");
        noVec.addClickListener(this);
        Vector yesVec = (Vector) this.getControl("yes");
        yesVec.addClickListener(this);


        Vector no1Vec = (Vector) this.getControl("no1");
        no1Vec.addClickListener(this);
        Vector yes1Vec = (Vector) this.getControl("yes1");
        yes1Vec.addClickListener(this);

        Vector no2Vec = (Vector) this.getControl("no2");
        no2Vec.addClickListener(this);
        Vector yes2Vec = (Vector) this.getControl("yes2");
        yes2Vec.addClickListener(this);

        Container afterAtt = (Container) this.getControl("after_att");
        afterAtt.addClickListener(this);
        Container beforeAtt = (Container) this.getControl("before_att");
        beforeAtt.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Each map describes one field change and carries keys such as flexName, isdel, isnew,
        // dataid, entryid, displayname, oldvalue, newvalue and isAttachment.
        List<Map<String, Object>> list = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("data");
        String billStatus = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        // F, G, C and E make every row read-only through "isview" and put the whole view into VIEW
        // status at the end of this method.
        boolean isView = "F".equals(billStatus) || "G".equals(billStatus) || "C".equals(billStatus) || "E".equals(billStatus);
        if (!CollectionUtils.isEmpty(list)) {
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            Label flex_name = (Label) this.getControl("flex_name");
            //获取信息组名称
            Map<String, Object> firstData = list.get(0);
            flex_name.setText((String) firstData.get("flexName"));
            // Only the first map decides which header label stays visible. For example, if the
            // first map has isdel true, only "dellabel" remains shown, even if later maps are not
            // deletions.
            if ("false".equals(firstData.get("isShowLabel"))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"dellabel", "modifylabel", "newlabel"});
            } else if (Boolean.TRUE.equals(firstData.get("isdel"))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"modifylabel", "newlabel"});
            } else if (Boolean.TRUE.equals(firstData.get("isnew"))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"modifylabel", "dellabel"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"dellabel", "newlabel"});
            }

            // Clearing first keeps rows from piling up if binding runs again on the same model.
            dynamicObjects.clear();
            List<Map<String, Object>> updateList = list.stream().filter(val -> !Boolean.TRUE.equals(val.get("isdel"))).collect(Collectors.toList());
            for (Map<String, Object> item : updateList) {
                Object newValue = item.get("newvalue");
                Object oldValue = item.get("oldvalue");
                // A field is listed when either side is null or the values differ. Old "A" with
                // new "A" is skipped; old null with new "A" is listed; both null is also listed.
                if (Objects.isNull(newValue) || Objects.isNull(oldValue) || !newValue.equals(oldValue)) {
                    // The map is rewritten here, and the row takes the rewritten values.
                    modifyExtData(item);
                    newValue = item.get("newvalue");
                    oldValue = item.get("oldvalue");
                    DynamicObject showDy = dynamicObjects.addNew();
                    showDy.set("type", "0");
                    showDy.set("operatetype", Boolean.TRUE.equals(item.get("isdel")) ? "2" : Boolean.TRUE.equals(item.get("isnew")) ? "1" : "0");
                    showDy.set("fieldname", item.get("displayname"));
                    showDy.set("newvalue", newValue);
                    handleAuditResult(showDy, item);
                    showDy.set("isview", isView);
                    if (oldValue != null) {
                        showDy.set("oldvalue", oldValue);
                    }

                    // Unboxing needs "isAttachment" to be present as a Boolean in every
                    // non-deleted map; a missing key throws a NullPointerException.
                    if ((Boolean) item.get("isAttachment")) {
                        showDy.set("attfieldname", item.get("displayname"));
                        showDy.set("attoldvalue", getFileName(item, "oldvalue"));
                        showDy.set("attnewvalue", getFileName(item, "newvalue"));
                        // Type "1" replaces the "0" set above, so attachment rows use the
                        // attachment layout columns.
                        showDy.set("type", "1");
                    }
                }
            }
            // groupingBy needs a non-null "dataid" (a number of any size) on every deleted map. The
            // default map it builds does not keep input order, so deleted-record rows may appear in
            // any order.
            Map<Long, List<Map<String, Object>>> deleteListMap = list.stream().filter(val -> Boolean.TRUE.equals(val.get("isdel")))
                    .collect(Collectors.groupingBy(val -> HRJSONUtils.getLongValOfCustomParam(val.get("dataid"))));
            if (deleteListMap.size() > 0) {
                for (Map.Entry<Long, List<Map<String, Object>>> entry : deleteListMap.entrySet()) {
                    List<Map<String, Object>> newAddFields = entry.getValue();
                    DynamicObject showDy = dynamicObjects.addNew();
                    showDy.set("type", "2");
                    showDy.set("operatetype", "2");
                    //将具体删除的数据进行拼接
                    StringBuilder displayNameSb = new StringBuilder();
                    StringBuilder newValueSb = new StringBuilder();
                    StringBuilder oldValueSb = new StringBuilder();
                    for (int idx = 0; idx < newAddFields.size(); idx++) {
                        Map<String, Object> field = newAddFields.get(idx);
                        Object newValue = field.get("newvalue");
                        Object oldValue = field.get("oldvalue");
                        // This is a reference comparison, so it skips a field when both sides are
                        // null or are the same object, not when two distinct equal strings are
                        // present.
                        if (newValue == oldValue) {
                            continue;
                        }
                        modifyExtData(field);
                        // The three builders get a separator at the same steps (before every
                        // field but the first one shown), so names, old values and new values
                        // stay aligned line by line.
                        if (newValueSb.length() > 0) {
                            displayNameSb.append(System.lineSeparator());
                            newValueSb.append(System.lineSeparator());
                            oldValueSb.append(System.lineSeparator());
                        }
                        displayNameSb.append((String) field.get("displayname"));
                        // An empty old value shows as "-". The new side is always "-" because the
                        // whole record is being deleted.
                        oldValueSb.append(HRStringUtils.isEmpty((String) field.get("oldvalue")) ? "-" : (String) field.get("oldvalue"));
                        newValueSb.append("-");
                    }
                    showDy.set("delfieldname", displayNameSb.toString());
                    showDy.set("delnewvalue", newValueSb.toString());
                    showDy.set("deloldvalue", oldValueSb.toString());
                    //处理数据
                    Map<String, Object> item = newAddFields.get(0);
                    handleAuditResult(showDy, item);
                    showDy.set("isview", isView);
                }
            }
            // When no row survived the filters there is nothing to approve, so the view closes
            // itself.
            if (dynamicObjects.isEmpty()) {
                this.getView().close();
            }
        }
        if (isView) {
            this.getView().setStatus(OperationStatus.VIEW);
        }

    }

    /**
     * Packs the map's keys into the DTO and hands it to the extension hook. The DTO's before/after
     * values are then written back into the same map, so later reads of the map see the hook's
     * values. The casts need oldvalue and newvalue to be Strings or null.
     */
    private void modifyExtData(Map<String, Object> item) {
        EmployeeBillParamsDTO paramsDTO = new EmployeeBillParamsDTO((String) item.get("firstgroupnum"),
                HRJSONUtils.getLongValOfCustomParam(item.get("dataid")), (String) item.get("entityname"), (String) item.get("fieldname"),
                (String) item.get("oldvalue"), (String) item.get("newvalue"), HRJSONUtils.getLongValOfCustomParam(item.get("id")));
        MobileBillDetailExtUtil.modifyEmployeeBillDetail(paramsDTO);
        item.put("oldvalue", paramsDTO.getBefore());
        item.put("newvalue", paramsDTO.getAfter());
    }

    /**
     * Looks up the item of the entry row in the raw "data" list by its entry id (the row's
     * "datarefid"); rows are filtered and regrouped, so the row index is no index into the list.
     * A row without an item returns without opening anything.
     */
    private void showAttachment(int row, String fieldKey) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("data");
        String entryId = String.valueOf(this.getModel().getValue("datarefid", row));
        Map<String, Object> item = CollectionUtils.isEmpty(list) ? null
                : list.stream().filter(val -> entryId.equals(String.valueOf(val.get("entryid")))).findFirst().orElse(null);
        if (item == null) {
            return;
        }
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setFormId("hspm_infomobattchment");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("data", item);
        // Tells the attachment form which side to show: "after_att" opens the new value, any other
        // key opens the old value.
        if ("after_att".equals(fieldKey)) {
            formShowParameter.setCustomParam("key", "newvalue");
        } else {
            formShowParameter.setCustomParam("key", "oldvalue");
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Copies "entryid" into "datarefid", which updateValueToParent later uses to find the matching
     * parent rows. "reasonisempty" is true for a null reason, an empty JSONObject or an empty
     * string; any other type or content gives false.
     */
    private void handleAuditResult(DynamicObject showDy, Map<String, Object> item) {
        showDy.set("datarefid", item.get("entryid"));
        showDy.set("change", item.get("change"));
        showDy.set("status", item.get("status"));
        Object reason = item.get("reason");
        showDy.set("reason", reason);
        if (Objects.isNull(reason)) {
            showDy.set("reasonisempty", true);
        } else if (reason instanceof JSONObject && ((JSONObject) reason).size() == 0) {
            showDy.set("reasonisempty", true);
        } else if (reason instanceof String && HRStringUtils.isEmpty((String) reason)) {
            showDy.set("reasonisempty", true);
        } else {
            showDy.set("reasonisempty", false);
        }
    }

    /**
     * Returns "-" for an empty value or "0". A picture yields the text after the last "/", so
     * "a/b/c.png" gives "c.png". An attachment is looked up by entityname, value and fieldname,
     * and the names are joined with commas, such as "x.pdf,y.doc". Any other field type, or no
     * attachments found, gives "-".
     */
    private String getFileName(Map<String, Object> item, String key) {
        String value = (String) item.get(key);
        if (HRStringUtils.isEmpty(value) || "0".equals(value)) {
            return "-";
        }
        String fieldType = (String) item.get("fieldtype");
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.geCodeByFieldType(fieldType);
        if (fieldTypeEnum == FieldTypeEnum.PICTURE) {
            return value.substring(value.lastIndexOf("/") + 1);
        } else if (fieldTypeEnum == FieldTypeEnum.ATTACHMENT) {
            String fromId = (String) item.get("entityname");
            String fieldName = (String) item.get("fieldname");
            List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper.getAttachments(fromId, value, fieldName);
            if (!CollectionUtils.isEmpty(attachmentDatas)) {
                StringBuilder sb = new StringBuilder();
                for (Map<String, Object> map : attachmentDatas) {
                    // A comma goes in only once the builder already holds text, so there is no
                    // leading comma.
                    if (sb.toString().length() > 0) {
                        sb.append(",");
                    }
                    sb.append(map.get("name"));
                }
                return sb.toString();
            }

        }
        return "-";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        // Only "status" and "reason" are mirrored to the parent. Other property changes on this
        // form stay local.
        if (!"status".equals(propertyName) && !"reason".equals(propertyName)) {
            return;
        }
        this.updateValueToParent(propertyName, args.getChangeSet());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();

        String billStatus = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        // F, G, C and E ignore yes/no clicks, matching the read-only view.
        if (!"G".equals(billStatus) && !"C".equals(billStatus) && !"F".equals(billStatus) && !"E".equals(billStatus)) {
            if ("yes".equals(source.getKey()) || "yes1".equals(source.getKey()) || "yes2".equals(source.getKey())) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                // "yes" stores false and "no" stores true into "status" on the current entry row.
                this.getModel().setValue("status", Boolean.valueOf(false), rowIndex);
            }

            if ("no".equals(source.getKey()) || "no1".equals(source.getKey()) || "no2".equals(source.getKey())) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("status", Boolean.valueOf(true), rowIndex);
            }
        }

        // Attachment clicks are handled in every bill status, so files can be opened on finished
        // bills too.
        if ("after_att".equals(source.getKey()) || "before_att".equals(source.getKey())) {
            int currentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
            showAttachment(currentRowIndex, source.getKey());
        }

    }


    /**
     * Does nothing without a parent view or when the parent entry is empty. Only the first
     * ChangeData is used. Its row's "datarefid" picks every parent row that InfoGroupApprovalUtil
     * matches.
     */
    private void updateValueToParent(String propertyName, ChangeData[] changeData) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            DynamicObjectCollection dynamicObjects = parentView.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                List<DynamicObject> changeList = InfoGroupApprovalUtil.findDynamicObjects(dynamicObjects,
                        changeData[0].getDataEntity().getLong("datarefid"));
                if ("status".equals(propertyName)) {
                    for (DynamicObject dynamicObject : changeList) {
                        dynamicObject.set("status", changeData[0].getNewValue());
                    }
                } else if ("reason".equals(propertyName)) {
                    for (DynamicObject dynamicObject : changeList) {
                        // The new reason is expected to be a LocaleDynamicObjectCollection. Its
                        // items are written into the OrmLocaleValue read from each parent row, and
                        // that value is then set back on the row.
                        LocaleDynamicObjectCollection value = (LocaleDynamicObjectCollection) changeData[0]
                                .getNewValue();
                        OrmLocaleValue localeValue = (OrmLocaleValue) dynamicObject.get("reason");
                        changeToOrmLocaleValue(value, localeValue);
                        dynamicObject.set("reason", localeValue);
                    }
                }
                // Refreshing the parent's entry cache after the in-place edits makes the parent
                // model hold the changed status and reason.
                parentView.getModel().updateEntryCache(dynamicObjects);
            }
        }
    }

    /**
     * Each element's second and third properties become the locale key and the text through
     * toString. A null in either position throws a NullPointerException, and keys already present
     * are overwritten.
     */
    private void changeToOrmLocaleValue(LocaleDynamicObjectCollection localeDyCollection, OrmLocaleValue localeValue) {
        for (DynamicObject dy : localeDyCollection) {
            localeValue.setItem(dy.get(1).toString(), dy.get(2).toString());
        }
    }
}
