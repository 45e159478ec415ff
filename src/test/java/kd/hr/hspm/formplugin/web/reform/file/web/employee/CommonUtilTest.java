/*
 * Checks that getOriginNameByPageName turns hspm_pernontsprop_pref into hrpi_pernontsprop and
 * returns a name already starting with hrpi_ unchanged.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.sdk.hr.hspm.common.utils.CommonUtil;

class CommonUtilTest {
    @Test
    void aPageShowsTheOriginEntityOfItsMiddleName() {
        assertEquals("hrpi_pernontsprop", CommonUtil.getOriginNameByPageName("hspm_pernontsprop_pref"));
        assertEquals("hrpi_percre", CommonUtil.getOriginNameByPageName("hrpi_percre"));
    }
}
