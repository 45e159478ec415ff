/*
 * Mobile plugin that hides the control named by the inherited FLEX_VECTORADD constant after the
 * base data binding runs.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.list;

import java.util.EventObject;

public class TrialPeriodMobEditPlugin extends ManFileMobileCommonListPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(false, new String[]{FLEX_VECTORADD});
    }
}
