/*
 * Form plugin for the revise-detail page of the hrpi_baselocation entity, built on
 * PersonReviseDetailEdit. When a record opened in newbo or no-data mode is created or loaded, it
 * copies the employee's start date into startdate, finding the employee by the parent view's
 * employeeid. After a successful saveconfirm operation it runs revisesave at once if enddate is
 * filled, and otherwise asks the user to confirm first. revisedeletebo reaches the parent handler
 * only when it succeeds, and every other operation goes straight to the parent.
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
 * <p>常驻工作地插件
 */
public class BaseLocationReviseDetailPlugin
    extends PersonReviseDetailEdit implements PersonReviseConstants {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent runs first, so the start-date default is applied on top of whatever the
        // parent prepares for a new record.
        super.afterCreateNewData(e);
        // 初始化默认值
        initDefaultValue();
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The same default is applied after a load, so a newbo or no-data form gets the employee's
        // start date whether its data was created or loaded.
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
        // Field names handed to the parent through getData2999Field; for this entity only enddate.
        // The size of 16 only presizes the list.
        List<String> fieldList = Lists.newArrayListWithExpectedSize(16);
        fieldList.add("enddate");
        return fieldList;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("revisesave".equals(operateKey)){
        }
    }

    @Override
    protected String getEntityName() {
        return "hrpi_baselocation";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        // Success is checked per case, so a failed saveconfirm or revisedeletebo does nothing
        // further here.
        String operateKey = eventArgs.getOperateKey();
        getView().getFormShowParameter().getCustomParams();
        switch (operateKey) {
            case "saveconfirm":
                if (eventArgs.getOperationResult().isSuccess()) {
                    // With an end date the save goes ahead without a prompt; with none the user
                    // has to confirm that the open-ended record is intended.
                    Date endDate = (Date) this.getModel().getDataEntity().getDate("enddate");
                    if (Objects.nonNull(endDate)) {
                        getView().invokeOperation("revisesave");
                    } else {
                        // The Cancel button is relabelled to send the user back to editing, and
                        // the Yes button to save; the box itself is shown with OKCancel options.
                        HashMap<Integer, String> btnNameMaps = new HashMap<Integer, String>(16);
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), (ResManager.loadKDString("返回填写",
                            "BaseLocationReviseDetailPlugin_0", "hr-hspm-formplugin", new Object[0])));
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(), (ResManager.loadKDString("保存", "BaseLocationReviseDetailPlugin_1",
                            "hr-hspm-formplugin", new Object[0])));

                        String msg = ResManager.loadKDString("检测到结束日期还未填写，请再次确认：", "BaseLocationReviseDetailPlugin_2",
                            "hr-hspm-formplugin", new Object[0]);
                        // Any {0} in the localized text is replaced by the line separator.
                        String msgDetail =
                            MessageFormat.format(ResManager.loadKDString("若不填写结束日期，表示该员工的常驻工作地还未发生变更，或暂时还不确定结束日期，"
                                + "需确定后再填写。", "BaseLocationReviseDetailPlugin_3", "hr-hspm-formplugin", new Object[0]),
                                System.lineSeparator());
                        // The answer comes back to this plugin as a confirm callback with the id
                        // saveconfirm.
                        this.getView().showConfirm(msg, msgDetail, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                            new ConfirmCallBackListener("saveconfirm",
                                this), btnNameMaps);
                    }
                }
                break;
            case "revisedeletebo":
                // A failed delete stops here and never reaches the parent's after-operation
                // handling.
                if (eventArgs.getOperationResult().isSuccess()) {
                    super.afterDoOperation(eventArgs);
                }
                break;
            default:
                super.afterDoOperation(eventArgs);
        }

    }

    /**
     * <p>初始化默认值
     */
    private void initDefaultValue() {
        // Only newbo revisions and forms whose formSource is nodatanewbo or nodata_from_ermafile
        // get the default, so edits of existing records keep their stored startdate.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        //如果是新增或无数据新增，则带出员工的起始日期
        if ("newbo".equals(customParams.get("revisetype"))
                || "nodatanewbo".equals(customParams.get("formSource"))
                || "nodata_from_ermafile".equals(customParams.get("formSource"))) {
            // The employee id is read from the parent view, so this form has to be opened from a
            // parent that passes employeeid as a Long.
            Long employeeId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("employeeid");
            DynamicObject employeeDyn = EmployeeRepository.getInstance().queryByPkId(employeeId);
            // If no employee is found, startdate is left as it is.
            if (Objects.isNull(employeeDyn)) {
                return;
            }
            //工作起始日期
            Date workStartDate = employeeDyn.getDate("startdate");
            this.getModel().setValue("startdate", workStartDate);
        }
    }

}
