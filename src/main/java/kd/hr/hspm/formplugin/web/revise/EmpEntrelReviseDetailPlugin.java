/*
 * Form plugin for the revise-detail page of hrpi_empentrel records. After data is bound, it
 * computes servicelength from the stored current-version record merged with the form's startdate
 * and adjustlength, and recomputes it whenever adjustlength changes. laborrelstatus is tied to
 * laborreltype: the status picker is filtered by the chosen type, and the field is disabled while
 * no type is set. Choosing a status fills the type and the status period, and changing the type
 * clears the status. A successful saveconfirm either saves at once or asks for confirmation when
 * enddate is empty.
 */
package kd.hr.hspm.formplugin.web.revise;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.hr.HRServiceLengthCalculateHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * <p>用工(信息)插件
 */
public class EmpEntrelReviseDetailPlugin
        extends PersonReviseDetailEdit implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        // Service length is computed before the dirty flag is cleared below, so the value it
        // writes does not count as a user change.
        super.afterBindData(e);
        setServiceLength();
        //劳动关系类型为空时，劳动关系状态不可填
        DynamicObject laborRelTypeDyn = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("laborreltype");
        // With no labour relation type there is nothing to filter the status list by, so the
        // status field starts disabled.
        if (Objects.isNull(laborRelTypeDyn)) {
            this.getView().setEnable(Boolean.FALSE, "laborrelstatus");
        }
        //清除数据变更标记
        this.getModel().setDataChanged(false);
    }

    @Override
    protected List<String> getData2999Field() {
        // Both enddate and lastworkdate are handed to the parent through getData2999Field.
        List<String> fieldList = Lists.newArrayListWithExpectedSize(16);
        fieldList.add("enddate");
        fieldList.add("lastworkdate");
        return fieldList;
    }

    /**
     *  计算服务年限长度
     */
    private void setServiceLength() {
        //服务信息
        DynamicObject empEntDy = queryEmpEntRelDy();
        if (empEntDy == null) {
            // 尚无已保存的用工信息（新增）时不计算
            return;
        }
        // The start date is taken from the stored record when the form has no startdate field.
        // When it has one, the form's value wins and is copied into the record, so the calculation
        // uses what the user sees.
        Date startDate = null;
        if (!getModel().getDataEntityType().getAllFields().containsKey("startdate")) {
            startDate = empEntDy.getDate("startdate");
        } else {
            startDate = (Date) getModel().getValue("startdate");
            empEntDy.set("startdate",startDate);
        }
        // The form's adjustlength, when present, is copied into the record so the calculation
        // includes the manual adjustment.
        if (getModel().getDataEntityType().getAllFields().containsKey("adjustlength")) {
            BigDecimal adjustLength = (BigDecimal) getModel().getValue("adjustlength");
            empEntDy.set("adjustlength",adjustLength);
        }
        // Example: with no start date, servicelength becomes 0 if the form has that field, and
        // servicelengthcache is not updated, so it keeps its previous value.
        if (startDate == null) {
            //当起始日期为空时将服务年限设为 0
            if (getModel().getDataEntityType().getAllFields().containsKey("servicelength")) {
                getModel().setValue("servicelength", 0);
            }
        } else {
            // The helper writes the result into empEntDy's servicelength. That value is copied to
            // the form and also cached as a string under servicelengthcache in the page cache.
            HRServiceLengthCalculateHelper.calcServiceLength4EmpentrelDys(Collections.singletonList(empEntDy));
            getModel().setValue("servicelength", empEntDy.getBigDecimal("servicelength"));
            getView().getPageCache().put("servicelengthcache",
                String.valueOf(empEntDy.getBigDecimal("servicelength")));
        }
    }

    /**
     *  查询服务信息中的dy
     */
    private DynamicObject queryEmpEntRelDy() {
        // Loads the hrpi_empentrel row whose id equals this form's boid, restricted to the current
        // version (iscurrentversion 1) with initstatus 2; both filters are combined with AND.
        HRBaseServiceHelper empServiceHelper = new HRBaseServiceHelper("hrpi_empentrel");
        QFilter idFilter = new QFilter("id", "=", this.getModel().getDataEntity().getLong("boid"));
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        qFilter.and(new QFilter("initstatus", "=", "2"));
        return empServiceHelper.loadDynamicObject(new QFilter[]{qFilter, idFilter});
    }

    @Override
    protected String getEntityName() {
        return "hrpi_empentrel";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the laborrelstatus picker is filtered. When no type is chosen no filter is added,
        // but the field is disabled in that case.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if (HRStringUtils.equals(fieldKey, "laborrelstatus")) {
            //劳动关系类型
            DynamicObject laborRelTypeDyn = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("laborreltype");
            if (Objects.nonNull(laborRelTypeDyn)) {
                // Example: with a type whose id is 100, the status list shows only rows whose
                // laborreltype.fbasedataid equals 100.
                QFilter qFilter = new QFilter("laborreltype.fbasedataid", "=", laborRelTypeDyn.getLong("id"));
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on the laborrelstatus control is what makes beforeF7Select run
        // for that picker.
        BasedataEdit laborRelStatusEdit = (BasedataEdit)this.getView().getControl("laborrelstatus");
        laborRelStatusEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        //新值
        Object newValue =  changeSet[0].getNewValue();
        if (HRStringUtils.equals(fieldKey, "laborrelstatus")) {
            if (Objects.nonNull(newValue)) {
                // The status carries a collection of labour relation types; the current type is
                // kept when it is among them, otherwise the first entry is taken as the type for
                // this record, and the status's own period is copied into labrelstatusprd.
                DynamicObject laborRelTypeDyn = (DynamicObject)((DynamicObject)newValue).getDynamicObjectCollection("laborreltype").get(0).getDynamicObject("fbasedataid");
                DynamicObject curTypeDyn = this.getModel().getDataEntity().getDynamicObject("laborreltype");
                boolean keepType = Objects.nonNull(curTypeDyn) && ((DynamicObject)newValue).getDynamicObjectCollection("laborreltype").stream()
                        .anyMatch(d -> Objects.nonNull(d.getDynamicObject("fbasedataid"))
                                && d.getDynamicObject("fbasedataid").getLong("id") == curTypeDyn.getLong("id"));
                if (!keepType) {
                    this.getModel().setValue("laborreltype",laborRelTypeDyn);
                }
                //劳动关系状态周期
                DynamicObject labRelStatusPrdDyn = (DynamicObject)((DynamicObject)newValue).getDynamicObject("labrelstatusprd");
                this.getModel().setValue("labrelstatusprd",labRelStatusPrdDyn);
            } else {
                // Clearing the status also clears its period, so the two never disagree.
                this.getModel().setValue("labrelstatusprd", null);
            }
            return;
        }
        if (HRStringUtils.equals(fieldKey, "laborreltype")) {
            // Any type change clears the status, because a status chosen under the old type may
            // not belong to the new one. The status field is then enabled only if a type is now
            // set.
            this.getModel().setValue("laborrelstatus", null);
            if (Objects.isNull(newValue)) {
                this.getView().setEnable(Boolean.FALSE, "laborrelstatus");
            } else {
                this.getView().setEnable(Boolean.TRUE, "laborrelstatus");
            }
            return;
        }
        //工龄调整时长或开始日期变更, 则重新计算服务时长
        if (HRStringUtils.equals(fieldKey, "adjustlength") || HRStringUtils.equals(fieldKey, "startdate")) {
            setServiceLength();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String operateKey = eventArgs.getOperateKey();
        // There is no revisedeletebo case here, so deletes go to the parent whether they succeeded
        // or failed.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        switch (operateKey) {
            case "saveconfirm":
                if (eventArgs.getOperationResult().isSuccess()) {
                    // A set end date saves straight away through revisesave; an empty one requires
                    // confirmation first.
                    Date endDate = dataEntity.getDate("enddate");
                    if (Objects.nonNull(endDate)) {
                        getView().invokeOperation("revisesave");
                    } else {
                        HashMap<Integer, String> btnNameMaps = new HashMap<Integer, String>(16);
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), (ResManager.loadKDString("返回填写",
                                "EmpEntrelReviseDetailPlugin_0", "hr-hspm-formplugin", new Object[0])));
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(), (ResManager.loadKDString("保存", "EmpEntrelReviseDetailPlugin_1",
                                "hr-hspm-formplugin", new Object[0])));

                        String msg = ResManager.loadKDString("检测到用工结束日期还未填写，请再次确认：", "EmpEntrelReviseDetailPlugin_2",
                                "hr-hspm-formplugin", new Object[0]);
                        // The line separator fills {0}, splitting the detail text into two lines
                        // at that point.
                        String msgDetail =
                                MessageFormat.format(ResManager.loadKDString("若不填写用工结束日期，表示该用工信息还在进行中:{0}或暂时还不确定用工结束日期，"
                                                + "需确定后再填写。",
                                        "EmpEntrelReviseDetailPlugin_3",
                                        "hr-hspm-formplugin", new Object[0]), System.lineSeparator());
                        // The answer returns to this plugin as a confirm callback with the id
                        // saveconfirm.
                        this.getView().showConfirm(msg, msgDetail, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                                new ConfirmCallBackListener("saveconfirm",
                                        this), btnNameMaps);
                    }
                }
                break;
            default:
                super.afterDoOperation(eventArgs);
        }

    }

    @Override
    protected boolean isNeedShowAfterSave(String fieldName, DynamicObject curDyn, DynamicObject newHisDyn) {
        //特殊处理字段
        List<String> specialFieldList = Collections.singletonList("laborrelstatus");
        // The current and new history objects are not consulted: the result is true only for
        // laborrelstatus and false for every other field.
        return specialFieldList.contains(fieldName);
    }

}
