/*
 * Stand-in for the host platform's LabelAp: the metadata of a runtime label. Its colours and
 * width are layout properties; its runtime control is a Label.
 */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class LabelAp extends ControlAp {
    private Style style;

    public void setForeColor(String foreColor) {
        setProperty("forecolor", foreColor);
    }

    public void setBackColor(String backColor) {
        setProperty("backcolor", backColor);
    }

    public void setWidth(LocaleString width) {
        setProperty("width", width.getLocaleValue());
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    @Override
    public Control buildRuntimeControl() {
        Label label = new Label();
        label.setKey(getKey());
        return label;
    }
}
