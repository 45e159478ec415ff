/*
 * Builds one person record for the edit form and keeps derived fields current. On load, the base
 * non-job record is merged with three related records found by the same person id, copying every
 * same-named field. Birthday edits recompute age, and start-of-service edits recompute service
 * length. Before any operation, a birthday not before today's midnight, or a negative service
 * length, shows an error and cancels. Once checks pass, the age is refreshed. All steps read and
 * write the shared form model.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hspm.business.domian.repository.infoclassify.PersoninfoRepository;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;

public class MyFileReformBaseInfoEditPlugin extends HRDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(MyFileReformBaseInfoEditPlugin.class);
    /**
     * Single repository instance used for every lookup made while the form loads.
     */
    private final PersoninfoRepository personinfoRepository = PersoninfoRepository.getInstance();;


    @Override
    public void loadData(LoadDataEventArgs args) {
        Long pkId = (Long) args.getPkId();
        // A nonzero key is only logged; loading still goes on with that key.
        if(pkId != 0){
            LOGGER.warn("loadData_get_pkid_error");//loadData打开页面时pkid应该为0
        }
        DynamicObject personInfo = this.getPersonInfo(pkId);
        // Any id copied in from a related record during the merge is replaced here, so the form
        // entity keeps the requested key.
        personInfo.set("id",pkId);
        args.setDataEntity(personInfo);
    }

    /**
     * The merge order decides which value wins. When a field name appears in several related
     * records, the later copy overwrites the earlier one, so person fields beat region fields,
     * which beat property fields.
     */
    private DynamicObject getPersonInfo(long pkId){
        //获取人员非任职经历集合
        DynamicObject personinfoDy = personinfoRepository.getPerNonInfo(pkId, "");

        //获取人员id  人员非任职经历中员工id=人员在业务系统中id
        long personId = personinfoDy.getLong("person.id");
        //获取人员非任职经历对象主实体所有字段集
        DataEntityPropertyCollection mainProperties = personinfoDy.getDynamicObjectType().getProperties();
        //获取辅助性属性信息集合person.id=pertspropDY.personid
        DynamicObject pertspropDy = personinfoRepository.getPertspropByPersonid(personId);
        setPersoninfoPropertyValue(personinfoDy, mainProperties, pertspropDy);
        //获取人员私有属性集合（所在地）person.id=perregionDY.personid
        DynamicObject perregionDy = personinfoRepository.getPerrrgionByPersonid(personId);
        setPersoninfoPropertyValue(personinfoDy, mainProperties, perregionDy);
        //获取人员属性集（性别）person.id=personDy.id
        DynamicObject personDy = personinfoRepository.getPersonById(personId);
        setPersoninfoPropertyValue(personinfoDy, mainProperties, personDy);

        return personinfoDy;
    }

    /**
     * Copies a value only when the main type has a property with the same name, skipping
     * "multilanguagetext". An empty related record leaves the target unchanged.
     */
    private  void  setPersoninfoPropertyValue(DynamicObject personinfoDy, DataEntityPropertyCollection mainProperties, DynamicObject relateDy) {

        if (HRObjectUtils.isEmpty(relateDy)){
            return;
        }

        DataEntityPropertyCollection properties = relateDy.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            if (mainProperties.containsKey(propName) && !HRStringUtils.equals(propName,"multilanguagetext") ){
                personinfoDy.set(propName, relateDy.get(propName));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if(HRStringUtils.equals(key,"birthday")){
            Date birthday = (Date) this.getModel().getValue("birthday");
            Date midnight = HspmDateUtils.getMidnight();
            // The check uses today's midnight, so a birthday of today is already rejected. On
            // rejection the age field keeps its old value.
            if (birthday!=null&&!birthday.before(midnight)) {
                this.getView().showErrorNotification(ResManager.loadKDString("出生日期应早于当前日期。", "PercreMobEditPlugin_1", "hr-hspm-formplugin", new Object[0]));
                return;
            }
                // The age is recomputed only on the path where the birthday passed the check, and
                // the view is refreshed so the new value shows at once.
                this.getModel().setValue("age",HspmDateUtils.dateDiff(birthday));
                this.getView().updateView("age");
        }else if ("beginservicedate".equals(key)) {
            Date joinDate = (Date) (this.getModel().getValue("beginservicedate"));
            DynamicObject personDy = (DynamicObject) this.getModel().getValue("person");
            // The adjustment value is looked up by the person on the form, not by the loaded
            // record key.
            DynamicObject perSerLenByPersonId = PersoninfoRepository.getInstance().getPerSerLenByPersonId(personDy.getLong("id"), "adjustworkage");
            if (perSerLenByPersonId != null) {
                BigDecimal adjustTime = perSerLenByPersonId.getBigDecimal("adjustworkage");
                // The service length is the adjustment plus the years from the join date to now,
                // with the years rounded to the scale of the servicelen field. For example, an
                // adjustment of 1.5 and a join date 3 years ago give 4.5.
                BigDecimal serviceLen = adjustTime.add(BusinessUtils.calcYearsDiff(new Date(), joinDate, BusinessUtils.getFieldScale("hrpi_pernontsprop", "servicelen")));
                this.getModel().setValue("servicelen", serviceLen);
            } else {
                // With no adjustment record, the service length is the year difference alone.
                BigDecimal serviceLen = BusinessUtils.calcYearsDiff(new Date(), joinDate, BusinessUtils.getFieldScale("hrpi_pernontsprop", "servicelen"));
                this.getModel().setValue("servicelen", serviceLen);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Date birthday = (Date) this.getModel().getValue("birthday");
        Date midnight = HspmDateUtils.getMidnight();
        if (birthday!=null&&!birthday.before(midnight)) {
            this.getView().showErrorNotification(ResManager.loadKDString("出生日期应早于当前日期。", "PercreMobEditPlugin_1", "hr-hspm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        //参加工作
        Date joinDate = (Date) (this.getModel().getValue("beginservicedate"));
        DynamicObject personDy = (DynamicObject) this.getModel().getValue("person");
        //工龄
        DynamicObject perSerLenByPersonId = PersoninfoRepository.getInstance().getPerSerLenByPersonId(personDy.getLong("id"), "adjustworkage");
        if (perSerLenByPersonId != null) {
            BigDecimal adjustTime = perSerLenByPersonId.getBigDecimal("adjustworkage");
            // The year difference here is calculated without the field scale, unlike the value
            // computed when the date changes.
            BigDecimal serviceLen = adjustTime.add(BusinessUtils.calcYearsDiff(new Date(), joinDate));
            // Checked only when an adjustment record exists. For example, an adjustment of -5 plus
            // 3 years gives -2, which cancels the operation.
            if(serviceLen.compareTo(BigDecimal.ZERO)<0){
                this.getView().showErrorNotification(ResManager.loadKDString("社会工龄为非负数。", "PerserlenDrawPlugin_12", "hr-hspm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        // The age is written only after both checks have passed.
        this.getModel().setValue("age",HspmDateUtils.dateDiff(birthday));
    }

}
