package kd.hr.hspm.business.util;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 多语言文本工具
 */
public class LocaleStringUtil {

    /**
     * Whether some language has a non-empty text in NAMES equal to the text of OTHER in that
     * language.
     */
    public static boolean existEquals(Map<String, String> names, ILocaleString other) {
        if (names == null || other == null) {
            return false;
        }
        for (Map.Entry<String, String> entry : names.entrySet()) {
            if (HRStringUtils.isNotEmpty(entry.getValue()) && entry.getValue().equals(other.get(entry.getKey()))) {
                return true;
            }
        }
        return false;
    }
}
