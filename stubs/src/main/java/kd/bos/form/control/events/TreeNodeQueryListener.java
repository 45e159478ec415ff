/*
 * Stand-in for the host platform's TreeNodeQueryListener: a node asks for its children.
 */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
