/*
 * Maps a reference field's code to the field it shows and the entity it refers to.
 * getFieldTypeByCode scans the constants in declaration order and returns the first one whose code
 * matches.
 */
package kd.sdk.hr.hspm.common.enums;

/**
 * @Description 引用字段的显示：field 为显示的字段，baseEntity 为引用的实体
 */
public enum BaseRefEnum {
    ADMINORG("adminorg", "name", "haos_adminorghr"),
    /**
     * COMPANY resolves against haos_adminorghr, the same entity as ADMINORG.
     */
    COMPANY("company", "name", "haos_adminorghr"),
    POSITION("position", "name", "hbpm_positionhr"),
    STDPOSITION("stdposition", "name", "hbpm_stposition"),
    JOB("job", "name", "hbjm_jobhr");

    private final String code;
    private final String field;
    private final String baseEntity;

    BaseRefEnum(String code, String field, String baseEntity) {
        this.code = code;
        this.field = field;
        this.baseEntity = baseEntity;
    }

    public String getField() {
        return field;
    }

    public String getBaseEntity() {
        return baseEntity;
    }

    /**
     * 按字段编码取枚举，未知字段为 null
     */
    public static BaseRefEnum getFieldTypeByCode(String code) {
        for (BaseRefEnum value : values()) {
            // The constant's code is never null, so a null argument matches nothing and returns
            // null instead of throwing.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
