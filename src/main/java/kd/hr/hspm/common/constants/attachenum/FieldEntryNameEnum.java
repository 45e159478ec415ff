/*
 * Ties each of three field tabs to its entry name, tab prefix, saved category value and caption.
 * Static lookups scan the constants in declaration order and return null when nothing matches.
 */
package kd.hr.hspm.common.constants.attachenum;

import kd.bos.dataentity.resource.ResManager;

/**
 * 档案展示配置的字段页签: each tab of an info group, with its editing entry, its column prefix, the
 * category value of its fields when saved, and its caption.
 */
public enum FieldEntryNameEnum {
    TEXT("tabtextentry", "tabtext", "text", "文本"),
    IMG("tabimgentry", "tabimg", "img", "图片"),
    ATTACH("tabattachentry", "tabattach", "attach", "附件");

    private final String entryName;
    private final String tabPre;
    private final String value;
    private final String tabName;

    FieldEntryNameEnum(String entryName, String tabPre, String value, String tabName) {
        this.entryName = entryName;
        this.tabPre = tabPre;
        this.value = value;
        this.tabName = tabName;
    }

    /**
     * Each lookup compares with the constant's field on the left, so a null argument matches
     * nothing and returns null instead of throwing.
     */
    public static String getTabPreByEntryName(String entryName) {
        for (FieldEntryNameEnum item : values()) {
            if (item.entryName.equals(entryName)) {
                return item.tabPre;
            }
        }
        return null;
    }

    /**
     * For example, the value attach gives tabattachentry.
     */
    public static String getEntryNameByValue(String value) {
        for (FieldEntryNameEnum item : values()) {
            if (item.value.equals(value)) {
                return item.entryName;
            }
        }
        return null;
    }

    public static String getValueByEntryName(String entryName) {
        for (FieldEntryNameEnum item : values()) {
            if (item.entryName.equals(entryName)) {
                return item.value;
            }
        }
        return null;
    }

    /**
     * The caption is a localised resource keyed by ordinal. IMG reads FieldEntryNameEnum_1, so
     * reordering the constants changes which resource each one loads.
     */
    public static String getTabNameByTabPre(String tabPre) {
        for (FieldEntryNameEnum item : values()) {
            if (item.tabPre.equals(tabPre)) {
                return ResManager.loadKDString(item.tabName, "FieldEntryNameEnum_" + item.ordinal(), "hr-hspm-common");
            }
        }
        return null;
    }
}
