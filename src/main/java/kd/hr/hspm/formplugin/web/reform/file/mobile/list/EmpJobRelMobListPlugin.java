/*
 * Employment-history list that shows an open or "-" end date as a localized "until now" text and
 * always hides the add panel.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.list;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.SetFilterEvent;
import kd.sdk.hr.hspm.common.utils.CommonUtil;

/**
 * 任职经历列表插件
 *
 */
public class EmpJobRelMobListPlugin extends ManFileMobileCommonListPlugin {

    /**
     * The empty body skips the shared filter, so rows marked deleted in the parent's cache stay
     * listed.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        Object formatValue = e.getFormatValue();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();

        // This runs after super.packageData, so a null end date has already become "-" and is
        // caught by the first test.
        if ("enddate".equals(fieldKey) && Objects.nonNull(formatValue)&&
                ("-".equals(formatValue)|| CommonUtil.getMaxDate(e.getRowData().getDate(fieldKey)))) {
            e.setFormatValue(ResManager.loadKDString("至今", "EmpJobRelMobListPlugin_0", "hr-hspm-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // super.afterBindData sets the add panel from permission, so this later hide always wins.
        super.afterBindData(e);
        getView().setVisible(Boolean.FALSE,FLEX_VECTORADD);
    }
}
