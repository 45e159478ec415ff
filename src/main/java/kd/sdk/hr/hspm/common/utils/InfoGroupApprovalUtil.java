/*
 * Maps an approval status to its localized result text, picks the entry rows of a given id from a
 * bill, and separates plain value fields from picture and attachment fields.
 */
package kd.sdk.hr.hspm.common.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;

/**
 * @Description 信息组审批。明细的 status 为 true 表示审批不通过（移动端"否"记 true，"是"记 false）
 */
public class InfoGroupApprovalUtil {
    /**
     * Only `Boolean.TRUE` means not passed, so a null status shows as passed.
     */
    public static String getAuditResult(Boolean status) {
        return Boolean.TRUE.equals(status)
                ? ResManager.loadKDString("不通过", "InfoGroupApprovalUtil_0", "sdk-hr")
                : ResManager.loadKDString("通过", "InfoGroupApprovalUtil_1", "sdk-hr");
    }

    /**
     * 父单据中 id 为 entryId 的分录行
     */
    public static List<DynamicObject> findDynamicObjects(DynamicObjectCollection parentEntries, long entryId) {
        // Can return several rows, or an empty list when no id matches.
        return parentEntries.stream().filter(row -> row.getLong("id") == entryId).collect(Collectors.toList());
    }

    /**
     * 普通值字段为 true，附件、图片字段为 false
     */
    public static boolean isText(DynamicObject entryRow) {
        FieldTypeEnum fieldType = FieldTypeEnum.geCodeByFieldType(entryRow.getString("fieldtype"));
        return fieldType != FieldTypeEnum.PICTURE && fieldType != FieldTypeEnum.ATTACHMENT;
    }
}
