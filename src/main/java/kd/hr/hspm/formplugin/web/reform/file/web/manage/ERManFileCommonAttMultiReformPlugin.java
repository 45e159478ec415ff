/*
 * Drives a common attachment edit form. Before binding, on ADDNEW, it prefills the hidden person
 * field from the caller's person custom parameter. After binding, it applies the archive view's
 * field rules through dealFileView when a non-zero fileview id was passed, and hands that id to
 * each operation as its cnfid. The modify operation is replaced by reopening this form in EDIT
 * status inside the parent's embedded panel, and a successful save returns the bill numbers to
 * the parent.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.util.FileViewUtil;

public class ERManFileCommonAttMultiReformPlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(ERManFileCommonAttMultiReformPlugin.class);

	@Override
	public void beforeBindData(EventObject args) {
		super.beforeBindData(args);
		// 弹窗FormShowParameter
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// form的id
		formShowParameter.getFormId();
		// 自定义参数获取
		Object person = formShowParameter.getCustomParam("person");
		formShowParameter.getCustomParam("fileview");
		OperationStatus status = formShowParameter.getStatus();
		// 新增时
		if (OperationStatus.ADDNEW.getValue() == status.getValue() && person != null) {
			long personId = Long.parseLong(person.toString());
			// 给个人人员赋值
			this.getModel().setValue("person", personId);
			// 消除被修改的状态
			this.getModel().setDataChanged(false);
		}

		// The person field is hidden in every status, not only when it was prefilled.
		this.getView().setVisible(false, new String[]{"person"});
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String formId = formShowParameter.getFormId();
		OperationStatus status = formShowParameter.getStatus();
		Object fileView = formShowParameter.getCustomParam("fileview");

		// 修改时
		if (OperationStatus.EDIT.getValue() == status.getValue()) {
			// An EDIT show status is applied to the view itself as well.
			this.getView().setStatus(OperationStatus.EDIT);
		}

		// A missing or empty fileview or an id of 0 means no archive view applies, so every field keeps its
		// default state. A value that is not a number throws here.
		if (fileView == null || HRStringUtils.isEmpty(fileView.toString()) || Long.parseLong(fileView.toString()) == 0 ) {
			// 若传递的归档视图id不存在，不进行限制处理
			return;
		}

		// 处理归档视图配置信息
		this.dealFileView(formId, Long.parseLong(fileView.toString()));
	}

	/**
	 * 根据归档视图进行字段过滤
	 *
	 * @param formId     表单id
	 * @param fileViewId 归档视图id
	 */
	private void dealFileView(String formId, long fileViewId) {

		// 根据归档视图Id和表单id从归档视图获取实体
		String entity = FileViewUtil.getEntityByPageNumber(fileViewId, formId, "0");

		// 获取此归档视图中该表单所需的所有字段
		Map<String, Map<String, Object>> fieldMap = FileViewUtil.getFileViewField(fileViewId, formId, "0");
		logger.info("deal fileview formId:{},fileViewId:{},fieldMap:{}", formId, fileViewId, fieldMap);

		// 若不存在此表单信息则不处理
		if (fieldMap == null || fieldMap.size() == 0) {
			return;
		}

		// 遍历bos提供的接口 获取实体的所有字段
		Map<String, IDataEntityProperty> allFields = HREntityHelper.getAllFields(entity);
		// Every field of the entity is checked against the view's map. Fields absent from the map
		// are hidden; present ones take their required, editable and caption settings from the
		// map, and their controls must be FieldEdit or the cast throws.
		allFields.forEach((key, value) ->
		{
			// 更新可写、可见、必录控制
			if (fieldMap.get(key) == null) {
				this.getView().setVisible(false, new String[]{key});
			} else {
				FieldEdit control = (FieldEdit) this.getControl(key);
				if (control != null) {
					Map<String, Object> map = fieldMap.get(key);
					control.setMustInput((Boolean) map.get("isrequired"));
					this.getView().setEnable((Boolean) map.get("isedit"), new String[]{key});
					FileViewUtil.updateFieldName(this.getView(), map, key);
				}
			}
		});

		// The attachment panel is not an entity field, so it is checked separately and hidden
		// unless the map lists it.
		String attKey = "attachmentpanelap_std";
		if (fieldMap.get(attKey) == null) {
			this.getView().setVisible(false, new String[]{attKey});
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 操作事件
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		// The operation's server side takes the form's file view as its context (cnfid).
		source.getOption().setVariableValue("cnfid", String.valueOf((Object) this.getView().getFormShowParameter().getCustomParam("fileview")));
		if ("modify".equals(operateKey)) {
			// 普通附件编辑按钮-弹出动态表单编辑
			args.setCancel(true);
			BillShowParameter formShowParameter = new BillShowParameter();
			String formId = this.getView().getFormShowParameter().getFormId();
			formShowParameter.setFormId(formId);
			formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			formShowParameter.setStatus(OperationStatus.EDIT);
			formShowParameter.setPkId(this.getView().getModel().getValue("id"));
			formShowParameter.setCustomParam("fileview", this.getView().getFormShowParameter().getCustomParam("fileview"));
			this.getModel().getDataEntityType();
			String embedformPanel = (String) this.getView().getFormShowParameter().getCustomParam("embedform_panel");
			formShowParameter.getOpenStyle().setTargetKey(embedformPanel);

			this.getView().getParentView().showForm(formShowParameter);
			this.getView().sendFormAction(this.getView().getParentView());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("save".equals(operateKey)) {
			// 保存成功后将单据编号返回父表单
			OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
			// Only the save operation is handled here, and a failed result returns nothing to the
			// parent.
			if (operationResult.isSuccess()) {
				this.getView().returnDataToParent(operationResult.getBillNos());
			}
		}
	}
}
