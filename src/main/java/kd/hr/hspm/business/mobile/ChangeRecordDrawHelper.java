/*
 * Builds the panel metadata of a mobile change-record card from one record map. Column flex panels
 * hold a title label with the change time, followed by one label per changed field. Each label's
 * key is derived from the key the caller passes.
 */
package kd.hr.hspm.business.mobile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;

/**
 * @Description 移动端变更记录卡片的绘制。一条变更记录（ChangeRecordHelper）：entity、time、changes（field、before、after）
 */
public class ChangeRecordDrawHelper {
    public static FlexPanelAp createContainer(String key) {
        return new HRFlexPanelAp.Builder(key).setDirection("column").setWidth("100%").setGrow(1).setShrink(0).build();
    }

    public static FlexPanelAp createCardContainer(String key) {
        return new HRFlexPanelAp.Builder(key).setDirection("column").setWidth("100%").setMarginTop("8px").build();
    }

    /**
     * 标题：变更时间
     */
    public static FlexPanelAp createTitleContainer(String key, Map<String, Object> changeRecord) {
        FlexPanelAp title = new HRFlexPanelAp.Builder(key).setWidth("100%").build();
        Object time = changeRecord.get("time");
        // A Date is shown as yyyy-MM-dd HH:mm; any other value goes through String.valueOf, so a
        // missing time shows as "null".
        title.getItems().add(new HRLabelAp.Builder(key + "_time").setName(time instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time) : String.valueOf(time))
                .setFontSize(14).setForeColor("#212121").build());
        return title;
    }

    /**
     * 内容：每个变更字段一行“字段：变更前 → 变更后”
     */
    @SuppressWarnings("unchecked")
    public static FlexPanelAp createCardContentContainer(String key, Map<String, Object> changeRecord, IFormView view) {
        FlexPanelAp content = new HRFlexPanelAp.Builder(key).setDirection("column").setWidth("100%").build();
        // The index gives each label a distinct key: key_0, key_1, and so on.
        int index = 0;
        // "changes" must be a list of maps; a null list throws here.
        for (Map<String, Object> change : (List<Map<String, Object>>) changeRecord.get("changes")) {
            // For example, field "Phone" with before null and after "123" gives "Phone：- → 123".
            String text = change.get("field") + "：" + show(change.get("before")) + " → " + show(change.get("after"));
            content.getItems().add(new HRLabelAp.Builder(key + "_" + index++).setName(text).setForeColor("#666666").build());
        }
        return content;
    }

    private static String show(Object value) {
        // Both null and the empty string show as "-".
        return value == null || "".equals(value) ? "-" : String.valueOf(value);
    }
}
