/*
 * Drives the header of a mobile personnel file view: it resolves the person id, loads person and
 * assignment records for the configured header fields, and fills labels for name and number,
 * organization and position, company and department head, plus the profile photo. The header field
 * list comes from the home page cache entry "cnfjson" when present, otherwise from a built-in
 * default list. A photo change may pass OCR face detection first, and is then either saved at once
 * or queued into the home page's pending-audit cache, depending on the field's audit flag. Binding
 * writes the page cache keys "personId" and "oldheadpic" that the photo-change handler reads, so
 * binding must run first. A custom record button opens change or approval history.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.helper.FileHeadHelper;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.business.mservice.impl.HspmOcrServiceImpl;
import kd.hr.hspm.business.util.HpfsParamUtil;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.hr.hspm.formplugin.web.reform.file.mobile.form.ManFileFormMobileCommonPlugin;
import kd.sdk.hr.hspm.business.repository.ErmanFileRepository;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.model.FileRelationModel;
import kd.sdk.hr.hspm.common.reform.ManFileFormMobHelper;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

/**
 * @Description: 档案新视图-获取头像信息等
 */
public class ManFileHeadMobilePlugin extends AbstractMobFormPlugin implements UploadListener {
    private static final Log logger = LogFactory.getLog(ManFileHeadMobilePlugin.class);

    /**
     * 直接展示档案的更改记录记录
     */
    private static final String FILE_UPDATE_RECORD = "001";

    /**
     * 直接展示档案审批信息记录
     */
    private static final String FILE_APPROVE_RECORD = "002";

    /**
     * 档案审批信息记录按钮标识
     */
    private static final String FILE_RECORD_BUTTON = "filerecordbutton";

