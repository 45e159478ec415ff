/*
 * Backs a mobile person-file form. Attachment uploads and removals are kept per group in the page
 * cache: one JSON list per callback key, plus the set of removed uids and an isAttachChanged flag.
 * acrossEntitySaveOrUpdate groups the tab's fields by source entity and loads each current record.
 * It collects update data and copies name or photo changes onto the person and file records, then
 * saves everything in one call. Start and end date checks share a cached tip timestamp so the same
 * warning is not shown twice within a second, and getRealData turns field values into display
 * strings.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;
import kd.sdk.hr.hspm.business.helper.ValueConvertHelper;
import kd.sdk.hr.hspm.common.constants.DynConfigConstants;
import kd.sdk.hr.hspm.common.constants.ScheduleDrawConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.enums.BaseRefEnum;
import kd.sdk.hr.hspm.common.enums.PersonModelClassificationEnum;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;
import kd.sdk.hr.hspm.common.utils.PropertyHelper;

public class ManFileFormMobileCommonPlugin extends AbstractMobFormPlugin implements AfterF7SelectListener, DynConfigConstants, ScheduleDrawConstants, UploadListener {
    /**
     * Shared by every call on this plugin instance; diffDialogOrForm sets isdia here and returns
     * this same map, so entries stay until something removes them.
     */
    protected Map<String, Object> diffMap = new HashMap();

    /**
     * 删除附件
     */
    protected void defaultRemoveAttachment(UploadEvent evt) {
        // Only the first element of the event's urls is treated as the removed attachment; an
        // empty array fails at the index access.
        Object[] attachs = evt.getUrls();
        Map<String, Object> attachment = (Map<String, Object>) attachs[0];
        Object removeUid = attachment.get("uid");
        //记录删除的附件
        String removeUidString = this.getPageCache().get("removeUid");
        // The capacity hint is replaced by the cached set when one exists, so removed uids build
        // up across removals on the same page.
        Set<String> removeUidSet = new HashSet<>(attachs.length);
        if (!HRStringUtils.isEmpty(removeUidString)) {
            removeUidSet = (Set<String>) SerializationUtils.fromJsonString(removeUidString, Set.class);
        }
        removeUidSet.add(removeUid.toString());
        //用callbackKey 来标示当前是哪个分组内的附件
        String callbackKey = evt.getCallbackKey();
        String attachJsonString = this.getPageCache().get(callbackKey);
        // The removed uid set is written back before the group list is filtered, so it is recorded
        // even if the group list cannot be read.
        this.getPageCache().put("removeUid", SerializationUtils.toJsonString(removeUidSet));
        // Relies on an earlier upload or load having cached this group's list under the callback
        // key.
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) SerializationUtils.fromJsonString(attachJsonString, List.class);
        // Keeps every entry whose uid differs from the removed one, so duplicates are all dropped:
        // cached [a, b, a] minus a gives [b].
        List<Map<String, Object>> saveAttachments = attachments.stream().filter(attach -> !attach.get("uid").equals(removeUid)).collect(Collectors.toList());
        this.getPageCache().put(callbackKey, SerializationUtils.toJsonString(saveAttachments));
        // Marks the page as having attachment changes; defaultUploadAttachment sets the same flag.
        this.getPageCache().put("isAttachChanged", "1");
    }

    /**
     * 上传附件
     */
    protected void defaultUploadAttachment(UploadEvent evt) {
        Object[] attachs = evt.getUrls();
        List<Map<String, Object>> attachments = new ArrayList<>(attachs.length);
        //用callbackKey 来标示当前是哪个分组内的附件
        String callbackKey = evt.getCallbackKey();
        String attachJsonString = this.getPageCache().get(callbackKey);
        // With nothing cached for this group the new list starts empty; otherwise uploads are
        // appended to the cached list.
        if (!HRStringUtils.isEmpty(attachJsonString)) {
            attachments = (List<Map<String, Object>>) SerializationUtils.fromJsonString(attachJsonString, List.class);
        }
        // Copied to an effectively final local so the lambda below may add to it.
        List<Map<String, Object>> finalAttachments = attachments;
        // Appends every uploaded entry in event order without checking uids: cached [a] plus
        // upload [b, c] gives [a, b, c].
        Arrays.stream(attachs).map(attObj -> (Map) attObj).forEach(attachment -> {
            finalAttachments.add(attachment);
        });
        this.getPageCache().put(callbackKey, SerializationUtils.toJsonString(finalAttachments));
        this.getPageCache().put("isAttachChanged", "1");
    }

    /**
     * Returns the shared map itself rather than a copy, so callers that change it change the
     * plugin's state.
     */
    protected Map<String, Object> diffDialogOrForm() {
        this.diffMap.put("isdia", Boolean.valueOf(true));
        return this.diffMap;
    }

    /**
     * Saves the current sub-card. For each entity it loads the current, active record and adds
     * update data. It then handles the redundant name and photo copies and the service-date rules
     * for certain entities. All of this is collected in one map, which is saved once at the end.
     */
    public void acrossEntitySaveOrUpdate() {
        //保存当前子卡的信息
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<DrawFormFieldDto> allFieldList = this.getAllFieldList((String) formShowParameter.getCustomParam("params"));
        //按实体对字段数据分组
        Map<String, List<DrawFormFieldDto>> groupParamMap = allFieldList.stream().collect(Collectors.groupingBy(DrawFormFieldDto::getOrigPageId));
        Map<String, DynamicObjectCollection> saveOrUpdateMap = new HashMap(16);
        for (Map.Entry<String, List<DrawFormFieldDto>> entryMap : groupParamMap.entrySet()) {
            String entityName = entryMap.getKey();
            PersonModelClassificationEnum classification = PersonModelUtil.getClassification(entityName);
            // Entities that are neither the file entity nor a classified person-model entity are
            // skipped entirely.
            if (!"hspm_ermanfile".equals(entityName) && classification == null) {
                continue;
            }

            String personModelKey = null;
            if (classification != null && !"hspm_ermanfile".equals(entityName)) {
                // A classified entity still needs a main key; that key names both the custom
                // parameter holding the id and the filter field.
                PersonModelClassificationEnum mainKeyEnum = PersonModelClassificationEnum.getMainKeyByCode(classification.getCode());
                if (null == mainKeyEnum) {
                    continue;
                }

                personModelKey = mainKeyEnum.getMainKey();
            }

            if (HRStringUtils.isNotEmpty(personModelKey) || "hspm_ermanfile".equals(entityName)) {
                HRBaseServiceHelper expHelper = new HRBaseServiceHelper(entityName);
                // Both filters restrict the load to rows flagged as current version with
                // datastatus 1; initFilter applies the same pair.
                QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
                QFilter statusFilter = new QFilter("datastatus", "=", "1");
                Long id;
                QFilter[] filters;
                if ("hspm_ermanfile".equals(entityName)) {
                    id = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("erfileid"));
                    if (id == null || id == 0L) {
                        // Returning here leaves the whole method, so nothing collected for earlier
                        // entities is saved either.
                        return;
                    }

                    // Exposes the file id as the pkid custom parameter for later steps of the
                    // save.
                    formShowParameter.setCustomParam("pkid", String.valueOf(id));
                    filters = new QFilter[]{qFilter, statusFilter, new QFilter("id", "=", id)};
                } else {
                    id = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(personModelKey));
                    if (id == null || id == 0L) {
                        return;
                    }

                    // Non-file entities are found through their main-key reference, e.g.
                    // personModelKey.id equal to the id from the form parameters.
                    filters = new QFilter[]{qFilter, statusFilter, new QFilter(personModelKey + ".id", "=", id)};
                }

                DynamicObject dbDy = expHelper.loadDynamicObject(filters);
                // For single-row templates with no stored record, add data is built first and the
                // record is loaded once more; dbDy can still be empty afterwards.
                if (ObjectUtils.isEmpty(dbDy) && InfoGroupHelper.isSingleRowTpl(entityName)) {
                    this.buildAddBatchAttachData(saveOrUpdateMap, entityName, "across_entity");
                    dbDy = expHelper.loadDynamicObject(filters);
                }

                // Update data is built for every handled entity, whether or not a record was
                // found.
                this.buildUpdateBatchAttachData(saveOrUpdateMap, entityName, personModelKey, "across_entity");
                this.redundanceFieldChange(dbDy, entityName, saveOrUpdateMap);
                String tabInfo = (String) formShowParameter.getCustomParam("params");
                List<DrawFormFieldDto> fieldList;
                boolean isAdComTimeAudit;
                boolean isAdWorkTimeAudit;
                boolean isJoinWorkTimeAudit;
                boolean audit;
                // For service length, each flag is true only when that field is in the tab config
                // and marked for audit. All three flags go to changeAdjustTime.
                if ("hrpi_perserlen".equals(entityName)) {
                    fieldList = this.getAllFieldList(tabInfo);
                    isAdComTimeAudit = fieldList.stream().anyMatch((dto) -> {
                        return dto.getField().equals("hrpi_perserlen-adjustcomtime") && dto.isIsAudit();
                    });
                    isAdWorkTimeAudit = fieldList.stream().anyMatch((dto) -> {
                        return dto.getField().equals("hrpi_perserlen-adjustworktime") && dto.isIsAudit();
                    });
                    isJoinWorkTimeAudit = fieldList.stream().anyMatch((dto) -> {
                        return dto.getField().equals("hrpi_perserlen-joinworktime") && dto.isIsAudit();
                    });
                    BusinessUtils.changeAdjustTime(dbDy, entityName, saveOrUpdateMap, this.getView(), isAdComTimeAudit, isAdWorkTimeAudit, isJoinWorkTimeAudit);
                } else if ("hrpi_pernontsprop".equals(entityName)) {
                    fieldList = this.getAllFieldList(tabInfo);
                    audit = fieldList.stream().anyMatch((dto) -> {
                        return dto.getField().equals("hrpi_pernontsprop-beginservicedate") && dto.isIsAudit();
                    });
                    // For non-sensitive properties, only the begin-service-date audit flag
                    // matters.
                    BusinessUtils.changeBeginServiceDate(dbDy, entityName, saveOrUpdateMap, this.getView(), audit);
                }
            }
        }

        // The processed map replaces the collected one, and the single save call runs with the
        // across_entity mode and "2".
        saveOrUpdateMap = this.handlerFieldValueChange(saveOrUpdateMap, "across_entity");
        this.invokeSaveOrUpdate(this.getView(), saveOrUpdateMap, true, "across_entity", "2");
    }

    /**
     * Runs only for the non-sensitive property entity and the file entity. A name change that
     * needs no audit is copied onto the person and file records. A photo change is copied onto the
     * person record.
     */
    private void redundanceFieldChange(DynamicObject dbDy, String entityName, Map<String, DynamicObjectCollection> saveOrUpdateMap) {
        Set<String> redEntitySet = new HashSet(16);
        redEntitySet.add("hrpi_pernontsprop");
        redEntitySet.add("hspm_ermanfile");
        if (redEntitySet.contains(entityName)) {
            //判断照片是否修改了
            boolean changePic = false;
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if ("hrpi_pernontsprop".equalsIgnoreCase(entityName)) {
                // The photo is only compared for the non-sensitive property entity; for the file
                // entity changePic stays false.
                changePic = this.fieldIsChange(dbDy, entityName, dataEntity, "headsculpture");
            }

            boolean changeName = this.fieldIsChange(dbDy, entityName, dataEntity, "name");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String tabInfo = (String) formShowParameter.getCustomParam("params");
            List<DrawFormFieldDto> fieldList = this.getAllFieldList(tabInfo);
            // The audit check always uses the non-sensitive property name field, even when
            // entityName is the file entity.
            boolean nameNeedAudit = fieldList.stream().anyMatch((dto) -> {
                return dto.getField().equals("hrpi_pernontsprop-name") && dto.isIsAudit();
            });
            // Name changed but under audit, with a new photo: only the photo goes to the person
            // record, via the else branch.
            if (changeName && !nameNeedAudit) {
                List<String> updateList = new ArrayList(10);
                if (changePic) {
                    updateList.add("headsculpture");
                }

                updateList.add("name");
                this.putNewDyToMap("person", "hrpi_person", entityName, updateList, saveOrUpdateMap);
                this.putNewDyToMap("erfileid", "hspm_ermanfile", entityName, Collections.singletonList("name"), saveOrUpdateMap);
            } else if (changePic) {
                this.putNewDyToMap("person", "hrpi_person", entityName, Collections.singletonList("headsculpture"), saveOrUpdateMap);
            }

        }
    }

    /**
     * Builds one record for entityName, starting from the stored data and overwriting updateFields
     * with the page's values. The result replaces whatever collection the map held for that
     * entity.
     */
    private void putNewDyToMap(String selectType, String entityName, String pageEntityName, List<String> updateFields, Map<String, DynamicObjectCollection> saveOrUpdateMap) {
        DynamicObjectCollection erManFileDys = saveOrUpdateMap.get(entityName);
        DynamicObject pageDy = this.getModel().getDataEntity();
        Object customParam = this.getView().getFormShowParameter().getCustomParam(selectType);
        Long id = HRJSONUtils.getLongValOfCustomParam(customParam);
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper(entityName);
        DynamicObject dbObj = personHelper.generateEmptyDynamicObject();
        DynamicObject dbDy;
        // For the file entity, the first row already queued is reused so earlier queued edits are
        // kept. Otherwise the current, active row is loaded by the id in the selectType custom
        // parameter.
        if (erManFileDys != null && erManFileDys.size() > 0 && "hspm_ermanfile".equals(entityName)) {
            dbDy = (DynamicObject)erManFileDys.get(0);
        } else {
            QFilter[] filters = this.initFilter(id);
            dbDy = personHelper.loadDynamicObject(filters);
        }

        // The stored data is copied into a fresh empty object, so the queued record is separate
        // from the loaded one.
        HRDynamicObjectUtils.copy(dbDy, dbObj);
        for (String updateField : updateFields) {
            // Page fields are named "<page entity>-<field>"; for example, name on the
            // non-sensitive property page is read from hrpi_pernontsprop-name.
            dbObj.set(updateField, pageDy.get(pageEntityName + "-" + updateField));
        }

        DynamicObjectCollection objectCollection = new DynamicObjectCollection();
        objectCollection.add(dbObj);
        // put replaces any existing collection for this entity with just this one record.
        saveOrUpdateMap.put(entityName, objectCollection);
    }

    private boolean fieldIsChange(DynamicObject dbDy, String entityName, DynamicObject dataEntity, String changeField) {
        boolean change = false;
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        String propertyName = entityName + "-" + changeField;
        // A page without the prefixed property reports no change.
        if (properties.containsKey(propertyName)) {
            String picField = dataEntity.getString(propertyName);
            String picDbField = dbDy.getString(changeField);
            // An empty page value never counts as a change: page "Li" against stored "Lee" gives
            // true, but page "" against "Lee" gives false.
            if (HRStringUtils.isNotEmpty(picField) && !picField.equals(picDbField)) {
                change = true;
            }
        }

        return change;
    }

    private QFilter[] initFilter(Long id) {
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        QFilter idFilter = new QFilter("id", "=", id);
        return new QFilter[]{qFilter, statusFilter, idFilter};
    }

    /////Mobile 错误提示 Begin （开始日期、结束日期）/////
    protected void dateChanged(PropertyChangedArgs propertyChangedArgs) {
        String fieldKey = propertyChangedArgs.getProperty().getName();
        // Only the first entry of the change set is checked; clearing the field gives null and no
        // check.
        Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }

        switch (fieldKey) {
        case "startdate":
            if (!((Date) newValue).before(HspmDateUtils.getMidnight())) {
                // The tip time is cached before each message so validateStartEndDate stays silent
                // for the next second.
                this.cacheTipTime();
                this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于当前日期。", "AbstractFormDrawEdit_12", "sdk-hr", new Object[0]));
            } else {
                Date endDate = this.getDateIfExist("enddate");
                // Fires only when the new start is strictly after the end, e.g. start one day
                // after end; the same day passes.
                if (endDate != null && !((Date) newValue).before(endDate) && !((Date) newValue).equals(endDate)) {
                    this.cacheTipTime();
                    this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于或等于结束日期。", "AbstractFormDrawEdit_13", "sdk-hr", new Object[0]));
                }
            }
            break;
        case "enddate":
            if (!((Date) newValue).before(HspmDateUtils.getMidnight())) {
                this.cacheTipTime();
                this.getView().showTipNotification(ResManager.loadKDString("结束日期应早于当前日期。", "AbstractFormDrawEdit_14", "sdk-hr", new Object[0]));
            } else {
                Date startDate = this.getDateIfExist("startdate");
                // The same rule from the end date's side: the tip shows only when the existing
                // start is strictly after the new end.
                if (startDate != null && !startDate.before((Date) newValue) && !startDate.equals((Date) newValue)) {
                    this.cacheTipTime();
                    this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于或等于结束日期。", "AbstractFormDrawEdit_13", "sdk-hr", new Object[0]));
                }
            }
        default:
        }
    }

    /**
     * Checks the start date, then the end date, then their order, and returns false at the first
     * failure. Missing fields read as null and skip their checks. This method shows tips without
     * refreshing the cached tip time.
     */
    protected boolean validateStartEndDate() {
        Date startDate = this.getDateIfExist("startdate");
        Date endDate = this.getDateIfExist("enddate");
        boolean isTip = this.checkTipTime();
        if (startDate != null && !startDate.before(HspmDateUtils.getMidnight())) {
            if (isTip) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于当前日期。", "AbstractFormDrawEdit_12", "sdk-hr", new Object[0]));
            }

            return false;
        } else if (endDate != null && !endDate.before(HspmDateUtils.getMidnight())) {
            if (isTip) {
                this.getView().showTipNotification(ResManager.loadKDString("结束日期应早于当前日期。", "AbstractFormDrawEdit_14", "sdk-hr", new Object[0]));
            }

            return false;
        } else if (startDate != null && endDate != null && !startDate.before(endDate) && !startDate.equals(endDate)) {
            if (isTip) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于或等于结束日期。", "AbstractFormDrawEdit_13", "sdk-hr", new Object[0]));
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Requires before to be strictly earlier than after, so equal dates fail: same value for both
     * gives false. Either date being null passes.
     */
    protected boolean validDate(Date before, Date after, boolean isTip, String tipString) {
        if (before != null && after != null && !before.before(after)) {
            if (isTip) {
                this.cacheTipTime();
                this.getView().showTipNotification(tipString);
            }

            return false;
        } else {
            return true;
        }
    }

    protected boolean isFieldExist(String key) {
        // Looks at all fields of the model's entity type, not only the top-level ones.
        return this.getModel().getDataEntityType().getAllFields().containsKey(key);
    }

    protected void dataFieldInputLimit() {
    }

    protected Date getDateIfExist(String key) {
        // Returns null when the form lacks the field, so callers treat missing fields like empty
        // ones.
        return this.isFieldExist(key) ? this.getModel().getDataEntity().getDate(key) : null;
    }

    protected void cacheTipTime() {
        this.getPageCache().put("dateTipTime", String.valueOf(System.currentTimeMillis()));
    }

    protected boolean checkTipTime() {
        String dateTipTime = this.getPageCache().get("dateTipTime");
        // True when no tip time is cached or more than 1000 ms have passed: cached at t, a check
        // at t+800 gives false and at t+1200 gives true.
        return HRStringUtils.isEmpty(dateTipTime) || System.currentTimeMillis() - Long.parseLong(dateTipTime) > 1000L;
    }

    /**
     * Turns a field value into a display string. number is the field code used to look up the
     * base-data reference for objects that have neither name nor number. Anything unmatched
     * becomes a single space.
     */
    protected Object getRealData(Object data, String number) {
        if (data instanceof String) {
            return (String) data;
        } else if (data instanceof ILocaleString) {
            // An empty locale string gives "" rather than its locale value.
            return ((ILocaleString)data).size() == 0 ? "" : ((ILocaleString)data).getLocaleValue();
        } else if (data instanceof BigDecimal) {
            DecimalFormat decimalFormat = new DecimalFormat();
            // BigDecimal always shows one decimal place with DecimalFormat's default half-even
            // rounding: 3.14 gives "3.1" and 2 gives "2.0".
            decimalFormat.applyPattern("0.0");
            return decimalFormat.format(data);
        } else if (data instanceof Number) {
            NumberFormat format = NumberFormat.getInstance();
            // Other numbers use the default locale's grouping and at most one decimal, so 5 gives
            // "5" and 1234.56 gives "1,234.6" in an English locale.
            format.setMaximumFractionDigits(1);
            return format.format(data);
        } else if (data instanceof Date) {
            return HRDateTimeUtils.format((Date)data, "yyyy-MM-dd", KDDateUtils.getSysTimeZone());
        } else if (data instanceof Boolean) {
            // Booleans become "1" or "0", matching the "1" flags used in the filters above.
            return (Boolean)data ? "1" : "0";
        } else if (data instanceof DynamicObjectCollection) {
            return ValueConvertHelper.handleMulBaseData((List)data);
        } else {
            if (data instanceof DynamicObject) {
                DynamicObject dy = (DynamicObject)data;
                if (PropertyHelper.existProperty(dy, "name")) {
                    return ((DynamicObject)data).getString("name");
                }

                if (PropertyHelper.existProperty(dy, "number")) {
                    return ((DynamicObject)data).getString("number");
                }

                // The reference type comes from the field code; if it is unknown, the value falls
                // through to the single space.
                BaseRefEnum fieldTypeByCode = BaseRefEnum.getFieldTypeByCode(number);
                if (fieldTypeByCode != null) {
                    long baseId = dy.getLong("id");
                    // An id of 0 means nothing is selected and gives an empty string.
                    if (baseId == 0L) {
                        return "";
                    }

                    String relField = fieldTypeByCode.getField();
                    String findField = number + "." + relField;
                    // A preloaded nested property is preferred; only without it is the base entity
                    // queried for the related field.
                    if (PropertyHelper.existProperty(dy, findField)) {
                        return this.getBaseNameOrNumber(dy.get(findField));
                    }

                    HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(fieldTypeByCode.getBaseEntity());
                    DynamicObject dynamicObject = baseServiceHelper.queryOne(relField, Long.valueOf(baseId));
                    if (dynamicObject != null) {
                        return this.getBaseNameOrNumber(dynamicObject.get(relField));
                    }
                }
            }

            return " ";
        }
    }

    /**
     * Prefers name, then number, and gives "" for anything else, including null.
     */
    private String getBaseNameOrNumber(Object subData) {
        if (subData instanceof DynamicObject) {
            DynamicObject subDataDy = (DynamicObject)subData;
            if (PropertyHelper.existProperty(subDataDy, "name")) {
                return subDataDy.getString("name");
            }

            if (PropertyHelper.existProperty(subDataDy, "number")) {
                return subDataDy.getString("number");
            }
        }

        return "";
    }

    protected void handleDel() {
        // The person id must be stored as a Long; a missing or zero id skips the check.
        Long personId = (Long)this.getView().getFormShowParameter().getCustomParam("person");
        if (personId != null && !personId.equals(0L)) {
            DynamicObject bill = ApprovalHelper.getInProcessWorkFlowBill(personId);
            // Any in-process bill whose billstatus is not "G" makes the confirm box show; nothing
            // here stops or performs the deletion.
            if (!HRObjectUtils.isEmpty(bill) && !"G".equals(bill.getString("billstatus"))) {
                this.getView().showConfirm(ResManager.loadKDString("存在流程中的人员档案信息变更申请，请撤销单据或等待审批结束后，再操作删除。", "ManFileFormMobilePlugin_3", "hr-hspm-formplugin", new Object[0]), MessageBoxOptions.None);
            }
        }
    }

    private boolean checkDelPerm() {
        // Permission is checked against the parent view's entity with a fixed permission item and
        // the hssc app, and an error notification is shown when it is missing.
        String curEntity = this.getView().getParentView().getEntityId();
        boolean hasPerm = CommonUtil.hasPerm(curEntity, "4715e1f1000000ac", "hssc", this.getView());
        if (!hasPerm) {
            this.getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
            return false;
        } else {
            return true;
        }
    }
}
