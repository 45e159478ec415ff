/*
 * Builds the field descriptors for a mobile form and, after a save, stores the form's uploaded
 * attachments on the saved record. formatFlexFields turns a group's raw field maps into
 * DrawFormFieldDto objects and gets combo options from getComboItemMap, fed either by tabList or
 * by the "params" custom parameter. successAfterSave settles the record's primary key and hands
 * off to saveAttachments. saveAttachments reads the upload list from the page cache and overlays
 * edited names. It then either writes the attachments straight to the record or, when an audited
 * attachment field applies, stores them under freshly generated ids and tracks them in the home
 * page "entrycache". saveAttachments dereferences tabList, so it must be non-null before any save
 * path runs.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.constants.DynConfigConstants;
import kd.sdk.hr.hspm.common.constants.ScheduleDrawConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.ComboItemUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

/**
 * Mobile form plugin that subclasses extend; it reads layout from tabList and shares state with
 * them only through that field, the page cache and the home page cache.
 */
public class ManFileFormMobileCommonPlugin extends AbstractMobFormPlugin implements AfterF7SelectListener, DynConfigConstants, ScheduleDrawConstants, UploadListener {

    private static final Log logger = LogFactory.getLog(ManFileFormMobileCommonPlugin.class);

    /**
     * Tab layout map with a "groups" list (each group holding a "fields" list of maps) and a
     * "groupname" that keys the home page entry cache; null until set.
     */
    protected Map<String, Object> tabList = null;

    /**
     * Compared with DrawFormFieldDto.getClassSimpleName() in saveAttachments to pick out
     * attachment fields.
     */
    protected static String ATTACHMENT_PROP = "AttachmentProp";

    /**
     * Reads the group's "fields" list and keeps every field when getFlexFields() is empty;
     * otherwise it keeps only fields whose "number" appears in any of the flex lists. For example,
     * flex lists holding only "a" and "c" keep fields a and c and drop b. The stream keeps the
     * input order.
     */
    public List<DrawFormFieldDto> formatFlexFields(Map<String, Object> group) {
        List<Map<String, Object>> fields = (List<Map<String, Object>>) group.get("fields");

        List<String> allFieldNameList = new ArrayList();
        Map<String, List<DrawFormFieldDto>> flexFieldsMap = this.getFlexFields();
        boolean empty = CollectionUtils.isEmpty(flexFieldsMap);
        if (!empty) {
            flexFieldsMap.forEach((key, flexFieldList) -> {
                flexFieldList.stream().map(DrawFormFieldDto::getField).forEach(allFieldNameList::add);
            });
        }
        // The empty flag is captured once, so an empty flex map turns the filter into a
        // pass-through.
        return fields.stream().filter((field) -> {
            return empty || allFieldNameList.contains(field.get("number"));
        }).map((field) -> {
            Object fieldName = field.get("number");
            String entityName = (String) field.get("pnumber");
            String trueField = String.valueOf(fieldName);
            if (entityName.equals("hrpi_pereduexpcert")) {
            }
            // Missing "maxcount", "scale" and "precision" default to 0; present values go through
            // toString and Integer.parseInt, so "2" gives 2 and a non-numeric value throws
            // NumberFormatException. Combo options are looked up by the full field number in a map
            // that getComboItemMap rebuilds for every field. They are null for non-combo fields.
            DrawFormFieldDto drawFormFieldDto = (new DrawFormFieldDto()).setField((String) fieldName).setMaxCount(field.get("maxcount") != null ? Integer.parseInt(field.get("maxcount").toString()) : 0).setMaxSize(field.get("max")).setMinSize(field.get("min")).setScale(field.get("scale") != null ? Integer.parseInt(field.get("scale").toString()) : 0).setPrecision(field.get("precision") != null ? Integer.parseInt(field.get("precision").toString()) : 0).setName(field.get("displayname")).setClassSimpleName(FieldTypeEnum.geCodeByFieldType(field.get("type")).getCodeSimpleName()).setLock((Boolean) field.get("isedit")).setMustInput((Boolean) field.get("isrequired")).setFireUptEvt(true).setOrigPageId(entityName).setComboItemList((List) this.getComboItemMap(this.getTabListForComboItem()).get(trueField)).setBaseEntityId(field.get("refkey")).setTableName(field.get("tablename")).setHasEmptyText(true).setIsAudit((Boolean) field.get("isaudit"));
            // Extension point applied last, so an override sees a fully populated descriptor.
            this.setFieldFullLine(field, drawFormFieldDto);
            return drawFormFieldDto;
        }).collect(Collectors.toList());
    }

