/*
 * List for a person's base-location records (hrpi_baselocation) inside a parent archive page. The
 * do_revise button is hidden when the list has no columns, and its visibility is reset for each
 * packaged row. The do_revise operation takes identifiers from the parent's archive record. With
 * them it opens a modal hspm_personrevise dialog for hspm_revbaselocation, with a newly generated
 * revise-record id.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class FileManageReformBaseLocationListPlugin extends HRDataBaseList implements ListRowClickListener, IDataModelListener {
    private static final Log logger = LogFactory.getLog(FileManageReformBaseLocationListPlugin.class);
    /**
     * Passed to the revise dialog as "entityname", naming the entity being revised.
     */
    private static final String entityName = "hrpi_baselocation";

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        setFilterEvent.getQFilters();
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        // A null or empty column list hides the revise button.
        if(listColumns == null || listColumns.isEmpty()){
            this.getView().setVisible(false, "do_revise");
        }
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

    }

    public void packageData(PackageDataEvent packageDataEvent) {
        DynamicObject rowData = packageDataEvent.getRowData();
        if(rowData == null){
            this.getView().setVisible(false, "do_revise");
        }else {
            this.getView().setVisible(true, "do_revise");
        }
    }

    public void loadData(LoadDataEventArgs e) {
        DynamicObject dataEntity = e.getDataEntity();
        dataEntity.getDataEntityType();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // Unlike the single-record form, do_revise is not cancelled here; the dialog opens
        // alongside the operation.
        String operateKey = operate.getOperateKey(); //获取操作编号OperationKey
        switch (operateKey) {
            case "do_revise":
                try {
                    // All identifiers are read from the parent page's archive record. A missing
                    // record throws and is handled by the catch below.
                    DynamicObject ermanfile = (DynamicObject) this.getView().getParentView().getModel().getValue("ermanfile");

                    String name = ermanfile.getString("person.name");
                    Long erFileId = ermanfile.getLong("id");
                    Long personId = ermanfile.getLong("person.id");
                    Long employeeId = ermanfile.getLong("employee.id");
                    Long depEmpId = ermanfile.getLong("depemp.id");
                    Long cmpEmpId = ermanfile.getLong("cmpemp.id");

                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setFormId("hspm_personrevise");

                    // The group name here is the list's show-parameter caption, which also becomes
                    // part of the dialog title.
                    String groupName = this.getView().getFormShowParameter().getCaption();
                    String caption = String.format(ResManager.loadKDString("%1$s的%2$s修订", "AbstractCardDrawEdit_19", "sdk-hr", new Object[0]), name, groupName);
                    showParameter.setCaption(caption);
                    showParameter.setCustomParam("groupname", groupName);
                    showParameter.setCustomParam("name", name);
                    showParameter.setCustomParam("entityname", entityName);
                    showParameter.setCustomParam("employeeid", employeeId);
                    showParameter.setCustomParam("ermanfileid",erFileId);
                    showParameter.setCustomParam("personid", personId);
                    showParameter.setCustomParam("depempid", depEmpId);
                    showParameter.setCustomParam("cmpempid", cmpEmpId);
                    showParameter.setCustomParam("reviseentityname", "hspm_revbaselocation");

                    // The revise-record id is generated in advance from the hrpi_reviserecord
                    // sequence so the dialog can use it.
                    long reviseRecordId = ORM.create().genLongId("hrpi_reviserecord");
                    showParameter.setCustomParam("reviserecordid", reviseRecordId);

                    this.getView().showForm(showParameter);
                    break;
                } catch (Exception ex) {
                    // On failure the error is logged and a generic data-error notification is
                    // shown. Control then reaches the default branch, which only breaks.
                    logger.error("AbstractCardDrawEdit.beforeDoOperation.revise.error", ex);
                    this.getView().showErrorNotification(ResManager.loadKDString("数据错误，请联系管理员处理。", "AbstractCardDrawEdit_1", "hr-hspm-formplugin", new Object[0]));
                }
            default:
                break;
        }
    }
}
