/*
 * Provides the shared logic behind mobile personnel-file forms: showing stored values as label
 * text in view mode, and building the records that are saved after an edit. Pending changes are
 * read from a home-page cache entry keyed by the group name held in tabList; that value overrides
 * the stored value both in labels and in base-data id properties. For saving, createCurrentDy
 * loads the current database row and toCopyUpdateDy copies it into a fresh object, leaving out
 * editable and audited fields. updateAttachData then either reports success without saving, when
 * nothing changed, or hands the built collections to invokeSaveOrUpdate.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.helper.ValueConvertHelper;
import kd.sdk.hr.hspm.common.constants.DynConfigConstants;
import kd.sdk.hr.hspm.common.constants.ScheduleDrawConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

/**
 * Works as an F7 selection and upload listener as well as a mobile form plugin, so subclasses can
 * take part in those events through this one base.
 */
public class ManFileFormMobileCommonPlugin extends AbstractMobFormPlugin
        implements AfterF7SelectListener, DynConfigConstants, ScheduleDrawConstants, UploadListener {

    private static final Log logger = LogFactory.getLog(ManFileFormMobileCommonPlugin.class);

    /**
     * Map of the current tab; its "groupname" entry names the home-page cache entry
     * "<groupname>-entrycache" that holds pending changes. For the two education-experience
     * collection entity ids it is rebuilt from the "expParams" custom parameter, and for other
     * forms the map already held here is used.
     */
    protected Map<String, Object> tabList = null;
    /**
     * Class simple name of attachment fields; such fields are left out of the audited field lists
     * built in toCopyUpdateDy.
     */
    protected static String ATTACHMENT_PROP = "AttachmentProp";


    /**
     * 处理查看标签值
     */
    private Object setLableValueForViewPage(String typeConstant, DrawFormFieldDto dto, String classSimpleName, String field, Object obj, DynamicObject dynamicObject) {
        // Labels are rewritten only when the form was opened with cus_status "cus_view"; any other
        // status returns the value unchanged.
        String status = (String) getView().getFormShowParameter().getCustomParam("cus_status");
        if (!"cus_view".equals(status)) {
            return obj;
        }
        // The graduate school of the education-experience page is also written into the model, so
        // that field holds the value as well as the label.
        if (dto.getOrigPageId().equals("hrpi_pereduexp") && dto.getField().equals("graduateschool")) {
            this.getModel().setValue("graduateschool", obj);
        }
            // The label text is the String.valueOf of getRealData's result, so a null result
            // becomes the text "null".
            String labelValue = String.valueOf(getRealData(obj, field));
            // A pending audited change from the page cache, when present, replaces the stored text
            // before it is shown.
            labelValue = setLabelNewValueIfExist(dto, typeConstant, field, dynamicObject, labelValue);
            // For pictures the value handed back to the caller becomes the label text, which may
            // now be the pending value.
            if (classSimpleName.equals("PictureProp")) {
                obj = labelValue;
            }
            Control control = this.getControl(field);
            if (control instanceof Label) {
                Label label = (Label) control;
                // Empty text is shown as "-" so the label never appears blank; the type branches
                // below may replace it.
                label.setText(HRStringUtils.isEmpty(labelValue) ? "-" : labelValue);
                /* 处理下拉框 */
                if ("ComboProp".equals(classSimpleName)) {
                    // A combo shows the caption of the item whose value equals the stored text;
                    // with no match the raw value set above stays.
                    List<ComboItem> comboItemList = dto.getComboItemList();
                    for (ComboItem comboItem : comboItemList) {
                        if (HRStringUtils.equals(comboItem.getValue(), labelValue)) {
                            label.setText(String.valueOf(getRealData(comboItem.getCaption(), field)));
                        }
                    }
                } else if ("BooleanProp".equals(classSimpleName)) {
                    /* 处理布尔 */
                    String value = HRStringUtils.isEmpty(labelValue) ? "-" : (!Boolean.toString(false).equals(labelValue) && !"0".equals(labelValue)) ? ResManager.loadKDString("是", "AbstractCardDrawEdit_13", "hr-hspm-formplugin", new Object[0]) : ResManager.loadKDString("否", "AbstractCardDrawEdit_12", "hr-hspm-formplugin", new Object[0]);
                    // Empty text shows "-"; the text "false" or "0" shows the 否 resource string,
                    // and any other text, such as "true" or "1", shows 是.
                    label.setText(value);
                } else if ("DateProp".equals(classSimpleName)) {
                    try {
                        // When the parsed date makes CommonUtil.getMaxDate return true, "-" is
                        // shown instead of the date; text that fails to parse is logged and stays
                        // as shown.
                        if (!HRStringUtils.equals("-", labelValue) && CommonUtil.getMaxDate(HspmDateUtils.parseDate(labelValue))) {
                            label.setText("-");
                        }
                    } catch (ParseException parseException) {
                        logger.error("parseDateError", parseException);
                    }
                } else if ("AdminDivisionProp".equals(classSimpleName)) {
                    // Administrative division values are converted to display text by
                    // ValueConvertHelper.
                    label.setText(ValueConvertHelper.handleAdminDivisionField(labelValue));
                }
            }
        // Returns the original value, except for pictures, where the label text replaced it above.
        return obj;
    }

    /**
     * Returns the pending new value for an audited field when the page cache holds one, formatted
     * for display; otherwise returns labelValue unchanged.
     */
    protected String setLabelNewValueIfExist(DrawFormFieldDto dto, String typeConstant, String field, DynamicObject dynamicObject, String labelValue) {
        if (dto.isIsAudit()) {
            if (dto.getOrigPageId().equals("hrpi_pereduexpcert")) {
                // Certificate fields carry a suffix after "-", which is cut off: "certname-2"
                // becomes "certname", so the next check finds no "-" and the plain name is used.
                field = field.substring(0, field.indexOf("-"));
            }
            final String trueFiledName;
            // A field prefixed with its entity, such as "hrpi_pereduexp-graduateschool", is
            // matched by the part after the first "-", here "graduateschool".
            if (HRStringUtils.isNotEmpty(typeConstant) && field.contains("-")) {
                trueFiledName = field.substring(field.indexOf("-") + 1);
            } else {
                trueFiledName = field;
            }
            // Cache entries are matched to this record by its "id" value.
            Long boid = (Long) dynamicObject.get("id");
            if (this.getView().getEntityId().equals("hspm_pereduexp_mdg") || this.getView().getEntityId().equals("hspm_pereduexp_pdg")) {
                /*集合类型表单*/
                String tabInfoNew = (String) this.getView().getFormShowParameter().getCustomParam("expParams");
                tabList = SerializationUtils.fromJsonString(tabInfoNew, Map.class);
            }
            // The cache key is built from tabList's group name, for example group "edu" gives
            // "edu-entrycache".
            String entrycache = PageCacheUtils.getHomePageCache(getView()).get(tabList.get("groupname") + "-" + "entrycache");
            List<HashMap<String,Object>> collection = new ArrayList<>();
            if (HRStringUtils.isNotEmpty(entrycache)) {
                try {
                    collection = (List<HashMap<String,Object>>) JSONUtils.cast(entrycache, List.class);
                    // Keeps entries for this record and field that are not flagged isdel; several
                    // matches are walked in order, so for plain fields the last one wins unless a
                    // branch below returns earlier.
                    List<Map> collect = collection.stream().filter(e -> e.get("dataid").equals(boid) && e.get("fieldname").equals(trueFiledName) && !Boolean.TRUE.equals(e.get("isdel"))).collect(Collectors.toList());
                    for (Map map : collect) {
                        labelValue = String.valueOf(map.get("newvalue"));
                        // String.valueOf turns a missing newvalue into "null", so both empty and
                        // "null" display as "-".
                        if (HRStringUtils.isEmpty(labelValue) || "null".equals(labelValue)) {
                            return "-";
                        }
                        logger.info("repalceNewValue:{0}:{1}", trueFiledName, labelValue);
                        // Multi-select base data converts the stored value through
                        // ValueConvertHelper and returns at once.
                        if(dto.getClassSimpleName().equals("MulBasedataProp")) {
                            return ValueConvertHelper.handleMulBaseData(labelValue, dto.getBaseEntityId());
                        }else if(CommonUtil.isBaseDataType(FieldTypeEnum.getTypeClassObject(FieldTypeEnum.BASE_DATA.getCode()), dto.getClassSimpleName())){
                            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(dto.getBaseEntityId());
                            // For base data the new value is an id; its "name" is looked up in the
                            // field's base entity, and "-" is used when no row is found.
                            QFilter qFilter = new QFilter("id", "=", Long.parseLong(labelValue));
                            // For the graduate school field the new id is also written into the
                            // model, keeping the model in step with the label.
                            if (dto.getOrigPageId().equals("hrpi_pereduexp") && dto.getField().equals("graduateschool")) {
                                this.getModel().setValue("graduateschool", Long.parseLong(labelValue));
                            }
                            DynamicObject name = serviceHelper.queryOne("name", new QFilter[]{qFilter});
                            if (name != null) {
                                labelValue = name.getString("name");
                            } else {
                                labelValue = "-";
                            }
                        }
                        if(dto.getClassSimpleName().equals("DateProp")) {
                            TimeZone sysTimeZone = KDDateUtils.getSysTimeZone();
                            logger.info("sysTimeZone:{}", sysTimeZone.getID());
                            logger.info("jdkTimeZone:{}", TimeZone.getDefault().getID());
                            if (HRStringUtils.isNotEmpty(labelValue) && !labelValue.equals("null")) {
                                // Date changes are stored as milliseconds since the epoch and are
                                // returned as yyyy-MM-dd in the system time zone, not the JVM
                                // default logged above.
                                String format = HRDateTimeUtils.format(new Date(Long.parseLong(labelValue)), "yyyy-MM-dd", sysTimeZone);
                                return format;
                            }
                        }
                    }
                } catch (IOException e) {
                    // A cache value that cannot be cast is logged, and the text held at that point
                    // is returned.
                    logger.error("setNewValueError", e);
                }
            }
        }
        return labelValue;
    }

    /**
     * Sets the "<field>_id" property of the form's data entity from the source record, then
     * replaces it with the first pending cached value for that field, when there is one.
     */
    protected void setBaseDataId(DynamicObject dynamicObject, DrawFormFieldDto dto, String typeConstant) {
        List<HashMap<String,Object>> collection = getCacheCollection();
        String classSimpleName = dto.getClassSimpleName();
        // Only fields whose type class is assignable to the base-data type class are handled;
        // other field types leave the model untouched.
        Class baseDataClass = FieldTypeEnum.getTypeClassObject(FieldTypeEnum.BASE_DATA.getCode());
        String field = dto.getField();
        String origField = dto.getField();
        if (baseDataClass != null && isBaseDataType(baseDataClass, classSimpleName)) {
            // The id property is named after the full, possibly prefixed, field name, while the
            // source record is read with the unprefixed name found below.
            DynamicProperty idProperty = this.getModel().getDataEntityType().getProperty(dto.getField() + "_id");
            if (HRStringUtils.isNotEmpty(typeConstant) && field.contains("-")) {
                field = field.substring(field.indexOf("-") + 1);
            }
            final String finalField = field;
            // Cache entries are matched by record id and unprefixed field name, and entries
            // flagged isdel are skipped.
            List<Map> collect = collection.stream().filter(e -> e.get("dataid").equals(dynamicObject.get("id")) && e.get("fieldname").equals(finalField) && !Boolean.TRUE.equals(e.get("isdel"))).collect(Collectors.toList());
            // With a loaded reference object its id is used; otherwise the raw "<field>_id" value
            // is used, and only that branch also sets the field value in the model.
            if (dynamicObject.getDynamicObject(field) != null) {
                idProperty.setValue(this.getModel().getDataEntity(), dynamicObject.getDynamicObject(field).getLong("id"));
                if (collect != null && collect.size() > 0) {
                    idProperty.setValue(this.getModel().getDataEntity(), collect.get(0).get("newvalue"));
                }
            } else if (dynamicObject.get(field + "_id") != null) {
                idProperty.setValue(this.getModel().getDataEntity(), dynamicObject.get(field + "_id"));
                if (collect != null && collect.size() > 0) {
                    idProperty.setValue(this.getModel().getDataEntity(), collect.get(0).get("newvalue"));
                }
                // With a type constant the model field keeps its prefixed name, such as
                // "hrpi_pereduexp-graduateschool"; without one the plain name is used.
                if (HRStringUtils.isNotEmpty(typeConstant)) {
                    this.getModel().setValue(origField, dynamicObject.get(field + "_id"));
                    if (collect != null && collect.size() > 0) {
                        this.getModel().setValue(origField, collect.get(0).get("newvalue"));
                    }
                } else {
                    this.getModel().setValue(field, dynamicObject.get(field + "_id"));
                    if (collect != null && collect.size() > 0) {
                        this.getModel().setValue(field, collect.get(0).get("newvalue"));
                    }
                }
            }
        }
    }

    /**
     * Reads and parses the pending-change list from the same home-page cache entry that
     * setLabelNewValueIfExist uses; an empty or missing entry yields an empty list.
     */
    private List<HashMap<String,Object>> getCacheCollection() {
        /**
         * 如果是集合类型表单，则取：集合类型名称+entrycache 查询
         */
        if (this.getView().getEntityId().equals("hspm_pereduexp_mdg") || this.getView().getEntityId().equals("hspm_pereduexp_pdg")) {
            /*集合类型表单*/
            String tabInfoNew = (String) this.getView().getFormShowParameter().getCustomParam("expParams");
            tabList = SerializationUtils.fromJsonString(tabInfoNew, Map.class);
        }
        String entrycache = PageCacheUtils.getHomePageCache(getView()).get(tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String,Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entrycache)) {
            collection = (List<HashMap<String,Object>>) SerializationUtils.fromJsonString(entrycache, List.class);
        }
        return collection;
    }

    /**
     * Queries one active record (datastatus "1") for the person or file named in the form's custom
     * parameters, returning null when the required parameter is missing or zero.
     */
    private DynamicObject getPersonEntityData(FormShowParameter formShowParameter, String entityId, String typeConstant, String queryFields, HRBaseServiceHelper helper, QFilter qFilter) {
        DynamicObject dynamicObject;
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        // For "erfileid" the record is matched on its own id rather than on a reference field.
        if ("erfileid".equals(typeConstant)) {
            Long id = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("erfileid"));
            if (id == null || id == 0) {
                return null;
            }
            dynamicObject = helper.queryOne(queryFields, new QFilter[]{qFilter, statusFilter, new QFilter("id", "=", id)});
        } else if ("hrpi_fertilityinfo".equals(entityId)) {
            Long id = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(typeConstant));
            String batchno = (String) formShowParameter.getCustomParam("batchno");
            if (batchno == null || batchno.equals("0")) {
                return null;
            }
            QFilter batchnoFilter = new QFilter("batchno", "=", batchno);
            dynamicObject = helper.queryOne(queryFields, new QFilter[]{batchnoFilter, qFilter, statusFilter, new QFilter(typeConstant + ".id", "=", id)});
        } else {
            Long id = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(typeConstant));
            if (id == null || id == 0) {
                return null;
            }
            dynamicObject = helper.queryOne(queryFields, new QFilter[]{qFilter, statusFilter, new QFilter(typeConstant + ".id", "=", id)});
        }
        return dynamicObject;
    }

    /**
     * 判断那些字段是基础信息
     *
     * @param baseDataClass
     * @param classSimpleName 字段类型
     * @return
     */
    private boolean isBaseDataType(Class baseDataClass, String classSimpleName) {
        // A class name with no FieldTypeEnum entry is not base data.
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldTypeBySimpleCode(classSimpleName);
        if (fieldTypeEnum != null && baseDataClass.isAssignableFrom((Class<?>) FieldTypeEnum.getTypeClassObject(fieldTypeEnum.getCode()))) {
            return true;
        }
        return false;
    }

    //*****************************附件修改页相关方法************************************
    protected Map<String, Object> updateAttachData(String entityName, IFormView view, boolean closeView, final String type) {
        // 构建附件基础数据
        DynamicObjectCollection objectCollection = buildUpdateSingleAttachData(entityName, view, type, null);
        // Builds the single-entity collection for this view and delegates to the collection
        // overload.
        return updateAttachData(entityName, view, objectCollection, closeView);
    }

    protected Map<String, Object> updateAttachData(String entityName, IFormView view, DynamicObjectCollection dynamicObjects, boolean closeView) {
        // The page cache key "isAttachChanged" marks that attachments were changed; an empty value
        // means they were not.
        String isAttachChanged = this.getPageCache().get("isAttachChanged");
        //判断数据模型和附件是否有变化
        boolean isEmpty = HRStringUtils.isEmpty(isAttachChanged);

        //无变化 直接返回
        if (!this.getModel().getDataChanged() && (isEmpty || entityName.equals("hrpi_pereduexp"))) {
            // Nothing is saved when the model is unchanged and no attachment change is marked; for
            // "hrpi_pereduexp" only model changes count, so an attachment change alone does not
            // trigger a save.
            logger.info(String.format("getNoChange====%s", entityName));
            HashMap<String, Object> retMap = new HashMap(16);
            retMap.put("success", Boolean.TRUE);
            // Without closeView the success map is returned and the view stays open; with it, the
            // map is passed to closeView with the parent view.
            if (!closeView) {
                return retMap;
            }
            this.closeView(view, retMap, view.getParentView());
            return retMap;
        }
        Map<String, DynamicObjectCollection> attachMap = new HashMap<>();
        // An empty or null collection adds no entity to the map, so invokeSaveOrUpdate receives an
        // empty map in that case.
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            attachMap.put(entityName, dynamicObjects);
        }
        return invokeSaveOrUpdate(view, attachMap, closeView, entityName, "0");
    }

    /**
     * Adds this entity's built collection to the caller's map, replacing any collection already
     * stored under the same entity name, and returns that same map.
     */
    protected Map<String, DynamicObjectCollection> buildUpdateBatchAttachData(Map<String, DynamicObjectCollection> objectCollection, String entityName, final String type, final String acrossEntity) {
        DynamicObjectCollection dynamicObjects = buildUpdateSingleAttachData(entityName, this.getView(), type, acrossEntity);
        objectCollection.put(entityName, dynamicObjects);
        return objectCollection;
    }

    protected DynamicObjectCollection buildUpdateSingleAttachData(String entityName, IFormView view, final String type, final String acrossEntity) {
        DynamicObjectCollection objectCollection = new DynamicObjectCollection();
        // A null copy, from a missing id or record, is not added, so the collection may be empty.
        DynamicObject viewCurrDy = createCurrentDy(entityName, view, type, acrossEntity);
        if (viewCurrDy != null) {
            objectCollection.add(viewCurrDy);
        }
        // The hook runs even when the copy is null, so overrides must allow a null viewCurrDy.
        switchUpdateData(objectCollection, viewCurrDy);
        return objectCollection;
    }

    /**
     * Empty by default; subclasses can override it to add or change records in the collection
     * before it is saved.
     */
    protected void switchUpdateData(DynamicObjectCollection objectCollection, DynamicObject viewCurrDy) {

    }

    /**
     * Empty by default; subclasses can override it.
     */
    protected void switchAddData(DynamicObjectCollection objectCollection, DynamicObject viewCurrDy) {

    }

    /**
     * 修改增加前期数据
     *
     * @param entityName
     * @param view
     * @return
     */
    protected DynamicObject createCurrentDy(String entityName, IFormView view, final String type, final String acrossEntity) {
        // Loads the record the form edits and turns it into the copy to be saved, or returns null
        // when no record id is available.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Without a type, the record is loaded by the "pkid" custom parameter, which must parse as
        // a long; certificates take the id from the page cache instead.
        if (HRStringUtils.isEmpty(type)) {
            String pkId = (String) formShowParameter.getCustomParam("pkid");
            if (entityName.equals("hrpi_pereduexpcert")) {
                pkId = view.getPageCache().get("hrpi_pereduexpcertpkid");
            }
            DynamicObject dbDy = serviceHelper.loadSingle(Long.parseLong(pkId));
            return this.toCopyUpdateDy(null, serviceHelper, dbDy, type, acrossEntity, entityName, null);
        }
        // With a type, the id of the owning person comes from the custom parameter of that name,
        // and null or zero returns null.
        Long personid = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(type));
        if (personid == null || personid == 0) {
            return null;
        }
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        // Only the current version with datastatus "1" is loaded.
        DynamicObject dbDy = serviceHelper.loadDynamicObject(new QFilter[]{qFilter, statusFilter, new QFilter(type + ".id", "=", personid)});
        return this.toCopyUpdateDy(null, serviceHelper, dbDy, type, acrossEntity, entityName, null);
    }

    /**
     * Returns a new empty object of the entity, filled by transferIdentToReal from the page and
     * database objects, skipping every field in the ignore set built here; returns null when dbDy
     * is null.
     */
    protected DynamicObject toCopyUpdateDy(String index, HRBaseServiceHelper serviceHelper, DynamicObject dbDy, final String type, final String acrossEntity, String entityName, DynamicObject pageDynamic) {
        if (dbDy == null) {
            return null;
        }
        DynamicObject senDy = serviceHelper.generateEmptyDynamicObject();

        // The field layout comes from the "params" custom parameter, or from "expParams" for the
        // two education-experience collection forms.
        List<DrawFormFieldDto> drawFormFields = getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("params"));
        DynamicObject pageDy = null;
        // The supplied page object is used when given; otherwise the form's own data entity is the
        // source of page values.
        if (pageDynamic != null) {
            pageDy = pageDynamic;
        } else {
            pageDy = this.getModel().getDataEntity();
            
        }
        if (this.getView().getEntityId().equals("hspm_pereduexp_mdg") || this.getView().getEntityId().equals("hspm_pereduexp_pdg")) {
            /*集合类型表单*/
            drawFormFields = getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("expParams"));
            if (serviceHelper.getEntityName().equals("hrpi_pereduexpcert")) {
                drawFormFields = drawFormFields.stream().filter(dto -> dto.getField().endsWith(index)).collect(Collectors.toList());
                for (DrawFormFieldDto dto : drawFormFields) {
                    String dtoField = dto.getField();
                    if (!dtoField.contains("attachmentpanelap_std")) {
                    }
                }
            }
        }
        // Audited fields are those not hidden, marked for audit, owned by this entity and not
        // attachments; the names and the DTOs are kept in two lists built with the same filter.
        List<String> auditFieldList = drawFormFields.stream().filter(field -> !isFieldHidden(field) && field.isIsAudit() && field.getOrigPageId().equals(serviceHelper.getEntityName()) && !field.getClassSimpleName().equals(ATTACHMENT_PROP)).map(field -> field.getField()).collect(Collectors.toList());
        List<DrawFormFieldDto> auditDtoList = drawFormFields.stream().filter(field -> !isFieldHidden(field) && field.isIsAudit() && field.getOrigPageId().equals(serviceHelper.getEntityName()) && !field.getClassSimpleName().equals(ATTACHMENT_PROP)).collect(Collectors.toList());
        // Fields locked as "edit" are always added to the ignore set.
        List<DrawFormFieldDto> allFields = drawFormFields.stream().filter(field -> "edit".equals(field.getLock())).collect(Collectors.toList());
        Set<String> ignoreDySet = new HashSet<>();
        // The audited fields, page object and database object are passed to putChangeToPageCache
        // before the ignore set is built.
        putChangeToPageCache(auditDtoList, entityName, auditFieldList, pageDy, dbDy, acrossEntity, drawFormFields);
        // Without acrossEntity the full field names are ignored; with it only this entity's
        // prefixed fields are used, cut to the part after "-".
        if (HRStringUtils.isEmpty(acrossEntity)) {
            //1.字段转换：获取排除这些字段的集合
            ignoreDySet = allFields.stream().map(DrawFormFieldDto::getField).collect(Collectors.toSet());
            commonIgnoreSet(serviceHelper, ignoreDySet);

            // Unless the stored record has datastatus "-3", audited fields are ignored too.
            if (!"-3".equals(dbDy.getString("datastatus"))) {
                if (entityName.equals("hrpi_pereduexpcert")) {
                    for (String field : auditFieldList) {
                        // Certificate fields are also ignored by their part before "-", so
                        // "certname-2" adds "certname".
                        ignoreDySet.add(field.substring(0, field.indexOf("-")));
                    }
                }
                ignoreDySet.addAll(auditFieldList);
                for (DrawFormFieldDto dto : auditDtoList) {
                    // Reference-type fields also have their "_id" column ignored; the class name
                    // is checked by searching the comma-separated text for it.
                    if ("AddressProp,MulBasedataProp,BasedataProp,MainOrgProp".contains(dto.getClassSimpleName())) {
                        ignoreDySet.add(dto.getField() + "_id");
                    }
                }
            }
        } else {
            // Editable fields are grouped by owning page so only this entity's fields are
            // considered; with no group the ignore set stays empty and commonIgnoreSet is not
            // called.
            Map<String, List<DrawFormFieldDto>> groupParamMap = allFields.stream().collect(Collectors.groupingBy(DrawFormFieldDto::getOrigPageId));
            List<DrawFormFieldDto> drawFormFieldDtos = groupParamMap.get(entityName);
            if (drawFormFieldDtos != null) {
                // Only prefixed names count; "hrpi_perregion-region" becomes "region", and names
                // without "-" are dropped.
                ignoreDySet = drawFormFieldDtos.stream().filter(df -> df.getField().contains("-")).map(df -> df.getField().substring(df.getField().indexOf("-") + 1)).collect(Collectors.toSet());
                commonIgnoreSet(serviceHelper, ignoreDySet);
            }
            if (!"-3".equals(dbDy.getString("datastatus"))) {
                // Audited names are also cut to the part after "-", and names without "-" are left
                // out.
                ignoreDySet.addAll(auditFieldList.stream().filter(field -> field.contains("-")).map(field -> field.substring(field.indexOf("-") + 1)).collect(Collectors.toSet()));
                for (DrawFormFieldDto dto : auditDtoList) {
                    if ("AddressProp,MulBasedataProp,BasedataProp,MainOrgProp".contains(dto.getClassSimpleName())) {
                        ignoreDySet.add(dto.getField().substring(dto.getField().indexOf("-") + 1) + "_id");
                    }
                }
            }
        }
        // Copies the page and database values into senDy, leaving out the ignored fields.
        transferIdentToReal(index, pageDy, dbDy, ignoreDySet, serviceHelper, senDy, type, acrossEntity, "0");
        return senDy;
    }
}
