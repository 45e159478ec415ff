/*
 * Shared base for the personnel-file mobile lists: it formats each cell, limits the card to
 * configured fields, and switches between one-row and all-row display. beforePackageData loads the
 * group's pending change records into collection, and packageData overlays them on each cell,
 * marks rows with an abandon button and turns empty values into "-". afterBindData uses the
 * parent's cnfjson and the tab list to hide or rename card fields, then sets the add panel from
 * permission. The page cache key "show" links click, which writes it, to
 * beforeCreateListDataProvider, which reads it on reload. setFilter drops rows marked deleted in
 * the parent's cache.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.list;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListCardView;
import kd.bos.list.ListColumn;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.util.FileViewUtil;
import kd.sdk.hr.hspm.common.reform.ManFileFormMobHelper;
import kd.sdk.hr.hspm.common.utils.ApprovalEntityUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

/**
 * 通用人员档案列表插件
 *
 */
public class ManFileMobileCommonListPlugin extends AbstractMobListPlugin {

    /**
     * Holds the pending change records read by beforePackageData. Each map carries dataid,
     * fieldname, newvalue and isdel. It stays an empty list until a cache entry is found.
     */
    List<HashMap<String, Object>> collection= new ArrayList<>();

    /**
     * Card fields listed here are neither hidden nor renamed by setCardFieldVisibleByMulView.
     */
    List<String> cardIgnoreFieldList=Collections.singletonList("modifyexceptional");
    /**
     * This is the panel key that setAddButtonVisibleByPerm shows or hides and that several
     * subclasses force-hide.
     */
    public static String FLEX_VECTORADD="flexpanelap2";
    /**
     * 存在通知异常
     */
    public boolean curTableHasException = false;

    @Override
    public void packageData(PackageDataEvent e) {
        // The order matters: the exception flag is set first, cached change values then override
        // the cell, and only a value still null at the end becomes "-". For example, a cached
        // change with a null newvalue ends up shown as "-".
        setNotPassLabel(e);
        //列表字段值设置为缓存中的变更值
        setCacheValueForCardField(e);
        Object formatValue = e.getFormatValue();
        if (Objects.isNull(formatValue)) {
            e.setFormatValue("-");
        }
    }

    private void setNotPassLabel(PackageDataEvent e) {
        String colKey = e.getColKey();
        // Only the modifyexceptional column is rewritten, to "1" or "0". The value is left
        // unchanged when the person has no current entry.
        if ("modifyexceptional".equals(colKey)) {
            DynamicObject rowData = e.getRowData();
            String entityTypeId = ((MobileListView) getView()).getEntityTypeId();
            // The person comes from the ermanfile value on the home page model, so this list needs
            // to be opened under that home page.
            DynamicObject ermanfile = (DynamicObject) PageCacheUtils.getHomePage(getView()).getModel()
                    .getValue("ermanfile");
            long personId = ermanfile.getLong("person.id");
            DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(personId);
            if (currentEntry != null && currentEntry.length > 0) {
                boolean hasException = CommonUtil.hasAbandonButton(CommonUtil.getOriginNameByPageName(entityTypeId),
                        rowData.getLong("id"), getView(), currentEntry[0]);
                if (hasException) {
                    // The flag is only ever set to true in this code. One flagged row is enough
                    // for afterBindData to show notpasslabel.
                    this.curTableHasException = true;
                }
                e.setFormatValue(hasException ? "1" : "0");
            }
        }
    }

