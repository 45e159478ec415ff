/*
 * Renders a card of an employee's current agreed work-location records from hrpi_contrworkloc and
 * starts the revise dialog for them. prefixHandlerBeforeBindData takes the employee id from the
 * custom parameters, reads current-version rows ordered by createtime, and then stores front-end
 * card settings via defineSpecial. The label hooks, keyed by field number, turn a status of "1"
 * into localized text, prefix the agreed location with its display name, and color only the status
 * label. confirmCallBack reacts to the "cancel" and "do_revise" message boxes. Revising needs the
 * person mutex from restrictPageMutex before hspm_personrevise opens as a modal form.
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
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.revise.helper.PersonReviseHelper;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.ext.file.CardBindDataDTO;
import kd.sdk.hr.hspm.common.vo.AfterCreatVo;
import kd.sdk.hr.hspm.common.vo.BeforeCreatVo;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.DefineSpecialVo;
import kd.sdk.hr.hspm.common.vo.FieldTransVo;
import kd.sdk.hr.hspm.common.vo.PreBindDataVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;
import kd.sdk.hr.hspm.common.vo.TextColorVo;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.base.AbstractCardDrawEdit;

/**
 * 协议的工作地点子集列表卡片控制类
 */
public class ContrWorklocCardPlugin extends AbstractCardDrawEdit {

    /**
     * Logger written only by the revise path of confirmCallBack when it throws.
     */
    private static final Log logger = LogFactory.getLog(BaseLocationCardPlugin.class);
    /**
     * Field number of the agreed location; it is the main field of the compare vo and the only
     * label given a display-name prefix.
     */
    private static final String AGREED_LOCATION = "agreedlocation";
    /**
     * Content fields handed to the compare vo after the main field and the status field.
     */
    private static final String CONTENT_FIELDS = "startdate,enddate,description";

