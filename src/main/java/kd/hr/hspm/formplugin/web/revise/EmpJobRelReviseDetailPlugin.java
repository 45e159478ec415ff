/*
 * Drives the revision detail form for an employee's job relationship record (entity
 * hrpi_empjobrel), keeping job, grade, level and their schemes consistent. Field changes flow
 * through propertyChanged. Picking a job pulls its grade and level ranges from an HR service
 * through getJobInfo and fills the schemes and job classification fields. Without a job, a picked
 * grade or level fills its scheme instead. beforeF7Select reuses the same range lookup, or the
 * chosen schemes, to narrow the grade and level pickers. On save confirmation a missing end date
 * raises a confirm dialog, and new records take their start date from the employee.
 */
package kd.hr.hspm.formplugin.web.revise;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hspm.business.domian.repository.inforevise.EmployeeRepository;
import kd.sdk.hr.hspm.common.constants.PersonReviseConstants;

public class EmpJobRelReviseDetailPlugin extends PersonReviseDetailEdit implements PersonReviseConstants, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Attaching this plugin as the F7 listener on both controls is what makes beforeF7Select
        // run for them; no other picker is filtered.
        BasedataEdit jobGrade = (BasedataEdit)this.getView().getControl("jobgrade");
        BasedataEdit jobLevel = (BasedataEdit)this.getView().getControl("joblevel");
        jobGrade.addBeforeF7SelectListener(this);
        jobLevel.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after both new-data creation and loading, so in the new-record modes handled by
        // initDefaultValue the start date is reset even on a loaded record.
        initDefaultValue();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initDefaultValue();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    protected List<String> getData2999Field() {
        List<String> fieldList = Lists.newArrayListWithExpectedSize(16);
        fieldList.add("enddate");
        return fieldList;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    protected String getEntityName() {
        return "hrpi_empjobrel";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        Object newValue = args.getChangeSet()[0].getNewValue();
        Object oldValue = args.getChangeSet()[0].getOldValue();
        DynamicObject dataEntitys = this.getModel().getDataEntity();
        // job is read after the change has been applied, so in the job case it is the newly chosen
        // value, or null when cleared. The other cases use it to tell whether grades follow a job
        // or are chosen freely.
        DynamicObject job = this.getModel().getDataEntity().getDynamicObject("job");
        switch (name) {
            case "hrbu":
                // A new business unit clears the chosen job and both schemes together.
                this.getModel().setValue("job",null);
                this.getModel().setValue("jobgradescm",  null);
                this.getModel().setValue("joblevelscm", null);
                break;
            case "job":
                dealWithJobChange(job);
                break;
            case "jobgradescm":
                // Without a job, replacing a scheme that already had a value clears the grade,
                // which may belong to the old scheme. When the scheme goes from null to a value,
                // as when the jobgrade case below fills it, oldValue is null and the grade is
                // kept.
                if (job == null && oldValue != null) {
                    this.getModel().setValue("jobgrade", null);
                }
                break;
            case "joblevelscm":
                // Same rule for the level scheme and the level.
                if (job == null && oldValue != null) {
                    this.getModel().setValue("joblevel", null);
                }
                break;
            case "jobgrade":
                // Only when no job is set: picking a grade while the scheme is empty back-fills
                // the scheme from the grade's own jobgradescm reference and sets the page-cache
                // flag isChangeGrade to 1. A scheme that is already set is left untouched.
                if (job == null) {
                    DynamicObject jobGrade = this.getModel().getDataEntity().getDynamicObject("jobgrade");
                    DynamicObject jobGradelScm = this.getModel().getDataEntity().getDynamicObject("jobgradescm");
                    if (jobGrade != null && jobGradelScm == null) {
                        long gradeScmId = jobGrade.getLong("jobgradescm.id");
                        this.getModel().setValue("jobgradescm", gradeScmId);
                        this.getView().getPageCache().put("isChangeGrade", "1");
                    }
                }
                break;
            case "joblevel":
                // Mirror of the grade case for levels, setting the flag isChangeLevel instead.
                if (job == null) {
                    DynamicObject jobLevel = this.getModel().getDataEntity().getDynamicObject("joblevel");
                    DynamicObject jobLevelScm = this.getModel().getDataEntity().getDynamicObject("joblevelscm");
                    if (jobLevel != null && jobLevelScm == null) {
                        long levelScmId = jobLevel.getLong("joblevelscm.id");
                        this.getModel().setValue("joblevelscm", levelScmId);
                        this.getView().getPageCache().put("isChangeLevel", "1");
                    }
                }
                break;
            default:
        }
    }

    /**
     * Fills the fields derived from a job. With a job and a range result, the first grade and
     * first level supply the schemes, the job's scheme, sequence, family and class references are
     * copied, and the class long name is looked up for the job's bsed date. With a job but no
     * range result, grade and level fields are disabled and a tip is shown; any other change
     * enables them again. With no job, the two schemes and four classification references are
     * cleared, while jobgrade, joblevel and jobclasslongname keep their values.
     */
    private void dealWithJobChange(DynamicObject job) {
        this.getView().setEnable(true, "joblevelscm", "joblevel", "jobgrade");
        if (job != null) {
            long jobId = job.getLong("id");
            Pair<List<DynamicObject>, List<DynamicObject>> jobInfo = getJobInfo(jobId);
            if (jobInfo != null) {
                List<DynamicObject> gradeList = jobInfo.getKey();
                List<DynamicObject> levelList = jobInfo.getValue();
                if (gradeList != null && !gradeList.isEmpty()) {
                    // Only index 0 is read, so the scheme comes from the first grade in the
                    // returned range; an empty or null list leaves jobgradescm unchanged.
                    DynamicObject jobGradeScm = gradeList.get(0).getDynamicObject("jobgradescm");
                    this.getModel().setValue("jobgradescm", jobGradeScm);
                }
                if (levelList != null && !levelList.isEmpty()) {
                    DynamicObject jobLevelScm = levelList.get(0).getDynamicObject("joblevelscm");
                    this.getModel().setValue("joblevelscm", jobLevelScm);
                }

                long jobScmId = job.getLong("jobscm.id");
                long jobSeqId = job.getLong("jobseq.id");
                long jobFamilyId = job.getLong("jobfamily.id");
                long jobClassId = job.getLong("jobclass.id");
                this.getModel().setValue("jobscm",jobScmId);
                this.getModel().setValue("jobseq", jobSeqId);
                this.getModel().setValue("jobfamily", jobFamilyId);
                this.getModel().setValue("jobclass", jobClassId);
                List<Long> jobIds = Collections.singletonList(jobId);
                // The lookup takes a list of ids and returns a map keyed by job id, so the single
                // job's long name is read back with the same id.
                Map<Long, String> resultMap = invokeSelectJobClass(jobIds, job.getDate("bsed"));
                this.getModel().setValue("jobclasslongname", resultMap.get(jobId));
            }else {
                // When getJobInfo returns null, the level, level scheme and grade fields are
                // disabled; jobgradescm stays editable.
                this.getView().setEnable(false, "joblevelscm", "joblevel", "jobgrade");
                this.getView().showTipNotification(ResManager.loadKDString("建议前往”组织发展云-职位管理“维护职级职等信息。",
                        "EmpJobRelReviseDetailPlugin_1", "hr-hspm-formplugin", new Object[0]));
            }
        }else {
            this.getModel().setValue("jobgradescm",  null);
            this.getModel().setValue("joblevelscm", null);
            this.getModel().setValue("jobscm", null);
            this.getModel().setValue("jobseq", null);
            this.getModel().setValue("jobfamily", null);
            this.getModel().setValue("jobclass", null);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        // Only a successful saveconfirm continues. With an end date set it goes straight to
        // revisesave; otherwise a confirm box with renamed Cancel and Yes buttons asks the user to
        // go back or save, and the answer returns to this plugin under the callback id
        // saveconfirm. A failed revisedeletebo skips the superclass handling, and every other
        // operation goes to the superclass.
        String operateKey = eventArgs.getOperateKey();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        switch (operateKey) {
            case "saveconfirm":
                if (eventArgs.getOperationResult().isSuccess()) {
                    Date endDate = (Date) this.getModel().getDataEntity().getDate("enddate");
                    if(Objects.nonNull(endDate)){
                        this.getView().invokeOperation("revisesave");
                    }else {
                        HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回填写",
                                "EmpJobRelReviseDetailPlugin_2", "hr-hspm-formplugin",new Object[0]));
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("保存",
                                "EmpJobRelReviseDetailPlugin_3", "hr-hspm-formplugin",new Object[0]));
                        String msg = ResManager.loadKDString("检测到结束日期还未填写，请再次确认：", "EmpJobRelReviseDetailPlugin_4", "hr-hspm-formplugin", new Object[0]);
                        // System.lineSeparator is passed as MessageFormat argument {0}, so a {0}
                        // placeholder in the loaded text becomes a line break.
                        String msgDetail = MessageFormat.format(ResManager.loadKDString("若不填写结束日期，表示该员工的职级职等上还未发生变更，或暂时还不确定结束日期，需确定后再填写。", "EmpJobRelReviseDetailPlugin_5", "hr-hspm-formplugin", new Object[0]), System.lineSeparator());
                        this.getView().showConfirm(
                                msg,
                                msgDetail,
                                MessageBoxOptions.OKCancel,
                                ConfirmTypes.Save,
                                new ConfirmCallBackListener("saveconfirm", this),
                                btnNameMaps
                        );
                    }
                }
                break;
            case "revisedeletebo":
                if (eventArgs.getOperationResult().isSuccess()) {
                    super.afterDoOperation(eventArgs);
                }
                break;
            default:
                super.afterDoOperation(eventArgs);
        }
    }


    @Override
    protected boolean isNeedShowAfterSave(String fieldName, DynamicObject curDyn, DynamicObject newHisDyn) {
        // 保存后只提示登记状态字段
        List<String> specialFieldList = Collections.singletonList("regstatus");
        // Only regstatus is reported after save; the record arguments are not consulted, so every
        // other field gives false.
        return specialFieldList.contains(fieldName);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Without a job, the picker is limited to entries of the selected scheme, and no filter is
        // added when that scheme is empty. With a job, it is limited to the ids in the job's grade
        // or level range from getJobInfo; if that returns null the picker opens unfiltered.
        if ("jobgrade".equals(fieldKey) || "joblevel".equals(fieldKey)) {
            DynamicObject job = this.getModel().getDataEntity().getDynamicObject("job");
            if (job == null) {
                DynamicObject jobGradeScm = this.getModel().getDataEntity().getDynamicObject("jobgradescm");
                DynamicObject jobLevalScm = this.getModel().getDataEntity().getDynamicObject("joblevelscm");
                if ("jobgrade".equals(fieldKey) && jobGradeScm != null) {
                    QFilter filter = new QFilter("jobgradescm", "=", jobGradeScm.getPkValue());
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }else if ("joblevel".equals(fieldKey) && jobLevalScm != null) {
                    QFilter filter = new QFilter("joblevelscm", "=", jobLevalScm.getPkValue());
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }else {
                long jobId = job.getLong("id");
                Pair<List<DynamicObject>, List<DynamicObject>> jobInfo = getJobInfo(jobId);
                if (jobInfo != null) {
                    // A missing grade or level list is an empty range: its picker offers nothing.
                    List<DynamicObject> JobGradeList = jobInfo.getKey() == null ? Collections.emptyList() : jobInfo.getKey();
                    List<DynamicObject> JobLevelList = jobInfo.getValue() == null ? Collections.emptyList() : jobInfo.getValue();
                    // Example: a grade range holding ids 11 and 12 gives the filter id in (11, 12)
                    // on the grade picker, while the level list builds the level filter.
                    List<Object> gradeIds = JobGradeList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                    List<Object> levelIds = JobLevelList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                    QFilter filter;
                    if ("jobgrade".equals(fieldKey)) {
                        filter = new QFilter("id", "in", gradeIds);
                    }else {
                        filter = new QFilter("id", "in", levelIds);
                    }
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }
        }
    }


    /**
     * Calls IHBJMJobLevelGradeService with a one-element id list, then unwraps result, then data,
     * then the entry keyed by the job id as a string; for job id 1001 that is data under "1001".
     * The entry's jobgrade list becomes the pair's key and its joblevel list the value. A null at
     * any level gives null, which callers treat as no range. The lists inside the pair may
     * themselves be null.
     */
    public Pair<List<DynamicObject>, List<DynamicObject>> getJobInfo(Long jobId) {
        Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobLevelGradeService",
                "getJobLevelGradeRangeInfo", new Object[] {Collections.singletonList(jobId)});
        if (result != null) {
            Map<String, Object> data = (Map<String, Object>)result.get("data");
            if (data != null) {
                HashMap<String,List<DynamicObject>> jobMap =(HashMap<String,List<DynamicObject>>) data.get(String.valueOf(jobId));
                if (jobMap != null) {
                    List<DynamicObject> jobGradeList = jobMap.get("jobgrade");
                    List<DynamicObject> jobLevelList = jobMap.get("joblevel");
                    return new Pair(jobGradeList, jobLevelList);
                }
            }
        }
        return null;
    }

    /**
     * @description 根据职位和获取日期取职位类的长名称映射
     * @param boids 职位id集合
     * @param bsed 获取日期
     */
    private Map<Long, String> invokeSelectJobClass(List<Long> boids, Date bsed) {
        // The service result is cast to a map from job id to long name and returned as is.
        Map<Long, String> invokeResult = (Map<Long, String>) HRMServiceHelper.invokeBizService("hrmp",
                "hbjm", "IHBJMJobClassService", "getJobClassLongNameByJobAndBsed", new Object[] {boids, bsed});
        return invokeResult;
    }

    /**
     * Only for new records, marked by revisetype newbo or by formSource nodatanewbo or
     * nodata_from_ermafile, is startdate set to the employee's startdate. The employee id comes
     * from the parent view's custom params, and when no employee is found the field keeps its
     * value.
     */
    private void initDefaultValue() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 新建或者无数据新建
        if("newbo".equals(customParams.get("revisetype"))
                || "nodatanewbo".equals(customParams.get("formSource"))
                || "nodata_from_ermafile".equals(customParams.get("formSource"))) {
            // 开始日期默认取员工的开始日期
            Long employeeId = (Long) this.getView().getParentView().getFormShowParameter().getCustomParam("employeeid");
            DynamicObject employeeDyn = EmployeeRepository.getInstance().queryByPkId(employeeId);
            if (Objects.isNull(employeeDyn)) {
                return;
            }
            Date workStartDate = employeeDyn.getDate("startdate");
            this.getModel().setValue("startdate", workStartDate);
        }
    }

}
