/*
 * Stand-in for the host platform's TreeNodeClickListener.
 */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent e);
}
