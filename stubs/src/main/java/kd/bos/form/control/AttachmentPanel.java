/*
 * Stand-in for the host platform's AttachmentPanel: a panel of attachment entries (maps with
 * name, url, uid ...). It keeps the entries a run puts or posts into it, and its upload listeners;
 * the runner's "upload" and "remove" fire them.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** The host's upload (or removal) of files on this panel. */
    public void fireUpload(boolean remove, Object[] urls) {
        UploadEvent event = new UploadEvent(this, getKey(), urls);
        new ArrayList<>(listeners).forEach(l -> {
            if (remove) {
                l.remove(event);
            } else {
                l.upload(event);
            }
        });
    }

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

    /** The runner's upload: a file joins the panel and the upload listeners hear of it (its map). */
    public void upload(Map<String, Object> file) {
        attachments.add(file);
        printChange("uploaded " + file);
        fireUpload(false, new Object[]{new HashMap<>(file)});
    }
}
