/*
 * Renders a card of an employee's current base-location records and starts the revise dialog for
 * them. Before binding, prefixHandlerBeforeBindData reads the employee id from the form's custom
 * parameters, queries the current-version rows of hrpi_baselocation newest first, and ends by
 * publishing front-end card settings through defineSpecial. While labels are drawn, createLabel,
 * customChangeLabelValue and customChangeLabelStyle decide by field number how the status and
 * location labels are built, worded and colored. confirmCallBack handles the answers to the
 * "cancel" and "do_revise" message boxes. The revise path must get a non-empty-free result from
 * restrictPageMutex before it opens hspm_personrevise as a modal form.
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
 * 常驻工作地卡片
 */
public class BaseLocationCardPlugin extends AbstractCardDrawEdit {

    /**
     * Shared logger; only the revise path of confirmCallBack writes to it, when reading parameters
     * or opening the revise form throws.
     */
    private static final Log logger = LogFactory.getLog(BaseLocationCardPlugin.class);
    /**
     * Field number of the location value; it is the main field of the compare vo and the one label
     * whose text gets a display-name prefix.
     */
    private static final String LOCATION = "location";

    @Override
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        // The base class builds the bind data first; every exit below returns this same object, so
        // the early return hands it back untouched.
        PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
        String tabInfo = (String) preBindDataVo.getFormShowParameter().getCustomParam("params");
        Long employeeId = HRJSONUtils.getLongValOfCustomParam(preBindDataVo.getFormShowParameter().getCustomParam("employee"));
        // Without a non-zero employee id and a non-empty "params" value nothing is queried and the
        // card keeps only the base data.
        if (employeeId == null || employeeId == 0L || HRStringUtils.isEmpty(tabInfo)) {
            return preBindDataVo;
        }
        // location is passed as the main field, businessstatus as the status field, and the comma
        // list as the content fields.
        CardViewCompareVo compareVo = new CardViewCompareVo(LOCATION, "businessstatus", "startdate,enddate,description");
        List<String> fields = this.setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
        QFilter[] conFilter = {new QFilter("employee", "=", employeeId),
                new QFilter("iscurrentversion", "=", "1")};
        QueryDbVo queryDbVo = new QueryDbVo(conFilter, fields, "hrpi_baselocation", "createtime desc");
        CardBindDataDTO cardBindDataDTO = new CardBindDataDTO(getModel(), getView(), args, compareVo, getTimeMap(), queryDbVo);
        // childPointModify gets model, view, event, compare vo, time map and query vo bundled in
        // one DTO.
        childPointModify(cardBindDataDTO);
        // The field list is computed again after childPointModify, so the query uses the list as
        // it stands after that call rather than the one built above.
        List<String> extFields = this.setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
        queryDbVo.setFields(extFields);
        // The query runs only after its field list has been replaced.
        this.queryAndAssDataFromDb(queryDbVo);
        // 定义前端动作信息
        this.defineSpecial(new DefineSpecialVo());
        return preBindDataVo;
    }

    /**
     * Rewrites display text in relMap and always returns false. A businessstatus of "1" becomes
     * the localized in-effect text; other status values and other fields keep their text. For
     * location, displayname "Location" and text "Paris" give "Location : Paris".
     */
    @Override
    protected boolean customChangeLabelValue(BeforeCreatVo beforeCreatVo) {
        //key为工作地点时显示名字+" : "+内容
        Map<String, Object> dataMap = beforeCreatVo.getDataMap();
        Map<String, Object> labMap = beforeCreatVo.getLabMap();
        Map<String, String> relMap = beforeCreatVo.getRelMap();
        String key = (String)labMap.get("number");
        if ("businessstatus".equals(key) && "1".equals(dataMap.get(key))) {
            relMap.put(key, ResManager.loadKDString("生效中","BaseLocationCardPlugin_0","hr-hspm-formplugin"));
        } else if (LOCATION.equals(key)) {
            String displayName = labMap.get("displayname").toString();
            relMap.put(LOCATION,displayName +" "+":"+" "+relMap.get(LOCATION));
        }
        return false;
    }

    /**
     * Returns true only for the businessstatus field when its value is anything other than "1",
     * null included; for "1" and for every other field it returns false.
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
     * Only the businessstatus label is restyled: a fixed text color, a fixed background color and
     * a 100px width go to setLabelColorStyle together with the label's style and appearance.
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
     * Adds keys in place to the map from the base class and returns it;
     * prefixHandlerBeforeBindData calls this last with an empty DefineSpecialVo. "card" and
     * "viewshowdialog" hold the string "1", while attach and resetap hold Boolean.TRUE.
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
     * Only two callback ids are handled; any other id, or an answer other than Yes, does nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "cancel")) {
            if (HRStringUtils.equals("Yes", messageBoxClosedEvent.getResultValue())) {
                // On a confirmed "cancel" the view goes back to VIEW status, the mutex held on the
                // parent view is released, and the page refreshes, in that order.
                getView().setStatus(OperationStatus.VIEW);
                MutexHelper.release(getView().getParentView());
                getView().invokeOperation("refresh");
            }
        } else if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "do_revise") && messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            String mutexErrMsg = this.restrictPageMutex();
            // A non-empty message means the mutex for this person and revise page was not granted;
            // the user sees a fixed notification and no form opens.
            if (HRStringUtils.isNotEmpty(mutexErrMsg)) {
                getView().showErrorNotification(ResManager.loadKDString("已有用户正在新增常驻工作地，请稍后重试。","BaseLocationCardPlugin_1","hr-hspm-formplugin"));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("hspm_personrevise");
            // Reading parameters and opening the form sit in this try, so a failed cast of a
            // custom parameter to Long or a failing service call is logged, shown as a generic
            // error, and no form opens.
            try {
                Map<String, Object> paramMap = AttacheHandlerService.getInstance().getPageCustomParam(getView().getFormShowParameter(), getView().getEntityId());
                String groupName = (String)paramMap.get("groupname");
                Object name = getView().getFormShowParameter().getCustomParams().get("name");
                // The localized pattern receives the person name as %1$s and the group name as
                // %2$s.
                String caption = String.format(ResManager.loadKDString("%1$s的%2$s修订", "BaseLocationCardPlugin_2", "sdk-hr", new Object[0]), new Object[]{name, groupName});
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
                // A new id is generated for hrpi_reviserecord each time the dialog opens and is
                // passed on as reviserecordid.
                long reviseRecordId = ORM.create().genLongId("hrpi_reviserecord");
                showParameter.setCustomParam("reviserecordid", reviseRecordId);
                getView().showForm(showParameter);
            } catch (Exception ex) {
                logger.error("BaseLocationCardPlugin.confirmCallBack.revise.error", ex);
                getView().showErrorNotification(ResManager.loadKDString("数据错误，请联系管理员处理。", "BaseLocationCardPlugin_3", "hr-hspm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Asks PersonReviseHelper.doMutex for a lock keyed by the "person" custom parameter and the
     * revise page name, and returns its message unchanged.
     */
    private String restrictPageMutex() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String reviseEntityName = this.getOpenPageName();
        Long personId = (Long)customParams.get("person");
        String errMsg = PersonReviseHelper.doMutex(personId, reviseEntityName);
        return errMsg;
    }

    /**
     * Revise page name, used both as the mutex key and as the reviseentityname parameter; it is
     * protected, so a subclass can point the card at another page.
     */
    protected String getOpenPageName() {
        return "hspm_revbaselocation";
    }

    /**
     * Entity passed to the revise form as entityname; the query in prefixHandlerBeforeBindData
     * names the same entity as a literal, so overriding this does not change the query.
     */
    protected String getEntityName() {
        return "hrpi_baselocation";
    }

}
