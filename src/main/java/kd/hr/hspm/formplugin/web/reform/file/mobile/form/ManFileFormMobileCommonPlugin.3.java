/*
 * Supports the mobile edit pages of an employee file and relies on the home page's page cache,
 * reached through PageCacheUtils, for all shared state. Before a save or delete, it copies the
 * person, employee, department and company employment ids and the file view id from that cache
 * into the operation's variables. After a successful save, abandon or delete, it activates the
 * home page tab that owns this form, pushes the change to the client and closes the page. The
 * cache key "<groupname>-entrycache" holds a JSON list of pending change entries. The abandon
 * helpers read, trim or drop that list, and getAbandonTips reads it to build a confirmation text.
 * Other methods check edit or add permissions and look up the boid of the record being edited.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;
import kd.sdk.hr.hspm.common.constants.DynConfigConstants;
import kd.sdk.hr.hspm.common.constants.ScheduleDrawConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.reform.ManFileFormMobHelper;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;

/**
 * Plugin for mobile employee-file forms; the constant interfaces it implements supply shared keys,
 * and the upload and F7 listener interfaces are implemented but not overridden here.
 */
public class ManFileFormMobileCommonPlugin extends AbstractMobFormPlugin
    implements AfterF7SelectListener, DynConfigConstants, ScheduleDrawConstants, UploadListener {

    private static final Log logger = LogFactory.getLog(ManFileFormMobileCommonPlugin.class);
    /**
     * Map parsed from the "params" custom parameter, or "expParams" for the two education forms;
     * isSingleTable, getAbandonTips and abandon each overwrite it, so it reflects whichever of
     * them ran last.
     */
    protected Map<String, Object> tabList = null;
    /**
     * Operation key compared in checkPerm; an edit click always selects the edit permission item,
     * whatever the page status.
     */
    protected static String BTN_EDIT = "btn_edit";
    /** 页面唯一标识 */
    protected static String PAGE_ID = "pageid";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the three persistence operations get the context variables; any other operation
        // passes through with just the superclass handling.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("savehspm".equals(operateKey) || "deletehspm".equals(operateKey)
            || "saveandaddcert".equals(operateKey)) {
            String person;
            String employee;
            String depEmp;
            String cmpEmp;
            String fileViewId;
            // Each value is read from the home page cache as a string and passed on unchanged, so
            // a key missing from the cache reaches the operation as null.
            person = PageCacheUtils.getHomePageCache(super.getView()).get("person");
            employee = PageCacheUtils.getHomePageCache(super.getView()).get("employee");
            depEmp = PageCacheUtils.getHomePageCache(super.getView()).get("depemp");
            cmpEmp = PageCacheUtils.getHomePageCache(super.getView()).get("cmpemp");
            fileViewId = PageCacheUtils.getHomePageCache(super.getView()).get("fileview");
            OperateOption option = formOperate.getOption();
            option.setVariableValue("person", person);
            option.setVariableValue("employee", employee);
            option.setVariableValue("cmpemp", cmpEmp);
            option.setVariableValue("depemp", depEmp);
            // The operation always receives a cnfid: the cached file view id, or the string "0"
            // when none is cached.
            if (HRStringUtils.isNotEmpty(fileViewId)) {
                option.setVariableValue("cnfid", fileViewId);
            } else {
                option.setVariableValue("cnfid", "0");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The follow-up runs only when the result is non-null and successful; a failed operation
        // leaves the page open with its edits intact.
        if ("savehspm".equals(operateKey) && Objects.nonNull(operationResult)
            && operationResult.isSuccess()) {
            // Only a save shows a notification; abandon and delete go straight to the shared
            // follow-up.
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "", "", new Object[0]));
            treatAfterDoOperation();
        } else if ("abandonhspm".equals(operateKey) && Objects.nonNull(operationResult)
            && operationResult.isSuccess()) {
            treatAfterDoOperation();
        } else if ("deletehspm".equals(operateKey) && Objects.nonNull(operationResult)
            && operationResult.isSuccess()) {
            treatAfterDoOperation();
        }
    }

    /**
     * 操作成功后激活首页中单据所属的页签，同步首页并关闭当前页面
     */
    private void treatAfterDoOperation() {
        // 重置模型的数据变更标记
        getModel().setDataChanged(false);
        // The form id of this page is the lookup key for finding which tab group on the home page
        // the bill belongs to.
        String billFormId = getView().getFormShowParameter().getFormId();
        IFormView homeView = PageCacheUtils.getHomePage(getView());
        // 获取单据归属分组页签
        String tabPageKey = ManFileFormMobHelper.getTabPageKeyByBillFormId(homeView, billFormId);
        // 激活页签
        activeTabPageByKey(homeView, tabPageKey);
        // The order matters: the tab is activated on the home view first, then that view's pending
        // actions are sent to the client, and only then is this page closed; closing first would
        // lose the tab switch.
        getView().sendFormAction(homeView);
        getView().close();
    }

    /**
     * 激活页签(移动端)
     */
    private void activeTabPageByKey(IFormView homeView, String tabPageKey) {
        // An empty key means no owning tab was found, and the home page keeps its current tab.
        if (HRStringUtils.isNotEmpty(tabPageKey)) {
            // Expects the home page to contain a Tab control with key "tabap"; the cast fails if
            // that key names another control type.
            Tab baseTab = homeView.getControl("tabap");
            baseTab.activeTab(tabPageKey);
        }
    }

    /**
     * 判断父页面是否为 hss_businessoffice
     */
    public static boolean isOldHss(FormShowParameter formShowParameter) {
        // Comparing from the literal side makes a null parent form id give false instead of
        // throwing.
        boolean isOldHss = "hss_businessoffice".equals(formShowParameter.getParentFormId());
        return isOldHss;
    }

    /**
     * Copies the file's related ids as longs via reference paths such as "person.id", plus the
     * name and the file's own id; erFileDy must be non-null and loaded with these properties.
     */
    public static void setCustomParams(FormShowParameter showParameter, DynamicObject erFileDy) {
        showParameter.setCustomParam("person", erFileDy.getLong("person.id"));
        showParameter.setCustomParam("employee", erFileDy.getLong("employee.id"));
        showParameter.setCustomParam("depemp", erFileDy.getLong("depemp.id"));
        showParameter.setCustomParam("cmpemp", erFileDy.getLong("cmpemp.id"));
        showParameter.setCustomParam("empentrel", erFileDy.getLong("empentrel.id"));
        showParameter.setCustomParam("empposrel", erFileDy.getLong("empposrel.id"));
        showParameter.setCustomParam("name", erFileDy.getString("name"));
        showParameter.setCustomParam("erfileid", erFileDy.getLong("id"));
    }

    /**
     * Builds the confirmation text for abandoning a pending change by finding this page's entries
     * in the group's entry cache.
     */
    private String getAbandonTips() {
        String tabInfo = (String)getView().getFormShowParameter().getCustomParam("params");
        tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
        // 移动问题：教育经历，获取tabInfo从expParams 中
        if (getView().getEntityId().equals("hspm_pereduexp_mdg") || getView().getEntityId().equals("hspm_pereduexp_pdg")) {
            String tabInfoNew = (String)getView().getFormShowParameter().getCustomParam("expParams");
            tabList = SerializationUtils.fromJsonString(tabInfoNew, Map.class);
        }
        String groupName = (String)tabList.get("groupname");
        // The cache key joins the group name and "entrycache"; for group name "edu" it is
        // "edu-entrycache".
        String entrycache = PageCacheUtils.getHomePageCache(getView()).get(groupName + "-" + "entrycache");
        // A missing cache means the pending changes are no longer known, so the method throws
        // instead of building an empty message.
        if (HRStringUtils.isEmpty(entrycache)) {
            throw new KDBizException(ResManager.loadKDString("操作失败，数据已经过期,请重新刷新页面。", "AbstractElyCardEdit_0",
                "hr-hspm-formplugin", new Object[0]));
        }
        String entityName = "";
        Long dataId = 0L;
        boolean isSingleTable = isSingleTable();
        // In multi-row groups an entry must match both the record id from "pkid" and the entity
        // named by the first field of the first group; single-row groups match every entry.
        if (!isSingleTable) {
            List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(tabList);
            if (!CollectionUtils.isEmpty(groups)
                && !CollectionUtils.isEmpty(ParamAnalysisUtil.getFields(groups.get(0)))) {
                entityName = (String)ParamAnalysisUtil.getFields(groups.get(0)).get(0).get("pnumber");
            }
            String pkStr = (String)getView().getFormShowParameter().getCustomParam("pkid");
            // A missing "pkid" becomes 0, which matches no cached dataid unless an entry stores 0.
            dataId = Long.parseLong(pkStr == null ? "0" : pkStr);
        }
        List<Map<String, Object>> groupFields = SerializationUtils.fromJsonString(entrycache, List.class);
        boolean isNew = false;
        StringBuilder updateFields = new StringBuilder();
        for (Map<String, Object> map : groupFields) {
            boolean matchEduCert = false;
            // 教育经历需要特殊处理证书与教育经历的dataid处理
            if ("hrpi_pereduexpcert".equals(map.get("entityName"))) {
                Object dataIdDB = BusinessUtils.getEduexpByEduCertId((Long)map.get("dataid"));
                matchEduCert = dataId != null && dataId.equals(dataIdDB);
            }
            // 匹配分组（单条）和匹配分组id日志id（多条）
            if (isSingleTable || matchEduCert || (dataId != null && dataId.equals(map.get("dataid"))
                && entityName != null && entityName.equals(map.get("entityName")))) {
                // Any matching entry marked new wins at once, and the delete wording is returned,
                // because abandoning a new row removes it entirely.
                if (Boolean.TRUE.equals(map.get("isnew"))) {
                    isNew = true;
                    break;
                }

                // 可能存在多个更新字段
                if (updateFields.length() > 0) {
                    updateFields.append("、");
                }
                updateFields.append(String.format("\"%s\"", map.get("displayname")));
            }
        }

        if (isNew) {
            return ResManager.loadKDString("选择“放弃”后，该行数据将被删除，确定要放弃新增当前数据吗？", "AbstractElyCardEdit_3", "sdk-hr",
                new Object[0]);
        } else {
            return String.format(
                ResManager.loadKDString("选择“放弃”后，%s将恢复为提交审核前的生效数据，确定要放弃？", "AbstractElyCardEdit_4",
                    "sdk-hr", new Object[0]),
                updateFields.toString());
        }
    }

    /**
     * Returns true when allowed; on denial it shows the no-permission notification and returns
     * false, so callers only need to stop.
     */
    protected boolean checkPerm(String opKey) {
        boolean isSingleTable = isSingleTable();
        if (notNeedCheckPerm(isSingleTable)) {
            return true;
        }
        // 卡片操作权限 单条编辑权限 多条新增权限
        String permItemId = null;
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Edit clicks, edit status and single-row groups all need the edit permission item;
        // add-new status needs the add permission item; any other status sets no item and passes.
        if (BTN_EDIT.equals(opKey) || OperationStatus.EDIT == status || isSingleTable) {
            permItemId = "4715a0df000000ac";
        } else if (OperationStatus.ADDNEW == status) {
            permItemId = "47156aff000000ac";
        }

        // The check runs against this page's entity in the "hssc" app, using the view for context.
        if (permItemId != null && !CommonUtil.hasPerm(getView().getEntityId(), permItemId, "hssc", getView())) {
            getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
            return false;
        }
        return true;
    }

    /**
     * The result depends only on whether the home page was opened from "hss_businessoffice"; a
     * missing home page gives false, so the check goes ahead.
     */
    protected boolean notNeedCheckPerm(boolean isSingleTable) {
        IFormView home = PageCacheUtils.getHomePage(getView());
        // 首页的父页面为 hss_businessoffice 时不需要进行权限判断
        return home != null && "hss_businessoffice".equals(home.getFormShowParameter().getParentFormId());
    }

    /**
     * Re-parses the tab info on every call and stores it in tabList, then asks InfoGroupHelper
     * whether the mapped form is a single-row template.
     */
    public boolean isSingleTable() {
        String tabInfo = (String)getView().getFormShowParameter().getCustomParam("params");
        tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
        // 移动问题：教育经历，获取tabInfo从expParams 中
        if (getView().getEntityId().equals("hspm_pereduexp_mdg") || getView().getEntityId().equals("hspm_pereduexp_pdg")) {
            String tabInfoNew = (String)getView().getFormShowParameter().getCustomParam("expParams");
            if (HRStringUtils.isNotEmpty(tabInfoNew)) {
                tabList = SerializationUtils.fromJsonString(tabInfoNew, Map.class);
            }
        }
        String mappingFormId = ParamAnalysisUtil.getMappingFormId(tabList);
        boolean isSingleTable = InfoGroupHelper.isSingleRowTpl(mappingFormId);
        return isSingleTable;
    }

    /**
     * Abandons the current pending bill and refreshes the relevant views; it does nothing when
     * there is no current entry.
     */
    private void abandon() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String tabInfo = (String)formShowParameter.getCustomParam("params");
        tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(getView());
        if (currentEntry == null || currentEntry.length == 0) {
            return;
        }
        // Only bills whose first entry has status "G" are handled; any other status returns
        // silently.
        if (currentEntry[0].getString("billstatus").equals("G")) {
            dataDealAfterAbandon(tabList);
            // PC file pages get a transient notification, while mobile pages get an image-and-text
            // message.
            if (BusinessUtils.isPCFilePage(getView().getEntityId())) {
                getView()
                    .showSuccessNotification(ResManager.loadKDString("放弃成功", "AbstractMobileFormDrawEdit_9",
                        "sdk-hr", new Object[0]));
            } else {
                getView().showMessage(
                    ResManager.loadKDString("放弃成功", "AbstractMobileFormDrawEdit_9", "sdk-hr", new Object[0]), "",
                    MessageTypes.ImageWithText_m);
            }

            // On mobile, a single-row group is shown by a view embedded in the home page; its page
            // id is cached under mappingFormid + targetkey + "pageid", and that view is refreshed
            // and pushed before this page closes.
            if (getView() instanceof IMobileView) {
                if (isSingleTable()) {
                    String pageId =
                        PageCacheUtils.getHomePageCache(getView()).get((String)tabList.get("mappingFormid")
                            + (String)tabList.get("targetkey") + PAGE_ID);
                    IFormView viewInHome = getView().getView(pageId);
                    viewInHome.updateView();
                    getView().sendFormAction(viewInHome);
                    getView().close();
                } else {
                    // For multi-row groups the page is switched to view state, "cus_status" is
                    // marked, and the parent view is refreshed and pushed before this page closes.
                    getView().setStatus(OperationStatus.VIEW);
                    getView().getFormShowParameter().setCustomParam("cus_status", "cus_view");
                    getView().getParentView().updateView();
                    getView().sendFormAction(getView().getParentView());
                    getView().close();
                }
            } else {
                // Non-mobile pages stay open and are simply redrawn in view state.
                getView().setStatus(OperationStatus.VIEW);
                getView().getFormShowParameter().setCustomParam("cus_status", "cus_view");
                getView().updateView();
            }
        }

    }

    /**
     * 放弃后清理分组缓存，并在没有审批字段时废弃当前单据
     */
    private void dataDealAfterAbandon(Map<String, Object> tabList) {
        // A missing "pkid" parses as 0, which tells removeCacheAfterAbandon to drop the whole
        // group cache.
        String customParam = (String)getView().getFormShowParameter().getCustomParam("pkid");
        Long pkid = Long.parseLong(customParam == null ? "0" : customParam);
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(getView());
        // The cache is read before removeCacheAfterAbandon runs, so the staleness check below sees
        // the value as it was before this abandon changed it.
        String entrycache =
            PageCacheUtils.getHomePageCache(getView()).get(tabList.get("groupname") + "-" + "entrycache");

        removeCacheAfterAbandon(pkid, tabList);

        // Missing cache, no current entry or a status other than "G" means the page is stale; the
        // error is shown after the cache has already been trimmed.
        if (HRStringUtils.isEmpty(entrycache) || (currentEntry == null || currentEntry.length == 0)
            || !"G".equals(currentEntry[0].getString("billstatus"))) {
            getView().showErrorNotification(ResManager.loadKDString("操作失败，数据已经过期，请重新刷新页面。",
                "AbstractElyCardEdit_0", "sdk-hr", new Object[0]));
            return;
        }
        // 没有审批字段时才废弃单据
        if (ApprovalHelper.getAuditFieldMap(PageCacheUtils.getHomePage(getView())).size() == 0) {
            // 废弃单据
            boolean fail = false;
            try {
                // Runs the "discard" operation locally on the first current entry with default
                // options; a null or unsuccessful result is logged and sets the failure flag.
                OperationResult operationResult = new OperationServiceImpl().localInvokeOperation("discard",
                    new DynamicObject[] {currentEntry[0]}, OperateOption.create());
                if (operationResult == null || !operationResult.isSuccess()) {
                    logger.error("discard operationResult:", operationResult);
                    fail = true;
                }
            } catch (Exception ex) {
                logger.error("discard ex:", ex);
            }
            if (fail) {
                getView().showErrorNotification(ResManager.loadKDString("放弃单据操作失败，请刷新页面重试。",
                    "AbstractElyCardEdit_2", "sdk-hr", new Object[0]));
                return;
            }
            // The cached "submitVerson" entry is removed only after a successful discard path.
            PageCacheUtils.getHomePageCache(getView()).remove("submitVerson");
        }
    }

    /**
     * Removes this record's entries from the group entry cache and then persists the cache through
     * ApprovalHelper; an IOException is logged and not rethrown.
     */
    private void removeCacheAfterAbandon(Long pkid, Map<String, Object> tabList) {
        try {
            if (pkid != 0) {
                // 获取证书id
                List<Long> certIdList = BusinessUtils.getCertIds(getView(), pkid);
                String entrycache =
                    PageCacheUtils.getHomePageCache(getView()).get(tabList.get("groupname") + "-" + "entrycache");
                List<HashMap<String, Object>> collection = new ArrayList<>();
                if (HRStringUtils.isNotEmpty(entrycache)) {
                    collection = (List<HashMap<String, Object>>)JSONUtils.cast(entrycache, List.class);
                    Iterator<HashMap<String, Object>> cacheIterator = collection.iterator();
                    while (cacheIterator.hasNext()) {
                        HashMap<String, Object> hashMap = cacheIterator.next();

                        // An entry is dropped when its groupnumber equals targetkey and its dataid
                        // is pkid or one of the certificate ids; with pkid 100, certificates [200]
                        // and entries 100, 200 and 300 in that group, only 300 remains.
                        if (hashMap.get("groupnumber").equals(tabList.get("targetkey"))
                            && (hashMap.get("dataid").equals(pkid) || certIdList.contains(hashMap.get("dataid")))) {
                            cacheIterator.remove();
                        }
                    }

                    // An emptied list removes the key entirely instead of storing an empty JSON
                    // array, so later readers see a missing cache.
                    if (collection.size() == 0) {
                        // 审核缓存
                        PageCacheUtils.getHomePageCache(getView())
                            .remove(tabList.get("groupname") + "-" + "entrycache");
                    } else {
                        PageCacheUtils.getHomePageCache(getView()).put(tabList.get("groupname") + "-" + "entrycache",
                            JSONUtils.toString(collection));
                    }
                }
            } else {
                // With pkid 0 there is no record to filter by, so the group's whole entry cache is
                // removed.
                PageCacheUtils.getHomePageCache(getView()).remove(tabList.get("groupname") + "-" + "entrycache");
            }
            // 将缓存持久化到数据库
            ApprovalHelper.updateSyncCacheToDataBase(getView());
        } catch (IOException e) {
            logger.error("removeCacheAfterAbandon", e);
        }
    }

    /**
     * 获取当前页面数据的boid
     */
    protected Long getDataId(final String origPageId, List<DrawFormFieldDto> drawList) {
        // Returns the boid of the current version of the record shown, or 0 when none is found.
        Long boid = 0L;
        String pkId = (String)getView().getFormShowParameter().getCustomParam("pkid");
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        // The classification's main key names both the custom parameter and the reference field
        // that identify the owner, such as a person or employee.
        String personType = PersonModelUtil.getClassification(origPageId).getMainKey();

        HRBaseServiceHelper helper = new HRBaseServiceHelper(origPageId);
        final DynamicObject dynamicObject;
        // With a "pkid", the current version with that id is queried; certificate pages without
        // one skip straight to the certificate lookup.
        if (!HRStringUtils.isEmpty(pkId)) {
            QFilter idFilter = new QFilter("id", "=", Long.parseLong(pkId));
            dynamicObject = helper.queryOne("id,boid", new QFilter[] {qFilter, idFilter});
        } else if ("hrpi_pereduexpcert".equals(origPageId)) {
            dynamicObject = null;
        } else {
            Long id = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam(personType));
            if (id != null && id == 0) {
            }
            // Without a "pkid", the record is the current version with data status "1" that
            // belongs to the owner id from the custom parameter.
            QFilter statusFilter = new QFilter("datastatus", "=", "1");
            dynamicObject = helper.queryOne("id,boid",
                new QFilter[] {qFilter, statusFilter, new QFilter(personType + ".id", "=", id)});
        }

        // A found record returns its boid; otherwise getEduCertId either finds a certificate boid
        // or returns 0.
        if (dynamicObject != null) {
            boid = (Long)dynamicObject.get("boid");
            return boid;
        }
        // 教育经历证书对应的boid
        return getEduCertId(origPageId, drawList, pkId);
    }

    /**
     * 获取教育经历证书对应记录的boid，不存在时返回0
     */
    private Long getEduCertId(final String origPageId, List<DrawFormFieldDto> drawList, String pkId) {
        // Any other entity returns 0, as does an empty or null drawList.
        if ("hrpi_pereduexpcert".equals(origPageId)) {
            HRBaseServiceHelper certHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");
            QFilter VersionFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter statusFilter =
                new QFilter("datastatus", "in", new String[] {"1", "-3"});

            if (drawList != null && drawList.size() > 0) {
                // The certificate type id is the second "-" separated part of the first field key;
                // "cert-123" gives 123, and a key without "-" throws.
                Long id = Long.parseLong(drawList.get(0).getField().split("-")[1]);
                QFilter certtypeFilter = new QFilter("certtype.id", "=", id);
                // Matches the current version of that certificate type under the education record
                // from pkid, or under 0 when pkid is empty, with data status "1" or "-3".
                DynamicObject certDy = certHelper.loadDynamicObject(new QFilter[] {certtypeFilter,
                    new QFilter("pereduexp", "=", Long.parseLong(HRStringUtils.isNotEmpty(pkId) ? pkId : "0")),
                    VersionFilter, statusFilter});
                if (certDy != null) {
                    return certDy.getLong("boid");
                }
            }
        }
        return 0L;
    }

}
