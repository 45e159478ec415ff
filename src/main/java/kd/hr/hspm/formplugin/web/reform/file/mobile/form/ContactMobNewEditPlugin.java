/*
 * Hides the first-line panel when the form is not shown on the home page, then clears the dirty
 * flag so setup is not counted as an edit.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

import java.util.EventObject;

import kd.sdk.hr.hspm.common.reform.ManFileFormMobHelper;

/**
 * <p>联系方式移动端单据编辑界面</p>
 */
public class ContactMobNewEditPlugin extends ManFileFormMobileCommonPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        boolean isHomeShow = ManFileFormMobHelper.isHomeShow(this.getView());
        if (!isHomeShow) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"firstlinepanelap"});
        }

        this.getModel().setDataChanged(false);
    }
}
