/*
 * Saves a mobile personnel-file form and then closes or refreshes it. addAttachData builds
 * per-entity collections of records from the page and passes them to invokeSaveOrUpdate. For type
 * "0", invokeSaveOrUpdate first drops records whose fields still match the old values cached in
 * the page cache, then calls the attachment handler service to save, sync and record the change,
 * and hands the result to closeView. closeView lists the audited fields in a confirmation when
 * attachment or picture fields are audited, and otherwise refreshes the home or parent view and
 * closes. setAttachment fills an attachment panel, preferring a pending value cached on the home
 * page, and caches the list for edit mode.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.NoLineTimeHisVersionChangeService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.constants.DynConfigConstants;
import kd.sdk.hr.hspm.common.constants.ScheduleDrawConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;

/**
 * Mobile form plugin that is also registered as an F7-select and upload listener and inherits the
 * constants of DynConfigConstants and ScheduleDrawConstants.
 */
public class ManFileFormMobileCommonPlugin extends AbstractMobFormPlugin
        implements AfterF7SelectListener, DynConfigConstants, ScheduleDrawConstants, UploadListener {
    private static final Log logger = LogFactory.getLog(ManFileFormMobileCommonPlugin.class);
    /**
     * Tab configuration read through the keys "mappingFormid", "targetkey" and "groupname". It
     * starts null and, in this class, is only assigned in excuteCloseView for the two
     * education-experience pages, from their "expParams" JSON.
     */
    protected Map<String, Object> tabList = null;
    protected static Set<String> ignoreSet = new HashSet<>();
    /**
     * Class simple name that marks attachment fields in DrawFormFieldDto lists; used both to count
     * audited attachments and to relabel them.
     */
    protected static String ATTACHMENT_PROP = "AttachmentProp";
    /**
     * Suffix appended to mappingFormid plus targetkey to form the home page cache key under which
     * a home view's page id is stored.
     */
    protected static String PAGE_ID = "pageid";

    /**
     * Merges page values into the persisted object dbDy, restores person ids, and then copies dbDy
     * into the transaction object senDy. The ignoreSet parameter hides the static field and is
     * changed in place, so the caller's set grows.
     */
    private void setCopyUpdateDy(String index, DynamicObject dbDy, String type, DynamicObject senDy,
                                 Set<String> ignoreSet, DynamicObject pageDy) {
        // 基础资料字段同时忽略其_id属性
        HashSet<String> set = new HashSet<>();
        // For each ignored field that dbDy declares as a basedata property, also ignore its "_id"
        // column. For example, ignoring "x" adds "x_id", so the copy cannot overwrite the
        // reference through its id.
        for (String fieldKey : ignoreSet) {
            IDataEntityProperty iDataEntityProperty
                    = dbDy.getDataEntityType().getProperties().get(fieldKey);
            if (iDataEntityProperty instanceof BasedataProp) {
                set.add(fieldKey + "_id");
            }
        }
        ignoreSet.addAll(set);
        // 持久DY，页面DY，忽略的属性
        HRDynamicObjectUtils.copy(pageDy, dbDy, ignoreSet);
        // 还原人员实体相关字段
        Map<String, Object> perIdMap = buildPersonModelId(getView().getFormShowParameter());
        PersonModelUtil.setPersonModelValue(dbDy, perIdMap);
        // 教育经历证书，持久DY的字段值需要从页面取值
        if (dbDy.getDataEntityType().getName().equals("hrpi_pereduexpcert")) {
            // 从页面上获取
            List<Map<String, Object>> fields =
                    (List<Map<String, Object>>) SerializationUtils.fromJsonString(getView().getPageCache().get("fields"), List.class);
            // Each cached field number is "dbField-n"; the page model holds one copy per entry
            // under "dbField-index". For example, number "abc-2" with index "5" reads model field
            // "abc-5" and writes dbDy field "abc".
            List<Object> fieldsStr = fields.stream().map(field -> field.get("number")).collect(Collectors.toList());
            for (Object certField : fieldsStr) {
                String certFieldStr = String.valueOf(certField);
                String dbField = certFieldStr.split("-")[0];
                String modelField = dbField + "-" + index;
                Object value = getModel().getDataEntity().get(modelField);
                if (ignoreSet.contains(dbField)) {
                    continue;
                }
                // Basedata values are stored by primary key, not as objects.
                if (value instanceof DynamicObject) {
                    dbDy.set(dbField, ((DynamicObject) value).getPkValue());
                } else {
                    dbDy.set(dbField, value);
                }
            }
        }
        // 非erfileid类型时，使用页面传入参数设置人员实体字段
        if (HRStringUtils.isNotEmpty(type) && !"erfileid".equals(type)) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            PersonModelUtil.setPersonModelValue(dbDy, customParams);
        }
        // 持久DY复制到事务中的DY
        HRDynamicObjectUtils.copy(dbDy, senDy);
        if ("hrpi_pernontsprop".equals(senDy.getDataEntityType().getName())) {
            // 根据生日重新计算年龄
            Date birthday = senDy.getDate("birthday");
            // Age is the whole-year difference from birthday to now; a missing birthday gives
            // zero.
            BigDecimal age = birthday == null ? BigDecimal.ZERO :
                    BigDecimal.valueOf(HRDateTimeUtils.dateDiff("yyyy", birthday, new Date()));
            senDy.set("age", age);
        }
        // 持久DY为特殊逻辑处理不需要转历史的数据
        if ("-3".equals(dbDy.getString("datastatus"))) {
            HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
            hisVersionParamBo.setEffImmediately(false);
            hisVersionParamBo.setEntityNumber(dbDy.getDataEntityType().getName());
            hisVersionParamBo.setHisDyns(new DynamicObject[]{dbDy});
            hisVersionParamBo.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
            dbDy.set("id", dbDy.get("boid"));
            dbDy.set("boid", 0);
            try {
                NoLineTimeHisVersionChangeService.getInstance().handleNoLineData(hisVersionParamBo);
            } catch (Exception exception) {
                logger.error("update_temp_data_error", exception);
            }
        }
    }


    /**
     * 保存前处理新增数据
     */
    protected Map<String, Object> addAttachData(String index, String entityName, IFormView view, DynamicObject pageDy,
                                                DynamicObjectCollection dynamicObjects, boolean closeView) {
        // Type "1" makes invokeSaveOrUpdate skip the changed-field filter, so every record built
        // here is sent to the save.
        Map<String, DynamicObjectCollection> attachMap =
                buildAddSingleAttachData(index, entityName, view, pageDy, dynamicObjects, null);
        switchAddData(dynamicObjects, pageDy);
        // 调用保存
        return invokeSaveOrUpdate(view, attachMap, closeView, entityName, "1");
    }

    /**
     * Same as the overload above, starting from a fresh empty collection.
     */
    protected Map<String, Object> addAttachData(String index, String entityName, IFormView view, DynamicObject pageDy, boolean closeView) {
        return addAttachData(index, entityName, view, pageDy, new DynamicObjectCollection(), closeView);
    }


    /**
     * 关闭页面
     */
    protected void closeView(IFormView view, Map<String, Object> resultMap, IFormView parentView) {
        if ((Boolean) resultMap.get("success")) {
            // 组装单据展示需要的字段
            List<DrawFormFieldDto> allFields;
            // The field list comes from the "params" custom param. The two education pages use
            // "expParams" instead, and append the cached attachParams only when no certificate
            // attachment field is already present, so it is not listed twice.
            allFields = getAllFieldList((String) getView().getFormShowParameter().getCustomParam("params"));
            if (getView().getEntityId().equals("hspm_pereduexp_mdg") || getView().getEntityId().equals(
                    "hspm_pereduexp_pdg")) {
                allFields =
                        getAllFieldList((String) getView().getFormShowParameter().getCustomParam("expParams"));
                String attachParams = this.getPageCache().get("attachParams");
                if (HRStringUtils.isNotEmpty(attachParams) && allFields.stream().filter(dto -> dto.getOrigPageId().equals(
                        "hrpi_pereduexpcert") && dto.getClassSimpleName().equals(ATTACHMENT_PROP)).count() == 0) {
                    allFields.addAll(getAllFieldList(attachParams));
                }
            }
            // 按重命名映射修改字段名称
            Map<String, String> renameFields = this.getRenameFields();
            // Renames are applied before names are used in the confirmation text.
            allFields.forEach(dto -> {
                String newName = renameFields.get(dto.getField());
                if (newName != null) {
                    dto.setName(newName);
                }
            });

            List<String> auditDtoList = new ArrayList<>();
            if (!getView().getEntityId().equals("hspm_pereduexp_mdg") && !getView().getEntityId().equals(
                    "hspm_pereduexp_pdg")) {
                // Other pages keep audited, visible fields; attachment fields are shown by the
                // localized word for attachment instead of their own name.
                auditDtoList = allFields.stream().filter(field -> {
                    // 只保留需要审核的字段
                    if (!field.isIsAudit()){
                        return Boolean.FALSE;
                    }
                    // 不可见的字段不走审核
                    else if (isFieldHidden(field)){
                        return Boolean.FALSE;
                    }else {
                        return Boolean.TRUE;
                    }
                }).map(arg -> ATTACHMENT_PROP.equals(arg.getClassSimpleName()) ? ResManager.loadKDString("附件",
                        "AbstractMobileFormDrawEdit_14", "sdk-hr") : arg.getName()).collect(Collectors.toList());
            } else {
                // "showidslist" holds the ids of the entries on display. A field key with "-" is
                // kept only when the part after its first "-" is one of them; for example, "abc-3"
                // is kept only if "3" is listed.
                String listStr = this.getPageCache().get("showidslist");
                List<String> showIdsList;
                if (listStr != null) {
                    showIdsList = (List<String>) SerializationUtils.fromJsonString(listStr, List.class);
                } else {
                    showIdsList = new ArrayList<>();
                }
                auditDtoList = allFields.stream().filter(field -> {
                    // 不含分录序号的字段直接保留
                    if (!field.getField().contains("-")) {
                        return Boolean.TRUE;
                    }
                    for (String id : showIdsList) {
                        boolean isShowField = field.getField().split("-")[1].equals(id);
                        if (isShowField) {
                            return Boolean.TRUE;
                        }
                    }
                    return false;
                }).filter(field -> {
                    // 只保留需要审核的字段
                    if (!field.isIsAudit()) {
                        return Boolean.FALSE;
                    }
                    // 不可见的字段不走审核
                    else if(isFieldHidden(field)){
                        return Boolean.FALSE;
                    }else {
                        return Boolean.TRUE;
                    }
                }).map(
                        arg -> arg.getOrigPageId().equals("hrpi_pereduexpcert") &&
                                ATTACHMENT_PROP.equals(arg.getClassSimpleName())
                                ? new StringBuilder(arg.getName()).append(ResManager.loadKDString("附件", "PercreDrawPlugin_8",
                                "hr-hspm-formplugin")).toString()
                                : arg.getName()).collect(Collectors.toList());
            }
            // Counted over every audited field, visible or not. The prompt needs at least one
            // audited attachment or picture field and a non-empty audit list; otherwise the view
            // closes directly.
            long count = allFields.stream().filter(field -> field.isIsAudit()).filter(
                    field -> field.getClassSimpleName().equals(ATTACHMENT_PROP) || field.getClassSimpleName().equals(
                            "PictureProp")).count();
            if (count > 0 && auditDtoList != null && auditDtoList.size() > 0) {
                // 取消按钮显示为“关闭”
                Map<Integer, String> btnNameMaps = new HashMap<>(16);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("关闭",
                        "AbstractMobileFormDrawEdit_4", "sdk-hr"));
                // PC file pages say changes need "submit for audit"; mobile pages say to return to
                // the home page to submit.
                if (BusinessUtils.isPCFilePage(getView().getEntityId())) {
                    view.showConfirm(ResManager.loadKDString("保存成功，如下信息若发生修改，则需操作“提交审核”。", "AbstractMobileFormDrawEdit_10",
                            "sdk-hr"), String.join(",", auditDtoList),
                            MessageBoxOptions.OK, ConfirmTypes.Default,
                            new ConfirmCallBackListener("confirm", this), btnNameMaps);
                } else {
                    view.showConfirm(ResManager.loadKDString("保存成功，如果以下信息发生修改，则需返回首页提交审核：",
                            "AbstractMobileFormDrawEdit_5", "sdk-hr"), String.join(",", auditDtoList),
                            MessageBoxOptions.OK, ConfirmTypes.Default,
                            new ConfirmCallBackListener("confirm", this), btnNameMaps);
                }
            } else {
                excuteCloseView(view);
            }
        } else {
            // On failure the message is shown on the parent view, and the form stays open.
            parentView.showErrorNotification((String) resultMap.get("message"));
        }
    }

    /**
     * Hook mapping a field key to a replacement display name; the default empty map renames
     * nothing.
     */
    protected Map<String, String> getRenameFields() {
        return new HashMap<>(16);
    }

    /**
     * Marks the form as view-only through cus_status, then refreshes the right view. On mobile,
     * the home view is found by the page id cached under mappingFormid+targetkey+"pageid",
     * refreshed, sent pending actions and the form closes. Single-table PC forms only refresh
     * themselves and stay open; other PC forms refresh their parent and close.
     */
    private void excuteCloseView(IFormView view) {
        view.getFormShowParameter().setCustomParam("cus_status", "cus_view");
        if (getView().getEntityId().equals("hspm_pereduexp_mdg") || getView().getEntityId().equals(
                "hspm_pereduexp_pdg")) {
            String tabInfoNew = (String) view.getFormShowParameter().getCustomParam("expParams");
            // The education pages reload tabList here, so the home-page lookup below uses their
            // own mapping.
            if (HRStringUtils.isNotEmpty(tabInfoNew)) {
                tabList = (Map<String, Object>) SerializationUtils.fromJsonString(tabInfoNew, Map.class);
            }
        }
        if (isSingleTable()) {
            if (view instanceof IMobileView) {
                // Only the single-table mobile path shows a success toast before closing.
                view.showMessage(
                        ResManager.loadKDString("保存成功", "BaseInfoDrawMobilePlugin_0", "hr-hspm-formplugin"),
                        "", MessageTypes.ImageWithText_m);
                String pageId = PageCacheUtils.getHomePageCache(getView()).get((String) tabList.get("mappingFormid") + (String) tabList.get("targetkey") + PAGE_ID);
                IFormView viewInHome = getView().getView(pageId);
                viewInHome.updateView();
                view.sendFormAction(viewInHome);
                view.close();
            } else {
                view.updateView();
            }
        } else {
            if (view instanceof IMobileView) {
                String pageId = PageCacheUtils.getHomePageCache(getView()).get((String) tabList.get("mappingFormid") + (String) tabList.get("targetkey") + PAGE_ID);
                IFormView viewInHome = getView().getView(pageId);
                viewInHome.updateView();
                view.sendFormAction(viewInHome);
                view.close();
            } else {
                view.getParentView().updateView();
                view.sendFormAction(view.getParentView());
                view.close();
            }
        }
    }

    /**
     * 构造实体id
     *
     */
    protected Map<String, Object> buildPersonModelId(FormShowParameter formShowParameter) {
        // Reads the four ids as longs from the same-named custom params; setCopyUpdateDy restores
        // these onto the persisted object.
        Map<String, Object> values = new HashMap<>();
        values.put("person", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person")));
        values.put("employee", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("employee")));
        values.put("cmpemp", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("cmpemp")));
        values.put("depemp", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("depemp")));
        return values;
    }

    protected void setAttachment(String formId, String attachKey) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The record id is taken from the "pkid" custom param, which must hold a String.
        String pkId = (String) formShowParameter.getCustomParam("pkid");
        List<Map<String, Object>> attachments =
                AttachmentServiceHelper.getAttachments(formId, pkId, attachKey, getView() instanceof IMobileView);
        // The home page caches pending edits per group as a JSON list. An entry for this record,
        // field and entity that is not deleted and has a non-empty "newvalue" replaces the
        // attachments loaded for pkId with those of newvalue.
        String entrycache = PageCacheUtils.getHomePageCache(getView()).get(tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String, Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entrycache)) {
            collection = (List<HashMap<String, Object>>) SerializationUtils.fromJsonString(entrycache, List.class);
        }
        Optional<HashMap<String, Object>> first =
                collection.stream().filter(map -> map.get("dataid").toString().equals(pkId)
                        && map.get("fieldname").equals(attachKey)
                        && map.get("entityName").equals(formId)
                        && !Boolean.TRUE.equals(map.get("isdel"))).findFirst();
        if (first.isPresent()) {
            Object newValue = first.get().get("newvalue");
            if (newValue != null && HRStringUtils.isNotEmpty(String.valueOf(newValue))) {
                attachments =
                        AttachmentServiceHelper.getAttachments(formId, newValue, attachKey, getView() instanceof IMobileView);
            }
        }
        for (Map<String, Object> attachmentMap : attachments) {
            attachmentMap.put("visible", "1111");
        }
        AttachmentPanel attachmentEdit = this.getView().getControl(attachKey);
        // Without a panel of that key, nothing is pushed or cached.
        if (attachmentEdit == null) {
            return;
        }
        // The list is pushed straight to the client's "v" property and also cached under
        // attachKey.
        IClientViewProxy proxy = (IClientViewProxy) attachmentEdit.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(attachmentEdit.getKey(), "v", attachments);
        this.getView().getPageCache().put(attachKey, SerializationUtils.toJsonString(attachments));
        // 缓存附件到编辑态的缓存
        String cacheJsonString = getPageCache().get("TampAttCache" + this.getView().getPageId());
        Map<String, Object> attachmentInfo =
                StringUtils.isNotEmpty(cacheJsonString) ? (Map<String, Object>) SerializationUtils.fromJsonString(cacheJsonString, Map.class) : new HashMap<>();
        attachmentInfo.put(attachKey, attachments);
        cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
        this.getPageCache().put("TampAttCache" + this.getView().getPageId(), cacheJsonString);
    }

    /**
     * Type "0" saves only changed records. An empty map, or a single "-3" record of entityName,
     * counts as success without calling the service. With closeView true, the result goes to
     * closeView; otherwise it is only returned.
     */
    protected Map<String, Object> invokeSaveOrUpdate(IFormView view, Map<String, DynamicObjectCollection> attachMap, boolean closeView,
                                                     String entityName, String type) {
        // 只保留字段值发生变化的数据
        if ("0".equals(type)) {
            attachMap = handlerFieldValueChange(attachMap, null);
        }
        // 调用保存
        Map<String, Object> resultMap = null;
        if (attachMap == null || attachMap.size() == 0) {
            HashMap<String, Object> retMap = new HashMap<>();
            retMap.put("success", Boolean.TRUE);
            if (!closeView) {
                return retMap;
            } else {
                closeView(view, retMap, view.getParentView());
            }
            return retMap;
        }
        // 持久DY为特殊逻辑处理不需要转历史的数据
        if (!entityName.equals("across_entity") && attachMap != null && attachMap.size() == 1 &&
                attachMap.get(entityName).size() == 1 &&
                "-3".equals(attachMap.get(entityName).get(0).getString("datastatus"))) {
            HashMap<String, Object> retMap = new HashMap<>();
            retMap.put("success", Boolean.TRUE);
            if (!closeView) {
                return retMap;
            } else {
                closeView(view, retMap, view.getParentView());
            }
            return retMap;
        }
        // The sync check runs before the save, against the person id from the custom params.
        Long personId = HRJSONUtils.getLongValOfCustomParam(view.getFormShowParameter().getCustomParam("person"));
        boolean syncFlag = AttacheHandlerService.getInstance().validateSyncFieldsUpdateChange(attachMap, personId, true);
        try {
            // Updated bo ids are collected before the save and later passed with the form id to
            // the change record.
            Set<Long> updateBoIds = BusinessUtils.getUpdateBoIdGenPkId(attachMap, true);
            logger.info(MessageFormat.format("entityName[{0}] invokeSaveOrUpdate", entityName));
            resultMap = AttacheHandlerService.getInstance().invokeSaveOrUpdate(attachMap);
            logger.info(
                    MessageFormat.format("entityName[{0}] invokeSaveOrUpdate result:[{1}]", entityName, resultMap));
            if (syncFlag) {
                AttacheHandlerService.getInstance().sendChangeInfoSyncToSysUser(Collections.singletonList(personId));
            }
            // The real form id is looked up under "pagenumber" for across_entity and
            // "dialogpagenumber" otherwise.
            String tmpFormId = "dialogpagenumber";
            if ("across_entity".equals(entityName)) {
                tmpFormId = "pagenumber";
            }
            String formId = AttacheHandlerService.getInstance().getRealFormId(view, tmpFormId, false);
            AttacheHandlerService.getInstance().sendHpfsChgSaveOrUpdateRecord(attachMap, updateBoIds, formId);
        } catch (Exception exc) {
            logger.error("AttachInvokeSaveException==", exc);
            view.showErrorNotification(
                    ResManager.loadKDString("保存失败：调用中台服务异常，请联系管理员。", "AbstractFormDrawEdit_3", "sdk-hr"));
            return resultMap;
        }
        // 返回结果
        if (!closeView) {
            return resultMap;
        } else {
            closeView(view, resultMap, view.getParentView());
        }
        return resultMap;
    }

    /**
     * For each entity, compares current page values with the old values cached under
     * "<entity>oldDbData" for the fields listed under "<entity>queryFields". An entity missing
     * either cache entry is kept whole. A record is kept at its first differing field, and
     * entities left with no records are dropped.
     */
    private Map<String, DynamicObjectCollection> handlerFieldValueChange(Map<String, DynamicObjectCollection> attachMap, String acrossEntity) {
        Map<String, DynamicObjectCollection> retMap = new HashMap<>(16);
        for (Map.Entry<String, DynamicObjectCollection> entry : attachMap.entrySet()) {
            String tempName = entry.getKey();
            DynamicObjectCollection dynamics = attachMap.get(tempName);
            DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
            IPageCache pageCache = getView().getPageCache();
            String content = pageCache.get(tempName + "oldDbData");
            String fields = pageCache.get(tempName + "queryFields");
            if (HRStringUtils.isEmpty(content) || HRStringUtils.isEmpty(fields)) {
                retMap.put(tempName, dynamics);
                continue;
            }
            Map<String, Object> pageDbData = (Map<String, Object>) SerializationUtils.fromJsonString(content, Map.class);
            List<String> queryFields = (List<String>) SerializationUtils.fromJsonString(fields, List.class);
            // Values are read from the page's data entity, not from each record, so every record
            // of an entity is compared against the same page values.
            DynamicObject dataEntity = getModel().getDataEntity();
            for (DynamicObject dynamicObject : dynamics) {
                DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
                for (String field : queryFields) {
                    IDataEntityProperty property = properties.get(field);
                    if (property == null) {
                        continue;
                    }
                    String baseName = property.getName();
                    String name = property.getName();
                    boolean readOnly = property.getReadOnly();
                    boolean contKey;
                    // With acrossEntity set, old values and page fields are keyed "entity-field";
                    // the callers here pass null, so plain names are used.
                    if (HRStringUtils.isNotEmpty(acrossEntity)) {
                        contKey = pageDbData.containsKey(tempName + "-" + name);
                        baseName = tempName + "-" + baseName;
                        name = tempName + "-" + name;
                    } else {
                        contKey = pageDbData.containsKey(name);
                    }
                    // 无旧值或只读的字段不参与比较
                    if (!contKey || readOnly) {
                        continue;
                    }
                    // Basedata properties are compared through their "_id" value on the page.
                    if (DynamicObject.class.equals(property.getPropertyType())) {
                        baseName = baseName + "_id";
                    }
                    boolean sameWord = false;
                    // A comparison that throws leaves sameWord false, so the record is treated as
                    // changed and kept.
                    try {
                        sameWord = CommonUtil.customObjectEquals(dataEntity.get(baseName), pageDbData.get(name), "yyyy-MM-dd");
                    } catch (Exception exc) {
                        logger.error("handlerFieldValueChange", tempName);
                        logger.error("handlerFieldValueChangeException", exc);
                    }
                    if (!sameWord) {
                        dynamicObjects.add(dynamicObject);
                        break;
                    }
                }
                logger.info(MessageFormat.format("recordDataChanged==={0}==={1}", tempName, getModel().getDataChanged()));
            }
            if (dynamicObjects.size() > 0) {
                retMap.put(tempName, dynamicObjects);
            }
        }
        return retMap;
    }

}
