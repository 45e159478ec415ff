/*
 * Builds the labor relation record card for the employee in the "employee" custom parameter, and
 * opens the matching contract when one of its contract labels is clicked. Before binding,
 * prefixHandlerBeforeBindData queries the current-version hrpi_laborrelrecord rows, newest first.
 * It stores each record's org id in the page cache under "orgCache", keyed by record id. A click
 * on a label whose key contains "shamview_contract_" reads that cache to find the org, loads one
 * contract file for the "person" parameter and opens it read-only in a new tab. confirmCallBack
 * handles the cancel and revise dialogs; the revise branch takes a page mutex before opening the
 * modal revise form.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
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

public class LaborRelRecordCardPlugin extends AbstractCardDrawEdit {
    private static final Log logger = LogFactory.getLog(LaborRelRecordCardPlugin.class);

    /**
     * Prepares the card data, returning null instead of the bound-data object when the employee id
     * is absent. It also fills the org cache that showContractInfo later reads, so binding has to
     * happen before any contract click.
     */
    @Override
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
        Long employeeId = HRJSONUtils.getLongValOfCustomParam(preBindDataVo.getFormShowParameter().getCustomParam("employee"));
        // A missing or zero employee id ends here, so no query runs and no org cache is written.
        if (employeeId == null || employeeId == 0) {
            return null;
        }

        CardViewCompareVo compareVo = new CardViewCompareVo();
        compareVo.setTimeFields("startdate,enddate");
        compareVo.setHeadFields("org");
        compareVo.setContentFields("businessstatus,lawentity,description");
        // Only current-version records of this employee are read.
        QFilter[] conFilter = new QFilter[] {new QFilter("employee", "=", employeeId),
            new QFilter("iscurrentversion", "=", "1")};

        List<String> fields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
        // org用于缓存每条记录的组织，查看合同时按组织查询
        if (!fields.contains("org")) {
            fields.add("org");
        }
        // id is the cache key and matches the numeric suffix of the contract label key.
        fields.add("id");// id用于点击显示合同签署信息
        QueryDbVo queryDbVo =
            new QueryDbVo(conFilter, fields, "hrpi_laborrelrecord", "startdate desc,enddate desc,createtime desc");

        childPointModify(new CardBindDataDTO(getModel(), getView(), args, compareVo, getTimeMap(), queryDbVo));
        // The field list is built again after childPointModify and replaces the list built above
        // before the query runs; org is read there too, for the org cache.
        List<String> extFields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
        if (!extFields.contains("org")) {
            extFields.add("org");
        }
        queryDbVo.setFields(extFields);
        List<Map<String, Object>> list = queryAndAssDataFromDb(queryDbVo);
        if (!CollectionUtils.isEmpty(list)) {
            // Maps record id text to org id text, for example a row with id 1001 and org_id 200
            // gives {"1001":"200"}. toMap throws IllegalStateException on a repeated id, and a
            // null org_id is stored as the text "null".
            Map<String, String> collect = list.stream().collect(Collectors
                .toMap(tmp -> String.valueOf(tmp.get("id")), tmp -> String.valueOf(tmp.get("org_id"))));
            getView().getPageCache().put("orgCache", SerializationUtils.toJsonString(collect));
        }

        // The "shamview_contract_" prefix passed here is the same one click checks for.
        defineSpecial(new DefineSpecialVo(true, "shamedit_", "shamview_contract_"));

        return preBindDataVo;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every click source is cast to Label after the base handling has run.
        Label label = (Label)evt.getSource();
        String key = label.getKey();
        if (key.contains("shamview_contract_")) {
            showContractInfo(key);
        }
    }

    /**
     * Any exception from the cache read, parsing, query or form opening is caught at the end,
     * logged, and shown as a generic notification.
     */
    private void showContractInfo(String key) {
        try {
            IPageCache pageCache = getView().getPageCache();
            String cacheOrg = pageCache.get("orgCache");
            Map<String, String> orgMap = new HashMap<>(16);
            if (HRStringUtils.isNotEmpty(cacheOrg)) {
                // The JSON is read back as an untyped Map whose keys and values are the strings
                // written in prefixHandlerBeforeBindData.
                orgMap = SerializationUtils.fromJsonString(cacheOrg, Map.class);
            }
            // The record id is the text after the last underscore, so "shamview_contract_1001"
            // gives "1001".
            String pkStr = key.substring(key.lastIndexOf('_') + 1);
            String orgStr = orgMap.get(pkStr);
            // With no cached org for that id, orgId stays 0 and the contract query filters on
            // ermanorg = 0.
            long orgId = 0;
            if (HRStringUtils.isNotEmpty(orgStr)) {
                orgId = Long.parseLong(orgStr);
            }
            // The query returns at most one row, so an empty array means no contract matched and
            // the user gets an error.
            DynamicObject[] contractDys = queryContractFile(orgId);
            if (HRArrayUtils.isEmpty(contractDys)) {
                getView().showErrorNotification(
                    ResManager.loadKDString("该人员未查询到合同信息。", "LaborRelRecordCardPlugin_0", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            long pkId = 0;
            String showFormId = null;
            // The first row with protocoltype "1" opens hlcm_contract and one with "2" opens
            // hlcm_contractfileemp. Any other type leaves showFormId null.
            for (DynamicObject dy : contractDys) {
                String protocolType = dy.getString("protocoltype");
                if ("1".equals(protocolType)) {
                    showFormId = "hlcm_contract";
                    pkId = dy.getLong("id");
                    break;
                } else if ("2".equals(protocolType)) {
                    showFormId = "hlcm_contractfileemp";
                    pkId = dy.getLong("id");
                    break;
                }
            }
            if (HRStringUtils.isEmpty(showFormId)) {
                getView().showErrorNotification(ResManager.loadKDString("获取到的合同协议类型不为用工协议或者劳动合同",
                    "LaborRelRecordCardPlugin_1", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            // Opens the chosen form in view status in a new main tab, with setHasRight(true) on
            // the parameter.
            BaseShowParameter form = new BaseShowParameter();
            form.setSendToClient(false);
            form.setPkId(pkId);
            form.setFormId(showFormId);
            form.setStatus(OperationStatus.VIEW);
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            form.setHasRight(true);
            getView().showForm(form);
        } catch (Exception esc) {
            logger.error("showContractInfoError", esc);
            getView().showErrorNotification("click error");
        }
    }

    private DynamicObject[] queryContractFile(long orgId) {
        // The lookup matches on person, org, current version, protocol type 1 or 2, and initstatus
        // 2, takes the row with the latest startdate, and loads only protocoltype and id.
        QFilter orgFilter = new QFilter("ermanorg", "=", orgId);
        QFilter cFilter = new QFilter("iscurrentversion", "=", "1");
        // 查找最新用工协议或者劳动合同
        QFilter pFilter = new QFilter("protocoltype", "in", new String[] {"1", "2"});
        QFilter initStatusFilter = new QFilter("initstatus", "=", "2");// 过滤初始化的数据
        // The person id comes from the view's own show parameter, not from the record row, so the
        // org cache decides which record's contract is used.
        Long personId =
            HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("person"));
        QFilter personFilter = new QFilter("person", "=", personId);
        logger.info("showContractInfoId-->{},{}", orgId, personId);
        DynamicObject[] dy = BusinessDataServiceHelper.load("hlcm_contractfileemp",
            "protocoltype,id", new QFilter[] {personFilter, cFilter, orgFilter,
                pFilter, initStatusFilter}, "startdate desc", 1);
        return dy;
    }

    @Override
    protected Map<String, Object> defineSpecial(DefineSpecialVo defineSpecialVo) {
        // Adds viewmapcontract and viewshowdialog to the map built by the base class; this
        // override runs when prefixHandlerBeforeBindData calls defineSpecial.
        Map<String, Object> timeMap = super.defineSpecial(defineSpecialVo);
        timeMap.put("viewmapcontract", "viewmapcontract");
        timeMap.put("viewshowdialog", "1");
        return timeMap;
    }

    /**
     * 确认框关闭回调：取消确认后回到查看状态并刷新，修订确认后打开修订页面
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The cancel branch compares the result value as the string "Yes", while the revise branch
        // compares the numeric MessageBoxResult value.
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "cancel")) {
            if (HRStringUtils.equals("Yes", messageBoxClosedEvent.getResultValue())) {
                getView().setStatus(OperationStatus.VIEW);
                // The mutex on the parent view is released before the refresh.
                MutexHelper.release(getView().getParentView());
                getView().invokeOperation("refresh");
            }
        } else if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "do_revise")
            && messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            // The revise page lock is taken first; a non-empty message means it was not acquired,
            // and no form is opened.
            String mutexErrMsg = restrictPageMutex();
            if (HRStringUtils.isNotEmpty(mutexErrMsg)) {
                getView().showErrorNotification(ResManager.loadKDString("已有用户正在新增用工关系记录，请稍后重试。",
                    "LaborRelRecordCardPlugin_2", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("hspm_personrevise");
            try {
                Map<String, Object> paramMap =
                    AttacheHandlerService.getInstance().getPageCustomParam(this.getView().getFormShowParameter(),
                        this.getView().getEntityId());
                String groupName = (String)paramMap.get("groupname");
                Object name = this.getView().getFormShowParameter().getCustomParams().get("name");
                // The caption puts the person's name first and the group name second.
                String caption = String.format(
                    ResManager.loadKDString("%1$s的%2$s修订", "LaborRelRecordCardPlugin_3",
                        "sdk-hr", new Object[0]),
                    name, groupName);
                showParameter.setCaption(caption);
                showParameter.setCustomParam("groupname", groupName);
                showParameter.setCustomParam("name", name);
                showParameter.setCustomParam("formSource", "nodata_from_ermafile");
                showParameter.setCustomParam("entityname", getEntityName());
                // These custom parameters are cast straight to Long; a value of another type
                // throws ClassCastException, which the catch below turns into the data error
                // notification.
                Long employeeId =
                    (Long)this.getView().getFormShowParameter().getCustomParams().get("employee");
                showParameter.setCustomParam("employeeid", employeeId);
                Long erFileId = (Long)this.getView().getFormShowParameter().getCustomParams().get("erfileid");
                showParameter.setCustomParam("ermanfileid", erFileId);
                Long personId = (Long)this.getView().getFormShowParameter().getCustomParams().get("person");
                showParameter.setCustomParam("personid", personId);
                showParameter.setCustomParam("reviseentityname", getOpenPageName());
                // A new hrpi_reviserecord id is generated here and handed to the revise page as
                // reviserecordid.
                long reviseRecordId = ORM.create().genLongId("hrpi_reviserecord");
                showParameter.setCustomParam("reviserecordid", reviseRecordId);
                this.getView().showForm(showParameter);
            } catch (Exception ex) {
                logger.error("EmpJobRelCardPlugin.confirmCallBack.revise.error", ex);
                this.getView().showErrorNotification(
                    ResManager.loadKDString("数据错误，请联系管理员处理。", "LaborRelRecordCardPlugin_4", "hr-hspm-formplugin",
                        new Object[0]));
            }

        }
    }

    /**
     * Locks by person id and revise page name through PersonReviseHelper.doMutex and returns its
     * message unchanged; the caller treats any non-empty text as failure.
     */
    private String restrictPageMutex() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 拿到修订页面标识并加互斥锁
        String reviseEntityName = getOpenPageName();
        Long personId = (Long)customParams.get("person");
        String errMsg = PersonReviseHelper.doMutex(personId, reviseEntityName);
        return errMsg;
    }

    /**
     * The same page name is used for the mutex and for the reviseentityname parameter, so
     * overriding it changes both together.
     */
    protected String getOpenPageName() {
        return "hspm_revlaborrelrecord";
    };

    /**
     * Passed to the revise page as entityname.
     */
    protected String getEntityName() {
        return "hrpi_laborrelrecord";
    };
}
