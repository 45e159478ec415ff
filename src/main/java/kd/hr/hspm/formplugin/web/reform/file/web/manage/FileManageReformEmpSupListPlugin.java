/*
 * Drives the reporting-relationship list inside an employee file page: it keeps only rows with
 * business status 1 and turns toolbar operations into dialogs or service calls. beforeDoOperation
 * reads the file record from the parent view's model and opens hspm_empsuprel_reform as a modal
 * bill for add, edit and expire, passing the file's ids. Deletion takes two steps: handlerDel
 * shows a confirmation whose callback id is the focused row's key, then confirmCallBack checks
 * permission and calls the delSuperior service through customNewDelEntity. Closing any dialog, and
 * a delete call, refreshes the list.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hspm.business.util.FileViewUtil;
import kd.sdk.hr.hspm.common.utils.CommonUtil;

/**
 * @Description 改版-员工档案-档案汇报关系子页面-列表
 */
public class FileManageReformEmpSupListPlugin extends HRDataBaseList implements ListRowClickListener, IDataModelListener {

    private static final Log logger = LogFactory.getLog(FileManageReformEmpSupListPlugin.class);
    // 删除时需要额外提示的汇报类型
    private Long REP_ID = 1010L;
    /**
     * Every row lookup here (delete tip, validity check, delete) loads an hrpi_empsuprel record by
     * primary key through this shared helper.
     */
    private static final HRBaseServiceHelper EMPSUPREL_HELPER = new HRBaseServiceHelper("hrpi_empsuprel");

