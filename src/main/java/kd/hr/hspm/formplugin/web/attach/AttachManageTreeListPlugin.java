/*
 * Shows attachment records in a list filtered by a tree of attachment types, and opens modal forms
 * for batch import and batch export. The tree is filled once from every attachment type after the
 * data is bound. A single node is rebuilt from enabled types when it is expanded or when the
 * refresh button is clicked. Clicking a node re-runs the list filter, which limits rows to the
 * chosen type and its direct children. Batch import runs in two passes: the first opens an upload
 * form and cancels the operation, then the close callback sets a page-cache flag and invokes the
 * operation again so the second pass goes through.
 */
package kd.hr.hspm.formplugin.web.attach;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.attach.enums.AttachLogTypeEnum;
import kd.hr.hspm.business.attach.service.AttachManageService;
import kd.hr.hspm.business.domian.repository.attachment.AttachTypeRepository;

public class AttachManageTreeListPlugin extends StandardTreeListPlugin implements TreeNodeClickListener, TreeNodeQueryListener {

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // The same plugin handles both child queries and node clicks on the "treeview" control, so
        // expanding a node goes to queryTreeNodeChildren and clicking one leads to setFilter.
        TreeView tv = getView().getControl("treeview");
        tv.addTreeNodeQueryListener(this);
        tv.addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // initTree returns at once if the root already has children, so binding again does not add
        // a second copy of the type nodes.
        initTree();
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (HRStringUtils.equals("tblrefresh", evt.getItemKey())) {
            // Refreshing from the root id rebuilds the whole first level, and everything below it,
            // from enabled types only.
            this.refreshTreeView(getTreeModel().getRoot().getId());
        }

    }


    @Override
    public void setFilter(final SetFilterEvent filterEvent) {
        super.setFilter(filterEvent);
        List<QFilter> qFilters = filterEvent.getQFilters();
        if (CollectionUtils.isEmpty(qFilters)) {
            return;
        }
        // The framework's own "parent" condition is dropped because list rows are matched by
        // attachment type, not by tree parent; only the first such condition is removed, and the
        // loop stops before the list changes under the iterator.
        for (QFilter qFilter : qFilters) {
            if (qFilter.getProperty().equals("parent")) {
                qFilters.remove(qFilter);
                break;
            }
        }

        String currentNodeId = getTreeModel().getCurrentNodeId().toString();
        // On the root node no type condition is added, so every attachment row is listed.
        if (getTreeModel().getRoot().getId().equals(currentNodeId)) {
            return;
        }
        List<Long> potIds = new ArrayList<>(10);
        potIds.add(Long.valueOf(currentNodeId));

        // Only one level below the clicked node is fetched: clicking type 5 with children 7 and 8
        // gives "attachtype in (5, 7, 8)", and rows under a grandchild of 5 are not included.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_attachtype");
        QFilter filter = new QFilter("parent", "=", Long.valueOf(currentNodeId));
        DynamicObjectCollection potCollection =
                helper.queryOriginalCollection("id,name,enable", new QFilter[]{filter});
        if (potCollection.size() > 0) {
            potCollection.forEach(pot -> potIds.add((Long) pot.get("id")));
        }

        qFilters.add(new QFilter("attachtype", "in", potIds));
    }

    public void search(SearchEnterEvent evt) {
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // The node id is cast straight to String; refreshTreeView rebuilds that node's whole
        // subtree, not just one level.
        String currentNodeId = (String) treeNodeEvent.getNodeId();
        refreshTreeView(currentNodeId);
    }

    private void refreshTreeView() {
        this.initTree();
    }

    private void refreshTreeView(String currentNodeId) {
        TreeNode rootNode = getTreeModel().getRoot();
        List<TreeNode> childNodes = buildTreeNode(currentNodeId);

        // The node is looked up under the root, and its children are replaced rather than merged,
        // so nodes that were shown before but are now disabled disappear.
        TreeNode currentNode = rootNode.getTreeNode(currentNodeId);
        currentNode.setChildren(childNodes.size() > 0 ? childNodes : new ArrayList<>(10));
        this.getTreeListView().getTreeView().updateNode(currentNode);
    }


    private void initTree() {
        TreeNode rootNode = getTreeModel().getRoot();
        if (CollectionUtils.isNotEmpty(rootNode.getChildren())) {
            return;
        }
        // Types with no parent become first-level nodes, and every other type is placed under its
        // parent by buildChildNode, which takes types out of the working list as it places them.
        DynamicObject[] objects = AttachTypeRepository.queryAll();
        List<DynamicObject> nodes = Arrays.stream(objects).collect(Collectors.toList());
        List<DynamicObject> parents = Arrays.stream(objects).filter(dy -> dy.getDynamicObject("parent") == null)
                .collect(Collectors.toList());
        nodes.removeAll(parents);
        for (DynamicObject dy : parents) {
            TreeNode parentNode = new TreeNode(rootNode.getId(), dy.getPkValue().toString(), dy.getString("name"));
            buildChildNode(nodes, parentNode);
            rootNode.addChild(parentNode);
        }
        // Setting the root again stores the children that were just added on the tree model.
        getTreeModel().setRoot(rootNode);
    }

    private void buildChildNode(List<DynamicObject> nodes, TreeNode parentNode) {
        // A child is matched when its "parent.id", turned into a string, equals the node id;
        // matched children are taken out of the list first so a later, deeper call cannot place
        // them again.
        List<DynamicObject> childList = nodes.stream().filter(obj -> StringUtils
                        .equals(String.valueOf(obj.getLong("parent.id")), parentNode.getId())).collect(Collectors.toList());
        nodes.removeAll(childList);
        for (DynamicObject child : childList) {
            TreeNode childNode = new TreeNode(parentNode.getId(), child.getPkValue().toString(), child.getString("name"));
            parentNode.addChild(childNode);
            // Recursion stops once every type has been placed; types whose parent never turns up
            // stay in the list and are never shown.
            if (!nodes.isEmpty()) {
                buildChildNode(nodes, childNode);
            }
        }
    }

    private List<TreeNode> buildTreeNode(final String nodeId) {
        // The root is treated as parent id 0, so top-level types are the ones stored with parent
        // 0.
        Long parentId = getTreeModel().getRoot().getId().equals(nodeId) ? 0L : Long.valueOf(nodeId);

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_attachtype");
        QFilter filter = new QFilter("parent", "=", parentId);
        DynamicObjectCollection potCollection =
                helper.queryOriginalCollection("id,name,enable", new QFilter[]{filter});
        List<TreeNode> childNodes = new ArrayList<>(10);
        if (potCollection.size() > 0) {
            for (DynamicObject pot : potCollection) {
                String id = pot.getString("id");
                String name = pot.getString("name");
                String enable = pot.getString("enable");
                // Only types whose enable field reads "1" are kept, and their children are fetched
                // by a further query for each node, so a disabled type hides its whole subtree.
                if (HRStringUtils.equals("1", enable)) {
                    TreeNode node = new TreeNode(nodeId, id, name);
                    childNodes.add(node);
                    node.setChildren(buildTreeNode(id));
                }

            }
        }
        return childNodes;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Export and preview are passed to AttachManageService only after the framework has run
        // the operation.
        if(HRStringUtils.equals(operateKey, "export")){
            AttachManageService.contractdownload(getView(), this.getModel());
        }else if(HRStringUtils.equals(operateKey, "preview")){
            AttachManageService.contractpreview(getView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if(HRStringUtils.equals(operateKey, "batchimport")){
            // With no flag this is the first pass; after the upload form closes, closedCallBack
            // stores the flag and invokes "batchimport" again, and the else branch clears it so
            // the operation runs once.
            String callback = this.getView().getPageCache().get("isCallBack");
            if (StringUtils.isBlank(callback)) {
                Object[] pkId =this.getSelectedRows().getPrimaryKeyValues();
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_attachmanage");
                QFilter filter = new QFilter("id", "in", pkId);
                DynamicObject[] attachDys = helper.query("ermanfile", new QFilter[]{filter});
                // The upload form is given the ermanfile ids of the selected attachment rows, not
                // the attachment ids themselves.
                List<Object> ermanfileIds = Arrays.stream(attachDys).map((attachDy)->attachDy.get("ermanfile.id")).collect(Collectors.toList());
                showForm(ermanfileIds, "hspm_attachmentupload", "batchimport");
                args.setCancel(true);
            }else {
                this.getView().getPageCache().remove("isCallBack");
            }
        }else if(HRStringUtils.equals(operateKey, "importrecored")){
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId("hspm_attachrecord");
            String caption = ResManager.loadKDString("导入记录", "AttachManageTreeListPlugin_0", "hr-hspm-formplugin", new Object[0]);
            listShowParameter.setCaption(caption);
            // The same record list serves both import and export logs, and the logtype parameter
            // tells them apart.
            listShowParameter.setCustomParam("logtype", AttachLogTypeEnum.UPLOAD.getCode());
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(listShowParameter);
        }else if(HRStringUtils.equals(operateKey, "batchexport")){
            // 判断如果本次有导出操作，则不需要打开下载页面
            String callBack = op.getOption().getVariableValue("isCallBack", "");
            if (StringUtils.isBlank(callBack)) {
                Object[] pkId = this.getSelectedRows().getPrimaryKeyValues();
                // For example, 1001 selected rows show a tip and open no form; in both cases the
                // operation is cancelled below.
                if(pkId.length > 1000){// 限制每次最多选1000个文件
                    this.getView().showTipNotification(ResManager.loadKDString("单次导出附件数量不可超过1000，请重新勾选。", "AttachManageTreeListPlugin_2", "hr-hspm-formplugin", new Object[0]));
                }else{
                    showForm(Arrays.asList(pkId), "hspm_attachmentdownload", "batchexport");
                }
                // Without this cancel the framework would go on to run the export operation
                // itself.
                args.setCancel(true);
            }
        }else if(HRStringUtils.equals(operateKey, "exportrecored")){
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId("hspm_attachrecord");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String caption = ResManager.loadKDString("导出记录", "AttachManageTreeListPlugin_1", "hr-hspm-formplugin", new Object[0]);
            listShowParameter.setCustomParam("logtype", AttachLogTypeEnum.DOWNLOAD.getCode());
            listShowParameter.setCaption(caption);
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Closing the upload form without return data leaves the flag unset, so nothing is
        // imported.
        if (HRStringUtils.equals(actionId, "batchimport") && returnData != null) {
            this.getView().getPageCache().put("isCallBack", "1");
            this.getView().invokeOperation("batchimport");
        }
    }

    private void showForm(List<Object> ids, String formId, String actionId) {
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId(formId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        // The action id comes back in closedCallBack, which is how the batch import close is told
        // apart from other forms.
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        baseShowParameter.setCloseCallBack(closeCallBack);
        baseShowParameter.setCustomParam("ids", ids);
        this.getView().showForm(baseShowParameter);
    }

}