    @Override
    public void beforeBindData(EventObject eventObject) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        formShowParameter.getCustomParam("person");
        // Makes this header view's page id available to the parent page, stored in the parent's
        // page cache under "headpageid".
        getView().getParentView().getPageCache().put("headpageid", this.getView().getPageId());
    }

    @Override
    public void afterBindData(EventObject e) {
        // Order matters: setHeadValue enables or disables the photo field from its configured
        // isedit flag, and the check below runs afterwards, so an auditing entry still locks the
        // photo whatever that flag says.
        initFileRecordButton();
        // 设置头部信息
        setHeadValue();

        if (CommonUtil.existAuditingEntry(getView())) {
            this.getView().setEnable(Boolean.FALSE, "headsculpture");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A value of "false" is left by an earlier OCR rejection that rolled the photo back; the
        // next change event only clears that flag and returns. Any other stored value, including
        // "true" from the error path, lets processing continue, and a successful change removes
        // the flag at the end.
        String headsculpturesuccess = this.getPageCache().get("headsculpture");
        if (headsculpturesuccess != null &&  !Boolean.valueOf(headsculpturesuccess)) {
            this.getPageCache().remove("headsculpture");
            return;
        }
        String name = e.getProperty().getName();
        // Clearing the photo gives a null new value, which is ignored: nothing is saved or queued.
        if(e.getChangeSet()[0].getNewValue() == null){
            return;
        }
        String newValue = e.getChangeSet()[0].getNewValue() + "";
        switch (name) {
            case "headsculpture":
                // The full URL is built only for the log line; face detection below is called with
                // the stored value itself.
                String imageFullUrl = HspmOcrServiceImpl.getImageFullUrl(newValue + "");
                logger.info("headocr=={}==={}", newValue,imageFullUrl);
                String errMsg = ResManager.loadKDString("人脸识别失败，无法修改头像。", "ManFileHeadMobilePlugin_0", "hr-hspm-formplugin");
                try {
                    // With OCR turned off, the photo is accepted without face checks and goes
                    // straight to the save or audit step.
                    if (HpfsParamUtil.isOpenOcr()) {
                        this.getView().showLoading(new LocaleString(ResManager.loadKDString("OCR人脸识别中，请稍候。", "ManFileHeadMobilePlugin_1", "hr-hspm-formplugin")));
                        AlgoResultData data = IHspmOcrService.getInstance().detectFaceImage(newValue);
                        logger.info("PersonInfoEditPlugin#beforeDoOperation algoResultData: {}", data);
                        // A null result, a non-zero error code or an empty payload all count as
                        // failure: "false" is cached and the old photo is restored; the change
                        // event of that restore meets the check at the top of this method.
                        if (null == data || data.getErrorCode() != 0 || null == data.getData()){
                            this.getView().showTipNotification(ResManager.loadKDString("人脸识别失败，无法修改头像。", "ManFileHeadMobilePlugin_2", "hr-hspm-formplugin"));
                            this.getPageCache().put("headsculpture", "false");
                            this.getModel().setValue("headsculpture", e.getChangeSet()[0].getOldValue());
                            return;
                        } else {
                            // The payload is read as a map whose face_number must print as "1"; a
                            // value of 2 or 0, for example, rejects the photo and restores the
                            // previous one, the same way as a failed detection.
                            if (!"1".equals(((Map) data.getData()).get("face_number").toString())){
                                this.getView().showTipNotification(ResManager.loadKDString("图片必须包含单个人像。", "ManFileHeadMobilePlugin_3", "hr-hspm-formplugin"));
                                this.getPageCache().put("headsculpture", "false");
                                this.getModel().setValue("headsculpture", e.getChangeSet()[0].getOldValue());
                                return;
                            }
                        }
                    }

                    // Cached by setHeadValue during binding; if it is absent in the audit branch,
                    // Long.valueOf below throws and the catch block rolls the photo back.
                    String personId = this.getView().getPageCache().get("personId");
                    // When the photo field requires audit, the change is recorded into the home
                    // page's pending-entry list, with the cached old photo as the previous value,
                    // instead of being saved to the person record.
                    if (isHeadNeedAudit()) {
                        // 要维护日志缓存
                        String entrycache = PageCacheUtils.getHomePageCache(this.getView()).get("0000-entrycache");
                        // 归并后的待审核的人员信息主子实体数据
                        List<HashMap<String, Object>> collection = new ArrayList<>();
                        // An empty cache leaves the new empty list in place, so the first pending
                        // change still has a collection to go into.
                        if (HRStringUtils.isNotEmpty(entrycache)) {
                            collection = SerializationUtils.fromJsonString(entrycache, List.class);
                        }
                        BusinessUtils.addMapToCollect(this.getView(), Long.valueOf(personId), "headsculpture", newValue,
                                this.getView().getPageCache().get("oldheadpic"), collection, "hrpi_person");
                        this.getView().showTipNotification(ResManager.loadKDString("修改后的头像需先提交审核，审核通过后方可生效。", "ManFileHeadMobilePlugin_4", "hr-hspm-formplugin"));
                    } else {
                        // Without audit, the new photo is saved for this person at once.
                        AttacheHandlerService.getInstance().saveHeadsCulpture(personId, newValue);
                    }
                } catch (Exception exc) {
                    // Any failure, including in detection or saving, shows the error, restores the
                    // old photo and caches "true", which the check at the top does not treat as a
                    // rejection.
                    logger.error(errMsg,exc);
                    this.getView().showErrorNotification(errMsg);
                    this.getPageCache().put("headsculpture", String.valueOf(true));
                    this.getModel().beginInit();
                    this.getModel().setValue("headsculpture", e.getChangeSet()[0].getOldValue());
                    this.getModel().endInit();
                    return;
                } finally {
                    // Runs on every path, including the early returns, so the loading mask opened
                    // for OCR is always closed.
                    this.getView().hideLoading();
                }
                //OCR人脸识别通过,正常显示新上传的图片
                this.getPageCache().remove("headsculpture");
                break;
        }
    }

    private void setHeadValue() {
        // cnfjson holds the home page's group configuration; the same key decides audit behavior
        // in isHeadNeedAudit.
        String configJson = PageCacheUtils.getHomePageCache(this.getView()).get("cnfjson");
        List<Map<String, Object>> headEntity;
        // Without a configuration, the built-in field list is used. That list includes the photo
        // field, and "noscenemob" is cached as a marker of this fallback.
        if (HRStringUtils.isEmpty(configJson)) {
            this.getPageCache().put("noscenemob", "1");
            String defaultStr = "[{\"number\":\"name\",\"isedit\":false,\"name\":\"姓名\",\"isaudit\":false,\"source\":\"hrpi_person\",\"configurable\":false,\"istagshow\":false},{\"number\":\"number\",\"isedit\":false,\"name\":\"工号\",\"isaudit\":false,\"source\":\"hrpi_person\",\"configurable\":false,\"istagshow\":false},{\"number\":\"gender\",\"isedit\":false,\"name\":\"性别\",\"isaudit\":false,\"source\":\"hrpi_pernontsprop\",\"configurable\":false,\"istagshow\":false},{\"number\":\"adminorg\",\"isedit\":false,\"name\":\"行政组织\",\"isaudit\":false,\"source\":\"hrpi_empposorgrel\",\"configurable\":true,\"istagshow\":false},{\"number\":\"position\",\"isedit\":false,\"name\":\"岗位\",\"isaudit\":false,\"source\":\"hrpi_empposorgrel\",\"configurable\":true,\"istagshow\":false},{\"number\":\"stdposition\",\"isedit\":false,\"name\":\"标准岗位\",\"isaudit\":false,\"source\":\"hrpi_empposorgrel\",\"configurable\":true,\"istagshow\":false},{\"number\":\"job\",\"isedit\":false,\"name\":\"职位\",\"isaudit\":false,\"source\":\"hrpi_empposorgrel\",\"configurable\":true,\"istagshow\":false},{\"number\":\"company\",\"isedit\":false,\"name\":\"所属公司\",\"isaudit\":false,\"source\":\"hrpi_empposorgrel\",\"configurable\":true,\"istagshow\":false},{\"number\":\"depname\",\"isedit\":false,\"name\":\"部门负责人\",\"isaudit\":false,\"source\":\"hrpi_person\",\"configurable\":false,\"istagshow\":false},{\"number\":\"headsculpture\",\"maxcount\":\"1\",\"embednumber\":\"\",\"isedit\":true,\"pname\":\"嵌入基本信息页面\",\"isrequired\":false,\"displayname\":\"头像\",\"isaudit\":false,\"pnumber\":\"hrpi_pernontsprop\",\"refkey\":\"\",\"entitynumber\":\"\",\"type\":\"12\",\"source\":\"hrpi_person\"}]";
            headEntity = SerializationUtils.fromJsonString(defaultStr, List.class);
        } else {
            Map<String, Object> infoGroupConfig = SerializationUtils.fromJsonString(configJson, Map.class);
            // With a configuration, the fixed header fields are kept and only the photo field is
            // taken from the configuration.
            headEntity = fitOldMulView(infoGroupConfig);
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 人员id
        Long person = (Long) formShowParameter.getCustomParam("person");
        String personStr = null;
        if (person != null) {
            personStr = person.toString();
        }
        if (HRStringUtils.isEmpty(personStr)) {
            personStr = getView().getPageCache().get("personId");
        }
        if (HRStringUtils.isEmpty(personStr)) {
            return;
        }
        long personId = Long.parseLong(personStr);
        // Cached for propertyChanged, which reads the person id only from here.
        this.getView().getPageCache().put("personId", personStr);

        // The primary file record's values are written into the show parameter as custom
        // parameters, and that parameter is then passed to the query below.
        DynamicObject erFileDy = ErmanFileRepository.getPrimaryErmanFile(personId);
        ManFileFormMobileCommonPlugin.setCustomParams(formShowParameter, erFileDy);

        // 查询数据，移除字段apositiontype
        Map<String, Object> typeMap = new HashMap<>(2);
        // apositiontype is added only so the assignment query fetches the assignment type that
        // handlePositionLine needs. It is removed right after, so it never counts as a displayed
        // header field.
        typeMap.put("number", "apositiontype");
        typeMap.put("source", "hrpi_empposorgrel");
        headEntity.add(typeMap);
        Map<String, DynamicObject> stringDynamicObjectMap = FileHeadHelper.queryDataFromDb(headEntity, formShowParameter);
        headEntity.remove(typeMap);
        // Results are keyed by source entity, such as hrpi_person and hrpi_empposorgrel; an empty
        // map leaves all labels untouched.
        if (stringDynamicObjectMap.size() > 0) {
            // 任职经历
            DynamicObject empPosDy = stringDynamicObjectMap.get("hrpi_empposorgrel");
            DynamicObject personDy = stringDynamicObjectMap.get("hrpi_person");
            if (personDy != null) {
                // 姓名、工号
                String nameNumber = "";
                // Name and number are joined with two spaces, so name A and number 1001 give "A
                // 1001". If only one is present it is shown alone, and with neither the whole row
                // is hidden.
                if (HRStringUtils.isNotEmpty(personDy.getString("name"))) {
                    nameNumber += personDy.getString("name");
                }
                if (HRStringUtils.isNotEmpty(personDy.getString("number"))) {
                    // 空格
                    if (nameNumber.length() > 0) {
                        nameNumber = nameNumber + "  " + personDy.getString("number");
                    } else {
                        nameNumber = nameNumber + personDy.getString("number");
                    }
                }
                if (HRStringUtils.isNotEmpty(nameNumber)) {
                    setLabelText("username", nameNumber);
                } else {
                    getView().setVisible(Boolean.FALSE, "usernameflex");
                }
                // 头像
                setHeadCulpture(personStr, personDy, headEntity);
            }

            // Field numbers from the header config decide which assignment values may be shown.
            List<Object> headFields = headEntity.stream().map(field -> field.get("number")).collect(Collectors.toList());
            if (empPosDy != null) {
                handlePositionLine(headFields, empPosDy);
                String company = null;
                // Company is shown only when it is configured and set; otherwise setLabelText
                // hides its row.
                if (headFields.contains("company") && empPosDy.get("company") != null) {
                    company = empPosDy.getDynamicObject("company").getString("name");
                }
                setLabelText("company", company);
            }
            // 部门负责人
            handleDepName(headFields);
        }
    }

    private void setHeadScuptureStats(List<Map<String, Object>> headEntity) {
        // Only the first photo entry is used. Its isedit and isrequired flags are read as booleans
        // and applied to the photo control.
        Optional<Map<String, Object>> headSculptureOptional = headEntity.stream()
                .filter(field -> "headsculpture".equals(field.get("number"))).findFirst();

        if (headSculptureOptional.isPresent()) {
            Map<String, Object> headField = headSculptureOptional.get();
            // 是否可编辑
            boolean isEdit = (boolean) headField.get("isedit");
            this.getView().setEnable(isEdit, "headsculpture");
            // 是否必填
            boolean isRequired = (boolean) headField.get("isrequired");
            FieldEdit control = this.getView().<FieldEdit>getControl("headsculpture");
            control.setMustInput(isRequired);
        }
    }

    private void setHeadCulpture(String personStr, DynamicObject personDy, List<Map<String, Object>> headEntity) {
        // If the person entity has no photo property, both the photo and the notpassvector
        // controls are hidden and nothing else is done.
        if (!personDy.getDynamicObjectType().getProperties().containsKey("headsculpture")) {
            this.getView().setVisible(false, "headsculpture");
            this.getView().setVisible(false, "notpassvector");
            return;
        }
        setHeadScuptureStats(headEntity);
        // The stored photo is cached as the previous value that propertyChanged records when it
        // queues a change for audit.
        this.getView().getPageCache().put("oldheadpic", personDy.getString("headsculpture"));
        // Loaded inside beginInit/endInit so that filling the field is not handled as a user
        // change by propertyChanged.
        this.getModel().beginInit();
        this.getModel().setValue("headsculpture", personDy.getString("headsculpture"));
        this.getView().updateView("headsculpture");
        this.getModel().endInit();
        // 是否需要审批
        if (isHeadNeedAudit()) {
            // If a change to this person's photo is already waiting for audit, its new value
            // replaces the stored photo on screen, so the user sees the pending picture.
            String entrycache = PageCacheUtils.getHomePageCache(this.getView()).get("0000-entrycache");
            List<HashMap<String, Object>> collection = new ArrayList<>();
            if (HRStringUtils.isNotEmpty(entrycache)) {
                collection = SerializationUtils.fromJsonString(entrycache, List.class);
            }
            String finalPersonStr = personStr;
            // A pending entry matches when its dataid, as text, equals the person id, its field
            // name is headsculpture and its entity is hrpi_person.
            Optional<HashMap<String, Object>> first = collection.stream().filter(map -> map.get("dataid").toString().equals(finalPersonStr)
                    && map.get("fieldname").equals("headsculpture") && map.get("entityName").equals("hrpi_person")).findFirst();
            if (first.isPresent()) {
                String newValue = (String) first.get().get("newvalue");
                if (!HRStringUtils.isEmpty(newValue)) {
                    this.getModel().beginInit();
                    this.getModel().setValue("headsculpture", newValue);
                    this.getModel().endInit();
                }
            }
        }
    }

    private List<Map<String, Object>> fitOldMulView(Map<String, Object> infoGroupConfig) {
        // Fixed header fields. Unlike the default list in setHeadValue, this list has no photo
        // field; one is appended below only if the configuration has one.
        String headEntityJson = "[{\"number\":\"name\",\"isedit\":false,\"name\":\"姓名\",\"isaudit\":false,\"source\":\"hrpi_person\",\"configurable\":false,\"istagshow\":false},{\"number\":\"number\",\"isedit\":false,\"name\":\"工号\",\"isaudit\":false,\"source\":\"hrpi_person\",\"configurable\":false,\"istagshow\":false},{\"number\":\"gender\",\"isedit\":false,\"name\":\"性别\",\"isaudit\":false,\"source\":\"hrpi_pernontsprop\",\"configurable\":false,\"istagshow\":false},{\"number\":\"adminorg\",\"isedit\":false,\"name\":\"行政组织\",\"isaudit\":false,\"source\":\"hrpi_empposorgrel\",\"configurable\":true,\"istagshow\":false},{\"number\":\"position\",\"isedit\":false,\"name\":\"岗位\",\"isaudit\":false,\"source\":\"hrpi_empposorgrel\",\"configurable\":true,\"istagshow\":false},{\"number\":\"stdposition\",\"isedit\":false,\"name\":\"标准岗位\",\"isaudit\":false,\"source\":\"hrpi_empposorgrel\",\"configurable\":true,\"istagshow\":false},{\"number\":\"job\",\"isedit\":false,\"name\":\"职位\",\"isaudit\":false,\"source\":\"hrpi_empposorgrel\",\"configurable\":true,\"istagshow\":false},{\"number\":\"company\",\"isedit\":false,\"name\":\"所属公司\",\"isaudit\":false,\"source\":\"hrpi_empposorgrel\",\"configurable\":true,\"istagshow\":false},{\"number\":\"depname\",\"isedit\":false,\"name\":\"部门负责人\",\"isaudit\":false,\"source\":\"hrpi_person\",\"configurable\":false,\"istagshow\":false}]";
        List<Map<String, Object>> headEntity = SerializationUtils.fromJsonString(headEntityJson, List.class);
        // Looks in mainentry for the group hspm_pernontsprop_fmob and takes its headsculpture
        // field definition, setting its source to hrpi_person so the header query reads the photo
        // from the person entity.
        List<Map<String, Object>> mainentry = (List<Map<String, Object>>) infoGroupConfig.get("mainentry");
        Optional<Map<String, Object>> entryInfoOptional = mainentry.stream()
                .filter(entry -> "hspm_pernontsprop_fmob".equals(String.valueOf(entry.get("groupnumber")))).findFirst();
        if (entryInfoOptional.isPresent()) {
            Map<String, Object> entryInfoMap = entryInfoOptional.get();
            Map<String, Object> headSculptureFieldInfo = ManFileFormMobHelper.getFieldFromTabList(entryInfoMap, "headsculpture");
            if (!CollectionUtils.isEmpty(headSculptureFieldInfo)) {
                headSculptureFieldInfo.put("source", "hrpi_person");
                headEntity.add(headSculptureFieldInfo);
            }
        }
        return headEntity;
    }

    private void setLabelText(String key, String value) {
        Label label;
        // The label is set only for a non-empty value with an existing control. Otherwise the
        // container named key plus "flex" is hidden, so "company" hides "companyflex".
        if (HRStringUtils.isNotEmpty(value) && (label = (Label) this.getControl(key)) != null) {
            label.setText(value);
        } else {
            getView().setVisible(Boolean.FALSE, key + "flex");
        }
    }

    private void handlePositionLine(List<Object> headFields, DynamicObject empPosDy) {
        // 拼接：行政组织，岗位（按任职类型取标准岗位、岗位或职位）
        String value = "";
        // For example, organization Sales and position Manager give "Sales · Manager"; either part
        // alone is shown without the separator, and an empty result hides the row.
        if (headFields.contains("adminorg") && empPosDy.getDynamicObject("adminorg") != null) {
            DynamicObject adminorg = empPosDy.getDynamicObject("adminorg");
            if (HRStringUtils.isNotEmpty(adminorg.getString("name"))) {
                value += adminorg.getString("name");
            }
        }
        DynamicObject positionDyn = null;
        // The assignment type selects the field: "0" uses stdposition, "1" position and "2" job,
        // each only if that field is configured. Any other type shows no position.
        String apositonType = empPosDy.getString("apositiontype");
        if ("0".equals(apositonType)) {
            if (headFields.contains("stdposition")) {
                positionDyn = empPosDy.getDynamicObject("stdposition");
            }
        } else if ("1".equals(apositonType)) {
            if (headFields.contains("position")) {
                positionDyn = empPosDy.getDynamicObject("position");
            }
        } else if ("2".equals(apositonType)) {
            if (headFields.contains("job")) {
                positionDyn = empPosDy.getDynamicObject("job");
            }
        }
        if (positionDyn != null) {
            if (HRStringUtils.isNotEmpty(positionDyn.getString("name"))) {
                String positionName = positionDyn.getString("name");
                if (HRStringUtils.isNotEmpty(value)) {
                    value += " · " + positionName;
                } else {
                    value = positionName;
                }
            }
        }
        setLabelText("position", value);
    }

    private void handleDepName(List<Object> headFields) {
        String depname = null;
        // The department head is looked up through the file id in the erfileid custom parameter,
        // and only the first entry of the charge list is used.
        if (headFields.contains("depname")) {
            Long fileId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("erfileid"));
            FileRelationModel fileRelationModel = FileHeadHelper.getFileRelationInfo(fileId);
            logger.info("MobileHomeTemplatePlugin.handleDepName.fileRelationModel{}", fileRelationModel);
            List<Map<String, Object>> depChargeInfoList = fileRelationModel.getDepChargeInfoList();
            if (depChargeInfoList != null && depChargeInfoList.size() > 0) {
                Map<String, Object> depMap = depChargeInfoList.get(0);
                logger.info("MobileHomeTemplatePlugin.handleDepName.fileRelationModel.first{}", depMap);
                if (depMap != null) {
                    depname = (String) depMap.get("name");
                }
            }
        }
        // A found name gets the localized label and a full-width colon, giving label plus "： "
        // plus the name; an empty name hides the row.
        if (HRStringUtils.isNotEmpty(depname)) {
            StringBuilder sb = new StringBuilder(ResManager.loadKDString("部门负责人", "ManFileHeadMobilePlugin_8", "hr-hspm-formplugin"));
            sb.append("： ");
            sb.append(depname);
            depname = sb.toString();
        }
        setLabelText("depname", depname);
    }

    /**
     * Without a configuration no audit is required; otherwise the photo needs audit only if the
     * configured photo field has isaudit set to true.
     */
    private boolean isHeadNeedAudit() {
        String cnfStr = PageCacheUtils.getHomePageCache(this.getView()).get("cnfjson");
        if (HRStringUtils.isEmpty(cnfStr)) {
            return false;
        } else {
            Map<String, Object> infoGroupConfig = SerializationUtils.fromJsonString(cnfStr, Map.class);
            List<Map<String, Object>> headEntity = fitOldMulView(infoGroupConfig);
            long count = headEntity.stream().filter(map -> map.get("number").equals("headsculpture") && Boolean.TRUE.equals(map.get("isaudit"))).count();
            return count > 0;
        }
    }

    /**
     * Same lookup as isHeadNeedAudit but for isedit, and it defaults to true when there is no
     * configuration.
     */
    private boolean isHeadNeedEdit() {
        String cnfStr = PageCacheUtils.getHomePageCache(this.getView()).get("cnfjson");
        if (HRStringUtils.isEmpty(cnfStr)) {
            return true;
        } else {
            Map<String, Object> infoGroupConfig = SerializationUtils.fromJsonString(cnfStr, Map.class);
            List<Map<String, Object>> headEntity = fitOldMulView(infoGroupConfig);
            long count = headEntity.stream().filter(map -> map.get("number").equals("headsculpture") && Boolean.TRUE.equals(map.get("isedit"))).count();
            return count > 0;
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        // The button reports the id of the chosen entry as event arguments. These ids match those
        // sent in initFileRecordButton, and other keys or ids are ignored.
        if (FILE_RECORD_BUTTON.equals(key)) {
            // 档案记录按钮
            String eventArgs = e.getEventArgs();
            if (FILE_UPDATE_RECORD.equals(eventArgs)) {
                // 展示档案的更改记录记录
                ApprovalHelper.viewChangeRecord(this.getView());
            } else if (FILE_APPROVE_RECORD.equals(eventArgs)) {
                // 展示档案审批信息记录
                ApprovalHelper.viewAuditRecord(this.getView());
            }
        }
    }

    /**
     * 初始化档案记录按钮
     */
    private void initFileRecordButton() {
        // The button gets a status payload and a two-entry list. The entry with id
        // FILE_UPDATE_RECORD opens the change record and the one with FILE_APPROVE_RECORD opens
        // the approval record.
        CustomControl customButtonControl = this.getView().getControl(FILE_RECORD_BUTTON);
        Map<String, Object> returnDataMap = Maps.newHashMapWithExpectedSize(4);
        returnDataMap.put("code", "200");
        returnDataMap.put("eventStatus", "init");
        returnDataMap.put("eventName", "init");
        List<Map<String, String>> list = Lists.newArrayListWithExpectedSize(2);
        Map<String, String> approveMap = Maps.newHashMapWithExpectedSize(2);
        approveMap.put("id", FILE_UPDATE_RECORD);
        approveMap.put("name", ResManager.loadKDString("档案修改记录", "ManFileHeadMobilePlugin_6", "hr-hspm-formplugin"));
        list.add(approveMap);
        Map<String, String> updateRecordMap = Maps.newHashMapWithExpectedSize(2);
        updateRecordMap.put("id", FILE_APPROVE_RECORD);
        updateRecordMap.put("name", ResManager.loadKDString("档案审批记录", "ManFileHeadMobilePlugin_7", "hr-hspm-formplugin"));
        list.add(updateRecordMap);

        returnDataMap.put("data", list);
        customButtonControl.setData(returnDataMap);
    }
}
