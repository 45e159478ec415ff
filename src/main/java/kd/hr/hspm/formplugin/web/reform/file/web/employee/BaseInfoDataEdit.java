/*
 * Drives an employee data form whose fields come from several person entities: hrpi_pernontsprop,
 * hrpi_pertsprop, hrpi_perregion and hrpi_person. Before binding, it registers each related
 * record's boid with the approval cache and decides whether the abandon button shows, based on the
 * person's first current entry. formatFlexFields assigns each configured field to the entity that
 * owns it. After a save, afterSaveData records changes per entity in the page cache, each under
 * its own pkid. Both hooks read the person id from the reform home page cache key personId.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hspm.business.domian.repository.infoclassify.PersoninfoRepository;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.ApprovalEntityUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.formplugin.reform.EmployeeDataEdit;

public class BaseInfoDataEdit extends EmployeeDataEdit {

    private static final Log LOGGER = LogFactory.getLog(BaseInfoDataEdit.class);

    /**
     * A single repository instance loads every related record of the person by person id.
     */
    private final PersoninfoRepository personinfoRepository = PersoninfoRepository.getInstance();

    /**
     * Registers the boids of this page's record and of the person's hrpi_pertsprop and
     * hrpi_perregion records with the approval cache, then, outside add-new status, shows or hides
     * the abandon button.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The person id is stored as text in the home page cache and converted to Long here.
        Long personId = HRJSONUtils.getLongValOfCustomParam(PageCacheUtils.getReformHomePageCache(this.getView()).get("personId"));
        DynamicObject pertspropDy = this.personinfoRepository.getPertspropByPersonid(personId, "");
        DynamicObject perregionDy = this.personinfoRepository.getPerrrgionByPersonid(personId, "");
        // Each related record is registered only when the person has one; a missing record is
        // skipped.
        if (pertspropDy != null){ApprovalEntityUtils.setCacheValueToModel(this.getView(), "hrpi_pertsprop", pertspropDy.getLong("boid"));}
        if (perregionDy != null){ ApprovalEntityUtils.setCacheValueToModel(this.getView(), "hrpi_perregion", perregionDy.getLong("boid"));}
        // This page's own record is registered under the origin entity derived from the page's
        // entity id, keyed by the model's current id.
        Long dataId = (Long)this.getModel().getValue("id");
        ApprovalEntityUtils.setCacheValueToModel(this.getView(), CommonUtil.getOriginNameByPageName(this.getView().getEntityId()), dataId);

        // In add-new status the method stops after the caching steps and leaves the abandon
        // button's visibility as it is.
        if(this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) return;
        String originName = CommonUtil.getOriginNameByPageName(getView().getEntityId());
        //哪些条目可以撤回
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(personId);

        // With no current entry there is nothing to test against, so btn_abandon is hidden and the
        // method ends.
        if (currentEntry == null || currentEntry.length <= 0) {getView().setVisible(false, new String[]{"btn_abandon"}); return;}
        //撤回按钮显示 条目中放弃按钮的数据可撤回
        boolean hasAbandonButton = CommonUtil.hasAbandonButton(originName, dataId, this.getView(), currentEntry[0]);
        // The button shows if any of the three records can be abandoned against the first current
        // entry; for example, own record false, hrpi_pertsprop true and hrpi_perregion false gives
        // true.
        if(pertspropDy != null){
            boolean hasAbandonButtonForPertsprop = CommonUtil.hasAbandonButton("hrpi_pertsprop", pertspropDy.getLong("boid"), this.getView(), currentEntry[0]);
            if(hasAbandonButtonForPertsprop){ hasAbandonButton = true; }
        }
        if(perregionDy != null){
            boolean hasAbandonButtonForRegion = CommonUtil.hasAbandonButton("hrpi_perregion", perregionDy.getLong("boid"), this.getView(), currentEntry[0]);
            if(hasAbandonButtonForRegion){ hasAbandonButton = true; }
        }
        // Showing also makes abandonhspm visible, while hiding changes only btn_abandon.
        if(hasAbandonButton){
            getView().setVisible(true, new String[]{"abandonhspm", "btn_abandon"});
        }else {
            getView().setVisible(false, new String[]{"btn_abandon"});
        }
    }


    /**
     * When a tab configuration exists, records the saved values per owning entity in the page
     * cache. It then clears the dirty flag and either switches this form to view status or
     * refreshes the parent.
     */
    @Override
    protected void afterSaveData(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // personId must be numeric text, because Long.parseLong below throws on null or
        // non-numeric values.
        String personId = PageCacheUtils.getReformHomePageCache(this.getView()).get("personId");
        this.getView().getPageCache().put("person", personId);
        // The same id is also copied to the person page cache key and, as a Long, to the person
        // custom parameter.
        this.getView().getFormShowParameter().setCustomParam("person", Long.parseLong(personId));
        // The result goes into the inherited tabList field, which formatFlexFields also reads for
        // combo items.
        tabList = this.getTabList();
        //走流程
        if (tabList != null && !tabList.isEmpty()) {
            DynamicObject dataEntity = (DynamicObject)this.getView().getModel().getDataEntity();
            List<DrawFormFieldDto> allFieldList = this.getAllFieldList();
            // This branch expects the hrpi_pernontsprop and hrpi_person records to exist for the
            // person; hrpi_pertsprop and hrpi_perregion are cached only when present.
            DynamicObject pertsNoPropDy = this.personinfoRepository.getPernonspropByPersonid(Long.parseLong(personId), "");
            DynamicObject pertspropDy = this.personinfoRepository.getPertspropByPersonid(Long.parseLong(personId), "");
            DynamicObject perregionDy = this.personinfoRepository.getPerrrgionByPersonid(Long.parseLong(personId), "");
            DynamicObject personDy = this.personinfoRepository.getPersonById(Long.parseLong(personId), "");
            // pkid is set to each record's boid just before that record's putChangeToPageCache
            // call, so each call runs with the pkid of the entity it caches.
            this.getView().getFormShowParameter().setCustomParam("pkid",  pertsNoPropDy.getLong("boid"));
            this.putChangeToPageCache(allFieldList, "hrpi_pernontsprop", dataEntity, pertsNoPropDy);
            if (pertspropDy != null) {
                this.getView().getFormShowParameter().setCustomParam("pkid",  pertspropDy.getLong("boid"));
                this.putChangeToPageCache(allFieldList, "hrpi_pertsprop", dataEntity, pertspropDy);
            }
            if (perregionDy != null) {
                this.getView().getFormShowParameter().setCustomParam("pkid", perregionDy.getLong("boid"));
                this.putChangeToPageCache(allFieldList, "hrpi_perregion", dataEntity, perregionDy);
            }
            this.getView().getFormShowParameter().setCustomParam("pkid", personDy.getLong("boid"));
            this.putChangeToPageCache(allFieldList, "hrpi_person", dataEntity, personDy);
            // Cleared after caching, so the form no longer reports unsaved changes.
            this.getModel().setDataChanged(false);
            // Inside hspm_myermanfilereform the form stays open in view status; under any other
            // parent, the parent is refreshed instead.
            if(getView().getParentView().getEntityId().equals("hspm_myermanfilereform")){
                this.getView().setStatus(OperationStatus.VIEW);
            } else {
                // pkid is set back to the hrpi_pernontsprop boid, replacing the hrpi_person boid
                // left by the last cache call, before the parent refresh.
                this.getView().getFormShowParameter().setCustomParam("pkid",  pertsNoPropDy.getLong("boid"));
                // The refresh is invoked on the parent view, and sendFormAction sends that view's
                // queued actions so the client sees it.
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
            }
        } else {
            // Without a tab configuration no changes are cached, but the same view-status or
            // parent-refresh step still runs.
            this.getModel().setDataChanged(false);
            if(getView().getParentView().getEntityId().equals("hspm_myermanfilereform")){
                this.getView().setStatus(OperationStatus.VIEW);
            } else {
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    /**
     * Turns a configured field group into draw descriptors. It first assigns each field its owning
     * entity, then keeps only fields named in the flex field map, or every field when that map is
     * empty.
     */
    @Override
    public List<DrawFormFieldDto> formatFlexFields(Map<String, Object> group) {
        // The field maps are changed in place, so the group passed in keeps the rewritten pnumber
        // and entitynumber afterwards.
        List<Map<String, Object>> fields = (List)group.get("fields");

        for (Map<String, Object> field :fields){
            // Every field must carry pnumber, since toString is called on it directly.
            String pageNumber = field.get("pnumber").toString();
            String originNameByPageName = CommonUtil.getOriginNameByPageName(pageNumber);
            // Fields of hspm_pernontsprop_pref may belong to another entity. hrpi_pertsprop is
            // checked before hrpi_perregion, so a key present in both goes to hrpi_pertsprop; any
            // other key falls back to the page's origin entity.
            if (pageNumber.equals("hspm_pernontsprop_pref")){
                // Metadata for both entities is fetched again for every field of that page.
                DataEntityPropertyCollection pertspropProperties = MetadataServiceHelper.getDataEntityType("hrpi_pertsprop").getProperties();
                DataEntityPropertyCollection perregionProperties = MetadataServiceHelper.getDataEntityType("hrpi_perregion").getProperties();
                if (pertspropProperties.containsKey((String) field.get("number"))){
                    field.put("pnumber", "hrpi_pertsprop");
                    field.put("entitynumber", "hrpi_pertsprop");
                } else if (perregionProperties.containsKey((String) field.get("number"))){
                    field.put("pnumber", "hrpi_perregion");
                    field.put("entitynumber", "hrpi_perregion");
                } else {
                    field.put("pnumber", originNameByPageName);
                    field.put("entitynumber", originNameByPageName);
                }
            } else {
                // Fields of other pages get only pnumber rewritten; their entitynumber stays as
                // configured.
                field.put("pnumber", originNameByPageName);
            }
        }

        List<String> allFieldNameList = new ArrayList<>();
        Map<String, List<DrawFormFieldDto>> flexFieldsMap = this.getFlexFields();
        // An empty flex map means no restriction; otherwise only fields listed there are kept.
        boolean empty = CollectionUtils.isEmpty(flexFieldsMap);
        if (!empty) {
            // Field names from every group of the flex map go into one list; repeated names do no
            // harm, since the list is only used for contains checks.
            flexFieldsMap.forEach((key, flexFieldList) -> flexFieldList.stream().map(DrawFormFieldDto::getField).forEach(allFieldNameList::add));
        }
        // Example: with a flex map listing only name and gender, a field numbered birthday is
        // dropped while gender is kept.
        return fields.stream().filter((field) -> empty || allFieldNameList.contains(field.get("number"))).map((field) -> {
            Object fieldName = field.get("number");
            // For example, a hspm_pernontsprop_pref field found among hrpi_perregion properties
            // ends up with origPageId hrpi_perregion.
            String entitynumber =(String)field.get("entitynumber");
            String trueField = String.valueOf(fieldName);
            // Lock follows isedit and mustInput follows isrequired. Combo items are looked up by
            // field name in the map built from tabList, and every descriptor fires update events
            // and allows empty text.
            DrawFormFieldDto drawFormFieldDto = (new DrawFormFieldDto()).setField((String)fieldName).setName((String)field.get("displayname")).setClassSimpleName(FieldTypeEnum.geCodeByFieldType(field.get("type")).getCodeSimpleName()).setLock((Boolean)field.get("isedit")).setMustInput((Boolean)field.get("isrequired")).setFireUptEvt(true).setOrigPageId(entitynumber).setComboItemList((List)this.getComboItemMap(tabList).get(trueField)).setBaseEntityId(field.get("refkey")).setTableName(field.get("tablename")).setHasEmptyText(true).setIsAudit((Boolean)field.get("isaudit"));
            return drawFormFieldDto;
        }).collect(Collectors.toList());
    }

}
