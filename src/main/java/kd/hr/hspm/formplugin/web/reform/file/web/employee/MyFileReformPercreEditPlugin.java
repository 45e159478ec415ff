/*
 * Drives a credential edit form. The chosen credential type decides which fields and image slots
 * are shown, fields are cleared as the type changes, and images uploaded for one type are sent to
 * OCR and the results written back into the model. afterBindData and propertyChanged both go
 * through setVisibleByType, which builds the shown-field set from TYPE_FIELD_MAP, trims it to an
 * optional file-view configuration, applies it through hiddenAndShow, restores cached person
 * values and relabels the front and back image slots. The page cache carries state between events:
 * the last type's name, number and id, the ignored-field list, the shown-field list and a one-shot
 * flag that suppresses a repeated main-credential tip. Number edits run a uniqueness check, and
 * the no-fixed-term switch toggles the expiry date.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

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
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.entity.InfoclassifyPercreField;
import kd.sdk.hr.hspm.common.entity.PercreField;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.common.utils.InfoClassifyPercreFieldUtil;
import kd.sdk.hr.hspm.formplugin.reform.EmployeeDataEdit;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.drawutil.ApCreateUtils;

/**
 * @Description 证件信息编辑
 */
public class MyFileReformPercreEditPlugin extends EmployeeDataEdit {

    private static final Log LOGGER = LogFactory.getLog(MyFileReformPercreEditPlugin.class);

    /**
     * Every field whose visibility is driven by credential type; any key here that is not in a
     * type's shown set is hidden, and on first bind its value is also cleared. It holds 23 keys,
     * including credentialstype and ismajor, which the trigger clean list leaves out.
     */
    protected static final Set<String> ALL_COLUMN = Collections.synchronizedSet(Sets.newHashSet("credentialstype",
            /*其他信息 */
            "number", "expirationdate", "countrycode", "issuingauthor",
            "issuedate", "isnofixedterm", "birthplace", "idcardaddress",
            "birthday", "lastnameen", "firstnameen", "lastnamecn", "firstnamecn",
            "nationality", "isidentity", "ismajor", "gender", "issuingplace", "folk",
            /*头像信息*/
            "faceimage", "reverseimage", "percardname"));

    /*当证件类型变化 清空的字段（排除证件类型 主证件）*/
    protected static final Set<String> TRIGGER_CLEAN_COLUMN = Collections.unmodifiableSet(Sets.newHashSet(
            /*其他信息 */
            "number", "expirationdate", "countrycode", "issuingauthor",
            "issuedate", "isnofixedterm", "birthplace", "idcardaddress",
            "birthday", "lastnameen", "firstnameen", "lastnamecn", "firstnamecn",
            "nationality", "isidentity", "gender", "issuingplace", "folk",
            /*头像信息*/
            "faceimage", "reverseimage", "percardname"));

    /**
     * Page-cache key read by resetPercreFieldByPernontspropCache; its value is a JSON map of field
     * key to value that is written back onto shown fields after a type switch has cleared them.
     */
    private static final String PERNONTSPROP_CACHE_KEY = "pernontsprop_cache";

    /**
     * Backs the other-credential count in afterBindData and the duplicate-type lookup in
     * isMultiIdCard.
     */
    private final IPercreService percreService = IPercreService.getInstance();

    /**
     * identitytype -> PercreField
     */
    protected final Map<Long, InfoclassifyPercreField> TYPE_FIELD_MAP = InfoClassifyPercreFieldUtil.buildFieldMap();

    /**
     * 其他类型证件列表
     */
    protected final List<Long> TYPE_FIELD_OTHER_LIST = InfoClassifyPercreFieldUtil.buildOtherFieldList();

