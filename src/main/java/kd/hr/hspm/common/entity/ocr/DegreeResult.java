/*
 * What OCR reads from a degree certificate (template OPM-CertificateOfDegree).
 */
package kd.hr.hspm.common.entity.ocr;

/**
 * Holds the text OCR reads from a degree certificate. Every value is a raw string with no parsing
 * or checking, and each stays null until set.
 */
public class DegreeResult {
    /**
     * The certificate number is kept as text, so leading zeros and letters are preserved.
     */
    private String degreeCertificationId;
    private String discipline;
    private String school;
    /**
     * Education and degree are separate values, copied as read.
     */
    private String education;
    private String degree;

    public String getDegreeCertificationId() {
        return degreeCertificationId;
    }

    public void setDegreeCertificationId(String degreeCertificationId) {
        this.degreeCertificationId = degreeCertificationId;
    }

    public String getDiscipline() {
        return discipline;
    }

    public void setDiscipline(String discipline) {
        this.discipline = discipline;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    @Override
    public String toString() {
        // Prints every field, with unset ones shown as null, for logging a recognised result.
        return "DegreeResult{" + "degreeCertificationId=" + degreeCertificationId + ", discipline=" + discipline + ", school=" + school + ", education=" + education + ", degree=" + degree + "}";
    }
}
