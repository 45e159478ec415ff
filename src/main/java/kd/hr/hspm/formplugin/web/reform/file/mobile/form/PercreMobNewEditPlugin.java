/*
 * Runs the mobile add, edit and view form for one credential record of a person (entity
 * hrpi_percre). beforeBindData picks the operation status from the "cus_status" custom parameter.
 * afterBindData caches the configured and audited field sets in the page cache and shows only the
 * fields that belong to the current credential type. propertyChanged reads that cache back when
 * the type changes, so binding must happen before any type change is handled. When OCR is on and
 * the type is NUMBER_1010_ID, uploading either image calls the OCR service and fills the form
 * fields from its result.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.entity.property.PictureProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.field.PictureEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.ServiceFactory;
import kd.hr.hspm.business.domian.service.infoclassify.IPercreService;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.business.util.HpfsParamUtil;
import kd.hr.hspm.business.util.UniquenessCheckUtil;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;
import kd.hr.hspm.common.entity.ocr.IdCardBackResult;
import kd.hr.hspm.common.entity.ocr.IdCardFrontResult;
import kd.hr.hspm.formplugin.web.schedule.utils.PercreFieldUtils;
import kd.sdk.hr.hpfs.business.service.ocr.HROcrValidateServiceHelper;
import kd.sdk.hr.hspm.common.constants.HspmCommonConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.entity.PercreField;
import kd.sdk.hr.hspm.common.reform.ManFileFormMobHelper;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.drawutil.ApCreateUtils;

/**
 * BTN_DELETE, isFieldExist and the drawing hook isFieldHidden are inherited from
 * ManFileFormMobileCommonPlugin; this class only adds the credential-specific behaviour.
 */
public class PercreMobNewEditPlugin extends ManFileFormMobileCommonPlugin {

    /**
     * Used only to log date strings from OCR results that fail to parse.
     */
    private static final Log logger = LogFactory.getLog(PercreMobNewEditPlugin.class);

    /**
     * Used only in afterBindData, to count the credentials the person already has when a new one
     * is added.
     */
    private final IPercreService percreService= IPercreService.getInstance();

    /**
     * Same text as the literal page-cache key that afterBindData writes and the credentialstype
     * branch of propertyChanged reads back.
     */
    private static final String PERCRE_CONFIG_FIELD = "percreConfigField";

    private static final String PERCRE_AUDIT_FIELD = "percreAuditField";

    private static final String FIRST_FIELD_AP = "containerflex_0";

    /**
     * Container made visible by setVisibleByType and hidden again when the type has no field
     * configuration.
     */
    private static final String SECOND_FIELD_AP = "containerflex_1";

    /**
     * Image container; setVisibleByType hides it for the NUMBER_1150_ID type and for unconfigured
     * types.
     */
    private static final String IMAGE_AP_ID = "containerflex_image";

    private static final String ATTACH_AP_ID = "containerflex_attach";

    private static final String IS_MAJOR = "ismajor";

    private static final String REVERSE_IMAGE = "reverseimage";

    private static final String PERCRE_TYPE_NUMBER = "credentialstype.number";

