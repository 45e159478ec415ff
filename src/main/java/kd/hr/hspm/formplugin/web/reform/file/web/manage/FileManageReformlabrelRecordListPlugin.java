/*
 * Drives the list of labor-relation records ("hrpi_laborrelrecord") shown in an employee file
 * page. It formats the start and end date columns and handles two operations. "checkcontract"
 * loads the first listed record and opens the latest matching contract for its organization and
 * person. "do_edit" opens the reform edit form modally for the focused row, passing the person
 * identifiers taken from the parent view's "ermanfile". It opens read-only when the person has
 * quit, and a close callback goes to FileManageReformHomePlugin.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.DateListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hspm.business.util.FileViewUtil;

public class FileManageReformlabrelRecordListPlugin extends HRDataBaseList implements ListRowClickListener, IDataModelListener {

    private static final Log logger = LogFactory.getLog(FileManageReformlabrelRecordListPlugin.class);

    /**
     * Entity of the listed rows, used to load a row's organization and person.
     */
    private static final String entityName = "hrpi_laborrelrecord";

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        setFilterEvent.getQFilters();
    }

    /**
     * With no columns, the "do_revise" control is hidden. Otherwise "startdate" and "enddate" show
     * as year-month-day, and the cast expects those columns to be date columns.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        if (listColumns == null || listColumns.isEmpty()) {
            getView().setVisible(false, "do_revise");
            return;
        }
        for (IListColumn listColumn : listColumns) {
            String fieldName = listColumn.getListFieldKey();
            if (fieldName.equals("startdate") || fieldName.equals("enddate")) {
                DateListColumn dateListColumn = (DateListColumn) listColumn;
                dateListColumn.setDisplayFormatString("yyyy-MM-dd");
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.getListDataProvider();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            //签约合同信息
            case "checkcontract":
                // Uses the first row of the whole current list, not a selected row; an empty list
                // does nothing.
                ListSelectedRowCollection currentListAllRowCollection = getCurrentListAllRowCollection();
                if (!currentListAllRowCollection.isEmpty()) {
                    Object primaryKeyValue = currentListAllRowCollection.get(0).getPrimaryKeyValue();
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
                    // Loads the full record by primary key to read "org.id" and "person.id" for
                    // the contract lookup.
                    DynamicObject dynamicObject = helper.queryOne(primaryKeyValue);
                    long orgId = dynamicObject.getLong("org.id");
                    long personId = dynamicObject.getLong("person.id");
                    showContractInfo(orgId, personId);
                }
                break;
            case "do_edit":
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setFormId("hspm_laborrelrecor_reform");
                //设置页面弹出方式，此处设置为模态窗口
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // A person who has quit gets the edit form in view status, and the same flag is
                // passed on as "quit".
                boolean personQuit = FileViewUtil.getPersonQuit(getView());
                if (personQuit) {
                    formShowParameter.setStatus(OperationStatus.VIEW);
                } else {
                    formShowParameter.setStatus(OperationStatus.EDIT);
                }
                // The focused row's key is sent both as the form's primary key and as the custom
                // "id" parameter.
                formShowParameter.setPkId(getFocusRowPkId());
                formShowParameter.setCustomParam("id", getFocusRowPkId());
                DynamicObject ermanfile = (DynamicObject) this.getView().getParentView().getModel().getValue("ermanfile");
                setPersonModelId(ermanfile, formShowParameter);
                formShowParameter.setCustomParam("opKey", operateKey);
                formShowParameter.setCustomParam("quit", personQuit);
                // The cached "file_view" value is forwarded unchanged to the opened form.
                formShowParameter.setCustomParam("fileview", this.getPageCache().get("file_view"));
                // The callback uses this view's target key, so FileManageReformHomePlugin receives
                // it when the edit form closes.
                String targetKey = this.getView().getFormShowParameter().getOpenStyle().getTargetKey();
                formShowParameter.setCloseCallBack(new CloseCallBack(new FileManageReformHomePlugin(), targetKey));
                getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Copies the person, employee, company-employee and department-employee ids and the file's own
     * id into custom parameters; ermanfile must not be null.
     */
    private void setPersonModelId(DynamicObject ermanfile, BillShowParameter formShowParameter) {
        formShowParameter.setCustomParam("person", ermanfile.get("person.id"));
        formShowParameter.setCustomParam("employee", ermanfile.get("employee.id"));
        formShowParameter.setCustomParam("cmpemp", ermanfile.get("cmpemp.id"));
        formShowParameter.setCustomParam("depemp", ermanfile.get("depemp.id"));
        formShowParameter.setCustomParam("erfileid", ermanfile.get("id"));
    }

    /**
     * Protocol type "1" opens "hlcm_contract" and "2" opens "hlcm_contractfileemp" in view status
     * on a new main tab. Any error is logged and shown as a generic notification.
     */
    private void showContractInfo(long orgId, long personId) {
        try {
            DynamicObject[] contractDys = queryContractFile(orgId, personId);
            if (HRArrayUtils.isEmpty(contractDys)) {
                getView().showErrorNotification(ResManager.loadKDString("该人员未查询到合同信息。", "LaborRelRecordCardPlugin_0", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            long pkId = 0L;
            String showFormId = null;
            // The query returns at most one record, so the loop decides only which form that
            // record opens in.
            for (DynamicObject dy : contractDys) {
                String protocolType = dy.getString("protocoltype");
                if ("1".equals(protocolType)) {
                    showFormId = "hlcm_contract";
                    pkId = dy.getLong("id");
                    break;
                } else if ("2".equals(protocolType)) {
                    showFormId = "hlcm_contractfileemp";
                    pkId = dy.getLong("id");
                    break;
                }
            }
            if (HRStringUtils.isEmpty(showFormId)) {
                getView().showErrorNotification(ResManager.loadKDString("获取到的合同协议类型不为用工协议或者劳动合同", "LaborRelRecordCardPlugin_1", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            BaseShowParameter form = new BaseShowParameter();
            form.setSendToClient(false);
            form.setPkId(pkId);
            form.setFormId(showFormId);
            form.setStatus(OperationStatus.VIEW);
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            form.setHasRight(true);
            getView().showForm(form);
        } catch (Exception esc) {
            logger.error("showContractInfoError", esc);
            getView().showErrorNotification("click error");
        }

    }


    /**
     * Returns the current-version record with initialization status "2" and protocol type "1" or
     * "2" for this person and organization, keeping only the one with the latest start date. Only
     * "protocoltype" and "id" are loaded.
     */
    private DynamicObject[] queryContractFile(long orgId, long personId) {
        QFilter orgFilter = new QFilter("ermanorg", "=", orgId);
        QFilter cFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter pFilter = new QFilter("protocoltype", "in", new String[]{"1", "2"});
        QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
        QFilter personFilter = new QFilter("person", "=", personId);
        logger.info("showContractInfoId-->{},{}", orgId, personId);
        //查询合同记录
        return BusinessDataServiceHelper.load("hlcm_contractfileemp", "protocoltype,id",
                new QFilter[]{personFilter, cFilter, orgFilter, pFilter, initStatusFilter}, "startdate desc", 1);

    }
}
