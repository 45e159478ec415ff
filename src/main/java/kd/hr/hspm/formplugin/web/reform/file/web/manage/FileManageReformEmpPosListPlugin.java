/*
 * Backs the "position info" list on a person file page and handles only the do_revise operation.
 * On that key, it gathers the person's name and related ids from the parent view's "ermanfile"
 * value. It then opens the "hspm_personrevise" form modally, with a caption built from the name
 * and this form's caption. The form also receives the entity names and a newly generated revise
 * record id. Any exception during this is logged and shown to the user as an error notification
 * instead of opening the form.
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
 * 档案模块人员界面“岗位任职信息”列表插件
 */
public class FileManageReformEmpPosListPlugin extends HRDataBaseList implements ListRowClickListener, IDataModelListener {
	private static final Log logger = LogFactory.getLog(FileManageReformEmpPosListPlugin.class);
	
	private static final String entityName = "hrpi_empposorgrel";
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		
		String operateKey = operate.getOperateKey();
		
		// Only "do_revise" is acted on; every other key reaches the default branch and continues
		// with no extra handling.
		switch (operateKey) {
			case "do_revise":
				try {
					DynamicObject ermanfile = (DynamicObject) this.getView().getParentView().getModel()
							.getValue("ermanfile");
					
					// A null ermanfile, or a failure reading any of these paths, throws inside the
					// try and ends in the error notification below.
					String name = ermanfile.getString("person.name");
					Long erFileId = ermanfile.getLong("id");
					Long personId = ermanfile.getLong("person.id");
					Long employeeId = ermanfile.getLong("employee.id");
					Long depEmpId = ermanfile.getLong("depemp.id");
					Long cmpEmpId = ermanfile.getLong("cmpemp.id");
					
					FormShowParameter showParameter = new FormShowParameter();
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					
					// 设置修订页面标识
					showParameter.setFormId("hspm_personrevise");
					
					// 标题：修订（“XXX”的岗位任职信息修订）
					String groupName = getView().getFormShowParameter().getCaption();
					// The caption fills "%1$s的%2$s修订" with the person name first and this form's
					// caption second. For example, name "A" and caption "B" give "A的B修订".
					String caption = String.format(
							ResManager.loadKDString("%1$s的%2$s修订", "AbstractCardDrawEdit_19", "sdk-hr", new Object[0]), 
							name, groupName);
					showParameter.setCaption(caption);
					
					// 设置页面自定义参数
					showParameter.setCustomParam("groupname", groupName);
					showParameter.setCustomParam("name", name);
					
					// 设置修订实体
					showParameter.setCustomParam("entityname", entityName);
					showParameter.setCustomParam("employeeid", employeeId);
					
					// 其他关键参数备用
					showParameter.setCustomParam("ermanfileid", erFileId);
					showParameter.setCustomParam("personid", personId);
					showParameter.setCustomParam("depempid", depEmpId);
					showParameter.setCustomParam("cmpempid", cmpEmpId);
					
					showParameter.setCustomParam("reviseentityname", "hspm_revempposorgrel");
					// 设置修订记录ID
					long reviseRecordId = ORM.create().genLongId("hrpi_reviserecord");
					showParameter.setCustomParam("reviserecordid", reviseRecordId);
					
					this.getView().showForm(showParameter);				
				} catch (Exception ex) {
					// 错误，请联系管理员处理
					logger.error("AbstractCardDrawEdit.beforeDoOperation.revise.error", ex);
					this.getView().showErrorNotification(
							ResManager.loadKDString("数据错误，请联系管理员处理。", "AbstractCardDrawEdit_1", "hr-hspm-formplugin", new Object[0])
					);
				}
				break;
				
			default:
				break;
		}
	}
}
