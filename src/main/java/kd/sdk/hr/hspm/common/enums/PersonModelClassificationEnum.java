/*
 * Maps a classification code to the key of its main subject. getMainKeyByCode returns the whole
 * constant rather than the key, so the caller then reads getMainKey from it.
 */
package kd.sdk.hr.hspm.common.enums;

/**
 * @Description 人员模型实体的分类：code 为分类编码，mainKey 为关联主体的字段（也是自定义参数名）
 */
public enum PersonModelClassificationEnum {
    PERSON("1", "person"),
    /**
     * PERATTACHED shares the main key person with PERSON, so codes "1" and "2" resolve to the same
     * key.
     */
    PERATTACHED("2", "person"),
    EMPLOYEE("3", "employee"),
    CMPEMP("4", "cmpemp"),
    DEPEMP("5", "depemp");

    private final String code;
    private final String mainKey;

    PersonModelClassificationEnum(String code, String mainKey) {
        this.code = code;
        this.mainKey = mainKey;
    }

    public String getCode() {
        return code;
    }

    public String getMainKey() {
        return mainKey;
    }

    /**
     * 按分类编码取枚举，未知编码为 null
     */
    public static PersonModelClassificationEnum getMainKeyByCode(String code) {
        for (PersonModelClassificationEnum value : values()) {
            // A null code matches no constant and returns null.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
