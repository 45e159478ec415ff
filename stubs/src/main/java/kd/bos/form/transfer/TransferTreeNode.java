/*
 * Stand-in for the host platform's TransferTreeNode: a tree item of a transfer container.
 */
package kd.bos.form.transfer;

public class TransferTreeNode extends TransferNode {
    public TransferTreeNode(String id, String text, boolean disabled) {
        super(id, text);
    }

    public void addChild(TransferNode child) {
        getChildren().add(child);
    }
}
