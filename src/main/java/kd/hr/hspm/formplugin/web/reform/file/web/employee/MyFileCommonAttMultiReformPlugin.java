/*
 * Fits a form opened from an employee file page to a card configuration and links its operations
 * back to that page. Before binding, it hides modifyexceptional and presets the person on a new
 * record. After binding, it applies the configuration named by the fileview parameter. Every
 * operation gets person, employee, cmpemp, depemp and cnfid variables read from the home page.
 * modify is replaced by reopening the form in edit status. A successful savehspm hands bill
 * numbers to the parent and closes the form, and beforeClosed then skips the unsaved-changes
 * check.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.util.FileViewUtil;
import kd.sdk.hr.hspm.common.reform.ManFileFormMobHelper;
import kd.sdk.hr.hspm.common.utils.ApprovalEntityUtils;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

public class MyFileCommonAttMultiReformPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(MyFileCommonAttMultiReformPlugin.class);

    @Override
    public void beforeBindData(EventObject args) {


        super.beforeBindData(args);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Object person = formShowParameter.getCustomParam("person");
        OperationStatus status = formShowParameter.getStatus();

        hideModifyExceptionField();

        // The person parameter is cast to long, so it must arrive as a Long. In any other status,
        // or when the parameter is absent, the field keeps its bound value.
        if (OperationStatus.ADDNEW.getValue() == status.getValue() && person != null) {
            long personId = (long) person;
            // The changed flag is reset after presetting person so this programmatic value does
            // not count as a user edit. Closing an untouched new form therefore raises no
            // unsaved-changes prompt.
            this.getModel().setValue("person", personId);
            //设置模型未修改
            this.getModel().setDataChanged(false);
        }

    }


    /**
     * 隐藏修改异常
     */
    private void hideModifyExceptionField() {
        this.getView().setVisible(false, new String[]{"modifyexceptional"});
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取表单编码
        String formId = formShowParameter.getFormId();
        // 获取卡片配置id
        Object fileView = formShowParameter.getCustomParam("fileview");
        logger.info("MyFileCommonAttMultiReformPlugin :{},{} ", fileView, formId);
        OperationStatus status = formShowParameter.getStatus();

        // When the caller opened the form in edit status, the view is put back into EDIT, as the
        // modify path in beforeDoOperation requests.
        if (OperationStatus.EDIT.getValue() == status.getValue()) {
            this.getView().setStatus(OperationStatus.EDIT);
        }

        // A missing or zero card configuration id leaves every field as designed; only a nonzero
        // id reaches dealFileView.
        if (fileView == null || HRStringUtils.isEmpty(fileView.toString()) || Long.parseLong(fileView.toString()) == 0) {
            return;
        }
        // 根据表格id 和 卡片配置id 自定义显示隐藏字段
        dealFileView(formId, Long.parseLong(fileView.toString()));
    }



    /**
     * fieldMap maps each field key kept by the card configuration to its settings (isrequired,
     * isedit, isaudit and whatever updateFieldName reads). Every field of the form's entity is
     * checked against it. Example: an entity field absent from fieldMap is hidden, while one
     * present with isrequired true and isedit false becomes mandatory but disabled.
     */
    private void dealFileView(String formId, long fileViewId) {
        logger.info("MyFileCommonAttMultiReformPlugin->dealFileView :{},{} ", formId, fileViewId);
        Map<String, Map<String, Object>> fieldMap = FileViewUtil.getFileViewField(fileViewId, formId, "1");
        logger.info("MyFileCommonAttMultiReformPlugin->fieldMap :{},{} ", fieldMap);
        Map<String, IDataEntityProperty> allFields = HREntityHelper.getAllFields(formId);
        allFields.forEach((key, value) -> {
            if (fieldMap.get(key) == null) {
                // Besides hiding the key on the view, the control itself is flagged invisible, so
                // code that reads isInvisible on controls inside containers also treats it as
                // hidden.
                this.getView().setVisible(false, new String[]{key});
                //隐藏容器内字段

                Control control = this.getView().getControl(key);
                if (control != null) {
                    control.setInvisible(true);
                    control.setVisibleIntegerVal(0);
                }
            } else {
                // Keys present in fieldMap are cast to FieldEdit, so they must name field
                // controls. A key with no control on this form is skipped.
                FieldEdit control = (FieldEdit) getControl(key);
                if (control != null)
                {
                    Map<String, Object> map = fieldMap.get(key);
                    control.setMustInput((Boolean) map.get("isrequired"));
                    this.getView().setEnable(((Boolean) map.get("isedit")), new String[]{key});

                    //差异审批装饰
                    boolean isaudit = (boolean)map.get("isaudit");
                    if (isaudit) {
                        ManFileFormMobHelper.setCustomStyle(this.getView(), key,false);
                    }

                    //驳回提示
                    Tuple<Boolean, String> tuple = ApprovalEntityUtils.getRejectStatus(key,this.getView());
                    // item1 of the tuple flags a rejected field and item2 holds the rejection
                    // reason. An empty reason falls back to a default text, which is shown as a
                    // hover tip together with the reject style.
                    boolean isReject = tuple.item1;
                    if (isReject) {
                        Tips tips = new Tips();
                        tips.setTitle(new LocaleString(ResManager.loadKDString("不通过的原因", "FieldContainerViewService_6", "sdk-hr", new Object[0])));
                        String reason  = HRStringUtils.isNotEmpty(tuple.item2)? tuple.item2: ResManager.loadKDString("未填写不通过理由", "AbstractMobileFormDrawEdit_3", "sdk-hr", new Object[0]);
                        tips.setContent(new LocaleString(reason));
                        tips.setTriggerType("hover");
                        tips.setType("text");
                        control.addTips(tips);
                        ManFileFormMobHelper.setCustomStyleReject(this.getView(),key,false);
                    }

                    FileViewUtil.updateFieldName(this.getView(), map, key);
                }
            }
        });

        // 卡片配置中未包含附件面板时隐藏附件面板
        String attKey;
        attKey = "attachmentpanelap_std";
        // The attachment panel is only ever hidden here, never shown, so its designed visibility
        // stands when the configuration includes it.
        if (fieldMap.get(attKey) == null)
            this.getView().setVisible(false, new String[]{attKey});

    }




    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Identity and card configuration come from the home page found through the page cache,
        // not from this form's model. ermanfile must be set there, or the reads below fail with a
        // null pointer.
        DynamicObject fileView = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getDynamicObject("fileview");

        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        OperateOption operateOption = OperateOption.create();
        String person = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getDynamicObject("ermanfile").getString("person.id");
        String employee = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getDynamicObject("ermanfile").getString("employee.id");
        String cmpemp = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getDynamicObject("ermanfile").getString("cmpemp.id");
        String depemp = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getDynamicObject("ermanfile").getString("depemp.id");

        operateOption.setVariableValue("person",person);
        operateOption.setVariableValue("employee",employee);
        operateOption.setVariableValue("cmpemp", cmpemp);
        operateOption.setVariableValue("depemp", depemp);
        operateOption.setVariableValue("person", String.valueOf(person));
        operateOption.setVariableValue("employee",String.valueOf(employee));
        operateOption.setVariableValue("cmpemp", String.valueOf(cmpemp));
        operateOption.setVariableValue("depemp", String.valueOf(depemp));
        // With no card configuration on the home page, cnfid is sent as "0".
        if (fileView != null) {
            operateOption.setVariableValue("cnfid", String.valueOf(fileView.getPkValue()));
        } else {
            operateOption.setVariableValue("cnfid", "0");
        }
        // The option is attached to whichever operation is starting, so savehspm and the others
        // all receive these variables.
        source.setOption(operateOption);


        // modify is cancelled and replaced by opening the same form, with the current record's id,
        // in EDIT status. It opens inside the parent container whose key arrived as
        // embedform_panel.
        if ("modify".equals(operateKey)) {

            args.setCancel(true);

           BillShowParameter formShowParameter = new BillShowParameter();

            String formId = this.getView().getFormShowParameter().getFormId();

            formShowParameter.setFormId(formId);

            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.setPkId(this.getView().getModel().getValue("id"));
            formShowParameter.setCustomParam("fileview", this.getView().getFormShowParameter().getCustomParam("fileview"));
            this.getModel().getDataEntityType();
            String embedformPanel = (String) this.getView().getFormShowParameter().getCustomParam("embedform_panel");

            formShowParameter.getOpenStyle().setTargetKey(embedformPanel);
            this.getView().getParentView().showForm(formShowParameter);

            // This sends the parent view's queued actions, including the showForm above, with the
            // current response.
            this.getView().sendFormAction(this.getView().getParentView());
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // Only a successful savehspm closes the form; a failed save leaves it open with its edits.
        if ("savehspm".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess()) {
                ApprovalHelper.updateSyncDataBaseToCache(this.getView());
                this.getView().returnDataToParent(operationResult.getBillNos());
                // Return data is set before close so beforeClosed sees it. The changed flag is
                // cleared so the close raises no prompt.
                this.getView().setReturnData(operationResult.getBillNos());
                this.getView().getModel().setDataChanged(false);
                this.getView().close();
            }
        }
    }



    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        Object returnData = this.getView().getReturnData();
        // Non-null return data means a save just succeeded, so the unsaved-changes check is turned
        // off for this close. In every other case the default check stays on.
        if (returnData != null) {
            beforeClosedEvent.setCheckDataChange(false);
        }
    }
}
