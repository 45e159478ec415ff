package kd.sdk.hr.hspm.common.enums;

/**
 * 报表类型: the type code of a report plan and the query page its fields come from.
 */
public enum ReportTypeEnum {
    /**
     * 员工花名册
     */
    EMP("emp", "hspm_reportquery");

    private final String type;
    private final String queryPage;

    ReportTypeEnum(String type, String queryPage) {
        this.type = type;
        this.queryPage = queryPage;
    }

    public String getType() {
        return type;
    }

    public String getQueryPage() {
        return queryPage;
    }

    /**
     * The report type of a type code, EMP when the code is unknown or empty.
     */
    public static ReportTypeEnum getByType(String type) {
        for (ReportTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return EMP;
    }
}
