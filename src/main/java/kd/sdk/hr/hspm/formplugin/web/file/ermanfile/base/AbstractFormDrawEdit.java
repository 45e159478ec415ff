/*
 * The base of the employee file's dialog and form tabs that edit one record. setValueFromDb fills
 * the model from the stored record and caches its old values ("<entity>oldDbData");
 * buildUpdateSingleAttachData makes the record to save from the stored one and the form's values;
 * acrossEntitySaveOrUpdate saves it. The operation "do_revise" and clickCancelChanged ask first
 * (callbacks "do_revise" and "cancel").
 */
package kd.sdk.hr.hspm.formplugin.web.file.ermanfile.base;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;

public abstract class AbstractFormDrawEdit extends HRDataBaseEdit {
    private final Map<String, Object> diffMap = new HashMap<>(16);

    /**
     * Loads the current version (initstatus "2") of the entity's record: the one of the "pkid"
     * custom param, or with a filter field the one whose field is that custom param (e.g. the
     * employee). Its values fill the model and are cached as the old values.
     */
    protected void setValueFromDb(FormShowParameter formShowParameter, String entityId, String filterField) {
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1").and("initstatus", "=", "2");
        QFilter keyFilter = HRStringUtils.isEmpty(filterField)
                ? new QFilter("id", "=", Long.parseLong((String) formShowParameter.getCustomParam("pkid")))
                : new QFilter(filterField, "=", formShowParameter.getCustomParam(filterField));
        DynamicObject dynamicObject = new HRBaseServiceHelper(entityId).loadDynamicObject(new QFilter[]{qFilter, keyFilter});
        if (dynamicObject == null) {
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AbstractFormDrawEdit_0", "sdk-hr"));
            return;
        }
        getModel().beginInit();
        dynamicObject.getValues().forEach(getModel()::setValue);
        getModel().endInit();
        getView().getPageCache().put(entityId + "oldDbData", SerializationUtils.toJsonString(dynamicObject.getValues()));
    }

    /** The stored record of the form with the form's values on it, to save; empty without a stored record. */
    protected DynamicObjectCollection buildUpdateSingleAttachData(String entityName, IFormView view, Object type, Object acrossEntity) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObject stored = helper.loadSingle(view.getModel().getDataEntity().getPkValue());
        if (stored != null) {
            view.getModel().getDataEntity().getValues().forEach(stored::set);
            rows.add(stored);
        }
        return rows;
    }

    protected boolean isFieldExist(String key) {
        return getModel().getDataEntityType().getAllFields().containsKey(key);
    }

    /** How the page is shown: "isdia" (a dialog, closed after a save) unless the page says otherwise. */
    protected Map<String, Object> diffDialogOrForm() {
        diffMap.put("isdia", true);
        return diffMap;
    }

    /** Asks whether to drop the changes (callback "cancel"). */
    protected void clickCancelChanged(String message) {
        getView().showConfirm(HRStringUtils.isEmpty(message) ? ResManager.loadKDString("是否放弃本次修改？", "AbstractFormDrawEdit_2", "sdk-hr") : message,
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancel", this));
    }

    /** Saves the page's record (when the form changed), closing a dialog after it. */
    public void acrossEntitySaveOrUpdate() {
        Map<String, Object> diff = diffDialogOrForm();
        String entityName = getView().getEntityId();
        Map<String, DynamicObjectCollection> saveOrUpdateMap = new HashMap<>(16);
        DynamicObjectCollection rows = buildUpdateSingleAttachData(entityName, getView(), null, diff.get("across_entity"));
        if (getModel().getDataChanged() && !rows.isEmpty()) {
            saveOrUpdateMap.put(entityName, rows);
        }
        AttacheHandlerService.getInstance().invokeSaveOrUpdate(getView(), saveOrUpdateMap, Boolean.TRUE.equals(diff.get("isdia")), entityName, "0");
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if ("do_revise".equals(((FormOperate) args.getSource()).getOperateKey())) {
            args.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("修订将直接更正历史数据，是否继续？", "AbstractFormDrawEdit_3", "sdk-hr"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("do_revise", this));
        }
    }
}
