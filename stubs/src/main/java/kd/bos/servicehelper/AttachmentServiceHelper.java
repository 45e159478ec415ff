/*
 * Stand-in for the host platform's AttachmentServiceHelper: the attachments of a record's
 * attachment field, rows of bd_attachment in the host's store (entitynum, interid, attachkey,
 * name, url, size).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("entitynum", "=", formId);
        filter.and(new QFilter("interid", "=", String.valueOf(pkId)));
        filter.and(new QFilter("attachkey", "=", attachKey));
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : Host.get().store().find("bd_attachment", new QFilter[]{filter})) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("uid", String.valueOf(row.getPkValue()));
            attachment.put("name", row.get("name"));
            attachment.put("url", row.get("url"));
            attachment.put("size", row.get("size"));
            attachments.add(attachment);
        }
        return attachments;
    }

    /** The same on a mobile or web page. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean mobile) {
        return getAttachments(formId, pkId, attachKey);
    }

    /** Binds uploaded files (maps with name, url, size) to the record's attachment field. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> file : attachments) {
            DynamicObject row = new DynamicObject(new DynamicObjectType("bd_attachment"));
            row.set("entitynum", formId);
            row.set("interid", String.valueOf(pkId));
            row.set("attachkey", attachKey);
            for (String key : new String[]{"name", "url", "size"}) {
                row.set(key, file.get(key));
            }
            Host.get().store().save(row);
        }
    }
}
