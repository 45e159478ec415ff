/*
 * Lets a list of report plans open the plan configuration form as a modal dialog, either blank
 * from any of the three add controls or for the focused row when its name link is clicked. Both
 * paths go through showFormView, which passes the list's report type and an operation flag. Every
 * dialog close refreshes the list, so saved changes show at once.
 */
package kd.hr.hspm.formplugin.web.report;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sdk.hr.hspm.common.enums.ReportTypeEnum;

/**
 * 报表方案取数配置
 */
public class ReportPlanF7Plugin extends HRDataBaseList {

    private static final String OP_TYPE = "op_type";
    private static final String ADD_PANEL = "add_panel";
    private static final String ADD_LABEL = "add_label";
    private static final String ADD_VECTOR = "add_vector";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The three keys must be registered here, or click never receives events from these
        // controls.
        this.addClickListeners(new String[]{ADD_PANEL, ADD_LABEL, ADD_VECTOR});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (ADD_PANEL.equals(key) || ADD_LABEL.equals(key) || ADD_VECTOR.equals(key)) {
            showFormView("new");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("name".equals(args.getFieldName())) {
            // Cancelling stops the list's default link handling, so only the modal configuration
            // form opens.
            args.setCancel(true);
            showFormView("modify");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // This runs for any close callback, not only the one set in showFormView, and it refreshes
        // even when the dialog was closed without saving.
        this.getView().invokeOperation("refresh");
    }

    private void showFormView(String opType) {
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // A missing or empty type falls back to the EMP report type, so the configuration form
        // always receives a type.
        if (HRStringUtils.isEmpty(type)) {
            type = ReportTypeEnum.EMP.getType();
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hspm_reportplanconfig");
        showParameter.setCustomParam("type", type);
        showParameter.setCustomParam(OP_TYPE, opType);
        // Only the modify path passes an id, taken from the primary key of the currently focused
        // row; the new path sends none.
        if (!"new".equals(opType)) {
            showParameter.setCustomParam("id", HRJSONUtils.getLongValOfCustomParam(this.getFocusRowPkId()));
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "cloce_callback_f7"));
        this.getView().showForm(showParameter);
    }

}
