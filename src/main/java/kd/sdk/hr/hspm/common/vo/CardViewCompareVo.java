/*
 * Which fields a card view draws and where: comma-separated field lists for the time line, the
 * head, the text area and the content, or, for a plain card, a main field, a status field and
 * the content.
 */
package kd.sdk.hr.hspm.common.vo;

public class CardViewCompareVo {
    private String timeFields;
    private String headFields;
    private String textFields;
    private String contentFields;
    private String extraFields;
    private String statusField;

    public CardViewCompareVo() {
    }

    public CardViewCompareVo(String timeFields, String headFields, String textFields, String contentFields, String extraFields) {
        this.timeFields = timeFields;
        this.headFields = headFields;
        this.textFields = textFields;
        this.contentFields = contentFields;
        this.extraFields = extraFields;
    }

    public CardViewCompareVo(String mainField, String statusField, String contentFields) {
        this.headFields = mainField;
        this.statusField = statusField;
        this.contentFields = contentFields;
    }

    public String getTimeFields() {
        return timeFields;
    }

    public void setTimeFields(String timeFields) {
        this.timeFields = timeFields;
    }

    public String getHeadFields() {
        return headFields;
    }

    public void setHeadFields(String headFields) {
        this.headFields = headFields;
    }

    public String getTextFields() {
        return textFields;
    }

    public String getContentFields() {
        return contentFields;
    }

    public void setContentFields(String contentFields) {
        this.contentFields = contentFields;
    }

    public String getExtraFields() {
        return extraFields;
    }

    public String getStatusField() {
        return statusField;
    }
}
