/*
 * Builds the basic-info record for the mobile edit form by merging several related person records
 * into one data entity, and decides which panels and labels are visible. loadData gets its entity
 * from getPersonInfo. That method reads the main person-info record and copies matching properties
 * onto it from the pertsprop, perregion and person records, in that order. setNotPassLabel and
 * getDataId extend the inherited behaviour so that the pertsprop and perregion records, keyed by
 * their boid, count alongside this form's own record.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.repository.infoclassify.PersoninfoRepository;
import kd.sdk.hr.hspm.common.reform.ManFileFormMobHelper;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

public class BaseInfoMobNewEditPlugin   extends ManFileFormMobileCommonPlugin {
    private static final Log LOGGER = LogFactory.getLog(BaseInfoMobNewEditPlugin.class);
    /**
     * One repository instance serves every lookup in this plugin, both at load time and for the
     * label and id checks.
     */
    private final PersoninfoRepository personinfoRepository = PersoninfoRepository.getInstance();


    @Override
    public void loadData(LoadDataEventArgs args) {
        // The key is cast straight to Long, so the load event must carry a Long primary key.
        Long pkId = (Long) args.getPkId();
        if (pkId ==0) {
            LOGGER.warn("loadData_get_pkid_error");
        }

        // The returned entity is the main person-info record, already merged with the related
        // records.
        DynamicObject personInfo = getPersonInfo(pkId);

        // Writes the requested key into id, so later reads of the model's id return it, such as
        // the one in setNotPassLabel.
        personInfo.set("id", pkId);
        // Setting the entity here replaces the default load with the merged record.
        args.setDataEntity(personInfo);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        boolean isHomeShow = ManFileFormMobHelper.isHomeShow(getView());
        // The first-line panel is only kept when the form is shown on the home page.
        if (!isHomeShow) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "firstlinepanelap" });
        }
        // Clears the dirty flag so that setup during binding is not reported as an unsaved user
        // change.
        this.getModel().setDataChanged(false);
    }


    @Override
    protected void setNotPassLabel(){
        // The person id comes from the home page's ermanfile value, so this check depends on that
        // page being reachable through the page cache.
        DynamicObject ermanfile =
                (DynamicObject) PageCacheUtils.getHomePage(getView()).getModel().getValue("ermanfile");
        long personId = ermanfile.getLong("person.id");
        // Only the first current entry is used in the abandon checks below.
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(personId);
        DynamicObject PertspropDy = personinfoRepository.getPertspropByPersonid(personId, "");
        DynamicObject perregionDy = personinfoRepository.getPerrrgionByPersonid(personId, "");
        Long dataId = (Long) this.getModel().getValue("id");
        String originName = CommonUtil.getOriginNameByPageName(this.getView().getEntityId());
        if (currentEntry != null && currentEntry.length > 0) {
            // Starts from this form's own record, then ORs in the pertsprop and perregion records,
            // so the label shows if any of the three has an abandon button.
            boolean hasAbandonButton = CommonUtil.hasAbandonButton(originName, dataId, getView(), currentEntry[0]);
            if(PertspropDy != null){
                boolean hasAbandonButtonForPertsprop = CommonUtil.hasAbandonButton("hrpi_pertsprop", PertspropDy.getLong("boid"), getView(), currentEntry[0]);
                if(hasAbandonButtonForPertsprop == true){
                    hasAbandonButton = true;
                }
            }
            if(perregionDy != null){
                boolean hasAbandonButtonForRegion = CommonUtil.hasAbandonButton("hrpi_perregion", perregionDy.getLong("boid"), getView(), currentEntry[0]);
                if(hasAbandonButtonForRegion == true){
                    hasAbandonButton = true;
                }
            }
            // 展示放弃信息提示标签
            if (hasAbandonButton) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"notpasslabel"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"notpasslabel"});
            }
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"notpasslabel"});
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Copies related values onto the main record in a fixed order, so later sources win. For
     * example, if the pertsprop and person records both carry a property that the main type also
     * has, the person record's value is the one kept.
     */
    private DynamicObject getPersonInfo(long pkId) {
        DynamicObject personinfoDy = personinfoRepository.getPerNonInfo(pkId, "");
        long personId = personinfoDy.getLong("person.id");
        DataEntityPropertyCollection mainProperties = personinfoDy.getDynamicObjectType().getProperties();
        DynamicObject pertspropDy = personinfoRepository.getPertspropByPersonid(personId);
        this.setPersoninfoPropertyValue(personinfoDy, mainProperties, pertspropDy);
        DynamicObject perregionDy = personinfoRepository.getPerrrgionByPersonid(personId);
        this.setPersoninfoPropertyValue(personinfoDy, mainProperties, perregionDy);
        DynamicObject personDy = personinfoRepository.getPersonById(personId);
        this.setPersoninfoPropertyValue(personinfoDy, mainProperties, personDy);
        return personinfoDy;
    }

    /**
     * Returns the inherited ids plus the boid of the pertsprop and perregion records when they
     * exist, so those records are handled together with this form.
     */
    @Override
    protected List<Long> getDataId(DynamicObject dataEntity) {
        List<Long> dataIdList = super.getDataId(dataEntity);
        // personId is read from the reform home page cache; if it is missing, Long.parseLong
        // throws NumberFormatException.
        String personId = PageCacheUtils.getReformHomePageCache(this.getView()).get("personId");
        DynamicObject pertspropDy = personinfoRepository.getPertspropByPersonid(Long.parseLong(personId), "");
        DynamicObject perregionDy = personinfoRepository.getPerrrgionByPersonid(Long.parseLong(personId), "");
        if (Objects.nonNull(pertspropDy)) {
            dataIdList.add(pertspropDy.getLong("boid"));
        }
        if (Objects.nonNull(perregionDy)) {
            dataIdList.add(perregionDy.getLong("boid"));
        }
        return dataIdList;
    }

    /**
     * Copies only the properties whose names also exist on the main type, and never copies
     * multilanguagetext. An empty related record leaves the main record unchanged.
     */
    private void setPersoninfoPropertyValue(DynamicObject personinfoDy, DataEntityPropertyCollection mainProperties,
                                            DynamicObject relateDy) {
        if (!HRObjectUtils.isEmpty(relateDy)) {
            for (IDataEntityProperty property : relateDy.getDynamicObjectType().getProperties()) {
                String propName = property.getName();
                if (mainProperties.containsKey(propName) && !HRStringUtils.equals(propName, "multilanguagetext")) {
                    personinfoDy.set(propName, relateDy.get(propName));
                }
            }
        }
    }
}
