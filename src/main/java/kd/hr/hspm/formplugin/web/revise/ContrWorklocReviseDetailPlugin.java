/*
 * Form plugin for a revise-detail page whose entity name, as reported by getEntityName, is
 * hrpi_contrworkloc. It copies the employee's start date into startdate for new or no-data
 * records, and writes the parent view's employee and person ids into the model just before
 * revisesave. After a successful saveconfirm it either invokes revisesave directly when enddate is
 * set, or shows a confirm box whose answer comes back to this plugin under the id saveconfirm.
 * revisedeletebo reaches the parent handler only on success; all other operations go to the
 * parent.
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
 * <p>协议工作地插件
 */
public class ContrWorklocReviseDetailPlugin
        extends PersonReviseDetailEdit implements PersonReviseConstants {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent's new-data handling runs first, then the start-date default is applied.
        super.afterCreateNewData(e);
        // 初始化默认值
        initDefaultValue();
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Loaded data is given the same default, so newbo and no-data forms get the employee's
        // start date on either path.
        super.afterLoadData(e);
        // 初始化默认值
        initDefaultValue();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    protected List<String> getData2999Field() {
        // Only enddate is handed to the parent through getData2999Field.
        List<String> fieldList = Lists.newArrayListWithExpectedSize(16);
        fieldList.add("enddate");
        return fieldList;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //如果是保存则补充字段值
        if ("revisesave".equals(operateKey)) {
            // Both ids come from the parent view's show parameters and are cast to Long. Setting
            // them here, before the parent's revisesave handling completes, means the saved record
            // carries the parent's employee and person.
            Long personId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("personid");
            Long employeeId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("employeeid");
            getView().getModel().setValue("employee", employeeId);
            getView().getModel().setValue("person", personId);
        }
    }

    @Override
    protected String getEntityName() {
        return "hrpi_contrworkloc";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String operateKey = eventArgs.getOperateKey();
        getView().getFormShowParameter().getCustomParams();
        switch (operateKey) {
            case "saveconfirm":
                // Failed saveconfirm operations end without a save or a prompt.
                if (eventArgs.getOperationResult().isSuccess()) {
                    Date endDate = (Date) this.getModel().getDataEntity().getDate("enddate");
                    // A filled end date means no confirmation is needed, so revisesave runs
                    // straight away.
                    if (Objects.nonNull(endDate)) {
                        getView().invokeOperation("revisesave");
                    } else {
                        // Cancel is relabelled to return to editing and Yes to save, while the box
                        // uses OKCancel options.
                        HashMap<Integer, String> btnNameMaps = new HashMap<Integer, String>(16);
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), (ResManager.loadKDString("返回填写",
                                "ContrWorklocReviseDetailPlugin_0", "hr-hspm-formplugin", new Object[0])));
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(), (ResManager.loadKDString("保存", "ContrWorklocReviseDetailPlugin_1",
                                "hr-hspm-formplugin", new Object[0])));

                        String msg = ResManager.loadKDString("检测到结束日期还未填写，请再次确认：", "ContrWorklocReviseDetailPlugin_2",
                                "hr-hspm-formplugin", new Object[0]);
                        // The line separator is passed as argument {0}; it appears only where the
                        // localized text contains that placeholder.
                        String msgDetail = MessageFormat.format(ResManager.loadKDString("若不填写结束日期，表示该员工的协议工作地还未发生变更，或暂时还不确定结束日期，" +
                                        "需确定后再填写。",
                                "ContrWorklocReviseDetailPlugin_3",
                                "hr-hspm-formplugin", new Object[0]),
                                System.lineSeparator());
                        // The user's answer is routed back to this plugin as a confirm callback
                        // with the id saveconfirm.
                        this.getView().showConfirm(msg, msgDetail, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                                new ConfirmCallBackListener("saveconfirm",
                                        this), btnNameMaps);
                    }
                }
                break;
            case "revisedeletebo":
                // A delete is passed on to the parent only after it succeeded.
                if (eventArgs.getOperationResult().isSuccess()) {
                    super.afterDoOperation(eventArgs);
                }
                break;
            default:
                // Every other operation key is left entirely to the parent.
                super.afterDoOperation(eventArgs);
        }

    }

    /**
     * <p>初始化默认值
     */
    private void initDefaultValue() {
        // The default applies only when revisetype is newbo or formSource is nodatanewbo or
        // nodata_from_ermafile; existing records keep their own startdate.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        //如果是新增或无数据新增，则带出员工的起始日期
        if ("newbo".equals(customParams.get("revisetype"))
                || "nodatanewbo".equals(customParams.get("formSource"))
                || "nodata_from_ermafile".equals(customParams.get("formSource"))) {
            Long employeeId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("employeeid");
            DynamicObject employeeDyn = EmployeeRepository.getInstance().queryByPkId(employeeId);
            // No employee for that id means no default is set and startdate stays unchanged.
            if (Objects.isNull(employeeDyn)) {
                return;
            }
            //工作起始日期
            Date workStartDate = employeeDyn.getDate("startdate");
            this.getModel().setValue("startdate", workStartDate);
        }
    }

}
