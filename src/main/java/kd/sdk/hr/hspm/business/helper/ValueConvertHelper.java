package kd.sdk.hr.hspm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;

/**
 * @Description 变更明细中存储值的显示
 */
public class ValueConvertHelper {
    /**
     * 基础资料存的是 id，显示为 extraInfo（基础资料实体编码）中该记录的名称；其他类型原样显示
     */
    public static String showString(String entity, String field, String fieldType, String extraInfo, String value) {
        if (HRStringUtils.isEmpty(value) || FieldTypeEnum.geCodeByFieldType(fieldType) != FieldTypeEnum.BASE_DATA
                || HRStringUtils.isEmpty(extraInfo) || !value.matches("\\d+")) {
            return value;
        }
        DynamicObject baseData = new HRBaseServiceHelper(extraInfo).queryOne("name", Long.valueOf(value));
        return baseData == null ? value : baseData.getString("name");
    }
}
