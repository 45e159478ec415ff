/*
 * Stand-in for the host platform's AttachmentEdit: the control of an attachment field, with its
 * property metadata; postBack hands attachment entries to the field.
 */
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.form.control.Control;

public class AttachmentEdit extends Control {
    private AttachmentProp property;

    public AttachmentProp getProperty() {
        if (property == null) {
            property = new AttachmentProp(getKey());
        }
        return property;
    }

    public void postBack(Object attachments, int row, int column) {
        printChange("postBack " + attachments);
    }

    public AttachmentModel getAttachmentModel() {
        return new AttachmentModel();
    }

    public IDataModel getModel() {
        return getView().getModel();
    }
}