    /**
     * Two education-experience entities carry their layout in the JSON "params" custom parameter
     * instead of tabList. For them the JSON is parsed on every call; every other entity gets
     * tabList as is, which may be null.
     */
    private Map<String, Object> getTabListForComboItem() {
        if (!this.getView().getEntityId().equals("hspm_pereduexp_mdg") && !this.getView().getEntityId().equals("hspm_pereduexp_pdg")) {
            return this.tabList;
        } else {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String tabInfo = (String) formShowParameter.getCustomParam("params");
            return (Map) SerializationUtils.fromJsonString(tabInfo, Map.class);
        }
    }

    /**
     * Empty by default; subclasses override it to adjust the descriptor's layout from the raw
     * field map.
     */
    protected void setFieldFullLine(Map<String, Object> field, DrawFormFieldDto drawFormFieldDto) {
    }

    /**
     * Collects combo options for every combo field in every group, keyed by the field's full
     * "number". ComboItemUtil receives the parent entity "pnumber" and a derived property name. A
     * null or empty tabList, or no groups, gives an empty map, and groups without fields are
     * skipped.
     */
    protected Map<String, List<ComboItem>> getComboItemMap(Map<String, Object> tabList) {
        Map<String, List<ComboItem>> map = new HashMap(16);
        if (tabList != null && !CollectionUtils.isEmpty((List) tabList.get("groups"))) {
            List<Map<String, Object>> groups = (List) tabList.get("groups");
            for (Map<String, Object> group : groups) {
                List<Map<String, Object>> fields = (List) group.get("fields");
                if (CollectionUtils.isEmpty(fields)) {
                    continue;
                }

                for (Map<String, Object> field : fields) {
                    if (FieldTypeEnum.COMBO.getType().equals(field.get("type"))) {
                        String number = (String) field.get("number");
                        String pnumber = (String) field.get("pnumber");
                        String getNumber = "";
                        // For a "businessstatus" number only the part before the first dash is
                        // kept, though the dash rules below decide the final name whenever a dash
                        // is present.
                        if (number.contains("businessstatus")) {
                            getNumber = number.split("-")[0];
                        } else {
                            getNumber = number;
                        }

                        // Cross-entity fields use the text after the first dash, others the text
                        // before it. For example, "xx-yy" gives "yy" when "across_entity" is set
                        // and "xx" when it is not; a number without a dash is used whole.
                        if (field.get("across_entity") != null && number.contains("-")) {
                            getNumber = number.substring(number.indexOf("-") + 1);
                        } else if (number.contains("-")) {
                            getNumber = number.substring(0, number.indexOf("-"));
                        }

                        // Fields lacking a number or parent entity are left out, so the lookup in
                        // formatFlexFields gives null for them.
                        if (HRStringUtils.isNotEmpty(number) && HRStringUtils.isNotEmpty(pnumber)) {
                            map.put(number, ComboItemUtil.getComboItem(pnumber, getNumber));
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Reads the attachment panel key from the page parameters; it is null when the parameter is
     * absent.
     */
    protected String getAttachmentKey() {
        Map<String, String> pageParams = this.getPageParams();
        return (String) pageParams.get("attachmentpanelap_std");
    }

    /**
     * Runs only when resultMap's "success" is true. When resultMap has no "data", a non-zero
     * "pkid" custom parameter replaces pkValue. The certificate form uses "hrpi_pereduexpcertpkid"
     * instead. Any exception in this path is logged and shown to the user as an error
     * notification, not rethrown.
     */
    protected void successAfterSave(Object pkValue, Map<String, Object> resultMap, String attachKey, String formId) {
        if ((Boolean) resultMap.get("success")) {
            try {
                if (resultMap.get("data") == null) {
                    Object customParam = this.getView().getFormShowParameter().getCustomParam("pkid");
                    // For example, a "pkid" of "123" becomes 123L; a missing parameter gives 0,
                    // which leaves pkValue unchanged.
                    Long pkid = customParam == null ? 0L : Long.valueOf(customParam.toString());
                    if (formId.equals("hrpi_pereduexpcert")) {
                        Object certId = this.getView().getFormShowParameter().getCustomParam("hrpi_pereduexpcertpkid");
                        pkid = certId == null ? 0L : Long.valueOf(certId.toString());
                    }

                    if (pkid != null && pkid != 0L) {
                        pkValue = pkid;
                    }
                }

                // The key is compared as text, so both a null pkValue and a value that prints as
                // "0" fall to the branch that takes the id from the save result.
                if (pkValue != null && !String.valueOf(pkValue).equals("0")) {
                    this.saveAttachments(formId, Long.parseLong(pkValue.toString()), attachKey);
                } else {
                    // "data" is a list of maps whose "ids" entry is a list of longs; the first id
                    // of the last map is used. For example, [{ids:[5]}, {ids:[9,10]}] gives 9.
                    List<HashMap<String, List<Long>>> data = (List) resultMap.get("data");
                    Long updateId = data.get(data.size() - 1).get("ids").get(0);
                    this.saveAttachments(formId, updateId, attachKey);
                    // Only this new-record branch refreshes related rows, after the attachments
                    // are stored.
                    this.refreshRelationData(formId, updateId);
                }
            } catch (Exception exp) {
                this.getView().showErrorNotification(ResManager.loadKDString("附件保存异常，请联系管理员。", "AbstractFormDrawEdit_11", "sdk-hr", new Object[0]));
                logger.error("percre attachment save error:", exp);
            }
        }

    }

    /**
     * Acts only for the education-experience and certificate forms, only in ADDNEW status, and
     * only when the form has the flag field ("ishighestdegree" or "ismajor"). It loads the saved
     * record by updateId and gets the person's related rows from BusinessUtils. It then passes
     * them to updateAttachData.
     */
    private void refreshRelationData(String formId, Long updateId) {
        if (formId.equals("hrpi_pereduexp") || formId.equals("hrpi_percre")) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (status.equals(OperationStatus.ADDNEW)) {
                if (!formId.equals("hrpi_pereduexp") || this.isFieldExist("ishighestdegree")) {
                    if (!formId.equals("hrpi_percre") || this.isFieldExist("ismajor")) {
                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formId);
                        DynamicObject newDynamicObject = serviceHelper.generateEmptyDynamicObject();
                        DynamicObject oldDynamicObject = serviceHelper.loadSingle(updateId);
                        HRDynamicObjectUtils.copy(oldDynamicObject, newDynamicObject);
                        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                        // The highest-degree flag is read from the model as the text "0" or "1";
                        // any other value matches neither branch and nothing is refreshed.
                        if (formId.equals("hrpi_pereduexp") && this.getModel().getValue("ishighestdegree").equals("0")) {
                            BusinessUtils.addHighestDegree(serviceHelper, oldDynamicObject.getLong("person.id"), dynamicObjectCollection, oldDynamicObject);
                            this.updateAttachData("hrpi_pereduexp", this.getView(), dynamicObjectCollection, false);
                        } else if (formId.equals("hrpi_pereduexp") && this.getModel().getValue("ishighestdegree").equals("1")) {
                            BusinessUtils.openHighestDegree(serviceHelper, oldDynamicObject.getLong("person.id"), dynamicObjectCollection);
                            // If the only row returned is the record just saved (its boid equals
                            // updateId), it is dropped so updateAttachData does not receive that
                            // record.
                            if (dynamicObjectCollection.size() == 1 && ((DynamicObject) dynamicObjectCollection.get(0)).getLong("boid") == updateId) {
                                dynamicObjectCollection.remove(0);
                            }

                            this.updateAttachData("hrpi_pereduexp", this.getView(), dynamicObjectCollection, false);
                        } else if (formId.equals("hrpi_percre") && !this.getModel().getDataEntity().getBoolean("ismajor")) {
                            BusinessUtils.addMajorDegree(serviceHelper, oldDynamicObject.getLong("person.id"), dynamicObjectCollection, oldDynamicObject);
                            this.updateAttachData("hrpi_percre", this.getView(), dynamicObjectCollection, false);
                        } else if (formId.equals("hrpi_percre") && this.getModel().getDataEntity().getBoolean("ismajor")) {
                            BusinessUtils.openMajor(serviceHelper, oldDynamicObject.getLong("person.id"), dynamicObjectCollection);
                            // Rows sharing the saved record's boid are removed before the check
                            // that follows.
                            Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator();

                            while (iterator.hasNext()) {
                                DynamicObject dynamicObject = iterator.next();
                                if (dynamicObject.getLong("boid") == oldDynamicObject.getLong("boid")) {
                                    iterator.remove();
                                }
                            }

                            if (dynamicObjectCollection.size() == 1 && ((DynamicObject) dynamicObjectCollection.get(0)).getLong("boid") == updateId) {
                                dynamicObjectCollection.remove(0);
                            }

                            this.updateAttachData("hrpi_percre", this.getView(), dynamicObjectCollection, false);
                        }

                    }
                }
            }
        }
    }

    /**
     * pageId names the entity, pkId the record and attachKey the page cache entry holding the
     * uploaded list as JSON. For the certificate form the persisted attachment key comes from the
     * cached "certAttachmentKey", while attachKey is still used for the page cache lookups.
     */
    private void saveAttachments(String pageId, Long pkId, String attachKey) {
        String originalAttachmentKey = attachKey;
        if ("hrpi_pereduexpcert".equals(pageId)) {
            originalAttachmentKey = (String) this.getPageCache().get("certAttachmentKey");
        }

        String attachJsonString = (String) this.getPageCache().get(attachKey);
        // Nothing happens when the key or its cached upload list is empty.
        if (!HRStringUtils.isEmpty(attachJsonString) && !HRStringUtils.isEmpty(attachKey)) {
            List<Map<String, Object>> attachments = (List) SerializationUtils.fromJsonString(attachJsonString, List.class);
            // The temp cache entry "TampAttCache" plus page id maps attachment keys to lists of
            // edited attachments. Each uploaded attachment with a matching "uid" takes that
            // entry's name and description. For example, uid u1 named "a.pdf" becomes "cv.pdf" if
            // the temp entry for u1 says so.
            String cacheJsonString = (String) this.getPageCache().get("TampAttCache" + this.getView().getPageId());
            if (StringUtils.isNotBlank(cacheJsonString) && !StringUtils.isEmpty(cacheJsonString)) {
                Map<String, Object> attachmentInfo = (Map) SerializationUtils.fromJsonString(cacheJsonString, Map.class);
                List<Map<String, Object>> tempAtts = (List) attachmentInfo.get(attachKey);
                if (tempAtts != null) {
                    Iterator attachmentIterator = attachments.iterator();

                    while (attachmentIterator.hasNext()) {
                        Map<String, Object> attachment = (Map) attachmentIterator.next();
                        Iterator tempAttIterator = tempAtts.iterator();

                        while (tempAttIterator.hasNext()) {
                            Map<String, Object> tempAtt = (Map) tempAttIterator.next();
                            if (attachment.get("uid").equals(tempAtt.get("uid"))) {
                                attachment.put("name", tempAtt.get("name"));
                                attachment.put("description", tempAtt.get("description"));
                            }
                        }
                    }
                }
            }

            // Attachments already stored for this record under the persisted key; they are
            // compared with the upload list below.
            List<Map<String, Object>> oldAttachments = AttachmentServiceHelper.getAttachments(pageId, pkId, originalAttachmentKey, false);
            Iterator oldAttachmentIterator = oldAttachments.iterator();

            while (oldAttachmentIterator.hasNext()) {
                Map<String, Object> attachmentMap = (Map) oldAttachmentIterator.next();
                attachmentMap.put("visible", "1111");
            }

            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // URLs are reset only when both the stored and the uploaded lists are non-empty.
            if (!CollectionUtils.isEmpty(oldAttachments) && !CollectionUtils.isEmpty(attachments)) {
                Iterator newAttachmentIterator = attachments.iterator();

                while (newAttachmentIterator.hasNext()) {
                    Map<String, Object> attachment = (Map) newAttachmentIterator.next();
                    BusinessUtils.reSetAttachmentUrl(attachmentFileService, tempFileCache, attachment);
                }
            }

            // attachmentInfo holds the same list object as attachments, so the in-place URL
            // replacements below also change what invokeAttachment writes.
            Map<String, Object> attachmentInfo = new HashMap(16);
            attachmentInfo.put(originalAttachmentKey, attachments);
            AttacheHandlerService attachmentHandler = AttacheHandlerService.getInstance();
            // Uids the user removed, cached as a JSON set; an empty entry leaves the set empty.
            String removeUidString = (String) this.getPageCache().get("removeUid");
            Set<String> removeUidSet = new HashSet();
            if (!HRStringUtils.isEmpty(removeUidString)) {
                removeUidSet = (Set) SerializationUtils.fromJsonString(removeUidString, Set.class);
            }

            // Pending entries of the audited path are kept in the home page cache under groupname
            // plus "-entrycache", so they outlive this mobile page.
            String entrycache = (String) PageCacheUtils.getHomePageCache(this.getView()).get(this.tabList.get("groupname") + "-" + "entrycache");
            List<HashMap<String, Object>> collection = new ArrayList();
            if (HRStringUtils.isNotEmpty(entrycache)) {
                collection = (List) SerializationUtils.fromJsonString(entrycache, List.class);
            }

            HRBaseServiceHelper helper = new HRBaseServiceHelper(pageId);
            // Field descriptors come from "params". The two education-experience entities use
            // "expParams" instead, and anyMatch records whether any certificate field from the
            // cached "attachParams" is audited.
            List<DrawFormFieldDto> drawFormFields = this.getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("params"));
            boolean anyMatch = false;
            if (this.getView().getEntityId().equals("hspm_pereduexp_mdg") || this.getView().getEntityId().equals("hspm_pereduexp_pdg")) {
                drawFormFields = this.getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("expParams"));
                String attachParams = this.getView().getPageCache().get("attachParams");
                List<DrawFormFieldDto> certFieldList = this.getAllFieldList(attachParams);
                anyMatch = certFieldList.stream().anyMatch((field) -> {
                    return field.isIsAudit();
                });
            }

            // Counts audited attachment fields that belong to this entity; any hit routes the save
            // through the pending path.
            long count = drawFormFields.stream().filter((dto) -> {
                return dto.getClassSimpleName().equals(ATTACHMENT_PROP)
                    && dto.isIsAudit()
                    && dto.getOrigPageId().equals(pageId);
            }).count();
            // Direct path, taken when no audited attachment field applies to this entity. The
            // certificate form is excluded whenever any certificate field is audited. Removed uids
            // are deleted and the full list is written to pkId itself.
            if (count <= 0L && (!anyMatch || !"hrpi_pereduexpcert".equals(pageId))) {
                removeUidSet.forEach((uid) -> {
                    attachmentHandler.invokeRemoveAttachment(pageId, pkId, uid);
                });
                Iterator entryIterator = attachmentInfo.entrySet().iterator();

                while (entryIterator.hasNext()) {
                    Map.Entry<String, Object> entry = (Map.Entry) entryIterator.next();
                    List<Map<String, Object>> attachmentList = (List) entry.getValue();

                    for (int i = 0; i < attachmentList.size(); ++i) {
                        // URLs containing "tempfile" are used as they are; any other URL is
                        // replaced by the first entry from BusinessUtils.getTempUrl.
                        if (!attachmentList.get(i).get("url").toString().contains("tempfile")) {
                            Map<String, Object> attachObj = attachmentList.get(i);
                            List<Map<String, Object>> tempAt = BusinessUtils.getTempUrl(helper.getEntityName(), attachObj);
                            attachmentList.set(i, tempAt.get(0));
                        }
                    }
                }

                attachmentHandler.invokeAttachment(pageId, pkId, "", attachmentInfo);
            } else if (!CollectionUtils.isEmpty(oldAttachments) || !CollectionUtils.isEmpty(attachments)) {
                String finalOriginalAttachmentKey = originalAttachmentKey;
                // Keeps cache entries for this record and field not marked deleted; "dataid" is
                // cast to Long, so entries must store it as a Long.
                List<HashMap<String, Object>> cacheList = (List<HashMap<String, Object>>) collection.stream()
                    .filter(
                        (map) -> pkId.longValue() == ((Long) map.get("dataid")).longValue()
                            && finalOriginalAttachmentKey.equals(map.get("fieldname"))
                            && !Boolean.TRUE.equals(map.get("isdel")))
                    .collect(Collectors.toList());
                // A pending copy is tried first. When there is none, or its uids differ from the
                // upload list, the upload is compared with the stored attachments instead.
                if (cacheList.size() <= 0 || !this.toModifyNameAndDesc(pageId, pkId, originalAttachmentKey, attachments, attachmentFileService, tempFileCache, attachmentInfo, cacheList)) {
                    long tempOldId;
                    // Same count, with all uploaded uids already stored, means only names or
                    // descriptions can differ, so these are updated on pkId and the method returns
                    // without new ids.
                    if (oldAttachments.size() == attachments.size()) {
                        List<Object> oldUidList = (List) oldAttachments.stream().map((old) -> {
                            return old.get("uid");
                        }).collect(Collectors.toList());
                        List<Object> uidList = (List) attachments.stream().map((old) -> {
                            return old.get("uid");
                        }).collect(Collectors.toList());
                        if (oldUidList.containsAll(uidList)) {
                            this.modifyNameAndDesc(pageId, attachments, attachmentFileService, tempFileCache, attachmentInfo, attachmentHandler, oldAttachments, pkId);
                            return;
                        }
                    }

                    // Otherwise the upload is stored under a fresh id. The stored attachments, if
                    // any, are copied under a second fresh id, and tempOldId stays 0 when there
                    // are none. addMapToCollect then records pkId, the key and both ids in the
                    // entry cache list.
                    long tempNewId = ORM.create().genLongId(pageId);
                    tempOldId = 0L;

                    for (int i = 0; i < attachments.size(); ++i) {
                        if (!((Map) attachments.get(i)).get("url").toString().contains("tempfile")) {
                            Map<String, Object> attachObj = (Map) attachments.get(i);
                            List<Map<String, Object>> tempAt = BusinessUtils.getTempUrl(helper.getEntityName(), attachObj);
                            attachments.set(i, tempAt.get(0));
                        }
                    }

                    // attachmentInfo carries the list converted just above because both share one
                    // list object.
                    attachmentHandler.invokeAttachment(pageId, tempNewId, "", attachmentInfo);
                    if (!CollectionUtils.isEmpty(oldAttachments)) {
                        tempOldId = ORM.create().genLongId(pageId);
                        List<Map<String, Object>> mapList = new ArrayList();
                        Iterator oldAttachmentUrlIterator = oldAttachments.iterator();

                        while (oldAttachmentUrlIterator.hasNext()) {
                            Map<String, Object> oldAttachment = (Map) oldAttachmentUrlIterator.next();
                            List<Map<String, Object>> newUrlList = BusinessUtils.getTempUrl(helper.getEntityName(), oldAttachment);
                            mapList.addAll(newUrlList);
                        }

                        Map<String, Object> attachmentInfoOld = new HashMap(16);
                        attachmentInfoOld.put(originalAttachmentKey, mapList);
                        attachmentHandler.invokeAttachment(pageId, tempOldId, "", attachmentInfoOld);
                    }

                    this.addMapToCollect(pkId, originalAttachmentKey, tempNewId, tempOldId, collection, helper.getEntityName());
                }
            } else {
                // With nothing stored or uploaded, stale pending data for this record and key
                // goes; the cache key itself is removed once no entries remain.
                this.removeDataIfNeedUpdate(collection, pkId, originalAttachmentKey);
                if (collection.size() > 0) {
                    PageCacheUtils.getHomePageCache(this.getView())
                        .put(this.tabList.get("groupname") + "-" + "entrycache", SerializationUtils.toJsonString(collection));
                } else {
                    PageCacheUtils.getHomePageCache(this.getView())
                        .remove(this.tabList.get("groupname") + "-" + "entrycache");
                }
            }

        }
    }

    /**
     * Returns true when the uploaded uids and those of the pending copy form the same set; the
     * pending copy's name and description changes are then applied and no new ids are needed. With
     * no pending entry both lists start empty. An empty upload then still returns true, and
     * modifyNameAndDesc writes nothing because tempPkId stays 0.
     */
    private boolean toModifyNameAndDesc(String pageId, Long pkId, String originalAttachmentKey, List<Map<String, Object>> attachments, FileService attachmentFileService, TempFileCache tempFileCache, Map<String, Object> attachmentInfo, List<HashMap<String, Object>> cacheList) {
        AttacheHandlerService attachmentHandler = AttacheHandlerService.getInstance();
        long tempPkId = 0L;
        List<Object> oldUidList = new ArrayList();
        List<Map<String, Object>> cacheAttachments = new ArrayList();
        List<HashMap<String, Object>> dataList = new ArrayList();
        this.getDataId(pkId, cacheList, dataList);
        if (!CollectionUtils.isEmpty(dataList)) {
            // "newvalue" goes through String.valueOf, so it may be stored as a Long or a numeric
            // string.
            tempPkId = Long.parseLong(String.valueOf(dataList.get(0).get("newvalue")));
            cacheAttachments = AttachmentServiceHelper.getAttachments(pageId, tempPkId, originalAttachmentKey, false);
            if (!CollectionUtils.isEmpty(cacheAttachments)) {
                oldUidList = (List) cacheAttachments.stream().map((old) -> {
                    return old.get("uid");
                }).collect(Collectors.toList());
            }
        }

        List<Object> uidList = (List) attachments.stream().map((old) -> {
            return old.get("uid");
        }).collect(Collectors.toList());
        if (oldUidList.containsAll(uidList) && uidList.containsAll(oldUidList)) {
            this.modifyNameAndDesc(pageId, attachments, attachmentFileService, tempFileCache, attachmentInfo, attachmentHandler, cacheAttachments, tempPkId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends to dataList at most one entry, the first whose "dataid" is a Long equal to pkId;
     * entries with other dataid types are skipped.
     */
    private void getDataId(Long pkId, List<HashMap<String, Object>> cacheList, List<HashMap<String, Object>> dataList) {
        Iterator cacheIterator = cacheList.iterator();

        while (cacheIterator.hasNext()) {
            HashMap<String, Object> temp = (HashMap) cacheIterator.next();
            Object dataIdObj = temp.get("dataid");
            if (dataIdObj instanceof Long) {
                Long dataId = (Long) dataIdObj;
                if (dataId.equals(pkId)) {
                    dataList.add(temp);
                    break;
                }
            }
        }

    }

    /**
     * Indexes both lists by "uid"; Collectors.toMap throws IllegalStateException if a list repeats
     * a uid. For each uploaded attachment whose name or description differs from the stored copy,
     * per nameAndDescEquals, its URL is reset and "lastModified" gets the current user id. The
     * whole attachmentInfo is then written to tempPkId, which is skipped when tempPkId is 0.
     */
    private void modifyNameAndDesc(String pageId, List<Map<String, Object>> attachments, FileService attachmentFileService, TempFileCache tempFileCache, Map<String, Object> attachmentInfo, AttacheHandlerService attachmentHandler, List<Map<String, Object>> cacheAttachments, long tempPkId) {
        long currUserId = RequestContext.get().getCurrUserId();
        Map<Object, Map<String, Object>> newAttMap = (Map) attachments.stream().collect(Collectors.toMap((old) -> {
            return old.get("uid");
        }, (old) -> {
            return old;
        }));
        Map<Object, Map<String, Object>> cacheAttMap = (Map) cacheAttachments.stream().collect(Collectors.toMap((old) -> {
            return old.get("uid");
        }, (old) -> {
            return old;
        }));
        Iterator entryIterator = newAttMap.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<Object, Map<String, Object>> entryMap = (Map.Entry) entryIterator.next();
            if (!this.nameAndDescEquals(cacheAttMap, entryMap)) {
                Map<String, Object> attMapInfo = (Map) entryMap.getValue();
                BusinessUtils.reSetAttachmentUrl(attachmentFileService, tempFileCache, attMapInfo);
                attMapInfo.put("lastModified", currUserId);
                if (tempPkId != 0L) {
                    attachmentHandler.invokeAttachment(pageId, tempPkId, "", attachmentInfo);
                }
            }
        }

    }

}
