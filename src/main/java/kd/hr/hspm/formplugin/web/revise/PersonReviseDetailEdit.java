/*
 * Drives a person-information revision detail page that is shown inside its parent page's
 * "revise_info" container, reading its context (revisetype, formSource, entityname,
 * reviseentityname, personid, groupname) from custom parameters. The page toggles between a view
 * button set and an edit/add-new button set through showOperationView, recording an "isediting"
 * flag in the parent's page cache. Before edit, new and delete it takes a per-person, per-entity
 * mutex through PersonReviseHelper, marks the page with "isLockPage", and releases the mutex on
 * cancel, successful save, delete, or page release. Save and delete pass their context to the
 * server operation as OperateOption variables; after a save the same option carries back
 * resultFlag, newHisId and newBoId. Each finished action reopens a fresh detail page in the parent
 * container and closes this one.
 */
package kd.hr.hspm.formplugin.web.revise;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hspm.business.domian.repository.inforevise.EmployeeRepository;
import kd.hr.hspm.business.domian.repository.inforevise.EmpposorgrelRepository;
import kd.hr.hspm.business.domian.repository.inforevise.ErmanfileRepository;
import kd.hr.hspm.business.revise.PersonReviseService;
import kd.hr.hspm.business.revise.ext.helper.ReviseExtHelper;
import kd.hr.hspm.business.revise.helper.PersonReviseHelper;
import kd.sdk.hr.hspm.business.repository.CommonQueryRepository;
import kd.sdk.hr.hspm.business.revise.helper.DynamicConvertUtils;
import kd.sdk.hr.hspm.business.revise.helper.ReviseEntityNameHelperEnum;
import kd.sdk.hr.hspm.common.constants.PersonReviseConstants;