    //按缓存中未删除的变更记录设置字段显示值
    private void setCacheValueForCardField(PackageDataEvent e) {
        long id = (long)e.getRowData().getLong("id");
        String fieldKey = e.getColKey();
        // A nested column key such as "org.name" is reduced to "org", so it is matched against the
        // row's own property of that name.
        if(fieldKey.contains(".")){
            fieldKey = fieldKey.split("\\.")[0];
        }
        String finalFieldKey = fieldKey;
        Optional<IDataEntityProperty> propertyOptional = e.getRowData().getDynamicObjectType().getProperties().stream()
                .filter(prop -> prop.getName().equals(finalFieldKey)).findFirst();
        // Columns with no matching row property, for example computed ones, keep their default
        // formatting.
        if (!propertyOptional.isPresent()){
            return;
        }
        IDataEntityProperty property = propertyOptional.get();
        // Only records for this row id and field that are not marked deleted are used. When
        // several match, they are applied in order, so the last one wins.
        List<Map> collect = this.collection.stream().filter(arg -> arg.get("dataid").equals(id) && arg.get("fieldname").equals(finalFieldKey) && !Boolean.TRUE.equals(arg.get("isdel"))).collect(Collectors.toList());
        for (Map object : collect) {
            Object newvalue=object.get("newvalue");
            if (newvalue==null){
                // A null formatValue is turned into "-" later by packageData.
                e.setFormatValue(null);
                continue;
            }
            if(property.getPropertyType().equals(java.util.Date.class)){
                // The cached value is read as milliseconds since the epoch and then formatted as a
                // date.
                e.setFormatValue(HRDateTimeUtils.formatDate(new Date(Long.parseLong(String.valueOf(newvalue)))));
            }else if(property instanceof BasedataProp){
                String baseEntityId = ((BasedataProp)property).getComplexType().getName();
                HRBaseServiceHelper helper=new HRBaseServiceHelper(baseEntityId);
                if(newvalue instanceof String){
                    // A base data id may come back from JSON as a string, so it is parsed to Long
                    // before the id filter is built.
                    newvalue = Long.valueOf((String) newvalue);
                }
                QFilter idFilter= new QFilter("id", "=", newvalue);
                DynamicObject dyn = helper.queryOne("id, name", idFilter);
                // The cell shows the name of the referenced base data record, looked up by id.
                e.setFormatValue(dyn == null ? null : dyn.getString("name"));
            }else if(property instanceof MuliLangTextProp){
                // Multilingual text becomes the cell's text. An empty string clears the cell.
                if(StringUtils.isEmpty(String.valueOf(newvalue))){
                    e.setFormatValue(null);
                    continue;
                }
                e.setFormatValue(new LocaleString(String.valueOf(newvalue)));
            }else{
                e.setFormatValue(newvalue);
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // 获取分组变更缓存
        String params = PageCacheUtils.getHomePage(this.getView()).getPageCache().get("infoConfigParams");
        Map<String, Object> tabList = null;
        if (HRStringUtils.isNotEmpty(params)) {
            tabList = SerializationUtils.fromJsonString(params, Map.class);
        } else {
            tabList = ApprovalEntityUtils.getTabList(this.getView());
        }
        IPageCache pageCache = PageCacheUtils.getReformHomePageCache(this.getView());
        // The change records are stored under the key "<groupname>-entrycache" in the reform home
        // page cache. If the key is missing, collection keeps its previous contents.
        String entrycache = pageCache.get(tabList.get("groupname") + "-" + "entrycache");
        if (HRStringUtils.isNotEmpty(entrycache)) {
            this.collection = SerializationUtils.fromJsonString(entrycache, java.util.List.class);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        IFormView parentView = this.getView().getParentView();
        // The title is set only when a parent view exists. Without cnfjson it falls back to the
        // form name; otherwise it uses the group name configured for this bill form.
        if(Objects.nonNull(parentView)){
            // 设置分组名称
            String configJson = parentView.getPageCache().get("cnfjson");
            if (HRStringUtils.isEmpty(configJson)) {
                ((Label) this.getView().getControl("titlelabelap")).setText(this.getView().getFormShowParameter().getFormName());
            }else{
                // A copy of cnfjson is put into this view's own page cache.
                getView().getPageCache().put("cnfjson", configJson);
                Map<String, Object> infoGroupConfig = SerializationUtils.fromJsonString(configJson, Map.class);
                List<Map<String, Object>> mainEntry = (List<Map<String, Object>>) infoGroupConfig.get("mainentry");
                String billFormId = ((MobileListView) getView()).getBillFormId();
                ((Label) this.getView().getControl("titlelabelap")).setText(ManFileFormMobHelper.getGroupNameByMulView(mainEntry, billFormId));
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The four controls registered here are the ones handled in click.
        addClickListeners("btnadd");
        addClickListeners("vectoradd");
        Label labelapShow = (Label) this.getControl("labelapshow");
        Label labelapRetract = (Label) this.getControl("labelapretract");
        labelapShow.addClickListener(this);
        labelapRetract.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object source = e.getSource();
        // The expand label appears only for more than one row. For example, 3 rows show
        // labelapshow, while 1 row or none hides both labels.
        if(source instanceof BillList){
            // 多于一行数据时显示展开标签
            BillList billList = (BillList) source;
            ListSelectedRowCollection currentListAllRowCollection = billList.getCurrentListAllRowCollection();
            if(!CollectionUtils.isEmpty(currentListAllRowCollection)&&currentListAllRowCollection.size()>1){
                this.getView().setVisible(true,"labelapshow");
                this.getView().setVisible(false,"labelapretract");
            }else{
                this.getView().setVisible(false,"labelapshow");
                this.getView().setVisible(false,"labelapretract");
            }
        }
        this.getView().setVisible(curTableHasException, "notpasslabel");
        //设置指定的卡片字段可见
        IFormView parentView = this.getView().getParentView();
        // Card field filtering runs only when the parent view has cnfjson.
        String configJson = Objects.isNull(parentView) ? null : parentView.getPageCache().get("cnfjson");
        if(HRStringUtils.isNotEmpty(configJson)){
            getView().getPageCache().put("cnfjson", configJson);
            Map<String, Object> infoGroupConfig = SerializationUtils.fromJsonString(configJson, Map.class);
            List<Map<String, Object>> mainEntry = (List<Map<String, Object>>) infoGroupConfig.get("mainentry");
            String billFormId = ((MobileListView) getView()).getBillFormId();
            Map<String, Object> tabListMap = ApprovalEntityUtils.getTabList(this.getView());

            setCardFieldVisibleByMulView(tabListMap);

        }

        // This runs last, so a subclass that hides FLEX_VECTORADD after calling super has the
        // final say.
        setAddButtonVisibleByPerm();
    }

    /**
     * 按权限设置添加按钮显隐性
     */
    private void setAddButtonVisibleByPerm() {
        // The permission check is made for this list's bill form against the home view. The result
        // directly sets whether the add panel is visible.
        IFormView homeView = PageCacheUtils.getHomePage(this.getView());
        MobileListShowParameter formShowParameter = (MobileListShowParameter) this.getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        boolean hasPerm = CommonUtil.hasPerm(billFormId,"47156aff000000ac","hssc",homeView);
        this.getView().setVisible(hasPerm,FLEX_VECTORADD);
    }

    private void setCardFieldVisibleByMulView(Map<String, Object> tabListMap) {
        IFormView parentView = this.getView().getParentView();
        String parentFormId = parentView.getFormShowParameter().getFormId();
        // 非档案主页入口时只取当前子页面的字段
        List<String> allFieldKeyByTabList;
        // When the parent is not hspm_ermanfilemob, only the fields of this sub page are allowed.
        // Otherwise every field in the tab list counts.
        if(!parentFormId.equals("hspm_ermanfilemob")){
            String formId = ((MobileListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
            allFieldKeyByTabList = ManFileFormMobHelper.getSubPageFieldKeyByTabList(tabListMap,formId);
        }else{
            allFieldKeyByTabList = ManFileFormMobHelper.getAllFieldKeyByTabList(tabListMap);
        }
        ListCardView cardView = (ListCardView) (Object) getControl("cardview");
        List<Control> items = cardView.getItems();
        if(CollectionUtils.isEmpty(items)){
            return;
        }
        List<String> cardFieldList = Lists.newArrayListWithExpectedSize(16);
        Map<String, String> keyVsPreLabelKeyMap = Maps.newHashMapWithExpectedSize(16);
        String billFormId = ((MobileListView) this.getView()).getBillFormId();
        IPageCache homePageCache = PageCacheUtils.getHomePageCache(this.getView());
        // The card field keys are built once for each bill form and then shared through the home
        // page cache as a JSON map from bill form id to key list.
        String cardFieldListStr = homePageCache.get("cardFieldList");

        Map<String, Object> billVsCardFieldListMap;
        if(HRStringUtils.isEmpty(cardFieldListStr)){
            billVsCardFieldListMap=Maps.newHashMapWithExpectedSize(16);
        }else{
            billVsCardFieldListMap=SerializationUtils.fromJsonString(cardFieldListStr,Map.class);
        }
        Object cardFieldListObject = billVsCardFieldListMap.get(billFormId);
        if(Objects.nonNull(cardFieldListObject)){
            // On a cache hit, the card is scanned for its labels only.
            cardFieldList=(List<String>) cardFieldListObject;
            assembleData((Container) items.get(0),Lists.newArrayList(),keyVsPreLabelKeyMap);
        }else{
            // Only the first card item is scanned, as the container holding all card columns.
            assembleData((Container) items.get(0),cardFieldList,keyVsPreLabelKeyMap);
            billVsCardFieldListMap.put(billFormId,cardFieldList);
            homePageCache.put("cardFieldList", SerializationUtils.toJsonString(billVsCardFieldListMap));
        }
        for (String cardField : cardFieldList) {
            if(cardIgnoreFieldList.contains(cardField)){
                continue;
            }
            // For a nested key such as "org.name", the allowed-field check uses "org", while the
            // card column key is "org_name".
            if(cardField.contains(".")){
                String arr1 = cardField.split("\\.")[0];
                String replaceKey = cardField.replace(".", "_");
                if(!allFieldKeyByTabList.contains(arr1)){
                    setLabelVisible(cardField, keyVsPreLabelKeyMap);
                    // Setting the column property "vi" to 0 hides a column that is not in the
                    // allowed fields. Its preceding label is hidden as well when one is known.
                    cardView.setColumnProperty(replaceKey, "vi", 0);
                }else{
                    // 更新显示名称
                    Map<String,Object> map = ManFileFormMobHelper.getFieldFromTabList(tabListMap,replaceKey);
                    // An allowed field keeps its column and takes its display name from the tab
                    // list entry.
                    FileViewUtil.updateCardFieldName(cardView, replaceKey, map);
                }

            }else{
                if(!allFieldKeyByTabList.contains(cardField)){
                    setLabelVisible(cardField, keyVsPreLabelKeyMap);
                    cardView.setColumnProperty(cardField, "vi", 0);
                }else{
                    Map<String, Object> map = ManFileFormMobHelper.getFieldFromTabList(tabListMap,cardField);
                    FileViewUtil.updateCardFieldName(cardView,cardField,map);
                }

            }
        }
    }

    /**
     * Hides the label found just before the given field's column. Nothing happens when the field
     * has no recorded label.
     */
    private void setLabelVisible(String cardField, Map<String, String> keyVsPreLabelKeyMap) {
        String labelKey = keyVsPreLabelKeyMap.get(cardField);
        if(!HRStringUtils.isEmpty(labelKey)){
            this.getView().setVisible(false,labelKey);
        }
    }

    /**
     * Fills cardFieldList and keyVsPreLabelKeyMap with the columns found inside the given
     * container and returns that same list.
     */
    private List<String> assembleData(Container cardFlexPanelAp, List<String> cardFieldList,Map<String,String> keyVsPreLabelKeyMap) {
        List<Control> items = cardFlexPanelAp.getItems();
        recursionGetField(items,cardFieldList,keyVsPreLabelKeyMap);
        return cardFieldList;
    }

    /**
     * Walks the controls depth first and records each ListColumn's field key in card order. A
     * label key is recorded only when the control just before the column in the same container is
     * a Label. For example, the sequence [Label "lbl1", ListColumn "name"] maps name to lbl1.
     */
    public void recursionGetField(List<Control> items, List<String> cardFieldList, Map<String,String> keyVsPreLabelKeyMap) {
        Control preControl=null;
        for (int i = 0; i < items.size(); i++) {
            if (i!=0) {
                 preControl = items.get(i - 1);
            }
            Control item = items.get(i);
            if(item instanceof Container){
                // A nested container starts with no previous control, so its first column never
                // takes a label from outside it.
                recursionGetField(((Container) item).getItems(),cardFieldList,keyVsPreLabelKeyMap);
            }else if((Object) item instanceof ListColumn){
                String fieldKey = ((ListColumn) (Object) item).getFieldKey();
                cardFieldList.add(fieldKey);
                if(preControl instanceof Label){
                    String labelKey = ((Label) preControl).getKey();
                    keyVsPreLabelKeyMap.put(fieldKey,labelKey);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if("labelapshow".equals(key)){
            // "show" is set before updateView because beforeCreateListDataProvider reads it during
            // the reload to choose the all-rows provider. The labels are swapped afterwards.
            this.getView().getPageCache().put("show","1");
            this.getView().updateView();
            this.getView().setVisible(false, "labelapshow");
            this.getView().setVisible(true, "labelapretract");

        }
        if("labelapretract".equals(key)){
            // Setting "0" makes the reload return to the one-row provider.
            this.getView().getPageCache().put("show","0");
            this.getView().updateView();
            this.getView().setVisible(false, "labelapretract");
            this.getView().setVisible(true, "labelapshow");

        }
        if("vectoradd".equals(key)){
            //添加，直接进入详情界面
            ManFileFormMobHelper.showAddNewPage(getView());
        }
    }

    /**
     * 获取教育经历页面必填字段标识与显示名称的映射
     * @param tabList 页签配置
     */
    public static Map<String,String> getMustInputFieldKeyVsDisplayNameMap(Map<String, Object> tabList) {
        // Collects the required fields whose embednumber is hspm_pereduexp_fmob, keyed by field
        // number. Every field map must carry isrequired and embednumber, or the cast or the equals
        // call throws.
        Map<String, String> mustInputFieldKeyVsDisplayNameMap = Maps.newHashMapWithExpectedSize(16);
        List<Map<String, Object>> groups = ManFileFormMobHelper.getGroups(tabList);
        if(!CollectionUtils.isEmpty(groups)){
            for (Map<String, Object> group : groups) {
                // 分组获取字段
                List<Map<String, Object>> fieldList = ManFileFormMobHelper.getFields(group);
                if(!CollectionUtils.isEmpty(fieldList)){
                    for (Map<String, Object> field : fieldList) {
                        boolean isRequired = (boolean)field.get("isrequired");
                        String pageNumber = (String) field.get("embednumber");
                        String displayName = (String) field.get("displayname");
                        if(isRequired && pageNumber.equals("hspm_pereduexp_fmob")){
                            String number = (String) field.get("number");
                            mustInputFieldKeyVsDisplayNameMap.put(number,displayName);
                        }
                    }
                }
            }
        }
        return mustInputFieldKeyVsDisplayNameMap;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        ListDataProvider listDataProvider = args.getListDataProvider();
        IPageCache pageCache = getView().getPageCache();
        // Any value other than "1", including none, selects the one-row provider, so the list
        // opens collapsed until labelapshow is clicked.
        if(pageCache.get("show")==null||!"1".equals(pageCache.get("show"))){
            args.setListDataProvider(new MobileCommonListDataProvider());
        }
    }

    /**
     * A data provider that reduces every fetched page to its first row.
     */
    static class MobileCommonListDataProvider extends ListDataProvider{

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            //从数据库取数
            DynamicObjectCollection rows = super.getData(start, limit);
            // An empty page is returned as it is, since there is no first row to take.
            if(rows.isEmpty()){
                return rows;
            }
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            // 只显示第一行数据
            dynamicObjectCollection.add(rows.get(0));
            return dynamicObjectCollection;
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //过滤删除数据
        Map<String, Object> tabList = ApprovalEntityUtils.getTabList(this.getView());
        // A missing groupname becomes the string "null", which is then looked up as a group key.
        String cacheValue = getGroupAuditCacheValue(String.valueOf(tabList.get("groupname")));
        if(HRStringUtils.isNotEmpty(cacheValue)){
            List<HashMap<String, Object>> groupFields = (List<HashMap<String, Object>>) SerializationUtils.fromJsonString(cacheValue, List.class);
            if(!CollectionUtils.isEmpty(groupFields)){
                HashSet<Object> deleteIds = Sets.newHashSetWithExpectedSize(groupFields.size());
                for (java.util.Map<String, Object> map : groupFields) {
                    Object dataIdCache = map.get("dataid");
                    // Only records explicitly flagged isdel true are excluded. A missing or false
                    // flag keeps the row.
                    if(Boolean.TRUE.equals(map.get("isdel"))){
                        deleteIds.add(dataIdCache);
                    }
                }
                // When the parent's is_reject is "true", deleted rows stay visible.
                // Boolean.valueOf returns false for a missing value, so the filter applies by
                // default.
                Boolean isExist = Boolean.valueOf(this.getView().getParentView().getPageCache().get("is_reject"));
                if(CollectionUtils.isNotEmpty(deleteIds) && !isExist){
                    // The custom filters are replaced with one id-not-in filter. For example,
                    // records {dataid 5, isdel true} and {dataid 6} give id not in {5}.
                    e.setCustomQFilters(Collections.singletonList(new QFilter("id","not in",deleteIds)));
                }
            }
        }
    }

    /**
     * Returns the "<groupName>-entrycache" value from the parent view's page cache. It returns
     * null when there is no group name, no parent view, or an empty cache.
     */
    private String getGroupAuditCacheValue(String groupName) {
        if (HRStringUtils.isEmpty(groupName) || this.getView().getParentView() == null) {
            return null;
        }
        Map<String, String> allCache = this.getView().getParentView().getPageCache().getAll();
        if (allCache == null || allCache.isEmpty()) {
            return null;
        }
        return (String) allCache.get(groupName + "-entrycache");
    }

}
