/*
 * One field of a configured info group as a file page draws it: key, caption, property type,
 * editability, must-input, owning entity, combo items and whether its changes need approval.
 */
package kd.sdk.hr.hspm.common.dto;

import java.util.List;

import kd.bos.form.field.ComboItem;

public class DrawFormFieldDto {
    private String field;
    private String name;
    private String classSimpleName;
    private String lock;
    private Boolean mustInput;
    private boolean fireUptEvt;
    private String origPageId;
    private List<ComboItem> comboItemList;
    private boolean hasEmptyText;
    private Boolean isAudit;
    private Object baseEntityId;
    private Object tableName;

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

    public List<ComboItem> getComboItemList() {
        return comboItemList;
    }

    public DrawFormFieldDto setComboItemList(List<ComboItem> comboItemList) {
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
}
