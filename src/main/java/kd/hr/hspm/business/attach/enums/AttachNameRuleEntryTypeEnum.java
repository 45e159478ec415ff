package kd.hr.hspm.business.attach.enums;

/**
 * @Description 附件命名规则分录属性类型，typeStr 即分录 attributetype 中保存的值
 */
public enum AttachNameRuleEntryTypeEnum {
    TYPE_FIX_TEXT("1"),
    TYPE_PERSON_FIELD("2"),
    TYPE_ITEM_FIELD("3"),
    TYPE_CUS_FIELD("4");

    private final String typeStr;

    AttachNameRuleEntryTypeEnum(String typeStr) {
        this.typeStr = typeStr;
    }

    public String getTypeStr() {
        return typeStr;
    }

    /**
     * @return the type whose typeStr equals the value, or null when there is none
     */
    public static AttachNameRuleEntryTypeEnum getEnums(String typeStr) {
        for (AttachNameRuleEntryTypeEnum type : values()) {
            if (type.typeStr.equals(typeStr)) {
                return type;
            }
        }
        return null;
    }
}
