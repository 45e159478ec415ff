/*
 * Edits the labor-relation record in a dialog and saves it together with dependent records. On
 * load it fills the form from hrpi_empentrel and computes the service length. Changing
 * adjustlength recomputes it. On save, if the model changed, it builds the hrpi_empentrel update.
 * It then adds a copied hrpi_employee row or hrpi_pernontsprop row only when laborrelstatus or
 * adjustlength differs from the old values, and saves all entities in one call. The page cache
 * ties these steps together: "servicelengthcache" carries the last computed service length to save
 * time, and "hrpi_empentreloldDbData" holds the old values that the comparisons use.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.hr.HRServiceLengthCalculateHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.base.AbstractFormDrawEdit;

/**
 * 劳动关系弹窗：保存时同步更新 hrpi_employee 的劳动关系状态，
 * 调整司龄变化时同步更新 hrpi_pernontsprop 的司龄。
 */
public class EmpEntRelDrawPlugin extends AbstractFormDrawEdit {
    private static final Log LOGGER = LogFactory.getLog(EmpEntRelDrawPlugin.class);


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 监听相关事件
        Button btnsave = this.getView().getControl("btnsave");
        // Registering this plugin as the click listener is what routes presses of btnsave to the
        // click method below.
        btnsave.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        setValueFromDb(formShowParameter, "hrpi_empentrel", null);
        setServiceLength();
        // The flag is cleared after both loading steps, so the values set while filling the form
        // do not count as edits and an untouched dialog saves nothing.
        this.getModel().setDataChanged(false);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (HRStringUtils.equals(source.getKey(), "btnsave")) {
            // An unchanged dialog closes and reports success to the parent view without writing
            // anything.
            if (!this.getModel().getDataChanged()) {
                LOGGER.warn("getNoChangeEmpEnt");
                HashMap<String, Object> retMap = new HashMap<>(16);
                retMap.put("success", Boolean.TRUE);
                AttacheHandlerService.getInstance().closeView(getView(), retMap, getView().getParentView());
                return;
            }
            DynamicObjectCollection empEnDys = this.buildUpdateSingleAttachData("hrpi_empentrel", this.getView(), null, null);
            Map<String, DynamicObjectCollection> saveOrUpdateMap = new HashMap<>(16);
            // A null or empty collection leaves hrpi_empentrel out of the map, but the employee
            // and service-length rows below may still be added.
            if (null != empEnDys && empEnDys.size() > 0) {
                saveOrUpdateMap.put("hrpi_empentrel", empEnDys);
            }
            FormShowParameter formShowParameter = source.getView().getFormShowParameter();
            IPageCache oldDbData = getView().getPageCache();
            String oldDataStr = oldDbData.get("hrpi_empentreloldDbData");
            // The map is keyed by field name, and addUpdateData compares the current form values
            // against it.
            Map<String, Object> oldMap = (Map<String, Object>) SerializationUtils.fromJsonString(oldDataStr, Map.class);
            //附加员工表（劳动关系状态同步修改）
            this.buildEmployeeDy(saveOrUpdateMap, formShowParameter, oldMap);
            //附加司龄表（调整司龄变化时同步修改）
            this.buildServiceLengthDys(saveOrUpdateMap, formShowParameter, oldMap);
            //保存
            AttacheHandlerService.getInstance().invokeSaveOrUpdate(this.getView(), saveOrUpdateMap, true, "hrpi_empentrel", "0");
        }
    }

    /**
     * Adds a row only when adjustlength is on the form and has changed. It copies the person's
     * hrpi_pernontsprop row and sets entservicelen to the cached service length. If the person has
     * no such row, nothing is added.
     */
    private void buildServiceLengthDys(Map<String, DynamicObjectCollection> saveOrUpdateMap, FormShowParameter formShowParameter, Map<String, Object> oldMap) {
        boolean update = this.addUpdateData("adjustlength", oldMap);
        if (!update) {
            return;
        }
        // Only setServiceLength fills this entry, and only when it found a start date; if every
        // run found none, the entry holds nothing.
        String serviceLen = getView().getPageCache().get("servicelengthcache");
        Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        HRBaseServiceHelper empServiceHelper = new HRBaseServiceHelper("hrpi_pernontsprop");
        DynamicObject empDy = empServiceHelper.loadDynamicObject(new QFilter("person", "=", personId));
        if (empDy != null) {
            // The loaded row is copied onto a new object, so the saved object carries all existing
            // fields plus the one changed value.
            DynamicObject sendDy = empServiceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(empDy, sendDy);
            sendDy.set("entservicelen", serviceLen);
            DynamicObjectCollection empDys = new DynamicObjectCollection();
            empDys.add(sendDy);
            saveOrUpdateMap.put("hrpi_pernontsprop", empDys);
        }
    }

    /**
     * Finds the record whose id is the "pkid" custom parameter, parsed from a String to long, and
     * restricts it to the current version with initstatus "2". It returns null when nothing
     * matches, and parsing throws if pkid is missing or not numeric.
     */
    private DynamicObject queryEmpEntRelDy(FormShowParameter formShowParameter) {
        HRBaseServiceHelper empServiceHelper = new HRBaseServiceHelper("hrpi_empentrel");
        QFilter idFilter = new QFilter("id", "=", Long.parseLong((String) formShowParameter.getCustomParam("pkid")));
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        qFilter.and(new QFilter("initstatus", "=", "2"));
        return empServiceHelper.loadDynamicObject(new QFilter[]{qFilter, idFilter});
    }


    /**
     * 员工表修改动态对象
     */
    private void buildEmployeeDy(Map<String, DynamicObjectCollection> saveOrUpdateMap, FormShowParameter formShowParameter, Map<String, Object> oldMap) {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        boolean update = addUpdateData("laborrelstatus", oldMap);
        if (!update) {
            return;
        }
        // The employee is loaded by primary key from the "employee" custom parameter; if no
        // employee is found, no hrpi_employee row is added.
        Long empId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("employee"));
        HRBaseServiceHelper empServiceHelper = new HRBaseServiceHelper("hrpi_employee");
        DynamicObject empDy = empServiceHelper.loadSingle(empId);
        if (empDy != null) {
            DynamicObject sendDy = empServiceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(empDy, sendDy);
            // Only laborrelstatus is taken from the dialog; every other field keeps the stored
            // employee value.
            sendDy.set("laborrelstatus", dataEntity.get("laborrelstatus"));
            DynamicObjectCollection empDys = new DynamicObjectCollection();
            empDys.add(sendDy);
            saveOrUpdateMap.put("hrpi_employee", empDys);
        }
    }

    /**
     * 是否添加更新对象
     */
    private boolean addUpdateData(String field, Map<String, Object> oldMap) {
        // Returns true only when isFieldExist reports the field and its current value differs from
        // the old map's value; a field that is not reported never causes an update.
        boolean labStatusExist = this.isFieldExist(field);
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        //字段在当前实体中时，新旧值不相等则需要更新
        if (labStatusExist) {
            boolean sameWord = false;
            try {
                // The date pattern is passed to the comparison so that date values can be compared
                // as formatted text.
                sameWord = CommonUtil.customObjectEquals(dataEntity.get(field), oldMap.get(field), "yyyy-MM-dd");
            } catch (Exception es) {
                // If the comparison throws, sameWord stays false, so the field is treated as
                // changed and the dependent row is still added.
                LOGGER.error("handleTimeError");
            }
            return !sameWord;
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Editing adjustlength or startdate recomputes servicelength.
        if (HRStringUtils.equals(key, "adjustlength") || HRStringUtils.equals(key, "startdate")) {
            this.setServiceLength();
        }
    }

    /**
     * 计算司龄
     */
    private void setServiceLength() {
        // Works on the stored record in memory. It overlays the dialog's startdate and
        // adjustlength, lets the helper compute servicelength, then shows and caches the result.
        // Nothing here saves the loaded object.
        DynamicObject empEntDy = this.queryEmpEntRelDy(getView().getFormShowParameter());
        if (empEntDy == null) {
            // 记录已不存在（非当前版本）时不计算
            return;
        }
        Date startDate = null;
        //页面没有开始日期字段时，使用库内的
        if (!this.getModel().getDataEntityType().getAllFields().containsKey("startdate")) {
            // When the form has no startdate field, the stored start date is used unchanged.
            startDate = empEntDy.getDate("startdate");
        } else {//使用弹窗修改的
            startDate = (Date) this.getModel().getValue("startdate");
            // The dialog's date is written onto the loaded object only so the calculation uses the
            // edited value.
            empEntDy.set("startdate", startDate);
        }
        //司龄调整
        if (this.getModel().getDataEntityType().getAllFields().containsKey("adjustlength")) {
            BigDecimal adjustLength = (BigDecimal) this.getModel().getValue("adjustlength");
            empEntDy.set("adjustlength", adjustLength);
        }

        // With no start date the form shows 0, when it has the field, and the cache keeps whatever
        // it held before.
        if (startDate == null) {
            if (this.getModel().getDataEntityType().getAllFields().containsKey("servicelength")) {
                this.getModel().setValue("servicelength", 0);
            }
        } else {
            HRServiceLengthCalculateHelper.calcServiceLength4EmpentrelDys(Collections.singletonList(empEntDy));
            this.getModel().setValue("servicelength", empEntDy.getBigDecimal("servicelength"));
            // The value is cached as text because the page cache stores strings;
            // buildServiceLengthDys reads it back at save time.
            this.getView().getPageCache().put("servicelengthcache", String.valueOf(empEntDy.getBigDecimal("servicelength")));
        }
    }
}
