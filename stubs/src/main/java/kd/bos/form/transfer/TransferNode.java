/*
 * Stand-in for the host platform's TransferNode: one item of a transfer container's list.
 */
package kd.bos.form.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * toString prints text(id) followed by any children; getChildren returns the live, mutable list.
 */
public class TransferNode {
    private final String id;
    private final String text;
    private final List<TransferNode> children = new ArrayList<>();

    public TransferNode(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TransferNode> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return text + "(" + id + ")" + (children.isEmpty() ? "" : children.toString());
    }
}
