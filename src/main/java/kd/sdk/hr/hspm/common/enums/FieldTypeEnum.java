/*
 * Links the field type used in the configuration to the simple class name of its property class.
 * Lookups work either by type or by class name. getTypeClassObject turns a class name into a class
 * in kd.bos.entity.property.
 */
package kd.sdk.hr.hspm.common.enums;

/**
 * @Description 信息组字段类型：type 是配置与变更明细（fieldtype）中的类型，codeSimpleName 是字段属性类名
 */
public enum FieldTypeEnum {
    TEXT("text", "TextProp"),
    COMBO("combo", "ComboProp"),
    DATE("date", "DateProp"),
    DECIMAL("decimal", "DecimalProp"),
    INTEGER("integer", "IntegerProp"),
    BOOLEAN("boolean", "BooleanProp"),
    PICTURE("picture", "PictureProp"),
    ATTACHMENT("attachment", "AttachmentProp"),
    BASE_DATA("basedata", "BasedataProp");

    private final String type;
    private final String codeSimpleName;

    FieldTypeEnum(String type, String codeSimpleName) {
        this.type = type;
        this.codeSimpleName = codeSimpleName;
    }

    public String getType() {
        return type;
    }

    public String getCodeSimpleName() {
        return codeSimpleName;
    }

    /**
     * 字段属性类名，即 getTypeClassObject 的参数
     */
    public String getCode() {
        // Returns the same value as getCodeSimpleName.
        return codeSimpleName;
    }

    /**
     * 按属性类名取枚举，未知类名为 null
     */
    public static FieldTypeEnum getFieldTypeBySimpleCode(String codeSimpleName) {
        for (FieldTypeEnum value : values()) {
            if (value.codeSimpleName.equals(codeSimpleName)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 属性类名对应的属性类（kd.bos.entity.property），没有时为 null
     */
    @SuppressWarnings("rawtypes")
    public static Class getTypeClassObject(String code) {
        try {
            // For example, TextProp loads kd.bos.entity.property.TextProp. An unknown name makes
            // Class.forName throw, and that case returns null.
            return Class.forName("kd.bos.entity.property." + code);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * 按字段类型取枚举，未知类型为 null
     */
    public static FieldTypeEnum geCodeByFieldType(Object fieldType) {
        for (FieldTypeEnum value : values()) {
            // String.valueOf turns a null fieldType into "null", which matches no type, so null
            // input returns null. Any object whose toString is "date" still matches DATE.
            if (value.type.equals(String.valueOf(fieldType))) {
                return value;
            }
        }
        return null;
    }
}
