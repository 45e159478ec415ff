/*
 * Drives the edit form for an employee's primary job relation (hrpi_empjobrel). When a new record
 * opens, it copies values from the employee's current effective record and primary work
 * assignment, and it caches the operation-type limits that later constrain lookups. As the user
 * edits, propertyChanged resets dependent fields along the chain business unit → job → level/grade
 * schemes → level/grade, and beforeF7Select narrows each lookup list by business unit, the job's
 * allowed ranges and the cached limits. On do_save the form validates dates and level/grade, then
 * runs one of three paths through AttacheHandlerService: an adjust (a new effective record plus
 * closing the previous one), a plain add, or an update. After that it stores attachments against
 * the resulting id. Shared state lives in the page cache: the limits JSON, the date field list,
 * the original start date and the attachment key.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.constants.DynConfigConstants;
import kd.sdk.hr.hspm.common.constants.HspmCommonConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.ComboItemUtil;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;
import kd.sdk.hr.hspm.common.utils.PropertyHelper;

/**
 * hspm_empjobrel主岗信息  编辑
 */
public class FileManageReformEmpJobPlugin extends HRDataBaseEdit implements ListRowClickListener, IDataModelListener, DynConfigConstants, BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(FileManageReformEmpJobPlugin.class);

    /**
     * 需要进行该前置F7过滤的字段
     */
    private static final Set<String> FILTER_FIELD_OF_HRPI_EMPEJOBREL = Collections.unmodifiableSet(Sets.newHashSet("hrbu", "joblevel", "jobgrade", "job",
            "variationtype", "company", "adminorg", "position", "employee", "businessstatus", "jobscm",
            "jobclass", "jobfamily", "jobseq", "joblevelscm", "jobgradescm"));

    /**
     * Delimiter used to split the configured "valrange" text into individual ids in
     * getValueRangeOfField.
     */
    private static final String separator = ",";

    /**
     * 主岗信息
     */
    private static final HRBaseServiceHelper EMPEJOBREL_HELPER = new HRBaseServiceHelper("hrpi_empjobrel");
    /**
     * 工作信息
     */
    private static final HRBaseServiceHelper EMPPOSORGREL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");
    /**
     * Per-instance map filled by diffDialogOrForm ("isdia", "formid") and read by commonIgnoreSet
     * for its "cacheingore" flag.
     */
    protected Map<String, Object> diffMap = new HashMap<>();

    /**
     * Page-cache key under which getAttachmentKey memoizes the attachment field key once it has
     * been resolved from the form params.
     */
    protected static String ATTACHMENT_KEY = "AttachmentKey";

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, then this plugin subscribes to lookups on those of six
        // controls present on the layout so beforeF7Select can filter them; only these six are
        // registered here.
        super.registerListener(e);
        BasedataEdit jobEdit = this.getControl("job");
        if (jobEdit != null) {
            jobEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit jobLevelEdit = this.getControl("joblevelscm");
        if (jobLevelEdit != null) {
            jobLevelEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit jobGradeEdit = this.getControl("jobgradescm");
        if (jobGradeEdit != null) {
            jobGradeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit jobLevel = this.getControl("joblevel");
        if (jobLevel != null) {
            jobLevel.addBeforeF7SelectListener(this);
        }
        BasedataEdit jobGrade = this.getControl("jobgrade");
        if (jobGrade != null) {
            jobGrade.addBeforeF7SelectListener(this);
        }
        BasedataEdit buEdit = this.getControl("hrbu");
        if (buEdit != null) {
            buEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // opKey is the custom parameter that selects the mode; "adjust" changes both
        // initialisation here and the save path in beforeDoOperation.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String opKey = (String) formShowParameter.getCustomParam("opKey");
        // The limits must be in the page cache ("hspm_empjobrel_dg") before any lookup is opened,
        // because addActionChangeQFilter only reads that cache entry and applies no limit when it
        // is missing.
        getActionPersonalChangeAndCached();
        // 结束日期最大值
        DateEdit endDate = this.getControl("enddate");
        // The control can be absent on a configured layout, so the upper bound is applied only
        // when the date editor exists.
        if (endDate != null) {
            endDate.setMaxDate(HspmDateUtils.getMaxEndDate());
        }
        // 和查看、编辑无关的,都是新增时的数据初始化
        if (!OperationStatus.EDIT.equals(formShowParameter.getStatus()) && !OperationStatus.VIEW.equals(formShowParameter.getStatus())) {
            // 冗余字段
            setRedundancyField();
            // 是否有生效的记录
            DynamicObject recentlyDy = findRecentlyEffective();
            // Values are copied only when the employee already has a record with status "1"; for a
            // first record the form starts empty apart from the fields set below.
            if (!HRObjectUtils.isEmpty(recentlyDy)) {
                copyRecentDyInfo(recentlyDy);
            }
            // Runs after the copy so the job taken from the previous record immediately fills
            // schemes, category fields, a unique level/grade and the class long name.
            jobRelationInfo();
            if ("adjust".equals(opKey)) {
                // The resets below happen inside the model's initialisation mode
                // (beginInit/endInit), so they are not handled as user edits by the hrbu branch of
                // propertyChanged.
                this.getModel().beginInit();
                if (isFieldExist("job")) {
                    DynamicObject dy = this.getModel().getDataEntity();
                    DynamicObject jobDy = dy.getDynamicObject("job");
                    if (HRObjectUtils.isEmpty(jobDy)) {
                        // An adjust with no job clears the business unit inherited from the
                        // previous record, which in turn leaves job and schemes disabled through
                        // changeEditStatus.
                        this.getModel().setValue("hrbu", null);
                    }
                }
                // An adjust always starts with an open end date; the save path later fills the
                // maximum end date when it is still empty.
                this.getModel().setValue("enddate", null);
                this.getModel().endInit();
            }
            // Job is enabled only when a business unit is present, because job lookups are
            // filtered by that unit.
            changeEditStatus("job");
            setEditWhenJoblevelscmAndJobgradescm();
            // Registers "enddate" as the only field that setOrClearMaxDate manages; validation
            // failures clear it and type "1" can restore it.
            List<String> cacheFieldList = new ArrayList<>(2);
            cacheFieldList.add("enddate");
            getPageCache().put("fieldlist", SerializationUtils.toJsonString(cacheFieldList));
            // Stores "<flag>_<date>": setOrClearMaxDate splits on "_", and flag "0" means the
            // field may be restored to the maximum end date that follows.
            getPageCache().put("enddate", "0_" + HRDateTimeUtils.format(HspmDateUtils.getMaxEndDate()));

            if (recentlyDy != null) {
                Date recentlyEndDate = recentlyDy.getDate("enddate");
                // The new record continues the previous one: a previous end date D below the
                // maximum gives a start date of D plus one day, so the two periods neither overlap
                // nor leave a gap.
                if (recentlyEndDate != null && recentlyEndDate.before(HspmDateUtils.getMaxEndDate())) {
                    this.setValueIfExist("startdate", HspmDateUtils.addDay(recentlyEndDate, 1));
                }
            }
            // Fallback when the previous record is open-ended or missing: start at today's
            // midnight.
            if (this.getValueIfExist("startdate") == null) {
                this.setValueIfExist("startdate", HspmDateUtils.getMidnight(new Date()));
            }

            // Copies the person id passed by the caller onto the model so the saved record is tied
            // to that person.
            getView().getModel().setValue("person", formShowParameter.getCustomParam("person"));

        } else {
            // 给类长名称赋值
            setJobClassLongName();
        }
    }

    /**
     * 职级方案为空时职级字段不可编辑;职等方案为空时职等字段不可编辑
     */
    private void setEditWhenJoblevelscmAndJobgradescm() {
        // Enablement follows the scheme values: with no level scheme the level cannot be chosen,
        // and likewise for grade; fields missing from the layout are skipped.
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        if (PropertyHelper.existProperty(dynamicObject, "joblevelscm")) {
            DynamicObject joblevelscm = dynamicObject.getDynamicObject("joblevelscm");
            boolean isEditable = !HRObjectUtils.isEmpty(joblevelscm);
            this.getView().setEnable(isEditable, "joblevel");
        }
        if (PropertyHelper.existProperty(dynamicObject, "jobgradescm")) {
            DynamicObject jobgradescm = dynamicObject.getDynamicObject("jobgradescm");
            boolean isEditable = !HRObjectUtils.isEmpty(jobgradescm);
            this.getView().setEnable(isEditable, "jobgrade");
        }
    }

    /**
     * copy最新生效的变动信息
     *
     * @param recentlyDy
     */
    private void copyRecentDyInfo(DynamicObject recentlyDy) {
        // Only the job is carried over, and nothing is copied when the previous record has no job.
        DynamicObject jobDy = recentlyDy.getDynamicObject("job");
        if (!HRObjectUtils.isEmpty(jobDy)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (PropertyHelper.existProperty(dataEntity, "hrbu")) {
                // The business unit is taken from the job's own createorg rather than from the
                // previous record's hrbu, so it always matches the job that is copied next.
                setValueIfExist("hrbu", jobDy.getDynamicObject("createorg"));
            }
            if (PropertyHelper.existProperty(dataEntity, "job")) {
                this.setValueIfExist("job", jobDy);
            }
        }
    }

    /**
     * 给类长编码编号赋值，通过调用接口获取。
     */
    private void setJobClassLongName() {
        DynamicObject dy = this.getModel().getDataEntity();
        // Returns without a service call when the layout has no job field or no job is set.
        if (!isFieldExist("job") || Objects.isNull(dy.getDynamicObject("job"))) {
            return;
        }
        DynamicObject jobDy = dy.getDynamicObject("job");
        HRBaseServiceHelper jobhrHelper = new HRBaseServiceHelper("hbjm_jobhr");
        // Reloads the full job from hbjm_jobhr because the lookup value on the form may not carry
        // "bsed", the effective start date the class service needs.
        DynamicObject wholejobDy = jobhrHelper.loadSingle(jobDy.getPkValue());
        if (!HRObjectUtils.isEmpty(wholejobDy)) {
            long jobId = wholejobDy.getLong("id");
            List<Long> jobIds = new ArrayList<>();
            jobIds.add(jobId);
            Map<Long, String> invokeSelectJobClassResultMap = invokeSelectJobClass(jobIds, wholejobDy.getDate("bsed"));
            // An empty result, or a missing entry for this job id, leaves the class long name
            // null.
            this.setValueIfExist("jobclasslongname", CollectionUtils.isEmpty(invokeSelectJobClassResultMap) ? null
                    : invokeSelectJobClassResultMap.get(jobId));
        }
    }

    /**
     * 当选择岗位的时候， 自动带出岗位分类、岗位序列、层级、类长。
     */
    private void jobRelationInfo() {
        DynamicObject dy = this.getModel().getDataEntity();
        // Layouts without a job field have nothing to derive, so every dependent field is left as
        // it is.
        if (!isFieldExist("job")) {
            return;
        }
        DynamicObject jobDy = dy.getDynamicObject("job");
        if (HRObjectUtils.isEmpty(jobDy)) {
            // Clearing the job also clears both schemes and the four category fields; the schemes'
            // enablement then depends only on whether a business unit is set.
            this.setValueIfExist("jobgradescm", null);
            this.setValueIfExist("joblevelscm", null);
            this.changeEditStatus("jobgradescm", "joblevelscm");
            this.setValueIfExist("jobscm", null);
            this.setValueIfExist("jobseq", null);
            this.setValueIfExist("jobfamily", null);
            this.setValueIfExist("jobclass", null);
        } else {
            long jobId = jobDy.getLong("id");
            // Asks the job history service for this single job as of now; the response is a map
            // with "code" and "data".
            Map<String, Object> invokeResult = invokeSelectJobHisinfo(Collections.singletonList(jobId));
            // The response counts only when "code" is the Integer 200 and "data" is a non-empty
            // collection; anything else goes to the branch that clears both schemes.
            if (!CollectionUtils.isEmpty(invokeResult) && invokeResult.get("code") instanceof Integer
                    && invokeResult.get("code").equals(200) && !CollectionUtils.isEmpty((Collection<?>) invokeResult.get("data"))) {
                List<Map<String, Object>> data = (List<Map<String, Object>>) invokeResult.get("data");
                // 默认取第一条记录进行赋值
                Map<String, Object> jobInfo = data.get(0);
                // A scheme id above zero locks the scheme field to the job's value; an id of 0
                // means the job has no scheme, so the field is cleared and left for the user to
                // choose.
                long jobGradeScmId = (Long) jobInfo.get("jobgradescmid");
                long jobLevelScmId = (Long) jobInfo.get("joblevelscmid");
                if (jobGradeScmId > 0) {
                    this.setValueIfExist("jobgradescm", jobGradeScmId);
                    this.getView().setEnable(Boolean.FALSE, "jobgradescm");
                } else {
                    this.setValueIfExist("jobgradescm", null);
                    this.getView().setEnable(Boolean.TRUE, "jobgradescm");
                }
                if (jobLevelScmId > 0) {
                    this.setValueIfExist("joblevelscm", jobLevelScmId);
                    this.getView().setEnable(Boolean.FALSE, "joblevelscm");
                } else {
                    this.setValueIfExist("joblevelscm", null);
                    this.getView().setEnable(Boolean.TRUE, "joblevelscm");
                }
            } else {
                // On a failed or empty response both schemes are cleared but their enablement is
                // left as it was.
                this.setValueIfExist("jobgradescm", null);
                this.setValueIfExist("joblevelscm", null);
            }
            // Scheme and category fields are copied straight from the selected job object, without
            // another service call.
            this.setValueIfExist("jobscm", jobDy.getDynamicObject("jobscm"));
            this.setValueIfExist("jobseq", jobDy.getDynamicObject("jobseq"));
            this.setValueIfExist("jobfamily", jobDy.getDynamicObject("jobfamily"));
            this.setValueIfExist("jobclass", jobDy.getDynamicObject("jobclass"));

            List<Long> jobGradeIds = getJobGradeIds();
            // A grade is preset only when the job allows exactly one, for example a range [g1]
            // yields g1, while an empty range or [g1, g2] leaves the grade empty for the user.
            if (!CollectionUtils.isEmpty(jobGradeIds) && jobGradeIds.size() == 1) {
                this.setValueIfExist("jobgrade", jobGradeIds.get(0));
            } else {
                this.setValueIfExist("jobgrade", null);
            }

            List<Long> jobLevelIds = getJobLevelIds();
            // Same rule for level: one allowed level is preset, and zero or several leave the
            // field empty.
            if (!CollectionUtils.isEmpty(jobLevelIds) && jobLevelIds.size() == 1) {
                this.setValueIfExist("joblevel", jobLevelIds.get(0));
            } else {
                this.setValueIfExist("joblevel", null);
            }

            List<Long> jobIds = new ArrayList<>();
            jobIds.add(jobId);
            // Uses "bsed" from the selected job object itself, whereas setJobClassLongName reloads
            // the job first.
            Map<Long, String> invokeSelectJobClassResultMap = invokeSelectJobClass(jobIds, jobDy.getDate("bsed"));
            this.setValueIfExist("jobclasslongname", CollectionUtils.isEmpty(invokeSelectJobClassResultMap) ? null
                    : invokeSelectJobClassResultMap.get(jobId));
        }
    }

    /**
     * 获取类长
     *
     * @param boids 主键id集合
     * @param bsed  有效开始日期
     * @return 岗位id与类长名称的映射
     */
    private Map<Long, String> invokeSelectJobClass(List<Long> boids, Date bsed) {
        // Calls the hbjm job class service with the job ids and effective start date and returns
        // its map unchanged as job id → class long name; callers look up the single id they
        // passed.
        Map<Long, String> invokeResult = (Map<Long, String>) HRMServiceHelper.invokeBizService(
                "hrmp", "hbjm", "IHBJMJobClassService", "getJobClassLongNameByJobAndBsed", new Object[]{boids, bsed});
        return invokeResult;
    }

    private List<Long> getJobLevelIds() {
        // Reads the current job; with no job the method returns an empty list without calling the
        // service.
        DynamicObject job = (DynamicObject) this.getValueIfExist("job");
        List<Long> jobLevelIdList = new ArrayList<>();
        if (job != null) {
            List<Long> boids = Collections.singletonList(job.getLong("id"));
            // Asks for the level range as of now; each element of "data" carries a "jobLevelRange"
            // list of maps with "jobLevelId".
            Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeBizService("hrmp", "hbjm", "IHBJMJobLevelGradeService",
                    "getJobLevelRangeByJobId", new Object[]{boids, new Date()});
            Integer code = (Integer) result.get("code");
            String errMsg = (String) result.get("ErrMsg");
            // A non-200 code is logged with the service's "ErrMsg" and produces an empty list,
            // which callers treat as "no range": no preset level and the scheme-based lookup
            // filter.
            if (code != 200) {
                LOGGER.error(String.format("EmpJobRelEditPlugin#beforeF7Select IHBJMJobLevelGradeService.getJobLevelRangeByJobId error!, msg: %s", errMsg));
            } else {
                List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
                // Flattens every range of every data entry into one list; duplicates are kept, so
                // jobRelationInfo's "exactly one" check counts raw entries.
                for (Map<String, Object> dataMap : data) {
                    List<Map<String, Object>> jobLevelRange = (List<Map<String, Object>>) dataMap.get("jobLevelRange");
                    for (Map<String, Object> jobLevelRangeMap : jobLevelRange) {
                        Long jobLevelId = (Long) jobLevelRangeMap.get("jobLevelId");
                        jobLevelIdList.add(jobLevelId);
                    }
                }
            }
        }

        return jobLevelIdList;
    }

    /**
     * 获取岗位的历史，包括层级信息。
     *
     * @param jobIds
     * @return
     */
    public Map<String, Object> invokeSelectJobHisinfo(List<Long> jobIds) {
        // Returns the raw service map as of the current time; jobRelationInfo interprets "code"
        // and "data".
        Map<String, Object> invokeResult = (Map<String, Object>) HRMServiceHelper.invokeBizService(
                "hrmp", "hbjm", "IHBJMHisVerService", "selectJobHisinfo", new Object[]{jobIds, new Date()});
        return invokeResult;
    }

    private void changeEditStatus(String... fields) {
        // Enables the given fields only when a business unit is set; if the layout has no hrbu
        // property the fields keep their current enablement.
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        if (PropertyHelper.existProperty(dynamicObject, "hrbu")) {
            DynamicObject hrBuDy = dynamicObject.getDynamicObject("hrbu");
            boolean isEditable = !HRObjectUtils.isEmpty(hrBuDy);
            this.getView().setEnable(isEditable, fields);
        }
    }

    private List<Long> getJobGradeIds() {
        // Mirror of getJobLevelIds for grades: empty list without a job or on a non-200 code,
        // otherwise every "jobGradeId" from each "jobGradeRange".
        DynamicObject job = (DynamicObject) this.getValueIfExist("job");
        List<Long> jobGradeIdList = new ArrayList<>();
        if (job != null) {
            List<Long> boids = Collections.singletonList(job.getLong("id"));
            Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeBizService("hrmp", "hbjm", "IHBJMJobLevelGradeService",
                    "getJobGradeRangeByJobId", new Object[]{boids, new Date()});
            Integer code = (Integer) result.get("code");
            String errMsg = (String) result.get("ErrMsg");
            if (code != 200) {
                LOGGER.error(String.format("EmpJobRelEditPlugin#beforeF7Select IHBJMJobLevelGradeService.getJobGradeRangeByJobId error!, msg: %s", errMsg));
            } else {
                List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
                for (Map<String, Object> dataMap : data) {
                    List<Map<String, Object>> jobGradeRange = (List<Map<String, Object>>) dataMap.get("jobGradeRange");
                    for (Map<String, Object> jobGradeRangeMap : jobGradeRange) {
                        Long jobGradeId = (Long) jobGradeRangeMap.get("jobGradeId");
                        jobGradeIdList.add(jobGradeId);
                    }
                }
            }
        }
        return jobGradeIdList;
    }

    /**
     * 冗余字段设置
     */
    private void setRedundancyField() {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        // Skips the database query entirely when neither redundant field is on the layout.
        if (!PropertyHelper.existProperty(dynamicObject, "company")
                && !PropertyHelper.existProperty(dynamicObject, "adminorg")) {
            return;
        }
        // 工作归属
        DynamicObject primaryEmpposorgrel = findPrimaryEmpposorgrel();
        // With no primary assignment found, company and adminorg keep whatever they held.
        if (primaryEmpposorgrel != null) {
            if (PropertyHelper.existProperty(dynamicObject, "company")) {
                this.setValueIfExist("company", primaryEmpposorgrel.get("company"));
            }
            if (PropertyHelper.existProperty(dynamicObject, "adminorg")) {
                this.setValueIfExist("adminorg", primaryEmpposorgrel.get("adminorg"));
            }

        }
    }

    protected boolean isFieldExist(String key) {
        // Checks the entity type's field map; setValueIfExist uses the same check, while
        // getValueIfExist goes through PropertyHelper instead.
        return this.getModel().getDataEntityType().getAllFields().containsKey(key);
    }

    /**
     * 若字段存在，赋值；若不存在，就算了
     *
     * @param key 字段标识
     */
    protected void setValueIfExist(String key, Object value) {
        // Keys missing from the layout are ignored silently, so shared code can set fields that a
        // given configuration omits.
        if (this.getModel().getDataEntityType().getAllFields().containsKey(key)) {
            this.getModel().setValue(key, value);
        }
    }

    /**
     * 主任职经历
     *
     * @return
     */
    private DynamicObject findPrimaryEmpposorgrel() {
        // Only the current version of the employee's relation records is considered; getEmployee
        // throws when the form was opened without an employee.
        QFilter employeQFilter = new QFilter("employee", "=", getEmployee()).and("iscurrentversion", "=", true);
        QFilter primaryFilter = new QFilter("isprimary", "=", "1");
        return EMPPOSORGREL_HELPER.loadDynamicObject(new QFilter[]{employeQFilter, primaryFilter});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the do_save operation is handled; every other operation passes through after the
        // base class.
        if ("do_save".equals(operateKey)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            OperationStatus status = formShowParameter.getStatus();
            // Both validators have already shown their message and cleared the end date before
            // returning false, so cancelling is all that is left to do.
            if (!checkDate() || !checkJoblevelAndJobgrade()) {
                args.setCancel(true);
                return;
            }
            // The changed flag is reset before the save calls below, which are all made with
            // closeView true.
            this.getModel().setDataChanged(false);
            if (OperationStatus.ADDNEW.getValue() == status.getValue()) {
                // 新增时提交电子档案记录
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // In add mode an adjust with an existing effective record closes that record; an
                // adjust without one, or any other add, becomes a plain add with the same status
                // and variation stamping.
                if ("adjust".equals(formShowParameter.getCustomParam("opKey"))) {
                    DynamicObject recentlyEffectiveDy = findRecentlyEffective();
                    if (!HRObjectUtils.isEmpty(recentlyEffectiveDy)) {
                        // adjust returns null when it rejects the start date and cancels;
                        // saveAttachment then returns at once.
                        Map<String, Object> objectMap = adjust(recentlyEffectiveDy, dataEntity, args);
                        this.saveAttachment(objectMap);
                    } else {
                        Map<String, Object> result = addAttachData("hrpi_empjobrel", this.getView(), dataEntity, true);
                        this.saveAttachment(result);
                    }
                } else {
                    Map<String, Object> result = addAttachData("hrpi_empjobrel", this.getView(), dataEntity, true);
                    this.saveAttachment(result);
                }
            } else if (OperationStatus.EDIT.getValue() == status.getValue()) {
                DynamicObject recentlyEffectiveDy;
                // The assignment inside the condition means findRecentlyEffective is queried only
                // when opKey is "adjust".
                if ("adjust".equals(formShowParameter.getCustomParam("opKey"))
                        && !HRObjectUtils.isEmpty(recentlyEffectiveDy = findRecentlyEffective())) {
                    Map<String, Object> objectMap = adjust(recentlyEffectiveDy, this.getModel().getDataEntity(), args);
                    this.saveAttachment(objectMap);
                } else {
                    // A plain edit rebuilds the stored record from the bill's pk merged with the
                    // page values, without a person-type lookup (type null).
                    Map<String, Object> result = updateAttachData("hrpi_empjobrel", this.getView(), true, null);
                    if ((Boolean) result.get("success")) {
                        //更新附件
                        Object pkId = this.getView().getFormShowParameter().getCustomParam("pkid");
                        // Attachments for an update are keyed by the "pkid" custom parameter and
                        // the mapped form id, whereas the add paths use the change record's new id
                        // and "hspm_empjobrel".
                        successAfterSave(pkId, result, getAttachmentKey(), getPageMappingFormId());
                    }
                }

            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // 编辑时缓存开始日期修改前的值
        String key = args.getProperty().getName();
        // In edit mode the start date before the first change is kept once: a change from D1 to D2
        // caches D1 as yyyy-MM-dd, and a later change from D2 to D3 keeps D1 because the entry
        // already exists.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()) && "startdate".equals(key)) {
            Date oldValue = (Date) args.getChangeSet()[0].getOldValue();
            IPageCache pageCache = this.getView().getPageCache();
            if (oldValue == null) {
                // An empty original value is stored as a single space, and this is written again
                // on every change from an empty value.
                pageCache.put("startdate", " ");
            } else if (pageCache.get("startdate") == null) {
                pageCache.put("startdate", HRDateTimeUtils.format(oldValue, "yyyy-MM-dd"));
            }
        }

        if ("startdate".equals(key) || "enddate".equals(key)) {
            // 校验起止日期
            checkDate();
        } else if ("job".equals(key)) {
            // Selecting or clearing a job refreshes all derived scheme, category, level, grade and
            // class-name values.
            jobRelationInfo();
        } else if ("hrbu".equals(key)) {
            // A new business unit invalidates the job and both schemes, since their lookups are
            // filtered by that unit; they are cleared and re-enabled only when a unit is set.
            setValueIfExist("job", null);
            setValueIfExist("joblevelscm", null);
            setValueIfExist("jobgradescm", null);
            changeEditStatus("job", "joblevelscm", "jobgradescm");
        } else if ("joblevelscm".equals(key) || "jobgradescm".equals(key)) {
            // Changing a scheme toggles the matching level or grade field and clears its value,
            // because the old value may not belong to the new scheme.
            setEditWhenJoblevelscmAndJobgradescm();
            if ("joblevelscm".equals(key)) {
                setValueIfExist("joblevel", null);
            }
            if ("jobgradescm".equals(key)) {
                setValueIfExist("jobgrade", null);
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        IFormView view = this.getView();
        QFilter qFilter = null;
        // Job and scheme lists are restricted to base data visible to the chosen business unit,
        // using the lookup's own bill form id; without a unit no such filter is built.
        if ("job".equals(key) || "joblevelscm".equals(key) || "jobgradescm".equals(key)) {
            DynamicObject hrBuDy = (DynamicObject) this.getValueIfExist("hrbu");
            if (hrBuDy != null) {
                String billFormId = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getBillFormId();
                qFilter = BaseDataServiceHelper.getBaseDataFilter(billFormId, hrBuDy.getLong("id"));
            }
        }

        // The job's allowed level range wins; only when that range is empty does the filter fall
        // back to every level of the chosen scheme, and with neither there is no level filter.
        if ("joblevel".equals(key)) {
            List<Long> jobLevelIdList = getJobLevelIds();
            LOGGER.info("EmpJobRelEditPlugin#beforeF7Select IHBJMJobLevelGradeService.getJobLevelRangeByJobId jobLevelIdList: {}", jobLevelIdList);
            if (!jobLevelIdList.isEmpty()) {
                qFilter = new QFilter("id", "in", jobLevelIdList);
            } else {
                DynamicObject joblevelscm = (DynamicObject) this.getValueIfExist("joblevelscm");
                if (joblevelscm != null) {
                    qFilter = new QFilter("joblevelscm", "=", joblevelscm.getLong("id"));
                }
            }
        }
        // Same precedence for grades: the job's grade range first, then every grade of the chosen
        // grade scheme.
        if ("jobgrade".equals(key)) {
            List<Long> jobGradeIdList = getJobGradeIds();
            LOGGER.info("EmpJobRelEditPlugin#beforeF7Select IHBJMJobLevelGradeService.getJobGradeRangeByJobId jobGradeIdList: {}", jobGradeIdList);
            if (!jobGradeIdList.isEmpty()) {
                qFilter = new QFilter("id", "in", jobGradeIdList);
            } else {
                DynamicObject jobgradescm = (DynamicObject) this.getValueIfExist("jobgradescm");
                if (jobgradescm != null) {
                    qFilter = new QFilter("jobgradescm", "=", jobgradescm.getLong("id"));
                }
            }
        }
        // For the business unit lookup, the org function and view scheme of hrpi_empjobrel's hrbu
        // property are passed as custom params; "21" is used for both when that entity has no
        // hrbu. The body runs once per OrgProp on this form and writes the same values each time.
        if ("hrbu".equals(key)){
            MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            properties.forEach(entityProperty -> {
                if (!(entityProperty instanceof OrgProp)){
                    return;
                }
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("hrpi_empjobrel");
                DataEntityPropertyCollection empJobRelProperties = mainEntityType.getProperties();
                String org_func = "21";
                String org_view_scheme_id = "21";
                if (empJobRelProperties.containsKey("hrbu")){
                    OrgProp orgProp = (OrgProp) empJobRelProperties.get("hrbu");
                    org_func = orgProp.getOrgFunc();
                    org_view_scheme_id = orgProp.getOrgViewScheme().getNumber();
                }
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("orgFuncId", org_func);
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("orgViewSchemeNumber", org_view_scheme_id);
            });
        }
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = listShowParameter.getListFilterParameter().getQFilters();
        // Limits from the cached operation-type configuration take priority over the filter built
        // above; null means no limit applies to this key.
        Map<String, QFilter> qFilterMap = addActionChangeQFilter(key);
        if (qFilterMap != null) {
            // 获取缓存中配置 固定值字段对应的过滤项值
            QFilter valueFixedFilter = qFilterMap.get("valuefixed");
            // A fixed value ends the handling: its filter is added, the lookup is cancelled and
            // the field is disabled, so the base-data filter is never added.
            if (valueFixedFilter != null) {
                qFilterList.add(valueFixedFilter);
                beforeF7SelectEvent.setCancel(true);
                view.setEnable(Boolean.FALSE, key);
                return;
            }
            // 获取缓存中配置 值范围字段对应的过滤项值
            QFilter valueRangeFilter = qFilterMap.get("valrange");
            // Range and tag filters are both appended when present, so the list must satisfy both,
            // and the base filter is added after them.
            if (valueRangeFilter != null) {
                qFilterList.add(valueRangeFilter);
            }
            // 获取缓存中配置 值范围标签对应的过滤项值
            QFilter valueRangeTagFilter = qFilterMap.get("valrange_tag");
            if (valueRangeTagFilter != null) {
                qFilterList.add(valueRangeTagFilter);
            }
            // The key exists only for limit type "1": a null value (mode "1") clears the field;
            // otherwise the field is pinned to the previous record's value. Either way the lookup
            // is cancelled and the field disabled.
            if (qFilterMap.containsKey("chgtype")) {
                // 操作类型 对应的前端过滤是否有值
                QFilter valueChgTypeFilter = qFilterMap.get("chgtype");
                if (valueChgTypeFilter == null) {
                    setModelEmptyVal(key);
                    beforeF7SelectEvent.setCancel(true);
                    view.setEnable(Boolean.FALSE, key);
                    return;
                }
                qFilterList.add(valueChgTypeFilter);
                // 带出来的信息 只能查看 不能修改
                beforeF7SelectEvent.setCancel(true);
                view.setEnable(Boolean.FALSE, key);
                return;
            }
        }
        // Reached only when no limit returned early; it adds the business-unit, range or scheme
        // filter chosen above.
        if (qFilter != null) {
            qFilterList.add(qFilter);
        }
    }

    /**
     * 添加前操作型配置 对应点击事件的过滤条件
     *
     * @param key
     * @return
     */
    private Map<String, QFilter> addActionChangeQFilter(String key) {
        Map<String, QFilter> qFilterMap = new HashMap<>(16);
        // Reads the JSON cached by getActionPersonalChangeAndCached; it is an entity → field →
        // settings map, of which only the hrpi_empjobrel part is used.
        String dataString = this.getPageCache().get("hspm_empjobrel_dg");
        LOGGER.info("traceId={},addActionChangeQFilter#dataString={}", RequestContext.get().getTraceId(),dataString);
        if (HRStringUtils.isEmpty(dataString)) {
            return null;
        }
        Map<String, Map<String, Map<String, Object>>> data = (Map<String, Map<String, Map<String, Object>>>)
                SerializationUtils.fromJsonString(dataString, Map.class);
        Map<String, Map<String, Object>> empJobRelMap = data.get("hrpi_empjobrel");
        LOGGER.info("traceId={},addActionChangeQFilter#empJobRelMap={}", RequestContext.get().getTraceId(),empJobRelMap);
        // Fields outside FILTER_FIELD_OF_HRPI_EMPEJOBREL never get limits, even when the
        // configuration has settings for them.
        if (CollectionUtils.isEmpty(empJobRelMap) || !FILTER_FIELD_OF_HRPI_EMPEJOBREL.contains(key)) {
            return null;
        }
        Map<String, Object> resultMap = empJobRelMap.get(key);
        if (CollectionUtils.isEmpty(resultMap)) {
            return null;
        }
        // "limittype" picks the strategy; any value other than "0" or "1" means no limit and a
        // null return.
        String limitType = (String) resultMap.get("limittype");
        LOGGER.info("addActionChangeQFilter#limitType={}", limitType);
        switch (limitType) {
            //取值限制是否为  0=操作取值范围，1=操作类型
            case "0":
                return getValueRangeOfField(resultMap, qFilterMap, key);
            case "1":
                return getValueByChgType(resultMap, qFilterMap, key);
            default:
                break;
        }
        return null;
    }

    /**
     * 添加前获取 是查询上一条 还是 取固定值
     *
     * @param resultMap
     * @param qFilterMap
     * @param key
     * @return
     */
    private Map<String, QFilter> getValueByChgType(Map<String, Object> resultMap, Map<String, QFilter> qFilterMap, String key) {
        // An empty "chgtype" returns the map with no "chgtype" key, so beforeF7Select applies only
        // its own filter.
        String chgType = (String) resultMap.get("chgtype");
        if (HRStringUtils.isNotEmpty(chgType)) {
            // 0、2：取最近生效记录中的值；1：置空
            switch (chgType) {
                case "0":
                case "2":
                    // Modes "0" and "2" pin the field to the id stored under the same key on the
                    // employee's current effective record; when either is missing no key is added
                    // and the lookup stays open.
                    DynamicObject recentlyEffective = findRecentlyEffective();
                    LOGGER.info("getValueByChgType#recentlyEffective={}", recentlyEffective);
                    if (recentlyEffective != null) {
                        DynamicObject dynamicObject = recentlyEffective.getDynamicObject(key);
                        if (dynamicObject != null) {
                            qFilterMap.put("chgtype", new QFilter("id", "=", dynamicObject.getPkValue()));
                        }
                    }
                    break;
                case "1":
                    // Mode "1" records the key with a null filter, which beforeF7Select reads as
                    // "clear and lock this field".
                    qFilterMap.put("chgtype", null);
                    break;
                default:
                    break;
            }
        }
        return qFilterMap;
    }

    /**
     * 添加前通过取值范围过滤
     *
     * @param resultMap
     * @param qFilterMap
     * @param key
     * @return
     */
    private Map<String, QFilter> getValueRangeOfField(Map<String, Object> resultMap, Map<String, QFilter> qFilterMap, String key) {
        // "valuefixed" holds one numeric id; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        String valueFixed = (String) resultMap.get("valuefixed");
        if (HRStringUtils.isNotEmpty(valueFixed)) {
            qFilterMap.put("valuefixed", new QFilter("id", "=", Long.parseLong(valueFixed)));
        }
        String valueRange = (String) resultMap.get("valrange");
        // "valrange" is a comma-separated id list, for example "11,12" becomes [11, 12] and the
        // filter id in (11, 12).
        if (HRStringUtils.isNotEmpty(valueRange)) {
            List valueRangeList = CollectionUtils.arrayToList(
                    Arrays.stream(HRStringUtils.split(valueRange, separator)).mapToLong(Long::parseLong).toArray());
            LOGGER.info("getValueRangeOfField#VALUE_RANGE#key={},valueRangeList={}", key, valueRangeList);
            qFilterMap.put("valrange", new QFilter("id", "in", valueRangeList));
        }
        String valRangeTag = (String) resultMap.get("valrange_tag");
        // "valrange_tag" holds a serialized QFilter that is restored and used as it stands.
        if (HRStringUtils.isNotEmpty(valRangeTag)) {
            LOGGER.info("getValueRangeOfField#VALUE_RANGE_TAG#key={},valRangeTag={}", key, QFilter.fromSerializedString(valRangeTag));
            qFilterMap.put("valrange_tag", QFilter.fromSerializedString(valRangeTag));
        }
        return qFilterMap;
    }


    private boolean checkDate() {
        DynamicObject dy = this.getModel().getDataEntity();
        // Validation applies only when the layout has both dates; otherwise it passes.
        if (PropertyHelper.existProperty(dy, "startdate") && PropertyHelper.existProperty(dy, "enddate")) {
            Date startDate = dy.getDate("startdate");
            Date endDate = dy.getDate("enddate");
            // after() is strict, so equal start and end dates pass; an inverted range clears the
            // managed fields and shows an error.
            if (startDate != null && endDate != null && startDate.after(endDate)) {
                setOrClearMaxDate("0");
                this.getView().showErrorNotification(ResManager.loadKDString("结束日期应晚于开始日期。", "EmpJobRelEditPlugin_2", "hr-hspm-formplugin", new Object[0]));
                return false;
            }
            // A start date later than the current instant is rejected, so future-dated records
            // cannot be entered here.
            if (startDate != null && startDate.after(new Date())) {
                setOrClearMaxDate("0");
                this.getView().showErrorNotification(ResManager.loadKDString("开始时间应早于当前日期。", "EmpJobRelEditPlugin_3", "hr-hspm-formplugin", new Object[0]));
                return false;
            }

            return true;
        }
        return true;
    }

    /**
     * 按缓存的字段列表处理日期字段
     *
     * @param type
     * 0 表示清空所有字段的值
     * 1 表示所有字段都恢复为缓存中的原值
     */
    protected void setOrClearMaxDate(String type) {
        IPageCache oldDbData = this.getView().getPageCache();
        // Without a cached field list (as in edit mode, where beforeBindData does not write one)
        // nothing is changed.
        String dateStr = oldDbData.get("fieldlist");
        if (HRStringUtils.isEmpty(dateStr)) {
            return;
        }
        List<String> fieldList = (List) SerializationUtils.fromJsonString(dateStr, List.class);
        if (fieldList != null && fieldList.size() != 0) {
            // Changes are made inside initialisation mode, so clearing or restoring the dates does
            // not re-enter propertyChanged and checkDate.
            this.getModel().beginInit();
            for (String maxDateField : fieldList) {
                // Type "1" restores each field from its "<flag>_<value>" entry, for example
                // "0_<max date>" restores the max date; entries with another flag, or missing
                // entries, are skipped.
                if ("1".equals(type)) {
                    String dateComposeStr = oldDbData.get(maxDateField);
                    if (HRStringUtils.isEmpty(dateComposeStr)) {
                        continue;
                    }
                    String[] dateComposeSplit = dateComposeStr.split("_");
                    String canStrEdit = dateComposeSplit[0];
                    String oldMaxDate = dateComposeSplit[1];
                    if ("0".equals(canStrEdit)) {
                        this.getModel().setValue(maxDateField, oldMaxDate);
                    }
                    continue;
                }
                // Type "0" clears every listed field whatever its flag.
                if ("0".equals(type)) {
                    this.getModel().setValue(maxDateField, null);
                }
            }

            this.getModel().endInit();
        }
    }

    private boolean checkJoblevelAndJobgrade() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Runs only when at least one of level or grade is on the layout; when both are absent the
        // check passes.
        if (PropertyHelper.existProperty(dataEntity, "joblevel") || PropertyHelper.existProperty(dataEntity, "jobgrade")) {
            // With only grade on the layout a grade is required, and with only level a level is
            // required.
            if (!PropertyHelper.existProperty(dataEntity, "joblevel")) {
                if (HRObjectUtils.isEmpty(dataEntity.getDynamicObject("jobgrade"))) {
                    setOrClearMaxDate("0");
                    this.getView().showErrorNotification(ResManager.loadKDString("职等不能为空。", "EmpJobRelEditPlugin_4", "hr-hspm-formplugin", new Object[0]));
                    return false;
                }
            } else if (!PropertyHelper.existProperty(dataEntity, "jobgrade")) {
                if (HRObjectUtils.isEmpty(dataEntity.getDynamicObject("joblevel"))) {
                    setOrClearMaxDate("0");
                    this.getView().showErrorNotification(ResManager.loadKDString("职级不能为空。", "EmpJobRelEditPlugin_5", "hr-hspm-formplugin", new Object[0]));
                    return false;
                }
            } else {
                // With both on the layout, at least one scheme must be chosen when a scheme field
                // exists, and then at least one of level or grade must have a value.
                if (PropertyHelper.existProperty(dataEntity, "joblevelscm") || PropertyHelper.existProperty(dataEntity, "jobgradescm")) {
                    if (getValueIfExist("joblevelscm") == null && getValueIfExist("jobgradescm") == null) {
                        setOrClearMaxDate("0");
                        this.getView().showErrorNotification(ResManager.loadKDString("请先选择职级方案或职等方案。", "EmpJobRelEditPlugin_7", "hr-hspm-formplugin", new Object[0]));
                        return false;
                    }
                }
                if (HRObjectUtils.isEmpty(dataEntity.getDynamicObject("jobgrade")) && (HRObjectUtils.isEmpty(dataEntity.getDynamicObject("joblevel")))) {
                    setOrClearMaxDate("0");
                    this.getView().showErrorNotification(ResManager.loadKDString("职级和职等不能同时为空。", "EmpJobRelEditPlugin_6", "hr-hspm-formplugin", new Object[0]));
                    return false;
                }
            }

        }
        return true;
    }

    private Object getValueIfExist(String key) {
        // Missing properties return null, so callers cannot tell "not on the layout" from "empty".
        if(PropertyHelper.existProperty(this.getModel().getDataEntity(),key)){
            return this.getModel().getValue(key);
        }
        return null;
    }

    /**
     * 查询最近生效的任职经历
     *
     * @return 最近生效的任职经历
     */
    private DynamicObject findRecentlyEffective() {
        // The current version of the employee's record with status "1", the same status adjust and
        // operateBeforeAddAttachData give to new records; every call runs a new query.
        QFilter employeQFilter = new QFilter("employee", "=", getEmployee()).and("iscurrentversion", "=", true);
        QFilter statusFilter = new QFilter("businessstatus", "=", "1");
        return EMPEJOBREL_HELPER.loadDynamicObject(new QFilter[]{employeQFilter, statusFilter});
    }

    private Long getEmployee() {
        // A missing or zero employee parameter raises KDBizException, which aborts whichever event
        // handler asked for it.
        Long employee = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("employee"));
        if (employee == null || employee == 0L) {
            LOGGER.error("employee is null");
            throw new KDBizException(ResManager.loadKDString("数据异常", "EmpJobRelEditPlugin_0", "hr-hspm-formplugin", new Object[0]));
        }
        return employee;
    }

    /**
     * 调岗
     *
     * @param recentlyEffectiveDy 生效记录
     * @param newDy               调岗记录
     * @param args
     */
    private Map<String, Object> adjust(DynamicObject recentlyEffectiveDy, DynamicObject newDy, BeforeDoOperationEventArgs args) {
        Date startDate = null;
        // The new start is read from the page, defaults to now and is then cut to midnight, so
        // comparisons are day-based.
        if (PropertyHelper.existProperty(newDy, "startdate")) {
            startDate = newDy.getDate("startdate");
        }
        if (startDate == null) {
            startDate = new Date();
        }
        startDate = HspmDateUtils.getMidnight(startDate);
        // 生效记录的开始时间
        Date startDate2 = recentlyEffectiveDy.getDate("startdate");
        // The new record must start strictly after the effective one: the same start day D gives
        // compareTo 0 and is rejected with a tip and a cancel, while D plus one day is accepted.
        if (startDate2 != null && HspmDateUtils.getMidnight(startDate2).compareTo(startDate) >= 0) {
            setOrClearMaxDate("0");
            this.getView().showTipNotification(ResManager.loadKDString("同一职位通道下，开始日期必须晚于上一段职级职等开始日期，请重新选择。", "EmpJobRelEditPlugin_1", "hr-hspm-formplugin", new Object[0]));
            args.setCancel(true);
            return null;
        }
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        // The builder adds the new record to dynamicObjects, so index 0 is the new record;
        // attachMap holds the same collection under hrpi_empjobrel.
        Map<String, DynamicObjectCollection> attachMap = buildAddSingleAttachData("hrpi_empjobrel", this.getView(), newDy, dynamicObjects, null);
        DynamicObject dynamicObject = dynamicObjects.get(0);
        // 新增记录为生效变动类型为调岗的记录
        dynamicObject.set("businessstatus", "1");
        // 变动类型写为101240调岗
        dynamicObject.set("variationtype", HspmCommonConstants.VARIATION_TYPE_101240);
        dynamicObject.set("startdate", startDate);
        // Only an empty end date is replaced by the maximum end date; a user-entered end date is
        // kept.
        if (dynamicObject.getDate("enddate") == null) {
            dynamicObject.set("enddate", HspmDateUtils.getMaxEndDate());
        }
        // 系统结束日期设置为最大日期
        dynamicObject.set("sysenddate", HRDateTimeUtils.getSysMaxDate());
        // 生效数据的结束日期设置为调岗开始日期的前一天，状态置为失效
        DynamicObject updateDy = EMPEJOBREL_HELPER.generateEmptyDynamicObject();
        // The effective record is reloaded by pk and copied onto a fresh object, so the update
        // carries the full stored data rather than the queried fields.
        recentlyEffectiveDy = EMPEJOBREL_HELPER.loadSingle(recentlyEffectiveDy.getPkValue());
        HRDynamicObjectUtils.copy(recentlyEffectiveDy, updateDy);
        // The old record ends the day before the new start, for example a new start of D plus one
        // day closes the old record on D, and its status becomes "2".
        updateDy.set("enddate", HRDateTimeUtils.addDay(startDate, -1));
        updateDy.set("businessstatus", "2");
        // The new and the closing record share one collection, so a single invokeSaveOrUpdate call
        // submits both; "-1" is the same mode the plain add uses.
        dynamicObjects.add(updateDy);
        return AttacheHandlerService.getInstance().invokeSaveOrUpdate(this.getView(), attachMap, true, "hrpi_empjobrel", "-1");
    }

    /**
     * 比对页面数据，生成实体新增DY数据
     *
     * @param entityName       实体名称
     * @param view             页面视图对象
     * @param pageDy           页面构建数据对象
     * @param dynamicObjects   待保存的数据集合
     * @param acrossEntityName 跨实体子表
     * @return 实体名称与数据集合的映射
     */
    protected Map<String, DynamicObjectCollection> buildAddSingleAttachData(String entityName, IFormView view, DynamicObject pageDy,
                                                                            DynamicObjectCollection dynamicObjects, String acrossEntityName) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The four person-model ids come from custom params and may be null when the caller did
        // not pass them.
        Map<String, Object> perIdMap = buildPersonModelId(formShowParameter);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject dbDy = serviceHelper.generateEmptyDynamicObject();
        PersonModelUtil.setPersonModelValue(dbDy, perIdMap);

        Set<String> ignoreSet = new HashSet<>(16);
        // Mode "1" copies every page value onto the fresh entity, skipping ignoreSet, and marks
        // initstatus "2" when that property exists.
        transferIdentToReal(pageDy, dbDy, ignoreSet, serviceHelper, serviceHelper.generateEmptyDynamicObject(), null, acrossEntityName,
                "1");

        Map<String, DynamicObjectCollection> attachMap = new HashMap<>(16);
        // The record is added to the caller's collection, so callers such as adjust can change it
        // after building; the map keys that collection by entity name.
        dynamicObjects.add(dbDy);
        attachMap.put(entityName, dynamicObjects);
        return attachMap;
    }

    protected Map<String, Object> buildPersonModelId(FormShowParameter formShowParameter) {
        Map<String, Object> values = new HashMap<>(16);
        values.put("person", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person")));
        values.put("employee", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("employee")));
        values.put("cmpemp", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("cmpemp")));
        values.put("depemp", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("depemp")));
        return values;
    }

    /**
     * 将页面的值映射到用来插库的实体
     *
     * @param pageDy           页面数据
     * @param dbDy             未初始化的数据库实体类型
     * @param ignoreSet        跳过字段
     * @param serviceHelper    db操作
     * @param sendDy           同步至下游的覆写对象
     * @param type             选人的类型
     * @param acrossEntityName 跨实体子表
     */
    private void transferIdentToReal(DynamicObject pageDy, DynamicObject dbDy, Set<String> ignoreSet, HRBaseServiceHelper serviceHelper,
                                     DynamicObject sendDy, String type, String acrossEntityName, String opType) {
        ignoreSet.remove("hspm_ermanfile-ismanaged");
        ignoreSet.remove("ismanaged");
        // 跨实体,需要处理基本信息跨实体
        if (HRStringUtils.isNotEmpty(acrossEntityName)) {
            // Across-entity pages keep values under "<entity>-<field>" keys, so they are first
            // mapped back to plain field names, and boid is excluded from the copy.
            DynamicObject newPageDy = buildDbDyFromPageDy(pageDy, ignoreSet, serviceHelper);
            ignoreSet.add("boid");
            setCopyUpdateDy(dbDy, type, sendDy, ignoreSet, newPageDy);
        } else if (HRStringUtils.isEmpty(acrossEntityName)) {
            // Mode "1" (add) copies the page into the new entity only; other modes go through
            // setCopyUpdateDy, which also fills the object sent downstream.
            if ("1".equals(opType)) {
                HRDynamicObjectUtils.copy(pageDy, dbDy, ignoreSet);
                if (dbDy.getDataEntityType().getProperties().containsKey("initstatus")) {
                    dbDy.set("initstatus", "2");
                }
            } else {
                setCopyUpdateDy(dbDy, type, sendDy, ignoreSet, pageDy);
            }
        }
    }

    /**
     * 页面数据复制到插库对象+下游同步对象
     *
     * @param dbDy      未初始化的实体对象
     * @param type      选人的类型
     * @param senDy     同步至下游的覆写对象(它的id就是实体的id)
     * @param ignoreSet 跳过的key
     * @param pageDy    页面对象
     */
    protected void setCopyUpdateDy(DynamicObject dbDy, String type, DynamicObject senDy, Set<String> ignoreSet, DynamicObject pageDy) {
        // Page values overwrite the loaded record, except keys in ignoreSet.
        HRDynamicObjectUtils.copy(pageDy, dbDy, ignoreSet);
        // A person-type key other than "erfileid" makes the form's custom params overwrite the
        // person-model fields after the page copy.
        if (HRStringUtils.isNotEmpty(type) && !"erfileid".equals(type)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            PersonModelUtil.setPersonModelValue(dbDy, customParams);
        }

        // The downstream object gets a copy of the merged record, and both objects get initstatus
        // "2" when they have that property.
        HRDynamicObjectUtils.copy(dbDy, senDy);
        if (senDy.getDataEntityType().getProperties().containsKey("initstatus")) {
            senDy.set("initstatus", "2");
        }
        if (dbDy.getDataEntityType().getProperties().containsKey("initstatus")) {
            dbDy.set("initstatus", "2");
        }

        // Only hrpi_pernontsprop gets an age: the year difference from birthday to now via
        // dateDiff "yyyy", or 0 when the birthday is empty.
        if ("hrpi_pernontsprop".equals(senDy.getDataEntityType().getName())) {
            Date birthday = senDy.getDate("birthday");
            BigDecimal age = birthday == null ? BigDecimal.ZERO : BigDecimal.valueOf(HRDateTimeUtils.dateDiff("yyyy", birthday, new Date()));
            senDy.set("age", age);
        }
    }

    /**
     * 根据异动数据保存附件
     *
     * @param objectMap
     */
    private void saveAttachment(Map<String, Object> objectMap) {
        // Each missing or failed step ends quietly with a log line, so a failed attachment lookup
        // never cancels the save that has already run.
        if (objectMap == null) {
            LOGGER.info("objectMap isnull");
            return;
        }
        if (!(Boolean) objectMap.get("success")) {
            LOGGER.info("objectMap isfail");
            return;
        }
        // For the add and adjust paths "data" holds a PerChgBizResult whose record id identifies
        // the change that was just made.
        PerChgBizResult perChgBizResultData = (PerChgBizResult) objectMap.get("data");
        if (perChgBizResultData == null) {
            LOGGER.info("perChgBizResultData isnull");
            return;
        }
        Long recordId = perChgBizResultData.getRecordId();
        if (recordId == null || recordId == 0L) {
            LOGGER.info("recordId isnull");
            return;
        }
        // The change details give the ids created by that change; entries with chgmode "0" for
        // hrpi_empjobrel hold the new record's id in "idafter".
        Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeHRService("hpfs", "IHPFSPersonChgService",
                "getChgInfoDetailByRecordId", new Object[]{recordId});
        if (!(Boolean) result.get("success")) {
            LOGGER.info("getChgInfoDetailByRecordId isfail");
            return;
        }
        HashMap data = (HashMap) result.get("data");
        if (data == null) {
            LOGGER.info("getChgInfoDetailByRecordId data is null");
            return;
        }
        ArrayList<HashMap> arrayList = (ArrayList<HashMap>) data.get("data");
        if (arrayList == null || arrayList.size() == 0) {
            LOGGER.info("getChgInfoDetailByRecordId arrayList is null");
            return;
        }

        Set<Long> newIds = arrayList.stream()
                .filter(arg -> arg.get("entity").equals("hrpi_empjobrel") && arg.get("chgmode").equals("0"))
                .map(arg -> (Long) arg.get("idafter"))
                .collect(Collectors.toSet());
        if (newIds == null || newIds.size() == 0) {
            LOGGER.info("newIds is null");
            return;
        }
        // Takes the first element of the set, and Collectors.toSet defines no order; the
        // attachments are then stored against that id.
        saveAttachments("hspm_empjobrel", (Long) newIds.toArray()[0], getAttachmentKeyReform());
    }

    private String getAttachmentKeyReform() {
        return "";
    }

    /**
     * @param entityName 实体名称
     * @param view       页面视图对象
     * @param pageDy
     * @return 保存结果
     */
    protected Map<String, Object> addAttachData(String entityName, IFormView view, DynamicObject pageDy, DynamicObjectCollection dynamicObjects,
                                                boolean closeView) {
        // The record is built first, then stamped by the overridable hook, then submitted in mode
        // "-1".
        Map<String, DynamicObjectCollection> attachMap = buildAddSingleAttachData(entityName, view, pageDy, dynamicObjects, null);

        operateBeforeAddAttachData(attachMap);
        return AttacheHandlerService.getInstance().invokeSaveOrUpdate(view, attachMap, closeView, entityName, "-1");
    }

    protected void operateBeforeAddAttachData(Map<String, DynamicObjectCollection> attachMap) {
        // Every record under hrpi_empjobrel is marked status "1" with the transfer variation type;
        // an empty end date becomes the maximum end date and the system end date is always the
        // system maximum.
        DynamicObjectCollection dynamicObjects = attachMap.get("hrpi_empjobrel");
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            dynamicObjects.forEach(val -> {
                // 状态
                val.set("businessstatus", "1");
                // 变动类型
                // 调岗的
                val.set("variationtype", HspmCommonConstants.VARIATION_TYPE_101240);
                // 结束日期为空时设为最大日期
                if (val.getDate("enddate") == null) {
                    val.set("enddate", HspmDateUtils.getMaxEndDate());
                }
                // 系统结束日期设为最大日期
                val.set("sysenddate", HRDateTimeUtils.getSysMaxDate());

            });
        }
    }

    protected Map<String, Object> addAttachData(String entityName, IFormView view, DynamicObject pageDy, boolean closeView) {
        // Convenience overload for callers that do not need the built record, so a fresh
        // collection is used.
        return addAttachData(entityName, view, pageDy, new DynamicObjectCollection(), closeView);
    }

    protected void saveAttachments(String pageId, Long pkId, String attachKey) {
        /* 读取缓存的附件信息 */
        String attachJsonString = this.getPageCache().get(attachKey);
        if (HRStringUtils.isEmpty(attachJsonString)) {
            return;
        }
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) SerializationUtils.fromJsonString(attachJsonString, List.class);
        // A per-page temporary cache ("TampAttCache" + page id) takes precedence when it holds a
        // list under getAttachmentKey().
        String cacheJsonString = this.getPageCache().get("TampAttCache" + this.getView().getPageId());
        if (StringUtils.isNotBlank(cacheJsonString) && !StringUtils.isEmpty(cacheJsonString)) {
            Map<String, Object> attachmentInfo = (Map<String, Object>) SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            List<Map<String, Object>> tempAtts = (List<Map<String, Object>>) attachmentInfo.get(getAttachmentKey());
            if (tempAtts != null) {
                attachments = tempAtts;
            }
        }
        /* 组装附件信息 */
        Map<String, Object> attachmentInfo = new HashMap<>(16);
        attachmentInfo.put(getAttachmentKey(), attachments);

        /* 保存附件信息 */
        AttacheHandlerService attachmentHandler = AttacheHandlerService.getInstance();
        // Uids collected under "removeUid" are removed one by one before the remaining attachments
        // are written.
        String removeUidString = this.getPageCache().get("removeUid");
        Set<String> removeUidSet = new HashSet<>();
        if (!HRStringUtils.isEmpty(removeUidString)) {
            removeUidSet = (Set<String>) SerializationUtils.fromJsonString(removeUidString, Set.class);
        }
        removeUidSet.forEach(uid -> attachmentHandler.invokeRemoveAttachment(pageId, pkId, uid));
        attachmentHandler.invokeAttachment(pageId, pkId, "", attachmentInfo);
    }

    protected String getAttachmentKey() {
        // Returns the memoized key when present; otherwise resolves it from the "params" custom
        // parameter.
        String attachKey = this.getPageCache().get(ATTACHMENT_KEY);
        if (!HRStringUtils.isEmpty(attachKey)) {
            return attachKey;
        }
        if (!Objects.isNull(this.getView().getFormShowParameter().getCustomParam("params"))) {
            List<DrawFormFieldDto> drawFormFields = getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("params"));
            // The first field whose type is AttachmentProp supplies the key, which is then cached;
            // when none is found the empty result is not cached, so params are parsed again on
            // each call.
            Optional<DrawFormFieldDto> first = drawFormFields.stream().filter(dto -> "AttachmentProp".equals(dto.getClassSimpleName())).findFirst();
            if (first.isPresent()) {
                String attachmentKey = first.get().getField();
                this.getPageCache().put(ATTACHMENT_KEY, attachmentKey);
                return attachmentKey;
            }
        }

        return "";
    }

    protected Map<String, Object> updateAttachData(String entityName, IFormView view, boolean closeView, String type) {
        // The built collection may be empty when no stored record is found; the overload then
        // submits an empty map.
        DynamicObjectCollection objectCollection = buildUpdateSingleAttachData(entityName, view, type, null);
        return updateAttachData(entityName, view, objectCollection, closeView);
    }

    /**
     * 比对页面数据，生成实体更新DY数据
     *
     * @param entityName 实体名称
     * @param view       页面视图对象
     * @param type       选人的类型
     * @return
     */
    protected DynamicObjectCollection buildUpdateSingleAttachData(String entityName, IFormView view, String type, String acrossEntity) {
        DynamicObjectCollection objectCollection = new DynamicObjectCollection();
        // createCurrentDy returns null when no stored record is found, and the collection then
        // stays empty.
        DynamicObject viewCurrDy = createCurrentDy(entityName, view, type, acrossEntity);
        if (viewCurrDy != null) {
            objectCollection.add(viewCurrDy);
        }
        return objectCollection;
    }

    protected DynamicObject createCurrentDy(String entityName, IFormView view, String type, String acrossEntity) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Without a person type the record is the bill's own pk, which requires the form to have
        // been opened with a BillShowParameter.
        if (HRStringUtils.isEmpty(type)) {
            Long pkId = (Long) ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
            DynamicObject dbDy = serviceHelper.loadSingle(pkId);
            return toCopyUpdateDy(serviceHelper, dbDy, type, acrossEntity, entityName);
        } else {
            // With a person type, the id comes from the custom param of that name; a missing or
            // zero id means there is nothing to update.
            Long personid = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(type));
            if (personid == null || personid == 0L) {
                return null;
            }

            // Matches the current version with datastatus "1" whose "<type>.id" equals the person
            // id.
            QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter statusFilter = new QFilter("datastatus", "=", "1");

            DynamicObject dbDy = serviceHelper
                    .loadDynamicObject(new QFilter[]{qFilter, statusFilter, new QFilter(type + ".id", "=", personid)});
            return toCopyUpdateDy(serviceHelper, dbDy, type, acrossEntity, entityName);
        }
    }

    private DynamicObject toCopyUpdateDy(HRBaseServiceHelper serviceHelper, DynamicObject dbDy, String type, String acrossEntity,
                                         String entityName) {
        // A null record yields null, which the caller drops from the collection.
        if (dbDy == null) {
            return null;
        }
        DynamicObject senDy = serviceHelper.generateEmptyDynamicObject();
        Set<String> ignoreDySet = new HashSet<>();
        DynamicObject pageDy = this.getModel().getDataEntity();
        // The ignore set is built before the copy, so org, org_id and any cached ignore list are
        // never overwritten by page values.
        commonIgnoreSet(serviceHelper, ignoreDySet);
        // Mode "0" merges page values into the loaded record and returns the separate copy
        // intended for downstream sync.
        transferIdentToReal(pageDy, dbDy, ignoreDySet, serviceHelper, senDy, type, acrossEntity, "0");
        return senDy;
    }

    public List<DrawFormFieldDto> getAllFieldList(String params) {
        List<DrawFormFieldDto> list = new ArrayList<DrawFormFieldDto>();
        // 获取主卡字段
        getEntityFields().values().forEach(list::addAll);
        Map<String, Object> tabList = (Map<String, Object>) SerializationUtils.fromJsonString(params, Map.class);
        // 获取所有分组列表中的字段
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        // Every entry in "groups" of the params JSON adds its fields through formatFlexFields.
        groups.forEach(group -> list.addAll(formatFlexFields(group, tabList)));
        return list;
    }

    public List<DrawFormFieldDto> formatFlexFields(Map<String, Object> group, Map<String, Object> tabList) {
        List<Map<String, Object>> fields = (List<Map<String, Object>>) group.get("fields");
        List<String> allFieldNameList = new ArrayList<String>();
        Map<String, List<DrawFormFieldDto>> flexFieldsMap = getFlexFields();
        // 不需要过滤
        boolean empty = CollectionUtils.isEmpty(flexFieldsMap);
        if (!empty) {
            // 不为空，则循环构建获得的字段名称
            flexFieldsMap.forEach((key, flexFieldList) -> flexFieldList.stream().map(DrawFormFieldDto::getField).forEach(allFieldNameList::add));
        }
        // 根据字段名称过滤当前集合
        return fields.stream().filter(field -> empty || allFieldNameList.contains(field.get("number"))).map(field -> {
            // Numeric attributes default to 0 when absent; the class simple name from
            // FieldTypeEnum is what getAttachmentKey matches against "AttachmentProp".
            DrawFormFieldDto drawFormFieldDto = new DrawFormFieldDto().setField((String) field.get("number"))
                    .setMaxCount(field.get("maxcount") != null ? Integer.parseInt(field.get("maxcount").toString()) : 0)
                    .setMaxSize(field.get("max")).setMinSize(field.get("min"))
                    .setScale(field.get("scale") != null ? Integer.parseInt(field.get("scale").toString()) : 0)
                    .setPrecision(field.get("precision") != null ? Integer.parseInt(field.get("precision").toString()) : 0)
                    .setName((String) field.get("displayname"))
                    .setClassSimpleName(FieldTypeEnum.geCodeByFieldType(field.get("type")).getCodeSimpleName())
                    .setLock((Boolean) field.get("isedit")).setMustInput((Boolean) field.get("isrequired")).setFireUptEvt(true)
                    .setOrigPageId((String) field.get("pnumber")).setComboItemList((List<ComboItem>) getComboItemMap(tabList).get(field.get("number")))
                    .setTableName((String) field.get("tablename")).setBaseEntityId((String) field.get("refkey"));
            return drawFormFieldDto;
        }).collect(Collectors.toList());
    }

    /**
     * 获取弹性域单独处理的拓展字段
     *
     * @return
     */
    protected Map<String, List<DrawFormFieldDto>> getFlexFields() {
        return new HashMap<String, List<DrawFormFieldDto>>(16);
    }

    private void commonIgnoreSet(HRBaseServiceHelper serviceHelper, Set<String> ignoreDySet) {
        // Org keys are always ignored; cached ignore keys are added only when diffMap carries a
        // non-empty "cacheingore" flag and the page cache has a non-empty "cacheingore" set.
        if (serviceHelper.getEntityName().equals("hrpi_empentrel")) {
            ignoreDySet.remove("servicelength");
        }
        ignoreDySet.add("org");
        ignoreDySet.add("org_id");
        diffDialogOrForm();
        String ignoreFlag = (String) diffMap.get("cacheingore");
        String cacheStr = this.getView().getPageCache().get("cacheingore");
        if (HRStringUtils.isNotEmpty(ignoreFlag) && cacheStr != null && HRStringUtils.isNotEmpty(cacheStr)) {
            Set<String> commonSet = (Set<String>) SerializationUtils.fromJsonString(cacheStr, Set.class);
            if (commonSet != null) {
                ignoreDySet.addAll(commonSet);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (!Objects.isNull(this.getView().getFormShowParameter().getCustomParams().get("opKey"))) {
        }
    }

    /**
     * 设置下拉字段的下拉项 （范围限定的）
     *
     * @param tabList
     * @return
     */
    protected Map<String, List<ComboItem>> getComboItemMap(Map<String, Object> tabList) {
        Map<String, List<ComboItem>> map = new HashMap<String, List<ComboItem>>(16);
        // Returns an empty map when there are no groups; groups without fields are skipped.
        if (tabList == null || CollectionUtils.isEmpty((List<Map<String, Object>>) tabList.get("groups"))) {
            return map;
        }
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");
        for (Map<String, Object> group : groups) {
            List<Map<String, Object>> fields = (List<Map<String, Object>>) group.get("fields");
            if (CollectionUtils.isEmpty(fields)) {
                continue;
            }
            for (Map<String, Object> field : fields) {
                // 下拉字段类型
                if (FieldTypeEnum.COMBO.getType().equals(field.get("type"))) {
                    String number = (String) field.get("number");// 该字段的标识
                    String pnumber = (String) field.get("pnumber"); // 该字段来自于哪个实体
                    String getNumber = "";
                    // 业务状态字段取"-"前的标识
                    if (number.contains("businessstatus")) {
                        getNumber = number.split("-")[0];
                    } else {
                        getNumber = number;
                    }
                    // 跨实体字段取"-"后的标识
                    if (field.get("across_entity") != null && number.contains("-")) {
                        getNumber = number.substring(number.indexOf("-") + 1);
                    }
                    // 字段标识和父页面标识不为空
                    if (HRStringUtils.isNotEmpty(number) && HRStringUtils.isNotEmpty(pnumber)) {
                        // Items are loaded from the parent entity named by "pnumber" but stored
                        // under the field's full number, which is the key formatFlexFields looks
                        // up.
                        map.put(number, ComboItemUtil.getComboItem(pnumber, getNumber));
                    }
                }
            }
        }
        return map;
    }

    /**
     * 判断页面类型
     *
     * @return
     */
    protected Map<String, Object> diffDialogOrForm() {
        // Always marks the page as a dialog and records the view's entity id when a view exists;
        // the same map is updated in place.
        diffMap.put("isdia", true);
        if (this.getView() != null) {
            diffMap.put("formid", this.getView().getEntityId());
        }
        return diffMap;
    }

    protected void successAfterSave(Object pkValue, Map<String, Object> resultMap, String attachKey, String formId) {
        // Nothing happens unless the save result is present and reports success.
        if (!HRMapUtils.isEmpty(resultMap) && (boolean) resultMap.get("success")) {
            try {
                // A new record has no pk yet (null or "0"), so its id is read from data[0].ids[0]
                // of the save result; otherwise the given pk is parsed.
                if (pkValue == null || String.valueOf(pkValue).equals("0")) {
                    if (resultMap.get("data") != null) {
                        Long updateId = ((List<Long>) ((HashMap) ((List) resultMap.get("data")).get(0)).get("ids")).get(0);
                        this.saveAttachments(formId, updateId, attachKey);
                    }
                } else {
                    this.saveAttachments(formId, Long.parseLong(pkValue.toString()), attachKey);
                }
            } catch (Exception exp) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("附件保存异常，请联系管理员。", "AbstractFormDrawEdit_11", "sdk-hr", new Object[0]));
                LOGGER.error("percre attachment save error:", exp);
            }
        }
    }

    protected String getPageMappingFormId() {
        return ParamAnalysisUtil.getMappingFormId(ParamAnalysisUtil.getParams(this.getView().getFormShowParameter()));
    }

    private DynamicObject buildDbDyFromPageDy(DynamicObject pageDy, Set<String> ignoreSet, HRBaseServiceHelper serviceHelper) {
        // Each property of the target entity is read from the page under "<entity>-<property>",
        // for example entity e and property x read "e-x".
        DynamicObject newPageDy = serviceHelper.generateEmptyDynamicObject();
        String entityName = newPageDy.getDataEntityType().getName();
        DataEntityPropertyCollection newProp = newPageDy.getDataEntityType().getProperties();
        DataEntityPropertyCollection properties = pageDy.getDataEntityType().getProperties();
        for (IDataEntityProperty property : newProp) {
            String pageName = property.getName();
            String uniqueKey = entityName + "-" + pageName;
            // Properties the page does not carry are added to ignoreSet, so the later copy leaves
            // those stored values untouched.
            if (!properties.containsKey(uniqueKey)) {
                ignoreSet.add(pageName);
                continue;
            }
            Object pageValue = pageDy.get(uniqueKey);
            newPageDy.set(pageName, pageValue);
        }
        return newPageDy;
    }

    /**
     * 获取实体-卡片集合
     *
     * @return
     */
    protected Map<String, List<DrawFormFieldDto>> getEntityFields() {
        return new HashMap<String, List<DrawFormFieldDto>>(16);
    }

    protected Map<String, Object> updateAttachData(String entityName, IFormView view, DynamicObjectCollection dynamicObjects, boolean closeView) {
        String isAttachChanged = this.getPageCache().get("isAttachChanged");
        HRStringUtils.isEmpty(isAttachChanged);
        Map<String, DynamicObjectCollection> attachMap = new HashMap<>(16);
        // An empty or null collection leaves the map empty, and the update is still submitted in
        // mode "0".
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            attachMap.put(entityName, dynamicObjects);
        }
        operateBeforeUpdateAttachData(attachMap);
        return AttacheHandlerService.getInstance().invokeSaveOrUpdate(view, attachMap, closeView, entityName, "0");
    }

    protected void operateBeforeUpdateAttachData(Map<String, DynamicObjectCollection> attachMap) {}

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object opKey = this.getView().getFormShowParameter().getCustomParams().get("opKey");
        // An explicit "quit" of false (an edit) forces edit mode, "quit" true leaves the status
        // alone, and without "quit" any opKey forces add mode.
        Object obj = this.getView().getFormShowParameter().getCustomParam("quit");
        if(obj instanceof Boolean) {
            if (!(Boolean)obj) {
                this.getView().setStatus(OperationStatus.EDIT);
            }
        } else if (!Objects.isNull(opKey)){
            this.getView().setStatus(OperationStatus.ADDNEW);
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Opening from a list link always ends in view mode, overriding the status set above.
        if (customParams.containsKey("clicklink")) { // 列表点击查看
            this.getView().setStatus(OperationStatus.VIEW);
        }


        // 按操作类型设置字段可编辑性
        if (!Objects.isNull(opKey)) {
            // "do_edit" locks every field except description.
            if ("do_edit".equals(opKey)) {
                Set<String> keySet = this.getModel().getDataEntityType().getAllFields().keySet();
                keySet.forEach(key -> {
                    if ("description".equals(key)) {
                        this.getView().setEnable(Boolean.TRUE, key);
                    } else {
                        this.getView().setEnable(Boolean.FALSE, key);
                    }
                });
            } else if ("reformnew".equals(opKey)) {
                // "reformnew" enables job, schemes, level and grade only when a business unit is
                // set.
                this.changeEditStatus("job", "joblevelscm", "jobgradescm", "joblevel", "jobgrade");
            } else if ("adjust".equals(opKey)) {
                // "adjust" ties job, level and grade to the business unit and always locks both
                // schemes, which then come only from the selected job.
                this.changeEditStatus("job", "joblevel", "jobgrade");
                // 设置职级方案和职等方案不可编辑
                if (isFieldExist("joblevelscm")) {
                    this.getView().setEnable(Boolean.FALSE, "joblevelscm");
                }
                if (isFieldExist("jobgradescm")) {
                    this.getView().setEnable(Boolean.FALSE, "jobgradescm");
                }
            }
        }
    }

    private void getActionPersonalChangeAndCached() {
        Map<String, Object> params = new HashMap<>(2);
        // Looks up the change-action id for job relations and asks the service for its
        // personal-change configuration.
        Long empJobRelActionId = BusinessUtils.queryEmpJobRelActionId();
        params.put("chgActionId", empJobRelActionId);
        Map<String, Object> resultMap = null;
        try {
            resultMap = AttacheHandlerService.getInstance().getActionPersonalChange(params);
            // Only a successful response is cached; on failure the error text is shown and the
            // cache entry stays unset, so lookups run without operation-type limits.
            if ((Boolean) resultMap.get("success")) {
                this.getPageCache().put("hspm_empjobrel_dg", SerializationUtils.toJsonString(resultMap.get("data")));
            } else {
                this.getView().showErrorNotification((String) resultMap.get("errorMsg"));
            }
            LOGGER.info("getActionPersonalChangeAndCached#chgActionId={},resultMap={}", SerializationUtils.toJsonString(params), resultMap);
        } catch (Exception exception) {
            // Exceptions are logged and turned into a notification, so the form still opens
            // without the limits.
            LOGGER.error("getActionPersonalChangeAndCached is exception:", exception);
            this.getView().showErrorNotification(ResManager.loadKDString("调用操作型事务查询服务异常，请联系管理员。", "EmpJobRelEditPlugin_8",
                    "hr-hspm-formplugin", new Object[0]));
        }
    }
}
