/*
 * Stand-in for the host platform's ImageAp: an image control's metadata, made at run time with
 * its tips.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp<ImageAp> {
    private Tips ctlTips;

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("ctlTips", String.valueOf(ctlTips));
        return control;
    }
}
