package kd.sdk.hr.hspm.business.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * @Description 信息组模板
 */
public class InfoGroupHelper {
    /**
     * 每人只有一条记录的实体（单行模板）
     */
    private static final Set<String> SINGLE_ROW_ENTITIES = new HashSet<>(Arrays.asList(
            "hrpi_person", "hrpi_pernontsprop", "hrpi_pertsprop", "hrpi_perregion", "hrpi_percontact", "hrpi_perserlen"));

    public static boolean isSingleRowTpl(String entityNumber) {
        return SINGLE_ROW_ENTITIES.contains(entityNumber);
    }
}
