/*
 * Mobile plugin that shows a person's change records grouped into tabs. Before binding, it reads
 * the info-group layout JSON, cnfjson, from the parent or grandparent view's page cache. Each
 * group becomes a tab key mapped to a list of entity numbers and a display name, and both maps are
 * cached as JSON. draw then builds a tab control with one page per tab whose entities have change
 * records, and selects the first page. Tab contents are drawn lazily: onGetControl supplies a Tab
 * wired to this plugin, and tabSelected queries and renders the cards for the chosen tab.
 */
package kd.hr.hspm.formplugin.web.mobile.updaterecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.changerecord.ChangeRecordHelper;
import kd.hr.hspm.business.mobile.ChangeRecordDrawHelper;
import kd.sdk.hr.hspm.business.helper.CardDrawElyMobHelper;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;
import kd.sdk.hr.hspm.business.repository.ErmanFileRepository;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;

/**
 * 变更记录 插件
 */
public class ChangeRecordMobPlugin extends AbstractMobFormPlugin implements TabSelectListener {

    /**
     * Main-entry groups taken from the layout configuration; while this is null or empty,
     * handleConfigParams writes nothing to the page cache.
     */
    protected List<Map<String, Object>> infoGroups = null;
    /**
     * Page-cache key for the JSON map from tab key to the list of entity numbers queried for that
     * tab.
     */
    private static final String TABINFO_MAP = "tabInfoMap";
    /**
     * Page-cache key for the JSON map from tab key to the tab's display name.
     */
    private static final String TABPAGENAME_MAP = "tabPageNameMap";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        //解析参数
        analysisConfigParams();
        //组装参数
        handleConfigParams();
        //填充页面参数
        ChangeRecordHelper.makeUpTabParams(getView(), "noscenemob");
        //绘制变更记录
        draw();
    }



    private void draw() {
        // The id and key changeTabap must match the key handled in onGetControl, so that the Tab
        // created there is the one that raises tabSelected.
        TabAp tabap = new TabAp();
        tabap.setId("changeTabap");
        tabap.setKey(tabap.getId());
        tabap.setGrow(Integer.valueOf(1));
        tabap.setShrink(Integer.valueOf(0));
        tabap.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbnNwYW4uXzJxbzQ5djk2e1xuICBtYXgtd2lkdGg6MTgwcHghaW1wb3J0YW50O1xufSJ9");
        // Both maps were written by handleConfigParams, which beforeBindData runs before draw.
        Map<String, String> tabPageNameMap = SerializationUtils.fromJsonString(getPageCache().get(TABPAGENAME_MAP),Map.class);
        Map<String, List<String>> tabInfoMap = SerializationUtils.fromJsonString(getPageCache().get(TABINFO_MAP),Map.class);
        for(Map.Entry<String, List<String>> entry:tabInfoMap.entrySet()){
            // onlyCheck is true here, and a page is added only when the query returns records, so
            // entities without changes produce no tab.
            List<Map<String,Object>> list = getChangeRecord(entry.getValue(),true);
            if(!CollectionUtils.isEmpty(list)){
                String tabName = tabPageNameMap.get(entry.getKey());
                TabPageAp tabPageAp = new TabPageAp();
                tabPageAp.setId(entry.getKey());
                tabPageAp.setKey(entry.getKey());
                tabPageAp.setName(new LocaleString(tabName));
                tabap.getItems().add(tabPageAp);
            }
        }
        FlexPanelAp containerFlex = ChangeRecordDrawHelper.createContainer("changecontent");
        // With no tab pages, a no-data panel replaces changecontent; otherwise the container
        // holding the tabs replaces it.
        if(CollectionUtils.isEmpty(tabap.getItems())){
            FlexPanelAp noDataFlex = CardDrawElyMobHelper.createNotDataFlext("changecontent");
            this.getView().updateControlMetadata("changecontent",noDataFlex.createControl());
        }else{
        containerFlex.getItems().add(tabap);
        this.getView().updateControlMetadata("changecontent",containerFlex.createControl());

        Tab tab = (Tab) getControl("changeTabap");
        // The first page is selected so that a tab is active on open; its cards are drawn by
        // tabSelected.
        tab.selectTab(tabap.getItems().get(0).getKey());
        }
    }


    /**
     * 解析布局配置参数
     */
    private void analysisConfigParams() {
        // With no parent view, the method falls straight through to the exception. Otherwise
        // cnfjson from the parent's page cache is used, or the grandparent's when that is empty. A
        // mainentry list becomes infoGroups; failing that, ChangeRecordHelper.resetTabParams may
        // supply the tab parameters, and the exception is thrown only when it returns false.
        if(getView().getParentView() != null){
            IFormView parentView = (IFormView)getView().getParentView();
            String cnfStr = parentView.getPageCache().get("cnfjson");
            //如果第一级form没有参数，去第二级form找
            cnfStr=getGrandFatherViewCache(parentView,cnfStr);
            if(HRStringUtils.isNotEmpty(cnfStr)){
                Map<String,Object> infoGroupConfig = SerializationUtils.fromJsonString(cnfStr,Map.class);
                if(infoGroupConfig != null){
                    infoGroups = (List<Map<String,Object>>)infoGroupConfig.get("mainentry");
                    if(infoGroups != null){
                        //组装多分组 tabs跟group对应关系
                        handleConfigParams();
                        return;
                    }
                }
            }
            if(ChangeRecordHelper.resetTabParams(getView(),"noscenemob"))
                return;
        }
        throw new KDBizException("not infoGroupConfig param");
    }




    private String getGrandFatherViewCache(IFormView parentView, String cnfStr) {
        // The grandparent is consulted only when the parent's value is null or empty; otherwise
        // the given string comes back unchanged.
        if(HRStringUtils.isEmpty(cnfStr)){
            IFormView grandParentView = (IFormView)parentView.getParentView();
            if(grandParentView != null){
                cnfStr = grandParentView.getPageCache().get("cnfjson");
            }
        }
        return cnfStr;
    }


    /**
     * 布局参数处理，组装tab需要的group信息
     */
    private void handleConfigParams() {
        // LinkedHashMaps keep tabs in group order. Keys are lower-cased group names. For the
        // fallback layout, a key is the group name, the !@# separator and the subgroup name,
        // lower-cased, so subgroups of one group get separate tabs. For example, group Work with
        // subgroup Contract gives the key work!@#contract and the display name Contract.
        Map<String, List<String>> tabInfoMap = new LinkedHashMap<>(16);
        Map<String, String> tabPageNameMap = new LinkedHashMap<>(16);
        if(CollectionUtils.isEmpty(infoGroups)){
            return;
        }
        for (Map<String, Object> group : infoGroups) {
            List<Map<String, Object>> subGroups = ParamAnalysisUtil.getGroups(group);
            String mappingFromId = (String) group.get("mappingFormid");
            String groupName = (String) group.get("groupname");
            // Groups whose pagenumber names the non-staff property or education templates get
            // fixed entity lists and skip the generic rules. Any other pagenumber falls through to
            // the mappingFormid rules.
            boolean newPageId = group.containsKey("pagenumber");
            //如果是新转入的多分组模板
            if (newPageId) {
                String number = (String) group.get("pagenumber");
                if ("hspm_pernontsprop_pref".equals(number) || "hspm_pernontsprop_fmob".equals(number)) {  //非taff属性-pc-H5
                    tabInfoMap.put(groupName.toLowerCase(), Arrays.asList("hrpi_pernontsprop", "hrpi_pertsprop", "hrpi_perregion"));
                    tabPageNameMap.put(groupName.toLowerCase(), groupName);
                    continue;
                } else if ("hspm_pereduexp_pref".equals(number) || "hspm_pereduexp_fmob".equals(number)) { //教育经历-pc-H5
                    tabInfoMap.put(groupName.toLowerCase(), Arrays.asList("hrpi_pereduexp", "hrpi_pereduexpcert"));
                    tabPageNameMap.put(groupName.toLowerCase(), groupName);
                    continue;
                }
            }
            // Education and education-certificate groups always map to both entities together,
            // whichever of the two is the mapped one.
            if ("hrpi_pereduexp".equals(mappingFromId) || "hrpi_pereduexpcert".equals(mappingFromId)) {
                tabInfoMap.put(groupName.toLowerCase(), Arrays.asList("hrpi_pereduexp", "hrpi_pereduexpcert"));
                tabPageNameMap.put(groupName.toLowerCase(), groupName);
            } else {
                // For a single-row template, every field's pnumber across all subgroups goes into
                // a set. Duplicates therefore collapse into one entity, and the HashSet leaves the
                // list order unfixed.
                if (InfoGroupHelper.isSingleRowTpl(mappingFromId)) {  //单张表的单分组模板
                    Set<String> pageNumbers = new HashSet<>();
                    for (Map<String,Object> subGroup : subGroups) {
                        List<Map<String, Object>> fields = ParamAnalysisUtil.getFields(subGroup);
                        if (CollectionUtils.isEmpty(fields)) {
                            continue;
                        }
                        for (Map<String,Object> map : fields) {
                            pageNumbers.add((String) map.get("pnumber"));
                        }
                    }
                    tabInfoMap.put(groupName.toLowerCase(), new ArrayList<>(pageNumbers));
                    tabPageNameMap.put(groupName.toLowerCase(), groupName);
                } else {  //卷入布局
                    for (Map<String,Object> subGroup : subGroups) {
                        List<Map<String, Object>> fields = ParamAnalysisUtil.getFields(subGroup);
                        if (CollectionUtils.isEmpty(fields)) {
                            continue;
                        }
                        String gName = (String) subGroup.get("gname");
                        String key = groupName + "!@#" + gName;
                        // Only the first field's pnumber stands for the subgroup's entity, and
                        // subgroups without fields get no tab.
                        tabInfoMap.put(key.toLowerCase(), Collections.singletonList((String)fields.get(0).get("pnumber")));
                        tabPageNameMap.put(key.toLowerCase(), gName);
                    }
                }
            }
        }
        // Both maps are cached as JSON so that draw and later tabSelected calls can read them back
        // from the page cache.
        getPageCache().put(TABINFO_MAP, SerializationUtils.toJsonString(tabInfoMap));
        getPageCache().put(TABPAGENAME_MAP, SerializationUtils.toJsonString(tabPageNameMap));
    }


    private List<Map<String, Object>> getChangeRecord(List<String> entityName,boolean onlyCheck) {
        // The cached person identifiers are passed with a fixed true as the third argument, and
        // onlyCheck is forwarded unchanged.
        Map<String, Object> values = getUserInfo();
        List<Map<String, Object>> changeRecord = null;
        changeRecord = ChangeRecordHelper.getChangeRecord(entityName, values, true,onlyCheck);
        return changeRecord;
    }


    /**
     * 获取查询变更记录需要的参数
     */
    private Map<String, Object> getUserInfo() {
        Map<String, Object> values;
        // Identifiers are looked up once, from the primary employee file for the personId in the
        // parent view's page cache, and then cached as JSON under userInfo. If no file is found,
        // nothing is cached and an empty map is returned, so the lookup repeats on the next call.
        if (HRStringUtils.isEmpty(getPageCache().get("userInfo"))) {
            values = new HashMap<>(4);
            String personId = getView().getParentView().getPageCache().get("personId");
            DynamicObject erFileDy = ErmanFileRepository.getPrimaryErmanFile(Long.valueOf(personId));
            if (erFileDy != null) {
                values.put("person", erFileDy.getLong("person.id"));
                values.put("employee", erFileDy.getLong("employee.id"));
                values.put("depemp", erFileDy.getLong("depemp.id"));
                values.put("cmpemp", erFileDy.getLong("cmpemp.id"));
                getPageCache().put("userInfo", SerializationUtils.toJsonString(values));
            }
        } else {
            values = SerializationUtils.fromJsonString(getPageCache().get("userInfo"), Map.class);
        }
        return values;
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The tab's entity list is read by key, and full records are queried with onlyCheck false.
        // Each record becomes a card holding a title panel and a content panel. Control keys join
        // the tab key to a counter that starts at the current time and grows after every use, so
        // all panels get distinct keys. For example, tab key work with counter 1000 gives
        // work1000, work1001 and work1002. An empty result leaves the page as drawn.
        Map<String, String> tabPageNameMap = SerializationUtils.fromJsonString(getPageCache().get(TABPAGENAME_MAP),Map.class);
        Map<String, List<String>> tabInfoMap = SerializationUtils.fromJsonString(getPageCache().get(TABINFO_MAP),Map.class);
        String tabKey = tabSelectEvent.getTabKey();
        List<String> pageNumbers = tabInfoMap.get(tabKey);
        List<Map<String,Object>> list = getChangeRecord(pageNumbers,false);
        long sum = System.currentTimeMillis();
        if(!CollectionUtils.isEmpty(list)){
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setId(tabKey);
            tabPageAp.setKey(tabKey);
            tabPageAp.setName(new LocaleString(tabPageNameMap.get(tabKey)));
            for(Map<String,Object> changeMap :list){
                FlexPanelAp cardContent = ChangeRecordDrawHelper.createCardContainer(tabKey+sum++);
                FlexPanelAp titleContainer = ChangeRecordDrawHelper.createTitleContainer(tabKey+sum++,changeMap);
                FlexPanelAp ardContentContainer = ChangeRecordDrawHelper.createCardContentContainer(tabKey + sum++,changeMap, this.getView());
                cardContent.getItems().add(titleContainer);
                cardContent.getItems().add(ardContentContainer);
                tabPageAp.getItems().add(cardContent);
            }
            this.getView().updateControlMetadata(tabKey,tabPageAp.createControl());
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        // The tab exists only at runtime, so its control is built here and this plugin registers
        // as its listener. The key match ignores case.
        if("changeTabap".equalsIgnoreCase(key)){
            Tab tab = new Tab();
            tab.setKey(key);
            tab.setView(this.getView());
            tab.addTabSelectListener(this);
            args.setControl(tab);
        }
    }
}
