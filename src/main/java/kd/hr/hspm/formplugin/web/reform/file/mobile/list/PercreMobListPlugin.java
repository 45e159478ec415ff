/*
 * Mobile list plugin whose packageData and beforePackageData overrides only delegate to the
 * inherited handlers, so it behaves like ManFileMobileCommonListPlugin.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.list;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;

public class PercreMobListPlugin extends ManFileMobileCommonListPlugin {
    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
    }

}