    /**
     * The status filter is added before the base class runs, so base processing already sees it;
     * rows whose businessstatus is not 1 never appear in this list.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 设置过滤条件
        List<QFilter> customFilterList = new ArrayList<>();
        // 过滤正常业务状态
        customFilterList.add(new QFilter("businessstatus", "=", "1"));
        e.getQFilters().addAll(customFilterList);
        super.setFilter(e);
    }

    /**
     * One BillShowParameter carrying the operation key as opKey is built first and then filled per
     * key; keys other than the five handled ones fall through untouched. The operation is
     * cancelled only for a multi-row edit or expire, for editing a row that is no longer valid,
     * and for a delete with nothing selected.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();
        // 职员聚合详情页面model
        IDataModel parentModel = this.getView().getParentView().getModel();
        // The file record supplies the ids handed to the dialogs; it is read for every operation,
        // including do_del and do_lookhis, which do not use it.
        DynamicObject ermanfile = (DynamicObject)parentModel.getValue("ermanfile");

        // 当前点击bar
        String operateKey = operate.getOperateKey();
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("hspm_empsuprel_reform");
        formShowParameter.setCustomParam("opKey", operateKey);

        // 打开窗口的目标容器
        String targetKey = getView().getFormShowParameter().getOpenStyle().getTargetKey();
        // 选中的行数
        int selectRows = 0;

        // 判断获取选中行数目
        if (getView() instanceof ListView) {
            // The selection is counted only when the view is a ListView; otherwise the count stays
            // 0, and do_del then refuses with the nothing-selected message.
            ListView listView = (ListView)getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            selectRows = selectedRows.size();

            // Edit, expire and delete act on the focused row, so a selection of more than one row
            // is rejected.
            if (("do_edit".equals(operateKey) || "do_expire".equals(operateKey) || "do_del".equals(operateKey)) && selectRows > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("只允许选择一条汇报关系。", "FileManageReformEmpSupPlugin_0", "hr-hspm-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        switch (operateKey) {
            case "do_add":
                // Add opens an empty modal bill; cus_status cus_addnew and ue_param tell the
                // dialog it is in add mode.
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                setPersonModelId(ermanfile, formShowParameter);

                formShowParameter.setCustomParam("ue_param", "true");
                formShowParameter.setCustomParam("cus_status", "cus_addnew");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, targetKey));
                this.getView().showForm(formShowParameter);
                break;

            case "do_edit":

                // 判断该数据是否已失效
                if (isInEffect()) {
                    // isInEffect returns true for a row that is no longer valid, so editing such a
                    // row is blocked here.
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("该汇报关系已失效,不允许修改。", "EmpSupRelCardPlugin_9", "hr-hspm-formplugin"));
                    return;
                }

                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 人员离职时只允许查看
                if (FileViewUtil.getPersonQuit(getView())) {
                    // A quit person's file is read-only: the dialog opens in VIEW status with
                    // cus_view instead of edit mode.
                    formShowParameter.setCustomParam("cus_status", "cus_view");
                    formShowParameter.setStatus(OperationStatus.VIEW);
                } else {
                    formShowParameter.setCustomParam("cus_status", "cus_edit");
                    formShowParameter.setStatus(OperationStatus.EDIT);
                }
                setPersonModelId(ermanfile, formShowParameter);

                formShowParameter.setPkId(this.getFocusRowPkId());

                formShowParameter.setCloseCallBack(new CloseCallBack(this, targetKey));
                this.getView().showForm(formShowParameter);
                break;

            case "do_expire":
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // Unlike add and edit, expire sets hasRight on the dialog and skips the validity
                // check that edit runs.
                formShowParameter.setHasRight(true);
                setPersonModelId(ermanfile, formShowParameter);
                formShowParameter.setPkId(this.getFocusRowPkId());
                if (FileViewUtil.getPersonQuit(getView())) {
                    formShowParameter.setCustomParam("cus_status", "cus_view");
                    formShowParameter.setStatus(OperationStatus.VIEW);
                } else {
                    // Expire keeps EDIT status; the dialog can tell it apart from edit only
                    // through cus_expire.
                    formShowParameter.setCustomParam("cus_status", "cus_expire");
                    formShowParameter.setStatus(OperationStatus.EDIT);
                }

                formShowParameter.setCloseCallBack(new CloseCallBack(this, targetKey));
                this.getView().showForm(formShowParameter);
                break;

            case "do_del":
                // Nothing is removed here; the delete happens in confirmCallBack once the user
                // accepts.
                handlerDel(selectRows, args);
                break;

            case "do_lookhis":
                // History opens a generic bos_list of hspm_empsuprel in a new main tab and passes
                // on this view's custom parameters.
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

                listShowParameter.setCustomParams(customParams);
                listShowParameter.setFormId("bos_list");
                listShowParameter.setBillFormId("hspm_empsuprel");
                this.getView().showForm(listShowParameter);
                break;

            default:
                break;
        }
    }

    /**
     * The confirmation text depends on the focused row's report type: id 1010 (REP_ID) gets the
     * longer text saying a new superior will be derived, any other id gets the plain one. For
     * example, reporttype 1010 shows the long text and 1020 the short one. If loading fails, the
     * error is logged and the plain text is kept, so a confirmation always appears once a row is
     * selected. The callback id is the focused key as a string, which customNewDelEntity parses
     * back.
     */
    protected void handlerDel(int selectRows, BeforeDoOperationEventArgs args) {
        if (selectRows == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "FileManageReformEmpSupPlugin_4", "hr-hspm-formplugin"));
            args.setCancel(true);
            return;
        }

        String tip = ResManager.loadKDString("关系删除后，这段关系将不存在且无法恢复，是否确认删除？", "EmpSupRelCardPlugin_15", "hr-hspm-formplugin");
        try {
            DynamicObject supDy = EMPSUPREL_HELPER.loadSingle(this.getFocusRowPkId());
            long repTypId = ((DynamicObject)supDy.get("reporttype")).getLong("id");
            if (REP_ID.equals(repTypId)) {
                tip = ResManager.loadKDString("关系删除后，这段关系将不存在且无法恢复，是否确认删除？ 删除后，将获取员工上级岗位的人员或者部门主要负责人为其上级，可刷新档案后进行查看。",
                    "EmpSupRelCardPlugin_14", "hr-hspm-formplugin");
            }
        } catch (Exception ex) {
            // 加载失败时使用默认提示
            logger.error("handlerDelError", ex);
        }
        this.getView().showConfirm(tip, MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener(String.valueOf(this.getFocusRowPkId()), this));
    }

    /**
     * ermanfile must not be null, because every get is called on it directly; the values become
     * custom parameters of the dialog.
     */
    private void setPersonModelId(DynamicObject ermanfile, BillShowParameter formShowParameter) {
        formShowParameter.setCustomParam("person", ermanfile.get("person.id"));
        formShowParameter.setCustomParam("employee", ermanfile.get("employee.id"));
        formShowParameter.setCustomParam("cmpemp", ermanfile.get("cmpemp.id"));
        formShowParameter.setCustomParam("depemp", ermanfile.get("depemp.id"));
        formShowParameter.setCustomParam("erfileid", ermanfile.get("id"));
    }

    /**
     * The list is refreshed however the dialog was closed, so added, edited or expired rows show
     * at once.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        getView().invokeOperation("refresh");
    }

    /**
     * Any result other than Yes or OK only releases the mutex. On acceptance, the permission item
     * is checked first; without it, the mutex is released and nothing is deleted.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (!MessageBoxResult.Yes.equals(result) && !MessageBoxResult.OK.equals(result)) {
            MutexHelper.release(this.getView());
        } else {
            String key = messageBoxClosedEvent.getCallBackId();
            if (!CommonUtil.hasPerm(this.getView().getEntityId(), "4715e1f1000000ac", "hspm", getView())) {
                MutexHelper.release(this.getView());
                this.getView().showErrorNotification(
                    ResManager.loadKDString("您没有该操作的权限，请联系管理员重新授权。", "AbstractCardDrawEdit_11", "sdk-hr"));
                return;
            }

            // An id containing do_edit whose row is no longer valid is refused before any delete
            // call.
            if (key.contains("do_edit") && isInEffect()) {
                this.getView().showErrorNotification(ResManager.loadKDString("该汇报关系已失效,不允许修改。", "EmpSupRelCardPlugin_9", "hr-hspm-formplugin"));
                return;
            } else if (HRStringUtils.isNotEmpty(key)) {
                // customNewDelEntity returns true once the service has been called, whatever its
                // outcome, so "删除失败" appears only when the row or its report type is missing.
                boolean newCustomDel = this.customNewDelEntity(key);
                if (newCustomDel) {
                    this.getView().invokeOperation("refresh");
                    MutexHelper.release(this.getView());
                    return;
                }

                this.getView().showErrorNotification(ResManager.loadKDString("删除失败", "AbstractCardDrawEdit_13", "sdk-hr"));
            }

            // Releases the mutex after the failure message, or when the key is empty.
            MutexHelper.release(this.getView());
        }
    }

    /**
     * Returns true when the focused row is not live: datastatus other than 1, not the current
     * version, or businessstatus other than 1. For example, datastatus 1, iscurrentversion true
     * and businessstatus 0 give true. The row is reloaded from the database on each call.
     */
    private boolean isInEffect() {
        DynamicObject supDy = EMPSUPREL_HELPER.loadSingle(this.getFocusRowPkId());
        String dataStatus = supDy.getString("datastatus");
        Boolean isCurrentVersion = supDy.getBoolean("iscurrentversion");
        String businessStatus = supDy.getString("businessstatus");

        if (!"1".equals(dataStatus) || !isCurrentVersion || !"1".equals(businessStatus)) {
            return true;
        }
        return false;
    }

    /**
     * 调用接口删除汇报关系，记录不存在或没有汇报类型时返回false
     */
    protected boolean customNewDelEntity(String key) {
        // The key is the confirmation callback id, the row's primary key as text; a non-numeric
        // key throws NumberFormatException.
        DynamicObject supRelDy = EMPSUPREL_HELPER.loadSingle(Long.parseLong(key));
        if (!Objects.isNull(supRelDy) && !Objects.isNull(supRelDy.get("reporttype"))) {
            // depemp comes from this list view's own custom parameters, not from the parent file
            // record; it is sent with the row's report type id as the only entry of the
            // delSuperior request.
            Long depId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("depemp"));
            List<Map<String, Object>> addSuperiorList = new ArrayList<>();
            Map<String, Object> saveMap = new HashMap<>(4);
            saveMap.put("depemp", depId);
            saveMap.put("reporttype", ((DynamicObject)supRelDy.get("reporttype")).getLong("id"));
            addSuperiorList.add(saveMap);
            HrApiResponse<Map<String, Object>> response = (HrApiResponse<Map<String, Object>>)HRMServiceHelper
                .invokeHRMPService("hrpi", "IHRPIWorkRoleService", "delSuperior", new Object[] {addSuperiorList});
            // A call fails if the success flag is false or the code differs from SUCCESS. The
            // error message is shown first; otherwise all data-map values are joined without
            // separators. If both are empty, nothing is shown.
            if ((!response.isSuccess()) || (!EnumResponseCode.SUCCESS.getCode().equals(response.getCode()))) {
                if (!Objects.isNull(response.getErrorMessage())) {
                    this.getView().showErrorNotification(response.getErrorMessage());
                } else if (!CollectionUtils.isEmpty(response.getData())) {
                    StringBuilder errorInfo = new StringBuilder();
                    for (Map.Entry<String, Object> entry : response.getData().entrySet()) {
                        errorInfo.append(entry.getValue());
                    }
                    this.getView().showErrorNotification(errorInfo.toString());
                }
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "AbstractCardDrawEdit_5", "sdk-hr"));

                // updateView redraws the page; confirmCallBack also runs refresh to reload the
                // rows.
                this.getView().updateView();
            }
            // True means only that the service was called, not that the delete succeeded.
            return true;

        } else {
            boolean flag = false;
            return flag;
        }
    }
}
