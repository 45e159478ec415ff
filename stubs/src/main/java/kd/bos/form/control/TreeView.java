/*
 * Stand-in for the host platform's TreeView: a tree control with its nodes and state (focused
 * node, checked nodes). The runner's "treenode"/"node" click or expand a node, "check" checks or
 * unchecks one with its descendants; each fires the listeners. A node the plug-in checks checks its
 * descendants too, as on the client. Changes the plug-in makes are printed as the client would
 * redraw them.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState state = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        if (!checkListeners.contains(listener)) {
            checkListeners.add(listener);
        }
    }

    public void updateNode(TreeNode node) {
        printChange("node " + node);
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        printChange("tree " + node);
    }

    /** Removes every node; with them goes the state (no node is focused or checked). */
    public void deleteAllNodes() {
        roots.clear();
        state.focus = null;
        state.checked.clear();
    }

    public void focusNode(TreeNode node) {
        state.focus = node.getId();
        printChange("focus " + node.getId());
    }

    public void showNode(String nodeId) {
        printChange("show " + nodeId);
    }

    public void checkNodes(List<TreeNode> nodes) {
        nodes.forEach(node -> {
            state.checked.add(node.getId());
            changeNode(node.getId(), true);
        });
        printChange("checked " + state.checked);
    }

    /** A click that the plug-in code raises itself: the click listeners hear it, the focus stays. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(event));
    }

    public TreeState getTreeState() {
        return state;
    }

    /** The host's click (expand=false; the node gets the focus) or expand (expand=true) of a node. */
    public void fireNode(String nodeId, boolean expand) {
        TreeNodeEvent event = new TreeNodeEvent(this, null, nodeId);
        if (expand) {
            new ArrayList<>(queryListeners).forEach(l -> l.queryTreeNodeChildren(event));
        } else {
            state.focus = nodeId;
            new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(event));
        }
    }

    /** The user's check (or uncheck) of a node: it and its descendants change, then the listeners hear it. */
    public void fireCheck(String nodeId, boolean checked) {
        changeNode(nodeId, checked);
        TreeNodeCheckEvent event = new TreeNodeCheckEvent(this, nodeId, checked);
        new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(event));
    }

    private void changeNode(String nodeId, boolean checked) {
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(nodeId);
            if (node != null) {
                change(node, checked);
            }
        }
    }

    private void change(TreeNode node, boolean checked) {
        if (checked) {
            state.checked.add(node.getId());
        } else {
            state.checked.remove(node.getId());
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> change(child, checked));
        }
    }

    /** The state of the tree on the client: the focused node and the checked nodes. */
    public static class TreeState {
        private String focus;
        private final Set<String> checked = new LinkedHashSet<>();

        public String getFocusNodeId() {
            return focus;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }
    }
}
