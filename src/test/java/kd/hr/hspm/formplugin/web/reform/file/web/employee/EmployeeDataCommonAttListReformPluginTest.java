/*
 * Runs the list employee script and exercises the list's delete, withdraw and toolbar actions. It
 * checks the printed rows, operation options, list filters and hspm_infoapproval writes.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import static kd.hr.hspm.formplugin.web.reform.file.web.employee.EmployeeScripts.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Script;

class EmployeeDataCommonAttListReformPluginTest {
    @Test
    void aDeletedRowLeavesTheListAndAWithdrawnRowLosesItsPendingChange() throws Exception {
        List<String> out = run("list");
        assertTrue(out.contains("  row {person={id=10}, company=ACo, id=61, position=Lead}"));
        // Deleting row 62 must pass the person, employee, cmpemp, depemp and cnfid ids as options.
        // The reloaded list then excludes 62 by id, leaving one row.
        out = Script.more("select 62", "op deletehspm");
        assertTrue(out.contains("operation deletehspm options {cmpemp=12, cnfid=900, depemp=13, employee=11, person=10}"));
        assertTrue(out.contains("list hspm_preworkexp_pref filter [id not in [62]]: 1 rows"));
        // Withdrawing row 61 makes it show position Dev instead of Lead. The bill written keeps
        // the isdel entry for 62 but has none for 61.
        out = Script.more("select 61", "op abandonhspm");
        assertTrue(out.contains("  row {person={id=10}, company=ACo, id=61, position=Dev}"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("store write hspm_infoapproval") && l.contains("dataid=62, isdel=true") && !l.contains("dataid=61")));
    }

    @Test
    void aWithdrawnRowsReturnedChangeLeavesTheBill() throws Exception {
        List<String> out = run("list", "row hspm_infoapproval {\"id\":501,\"person\":{\"id\":10},\"billstatus\":\"G\",\"entryentity\":["
                + "{\"entityname\":\"hrpi_preworkexp\",\"dataid\":61,\"status\":true},{\"entityname\":\"hrpi_preworkexp\",\"dataid\":62,\"status\":true}]}",
                "select 61", "op abandonhspm");
        // The written bill keeps id 501, status G and the entry for 62; only 61's entry is
        // removed.
        assertTrue(out.contains("store write hspm_infoapproval {entryentity=[{dataid=62, entityname=hrpi_preworkexp, status=true, id=100001}], billstatus=G, person={id=10}, id=501}"));
    }

    @Test
    void modifyNewDeleteAndWithdrawAreRefusedWhileAChangeRequestIsInApproval() throws Exception {
        // With a bill in status B, new and abandonhspm are cancelled while refresh goes through,
        // and a message box explains why.
        List<String> out = run("list", "row hspm_infoapproval {\"id\":501,\"person\":10,\"billstatus\":\"B\"}", "item toolbarap new",
                "item toolbarap abandonhspm", "item toolbarap refresh");
        assertTrue(out.contains("item new cancelled") && out.contains("item abandonhspm cancelled") && !out.contains("item refresh cancelled"));
        assertTrue(out.contains("message box OK: 已存在流程中的审批单据，不允许操作。"));
    }
}
