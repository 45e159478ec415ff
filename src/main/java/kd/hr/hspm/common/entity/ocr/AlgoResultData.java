/*
 * The result of an OCR or face-detection call: error code (0 = ok), its description and the recognised data (a map of the template's fields; face_number for face detection).
 */
package kd.hr.hspm.common.entity.ocr;

public class AlgoResultData {
    private int errorCode;
    private String description;
    private Object data;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "AlgoResultData{" + "errorCode=" + errorCode + ", description=" + description + ", data=" + data + "}";
    }
}
