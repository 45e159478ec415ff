/*
 * Runs the edit form for a person's credential record: which fields and image slots appear depends
 * on the chosen credential type, and some fields are filled from the person's default properties
 * or from OCR. afterBindData and a credential type change both go through setVisibleByType. That
 * method builds the visible field set, hides and clears the other columns, refills defaults from
 * the page cache, relabels the image slots and records ignored fields under "cacheingore".
 * propertyChanged reacts to person, type, image, number and term edits, keeping type and
 * default-property state in the page cache between events. doOperationWithAttachment keeps
 * attachments only for the types in the "other" list.
 */
package kd.hr.hspm.formplugin.web.infoclassify.percre;

import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.service.infoclassify.IPercreService;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.business.util.FileViewUtil;
import kd.hr.hspm.business.util.HpfsParamUtil;
import kd.hr.hspm.business.util.UniquenessCheckUtil;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;
import kd.hr.hspm.common.entity.ocr.IdCardBackResult;
import kd.hr.hspm.common.entity.ocr.IdCardFrontResult;
import kd.hr.hspm.formplugin.web.schedule.utils.PercreFieldUtils;
import kd.sdk.hr.hpfs.business.service.ocr.HROcrValidateServiceHelper;
import kd.sdk.hr.hspm.business.helper.BasedataHelper;
import kd.sdk.hr.hspm.common.constants.HspmCommonConstants;
import kd.sdk.hr.hspm.common.dto.InfoClassifyEntityKeyDTO;
import kd.sdk.hr.hspm.common.entity.InfoclassifyPercreField;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.common.utils.InfoClassifyPercreFieldUtil;
import kd.sdk.hr.hspm.formplugin.infoclassify.InfoClassifyAttachmentEditPlugin;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.drawutil.ApCreateUtils;

/**
 * 个人证件编辑界面插件
 */
public class PercreEditPlugin extends InfoClassifyAttachmentEditPlugin {

    /**
     * Used only to log raw OCR results and date parse failures in the two OCR refresh methods.
     */
    private static final Log LOGGER = LogFactory.getLog(PercreEditPlugin.class);

    /**
     * Every type-dependent column; any key here that is not in the current show list is hidden and
     * reported as ignored.
     */
    private static final Set<String> ALL_COLUMN = Collections.unmodifiableSet(Sets.newHashSet(
            // 证件类型
            "credentialstype",
            "number",
            "expirationdate", "countrycode", "issuingauthor",
            "issuedate", "isnofixedterm", "birthplace", "idcardaddress",
            "birthday", "lastnameen", "firstnameen", "lastnamecn",
            "firstnamecn", "nationality", "isidentity", "ismajor",
            "gender", "issuingplace", "folk", "faceimage", "reverseimage",
            "percardname"));

    /**
     * Same as ALL_COLUMN except credentialstype and ismajor, so a type change wipes all
     * type-specific values but keeps the chosen type and the major flag.
     */
    private static final Set<String> TRIGGER_CLEAN_COLUMN =  Collections.unmodifiableSet(Sets.newHashSet(
            "number",
            "expirationdate", "countrycode", "issuingauthor",
            "issuedate", "isnofixedterm", "birthplace", "idcardaddress",
            "birthday", "lastnameen", "firstnameen", "lastnamecn",
            "firstnamecn", "nationality", "isidentity",
            "gender", "issuingplace", "folk", "faceimage", "reverseimage",
            "percardname"));

    /**
     * Service behind the existence checks, default-property lookup and attachment save or remove
     * calls below.
     */
    private final IPercreService percreService = IPercreService.getInstance();

    /**
     * Field configuration per credential type id, built per plugin instance; a type with no entry
     * falls back to InfoClassifyPercreFieldUtil.DEFAULT_SHOW.
     */
    private final Map<Long, InfoclassifyPercreField> TYPE_FIELD_MAP = InfoClassifyPercreFieldUtil.buildFieldMap();

    /**
     * Type ids handled through the attachment panel: for these the panel is shown, both image
     * labels are hidden and uploaded attachments are kept.
     */
    private final List<Long> TYPE_FIELD_OTHER_LIST = InfoClassifyPercreFieldUtil.buildOtherFieldList();

    /**
     * Page cache key holding the selected person's default properties as JSON, written in the
     * person change and read by resetPercreFieldByPernontspropCache.
     */
    private static final String PERNONTSPROP_CACHE_KEY = "pernontsprop_cache";

