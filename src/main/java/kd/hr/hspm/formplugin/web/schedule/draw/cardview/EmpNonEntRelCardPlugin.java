/*
 * Builds the non-employment relation card for one employee from "hrpi_empnonentrel". Unlike the
 * other cards, it first fills an empty QueryDbVo with the entity and order, then lets
 * assessAbleFields run childPointModify before computing visibility. This means extensions see the
 * entity and order, and their comparator changes shape the field list. "islatestrecord" and
 * "iscurrentversion" are always requested. The query only runs for a non-zero employee id.
 * confirmCallBack runs the same cancel and revise flow as the job-relation card, using this card's
 * revise page and messages.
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
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.revise.helper.PersonReviseHelper;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.ext.file.CardBindDataDTO;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.DefineSpecialVo;
import kd.sdk.hr.hspm.common.vo.FieldTransVo;
import kd.sdk.hr.hspm.common.vo.PreBindDataVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.base.AbstractCardDrawEdit;

public class EmpNonEntRelCardPlugin extends AbstractCardDrawEdit {

    /**
     * Used only to log a failure while opening the revise page.
     */
    private static final Log logger = LogFactory.getLog(EmpNonEntRelCardPlugin.class);

    /**
     * 起始日期，终止日期
     */
    private static final String TIME_FIELDS = "startdate,enddate";
    /**
     * 企业
     */
    private static final String HEAD_FIELDS = "enterprise";
    /**
     * 无文本字段
     */
    private static final String TEXT_FIELDS = "";
    /**
     * 卡片间隔文本展示字段
     */
    private static final String CONTENT_FIELDS = "empnumber,startdate,enddate,laborreltype,variationtype,laborrelstatus,description,lastworkdate";

    @Override
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        // The base call supplies the form show parameter and the data map used for visibility.
        PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
        // The entity and order are set before assessAbleFields, so the CardBindDataDTO handed to
        // extensions already carries them. Filters and fields are set later.
        QueryDbVo queryDbVo = new QueryDbVo();
        //查询非在职职业信息实体
        queryDbVo.setEntityId("hrpi_empnonentrel");
        // Newest first by start date, with sysenddate breaking ties.
        queryDbVo.setOrderBy("startdate desc, sysenddate desc");
        //构造可用于查询的字段，子类扩展可进行特殊化
        List<String> fields = assessAbleFields(preBindDataVo.getDataMap(), args, queryDbVo);
        // "islatestrecord" is added only if it is missing, while "iscurrentversion" is always
        // appended.
        if (!fields.contains("islatestrecord")) {
            fields.add("islatestrecord");
        }

        fields.add("iscurrentversion");
        //花名册清单id
        Long empId = HRJSONUtils.getLongValOfCustomParam(preBindDataVo.getFormShowParameter().getCustomParam("employee"));
        // Fields are computed even without an employee. A null or zero id only skips the query and
        // defineSpecial.
        if (empId != null && empId != 0L) {
            //人员导航界面删选条件
            QFilter[] conFilter = {new QFilter("employee", "=", empId)};
            // Filters and fields are set together here, so the query uses the list that already
            // holds the extension's changes.
            queryDbVo.setFields(fields);
            queryDbVo.setFilters(conFilter);
            //计算完可见性之后查询数据
            queryAndAssDataFromDb(queryDbVo);
            //子类扩展中是否需要对已经查询出来的数据进行特殊处理
            defineSpecial(new DefineSpecialVo(true, "shamedit_", null, null, null));
        }
        // The base PreBindDataVo is returned whether or not a query ran.
        return preBindDataVo;
    }

    //定义特殊卡片信息
    @Override
    protected Map<String, Object> defineSpecial(DefineSpecialVo dsVo) {

        // Extends the base card settings with the "viewshowdialog" flag set to "1".
        Map<String, Object> defineMap = super.defineSpecial(dsVo);
        defineMap.put("viewshowdialog", "1");
        return defineMap;
    }

    /**
     * 创建查询字段并计算字段可见性
     * @param tabMap 页签数据
     * @param args 绑定数据事件参数
     * @param queryDbVo 查询实体的参数vo
     * @return 可见的查询字段
     */
    private List<String> assessAbleFields(Map<String, Object> tabMap, EventObject args, QueryDbVo queryDbVo){
        //构造卡片可见性比较器
        CardViewCompareVo compareVo = new CardViewCompareVo(TIME_FIELDS, HEAD_FIELDS, TEXT_FIELDS, CONTENT_FIELDS, null);
        //子类扩展中是否需要对界面可见字段进行特殊处理
        childPointModify(new CardBindDataDTO(this.getModel(), this.getView(), args, compareVo, getTimeMap(), queryDbVo));
        //计算可见性
        return setChildFieldVo(new FieldTransVo(tabMap, compareVo));
    }

    /**
     * Dispatches on the callback id. A confirmed "cancel" returns to view mode, releases the
     * parent view's mutex and refreshes, in that order. A Yes on "do_revise" opens the revise
     * modal.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "cancel")) {
            if (HRStringUtils.equals("Yes", messageBoxClosedEvent.getResultValue())) {
                getView().setStatus(OperationStatus.VIEW);
                MutexHelper.release(this.getView().getParentView());
                getView().invokeOperation("refresh");
            }
        } else if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "do_revise")
                && messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            // A non-empty message means another user holds the mutex for this person and page. The
            // error is shown and the method returns without opening a form.
            String mutexErrMsg = restrictPageMutex();
            if (HRStringUtils.isNotEmpty(mutexErrMsg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("已有用户正在新增非在职职业信息，请稍后重试。", "EmpNonEntRelCardPlugin_0", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            // The revise page "hspm_personrevise" opens as a modal dialog.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("hspm_personrevise");
            try {
                // 加载界面参数
                Map<String, Object> paramMap = AttacheHandlerService.getInstance().getPageCustomParam(
                        this.getView().getFormShowParameter(), this.getView().getEntityId());
                // The group name comes from the page parameters resolved by AttacheHandlerService;
                // the caption fills name and group into the localized "%1$s的%2$s修订" pattern.
                String groupName = (String) paramMap.get("groupname");
                Object name = this.getView().getFormShowParameter().getCustomParams().get("name");
                String caption = String.format(ResManager.loadKDString("%1$s的%2$s修订", "EmpNonEntRelCardPlugin_1", "sdk-hr", new Object[0]), name, groupName);
                showParameter.setCaption(caption);
                showParameter.setCustomParam("groupname", groupName);
                showParameter.setCustomParam("name", name);
                showParameter.setCustomParam("formSource", "nodata_from_ermafile");
                showParameter.setCustomParam("entityname", getEntityName());
                //刷新时使用
                Long employeeId = (Long) this.getView().getFormShowParameter().getCustomParams().get("employee");
                // The employee and erfileid params are passed on for the revise page's refresh,
                // with erfileid renamed to "ermanfileid".
                showParameter.setCustomParam("employeeid", employeeId);
                //刷新时使用
                Long erFileId = (Long) this.getView().getFormShowParameter().getCustomParams().get("erfileid");
                showParameter.setCustomParam("ermanfileid", erFileId);
                //进行互斥校验时用
                Long personId = (Long) this.getView().getFormShowParameter().getCustomParams().get("person");
                // The person id is passed on for the revise page's own mutex check.
                showParameter.setCustomParam("personid", personId);
                // 弹出修订界面的参数
                showParameter.setCustomParam("reviseentityname", getOpenPageName());
                // A new "hrpi_reviserecord" id is generated for each opening and handed to the
                // revise page.
                long reviseRecordId = ORM.create().genLongId("hrpi_reviserecord");
                showParameter.setCustomParam("reviserecordid", reviseRecordId);
                this.getView().showForm(showParameter);
            } catch (Exception ex) {
                // Any exception, including a failed Long cast of a custom param, is logged and
                // reported with a generic message.
                logger.error("EmpNonEntRelCardPlugin.confirmCallBack.revise.error", ex);
                this.getView().showErrorNotification(ResManager.loadKDString("数据错误，请联系管理员处理。", "EmpNonEntRelCardPlugin_2", "hr-hspm-formplugin", new Object[0]));
            }

        }
    }

    /**
     * The lock key is the "person" custom param plus this card's revise page name. The helper's
     * message is empty when the lock is granted.
     */
    private String restrictPageMutex() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String reviseEntityName = getOpenPageName();
        Long personId = (Long) customParams.get("person");
        String errMsg = PersonReviseHelper.doMutex(personId, reviseEntityName);
        return errMsg;
    }


    //弹出待修订页面
    protected String getOpenPageName() {
        // Form id of the revise page for this card, used by both the mutex and the modal.
        return "hspm_revempnonentrel";
    }

    //查询非在职职业信息实体
    protected String getEntityName() {
        // Entity queried by this card and passed to the revise page as "entityname".
        return "hrpi_empnonentrel";
    }


}
