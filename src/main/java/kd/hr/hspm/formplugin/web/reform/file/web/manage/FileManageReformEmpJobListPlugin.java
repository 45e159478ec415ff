/*
 * Backs the "job experience" list on a person file page, where rows are ordered newest start date
 * first and link cells open nothing. After binding, it shows exactly one of the "btn_adjust" and
 * "btn_reformnew" buttons, depending on whether the list has rows. beforeDoOperation intercepts
 * the adjust, reformnew and do_edit keys. Each opens the "hspm_empjobrel_reform" form as a modal.
 * Person-related ids come from the parent view's "ermanfile" value, and the "file_view" entry is
 * read from the page cache. Each form gets a close callback bound to FileManageReformHomePlugin
 * and to this view's target key.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hspm.business.util.FileViewUtil;
import kd.sdk.hr.hspm.common.constants.DynConfigConstants;

/**
 * 档案模块人员界面“岗位任职经历”列表插件
 */
public class FileManageReformEmpJobListPlugin extends HRDataBaseList implements ListRowClickListener, IDataModelListener, DynConfigConstants {
	/**
	 * 日志对象
	 */
	private static final Log LOGGER = LogFactory.getLog(FileManageReformEmpJobListPlugin.class);
	
	/**
	 * 人员岗位信息 辅助工具
	 */
	private static final HRBaseServiceHelper EMPJOBREL_HELPER = new HRBaseServiceHelper("hrpi_empjobrel");

	/**
	 * 数据绑定完成事件
	 * */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		// The event source must be a BillList or a ListView; any other source type fails the cast
		// in the else branch with a ClassCastException.
		ListSelectedRowCollection currentListAllRowCollection = null;
		if (e.getSource() instanceof BillList) {
			currentListAllRowCollection = ((BillList)e.getSource()).getCurrentListAllRowCollection();
		}else {
			currentListAllRowCollection = ((ListView)e.getSource()).getCurrentListAllRowCollection();
		}
		
		// The two buttons are mutually exclusive. With one or more rows, only "btn_adjust" stays
		// visible. With a null or empty row collection, the method falls through and only
		// "btn_reformnew" is shown.
		if(!Objects.isNull(currentListAllRowCollection) && !currentListAllRowCollection.isEmpty()) {
			this.getView().setVisible(false, "btn_reformnew");
			
			this.getView().setVisible(true, "btn_adjust");
			return;
		}
		
		this.getView().setVisible(false, "btn_adjust");
		
