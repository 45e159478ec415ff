/*
 * Base of the employee's own file pages (web self-service). It draws the page's fields from the
 * info-group configuration (getTabList, formatFlexFields, isFieldHidden) after binding, refuses
 * edits while the person has a change request in approval, and after a successful savehspm
 * (afterSaveData) saves the record: changed fields that need approval become pending changes of
 * the group in the home page cache (putChangeToPageCache), the others are written to the record;
 * then saveRelatedInfo and saveAttachmentsByOperate let a page save what hangs on the record.
 */
package kd.sdk.hr.hspm.formplugin.reform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.ApprovalEntityUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

public class EmployeeDataEdit extends HRDataBaseEdit implements UploadListener {

    /** Operations that change the person's file, refused while a change request is in approval. */
    private static final List<String> EDIT_OPERATIONS = Arrays.asList("modify", "savehspm", "saveandaddcert");

    /** The page's info-group configuration: groupname and its groups of fields. */
    protected Map<String, Object> tabList;

    /** A new record is the home page's file's person's from the start, as putChangeToPageCache saves it. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().getDataEntity().set("person", PageCacheUtils.getHomePage(getView()).getModel().getDataEntity().get("ermanfile.person"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        tabList = getTabList();
        for (DrawFormFieldDto dto : getAllFieldList()) {
            Control control = getView().getControl(dto.getField());
            if (isFieldHidden(dto)) {
                getView().setVisible(Boolean.FALSE, dto.getField());
                continue;
            }
            getView().setVisible(Boolean.TRUE, dto.getField());
            getView().setEnable("edit".equals(dto.getLock()), dto.getField());
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(dto.isMustInput());
            }
            if (control instanceof ComboEdit && dto.getComboItemList() != null) {
                ((ComboEdit) control).setComboItems(dto.getComboItemList());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!EDIT_OPERATIONS.contains(((AbstractOperate) args.getSource()).getOperateKey())) {
            return;
        }
        Long personId = HRJSONUtils.getLongValOfCustomParam(PageCacheUtils.getReformHomePageCache(getView()).get("personId"));
        if (CommonUtil.existAuditingEntry(personId)) {
            getView().showErrorNotification(ResManager.loadKDString("已存在流程中的审批单据，不允许操作。", "EmployeeDataEdit_0", "sdk-hr", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("savehspm".equals(args.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            afterSaveData(args);
        }
    }

    /** The page's info-group configuration; by default the "params" the page was opened with. */
    protected Map<String, Object> getTabList() {
        return ApprovalEntityUtils.getTabList(getView());
    }

    /** Every configured field of the page, group by group. */
    @SuppressWarnings("unchecked")
    protected List<DrawFormFieldDto> getAllFieldList() {
        List<DrawFormFieldDto> list = new ArrayList<>();
        if (tabList != null && tabList.get("groups") != null) {
            ((List<Map<String, Object>>) tabList.get("groups")).forEach(group -> list.addAll(formatFlexFields(group)));
        }
        return list;
    }

    /** The group's fields as draw descriptors; with flex fields given, only those. */
    @SuppressWarnings("unchecked")
    public List<DrawFormFieldDto> formatFlexFields(Map<String, Object> group) {
        List<String> flexFieldNames = new ArrayList<>();
        getFlexFields().values().forEach(fields -> fields.forEach(dto -> flexFieldNames.add(dto.getField())));
        return ((List<Map<String, Object>>) group.get("fields")).stream()
            .filter(field -> flexFieldNames.isEmpty() || flexFieldNames.contains(field.get("number")))
            .map(field -> new DrawFormFieldDto().setField((String) field.get("number")).setName((String) field.get("displayname"))
                .setClassSimpleName(FieldTypeEnum.geCodeByFieldType(field.get("type")).getCodeSimpleName())
                .setLock((Boolean) field.get("isedit")).setMustInput((Boolean) field.get("isrequired")).setFireUptEvt(true)
                .setOrigPageId((String) field.get("entitynumber")).setComboItemList(getComboItemMap(tabList).get(field.get("number")))
                .setBaseEntityId(field.get("refkey")).setTableName(field.get("tablename")).setHasEmptyText(true)
                .setIsAudit((Boolean) field.get("isaudit")))
            .collect(Collectors.toList());
    }

    /** Fields drawn in flex panels of their own, by panel; none by default. */
    protected Map<String, List<DrawFormFieldDto>> getFlexFields() {
        return new HashMap<>(16);
    }

    /** The items of the configured combo fields ("comboitems": [{value, caption}]), by field. */
    @SuppressWarnings("unchecked")
    protected Map<String, List<ComboItem>> getComboItemMap(Map<String, Object> tabList) {
        Map<String, List<ComboItem>> map = new HashMap<>(16);
        if (tabList == null || tabList.get("groups") == null) {
            return map;
        }
        for (Map<String, Object> group : (List<Map<String, Object>>) tabList.get("groups")) {
            for (Map<String, Object> field : (List<Map<String, Object>>) group.get("fields")) {
                if (FieldTypeEnum.COMBO.getType().equals(field.get("type")) && field.get("comboitems") != null) {
                    map.put((String) field.get("number"), ((List<Map<String, Object>>) field.get("comboitems")).stream()
                        .map(item -> new ComboItem(new LocaleString((String) item.get("caption")), (String) item.get("value")))
                        .collect(Collectors.toList()));
                }
            }
        }
        return map;
    }

