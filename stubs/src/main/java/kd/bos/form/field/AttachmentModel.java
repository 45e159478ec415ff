/*
 * Stand-in for the host platform's attachment model of an attachment field: saves uploaded files
 * (panel maps with uid, name, url, size) as bd_attachment rows of the form's page, not yet bound
 * to a record, and gives the rows written.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

public class AttachmentModel {
    public List<DynamicObject> saveAttachments(IDataModel model, String pageId, String entityName, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> file : attachments) {
            DynamicObject row = new DynamicObject(new DynamicObjectType("bd_attachment"));
            row.set("entitynum", entityName);
            row.set("interid", pageId);
            for (String key : new String[]{"uid", "name", "url", "size"}) {
                row.set(key, file.get(key));
            }
            Host.get().store().save(row);
            saved.add(row);
        }
        return saved;
    }
}
