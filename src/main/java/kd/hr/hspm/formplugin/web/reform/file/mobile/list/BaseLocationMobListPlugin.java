/*
 * Hides the add panel on the base-location list after the shared list binding has run.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.list;

import java.util.EventObject;

/**
 * 工作信息-基本信息列表插件
 *
 */
public class BaseLocationMobListPlugin extends ManFileMobileCommonListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(Boolean.FALSE,FLEX_VECTORADD);
    }
}
