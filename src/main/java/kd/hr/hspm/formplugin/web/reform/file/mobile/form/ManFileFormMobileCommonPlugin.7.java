/*
 * Turns the data entered on a mobile person-record form into records to save, or into pending
 * change entries for fields marked for audit. A call enters at buildAddBatchAttachData, which
 * passes to buildAddSingleAttachData. That method builds an empty entity object and fills in the
 * person ids. Single-row templates are saved at once through invokeSaveOrUpdate. Otherwise page
 * values are copied over through transferIdentToReal, and putChangeToPageCache decides between
 * dealAddData and dealUpdateData. Those two write change maps into a JSON list in the home page
 * cache and read the tabList field that putChangeToPageCache sets, so that method must run first.
 * The hooks isFieldHidden and shouldNotIgnoreField return neutral values here and can be
 * overridden by subclasses.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.NoLineTimeHisVersionChangeService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;
import kd.sdk.hr.hspm.common.constants.DynConfigConstants;
import kd.sdk.hr.hspm.common.constants.ScheduleDrawConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;

public class ManFileFormMobileCommonPlugin extends AbstractMobFormPlugin implements AfterF7SelectListener,
    DynConfigConstants, ScheduleDrawConstants, UploadListener {

  private static final Log logger = LogFactory.getLog(ManFileFormMobileCommonPlugin.class);
  /**
   * Parsed on each putChangeToPageCache call from the custom param "params", or from "expParams"
   * for the two education-experience views. Its "groupname" and "targetkey" entries build the
   * cache key and the group number of each change record. It is null until that method runs.
   */
  protected Map<String, Object> tabList = null;
  protected static Set<String> ignoreSet = new HashSet<>();
  /**
   * Compared with DrawFormFieldDto.getClassSimpleName(); fields of this class are skipped when
   * change records are built.
   */
  protected static String ATTACHMENT_PROP = "AttachmentProp";

  /**
   * 将审核字段的变更写入页面缓存
   *
   * @param pageDy 编辑页面的视图实体
   * @param dbDy 待保存的数据实体
   * @return 是否按新增处理
   */
  private boolean putChangeToPageCache(List<DrawFormFieldDto> drawFormFields,
                                    String entityName,
                                    List<String> auditFieldList,
                                    DynamicObject pageDy,
                                    DynamicObject dbDy,
                                    String acrossEntity, List<DrawFormFieldDto> allDrawFormFields) {
    // tabList is rebuilt here on every call, so the helper methods that read it always see the
    // current form's group.
    FormShowParameter formShowParameter = getView().getFormShowParameter();
    String tabInfo = (String) formShowParameter.getCustomParam("params");
    tabList = (Map<String, Object>) SerializationUtils.fromJsonString(tabInfo, Map.class);
    if (getView().getEntityId().equals("hspm_pereduexp_mdg")
        || getView().getEntityId().equals(
        "hspm_pereduexp_pdg")) {
      String tabInfoNew = (String) formShowParameter.getCustomParam("expParams");
      tabList = (Map<String, Object>) SerializationUtils.fromJsonString(tabInfoNew, Map.class);
    }
    boolean isAddNew = false;
    try {
      // For hrpi_pereduexp the decision uses every visible audit field of the whole form, not only
      // the ones whose origPageId matches this entity.
      boolean needAudit = !CollectionUtils.isEmpty(auditFieldList);
      List<DrawFormFieldDto> allAuditFields = allDrawFormFields.stream()
          .filter(field -> !isFieldHidden(field) && field.isIsAudit())
          .collect(Collectors.toList());
      if (entityName.equals("hrpi_pereduexp")) {
        needAudit = !CollectionUtils.isEmpty(allAuditFields);
      }
      if (needAudit) {
        IPageCache pageCache = getView().getPageCache();
        IPageCache iPageCache = PageCacheUtils.getHomePageCache(getView());
        // The home page cache holds, under "<groupname>-entrycache", a JSON list of change maps
        // that the forms of the page share. When the key is absent the list starts out empty and
        // mutable.
        String entrycache = iPageCache.get(tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String, Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entrycache)) {
          collection = (List<HashMap<String, Object>>) JSONUtils.cast(entrycache, List.class);
        }
        Long boid = (Long) dbDy.get("boid");
        String datastatus = dbDy.getString("datastatus");
        // A missing or zero boid, or datastatus "-3", sends the record down the add path; any
        // other record is handled as an edit of existing data.
        if (boid == null || boid == 0 || "-3".equals(
            datastatus)) {
          Iterator<DrawFormFieldDto> iterator = drawFormFields.iterator();
          if (entityName.equals("hrpi_pereduexp")) {
            iterator = allAuditFields.iterator();
          }
          while (iterator.hasNext()) {
            DrawFormFieldDto next = iterator.next();
            if (next.getClassSimpleName().equals(ATTACHMENT_PROP)) {
              continue;
            }
          }
          List<DrawFormFieldDto> auditList = drawFormFields;
          if (entityName.equals("hrpi_pereduexp")) {
            auditList = allAuditFields;
          }
          // An empty audit list skips both the add handling and the cache write-back of
          // dealAddData, and isAddNew stays false.
          if(auditList.size()>0){
            // allMatch is true only when every audit field is an attachment whose page-cache entry
            // is empty or an empty JSON list. Example: two attachment fields with no uploads give
            // true, and the method returns false so the caller saves directly. One text field
            // among them makes it false, and the data becomes pending change records.
            boolean allMatch = auditList.stream().allMatch(dto -> {
              boolean equals = dto.getClassSimpleName().equals(ATTACHMENT_PROP);
              String attachment = getPageCache().get(dto.getField());
              boolean empty = HRStringUtils.isEmpty(attachment);
              List<Map<String, Object>> attachments = new ArrayList<>();
              if (equals && !empty) {
                attachments = (List<Map<String, Object>>) SerializationUtils.fromJsonString(
                        attachment,
                        List.class);
              }
              return equals && (empty || attachments.size() == 0);
            });
            if (allMatch) return isAddNew;
            isAddNew = true;
            dealAddData(auditList, entityName, pageDy, dbDy, acrossEntity, collection, boid, datastatus);
          }
        } else {
          dealUpdateData(drawFormFields,entityName,pageDy,dbDy,acrossEntity,pageCache,collection,boid);
        }
        // With isFieldHidden returning false in this class, this list is empty and the filter
        // below keeps every entry.
        List<String> collect = allDrawFormFields.stream().filter(dto -> dto.isIsAudit() && isFieldHidden(dto))
            .map(DrawFormFieldDto::getField).collect(Collectors.toList());

        Object dataId = getView().getFormShowParameter().getCustomParam("pkid");
        // An entry is dropped only when its field is a hidden audit field and it belongs to the
        // current "pkid". After dealAddData, that param may already hold the newly generated boid.
        List<HashMap<String, Object>> newCollect = collection.stream().filter(map ->
            !collect.contains(map.get("fieldname")) || !dataId.equals(map.get("dataid")))
            .collect(Collectors.toList());
        // An empty list removes the cache key rather than storing an empty JSON array.
        if (newCollect.size() > 0) {
          iPageCache.put(tabList.get("groupname") + "-" +
                  "entrycache",
              JSONUtils.toString(newCollect));
        } else {
          iPageCache.remove(tabList.get("groupname") + "-" +
              "entrycache");
        }
        // Runs only after the cache has been updated, so that the sync reads the final list.
        ApprovalHelper.updateSyncCacheToDataBase(getView());
      }
    } catch (IOException exception) {
      logger.error("entrycache-case-error", exception);
    } catch (Exception exception) {
      logger.error("entrycache-case-error", exception);
    }
    return isAddNew;
  }


  /**
   *  处理编辑数据
   * @throws Exception
   */
  private void dealUpdateData(List<DrawFormFieldDto> drawFormFields, String entityName, DynamicObject pageDy, DynamicObject dbDy, String acrossEntity, IPageCache pageCache, List<HashMap<String, Object>> collection, Long boid) throws Exception {
    // Old data for the entity is looked up in this form's own page cache. When it is absent,
    // sameWord is forced to false and the field-change flag becomes "true".
    String content = pageCache.get(entityName + "oldDbData");
    Boolean sameWord = Boolean.TRUE;
    for (DrawFormFieldDto dto : drawFormFields) {
      if (dto.getClassSimpleName().equals(ATTACHMENT_PROP)) {
        continue;
      }
      if(isFieldHidden(dto))continue;
      String auditField = dto.getField();
      // For cross-entity forms, field keys have the form "<entity>-<prop>", and only the part
      // after the first "-" names the database property.
      String propertyName = HRStringUtils.isEmpty(acrossEntity) ? auditField :
              auditField.substring(auditField.indexOf("-") + 1);
      Object object = null;
      // Both branches read the page value under the full audit field key. If neither key exists,
      // the new value stays null.
      if (pageDy.getDataEntityType().getProperties().containsKey(propertyName)) {
        object = pageDy.get(auditField);
      }else if (pageDy.getDataEntityType().getProperties().containsKey(auditField)) {
        object = pageDy.get(auditField);
      }
      // For hrpi_pereduexpcert the property name also carries a suffix after "-", which is cut
      // off, so "abc-x" becomes "abc".
      if (entityName.equals("hrpi_pereduexpcert")) {
        propertyName = propertyName.substring(0, propertyName.indexOf("-"));
      }
      Object dbObject = dbDy.get(propertyName);
      // Base-data fields are compared by the ids in their "_id" properties instead of by whole
      // objects.
      if (CommonUtil.isBaseDataType(FieldTypeEnum.getTypeClassObject(
          FieldTypeEnum.BASE_DATA.getCode()), dto.getClassSimpleName())) {
        object = pageDy.get(auditField + "_id");
        dbObject = dbDy.get(propertyName + "_id");
      }
      //多语言类型
      if(dbObject instanceof OrmLocaleValue){
        dbObject = ((OrmLocaleValue)dbObject).getLocaleValue();
        if(dbObject == null){
          dbObject="";
        }
      }
      // sameWord is an AND over all fields, so one differing field makes the whole record count as
      // changed. Dates are compared using the pattern "yyyy-MM-dd".
      sameWord = sameWord && CommonUtil.customObjectEquals(object,dbObject,"yyyy-MM-dd");
      if(content==null){
        sameWord= false;
      }
      // The record is written for every visible non-attachment audit field, whether it changed or
      // not. The old value comes from the database and the new value from the page, both passed
      // through typeChange.
      HashMap<String, Object> map = new HashMap<>();
      map.put("entityName", entityName);
      map.put("dataid", dbDy.get("boid"));
      map.put("isnew", Boolean.FALSE);
      map.put("isdel", Boolean.FALSE);
      map.put("groupname", tabList.get("groupname"));
      map.put("groupnumber", tabList.get("targetkey"));
      map.put("fieldtype", dto.getClassSimpleName());
      map.put("displayname", dto.getName());
      map.put("fieldname", propertyName);
      map.put("newvalue", typeChange(object));
      map.put("oldvalue", typeChange(dbDy.get(propertyName)));
      map.put("reason", null);
      map.put("status", null);
      map.put("isNewModify", "1");
      // Dropping the earlier entry first keeps at most one record per data id, field and group.
      removeDataIfNeedUpdate(collection, boid, propertyName);
      collection.add(map);
    }
    // The flag key is "hasFieldChange-<entityName>-<boid>", and its value is "true" when any field
    // differs.
    PageCacheUtils.getHomePageCache(getView()).put("hasFieldChange-"+entityName+"-"+dbDy.get("boid"),String.valueOf(!sameWord));

  }



  /**
   * 处理新增数据
   */
  private void dealAddData(List<DrawFormFieldDto> drawFormFields, String entityName, DynamicObject pageDy, DynamicObject dbDy, String acrossEntity, List<HashMap<String, Object>> collection, Long boid, String datastatus) {
    // The record is marked with datastatus "-3", and with initstatus "2" when the entity has that
    // property, before any version is saved.
    dbDy.set("datastatus", "-3");
    if (dbDy.getDataEntityType().getProperties().containsKey("initstatus")) {
      dbDy.set("initstatus", "2");
    }
    HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
    hisVersionParamBo.setEffImmediately(false);
    hisVersionParamBo.setEntityNumber(entityName);
    hisVersionParamBo.setHisDyns(new DynamicObject[]{dbDy});
    hisVersionParamBo.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
    long dataid = 0;
    // A history version is saved, not effective at once, only when the record did not already have
    // status "-3". Its new boid is then written back into the show parameter so that later steps
    // use it. A record already marked "-3" keeps its own boid.
    if (!"-3".equals(datastatus)) {
      DynamicObject[] lineData = NoLineTimeHisVersionChangeService.getInstance().handleNoLineData(hisVersionParamBo);
      dataid = (long) lineData[0].get("boid");
      if (entityName.equals("hrpi_pereduexpcert")) {
        getView().getFormShowParameter().setCustomParam("hrpi_pereduexpcertpkid", dataid);
      } else {
        getView().getFormShowParameter().setCustomParam("pkid", dataid);
      }
    } else {
      dataid = dbDy.getLong("boid");
    }

    for (DrawFormFieldDto dto : drawFormFields) {
      if (dto.getClassSimpleName().equals(ATTACHMENT_PROP)) {
        continue;
      }
      if (dto.getClassSimpleName().equals(ATTACHMENT_PROP)) {
        continue;
      }
      if(isFieldHidden(dto))continue;
      String auditField = dto.getField();
      HashMap<String, Object> map = new HashMap<>();
      map.put("entityName", entityName);
      map.put("dataid", dataid);
      map.put("isnew", Boolean.TRUE);
      map.put("isdel", Boolean.FALSE);
      map.put("groupname", tabList.get("groupname"));
      map.put("groupnumber", tabList.get("targetkey"));
      map.put("fieldtype", dto.getClassSimpleName());
      map.put("displayname", dto.getName());
      String propertyName = HRStringUtils.isEmpty(acrossEntity) ? auditField :
          auditField.substring(auditField.indexOf("-") + 1);
      // Unlike dealUpdateData, the suffix is cut only when a "-" is present.
      if (entityName.equals("hrpi_pereduexpcert") && propertyName.contains("-")) {
        propertyName = propertyName.substring(0, propertyName.indexOf("-"));
      }
      map.put("fieldname", propertyName);
      // The new value is read by the database property name first and then by the full field key.
      // If neither exists, the map has no "newvalue" key at all.
      if (pageDy.getDataEntityType().getProperties().containsKey(propertyName)) {
        map.put("newvalue", typeChange(pageDy.get(propertyName)));
      }else if (pageDy.getDataEntityType().getProperties().containsKey(auditField)) {
        map.put("newvalue", typeChange(pageDy.get(auditField)));
      }
      // Old values are null because the record is new.
      map.put("oldvalue", null);
      map.put("reason", null);
      map.put("status", null);
      map.put("isNewModify", "1");
      // Matching uses the boid that was passed in, not the dataid generated above.
      removeDataIfNeedUpdate(collection, boid, propertyName);
      collection.add(map);
      // For added data the change flag is always "true", once for each field written.
      PageCacheUtils.getHomePageCache(getView()).put("hasFieldChange-"+entityName+"-"+dbDy.get("boid"),String.valueOf(true));

    }
  }

  /**
   * Hook that lets subclasses exclude fields from audit handling. In this class it treats no field
   * as hidden.
   */
  protected boolean isFieldHidden(DrawFormFieldDto dto) {
    return false;
  }

  /**
   * Normalises values so they serialise to JSON. A DynamicObject becomes its "id" long, and a
   * multilingual value becomes its current-locale string. A multi-base-data collection becomes its
   * "fbasedataid_id" values joined by ";", so ids 10 and 20 give "10;20". Any other value is
   * returned unchanged.
   */
  private Object typeChange(Object obj) {
    if (obj instanceof DynamicObject) {
      return ((DynamicObject)obj).getLong("id");
    }
    if(obj instanceof OrmLocaleValue){
      return ((OrmLocaleValue)obj).getLocaleValue();
    }
    if(obj instanceof MulBasedataDynamicObjectCollection){
      List<String> collect = ((MulBasedataDynamicObjectCollection) obj).stream().map(dy -> dy.get(
          "fbasedataid_id").toString()).collect(Collectors.toList());
      String join = String.join(";", collect);
      return join;
    }
    return obj;
  }

  //移除同一数据、同一字段、同一分组下已有的变更记录
  private void removeDataIfNeedUpdate(List<HashMap<String, Object>> collection, Long boid, String fieldName) {
    Iterator<HashMap<String, Object>> iterator = collection.iterator();
    while (iterator.hasNext()) {
      HashMap<String, Object> next = iterator.next();
      // All three parts must match, and the group is compared through tabList's "targetkey".
      // Removal goes through the iterator so the list can be changed while it is being walked.
      if (boid.equals(next.get("dataid")) && fieldName.equals(next.get("fieldname"))
          && tabList.get("targetkey").equals(next.get("groupnumber"))) {
        iterator.remove();
      }
    }
  }

  /**
   * Extends the caller's set of properties to skip when copying. For hrpi_empentrel,
   * "servicelength" is taken out of the set so that it is copied. "org" and "org_id" are always
   * added. diffDialogOrForm runs before the "cacheingore" JSON set is read from the page cache and
   * merged in.
   */
  private void commonIgnoreSet(HRBaseServiceHelper serviceHelper,
      Set<String> ignoreDySet) {
    if (serviceHelper.getEntityName().equals("hrpi_empentrel")) {
      ignoreDySet.remove("servicelength");
    }
    ignoreDySet.add("org");
    ignoreDySet.add("org_id");
    this.diffDialogOrForm();
    String cacheStr = this.getView().getPageCache().get("cacheingore");
    if (cacheStr != null && HRStringUtils.isNotEmpty(cacheStr)) {
      Set<String> commonSet = SerializationUtils.fromJsonString(cacheStr, Set.class);
      if (commonSet != null) {
        ignoreDySet.addAll(commonSet);
      }
    }
  }

  /**
   * 添加时，附件，专业证书子单据单独处理
   *
   * @return Map<String, DynamicObjectCollection>
   */
  protected Map<String, DynamicObjectCollection> buildAddBatchAttachData(Map<String, DynamicObjectCollection> sendMap, String entityName,
                                                                         String acrossEntity) {
    // The model's current data entity serves as the page data, with a null row index. The entity's
    // key is always put into sendMap, with an empty collection when the data went into change
    // records instead. The same map that was passed in is returned.
    DynamicObject dynamicObject = getModel().getDataEntity();
    DynamicObjectCollection objectCollection = new DynamicObjectCollection();
    buildAddSingleAttachData(null, entityName, getView(), dynamicObject, objectCollection, acrossEntity);
    sendMap.put(entityName, objectCollection);
    return sendMap;
  }

  /**
   * 新增时构建待保存的数据
   *
   * @return Map<String, DynamicObjectCollection>
   */
  private Map<String, DynamicObjectCollection> buildAddSingleAttachData(String index, String entityName,
                                                                        IFormView view,
                                                                        DynamicObject pageDy,
                                                                        DynamicObjectCollection dynamicObjects,
                                                                        String acrossEntity) {
    FormShowParameter formShowParameter = view.getFormShowParameter();
    // The person ids from the show parameter are set on a freshly generated empty object, which
    // then receives the page values.
    Map<String, Object> perIdMap = buildPersonModelId(formShowParameter);
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
    DynamicObject dbDy = serviceHelper.generateEmptyDynamicObject();
    PersonModelUtil.setPersonModelValue(dbDy, perIdMap);
    Map<String, DynamicObjectCollection> attachMap = new HashMap<>(16);
    //单行模板直接保存，不需要找值对比更新
    if (InfoGroupHelper.isSingleRowTpl(entityName)) {
      if (dbDy.getDataEntityType().getProperties().containsKey("initstatus")) {
        dbDy.set("initstatus", "2");
      }
      dynamicObjects.add(dbDy);
      attachMap.put(entityName, dynamicObjects);
      // 直接调用提交
      invokeSaveOrUpdate(getView(), attachMap, false, acrossEntity,"2");
      return attachMap;
    } else {
      List<DrawFormFieldDto> allFields =
          getAllFieldList(
              (String) getView().getFormShowParameter().getCustomParam("params"));
      if (getView().getEntityId().equals("hspm_pereduexp_mdg")
          || getView().getEntityId().equals(
          "hspm_pereduexp_pdg")) {
        allFields =
            getAllFieldList(
                (String) getView().getFormShowParameter().getCustomParam("expParams"));
        if (serviceHelper.getEntityName().equals("hrpi_pereduexpcert")) {
          allFields = allFields.stream().filter(dto -> dto.getField().endsWith(index)).collect(
              Collectors.toList());
        }
      }
      // Fields locked as "edit" are left out of the copy to dbDy unless shouldNotIgnoreField lists
      // them.
      Set<String> notIgnoreField = shouldNotIgnoreField();
      List<DrawFormFieldDto> updateFields =
          allFields.stream()
              .filter(field -> !notIgnoreField.contains(field.getField()) && "edit".equals(
                  field.getLock()))
              .collect(Collectors.toList());
      Set<String> ignoreSet =
          updateFields.stream().map(DrawFormFieldDto::getField).collect(Collectors.toSet());
      // 属性相同的才抽取，其它忽略
      transferIdentToReal(index, pageDy, dbDy, ignoreSet, serviceHelper, null, null,
          acrossEntity,"1");
      // Audit fields are limited to visible ones whose origPageId is this entity. The list of
      // names and the list of DTOs use the same filter.
      List<String> auditFieldList =
          allFields.stream().filter(
              field -> !isFieldHidden(field) && field.isIsAudit() && entityName.equals(field.getOrigPageId()))
              .map(DrawFormFieldDto::getField)
              .collect(Collectors.toList());
      List<DrawFormFieldDto> auditDtoList =
          allFields.stream().filter(
              field -> !isFieldHidden(field) && field.isIsAudit() && entityName.equals(field.getOrigPageId()))
              .collect(Collectors.toList());
      // dbDy is queued for saving only when putChangeToPageCache returns false. Otherwise the data
      // lives on as pending change records and the returned map stays empty.
      if (!putChangeToPageCache(auditDtoList, entityName, auditFieldList, pageDy, dbDy,
          acrossEntity, allFields)) {
        dynamicObjects.add(dbDy);
        attachMap.put(entityName, dynamicObjects);
      }
    }
    return attachMap;
  }


  // 不可忽略的字段
  protected Set<String> shouldNotIgnoreField() {
    return new HashSet<>();
  }


  /**
   *
   * @param index 类型+单据体行的索引
   * @param opType  操作类型：1-add，2-update
   */
  private void transferIdentToReal(String index, DynamicObject pageDy, DynamicObject dbDy, Set<String> ignoreSet, HRBaseServiceHelper serviceHelper, DynamicObject sendDy, String type, String acrossEntity, String opType) {
    // For cross-entity pages, a database-shaped object is first rebuilt from the prefixed page
    // keys. Adding "boid" to the ignore set keeps the target's boid from being overwritten by
    // setCopyUpdateDy.
    if (HRStringUtils.isNotEmpty(acrossEntity)) {
      DynamicObject newPageDy = buildDbDyFromPageDy(pageDy, ignoreSet, serviceHelper);
      ignoreSet.add("boid");
      setCopyUpdateDy(index, dbDy, type, sendDy, ignoreSet, newPageDy);
    } else if (HRStringUtils.isEmpty(acrossEntity)) {
      // For an add on the same entity, every property outside ignoreSet is copied directly, and
      // initstatus is set to "2" when present.
      if ("1".equals(opType)) {
        HRDynamicObjectUtils.copy(pageDy, dbDy, ignoreSet);
        if (dbDy.getDataEntityType().getProperties().containsKey("initstatus")) {
          dbDy.set("initstatus", "2");
        }
      } else {
        setCopyUpdateDy(index, dbDy, type, sendDy, ignoreSet, pageDy);
      }
    }
  }


  /**
   * 当是跨实体拷贝时，根据屏幕上的dy数据重新构造数据库的dy
   */
  private DynamicObject buildDbDyFromPageDy(DynamicObject pageDy, Set<String> ignoreSet,
                                            HRBaseServiceHelper serviceHelper) {
    // For each property of the target entity, the page value is read under
    // "<entityName>-<property>". Properties with no such key are added to the caller's ignoreSet,
    // so that the later copy skips them rather than blanking them.
    DynamicObject newPageDy = serviceHelper.generateEmptyDynamicObject();
    String entityName = newPageDy.getDataEntityType().getName();
    DataEntityPropertyCollection newProp = newPageDy.getDataEntityType().getProperties();
    DataEntityPropertyCollection properties = pageDy.getDataEntityType().getProperties();
    for (IDataEntityProperty property : newProp) {
      String pageName = property.getName();
      String uniqueKey = entityName + '-' + pageName;
      if (!properties.containsKey(uniqueKey)) {
        ignoreSet.add(pageName);
        continue;
      }
      Object pageValue = pageDy.get(uniqueKey);
      newPageDy.set(pageName, pageValue);
    }
    return newPageDy;
  }



}
