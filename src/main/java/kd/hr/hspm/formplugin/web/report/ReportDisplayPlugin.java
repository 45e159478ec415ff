/*
 * Builds the field-picking tree for a report plan's display settings and keeps two entry grids in
 * step with it. Before binding, the query page's select fields are grouped under one parent node
 * per entity: the main entity or a join alias. The flat node map and the root node are cached in
 * HRPageCache and are read again by check events, default selection and search. Checking or
 * unchecking a node adds or removes rows in "detailshowentity" and "showentity", and a cached
 * "check" map from node id to detail row index records which fields already have rows. Search
 * steps through matches across repeated Enter presses using page-cache keys, and duplicate display
 * names raise tip notifications.
 */
package kd.hr.hspm.formplugin.web.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.designer.query.QueryEntityTreeNode;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.common.constants.report.enums.SortRuleEnum;
import kd.hr.hspm.formplugin.web.report.entity.ReportQueryEntityTreeNode;
import kd.hr.hspm.formplugin.web.report.helper.ReportDisplayHelper;

/**
 * 报表方案-定义页面展示插件
 */
public class ReportDisplayPlugin extends ReportPlanPlugin implements TreeNodeCheckListener, SearchEnterListener {

    private static final Log LOGGER = LogFactory.getLog(ReportDisplayPlugin.class);
    /**
     * 搜索控件
     */
    private static final String KEY_SEARCH = "searchap";
    /**
     * treeview的根节点key
     */
    private static final String KEY_ROOT = "billheadnode";
    /**
     * 主字段实体编码
     */
    private static final String MAINCODE = "main";
    /**
     * 缓存key
     */
    private static final String CACHE_TREE = "tree";
    /**
     * The search handler reads the root node with the literal "rootnode", so this key must keep
     * that value or search finds no cached root.
     */
    private static final String CACHE_ROOTNODE = "rootnode";
    /**
     * 显示名称字段名
     */
    private static final String FIELD_DISPLAYNAME = "displayName";

