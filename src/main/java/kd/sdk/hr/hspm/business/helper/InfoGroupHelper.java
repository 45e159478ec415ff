/*
 * Tells whether an entity or page keeps one record per person: entity numbers are checked against
 * a fixed set, and hspm_ page numbers are checked through the entity the page maps to.
 */
package kd.sdk.hr.hspm.business.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.sdk.hr.hspm.common.utils.CommonUtil;

/**
 * @Description 信息组模板
 */
public class InfoGroupHelper {
    /**
     * 每人只有一条记录的实体（单行模板）
     */
    private static final Set<String> SINGLE_ROW_ENTITIES = new HashSet<>(Arrays.asList(
            "hrpi_person", "hrpi_pernontsprop", "hrpi_pertsprop", "hrpi_perregion", "hrpi_percontact", "hrpi_perserlen"));

    /**
     * 实体编码，或页面编码（hspm_pernontsprop_pref 即 hrpi_pernontsprop）
     */
    public static boolean isSingleRowTpl(String entityNumber) {
        // A null number fails the set check and stops at the null check.
        return SINGLE_ROW_ENTITIES.contains(entityNumber)
                || entityNumber != null && entityNumber.startsWith("hspm_") && SINGLE_ROW_ENTITIES.contains(CommonUtil.getOriginNameByPageName(entityNumber));
    }
}