    /**
     * On bind, lays out the form for the loaded type with hiddenClean true, so only columns hidden
     * for that type are cleared, then caches the ignored set; in edit mode it also caches the type
     * and may lock ismajor.
     */
    @Override
    public void afterBindData(EventObject e) {
        // A record with no type yields id 0, which has no TYPE_FIELD_MAP entry, so the default
        // show set applies.
        DynamicObject credentialstypeDy = (DynamicObject) getModel().getDataEntity().get("credentialstype");
        long credentialstypeId = HRObjectUtils.isEmpty(credentialstypeDy) ? 0L : credentialstypeDy.getLong("id");

        // 忽略字段set
        Set<String> igSet = new HashSet<>(16);
        this.setVisibleByType(credentialstypeId, igSet, true);
        BusinessUtils.dateChangedAfterSelected(getView(), "isnofixedterm", "expirationdate", true);
        this.getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));

        // Layout clears hidden columns and may fill defaults, which writes to the model; resetting
        // the flag keeps a freshly opened record from counting as edited.
        getModel().setDataChanged(false);

        BillView view = (BillView) this.getView();
        // 隐藏提示
        if (view.getStatus() == OperationStatus.EDIT) {
            getView().setVisible(Boolean.FALSE, "percretips");
            // These cached values are what the credentialstype and image cases compare against and
            // parse later, so an edit form starts with the same state as a newly chosen type.
            if (!HRObjectUtils.isEmpty(credentialstypeDy)) {
                this.getView().getPageCache().put("credentialsTypeName", credentialstypeDy.getString("name"));
                this.getView().getPageCache().put("credentialsTypeNumber", credentialstypeDy.getString("number"));
                this.getView().getPageCache().put("credentialsTypeId", String.valueOf(credentialstypeDy.getLong("id")));
            }
            DynamicObject dataEntity = getModel().getDataEntity();
            Long pkId = (Long) dataEntity.getPkValue();
            long personId = dataEntity.getLong("person.id");
            // Counts the person's other credential records, excluding this one by its primary key.
            int count = percreService.queryOtherExistsByPersonIdAndPkId(personId, pkId);
            boolean ismajor = dataEntity.getBoolean("ismajor");
            // If this is the person's only credential and it is major, ismajor is disabled so it
            // cannot be unchecked; with any other record present it stays editable.
            if (count == 0 && ismajor) {
                getView().setEnable(Boolean.FALSE, "ismajor");
            }
        }

        // Called last, after the page cache and visibility are in place for the parent's own bind
        // handling.
        super.afterBindData(e);
    }


    /**
     * 设置附件
     */
    protected void setAttachment() {
        // Returns quietly when the form has no standard attachment panel.
        AttachmentPanel attachmentpanel =
                (AttachmentPanel) this.getControl("attachmentpanelap_std");
        if (attachmentpanel == null) {
            return;
        }
        // Only a non-empty list is cached, so an empty panel leaves any earlier cached attachment
        // data under the same key untouched.
        List<Map<String, Object>> attachmentData = attachmentpanel.getAttachmentData();
        if (!CollectionUtils.isEmpty(attachmentData)) {
            this.getView().getPageCache()
                    .put("attachmentpanelap_std",
                    SerializationUtils.toJsonString(attachmentData));
        }
    }

    /**
     * 根据证件类型决定列的显示
     */
    private void setVisibleByType(long credentialstypeId, Set<String> ignoreSet, boolean hiddenClean) {
        // The "fileview" custom param marks the form as opened from a file view, which narrows the
        // visible fields to that view's configuration.
        boolean formFileView = getView().getFormShowParameter().getCustomParams().containsKey("fileview");
        Set<String> fileViewFields = getFileViewFields(formFileView);
        InfoclassifyPercreField percreField = TYPE_FIELD_MAP.get(credentialstypeId);
        // Copied into a new set because removeNotCnfFieldsAndHidImgLab removes items from it, and
        // the set from TYPE_FIELD_MAP must stay intact for later calls.
        Set<String> showList = new HashSet<>(percreField != null ? percreField.getFieldSet() : InfoClassifyPercreFieldUtil.DEFAULT_SHOW);
        // After this, showList holds only keys that are both configured for the type and, in file
        // view mode, present in the view's fields.
        removeNotCnfFieldsAndHidImgLab(formFileView, fileViewFields, showList);

        // Cached so later events can read which fields the current layout shows.
        getPageCache().put("showlist", SerializationUtils.toJsonString(showList));
        // hiddenAndShow clears values before the default-property refill that follows, so defaults
        // such as gender or birthday survive a type switch; reversing the two would wipe them
        // again.
        hiddenAndShow(showList, TYPE_FIELD_OTHER_LIST.contains(credentialstypeId), hiddenClean);

        // 根据人员信息，补充默认字段的值
        resetPercreFieldByPernontspropCache();

        // 显示正反面
        if (HspmCommonConstants.NUMBER_1010_ID.longValue() == credentialstypeId) {
            // This type gets two labelled slots, face and reverse, each with the URL from its type
            // configuration when one exists.
            String imageName = ResManager.loadKDString("人像面", "PercreDrawPlugin_2", "hr-hspm-formplugin", new Object[0]);
            String resImageName = ResManager.loadKDString("国徽面", "PercreDrawPlugin_3", "hr-hspm-formplugin", new Object[0]);
            showDiffBackImg(imageName, resImageName, percreField != null ? percreField.getFaceUrl() :
            null, percreField != null ? percreField.getReverseUrl() : null);
        } else if (HspmCommonConstants.NUMBER_1020_ID.longValue() == credentialstypeId) {
            // Single-page types hide the reverse label and pass only a face URL; the face label
            // text varies by type.
            getView().setVisible(Boolean.FALSE, "reverseimageshowlabel");
            String passportLab = ResManager.loadKDString("个人资料页", "PercreDrawPlugin_4", "hr-hspm-formplugin", new Object[0]);
            showDiffBackImg(passportLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        } else if (HspmCommonConstants.NUMBER_1080_ID.longValue() == credentialstypeId) {
            getView().setVisible(Boolean.FALSE, "reverseimageshowlabel");
            String officerLab = ResManager.loadKDString("内容页", "PercreDrawPlugin_37", "hr-hspm-formplugin", new Object[0]);
            showDiffBackImg(officerLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        } else if (HspmCommonConstants.NUMBER_1110_ID.longValue() == credentialstypeId) {
            getView().setVisible(Boolean.FALSE, "reverseimageshowlabel");
            String driverLab = ResManager.loadKDString("驾驶证主页", "PercreDrawPlugin_38", "hr-hspm-formplugin", new Object[0]);
            showDiffBackImg(driverLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        } else if (HspmCommonConstants.NUMBER_1120_ID.longValue() == credentialstypeId
                || HspmCommonConstants.NUMBER_1130_ID.longValue() == credentialstypeId
                || HspmCommonConstants.NUMBER_1140_ID.longValue() == credentialstypeId) {
            getView().setVisible(Boolean.FALSE, "reverseimageshowlabel");
            String workPermitLab = ResManager.loadKDString("个人信息面", "PercreDrawPlugin_39", "hr-hspm-formplugin",
                    new Object[0]);
            showDiffBackImg(workPermitLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        } else if (TYPE_FIELD_OTHER_LIST.contains(credentialstypeId)) {
            // Attachment-panel types show neither image label; hiddenAndShow has already made the
            // panel visible for them.
            getView().setVisible(Boolean.FALSE, "faceimageshowlabel", "reverseimageshowlabel");
        } else {
            // A type that is neither special-cased nor in the other list keeps the generic front
            // and back labels only if it has a field configuration.
            if (percreField != null) {
                showDiffBackImg(null, null, percreField.getFaceUrl(), percreField.getReverseUrl());
            } else {
                getView().setVisible(Boolean.FALSE, "faceimageshowlabel", "reverseimageshowlabel");
            }
        }
        // 忽略的字段
        ignoreSet.addAll(ALL_COLUMN.stream().filter(item -> !showList.contains(item)).collect(Collectors.toSet()));
        // Before this refresh, ignoreSet receives every ALL_COLUMN key missing from showList;
        // callers serialize it to "cacheingore".
        getView().updateView("fs_percreinfo");
    }

    /**
     * 移除档案视图未配置的字段，并隐藏未配置的图片标签
     */
    private void removeNotCnfFieldsAndHidImgLab(boolean formFileView, Set<String> fileViewFields, Set<String> showList) {
        // Filtering happens only when the form is in file view mode and both sets are non-empty;
        // an empty view field set means nothing is filtered, not that everything is hidden.
        if (formFileView && !CollectionUtils.isEmpty(fileViewFields) && !CollectionUtils.isEmpty(showList)) {
            // Keeps the intersection: a type field absent from the file view is dropped, e.g.
            // {number, gender} with view fields {number} leaves {number}.
            showList.removeIf(next -> !fileViewFields.contains(next));
            if (!fileViewFields.contains("reverseimage")) {
                getView().setVisible(false, "reverseimageshowlabel");
            }
            if (!fileViewFields.contains("faceimage")) {
                getView().setVisible(false, "faceimageshowlabel");
            }
        }
    }

    /**
     * 获取档案视图配置的字段
     */
    private Set<String> getFileViewFields(boolean formFileView) {
        // Returns an empty set unless the form is in file view mode with a non-zero view id that
        // yields a non-empty field map.
        Set<String> fileViewFields = new HashSet<>();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        if (formFileView) {
            String fileViewStr = (String) formShowParameter.getCustomParam(
                    "fileview");
            // A blank or "0" view id is treated like no file view and leaves the set empty.
            if (!HRStringUtils.isEmpty(fileViewStr) && Long.parseLong(fileViewStr) != 0) {
                Map<String, Map<String, Object>> fieldMap = FileViewUtil.getFileViewField(Long.parseLong(fileViewStr), formId, "0");
                if (HRMapUtils.isNotEmpty(fieldMap)) {
                    // Only the map's keys are used, as field keys to compare against the show
                    // list.
                    fileViewFields = fieldMap.keySet();
                }
            }
        }
        return fileViewFields;
    }

    /**
     * 隐藏字段显示控件
     */
    private void hiddenAndShow(Set<String> showList, boolean showAttachment, boolean hiddenClean) {
        // Shows the allowed fields first, then hides every remaining ALL_COLUMN key, so a column
        // appears only when it is in showList.
        getView().setVisible(Boolean.TRUE, showList.toArray(new String[0]));
        String[] hiddenArr = ALL_COLUMN.stream().filter(column -> !showList.contains(column))
                .toArray(String[]::new);
        // Visibility of the attachment panel is sent as a client action rather than through
        // setVisible.
        this.visibleAttachment(showAttachment, "attachmentpanelap_std");
        getView().setVisible(Boolean.FALSE, hiddenArr);
        DynamicObject dataEntity = (DynamicObject) getModel().getDataEntity();
        // On bind only hidden columns are nulled, keeping the stored values of visible ones; on a
        // type change every TRIGGER_CLEAN_COLUMN is nulled, even visible ones.
        if (hiddenClean) {
            for (String propName : hiddenArr) {
                dataEntity.set(propName, null);
            }
        } else {
            // Writes go straight to the data entity instead of through setValue.
            for (String propName : TRIGGER_CLEAN_COLUMN) {
                dataEntity.set(propName, null);
            }
        }
        // An ismajor value that is null or reads as "0" is set to null through the model, giving
        // an unchecked major flag one consistent empty value.
        Object value = getModel().getValue("ismajor");
        if (value == null || HRStringUtils.equals("0", value.toString())) {
            getModel().setValue("ismajor", null);
        }
    }

    /**
     * Sends a raw "setVisible" client action with keys, visible flag and an empty policy for the
     * given controls.
     */
    private void visibleAttachment(Boolean visible, String... ctlKeys) {
        Map<String, Object> visableMap = new HashMap<>(16);
        visableMap.put("policy", "");
        visableMap.put("visible", visible);
        visableMap.put("keys", ctlKeys);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("setVisible", visableMap);
    }

    /**
     * Rebuilds both image label controls on every call, using the generic front or back label when
     * a label is empty, and sets an image control's URL only when one is given.
     */
    private void showDiffBackImg(String imgLab, String resImgLab, String imgUrl, String resImgUrl) {
        if (HRStringUtils.isEmpty(imgLab)) {
            imgLab = ResManager.loadKDString("证件正面", "PercreDrawPlugin_5", "hr-hspm-formplugin", new Object[0]);
        }
        // Replaces the label control's metadata, so the new text shows without reloading the form.
        LabelAp labelAp = ApCreateUtils.createLabelAp("faceimageshowlabel", imgLab);
        this.getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());
        if (HRStringUtils.isEmpty(resImgLab)) {
            resImgLab = ResManager.loadKDString("证件反面", "PercreDrawPlugin_6", "hr-hspm-formplugin", new Object[0]);
        }
        LabelAp resLabelAp = ApCreateUtils.createLabelAp("reverseimageshowlabel", resImgLab);
        this.getView().updateControlMetadata(resLabelAp.getKey(), resLabelAp.createControl());
        // The URL goes into the control metadata under item.dik; an empty URL leaves the image
        // control's metadata unchanged.
        if (HRStringUtils.isNotEmpty(imgUrl)) {
            Map<String, Object> map = new HashMap<>(16);
            Map<String, Object> item = new HashMap<>(16);
            map.put("dik", imgUrl);
            item.put("item", map);
            this.getView().updateControlMetadata("faceimage", item);
        }
        if (HRStringUtils.isNotEmpty(resImgUrl)) {
            Map<String, Object> map = new HashMap<>(16);
            Map<String, Object> item = new HashMap<>(16);
            map.put("dik", resImgUrl);
            item.put("item", map);
            this.getView().updateControlMetadata("reverseimage", item);
        }
    }

    /**
     * 属性值变更事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Reads only the first entry of the change set, as the new value for the whole event.
        String key = args.getProperty().getName();
        // 变更后的值
        Object newValue = args.getChangeSet()[0].getNewValue();
        // The type number cached before this change, used below to decide whether stored images
        // belong to a different type.
        String cacheTypeNumber = (String) this.getView().getPageCache().get("credentialsTypeNumber");
        // A new type hides the tip and re-shows both image labels; setVisibleByType then hides
        // whichever labels the type does not use.
        if (HRStringUtils.equals("credentialstype", key)) {
            getView().setVisible(Boolean.FALSE, "percretips");
            getView().setVisible(Boolean.TRUE, "reverseimageshowlabel", "faceimageshowlabel");
        }

        switch (key) {
            case "person":
                // 判断个人信息是否为空
                DynamicObject personNewDy = (DynamicObject) newValue;
                // Clearing the person does nothing, and the cached defaults of the previous person
                // are left as they are.
                if (personNewDy == null) {
                    return;
                }
                long personid = personNewDy.getLong("id");
                // Loads the person's default properties before the old cache entry is dropped, so
                // a person without defaults leaves no stale values from the previous person.
                DynamicObject pernontspropDy = percreService.getPernontspropInfoByPersonId(personid);

                // 清除默认值缓存
                getPageCache().remove(PERNONTSPROP_CACHE_KEY);

                // With no defaults the user is told to fill them by hand; otherwise they are
                // cached and written at once into the fields the current type shows.
                if (HRObjectUtils.isEmpty(pernontspropDy)) {
                    getView().showTipNotification(String.format(Locale.ROOT,
                            ResManager.loadKDString("%s的默认属性不存在，请手动填写默认属性。",
                                    "PercreEditPlugin_0", "hr-hspm-formplugin", new Object[0]), personNewDy.getString("name")));
                } else {
                    putPernontspropCache(pernontspropDy);
                    resetPercreFieldByPernontspropCache();
                }

                // 判断证件类型是否为中国身份证
                DynamicObject credentialstypeDy = (DynamicObject) getModel().getDataEntity().get("credentialstype");
                // For the NUMBER_1010_ID type, a new person is checked for an existing record of
                // that type, and only an error is shown; the value is not reverted.
                if (!HRObjectUtils.isEmpty(credentialstypeDy)
                        && HspmCommonConstants.NUMBER_1010_ID.longValue() == credentialstypeDy.getLong("id")) {
                    // 判断是否有其他中国身份证
                    if (isMultiIdCard(credentialstypeDy.getLong("id"), personid)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。",
                                "PercreDrawPlugin_33", "hr-hspm-formplugin", new Object[0]));
                        return;
                    }
                }
                break;

            case "credentialstype":
                DynamicObject newCredentialstypeDy = (DynamicObject) newValue;
                // Clearing the type falls back to the default field set with full clearing,
                // refills defaults, shows the tip and hides both image labels.
                if (newCredentialstypeDy == null) {
                    // 显示默认字段
                    hiddenAndShow(InfoClassifyPercreFieldUtil.DEFAULT_SHOW, false, false);
                    // 根据人员信息，补充默认字段的值
                    resetPercreFieldByPernontspropCache();
                    getView().setVisible(Boolean.TRUE, "percretips");
                    getView().setVisible(Boolean.FALSE, "reverseimageshowlabel", "faceimageshowlabel");
                    getView().updateView("fs_percreinfo");
                    return;
                }
                // The number is compared with the cached one to tell a real switch from
                // re-selecting the same type.
                String newType = newCredentialstypeDy.getString("number");
                long typeId = newCredentialstypeDy.getLong("id");
                // Images are emptied only when both old and new numbers exist and differ, e.g.
                // switching from one type to another; a first choice on a new form or the same
                // type again keeps them.
                if (HRStringUtils.isNotEmpty(cacheTypeNumber) && HRStringUtils.isNotEmpty(newType)
                        && !newType.equals(cacheTypeNumber)) {
                    getModel().setValue("reverseimage",
                            "");
                    getModel().setValue("faceimage",
                            "");
                }
                // Stored for the ismajor message and for the type id the image cases parse.
                this.getView().getPageCache().put("credentialsTypeName", newCredentialstypeDy.getString("name"));
                this.getView().getPageCache().put("credentialsTypeNumber", newType);
                this.getView().getPageCache().put("credentialsTypeId", String.valueOf(typeId));
                if (HspmCommonConstants.NUMBER_1010_ID.longValue() == typeId) {
                    // 判断是否有其他中国身份证
                    DynamicObject personDy = (DynamicObject) getModel().getDataEntity().get("person");
                    // Same duplicate check as the person case, run only when a person is already
                    // chosen.
                    if (!HRObjectUtils.isEmpty(personDy) && isMultiIdCard(typeId, personDy.getLong("id"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。", "PercreDrawPlugin_33", "hr-hspm-formplugin", new Object[0]));
                    }
                }
                // 忽略字段set
                Set<String> igSet = new HashSet<>(16);
                // hiddenClean false clears every TRIGGER_CLEAN_COLUMN value, then refills defaults
                // for the new type.
                this.setVisibleByType(typeId, igSet, false);
                this.getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));

                // The type's isidentity flag is copied into the form as "1" or "0", and only if
                // the entity has that field.
                boolean isIdentity = newCredentialstypeDy.getBoolean("isidentity");
                if (isFieldExist("isidentity")) {
                    getModel().setValue("isidentity", isIdentity ? "1" : "0");
                }
                break;

            case "ismajor":
                // Only a change to true triggers the message, naming the type cached as
                // credentialsTypeName.
                if (newValue != null && Boolean.TRUE.equals(Boolean.parseBoolean(newValue.toString()))) {
                    String credentialsTypeName = (String) this.getView().getPageCache().get("credentialsTypeName");
                    this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("%s将成为新的主证件", "PercreDrawPlugin_32", "hr-hspm-formplugin", new Object[0]), credentialsTypeName));
                }
                break;

            case "faceimage":
                // 如果证件正面附件有值进行OCR识别
                if (newValue != null && HRStringUtils.isNotEmpty((String) newValue)) {
                    // OCR runs only for the NUMBER_1010_ID type, read from the cached
                    // credentialsTypeId that afterBindData or a type change stored; without it,
                    // as on a new form before a type is chosen, it does not run.
                    if (HRStringUtils.isNotEmpty(this.getView().getPageCache().get("credentialsTypeId"))
                            && HspmCommonConstants.NUMBER_1010_ID.longValue()
                            == Long.parseLong(this.getView().getPageCache().get("credentialsTypeId"))) {
                        // OCR also needs the OCR parameter switched on and a licensed template;
                        // otherwise the upload is kept with no field filling.
                        if (HpfsParamUtil.isOpenOcr() && HROcrValidateServiceHelper.checkOcrLicenseTemplateNumber("OPM-IdCardBack")) {
                            refreshFieldFromFaceOcr(newValue.toString());
                        }
                    }
                }
                break;

            case "reverseimage":
                // 如果证件反面附件有值进行OCR识别
                if (newValue != null && HRStringUtils.isNotEmpty((String) newValue)) {
                    // Mirror of the face case for the reverse image, with its own template check
                    // and refresh method.
                    if (HRStringUtils.isNotEmpty(this.getView().getPageCache().get("credentialsTypeId"))
                            && HspmCommonConstants.NUMBER_1010_ID.longValue()
                            == Long.parseLong(this.getView().getPageCache().get("credentialsTypeId")))  {
                        if (HpfsParamUtil.isOpenOcr() && HROcrValidateServiceHelper.checkOcrLicenseTemplateNumber("OPM-IDCardFront")) {
                            refreshFieldFromReverseOcr(newValue.toString());
                        }
                    }
                }
                break;
            case "number":
                // Reads the number from the data entity, which already holds the new value when
                // this event fires.
                DynamicObject dy = (DynamicObject) getModel().getDataEntity();
                long percreId = dy.getLong("id");
                // Uniqueness check with the record id and type id; a failing check shows its
                // message but keeps the entered number.
                Tuple<Boolean, String> checkResult = UniquenessCheckUtil.checkCardNo(percreId, dy.getLong("credentialstype.id"), dy.getString("number"), true);
                if (!(Boolean) checkResult.item1) {
                    getView().showErrorNotification((String) checkResult.item2);
                }
                // Runs after the uniqueness check whether or not it passed.
                PercreFieldUtils.parseNumber(dy.getString("number"), this.getView());
                break;
            case "isnofixedterm":
                // Passes false here where afterBindData passes true; both react to the
                // no-fixed-term flag for the expiration date.
                BusinessUtils.dateChangedAfterSelected(getView(), "isnofixedterm", "expirationdate", false);
                break;
            default:break;
        }
    }

    /**
     * Maps the person's default properties onto form field keys: name to percardname, gender, folk
     * and nationality as ids, and birthday as a date.
     */
    private void putPernontspropCache(DynamicObject pernontspropDy) {
        String name = pernontspropDy.getString("name");
        Long gender = pernontspropDy.getLong("gender.id");
        Long folk = pernontspropDy.getLong("folk.id");
        Long nationality = pernontspropDy.getLong("nationality.id");
        Date birthday = pernontspropDy.getDate("birthday");

        // Keys are form field names, so resetPercreFieldByPernontspropCache can set them with no
        // further mapping.
        Map<String, Object> cacheMap = new HashMap<>(16);
        cacheMap.put("percardname", name);
        cacheMap.put("gender", gender);
        cacheMap.put("folk", folk);
        cacheMap.put("nationality", nationality);
        cacheMap.put("birthday", birthday);

        // Stored as JSON in the page cache so later events on this page can refill fields after a
        // type change.
        getPageCache().put(PERNONTSPROP_CACHE_KEY, SerializationUtils.toJsonString(cacheMap));
    }

    private void resetPercreFieldByPernontspropCache() {
        // Without cached defaults, e.g. before any person is chosen or when the person had none,
        // nothing is filled.
        String cache = getPageCache().get(PERNONTSPROP_CACHE_KEY);
        if (HRStringUtils.isEmpty(cache)) {
            return;
        }
        // Values come back from JSON, so each is whatever type deserialization produces.
        Map<String, Object> cacheMap = SerializationUtils.fromJsonString(cache, Map.class);

        // 当前证件类型
        long credentialstypeId = getModel().getDataEntity().getLong("credentialstype.id");
        // No type selected means id 0 and nothing is filled.
        if (credentialstypeId > 0) {
            InfoclassifyPercreField percreField = TYPE_FIELD_MAP.get(credentialstypeId);
            Set<String> showList = percreField != null ? percreField.getFieldSet() : InfoClassifyPercreFieldUtil.DEFAULT_SHOW;
            for (Map.Entry<String, Object> entry : cacheMap.entrySet()) {
                // Only keys shown for the current type are written, e.g. with no folk in the
                // type's set, folk stays empty while gender and birthday are filled.
                if (showList.contains(entry.getKey())) {
                    getModel().setValue(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * 根据OCR更新正面字段值
     */
    private void refreshFieldFromFaceOcr(String url) {
        // The loading indicator is always removed in the finally block, including on early return
        // or an exception from the OCR service.
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("“证件内容智能识别中，请稍候。",
                "PercreDrawPlugin_41", "hr-hspm-formplugin", new Object[0])));
        try {
            AlgoResultData data = IHspmOcrService.getInstance()
                    .distinguishOcrImage(this.getView().getEntityId(), "OPM-IdCardBack", url);
            // A null result means recognition gave nothing; a non-zero error code shows the
            // service's own description instead.
            if (data == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。",
                        "PercreDrawPlugin_35", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            LOGGER.info(String.format("PercreEditPlugin#refreshFieldFromFaceOcr data: %s", data));
            if (data.getErrorCode() != 0) {
                this.getView().showErrorNotification(data.getDescription());
            } else {
                // Converts the untyped payload into IdCardBackResult by serializing it to JSON and
                // reading it back.
                IdCardBackResult result =
                        SerializationUtils.fromJsonString(
                                SerializationUtils.toJsonString(data.getData()), IdCardBackResult.class);
                // 姓名
                if (isFieldExist("percardname") && HRStringUtils.isNotEmpty(result.getName())) {
                    getModel().setValue("percardname", result.getName());
                }
                // 性别
                if (isFieldExist("gender") && HRStringUtils.isNotEmpty(result.getSex())) {
                    // Gender is matched by name against audited sex base data; an unmatched name
                    // leaves the field unchanged.
                    DynamicObject sex = BasedataHelper.getAuditBaseDataByName("hbss_sex", result.getSex());
                    if (sex != null) {
                        getModel().setValue("gender", sex);
                    }
                }
                // 民族
                if (isFieldExist("folk") && HRStringUtils.isNotEmpty(result.getNation())) {
                    // The localized suffix is appended before lookup, e.g. nation "汉" becomes "汉族"
                    // when searching folk base data.
                    String suffix = ResManager.loadKDString("族", "PercreDrawPlugin_36", "hr-hspm-formplugin", new Object[0]);
                    DynamicObject folk = BasedataHelper.getAuditBaseDataByName("hbss_flok", result.getNation() + suffix);
                    if (folk != null) {
                        getModel().setValue("folk", folk);
                    }
                }
                // 出生日期
                if (isFieldExist("birthday") && HRStringUtils.isNotEmpty(result.getBirth())) {
                    // The birth date must be yyyy-MM-dd; a parse failure is logged and the field
                    // is left as it was.
                    Date birthday = null;
                    try {
                        birthday = HspmDateUtils.parseDate(result.getBirth(), "yyyy-MM-dd");
                    } catch (ParseException parseException) {
                        LOGGER.error("parse date error, birthday: {}", result.getBirth(), parseException);
                    }
                    if (birthday != null) {
                        getModel().setValue("birthday", birthday);
                    }
                }
                // 身份证地址
                if (isFieldExist("idcardaddress") && HRStringUtils.isNotEmpty(result.getAddress())) {
                    getModel().setValue("idcardaddress", result.getAddress());
                }
                // 证件号码
                if (isFieldExist("number") && HRStringUtils.isNotEmpty(result.getIdNum())) {
                    getModel().setValue("number", result.getIdNum());
                }
            }
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 根据OCR更新反面字段值
     */
    private void refreshFieldFromReverseOcr(String url) {
        // Same flow as refreshFieldFromFaceOcr, reading issuing authority and validity dates into
        // IdCardFrontResult.
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("“证件内容智能识别中，请稍候。",
                "PercreDrawPlugin_41", "hr-hspm-formplugin", new Object[0])));
        try {
            AlgoResultData data = IHspmOcrService.getInstance()
                    .distinguishOcrImage(this.getView().getEntityId(), "OPM-IDCardFront", url);
            if (data == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。",
                        "PercreDrawPlugin_35", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            LOGGER.info(String.format("PercreEditPlugin#refreshFieldFromReverseOcr data: %s", data));
            // Each field is written only if the result has a value and the entity has that field.
            if (data.getErrorCode() != 0) {
                this.getView().showErrorNotification(data.getDescription());
            } else {
                IdCardFrontResult result =
                        SerializationUtils.fromJsonString(
                                SerializationUtils.toJsonString(data.getData()), IdCardFrontResult.class);
                // 签发机关
                if (HRStringUtils.isNotEmpty(result.getAuthority()) && isFieldExist("issuingauthor")) {
                    getModel().setValue("issuingauthor", result.getAuthority());

                }
                // 签发日期、失效日期
                boolean isNeedSet = HRStringUtils.isNotEmpty(result.getValidDate())
                        && (isFieldExist("issuedate") || isFieldExist("expirationdate"));
                if (isNeedSet) {

                    // The validity string is split at the first '-', e.g. "2015.03.01-2035.03.01"
                    // gives issue date 2015-03-01 and expiration 2035-03-01.
                    int sepIndex = result.getValidDate().indexOf('-');
                    // No '-' or a leading '-' gives an index of 0 or less, and neither date is
                    // set.
                    if (sepIndex > 0) {
                        Date issueDate = null;
                        Date expirationDate = null;
                        // Both halves share one try, so if the second half fails to parse the
                        // issue date is still kept and only issuedate is written.
                        try {
                            issueDate = HspmDateUtils.parseDate(result.getValidDate().substring(0, sepIndex), "yyyy.MM.dd");
                            expirationDate = HspmDateUtils.parseDate(result.getValidDate().substring(sepIndex + 1), "yyyy.MM.dd");
                        } catch (ParseException parseException) {
                            LOGGER.error("parse date error, validDate: {}", result.getValidDate(), parseException);
                        }
                        if (issueDate != null && isFieldExist("issuedate")) {
                            getModel().setValue("issuedate", issueDate);
                        }
                        if (expirationDate != null && isFieldExist("expirationdate")) {
                            getModel().setValue("expirationdate", expirationDate);
                        }
                    }
                }
            }
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Checks the entity type's field map, so fields that a form variant lacks are skipped instead
     * of set.
     */
    protected boolean isFieldExist(String key) {
        return getModel().getDataEntityType().getAllFields().containsKey(key);
    }

    /**
     * 是否为多个中国身份证
     */
    private boolean isMultiIdCard(long typeId, long personId) {
        // Sends this record's id with person and type so the service can tell whether another
        // record of that type exists for the person.
        DynamicObject dataEntity = (DynamicObject) getModel().getDataEntity();
        long pkId = dataEntity.getLong("id");
        return percreService.isExistsByCredentialstype(pkId, personId, typeId);
    }

    /**
     * 处理附件上传
     */
    protected void doOperationWithAttachment(List<Map<String, Object>> attachments, Set<String> removeUidSet,
                                             InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
        // Attachments are kept only for types in TYPE_FIELD_OTHER_LIST, the same types for which
        // the attachment panel is shown.
        DynamicObject dataEntity = (DynamicObject) getModel().getDataEntity();
        Long pkId = (Long) dataEntity.getPkValue();
        long credentialstypeId = dataEntity.getLong("credentialstype.id");
        // Other-list types save the new attachments and honor the removal set as given.
        if (TYPE_FIELD_OTHER_LIST.contains(credentialstypeId)) {
            percreService.saveAttachment(infoClassifyEntityKeyDTO.getSourceKey(), pkId,
                    attachments, removeUidSet);
        } else {
            // For every other type each incoming attachment uid joins the removal set, so uploads
            // are removed rather than saved.
            removeUidSet.addAll(attachments.stream().map(attach -> (String) attach.get("uid"))
                    .collect(Collectors.toList()));
            percreService.removeAttachment(infoClassifyEntityKeyDTO.getSourceKey(), pkId,
                    removeUidSet);
        }
    }
}
