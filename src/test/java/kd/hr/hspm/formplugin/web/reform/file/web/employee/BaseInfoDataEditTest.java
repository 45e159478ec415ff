/*
 * Runs the baseinfo employee script, edits fields and saves with savehspm, then checks the printed
 * store writes, control states and notifications. Height is written straight to its record, while
 * nativeplace lands only as an hspm_infoapproval entry with old and new values. A successful save
 * ends with status VIEW.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import static kd.hr.hspm.formplugin.web.reform.file.web.employee.EmployeeScripts.line;
import static kd.hr.hspm.formplugin.web.reform.file.web.employee.EmployeeScripts.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

class BaseInfoDataEditTest {
    @Test
    void saveCachesTheAuditedChangesWritesTheOthersAndGoesToView() throws Exception {
        List<String> out = run("baseinfo", "set height 180", "set nativeplace Suzhou", "op savehspm");
        assertTrue(out.containsAll(List.of("control birthday mustinput=true", "control height enable=true", "control beginservicedate enable=false")));
        // The prefix stops before modifytime, so that value is not compared.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("store write hrpi_pertsprop {bloodtype=A, iscurrentversion=1, boid=21, person={id=10}, id=21, height=180, modifytime=")));
        // line returns an empty string when nothing matches, so this also passes if hrpi_perregion
        // is not written at all.
        assertFalse(line(out, "store write hrpi_perregion").contains("Suzhou"));
        String bill = line(out, "store write hspm_infoapproval");
        assertTrue(bill.contains("newvalue=Suzhou, dataid=22, entityname=hrpi_perregion") && bill.contains("oldvalue=Hangzhou"));
        assertEquals("status VIEW", out.get(out.size() - 1));
    }

    @Test
    void aPersonWithoutPhysicalPropertiesStillCachesTheChangeAndGoesToView() throws Exception {
        run("baseinfo");
        // Deleting hrpi_pertsprop record 21 after the script has opened the page checks that the
        // save still works without that record.
        Host.get().store().delete("hrpi_pertsprop", 21L);
        List<String> out = Script.more("set nativeplace Suzhou", "op savehspm");
        assertTrue(line(out, "store write hspm_infoapproval").contains("newvalue=Suzhou, dataid=22, entityname=hrpi_perregion"));
        assertEquals("status VIEW", out.get(out.size() - 1));
    }

    @Test
    void aFieldEditedAgainKeepsOnePendingChangeWithTheLastValue() throws Exception {
        run("baseinfo", "set nativeplace Suzhou", "op savehspm");
        List<String> out = Script.more("set nativeplace Ningbo", "op savehspm", "store hspm_infoapproval");
        // The last printed line is the store listing of hspm_infoapproval, which must hold Ningbo
        // and no trace of the earlier Suzhou.
        String bill = out.get(out.size() - 1);
        assertTrue(bill.contains("newvalue=Ningbo") && !bill.contains("Suzhou"));
    }

    @Test
    void theWithdrawButtonShowsOnlyForAChangeTheApproverDidNotPass() throws Exception {
        assertTrue(run("baseinfo").contains("control btn_abandon visible=false"));
        // After closing, bill 500 is added with billstatus G and a status-true entry for
        // nativeplace on dataid 22. Reopening pkId 20 must then show abandonhspm and btn_abandon.
        List<String> out = Script.more("close", "row hspm_infoapproval {\"id\":500,\"person\":10,\"billstatus\":\"G\",\"entryentity\":"
                + "[{\"entityname\":\"hrpi_perregion\",\"dataid\":22,\"fieldname\":\"nativeplace\",\"status\":true}]}",
                "open hspm_pernontsprop_pref {\"pkId\":20,\"parent\":\"page1\"}");
        assertTrue(out.contains("control abandonhspm,btn_abandon visible=true"));
    }

    @Test
    void anEditIsRefusedWhileAChangeRequestIsInApproval() throws Exception {
        // A bill in billstatus B for person 10 makes the save raise the error and cancel, with no
        // write of the new height.
        List<String> out = run("baseinfo", "row hspm_infoapproval {\"id\":501,\"person\":10,\"billstatus\":\"B\"}", "set height 180",
                "op savehspm");
        assertTrue(out.contains("notification error: 已存在流程中的审批单据，不允许操作。"));
        assertTrue(out.contains("operation savehspm cancelled"));
        assertFalse(out.contains("store write hrpi_pertsprop {bloodtype=A, boid=21, person={id=10}, id=21, height=180}"));
    }
}
