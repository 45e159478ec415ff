/*
 * Shows one attachment-style HR record inside a parent archive page, limited by the parent's
 * field-view settings. Before binding, it hides fields the field view does not list, hides panels
 * left with no visible fields, and pre-fills the person for new records. Operations switch the
 * form between view and edit on the same page instead of closing it. Every property edit records
 * the field's old value in a page-cache map. The cancel flow and the confirm callback use that map
 * before refreshing. The revise operation opens a modal revise dialog for the trial-period form
 * only.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.util.FileViewUtil;

public class ERManFileCommonAttSingleReformPlugin extends AbstractFormPlugin {
    /**
     * Page-cache key for a Base64-serialized map from property name to old value. A later change
     * to the same field overwrites the entry, so after name changes A→B then B→C the map holds
     * name→B.
     */
    private static final String CACHE_PROPERTY_CHANGE_ITEM = "cache_property_change_item";
    private static final Log logger  = LogFactory.getLog(ERManFileCommonAttSingleReformPlugin.class);

    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);
        // Must run before the panel checks below, because it marks controls invisible and
        // dealFlexVisible counts only controls that are not invisible.
        dealFileView();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if(OperationStatus.ADDNEW.getValue() == status.getValue()){
            Object person = this.getView().getFormShowParameter().getCustomParam("person");
            if(person != null){
                // The cast unboxes the parameter, so the caller must pass a Long; an Integer would
                // throw ClassCastException.
                long personId = (long)person;
                this.getModel().setValue("person", personId);
            }
        }

        // 动态隐藏 分区字段中 字段全不可见时，分区也隐藏
        dealFlexVisible("flexpanel_regioninfo");
        dealFlexVisible("flexpanel_forminfo1");
        dealFlexVisible("flexpanel_forminfo2");

        // When FileViewUtil reports the person as having left, the title panel is hidden.
        if (FileViewUtil.getPersonQuit(this.getView())) {
            this.getView().setVisible(false,"titleapanel");
        }
    }

    /**
     * 分区字段全部不可见则不展示分区
     * @param flexKey
     */
    private void dealFlexVisible(String flexKey){
        // A missing control returns null and is skipped, so the same panel keys work on forms that
        // lack some of these panels.
        Container regionInfoControl = (Container) this.getControl(flexKey);
        if(regionInfoControl != null){
            List<Control> allFieldInContainer = FileViewUtil.getAllFieldInContainer(regionInfoControl);
            List<Control> collect = allFieldInContainer.stream().filter(item -> !item.isInvisible()).collect(Collectors.toList());
            if(collect.isEmpty()){
                this.getView().setVisible(false, flexKey);
            }
        }
    }

    private void dealFileView(){
        // The field view comes from the parent page's model. Without one, every field keeps its
        // designed visibility.
        Object fileView = this.getView().getParentView().getModel().getValue("fileview");
        if(fileView == null){
            return;
        }

        String formId = this.getView().getFormShowParameter().getFormId();

        long fileViewId = ((DynamicObject) fileView).getLong("id");
        // Both lookups use page number "0". A null entity means the view has no settings for this
        // form, and nothing is hidden.
        Map<String, Map<String, Object>> fileViewField = FileViewUtil.getFileViewField(fileViewId, formId, "0");
        String entity = FileViewUtil.getEntityByPageNumber(fileViewId, formId, "0");
        if(entity == null){
            return;
        }
        // 不在字段权限里的字段，隐藏
        hideFieldNotInFileView(entity, fileViewField);
    }

    /**
     * The first parameter is the entity returned by getEntityByPageNumber, not the form id. Each
     * of the entity's fields is either hidden or configured from its settings map.
     */
    private void hideFieldNotInFileView(String formId, Map<String, Map<String, Object>> fieldMap) {
        Map<String, IDataEntityProperty> allFields = HREntityHelper.getAllFields(formId);
        allFields.forEach((key, value) -> {
            // 不存在权限列表中就不可见
            if(fieldMap.get(key) == null){
                this.getView().setVisible(false, key);
                Control control = this.getControl(key);
                if (control != null) {
                    // The control is also flagged invisible, so dealFlexVisible later treats the
                    // field as hidden.
                    control.setInvisible(true);
                }
            }else {
                // Listed fields are cast to FieldEdit, so every key present in the field-view map
                // must belong to an edit field.
                FieldEdit control = (FieldEdit) this.getControl(key);
                if (control != null) {
                    Map<String, Object> map = fieldMap.get(key);
                    // The isrequired and isedit entries are read as Boolean values.
                    control.setMustInput((Boolean) map.get("isrequired"));
                    this.getView().setEnable((Boolean) map.get("isedit"), key);
                    // 更换字段名称
                    FileViewUtil.updateFieldName(this.getView(), map, key);
                }
            }
        });
        // 字段权限里存在附件面板就展示出来
        this.getView().setVisible(fieldMap.get("attachmentpanelap_std") != null, "attachmentpanelap_std");
        // Attachment panels are shown when the field-view map has their key and hidden otherwise,
        // whatever their designed visibility.
        this.getView().setVisible(fieldMap.get("attachmentpanelap") != null, "attachmentpanelap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("modify".equals(operateKey)) {
            // Cancelling the platform modify operation keeps the user on this page; the form is
            // only switched to edit mode.
            args.setCancel(true);
            // 填充部分必填字段
            DynamicObject ermanfile = (DynamicObject)this.getView().getParentView().getModel().getValue("ermanfile");
            if(this.getView().getModel().getValue("person") == null){
                // A blank person is filled from the parent archive record, so required-field
                // checks on saving can pass.
                Long personId = ermanfile.getLong("person.id");
                this.getView().getModel().setValue("person", personId);
            }
            // 表单不一定有employee字段
            try {
                if(this.getView().getModel().getValue("employee") == null){
                    Long employeeId = ermanfile.getLong("employee.id");
                    this.getView().getModel().setValue("employee", employeeId);
                }
            } catch (Exception exception) {
                logger.info("not exist employee", exception);
            }
            this.getView().setStatus(OperationStatus.EDIT);
            // Clears recorded old values so change tracking starts fresh for this edit session.
            this.getView().getPageCache().removeBigObject(CACHE_PROPERTY_CHANGE_ITEM);
        }
        if ("do_revise".equals(operateKey)) {
            args.setCancel(true);
            String formId = this.getView().getFormShowParameter().getFormId();
            // 试用期信息修订
            if("hspm_trialperiod_reform".equals(formId)){
                dealTrialPeriodRevise();
            }
        }
        if ("cancel".equals(operateKey)) {
            // 判断页面是否修改
            if (this.getModel().getDataChanged()) {
                args.setCancel(true);
                clickCloseChanged();
            } else {
                this.getView().setStatus(OperationStatus.VIEW);
            }
        }
        if ("btnmodify".equals(operateKey)) {
            this.getView().setStatus(OperationStatus.EDIT);
        }
    }

    /**
     * 关闭表单时提示修改是否保留
     *
     */
    protected void clickCloseChanged() {
        // The map renames the two dialog buttons: Cancel becomes "return to edit" and Yes becomes
        // "exit directly". The %s in the message receives a line separator.
        HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "ERManFileCommonAttSingleReformPlugin_0", "hr-hspm-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "ERManFileCommonAttSingleReformPlugin_1", "hr-hspm-formplugin", new Object[0]));
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？%s若直接退出，将丢失这些更改。", "ERManFileCommonAttSingleReformPlugin_2", "hr-hspm-formplugin", System.lineSeparator());
        String changeDesc = this.getModel().getChangeDesc();
        // The callback id "closeCancelBack" routes the answer to confirmCallBack below. The
        // model's change description is shown as detail.
        this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("closeCancelBack", this), btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the "exit directly" answer acts. "Return to edit" leaves the form in edit mode with
        // its changes.
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "closeCancelBack") && HRStringUtils.equals("Yes", messageBoxClosedEvent.getResultValue())) {
            this.getView().setStatus(OperationStatus.VIEW);
            String changeCache = this.getView().getPageCache().getBigObject(CACHE_PROPERTY_CHANGE_ITEM);
            if (changeCache != null) {
                Map<String, Object> cacheMap = (Map)SerializationUtils.deSerializeFromBase64(changeCache);
                // If the cached map deserializes to null, the method returns after switching to
                // view mode, without clearing the cache or refreshing.
                if (cacheMap == null) {
                    this.getView().setStatus(OperationStatus.VIEW);
                    return;
                }
            }

            this.getView().getPageCache().putBigObject(CACHE_PROPERTY_CHANGE_ITEM, null);
            // Clearing the cache and then refreshing reloads the stored data, which discards the
            // unsaved edits.
            this.getView().invokeOperation("refresh");
        }

    }

    // 试用期信息修订
    private void dealTrialPeriodRevise(){
        String entityName = "hrpi_trialperiod";
        try {
            // All identifiers come from the parent page's archive record. If it is missing, the
            // resulting exception is caught below.
            DynamicObject ermanfile = (DynamicObject) this.getView().getParentView().getModel().getValue("ermanfile");

            String name = ermanfile.getString("person.name");
            Long erFileId = ermanfile.getLong("id");
            Long personId = ermanfile.getLong("person.id");
            Long employeeId = ermanfile.getLong("employee.id");
            Long depEmpId = ermanfile.getLong("depemp.id");
            Long cmpEmpId = ermanfile.getLong("cmpemp.id");

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("hspm_personrevise");

            // The dialog caption combines the person's name with this form's configured caption.
            String groupName = this.getView().getFormShowParameter().getFormConfig().getCaption().toString();
            String caption = String.format(ResManager.loadKDString("%1$s的%2$s修订", "AbstractCardDrawEdit_19", "sdk-hr", new Object[0]), name, groupName);
            showParameter.setCaption(caption);
            showParameter.setCustomParam("groupname", groupName);
            showParameter.setCustomParam("name", name);
            showParameter.setCustomParam("entityname", entityName);
            showParameter.setCustomParam("employeeid", employeeId);
            showParameter.setCustomParam("ermanfileid",erFileId);
            showParameter.setCustomParam("personid", personId);
            showParameter.setCustomParam("depempid", depEmpId);
            showParameter.setCustomParam("cmpempid", cmpEmpId);
            showParameter.setCustomParam("reviseentityname", "hspm_revtrialperiod");

            // A revise-record id is generated in advance from the hrpi_reviserecord sequence and
            // passed to the dialog.
            long reviseRecordId = ORM.create().genLongId("hrpi_reviserecord");
            showParameter.setCustomParam("reviserecordid", reviseRecordId);

            this.getView().showForm(showParameter);
        } catch (Exception ex) {
            // Any failure while building the parameters is logged, and the user sees a generic
            // data-error notification.
            logger.error("AbstractCardDrawEdit.beforeDoOperation.revise.error", ex);
            this.getView().showErrorNotification(ResManager.loadKDString("数据错误，请联系管理员处理。", "AbstractCardDrawEdit_1", "hr-hspm-formplugin", new Object[0]));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String propertyName = changedArgs.getProperty().getName();
        ChangeData[] changeSet = changedArgs.getChangeSet();
        Map<String, Object> map = new HashMap(16);
        String cacheChangeData = (String)this.getView().getPageCache().getBigObject(CACHE_PROPERTY_CHANGE_ITEM);
        if (cacheChangeData == null) {
            // Only the first ChangeData entry is recorded, so the change set must be non-empty.
            map.put(propertyName, changeSet[0].getOldValue());
            this.getView().getPageCache().putBigObject(CACHE_PROPERTY_CHANGE_ITEM, SerializationUtils.serializeToBase64(map));
        } else {
            Map<String, Object> cacheMap = (Map)SerializationUtils.deSerializeFromBase64(cacheChangeData);
            cacheMap.put(propertyName, changeSet[0].getOldValue());
            this.getView().getPageCache().putBigObject(CACHE_PROPERTY_CHANGE_ITEM, SerializationUtils.serializeToBase64(cacheMap));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null && operationResult.isSuccess() && "update".equals(operateKey)) {
            afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            // Only a successful update returns the page to view mode; failed saves keep it
            // editable.
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // Data-change checking is turned on, but the close is then cancelled in every case, so
        // this form page is never closed from here. It only leaves edit mode when no return data
        // is set.
        beforeClosedEvent.setCheckDataChange(true);
        Object returnData = this.getView().getReturnData();
        if (returnData == null) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
        beforeClosedEvent.setCancel(true);

    }
}
