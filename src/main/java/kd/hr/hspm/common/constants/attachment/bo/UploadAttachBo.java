/*
 * Carries one matched file of a batch attachment upload as a mutable bean. It has a no-argument
 * constructor, getters and setters, so it can be filled from JSON, plus a constructor that sets
 * every field. AttachmentUploadTask reads entityNumber, dataId, attachmentName and attachData to
 * make the upload call.
 */
package kd.hr.hspm.common.constants.attachment.bo;

import java.util.Map;

/**
 * @Description 批量上传附件时一个已匹配文件的信息：目标记录、人员档案、目标实体及其附件字段、上传的文件
 */
public class UploadAttachBo {
    /**
     * Primary key of the record that receives the file; it is used together with entityNumber.
     */
    private Long dataId;
    private Long ermanfileId;
    private String name;
    private String number;
    /**
     * Entity of the target record, the first argument of the upload.
     */
    private String entityNumber;
    /**
     * Key of the attachment field on that entity that receives the file.
     */
    private String attachmentName;
    private String uid;
    /**
     * Describes the file itself. The upload task wraps it in a one-item list.
     */
    private Map<String, Object> attachData;
    private Long attachTypeId;
    private Long attachTypeParentId;
    private String uidNumber;

    /**
     * Lets the JSON parser create an empty instance and then fill it through the setters.
     */
    public UploadAttachBo() {
    }

    /**
     * Arguments follow the field order. Neighbouring parameters often share a type (Long or
     * String), so arguments given in the wrong order still compile.
     */
    public UploadAttachBo(Long dataId, Long ermanfileId, String name, String number, String entityNumber, String attachmentName,
                          String uid, Map<String, Object> attachData, Long attachTypeId, Long attachTypeParentId, String uidNumber) {
        this.dataId = dataId;
        this.ermanfileId = ermanfileId;
        this.name = name;
        this.number = number;
        this.entityNumber = entityNumber;
        this.attachmentName = attachmentName;
        this.uid = uid;
        this.attachData = attachData;
        this.attachTypeId = attachTypeId;
        this.attachTypeParentId = attachTypeParentId;
        this.uidNumber = uidNumber;
    }

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public Long getErmanfileId() {
        return ermanfileId;
    }

    public void setErmanfileId(Long ermanfileId) {
        this.ermanfileId = ermanfileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Returns the stored map itself, so changes made by the caller show in this bean.
     */
    public Map<String, Object> getAttachData() {
        return attachData;
    }

    public void setAttachData(Map<String, Object> attachData) {
        this.attachData = attachData;
    }

    public Long getAttachTypeId() {
        return attachTypeId;
    }

    public void setAttachTypeId(Long attachTypeId) {
        this.attachTypeId = attachTypeId;
    }

    public Long getAttachTypeParentId() {
        return attachTypeParentId;
    }

    public void setAttachTypeParentId(Long attachTypeParentId) {
        this.attachTypeParentId = attachTypeParentId;
    }

    public String getUidNumber() {
        return uidNumber;
    }

    public void setUidNumber(String uidNumber) {
        this.uidNumber = uidNumber;
    }
}
