/*
 * One field of a configured info group as a file page draws it: key, caption, property type,
 * editability, must-input, owning entity, combo items and whether its changes need approval.
 */
package kd.sdk.hr.hspm.common.dto;

import java.util.List;

public class DrawFormFieldDto {
    private String field;
    private String name;
    private String classSimpleName;
    private String lock;
    private Boolean mustInput;
    private boolean fireUptEvt;
    private String origPageId;
    /** The combo items: the web edit pages' (form field) or the layouts' (entity metadata). */
    private List<?> comboItemList;
    private boolean hasEmptyText;
    private Boolean isAudit;
    private Object baseEntityId;
    private Object tableName;
    private int maxCount;
    private Object maxSize;
    private Object minSize;
    private int scale;
    private int precision;

    public String getField() {
        return field;
    }

    public DrawFormFieldDto setField(String field) {
        this.field = field;
        return this;
    }

    public String getName() {
        return name;
    }

    public DrawFormFieldDto setName(String name) {
        this.name = name;
        return this;
    }

    /** The caption as the configuration holds it (displayname). */
    public DrawFormFieldDto setName(Object name) {
        this.name = name == null ? null : String.valueOf(name);
        return this;
    }

    /** The base-data entity of a reference field (refkey). */
    public String getBaseEntityId() {
        return baseEntityId == null ? null : String.valueOf(baseEntityId);
    }

    public String getClassSimpleName() {
        return classSimpleName;
    }

    public DrawFormFieldDto setClassSimpleName(String classSimpleName) {
        this.classSimpleName = classSimpleName;
        return this;
    }

    /** "edit" when the field may be edited, else empty. */
    public String getLock() {
        return lock;
    }

    /** The field's editability from the configuration (isedit). */
    public DrawFormFieldDto setLock(Boolean editable) {
        this.lock = Boolean.TRUE.equals(editable) ? "edit" : "";
        return this;
    }

    public boolean isMustInput() {
        return Boolean.TRUE.equals(mustInput);
    }

    public DrawFormFieldDto setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
        return this;
    }

    public DrawFormFieldDto setFireUptEvt(boolean fireUptEvt) {
        this.fireUptEvt = fireUptEvt;
        return this;
    }

    public String getOrigPageId() {
        return origPageId;
    }

    public DrawFormFieldDto setOrigPageId(String origPageId) {
        this.origPageId = origPageId;
        return this;
    }

    @SuppressWarnings("rawtypes")
    public List getComboItemList() {
        return comboItemList;
    }

    public DrawFormFieldDto setComboItemList(List<?> comboItemList) {
        this.comboItemList = comboItemList;
        return this;
    }

    public DrawFormFieldDto setHasEmptyText(boolean hasEmptyText) {
        this.hasEmptyText = hasEmptyText;
        return this;
    }

    public boolean isIsAudit() {
        return Boolean.TRUE.equals(isAudit);
    }

    public DrawFormFieldDto setIsAudit(Boolean isAudit) {
        this.isAudit = isAudit;
        return this;
    }

    public DrawFormFieldDto setBaseEntityId(Object baseEntityId) {
        this.baseEntityId = baseEntityId;
        return this;
    }

    public DrawFormFieldDto setTableName(Object tableName) {
        this.tableName = tableName;
        return this;
    }

    public DrawFormFieldDto setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public DrawFormFieldDto setMaxSize(Object maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public DrawFormFieldDto setMinSize(Object minSize) {
        this.minSize = minSize;
        return this;
    }

    public DrawFormFieldDto setScale(int scale) {
        this.scale = scale;
        return this;
    }

    public DrawFormFieldDto setPrecision(int precision) {
        this.precision = precision;
        return this;
    }
}
