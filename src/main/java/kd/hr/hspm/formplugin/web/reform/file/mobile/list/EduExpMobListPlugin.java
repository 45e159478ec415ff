/*
 * Education-history list that keeps the shared cell formatting but replaces the shared filter with
 * an empty one.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.list;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.SetFilterEvent;

/**
* 教育经历列表
 **/
public class EduExpMobListPlugin extends ManFileMobileCommonListPlugin {

    /**
     * Not calling super.setFilter means rows marked deleted in the cached change records still
     * appear here.
     */
    @Override
    public void setFilter(SetFilterEvent e) {

    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
    }
}
