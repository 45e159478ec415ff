/*
 * Builds the header section of a person's file page and handles avatar changes made from it.
 * beforeBindData finds the file record, either by the erfileid custom parameter (audit page) or
 * from the parent model's ermanfile field. It then loads the person's related records into header
 * fields, hides fields that the file view setup leaves out, and fills the supervisor and
 * department head avatars with hover tips. propertyChanged runs a new avatar through an optional
 * OCR face check. Depending on the isaudit flag, it then either saves the avatar at once or queues
 * it for approval in the home page cache entry "0000-entrycache". The methods share state through
 * page cache keys: headpageid in the parent, and supers, depleader, showsuper, isaudit,
 * headsculpture and oldpicpathcache in this page.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.ServiceFactory;
import kd.hr.hspm.business.domian.repository.inforevise.ErmanfileRepository;
import kd.hr.hspm.business.helper.FileHeadHelper;
import kd.hr.hspm.business.mservice.IHspmOcrService;
import kd.hr.hspm.business.util.FileViewUtil;
import kd.hr.hspm.business.util.HpfsParamUtil;
import kd.hr.hspm.common.entity.ocr.AlgoResultData;
import kd.hr.hspm.formplugin.web.schedule.utils.PercreFieldUtils;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.model.FileRelationModel;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.ComboItemUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

/**
 * @desc 头部视图
 */
public class FileManageReformHeadPlugin extends AbstractFormPlugin implements TipsListener {

    private static final Log logger = LogFactory.getLog(FileManageReformHeadPlugin.class);
    /**
     * 人员
     */
    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_person");

    /**
     * 任职经历
     */
    private static final HRBaseServiceHelper EMPPOSORGREL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    /**
     * File type numbers compared against the filetypenumber custom parameter; when businessstatus
     * is "1" and the number is in this list, the avatar field is enabled.
     */
    private static final ArrayList<String> MAIN_ERFILE_LIST = new ArrayList<>();

    /**
     * Key under which this header's page id is put into the parent view's page cache, so the
     * parent can locate this child view.
     */
    private static String HEAD_PAGE_ID = "headpageid";

    static {
        MAIN_ERFILE_LIST.add("1110_S");
        MAIN_ERFILE_LIST.add("1010_S");
        MAIN_ERFILE_LIST.add("1150_S");
        MAIN_ERFILE_LIST.add("1190_S");
        MAIN_ERFILE_LIST.add("1070_S");
    }

    /**
     * Order matters here: the file record is resolved first, and fields are hidden by the view
     * setup before any values are bound. The avatar audit flag must be cached before
     * setHeadPicNotPass reads it, and the old avatar path is cached last, after every step that
     * may change headsculpture.
     */
    @Override
    public void beforeBindData(EventObject args) {
        logger.info("FileManageReformHeadPlugin#beforeBindData headpageId is {}", getView().getPageId());
        // Stored before the file lookup, so the parent can find this page id even when no file
        // record is found and nothing else is bound.
        getView().getParentView().getPageCache().put(HEAD_PAGE_ID, this.getView().getPageId());
        super.beforeBindData(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        DynamicObject ermanFile = null;
        boolean auditPage = false;
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The presence of erfileid marks an audit page. auditPage becomes true even if the id
        // matches no record; in that case ermanFile stays null, nothing is bound and only the log
        // line runs.
        if (customParams.containsKey("erfileid")) {
            Long fileId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("erfileid"));
            DynamicObject[] dynamicObjects = ErmanfileRepository.getInstance().listErManFilesByPkId(Collections.singletonList(fileId));
            if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
                ermanFile = dynamicObjects[0];
            }
            auditPage = true;
        } else {
            // Outside audit mode the file comes from the parent form's own ermanfile field, so
            // this header depends on the parent model being loaded first.
            ermanFile = (DynamicObject) this.getView().getParentView().getModel().getValue("ermanfile");
        }
        
