/*
 * Shows the attachments or pictures of one approval field on a mobile form. The opening form
 * passes an item map as "data" and, as "key", the name of the item entry holding the value to
 * show. Pictures are converted into attachment entries, attachment fields are loaded by entity,
 * value and field name, and setAttachmentField pushes the resulting list to the attachmentpanelap
 * control on the client.
 */
package kd.hr.hspm.formplugin.web.approval.mobile;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hspm.business.util.AttachmentUtil;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;

public class InfoAttachmentShowPlugin extends HRDynamicFormBasePlugin {
    private final static Log LOGGER = LogFactory.getLog(InfoAttachmentShowPlugin.class);

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Map<String, Object> item = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("data");
        String key = (String) this.getView().getFormShowParameter().getCustomParam("key");
        // Without the item or the key there is nothing to show, and the panel stays empty.
        if (item == null || HRStringUtils.isEmpty(key)) {
            return;
        }
        String entityName = (String) item.get("entityname");
        String value = (String) item.get(key);
        String fieldType = (String) item.get("fieldtype");
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.geCodeByFieldType(fieldType);
        if (fieldTypeEnum == FieldTypeEnum.PICTURE) {
            if (HRStringUtils.isNotEmpty(value)) {
                setAttachmentField(AttachmentUtil.changePicToAttachment(value, entityName));
            }
        } else if (fieldTypeEnum == FieldTypeEnum.ATTACHMENT && HRStringUtils.isNotEmpty(value) && !"0".equals(value)) {
            List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments(entityName, value, (String) item.get("fieldname"));
            setAttachmentField(attachmentData);
        }
    }

    /**
     * Entries lacking a preview URL reuse their download URL, and every entry gets the same
     * visible value; the list is written straight to the panel's "v" property on the client rather
     * than through the model.
     */
    private void setAttachmentField(List<Map<String, Object>> attachmentDataPanels) {
        if (CollectionUtils.isEmpty(attachmentDataPanels)) {
            return;
        }
        for (Map<String, Object> map : attachmentDataPanels) {
            if (!map.containsKey("previewurl")) {
                map.put("previewurl", map.get("url"));
            }
            map.put("visible", "1111");
        }
        AttachmentPanel attachmentEdit = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
        IClientViewProxy proxy = (IClientViewProxy)attachmentEdit.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(attachmentEdit.getKey(), "v", attachmentDataPanels);
    }


}
