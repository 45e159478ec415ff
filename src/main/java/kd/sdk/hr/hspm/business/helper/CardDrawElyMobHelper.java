/*
 * Builds the empty-state panel of a mobile card: a full-width column flex panel whose only item is
 * a grey, localized no-data label.
 */
package kd.sdk.hr.hspm.business.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;

/**
 * @Description 移动端卡片绘制
 */
public class CardDrawElyMobHelper {
    /**
     * 无数据面板：一个居中的“暂无数据”标签
     */
    public static FlexPanelAp createNotDataFlext(String key) {
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder(key).setDirection("column").setJustifyContent("center").setWidth("100%").build();
        // The label key is the panel key plus _nodata, so panels with distinct keys get distinct
        // label keys.
        flexPanelAp.getItems().add(new HRLabelAp.Builder(key + "_nodata")
                .setName(ResManager.loadKDString("暂无数据", "CardDrawElyMobHelper_0", "sdk-hr")).setForeColor("#999999").build());
        return flexPanelAp;
    }
}
