/*
 * Fills a detail grid with the field changes of one information group passed in by a parent
 * approval form, colours changed cells, and writes the approver's pass flag and reason back to the
 * parent. `beforeBindData` reads the "data", "isMyInfoapproval" and "billstatus" custom parameters
 * and rebuilds "entryentity". It creates one row per non-deleted field change and one merged row
 * per deleted record. It then uses `handleAuditResult` to choose between a read-only result column
 * and editable status and reason columns. `afterBindData` styles the rows just built.
 * `propertyChanged` forwards status and reason edits through `updateValueToParent` to every parent
 * entry matching the row's `datarefid`.
 */
package kd.hr.hspm.formplugin.web.approval;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.hr.hspm.common.ext.file.EmployeeBillParamsDTO;
import kd.sdk.hr.hspm.common.utils.InfoGroupApprovalUtil;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.employee.MobileBillDetailExtUtil;

/**
 * 组信息审批插件
 */
public class InfoGroupApprovalPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Each map describes one changed field, with keys read below such as `isdel`, `isnew`,
        // `dataid`, `entryid`, `displayname`, `oldvalue`, `newvalue`, `status`, `reason` and
        // `change`.
        List<Map<String, Object>> list = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("data");
        Boolean isMyInfoapproval = (Boolean) getView().getFormShowParameter().getCustomParam("isMyInfoapproval");
        String billStatus = (String) getView().getFormShowParameter().getCustomParam("billstatus");
        if (!CollectionUtils.isEmpty(list)) {
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            // Clearing first ensures the grid holds only rows built from the current parameter.
            dynamicObjects.clear();//先清除组的子单据明细数据
            //删除操作拆
            List<Map<String, Object>> updateList = list.stream().filter(val -> !Boolean.TRUE.equals(val.get("isdel")))
                    .collect(Collectors.toList());//非删除的数据集合
            for (Map<String, Object> item : updateList) {
                // The extension adjustment runs before values are copied, so the row shows the
                // adjusted old and new values.
                modifyExtData(item);
                DynamicObject showDy = dynamicObjects.addNew();
                showDy.set("operatetype", Boolean.TRUE.equals(item.get("isdel")) ? "2" : Boolean.TRUE.equals(item.get("isnew")) ? "1" : "0");
                showDy.set("fieldname", item.get("displayname"));
                showDy.set("newvalue", item.get("newvalue"));
                handleAuditResult(showDy, item, isMyInfoapproval, billStatus);
                // The change flag is copied only outside the my-info approval case; otherwise the
                // row's flag stays unset and `afterBindData` adds no orange highlight for it.
                if(!Boolean.TRUE.equals(isMyInfoapproval)) {
                    showDy.set("change", item.get("change"));//变化
                }
                // A null old value is shown as "-", as for a newly added field.
                if (item.get("oldvalue") != null) {
                    showDy.set("oldvalue", item.get("oldvalue"));
                } else {
                    showDy.set("oldvalue", "-");
                }
                showDy.set("datarefid", item.get("entryid"));
            }//剩下就是删除的数据
            // Deleted items are grouped by `dataid`, so every field of one deleted record
            // collapses into a single row.
            Map<Long, List<Map<String, Object>>> deleteListMap = list.stream()
                    .filter(val -> Boolean.TRUE.equals(val.get("isdel")))
                    .collect(Collectors.groupingBy(val -> HRJSONUtils.getLongValOfCustomParam(val.get("dataid"))));//根据dataid分组
            if (deleteListMap.size() > 0) {
                for (Map.Entry<Long, List<Map<String, Object>>> entry : deleteListMap.entrySet()) {
                    List<Map<String, Object>> newAddFields = entry.getValue();
                    DynamicObject showDy = dynamicObjects.addNew();
                    showDy.set("operatetype", "2");
                    StringBuilder displayNameSb = new StringBuilder();
                    StringBuilder newValueSb = new StringBuilder();
                    StringBuilder oldValueSb = new StringBuilder();
                    // Names and old values are joined with CRLF in the same order, so line n of
                    // each column belongs to the same field; the new value gets one "-" per field,
                    // for example "-\r\n-" for two fields.
                    for (int idx = 0; idx < newAddFields.size(); idx++) {
                        Map<String, Object> field = newAddFields.get(idx);
                        modifyExtData(field);
                        if (idx > 0) {
                            displayNameSb.append("\r\n");
                            newValueSb.append("\r\n");
                            oldValueSb.append("\r\n");
                        }
                        displayNameSb.append((String) field.get("displayname"));
                        // An empty or null old value also becomes "-".
                        oldValueSb.append(HRStringUtils.isEmpty((String) field.get("oldvalue")) ? "-" : (String) field.get("oldvalue"));
                        newValueSb.append("-");
                    }
                    showDy.set("fieldname", displayNameSb.toString());
                    showDy.set("newvalue", newValueSb.toString());
                    showDy.set("oldvalue", oldValueSb.toString());
                    // Audit result, `datarefid` and the change flag come from the group's first
                    // item, so all fields of a deleted record share them.
                    Map<String, Object> item = newAddFields.get(0);
                    //在审批结果字段赋值是否有异动和不通过
                    handleAuditResult(showDy, item, isMyInfoapproval, billStatus);
                    showDy.set("datarefid", item.get("entryid"));//关联父单据分录id用于审批同意与否更新值
                    if(!Boolean.TRUE.equals(isMyInfoapproval)) {
                        showDy.set("change", item.get("change"));//变化
                    }
                    //状态只要有一条是true的话就是不通过
                    if (newAddFields.stream().anyMatch(arg->Boolean.TRUE.equals(arg.get("status")))){
                        showDy.set("status", true);
                    }
                }
            }
        }
        // 单据状态为F时将界面设置为查看态不可编辑
        if ("F".equals(billStatus)) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * Builds a DTO from the item, lets the extension utility adjust it, and writes its before and
     * after values back into the same map. This mutates the entries of the "data" parameter in
     * place. `dataid` and `id` are numbers of any size (or their text), the text fields `String`.
     */
    private void modifyExtData(Map<String, Object> item) {
        EmployeeBillParamsDTO paramsDTO = new EmployeeBillParamsDTO(
                (String) item.get("firstgroupnum"), HRJSONUtils.getLongValOfCustomParam(item.get("dataid")), (String) item.get("entityname"),
                (String) item.get("fieldname"), (String) item.get("oldvalue"), (String) item.get("newvalue"),
                HRJSONUtils.getLongValOfCustomParam(item.get("id")));
        MobileBillDetailExtUtil.modifyEmployeeBillDetail(paramsDTO);
        item.put("oldvalue", paramsDTO.getBefore());
        item.put("newvalue", paramsDTO.getAfter());
    }

    /**
     * For bill status G or C, the row gets a computed audit result and the status column is
     * hidden, with the reason shown only for G. Any other status copies the editable reason and
     * status and hides the result column instead. Visibility applies to the whole column, and
     * every row uses the same bill status.
     */
    private void handleAuditResult(DynamicObject showDy, Map<String, Object> item, Boolean isMyInfoapproval, String billStatus) {
        Boolean status = (Boolean) item.get("status");
       if ("G".equals(billStatus) || "C".equals(billStatus)) {
            showDy.set("result", InfoGroupApprovalUtil.getAuditResult(status));
            //审批结果有值时隐藏状态字段
            this.getView().setVisible(Boolean.FALSE, "status");
           if ("G".equals(billStatus)) {
               showDy.set("reason", item.get("reason"));//显示审批意见
           }
       } else {
           showDy.set("reason", item.get("reason"));//拒绝理由
           showDy.set("status", status);//是否不通过
            this.getView().setVisible(Boolean.FALSE, "result");
       }
    }

    /**
     * Runs after binding, so grid row indexes match the order in which rows were added in
     * `beforeBindData`.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        DynamicObject[] dyArray = entryGrid.getEntryData().getDataEntitys();
        List<CellStyle> cellStyles = new ArrayList<>();
        // Result cells whose text equals what `getAuditResult` returns for TRUE are coloured
        // orange below.
        String notPassText = InfoGroupApprovalUtil.getAuditResult(Boolean.TRUE);
        for (int index = 0; index < dyArray.length; index++) {
            // A row whose new value differs from its old one gets a blue new value, for example
            // old "-" and new "A".
            if (!dyArray[index].getString("newvalue").equals(dyArray[index].getString("oldvalue"))) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setForeColor("#5582F3");
                cellStyle.setFieldKey("newvalue");//列标识
                cellStyle.setRow(index);//行
                cellStyles.add(cellStyle);
            }
            // A set change flag adds a second, orange style for the same new-value cell, listed
            // after any blue one.
            if (dyArray[index].getBoolean("change")) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setForeColor("#FF991C");
                cellStyle.setFieldKey("newvalue");
                cellStyle.setRow(index);
                cellStyles.add(cellStyle);
            }
            if (notPassText.equals(dyArray[index].getString("result"))) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setForeColor("#FF991C");
                cellStyle.setFieldKey("result");
                cellStyle.setRow(index);
                cellStyles.add(cellStyle);
            }
        }
        // `setCellStyle` is called only when at least one style was collected.
        if (cellStyles.size() > 0) {
            entryGrid.setCellStyle(cellStyles);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        // The status case falls through to reason, so edits to either field reach
        // `updateValueToParent`; every other property is ignored.
        switch (propertyName) {
            case "status":
                //是否通过
            case "reason":
                updateValueToParent(propertyName, args.getChangeSet());
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing without a parent view or parent entries. It uses the first entry of the change
     * set, whose row's `datarefid` selects the parent entries to update.
     */
    private void updateValueToParent(String propertyName, ChangeData[] changeData) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            DynamicObjectCollection dynamicObjects = parentView.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                List<DynamicObject> changeList = InfoGroupApprovalUtil.findDynamicObjects(dynamicObjects,
                        ((long) changeData[0].getDataEntity().getLong("datarefid")));
                if ("status".equals(propertyName)) {
                    for (DynamicObject dynamicObject : changeList) {
                        dynamicObject.set("status", changeData[0].getNewValue());
                    }
                } else if ("reason".equals(propertyName)) {
                    for (DynamicObject dynamicObject : changeList) {
                        // The new reason arrives as a locale collection and is merged into each
                        // parent entry's existing `OrmLocaleValue`.
                        LocaleDynamicObjectCollection value = (LocaleDynamicObjectCollection) changeData[0].getNewValue();
                        OrmLocaleValue localeValue = (OrmLocaleValue) dynamicObject.get("reason");
                        this.changeToOrmLocaleValue(value, localeValue);
                        dynamicObject.set("reason", localeValue);
                    }
                }
                // The parent model's entry cache is refreshed once, after all matching parent
                // entries have been set.
                parentView.getModel().updateEntryCache(dynamicObjects);
            }
        }
    }

    /**
     * Each locale row is read by position: the value at index 1 is the first `setItem` argument
     * and index 2 the second, both via `toString`, so a null at either index throws.
     */
    private void changeToOrmLocaleValue(LocaleDynamicObjectCollection localeDyCollection, OrmLocaleValue localeValue) {
        for (DynamicObject dy : localeDyCollection) {
            localeValue.setItem(dy.get(1).toString(), dy.get(2).toString());
        }
    }
}
