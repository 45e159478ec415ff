/*
 * The entities of a person's education record, by the form key of their fields.
 */
package kd.sdk.hr.hspm.common.enums;

public enum PereduexpinfoFieldEnum {
    HRPI_PEREDUEXPCERT("hrpi_pereduexpcert");

    private final String formKey;

    PereduexpinfoFieldEnum(String formKey) {
        this.formKey = formKey;
    }

    public String getFormKey() {
        return formKey;
    }
}
