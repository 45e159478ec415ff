/*
 * Runs a mobile personnel-file form page. It lists the fields that were not passed, with their
 * reasons, and it expands or collapses the page's field list. The not-pass state is kept in two
 * places: the current entry's "entryentity" rows, and a JSON list in the home page cache under
 * "<groupname>-entrycache". refreshCache copies row status and reason into that cached list and
 * syncs it to the database; isExistNotPassBill reads only the cached list; showNoPassInfoConfirm
 * reads only the rows. The page's tab description arrives as the "params" custom parameter and is
 * parsed into tabList. afterBindData shows the first prompt, and click sends each control key to
 * its handler.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.common.constants.DynConfigConstants;
import kd.sdk.hr.hspm.common.constants.ScheduleDrawConstants;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.reform.ManFileFormMobHelper;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

/**
 * The constant interfaces are implemented only to bring their names into scope, and subclasses
 * also reach the protected button and panel keys declared below.
 */
public class ManFileFormMobileCommonPlugin extends AbstractMobFormPlugin implements AfterF7SelectListener,
        DynConfigConstants, ScheduleDrawConstants, UploadListener {
    private static final Log logger = LogFactory.getLog(ManFileFormMobileCommonPlugin.class);
    /**
     * Parsed tab description holding at least "targetkey" (matched against a row's firstgroupnum)
     * and "groupname" (prefix of the cache key). refreshCache fills it only while it is null;
     * showNoPassInfoConfirm overwrites it on every call.
     */
    protected Map<String, Object> tabList = null;
    /**
     * Prefix of a home page cache key that is completed with the entity id and pkid; when that key
     * holds any value, afterBindData skips its prompt.
     */
    protected String IS_CHANGE = "isChange";
    /**
     * These keys are static and not final, so all instances share them and the values are compared
     * against the clicked control key in click.
     */
    protected static String BTN_ABANDON = "btn_abandon";
    protected static String BTN_CANCEL = "btn_cancel";
    protected static String BTN_DELETE = "btn_delete";
    protected static String OPENLABEL = "openlabel";
    protected static String CLOSELABEL = "closelabel";
    protected static String OPENPANEL = "openpanel";
    protected static String CLOSEVECTOR = "closevector";
    protected static String OPENVECTOR = "openvector";
    protected static String CLOSEPANEL = "closepanel";

	/**
	 * Hook for subclasses; it always returns false here.
	 */
	protected boolean isEmployeeTable() {
        return false;
    }

    /**
     * Copies "status" and "reason" from this group's entry rows into matching entries of the
     * cached list, writes the list back to the cache and then calls the database sync. It returns
     * early, writing nothing, when there is no cache, no current entry or no rows.
     */
    private void refreshCache() {
        // tabList is parsed only while it is still null, so later calls reuse whatever value it
        // holds at that time, including a value set by showNoPassInfoConfirm.
        if(tabList == null){
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            String tabInfo = (String) formShowParameter.getCustomParam("params");
            tabList = (Map<String, Object>)SerializationUtils.fromJsonString(tabInfo, Map.class);
        }
        String groupNumber = (String) tabList.get("targetkey");
        String groupName = (String) tabList.get("groupname");
        IPageCache pageCache = PageCacheUtils.getHomePageCache(getView());
        String entryCache = pageCache.get(groupName + "-" + "entrycache");

        List<HashMap<String, Object>> collection = new ArrayList<>();

        if (HRStringUtils.isEmpty(entryCache)) {
            return;
        } else {
            collection = (List<HashMap<String, Object>>) SerializationUtils.fromJsonString(entryCache, List.class);
        }
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(getView());
        if (null == currentEntry || currentEntry.length == 0) {
            return;
        }
        DynamicObjectCollection entryEntity = currentEntry[0].getDynamicObjectCollection("entryentity");
        if (entryEntity == null || entryEntity.size() == 0) {
            return;
        }
        for (DynamicObject object : entryEntity) {
            // Rows of other groups are skipped, so one page only updates the entries of its own
            // targetkey.
            if (!object.get("firstgroupnum").equals(groupNumber)) {
                continue;
            }
            // A cached entry without "isNewModify" matches on dataid and fieldname alone. An entry
            // flagged with it must also carry the same new value. Both sides are compared as
            // strings, and a missing cached value counts as "". For example, row newvalue 12 and
            // cached "12" match; the flag is then removed, so later merges use the plain rule.
            for (HashMap<String, Object> cache : collection) {
                Object isNewModify = cache.get("isNewModify");
                if (isNewModify == null) {
                    if (object.get("dataid").equals(cache.get("dataid")) && object.get("fieldname").equals(cache.get("fieldname"))) {
                        cache.put("status", object.get("status"));
                        // A null localized reason is stored as "", so the merged entry always
                        // carries a string reason.
                        cache.put("reason", Optional.ofNullable(object.getLocaleString("reason").getLocaleValue()).orElse(""));
					}
                }
                if (isNewModify != null) {
                    if (object.get("dataid").equals(cache.get("dataid")) && object.get("fieldname").equals(cache.get("fieldname"))) {
                        if (String.valueOf(object.get("newvalue")).equals(cache.get("newvalue") == null ? "" : String.valueOf(cache.get("newvalue")))) {
                            cache.put("status", object.get("status"));
                            cache.put("reason", Optional.ofNullable(object.getLocaleString("reason").getLocaleValue()).orElse(""));
                            cache.remove("isNewModify");
                        }
                    }
                }
            }
        }

        // 提交合并后数据到数据库
        pageCache.put(groupName + "-" + "entrycache", SerializationUtils.toJsonString(collection));
        // Runs only after every early-return check has passed and the merged list has been put
        // into the cache.
        ApprovalHelper.updateSyncCacheToDataBase(this.getView());
    }

	@Override
	public void afterBindData(EventObject e) {
        // pkid falls back to "", so on a page without a record id the change-flag key is just
        // IS_CHANGE plus the entity id.
        super.afterBindData(e);
        String pkId = (String) getView().getFormShowParameter().getCustomParam("pkid");
		if (HRStringUtils.isEmpty(pkId)) {
            pkId = "";
        }
		String flag = PageCacheUtils.getHomePageCache(getView()).get(IS_CHANGE + getView().getEntityId() + pkId);
        if (flag == null) {
            // The not-pass prompt and the delete-button check are skipped on the home view. The
            // prompt is tied to BTN_ABANDON and the current entity.
            if (!ManFileFormMobHelper.isHomeShow(getView())) {
                ApprovalHelper.showNotPassInfoComfirm(getView(), BTN_ABANDON, getCurEntity(), pkId);
                if (ApprovalHelper.isHasNotPassInfoAfterDelete(this.getView(),getCurEntity(),pkId)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"btn_delete"});
                }
            }
            // Marks the freshly bound model unchanged, so a later cancel click closes the page at
            // once unless the user has really edited something.
            this.getModel().setDataChanged(false);
        }
    }

	/**
	 * Builds one "name:reason" line per listed row and shows the lines in a confirm. It returns
	 * true only when that list was shown. With isClick set, the user always sees either the list
	 * or the "nothing to fix" message, whatever the bill status. Automatic calls act only when the
	 * bill status is "G". PC file pages return false at once and show nothing.
	 */
	private boolean showNoPassInfoConfirm(boolean isClick) {
		if (BusinessUtils.isPCFilePage(getView().getEntityId())) {
			return false;
		}
        HashMap<Integer, String> btnNameMaps = new HashMap(16);
        // Only the Cancel button's caption is changed, to "close"; every confirm in this method
        // uses this map.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("关闭", "AbstractMobileFormDrawEdit_4", "sdk-hr"));
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(this.getView());
        if (null == currentEntry || currentEntry.length == 0) {
            showEmptyInfo(isClick, btnNameMaps);
            return false;
        }
        StringBuilder info = new StringBuilder();
        DynamicObject dynamicObject = currentEntry[0];
        String billStatus = dynamicObject.getString("billstatus");
        if (!"G".equals(billStatus) && !isClick) {
            return false;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String tabInfo = (String) formShowParameter.getCustomParam("params");
        // tabList is reparsed here on every call, replacing any value that refreshCache cached.
        tabList = (Map<String, Object>)SerializationUtils.fromJsonString(tabInfo, Map.class);
        // Both education-experience entities take their tab description from "expParams" instead
        // of "params".
        if(getView().getEntityId().equals("hspm_pereduexp_mdg") || getView().getEntityId().equals("hspm_pereduexp_pdg")){
            getModel().getDataEntity();
            String tabInfoNew = (String) getView().getFormShowParameter().getCustomParam("expParams");
            tabList = (Map<String, Object>)SerializationUtils.fromJsonString(tabInfoNew, Map.class);
        }

        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        // A missing pkid becomes 0, which selects the list-page branch; a pkid string that is not
        // numeric throws NumberFormatException.
        Long pkid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("pkid") == null ? "0" : (String) getView().getFormShowParameter().getCustomParam("pkid"));

        // On a record page, only rows whose dataid equals pkid are considered. dataid is compared
        // with a Long through equals, so the row must hold a Long to match. Only attachment rows
        // are written here, all under the generic attachment label; subclasses add other lines
        // through appendEntryNotPassInfo.
        if (pkid != 0) {
            for (DynamicObject next : entryentity) {
                // Only rows whose "status" is true are listed; their empty reasons are replaced by
                // the "no not-pass reason filled in" text.
                if (next.getBoolean("status")) {
                    if ((next.get("firstgroupnum").equals(tabList.get("targetkey")))) {
                        if ((next.get("dataid").equals(pkid))) {
                            String displayName = next.getString("displayname");
                            // 有记录时，此处只列出不通过的附件
                            if ((next.getString("fieldtype").equals(FieldTypeEnum.ATTACHMENT.getType()))) {
                                displayName = ResManager.loadKDString("附件", "AbstractMobileFormDrawEdit_14", "sdk-hr");
                                info.append(displayName).append(":")
                                        .append(HRStringUtils.isNotEmpty(next.getString("reason"))
                                                ? next.getString("reason")
                                                : ResManager.loadKDString("未填写不通过理由。", "AbstractMobileFormDrawEdit_3", "sdk-hr"))
                                        .append("\r\n");
                            }
                        }
                    }
                }
            }
            //子类特殊处理
            appendEntryNotPassInfo(info,entryentity,tabList,pkid);
        } else {
            // On the list page, "_mdg" entities never list rows and only show the empty message
            // when clicked. Other entities list every status-true row of the group by display
            // name.
            if(getView().getEntityId().endsWith("_mdg")){
                showEmptyInfo(isClick, btnNameMaps);
                return false;
            }
            for (DynamicObject next : entryentity) {
                if (next.getBoolean("status")) {
                    if ((next.get("firstgroupnum").equals(tabList.get("targetkey")))) {
                        info.append(next.getString("displayname")).append(":")
                                .append(HRStringUtils.isNotEmpty(next.getString("reason"))
                                        ? next.getString("reason")
                                        : ResManager.loadKDString("未填写不通过理由。", "AbstractMobileFormDrawEdit_3", "sdk-hr"))
                                .append("\r\n");
                    }
                }
            }
        }

        // Example: pkid 0 and two status-true rows of the group named A and B, with reasons "x"
        // and empty. info becomes "A:x\r\nB:" followed by the default reason text and "\r\n", and
        // the confirm is shown with true returned.
        if (HRStringUtils.isNotEmpty(info.toString())) {
            getView().showConfirm(ResManager.loadKDString("修改提示", "AbstractMobileFormDrawEdit_6", "sdk-hr"), info.toString(),
                    MessageBoxOptions.OK, ConfirmTypes.Default, null, btnNameMaps);
            return true;
        }
        showEmptyInfo(isClick, btnNameMaps);
        return false;
    }

    /**
     * Hook called only on record pages, after the attachment lines; it receives the same rows, tab
     * map and pkid. The default adds nothing.
     */
    protected void appendEntryNotPassInfo(StringBuilder info,DynamicObjectCollection entryentity,Map<String, Object> tabList,Long pkid){
    }

    /**
     * Shows the "no information needing changes" message only for explicit clicks, so automatic
     * checks stay silent.
     */
    private void showEmptyInfo(boolean isClick, HashMap<Integer, String> btnNameMaps) {
        if (isClick) {
            String emptyInfo = ResManager.loadKDString("暂无不通过需要修改的信息。", "AbstractMobileFormDrawEdit_7", "sdk-hr");
            getView().showConfirm(ResManager.loadKDString("修改提示", "AbstractMobileFormDrawEdit_6", "sdk-hr"), emptyInfo,
                    MessageBoxOptions.OK, ConfirmTypes.Default, null, btnNameMaps);
        }
    }

    protected boolean isExistNotPassBill(Map<String, Object> tabList) {
        return isExistNotPassBill(tabList,false);
    }

    /**
     * Works from the cached list for the group named in tabList, not from entry rows. It returns
     * true only when the bill status is "G" and the cache holds an entry with status exactly
     * Boolean.TRUE that belongs to the target. With onlyAttach set, only attachment entries count.
     */
    protected boolean isExistNotPassBill(Map<String, Object> tabList,boolean onlyAttach) {
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(this.getView());
        if (null == currentEntry || currentEntry.length <= 0) {
            return false;
        }
        DynamicObject dynamicObject = currentEntry[0];
        String billStatus = dynamicObject.getString("billstatus");
        if (!"G".equals(billStatus)) {
            return false;
        }
        // Uses the same "<groupname>-entrycache" key that refreshCache writes.
        String entrycache = PageCacheUtils.getHomePageCache(this.getView()).get(tabList.get("groupname") + "-" + "entrycache");
        if (HRStringUtils.isEmpty(entrycache)) {
            return false;
        }
        List<HashMap<String, Object>> collection = new ArrayList<>();
        collection = (List<HashMap<String, Object>>) SerializationUtils.fromJsonString(entrycache, List.class);
        if (collection == null) {
            return false;
        }
        Long pkid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("pkid") == null ? "0" : (String) getView().getFormShowParameter().getCustomParam("pkid"));
        if (pkid != 0) {
            // Cached dataid values come from JSON and must equal the Long pkid. With onlyAttach,
            // the count is redone over attachment entries only, and each counted entry must have a
            // non-null "fieldtype".
            long count = (long) collection.stream().filter(next -> next.get("dataid").equals(pkid) && Boolean.TRUE.equals(next.get("status"))).count();
            if(onlyAttach) {
                count =(long) collection.stream()
                        .filter(next -> next.get("fieldtype").toString().equals(FieldTypeEnum.ATTACHMENT.getType()) && next.get("dataid").equals(pkid) && Boolean.TRUE.equals(next.get("status"))).count();
            }
            if (count > 0) {
                return true;
            }
            // Only "hspm_pereduexp_mdg" goes on to check the certificates attached to the
            // education record; every other entity answers false here.
            if (!getView().getEntityId().equals("hspm_pereduexp_mdg")) {
                return false;
            }
            /**
             * MDG 页面增加：判断教育经历下是否有不通过的证书。
             */
            HRBaseServiceHelper certHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");
            // Loads the current-version certificate records of this education experience whose
            // datastatus is "1" or "-3".
            QFilter  VersionFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter statusFilter = new QFilter("datastatus", "in", new String []{"1","-3"});
            DynamicObject[] certDys = certHelper.loadDynamicObjectArray("hrpi_pereduexpcert",
                    new QFilter[] {new QFilter("pereduexp", "=", pkid),VersionFilter,statusFilter});
            logger.info("certDys=={}=={}", certDys, certDys.length);
            for (DynamicObject certDy : certDys) {
                // Each certificate's primary key is looked up as a cached dataid by the same
                // rules; the first certificate with a matching not-passed entry returns true.
                count = (long) collection.stream().filter(next -> next.get("dataid").equals(certDy.getPkValue()) && Boolean.TRUE.equals(next.get("status"))).count();
                if(onlyAttach) {
                    count =(long) collection.stream().filter(next -> next.get("fieldtype").toString().equals(FieldTypeEnum.ATTACHMENT.getType()) && next.get("dataid").equals(certDy.getPkValue()) && Boolean.TRUE.equals(next.get("status"))).count();
                }
                if (count > 0) {
                    return true;
                }
            }
        } else {
            // On the list page "_mdg" entities always answer false.
            if(getView().getEntityId().endsWith("_mdg")){
                return false;
            }
            // On the list page any cached entry with status true counts, whatever its dataid; a
            // null status counts as false.
            long count = (long) collection.stream().filter(next -> next.get("status") == null ? false : (Boolean) next.get("status")).count();
            if(onlyAttach){
                count = (long) collection.stream().filter(next -> next.get("fieldtype").toString().equals(FieldTypeEnum.ATTACHMENT.getType()) && next.get("dataid").equals(pkid) && Boolean.TRUE.equals(next.get("status"))).count();
            }
            if (count > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * 点击前事件实现方法
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        source.getKey();
        // Every before-click, whatever its source, runs diffDialogOrForm.
        this.diffDialogOrForm();
    }

    /**
     * With type "1", each key in the view cache's "fieldlist" names a cached value of the form
     * "<flag>_<date>". When the flag is "0" the date is written back to the field, so "0_d" sets d
     * and "1_d" leaves the field alone. A value without "_" throws. With type "0" every listed
     * field is cleared; any other type writes nothing.
     */
    protected void setOrClearMaxDate(String type) {
        IPageCache oldDbData = getView().getPageCache();
        String dateStr = oldDbData.get("fieldlist");
        if (HRStringUtils.isEmpty(dateStr)) {
            return;
        }
        List<String> fieldList = (List<String>) SerializationUtils.fromJsonString(dateStr, List.class);
        if (fieldList == null || fieldList.size() == 0) {
            return;
        }
        getModel().beginInit();
        for (String newlist : fieldList) {
            String dateComposeStr = null;
            if ("1".equals(type)) {
                dateComposeStr = oldDbData.get(newlist);
                if (HRStringUtils.isEmpty(dateComposeStr)) {
                    continue;
                } else {
                    String[] dateComposeSplit = dateComposeStr.split("_");
                    String canStrEdit = dateComposeSplit[0];
                    String oldMaxDate = dateComposeSplit[1];
                    if ("0".equals(canStrEdit)) {
                        getModel().setValue(newlist, oldMaxDate);
                    }
                }
            } else if ("0".equals(type)) {
                getModel().setValue(newlist, null);
            }
        }
        getModel().endInit();
    }

    /**
     * For each FieldEdit in "container", builds the payload item.mfp = "1" and sends it through
     * updateControlMetadata to the "enname" control.
     */
    private void updateMobFieldPattern() {
        List<Control> containerControlList = ((Container) this.getView().getControl("container")).getItems();
        int fieldVisibleIndex = 0;
        for (int i = 0; i < containerControlList.size(); i++) {
            Control containerControl = (Control) containerControlList.get(i);
            if ((containerControl instanceof FieldEdit)) {
                HashMap<String, Object> fieldMap = new HashMap();
                HashMap<String, Object> itemMap = new HashMap();
                itemMap.put("mfp", "1");
                fieldMap.put("item", itemMap);
                this.getView().updateControlMetadata("enname", fieldMap);
            }
        }
    }

    /**
     * 隐藏展开面板和收起面板
     */
    private void hideOpenAndCloseLabel() {
        this.getView().setVisible(Boolean.FALSE, new String[]{OPENPANEL});
        this.getView().setVisible(Boolean.FALSE, new String[]{CLOSEPANEL});
    }

    /**
     * 只显示前4个字段，多于4个字段时显示展开面板，并隐藏收起面板
     */
    private void showOpenLabel() {
        // Collapsed view. Only FieldEdits that are page fields advance the counter, so the first
        // four page fields in container order stay visible, while later ones and any non-page
        // FieldEdit are hidden. For example, six page fields leave four visible; the counter ends
        // at 6, above 4, so the open panel shows. With exactly four fields no panel is shown.
        String tabInfo = (String) getView().getFormShowParameter().getCustomParam("params");
        List<String> allFieldKeyList = getPageAllFieldKeyList(tabInfo);
        List<Control> containerControlList = ((Container) this.getView().getControl("container")).getItems();
        int fieldVisibleIndex = 0;
        for (int i = 0; i < containerControlList.size(); i++) {
            Control containerControl = (Control) containerControlList.get(i);
            String fieldKey = containerControl.getKey();
            boolean isFieldEdit = containerControl instanceof FieldEdit;
            if (isFieldEdit) {
                if (fieldVisibleIndex < 4 && allFieldKeyList.contains(fieldKey)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{fieldKey});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{fieldKey});
                }
                if (allFieldKeyList.contains(fieldKey)) {
                    fieldVisibleIndex++;
                }
            }
        }
        // 只有大于4个字段的页面才会显示展示折叠按钮
        if (fieldVisibleIndex > 4) {
            this.getView().setVisible(Boolean.TRUE, new String[]{OPENPANEL});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{OPENPANEL});
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{CLOSEPANEL});

    }

    /**
     * 显示全部字段，多于4个字段时显示收起面板，并隐藏展开面板
     */
    private void showCloseLabel() {
        // Expanded view: every page field is shown and every other FieldEdit is hidden. The close
        // panel appears only when more than four page fields were counted, and the open panel is
        // always hidden.
        String tabInfo = (String) getView().getFormShowParameter().getCustomParam("params");
        List<String> allFieldKeyList = getPageAllFieldKeyList(tabInfo);
        List<Control> containerControlList = ((Container) this.getView().getControl("container")).getItems();
        int fieldVisibleIndex = 0;
        for (int i = 0; i < containerControlList.size(); i++) {
            Control containerControl = (Control) containerControlList.get(i);
            String fieldKey = containerControl.getKey();
            if (containerControl instanceof FieldEdit) {
                if (allFieldKeyList.contains(fieldKey)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{fieldKey});
                    fieldVisibleIndex++;
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{fieldKey});
                }
            }
        }
        // 多于4个字段时才显示收起按钮
        if (fieldVisibleIndex > 4) {
            this.getView().setVisible(Boolean.TRUE, new String[]{CLOSEPANEL});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{CLOSEPANEL});
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{OPENPANEL});
    }

    /**
     * Without tab info, or when it parses to an empty map, every property name of the data entity
     * counts as a page field. Otherwise the helper derives the keys from the tab map.
     */
    private List<String> getPageAllFieldKeyList(String tabInfo) {
        List<String> allFieldKeyList = Lists.newArrayListWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(tabInfo)) {
            Map<String, Object> tabMap = (Map<String, Object>) SerializationUtils.fromJsonString(tabInfo, Map.class);
            if (CollectionUtils.isEmpty(tabMap)) {
                allFieldKeyList =
                    getModel().getDataEntity().getDataEntityType().getProperties().stream().map(prop -> prop.getName())
                        .collect(Collectors.toList());
            } else {
                allFieldKeyList = ManFileFormMobHelper.getAllFieldKeyByTabList(tabMap);
            }
        } else {
            allFieldKeyList =
                getModel().getDataEntity().getDataEntityType().getProperties().stream().map(prop -> prop.getName())
                    .collect(Collectors.toList());
        }
        return allFieldKeyList;
    }

    /**
     * 点击事件实现方法
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // getParams and updateViewCustomParam run on every click before the key is examined, so
        // each handler sees refreshed parameters.
        this.getParams();
        updateViewCustomParam();
        String key = source.getKey();
        if (key.equals(BTN_ABANDON)) {
            String changeDesc = this.getModel().getChangeDesc();
            // Shows the model's change description with OK and Cancel. The answer comes back
            // through this plugin with the callback id BTN_ABANDON.
            this.getView().showConfirm(this.getAbandonTips(), changeDesc,
                MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener(BTN_ABANDON, this));
        } else if (key.equals("notpassinfo")) {
            // Passes isClick true, so the user gets the empty message when nothing is listed.
            this.showNoPassInfoConfirm(true);
        } else if (key.equals(OPENLABEL) || key.equals(OPENVECTOR) || key.equals(OPENPANEL)) {
            // Any of the three open keys expands the field list, and any of the three close keys
            // collapses it again.
            this.showCloseLabel();
        } else  if (key.equals(CLOSELABEL) || key.equals(CLOSEVECTOR) || key.equals(CLOSEPANEL)) {
            this.showOpenLabel();
        } else if (BTN_DELETE.equals(key)) {
            // 删除按钮在此不做处理
        } else if (BTN_CANCEL.equals(key)) {
            // Cancel only acts on mobile views. It closes at once when the model is unchanged,
            // which afterBindData's reset ensures until the user edits. Otherwise it asks for
            // confirmation with the callback id BTN_CANCEL.
            if (this.getView() instanceof IMobileView) {
                if (!getModel().getDataChanged()) {// 如果字段未发生任何变化（包括分录与单据头字段），则直接退出
                    getView().close();
                } else {
                    // 有改变，则提示退出后修改将不被保存
                    String tips = ResManager.loadKDString("现在退出，内容将不会保存。", "AbstractMobileFormDrawEdit_11", "sdk-hr");
                    getView().showConfirm("", tips, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener(BTN_CANCEL, this));
                }
            }
        } else if (key.equals("container")) {
            // Tapping the field container itself opens the edit page through the helper.
            ManFileFormMobHelper.showEditPage(this.getView());
        }
    }

}
