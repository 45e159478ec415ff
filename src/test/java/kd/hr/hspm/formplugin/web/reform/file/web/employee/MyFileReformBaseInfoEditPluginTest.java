/*
 * Runs the baseinfo employee script and checks the form's derived values, version handling and
 * validations. These cover age from the birthday, service length from the begin date, and refusals
 * that cancel savehspm.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import static kd.hr.hspm.formplugin.web.reform.file.web.employee.EmployeeScripts.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class MyFileReformBaseInfoEditPluginTest {
    @Test
    void theFormHoldsTheRelatedRecordsAndABirthdayGivesTheAge() throws Exception {
        // A birthday exactly 30 years before today must give age 30.
        List<String> out = run("baseinfo", "show", "set birthday " + LocalDate.now().minusYears(30));
        String view = EmployeeScripts.line(out, "view hspm_pernontsprop_pref");
        assertTrue(view.contains("height=175") && view.contains("nativeplace=Hangzhou"));
        assertTrue(out.contains("value age = 30"));
    }

    @Test
    void theFormShowsAndSavesTheCurrentVersionOfARecordStoredAfterItsHistory() throws Exception {
        // Row 21 is the history version and row 24 the current version of boid 21. The page is
        // reopened with height as its only editable integer field. The save must change row 24
        // while row 21 keeps 170.
        List<String> out = run("baseinfo", "row hrpi_pertsprop {\"id\":21,\"boid\":21,\"iscurrentversion\":\"0\",\"person\":{\"id\":10},\"height\":170}",
                "row hrpi_pertsprop {\"id\":24,\"boid\":21,\"iscurrentversion\":\"1\",\"person\":{\"id\":10},\"height\":175}", "close",
                "open hspm_pernontsprop_pref {\"pkId\":20,\"parent\":\"page1\",\"customParams\":{\"params\":\"{\\\"groups\\\":[{\\\"fields\\\":"
                + "[{\\\"number\\\":\\\"height\\\",\\\"pnumber\\\":\\\"hspm_pernontsprop_pref\\\",\\\"type\\\":\\\"integer\\\",\\\"isedit\\\":true}]}]}\"}}", "show", "set height 180", "op savehspm");
        assertTrue(EmployeeScripts.line(out, "view hspm_pernontsprop_pref").contains("height=175"));
        assertTrue(EmployeeScripts.line(out, "store write hrpi_pertsprop").matches(".*iscurrentversion=1, boid=21, .*id=24, height=180.*"));
        assertEquals("170", Host.get().store().get("hrpi_pertsprop", 21L).getString("height"));
    }

    @Test
    void aBirthdayOfTodayIsRefusedOnChangeAndBeforeAnyOperation() throws Exception {
        List<String> out = run("baseinfo", "set birthday " + LocalDate.now(), "op savehspm");
        // The refusal appears twice: once when the birthday is set and again when savehspm runs,
        // which is then cancelled.
        assertTrue(out.stream().filter("notification error: 出生日期应早于当前日期。"::equals).count() == 2);
        assertTrue(out.contains("operation savehspm cancelled"));
    }

    @Test
    void theServiceLengthIsTheAdjustmentPlusTheYearsAndNotNegative() throws Exception {
        // A begin date three years ago must print servicelen 4.50.
        assertTrue(run("baseinfo", "set beginservicedate " + LocalDate.now().minusYears(3)).contains("value servicelen = 4.50"));
        // An adjustworkage of -5 plus three years gives -2, so the save is refused and cancelled.
        List<String> out = run("baseinfo", "row hrpi_perserlen {\"id\":23,\"person\":{\"id\":10},\"adjustworkage\":-5}",
                "set beginservicedate " + LocalDate.now().minusYears(3), "op savehspm");
        assertTrue(out.contains("notification error: 社会工龄为非负数。") && out.contains("operation savehspm cancelled"));
    }
}
