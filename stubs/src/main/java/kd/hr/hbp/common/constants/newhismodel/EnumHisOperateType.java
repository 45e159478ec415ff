/*
 * Stand-in for the HR platform's EnumHisOperateType: the kinds of history-version saves.
 */
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisOperateType {
    NO_TIME_SAVE_VERSION("no_time_save_version");

    private final String type;

    EnumHisOperateType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