    /**
     * Runs once the record is bound: applies the type layout with hiddenClean true, so values of
     * fields hidden for the stored type are nulled, then caches the ignored set and resets the
     * dirty flag so that this clearing alone does not mark the form as modified.
     */
    @Override
    public void afterBindData(final EventObject event) {
        final DynamicObject credentialstypeDy = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("credentialstype");
        // A missing type becomes id 0, which is looked up like any id; without a map entry the
        // default shown set is used.
        final long credentialstypeId = !HRObjectUtils.isEmpty(credentialstypeDy) ? credentialstypeDy.getLong("id") : 0L;
        final Set<String> igSet = new HashSet(16);
        this.setVisibleByType(credentialstypeId, igSet, true);
        BusinessUtils.dateChangedAfterSelected(this.getView(), "isnofixedterm",
                "expirationdate", true);
        // cacheingore holds the JSON list of keys not shown for the current type and is rewritten
        // on every type change.
        this.getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));
        this.getModel().setDataChanged(false);
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        final Long pkId = (Long) dataEntity.getPkValue();
        BillView view = (BillView) this.getView();
        //修改态是否隐藏提示
        if (view.getStatus() == OperationStatus.EDIT) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"percretips"});
            if (!HRObjectUtils.isEmpty(credentialstypeDy)) {
                // These keys seed the previous type that propertyChanged compares against, so
                // switching away from the stored type clears the uploaded images and later tips
                // can name the type.
                this.getView().getPageCache().put("credentialsTypeName", credentialstypeDy.getString("name"));
                this.getView().getPageCache().put("credentialsTypeNumber", credentialstypeDy.getString("number"));
                this.getView().getPageCache().put("credentialsTypeId", String.valueOf(credentialstypeDy.getLong("id")));
            }
            long personId = dataEntity.getLong("person.id");
            int count = percreService.queryOtherExistsByPersonIdAndPkId(personId, pkId);
            boolean ismajor = dataEntity.getBoolean("ismajor");
            // When the query counts zero other credentials for this person and this one is main,
            // the main flag is locked, since no other credential could take over that role.
            if (count == 0 && ismajor) {
                view.setEnable(Boolean.FALSE, "ismajor");
            }
        }
        // The tip is shown only while adding; this also hides it for any other non-add status, not
        // just edit.
        if (view.getStatus() != OperationStatus.ADDNEW) {
            this.getView().setVisible(false, "percretips");
        }
        super.afterBindData(event);
    }

    /**
     * Applies the layout for one type id. The shown set is a fresh copy of the type's field set,
     * or of DEFAULT_SHOW when the id is unmapped, so trimming it never alters the shared map.
     * ignoreSet receives every ALL_COLUMN key not shown, and hiddenClean is passed on to
     * hiddenAndShow. Example: if a type shows only number and gender, ignoreSet ends with the
     * other 21 keys.
     */
    private void setVisibleByType(final long credentialstypeId, final Set<String> ignoreSet, final boolean hiddenClean) {
        // Only the presence of the fileview parameter matters here; its value is read in
        // getFileViewFields.
        boolean formFileView = this.getView().getFormShowParameter().getCustomParams().containsKey("fileview");
        Set<String> fileViewFields = getFileViewFields(formFileView);

        InfoclassifyPercreField percreField = this.TYPE_FIELD_MAP.get(credentialstypeId);
        Set<String> showList = new HashSet(null != percreField ?
                percreField.getFieldSet() : InfoClassifyPercreFieldUtil.DEFAULT_SHOW);

        //去掉不在模版档案视图配置项(包括模版档案视图配置人像面和国徽面关联的字段)内的项
        removeNotCnfFieldsAndHidImgLab(formFileView, fileViewFields, showList);
        //页面缓存拥有字段(人像面和国徽面如果非展示则背景lab隐藏)
        getPageCache().put("showlist", SerializationUtils.toJsonString(showList));
        // The attachment panel is offered only for types in TYPE_FIELD_OTHER_LIST, still subject
        // to the file-view check inside hiddenAndShow.
        this.hiddenAndShow(showList, this.TYPE_FIELD_OTHER_LIST.contains(credentialstypeId), hiddenClean);
        //恢复人员固有属性缓存值
        this.resetPercreFieldByPernontspropCache();
        // Image labels by type: this id gets custom labels for both sides, while the next three
        // ids and the 1120, 1130 and 1140 group show only the front with a type-specific label and
        // hide the back label.
        if (HspmCommonConstants.NUMBER_1010_ID.longValue() == credentialstypeId) {
            String imageName = ResManager.loadKDString("人像面", "PercreDrawPlugin_2", "hr-hspm-formplugin", new Object[0]);
            String resImageName = ResManager.loadKDString("国徽面", "PercreDrawPlugin_3", "hr-hspm-formplugin", new Object[0]);
            this.showDiffBackImg(imageName, resImageName, percreField != null ? percreField.getFaceUrl() : null, percreField != null ? percreField.getReverseUrl() : null);
        } else if (HspmCommonConstants.NUMBER_1020_ID.longValue() == credentialstypeId) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"reverseimageshowlabel"});
            String passportLab = ResManager.loadKDString("个人资料页", "PercreDrawPlugin_4", "hr-hspm-formplugin", new Object[0]);
            this.showDiffBackImg(passportLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        } else if (HspmCommonConstants.NUMBER_1080_ID.longValue() == credentialstypeId) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"reverseimageshowlabel"});
            String officerLab = ResManager.loadKDString("内容页", "PercreDrawPlugin_37", "hr-hspm-formplugin", new Object[0]);
            this.showDiffBackImg(officerLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        } else if (HspmCommonConstants.NUMBER_1110_ID.longValue() == credentialstypeId) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"reverseimageshowlabel"});
            String driverLab = ResManager.loadKDString("驾驶证主页", "PercreDrawPlugin_38", "hr-hspm-formplugin", new Object[0]);
            this.showDiffBackImg(driverLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        } else if (HspmCommonConstants.NUMBER_1120_ID.longValue() != credentialstypeId &&
                HspmCommonConstants.NUMBER_1130_ID.longValue() != credentialstypeId &&
                HspmCommonConstants.NUMBER_1140_ID.longValue() != credentialstypeId) {
            if (this.TYPE_FIELD_OTHER_LIST.contains(credentialstypeId)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"fs_picture"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"faceimageshowlabel", "reverseimageshowlabel"});
            } else if (null != percreField) {
                this.showDiffBackImg(null, null, percreField.getFaceUrl(), percreField.getReverseUrl());
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"faceimageshowlabel", "reverseimageshowlabel"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"reverseimageshowlabel"});
            String workPermitLab = ResManager.loadKDString("个人信息面", "PercreDrawPlugin_39", "hr-hspm-formplugin", new Object[0]);
            this.showDiffBackImg(workPermitLab, null, percreField != null ? percreField.getFaceUrl() : null, null);
        }

        // Computed from the trimmed showList, so fields dropped by the file-view filter also count
        // as ignored.
        ignoreSet.addAll((Set) ALL_COLUMN.stream().filter((f) -> {
            return !showList.contains(f);
        }).collect(Collectors.toSet()));
        // Refreshes the credential panel so the visibility and label changes above reach the
        // client together.
        this.getView().updateView("fs_percreinfo");
    }

    /**
     * Intersects showList with the configured file-view fields in place. Filtering is skipped when
     * either set is empty, so a view with no configured fields keeps the type's full layout. The
     * image labels are hidden separately because they are not in showList themselves.
     */
    private void removeNotCnfFieldsAndHidImgLab(boolean formFileView, Set<String> fileViewFields, Set<String> showList) {
        if (formFileView && !CollectionUtils.isEmpty(fileViewFields) && !CollectionUtils.isEmpty(showList)) {
            showList.removeIf((next) -> {
                return !fileViewFields.contains(next);
            });
            if (!fileViewFields.contains("reverseimage")) {
                this.getView().setVisible(false, new String[]{"reverseimageshowlabel"});
            }

            if (!fileViewFields.contains("faceimage")) {
                this.getView().setVisible(false, new String[]{"faceimageshowlabel"});
            }

        }
    }

    /**
     * Returns an empty set when there is no fileview parameter, when its value is empty or 0, or
     * when the lookup yields no map; otherwise the key set of the fields configured for this form.
     * A non-numeric value makes Long.parseLong throw NumberFormatException.
     */
    private Set<String> getFileViewFields(boolean formFileView) {
        Set<String> fileViewFields = new HashSet();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        if (!formFileView) {
            return fileViewFields;
        } else {
            String fileViewStr = (String) formShowParameter.getCustomParam("fileview");
            if (!HRStringUtils.isEmpty(fileViewStr) && Long.parseLong(fileViewStr) != 0L) {
                Map<String, Map<String, Object>> fieldMap = FileViewUtil.getFileViewField(Long.parseLong(fileViewStr), formId, "1");
                if (HRMapUtils.isNotEmpty(fieldMap)) {
                    fileViewFields = fieldMap.keySet();
                }
            }

            return fileViewFields;
        }
    }

    /**
     * 将隐藏的字段隐藏，展示的字段展示
     *
     * @param showList    展示字段列表
     * @param hiddenClean 是否清空隐藏字段（否则清空证件类型变化时需清空的字段）
     */
    private void hiddenAndShow(final Set<String> showList, boolean showAttachment, final boolean
            hiddenClean) {
        // Shown keys are made visible even if they are outside ALL_COLUMN; only ALL_COLUMN members
        // are ever hidden or cleared here.
        this.getView().setVisible(Boolean.TRUE, (String[]) showList.toArray(new String[0]));
        String[] hiddenArr = (String[]) ALL_COLUMN.stream().filter((column) -> {
            return !showList.contains(column);
        }).toArray(String[]::new);
        boolean isvisable = showAttachment;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        Object fileView = formShowParameter.getCustomParam("fileview");
        LOGGER.info("MyFileCommonAttMultiReformPlugin :{},{}, {} ", fileView, formId, showAttachment);
        // With a non-zero fileview the attachment panel stays visible only if showAttachment is
        // true and the view configures attachmentpanelap_std; without one, showAttachment alone
        // decides.
        if (fileView != null && !HRStringUtils.isEmpty(fileView.toString()) && Long.parseLong(fileView.toString()) != 0L) {
            Map<String, Map<String, Object>> fieldMap = FileViewUtil.getFileViewField(Long.parseLong(fileView.toString()), formId, "1");
            LOGGER.info("MyFileCommonAttMultiReformPlugin->fieldMap :{},{} ", fieldMap);
            if (fieldMap.get("attachmentpanelap_std") == null) {
                isvisable = false;
            }
        } else {
            isvisable = showAttachment;
        }
        // Sent as a raw client setVisible action built by visibleAttachment rather than through
        // the view's setVisible.
        this.visibleAttachment(isvisable, "attachmentpanelap_std");
        this.getView().setVisible(Boolean.FALSE, hiddenArr);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // hiddenClean true nulls exactly the hidden keys; false, used on a type change, nulls the
        // fixed TRIGGER_CLEAN_COLUMN list instead, which also clears shown fields but never
        // touches credentialstype or ismajor, so the new type and the main flag survive the
        // switch.
        if (hiddenClean) {
            for (String propName : hiddenArr) {
                dataEntity.set(propName, (Object) null);
            }
        } else {
            for (String propName : TRIGGER_CLEAN_COLUMN) {
                dataEntity.set(propName, (Object) null);
            }
        }
        // A null or "0" main flag is written as null, so an unset flag and an explicit false end
        // up the same.
        Object value = this.getModel().getValue("ismajor");
        if (value == null || HRStringUtils.equals("0", value.toString())) {
            this.getModel().setValue("ismajor", null);
        }
    }

    /**
     * Builds the payload the client setVisible action takes: an empty policy, the visibility flag
     * and the control keys.
     */
    private void visibleAttachment(Boolean visible, String... ctlKeys) {
        Map<String, Object> visableMap = new HashMap(16);
        visableMap.put("policy", "");
        visableMap.put("visible", visible);
        visableMap.put("keys", ctlKeys);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.addAction("setVisible", visableMap);
    }

    /**
     * 批量动态修改证件正面、反面背景
     *
     * @param imgLab    主证件正面背景
     * @param resImgLab 国徽面背景
     * @param imgUrl    证件正面图片地址
     * @param resImgUrl 证件反面图片地址
     */
    private void showDiffBackImg(String imgLab, String resImgLab, String imgUrl, String resImgUrl) {
        // An empty label falls back to the generic front text, and the back label is handled the
        // same way, so callers pass null to mean the default.
        if (HRStringUtils.isEmpty(imgLab)) {
            imgLab = ResManager.loadKDString("证件正面", "PercreDrawPlugin_5", "hr-hspm-formplugin", new Object[0]);
        }
        LabelAp labelAp = ApCreateUtils.createLabelAp("faceimageshowlabel", imgLab);
        this.getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());
        if (HRStringUtils.isEmpty(resImgLab)) {
            resImgLab = ResManager.loadKDString("证件反面", "PercreDrawPlugin_6", "hr-hspm-formplugin", new Object[0]);
        }

        LabelAp resLabelAp = ApCreateUtils.createLabelAp("reverseimageshowlabel", resImgLab);
        this.getView().updateControlMetadata(resLabelAp.getKey(), resLabelAp.createControl());
        Map item;
        Map map;
        // An empty URL leaves the image control's metadata untouched; otherwise the URL is patched
        // in nested under item.dik.
        if (HRStringUtils.isNotEmpty(imgUrl)) {
            map = new HashMap(16);
            item = new HashMap(16);
            map.put("dik", imgUrl);
            item.put("item", map);
            this.getView().updateControlMetadata("faceimage", item);
        }

        if (HRStringUtils.isNotEmpty(resImgUrl)) {
            map = new HashMap(16);
            item = new HashMap(16);
            map.put("dik", resImgUrl);
            item.put("item", map);
            this.getView().updateControlMetadata("reverseimage", item);
        }

    }

    /**
     * Reacts to single field edits, reading only the first change-set entry's new value. For
     * credentialstype it first hides the tip and re-shows both image labels, which the type layout
     * may then hide again.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        Object newValue = args.getChangeSet()[0].getNewValue();
        //获取上一次缓存的证件类型 number
        final String cacheTypeNumber = this.getView().getPageCache().get("credentialsTypeNumber");
        if (HRStringUtils.equals("credentialstype", key)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"percretips"});
            this.getView().setVisible(Boolean.TRUE,
                    new String[]{"reverseimageshowlabel", "faceimageshowlabel"});
        }
        //当前证件类型id
        final String credentialsTypeId = this.getView().getPageCache().get("credentialsTypeId");

        switch (key) {
            case "credentialstype":
                final DynamicObject newCredentialstypeDy = (DynamicObject) newValue;
                // Clearing the type falls back to DEFAULT_SHOW with the trigger list cleared,
                // shows the tip and hides both image labels, then returns before any cache key is
                // updated.
                if (newCredentialstypeDy == null) {
                    this.hiddenAndShow(InfoClassifyPercreFieldUtil.DEFAULT_SHOW, false, false);
                    this.resetPercreFieldByPernontspropCache();
                    this.getView().setVisible(Boolean.TRUE, new String[]{"percretips"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"reverseimageshowlabel", "faceimageshowlabel"});
                    this.getView().updateView("fs_percreinfo");
                    return;
                }
                final String newType = newCredentialstypeDy.getString("number");
                final long typeId = newCredentialstypeDy.getLong("id");
                //证件类型不为空，且不相等，则清空证件正反面
                if (HRStringUtils.isNotEmpty(cacheTypeNumber)
                        && HRStringUtils.isNotEmpty(newType)
                        && !newType.equals(cacheTypeNumber)) {
                    // Runs only when both the previous and the new number are non-empty and
                    // differ; a first choice with nothing cached keeps any uploaded images.
                    this.getModel().setValue("reverseimage", "");
                    this.getModel().setValue("faceimage", "");
                }
                // Updated after the image clear so the next type change compares against this
                // type.
                this.getView().getPageCache().put("credentialsTypeName", newCredentialstypeDy.getString("name"));
                this.getView().getPageCache().put("credentialsTypeNumber", newType);
                this.getView().getPageCache().put("credentialsTypeId", String.valueOf(typeId));
                //如果选择【中国居民身份证】
                if (HspmCommonConstants.NUMBER_1010_ID.longValue() == typeId) {
                    final DynamicObject personDy = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("person");
                    // The duplicate check only notifies; the type stays selected and the layout is
                    // still applied.
                    if (!HRObjectUtils.isEmpty(personDy) && this.isMultiIdCard(typeId, personDy.getLong("id"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。", "PercreDrawPlugin_33", "hr-hspm-formplugin", new Object[0]));
                    }
                }
                final Set<String> igSet = new HashSet(16);
                //重新设置字段
                this.setVisibleByType(typeId, igSet, false);
                this.getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));
                final boolean isIdentity = newCredentialstypeDy.getBoolean("isidentity");
                if (this.isFieldExist("isidentity")) {
                    // isidentity mirrors the chosen type's flag as "1" or "0", written only when
                    // the model has that field.
                    this.getModel().setValue("isidentity", isIdentity ? "1" : "0");
                }
                break;
            case "ismajor":
                // Trace of turning the main flag off outside add mode: the second if shows the
                // tip, sets ismajorchange to 1 and writes true back; when that write arrives here
                // as a true change, the flag is found and removed and the new-main tip is skipped.
                // A real switch to true without the flag shows the tip.
                if (newValue != null && Boolean.TRUE.equals(Boolean.parseBoolean(newValue.toString()))) {
                    //如果修改过一次提示，则在 cache 标记，后续不在提示
                    if ("1".equals(this.getView().getPageCache().get("ismajorchange"))) {
                        this.getView().getPageCache().remove("ismajorchange");
                    } else {
                        String credentialsTypeName = this.getView().getPageCache().get("credentialsTypeName");
                        this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("%s将成为新的主证件", "PercreDrawPlugin_32",
                                "hr-hspm-formplugin", new Object[0]), credentialsTypeName));
                    }
                }
                // The value is forced back to true, so outside add mode the main flag cannot be
                // turned off from this form.
                if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())
                        && newValue != null && Boolean.FALSE.equals(Boolean.parseBoolean(newValue.toString()))) {
                    this.getView().showTipNotification(ResManager.loadKDString("需要指定唯一一个证件为主证件，请到目标主证件中修改为主证件，此证件将自动切换为非主证件。",
                            "PercreMobNewEditPlugin_16", "hr-hspm-formplugin", new Object[0]));
                    this.getView().getPageCache().put("ismajorchange", "1");
                    this.getModel().setValue("ismajor", Boolean.TRUE);
                }
                break;
            case "faceimage":
                // OCR runs only for a non-empty upload when the cached type id is NUMBER_1010_ID,
                // OCR is switched on and the named template is licensed; a missing cached id skips
                // it. The face side uses the OPM-IdCardBack template, the same one
                // refreshFieldFromFaceOcr calls.
                if (newValue != null && HRStringUtils.isNotEmpty((String) newValue) && HRStringUtils.isNotEmpty(credentialsTypeId) && HspmCommonConstants.NUMBER_1010_ID.longValue() == Long.parseLong(credentialsTypeId) && HpfsParamUtil.isOpenOcr() && HROcrValidateServiceHelper.checkOcrLicenseTemplateNumber("OPM-IdCardBack")) {
                    this.refreshFieldFromFaceOcr(newValue.toString());
                }
                break;
            case "reverseimage":
                // Mirror of the face case, using the OPM-IDCardFront template.
                if (newValue != null && HRStringUtils.isNotEmpty((String) newValue) && HRStringUtils.isNotEmpty(credentialsTypeId) && HspmCommonConstants.NUMBER_1010_ID.longValue() == Long.parseLong(credentialsTypeId) && HpfsParamUtil.isOpenOcr() && HROcrValidateServiceHelper.checkOcrLicenseTemplateNumber("OPM-IDCardFront")) {
                    this.refreshFieldFromReverseOcr(newValue.toString());
                }
                break;
            case "number":
                final DynamicObject dy = this.getModel().getDataEntity();
                final long percreId = dy.getLong("id");
                // Checks the entered number against other records of the same type; a failed check
                // only notifies and the number is kept, and parseNumber runs either way.
                final Tuple<Boolean, String> checkResult = UniquenessCheckUtil.checkCardNo(percreId, dy.getLong("credentialstype.id"), dy.getString("number"), true);
                if (!(Boolean) checkResult.item1) {
                    this.getView().showErrorNotification((String) checkResult.item2);
                }

                PercreFieldUtils.parseNumber(dy.getString("number"), this.getView());
                break;
            case "isnofixedterm":
                BusinessUtils.dateChangedAfterSelected(this.getView(), "isnofixedterm",
                        "expirationdate", false);
                break;
            default:
                break;
        }

    }

    /**
     * 设置，展示字段恢复人员固有属性缓存值
     */
    private void resetPercreFieldByPernontspropCache() {
        // Does nothing without cached values or when the current type id is not positive. Only
        // keys in the type's shown set, or DEFAULT_SHOW, are written, so hidden fields stay null.
        String cache = this.getPageCache().get(PERNONTSPROP_CACHE_KEY);
        if (HRStringUtils.isEmpty(cache)) {
            return;
        }
        //缓存值
        Map<String, Object> cacheMap = (Map) SerializationUtils.fromJsonString(cache, Map.class);
        //证件类型
        long credentialstypeId = this.getModel().getDataEntity().getLong("credentialstype.id");
        if (credentialstypeId > 0L) {
            //如果展示
            InfoclassifyPercreField percreField = this.TYPE_FIELD_MAP.get(credentialstypeId);
            Set<String> showList = null != percreField ?
                    percreField.getFieldSet() : InfoClassifyPercreFieldUtil.DEFAULT_SHOW;
            for (Map.Entry<String, Object> entry : cacheMap.entrySet()) {
                if (showList.contains(entry.getKey())) {
                    this.getModel().setValue(entry.getKey(), entry.getValue());
                }
            }
        }

    }

    /**
     * 二代证人像面ai解析，赋值
     *
     * @param url 图像url
     */
    private void refreshFieldFromFaceOcr(String url) {
        // The OCR call runs synchronously between showLoading and hideLoading; the finally block
        // removes the loader on every return and on exceptions.
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("“证件内容智能识别中，请稍候。", "PercreDrawPlugin_41",
                "hr-hspm-formplugin", new Object[0])));
        try {
            final AlgoResultData data = IHspmOcrService.getInstance().distinguishOcrImage(this.getView().getEntityId(),
                    "OPM-IdCardBack", url);
            // A null result or a non-zero error code notifies and fills nothing.
            if (data == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。",
                        "PercreDrawPlugin_35", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            LOGGER.info(String.format("PercreEditPlugin#refreshFieldFromFaceOcr data: %s", data));
            if (data.getErrorCode() != 0) {
                this.getView().showErrorNotification(data.getDescription());
                return;
            }
            // data.getData() is round-tripped through JSON to map the untyped payload onto
            // IdCardBackResult.
            final IdCardBackResult result = (IdCardBackResult) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data.getData()), IdCardBackResult.class);
            if (this.isFieldExist("percardname") && HRStringUtils.isNotEmpty(result.getName())) {
                this.getModel().setValue("percardname", result.getName());
            }
            // Sex and nation are matched by name against base data, and no match leaves the field
            // unchanged. Example: a nation of 汉 is looked up as 汉族.
            if (this.isFieldExist("gender") && HRStringUtils.isNotEmpty(result.getSex())) {
                DynamicObject sex = BasedataHelper.getAuditBaseDataByName("hbss_sex", result.getSex());
                if (sex != null) {
                    this.getModel().setValue("gender", sex);
                }
            }
            if (this.isFieldExist("folk") && HRStringUtils.isNotEmpty(result.getNation())) {
                final String suffix = ResManager.loadKDString("族", "PercreDrawPlugin_36", "hr-hspm-formplugin", new Object[0]);
                final DynamicObject folk = BasedataHelper.getAuditBaseDataByName("hbss_flok", result.getNation() + suffix);
                if (folk != null) {
                    this.getModel().setValue("folk", folk);
                }
            }
            // The birth string must be in yyyy-MM-dd format; a parse failure is logged and the
            // field is left as it was.
            if (this.isFieldExist("birthday") && HRStringUtils.isNotEmpty(result.getBirth())) {
                Date birthday = null;
                try {
                    birthday = HspmDateUtils.parseDate(result.getBirth(), "yyyy-MM-dd");
                } catch (ParseException parseException) {
                    LOGGER.error("parse date error, birthday: {}", result.getBirth(), parseException);
                }
                if (birthday != null) {
                    this.getModel().setValue("birthday", birthday);
                }
            }
            if (this.isFieldExist("idcardaddress") && HRStringUtils.isNotEmpty(result.getAddress())) {
                this.getModel().setValue("idcardaddress", result.getAddress());
            }
            if (this.isFieldExist("number") && HRStringUtils.isNotEmpty(result.getIdNum())) {
                this.getModel().setValue("number", result.getIdNum());
            }
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 二代证国徽面ai解析，赋值
     *
     * @param url 图像url
     */
    private void refreshFieldFromReverseOcr(String url) {
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("“证件内容智能识别中，请稍候。", "PercreDrawPlugin_41",
                "hr-hspm-formplugin", new Object[0])));
        try {
            final AlgoResultData data = IHspmOcrService.getInstance().distinguishOcrImage(this.getView().getEntityId(),
                    "OPM-IDCardFront", url);
            if (data == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreDrawPlugin_35",
                        "hr-hspm-formplugin", new Object[0]));
                return;
            }
            LOGGER.info(String.format("PercreEditPlugin#refreshFieldFromReverseOcr data: %s", data));
            if (data.getErrorCode() != 0) {
                this.getView().showErrorNotification(data.getDescription());
                return;
            }
            final IdCardFrontResult result = (IdCardFrontResult) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data.getData()), IdCardFrontResult.class);
            // The issuing authority is written only when present; the validity period below fills
            // both date fields from one string.
            if (HRStringUtils.isNotEmpty(result.getAuthority()) && this.isFieldExist("issuingauthor")) {
                this.getModel().setValue("issuingauthor", result.getAuthority());
            }
            final boolean isNeedSet = HRStringUtils.isNotEmpty(result.getValidDate()) && (this.isFieldExist("issuedate") || this.isFieldExist("expirationdate"));
            if (isNeedSet) {
                // 有效期限格式为 起始日期-截止日期
                final int sepIndex = result.getValidDate().indexOf(45);
                // Example: 2010.01.01-2030.01.01 splits at index 10 into 2010.01.01 and
                // 2030.01.01, both parsed as yyyy.MM.dd. With no separator, or one at position 0,
                // neither date is set.
                if (sepIndex > 0) {
                    Date issueDate = null;
                    Date expirationDate = null;
                    try {
                        issueDate = HspmDateUtils.parseDate(result.getValidDate().substring(0, sepIndex), "yyyy.MM.dd");
                        expirationDate = HspmDateUtils.parseDate(result.getValidDate().substring(sepIndex + 1), "yyyy.MM.dd");
                    } catch (ParseException parseException) {
                        LOGGER.error("parse date error, validDate: {}", result.getValidDate(), parseException);
                    }
                    if (issueDate != null && this.isFieldExist("issuedate")) {
                        this.getModel().setValue("issuedate", issueDate);
                    }
                    if (expirationDate != null && this.isFieldExist("expirationdate")) {
                        this.getModel().setValue("expirationdate", expirationDate);
                    }
                }
            }
        } finally {
            this.getView().hideLoading();
        }

    }

    /**
     * 指定字段在模型中是否存在
     *
     * @param key 字段标识
     */
    protected boolean isFieldExist(final String key) {
        // Checks the entity type's full field map, so layouts lacking a field skip the OCR or
        // isidentity write for it.
        return this.getModel().getDataEntityType().getAllFields().containsKey(key);
    }

    /**
     * 当前 证件类型 在数据库中是否已存在
     *
     * @param typeId   证件类型id
     * @param personId 人员id
     * @return 是否已存在
     */
    private boolean isMultiIdCard(final long typeId, long personId) {
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        final long pkId = dataEntity.getLong("id");
        // The record's own id is passed along with the person and type ids, and the service's
        // answer is returned unchanged.
        return percreService.isExistsByCredentialstype(pkId, personId, typeId);
    }

    /**
     * 字段是否被隐藏
     */
    protected boolean isFieldHidden(final DrawFormFieldDto dto) {
        // A non-zero type without a map entry is treated as NUMBER_1150_ID; a zero type is looked
        // up as it is, and a missing entry falls to PercreFieldUtils.DEFAULT_SHOW.
        long type = this.getModel().getDataEntity().getLong("credentialstype.id");
        if (type != 0L && !this.TYPE_FIELD_MAP.containsKey(type)) {
            type = HspmCommonConstants.NUMBER_1150_ID;
        }

        PercreField percreField = (PercreField) this.TYPE_FIELD_MAP.get(type);
        Set<String> showList = null != percreField ? percreField.getFieldSet() : PercreFieldUtils.DEFAULT_SHOW;
        return !showList.contains(dto.getField());
    }
}
