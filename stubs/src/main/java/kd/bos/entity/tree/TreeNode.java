/*
 * Stand-in for the host platform's TreeNode: a node of a tree control with its children and
 * attributes; a plain bean, so that it survives a JSON round trip in a page cache.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private List<TreeNode> children;
    private Map<String, Object> childrenAttr = new LinkedHashMap<>();

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public Map<String, Object> getChildrenAttr() {
        return childrenAttr;
    }

    public void setChildrenAttr(Map<String, Object> childrenAttr) {
        this.childrenAttr = childrenAttr;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** This node or the descendant with that id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds to RESULT, in tree order, the nodes down to LEVEL levels below this one whose text contains TEXT. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> result, String search, int level) {
        if (text != null && search != null && text.contains(search)) {
            result.add(this);
        }
        if (children != null && level > 0) {
            children.forEach(child -> child.getTreeNodeListByText(result, search, level - 1));
        }
        return result;
    }

    @Override
    public String toString() {
        return text + "(" + id + ")" + (children == null || children.isEmpty() ? "" : children);
    }
}
