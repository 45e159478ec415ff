/*
 * Stand-in for the host platform's StandardTreeListPlugin: a list whose rows are grouped by a tree.
 * Clicking a node makes it current and reloads the list, whose filter then holds
 * "parent = current node".
 */
package kd.bos.list.plugin;

import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.orm.query.QFilter;

public class StandardTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, TreeNodeQueryListener {
    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("parent", "=", getTreeModel().getCurrentNodeId()));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        getTreeModel().setCurrentNodeId(e.getNodeId());
        ((IListView) getView()).refresh();
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
    }
}
