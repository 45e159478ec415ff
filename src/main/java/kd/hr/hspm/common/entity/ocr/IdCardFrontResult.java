/*
 * What OCR reads from the emblem side of a China ID card (template OPM-IDCardFront); validDate is yyyy.MM.dd-yyyy.MM.dd.
 */
package kd.hr.hspm.common.entity.ocr;

public class IdCardFrontResult {
    private String authority;
    private String validDate;

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getValidDate() {
        return validDate;
    }

    public void setValidDate(String validDate) {
        this.validDate = validDate;
    }

    @Override
    public String toString() {
        return "IdCardFrontResult{" + "authority=" + authority + ", validDate=" + validDate + "}";
    }
}
