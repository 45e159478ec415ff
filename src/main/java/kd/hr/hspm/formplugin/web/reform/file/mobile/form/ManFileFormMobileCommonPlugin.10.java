/*
 * Deletes one personnel record from a mobile form and keeps the approval bill and the page-cache
 * copy of pending changes consistent with the deletion. delData reads the record when needed and
 * merges attachment group fields into the tab parameters. It lets ApprovalHelper intercept the
 * delete, then runs the deletion and, on success, cascades to education certificates, person sync,
 * change records, approval cleanup and attachments. Approval cleanup goes through
 * handleApprovalDataAfterDelete, which picks abandon (edits the bill and cache) or
 * deleteApprovalCache (cache only). The home page cache key "<groupname>-entrycache" holds a JSON
 * list of pending entries that both paths rewrite, and both finish by syncing that cache to the
 * database.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

import com.google.common.collect.Maps;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.constants.DynConfigConstants;
import kd.sdk.hr.hspm.common.constants.ScheduleDrawConstants;
import kd.sdk.hr.hspm.common.enums.PersonModelClassificationEnum;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;

/**
 * Mobile form plugin for personnel file pages. Handles deleting records, clearing their
 * approval cache entries, and withdrawing or updating the in-process approval bill.
 */
public class ManFileFormMobileCommonPlugin extends AbstractMobFormPlugin implements AfterF7SelectListener, DynConfigConstants, ScheduleDrawConstants, UploadListener {
    /**
     * Shared logger; used only to record a failed withdraw when an emptied approval bill is
     * withdrawn.
     */
    private static final Log logger = LogFactory.getLog(ManFileFormMobileCommonPlugin.class);
    // 当前页面tab的参数
    protected Map<String, Object> tabList = null;
    // 审批单
    private static final HRBaseServiceHelper INFOAPPROVAL_HELPER = new HRBaseServiceHelper("hspm_infoapproval");

