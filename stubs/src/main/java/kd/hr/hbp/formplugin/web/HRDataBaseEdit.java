/*
 * Stand-in for the host platform's HR bill edit plug-in base.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {
    /** Empties the field's value on the form. */
    protected void setModelEmptyVal(String key) {
        getModel().setValue(key, null);
    }
}
