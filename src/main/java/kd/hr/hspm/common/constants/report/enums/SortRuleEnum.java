package kd.hr.hspm.common.constants.report.enums;

/**
 * 累计排序规则: the values of the sortrule combo of a report plan's display fields.
 */
public enum SortRuleEnum {
    /**
     * 不排序
     */
    NONE("0"),
    /**
     * 升序
     */
    ASC("1"),
    /**
     * 降序
     */
    DESC("2");

    private final String type;

    SortRuleEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
