/*
 * Builds the job-relation card for one employee from "hrpi_empjobrel" and starts the revise flow
 * from it. Before binding, it computes the visible fields, makes sure "businessstatus" is queried,
 * lets extensions adjust the comparator, loads records newest first, and shows "button_add" when
 * there are none or "button_adjust" when records exist. confirmCallBack handles two message-box
 * answers. A "cancel" confirmation returns to view mode, releases the parent's mutex and
 * refreshes. A "do_revise" confirmation takes a per-person mutex and opens the "hspm_personrevise"
 * modal with the ids that page needs. Header labels are rewritten as "name：value".
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.revise.helper.PersonReviseHelper;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.ext.file.CardBindDataDTO;
import kd.sdk.hr.hspm.common.vo.BeforeCreatVo;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.DefineSpecialVo;
import kd.sdk.hr.hspm.common.vo.FieldTransVo;
import kd.sdk.hr.hspm.common.vo.PreBindDataVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.base.AbstractCardDrawEdit;

public class EmpJobRelCardPlugin extends AbstractCardDrawEdit {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(EmpJobRelCardPlugin.class);


    /**
     * Adds a click listener for "button_adjust" on top of the base listeners; the click itself is
     * handled outside this class.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners("button_adjust");
    }

    @Override
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        // The base call supplies the form show parameter and data map read below.
        PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
        //花名册清单id
        Long employee = HRJSONUtils.getLongValOfCustomParam(preBindDataVo.getFormShowParameter()
                .getCustomParam("employee"));
        String timeFields = "startdate,enddate";
        String headFields = "job,joblevel,jobgrade";
        String textFields = "";
        String contentFields = "jobscm,jobseq,jobfamily,jobclass,jobseq,variationtype,description";
        // A null or zero employee id skips the query and the button toggle, leaving both buttons
        // as the form defines them.
        if (employee != null && employee != 0L) {

            //构造卡片可见性比较器
            CardViewCompareVo compareVo = new CardViewCompareVo(timeFields, headFields, textFields, contentFields, "");
            //计算可见性
            List<String> fields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));

            // 查询字段加入业务状态
            if (!fields.contains("businessstatus")) {
                // Added only when missing, so the status is queried even when it is not a visible
                // card field.
                fields.add("businessstatus");
            }
            //人员导航界面删选条件
            QFilter[] conFilter = {new QFilter("employee", "=", employee)};

            //查询实体的参数vo
            QueryDbVo queryDbVo = new QueryDbVo(conFilter, fields, "hrpi_empjobrel", "startdate desc, enddate desc");
            //子类扩展中是否需要对界面可见字段进行特殊处理
            childPointModify(new CardBindDataDTO(getModel(), getView(), args, compareVo, getTimeMap(), queryDbVo));
            // Recomputed after childPointModify, so changes an extension makes to compareVo are
            // reflected in the field list the query uses.
            List<String> extFields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
            if (!extFields.contains("businessstatus")) {
                extFields.add("businessstatus");
            }
            queryDbVo.setFields(extFields);
            //计算完可见性之后查询数据
            List<Map<String, Object>> result = queryAndAssDataFromDb(queryDbVo);

            //子类扩展中是否需要对已经查询出来的数据进行特殊处理
            defineSpecial(new DefineSpecialVo(true, "shamedit_", null, null, null));
            // Exactly one of the two buttons ends up visible. A null or empty result allows adding
            // a first record, and any existing record allows adjusting instead.
            if (CollectionUtils.isEmpty(result)) {
                getView().setVisible(Boolean.TRUE, "button_add");
                getView().setVisible(Boolean.FALSE, "button_adjust");
            } else {
                getView().setVisible(Boolean.FALSE, "button_add");
                getView().setVisible(Boolean.TRUE, "button_adjust");
            }
        }
        // The base PreBindDataVo is returned whether or not a query ran.
        return preBindDataVo;
    }

    /**
     * Dispatches on the callback id. Any other id, or a "do_revise" answer other than Yes, does
     * nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The "cancel" branch compares the result value as the string "Yes", while "do_revise"
        // compares the numeric MessageBoxResult.
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "cancel")) {
            if (HRStringUtils.equals("Yes", messageBoxClosedEvent.getResultValue())) {
                // The view is switched to read-only before the parent view's mutex is released,
                // and the refresh runs last, so the reloaded card shows in view mode.
                getView().setStatus(OperationStatus.VIEW);
                MutexHelper.release(this.getView().getParentView());
                getView().invokeOperation("refresh");
            }
        } else if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "do_revise")
                && messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            // A non-empty message means the mutex for this person and revise page could not be
            // taken. An error is shown and no form is opened.
            String mutexErrMsg = restrictPageMutex();
            if (HRStringUtils.isNotEmpty(mutexErrMsg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("已有用户正在新增职级职等，请稍后重试。", "EmpJobRelCardPlugin_0", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            // The revise page opens as a modal dialog.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("hspm_personrevise");
            try {
                // 加载界面参数
                Map<String, Object> paramMap = AttacheHandlerService.getInstance().getPageCustomParam(
                        this.getView().getFormShowParameter(), this.getView().getEntityId());
                // The group name comes from the page parameters resolved by AttacheHandlerService,
                // not from this form's own custom params.
                String groupName = (String) paramMap.get("groupname");
                Object name = this.getView().getFormShowParameter().getCustomParams().get("name");
                // The caption fills the name and group into the localized pattern; for a name A
                // and group B it reads "A的B修订".
                String caption = String.format(ResManager.loadKDString("%1$s的%2$s修订", "EmpJobRelCardPlugin_1", "sdk-hr", new Object[0]), name, groupName);
                showParameter.setCaption(caption);
                showParameter.setCustomParam("groupname", groupName);
                showParameter.setCustomParam("name", name);
                showParameter.setCustomParam("formSource", "nodata_from_ermafile");
                // Tells the revise page which entity this card shows, alongside the revise page
                // name set below.
                showParameter.setCustomParam("entityname", getEntityName());
                //刷新时使用
                Long employeeId = (Long) this.getView().getFormShowParameter().getCustomParams().get("employee");
                // The cast requires the "employee" param to be a Long, or null when absent;
                // another type throws and lands in the catch below.
                showParameter.setCustomParam("employeeid", employeeId);
                //刷新时使用
                Long erFileId = (Long) this.getView().getFormShowParameter().getCustomParams().get("erfileid");
                // The "erfileid" param is passed on under the different key "ermanfileid".
                showParameter.setCustomParam("ermanfileid", erFileId);
                //进行互斥校验时用
                Long personId = (Long) this.getView().getFormShowParameter().getCustomParams().get("person");
                // The person id is passed on so the revise page can run its own mutex check.
                showParameter.setCustomParam("personid", personId);
                // 弹出修订界面的参数
                showParameter.setCustomParam("reviseentityname", getOpenPageName());
                // A fresh id for a "hrpi_reviserecord" row is generated here and passed to the
                // revise page.
                long reviseRecordId = ORM.create().genLongId("hrpi_reviserecord");
                showParameter.setCustomParam("reviserecordid", reviseRecordId);
                // The form opens only after every parameter is set.
                this.getView().showForm(showParameter);
            } catch (Exception ex) {
                // Any failure while building the parameters is logged with its stack trace, and
                // the user sees a generic error. If the failure happens before showForm, no form
                // opens.
                logger.error("EmpJobRelCardPlugin.confirmCallBack.revise.error", ex);
                this.getView().showErrorNotification(ResManager.loadKDString("数据错误，请联系管理员处理。", "EmpJobRelCardPlugin_2", "hr-hspm-formplugin", new Object[0]));
            }

        }
    }

    /**
     * Asks PersonReviseHelper for a lock keyed by the "person" custom param and the revise page
     * name, and returns its message, which is empty on success.
     */
    private String restrictPageMutex() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String reviseEntityName = getOpenPageName();
        Long personId = (Long) customParams.get("person");
        String errMsg = PersonReviseHelper.doMutex(personId, reviseEntityName);
        return errMsg;
    }

    /**
     * 卡片表头标签显示名称与字段值
     *
     * @param beforeCreatVo 标签字段信息
     * @return boolean
     */
    @Override
    protected boolean customChangeLabelValue(BeforeCreatVo beforeCreatVo) {

        super.customChangeLabelValue(beforeCreatVo);
        Map<String, Object> dataMap = beforeCreatVo.getDataMap();
        //获取标签标题的字段
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        //获取标签的字段属性
        Map<String, String> relMap = beforeCreatVo.getRelMap();
        //标签类型
        String labType = beforeCreatVo.getLabType();
        String field = (String) labMap.get("number");
        // The value is converted for every label, but only head labels are rewritten.
        String relStr = transferType(field, dataMap);
        // Only "head" labels get the "display name：value" text. For example, a display name X with
        // an empty value becomes "X：-".
        if ("head".equals(labType)) {
            //获取显示名kd.bos.form.model.Label的displayName属性
            String displayName = (String) labMap.get("displayname");
            //获取字段标识
            String number = (String) labMap.get("number");
            String value = HRStringUtils.isEmpty(relStr) ? "-" : relStr;
            String relLabStr = displayName + "：" + value;
            relMap.put(number, relLabStr);
        }
        // Always returns false, whatever the base call returned.
        return false;
    }

    @Override
    protected Map<String, Object> defineSpecial(DefineSpecialVo defineSpecialVo) {
        // Adds a 30% content-area margin and the "viewshowdialog" flag to the base card settings.
        Map<String, Object> timeMap = super.defineSpecial(defineSpecialVo);
        //内容区边距
        timeMap.put("margincontent", "30%");
        //基本信息是否展示弹框
        timeMap.put("viewshowdialog", "1");
        return timeMap;
    }

    //弹出待修订页面
    protected String getOpenPageName() {
        // Form id of the revise page for job relations, used both for the mutex and the modal's
        // parameters.
        return "hspm_revempjobrel";
    }

    //查询职位关系实体
    protected String getEntityName() {
        // Entity queried by this card and passed to the revise page as "entityname".
        return "hrpi_empjobrel";
    }
}
