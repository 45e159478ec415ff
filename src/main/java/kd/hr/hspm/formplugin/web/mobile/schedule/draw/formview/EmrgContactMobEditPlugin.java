/*
 * Mobile pop-up plugin for emergency contacts in the hrpi_emrgcontact entity. Before binding,
 * cus_edit loads the stored record in edit status and cus_addnew opens an empty new form; any
 * other value loads the record read-only. The edit button switches to edit and refreshes. The save
 * button adds or updates the attachment data depending on the pkid custom parameter, reports
 * success, and closes the view, handing the result to the parent.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.formview;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.Control;
import kd.hr.hspm.formplugin.web.reform.file.mobile.form.ManFileFormMobileCommonPlugin;

/**
 * 紧急联系人弹窗插件。
 */
public class EmrgContactMobEditPlugin extends ManFileFormMobileCommonPlugin {

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
		if ("cus_edit".equals(status)) {
			// 设置状态为编辑
			this.getView().setStatus(OperationStatus.EDIT);
		} else if ("cus_addnew".equals(status)) {
			// 设置状态为新建，新建时不加载已有数据
			this.getView().setStatus(OperationStatus.ADDNEW);
			// Returning here skips both the database load and the dirty-flag reset, so a new form
			// starts empty.
			return;
		} else {
			// 设置状态为查看
			this.getView().setStatus(OperationStatus.VIEW);
		}

		// 关联实体处理
		setValueFromDb(this.getView().getFormShowParameter(), "hrpi_emrgcontact", null);

		getModel().setDataChanged(false);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control source = (Control) evt.getSource();

		if ("btn_edit".equals(source.getKey())) {// 按钮为编辑
			// 设置状态为编辑
			this.getView().setStatus(OperationStatus.EDIT);
			// 设置编辑态参数
			this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_edit");
			// 刷新视图（编辑状态下）
			this.getView().invokeOperation("refresh");

		} else if ("btn_save".equals(source.getKey())) {// 按钮为保存
			// 获取主实体id
			String customParam=(String)this.getView().getFormShowParameter().getCustomParam("pkid");
			// A missing pkid is parsed as "0", which sends the save down the add branch.
			Long pkid = Long.parseLong(customParam==null?"0":customParam);
			Map<String, Object> resultMap = null;
			
			if (pkid == null || pkid == 0) {// 新增
				resultMap = addAttachData("0", "hrpi_emrgcontact", this.getView(),
						this.getModel().getDataEntity(), false);
				// A new record passes 0L and the attachField name, while an edited one passes its
				// real pkid and an empty string.
				successAfterSave(0L, resultMap, "attachField", "hrpi_emrgcontact");
			} else {// 编辑
				resultMap = updateAttachData("hrpi_emrgcontact", this.getView(), false, null);
				successAfterSave(pkid, resultMap, "", "hrpi_emrgcontact");
			}
			
			// 关闭当前视图
			this.closeView(this.getView(), resultMap, this.getView().getParentView());
		}
	}

}
