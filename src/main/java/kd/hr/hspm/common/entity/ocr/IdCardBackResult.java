/*
 * What OCR reads from the portrait side of a China ID card (template OPM-IdCardBack); birth is yyyy-MM-dd.
 */
package kd.hr.hspm.common.entity.ocr;

/**
 * Holds the person fields OCR reads from the portrait side of an ID card, as plain strings that
 * stay null until set.
 */
public class IdCardBackResult {
    private String name;
    /**
     * Sex and nation are the card's text, not codes.
     */
    private String sex;
    private String nation;
    /**
     * Text, not a date value, so a date field must parse it first.
     */
    private String birth;
    private String address;
    /**
     * The ID number is kept as text, so a trailing letter survives.
     */
    private String idNum;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIdNum() {
        return idNum;
    }

    public void setIdNum(String idNum) {
        this.idNum = idNum;
    }

    @Override
    public String toString() {
        // Prints every field, with unset ones shown as null, for logging.
        return "IdCardBackResult{" + "name=" + name + ", sex=" + sex + ", nation=" + nation + ", birth=" + birth + ", address=" + address + ", idNum=" + idNum + "}";
    }
}
