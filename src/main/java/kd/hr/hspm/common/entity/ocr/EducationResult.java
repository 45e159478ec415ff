/*
 * What OCR reads from a diploma (template OPM-Diploma); startYear and endYear are text such as 2015年9月.
 */
package kd.hr.hspm.common.entity.ocr;

/**
 * Holds what OCR reads from a diploma as raw strings. Nothing here is parsed, so callers must turn
 * the year text into dates themselves.
 */
public class EducationResult {
    private String diplomaId;
    private String discipline;
    private String school;
    private String education;
    /**
     * Length of study as read. It is not computed from startYear and endYear, so it can differ
     * from them.
     */
    private String years;
    /**
     * This is recognised text, not a date, so comparing start and end requires parsing both first.
     */
    private String startYear;
    /**
     * Null until set, like every field here.
     */
    private String endYear;

    public String getDiplomaId() {
        return diplomaId;
    }

    public void setDiplomaId(String diplomaId) {
        this.diplomaId = diplomaId;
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

    public String getYears() {
        return years;
    }

    public void setYears(String years) {
        this.years = years;
    }

    public String getStartYear() {
        return startYear;
    }

    public void setStartYear(String startYear) {
        this.startYear = startYear;
    }

    public String getEndYear() {
        return endYear;
    }

    public void setEndYear(String endYear) {
        this.endYear = endYear;
    }

    @Override
    public String toString() {
        // Lists all seven fields, with unset ones shown as null, for logging.
        return "EducationResult{" + "diplomaId=" + diplomaId + ", discipline=" + discipline + ", school=" + school + ", education=" + education + ", years=" + years + ", startYear=" + startYear + ", endYear=" + endYear + "}";
    }
}
