/*
 * Controls the sub-lists embedded in an employee file home page, which is either the self-service
 * page "hspm_myermanfilereform" or one of the management pages in pageList. When the home page
 * model holds a file view, beforeCreateListColumns calls dealFileView, which fetches the view
 * configuration through a business service and stores the field map and the group-to-page map in
 * the page cache; it then hides the columns that are not configured and renames the captions.
 * afterBindData later reads the same cached maps to apply these rules to the card view.
 * beforeDoOperation turns new and modify operations into modal bill forms that receive the file
 * view id cached by beforeBindData, and it drops selected rows with negative row keys. Delete runs
 * through a confirm dialog, and closing a child form with return data reloads the list.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListCardView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MergeListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hspm.business.util.FileViewUtil;
import kd.sdk.hr.hspm.common.utils.ApprovalEntityUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

public class ERManFileCommonAttListTplReformPlugin extends HRDataBaseList {
    private static final Log logger = LogFactory.getLog(ERManFileCommonAttListTplReformPlugin.class);
    /**
     * Page-cache key for the JSON field map, keyed by field number. dealFileView writes it and
     * dealFileViewCardList reads it.
     */
    private static final String CACHE_FIELD_INFO = "field_info";
    /**
     * Page-cache key for the JSON map from group number to page number, which dealFileViewCardList
     * uses to resolve the entity behind the bill form.
     */
    private static final String CACHE_PAGE_ENTITY_INFO = "page_entity";
    /**
     * Page-cache key for the file view id as a string, or "0" when no view applies. Every bill
     * form opened from this list receives it as the "fileview" custom parameter.
     */
    private static final String CACHE_FILE_VIEW = "file_view";
    /**
     * Written as "1" only when a file view is present; nothing is written under it otherwise.
     */
    private static final String CACHE_HAS_FILE_VIEW = "has_file_view";
    private static final String EMBEDFORM_PANEL = "embedform_panel";
    /**
     * Form ids of the management home pages. Together with "hspm_myermanfilereform", these are the
     * only home pages for which file-view handling and the custom operation handling run.
     */
    private static List<String> pageList = Arrays.asList("hspm_ermanfilereform",
        "hdm_partfilereformlistdv", "htm_erfilereformlistdv", "ham_ermanfilereformlistdv");

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        if (hasFileView()) {
            Object fileView = PageCacheUtils.getHomePage(getView()).getModel().getValue("fileview");
            // The cast relies on hasFileView having already shown the value to be non-null. The id
            // is stored as text, so id 1001 becomes "1001".
            getPageCache().put(CACHE_FILE_VIEW, ((DynamicObject) fileView).getLong("id") + "");
            getPageCache().put(CACHE_HAS_FILE_VIEW, "1");
        } else {
            // Storing "0" means the "fileview" custom parameter passed to child forms always has a
            // value, even when no view applies.
            getPageCache().put(CACHE_FILE_VIEW, "0");
        }
        // 人员离职时隐藏工具栏
        if (FileViewUtil.getPersonQuit(this.getView())) {
            this.getView().setVisible(false, "toolbarap");
        }
    }



    /**
     * Reads the caches that dealFileView fills while the list columns are built. If those caches
     * are empty, dealFileViewCardList returns without changing the card view.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        hideListSetting();
        String formId = PageCacheUtils.getHomePage(getView()).getFormShowParameter().getFormId();
        if ("hspm_myermanfilereform".equals(formId)) {
        }

        if (!hasFileView()) {
            return;
        }
        dealFileViewCardList();

    }



    private void setCardSelectModel() {

        Map<String, Object> data = new HashMap<>(2);
        data.put("k", "billlistap");
        data.put("cardmode", 1);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", data);
    }

    private void hasAbandonButton() {
    }

    /**
     * Pushes a custom style string unchanged onto flexpanelap1 by updating its control metadata.
     * It also makes both forms of the credentials type name column visible.
     */
    private void hideListSetting() {
        Map<String, Object> config = new HashMap<>(1);
        config.put("cstyles",
            "eyJ0eXBlIjoiMCIsImNvbnRlbnQiOiIkID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2IC50YWJsZS1jb25maWctb3BlcmF0aW9uIHsgZGlzcGxheTogbm9uZTsgfSJ9");
        getView().updateControlMetadata("flexpanelap1", config);
        this.getView().setVisible(true, "credentialstype.name", "credentialstype_name");
    }

    /**
     * Acts only on the self-service home page. For the "modifyexceptional" column it writes "1" or
     * "0", depending on whether CommonUtil.hasAbandonButton accepts the row.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {

        String formId = PageCacheUtils.getHomePage(getView()).getFormShowParameter().getFormId();
        if ("hspm_myermanfilereform".equals(formId)) {
            packageDataEvent.getRowData();
            DynamicObject rowData = packageDataEvent.getRowData();
            ListShowParameter billList = (ListShowParameter)this.getView().getFormShowParameter();
            String billFormId = billList.getBillFormId();

            DynamicObject ermanfile = (DynamicObject) PageCacheUtils.getHomePage(getView()).getModel().getValue("ermanfile");
            long personId = ermanfile.getLong("person.id");
            // When the person has no current entry (null or empty), no format value is set and the
            // column keeps its default content.
            DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(personId);
            if (currentEntry != null && currentEntry.length>0) {
                // The origin entity is derived from the list's bill form id and checked against
                // the row id and the first current entry only.
                boolean hasException = CommonUtil.hasAbandonButton(CommonUtil.getOriginNameByPageName(billFormId) , rowData.getLong("id"), getView(), currentEntry[0]);
                String colKey = packageDataEvent.getColKey();
                if ("modifyexceptional".equals(colKey)){
                    packageDataEvent.setFormatValue(hasException ? "1" : "0");
                }
            }
        }


    }


    /**
     * @Description 档案配置视图卡片列表处理
     */
    private void dealFileViewCardList() {
        ListCardView cardView = this.getControl("cardview");
        String fieldMapStr = (String)getView().getPageCache().getBigObject(CACHE_FIELD_INFO);
        String pageEntityStr = (String)getPageCache().getBigObject(CACHE_PAGE_ENTITY_INFO);
        // Both caches come from dealFileView. If either is missing, for example because the
        // service call failed or no group matched, the card view is left unchanged.
        if (HRStringUtils.isEmpty(fieldMapStr) || HRStringUtils.isEmpty(pageEntityStr)){return;}
        Map<String, Map<String, Object>> fieldMap =
            (Map<String, Map<String, Object>>)SerializationUtils.fromJsonString(fieldMapStr, Map.class);
        Map<String, String> pageEntityMap =
            (Map<String, String>)SerializationUtils.fromJsonString(pageEntityStr, Map.class);
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        String formId = listShowParameter.getBillFormId();
        String entity;
        String parentFormId = PageCacheUtils.getHomePage(getView()).getFormShowParameter().getFormId();
        // On the self-service page, pageEntityMap was filtered by page number equal to the bill
        // form id, so the bill form id is itself the entity. On management pages the map runs from
        // group number to page number, so looking up the bill form id (the group number) returns
        // the page number.
        if ("hspm_myermanfilereform".equals(parentFormId)) {
            entity = formId;
        } else {
            entity = pageEntityMap.get(formId);
        }
        Map<String, IDataEntityProperty> allFields = HREntityHelper.getAllFields(entity);

        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
             String origKey = entry.getKey();
             String replaceKey = origKey;
             IDataEntityProperty fieldProperty = entry.getValue();
             // The field map is keyed by the field's own number, so the lookup uses origKey while
             // the card column uses replaceKey.
             Map<String, Object> map = fieldMap.get(origKey);
            // 基础资料字段取 _name 列
            if (fieldProperty instanceof BasedataProp) {
                // A basedata field with key k is shown in the card column "k_name", so that column
                // is the one hidden or renamed.
                replaceKey = origKey + "_name";
            }

            if (map == null) {
                // A "vi" value of 0 hides the card column, matching the setVisible(0) used for
                // list columns.
                cardView.setColumnProperty(replaceKey, "vi", 0);

            } else {
                // Configured fields stay visible, and FileViewUtil applies their configured
                // display name to the card column.
                FileViewUtil.updateCardFieldName(cardView, replaceKey, map);
            }
        }
    }

    /**
     * @Description 是否从档案配置视图跳转来的页面。
     * @return boolean
     */
    private boolean hasFileView() {
        String formId = PageCacheUtils.getHomePage(getView()).getFormShowParameter().getFormId();
        // Only the self-service page and the pageList pages can carry a file view. Every other
        // home page returns false without reading the model.
        if (!"hspm_myermanfilereform".equals(formId) && !pageList.contains(formId)) {
            return false;
        }

        Object fileView = PageCacheUtils.getHomePage(getView()).getModel().getValue("fileview");
        // A value whose string form is empty counts as absent, the same as null.
        if (fileView == null || HRStringUtils.isEmpty(fileView.toString())) {
            return false;
        }
        return true;

    }

    /**
     * Runs before the list columns are created, which makes it the point where dealFileView fills
     * the caches that afterBindData and the card view rely on.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        if (!hasFileView()) {
            return;
        }
        this.dealFileViewList(args);
        // Called after the columns are rewritten. It removes the current user's stored list
        // setting for this bill form id.
        clearListCache();

    }


    /**
     * @Description 清除当前单据标识对应的列表缓存
     */
    private void clearListCache() {
        String formId = ((ListShowParameter)getView().getFormShowParameter()).getBillFormId();
        // The request user id is a string. Long.parseLong throws NumberFormatException if it is
        // not numeric.
        UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()), formId);
    }

    /**
     * @Description 界面刷新并恢复选中行
     */
    private void updateViewAndRecoverSelectRows() {
        // The selected rows are read before updateView, because the refresh rebuilds the grid.
        // Afterwards they are reselected, with the first one as the focus row.
        EntryGrid grid = (EntryGrid)getView().getControl("entryEntity");
        int[] selectRows = grid.getSelectRows();
        getView().updateView("entryEntity");
        if (selectRows != null && selectRows.length > 0) {
            grid.selectRows(selectRows, selectRows[0]);
        }
    }

    @Override
    protected void reload() {
        super.reload();
    }

    /**
     * @Description 展示字段配置处理
     * @param args
     */
    private void dealFileViewList(BeforeCreateListColumnsArgs args) {
        // dealFileView returns the field map and also writes both page caches as a side effect, so
        // this call must come before anything reads those caches.
        Map<String, Map<String, Object>> filedMap = dealFileView();
        String formId = ((ListShowParameter)getView().getFormShowParameter()).getBillFormId();

        logger.info("list show formId:{},field view:{}", formId, filedMap);

        List<IListColumn> listColumns = args.getListColumns();
        // Operation columns are left out, so they are never hidden or renamed by the view
        // configuration.
        List<IListColumn> filedListColumn =
            listColumns.stream().filter(listColumn -> !(listColumn instanceof ListOperationColumn))
                .collect(Collectors.toList());
        getModel().updateCache();

        filedListColumn.forEach(listColumn -> {
            String listFieldKey = listColumn.getListFieldKey();
            // A sub-field column such as "credentialstype.name" is looked up under its main field
            // "credentialstype".
            if (listFieldKey.contains(".")) {
                // 基础资料子字段取主字段标识
                listFieldKey = listFieldKey.split("\\.")[0];
            }
            Map<String, Object> map = filedMap.get(listFieldKey);
            // 排序字段不处理
            if ("fseq".equals(listFieldKey)) {
                return;
            }
            // A merged column takes its caption from the first child field that has a non-empty
            // display name. Its child columns are neither hidden nor shown by this code.
            if (listColumn instanceof MergeListColumn) {
                MergeListColumn mergeListColumn = (MergeListColumn)listColumn;
                List<Control> items = mergeListColumn.getItems();
                for (Control item : items) {
                    if (!(item instanceof ListColumn)) {
                        continue;
                    }
                    ListColumn listColumnItem = (ListColumn)item;
                    String key = listColumnItem.getListFieldKey();
                    if (filedMap != null && filedMap.containsKey(key)) {
                        Map<String, Object> filedValueMap = filedMap.get(key);
                        if (filedValueMap == null) {continue;}
                        String value = (String)filedValueMap.get("displayname");
                        if (HRStringUtils.isNotEmpty(value)) {
                            mergeListColumn.setCaption(new LocaleString(value));
                            break;
                        }
                    }
                }


            } else {
                if (map == null) {
                    // 视图中未配置的字段，隐藏列
                    getView().setVisible(false, listFieldKey);
                    // Visibility is set in three places: the plugin's view, the bill list
                    // control's view, and the column metadata itself.
                    BillList list = (BillList)getControl("billlistap");
                    list.getView().setVisible(false, listFieldKey);
                    // visible 63 展示；0 不展示
                    listColumn.setVisible(0);
                } else {
                    getView().setVisible(true, listFieldKey);
                    BillList list = (BillList)getControl("billlistap");
                    list.getView().setVisible(true, listFieldKey);
                    listColumn.setVisible(63);
                    // Captions are replaced only for top-level keys. A sub-field column keeps its
                    // own caption, but its visibility follows the main field's configuration.
                    if (!listColumn.getListFieldKey().contains(".")) {
                        String value = (String)map.get("displayname");
                        if (HRStringUtils.isNotEmpty(value)) {
                            listColumn.setCaption(new LocaleString(value));
                        }
                    }

                }

            }

        });

    }

    /**
     * @Description 处理字段展示配置
     * @return Map<String, Map < String, Object>>
     */
    private Map<String, Map<String, Object>> dealFileView() {
        // Returns an empty map when there is no file view, the home page is of neither kind, the
        // service reports failure, or no entry matches. With an empty map, dealFileViewList hides
        // every non-merged, non-fseq column.
        Map<String, Map<String, Object>> fieldMap = new HashMap<>();

        Object fileView = PageCacheUtils.getHomePage(getView()).getModel().getValue("fileview");
        if (fileView == null) {
            return fieldMap;
        }

        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        String formId = listShowParameter.getBillFormId();
        // 证书页面使用经历页面的字段配置
        if (formId.equals("hspm_pereduexpcert_pref")) {
            formId = "hspm_pereduexp_pref";
        }

        // An effectively final copy of the possibly remapped form id, so the stream lambdas below
        // can use it.
        String finalFormId = formId;

        Map<String, Object> param = new HashMap<>(2);
        String parentFormId = PageCacheUtils.getHomePage(getView()).getFormShowParameter().getFormId();

        // 个人档案页面
        if ("hspm_myermanfilereform".equals(parentFormId)){
            // "employeeself" set to "1" marks the self-service request; the management branch
            // sends "0" with the same config id.
            param.put("employeeself", "1");
            param.put("configId", ((DynamicObject)fileView).getLong("id"));
            Map<String, Object> result = (Map<String, Object>)HRMServiceHelper.invokeBizService("hr", "hspm",
                "IFileViewConfigService", "getFileViewById", new Object[] {param});
            // The success flag is unboxed directly, so the service result must contain a "success"
            // entry.
            if ((boolean)result.get("success")) {
                Map<String, Object> data = (Map<String, Object>)result.get("data");
                List<Map<String, Object>> fieldList = new ArrayList<>();
                List<LinkedHashMap<String, Object>> mainEntryList =
                    (List<LinkedHashMap<String, Object>>)data.get("mainentry");
                if (mainEntryList != null) {
                    // Here entries are matched by "pagenumber". The management branch matches by
                    // "groupnumber", and this difference also changes how dealFileViewCardList
                    // resolves the entity.
                    List<List<Map<String, Object>>> groups = mainEntryList.stream()
                        .filter(map -> map.get("pagenumber").toString().equals(finalFormId))
                        .map(map -> (List<Map<String, Object>>)map.get("groups")).collect(Collectors.toList());
                    groups.stream().forEach(fieldList::addAll);
                    // 缓存分组与页面的对应关系
                    Map<String, String> pageAndEntity = mainEntryList.stream()
                        .filter(map -> map.get("pagenumber").toString().equals(finalFormId))
                        .collect(Collectors.toMap(map -> (String)map.get("groupnumber"),
                            map -> (String)map.get("pagenumber")));
                    // The cached map runs from group number to page number for the matched
                    // entries. Collectors.toMap throws IllegalStateException if two matched
                    // entries share a group number.
                    getPageCache().putBigObject(CACHE_PAGE_ENTITY_INFO, SerializationUtils.toJsonString(pageAndEntity));
                    if (!fieldList.isEmpty()) {
                        // Only the first group's fields are used, through fields.get(0), so fields
                        // configured in later groups of the matched entries have no effect.
                        List<ArrayList<Map<String, Object>>> fields =
                            fieldList.stream().map(map -> (ArrayList<Map<String, Object>>)map.get("fields"))
                                .collect(Collectors.toList());
                        // Both the experience page and the certificate page, which was remapped to
                        // the experience config above, keep only fields whose entitynumber equals
                        // the list's real bill form id. This splits one shared configuration
                        // between the two lists.
                        if (formId.equals("hspm_pereduexp_pref")) {
                            // 只取当前单据实体的字段
                            fieldMap = fields.get(0).stream()
                                .filter(arg -> listShowParameter.getBillFormId().equals(arg.get("entitynumber")))
                                .collect(Collectors.toMap(map -> (String)map.get("number"), map -> map));

                        } else {
                            // Keys are field numbers. A duplicate number within the group makes
                            // Collectors.toMap throw IllegalStateException.
                            fieldMap = fields.get(0).stream()
                                .collect(Collectors.toMap(map -> (String)map.get("number"), map -> map));
                        }
                        // Cached as JSON for dealFileViewCardList, which runs later during
                        // afterBindData.
                        getView().getPageCache().putBigObject(CACHE_FIELD_INFO,
                            SerializationUtils.toJsonString(fieldMap));
                        return fieldMap;
                    }
                }
            }
        }

        // 档案管理页面
        if (pageList.contains(parentFormId)){
            // Management pages send "0". parentFormId cannot match both branches, so at most one
            // service call is made.
            param.put("employeeself", "0");
            param.put("configId", ((DynamicObject)fileView).getLong("id"));
            Map<String, Object> result = (Map<String, Object>)HRMServiceHelper.invokeBizService("hr", "hspm",
                "IFileViewConfigService", "getFileViewById", new Object[] {param});
            if ((boolean)result.get("success")) {
                Map<String, Object> data = (Map<String, Object>)result.get("data");
                List<Map<String, Object>> fieldList = new ArrayList<>();
                List<LinkedHashMap<String, Object>> mainEntryList =
                    (List<LinkedHashMap<String, Object>>)data.get("mainentry");
                if (mainEntryList != null) {
                    // Entries are matched by "groupnumber" against the bill form id in this
                    // branch.
                    List<List<Map<String, Object>>> groups = mainEntryList.stream()
                            .filter(map -> map.get("groupnumber").toString().equals(finalFormId))
                            .map(map -> (List<Map<String, Object>>)map.get("groups")).collect(Collectors.toList());
                    groups.stream().forEach(fieldList::addAll);
                    // 缓存分组与页面的对应关系
                    Map<String, String> pageAndEntity = mainEntryList.stream()
                        .filter(map -> map.get("groupnumber").toString().equals(finalFormId))
                        .collect(Collectors.toMap(map -> (String)map.get("groupnumber"),
                            map -> (String)map.get("pagenumber")));
                    // Because the filter uses the group number, the cached map has the bill form
                    // id as its key, which lets dealFileViewCardList look it up directly.
                    getPageCache().putBigObject(CACHE_PAGE_ENTITY_INFO, SerializationUtils.toJsonString(pageAndEntity));
                    if (!fieldList.isEmpty()) {
                        List<ArrayList<Map<String, Object>>> fields =
                                fieldList.stream().map(map -> (ArrayList<Map<String, Object>>)map.get("fields"))
                                        .collect(Collectors.toList());
                        // For the "hspm_pereduexpinfo_reform" list, only fields of the
                        // "hspm_pereduexpinfo" entity are kept; every other list keeps the whole
                        // first group.
                        if (listShowParameter.getBillFormId().equals("hspm_pereduexpinfo_reform")) {
                            // 只取本实体的字段
                            fieldMap = fields.get(0).stream()
                                    .filter(arg -> "hspm_pereduexpinfo".equals(arg.get("entitynumber")))
                                    .collect(Collectors.toMap(map -> (String)map.get("number"), map -> map));

                        } else {
                            fieldMap = fields.get(0).stream()
                                    .collect(Collectors.toMap(map -> (String)map.get("number"), map -> map));
                        }
                        getView().getPageCache().putBigObject(CACHE_FIELD_INFO,
                                SerializationUtils.toJsonString(fieldMap));
                        return fieldMap;
                    }
                }
            }
        }

        // The fallback for every path above that did not return, including failed calls, which
        // leaves the caches from this call unwritten.
        return fieldMap;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String formId = PageCacheUtils.getHomePage(getView()).getFormShowParameter().getFormId();
        // The kind of home page decides which handler runs. The row filtering below runs for every
        // home page.
        if (pageList.contains(formId)){
            // 档案管理页面的操作处理
            dealErManfileOp(args);

        }
        if ("hspm_myermanfilereform".equals(formId)) {
            dealMyManfileOp(args);
        }

        // 过滤掉行号为负的选中行
        ListSelectedRowCollection listSelectedData = source.getListSelectedData();
        ListSelectedRowCollection newList = new ListSelectedRowCollection();
        if (listSelectedData != null && !listSelectedData.isEmpty()) {
            // Rows with negative row keys are dropped, so selected keys 0, -1 and 3 become 0 and
            // 3. The filtered list is set on both the operation source and the event args, so the
            // operation and later handlers see the same rows.
            listSelectedData.stream().filter(item -> item.getRowKey() >= 0).forEach(newList::add);
            source.setListSelectedData(newList);
            args.setListSelectedData(newList);
        }
    }


    /**
     * Replaces "new", "modify" and "modifyhspm" on the self-service page with modal bill forms.
     * For "abandonhspm" and "deletehspm" the operation is not cancelled; only a relation cache is
     * prepared.
     */
    private void dealMyManfileOp(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        String key = source.getOperateKey();
        if ("new".equals(key)) {
            // 个人档案新增，带出当前人员
            args.setCancel(true);
            // 列表页面，打开详情页面
            ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId(listShowParameter.getBillFormId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The new record's person comes from the list parameter "embedform_joinfieldvalue",
            // which is the value the embedded list is joined on.
            formShowParameter.setCustomParam("person", listShowParameter.getCustomParam("embedform_joinfieldvalue"));
            // Passes the file view id that beforeBindData cached, or "0" when none applies.
            formShowParameter.setCustomParam("fileview", getPageCache().get(CACHE_FILE_VIEW));

            String targetKey = this.getView().getFormShowParameter().getOpenStyle().getTargetKey();
            // The close callback targets this plugin, so closedCallBack can reload the list when
            // the form returns data.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, targetKey));
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().showForm(formShowParameter);
        }
        if ("modify".equals(key)) {
            args.setCancel(true);
            // 列表页面，打开详情页面
            ListShowParameter listShowParameter =
                (ListShowParameter)getView().getFormShowParameter();
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId(listShowParameter.getBillFormId());
            // "modify" opens the focus row. "modifyhspm" below opens the first selected row
            // instead, which beforeItemClick limits to one row.
            formShowParameter.setPkId(source.getListFocusRow().getPrimaryKeyValue());
            formShowParameter.setCustomParam("fileview", getPageCache().get(CACHE_FILE_VIEW));
            // 以模态窗口打开
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 详情页面，修改模式打开
            formShowParameter.setStatus(OperationStatus.EDIT);
            String targetKey = this.getView().getFormShowParameter().getOpenStyle().getTargetKey();
            formShowParameter.setCloseCallBack(new CloseCallBack(this, targetKey));
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().showForm(formShowParameter);

        } else if ("modifyhspm".equals(key)) {
            args.setCancel(true);
            // 列表页面，打开详情页面
            ListShowParameter listShowParameter =
                (ListShowParameter)getView().getFormShowParameter();
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId(listShowParameter.getBillFormId());
            formShowParameter.setPkId(args.getListSelectedData().get(0).getPrimaryKeyValue());
            formShowParameter.setCustomParam("fileview", getPageCache().get(CACHE_FILE_VIEW));
            // 以模态窗口打开
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 详情页面，修改模式打开
            formShowParameter.setStatus(OperationStatus.EDIT);
            String targetKey = this.getView().getFormShowParameter().getOpenStyle().getTargetKey();
            formShowParameter.setCloseCallBack(new CloseCallBack(this, targetKey));
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().showForm(formShowParameter);

        }
        // Builds a map from each selected education experience to the certificate ids that are in
        // the tab's entry cache, and stores it under "relationMap".
        if ("abandonhspm".equals(key) || "deletehspm".equals(key)) {
            Map<String, Object> tabList = ApprovalEntityUtils.getTabList(getView());
            String groupName = String.valueOf(tabList.get("groupname"));
            // The entry cache is kept on the reform home page under the group name plus
            // "-entrycache". When it is missing, the method returns without writing "relationMap".
            String entryCache = PageCacheUtils.getReformHomePageCache(getView()).get(groupName + "-entrycache");
            List<HashMap<String, Object>> collection = new ArrayList<>();
            if (HRStringUtils.isEmpty(entryCache)) {
                return;
            }
            collection = (List<HashMap<String, Object>>)SerializationUtils.fromJsonString(entryCache, List.class);

            // 缓存选中经历与证书的对应关系
            HashMap<Long, Set<Long>> relationMap = new HashMap<>();
            // Certificates are related only for the education experience list; every other list
            // stores an empty map.
            if (this.getView() instanceof ListView && "hspm_pereduexp_pref".equals(((ListView)this.getView()).getBillFormId())) {
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_pereduexpcert");
                // Certificate ids are taken from cached records whose "entityName" is
                // "hrpi_pereduexpcert".
                Set<Object> certIdSet = collection.stream()
                        .filter(arg -> "hrpi_pereduexpcert".equals(arg.get("entityName")))
                        .map(arg -> arg.get("dataid"))
                        .collect(Collectors.toSet());
                // 经历对应证书
                QFilter qFilter = new QFilter("pereduexp.id", "in", args.getListSelectedData().getPrimaryKeyValues());
                QFilter idFilter = new QFilter("id", "in", certIdSet);
                // Both filters apply, so only certificates that belong to a selected experience
                // and are also present in the cache are returned.
                DynamicObject[] certArr = helper.query("pereduexp", new QFilter[] {qFilter,idFilter});

                // Groups certificates by experience: certificates 11 and 12 under experience 5
                // give {5: [11, 12]}.
                for (DynamicObject cert : certArr) {
                    Long eduexpId = cert.getLong("pereduexp.id");
                    Set<Long> set = relationMap.get(eduexpId);
                    if (set == null) {
                        set = new HashSet<>();
                    }
                    set.add(cert.getLong("id"));
                    relationMap.put(eduexpId, set);

                }
            }
            // Written even when the map is empty, so an earlier value under "relationMap" is
            // always replaced.
            getView().getPageCache().put("relationMap", SerializationUtils.toJsonString(relationMap));
        }
    }

    /**
     * Handles the same operations for management pages. Records open in view status when
     * FileViewUtil reports that the person has quit.
     */
    private void dealErManfileOp(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        String key = source.getOperateKey();

        if ("new".equals(key)) {
            args.setCancel(true);
            ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId(listShowParameter.getBillFormId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // On management pages the person comes from the parent view's "ermanfile" rather than
            // from the embed join parameter.
            DynamicObject ermanfile = (DynamicObject)this.getView().getParentView().getModel().getValue("ermanfile");
            formShowParameter.setCustomParam("person", ermanfile.getLong("person.id"));
            formShowParameter.setCustomParam("fileview", getPageCache().get(CACHE_FILE_VIEW));

            String targetKey = this.getView().getFormShowParameter().getOpenStyle().getTargetKey();
            formShowParameter.setCloseCallBack(new CloseCallBack(this, targetKey));
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().showForm(formShowParameter);
        }

        if ("modify".equals(key) ) {
            args.setCancel(true);
            // 列表页面，打开详情页面
            ListShowParameter listShowParameter =
                (ListShowParameter)getView().getFormShowParameter();
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId(listShowParameter.getBillFormId());
            formShowParameter.setPkId(source.getListFocusRow().getPrimaryKeyValue());
            formShowParameter.setCustomParam("fileview", getPageCache().get(CACHE_FILE_VIEW));
            // 以模态窗口打开
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 人员离职时以查看状态打开
            if (FileViewUtil.getPersonQuit(this.getView())) {
                formShowParameter.setStatus(OperationStatus.VIEW);
            } else {
                formShowParameter.setStatus(OperationStatus.EDIT);
            }
            String targetKey = this.getView().getFormShowParameter().getOpenStyle().getTargetKey();
            formShowParameter.setCloseCallBack(new CloseCallBack(this, targetKey));
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().showForm(formShowParameter);
        } else if ("modifyhspm".equals(key)) {
            args.setCancel(true);
            // 列表页面，打开详情页面
            ListShowParameter listShowParameter =
                (ListShowParameter)getView().getFormShowParameter();
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId(listShowParameter.getBillFormId());
            formShowParameter.setPkId(args.getListSelectedData().get(0).getPrimaryKeyValue());
            formShowParameter.setCustomParam("fileview", getPageCache().get(CACHE_FILE_VIEW));
            // 以模态窗口打开
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 人员离职时以查看状态打开，否则以修改状态打开
            if (FileViewUtil.getPersonQuit(this.getView())) {
                formShowParameter.setStatus(OperationStatus.VIEW);
            } else {
                formShowParameter.setStatus(OperationStatus.EDIT);
            }
            String targetKey = this.getView().getFormShowParameter().getOpenStyle().getTargetKey();
            formShowParameter.setCloseCallBack(new CloseCallBack(this, targetKey));
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().showForm(formShowParameter);
        }


    }

    /**
     * Checks run in order. Delete is always cancelled and replaced by a confirm dialog; abandon
     * and modify, which needs exactly one row, are cancelled with a tip when their checks fail.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IListView listView = (IListView)this.getView();
        String opKey = evt.getOperationKey();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // The default delete never runs from the toolbar item. With an empty selection the click
        // is cancelled silently; otherwise confirmCallBack invokes "delete" when the user answers
        // Yes.
        if ("delete".equals(opKey)) {
            if (!selectedRows.isEmpty()) {
                ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener("deletelistdata", this);
                if (!selectedRows.isEmpty()) {
                    // Fills in the selected count and a line separator, so 3 selected rows produce
                    // the count 3, a line break, and then the confirm question.
                    String message = MessageFormat.format(ResManager.loadKDString(
                        "删除选中的记录后将无法恢复（选中条数：{0}），{1}", "InfoClassifyListPlugin_4",
                        "hr-hspm-formplugin", new Object[0]), selectedRows.size(), System.lineSeparator());

                    String confirmMsg = ResManager.loadKDString("确定要删除该记录吗？", "InfoClassifyListPlugin_5",
                        "hr-hspm-formplugin", new Object[0]);
                    this.getView().showConfirm(message + confirmMsg, MessageBoxOptions.YesNo,
                        ConfirmTypes.Delete, confirmCallBacks);
                }
            }
            evt.setCancel(true);
        }



        // Abandon is allowed only if every selected row passes hasAbandonButton. A single failing
        // row blocks the whole click.
        if ("abandonhspm".equals(opKey)){
            DynamicObject ermanfile = (DynamicObject) PageCacheUtils.getHomePage(getView()).getModel().getValue("ermanfile");
            ListShowParameter billList = (ListShowParameter)this.getView().getFormShowParameter();
            String billFormId = billList.getBillFormId();
            long personId = ermanfile.getLong("person.id");
            DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(personId);
            // 检验数据是否被驳回过
            if (currentEntry != null && currentEntry.length>0) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                // Starts as true, so an empty selection is not blocked here.
                boolean hasException = true;
                for (Object primaryKeyValue : primaryKeyValues) {
                    hasException = hasException && CommonUtil.hasAbandonButton(CommonUtil.getOriginNameByPageName(billFormId) , (Long)primaryKeyValue, getView(), currentEntry[0]);
                }

                if (!hasException) {
                    getView().showTipNotification(ResManager.loadKDString("只能操作被驳回的数据。",
                            "ERManFileCommonAttListTplReformPlugin_0", "hr-hspm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
        // Blocks anything but one selected row, so the handler can safely take get(0).
        if ("modifyhspm".equals(opKey) && selectedRows.size() != 1 ){
            getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行修改。",
                    "ERManFileCommonAttListTplReformPlugin_1", "hr-hspm-formplugin", new Object[0]));
            evt.setCancel(true);
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Replaces the default hyperlink handling. It opens the focus row modally in view status
        // and passes the quit flag and "clicklink" set to "1".
        HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
        BillList source = (BillList)hyperLinkClickEvent.getSource();
        args.setCancel(true);
        // 列表页面，打开详情页面
        ListShowParameter listShowParameter =
            (ListShowParameter)getView().getFormShowParameter();
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(listShowParameter.getBillFormId());
        formShowParameter.setPkId(source.getFocusRowPkId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("fileview", getPageCache().get(CACHE_FILE_VIEW));
        // 以查看状态打开，并传递人员是否离职
        formShowParameter.setStatus(OperationStatus.VIEW);
        boolean personQuit = FileViewUtil.getPersonQuit(this.getView());
        formShowParameter.setCustomParam("quit", personQuit);
        formShowParameter.setCustomParam("clicklink", "1");
        String targetKey = this.getView().getFormShowParameter().getOpenStyle().getTargetKey();
        formShowParameter.setCloseCallBack(new CloseCallBack(this, targetKey));
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().showForm(formShowParameter);


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        dealErManfileAfter(afterDoOperationEventArgs);
    }

    private void dealErManfileAfter(AfterDoOperationEventArgs afterDoOperationEventArgs){
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A successful delete refreshes the list and sends the resulting action to the client. A
        // failed or missing result leaves the list as it is.
        if ("delete".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult != null && operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView());
            }
        }

        // For "deletehspm" the result message is only logged; the result is used without a null
        // check.
        if ("deletehspm".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            logger.info(operationResult.getMessage());
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Handles only this plugin's "deletelistdata" callback and leaves every other callback id
        // to the superclass.
        if (HRStringUtils.equals(callBackId, "deletelistdata")) {
            int result = messageBoxClosedEvent.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                // Runs the real delete operation, which afterDoOperation then follows with a
                // refresh.
                this.getView().invokeOperation("delete");
            }
        } else {
            super.confirmCallBack(messageBoxClosedEvent);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A child form that closes without return data, for example when the user cancels, leaves
        // the list unchanged. Any return data reloads it.
        if (returnData == null) {
            return;
        }
        reload();

    }

}
