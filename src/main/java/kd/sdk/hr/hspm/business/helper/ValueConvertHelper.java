/*
 * Turns values stored in change details back into display text. Ids of base data, administrative
 * divisions or multi-select base data are looked up and shown by name. Any other value, or an id
 * with no match, is shown as stored.
 */
package kd.sdk.hr.hspm.business.helper;

import java.util.ArrayList;
import java.util.List;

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
        // Only a non-empty, all-digit value of a base-data field that has a lookup entity is
        // looked up; "12ab", or a text field, comes back unchanged.
        if (HRStringUtils.isEmpty(value) || FieldTypeEnum.geCodeByFieldType(fieldType) != FieldTypeEnum.BASE_DATA
                || HRStringUtils.isEmpty(extraInfo) || !value.matches("\\d+")) {
            return value;
        }
        // Queries the name of the record whose pk is the id.
        DynamicObject baseData = new HRBaseServiceHelper(extraInfo).queryOne("name", Long.valueOf(value));
        return baseData == null ? value : baseData.getString("name");
    }

    /**
     * 行政区划存的是 id，显示为其名称；找不到时原样显示
     */
    public static String handleAdminDivisionField(String value) {
        if (HRStringUtils.isEmpty(value) || !value.matches("\\d+")) {
            return value;
        }
        DynamicObject division = new HRBaseServiceHelper("bd_admindivision").queryOne("name", Long.valueOf(value));
        return division == null ? value : division.getString("name");
    }

    /**
     * 多选基础资料存的是以 ; 分隔的 id，显示为各自的名称，以 ; 分隔
     */
    public static String handleMulBaseData(String ids, String baseEntity) {
        if (HRStringUtils.isEmpty(ids) || HRStringUtils.isEmpty(baseEntity)) {
            return ids;
        }
        List<String> names = new ArrayList<>();
        // Each trimmed id is looked up on its own; a part that is not all digits, or has no match,
        // keeps its own text, so "5;x" gives the name of 5, then x.
        for (String id : ids.split(";")) {
            DynamicObject row = id.trim().matches("\\d+") ? new HRBaseServiceHelper(baseEntity).queryOne("name", Long.valueOf(id.trim())) : null;
            names.add(row == null ? id : row.getString("name"));
        }
        return String.join(";", names);
    }

    /**
     * 多选基础资料的行（fbasedataid 为所选的记录），显示为各自的名称，以 ; 分隔
     */
    @SuppressWarnings("rawtypes")
    public static String handleMulBaseData(List rows) {
        List<String> names = new ArrayList<>();
        for (Object row : rows) {
            // Rows with no selected record are skipped, so the result can hold fewer names than
            // rows, and no rows give an empty string.
            DynamicObject selected = ((DynamicObject) row).getDynamicObject("fbasedataid");
            if (selected != null) {
                names.add(selected.getString("name"));
            }
        }
        return String.join(";", names);
    }
}
