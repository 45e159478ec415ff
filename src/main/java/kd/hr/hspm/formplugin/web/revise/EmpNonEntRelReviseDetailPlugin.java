/*
 * Drives the revision detail form for an employee's non-enterprise relationship record (entity
 * hrpi_empnonentrel). New records take their start date from the employee, and before revisesave
 * the employee and person ids from the parent view are written into the record. After a successful
 * saveconfirm, a set end date goes straight on to revisesave, while a missing one raises a confirm
 * dialog whose answer returns to this plugin as saveconfirm.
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

public class EmpNonEntRelReviseDetailPlugin extends PersonReviseDetailEdit implements PersonReviseConstants {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after both creation and loading, so in the new-record modes the start date is reset
        // even on loaded data.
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
        // Returns enddate as the only field for the superclass's getData2999Field handling.
        List<String> fieldList = Lists.newArrayListWithExpectedSize(16);
        fieldList.add("enddate");
        return fieldList;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // super runs first. Then, only for revisesave, employee and person are filled from the
        // parent view's custom params, so the record being saved carries the ids of the employee
        // whose file opened this form.
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if("revisesave".equals(operateKey)){
            Long personId = (Long) this.getView().getParentView().getFormShowParameter().getCustomParam("personid");
            Long employeeId = (Long) this.getView().getParentView().getFormShowParameter().getCustomParam("employeeid");
            this.getView().getModel().setValue("employee",employeeId);
            this.getView().getModel().setValue("person",personId);
        }
    }

    @Override
    protected String getEntityName() {
        return "hrpi_empnonentrel";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String operateKey = eventArgs.getOperateKey();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A failed revisedeletebo skips the superclass, and every operation other than saveconfirm
        // and revisedeletebo goes to the superclass.
        switch (operateKey) {
            case "saveconfirm":
                if (eventArgs.getOperationResult().isSuccess()) {
                    Date endDate = (Date) this.getModel().getDataEntity().getDate("enddate");
                    if(Objects.nonNull(endDate)){
                        this.getView().invokeOperation("revisesave");
                    }else {
                        HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回填写",
                                "EmpNonEntRelReviseDetailPlugin_0", "hr-hspm-formplugin",new Object[0]));
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("保存",
                                "EmpNonEntRelReviseDetailPlugin_1", "hr-hspm-formplugin",new Object[0]));
                        String msg = ResManager.loadKDString("检测到结束日期还未填写，请再次确认：", "EmpNonEntRelReviseDetailPlugin_2", "hr-hspm-formplugin", new Object[0]);
                        // The line separator fills MessageFormat argument {0}, turning a {0}
                        // placeholder in the loaded text into a line break.
                        String msgDetail = MessageFormat.format(ResManager.loadKDString("若不填写结束日期，表示该员工没有重新入职，或暂时还不确定结束日期，需确定后再填写。", "EmpNonEntRelReviseDetailPlugin_3", "hr-hspm-formplugin", new Object[0]), System.lineSeparator());
                        this.getView().showConfirm(
                                msg,
                                msgDetail,
                                MessageBoxOptions.OKCancel,
                                ConfirmTypes.Save,
                                new ConfirmCallBackListener("saveconfirm", this),
                                btnNameMaps
                        );
                    }
                }
                break;
            case "revisedeletebo":
                if (eventArgs.getOperationResult().isSuccess()) {
                    super.afterDoOperation(eventArgs);
                }
                break;
            default:
                super.afterDoOperation(eventArgs);
        }
    }

    /**
     * New-record modes are revisetype newbo or formSource nodatanewbo or nodata_from_ermafile. In
     * them, startdate copies the employee's startdate, found by the employee id in the parent
     * view, and is left alone when the employee does not exist.
     */
    private void initDefaultValue() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 新建或者无数据新建
        if("newbo".equals(customParams.get("revisetype"))
                || "nodatanewbo".equals(customParams.get("formSource"))
                || "nodata_from_ermafile".equals(customParams.get("formSource"))) {
            // 开始日期默认取员工的开始日期
            Long employeeId = (Long) this.getView().getParentView().getFormShowParameter().getCustomParam("employeeid");
            DynamicObject employeeDyn = EmployeeRepository.getInstance().queryByPkId(employeeId);
            if (Objects.isNull(employeeDyn)) {
                return;
            }
            Date workStartDate = employeeDyn.getDate("startdate");
            this.getModel().setValue("startdate", workStartDate);
        }
    }
}