    /**
     * Binds the tree check listener and the search Enter listener to this plugin.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        IFormView view = this.getView();

        // The check listener is attached only when the plan is not system preset, so on preset
        // plans ticking tree nodes never adds or removes entry rows here; the search listener is
        // attached in both cases.
        Boolean isSys = (Boolean) this.getModel().getValue("issyspreset");
        if (!isSys){
            TreeView treeView = (TreeView) view.getControl("treeviewap");
            //树节点选择事件
            treeView.addTreeNodeCheckListener(this);
        }
        Search search = (Search) view.getControl(KEY_SEARCH);
        //绑定回车监听
        search.addEnterListener(this);
    }

    /**
     * Turns the query page's metadata into tree nodes before data binding.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        IFormView view = this.getView();
        String page = ReportDisplayHelper.getQueryPage(view);
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(page);
        List<QuerySelectField> fields = queryEntityType.getSelectFields();
        List<JoinEntity> joinEntityList = queryEntityType.getJoinEntitys();
        // Collectors.toMap throws IllegalStateException on a duplicate key, so every join entity
        // of the query must have a distinct alias; convertListType uses this map to tell join
        // fields from main-entity fields by their alias prefix.
        Map<String, LocaleString> joinEntityAliasMap = joinEntityList.stream().collect(Collectors.toMap(JoinEntity::getAlias, JoinEntity::getLocaleDisplayName));
        List<QueryEntityTreeNode> queryEntityList = convertListType(joinEntityAliasMap, fields);
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(queryEntityType, queryEntityList);
        //是否包含ID字段
        parameter.setIncludePKField(true);
        // 构建树型控件的节点数据和缓存
        TreeView treeView = this.getControl( "treeviewap");
        // The tree must be built and cached here, because afterBindData, treeNodeCheck and search
        // all read the node map and the root node that buildBillTreeNodes stores; the data-changed
        // flag is reset afterwards.
        this.buildBillTreeNodes(treeView, parameter);


        //重置数据变更标记
        getModel().setDataChanged(false);

    }

    /**
     * For a new plan only, checks every default node and fills its entry rows as if the user had
     * ticked it; saved plans keep the selection restored from their entries.
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        if(OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())){
            IFormView view = this.getView();
            TreeView treeView = this.getControl("treeviewap");
            HRPageCache pageCache = new HRPageCache(view);
            Map<String, LinkedHashMap<String, Object>> nodeMap = pageCache.get(CACHE_TREE, Map.class);
            // Each default id is looked up in the cached node map, checked in the control, then
            // passed to handleNodeCheck, so checkNode adds rows only for checked ids not yet in
            // the check map.
            ReportDisplayHelper.DEFAULT_NODE_SET.forEach(item -> {
                LinkedHashMap<String, Object> selectNode = nodeMap.get(item);
                TreeNode treeNode = this.nodeMapToTreeNode(selectNode);
                List<TreeNode> nodeList = new ArrayList<>(10);
                nodeList.add(treeNode);
                treeView.checkNodes(nodeList);
                //选择节点 填充明细分录
                this.handleNodeCheck(treeView, item);
            });
        }
    }

    /**
     * 字段搜索
     * @param evt
     */
    public void search(SearchEnterEvent evt) {

        // Searches tree node texts and moves the focus to one match per Enter press, keeping the
        // match list and the position in the page cache between calls.
        String searchText = evt.getText();
        IFormView view = this.getView();
        TreeView control = this.getControl("treeviewap");
        HRPageCache hrPageCache = new HRPageCache(view);
        //根节点
        TreeNode rootNode = hrPageCache.get("rootnode", TreeNode.class);
        IPageCache pageCache = this.getPageCache();
        // The keys carry the page id, so two open pages sharing the page cache do not overwrite
        // each other's search state.
        String searchNodesCacheKey = view.getPageId() + "_searchNodes";
        String matchNodesCacheKey = view.getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = view.getPageId() + "_oldSearchText";
        String searchIndexCacheKey = view.getPageId() + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache= pageCache.get(matchNodesCacheKey);
        // The flag is true on the first search (no previous text) or when the text is unchanged; a
        // changed text always forces a fresh search.
        boolean flag = oldSearchText == null || oldSearchText.equals(searchText);
        List<TreeNode> treeNodes;
        // When the same text is entered again and matches are cached, the stored list is reused so
        // the saved index still points into the same list.
        if (flag && !HRStringUtils.isEmpty(matchNodesCache)) {
            String treeView = pageCache.get(searchNodesCacheKey);
            if (HRStringUtils.isEmpty(treeView)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            }else{
                treeNodes = SerializationUtils.fromJsonStringToList(treeView, TreeNode.class);
            }
        }else{
            // A fresh search collects the matching nodes from the cached root and stores them
            // under both list keys, with the index reset to 0.
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText,
                    16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }
        //如果没有找到树型
        if (treeNodes.isEmpty()) {
            //重新按文本查找节点
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText,
                    16);
            // No match: the search is repeated, the empty result and index 0 are stored, and the
            // user is told nothing was found.
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            view.showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项", "ReportDisplayPlugin_0", "hr-hspm-formplugin", new Object[0]));
        } else {
            // Worked steps for three matches: the first Enter stores index 0, focuses match 0 and
            // saves 1; the next two presses with the same text focus matches 1 and 2 and save 2
            // and then 3.
            if (HRStringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache < treeNodes.size()) {
                    // 表示按照searchIndex查找时
                    // 展开节点,聚焦到本次搜索
                    control.showNode(treeNodes.get(indexCache).getParentid());
                    control.focusNode(treeNodes.get(indexCache));
                    ++indexCache;
                    pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                } else{
                    // Once the index reaches the list size, here 3 of 3, the user is told the
                    // search is complete and the index goes back to 0, so the next Enter focuses
                    // the first match again.
                    view.showTipNotification(ResManager.loadKDString("已完成搜索", "ReportDisplayPlugin_1", "hr-hspm-formplugin", new Object[0]));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));

                }
            } else {
                //展开节点,聚焦到本次搜索
                control.showNode(treeNodes.get(0).getParentid());
                control.focusNode(treeNodes.get(0));
                // This branch runs only when no index is stored: the first match gets the focus,
                // and index 0 is saved rather than 1.
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The match list in use is written back so the next Enter with the same text continues
            // from it.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * 复选框勾选
     * @param evt
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // Handles a check or uncheck of one node; the node id is the toggled node, while the
        // control's state gives every node checked after the change.
        String nodeId = (String) evt.getNodeId();
        //树控件
        TreeView treeView = (TreeView)evt.getSource();
        if (HRStringUtils.equals("treeviewap",treeView.getKey())) {
            //选中的数据
            List<String> selectNodeIds = treeView.getTreeState().getCheckedNodeIds();
            //是否是 不可移除的默认字段
            boolean isUncheckDefaultField = ReportDisplayHelper.DEFAULT_NODE_SET.contains(nodeId) ||
                    (ReportDisplayHelper.DEFAULT_PARENT_NODE_SET.contains(nodeId) && !selectNodeIds.contains(nodeId));
            // Default fields can never be unchecked. Default parent nodes are reverted only when
            // the toggle left them unchecked, so checking them still goes through.
            if (isUncheckDefaultField) {
                HRPageCache pageCache = new HRPageCache(this.getView());
                Map<String, LinkedHashMap<String, Object>> nodeMap = pageCache.get(CACHE_TREE, Map.class);
                LinkedHashMap<String, Object> selectNode = nodeMap.get(nodeId);
                TreeNode treeNode = this.nodeMapToTreeNode(selectNode);
                List<TreeNode> nodeList = new ArrayList<>(10);
                nodeList.add(treeNode);
                // The node is checked again in the control from its cached data, and no entry rows
                // change.
                treeView.checkNodes(nodeList);
                this.getView().showTipNotification(ResManager.loadKDString("默认字段不可移除。",
                        "ReportDisplayPlugin_2", "hr-hspm-formplugin", new Object[0]));
                // Returning here skips handleNodeCheck, so the check map and both entries stay as
                // they were.
                return;
            }
            this.handleNodeCheck(treeView, nodeId);
        }
    }

    /**
     * LinkedHashMap 转换 TreeNode
     * @param selectNode
     * @return
     */
    private TreeNode nodeMapToTreeNode(LinkedHashMap<String, Object> selectNode) {
        // Cached nodes are held as LinkedHashMap values, so each one is rebuilt as a TreeNode by
        // going through a fastjson JSONObject.
        JSONObject treeNodeJson = (JSONObject)JSONObject.toJSON(selectNode);
        TreeNode treeNode = treeNodeJson.toJavaObject(TreeNode.class);
        return treeNode;
    }

    /**
     * @description 抓取单据体（累计排序/模板显示名称）改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String propertyName = evt.getProperty().getName();
        // Only the first change-set entry is read, so the new value is that of the first changed
        // row.
        Object newValue = evt.getChangeSet()[0].getNewValue();
        // 累积排序规则为不排序时 将排序序号改为0
        if ("sortrule".equals(propertyName) && SortRuleEnum.NONE.getType().equals(newValue)) {
            // Choosing "no sort" sets the sort number to 0, which ties the sort number to the sort
            // rule.
            this.getModel().setValue("sortnum",0);
        }

        // 更改了模板显示名称时需检验是否已经存在
        if ("displayalias".equals(propertyName) && newValue != null) {
            // Both the cleared case (null) and the check use the shorter message; checkNode calls
            // the same check with a message pointing to advanced settings.
            this.handleDisplayNameChange(ResManager.loadKDString("%s显示名称重复。",
                    "ReportDisplayPlugin_7",
                    "hr-hspm-formplugin",
                    new Object[0]),
                    newValue);
        }
    }

    /**
     * 检查是否更改多语显示名称重复
     * @param errMsg 错误文案
     * @param newValue 模板显示名称
     */
    private void handleDisplayNameChange(String errMsg, Object newValue) {
        // Turns the new value into one string: a locale string gives its current-locale value, a
        // locale collection gives the item for the request language, and anything else is cast to
        // String.
        String addDisplayAlias = "";
        if (newValue instanceof ILocaleString) {
            addDisplayAlias = ((ILocaleString) newValue).getLocaleValue();
        } else if (newValue instanceof LocaleDynamicObjectCollection) {
            DynamicObject dy = ((LocaleDynamicObjectCollection)newValue).getOrCreateItemByLocaleId(RequestContext.get().getLang().name());
            addDisplayAlias = dy.getString("displayalias");
        } else {
            addDisplayAlias = (String) newValue;
        }

        // Detail rows are grouped by the current-language value of their display alias, and the
        // edited row is already in the entry when this runs.
        DynamicObjectCollection entity = this.getModel().getEntryEntity("detailshowentity");
        // 分组后判断时候有重复元素
        Map<String, List<DynamicObject>> displayAliasListMap = entity.stream().collect(Collectors.groupingBy(dy1 -> {
            // 按当前语言的显示名称分组
            OrmLocaleValue displayAliasOrmLocaleValue = (OrmLocaleValue) dy1.getLocaleString("displayalias");
            return displayAliasOrmLocaleValue.getLocaleValue();
        }));

        for (Map.Entry<String, List<DynamicObject>> entry : displayAliasListMap.entrySet()) {
            List<DynamicObject> dyList = entry.getValue();
            // A group larger than one row means a duplicate. For example, rows "Name", "Name" and
            // "Dept" give a "Name" group of 2, so entering "Name" shows the message with "Name" in
            // place of %s; a warning is shown but the value is not rejected.
            if (dyList.size() > 1) {
                String displayAlias = entry.getKey();
                if (HRStringUtils.equals(addDisplayAlias, displayAlias)) {
                    this.getView().showTipNotification(String.format(errMsg, displayAlias));
                }
            }
        }

    }

    /**
     * 勾选/取消勾选处理
     * @param treeView
     * @param nodeId
     */
    private void handleNodeCheck(TreeView treeView, String nodeId){
        // Applies a check or uncheck to the entries, using the cached node map and the cached
        // "check" map.
        IFormView view = this.getView();
        HRPageCache pageCache = new HRPageCache(view);
        Map<String, LinkedHashMap<String, Object>> nodeMap = pageCache.get(CACHE_TREE, Map.class);
        Map<String, Integer> checkMap = pageCache.get("check", Map.class);
        //选中的数据
        List<String> selectNodeIds = treeView.getTreeState().getCheckedNodeIds();
        // If the toggled node is now checked, every checked id is scanned for rows to add;
        // otherwise rows for ids that are no longer checked are removed.
        if (!selectNodeIds.isEmpty() && selectNodeIds.contains(nodeId)) {
            this.checkNode(selectNodeIds, nodeMap, checkMap);
        } else {
            this.unCheckNode(selectNodeIds, checkMap, pageCache);
        }
        // The label shows the size of the check map after either branch, and the map is written
        // back so the next event starts from it.
        ReportDisplayHelper.setLblTotal(view, checkMap.size());
        pageCache.put("check", checkMap);
    }

    /**
     * Adds a detail row and a show row for each newly checked field.
     */
    private void checkNode(List<String> selectNodeIds, Map<String, LinkedHashMap<String, Object>> nodeMap, Map<String, Integer> checkMap) {
        IDataModel model = this.getModel();
        for (String selectNodeId : selectNodeIds) {
            if (KEY_ROOT.equals(selectNodeId)) {
                continue;
            }
            LinkedHashMap<String, Object> selectNode = nodeMap.get(selectNodeId);
            TreeNode treeNode = this.nodeMapToTreeNode(selectNode);
            // The root (above) and the entity nodes directly under it are skipped, so only field
            // nodes get rows; ids already in the check map are skipped, so earlier fields are not
            // added twice.
            if (!KEY_ROOT.equals(treeNode.getParentid()) && !checkMap.containsKey(selectNodeId)) {
                int detailIndex = model.createNewEntryRow("detailshowentity");
                // 取节点的多语显示名称
                LocaleString displayName = this.getDisplayAliasLocalString(treeNode);
                model.setValue("systemalias", displayName, detailIndex);
                // Display alias starts equal to the system alias and is set between beginInit and
                // endInit, and the duplicate check is then called explicitly below.
                model.beginInit();
                model.setValue("displayalias", displayName, detailIndex);
                model.endInit();
                model.setValue("shownodeid", selectNodeId, detailIndex);
                int index = model.createNewEntryRow("showentity");
                model.setValue("systemalias1", treeNode.getText(), index);
                model.setValue("shownodeid1", selectNodeId, index);
                // The map stores the detail row index. unCheckNode deletes that same index from
                // both entries, so the two entries must stay row-aligned.
                checkMap.put(selectNodeId, detailIndex);
                ReportDisplayHelper.hideDel(this.getView(), selectNodeId, index);
                // The row already exists at this point, so one earlier field with the same
                // current-language name is enough to form a group of 2 and trigger the message.
                this.handleDisplayNameChange(ResManager.loadKDString("%s显示名称重复，请前往高级设置修改字段显示名。",
                                "ReportDisplayPlugin_9",
                                "hr-hspm-formplugin",
                                new Object[0]),
                        displayName);
            }
        }
    }

    /**
     * 获取显示名称多语属性值
     * @param node TreeNode
     * @return LocaleString
     */
    private LocaleString getDisplayAliasLocalString(TreeNode node) {
        // Reads the multi-language display name stored in the node's children attributes, falling
        // back to the node text.
        try{
            Map<String, Object> childrenAttrMap = node.getChildrenAttr();
            Object displayNameObj = childrenAttrMap.get(FIELD_DISPLAYNAME);
            if (displayNameObj != null) {
                if (displayNameObj instanceof ILocaleString) {
                    return (LocaleString) displayNameObj;
                }
                // After the JSON round trip in nodeMapToTreeNode, the stored LocaleString arrives
                // as a plain map of language to text, so it is rebuilt here.
                if (displayNameObj instanceof Map) {
                    Map<String, String> displayNameMap = (Map<String, String>) displayNameObj;
                    LocaleString displayName = LocaleString.fromMap(displayNameMap);
                    return displayName;
                }
                LOGGER.info("getDisplayAliasLocalString warn! displayNameObj.simpleName = {}", displayNameObj.getClass().getSimpleName());
            }
        } catch (Exception e) {
            LOGGER.error(String.format("getDisplayAliasLocalString error! treeNode = %s", node.toString()), e);
        }
        // Reached when the attribute is missing, of another type, or reading it failed; the
        // single-language node text is then used.
        return new LocaleString(node.getText());
    }

    /**
     * Deletes the rows of every field in the check map that is no longer checked; a parent uncheck
     * removes all its fields at once.
     */
    private void unCheckNode(List<String> selectNodeIds, Map<String, Integer> checkMap, HRPageCache pageCache) {
        Iterator<Map.Entry<String, Integer>> it = checkMap.entrySet().iterator();
        List<Integer> rows = Lists.newArrayListWithExpectedSize(selectNodeIds.size());
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            if (!selectNodeIds.contains(entry.getKey())) {
                rows.add(entry.getValue());
            }
        }
        IDataModel dataModel = this.getModel();
        // The same row indices are deleted from both entries, which relies on the entries being
        // row-aligned as checkNode builds them.
        int[] removeRows = rows.stream().mapToInt(Integer::valueOf).toArray();
        dataModel.deleteEntryRows("showentity", removeRows);
        dataModel.deleteEntryRows("detailshowentity", removeRows);
        // After deletion the row indices shift, so the check map is rebuilt by the helper instead
        // of being edited entry by entry.
        ReportDisplayHelper.buildCheckMap(this.getView(), checkMap, pageCache);
    }

    /**
     * 构建树
     * @param treeView 树控件
     * @param parameter 入参
     */
    private void buildBillTreeNodes(TreeView treeView, QueryEntityTreeBuildParameter parameter) {
        // The root node has id "billheadnode", empty parent and empty text, and checkNode and
        // linking below both recognise it by that id.
        TreeNode billNode = new TreeNode("", KEY_ROOT, "");
        //默认展开
        billNode.setIsOpened(true);
        // The node list is flat; parent and child links come only from parent ids and are joined
        // further down.
        List<TreeNode> fldNodes = this.createNode(parameter.getQueryEntityList(), KEY_ROOT);
        Map<String, TreeNode> nodeMap = Maps.newHashMapWithExpectedSize(fldNodes.size());
        Map<String, Integer> checkMap = new HashMap<>(16);
        List<TreeNode> checkNodes = new ArrayList<>(checkMap.size());
        Iterator<TreeNode> fldIt = fldNodes.iterator();
        HRPageCache pageCache = new HRPageCache(this.getView());
        // The check map is built by the helper from the current page state, and nodes whose ids it
        // holds are checked at the end, so a saved plan shows its chosen fields.
        ReportDisplayHelper.buildCheckMap(this.getView(), checkMap, pageCache);
        while(fldIt.hasNext()) {
            TreeNode node = fldIt.next();
            nodeMap.put(node.getId(), node);
            if (checkMap.containsKey(node.getId())){
                checkNodes.add(node);
            }
        }
        //缓存节点数据
        pageCache.put(CACHE_TREE, nodeMap);
        ReportDisplayHelper.setLblTotal(this.getView(), checkNodes.size());

        // The cached map holds the same node objects that are linked below, and it is keyed by id
        // so a child can find its entity node.
        Iterator entityItr = fldNodes.iterator();
        while(entityItr.hasNext()) {
            TreeNode node = (TreeNode)entityItr.next();
            TreeNode parentNode = nodeMap.get(node.getParentid());
            // Entity nodes have parent id "billheadnode", which is never a key in the map, so they
            // land under the root; field nodes find their entity node by alias.
            if (parentNode == null) {
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }
        // The root is cached so that search can look up nodes by text without the control.
        treeView.addNode(billNode);
        //缓存根节点
        pageCache.put(CACHE_ROOTNODE, billNode);

        //默认选中字段
        treeView.checkNodes(checkNodes);
    }

    /**
     * 构建树节点
     * @param queryEntityList 节点对象
     * @param parentId 父级id
     * @return
     */
    private List<TreeNode> createNode(List<QueryEntityTreeNode> queryEntityList, String parentId) {
        // Flattens the entity and field tree into TreeNodes. Each node id is the alias, and the
        // parent id is the caller's alias.
        List<TreeNode> nodes = new ArrayList();
        if (queryEntityList != null) {
            Iterator childItr = queryEntityList.iterator();
            while(true) {
                while(childItr.hasNext()) {
                    QueryEntityTreeNode queryEntity = (QueryEntityTreeNode)childItr.next();
                    ReportQueryEntityTreeNode reportQueryEntityTreeNode = (ReportQueryEntityTreeNode) queryEntity;
                    List<QueryEntityTreeNode> nextNodes = reportQueryEntityTreeNode.getChildList();
                    String nodeName = reportQueryEntityTreeNode.getEntityName();
                    if (nextNodes != null) {
                        // Children are built first with this node's alias as their parent and
                        // added to the list ahead of it, so in the flat list fields come before
                        // their entity node.
                        List<TreeNode> childNode = this.createNode(nextNodes, reportQueryEntityTreeNode.getEntityAlias());
                        nodes.addAll(childNode);
                        // An entity with children shows its field count, for example an entity
                        // "Dept" with 3 fields is labelled with the "{0}({1}个)" pattern as
                        // "Dept(3个)"; leaf fields keep their plain name.
                        nodeName = MessageFormat.format(ResManager.loadKDString("{0}({1}个)", "ReportDisplayPlugin_5", "hr-hspm-formplugin", new Object[0]) ,nodeName,childNode.size());
                    }
                    TreeNode queryentityNode = new TreeNode(parentId, reportQueryEntityTreeNode.getEntityAlias(), nodeName);
                    // The multi-language display name rides in the children attributes; entity
                    // nodes never had one set.
                    queryentityNode.getChildrenAttr().put(FIELD_DISPLAYNAME, reportQueryEntityTreeNode.getDisplayName());
                    nodes.add(queryentityNode);
                }

                return nodes;
            }
        } else {
            return nodes;
        }
    }

    /**
     * Groups the query's select fields into one parent node per entity, each holding its field
     * nodes, in the order in which entities first appear.
     */
    private static List<QueryEntityTreeNode> convertListType(Map<String, LocaleString> joinEntityAliasMap, List<QuerySelectField> list){

        List<QueryEntityTreeNode> secondList = new ArrayList<>();
        //第一层编码，第二层字段
        Map<String, List<QueryEntityTreeNode>> pages = new HashMap<>(32);

        for (QuerySelectField querySelectField : list) {
            String page = MAINCODE;
            LocaleString entityNameLocalString = ResManager.getLocaleString("人事业务档案", "ReportDisplayPlugin_6", "hr-hspm-formplugin");
            String entityName = entityNameLocalString.getLocaleValue();
            LocaleString displayName = querySelectField.getLocaleDisplayName();
            String fieldName = displayName.getLocaleValue();
            // The part of the alias before the first dot picks the entity: "dept.name" with join
            // alias "dept" goes under "dept", while an alias without a join match goes under
            // "main".
            String entityAlias = querySelectField.getAlias().split("\\.")[0];

            // Join fields take their entity name from the join entity. Main fields use the
            // resource name, and in both cases the entity prefix is stripped from the field name
            // in every language.
            if (joinEntityAliasMap.containsKey(entityAlias)) {
                page = entityAlias;
                entityName = joinEntityAliasMap.get(entityAlias).getLocaleValue();
                fieldName = getRealFieldName(fieldName, entityName);
                displayName = getJoinEntityDisplayName(displayName, joinEntityAliasMap.get(entityAlias));
            }else{
                fieldName = getRealFieldName(fieldName, entityName);
                displayName = getMainEntityDisplayName(displayName, entityNameLocalString);
            }

            // The first field of an entity creates its parent node and the shared child list, and
            // later fields of that entity only append to that list.
            if (!pages.containsKey(page)) {

                ReportQueryEntityTreeNode secondEntityTreeNode = new ReportQueryEntityTreeNode();
                String basePage = ResManager.loadKDString("基础页面", "ReportDisplayPlugin_8", "hr-hspm-formplugin", new Object[0]);
                // The "基础页面" resource suffix is removed from the parent's label only, and only
                // when the name ends with it.
                if(entityName.endsWith(basePage)){
                    entityName = entityName.replace(basePage, "");
                }
                // The parent node's entity number is the id of the first field that created it.
                secondEntityTreeNode.setEntityNumber(querySelectField.getId());
                secondEntityTreeNode.setEntityName(entityName);
                secondEntityTreeNode.setEntityAlias(page);
                List<QueryEntityTreeNode> queryList = new ArrayList<>(list.size());
                secondEntityTreeNode.setChildList(queryList);
                secondList.add(secondEntityTreeNode);
                pages.put(page, queryList);
            }

            List<QueryEntityTreeNode> queryList = pages.get(page);
            ReportQueryEntityTreeNode childEntityTreeNode = new ReportQueryEntityTreeNode();
            childEntityTreeNode.setEntityNumber(querySelectField.getId());
            childEntityTreeNode.setEntityName(fieldName);
            childEntityTreeNode.setEntityAlias(querySelectField.getAlias());
            childEntityTreeNode.setDisplayName(displayName);
            queryList.add(childEntityTreeNode);

        }

        return secondList;
    }


    /**
     * 获取真实字段名称
     * @param name
     * @param entityName
     * @return
     */
    private static String getRealFieldName(String name, String entityName){
        // Removes the first literal "entityName." and keeps what comes before the next dot;
        // "Dept.Name.Id" with "Dept" gives "Name", and a name without that prefix keeps only its
        // first segment.
        return Pattern.compile(entityName+".", Pattern.LITERAL).matcher(name).replaceFirst("").split("\\.")[0];
    }

    /**
     * joinEntity实体字段处理成多语字段名称
     * @param displayName
     * @param joinEntityName
     * @return
     */
    private static LocaleString getJoinEntityDisplayName(LocaleString displayName, LocaleString joinEntityName){
        // Builds a display name for each language in the field's display name, stripping the join
        // entity's name for that same language.
        LocaleString joinEntityDisplayName = new LocaleString();
        for(Map.Entry<String, String> displayNameEntry: displayName.entrySet()){
            // 当前内部关联实体对应语言的名称
            String fieldEntityName = joinEntityName.get(displayNameEntry.getKey());
            // 关联实体对应语言的名称 转换成正常显示名称
            joinEntityDisplayName.put(displayNameEntry.getKey(), getRealFieldName(displayNameEntry.getValue(), fieldEntityName));
        }
        return joinEntityDisplayName;
    }

    /**
     * 主表字段处理成多语
     * @param displayName
     * @param mainEntityName
     * @return
     */
    private static LocaleString getMainEntityDisplayName(LocaleString displayName, LocaleString mainEntityName){
        // Same per-language stripping as for join fields, but against the main entity's resource
        // name.
        LocaleString joinEntityDisplayName = new LocaleString();
        for(Map.Entry<String, String> displayNameEntry: displayName.entrySet()){
            //去除实体名称
            joinEntityDisplayName.put(displayNameEntry.getKey(), getRealFieldName(displayNameEntry.getValue(), mainEntityName.get(displayNameEntry.getKey())));
        }
        return joinEntityDisplayName;
    }


    /**
     * After the parent's save handling, the current detail entry rows are passed on to update the
     * linked information page.
     */
    @Override
    protected void handleOtherSave() {
        super.handleOtherSave();
        // 获取明细分录中的数据
       DynamicObjectCollection entity = this.getModel().getEntryEntity("detailshowentity");
        // 更新关联信息页面
        ReportDisplayHelper.addLinkInfoPage(this.getView(), entity);
    }

    /**
     * 将报表查询页面写入操作变量
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Each operation run from this page gets the report query page in its "reportpage"
        // variable, so operation handlers know which query the plan targets.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        formOperate.getOption().setVariableValue("reportpage",ReportDisplayHelper.getQueryPage(this.getView()));
    }


}
