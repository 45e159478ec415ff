/*
 * Stand-in for the host platform's AttachmentPanel: a panel of attachment entries (maps with
 * name, url, uid ...). It keeps the entries a run puts or posts into it.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    public void setAttachmentData(List<Map<String, Object>> data) {
        attachments.clear();
        attachments.addAll(data);
        printChange("attachments " + data);
    }

    /** Removes the entry with the same uid. */
    public void remove(Map<String, Object> attachment) {
        if (attachments.removeIf(a -> Objects.equals(a.get("uid"), attachment.get("uid")))) {
            printChange("attachment removed " + attachment.get("uid"));
        }
    }
}