    /**
     * 删除时的相关处理规则
     * 1. 子明细分录处理（学历删除 -> 学历证书）
     * 2. 删除时的相关同步联动处理
     * 3. 删除时的审批流处理（1. 是否需要审批 2. 是否要进行删除缓存规则处理、或者弃审作废处理）
     * 4. 删除后的附件删除
     */
    public Tuple<Boolean, Boolean> delData(String ormId, Long dataId) {
        AttacheHandlerService attacheHandlerService = AttacheHandlerService.getInstance();
        // The classification decides whether the record is loaded before deletion; only attached
        // entities and hrpi_empjobrel are read up front.
        PersonModelClassificationEnum classification = PersonModelUtil.getClassification(ormId);
        // Stays null for other entities, which later skips the change-record message after a
        // successful delete.
        DynamicObject dyArr = null;
        // 人员附属实体或任职经历，删除前先查出当前数据
        if (PersonModelClassificationEnum.PERATTACHED == classification || "hrpi_empjobrel".equals(ormId)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ormId);
            // 查询出当前删除数据
            dyArr = serviceHelper.loadSingle(dataId);
            // A missing row is treated as already deleted, so the result is (true, true) and no
            // approval or attachment work runs.
            if (dyArr == null) {
                return Tuple.create(true, true);
            }
        }
        // Reassigns the shared tabList field, so later helpers in this class see the current tab
        // parameters.
        tabList = ParamAnalysisUtil.getParams(this.getView().getFormShowParameter());
        String attachParamsStr = this.getView().getPageCache().get("attachParams");
        // Only attachment pages store attachParams; without it the tab groups are passed on
        // unchanged.
        if (HRStringUtils.isNotEmpty(attachParamsStr)) {
            Map<String, Object> attachParams =
                SerializationUtils.fromJsonString(this.getView().getPageCache().get("attachParams"), Map.class);
            // 如果是附件页面，则放入分组字段
            List<Map<String, Object>> groupsListForAttach = (List<Map<String, Object>>)attachParams.get("groups");
            // Builds a map from group name to the attachment field for that group.
            Map<String, Object> nameVsFieldsMap = Maps.newHashMapWithExpectedSize(16);
            for (Map<String, Object> attachFieldMap : groupsListForAttach) {
                // Only the first entry of each attachment group's fields list is carried over, so
                // that list must be non-empty.
                Object fields = ((List)attachFieldMap.get("fields")).get(0);
                String name = (String)attachFieldMap.get("gname");
                nameVsFieldsMap.put(name, fields);
            }
            List<Map<String, Object>> groupsListForAll = (List<Map<String, Object>>)tabList.get("groups");
            // Appends each matching attachment field to the same-named group in tabList, which
            // mutates the map handed to dealAuditBeforeDel below.
            for (Map<String, Object> attachFieldMap : groupsListForAll) {
                String name = (String)attachFieldMap.get("gname");
                Object attachField = nameVsFieldsMap.get(name);
                // Groups with no attachment counterpart are left as they are.
                if (Objects.nonNull(attachField)) {
                    ((List)attachFieldMap.get("fields")).add(attachField);
                }
            }
        }
        // 删除之前先走审批流删除缓存机制
        if (ApprovalHelper.dealAuditBeforeDel(this.getView(), ormId, dataId, dyArr, tabList)) {
            // When the approval helper has taken over the delete, nothing is removed here and the
            // result is (true, false).
            return Tuple.create(true, false);
        }
        // 删除之前，查找出personIds，用于后续调用
        Long personId =
            HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        // A single-entry map keys the deleted id to the person taken from the form's custom
        // parameter.
        Map<Long, Long> pkPersonIdMap = new HashMap(16);
        pkPersonIdMap.put(dataId, personId);
        // Must run before invokeDel, because it works out which persons need syncing from data
        // that still exists.
        List<Long> personIds =
            AttacheHandlerService.getInstance().validateSyncFieldsDelChange(ormId, pkPersonIdMap);
        // Deletes only this record; the certificate cascade and follow-up steps run only if the
        // result reports success.
        Map<String, Object> resultMap =
            attacheHandlerService.invokeDel(Collections.singletonList(dataId), ormId, true);
        // 删除成功后的结果处理，包括（1. 删除子表数据处理；2. 删除关联实体对应的数据处理 3.删除关联的同步数据）
        if (AttacheHandlerService.isSuccess(resultMap)) {
            // 删除其学历证书，包括缓存和审批流里面的。
            if ("hrpi_pereduexp".equals(ormId)) {
                // Deleting an education record also deletes its certificates, both from master
                // data and from approval data.
                List<Long> eudCertIds = BusinessUtils.getEduCertIdByEduId(dataId);
                if (!CollectionUtils.isEmpty(eudCertIds)) {
                    // 主数据中删除
                    attacheHandlerService.invokeDel(eudCertIds, "hrpi_pereduexpcert", true);
                    // Certificates are cleaned one by one, so each is checked against the bill or
                    // cache separately.
                    for(Long eudCertId : eudCertIds) {
                        // 审批流中删除
                        handleApprovalDataAfterDelete("hrpi_pereduexpcert", eudCertId);
                    }
                }
            }
            // 如果删除成功，则同步到人员主岗等数据
            if (personIds != null && personIds.size() > 0) {
                // Skipped when the validation returned null or an empty list.
                AttacheHandlerService.getInstance().sendChangeInfoSyncToSysUser(personIds);
            }
            // Only records loaded before deletion can be sent as deleted-record change info.
            if (dyArr != null) {
                // 发送删除记录的变动信息
                String realFormId =
                    AttacheHandlerService.getInstance().getRealFormId(this.getView(), "pagenumber", false);
                AttacheHandlerService.getInstance().sendHpfsChgDeleteRecord(new DynamicObject[] {dyArr}, ormId,
                    realFormId);
            }
            // 删除缓存数据
            handleApprovalDataAfterDelete(ormId, dataId);
            // 删除关联的附件
            attacheHandlerService.removeAllAttachment(ormId, dataId);
            // (true, true) means the record was deleted and all follow-up steps ran.
            return Tuple.create(true, true);
        }
        // (false, false) means the delete call reported failure and no follow-up work was done.
        return Tuple.create(false, false);
    }

    /**
     * 删除数据后对应的缓存及审批流数据处理
     * @param ormId 待处理的实体
     * @param id 主数据id
     */
    private void handleApprovalDataAfterDelete(String ormId, Long id) {
        Long personId =
            HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        // Looks up the person's in-process workflow bill, which decides between withdrawing the
        // entry and editing only the cache.
        DynamicObject bill = ApprovalHelper.getInProcessWorkFlowBill(personId);
        // 审批流中审批中，且存在当前实体数据，就走弃审作废
        if (bill != null && "G".equals(bill.getString("billstatus")) && existAuditCache(bill, ormId, id)) {
            // Abandon is chosen only when the bill has status "G" and contains an entry for this
            // entity and id; otherwise only the cache entry is removed.
            abandon(ormId, id);
        } else {
            deleteApprovalCache(ormId, id);
        }
        // 更新缓存到数据库中
        ApprovalHelper.updateSyncCacheToDataBase(this.getView());
    }

    /**
     * @description 数据弃审作废
     * @param ormId 实体
     * @param dataId 数据id
     * @return boolean
     */
    protected boolean abandon(String ormId, Long dataId) {
        Map<String, Object> tabList = ParamAnalysisUtil.getParams(this.getView().getFormShowParameter());
        String groupName = (String)tabList.get("groupname");
        // Null when there is no parent view or no group name, which sends abandon straight to the
        // error branch.
        String cacheValue = this.getGroupAuditCacheValue(groupName);
        // Cast directly to Long here, while the other methods convert the parameter through
        // HRJSONUtils.
        Long personId = (Long)this.getView().getFormShowParameter().getCustomParam("person");
        DynamicObject bill;
        // 0.  查人员找流程单，且流程单存在，且流程单状态为审批中
        if (!HRStringUtils.isEmpty(cacheValue) && (bill = ApprovalHelper.getInProcessWorkFlowBill(personId)) != null
            && "G".equals(bill.getString("billstatus"))) {
            // 是否存在该数据
            boolean exist = false;
            // The bill's entry collection is edited in place; its final size decides between
            // updating the bill and withdrawing and deleting it.
            DynamicObjectCollection entity = bill.getDynamicObjectCollection("entryentity");
            // 1. 删除缓存中的
            List<Map<String, Object>> groupFields = SerializationUtils.fromJsonString(cacheValue, List.class);
            if (!CollectionUtils.isEmpty(groupFields)) {
                // 2. 删除审批流数据中的
                String firstGroupNum = (String)tabList.get("targetkey");
                Iterator<Map<String, Object>> iterator = groupFields.iterator();
                while (iterator.hasNext()) {
                    Map<String, Object> map = iterator.next();
                    // A cache item matches only when both its dataid and its entityName equal the
                    // deleted record's values.
                    if (dataId.equals(map.get("dataid")) && ormId.equals(map.get("entityName"))) {
                        // 2.1 删除审批流中的
                        for (DynamicObject dynamicObject : entity) {
                            // The key joins group key, entity name, field name and data id with no
                            // separator; for example "g1" + "hrpi_x" + "f" + 5 gives "g1hrpi_xf5",
                            // compared with ApprovalHelper.getFullKey of each entry.
                            StringBuilder fullKey =
                                new StringBuilder(firstGroupNum).append(map.get("entityName"))
                                    .append(map.get("fieldname")).append(map.get("dataid"));
                            if (ApprovalHelper.getFullKey(dynamicObject).equals(fullKey.toString())) {
                                // Only the first matching entry is removed per cache item; the
                                // break stops the loop so it never iterates on after the
                                // collection has changed.
                                entity.remove(dynamicObject);
                                break;
                            }
                        }
                        // 2.2 删除缓存中
                        iterator.remove();
                        // 3. 存在标志
                        if (!exist) {
                            exist = true;
                        }
                    }
                }
            }
            // 4. 改分组下的是已经撤销的, 提示用户刷新页面
            if (!exist) {
                // No cache item matched, so the bill and cache are left as they were and the user
                // is asked to refresh.
                this.getView().showErrorNotification(ResManager.loadKDString("操作失败，数据已经过期,请重新刷新页面。",
                    "AbstractElyCardEdit_0", "hr-hspm-formplugin", new Object[0]));
                return false;
            }
            // 5. 更新缓存
            if (this.getView().getParentView() != null) {
                // An emptied list removes the cache key instead of storing an empty JSON array.
                if (CollectionUtils.isEmpty(groupFields)) {
                    PageCacheUtils.getHomePageCache(this.getView())
                        .batchRemove(Collections.singletonList(groupName + "-entrycache"));
                } else {
                    PageCacheUtils.getHomePageCache(this.getView()).put(groupName + "-entrycache",
                        SerializationUtils.toJsonString(groupFields));
                }
            }
            // 6. 如果审批单中已无分录，则撤回并删除审批单，否则更新审批单
            if (entity.size() == 0) {
                // A withdraw failure is only logged, so the bill is still deleted afterwards.
                try {
                    WorkflowServiceHelper.withdraw(bill);
                } catch (Exception exception) {
                    logger.error("withdraw ex:", exception);
                }
                // The bill is deleted through the delete operation once it has no entries left.
                new OperationServiceImpl().localInvokeOperation("delete",
                    new DynamicObject[] {bill}, OperateOption.create());
                if (this.getView().getParentView() != null) {
                    // Drops the cached submit version along with the deleted bill, but only when
                    // the home page cache is reachable.
                    PageCacheUtils.getHomePageCache(this.getView()).remove("submitVerson");
                }
            } else {
                // When entries remain, the trimmed bill is saved with its other entries kept.
                INFOAPPROVAL_HELPER.updateOne(bill);
            }
            ApprovalHelper.updateSyncCacheToDataBase(this.getView());
        } else {
            // Reached when there is no cached group value or no bill with status "G".
            this.getView().showErrorNotification(ResManager.loadKDString("操作失败，数据已经过期,请重新刷新页面。",
                "AbstractElyCardEdit_0", "hr-hspm-formplugin", new Object[0]));
            return false;
        }
        // True only after the entry was removed and the bill was updated or deleted.
        return true;
    }

    /**
     * 删除数据后同时删除缓存中的数据
     * 1. 对缓存中数据进行删除
     * 2. 原始数据时，不需要进行操作
     * @param ormId 实体
     * @param id 主数据id
     */
    @SuppressWarnings("unchecked")
    private void deleteApprovalCache(String ormId, Long id) {
        //是否存在父界面
        if (this.getView().getParentView() == null) {
            // Without a parent view there is no home page cache to edit.
            return;
        }
        tabList = ParamAnalysisUtil.getParams(this.getView().getFormShowParameter());
        // Tabs without a group name have no pending-entry cache.
        if (tabList == null || tabList.get("groupname") == null) {
            return;
        }
        String groupName = (String)tabList.get("groupname");
        Map<String, String> allCache = PageCacheUtils.getHomePageCache(this.getView()).getAll();
        if (CollectionUtils.isEmpty(allCache)) {
            return;
        }
        String cacheKey = groupName + "-entrycache";
        String cacheValue = allCache.get(cacheKey);
        // 1. 原始数据，不需要处理
        if (HRStringUtils.isEmpty(cacheValue)) {
            // An empty value means the group holds only original data, so there is nothing to
            // remove.
            return;
        }
        // 2. 更新缓存
        List<Map<String, Object>> groupFields = SerializationUtils.fromJsonString(cacheValue, List.class);
        if (!CollectionUtils.isEmpty(groupFields)) {
            // 2.1 对缓存进行删除
            Iterator<Map<String, Object>> it = groupFields.iterator();
            while (it.hasNext()) {
                Map<String, Object> map = it.next();
                // Removes every item matching both id and entity, unlike abandon, which also edits
                // the bill.
                if (id.equals(map.get("dataid")) && ormId.equals(map.get("entityName"))) {
                    it.remove();
                }
            }
        }
        // 3. 如果缓存中不存在数据，则全部删除；否则，更新缓存
        if (CollectionUtils.isEmpty(groupFields)) {
            // As in abandon, an emptied list deletes the key rather than caching an empty array.
            PageCacheUtils.getHomePageCache(this.getView()).batchRemove(Collections.singletonList(cacheKey));
        } else {
            PageCacheUtils.getHomePageCache(this.getView()).put(cacheKey, SerializationUtils.toJsonString(groupFields));
        }
        // 同步pageCache到数据库
        ApprovalHelper.updateSyncCacheToDataBase(this.getView());
    }

    /**
     * @description 判断审批中是否有数据
     * @param bill 审批单
     * @param ormId 实体
     * @return boolean
     */
    private boolean existAuditCache(DynamicObject bill, String ormId, Long dataId) {
        // 当前tab的参数
        Map<String, Object> tabList = ParamAnalysisUtil.getParams(this.getView().getFormShowParameter());
        String groupNum = (String)tabList.get("targetkey");
        // Without a target key no bill entry can belong to this tab, so the result is false.
        if (HRStringUtils.isNotEmpty(groupNum)) {
            DynamicObjectCollection entity = bill.getDynamicObjectCollection("entryentity");
            for(DynamicObject dynamicObject : entity) {
                // Only entries of the current tab's first group are compared.
                if (groupNum.equals(dynamicObject.getString("firstgroupnum"))) {
                    // 2.1 先判断实体+dataId是否相同，相同，则存在
                    Object dataIdDB = dynamicObject.getLong("dataid");
                    Object entityNameDB = dynamicObject.getString("entityname");
                    // 处理学历/证书的
                    if ("hrpi_pereduexpcert".equals(entityNameDB)) {
                        // Certificate entries are mapped to their parent education id and entity,
                        // so deleting education record 10 also finds a pending entry for a
                        // certificate under record 10.
                        dataIdDB = BusinessUtils.getEduexpByEduCertId((Long)dataIdDB);
                        entityNameDB = "hrpi_pereduexp";
                    }
                    // 2.1.1 审批中存在，是当前实体的，且是当前数据，则进行处理
                    if (dataId.equals(dataIdDB) && ormId.equals(entityNameDB)) {
                        // The first matching entry is enough; the remaining entries are not
                        // checked.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取当前tab页的分组集合值
     * @param groupName 分组对应的名称
     * @return 页面缓存中的分组集合，即分组字段、分组数据id、实体、表单标识等
     */
    private String getGroupAuditCacheValue(String groupName) {
        // Needs both a group name and a parent view; otherwise null is returned without reading
        // the cache.
        if (!HRStringUtils.isEmpty(groupName) && this.getView().getParentView() != null) {
            Map<String, String> allCache = PageCacheUtils.getHomePageCache(this.getView()).getAll();
            if (CollectionUtils.isEmpty(allCache)) {
                return null;
            }
            // Null when the group has no pending-entry list.
            return allCache.get(groupName + "-entrycache");
        }
        return null;
    }

}