    @Override
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        // The base class builds the bind data first; on success that same object is returned.
        PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
        Long employeeId = HRJSONUtils.getLongValOfCustomParam(preBindDataVo.getFormShowParameter().getCustomParam("employee"));
        // Only the employee id is checked here; when it is null or zero the method returns null
        // and no query runs.
        if (employeeId == null || employeeId == 0L) {
            return null;
        }
        CardViewCompareVo compareVo = new CardViewCompareVo(AGREED_LOCATION, "businessstatus", CONTENT_FIELDS);
        List<String> fields = this.setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
        QFilter[] conFilter = {new QFilter("employee", "=", employeeId),
                new QFilter("iscurrentversion", "=", "1")};
        // Current-version rows of this employee are read, sorted on createtime with no direction
        // given.
        QueryDbVo queryDbVo = new QueryDbVo(conFilter, fields, "hrpi_contrworkloc", "createtime");
        CardBindDataDTO cardBindDataDTO = new CardBindDataDTO(getModel(), getView(), args, compareVo, getTimeMap(), queryDbVo);
        // childPointModify gets model, view, event, compare vo, time map and query vo bundled in
        // one DTO.
        this.childPointModify(cardBindDataDTO);
        // The field list is rebuilt after childPointModify, and the query below runs with that
        // rebuilt list instead of the first one.
        List<String> extFields = this.setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
        queryDbVo.setFields(extFields);
        this.queryAndAssDataFromDb(queryDbVo);
        // 定义前端动作信息
        this.defineSpecial(new DefineSpecialVo());
        return preBindDataVo;
    }

    /**
     * Rewrites display text in relMap and always returns false. A businessstatus of "1" becomes
     * the localized in-effect text. For agreedlocation, displayname "Agreed location" and text
     * "Office A" give "Agreed location : Office A". Other fields and status values keep their
     * text.
     */
    @Override
    protected boolean customChangeLabelValue(BeforeCreatVo beforeCreatVo) {
        Map<String, Object> dataMap = beforeCreatVo.getDataMap();
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        Map<String, String> relMap = beforeCreatVo.getRelMap();
        String key = (String)labMap.get("number");
        if ("businessstatus".equals(key) && "1".equals(dataMap.get(key))) {
            relMap.put(key, ResManager.loadKDString("生效中","ContrWorklocCardPlugin_0","hr-hspm-formplugin"));
        } else if (AGREED_LOCATION.equals(key)) {
            String displayName = labMap.get("displayname").toString();
            relMap.put(AGREED_LOCATION,displayName +" "+":"+" "+relMap.get(AGREED_LOCATION));
        }
        return false;
    }

    /**
     * Returns true only for businessstatus when its value is not "1", null included; for "1" and
     * for all other fields it returns false.
     */
    @Override
    protected boolean createLabel(BeforeCreatVo beforeCreatVo) {
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        Map<String, Object> dataMap = beforeCreatVo.getDataMap();
        String field = (String)labMap.get("number");
        if ("businessstatus".equals(field)) {
            String businessStatus = (String)dataMap.get(field);
            return !"1".equals(businessStatus);
        }
        return false;
    }

    /**
     * Only the businessstatus label gets the fixed text color, background color and 100px width
     * passed to setLabelColorStyle.
     */
    @Override
    protected void customChangeLabelStyle(AfterCreatVo afterCreatVo) {
        Map<String, Object> labMap = afterCreatVo.getFiledMap();
        String field = (String)labMap.get("number");
        if ("businessstatus".equals(field)) {
            Style style = afterCreatVo.getStyle();
            LabelAp fieldAp = afterCreatVo.getFieldAp();
            setLabelColorStyle(new TextColorVo(style, fieldAp, "#5582F3", "rgba(242,255,245,0.1)", "100px"));
        }
    }

    /**
     * Adds keys in place to the base class's map and returns it; it is called last in
     * prefixHandlerBeforeBindData with an empty DefineSpecialVo.
     */
    @Override
    protected Map<String, Object> defineSpecial(DefineSpecialVo defineSpecialVo) {
        Map<String, Object> timeMap = super.defineSpecial(defineSpecialVo);
        timeMap.put("card", "1");
        timeMap.put("cardwidth", "340px");
        timeMap.put("margincontent", "96%");
        timeMap.put("attach", Boolean.TRUE);
        timeMap.put("dyfield", "dyfield");
        timeMap.put("resetap", Boolean.TRUE);
        timeMap.put("viewshowdialog","1");
        return timeMap;
    }

    /**
     * Handles the "cancel" and "do_revise" callbacks; anything else, or an answer other than Yes,
     * is ignored.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "cancel")) {
            if (HRStringUtils.equals("Yes", messageBoxClosedEvent.getResultValue())) {
                // A confirmed cancel switches the view to VIEW status, releases the mutex held on
                // the parent view and refreshes the page, in that order.
                getView().setStatus(OperationStatus.VIEW);
                MutexHelper.release(getView().getParentView());
                getView().invokeOperation("refresh");
            }
        } else if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "do_revise") && messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            String mutexErrMsg = this.restrictPageMutex();
            // A non-empty message from restrictPageMutex counts as a refusal: a fixed notification
            // is shown and the revise form is not opened.
            if (HRStringUtils.isNotEmpty(mutexErrMsg)) {
                getView().showErrorNotification(ResManager.loadKDString("已有用户正在新增协议工作地，请稍后重试。","ContrWorklocCardPlugin_1","hr-hspm-formplugin"));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("hspm_personrevise");
            // Any exception while reading parameters, including a custom parameter that is not a
            // Long, is logged and shown as a generic error, and no form opens.
            try {
                Map<String, Object> paramMap = AttacheHandlerService.getInstance().getPageCustomParam(getView().getFormShowParameter(), getView().getEntityId());
                String groupName = (String)paramMap.get("groupname");
                Object name = getView().getFormShowParameter().getCustomParams().get("name");
                // The person name fills %1$s and the group name fills %2$s in the localized
                // caption pattern.
                String caption = String.format(ResManager.loadKDString("%1$s的%2$s修订", "ContrWorklocCardPlugin_2", "sdk-hr", new Object[0]), new Object[]{name, groupName});
                showParameter.setCaption(caption);
                showParameter.setCustomParam("groupname", groupName);
                showParameter.setCustomParam("name", name);
                showParameter.setCustomParam("formSource", "nodata_from_ermafile");
                showParameter.setCustomParam("entityname", this.getEntityName());
                Long employeeId = (Long)getView().getFormShowParameter().getCustomParams().get("employee");
                showParameter.setCustomParam("employeeid", employeeId);
                Long erFileId = (Long)getView().getFormShowParameter().getCustomParams().get("erfileid");
                showParameter.setCustomParam("ermanfileid", erFileId);
                Long personId = (Long)getView().getFormShowParameter().getCustomParams().get("person");
                showParameter.setCustomParam("personid", personId);
                showParameter.setCustomParam("reviseentityname", this.getOpenPageName());
                // A fresh hrpi_reviserecord id is generated on every open and passed as
                // reviserecordid.
                long reviseRecordId = ORM.create().genLongId("hrpi_reviserecord");
                showParameter.setCustomParam("reviserecordid", reviseRecordId);
                getView().showForm(showParameter);
            } catch (Exception ex) {
                logger.error("EmpJobRelCardPlugin.confirmCallBack.revise.error", ex);
                getView().showErrorNotification(ResManager.loadKDString("数据错误，请联系管理员处理。", "ContrWorklocCardPlugin_3", "hr-hspm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Locks on the "person" custom parameter together with the revise page name through
     * PersonReviseHelper.doMutex and returns its message as is.
     */
    private String restrictPageMutex() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String reviseEntityName = this.getOpenPageName();
        Long personId = (Long)customParams.get("person");
        String errMsg = PersonReviseHelper.doMutex(personId, reviseEntityName);
        return errMsg;
    }

    /**
     * Revise page name, used as the mutex key and as reviseentityname; a subclass may override it.
     */
    protected String getOpenPageName() {
        return "hspm_revcontrworkloc";
    }

    /**
     * Passed to the revise form as entityname; the query names hrpi_contrworkloc directly, so
     * overriding this does not change which rows are read.
     */
    protected String getEntityName() {
        return "hrpi_contrworkloc";
    }

}
