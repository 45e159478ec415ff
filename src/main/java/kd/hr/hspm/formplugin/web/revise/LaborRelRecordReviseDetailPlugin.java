/*
 * Backs the edit form for one labor relation record revision. When the form is created or loaded
 * as a new revision, it prefills startdate from the employee's own start date. Before revisesave
 * runs, it copies personid and employeeid from the parent view's show parameters into the model.
 * Saving takes two steps: a successful saveconfirm either invokes revisesave at once when enddate
 * is filled, or first shows a confirm box whose answer comes back under the same saveconfirm id.
 * Every operation other than saveconfirm and revisedeletebo goes straight to the inherited
 * handling.
 */
package kd.hr.hspm.formplugin.web.revise;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hspm.business.domian.repository.inforevise.EmployeeRepository;
import kd.sdk.hr.hspm.common.constants.PersonReviseConstants;

/**
 * @Description 用工关系记录异动界面插件
 */
public class LaborRelRecordReviseDetailPlugin extends PersonReviseDetailEdit implements PersonReviseConstants {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Called both for a freshly created record and after a load, so the start-date default is
        // applied however the page is opened; initDefaultValue decides whether the page is a new
        // revision.
        initDefaultValue();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initDefaultValue();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    protected List<String> getData2999Field() {
        // Only enddate is handed to the superclass through this hook; 16 is just a capacity hint
        // for the list.
        List<String> fieldList = Lists.newArrayListWithExpectedSize(16);
        fieldList.add("enddate");
        return fieldList;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes the event source is always an AbstractOperate, which is where the
        // operate key is read from.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("revisesave".equals(operateKey)) {
            // 设置异动生成数据必填的信息
            Long personId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("personid");
            Long employeeId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("employeeid");
            getView().getModel().setValue("employee", employeeId);
            getView().getModel().setValue("person", personId);
        }
    }

    @Override
    protected String getEntityName() {
        return "hrpi_laborrelrecord";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String operateKey = eventArgs.getOperateKey();
        getView().getFormShowParameter().getCustomParams();
        // A switch on a String throws NullPointerException if the operate key is null.
        switch (operateKey) {
            case "saveconfirm":
                // With enddate filled, revisesave is invoked at once and passes through
                // beforeDoOperation above, which fills employee and person. With enddate empty,
                // the user must confirm first.
                if (eventArgs.getOperationResult().isSuccess()) {
                    //  判断结束日期是否填写，如果未填写，弹框提醒
                    Date endDate = getModel().getDataEntity().getDate("enddate");
                    if (Objects.nonNull(endDate)) {
                        getView().invokeOperation("revisesave");
                    } else {
                        // 结束日期未填写，返回填写跳转
                        HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                                ResManager.loadKDString("返回填写", "LaborRelRecordReviseDetailPlugin_0", "hr-hspm-formplugin",
                                        new Object[0]));
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                                ResManager.loadKDString("保存", "LaborRelRecordReviseDetailPlugin_1", "hr-hspm-formplugin",
                                        new Object[0]));

                        String msg = ResManager.loadKDString("检测到结束日期还未填写，请再次确认：", "LaborRelRecordReviseDetailPlugin_2",
                                "hr-hspm-formplugin", new Object[0]);
                        // MessageFormat puts the platform line separator in place of any
                        // placeholder in the loaded text, so a translated string can break the
                        // detail onto a new line.
                        String msgDetail = MessageFormat.format(ResManager.loadKDString(
                                "若不填写结束日期，表示该员工的用工关系记录还未发生变更，或暂时还不确定结束日期，需确定后再填写。",
                                "LaborRelRecordReviseDetailPlugin_3", "hr-hspm-formplugin", new Object[0]),
                                System.lineSeparator());

                        // No confirmCallBack is overridden in this class, so the answer routed
                        // under saveconfirm is handled by the inherited callback.
                        getView().showConfirm(msg, msgDetail, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                                new ConfirmCallBackListener("saveconfirm", this), btnNameMaps);
                    }

                }
                // Returns without calling the superclass, so the standard after-operation logic
                // never runs for saveconfirm.
                return;
            case "revisedeletebo":
                // A failed delete skips the superclass handling entirely.
                if (eventArgs.getOperationResult().isSuccess()) {
                    super.afterDoOperation(eventArgs);
                }
                return;
            default:
                super.afterDoOperation(eventArgs);//其他按钮标准异动时逻辑
        }
    }

    /**
     *  默认带出开始日期等于工作开始日期
     */
    private void initDefaultValue() {
        // Any one of three flags marks a new revision: revisetype newbo, formSource nodatanewbo or
        // formSource nodata_from_ermafile. PersonRevisePlugin puts the first two into the
        // parameters it passes to openDetailEditRevise.
        Map<String,Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 是否是新增异动
        if ("newbo".equals(customParams.get("revisetype"))
                || "nodatanewbo".equals(customParams.get("formSource"))
                || "nodata_from_ermafile".equals(customParams.get("formSource"))) {
            Long employeeId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("employeeid");
            // If no employee row is found, startdate is left untouched rather than cleared.
            DynamicObject employeeDyn = EmployeeRepository.getInstance().queryByPkId(employeeId);
            if (Objects.isNull(employeeDyn)) {
                return;
            }
            // The employee's startdate is copied as it is, so a null date is written as null.
            Date workStartDate = employeeDyn.getDate("startdate");
            getModel().setValue("startdate", workStartDate);
        }
    }
}
