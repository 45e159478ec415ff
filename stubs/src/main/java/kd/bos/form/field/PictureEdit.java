/*
 * Stand-in for the host platform's PictureEdit: the editor of a picture field; its property
 * carries the must-input flag of the field's definition ("mustinput").
 */
package kd.bos.form.field;

import host.Metadata;
import kd.bos.entity.property.PictureProp;

public class PictureEdit extends FieldEdit {
    public PictureProp getProperty() {
        com.alibaba.fastjson.JSONObject field = Metadata.field(getView().getModel().getDataEntityType().getName(), getKey());
        return new PictureProp(getKey(), field != null && field.getBooleanValue("mustinput"));
    }
}