		this.getView().setVisible(true, "btn_reformnew");
	}

	/*
	 * @see
	 * kd.bos.form.plugin.AbstractFormPlugin#billListHyperLinkClick(kd.bos.form
	 * .events.HyperLinkClickArgs)
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Cancelling after the super call suppresses the default hyperlink handling, so clicking a
		// link cell in this list opens nothing.
		args.setCancel(true);
	}

	/* 
	 * @see kd.bos.form.plugin.AbstractFormPlugin#setFilter(kd.bos.form.events.SetFilterEvent)
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Sorting by start date descending puts the most recent job record at the top of the list.
		e.setOrderBy("startdate desc");
	}

	/*
	 * @see
	 * kd.bos.form.plugin.AbstractFormPlugin#beforeDoOperation(kd.bos.form
	 * .events.BeforeDoOperationEventArgs)
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		
		// The operation source is assumed to be a FormOperate. The three key checks below are
		// independent ifs, and at most one of them matches a given key.
		FormOperate operate	= (FormOperate)args.getSource();
		String operateKey = operate.getOperateKey();
		
		// 改派
		if("adjust".equals(operateKey)) {
			BillShowParameter formShowParameter = new BillShowParameter();
			formShowParameter.setFormId("hspm_empjobrel_reform");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setStatus(OperationStatus.EDIT);
			formShowParameter.setCustomParam("opKey", operateKey);

			// Forwards whatever the page cache holds under "file_view"; it is passed on unchanged
			// even when nothing was stored.
			formShowParameter.setCustomParam("fileview", this.getPageCache().get("file_view"));
			formShowParameter.setCustomParam("btnName", this.getView().getControl("btn_adjust").getKey());
			
			// Reads "ermanfile" from the parent view's model, so this plugin only works when
			// hosted inside a parent page that carries that field.
			DynamicObject ermanfile		= (DynamicObject)this.getView().getParentView().getModel().getValue("ermanfile");
			setPersonModelId(ermanfile, formShowParameter);

			// 返显当前人员岗位任职经历
			QFilter qFilter = new QFilter("employee", "=", ermanfile.get("employee.id"))
					.and("iscurrentversion", "=", Boolean.TRUE)
					.and("businessstatus", "=", "1");
			// Loads the employee's record that is the current version and has businessstatus "1".
			// Its primary key makes the edit form open on that existing record rather than on a
			// blank one.
			DynamicObject jobDy = EMPJOBREL_HELPER.loadDynamicObject(new QFilter[]{qFilter});
			if (jobDy != null) {
				formShowParameter.setPkId(jobDy.getPkValue());
			}
			
			String targetKey = this.getView().getFormShowParameter().getOpenStyle().getTargetKey();
			// The callback is bound to a new FileManageReformHomePlugin instance and to this
			// list's target key, so the close result is routed to that handler.
			formShowParameter.setCloseCallBack(new CloseCallBack(new FileManageReformHomePlugin(), targetKey));
			
			this.getView().showForm(formShowParameter);
		}
		
		// 新任
		if("reformnew".equals(operateKey)) {
			BillShowParameter formShowParameter = new BillShowParameter();
			formShowParameter.setFormId("hspm_empjobrel_reform");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			// No PkId is set here, so the form opens in add-new mode with only the person-related
			// ids as context.
			formShowParameter.setStatus(OperationStatus.ADDNEW);
			
			DynamicObject ermanfile		= (DynamicObject)this.getView().getParentView().getModel().getValue("ermanfile");
			setPersonModelId(ermanfile, formShowParameter);

			formShowParameter.setCustomParam("opKey", operateKey);
			formShowParameter.setCustomParam("fileview", this.getPageCache().get("file_view"));
			
			String targetKey = this.getView().getFormShowParameter().getOpenStyle().getTargetKey();
			formShowParameter.setCloseCallBack(new CloseCallBack(new FileManageReformHomePlugin(), targetKey));
			
			this.getView().showForm(formShowParameter);
		}

		// 编辑，人员离职时为查看
		if("do_edit".equals(operateKey)) {
			BillShowParameter formShowParameter = new BillShowParameter();
			formShowParameter.setFormId("hspm_empjobrel_reform");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			boolean personQuit = FileViewUtil.getPersonQuit(this.getView());
			// When FileViewUtil reports that the person has quit, the record opens read-only in
			// VIEW status; otherwise it opens in EDIT status. The same flag is also passed on as
			// the "quit" parameter.
			if(personQuit){
				formShowParameter.setStatus(OperationStatus.VIEW);
			}else{
				formShowParameter.setStatus(OperationStatus.EDIT);
			}
			// The focused row's primary key serves both as the form's PkId and as the custom "id"
			// parameter.
			formShowParameter.setPkId(getFocusRowPkId());
			formShowParameter.setCustomParam("id", getFocusRowPkId());

			DynamicObject ermanfile		= (DynamicObject)this.getView().getParentView().getModel().getValue("ermanfile");
			setPersonModelId(ermanfile, formShowParameter);

			formShowParameter.setCustomParam("opKey", operateKey);
			formShowParameter.setCustomParam("fileview", this.getPageCache().get("file_view"));
			formShowParameter.setCustomParam("quit", personQuit);

			String targetKey = this.getView().getFormShowParameter().getOpenStyle().getTargetKey();
			formShowParameter.setCloseCallBack(new CloseCallBack(new FileManageReformHomePlugin(), targetKey));
			
			this.getView().showForm(formShowParameter);
		}
		
	}

	/**
	 * 设置人员档案及人员、雇佣、任职相关实体主键参数
	 * */
	private void setPersonModelId(DynamicObject ermanfile, BillShowParameter formShowParameter) {
		// Reads each id through a dotted property path on ermanfile, except "erfileid", which is
		// ermanfile's own id. All three callers pass the five values under the same parameter
		// names.
		formShowParameter.setCustomParam("person", ermanfile.get("person.id"));
		formShowParameter.setCustomParam("employee", ermanfile.get("employee.id"));
		formShowParameter.setCustomParam("cmpemp", ermanfile.get("cmpemp.id"));
		formShowParameter.setCustomParam("depemp", ermanfile.get("depemp.id"));
		formShowParameter.setCustomParam("erfileid", ermanfile.get("id"));
	}

}
