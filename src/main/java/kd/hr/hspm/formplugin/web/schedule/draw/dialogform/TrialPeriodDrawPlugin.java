/*
 * Runs a trial-period dialog (hrpi_trialperiod) that opens read-only. The "update" operation
 * switches it to edit, "do_save" saves across entities and returns to view, and "close" with
 * unsaved edits calls the cancel-change handling. Confirming "do_revise" takes a per-person lock
 * on the revise entity and then opens the modal hspm_personrevise form. That form receives the
 * person, employee and file ids, group names, revise entity and a new revise record id. Confirming
 * "cancel" returns the form to view status, releases the parent view's lock and refreshes.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.revise.helper.PersonReviseHelper;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.base.AbstractFormDrawEdit;

public class TrialPeriodDrawPlugin extends AbstractFormDrawEdit {

    private static final Log logger = LogFactory.getLog(TrialPeriodDrawPlugin.class);

    @Override
    public void loadCustomControlMetas(final LoadCustomControlMetasArgs args) {
        final FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // This runs before the base class handles the metadata, so the parameters built for
        // hrpi_trialperiod are already on the show parameter.
        AttacheHandlerService.getInstance().buildUniqueParam(formShowParameter, "hrpi_trialperiod");
        super.loadCustomControlMetas(args);
    }

    @Override
    public void beforeBindData(final EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormView view = (FormView) eventObject.getSource();
        final FormShowParameter formShowParameter = view.getFormShowParameter();
        // 设置页面展示
        AttacheHandlerService.getInstance().setMainPageStyle(this.getView());
        // 初始化默认值等信息
        setValueFromDb(formShowParameter, "hrpi_trialperiod", "employee");
        // The form always opens read-only; only the "update" operation switches it to edit.
        this.getView().setStatus(OperationStatus.VIEW);
        // Cleared after loading so a close without edits does not trigger the cancel handling.
        this.getModel().setDataChanged(false);

    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "cancel")) {
            if (HRStringUtils.equals("Yes", messageBoxClosedEvent.getResultValue())) {
                this.getView().setStatus(OperationStatus.VIEW);
                // The lock is held on the parent view, so discarding edits releases it there
                // before the refresh reloads the stored data.
                MutexHelper.release(this.getView().getParentView());
                this.getView().invokeOperation("refresh");
            }
        } else if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "do_revise")
            && messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            // 加锁
            String mutexErrMsg = this.restrictPageMutex();
            // A non-empty message means the lock for this person and revise entity could not be
            // taken, so the revise form is not opened.
            if (HRStringUtils.isNotEmpty(mutexErrMsg)) {
                this.getView().showErrorNotification(ResManager
                    .loadKDString("已有用户正在新增试用期，请稍后重试。", "TrialPeriodDrawPlugin_6", "hr-hspm-formplugin"));
                return;
            }
            // 打开修订弹框
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("hspm_personrevise");
            // Only the base entity hrpi_trialperiod passes the labor-relation group name; a
            // subclass returning another base entity skips this.
            if ("hrpi_trialperiod".equals(this.getBaseEntityName())) {
                try {
                    List<Map<String, String>> tabEntryParamList = (List<Map<String, String>>) SerializationUtils.fromJsonString(
                        (String) this.getView().getParentView().getFormShowParameter()
                            .getCustomParam("tabentryparam"),
                        List.class);
                    // Takes the groupname of the first tab entry whose dialogpagenumber is
                    // hspm_empentrel_dg. If there is none, get() throws, the catch logs it, and
                    // the form opens without empentrelgroupname.
                    String empEntrelGroupName = tabEntryParamList.stream()
                        .filter(tabEntryParam -> "hspm_empentrel_dg".equals(tabEntryParam.get("dialogpagenumber")))
                        .map(tabEntryParam -> tabEntryParam.get("groupname"))
                        .findFirst()
                        .get();
                    showParameter.setCustomParam("empentrelgroupname", empEntrelGroupName);
                } catch (Exception e) {
                    logger.error("get empentrelgroAbstractCardDrawEditupname error!", e);
                }
            }
            try {
                Map<String, Object> paramMap =
                    AttacheHandlerService.getInstance().getPageCustomParam(getView().getFormShowParameter(), this.getView().getEntityId());
                // The caption is formatted as "<name>'s <groupname> revision" from the person name
                // and the page's group name.
                String groupName = (String) paramMap.get("groupname");
                Object name = getView().getFormShowParameter().getCustomParams().get("name");
                String caption = String.format(ResManager.loadKDString("%1$s的%2$s修订", "AbstractFormDrawEdit_15", "sdk-hr"), name, groupName);
                showParameter.setCaption(caption);
                showParameter.setCustomParam("groupname", groupName);
                showParameter.setCustomParam("name", name);
                showParameter.setCustomParam("formSource", "nodata_from_ermafile");
                showParameter.setCustomParam("entityname", this.getBaseEntityName());
                // If any of these casts or lookups throws, the catch below shows the generic data
                // error instead of opening the form.
                Long employeeId = (Long) this.getView().getFormShowParameter().getCustomParams().get("employee");
                showParameter.setCustomParam("employeeid", employeeId);
                // 设置人员信息标识
                Long erFileId = (Long) this.getView().getFormShowParameter().getCustomParams().get("erfileid");
                showParameter.setCustomParam("ermanfileid", erFileId);
                Long personId = (Long) this.getView().getFormShowParameter().getCustomParams().get("person");
                showParameter.setCustomParam("personid", personId);
                // 设置修订实体信息
                showParameter.setCustomParam("reviseentityname", getReviseEntityName());

                // 传递修订记录id
                long reviseRecordId = ORM.create().genLongId("hrpi_reviserecord");
                // A new hrpi_reviserecord id is generated before the form opens, so the revise
                // form starts with its record id.
                showParameter.setCustomParam("reviserecordid", reviseRecordId);

                getView().showForm(showParameter);

            } catch (Exception e) {
                logger.error("TrialPeriodDrawPlugin.confirmCallBack.revise.error", e);
                this.getView().showErrorNotification(
                    ResManager.loadKDString("数据错误，请联系管理员处理。", "TrialPeriodDrawPlugin_0", "hr-hspm-formplugin"));
            }
        }
    }

    /**
     * Takes the lock through PersonReviseHelper.doMutex for the person and the revise entity; the
     * caller treats any non-empty message as failure.
     */
    private String restrictPageMutex() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String reviseEntityName = getReviseEntityName();
        Long personId = (Long) customParams.get("person");
        String errMsg = PersonReviseHelper.doMutex(personId, reviseEntityName);
        return errMsg;
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Entering edit clears the dirty flag, so only edits made from this point lead to the
        // cancel handling on close; revising is hidden while editing.
        if ("update".equals(key)) {
            // 点击编辑
            this.getModel().setDataChanged(false);
            this.getView().setVisible(Boolean.FALSE, new String[] {"btnrevise"});
            this.getView().setStatus(OperationStatus.EDIT);
        } else if ("do_save".equals(key)) {
            // After the cross-entity save, the form goes back to view status and the revise button
            // returns.
            acrossEntitySaveOrUpdate();
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.TRUE, new String[] {"btnrevise"});
            this.getView().updateView();
        } else {
            // 点击关闭
            if ("close".equals(key)) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"btnrevise"});
                boolean dataChanged = this.getModel().getDataChanged();
                // With unsaved edits the cancel-change handling runs; otherwise the view is simply
                // redrawn.
                if (dataChanged) {
                    this.clickCancelChanged("");
                } else {
                    this.getView().updateView();
                }
            }

        }
    }

    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        AttacheHandlerService.getInstance().commonBtnReg(this.getView(), this);
    }

    @Override
    protected Map<String, Object> diffDialogOrForm() {
        Map<String, Object> diffMap = super.diffDialogOrForm();
        // These flags mark the form as not a dialog and as saving across entities, for the code
        // that reads this map.
        diffMap.put("isdia", false);
        diffMap.put("across_entity", "across_entity");
        return diffMap;
    }

    /**
     * The revise entity name is used both for the lock and for the revise form's
     * "reviseentityname" parameter; subclasses can override it.
     */
    protected String getReviseEntityName() {
        return "hspm_revtrialperiod";
    }

    /**
     * This name is compared in confirmCallBack to decide whether the labor-relation group name is
     * passed on.
     */
    protected String getBaseEntityName() {
        return "hrpi_trialperiod";
    }

}
