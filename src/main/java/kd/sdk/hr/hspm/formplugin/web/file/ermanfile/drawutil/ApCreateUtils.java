/*
 * Builds control metadata for forms that draw their controls at run time.
 */
package kd.sdk.hr.hspm.formplugin.web.file.ermanfile.drawutil;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.LabelAp;

public class ApCreateUtils {
    /** A label with the key and the text. */
    public static LabelAp createLabelAp(String key, String text) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(text));
        return labelAp;
    }
}
