/*
 * Loads stored person-file values from HR entities into a mobile form model and fills the page
 * cache with snapshots of the old values and the queried fields. In edit mode it then replaces
 * those values with pending changes kept in a home-page "entrycache" list. Subclasses supply the
 * field lists through getEntityFields, getFlexFields and customDraw. afterF7Select writes picked
 * basedata ids back into the header or entry rows. addMapToCollect appends attachment changes to
 * the same cached change list and syncs it to the database. tabList must hold a group descriptor
 * before any code reads groupname from it.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.common.constants.DynConfigConstants;
import kd.sdk.hr.hspm.common.constants.ScheduleDrawConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

public class ManFileFormMobileCommonPlugin extends AbstractMobFormPlugin
        implements AfterF7SelectListener, DynConfigConstants, ScheduleDrawConstants, UploadListener {
    private static final Log logger = LogFactory.getLog(ManFileFormMobileCommonPlugin.class);
    /**
     * Group descriptor whose "groupname" and "targetkey" label change records and cache keys. It
     * is null until assigned, so addMapToCollect and setFormValueForEditPage need it set before
     * they run.
     */
    protected Map<String, Object> tabList = null;
    /**
     * Written as the "fieldtype" of attachment change records so they can be told apart from
     * ordinary field changes.
     */
    protected static String ATTACHMENT_PROP = "AttachmentProp";

    //比较附件新旧名称和描述是否一致
    private boolean nameAndDescEquals(Map<Object, Map<String, Object>> cacheAttMap,
            Map.Entry<Object, Map<String, Object>> entryMap) {
        // A name or description counts as changed only when the new value is a String that differs
        // from the cached one; a missing or non-String new value counts as unchanged. The key must
        // be present in cacheAttMap, because oldMap is dereferenced without a check. Example: new
        // name "a.pdf" against cached "b.pdf" gives false.
        Object key = entryMap.getKey();
        Map<String, Object> newMap = entryMap.getValue();
        Map<String, Object> oldMap = cacheAttMap.get(key);
        Object newObjName = newMap.get("name");
        Object oldObjName = oldMap.get("name");
        boolean nameEquals = true;
        boolean descEquals = true;
        if (newObjName instanceof String && !newObjName.equals(oldObjName)) {
            nameEquals = false;
        }
        Object objDesc = newMap.get("description");
        Object oldObjDesc = oldMap.get("description");
        if (objDesc instanceof String && !objDesc.equals(oldObjDesc)) {
            descEquals = false;
        }
        return nameEquals && descEquals;
    }

    //添加map到集合    
    private void addMapToCollect(Long pkId, String attachKey, Object newValue, Object oldValue, List<HashMap<String, Object>> collection, String entityName) {
        // Builds one attachment change record with "isnew" set to true and a null reason and
        // status. It adds the record to the shared change list, writes the list back to the
        // home-page cache and pushes the cache to the database.
        HashMap<String, Object> map = new HashMap<>();
        map.put("entityName", entityName);
        map.put("dataid", pkId);
        map.put("isnew", Boolean.TRUE);
        map.put("groupname", this.tabList.get("groupname"));
        map.put("groupnumber", this.tabList.get("targetkey"));
        map.put("fieldtype", ATTACHMENT_PROP);
        map.put("displayname", "");
        map.put("fieldname", attachKey);
        map.put("newvalue", newValue);
        map.put("oldvalue", oldValue);
        map.put("reason", null);
        map.put("status", null);
        map.put("isNewModify", "1");
        // Called with the same dataid and field name that setFormValueForEditPage later uses to
        // match records.
        removeDataIfNeedUpdate(collection, pkId, attachKey);
        //将新记录添加到集合中
        collection.add(map);
        //更新页面缓存
        if (collection.size() > 0) {
            // Example keys for groupname "edu" and pkId 12: the list goes under "edu-entrycache",
            // and the flag goes under "hasAttachChange-<entityName>-12".
            PageCacheUtils.getHomePageCache(this.getView())
                    .put(this.tabList.get("groupname") + "-" + "entrycache", SerializationUtils.toJsonString(collection));
            PageCacheUtils.getHomePageCache(this.getView())
                    .put("hasAttachChange" + "-" + entityName + "-"
                            + pkId, Boolean.toString(true));
        } else {
            PageCacheUtils.getHomePageCache(this.getView())
                    .remove(this.tabList.get("groupname") + "-" + "entrycache");
        }
        //同步缓存到数据库
        ApprovalHelper.updateSyncCacheToDataBase(this.getView());

    }


    protected String getFlexContainerId() {
        return "container";
    }


    /**
     * 供子类重写重新绘制页面
     *
     * @param flexPanelAp 根面板
     * @param e           事件
     */
    protected void customDraw(FlexPanelAp flexPanelAp, EventObject e) {
    }

    /****
     * 供子类重写将要绘制的动态字段， 以及归属实体
     *
     * @return {key: 'entityName', value: List<DrawFormFieldDto>}
     */
    protected Map<String, List<DrawFormFieldDto>> getFlexFields() {
        // Empty by default, so a subclass that does not override it draws no flex fields, and
        // assembleValue applies no entry-entity restriction.
        return new HashMap<>(16);
    }

    /****
     * 供子类重写绘制实体字段
     *
     * @return {key: 'entityName', value: List<DrawFormFieldDto>}
     */
    protected Map<String, List<DrawFormFieldDto>> getEntityFields() {
        // afterF7Select calls this several times per event, so an override should return the same
        // content on every call.
        return new HashMap<>(16);
    }

    /***
     * 获取当前所有字段集合
     *
     * @return List<DrawFormFieldDto>
     */
    public List<DrawFormFieldDto> getAllFieldList(String params) {
        // Blank params return an empty list without consulting the entity fields. Otherwise entity
        // fields come first, then each group's flex fields. The params JSON must contain a
        // "groups" list. The local tabList shadows the field and leaves it unchanged.
        List<DrawFormFieldDto> list = new ArrayList<>();
        if (HRStringUtils.isEmpty(params)) {
            return list;
        }
        getEntityFields().values().forEach(list::addAll);

        Map<String, Object> tabList = (Map<String, Object>) SerializationUtils.fromJsonString(params, Map.class);
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");

        groups.forEach(group -> list.addAll(formatFlexFields(group)));
        return list;
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Multi-select basedata edits are skipped entirely; only single-value picks are written
        // back here.
        if (afterF7SelectEvent.getSource() instanceof MulBasedataEdit) {
            return;
        }
        ListSelectedRowCollection listSelectedRowCollection =
                afterF7SelectEvent.getListSelectedRowCollection();
        Object[] selectedIds = listSelectedRowCollection.getPrimaryKeyValues();
        // When nothing was picked from the list, the typed input values are used instead. For
        // example, no selection and input [5] gives [5].
        Object[] primaryKeyValues =
                (selectedIds.length == 0) ? afterF7SelectEvent.getInputValues().toArray() : selectedIds;
        Control source = (Control) afterF7SelectEvent.getSource();
        String fieldKey = source.getKey();
        // Header-level "<fieldKey>_id" property; it is null when the header has no such id column.
        DynamicProperty idProperty = getModel().getDataEntityType().getProperty(fieldKey + "_" + "id");
        // Gathers every field name that subclasses declare as an entity field, to decide whether
        // the pick belongs to an entry row.
        if (getEntityFields().size() > 0) {
            List<String> stringList = new ArrayList<>();
            for (String key : getEntityFields().keySet()) {
                List<DrawFormFieldDto> list = getEntityFields().get(key);
                List<String> collect = list.stream().map(DrawFormFieldDto::getField).collect(Collectors.toList());
                stringList.addAll(collect);
            }
            //存在于实体列表
            if (stringList.contains(fieldKey)) {
                // 若存在，则说明是实体标准字段
                DynamicProperty idproperty2 = ((EntityType) getModel().getDataEntityType().getAllEntities().get("entryentity")).getProperty(fieldKey + "_" + "id");
                if (idproperty2 != null) {
                    if (primaryKeyValues.length == 0) {
                        return;
                    }
                    idproperty2.setValue(this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(afterF7SelectEvent.getCurrentRowIndex()), (Object) primaryKeyValues[0]);
                    Object keyValue = primaryKeyValues[0];
                    HRBaseServiceHelper hrbaseServiceHelper = new HRBaseServiceHelper("hbss_sex");
                    //查询出性别
                    DynamicObject dynamicObject = hrbaseServiceHelper.loadSingle(keyValue);
                    //直接set控件
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(afterF7SelectEvent.getCurrentRowIndex()).set(fieldKey, dynamicObject);
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(afterF7SelectEvent.getCurrentRowIndex()).set(fieldKey + "_" + "id", keyValue);

                }
                // Returns whether or not the row id property exists, so entity fields never reach
                // the header handling below.
                return;
            }
        }

        // Header fields: only the first key is used when an id property exists (see
        // setControlData).
        if (primaryKeyValues.length != 0) {
            setControlData(primaryKeyValues, fieldKey, idProperty);
        }
        List<Object> inputValues = afterF7SelectEvent.getInputValues();
        // The control for fieldKey must be a BasedataEdit, or this cast throws.
        boolean mustInput = ((BasedataProp) ((BasedataEdit) this.getView().getControl(fieldKey)).getProperty()).isMustInput();
        // Clears the field only when it is optional and neither a selection nor typed input
        // exists. Both the value and the id are reset, and the control is refreshed.
        if (!mustInput && selectedIds.length == 0 && inputValues.size() == 0) {
            this.getModel().setValue(fieldKey, null);
            setControlData(new Object[]{null}, fieldKey, idProperty);
            this.getView().updateView(fieldKey);
        }
    }

    /**
     * With an id property, only primaryKeyValues[0] is stored, directly on the header entity.
     * Without one, the whole array goes through setValue.
     */
    private void setControlData(Object[] primaryKeyValues, String fieldKey, DynamicProperty idProperty) {
        if (idProperty != null) {
            idProperty.setValueFast(this.getModel().getDataEntity(), primaryKeyValues[0]);
        } else {
            this.getModel().setValue(fieldKey, primaryKeyValues);
        }
    }


    /**
     * With typeConstant, fields are grouped by source entity and each group is queried separately.
     * Without it, one entityId record is loaded by pkid. Both modes share the current-version,
     * initstatus "2" filter and end in assembleValue, which fills the model and the old-value
     * cache.
     */
    protected void setValueFromDb(FormShowParameter formShowParameter, String entityId, String typeConstant) {

        String pkId = (String) formShowParameter.getCustomParam("pkid");
        List<DrawFormFieldDto> allFieldList = getAllFieldList((String) formShowParameter.getCustomParam("params"));

        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        qFilter.and("initstatus", "=", "2");
        if (HRStringUtils.isNotEmpty(typeConstant)) {

            //拼装查询字段，以及重组查询实体
            Map<String, List<DrawFormFieldDto>> groupParamMap = allFieldList.stream().collect(Collectors.groupingBy(DrawFormFieldDto::getOrigPageId));
            for (Map.Entry<String, List<DrawFormFieldDto>> entryMap : groupParamMap.entrySet()
            ) {
                //重组查询字段
                List<String> fieldList = new ArrayList(10);

                String singleKey = entryMap.getKey();
                List<DrawFormFieldDto> tempDto = entryMap.getValue();
                for (DrawFormFieldDto drawFormFieldDto : tempDto) {
                    String field = drawFormFieldDto.getField();
                    // Keys have the form "<entity>-<property>", for example
                    // "hrpi_perserlen-comsercount" becomes "comsercount". Keys without a dash are
                    // left out of the query list.
                    if (field.contains("-")) {
                        fieldList.add(field.substring(field.indexOf("-") + 1));
                    }
                }
                String queryFields = CommonUtil.listToString(fieldList, ',');
                HRBaseServiceHelper helper = new HRBaseServiceHelper(singleKey);
                DynamicObject dynamicObject = getPersonEntityData(formShowParameter, singleKey, typeConstant, queryFields, helper, qFilter);
                //若有数据则编辑回显
                if (dynamicObject != null) {
                    // Must run before assembleValue so the recalculated service count is what gets
                    // shown and cached.
                    perserLenHandle(dynamicObject, formShowParameter, singleKey, typeConstant, helper, qFilter);
                    assembleValue(typeConstant, tempDto, dynamicObject, singleKey, fieldList);
                } else {
                    //无数据时以空对象的值缓存旧数据
                    IPageCache oldDbData = this.getView().getPageCache();
                    Map<String, Object> oldObj = new HashMap<>(16);
                    DynamicObject emptyDynamicObject = helper.generateEmptyDynamicObject();
                    tempDto.forEach(dto -> {
                        String orignalField = dto.getField();
                        if (orignalField.contains("-")) {
                            orignalField = orignalField.substring(orignalField.indexOf("-") + 1);
                        }
                        oldObj.put(dto.getField(), emptyDynamicObject.get(orignalField));
                        if (CommonUtil.isBaseDataType(FieldTypeEnum.getTypeClassObject(FieldTypeEnum.BASE_DATA.getCode()), dto.getClassSimpleName())) {
                            oldObj.put(dto.getField(), emptyDynamicObject.get(orignalField + "_id"));
                        }
                    });
                    // Same "<entity>oldDbData" and "<entity>queryFields" keys that assembleValue
                    // writes, so later readers see one shape either way.
                    oldDbData.put(singleKey + "oldDbData", SerializationUtils.toJsonString(oldObj));
                    oldDbData.put(singleKey + "queryFields", SerializationUtils.toJsonString(fieldList));
                    logger.info("mobileSetValueFromDbParamIsEmpty");
                }
            }
        } else {
            List<String> fieldList = allFieldList.stream().map(DrawFormFieldDto::getField).collect(Collectors.toList());
            String queryFields = CommonUtil.listToString(fieldList, ',');
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
            // pkId must be a numeric string; null or non-numeric input throws here.
            QFilter idFilter = new QFilter("id", "=", Long.parseLong(pkId));
            DynamicObject dynamicObject = helper.queryOne(queryFields, new QFilter[]{qFilter, idFilter});
            // Missing record: an error notification is shown, and neither the model nor the page
            // cache is touched.
            if (dynamicObject == null) {
                getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AbstractFormDrawEdit_0", "sdk-hr", new Object[0]));
                return;
            }
            assembleValue(typeConstant, allFieldList, dynamicObject, entityId, fieldList);
        }
    }

    private void perserLenHandle(DynamicObject dy, FormShowParameter formShowParameter, String singleKey, String typeConstant, HRBaseServiceHelper
            helper, QFilter qFilter) {
        // Only for "hrpi_perserlen" records that loaded "comsercount". The join date, adjust time
        // and person id are queried again, and the count is replaced with the value
        // HRPerserlenHelper computes from them.
        if ("hrpi_perserlen".equals(singleKey) && dy.containsProperty("comsercount")) {
            String queryFields = String.join(",", "firstjoincomdate", "adjustcomtime", "comsercount", "joincomdate", "person.id");
            DynamicObject tmpDy = getPersonEntityData(formShowParameter, singleKey, typeConstant, queryFields, helper, qFilter);
            if (tmpDy != null) {
                Date joincomdate = tmpDy.getDate("joincomdate");
                BigDecimal adjustTime = tmpDy.getBigDecimal("adjustcomtime");
                BigDecimal comsercount = HRPerserlenHelper.calcComsercount(joincomdate, adjustTime, tmpDy.getLong("person.id"));
                dy.set("comsercount", comsercount);
            }
        }
    }

    /**
     * Copies each loaded value into the model and records it in an old-value snapshot that is
     * cached once at the end. Attachment fields and fields absent from the loaded object are
     * skipped.
     */
    private void assembleValue(String typeConstant, List<DrawFormFieldDto> allFieldList, DynamicObject
            dynamicObject, String entityId, List<String> fieldList) {

        IPageCache oldDbData = this.getView().getPageCache();
        Map<String, Object> oldObj = new HashMap<>(16);

        for (DrawFormFieldDto dto : allFieldList) {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            List<String> dbList;
            if (HRStringUtils.isNotEmpty(typeConstant)) {
                // In typed mode, property names get the entity prefix so they match DTO keys such
                // as "hrpi_percre-number".
                dbList = properties.stream().map(u -> entityId + "-" + u.getName()).collect(Collectors.toList());
            } else {
                dbList = properties.stream().map(IMetadata::getName).collect(Collectors.toList());
            }
            String classSimpleName = dto.getClassSimpleName();

            if (dbList.contains(dto.getField()) && !"AttachmentProp".equals(classSimpleName)) {
                // When flex fields define "entryentity", only those fields are written.
                // "childrennumber" is the exception: it is cached as an old value but never set on
                // the model.
                if (this.getFlexFields().get("entryentity") != null) {
                    if (dto.getField().equals("childrennumber")) {
                        oldObj.put(dto.getField(), dynamicObject.get(dto.getField()));
                        continue;
                    }
                    List<String> list = this.getFlexFields().get("entryentity").stream().map(DrawFormFieldDto::getField).collect(Collectors.toList());
                    if (!list.contains(dto.getField())) {
                        continue;
                    }
                }
                String field = dto.getField();

                Object obj;
                if (HRStringUtils.isNotEmpty(typeConstant) && field.contains("-")) {
                    obj = dynamicObject.get(field.substring(field.indexOf("-") + 1));
                } else {
                    obj = dynamicObject.get(field);
                }
                // Multilingual values are flattened to the current-locale string; a blank value
                // becomes "".
                if (obj instanceof OrmLocaleValue) {
                    String localeValue = ((OrmLocaleValue) obj).getLocaleValue();
                    obj = HRStringUtils.isEmpty(localeValue) ? "" : localeValue;
                }
                String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
                // View mode on a non-PC page: after label conversion, only the hrpi_percre
                // credential type and picture fields continue. Every other field is neither set
                // nor cached.
                if ("cus_view".equals(status) && !BusinessUtils.isPCFilePage(this.getView().getEntityId())) {
                    obj = setLableValueForViewPage(typeConstant, dto, classSimpleName, field, obj, dynamicObject);
                    if (!viewStatusSpecDataDeal(dto, field, obj)) {
                        continue;
                    }
                }
                // In edit mode this may replace the stored value with a pending change, so the
                // model and snapshot show the latest edit.
                obj = setFormValueForEditPage(typeConstant, dto, classSimpleName, dynamicObject, field, obj);
                oldObj.put(field, obj);
                this.getModel().setValue(field, obj);
                // When CommonUtil.getMaxDate reports true for the date, the model field is
                // cleared, but the snapshot keeps the date.
                if ("DateProp".equals(classSimpleName) && (CommonUtil.getMaxDate((java.util.Date) obj))) {
                    this.getModel().setValue(field, (Object) null);
                }
                if (!classSimpleName.equals("BasedataProp") && !classSimpleName.equals("OrgProp")) {
                    continue;
                }
                // A null basedata value is cached as 0L so the snapshot always holds a numeric id
                // for these fields.
                if (obj == null) {
                    oldObj.put(field, Long.parseLong("0"));
                }
                setBaseDataId(dynamicObject, dto, typeConstant);
            }
        }
        oldDbData.put(entityId + "oldDbData", SerializationUtils.toJsonString(oldObj));
        oldDbData.put(entityId + "queryFields", SerializationUtils.toJsonString(fieldList));
    }

    /**
     * Returns true only for the hrpi_percre credential type or picture fields, after setting them
     * on the model. The caller then sets them again after setFormValueForEditPage.
     */
    private boolean viewStatusSpecDataDeal(DrawFormFieldDto dto, String field, Object obj) {
        //证件是基础页面特殊处理
        if (dto.getOrigPageId().equals("hrpi_percre") && dto.getField().equals("credentialstype")) {
            this.getModel().setValue(field, obj);
            return true;
        }
        if (dto.getOrigPageId().equals("hrpi_percre") && dto.getClassSimpleName().equals("PictureProp")) {
            this.getModel().setValue(field, obj);
            return true;
        }
        return false;
    }

    /**
     * Returns obj unchanged unless the status is "cus_edit" or the page is a PC file page.
     * Otherwise the last matching cached change for this record and field replaces it.
     */
    protected Object setFormValueForEditPage(String typeConstant, DrawFormFieldDto dto, String classSimpleName, DynamicObject dynamicObject, String field, Object obj) {
        String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
        if ((!"cus_edit".equals(status)) && (!BusinessUtils.isPCFilePage(this.getView().getEntityId()))) {
            return obj;
        }
        //编辑状态下从缓存中取值，取到的值为最新的值
        if (dto.getOrigPageId().equals("hrpi_pereduexpcert")) {
            field = field.substring(0, field.indexOf("-"));
        }
        String trueFiledName;
        if (HRStringUtils.isNotEmpty(typeConstant) && field.contains("-")) {
            trueFiledName = field.substring(field.indexOf("-") + 1);
        } else {
            trueFiledName = field;
        }
        // The record's "id" must be a Long for the equals match against "dataid" below.
        Long boid = (Long) dynamicObject.get("id");
        // For these two education-experience pages, tabList is reloaded from the "expParams"
        // custom parameter before its groupname is read.
        if (this.getView().getEntityId().equals("hspm_pereduexp_mdg") || this.getView().getEntityId().equals("hspm_pereduexp_pdg")) {
            String tabInfoNew = (String) this.getView().getFormShowParameter().getCustomParam("expParams");
            this.tabList = (Map<String, Object>) SerializationUtils.fromJsonString(tabInfoNew, Map.class);
        }
        String entrycache = PageCacheUtils.getHomePageCache(this.getView())
                .get(this.tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String, Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entrycache)) {
            try {
                collection = (List<HashMap<String, Object>>) JSONUtils.cast(entrycache,
                        List.class);
                // Matches records with the same dataid and field name that are not flagged
                // "isdel". Later matches overwrite obj, so the last one wins, and a null newvalue
                // returns null at once.
                List<Map> collect = collection.stream()
                        .filter(e -> e.get("dataid").equals(boid) && e.get("fieldname").equals(trueFiledName)
                                && !Boolean.TRUE.equals(e.get("isdel")))
                        .collect(Collectors.toList());
                for (Map map : collect) {
                    Object newvalue = map.get("newvalue");
                    if (newvalue == null) {
                        return null;
                    }
                    obj = newvalue;
                    // Dates are cached as epoch milliseconds. For example, "86400000" becomes a
                    // Date one day after the epoch, while "" or "null" yields null.
                    if (classSimpleName.equals("DateProp")) {
                        if (!HRStringUtils.isNotEmpty(String.valueOf(newvalue))
                                || "null".equals(String.valueOf(newvalue))) {
                            return null;
                        }
                        //这里是日期 所以new一下
                        obj = new Date(Long.parseLong(String.valueOf(newvalue)));
                    }
                    // Multi-basedata ids are cached semicolon-joined. For example, "3;7" returns
                    // Object[]{3L, 7L} immediately without checking later matches.
                    if (classSimpleName.equals("MulBasedataProp") && HRStringUtils.isNotEmpty(String.valueOf(newvalue))) {
                        String[] split = obj.toString().split(";");
                        List<Long> idSet = Arrays.stream(split).map(arg -> Long.parseLong(arg))
                                .collect(Collectors.toList());
                        Object[] objects = idSet.stream().toArray();
                        return objects;
                    }

                    logger.info("repalceNewValue:{0}:{1}", trueFiledName, obj);
                }

            } catch (IOException exception) {
                logger.error("setNewValueError", exception);
            }
        }
        return obj;
    }

}
