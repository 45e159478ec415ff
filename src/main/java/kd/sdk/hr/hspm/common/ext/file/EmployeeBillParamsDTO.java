/*
 * Carries one field of a change bill's detail to an extension. The identifying values are final.
 * The before and after values have setters, so the object holds whatever display texts were last
 * set.
 */
package kd.sdk.hr.hspm.common.ext.file;

/**
 * @Description 人员信息变更单明细的一个字段，交给扩展调整前后显示值
 */
public class EmployeeBillParamsDTO {
    private final String firstGroupNum;
    private final Long dataId;
    private final String entityName;
    private final String fieldName;
    /**
     * Not final, so setBefore and setAfter may overwrite the value passed to the constructor.
     */
    private String before;
    private String after;
    private final Long id;

    /**
     * Every argument is stored as given, with no null checks.
     */
    public EmployeeBillParamsDTO(String firstGroupNum, Long dataId, String entityName, String fieldName, String before, String after, Long id) {
        this.firstGroupNum = firstGroupNum;
        this.dataId = dataId;
        this.entityName = entityName;
        this.fieldName = fieldName;
        this.before = before;
        this.after = after;
        this.id = id;
    }

    public String getFirstGroupNum() {
        return firstGroupNum;
    }

    public Long getDataId() {
        return dataId;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getBefore() {
        return before;
    }

    public void setBefore(String before) {
        this.before = before;
    }

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public Long getId() {
        return id;
    }
}
