/*
 * Mobile list plugin that, after the inherited packaging, shows the ishighestdegree column value
 * "1" as "999".
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.list;

import java.util.Objects;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;

public class PerHobbyMobListPlugin extends ManFileMobileCommonListPlugin {
    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        Object formatValue = event.getFormatValue();
        AbstractColumnDesc source = (AbstractColumnDesc)event.getSource();
        String key = source.getFieldKey();
        // Only that column is changed; a null value or any value other than "1" keeps the base
        // class formatting.
        if(key.equals("ishighestdegree")&&Objects.nonNull(formatValue) && formatValue.equals("1")) {
            event.setFormatValue("999");
        }
    }
}
