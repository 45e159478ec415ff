/*
 * Stand-in for the host platform's TreeView: a tree control. The runner's "treenode" clicks or
 * expands a node through its listeners; updateNode prints the node as the client would redraw it.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void updateNode(TreeNode node) {
        printChange("node " + node);
    }

    /** The host's click (expand=false) or expand (expand=true) of a node. */
    public void fireNode(String nodeId, boolean expand) {
        TreeNodeEvent event = new TreeNodeEvent(this, null, nodeId);
        if (expand) {
            new ArrayList<>(queryListeners).forEach(l -> l.queryTreeNodeChildren(event));
        } else {
            new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(event));
        }
    }
}
