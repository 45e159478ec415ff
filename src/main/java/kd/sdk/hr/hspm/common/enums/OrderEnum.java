/*
 * Gives the order-by clause for an entity's records. Only DEFAULT is declared, so every entity
 * number gets "createtime asc,id asc".
 */
package kd.sdk.hr.hspm.common.enums;

/**
 * @Description 多行信息组记录的默认排序（按实体编码），未列出的实体按创建时间
 */
public enum OrderEnum {
    DEFAULT("", "createtime asc,id asc");

    private final String code;
    private final String orderBy;

    OrderEnum(String code, String orderBy) {
        this.code = code;
        this.orderBy = orderBy;
    }

    /**
     * 实体的默认排序串
     */
    public static String getEntityNameByCode(String entityNumber) {
        for (OrderEnum value : values()) {
            // An empty entity number matches DEFAULT's code directly. A null number falls through
            // to the same default.
            if (value.code.equals(entityNumber)) {
                return value.orderBy;
            }
        }
        return DEFAULT.orderBy;
    }
}
