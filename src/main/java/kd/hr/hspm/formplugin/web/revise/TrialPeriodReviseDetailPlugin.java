/*
 * Drives the revision form for a trial period record (entity hrpi_trialperiod) on top of
 * PersonReviseDetailEdit. New or loaded records get startdate defaulted from the employee's
 * startdate, and the revisenewbo operation is cancelled when history versions already exist.
 * Changing probation, probationunit or entrydate recomputes preregulardate as entry date plus
 * probation in months (unit "1"), 7-day steps (unit "2") or days (unit "3"). This happens only
 * when preregulardate is empty or still equals the value derived from the previous inputs, so a
 * hand-edited date is kept.
 */
package kd.hr.hspm.formplugin.web.revise;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.repository.inforevise.EmployeeRepository;
import kd.hr.hspm.business.revise.PersonReviseService;
import kd.sdk.hr.hspm.common.constants.PersonReviseConstants;

/**
 * 试用期信息修订
 */
public class TrialPeriodReviseDetailPlugin extends PersonReviseDetailEdit implements PersonReviseConstants {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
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

    /**
     * 日期段字段
     */
    @Override
    protected List<String> getData2999Field() {
        // Only enddate is returned; the capacity of 16 is just a sizing hint for the list.
        List<String> fieldList = Lists.newArrayListWithExpectedSize(16);
        fieldList.add("enddate");
        return fieldList;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The cast assumes the operation source is an AbstractOperate; any other source would
        // throw ClassCastException.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 新增操作
        if ("revisenewbo".equals(operateKey)) {
            String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityname");
            // The custom params are cast straight to Long, so a param stored under another numeric
            // type would throw ClassCastException here.
            Long employeeId = (Long) this.getView().getFormShowParameter().getCustomParam("employeeid");
            Long ermanFileId = (Long) this.getView().getFormShowParameter().getCustomParam("ermanfileid");
            Long personId = (Long) this.getView().getFormShowParameter().getCustomParam("personid");
            PersonReviseService personReviseService = new PersonReviseService(true, entityName);
            // 已有版本数据
            DynamicObject[] hisVersions = personReviseService.getHisVersions(entityName, employeeId, ermanFileId, personId, false, false, true);
            // 如果已有试用期信息，不允许新增
            if (hisVersions.length > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("已有试用期信息，不允许新增。", "TrialPeriodReviseDetailPlugin_0", "hr-hspm-formplugin", new Object[0]));
                // Cancelling stops the add operation, and the return skips any further checks once
                // the error is shown.
                args.setCancel(true);
                return;
            }

        }
        super.beforeDoOperation(args);
    }

    @Override
    protected String getEntityName() {
        return "hrpi_trialperiod";
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // 触发事件的字段名称
        String name = args.getProperty().getName();
        // 本次修改的字段新值
        Object newValue = args.getChangeSet()[0].getNewValue();
        // 本次修改的字段原值
        Object oldValue = args.getChangeSet()[0].getOldValue();
        // Only the first change-set entry is read. The data entity already holds the new value of
        // the changed field, so the old value from the change set is the only way to rebuild the
        // previous derivation.
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // 预计转正日期=入职日期+试用期长度
        if ("probation".equals(name)) {
            // 入职日期
            Date entryDate = dataEntity.getDate("entrydate");
            // 試用期單位
            String probationUnit = dataEntity.getString("probationunit");
            // 当前实体的预计转正日期如果与原试用期根据入职日期计算的预计转正日期相等，或者为空，就需要自动计算预计转正日期
            boolean needSetFlag = determineIsNeedSetDate(entryDate, oldValue, probationUnit);
            // 入职日期和试用期单位都不为空的时候才自动计算预计转正日期
            boolean allNotNull = Objects.nonNull(entryDate) && HRStringUtils.isNotEmpty(probationUnit);
            // Example: entry date E, unit "1", probation changed from 3 to 6. If preregulardate is
            // E plus 3 months, it becomes E plus 6 months. If the user had typed some other date,
            // it stays.
            if (needSetFlag && allNotNull) {
                // A cleared probation gives a null newValue, which makes treatPreRegularDate clear
                // preregulardate rather than compute one.
                treatPreRegularDate(entryDate, (Integer) newValue, probationUnit, newValue);
            }
            // 试用期单位修改时，根据试用期单位自动计算预计转正日期
        } else if ("probationunit".equals(name)) {
            // 入职日期
            Date entryDate = dataEntity.getDate("entrydate");
            // 試用期單位
            String probationUnit = dataEntity.getString("probationunit");
            // 試用期
            DynamicProperty dp = dataEntity.getDynamicObjectType().getProperty("probation");
            // Probation is read from the raw stored value and later cast to Integer.
            Object probationPropValue = dataEntity.getDataStorage().getLocalValue(dp);
            // 当前实体的预计转正日期如果与原入职日期根据试用期计算的预计转正日期相等，或者为空，就需要根据试用期单位的新值，重新自动计算预计转正日期
            // oldValue 为修改字段的原值
            boolean needSetFlag = determineIsNeedSetDate(entryDate, probationPropValue, oldValue);
            // The unit is not checked here, so clearing the unit still reaches treatPreRegularDate
            // with a null newValue, and preregulardate is cleared.
            boolean allNotNull = Objects.nonNull(entryDate) && !HRObjectUtils.isEmpty(probationPropValue);
            if (needSetFlag && allNotNull) {
                // newValue is the new unit here; it is only tested for null, and the date is
                // computed from probationUnit.
                treatPreRegularDate(entryDate, (Integer) probationPropValue, probationUnit, newValue);
            }
            // 入职日期修改时，根据入职日期自动更新预计转正日期
        } else if ("entrydate".equals(name)) {
            // 入职日期--新值
            Date entryDate = dataEntity.getDate("entrydate");
            // 試用期
            DynamicProperty dp = dataEntity.getDynamicObjectType().getProperty("probation");
            Object probationPropValue = dataEntity.getDataStorage().getLocalValue(dp);
            // 試用期單位
            String probationUnit = dataEntity.getString("probationunit");
            // 当前实体的预计转正日期如果与原入职日期根据试用期计算的预计转正日期相等，或者为空，就需要根据入职日期的新值，重新自动计算预计转正日期
            // oldValue 为修改字段的原值
            boolean needSetFlag = determineIsNeedSetDate((Date) oldValue, probationPropValue, probationUnit);
            // The entry date is not checked, so clearing it passes a null newValue and clears
            // preregulardate instead of adding to a null date.
            boolean allNotNull = HRStringUtils.isNotEmpty(probationUnit) && !HRObjectUtils.isEmpty(probationPropValue);
            if (needSetFlag && allNotNull) {
                treatPreRegularDate(entryDate, (Integer) probationPropValue, probationUnit, newValue);
            }
        }
    }

    /**
     * Returns true when preregulardate is empty. Otherwise it derives a date from the given
     * (previous) entry date, probation and unit and compares it with preregulardate using
     * dayEquals. It returns false when any of the three inputs is null.
     */
    private boolean determineIsNeedSetDate(Date entryDate, Object probationPropValue, Object
            probationUnit) {
        Object preRegularDate = this.getModel().getValue("preregulardate");

        if (Objects.isNull(preRegularDate)) {
            return true;
        }
        boolean allNotNullFlag = Objects.nonNull(entryDate) && Objects.nonNull(probationPropValue) && Objects.nonNull(probationUnit);
        if (allNotNullFlag) {
            Date resultDate = new Date();
            //试用期根据入职日期计算来的预期转正日期
            if ("1".equals(probationUnit)) {
                resultDate = HRDateTimeUtils.addMonth(entryDate, (Integer) probationPropValue);
            } else if ("2".equals(probationUnit)) {
                resultDate = HRDateTimeUtils.addDay(entryDate, ((Integer) probationPropValue).intValue() * 7L);
            } else if ("3".equals(probationUnit)) {
                resultDate = HRDateTimeUtils.addDay(entryDate, ((Integer) probationPropValue).intValue() * 1);
            }
            return HRDateTimeUtils.dayEquals(resultDate, (Date) preRegularDate);
        }
        return false;
    }

    /**
     * Writes the derived date, or null when newValue is null. The write happens between beginInit
     * and endInit so it is not treated as a user edit, and updateView then refreshes the control,
     * which init mode does not do.
     */
    private void treatPreRegularDate(Date entryDate, Integer probation, String probationUnit, Object newValue) {
        // 更新预计转正日期信息
        Date resultDate = new Date();
        if (Objects.isNull(newValue)) {
            resultDate = null;
        } else if ("1".equals(probationUnit)) {
            resultDate = HRDateTimeUtils.addMonth(entryDate, probation);
        } else if ("2".equals(probationUnit)) {
            resultDate = HRDateTimeUtils.addDay(entryDate, probation.intValue() * 7L);
        } else if ("3".equals(probationUnit)) {
            resultDate = HRDateTimeUtils.addDay(entryDate, probation.intValue() * 1);
        }

        getModel().beginInit();
        getModel().setValue("preregulardate", resultDate);
        getModel().endInit();
        this.getView().updateView("preregulardate");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        // 执行的操作标识
        String operateKey = eventArgs.getOperateKey();
        this.getView().getFormShowParameter().getCustomParams();
        // Save-confirm and delete reach the superclass handling only when the operation succeeded;
        // every other operation always delegates.
        switch (operateKey) {
            // 保存确认
            case "saveconfirm":
                // 操作执行成功
                if (eventArgs.getOperationResult().isSuccess()) {
                    super.afterDoOperation(eventArgs);
                }
                break;
            // 删除
            case "revisedeletebo":
                if (eventArgs.getOperationResult().isSuccess()) {
                    super.afterDoOperation(eventArgs);
                }
                break;
            default:
                super.afterDoOperation(eventArgs);
                break;
        }
    }

    @Override
    protected boolean isNeedShowAfterSave(String fieldName, DynamicObject curDyn, DynamicObject newHisDyn) {
        // Only regstatus is reported as needing display after save; the two record arguments are
        // ignored.
        List<String> specialFieldList = Collections.singletonList("regstatus");
        if (specialFieldList.contains(fieldName)) {
            return true;
        }
        return false;
    }


    /**
     * 生效日期的值进行初始化
     */
    private void initDefaultValue() {
        // The default applies only to new records, identified by revisetype newbo or the two
        // formSource values; loaded existing records keep their startdate.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if ("newbo".equals(customParams.get("revisetype")) || "nodatanewbo".equals(customParams.get("formSource")) || "nodata_from_ermafile".equals(customParams.get("formSource"))) {
            Object employee = getView().getParentView().getFormShowParameter().getCustomParam("employeeid");
            // The employee id comes from the parent view. A missing id becomes 0, and
            // Long.parseLong on toString accepts both Long and numeric-string params.
            Long employeeId = employee == null ? 0 : Long.parseLong(employee.toString());
            DynamicObject employeeDyn = EmployeeRepository.getInstance().queryByPkId(employeeId);
            // If no employee is found, startdate is left unset.
            if (Objects.isNull(employeeDyn)) {
                return;
            }

            // 在职信息中的服务开始日期
            Date workStartDate = employeeDyn.getDate("startdate");

            // 默认为在职信息中的服务开始日期
            getModel().setValue("startdate", workStartDate);
        }
    }
}
