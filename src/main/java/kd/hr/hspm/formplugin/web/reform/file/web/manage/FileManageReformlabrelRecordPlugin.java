/*
 * Labor relation record form plugin: after a do_save operation it builds a fresh
 * hrpi_laborrelrecord object from the page data and hands it to AttacheHandlerService for saving,
 * then shows a success message on the parent view. When opened with opKey do_edit, it puts the
 * view in edit mode and leaves only the description field enabled. On save, data flows
 * buildUpdateSingleAttachData → createCurrentDy → toCopyUpdateDy → transferIdentToReal →
 * setCopyUpdateDy, and the resulting collection goes to updateAttachData.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.constants.DynConfigConstants;

/**
 * 劳动关系插件
 **/
public class FileManageReformlabrelRecordPlugin extends AbstractFormPlugin implements ListRowClickListener, IDataModelListener, DynConfigConstants {
    private static final Log LOGGER = LogFactory.getLog(FileManageReformlabrelRecordPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the do_save key is handled; every other operation passes through with just the base
        // behaviour.
        if ("do_save".equals(operateKey)) {
            DynamicObjectCollection objectCollection = this.buildUpdateSingleAttachData("hrpi_laborrelrecord");
            // Clears the model's changed flag before the save call, which is made with closeView
            // set to true.
            this.getModel().setDataChanged(false);
            this.updateAttachData("hrpi_laborrelrecord", this.getView(), objectCollection, true);
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "InfoClassifyListPlugin_3", "hr-hspm-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object opKey = this.getView().getFormShowParameter().getCustomParams().get("opKey");
        // With opKey do_edit and no Boolean quit parameter, the view always turns to EDIT; a quit
        // value of true keeps the current status.
        if ("do_edit".equals(opKey)) {
            Object obj = this.getView().getFormShowParameter().getCustomParam("quit");
            if (obj instanceof Boolean) {
                if (!(Boolean)obj) {
                    this.getView().setStatus(OperationStatus.EDIT);
                }
            } else {
                this.getView().setStatus(OperationStatus.EDIT);
            }
            // Every field on the entity type is visited, so description is the only one left
            // enabled; any new field is disabled by default.
            Set<String> keySet = this.getModel().getDataEntityType().getAllFields().keySet();
            keySet.forEach(key -> {
                if ("description".equals(key)) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{key});
                } else {
                    this.getView().setEnable(Boolean.FALSE, new String[]{key});
                }

            });
        }
    }

    /**
     * Returns a collection of at most one element; it is empty when the model has no data entity.
     */
    protected DynamicObjectCollection buildUpdateSingleAttachData(String entityName) {
        DynamicObjectCollection objectCollection = new DynamicObjectCollection();
        DynamicObject viewCurrDy = this.createCurrentDy(entityName);
        if (viewCurrDy != null) {
            objectCollection.add(viewCurrDy);
        }

        return objectCollection;
    }

    /**
     * The service helper is bound to entityName and only supplies the empty target object; it does
     * no loading here.
     */
    protected DynamicObject createCurrentDy(String entityName) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject dbDy = this.getModel().getDataEntity();
        return this.toCopyUpdateDy(serviceHelper, dbDy);
    }

    private DynamicObject toCopyUpdateDy(HRBaseServiceHelper serviceHelper, DynamicObject dbDy) {
        // A null data entity yields null, which buildUpdateSingleAttachData turns into an empty
        // collection.
        if (dbDy == null) {
            return null;
        } else {
            DynamicObject senDy = serviceHelper.generateEmptyDynamicObject();
            Set<String> ignoreDySet = new HashSet();
            DynamicObject pageDy = this.getModel().getDataEntity();
            // org and org_id are kept out of the page-to-db copy, so the db object keeps its own
            // organisation values.
            ignoreDySet.add("org");
            ignoreDySet.add("org_id");
            this.transferIdentToReal(pageDy, dbDy, ignoreDySet, senDy);
            return senDy;
        }
    }

    private void transferIdentToReal(DynamicObject pageDy, DynamicObject dbDy, Set<String> ignoreSet, DynamicObject sendDy) {
        this.setCopyUpdateDy(dbDy, sendDy, ignoreSet, pageDy);
    }

    /**
     * Copies page values into dbDy first, excluding the ignored keys, then copies the whole of
     * dbDy into senDy. Each object gets initstatus "2" only when its own entity type declares that
     * property.
     */
    protected void setCopyUpdateDy(DynamicObject dbDy, DynamicObject senDy, Set<String> ignoreSet, DynamicObject pageDy) {
        HRDynamicObjectUtils.copy(pageDy, dbDy, ignoreSet);
        HRDynamicObjectUtils.copy(dbDy, senDy);
        if (senDy.getDataEntityType().getProperties().containsKey("initstatus")) {
            senDy.set("initstatus", "2");
        }

        if (dbDy.getDataEntityType().getProperties().containsKey("initstatus")) {
            dbDy.set("initstatus", "2");
        }

    }

    /**
     * The map is sized 16 and holds at most one entry under entityName. A null or empty collection
     * still calls invokeSaveOrUpdate, but with an empty map. The service's result map is returned
     * unchanged.
     */
    protected Map<String, Object> updateAttachData(String entityName, IFormView view, DynamicObjectCollection dynamicObjects, boolean closeView) {
        Map<String, DynamicObjectCollection> attachMap = new HashMap(16);
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            attachMap.put(entityName, dynamicObjects);
        }

        Map<String, Object> returnMap = AttacheHandlerService.getInstance().invokeSaveOrUpdate(view, attachMap, closeView, entityName, "0");
        return returnMap;
    }
}