        if (ermanFile != null) {

            long ermanFileId = ermanFile.getLong("id");
            // Uses file view type "0": header fields missing from that view's setup are hidden
            // before any values are set.
            this.dealFileView(ermanFileId);

            long ermanFileIdForView = ermanFile.getLong("id");
            long personId = ermanFile.getLong("person.id");
            long employeeId = ermanFile.getLong("employee.id");
            long depId = ermanFile.getLong("depemp.id");
            long empPosrelId = ermanFile.getLong("empposrel.id");
            long empEntrelId = ermanFile.getLong("empentrel.id");
            String fileType = ermanFile.getString("filetype.name");
            String businessStatus = ermanFile.getString("businessstatus");
            this.getModel().setValue("ermanfilebasedata", ermanFile);
            // 拼装基础过滤条件
            QFilter iscurrentVersionQFilter = new QFilter("iscurrentversion", "=", "1");
            // These three filters are reused by the person-scoped queries below, keeping only the
            // current version with datastatus "1" for this person.
            QFilter datastatusQFilter = new QFilter("datastatus", "=", "1");
            QFilter personIdQFilter = new QFilter("person", "=", personId);

            // 1.查询人员
            // 1.1查询非雇佣属性
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_pernontsprop");
            // Several rows may match; only the first is bound to pernontsprop, and if none match
            // the field keeps whatever value it already had.
            DynamicObject[] pernontspropQuery = serviceHelper.loadDynamicObjectArray(new QFilter[] {iscurrentVersionQFilter, datastatusQFilter,
                personIdQFilter});

            if (pernontspropQuery != null && pernontspropQuery.length > 0) {
                long pernontspropId = pernontspropQuery[0].getLong("id");
                logger.info("FileManageReformHeadPlugin#beforeBindData pernontspropId is {}, name is {}", pernontspropId, pernontspropQuery[0].getString("name"));
                this.getView().getModel().setValue("pernontsprop", pernontspropQuery[0]);
            }
            // 2.查询任职记录
            HRBaseServiceHelper empPosServiceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
            // The position record is loaded by the id stored on the file; setLabel later reads
            // postype and posstatus from this object.
            DynamicObject empPosQuery = empPosServiceHelper.loadSingle(empPosrelId);
            this.getView().getModel().setValue("empposrel", empPosQuery);

            // The avatar is read back from the model rather than from the query result, so it
            // reflects the pernontsprop value as actually set on the model.
            DynamicObject perNonDy = (DynamicObject) this.getModel().getValue("pernontsprop");
            if (perNonDy != null) {
                String pic = perNonDy.getString("headsculpture");
                this.getModel().setValue("headsculpture", pic);
            }
            this.getView().setEnable(true, "headsculpture");
            boolean hasDepName = true;
            // hasDepName is true here, so department heads are always fetched; on an audit page a
            // second department head slot can be filled.
            this.setSuperAndDepCharge(hasDepName,depId,personId,ermanFileIdForView, auditPage);
            this.getModel().setValue("businessstatus",businessStatus);

            String fileTypeNumber = (String)formShowParameter.getCustomParam("filetypenumber");

            // Rule for editing the avatar: businessstatus "1" together with a file type number
            // from MAIN_ERFILE_LIST, where the number comes from the custom parameter rather than
            // from the file record.
            if (HRStringUtils.equals(businessStatus,"1") && MAIN_ERFILE_LIST.contains(fileTypeNumber)){
                this.getView().setEnable(true, "headsculpture");
            }



            // Full management header only when the parent is not the employee center form and this
            // is not an audit page; otherwise the reduced employee view in the else branch is
            // used.
            if (!this.isEmployee() && !auditPage) {
                // 非员工单据
                // 3.查询联系方式
                HRBaseServiceHelper contractServiceHelper = new HRBaseServiceHelper("hrpi_percontact");
                // Only the id is selected; when several versions match, the first row is bound to
                // contract.
                DynamicObject[] contractQuery = contractServiceHelper.query("id", new QFilter[] {iscurrentVersionQFilter, datastatusQFilter, personIdQFilter});
                // contractQuery 会有多个版本，取第一个值
                if (contractQuery != null && contractQuery.length > 0) {
                    this.getView().getModel().setValue("contract", contractQuery[0]);
                }

                // 4.查询企业用工关系
                HRBaseServiceHelper empEntServiceHelper = new HRBaseServiceHelper("hrpi_empentrel");
                DynamicObject empEntQuery = empEntServiceHelper.loadSingle(empEntrelId);
                this.getView().getModel().setValue("empentrel", empEntQuery);

                // 5.查询工作地点
                HRBaseServiceHelper baseLocationServiceHelper = new HRBaseServiceHelper("hrpi_baselocation");
                // Work location is keyed by employee rather than person, so this filter replaces
                // personIdQFilter while keeping the version and status filters.
                QFilter empIdQFilter = new QFilter("employee", "=", employeeId);
                DynamicObject[] baseLocationQuery = baseLocationServiceHelper.query("id", new QFilter[] {iscurrentVersionQFilter, datastatusQFilter, empIdQFilter});
                // baseLocationQuery 会有多个版本，取第一个值
                if (baseLocationQuery != null && baseLocationQuery.length > 0) {
                    this.getView().getModel().setValue("baselocation", baseLocationQuery[0]);
                }
                // Fills the text labels from the file, enterprise relation and position record, or
                // hides each label whose source value is null.
                this.setLabel(ermanFile,empEntQuery,empPosQuery);
            } else {
                //获取标准视图数据
                HRBaseServiceHelper empEntServiceHelper = new HRBaseServiceHelper("hrpi_empentrel");
                DynamicObject empEntQuery = empEntServiceHelper.loadSingle(empEntrelId);
                this.getView().getModel().setValue("empentrel", empEntQuery);

                // Hides the management-only controls listed in INVISIBLE_EMPLOYEE_CONTROL, then
                // shows company, admin org and position with their icons.
                this.getView().setVisible(false, INVISIBLE_EMPLOYEE_CONTROL);
                this.getView().setVisible(true,"company","companyicon","adminorg","adminorgicon","positionicon","position");

                // Uses file view type "1". When no view is found the method returns here, which
                // also skips the file type label, the second supervisor fill and the
                // oldpicpathcache entry below.
                long fileViewId = FileViewUtil.getFileViewIdByFileId(ermanFileIdForView, "1");
                if (fileViewId == 0) return;
                Map<String, LinkedHashMap<String, Object>> baseInfoMap = FileViewUtil.getFileViewHeadField(fileViewId, "1");
                if (HRMapUtils.isNotEmpty(baseInfoMap)) {
                    Map<String, Object> headPicMap = baseInfoMap.get("headsculpture");
                    if (HRMapUtils.isNotEmpty(headPicMap)) {
                        Object auditObj = headPicMap.get("isaudit");
                        // Only a real Boolean true in the view setup for headsculpture turns on
                        // avatar auditing; any other value, including a string, leaves isaudit
                        // unset.
                        if ((auditObj instanceof Boolean) && (Boolean) auditObj) {
                            this.getPageCache().put("isaudit", "true");
                        }
                    }
                }

                // 员工-处理头像审核不通过
                this.setHeadPicNotPass(personId);
            }
            this.setErFileType(fileType);
            this.setSuperAndDepCharge(hasDepName,depId,personId,ermanFileIdForView, auditPage);
            // The current avatar path is remembered so dealHeadPicCache can pass it to
            // PercreFieldUtils.setDeletePicFile when the avatar is replaced.
            boolean headPic = this.getModel().getDataEntity().containsProperty("headsculpture");
            if (headPic) {
                String headPath = (String) this.getModel().getValue("headsculpture");
                this.getView().getPageCache().put("oldpicpathcache", headPath);
            }
            return;
        }
        logger.info("FileManageReformHeadPlugin get ermanFile is null");
    }

    /**
     * When avatar auditing is on, shows the person's pending avatar from the home page cache and
     * reads the in-process workflow bill. From the bill it locks the avatar field and, if needed,
     * shows a not-passed tip with its reason.
     */
    private void setHeadPicNotPass(long personId) {
        String headAudit = this.getPageCache().get("isaudit");

        if ("true".equals(headAudit)) {
            String entrycache = PageCacheUtils.getHomePageCache(this.getView()).get("0000-entrycache");
            List<HashMap<String, Object>> collection = new ArrayList<>();
            // With no cached entries, the list stays empty, no match is found and the method
            // returns at the isPresent check.
            if(HRStringUtils.isNotEmpty(entrycache)){
                collection = SerializationUtils.fromJsonString(entrycache, List.class);
            }

            // A pending entry must match on all three keys: dataid equal to this person id,
            // fieldname headsculpture and entityName hrpi_person.
            Optional<HashMap<String, Object>> first = collection.stream().filter(map -> map.get("dataid").equals(personId) && map.get("fieldname").equals("headsculpture") && map.get("entityName").equals("hrpi_person")).findFirst();
            if(!first.isPresent()){
                return;
            }


            String newValue = (String) first.get().get("newvalue");
            // The default placeholder path is treated as no avatar, so the field is cleared
            // instead of showing the placeholder as a pending upload.
            if ("/images/pc/emotion/default_person_82_82.png".equals(newValue)) {
                newValue = null;
            }
            // The value is set inside an init block, so it is loaded as display data rather than
            // handled as a user edit that would start OCR and queue the change again.
            this.getModel().beginInit();
            this.getModel().setValue("headsculpture", newValue);
            this.getModel().endInit();

            // With no in-process bill, the field stays editable and no not-passed tip is shown.
            DynamicObject bill = ApprovalHelper.getInProcessWorkFlowBill(personId);
            if (bill == null) {
                return;
            }

            // Any bill status other than "G" disables the avatar field; with "G" it stays enabled
            // so the user can delete and upload again, as the tip text says.
            if(!"G".equals(bill.getString("billstatus"))) {
                this.getView().setEnable(Boolean.FALSE, "headsculpture");
            }
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                // Only entries whose firstgroupnum is "0000" are checked, the same group as the
                // "0000-entrycache" key the pending avatar is read from.
                String targetkey = String.valueOf(entry.get("firstgroupnum"));
                if (targetkey.equals("0000")) {
                    // A blank reason is replaced by a localized default text, so the tip always
                    // has something to put in place of %s.
                    String reason = HRStringUtils.isNotEmpty(entry.getString("reason")) ? entry.getString("reason") : ResManager.loadKDString("未填写不通过理由","AbstractMobileFormDrawEdit_3", "hr-hspm-formplugin", new Object[0]);
                    // The tip is shown only when the bill status is "G" and the entry's status
                    // flag is true.
                    if ("G".equals(bill.getString("billstatus")) && entry.getBoolean("status")) {
                        // 员工，在已提交状态下，不通过展示不通过状态和原因
                        String tips = ResManager.loadKDString("%s。若需重新修改，可删除头像后重新上传，再点击“提交审核”按钮等待审核结果。","HeadDrawPlugin_8", "hr-hspm-formplugin", new Object[0]);
                        this.setTips("notpassvector", String.format(tips, reason));
                        this.getView().setVisible(true,"notpassvector");
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the vector control under key as a hover text tip with no icon and swaps its runtime
     * metadata, so the text shows when the user hovers over the icon.
     */
    private void setTips(String key, String content) {
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(key);
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        ctlTips.setContent(new LocaleString(content));
        ctlTips.setShowIcon(false);
        ctlTips.setTriggerType("hover");
        vectorAp.setCtlTips(ctlTips);
        this.getView().updateControlMetadata(key, vectorAp.createControl());
    }

    /**
     * Hides every header field that the file view setup of type "0" leaves out. If no view exists
     * (id 0), nothing is hidden. A missing field hides three controls; for example, a missing
     * phone hides phone, phoneicon and phonetitle.
     */
    private void dealFileView(long ermanFileId) {
        long fileViewId = FileViewUtil.getFileViewIdByFileId(ermanFileId, "0");
        if (fileViewId == 0) return;

        String formId = this.getView().getFormShowParameter().getFormId();

        Map<String, LinkedHashMap<String, Object>> fileViewField = FileViewUtil.getFileViewHeadField(fileViewId, "0");

        //根据模板视图字段，找到需要隐藏的字段
        List<String> headAllFields = this.getHeadAllFields(formId);
        headAllFields.forEach(item -> {
            Map<String, Object> map = fileViewField.get(item);
            if (map == null) {
                this.getView().setVisible(false, item);
                this.getView().setVisible(false, item + "icon");
                this.getView().setVisible(false, item + "title");
            }
        });
    }

    /**
     * Reads the runtime entity metadata of this form by its number and returns the keys of its
     * Field elements only, skipping other items. It returns an empty list when the metadata has no
     * items.
     */
    private List<String> getHeadAllFields(String formId) {
        List<String> fieldSet = new ArrayList<>();

        String keyId = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(keyId, MetaCategory.Entity);
        List<EntityItem<?>> items = entityMetadata.getItems();

        if (items != null) {
            return items.stream().filter(Field.class::isInstance).map(AbstractElement::getKey).collect(Collectors.toList());
        }

        return fieldSet;
    }

    /**
     * Each label is filled from its source object or hidden when the value is null. Service length
     * goes into a localized MessageFormat pattern, so a value of 3 is put in place of {0}.
     */
    private void  setLabel(DynamicObject ermanFile, DynamicObject empEntDy, DynamicObject empPosDy){
        if (ermanFile.getString("dependencytype.name") != null) {
            this.getModel().setValue("dependencytype", ermanFile.getString("dependencytype.name"));
        } else {
            this.getView().setVisible(false, "dependencytype");
        }
        if (empEntDy.get("servicelength") != null) {
            String serviceLen = MessageFormat.format(ResManager.loadKDString("司龄{0}年",
                "FileManageReformHeadPlugin_11", "hr-hspm-formplugin", new Object[0]),
                empEntDy.get("servicelength"));
            this.getModel().setValue("servicelength", serviceLen);
        } else {
            this.getView().setVisible(false, "servicelength");
        }
        if (empEntDy.get("laborreltype.name") != null) {
            this.getModel().setValue("laborreltype", empEntDy.get("laborreltype.name"));
        } else {
            this.getView().setVisible(false, "laborreltype");
        }
        if (empEntDy.get("laborrelstatus.name") != null) {
            this.getModel().setValue("laborrelstatus", empEntDy.get("laborrelstatus.name"));
        } else {
            this.getView().setVisible(false, "laborrelstatus");
        }
        if (empPosDy.get("postype.name") != null) {
            this.getModel().setValue("postype", empPosDy.get("postype.name"));
        } else {
            this.getView().setVisible(false, "postype");
        }
        if (empPosDy.get("posstatus.name") != null) {
            this.getModel().setValue("posstatus", empPosDy.get("posstatus.name"));
        } else {
            this.getView().setVisible(false, "posstatus");
        }
    }

    private Map<String, DynamicObject> queryDataFromDb(List<Map<String, Object>> headFieldList) {
        Optional optional =
            headFieldList.stream().filter(val -> "apositiontype".equals(val.get("number"))).findAny();
        Map<String, Object> typeMap = null;
        if (!optional.isPresent()) {
            typeMap = new HashMap<>(2);
            typeMap.put("number", "apositiontype");
            typeMap.put("source", "hrpi_empposorgrel");
            headFieldList.add(typeMap);
        }
        Map<String, DynamicObject> dbData = FileHeadHelper.queryDataFromDb(headFieldList, this.getView().getFormShowParameter());
        Set<String> delKeys = new HashSet<String>() {
            {
                add("stdposition");
                add("position");
                add("job");
            }
        };
        if (typeMap != null) {
            delKeys.add("apositiontype");
        }
        DynamicObject empposorgrelDy = dbData.get("hrpi_empposorgrel");
        if (empposorgrelDy != null) {
            String apositonType = empposorgrelDy.getString("apositiontype");
            // 保留当前任职类型对应的字段
            if ("0".equals(apositonType)) {
                delKeys.remove("stdposition");
            } else if ("1".equals(apositonType)) {
                delKeys.remove("position");
            } else if ("2".equals(apositonType)) {
                delKeys.remove("job");
            }
        }
        headFieldList.removeIf(val -> delKeys.contains(val.get("number")));
        return dbData;
    }

    /**
     * 是否员工中心调用
     */
    private boolean isEmployee() {
        return Objects.nonNull((this.getView().getParentView()))
            && "hspm_myermanfilereform".equals(this.getView().getParentView().getEntityId());
    }

    /**
     * Registers clicks for the "more leaders" link and tip events for both avatar images.
     * beforeShowTips then records which image is being hovered.
     */
    @Override
    public void registerListener(EventObject eventObject){
        super.registerListener(eventObject);
        this.addClickListeners("moredepleader");
        Image superImg = this.getControl("superimg");
        superImg.addTipsListener(this);
        Image depImg= this.getControl("depimg");
        depImg.addTipsListener(this);
    }

    /**
     * Only the moredepleader control opens the more-leaders dialog; other clicks just go to the
     * base handler.
     */
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if(HRStringUtils.equals(key,"moredepleader")){
            openForm();
        }
    }

    /**
     * Opens hspm_moresuper as a modal dialog, passing the JSON lists cached by
     * setSuperAndDepCharge. A list that was empty or null was never cached, so its parameter is
     * null.
     */
    private void openForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hspm_moresuper");
        formShowParameter.setCustomParam("depleader", this.getPageCache().get("depleader"));
        formShowParameter.setCustomParam("supers", this.getPageCache().get("supers"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Reads the showsuper flag that handleDir sets after filling the supervisor image and label;
     * when the flag is absent, supername is set visible.
     */
    @Override
    public void afterBindData(EventObject evt){
        super.afterBindData(evt);
        String showSuper = this.getView().getPageCache().get("showsuper");
        if (HRStringUtils.isEmpty(showSuper)) {
            this.getView().setVisible(Boolean.TRUE, "supername");
        }
    }

    /**
     * Fetches the file's relation model. Supervisors are taken only outside the employee center;
     * department heads are taken outside it or when hasDepName is true. Non-empty lists are cached
     * as JSON for openForm. "More leaders" is shown when either list has more than one entry; for
     * example, one supervisor and two department heads shows it. The message area is hidden when
     * both lists are empty.
     */
    private void setSuperAndDepCharge(boolean hasDepName,long depId, long person,long fileId, boolean auditPage) {
        logger.info(MessageFormat.format("setSuperAndDepCharge-->{0}-->{1}",depId,person));
        List<Map<String, Object>> superList = null;

        // 员工的主管与部门负责人
        boolean isEmployee = this.isEmployee();
        List<Map<String, Object>>  depChargeInfoList = null;

        // With a null relation model, both lists stay null, so both avatar areas and messageap end
        // up hidden.
        if (!isEmployee || hasDepName) {
            FileRelationModel fileRelationModel = FileHeadHelper.getFileRelationInfo(fileId);
            if (fileRelationModel!= null) {
                if (!isEmployee) {
                    superList = fileRelationModel.getSuperList();
                }
                depChargeInfoList = fileRelationModel.getDepChargeInfoList();
            }
        }

        if (superList != null && superList.size() > 0) {
            this.getPageCache().put("supers", SerializationUtils.toJsonString(superList));
        }
        
        logger.info("depChargeInfoList=={}",depChargeInfoList);
        if (depChargeInfoList != null && depChargeInfoList.size() > 0) {
            this.getPageCache().put("depleader", SerializationUtils.toJsonString(depChargeInfoList));
        }
        // 更多负责人-信息隐藏
        this.getView().setVisible(Boolean.FALSE, "moreinfoflex");
        // 符合大于一个显示"更多负责人"
        if ((superList != null && superList.size() > 1) || (depChargeInfoList != null && depChargeInfoList.size() > 1)) {
            this.getView().setVisible(Boolean.TRUE, "moreinfoflex");
        }
        
        this.handleDir(superList);
        this.handleSuperDep(auditPage, depChargeInfoList);
        // 主管与部门负责人都为空的时候隐藏
        if (CollectionUtils.isEmpty(superList) && CollectionUtils.isEmpty(depChargeInfoList)) {
            this.getView().setVisible(Boolean.FALSE, "messageap");
        }
    }
    
    /**
     * Builds the department head hover tip from the first entry, then fills the image and label
     * slots in order. The first slot uses depimg/depname and later slots add the index, as in
     * depimg1/depname1.
     */
    private void handleSuperDep(boolean auditPage, List<Map<String, Object>> depChargeInfoList) {
        if (depChargeInfoList == null || depChargeInfoList.size() == 0) {
            this.getView().setVisible(Boolean.FALSE, "depchargeap");
            return;
        }
        this.setTipsConent("depimg", depChargeInfoList.get(0));
        int idx = 0;
        logger.info(MessageFormat.format("mainCharge-->{0}",depChargeInfoList.toString()));
        boolean supEmpty = false;

        String headPic;
        for (Map<String, Object> demMap : depChargeInfoList) {
            // An audit page fills at most two slots (idx 0 and 1), any other page only one. For
            // example, three heads on an audit page fill depimg and depimg1.
            if (auditPage ? idx > 1 : idx > 0) {
                break;
            }
            supEmpty = true;
            String imageKey = "depimg";
            String labelKey = "depname";
            // 第一条使用不带序号的控件，其后的控件追加序号
            if (idx > 0) {
                imageKey += idx;
                labelKey += idx;
            }

            idx++;
            String nameText = (String) demMap.get("name");

            Image image = this.getControl(imageKey);
            Label label = this.getControl(labelKey);

            headPic = (String) demMap.get("headsculpture");
            // An empty headsculpture falls back to the default person image; a stored path is
            // turned into a full URL through HRImageUrlUtil.
            if (HRStringUtils.isEmpty(headPic)) {
                headPic = "/images/pc/emotion/default_person_82_82.png";
            } else {
                headPic = HRImageUrlUtil.getImageFullUrl((String) headPic);
            }

            image.setUrl(headPic);
            label.setText(nameText);
        }

        if (!supEmpty) {
            this.getView().setVisible(Boolean.FALSE, "depchargeap");
        }
    }


    /**
     * Returns the current-locale name of the referenced base data in field, falling back to its
     * plain name string when the locale value is null. It returns "" when the reference or its
     * locale string is null.
     */
    private String getLocaleValue(DynamicObject dynamicObject, String field) {
        DynamicObject dy = dynamicObject.getDynamicObject(field);
        if (dy != null) {
            ILocaleString localeString = dy.getLocaleString("name");
            if (localeString != null) {
                String localeValue = localeString.getLocaleValue();
                if (localeValue == null) {
                    return dy.getString("name");
                }
                return localeValue;
            }
        }
        return "";
    }

    /**
     * Only the first supervisor is shown, in superimg/supername, with its hover tip. Recording
     * showsuper in the page cache lets afterBindData see that the label was filled.
     */
    private void handleDir(List<Map<String, Object>> superList) {
        if (superList == null || superList.size() == 0) {
            this.getView().setVisible(Boolean.FALSE, "superap");
            return;
        }

        this.setTipsConent("superimg", superList.get(0));

        int idx = 0;
        boolean supEmpty = false;
        String headPic;

        for(Map<String, Object> supMap : superList) {
            String nameText = (String) supMap.get("name");
            if (idx > 0) {
                break;
            }
            idx++;
            Image image = this.getControl("superimg");

            headPic = (String) supMap.get("headsculpture");
            if (HRStringUtils.isEmpty(headPic)) {
                headPic = "/images/pc/emotion/default_person_82_82.png";
            } else {
                headPic = HRImageUrlUtil.getImageFullUrl((String) headPic);
            }

            image.setUrl(headPic);
            Label label = this.getControl("supername");
            label.setText(nameText);
            supEmpty = true;
            this.getView().getPageCache().put("showsuper","showsuper");
        }

        if (!supEmpty) {
            this.getView().setVisible(Boolean.FALSE, "superap");
        }
    }

    /**
     * Builds the hover tip for an avatar image. The title is "name  number". The content has a
     * department line ("-" if missing), an optional position-type line, and a post type line. Post
     * type is taken from the data map, else from the current position record, else "-". Position
     * data is looked up by the entry's depemp id, restricted to the current version with
     * initstatus "2".
     */
    private String setTipsConent(String controlKey, Map<String, Object> data) {
        Object depId = data.get("depemp");
        String apositionType = "";
        String apositionTypeValue = "";
        String postype = "";
        if (depId != null) {
            QFilter qFilter = new QFilter("depemp", "=", Long.valueOf(depId.toString()));
            qFilter.and("iscurrentversion", "=", Boolean.TRUE);
            qFilter.and("initstatus", "=", "2");
            DynamicObject dynamicObject =
                EMPPOSORGREL_HELPER.queryOne("apositiontype,job,position,stdposition,postype", qFilter);
            if (dynamicObject != null) {
                String type = dynamicObject.getString("apositiontype");
                if (HRStringUtils.isNotEmpty(type)) {
                    ComboItem item = ComboItemUtil.findByVaue("hrpi_empposorgrel", "apositiontype", type);
                    if (item != null) {
                        apositionType = item.getCaption().getLocaleValue();
                        // The combo value picks which reference to show: "0" reads stdposition,
                        // "1" reads position and "2" reads job. The combo caption becomes the
                        // line's label.
                        if ("0".equals(item.getValue())) {
                            apositionTypeValue = this.getLocaleValue(dynamicObject, "stdposition");
                        } else if ("1".equals(item.getValue())) {
                            apositionTypeValue = this.getLocaleValue(dynamicObject, "position");
                        } else if ("2".equals(item.getValue())) {
                            apositionTypeValue = this.getLocaleValue(dynamicObject, "job");
                        }
                    }
                }
                postype = this.getLocaleValue(dynamicObject, "postype");
            }
        }

        ImageAp imageAp = new ImageAp();
        imageAp.setKey(controlKey);
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        StringBuilder titleSb = new StringBuilder();
        // Name and number are joined with two spaces; with only a number the title is just the
        // number, and with neither no title is set.
        if (data.get("name") != null) {
            titleSb.append(data.get("name").toString()).append("  ");
        }
        if (data.get("number") != null) {
            titleSb.append(data.get("number").toString());
        }
        if (titleSb.length() > 0) {
            ctlTips.setTitle(new LocaleString(titleSb.toString()));
        }
        StringBuilder contentSb = new StringBuilder();
        contentSb.append(ResManager.loadKDString("部门：", "HeadDrawPlugin_9", "hr-hspm-formplugin", new Object[0]));
        if (data.get("adminorg.name") != null && HRStringUtils.isNotEmpty(data.get("adminorg.name").toString())) {
            contentSb.append(data.get("adminorg.name").toString());
        } else {
            contentSb.append("-");
        }
        if (HRStringUtils.isNotEmpty(apositionType)) {
            contentSb.append("\r\n").append(apositionType).append("：").append(apositionTypeValue);
        }
        contentSb.append("\r\n")
            .append(ResManager.loadKDString("任职类型：", "HeadDrawPlugin_10", "hr-hspm-formplugin", new Object[0]));
        if (data.get("postype") != null && HRStringUtils.isNotEmpty(data.get("postype").toString())) {
            contentSb.append(data.get("postype").toString());
        } else if (HRStringUtils.isNotEmpty(postype)) {
            contentSb.append(postype);
        } else {
            contentSb.append("-");
        }
        ctlTips.setContent(new LocaleString(contentSb.toString()));
        ctlTips.setShowIcon(false);
        ctlTips.setTriggerType("hover");
        imageAp.setCtlTips(ctlTips);
        this.getView().updateControlMetadata(controlKey, imageAp.createControl());
        return SerializationUtils.toJsonString(data);
    }

    /**
     * The file type name is written only if it is non-empty and lblfiletype really is a Label on
     * this form.
     */
    private void setErFileType(String erFileType) {
        if (HRStringUtils.isNotEmpty(erFileType) && this.getControl("lblfiletype") instanceof Label) {
            Label type = this.getControl("lblfiletype");
            type.setText(erFileType);
        }
    }

    // 左右多余的label隐藏掉
    private int oneRowIndex = 1;
    private static final String ONEROW_PREX = "onerowtag";

    private int twoRowIndex = 1;
    private static final String TWOROW_PREX = "twotag";
    private static final String TWO_TAG_CONTEX = "twotagcontext";

    private int vectorApRowIndex = 1;
    private static final String VECTORAP_PREX = "vectorap";
    private static final String VECTORAP_LABEL_PREX = "vectoraplab";

    private void setRedundantLabelInvisible() {
        while (this.getControl(ONEROW_PREX + oneRowIndex) instanceof Label) {
            this.getView().setVisible(Boolean.FALSE, ONEROW_PREX + this.oneRowIndex);
            this.oneRowIndex++;
        }

        if (twoRowIndex == 1) {
            this.getView().setVisible(Boolean.FALSE, "tworowflex");
        } else {
            while (this.getControl(TWOROW_PREX + twoRowIndex) instanceof Label) {
                this.getView().setVisible(Boolean.FALSE, TWOROW_PREX + this.twoRowIndex,
                    TWO_TAG_CONTEX + this.twoRowIndex);
                this.twoRowIndex++;
            }
        }

        while (this.getControl(VECTORAP_LABEL_PREX + vectorApRowIndex) instanceof Label) {
            this.getView().setVisible(Boolean.FALSE, VECTORAP_LABEL_PREX + vectorApRowIndex,
                VECTORAP_PREX + vectorApRowIndex);
            this.vectorApRowIndex++;
        }
    }

    private String getData(Map<String, DynamicObject> data, Map<String, Object> headField) {
        if ("preview".equals(this.getView().getFormShowParameter().getCustomParam("preview"))) {
            String number = (String) headField.get("number");
            if ("headsculpture".equals(number)) {
                return null;
            }
            if ("servicelength".equals(number)) {
                return "0.5";
            }
            return (String) headField.get("name");
        }
        return FileHeadHelper.getData(data, headField);
    }

    /**
     * Handles avatar edits only. A "false" headsculpture flag marks the reset to null made by
     * ocrValidPass; that second change is dropped here and the flag cleared. Otherwise the new
     * image must pass OCR. It is then queued for approval when isaudit is true, or saved at once.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();

        if ("headsculpture".equals(name)) {
            String headsculpturesuccess = getPageCache().get("headsculpture");
            if (headsculpturesuccess != null && !Boolean.parseBoolean(headsculpturesuccess)) {
                getPageCache().remove("headsculpture");
                return;
            }
            // Only the first entry of the change set is read, so this assumes a single-row header
            // model.
            Object oldValue = args.getChangeSet()[0].getOldValue();
            Object newValue = args.getChangeSet()[0].getNewValue();
            if (!ocrValidPass(newValue)){return;}
            String isAudit = this.getPageCache().get("isaudit"); // 是否需要审核的值

            // The person id comes from the person custom parameter, but outside the employee
            // center the parent's file record overrides it.
            Long personId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("person"));
            if (!this.isEmployee()) {
                DynamicObject ermanFile = (DynamicObject)this.getView().getParentView().getModel().getValue("ermanfile");
                if (ermanFile != null) {
                    personId = ermanFile.getLong("person.id");
                }
            }
            if (Boolean.parseBoolean(isAudit)) {
                this.dealHeadPicCache(oldValue, newValue, personId);
            } else {
                this.getPageCache().remove("headsculpture");

                // Clearing the avatar without auditing saves an avatar generated from the person's
                // name; if the person is not found, null is saved.
                if (newValue == null) {
                    DynamicObject person = helper.queryOne("name", personId);
                    if (person != null) {
                        String personName = person.getString("name");
                        newValue = BusinessUtils.createAvatar(personName);
                    }
                }

                AttacheHandlerService.getInstance().saveHeadsCulpture(String.valueOf(personId), newValue);
            }
        }
    }

    /**
     * Returns true when OCR is off or the new value is empty or the default image. Otherwise it
     * runs face detection under a loading mask on the parent. A missing result, a non-zero error
     * code or no data fails. A face_number of exactly "1" passes, while for example "0" or "2" is
     * rejected. Every failure clears the field.
     */
    private boolean ocrValidPass(Object newValue) {
        String errMsg = ResManager.loadKDString("人脸识别失败，无法修改头像。","FileManageReformHeadPlugin_10", "hr-hspm-formplugin", new Object[0]);
        try {
            if (!HpfsParamUtil.isOpenOcr()) {
                return true;
            }
            if ("/images/pc/emotion/default_person_82_82.png".equals(newValue) || HRStringUtils.isEmpty((String)newValue)) {
                return true;
            }
            getView().getParentView().showLoading(new LocaleString(ResManager.loadKDString("OCR人脸识别中，请稍候...", "FileManageReformHeadPlugin_16", "hr-hspm-formplugin", new Object[0])));
            AlgoResultData data = ((IHspmOcrService)ServiceFactory.getService(IHspmOcrService.class)).detectFaceImage(newValue.toString());
            if (data == null || data.getErrorCode() != 0 || data.getData() == null) {
                getView().showErrorNotification(errMsg);
                getPageCache().put("headsculpture","false");
                getModel().setValue("headsculpture", null);
                return false;
            }
            // face_number is compared as a string, so any numeric type returned in the map works
            // the same way.
            if ("1".equals(((Map)data.getData()).get("face_number").toString())) {
                return true;
            }else {
                getView().showErrorNotification(ResManager.loadKDString("图片必须包含单个人像。","FileManageReformHeadPlugin_11", "hr-hspm-formplugin", new Object[0]));
                getPageCache().put("headsculpture","false");
                getModel().setValue("headsculpture", null);
                return false;
            }
        } catch (Exception exception) {
            logger.error(errMsg, exception);
            getView().showErrorNotification(errMsg);
            getPageCache().put("headsculpture","false");
            getModel().setValue("headsculpture", null);
            return false;
        }finally {
            // The finally block removes the parent's loading mask on every path, including early
            // returns and exceptions.
            getView().getParentView().hideLoading();
        }
    }

    /**
     * Marks the old picture for deletion against oldpicpathcache, then updates the pending-change
     * list in the home page cache. A null value clears the cache and syncs it to the database; a
     * new value is added as a pending hrpi_person headsculpture change with oldpicpathcache as its
     * old value.
     */
    private void dealHeadPicCache(Object oldValue, Object newValue, Long personId) {
        PercreFieldUtils.setDeletePicFile(this.getView(), newValue, oldValue, "oldpicpathcache");
        String entrycache = PageCacheUtils.getHomePageCache(this.getView()).get("0000-entrycache");
        List<HashMap<String, Object>> collection = new ArrayList<>();
        if(HRStringUtils.isNotEmpty(entrycache)){
            collection = SerializationUtils.fromJsonString(entrycache, List.class);
        }

        String oldPic = this.getView().getPageCache().get("oldpicpathcache");

        if (newValue == null) {
            // The whole "0000-entrycache" key is removed, not just the avatar entry, before
            // updateSyncCacheToDataBase is called.
            PageCacheUtils.getHomePageCache(this.getView()).remove("0000-entrycache");
            ApprovalHelper.updateSyncCacheToDataBase(getView());
            return;
        }
        BusinessUtils.addMapToCollect(this.getView(), personId,  "headsculpture", newValue, oldPic, collection, "hrpi_person");
        this.getView().showTipNotification(ResManager.loadKDString("修改后的头像需先提交审核，审核通过后方可生效。", "MobileHomeTemplatePlugin_9", "hr-hspm-formplugin", new Object[0]));
    }

    /**
     * Records the key of the hovered image (superimg or depimg) in the page cache under "key".
     */
    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        Image source = (Image)beforeShowTipsEvent.getSource();
        String key = source.getKey();
        getPageCache().put("key",key);
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {
    }

    /**
     * Controls hidden in the employee and audit branch of beforeBindData; the array is static, so
     * it is set before any instance reads it, even though it is declared last.
     */
    private static final String[] INVISIBLE_EMPLOYEE_CONTROL =
        {"bottomflex", "servicelength", "postype", "posstatus", "laborreltype", "laborrelstatus", "dependencytype",
            "gendericon", "gender","locationicon", "location","phoneicon", "phone", "peremailicon", "peremail",
            "head",  "businessstatusflex"};
}
