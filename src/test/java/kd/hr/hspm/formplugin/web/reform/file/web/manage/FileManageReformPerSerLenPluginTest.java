/*
 * Tests the service-length page, opened as row 7901 under page1 of the workbench. It checks the
 * live recomputation of totals when an adjustment is typed, the versioned save on update, and the
 * validation messages. The years helper gives the same year difference that the page uses, so the
 * expected values move with today's date.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;

class FileManageReformPerSerLenPluginTest {
    private static final String OPEN = "open hspm_perserlen {\"pkId\":7901,\"parent\":\"page1\"}";

    /**
     * Years from the given date to today, rounded to scale decimals as BusinessUtils computes
     * them.
     */
    private static BigDecimal years(String from, int scale) {
        return BusinessUtils.calcYearsDiff(new java.util.Date(), java.sql.Date.valueOf(from), scale);
    }

    @Test
    void updateRecomputesWhatChangedSavesAndSendsTheHistoryMessage() throws Exception {
        Workbench.open();
        List<String> out = Script.more(OPEN, "set adjustcomtime 1.5");
        // The company-service total is the typed adjustment plus the elapsed years since the
        // company start in the script: 1.5 plus those years at two decimals.
        assertTrue(out.contains("value comsercount = " + new BigDecimal("1.5").add(years("2015-03-01", 2))));
        Script.more("set adjustworktime 2.0", "op update");
        DynamicObject saved = Host.get().store().get("hrpi_perserlen", 7901L);
        // Update keeps 7901 as the current row and stores the previous state as a second row:
        // version 0, datastatus 2, the old adjustcomtime 0.5 and boid pointing back to 7901.
        DynamicObject history = Host.get().store().find("hrpi_perserlen", null).get(1);
        assertEquals(List.of("1", "0", "2", "0.5"), List.of(saved.getString("iscurrentversion"), history.getString("iscurrentversion"),
            history.getString("datastatus"), history.getString("adjustcomtime")));
        assertEquals(7901L, history.getLong("boid"));
        // Work years add the 2.0 adjustment to the years since the join-work date, while social
        // work age and the person's servicelen get the plain years.
        assertEquals(new BigDecimal("2.0").add(years("2010-07-01", 2)), saved.getBigDecimal("workyear"));
        assertEquals(years("2010-07-01", 2), saved.getBigDecimal("socialworkage"));
        assertEquals(years("2010-07-01", 2), Host.get().store().get("hrpi_pernontsprop", 7301L).getBigDecimal("servicelen"));
        // The history message written to hpfs_chgexternalrecord refers to the service-length row.
        assertEquals(7901L, Host.get().store().find("hpfs_chgexternalrecord", null).get(0).get("dataid"));
    }

    @Test
    void adjustmentsMustNotExceedTheServiceAndNeedTheirDate() throws Exception {
        // This row carries adjustcomtime 2.0 and joinworktime as its only date, which the later
        // checks build on.
        Workbench.open("row hrpi_perserlen {\"id\":7901,\"employee\":{\"id\":3100000002},\"joinworktime\":\"2010-07-01\",\"adjustworktime\":0.0,"
            + "\"adjustworkage\":0.0,\"adjustcomtime\":2.0,\"iscurrentversion\":\"1\",\"datastatus\":\"1\"}");
        // An adjustment of -30 exceeds the actual years and is refused; back at zero, the update
        // is refused with the request to fill in the date first.
        assertTrue(Script.more(OPEN, "set adjustworktime -30.0", "op update").contains("notification error: 调整年限不能超出当前实际年限。"));
        assertTrue(Script.more("set adjustworktime 0.0", "op update").contains("notification error: 请先填写日期信息,再维护调整值。"));
        // Clearing adjustcomtime and setting the work-age adjustment to -30 would make social work
        // age negative, which is refused.
        assertTrue(Script.more("set adjustcomtime 0.0", "set adjustworkage -30.0", "op update").contains("notification error: 社会工龄为非负数。"));
    }
}
