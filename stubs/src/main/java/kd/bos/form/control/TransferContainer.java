/*
 * Stand-in for the host platform's TransferContainer: a two-sided picker. setTransferListData
 * prints the candidate tree; the runner's "transfer" verb moves candidates to the selected side,
 * which getSelectedData gives as maps with "id" and "text".
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.transfer.TransferNode;

public class TransferContainer extends Control {
    private final Map<String, TransferNode> nodes = new LinkedHashMap<>();
    private final List<Object> selected = new ArrayList<>();

    public void setTransferListData(List<TransferNode> data, List<Object> selectedData) {
        nodes.clear();
        add(data);
        selected.clear();
        selected.addAll(selectedData);
        printChange("list " + data + " selected " + selectedData);
    }

    private void add(List<TransferNode> data) {
        for (TransferNode node : data) {
            nodes.put(node.getId(), node);
            add(node.getChildren());
        }
    }

    public List<Object> getSelectedData() {
        return new ArrayList<>(selected);
    }

    /** The user's choice: the candidates with these ids become the selected side. */
    public void select(List<String> ids) {
        selected.clear();
        for (String id : ids) {
            TransferNode node = nodes.get(id);
            if (node == null) {
                throw new IllegalArgumentException("no candidate " + id + " in " + getKey());
            }
            Map<String, String> item = new LinkedHashMap<>();
            item.put("id", node.getId());
            item.put("text", node.getText());
            selected.add(item);
        }
        printChange("selected " + selected);
    }
}
