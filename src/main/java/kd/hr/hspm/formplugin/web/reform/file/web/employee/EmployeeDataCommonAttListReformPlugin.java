/*
 * List plugin for employee data on the reform pages that works with the approval flow. It blocks
 * modify, new, delete and abandon while the person has an entry under audit. For operations under
 * hspm_myermanfilereform it passes the file's ids to the operation, and it registers list rows
 * with the approval cache before packaging. After deletehspm or abandonhspm it updates the cache
 * and refreshes the list, and setFilter hides rows that the pending approval cache marks as
 * deleted.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.common.constants.DynConfigConstants;
import kd.sdk.hr.hspm.common.utils.ApprovalEntityUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

public class EmployeeDataCommonAttListReformPlugin extends HRDataBaseList implements DynConfigConstants {

    private static final Log LOGGER = LogFactory.getLog(EmployeeDataCommonAttListReformPlugin.class);

    /**
     * Operation keys gated by the audit check in beforeItemClick; keys not listed here pass
     * through unchecked.
     */
    private static List operateKeyList = Arrays.asList(new String[]{
            "modify", "new", "deletehspm", "abandonhspm"});

    /**
     * Cancels a gated click when the person already has an entry in an approval flow, after
     * showing a message box with only an OK button.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){
        super.beforeItemClick(evt);
        String key = evt.getOperationKey();
        if (operateKeyList.contains(key)){
            // The person id comes from the reform home page cache, the same source
            // BaseInfoDataEdit uses.
            Long personId = HRJSONUtils.getLongValOfCustomParam(PageCacheUtils.getReformHomePageCache(this.getView()).get("personId"));
            boolean existAuditing = CommonUtil.existAuditingEntry(personId);
            if (existAuditing){
                String msg = ResManager.loadKDString("已存在流程中的审批单据，不允许操作。",
                        "EmployeeDataEdit_0", "sdk-hr", new Object[0]);
                this.getView().showConfirm(msg, MessageBoxOptions.OK);
                // Cancelling the click here stops the operation from running at all.
                evt.setCancel(true);
            }
        }
    }

    /**
     * Runs only for operations started under the hspm_myermanfilereform home page. It passes the
     * file's person, employee, cmpemp and depemp ids, plus the file view id, to the operation as
     * option variables.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String formId = PageCacheUtils.getHomePage(this.getView()).getFormShowParameter().getFormId();
        if("hspm_myermanfilereform".equals(formId)){
            DynamicObject fileView = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getDynamicObject("fileview");
            // The ids are read as strings from the home page's ermanfile, which must be set;
            // person must also parse as a long.
            String person = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getDynamicObject("ermanfile").getString("person.id");
            // person is also stored on this view as a Long custom parameter.
            this.getView().getFormShowParameter().setCustomParam("person",Long.parseLong(person));
            String employee = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getDynamicObject("ermanfile").getString("employee.id");
            String cmpemp = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getDynamicObject("ermanfile").getString("cmpemp.id");
            String depemp = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getDynamicObject("ermanfile").getString("depemp.id");
            FormOperate source = (FormOperate)args.getSource();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("person",person);
            operateOption.setVariableValue("employee",employee);
            operateOption.setVariableValue("cmpemp",cmpemp);
            operateOption.setVariableValue("depemp",depemp);
            // When no fileview is linked, cnfid is sent as "0", so the variable is always present.
            if (fileView !=null){
                operateOption.setVariableValue("cnfid",String.valueOf(fileView.getPkValue()));
            }else{
                operateOption.setVariableValue("cnfid","0");
            }
            // The option is attached to the FormOperate that raised this event.
            source.setOption(operateOption);
        }
    }

    /**
     * Passes the event and the parent view's form id to ApprovalEntityUtils.setCacheValueToList
     * before rows are packaged.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        String formId = this.getView().getParentView().getFormShowParameter().getFormId();
        ApprovalEntityUtils.setCacheValueToList(e, formId, this.getView());
    }

    /**
     * Post-processes the two approval-aware operations and refreshes the list after both; other
     * keys do nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        switch (operateKey){
            case "deletehspm":
                // Delete bookkeeping runs only on success, but the list is refreshed in either
                // case.
                if(operationResult.isSuccess()){
                    CommonUtil.afterDelete(operationResult, this.getView());
                }
                this.getView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView());
                break;
            case "abandonhspm":
                // Abandon cache handling runs whatever the result. The synchronized cache is then
                // written to the database before the refresh reloads the list.
                CommonUtil.cacheDealAfterAbandon(operationResult, this.getView());
                ApprovalHelper.updateSyncCacheToDataBase(this.getView());
                this.getView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * Leaves out rows that the group's pending approval cache marks as deleted, unless the parent
     * page cache marks a reject.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<String, Object> tabList = ApprovalEntityUtils.getTabList(this.getView());
        // A missing groupname becomes the text "null" through String.valueOf.
        String groupname = String.valueOf(tabList.get("groupname"));
        String cacheValue = this.getGroupAuditCacheValue(groupname);
        // When the group has no cached entry, no extra filter is added.
        if(!HRStringUtils.isNotEmpty(cacheValue)){ return; }
        // The cache holds a JSON list of maps, and only dataid and isdel are read from each one.
        List<Map<String, Object>> groupFields = (List)SerializationUtils.fromJsonString(cacheValue, List.class);
        if (CollectionUtils.isEmpty(groupFields)){ return; }
        //待审批缓存中已删除的数据不在列表中显示
        HashSet<Object> deleteIds = Sets.newHashSetWithExpectedSize(groupFields.size());
        for (Map<String, Object> map : groupFields) {
            Object dataIdCache = map.get("dataid");
            // Only a Boolean TRUE counts as deleted; a string "true" or a missing flag does not.
            if (Boolean.TRUE.equals(map.get("isdel"))) {
                deleteIds.add(dataIdCache);
            }
        }
        // is_reject is read from the parent page cache; a missing value parses to false, so
        // filtering still applies.
        Boolean isExist = Boolean.valueOf((String) this.getView().getParentView().getPageCache().get("is_reject"));
        if (CollectionUtils.isNotEmpty(deleteIds) && !isExist){
            // Example: the cache [{dataid:101,isdel:true},{dataid:102,isdel:false}] gives the
            // filter id not in {101}, so row 101 is hidden and 102 stays. The custom filter list
            // is replaced by this single filter.
            e.setCustomQFilters(Collections.singletonList(new QFilter("id", "not in", deleteIds)));
        }
    }

    /**
     * Looks up the group's pending approval cache in the parent view's page cache under the group
     * name plus -entrycache, for example g1-entrycache for group g1. Returns null when the group
     * name is empty, there is no parent view, or the parent cache is empty.
     */
    private String getGroupAuditCacheValue(String groupName) {
        if (HRStringUtils.isEmpty(groupName) || this.getView().getParentView() == null) { return null; }
        Map<String, String> allCache = this.getView().getParentView().getPageCache().getAll();
        if (allCache != null && !allCache.isEmpty()) {
            return allCache.get(groupName + "-entrycache");
        }
        return null;
    }
}
