package kd.hr.hspm.formplugin.web.report;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.hr.hspm.common.enums.ReportTypeEnum;

/**
 * 报表方案配置基类: the plan configuration form opened from the plan list. With op_type modify it
 * opens the plan of the passed id, else a new plan of the passed report type; after a successful
 * save the pages run their own saving in handleOtherSave.
 */
public class ReportPlanPlugin extends HRDataBaseEdit {

    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        if ("modify".equals(showParameter.getCustomParam("op_type"))) {
            showParameter.setPkId(HRJSONUtils.getLongValOfCustomParam(showParameter.getCustomParam("id")));
            showParameter.setStatus(OperationStatus.EDIT);
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        String type = this.getView().getFormShowParameter().getCustomParam("type");
        this.getModel().setValue("type", ReportTypeEnum.getByType(type).getType());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("save".equals(args.getOperateKey()) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            this.handleOtherSave();
        }
    }

    /**
     * 方案保存后各页面的其他保存处理
     */
    protected void handleOtherSave() {
    }
}