    /**
     * Bound to hrpi_percre; serves the delete check in click and the duplicate count in
     * isMultiIdCard.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_percre");

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The "cus_status" custom parameter decides below whether the form opens as edit, add new
        // or view.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String status = (String)formShowParameter.getCustomParam("cus_status");
        // Audit labels are skipped when the parent form is hspm_ermanfilemob; this assumes the
        // view always has a parent view.
        String formId = this.getView().getParentView().getFormShowParameter().getFormId();
        // isidentity is never typed in by the user; propertyChanged derives it from the chosen
        // credential type.
        this.getView().setEnable(Boolean.FALSE, new String[]{"isidentity"});
        Map<String, Object> tabMap = ManFileFormMobHelper.getTabListFromView(this.getView());
        // A non-empty tab map means field-level audit settings apply; otherwise only the required
        // markers of the two images are handled.
        if(!CollectionUtils.isEmpty(tabMap)) {
            //处理是否需要审批的字段
            if(!formId.equals("hspm_ermanfilemob")) {
                ManFileFormMobHelper.addAuditLabelAndEditAndMustInputForPercre(this.getView(), tabMap);
            }
        }else{
            //处理照片、证件照必填的提示标志
            this.setImageMustInput("faceimage", "faceimagerequiredlabel");
            this.setImageMustInput("reverseimage", "reverseimagerequirelabel");
            // The check labels start hidden in both image slots.
            this.getView().setVisible(Boolean.FALSE, new String[] { "faceimagechecklabel", "reverseimagechecklabel" });
        }
        if("cus_edit".equals(status)) {
            this.getView().setStatus(OperationStatus.EDIT);
            // The type is locked in edit mode because changing it clears every configured field in
            // propertyChanged.
            this.getView().setEnable(false,new String[]{"credentialstype"});
        } else if("cus_addnew".equals(status)) {
            this.getView().setStatus(OperationStatus.ADDNEW);
            // The early return skips the reset of the changed flag here; afterBindData resets that
            // flag for every status anyway.
            return;
        }else{
            this.getView().setStatus(OperationStatus.VIEW);
        }
        //如果有导入字段值作为默认值，需要将数据改变的标志改为false
        this.getModel().setDataChanged(false);
    }

    /**
     * Shows the required-marker label only when the picture property is must-input. The control
     * under imageStr must be a PictureEdit, or the cast throws.
     */
    private void setImageMustInput(String imageStr, String mustInputLabelKey) {
        //设置照片必填标志
        PictureEdit imageEdit = (PictureEdit)this.getControl(imageStr);
        PictureProp imageProp = (PictureProp)imageEdit.getProperty();
        boolean mustImageInput = imageProp.isMustInput();
        this.getView().setVisible(mustImageInput, new String[] {mustInputLabelKey});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        // pkid must be a numeric string on delete, since Long.valueOf throws on null or
        // non-numeric text.
        String pkId = (String)this.getView().getFormShowParameter().getCustomParam("pkid");
        if (BTN_DELETE.equals(source.getKey())) {
            DynamicObject dy = serviceHelper.queryOne("ismajor,datastatus", Long.valueOf(pkId));
            boolean isHighestDegree = dy.getBoolean("ismajor");
            // A major credential gives the error unless its datastatus is "-3"; in that case no
            // message is shown.
            if (isHighestDegree && !"-3".equals(dy.getString("datastatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("主证件不可删除。", "PercreMobNewEditPlugin_0", "hr-hspm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs before afterBindData, so person.id is already set when afterBindData counts the
        // person's existing credentials.
        this.setPersonId();
    }

    /**
     * 设置主状态
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The tab list parsed from the show parameters feeds both the audit keys and the
        // configured field keys.
        Map<String, Object> tabList = ParamAnalysisUtil.getParams(formShowParameter);
        List<String> allAuditFieldKeyList = ManFileFormMobHelper.getAllAuditFieldKeyList(tabList);
        if(allAuditFieldKeyList.contains("isnofixedterm")) {
            // The flag is removed in the other branch so a value left from an earlier binding
            // cannot survive.
            this.getView().getPageCache().put("isnofixedterm_audit", "1");
        }else{
            this.getView().getPageCache().remove("isnofixedterm_audit");
        }
        // The value is 0 when no type is chosen yet; setVisibleByType handles 0 separately from
        // unknown types.
        long type = this.getModel().getDataEntity().getLong("credentialstype.id");
        //免填字段
        Set<String> igSet = new HashSet(16);
        List<String> allFieldKeyList = ManFileFormMobHelper.getAllFieldKeyByTabList(tabList);
        if(CollectionUtils.isEmpty(allFieldKeyList)) {
            // With no configured keys, every property of the entity counts as configured, so only
            // the per-type field list limits what is shown.
            allFieldKeyList = this.getModel().getDataEntity().getDataEntityType().getProperties().stream().map((prop)->{
                return prop.getName();
            }).collect(Collectors.toList());
        }
        Set<String> allFields = new HashSet(allFieldKeyList);
        Set<String> auditFieldSet = new HashSet<>(ManFileFormMobHelper.getAllAuditFieldKeyList(tabList));
        // propertyChanged reads this set back on a type change to re-layout the form and to know
        // which fields to clear.
        this.getPageCache().put("percreConfigField", SerializationUtils.toJsonString(allFields));
        this.getPageCache().put("percreAuditField", SerializationUtils.toJsonString(auditFieldSet));
        this.setVisibleByType(type, igSet, allFields);
        // The call made at binding passes true, while the isnofixedterm change handler passes
        // false.
        BusinessUtils.dateChangedAfterSelected(this.getView(),"isnofixedterm","expirationdate",true);
        // cacheingore holds the configured fields hidden for the current type, as filled into
        // igSet by setVisibleByType.
        this.getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));
        this.setIsMajorEnable();

        DynamicObject dataEntity = this.getModel().getDataEntity();
        BillView view = (BillView) this.getView();

        if(view.getStatus() == OperationStatus.ADDNEW){
            this.getView().setVisible(Boolean.FALSE, new String[] { "percretips" });
            long personId = dataEntity.getLong("person.id");
            DynamicObject[] percreDynArr = percreService.queryExistsByPersonId(personId);
            int count = percreDynArr.length;
            // Example: a person with no current credential gets ismajor = true and the checkbox is
            // locked, so the first credential is always major.
            if(count == 0){
                // 如果新增时，人员无证件信息，则不可编辑主证件，系统默认为主证件
                view.setEnable(Boolean.FALSE, new String[] { IS_MAJOR });
                this.getModel().setValue(IS_MAJOR, Boolean.TRUE);
            }
        }

        // The setValue calls above mark the model dirty, so the flag is cleared after them.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置人员id
     */
    private void setPersonId() {
        // 从主页获取人员
        DynamicObject personDyn = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getDynamicObject("person");
        // 设置到模型中
        this.getModel().setValue("person", personDyn);
    }

    /**
     * 设置主状态不可修改
     */
    private void setIsMajorEnable() {
        // 判断是新增还是编辑，新增可编辑，编辑不可编辑
        if(!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            if(Boolean.TRUE.equals(this.getModel().getDataEntity().getBoolean(IS_MAJOR))) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"ismajor"});
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        // Tips and banner are hidden on any change, before the null check below.
        this.getView().setVisible(Boolean.FALSE,new String[]{"percretips","percrebanner"});
        Object newValue = args.getChangeSet()[0].getNewValue();
        // Only the first change row is read. The null return also stops the nested setValue(field,
        // null) calls of the type branch from running any case. Images are cleared with "" instead
        // of null, which reaches the image cases, where the isNotEmpty test stops OCR.
        if(newValue == null) {
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        long personId = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getLong("person.id");
        // Stores the home-page person id so that isMultiIdCard can read it from the "person"
        // custom parameter.
        formShowParameter.getCustomParams().put("person", personId);
        // Read before the switch, so the image cases test the type already in the model; the type
        // branch uses the id of the new value instead.
        long type = this.getModel().getDataEntity().getLong("credentialstype.id");
        switch(key) {
            case "credentialstype":
                DynamicObject typeDy = (DynamicObject)newValue;
                Long typeId = typeDy.getLong("id");
                // The duplicate count runs only for NUMBER_1010_ID. It only shows a notification
                // and leaves the new type in place.
                if (HspmCommonConstants.NUMBER_1010_ID.equals(typeId) && isMultiIdCard(typeId)){
                    this.getView().showErrorNotification(ResManager.loadKDString("证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。", "PercreMobNewEditPlugin_1", "hr-hspm-formplugin", new Object[0]));
                }
                if(this.isFieldExist("reverseimage")) {
                    this.getModel().setValue("reverseimage", "");
                }
                if(this.isFieldExist("faceimage")) {
                    this.getModel().setValue("faceimage", "");
                }
                Set<String> igSet = new HashSet(16);
                Set allFieldKeyList = new HashSet(16);
                // If the cache is empty, the field set stays empty, so setVisibleByType hides
                // nothing by name and no field is cleared.
                String content = this.getPageCache().get("percreConfigField");
                if(HRStringUtils.isNotEmpty(content)) {
                    allFieldKeyList = (Set)SerializationUtils.fromJsonString(content, Set.class);
                }

                this.setVisibleByType(typeId, igSet, allFieldKeyList);
                this.getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));
                // Clears every configured field except the type, the person and the major flag, so
                // no value from the previous type's layout remains.
                Iterator fieldIterator = allFieldKeyList.iterator();

                while(fieldIterator.hasNext()) {
                    String field = (String)fieldIterator.next();
                    if (!"credentialstype".equals(field) && !"person".equals(field) && !IS_MAJOR.equals(field) && this.isFieldExist(field)) {
                        this.getModel().setValue(field, null);
                    }
                }

                boolean isIdentity = typeDy.getBoolean("isidentity");
                if(this.isFieldExist("isidentity")) {
                    // Stored as "1" or "0" taken from the type's isidentity flag, then locked
                    // again.
                    this.getModel().setValue("isidentity", isIdentity?"1":"0");
                }
                this.getView().setEnable(Boolean.FALSE, new String[]{"isidentity"});
                PercreFieldUtils.setInfo(this.getView());
                break;
            case "ismajor":
                if(Boolean.TRUE.equals(Boolean.parseBoolean(newValue.toString()))) {
                    // A "1" under "ismajorchange" suppresses the tip once and is removed, so the
                    // next change to true shows the tip again.
                    if("1".equals(getView().getPageCache().get("ismajorchange"))){
                        getView().getPageCache().remove("ismajorchange");
                        break;
                    }
                    // Despite the variable name, this holds the type name, which fills the %s of
                    // the tip.
                    String number = (String) this.getModel().getDataEntity().getString("credentialstype.name");
                    this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("%s将成为新的主证件", "PercreMobNewEditPlugin_2", "hr-hspm-formplugin", new Object[0]),
                            number));
                }
                break;
            case "faceimage":
                // OCR runs only for a non-empty upload on a NUMBER_1010_ID type, with OCR enabled
                // and the "OPM-IdCardBack" template licensed; this slot is read with that
                // template.
                if (HRStringUtils.isNotEmpty((String)newValue) && HspmCommonConstants.NUMBER_1010_ID.equals(type) &&
                    HpfsParamUtil.isOpenOcr() && HROcrValidateServiceHelper.checkOcrLicenseTemplateNumber("OPM-IdCardBack")) {
                    refreshFieldFromFaceOcr(newValue.toString());
                }
                break;
            case "reverseimage":
                // This slot is read with the "OPM-IDCardFront" template, under the same conditions
                // as faceimage.
                if (HRStringUtils.isNotEmpty((String)newValue) && HspmCommonConstants.NUMBER_1010_ID.equals(type) &&
                    HpfsParamUtil.isOpenOcr() && HROcrValidateServiceHelper.checkOcrLicenseTemplateNumber("OPM-IDCardFront")) {
                    refreshFieldFromReverseOcr(newValue.toString());
                }
                break;
            case "birthday":
                // A date not strictly before HspmDateUtils.getMidnight() gives an error, but the
                // value is kept.
                if(!((Date)newValue).before(HspmDateUtils.getMidnight())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("出生日期应早于当前日期。", "PercreMobNewEditPlugin_4", "hr-hspm-formplugin", new Object[0]));
                }
                break;
            case "issuedate":
                if(!((Date)newValue).before(HspmDateUtils.getMidnight())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("证件签发日期应早于当前日期。", "PercreMobNewEditPlugin_5", "hr-hspm-formplugin", new Object[0]));
                }
                break;
            case "number":
                DynamicObject dy = this.getModel().getDataEntity();
                long percreId = dy.getLong("id");
                // The record's own id is passed so the check can skip the record itself. The last
                // flag is true here and false in isPercreNumberRepeat.
                Tuple<Boolean, String> checkResult = UniquenessCheckUtil.checkCardNo(percreId, dy.getLong("credentialstype.id"), dy.getString("number"), true);
                if (!checkResult.item1) {
                    this.getView().showErrorNotification(checkResult.item2);
                }
                // parseNumber runs even when the uniqueness check fails. Numbers filled by face
                // OCR also arrive through this branch.
                PercreFieldUtils.parseNumber(dy.getString("number"), this.getView());
                break;
            case "isnofixedterm":
                //有无到期日字段值变化之后需要触发到期日字段必录和只读控制的变化
                BusinessUtils.dateChangedAfterSelected(this.getView(),"isnofixedterm", "expirationdate",false);
                break;
        }
    }

    /**
     * 证件号码的唯一性校验
     * @param number
     * @param typeId
     * @return
     */
    private boolean isPercreNumberRepeat(String number, Long typeId) {
        // An empty number, or a missing or non-positive type, never counts as a repeat.
        if (HRStringUtils.isEmpty(number) || typeId == null || typeId <= 0){
            return false;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pkId = (String)formShowParameter.getCustomParam("pkid");
        //如果是编辑状态，需要保证自己不和自己的号码重复
        Long percreId = HRStringUtils.isNotEmpty(pkId)?Long.parseLong(pkId):0L;

        Tuple<Boolean, String> checkResult = UniquenessCheckUtil.checkCardNo(percreId, typeId, number, false);
        if (!checkResult.item1) {
            this.getView().showErrorNotification(checkResult.item2);
            // Returns true only after the error notification has been shown.
            return true;
        }
        return false;
    }

    private boolean isMultiIdCard(Long typeId) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // Reads the person id that propertyChanged put into the custom parameters before it called
        // this method.
        Long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));

        String pkId = (String)formShowParameter.getCustomParam("pkid");

        // Counts only current-version records of this person that have the given type.
        QFilter qFilter = new QFilter("person", "=", personId).and(new QFilter("iscurrentversion", "=", "1"))
                .and("credentialstype", "=", typeId);

        if(HRStringUtils.isNotEmpty(pkId)) {
            // Leaves out the record being edited. Example: when editing record 5 of a person whose
            // only card of this type is record 5, the count is 0.
            qFilter.and(new QFilter("id", "!=", Long.valueOf(Long.parseLong(pkId))));
        }

        return serviceHelper.count("hrpi_percre", new QFilter[]{qFilter}) > 0;
    }

    /**
     * 身份证反面识别
     * @param url
     */
    private void refreshFieldFromReverseOcr(String url) {
        //出现反面的时候，通过反面的OCR填充字段
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("“证件内容智能识别中，请稍候。", "PercreMobNewEditPlugin_6", "hr-hspm-formplugin", new Object[0])));
        try {
            IHspmOcrService ocrService = (IHspmOcrService) ServiceFactory.getService(IHspmOcrService.class);
            AlgoResultData data = ocrService.distinguishOcrImage(this.getView().getEntityId(), "OPM-IDCardFront", url);
            // A null result and a non-zero error code both end with a notification and change no
            // field.
            if (data == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreMobNewEditPlugin_7", "hr-hspm-formplugin", new Object[0]));
            } else if (data.getErrorCode() != 0) {
                this.getView().showErrorNotification(data.getDescription());
            } else {
                // The raw data goes through a JSON round trip to become a typed IdCardFrontResult.
                IdCardFrontResult result = (IdCardFrontResult)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data.getData()), IdCardFrontResult.class);
                if(HRStringUtils.isNotEmpty(result.getAuthority())) {
                    if(this.isFieldExist("issuingauthor")) {
                        this.getModel().setValue("issuingauthor", result.getAuthority());
                    }
                }

                // The split runs only if validDate is present and at least one of the two date
                // fields exists on the form.
                boolean isNeedSet = HRStringUtils.isNotEmpty(result.getValidDate()) && (this.isFieldExist("issuedate") || this.isFieldExist("expirationdate"));
                if(isNeedSet) {
                    int sepIndex = result.getValidDate().indexOf(45);
                    //需要使用“-”分隔两个日期
                    if(sepIndex > 0) {
                        Date issueDate = null;
                        Date expirationDate = null;

                        // Both dates use "yyyy.MM.dd". Example: "2010.01.02-2030.01.02" gives
                        // issue 2010.01.02 and expiry 2030.01.02. If the part after "-" is not a
                        // date, issueDate is already set and is still applied. If the first part
                        // fails, the second part is not parsed.
                        try {
                            issueDate = (Date)HspmDateUtils.parseDate(result.getValidDate().substring(0, sepIndex), "yyyy.MM.dd");
                            expirationDate = (Date)HspmDateUtils.parseDate(result.getValidDate().substring(sepIndex + 1), "yyyy.MM.dd");
                        } catch (ParseException parseException) {
                            logger.error("parse date error, validDate: {}", result.getValidDate(), parseException);
                        }

                        if(issueDate != null) {
                            if(this.isFieldExist("issuedate")) {
                                // Setting the value triggers the issuedate branch of
                                // propertyChanged, which compares the date with midnight.
                                this.getModel().setValue("issuedate", issueDate);
                            }
                        }

                        if(expirationDate != null) {
                            if(this.isFieldExist("expirationdate")) {
                                this.getModel().setValue("expirationdate", expirationDate);
                            }
                        }
                    }
                }
            }
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Shows the fields in showList and hides the other configured fields. The image slots and the
     * image container are hidden when the configured set lacks them, and the attachment panel
     * follows showAttachment.
     */
    private void hiddenAndShow(Set<String> allFields, Set<String> showList, boolean showAttachment) {
        //需要显示showList里的字段
        this.getView().setVisible(Boolean.TRUE, showList.stream().toArray(
            size -> new String[size]
        ));
        //隐藏不属于showList里的字段
        String[] hiddenArr = allFields.stream().filter((field) -> {
            return !showList.contains(field);
        }).toArray(
            size -> new String[size]
        );
        this.getView().setVisible(Boolean.FALSE, hiddenArr);

        //如果没有照片和反面照片字段，隐藏头像布局
        if (!allFields.contains("faceimage")) {
            this.getView().setVisible(false, new String[] { "faceimage", "faceimageflex" });
        }

        if (!allFields.contains("reverseimage")) {
            this.getView().setVisible(false, new String[] { "reverseimage", "reverseimageflex" });
        }

        if(!allFields.contains("faceimage") && !allFields.contains("reverseimage")) {
            this.getView().setVisible(false, new String[] { "containerflex_image" });
        }

        this.visibleAttachment(showAttachment, "attachmentpanelap_std");
    }

    /**
     * Sends a raw "setVisible" action with policy, visible and keys to the client proxy instead of
     * calling the view's setVisible.
     */
    private void visibleAttachment(Boolean value, String... ctlKeys) {
        Map<String, Object> visableMap = new HashMap(16);
        visableMap.put("policy", "");
        visableMap.put("visible", value);
        visableMap.put("keys", ctlKeys);
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        proxy.addAction("setVisible", visableMap);
    }

    private void setVisibleByType(long type, Set<String> ignoreSet, Set<String> allFields) {

        // A non-zero type without an entry in TYPE_FIELD_MAP is treated as NUMBER_1150_ID; type 0
        // is kept as 0.
        if(type != 0L && !PercreFieldUtils.TYPE_FIELD_MAP.containsKey(type)) {
            type = HspmCommonConstants.NUMBER_1150_ID;
        }

        //默认把布局显示出来，快速反馈显示按钮。
        this.getView().setVisible(Boolean.TRUE, new String[]{SECOND_FIELD_AP, IMAGE_AP_ID, REVERSE_IMAGE});
        PercreField percreField = (PercreField)PercreFieldUtils.TYPE_FIELD_MAP.get(type);
        // The set is copied so that removeIf below never changes the set held by PercreFieldUtils.
        Set<String> showList = new HashSet(percreField != null ? percreField.getFieldSet() : PercreFieldUtils.DEFAULT_SHOW);
        // Keeps only the fields that are both type fields and configured fields. The filter is
        // skipped when either set is empty.
        if (!CollectionUtils.isEmpty(allFields) && !CollectionUtils.isEmpty(showList)) {
            showList.removeIf((next) -> {
                return !allFields.contains(next);
            });
        }

        this.getPageCache().put("showlist", SerializationUtils.toJsonString(allFields));
        // The attachment panel is shown only for the NUMBER_1150_ID type, including unknown types
        // mapped to it above.
        this.hiddenAndShow(allFields, showList, HspmCommonConstants.NUMBER_1150_ID.equals(type));
        if(type == HspmCommonConstants.NUMBER_1010_ID.longValue()) {
            String imageName = ResManager.loadKDString("请拍摄/上传身份证头像面", "PercreMobNewEditPlugin_8", "hr-hspm-formplugin", new Object[0]);
            String resImageName = ResManager.loadKDString("请拍摄/上传身份证国徽面", "PercreMobNewEditPlugin_9", "hr-hspm-formplugin", new Object[0]);
            // Both image slots get type-specific prompts, and the background URLs come from the
            // type configuration.
            this.showDiffBackImg(imageName, resImageName, percreField != null ? percreField.getMobileFaceUrl() : null, percreField != null ? percreField.getMobileReverseUrl() : null);
        } else if(type == HspmCommonConstants.NUMBER_1150_ID.longValue()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{IMAGE_AP_ID});
        } else if(percreField != null) {
            String imaLab = null;
            // A type with no reverse URL has a single image, so the reverse slot and its flex are
            // hidden and the front prompt is changed.
            if(percreField.getMobileReverseUrl() == null) {
                this.getView().setVisible(Boolean.FALSE, new String[]{REVERSE_IMAGE});
                this.getView().setVisible(Boolean.FALSE, new String[]{"reverseimageflex"});
                imaLab = ResManager.loadKDString("请拍摄/上传证件主页", "PercreMobNewEditPlugin_10", "hr-hspm-formplugin", new Object[0]);
            }
            this.showDiffBackImg(imaLab, null, percreField.getMobileFaceUrl(), percreField.getMobileReverseUrl());
        } else {
            // With no configuration for the type, the second container, the image area and ismajor
            // are all hidden.
            this.getView().setVisible(Boolean.FALSE, new String[]{SECOND_FIELD_AP,IMAGE_AP_ID,IS_MAJOR});
        }
        // This changes the caller's set, which the callers then write to "cacheingore".
        ignoreSet.addAll(allFields.stream().filter((item)->{
            return !showList.contains(item);
        }).collect(Collectors.toSet()));
    }

    /**
     * Rebuilds both prompt labels, using the generic front and back texts when no label is given.
     * A URL is sent as the picture control's "dik" item metadata; a missing URL hides that image's
     * flex container.
     */
    private void showDiffBackImg(String imgLab, String resImgLab, String imgUrl, String resImgUrl) {
        //先设置文件标签。
        if(HRStringUtils.isEmpty(imgLab)) {
            imgLab = ResManager.loadKDString("请拍摄/上传证件正面", "PercreMobNewEditPlugin_11", "hr-hspm-formplugin", new Object[0]);
        }

        LabelAp labelAp = ApCreateUtils.createLabelAp("faceimageshowlabel", imgLab);
        this.getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());
        if(HRStringUtils.isEmpty(resImgLab)) {
            resImgLab = ResManager.loadKDString("请拍摄/上传证件反面", "PercreMobNewEditPlugin_12", "hr-hspm-formplugin", new Object[0]);
        }

        LabelAp resLabelAp = ApCreateUtils.createLabelAp("reverseimageshowlabel", resImgLab);
        this.getView().updateControlMetadata(resLabelAp.getKey(), resLabelAp.createControl());
        //再设置dik.
        Map<String, Object> map;
        Map item;
        if(HRStringUtils.isNotEmpty(imgUrl)) {
            map = new HashMap(16);
            item = new HashMap(16);
            map.put("dik", imgUrl);
            item.put("item", map);
            this.getView().updateControlMetadata("faceimage", item);
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[] { "faceimageflex" });
        }

        if(HRStringUtils.isNotEmpty(resImgUrl)) {
            map = new HashMap(16);
            item = new HashMap(16);
            map.put("dik", resImgUrl);
            item.put("item", map);
            this.getView().updateControlMetadata("reverseimage", item);
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[] { "reverseimageflex" });
        }
    }

    /**
     * 使用头像上传Ocr，来填值
     * @param url
     */
    private void refreshFieldFromFaceOcr(String url) {
        // The loading mask is removed in finally, so a failing OCR call cannot leave it on screen.
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("证件内容智能识别中，请稍候。", "PercreMobNewEditPlugin_13", "hr-hspm-formplugin", new Object[0])));

        try {
            IHspmOcrService ocrService = (IHspmOcrService) ServiceFactory.getService(IHspmOcrService.class);
            AlgoResultData data = ocrService.distinguishOcrImage(this.getView().getEntityId(), "OPM-IdCardBack", url);
            if (data == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("OCR识别失败，无法填充字段。", "PercreMobNewEditPlugin_14", "hr-hspm-formplugin", new Object[0]));
            } else if (data.getErrorCode() != 0) {
                this.getView().showErrorNotification(data.getDescription());
            } else {
                // Each field below is set only if it exists on the form and OCR returned a
                // non-empty value for it.
                IdCardBackResult result = (IdCardBackResult)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data.getData()), IdCardBackResult.class);
                if(this.isFieldExist("percardname") && HRStringUtils.isNotEmpty(result.getName())) {
                    this.getModel().setValue("percardname", result.getName());
                }

                if(this.isFieldExist("gender") && HRStringUtils.isNotEmpty(result.getSex())) {
                    HRBaseServiceHelper sexServiceHelper = new HRBaseServiceHelper("hbss_sex");
                    // Looks up an enabled sex record with status "C" whose name equals the OCR
                    // text exactly; if none is found, gender is left unchanged.
                    QFilter qFilter = (new QFilter("name", "=", result.getSex())).and("enable", "=", "1").and("status", "=", "C");
                    DynamicObject sex = sexServiceHelper.loadDynamicObject(qFilter);
                    if(sex != null) {
                        this.getModel().setValue("gender", sex);
                    }
                }

                String suffix;
                if(this.isFieldExist("folk") && HRStringUtils.isNotEmpty(result.getNation())) {
                    HRBaseServiceHelper flokServiceHelper = new HRBaseServiceHelper("hbss_flok");
                    suffix = ResManager.loadKDString("族", "PercreMobNewEditPlugin_15", "hr-hspm-formplugin", new Object[0]);
                    // The localized suffix is added to the OCR nation before the exact-name lookup
                    // in hbss_flok.
                    QFilter qFilter = (new QFilter("name", "=", result.getNation() + suffix)).and("enable", "=", "1").and("status", "=", "C");
                    DynamicObject folk = flokServiceHelper.loadDynamicObject(qFilter);
                    if(folk != null) {
                        this.getModel().setValue("folk", folk);
                    }
                }

                if(this.isFieldExist("birthday") && HRStringUtils.isNotEmpty(result.getBirth())) {
                    Date birthday = null;

                    try {
                        // The birth value is parsed with the pattern "yyyy-MM-dd"; if parsing
                        // fails, the error is logged and birthday stays unchanged.
                        birthday = (Date)HspmDateUtils.parseDate(result.getBirth(), "yyyy-MM-dd");
                    } catch (ParseException parseException) {
                        logger.error("parse date error, birthday: {}", result.getBirth(), parseException);
                    }

                    if(birthday != null) {
                        this.getModel().setValue("birthday", birthday);
                    }
                }

                if(this.isFieldExist("idcardaddress") && HRStringUtils.isNotEmpty(result.getAddress())) {
                    this.getModel().setValue("idcardaddress", result.getAddress());
                }

                if(this.isFieldExist("number") && HRStringUtils.isNotEmpty(result.getIdNum())) {
                    // Setting number triggers the number branch of propertyChanged, which runs the
                    // uniqueness check and parseNumber.
                    this.getModel().setValue("number", result.getIdNum());
                }
            }
        } finally {
            this.getView().hideLoading();
        }
    }

    @Override
    protected boolean isFieldHidden(DrawFormFieldDto dto) {
        // Uses the same type mapping as setVisibleByType but not its intersection with configured
        // fields. The base drawing hides any field outside the type's set, or outside DEFAULT_SHOW
        // when no configuration exists.
        long type = this.getModel().getDataEntity().getLong("credentialstype.id");
        if(type != 0L && !PercreFieldUtils.TYPE_FIELD_MAP.containsKey(type)) {
            type = HspmCommonConstants.NUMBER_1150_ID;
        }
        PercreField percreField = (PercreField) PercreFieldUtils.TYPE_FIELD_MAP.get(type);
        Set<String> showList = new HashSet<>(percreField != null ? percreField.getFieldSet() : PercreFieldUtils.DEFAULT_SHOW);
        if (!showList.contains(dto.getField())) {
            return true;
        }
        return false;
    }
}
