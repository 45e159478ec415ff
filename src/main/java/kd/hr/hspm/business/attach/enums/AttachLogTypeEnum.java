/*
 * Maps the two attachment-record task types to the code strings stored in the log type field.
 */
package kd.hr.hspm.business.attach.enums;

/**
 * @Description 附件记录的任务类型（hspm_attachrecord 的 logtype）
 */
public enum AttachLogTypeEnum {
    UPLOAD("1"),
    DOWNLOAD("2");

    private final String code;

    AttachLogTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