/**
 * 人员信息修订明细页面插件
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class PersonReviseDetailEdit extends HRCoreBaseBillEdit implements PersonReviseConstants {

    private static final Log LOG = LogFactory.getLog(PersonReviseDetailEdit.class);

    /**
     * 岗位分配特殊基础资料字段
     */
    private List<String> specialNotCompareFieldList = Arrays.asList("adminorgvid", "positionvid", "jobvid", "stdpositionvid");


    // Runs before every binding, so each load starts with save/cancel and the change-info panel
    // hidden and the reason fields empty; afterBindData reopens them for new records through
    // showOperationView(ADDNEW).
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //进入页面时隐藏保存、取消按钮及变更信息面板
        getView().setVisible(false, "revisesave", "revisecancel");
        getView().setVisible(false, "changeinfoflexpanelap");
        // These blanks are written before afterBindData resets the dirty flag, so they never count
        // as user edits; the revisesave check also ignores revisereason and revisedesc.
        getModel().setValue("revisereason", null);
        getModel().setValue("revisedesc", null);
    }

    // Person and employee ids come from the parent view's show parameter, not this view's, while
    // the new-record decision uses this view's own parameters; the method ends by clearing the
    // dirty flag so its own setValue calls are not treated as edits.
    @Override
    public void afterBindData(EventObject e) {

        // 接收并处理数据
        Object person = this.getView().getParentView().getFormShowParameter().getCustomParam("personid");
        // A missing parameter becomes 0; any other value goes through toString and Long.parseLong,
        // so "123" gives 123L and a non-numeric value throws NumberFormatException. The same
        // pattern repeats wherever personid or employeeid is read.
        Long personId = person == null ? 0L : Long.parseLong(person.toString());

        Object employee = this.getView().getParentView().getFormShowParameter().getCustomParam("employeeid");
        Long employeeId = employee == null ? 0L : Long.parseLong(employee.toString());

        this.getView().getModel().setValue("employee", employeeId);
        this.getView().getModel().setValue("person", personId);

        //当前FormView自定义参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // A new record is signalled either by revisetype "newbo", which afterDoOperation sets for
        // revisenewbo before reopening the page, or by formSource "nodatanewbo".
        if ("newbo".equals(customParams.get("revisetype"))
                || "nodatanewbo".equals(customParams.get("formSource"))) {
            PersonReviseService personReviseService = new PersonReviseService();
            // The service gets the parent view and the group name before the new id is assigned.
            personReviseService.customControlNewBo(this.getView().getParentView(), (String) customParams.get("groupname"));

            String entityName = (String) customParams.get("entityname");
            // The primary key is generated at once from the entityname parameter, so the unsaved
            // record already has an id when beforeDoOperation later reads
            // dataEntity.getLong("id").
            Long newId = ORM.create().genLongId(entityName);
            this.getModel().setValue("id", newId);

            // bsed starts at the current date and time; propertyChanged overwrites it whenever
            // firstbsed changes.
            this.getModel().setValue("bsed", new Date());

            //显示新增视图：取消、保存
            showOperationView(OperationStatus.ADDNEW);
            // 进行互斥的操作
            restrictPageMutex();
        }

        // 根据二开提供的字段，判断实体范围实际值是否为2999，是则清空值
        List<String> data2999Field = getData2999Field();
        // Only fields named by getData2999Field are checked; a date whose compareTo against
        // getDate2999(null) is exactly 0, time included, is shown blank, and null dates are
        // skipped.
        for (String field : data2999Field) {
            Date dataField = getModel().getDataEntity().getDate(field);
            if (Objects.nonNull(dataField)) {
                if (0 == HisEffDateCommonService.getInstance().getDate2999(null).compareTo(dataField)) {
                    this.getModel().setValue(field, null);
                }
            }
        }
        // Must stay last: every setValue above marks the model dirty, and a dirty model makes
        // revisecancel ask the user to confirm discarding changes.
        this.getModel().setDataChanged(false);
    }

    /**
     * 返回实体范围为2999的字段集合
     * @return 返回实体范围为2999的字段集合
     */
    protected List<String> getData2999Field() {
        // With this default list the loop in afterBindData does nothing; a subclass overrides it
        // to name the fields to blank.
        return new ArrayList<>();
    }

    // Dispatches on the operation key; args.setCancel(true) stops the platform operation whenever
    // a confirm dialog takes over, a check fails or the mutex is held elsewhere, and revisesave
    // and revisedeletebo hand their context to the server through the OperateOption attached to
    // the FormOperate.
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 父页面自定义参数
        Map<String, Object> parentCustomParams = this.getView().getParentView().getFormShowParameter().getCustomParams();

        // 组标识（用于区分操作的是哪个业务组件的数据）
        String groupName = (String) customParams.get("groupname");
        Object reviseType = customParams.get("revisetype");
        String reviseEntityName = (String) customParams.get("reviseentityname");
        String baseEntityName = (String) customParams.get("entityname");
        Object person = customParams.get("personid");
        Long personId = person == null ? 0L : Long.parseLong(person.toString());
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption operateOption = OperateOption.create();

        // curDyn is loaded once for every key but read only by deleteboconfirm and reviseedit,
        // which use it to spot a record that was removed after the page loaded.
        DynamicObject dataEntity = getModel().getDataEntity();
        long id = dataEntity.getLong("id");
        // 查询当前记录
        DynamicObject curDyn = CommonQueryRepository.getInstance().queryDataByHisId(baseEntityName,id);

        switch (formOperate.getOperateKey()) {
            case "revisecancel": {

                // A dirty model cancels the operation and shows a confirm with callback id
                // "continue_cancel", which confirmCallBack completes on Yes; a clean model
                // releases the lock and the new-record flag, and the cancel goes on to
                // afterDoOperation.
                if (this.getModel().getDataChanged()) {
                    args.setCancel(true);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_cancel", this);
                    String msg = MessageFormat.format(ResManager.loadKDString("检测到您有更改内容，是否取消？{0}若取消，将丢失这些更改。", "PersonReviseDetailEdit_0", "hr-hspm-formplugin", new Object[0]), System.lineSeparator());
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
                } else {
                    this.releasePageMutex();
                    PersonReviseHelper.removeNewBoFlagCacheToParentView(getView());
                }
                break;
            }
            case "revisesave": {

                Set<String> prop = new HashSet<>();
                // Collects business-changed properties other than the two reason fields, so a save
                // where only the reason or description changed is treated as having no changes.
                for (IDataEntityProperty property : getModel().getDataEntity().getDataEntityState().getBizChangedProperties()) {
                    String propName = property.getName();
                    if (!HRStringUtils.equals(propName, "revisereason") && !HRStringUtils.equals(propName, "revisedesc")) {
                        prop.add(propName);
                    }
                }
                if (prop.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("无信息变更，请确认是否已变更信息。", "PersonReviseDetailEdit_1", "hr-hspm-formplugin", new Object[0]));
                    args.setCancel(true);
                }

                // 修正版本时，校验当前记录是否仍为该业务数据的当前版本，否则刷新页面
                String dataStatus = dataEntity.getString("datastatus");
                // Only when revising an existing version whose own datastatus is "1": all rows of
                // the same boid are reloaded and the one with datastatus "1" is compared by id.
                // For example, if this page holds id 100 but that row now has id 105, the save is
                // cancelled and the page reopens on the current id 105 in view mode.
                if (Objects.nonNull(reviseType) && String.valueOf(reviseType).equals("reviseversion") && "1".equals(dataStatus)) {

                    //获取当前boId
                    long curBoId = dataEntity.getLong("boid");
                    Set<String> queryFieldSet = Sets.newHashSet("id", "datastatus");
                    //获取当前boid下所有历史数据并进行遍历
                    DynamicObject[] dynArrFromDb = CommonQueryRepository.getInstance().queryInfoByBoId(baseEntityName, queryFieldSet, curBoId);
                    // If no row of this boid has datastatus "1", get() throws
                    // NoSuchElementException.
                    DynamicObject curHisDyn = Arrays.stream(dynArrFromDb).filter(dyn -> "1".equals(dyn.getString("datastatus"))).findFirst().get();
                    //获取当前版本数据的id
                    long curHisId = curHisDyn.getLong("id");
                    if (curHisId != id) {
                        // The parent's isediting flag is removed before the reopen, and the dirty
                        // flag is cleared before close, so the forced refresh does not leave the
                        // parent in edit mode.
                        this.getView().getParentView().getPageCache().remove("isediting");
                        this.getView().getParentView().showTipNotification(String.format(ResManager.loadKDString("保存失败：%s发生变更，将自动刷新页面。", "PersonReviseDetailEdit_2", "hr-hspm-formplugin", new Object[0]), groupName));
                        this.openDetailRevise(curHisId, this.getView(), OperationStatus.VIEW);
                        this.getView().sendFormAction(this.getView().getParentView());
                        this.getModel().setDataChanged(false);
                        this.getView().close();
                        args.setCancel(true);
                        return;
                    }
                }

                // Variables are attached only when revisetype is present; reviserecordid comes
                // from the parent's parameters, and String.valueOf turns a missing value into the
                // text "null".
                if (Objects.nonNull(reviseType)) {
                    operateOption.setVariableValue("revisetype", String.valueOf(reviseType));
                    Object reviseRecordId = parentCustomParams.get("reviserecordid");
                    Object entityName = customParams.get("entityname");
                    operateOption.setVariableValue("reviserecordid", String.valueOf(reviseRecordId));
                    operateOption.setVariableValue("personid", String.valueOf(personId));
                    operateOption.setVariableValue("entityname", String.valueOf(entityName));

                    if (Objects.nonNull(customParams.get("name"))) {
                        operateOption.setVariableValue("name", String.valueOf(customParams.get("name")));
                    }
                }
                // The same option object is read again in afterDoOperation through
                // formOperate.getOption() to get resultFlag, errMsg and the new ids.
                formOperate.setOption(operateOption);
                break;
            }
            // Opens the platform list form in a new main tab at 90% width and height, showing the
            // log entity mapped from this page's entity name, with this view's custom parameters
            // plus baseentityname.
            case "reviselog": {
                ListShowParameter showParameter = new ListShowParameter();
                OpenStyle openStyle = new OpenStyle();
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("90%");
                styleCss.setHeight("90%");
                showParameter.setOpenStyle(openStyle);
                // openStyle is already attached to showParameter, so setting its CSS afterwards
                // still takes effect.
                openStyle.setInlineStyleCss(styleCss);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setFormId("bos_list");
                showParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
                String caption = String.format(ResManager.loadKDString("%s修订日志", "PersonReviseDetailEdit_3", "hr-hspm-formplugin", new Object[0]), groupName);
                showParameter.setCaption(caption);

                String curPageEntityName = this.getModel().getDataEntity().getDataEntityType().getName();
                // 获取日志实体
                String reviseLogPageName = ReviseEntityNameHelperEnum.getLogEntityNameByReviseEntityName(curPageEntityName);
                showParameter.setBillFormId(reviseLogPageName);
                showParameter.setCustomParam("baseentityname", ReviseEntityNameHelperEnum.getBaseEntityNameByReviseEntityName(curPageEntityName));
                this.getView().showForm(showParameter);

                break;
            }
            // A pre-step only: every path ends cancelled. Deletion happens when the user confirms
            // and the "revisedeletebo" callback invokes the revisedeletebo operation.
            case "deleteboconfirm": {

                if (Objects.isNull(curDyn) || HRStringUtils.equals(curDyn.getString("datastatus"), "-2")) {
                    getView().showErrorNotification(ResManager.loadKDString("数据不存在或已被删除，请刷新页面。", "PersonReviseDetailEdit_4", "hr-hspm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // The lock is taken before any dialog; the revisedeletebo callback releases it
                // whichever button is pressed.
                if (!restrictPageMutex(args)) {
                    //终止后续操作
                    args.setCancel(true);
                    return;
                }

                String msg = "";
                // These entities get a plain irreversible-delete confirm. hspm_revtrialperiod and
                // hspm_revempposorgrel get their own messages, and any other entity shows no
                // dialog, releases the lock and ends cancelled.
                List<String> entityList = Arrays.asList("hspm_revempjobrel", "hspm_revbaselocation", "hspm_revcontrworkloc", "hspm_revlaborrelrecord", "hspm_revempnonentrel");
                if ("hspm_revtrialperiod".equals(reviseEntityName)) {
                    String empEntrelGroupName = (String) customParams.get("empentrelgroupname");
                    // The message names the employment-relation group from empentrelgroupname.
                    msg = String.format(ResManager.loadKDString("删除后将“%1$s”中的“是否有试用期”改为“否”，且无法恢复，确认要删除试用期吗？", "PersonReviseDetailEdit_5", "hr-hspm-formplugin", new Object[0]), empEntrelGroupName);
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("revisedeletebo", this));
                } else if ("hspm_revempposorgrel".equals(reviseEntityName)) {
                    // A non-empty message from the extension point blocks the deletion outright.
                    String extDeleteResultMsg = ReviseExtHelper.getExtReviseImpl();
                    if (HRStringUtils.isNotEmpty(extDeleteResultMsg)) {
                        this.getView().showErrorNotification(extDeleteResultMsg);
                        // 解除当前页面互斥
                        releasePageMutex();
                        args.setCancel(true);
                        return;
                    }
                    Long employeeId = dataEntity.getLong("employee.id");
                    DynamicObject[] effectEmpPosOrgRelDynArr = EmpposorgrelRepository.getInstance().queryEffectDataByEmployeeId(employeeId);
                    // With exactly one effective position-org relation left for the employee,
                    // deletion is refused and the employment period is reported. When the
                    // formatted end date equals the formatted getDate2999 date, the open-ended
                    // wording is used; zero or several relations fall to the confirm branch.
                    if (effectEmpPosOrgRelDynArr.length == 1) {
                        DynamicObject employeeDyn = EmployeeRepository.getInstance().queryByPkId(employeeId);
                        String workStartDate = HRDateTimeUtils.format(employeeDyn.getDate("startdate"), "yyyy-MM-dd");
                        String workEndDate = HRDateTimeUtils.format(employeeDyn.getDate("enddate"), "yyyy-MM-dd");
                        String lastDayStr = HRDateTimeUtils.format(HisEffDateCommonService.getInstance().getDate2999(null), "yyyy-MM-dd");
                        if (lastDayStr.equals(workEndDate)) {
                            this.getView().showErrorNotification(
                                String.format(ResManager.loadKDString("删除失败，用工开始到结束期间[%1$s，至今]需至少保留一条任职信息。", "PersonReviseDetailEdit_6", "hr-hspm-formplugin", new Object[0]), workStartDate));
                        } else {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("删除失败，用工开始到结束期间[%1$s，%2$s]需至少保留一条任职信息。", "PersonReviseDetailEdit_7", "hr-hspm-formplugin", new Object[0]), workStartDate, workEndDate));
                        }
                        // 解除当前页面互斥
                        releasePageMutex();
                    } else {
                        DynamicObject depEmpDyn = dataEntity.getDynamicObject("depemp");
                        // Without a depemp value no dialog is shown. Otherwise the message names
                        // the file type of the current personnel file for that depemp, falling
                        // back to a fixed label when the name is empty.
                        if (depEmpDyn != null) {
                            long depEmpId = depEmpDyn.getLong("id");
                            DynamicObject ermanFileDyn = ErmanfileRepository.getInstance().queryCurrentVersionDataByDepempId(depEmpId);
                            String fileTypeName = ermanFileDyn.getString("filetype.name");
                            if (HRStringUtils.isEmpty(fileTypeName)) {
                                fileTypeName = ResManager.loadKDString("人事业务档案", "PersonReviseDetailEdit_8", "hr-hspm-formplugin", new Object[0]);
                            }
                            msg = String.format(ResManager.loadKDString("删除任职后关联的“%1$s”将被废弃，且无法恢复，请确认是否继续？", "PersonReviseDetailEdit_9", "hr-hspm-formplugin", new Object[0]), fileTypeName);
                            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("revisedeletebo", this));
                        }
                    }
                }else if (entityList.contains(reviseEntityName)) {
                    msg = ResManager.loadKDString("删除后将无法恢复，确认要删除吗？", "PersonReviseDetailEdit_10", "hr-hspm-formplugin", new Object[0]);
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("revisedeletebo", this));
                }
                if (msg.isEmpty()) {
                    // 未弹出确认框时解除互斥
                    releasePageMutex();
                }
                args.setCancel(true);
                break;
            }
            // Checks that the record still exists and takes the lock; afterDoOperation then
            // switches the page to edit mode.
            case "reviseedit": {

                if (Objects.isNull(curDyn) || HRStringUtils.equals(curDyn.getString("datastatus"), "-2")) {
                    getView().showErrorNotification(ResManager.loadKDString("数据不存在或已被删除，请刷新页面。", "PersonReviseDetailEdit_4", "hr-hspm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                if (!restrictPageMutex(args)) {
                    //终止后续操作
                    args.setCancel(true);
                    return;
                }

                break;
            }
            case "revisenewbo": {
                if (!restrictPageMutex(args)) {
                    //终止后续操作
                    args.setCancel(true);
                    return;
                }

                // Marks the parent as creating a new record; the mark is removed on cancel, or in
                // pageRelease when the parent's fromOperation is "revisenewbo".
                PersonReviseHelper.putNewBoFlagCacheToParentView(getView());
                break;
            }
            case "revisedeletebo": {

                // Reached only through the confirm callback; revisetype is forced to "deletebo"
                // whatever this page's own revisetype is.
                Object reviseRecordId = parentCustomParams.get("reviserecordid");
                operateOption.setVariableValue("reviserecordid", String.valueOf(reviseRecordId));
                operateOption.setVariableValue("personid", String.valueOf(personId));
                operateOption.setVariableValue("revisetype", "deletebo");
                Object entityName = customParams.get("entityname");
                operateOption.setVariableValue("entityname", String.valueOf(entityName));
                formOperate.setOption(operateOption);
                break;
            }
        }
    }

    /**
     * 操作前的条件互斥
     * @param args
     */
    private boolean restrictPageMutex(BeforeDoOperationEventArgs args) {
        //当前FormView自定义参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // A non-empty message from doMutex means the lock could not be taken; it is shown as a tip
        // and false makes the caller cancel. On success the page is marked with "isLockPage" so
        // releasePageMutex knows to unlock.
        String reviseEntityName = (String) customParams.get("reviseentityname");
        Object person = customParams.get("personid");
        Long personId = person == null ? 0L : Long.parseLong(person.toString());

        String errMsg = PersonReviseHelper.doMutex(args,personId,reviseEntityName);
        //互斥关系存在时，给出提示信息并终止后续操作
        if (HRStringUtils.isNotEmpty(errMsg)) {
            this.getView().showTipNotification(errMsg);
            return false;
        }
        //无互斥关系时，记录当前页面已被加锁
        this.getView().getPageCache().put("isLockPage","1");
        return true;
    }

    /**
     * 页面加载时的条件互斥
     */
    private void restrictPageMutex() {
        //当前FormView自定义参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Load-time variant called from afterBindData for new records, without operation
        // arguments.
        String reviseEntityName = (String) customParams.get("reviseentityname");
        Object person = customParams.get("personid");
        Long personId = person == null ? 0L : Long.parseLong(person.toString());

        //无数据页面展示时不加锁，直接释放互斥
        if ("1".equals(customParams.get("no_data_page_show"))) {
            PersonReviseHelper.releaseMutex(reviseEntityName, personId);
            return;
        }

        if ("newbo".equals(customParams.get("revisetype"))
                || "nodatanewbo".equals(customParams.get("formSource"))) {
            // 新增数据，直接加锁
            PersonReviseHelper.doMutex(personId, reviseEntityName);
            this.getView().getPageCache().put("isLockPage", "1");
            return;
        }

        //判断当前页面的数据是否已被互斥锁加锁，加锁了则进行标记
        String errMsg = PersonReviseHelper.doMutex(personId, reviseEntityName);
        if (HRStringUtils.isNotEmpty(errMsg)) {
            this.getView().getPageCache().put("isLockPage", "1");
        } else{
            PersonReviseHelper.releaseMutex(reviseEntityName, personId);
        }
    }

    /**
     * 解除之前加的条件互斥锁
     */
    private void releasePageMutex() {
        //当前FormView自定义参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //判断当前页面是否已被加锁，加锁了才需要解锁，未加锁不需要执行此操作
        String isLockPage = this.getView().getPageCache().get("isLockPage");
        // Unlocks only when this page's cache holds "isLockPage" = "1"; afterwards the key is
        // removed from the parent view's cache when a parent exists.
        if (HRStringUtils.equals(isLockPage,"1")) {
            String reviseEntityName = (String) customParams.get("reviseentityname");
            Object person = customParams.get("personid");
            Long personId = person == null ? 0L : Long.parseLong(person.toString());
            //解除互斥
            PersonReviseHelper.releaseMutex(reviseEntityName, personId);
            if (Objects.nonNull(this.getView()) && Objects.nonNull(this.getView().getParentView())) {
                this.getView().getParentView().getPageCache().remove("isLockPage");
            }
        }
    }

    // Handles three callback ids: "continue_cancel" finishes a cancel of unsaved changes,
    // "revisedeletebo" runs or drops the delete and always releases the lock, and "saveconfirm"
    // invokes revisesave on Yes.
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        //当前FormView自定义参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if ("continue_cancel".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            String reviseType = (String) customParams.get("revisetype");
            // The branches mirror the cancel handling in afterDoOperation: the no-data new page
            // refreshes the parent, a new record returns to the record it was started from, and an
            // edit is reloaded in view mode.
            if ("nodatanewbo".equals(customParams.get("formSource"))) {
                //当前无修订历史数据时，在修订历史页面新增的记录取消时走这个
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
            } else if ("newbo".equals(reviseType)) {
                PersonReviseService personReviseService = new PersonReviseService();
                personReviseService.customControlCancelNewBo(this.getView().getParentView());

                //获取之前点击数据的id, 关闭新增切换到原来数据
                Long oldId = (Long) customParams.get("oldId");
                customParams.put("revisetype", null);
                this.openDetailRevise(oldId, this.getView(), OperationStatus.VIEW);
                this.getView().sendFormAction(this.getView().getParentView());
                this.getModel().setDataChanged(false);
                this.getView().close();
            } else {
                showOperationView(OperationStatus.VIEW);
                this.getView().invokeOperation("refresh");
            }
            // 解除互斥
            this.releasePageMutex();
            PersonReviseHelper.removeNewBoFlagCacheToParentView(getView());
        } else if ("revisedeletebo".equals(callBackId)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation("revisedeletebo");
            }
            // 解除互斥
            this.releasePageMutex();
        } else if ("saveconfirm".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            this.getView().invokeOperation("revisesave");
        }
    }

    // Runs after the platform operation; most branches reopen this detail page in the parent
    // container through openDetailRevise and then close the current view.
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        switch (operateKey) {
            case "revisecancel":

                if ("nodatanewbo".equals(customParams.get("formSource"))) {
                    //当前无修订历史数据时，在修订历史页面新增的记录取消时走这个
                    this.getView().getParentView().invokeOperation("refresh");
                    // The refreshFrom marker is left in the parent's cache alongside the refresh.
                    this.getView().getParentView().getPageCache().put("refreshFrom", "reviseDetailPageCancel");
                    this.getView().sendFormAction(this.getView().getParentView());
                } else {
                    showOperationView(OperationStatus.VIEW);
                    if ("newbo".equals(customParams.get("revisetype"))) {
                        //获取之前点击数据的id, 关闭新增切换到原来数据
                        Long oldId = (Long) customParams.get("oldId");
                        customParams.put("revisetype", null);
                        this.openDetailRevise(oldId, this.getView(), OperationStatus.VIEW);

                        PersonReviseService personReviseService = new PersonReviseService();
                        personReviseService.customControlCancelNewBo(this.getView().getParentView());
                        this.getView().sendFormAction(this.getView().getParentView());

                        this.getModel().setDataChanged(false);
                        this.getView().close();
                    } else {
                        //利用customParams对应的cache记录设值
                        this.getView().getFormShowParameter().setCustomParam("revisetype", null);
                        this.getView().invokeOperation("refresh");
                    }
                }
                break;
            case "reviseedit":
                showOperationView(OperationStatus.EDIT);
                // cacheFormShowParameter keeps revisetype "reviseversion" for later requests;
                // beforeDoOperation reads it for the version check and to fill save options.
                // setFieldEnable is the subclass hook that limits which fields can be edited.
                this.getView().getFormShowParameter().setCustomParam("revisetype", "reviseversion");
                this.getView().cacheFormShowParameter();
                setFieldEnable();
                break;
            case "revisenewbo": {
                IFormView parentView = getView().getParentView();
                // revisetype and oldId go into this view's parameters before reopening with id 0
                // in ADDNEW. Id 0 sets no pkId, so afterBindData takes the new-record branch and
                // generates an id, and cancel can later return to oldId.
                customParams.put("revisetype", "newbo");
                customParams.put("oldId", this.getModel().getDataEntity().getLong("id"));
                // 互斥锁交由新页面持有，当前页面释放时不再解锁
                this.getView().getPageCache().remove("isLockPage");
                this.openDetailRevise(0L, this.getView(), OperationStatus.ADDNEW);
                this.getView().sendFormAction(parentView);
                this.getView().close();
                break;
            }
            case "saveconfirm": {
                if (eventArgs.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("revisesave");
                }
            }
            break;
            case "revisesave":

                // resultFlag from the server operation chooses the outcome: "success" reopens the
                // saved version, "noInfoChange" shows errMsg as a tip, and any other value shows
                // errMsg as an error.
                if (eventArgs.getOperationResult().isSuccess()) {

                    FormOperate formOperate = (FormOperate) eventArgs.getSource();
                    OperateOption option = formOperate.getOption();
                    String resultFlag = option.getVariableValue("resultFlag");
                    if ("success".equals(resultFlag)) {
                        // 解除互斥锁
                        this.releasePageMutex();

                        this.getView().getParentView().getPageCache().remove("isediting");

                        // Anything other than a new record counts as a version revision and gets
                        // the detailed message about history records that changed.
                        String reviseType = isNewBoOrReviseVersion(customParams);
                        if ("reviseversion".equals(reviseType)) {

                            showMsgAfterSaveForReviseVersion(customParams, option);
                        } else {
                            showSaveSuccessNotification();
                        }

                        String newHisId = option.getVariableValue("newHisId");
                        String newBoId = option.getVariableValue("newBoId");
                        String baseEntityName = (String) customParams.get("entityname");
                        Object employee = customParams.get("employeeid");
                        Long employeeId = employee == null ? 0L : Long.parseLong(employee.toString());
                        // ermanfileid is cast directly, so a value stored as anything but a Long
                        // throws ClassCastException.
                        Long ermanFileId = (Long) customParams.get("ermanfileid");
                        Object person = customParams.get("personid");
                        Long personId = person == null ? 0L : Long.parseLong(person.toString());

                        // 初始化数据，并发送给前台
                        initTreeDataAndSendToFront(newHisId, newBoId, baseEntityName, employeeId, ermanFileId,
                            personId,reviseType);

                        // Clearing both flags makes the reopened page a plain view of newHisId;
                        // Long.valueOf throws NumberFormatException if the option carried no
                        // numeric newHisId.
                        customParams.put("revisetype", null);
                        customParams.put("formSource", null);

                        LOG.info("afterDoOperation#revisesave newBoId={},newHisId={}", newBoId, newHisId);
                        openDetailRevise(Long.valueOf(newHisId), this.getView(), OperationStatus.VIEW);
                        this.getView().sendFormAction(this.getView().getParentView());
                        this.getModel().setDataChanged(false);
                        this.getView().close();
                    } else if ("noInfoChange".equals(resultFlag)) {
                        String errMsg = option.getVariableValue("errMsg");
                        this.getView().showTipNotification(errMsg);
                    } else {
                        String errMsg = option.getVariableValue("errMsg");
                        this.getView().showErrorNotification(errMsg);
                    }
                }
                break;
            case "revisedeletebo":
                // The lock is released after the operation whether or not the delete succeeded.
                if (eventArgs.getOperationResult().isSuccess()) {
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("删除成功", "PersonReviseDetailEdit_11", "hr-hspm-formplugin", new Object[0]));
                    this.getView().getParentView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                // 解除互斥
                this.releasePageMutex();
                break;
            default:
                break;
        }
    }

    /**
     * 保存成功后提示操作信息
     */
    private void showSaveSuccessNotification() {
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "PersonReviseDetailEdit_12", "hr-hspm-formplugin", new Object[0]));
    }

    /**
     * 获取当前修订信息是新增还是修正
     * @param customParams
     * @return
     */
    private String isNewBoOrReviseVersion(Map<String, Object> customParams) {
        // For example, formSource "nodatanewbo" with revisetype null gives "newbo", and revisetype
        // "reviseversion" gives "reviseversion".
        return "nodatanewbo".equals(customParams.get("formSource")) || "newbo".equals(customParams.get("revisetype")) ? "newbo" : "reviseversion";
    }

    /**
     * 修订版本 保存后 返回提示信息
     * @param customParams
     * @param option
     */
    private void showMsgAfterSaveForReviseVersion(Map<String, Object> customParams, OperateOption option) {
        // Loads both the row that was revised (reviseHisId) and the saved row (newHisId) in one
        // query. Here curDyn holds the newHisId row and newHisDyn holds the reviseHisId row.
        String newHisId = option.getVariableValue("newHisId");
        Long reviseHisId = Long.valueOf(option.getVariableValue("reviseHisId"));
        String baseEntityName = (String) customParams.get("entityname");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseEntityName);
        QFilter idFilter = new QFilter("id", "in", Arrays.asList(reviseHisId, Long.valueOf(newHisId)));
        DynamicObject[] dynArr = helper.loadDynamicObjectArray(new QFilter[]{idFilter});
        Map<Long, DynamicObject> idVsDynMap = Arrays.stream(dynArr).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        DynamicObject curDyn = idVsDynMap.get(Long.valueOf(newHisId));
        DynamicObject newHisDyn = idVsDynMap.get(reviseHisId);

        //获取所有核心字段
        List<String> coreFieldList = getCompareFieldList(baseEntityName);

        // Each differing field is appended by display name followed by "、", and deleteCharAt drops
        // the last separator. With fields A and B the message gets "A、B" as %3$s and the version
        // count of this boid as %2$s.
        List<DynamicConvertUtils.CompareResult> compareResults = compareForGetResult(curDyn, newHisDyn, coreFieldList);
        Map<String, String> fieldVsNameMap = getFieldVsNameMap(ReviseEntityNameHelperEnum.getEntityNameByBaseEntityName(baseEntityName));
        StringBuilder fieldSb = new StringBuilder();
        for (DynamicConvertUtils.CompareResult compareResult : compareResults) {
            if (!compareResult.isSame()) {
                String propKey = compareResult.getPropKey();
                // 不同的实现类进行不同的操作
                if (isNeedShowAfterSave(propKey, curDyn, newHisDyn)) {
                    continue;
                }
                fieldSb.append(fieldVsNameMap.get(compareResult.getPropKey())).append("、");
            }
        }

        // Counts the versions sharing this page's boid, which fills the count placeholder in the
        // message.
        int curBoDataSize = getCurBoDataSize(customParams);

        if (HRStringUtils.isEmpty(fieldSb.toString())) {
            showSaveSuccessNotification();
        } else {
            String msg = String.format(ResManager.loadKDString(
                    "保存成功，并已更新“%1$s”下历史记录中的“%3$s”（已更新的历史记录的条数：%2$s）。",
                    "PersonReviseDetailEdit_13",
                    "hr-hspm-formplugin",
                    new Object[0]),
                customParams.get("groupname"),
                curBoDataSize,
                fieldSb.deleteCharAt(fieldSb.length() - 1));
            this.getView().getParentView().showSuccessNotification(msg);
        }
    }

    /**
     * 控制不同界面，记录不同的提示信息
     * @return
     */
    protected boolean isNeedShowAfterSave(String fieldName, DynamicObject curDyn, DynamicObject newHisDyn) {
        // The default keeps every differing field; a subclass returns true for a field to leave it
        // out of the post-save message.
        return false;
    }

    // Fetches the field list from the hrpi service for the given entity and type; for
    // hrpi_empposorgrel the four version-reference fields are removed from that returned list, so
    // they are never compared.
    private List<String> getCompareFieldList(String baseEntityName) {
        //获取所有核心字段
        List<String> coreFieldList = (List) DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIAttachReviseConService", "getFieldsByEntityNameAndType",
                new Object[]{baseEntityName, Collections.singletonList(1010L)});
        if (HRStringUtils.equals(baseEntityName, "hrpi_empposorgrel")) {
            coreFieldList.removeAll(specialNotCompareFieldList);
        }
        return coreFieldList;
    }

    /**
     * 获取当前业务数据的版本条数
     * @param customParams
     * @return
     */
    private int getCurBoDataSize(Map<String, Object>  customParams) {

        // Loads all history versions for the current context, groups them by boid, and returns the
        // size of the group whose boid matches this page's record.
        PersonReviseService personReviseService = new PersonReviseService(true, (String) customParams.get("entityname"));
        DynamicObject[] hisVersions = personReviseService.getHisVersions(customParams);
        //map<boId,list<dyn>>
        Map<Long, List<DynamicObject>> boIdVsVersionListMap = Arrays.stream(hisVersions).collect(Collectors.groupingBy(version -> version.getLong("boid")));
        long curBoId = this.getModel().getDataEntity().getLong("boid");
        List<DynamicObject> curBoVersionList = boIdVsVersionListMap.get(curBoId);

        return curBoVersionList.size();
    }


    /**
     * 获取修正保存后有哪些字段发生变化
     * 通过与更新前（修订的历史数据）进行对比
     */
    private List<DynamicConvertUtils.CompareResult> compareForGetResult(DynamicObject sourceDyn, DynamicObject newDyn, List<String> compareFieldList) {
        List<DynamicConvertUtils.CompareResult> result = new ArrayList<>(8);
        // Walks the properties of sourceDyn's type and compares only those named in
        // compareFieldList; the four version-reference fields use compareHisField, and all others
        // use DynamicConvertUtils.getCompareResult.
        for (IDataEntityProperty property : sourceDyn.getDataEntityType().getProperties()) {
            // 这个字段是否需要进行对比
            if (compareFieldList.contains(property.getName())) {
                List<String> hisFieldList = Arrays.asList("adminorgvid", "positionvid", "jobvid", "stdpositionvid");
                if (hisFieldList.contains(property.getName())) {
                    DynamicConvertUtils.CompareResult compareResult = compareHisField(property, sourceDyn, newDyn);
                    result.add(compareResult);
                } else {
                    DynamicConvertUtils.CompareResult compareResult = DynamicConvertUtils.getCompareResult(property, sourceDyn, newDyn);
                    result.add(compareResult);
                }
            }
        }
        return result;
    }

    // Compares the referenced objects with compareBoBaseDataCol. When they differ, the before and
    // after values record the ids of the two whole rows, not the ids of the referenced data.
    private DynamicConvertUtils.CompareResult compareHisField(IDataEntityProperty property, DynamicObject sourceDyn, DynamicObject newDyn) {
        DynamicConvertUtils.CompareResult compareResult = new DynamicConvertUtils.CompareResult();
        compareResult.setPropKey(property.getName());
        compareResult.setPropType(property.getClass().getName());
        DynamicObject data = newDyn.getDynamicObject(property.getName());
        DynamicObject sourceData = sourceDyn.getDynamicObject(property.getName());
        boolean same = DynamicConvertUtils.compareBoBaseDataCol(data, sourceData);
        compareResult.setSame(same);
        if (!same) {
            compareResult.setBeforeValue(String.valueOf(sourceDyn.getLong("id")));
            compareResult.setAfterValue(String.valueOf(newDyn.getLong("id")));
        }
        return compareResult;
    }

    /**
     * 获取字段key对应的显示名称
     */
    private Map<String, String> getFieldVsNameMap(String entityName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        // An empty object is generated only to read the entity's property metadata; properties
        // without a display name are left out, so looking them up gives null.
        DynamicObject dyn = helper.generateEmptyDynamicObject();
        DataEntityPropertyCollection properties = dyn.getDataEntityType().getProperties();
        Map<String, String> fieldVsNameMap = Maps.newHashMapWithExpectedSize(properties.size());
        for (IDataEntityProperty property : dyn.getDataEntityType().getProperties()) {
            if (Objects.nonNull(property.getDisplayName())) {
                fieldVsNameMap.put(property.getName(), property.getDisplayName().getLocaleValue());
            }
        }

        return fieldVsNameMap;
    }

    // Runs when the page is released. It removes the new-record flag only when the parent's
    // fromOperation is "revisenewbo", and always tries to release the lock while a view exists.
    @Override
    public void pageRelease(EventObject e) {
        IFormView view = getView();
        if (Objects.nonNull(view)) {
            IFormView parentView = view.getParentView();
            if (Objects.nonNull(parentView)) {
                if ("revisenewbo".equals(getView().getParentView().getPageCache().get("fromOperation"))) {
                    PersonReviseHelper.removeNewBoFlagCacheToParentView(getView());
                }
            }
            // 解除互斥锁
            this.releasePageMutex();
        }

    }

    /**
     * 发送数据给前台 --->前台初始化数据(树形结构或tab选项卡)
     * @param newHisId
     * @param newBoId
     * @param baseEntityName
     * @param employeeId
     * @param ermanFileId
     * @param personId
     * @param reviseType
     */
    private void initTreeDataAndSendToFront(String newHisId, String newBoId, String baseEntityName, Long employeeId, Long ermanFileId, Long personId, String reviseType) {
        PersonReviseService personReviseService = new PersonReviseService(true, baseEntityName);
        // Reloads the version list and hands it with the new ids and the revise type to the
        // service, together with the parent view, so the parent's tree or tab data can be rebuilt.
        DynamicObject[] hisVersions = personReviseService.getHisVersions(baseEntityName, employeeId, ermanFileId, personId, false, true, true);
        personReviseService.customControlInitData(hisVersions, newBoId, newHisId, reviseType, this.getView().getParentView());
    }

    /**
     * 展示界面
     */
    public void openDetailRevise(Long id, String reviseEntityName, IFormView view, OperationStatus status, Map<String, Object> customParam) {
        // Shows the given entity with explicit parameters inside the supplied view's "revise_info"
        // container; an id of 0 sets no pkId, so the form opens without an existing record.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setFormId(reviseEntityName);
        showParameter.setCustomParams(customParam);
        if (0L != id) {
            showParameter.setPkId(id);
        }
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setTargetKey("revise_info");
        view.showForm(showParameter);
    }

    /**
     * 在父页面中重新展示修订详细信息
     */
    public void openDetailRevise(Long id, IFormView view, OperationStatus status) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        //从表单数据实体类中获取实体编号，作为切换单据的编号
        String reviseEntityName = view.getModel().getDataEntity().getDynamicObjectType().getName();
        showParameter.setFormId(reviseEntityName);
        showParameter.setCustomParams(view.getFormShowParameter().getCustomParams());
        if (0L != id) {
            showParameter.setPkId(id);
        }
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setTargetKey("revise_info");
        view.getParentView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        // Only firstbsed triggers syncing; bsed is set on the data entity directly rather than
        // through getModel().setValue.
        if (HRStringUtils.equals("firstbsed", fieldKey)) {
            // 首次生效日期变更时同步生效日期
            getModel().getDataEntity().set("bsed", getModel().getDataEntity().getDate("firstbsed"));
        }
    }

    /**
     * 数据根据操作状态不同显示对应的操作按钮
     * @param status
     */
    private void showOperationView(OperationStatus status) {
        IFormView parentView = this.getView().getParentView();
        // EDIT and ADDNEW both put the view in EDIT status. The parent's isediting becomes "1"
        // unless no_data_page_show is "1"; VIEW always sets it to "0", and any other status
        // changes nothing here.
        if (status == OperationStatus.EDIT || status == OperationStatus.ADDNEW) {
            this.getView().setVisible(true, "revisesave", "revisecancel");
            this.getView().setVisible(false, "reviseedit");
            this.getView().setVisible(false, "reviselog");
            this.getView().setVisible(false, "revisenewbo");
            this.getView().setVisible(false, "revisedeletebo");
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().setVisible(true, "changeinfoflexpanelap");
            Object noDataPageShowObject = this.getView().getFormShowParameter().getCustomParams().get("no_data_page_show");
            if (!Objects.isNull(noDataPageShowObject) && HRStringUtils.equals((String) noDataPageShowObject, "1")) {
                parentView.getPageCache().put("isediting", "0");
            } else {
                parentView.getPageCache().put("isediting", "1");
            }
        }
        if (status == OperationStatus.VIEW) {
            this.getView().setVisible(false, "revisesave", "revisecancel");
            this.getView().setVisible(true, "reviseedit");
            this.getView().setVisible(true, "reviselog");
            this.getView().setVisible(true, "revisenewbo");
            this.getView().setVisible(true, "revisedeletebo");
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(false, "changeinfoflexpanelap");
            parentView.getPageCache().put("isediting", "0");
        }
        // Sends the parent view's pending changes, including its isediting cache entry, after the
        // buttons are switched.
        this.getView().sendFormAction(this.getView().getParentView());

    }

    /**
     * 控制修正动作，字段是否可编辑
     */
    protected void setFieldEnable() {}

    /**
     * 获取当前编辑的实体名
     * @return entityName
     */
    protected String getEntityName() {
        return "";
    }

}
