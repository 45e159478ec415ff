/*
 * Enables or disables the standard attachment panel attachmentpanelap_std once data is bound,
 * according to the status the form was opened with.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class MyFileReformPreWorkExpEditPlugin extends HRDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(MyFileReformPreWorkExpEditPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 查看状态下附件面板不可编辑，其余状态可编辑
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        OperationStatus operationStatus = formShowParameter.getStatus();

        // Every status other than VIEW, including ADDNEW and EDIT, enables the panel.
        if (operationStatus != OperationStatus.VIEW) {
            this.getView().setEnable(true, "attachmentpanelap_std");
        } else {
            this.getView().setEnable(false, "attachmentpanelap_std");
        }
    }
}
