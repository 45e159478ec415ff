/*
 * Drives a dialog that adds, edits, expires or views an employee's reporting-superior relations,
 * with its behaviour switched by the "cus_status" custom parameter. At open and bind time that
 * parameter picks the caption, default dates, hidden or locked fields, and whether the current
 * superiors are loaded. The page cache key "fileids" is written in beforeBindData and read in
 * beforeF7Select, so the employee's own files are never offered as superiors. Saving is
 * intercepted in beforeDoOperation: add and edit check for overlap with existing relations, and
 * expire always asks first. A confirmed save then runs do_save through OperationServiceHelper,
 * carrying a "cus_status" option variable for the save operation, and after the overlap confirm
 * the ids of the relations it listed (page cache "overlaps") as "overlaps".
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.repository.ERMFileRepository;
import kd.hr.hspm.business.domian.repository.infoclassify.EmpSupRelRepository;
import kd.hr.hspm.common.constants.common.CommonConstants;
import kd.sdk.hr.hspm.business.service.ErManFileQfilter;
import kd.sdk.hr.hspm.common.constants.HSPMFieldConstants;

/**
 * 详情页存在多汇报关系
 */
public class FileManageReformEmpSupPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
        IDataModelListener, HSPMFieldConstants {

    /**
     * Used only to log date parse failures while building the overlap message.
     */
    private static final Log LOGGER = LogFactory.getLog(FileManageReformEmpSupPlugin.class);
    private HRBaseServiceHelper EMP_HELPER = new HRBaseServiceHelper("hrpi_empsuprel");

    /**
     * Registers this plugin as the F7 listener for both mulsuperior and reporttype, so
     * beforeF7Select receives both and branches on the property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl("mulsuperior");
        basedataEdit.addBeforeF7SelectListener(this);

        BasedataEdit repEdit = this.getControl("reporttype");
        repEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        // 动态修改标题
        FormShowParameter formShowParameter = evt.getFormShowParameter();
        // The caption must be set on the show parameter here, before the form opens; status null
        // or unknown leaves the caption unchanged.
        String status = (String) formShowParameter.getCustomParam("cus_status");
        fitFormTitle(formShowParameter, status);
    }

    /**
     * Prefixes the form name with a localized add, edit or expire word; "cus_view" and any other
     * status keep the original caption.
     */
    private void fitFormTitle(FormShowParameter formShowParameter, String status) {
        String formName = formShowParameter.getFormName();
        if ("cus_addnew".equals(status)) {
            formShowParameter.setCaption(MessageFormat.format(ResManager.loadKDString("新增{0}", "FileManageReformEmpSupPlugin_1", "hr-hspm-formplugin", new Object[0]), formName));
        } else if ("cus_edit".equals(status)) {
            formShowParameter.setCaption(MessageFormat.format(ResManager.loadKDString("修改{0}", "FileManageReformEmpSupPlugin_2", "hr-hspm-formplugin", new Object[0]), formName));
        } else if ("cus_expire".equals(status)) {
            formShowParameter.setCaption(MessageFormat.format(ResManager.loadKDString("失效{0}", "FileManageReformEmpSupPlugin_3", "hr-hspm-formplugin", new Object[0]), formName));
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus pageStatus = formShowParameter.getStatus();
        String status = (String) formShowParameter.getCustomParam("cus_status");
        DateEdit startDate = this.getControl("startdate");
        // Caps the start date at today, so a start in the future cannot be picked.
        if (startDate != null) {
            startDate.setMaxDate(new Date());
        }

        // Copies the person, employee and depemp passed by the caller into the model, so later
        // queries and F7 filters can read them back from the model.
        this.getModel().setValue("person", formShowParameter.getCustomParam("person"));
        this.getModel().setValue("employee", formShowParameter.getCustomParam("employee"));
        this.getModel().setValue("depemp", formShowParameter.getCustomParam("depemp"));

        // Caches the employee's own file ids as JSON so the superior F7 can exclude them; with no
        // files the key is never written and the exclusion is skipped.
        Long employeeId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("employee"));
        DynamicObject[] fileDys = ERMFileRepository.queryByEmployeeId("id", employeeId);
        if (!HRArrayUtils.isEmpty(fileDys)) {
            List<Long> fileIds = Arrays.stream(fileDys)
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            this.getView().getPageCache().put("fileids", SerializationUtils.toJsonString(fileIds));
        }
        // New relation: start and bsed default to today truncated to midnight, both end dates to
        // the max end date, and the end date is hidden from the user.
        if ("cus_addnew".equals(status)) {
            this.getModel().setValue("bsed", HRDateTimeUtils.truncateDate(new Date()));
            this.getModel().setValue("enddate", HRBaseUtils.getMaxEndDate());
            this.getModel().setValue("sysenddate", HRBaseUtils.getMaxEndDate());
            this.getModel().setValue("startdate", HRDateTimeUtils.truncateDate(new Date()));
            this.getView().setVisible(false, "enddate");
        } else if ("cus_edit".equals(status)) {
            formShowParameter.setCaption(ResManager.loadKDString("修改汇报关系", "EmpSupRelEditPlugin_11", "hr-hspm-formplugin", new Object[0]));
            this.getView().setVisible(false, "enddate");
            this.getView().setEnable(false, "reporttype");
            querySuperior();
        } else if ("cus_expire".equals(status)) {
            formShowParameter.setCaption(ResManager.loadKDString("失效汇报关系", "EmpSupRelEditPlugin_8", "hr-hspm-formplugin", new Object[0]));
            this.getModel().setValue("sysenddate", HRDateTimeUtils.truncateDate(new Date()));
            this.getModel().setValue("enddate", HRDateTimeUtils.truncateDate(new Date()));
            this.getView().setEnable(false, new String[]{"reporttype", "startdate", "mulsuperior"});
            querySuperior();
        } else if ("cus_view".equals(status) || OperationStatus.VIEW == pageStatus) {
            querySuperior();
        }
    }

    /**
     * 修改的时候查询人员的上级汇报人员
     */
    private void querySuperior() {
        long pkId = (long) getModel().getDataEntity().getPkValue();
        // A zero primary key means an unsaved entity, so there is nothing to load.
        if (pkId != 0L) {
            DynamicObject query = EmpSupRelRepository.queryByPkId(pkId, "id,reporttype.id,depemp.id");
            if (query != null) {
                long reportTypeId = query.getLong("reporttype.id");
                long depId = query.getLong("depemp.id");
                List<Long> depIds = new ArrayList<>(10);
                depIds.add(depId);
                // Queries by depemp equality against a one-element id list together with the
                // stored report type; the remaining arguments are passed exactly as shown.
                DynamicObject[] dys = EmpSupRelRepository.queryEffectDys(depIds, reportTypeId, "depemp", "=", null, "0");
                if (dys == null || dys.length == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该汇报关系已失效,不允许修改。", "EmpSupRelEditPlugin_4", "hr-hspm-formplugin", new Object[0]));
                    return;
                }
                //上级
                Set<Long> superiorDepId = Arrays.stream(dys)
                        .filter(dy -> dy.getLong("superiordepemp.id") != 0L)
                        .map(dy -> dy.getLong("superiordepemp.id"))
                        .collect(Collectors.toSet());
                //上级的人员档案
                DynamicObject[] fileDys = ERMFileRepository.queryFileDysByDepempId(superiorDepId, "depemp.id,id");
                if (HRArrayUtils.isNotEmpty(fileDys)) {
                    List<Long> fileIds = Arrays.stream(fileDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
                    Long[] fileIdArr = fileIds.toArray(new Long[0]);
                    // mulsuperior is a multi-select field, so it is set with the whole id array at
                    // once.
                    this.getModel().setValue("mulsuperior", fileIdArr);
                }
            }
        }
    }

    /**
     * Switches edit and expire back to EDIT status after binding, and clears the dirty flag so
     * defaults written during bind do not trigger an unsaved-changes prompt.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String status = (String) formShowParameter.getCustomParam("cus_status");
        if ("cus_edit".equals(status) || "cus_expire".equals(status)) {
            this.getView().setStatus(OperationStatus.EDIT);
        }
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only "do_save" is intercepted; the option variable set on it tells the save operation
        // which action to perform: addSuperior, updateSuperior or expireSuperior.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        OperateOption option = operate.getOption();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String status = (String) formShowParameter.getCustomParam("cus_status");
        if ("do_save".equals(operateKey)) {
            if ("cus_addnew".equals(status)) {
                option.setVariableValue("cus_status", "addSuperior");
                // May cancel this save and ask for confirmation; if it does not cancel, the save
                // proceeds with the option already set.
                checkBusStartDate(status, args);
            } else if ("cus_edit".equals(status)) {
                option.setVariableValue("cus_status", "updateSuperior");
                checkBusStartDate(status, args);
            } else if ("cus_expire".equals(status)) {
                Date pageStartDate = (Date) this.getModel().getValue("startdate");
                Date pageEndDate = (Date) this.getModel().getValue("enddate");
                // Example: start later than end gives an error, cancels the save, and no
                // confirmation is shown.
                if (pageStartDate != null && pageEndDate != null) {
                    if (pageStartDate.compareTo(pageEndDate) > 0) {
                        this.getView().showErrorNotification(String.format(
                                ResManager.loadKDString("结束日期应晚于或等于当前关系的开始日期（%s）。", "EmpSupRelEditPlugin_16", "hr-hspm-formplugin", new Object[0]),
                                HRInteDateTimeUtil.formatDate("hrpi_empsuprel", "startdate", pageStartDate)));
                        args.setCancel(true);
                        return;
                    }
                }
                // Expire always cancels the form's own save; the real save happens in
                // confirmCallBack via executeSave after the user confirms.
                args.setCancel(true);
                option.setVariableValue("cus_status", "expireSuperior");
                String tip = ResManager.loadKDString("关系失效后将无法恢复，是否确认失效？", "EmpSupRelEditPlugin_20", "hr-hspm-formplugin", new Object[0]);
                DynamicObject repDy = (DynamicObject) getModel().getValue("reporttype");
                // The confirmation is only raised when a report type is set.
                if (repDy != null) {
                    long repId = repDy.getLong("id");
                    // A report type whose id equals CommonConstants.REP_ID gets the longer
                    // confirmation text.
                    if (CommonConstants.REP_ID.equals(repId)) {
                        tip = ResManager.loadKDString("关系失效后将无法恢复，是否确认失效？失效后，将获取员工上级岗位的人员或者部门主要负责人为其上级，可刷新档案后进行查看。", "EmpSupRelEditPlugin_17", "hr-hspm-formplugin", new Object[0]);
                    }
                    this.getView().showConfirm(tip, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("delcallbacksuperioroknew", this));
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * Reached only for saves that were not cancelled, i.e. add or edit with no overlap; on success
     * it notifies the parent view, clears the dirty flag and closes.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("do_save".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult != null && operationResult.isSuccess()) {
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功",
                        "InfoClassifyListPlugin_3", "hr-hspm-formplugin", new Object[0]));
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        }
    }

    /**
     * Resumes a save that beforeDoOperation cancelled; any answer other than Yes or OK returns and
     * leaves the form open and unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (!MessageBoxResult.Yes.equals(result) && !MessageBoxResult.OK.equals(result)) {
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String status = (String) formShowParameter.getCustomParam("cus_status");
        // A fresh OperateOption is built because the option set in beforeDoOperation belonged to
        // the cancelled operation, so cus_status is set again here.
        OperateOption operateOption = OperateOption.create();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // "callbacksuperioroknew" comes from checkBusStartDate (add or edit overlap);
        // "delcallbacksuperioroknew" comes from the expire branch.
        if ("callbacksuperioroknew".equals(callBackId)) {
            if ("cus_addnew".equals(status)) {
                operateOption.setVariableValue("cus_status", "addSuperior");
            } else if ("cus_edit".equals(status)) {
                operateOption.setVariableValue("cus_status", "updateSuperior");
            }
            operateOption.setVariableValue("overlaps", this.getView().getPageCache().get("overlaps"));
            this.executeSave(operateOption, dataEntity);
        } else if ("delcallbacksuperioroknew".equals(callBackId)) {
            if ("cus_expire".equals(status)) {
                operateOption.setVariableValue("cus_status", "expireSuperior");
            }
            executeSave(operateOption, dataEntity);
        }
    }

    /**
     * 保存
     */
    private void executeSave(OperateOption operateOption, DynamicObject dataEntity) {
        this.getModel().setDataChanged(false);
        OperationResult opResult = OperationServiceHelper.executeOperate("do_save", this.getView().getEntityId(),
                new DynamicObject[]{dataEntity}, operateOption);
        if (opResult != null) {
            if (opResult.isSuccess()) {
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功",
                        "InfoClassifyListPlugin_3", "hr-hspm-formplugin", new Object[0]));
                this.getView().close();
            } else {
                this.getView().showErrorNotification(opResult.getMessage());
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IDataEntityProperty property = args.getProperty();
        String name = property.getName();
        if ("mulsuperior".equals(name)) {

        }
    }

    /**
     * For mulsuperior, candidates are restricted by business status "1", the ON_PRD
     * labour-relation period, data permission on three dimensions, and the exclusion of the
     * employee's own files. For reporttype, report types the depemp already has with status "1"
     * are removed.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if ("mulsuperior".equals(key)) {
            // 上级人员有效的员工
            List<QFilter> customQFilters = evt.getCustomQFilters();
            QFilter filter = new QFilter("businessstatus", "=", "1");
            customQFilters.add(filter);
            QFilter pFilter = new QFilter("empentrel.labrelstatusprd.id", "=", CommonConstants.ON_PRD);
            customQFilters.add(pFilter);

            // The permission field and the candidate list's field differ only for managing scope:
            // managingscope maps to hbsscmpemp.
            this.queryLat(evt, "affiliateadminorg", "affiliateadminorg");
            this.queryLat(evt, "empgroup", "empgroup");
            this.queryLat(evt, "managingscope", "hbsscmpemp");

            // Without cached file ids the method returns here; the filters added above still
            // apply.
            String fileCachedStr = this.getView().getPageCache().get("fileids");
            if (HRStringUtils.isEmpty(fileCachedStr)) {
                return;
            }
            List<Long> fileIds = (List<Long>) SerializationUtils.fromJsonString(fileCachedStr, List.class);
            if (!CollectionUtils.isEmpty(fileIds)) {
                QFilter idFilter = new QFilter("id", "not in", fileIds);
                customQFilters.add(idFilter);
            }
        } else if ("reporttype".equals(key)) {
            // 过滤已存在有效汇报关系的报告类型
            Long depEmpId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("depemp"));
            QFilter statusFilter = new QFilter("businessstatus", "=", "1");
            DynamicObject[] repDys = EmpSupRelRepository.queryEffectReportDys(depEmpId, statusFilter, null);
            if (HRArrayUtils.isNotEmpty(repDys)) {
                Set<Long> repIds = Arrays.stream(repDys)
                        .map(dy -> dy.getLong("reporttype.id")).collect(Collectors.toSet());
                QFilter filter = new QFilter("id", "not in", repIds);
                evt.getCustomQFilters().add(filter);
            }
        }
    }

    /**
     * 查询数据权限内的信息
     */
    private void queryLat(BeforeF7SelectEvent beforeF7SelectEvent, String perField, String dbField) {
        if ("affiliateadminorg".equals(perField)) {
            AuthorizedOrgResult result = ErManFileQfilter.getAdminOrgAuth("hspm_erfilequery", perField);
            if (result != null && !result.isHasAllOrgPerm()) {
                QFilter filter = new QFilter(dbField, "in", result.getHasPermOrgs());
                beforeF7SelectEvent.getCustomQFilters().add(filter);
            }
        } else {
            DimValueResult fieldMapQFilter = ErManFileQfilter.getFieldMapQFilter("hspm_erfilequery", perField);
            if (fieldMapQFilter.isAll()) {
                return;
            }
            Set<String> dimValues = fieldMapQFilter.getDimValueIds();
            Set<Long> pkIds = new HashSet<>(dimValues.size());
            for (String dimValue : dimValues) {
                if (HRStringUtils.isNotEmpty(dimValue)) {
                    pkIds.add(Long.parseLong(dimValue));
                }
            }
            QFilter filter = new QFilter(dbField, "in", pkIds);
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }
    }

    /**
     * Looks up the depemp's existing relations and, if validateHasSup reports an overlap, cancels
     * the save and shows a confirmation that continues in confirmCallBack. No overlap means the
     * save goes ahead unchanged.
     */
    private void checkBusStartDate(String status, BeforeDoOperationEventArgs args) {
        String validateStr = null;
        Date pageStartDate = (Date) this.getModel().getValue("startdate");
        // An always-true "1 = 1" base filter, so the add branch can and() its status condition
        // onto it; edit queries the depemp's relations without that condition.
        QFilter qFilter = new QFilter("1", "=", 1);
        if ("cus_addnew".equals(status)) {
            qFilter.and(new QFilter("businessstatus", "=", "2"));
        }
        DynamicObject origDepDy = (DynamicObject) getModel().getValue("depemp");
        DynamicObject[] dynamicObjects = EmpSupRelRepository.queryEffectReportDys(origDepDy.getLong("id"), qFilter, null);
        if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
            validateStr = validateHasSup(pageStartDate, dynamicObjects, status);
        }
        if (HRStringUtils.isNotEmpty(validateStr)) {
            args.setCancel(true);
            this.getView().showConfirm(validateStr, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callbacksuperioroknew", this));
        }
    }

    /**
     * Splits the relations into two groups against the page start P. Example: a record starting
     * after P goes to rangeDys and is listed with its own dates. A record with status "2" where
     * start ≤ P ≤ end goes to partDys and is listed from P to its end. Empty groups yield null, so
     * no confirmation.
     */
    private String validateHasSup(Date pageStartDate, DynamicObject[] dynamicObjects, String status) {
        // 在开始日期之后的数据
        List<DynamicObject> rangeDys = Arrays.stream(dynamicObjects)
                .filter(dy -> pageStartDate.compareTo(dy.getDate("startdate")) < 0)
                .sorted(Comparator.comparing(dy -> dy.getDate("startdate"))).collect(Collectors.toList());

        // 和人员有效期存在重叠的数据: 部分早于开始日期、
        List<DynamicObject> partDys = Arrays.stream(dynamicObjects)
                .filter(dy -> "2".equals(dy.getString("businessstatus")) &&
                        pageStartDate.compareTo(dy.getDate("startdate")) >= 0 &&
                        pageStartDate.compareTo(dy.getDate("enddate")) <= 0
                ).sorted(Comparator.comparing(dy -> dy.getDate("startdate"))).collect(Collectors.toList());
        // Both groups append into one builder so a single message lists every overlap.
        StringBuilder build = new StringBuilder();
        if (!CollectionUtils.isEmpty(rangeDys)) {
            timeRangeDys(rangeDys, build, null);
        }
        if (!CollectionUtils.isEmpty(partDys)) {
            timeRangeDys(partDys, build, pageStartDate);
        }
        // The save on OK lets the listed relations give way (EmpSupRelOperationService, option overlaps).
        this.getView().getPageCache().put("overlaps", SerializationUtils.toJsonString(Stream.concat(rangeDys.stream(), partDys.stream())
                .map(dy -> dy.getLong("id")).collect(Collectors.toList())));
        if (HRStringUtils.isNotEmpty(build.toString())) {
            return String.format(ResManager.loadKDString("开始日期和历史汇报关系的时间存在重叠（%s），修改保存后将覆盖原关系，确认操作？", "EmpSupRelEditPlugin_14", "hr-hspm-formplugin", new Object[0]), build.toString());
        }
        return null;
    }

    /**
     * Groups records by their formatted "start_end" key, joining superiors' names with "、".
     * Example: superiors A and B with the same start S and end E become one entry "S_E" → "A、B".
     * Each group then becomes one localized "start~end … superiors" segment. A non-null
     * pageStartDate replaces every group's start, which shows the overlapping part.
     */
    private void timeRangeDys(List<DynamicObject> rangeDys, StringBuilder build, Date pageStartDate) {
        Map<String, String> tipMap = new LinkedHashMap<>(rangeDys.size());
        // 相同时间内的上级合并
        for (DynamicObject dy : rangeDys) {
            String startDate = HRDateTimeUtils.format(dy.getDate("startdate"), "yyyy-MM-dd");
            String endDate = HRDateTimeUtils.format(dy.getDate("enddate"), "yyyy-MM-dd");
            String key = startDate + "_" + endDate;
            String oldName = tipMap.get(key);
            String personName = dy.getString("superior.name");
            if (HRStringUtils.isEmpty(oldName)) {
                tipMap.put(key, personName);
            } else {
                oldName = oldName + "、" + personName;
                tipMap.put(key, oldName);
            }
        }
        int count = 0;
        for (Map.Entry<String, String> entry : tipMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (HRStringUtils.isEmpty(key)) {
                continue;
            }
            // Key parts are yyyy-MM-dd strings, which contain no "_", so index 0 is the start and
            // index 1 is the end.
            String[] splitArr = key.split("_");
            if (HRArrayUtils.isNotEmpty(splitArr)) {
                String startDate = splitArr[0];
                if (pageStartDate != null) {
                    startDate = HRDateTimeUtils.format(pageStartDate, "yyyy-MM-dd");
                }
                String endDate = splitArr[1];
                // A separator is added whenever the builder already has text, so the second call
                // continues the first call's list.
                if (count > 0 || HRStringUtils.isNotEmpty(build.toString())) {
                    build.append("，");
                }
                String tip = ResManager.loadKDString("%1$s~%2$s存在%3$s%4$s", "EmpSupRelEditPlugin_18", "hr-hspm-formplugin", new Object[0]);
                count++;
                //汇报上级：
                String superType = ResManager.loadKDString("汇报上级：", "EmpSupRelCardPlugin_5", "hr-hspm-formplugin", new Object[0]);
                // Re-parses the yyyy-MM-dd text and formats it with the display format of
                // hrpi_empsuprel's startdate; a parse failure is logged and the raw text is kept.
                if (HRStringUtils.isNotEmpty(startDate)) {
                    try {
                        Date date = HRDateTimeUtils.parseDate(startDate);
                        startDate = HRInteDateTimeUtil.formatDate("hrpi_empsuprel", "startdate", date);
                    } catch (ParseException ex) {
                        LOGGER.error("parseError", ex);
                    }
                }
                if (HRStringUtils.isNotEmpty(endDate)) {
                    // An end equal to this hard-coded literal is shown as localized text instead
                    // of a date; other end dates also use the startdate field's display format.
                    if ("2999-12-31".equals(endDate)) {
                        endDate = ResManager.loadKDString("至今", "EmpSupRelEditPlugin_19", "hr-hspm-formplugin", new Object[0]);
                    } else {
                        try {
                            Date date = HRDateTimeUtils.parseDate(endDate);
                            endDate = HRInteDateTimeUtil.formatDate("hrpi_empsuprel", "startdate", date);
                        } catch (ParseException ex) {
                            LOGGER.error("parseError", ex);
                        }
                    }
                }
                build.append(String.format(tip, startDate, endDate, superType, value));
            }


        }
    }

}
