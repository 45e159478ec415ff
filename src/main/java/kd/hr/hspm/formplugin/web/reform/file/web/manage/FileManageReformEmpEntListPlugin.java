/*
 * Opens the hspm_personrevise modal when the do_revise operation runs in this list. It reads the
 * ermanfile object from the parent view's model and passes the person's name and the file, person,
 * employee, depemp and cmpemp ids as custom parameters. It also passes the hrpi_empentrel entity
 * name, the hspm_revempentrel revise entity and a newly generated revision record id. Any failure
 * while building or showing the form is logged and shown as a generic error notification, and
 * other operation keys are ignored.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 入离职档案列表插件
 */
public class FileManageReformEmpEntListPlugin extends HRDataBaseList implements ListRowClickListener, IDataModelListener {

    private static final Log logger = LogFactory.getLog(FileManageReformEmpEntListPlugin.class);

    /**
     * Entity name passed to the revise form as entityname; the revise entity itself is given
     * separately as hspm_revempentrel.
     */
    private static final String entityName = "hrpi_empentrel";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "do_revise":
                try {
                    // The file comes from the parent view; if it is missing, the dereference below
                    // throws and the catch shows an error instead of opening the form.
                    DynamicObject ermanfile = (DynamicObject) this.getView().getParentView().getModel()
                            .getValue("ermanfile");
                    String name = ermanfile.getString("person.name");
                    Long erFileId = ermanfile.getLong("id");
                    Long personId = ermanfile.getLong("person.id");
                    Long employeeId = ermanfile.getLong("employee.id");
                    Long depEmpId = ermanfile.getLong("depemp.id");
                    Long cmpEmpId = ermanfile.getLong("cmpemp.id");
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setFormId("hspm_personrevise");
                    // This list's own caption is used as the group name, and the title pattern
                    // puts the person's name first and the group name second.
                    String groupName = this.getView().getFormShowParameter().getCaption();
                    String caption = String.format(
                            ResManager.loadKDString("%1$s的%2$s修订", "AbstractCardDrawEdit_19", "sdk-hr", new Object[0]), name,
                            groupName);
                    showParameter.setCaption(caption);
                    showParameter.setCustomParam("groupname", groupName);
                    showParameter.setCustomParam("name", name);
                    showParameter.setCustomParam("entityname", entityName);
                    showParameter.setCustomParam("employeeid", employeeId);
                    showParameter.setCustomParam("ermanfileid", erFileId);
                    showParameter.setCustomParam("personid", personId);
                    showParameter.setCustomParam("depempid", depEmpId);
                    showParameter.setCustomParam("cmpempid", cmpEmpId);
                    showParameter.setCustomParam("reviseentityname", "hspm_revempentrel");
                    // An id for hrpi_reviserecord is generated before the form opens, so the
                    // revise form receives it ready-made under reviserecordid.
                    long reviseRecordId = ORM.create().genLongId("hrpi_reviserecord");
                    showParameter.setCustomParam("reviserecordid", reviseRecordId);
                    this.getView().showForm(showParameter);
                } catch (Exception ex) {
                    // Any exception, including a null file, is logged with its stack trace and
                    // reported only as a generic message; the operation itself is not cancelled
                    // here.
                    logger.error("AbstractCardDrawEdit.beforeDoOperation.revise.error", ex);
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("数据错误，请联系管理员处理。",
                                    "AbstractCardDrawEdit_1", "hr-hspm-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }
}