    /** Whether the page leaves the field out; none by default. */
    protected boolean isFieldHidden(DrawFormFieldDto dto) {
        return false;
    }

    /**
     * Saves the page's record (the record of the page's origin entity with the page's pk) through
     * putChangeToPageCache, then the related records and the attachments.
     */
    protected void afterSaveData(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        tabList = getTabList();
        String pageNumber = getView().getEntityId();
        String entity = CommonUtil.getOriginNameByPageName(pageNumber);
        DynamicObject pageEntity = getModel().getDataEntity();
        DynamicObject dbEntity = pageEntity.getPkValue() == null ? null : new HRBaseServiceHelper(entity).loadSingle(pageEntity.getPkValue());
        getView().getFormShowParameter().setCustomParam("pkid", pageEntity.getPkValue());
        putChangeToPageCache(getAllFieldList(), entity, pageEntity, dbEntity);
        getModel().setDataChanged(false);
        saveRelatedInfo(afterDoOperationEventArgs);
        saveAttachmentsByOperate(pageNumber, pageEntity, afterDoOperationEventArgs);
    }

    /**
     * Compares the page with the record of the entity (null: a new record) field by field, for the
     * shown fields of that entity. A changed field that needs approval becomes a pending change
     * {entityName, dataid (custom param "pkid"), fieldname, displayname, oldvalue, newvalue, isnew,
     * isdel, groupname, groupnumber} in the group's "<groupname>-entrycache" of the home page cache, replacing
     * an earlier one of that field; the other changed fields are written to the record. A new
     * record is saved as the home page's file's person's (not yet in force, datastatus -3, while
     * changes of it wait for approval) and gives the page and "pkid" its pk. The group's pending changes, if it has any, then go to the
     * person's draft bill.
     */
    @SuppressWarnings("unchecked")
    protected void putChangeToPageCache(List<DrawFormFieldDto> fields, String entityNumber, DynamicObject pageEntity, DynamicObject dbEntity) {
        IPageCache homeCache = PageCacheUtils.getReformHomePageCache(getView());
        String cacheKey = tabList.get("groupname") + "-entrycache";
        String cache = homeCache.get(cacheKey);
        List<Map<String, Object>> changes = cache == null ? new ArrayList<>() : SerializationUtils.fromJsonString(cache, List.class);
        boolean isNew = dbEntity == null;
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject record = isNew ? helper.generateEmptyDynamicObject() : dbEntity;
        if (isNew) {
            record.set("person", PageCacheUtils.getHomePage(getView()).getModel().getDataEntity().get("ermanfile.person"));
            record.set("id", ORM.create().genLongId(entityNumber));
            pageEntity.set("id", record.getPkValue());
            getView().getFormShowParameter().setPkId(record.getPkValue());
            getView().getFormShowParameter().setCustomParam("pkid", record.getPkValue());
        }
        Object dataId = getView().getFormShowParameter().getCustomParam("pkid");
        boolean written = isNew;
        for (DrawFormFieldDto dto : fields) {
            String field = dto.getField();
            if (!entityNumber.equals(dto.getOrigPageId()) || isFieldHidden(dto)) {
                continue;
            }
            Object newValue = pageEntity.get(field);
            Object oldValue = isNew ? null : dbEntity.get(field);
            if (Objects.equals(ApprovalHelper.plain(newValue), ApprovalHelper.plain(oldValue))) {
                continue;
            }
            if (!dto.isIsAudit()) {
                record.set(field, newValue);
                written = true;
                continue;
            }
            changes.removeIf(change -> String.valueOf(dataId).equals(String.valueOf(change.get("dataid"))) && field.equals(change.get("fieldname")));
            changes.add(ApprovalHelper.newChange(entityNumber, dataId, field, dto.getName(), dto.getClassSimpleName(), oldValue, newValue, isNew,
                tabList.get("groupname"), tabList.get("groupnumber")));
            if (isNew) {
                record.set("datastatus", "-3");
            }
        }
        if (written) {
            AttacheHandlerService.getInstance().save(entityNumber, Collections.singletonList(record));
        }
        if (cache != null || !changes.isEmpty()) {
            homeCache.put(cacheKey, SerializationUtils.toJsonString(changes));
            ApprovalHelper.updateSyncCacheToDataBase(getView());
        }
    }

    /** Saves what hangs on the page's record; nothing by default. */
    protected void saveRelatedInfo(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    }

    /** Saves the attachments of the page's record; nothing by default. */
    protected void saveAttachmentsByOperate(String pageNumber, DynamicObject dynamicObject, AfterDoOperationEventArgs afterDoOperationEventArgs) {
    }

    /**
     * Attaches the files (maps with name, url, uid) to the attachment field attachKey of the record
     * pkId of the page: one bd_attachment row each.
     */
    protected void doSaveAttachments(String pageNumber, DynamicObject dynamicObject, String attachKey, long pkId, String panelKey,
                                     List<Map<String, Object>> attachments) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bd_attachment");
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("entitynum", pageNumber);
            row.set("interid", pkId);
            row.set("attachkey", attachKey);
            row.set("name", attachment.get("name"));
            row.set("url", attachment.get("url"));
            row.set("uid", attachment.get("uid"));
            helper.saveOne(row);
        }
    }
}
