/*
 * Edit form for an education experience record that embeds the certificate list and closes or
 * refreshes after saving. When opened through a link (clicklink 1), it passes a parent_status
 * custom parameter to the embedded form. On close it skips the data-change check and returns the
 * embed key to its parent. A successful update or save closes the form and refreshes the parent;
 * any other successful operation keeps it open and either switches a new record to edit status or
 * shows a success notice.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 学历经历档案
 */
public class FileManageReformEduExpPlugin extends HRDataBaseEdit implements EmbedFormListener, UploadListener {

    /**
     * Key of the embedded certificate list, also handed back to the parent as return data on
     * close.
     */
    private static final String EDU_EXP_EMBED = "embedformap511211";

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // With the change check turned off the form closes without a prompt, and then the embed
        // key is returned.
        e.setCheckDataChange(false);
        getView().returnDataToParent(EDU_EXP_EMBED);
    }

    @Override
    public void beforeShowEmbedForm(BeforeShowEmbedFormEvent event) {
        //通过链接打开时嵌入页面只能查看
        if (HRStringUtils.equals((String) getView().getFormShowParameter().getCustomParam("clicklink"), "1")) {
            event.getShowParameter().setCustomParam("parent_status", OperationStatus.VIEW);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            // update and save end the editing session: close this form, refresh the parent and
            // send the pending actions to it.
            if (operateKey.equals("update") || operateKey.equals("save")) {
                getView().getModel().setDataChanged(false);
                getView().invokeOperation("close");
                getView().getParentView().invokeOperation("refresh");
                getView().sendFormAction(getView().getParentView());
            } else {
                getModel().setDataChanged(false);
                // Other successful operations keep the form open but register a client callback on
                // the parent, keyed by this form's id.
                getView().getParentView().addClientCallBack(getView().getFormShowParameter().getFormId());
                getView().sendFormAction(getView().getParentView());
                // A newly added record turns into an edit form in place, with btnupdate shown and
                // the page refreshed; an existing record only gets the notification.
                if (getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                    getView().setStatus(OperationStatus.EDIT);
                    getView().setVisible(Boolean.TRUE, new String[]{"btnupdate"});
                    getView().invokeOperation("refresh");
                } else {
                    //保存成功。
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "PereduexpinfoEditPlugin_6", "hr-hspm-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentpanel = (AttachmentPanel) this.getControl("ocrattach");
        if (attachmentpanel != null) {
            attachmentpanel.addUploadListener(this);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The OCR attachment panel is writable in every status except view.
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
            getView().setEnable(Boolean.FALSE, "ocrattach");
        } else {
            getView().setEnable(Boolean.TRUE, "ocrattach");
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        evt.getUrls();
        String callbackKey = evt.getCallbackKey();
        // Upload events from controls other than ocrattach return at once.
        if (!HRStringUtils.equals(callbackKey,"ocrattach")){
            return;
        }
    }
}
