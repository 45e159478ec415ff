/*
 * Runs the multi employee script, a card of hspm_preworkexp_pref record 61. It checks how the card
 * configuration shapes the controls and how modify reopens the card for editing. It also checks
 * how a save splits fields: the audited position goes into an hspm_infoapproval draft, and the
 * other fields go to the record itself.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import static kd.hr.hspm.formplugin.web.reform.file.web.employee.EmployeeScripts.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Script;

class MyFileCommonAttMultiReformPluginTest {
    @Test
    void theCardConfigurationHidesRequiresLocksMarksAndTipsTheFields() throws Exception {
        List<String> out = run("multi");
        assertTrue(out.containsAll(List.of("control startdate visible=false", "control company mustinput=true", "control company enable=false",
                "control company metadata null(Employer)", "control position metadata null{fc=#276FF5}",
                "control position tips text/hover 不通过的原因: no certificate", "control position metadata null{fc=#FB2323}")));
        // The standard attachment panel must be disabled yet not hidden.
        assertTrue(out.contains("control attachmentpanelap_std enable=false") && !out.contains("control attachmentpanelap_std visible=false"));
    }

    @Test
    void modifyReopensInEditInTheParentsPanelAndSaveReturnsAndCloses() throws Exception {
        run("multi");
        List<String> out = Script.more("op modify");
        // Index 1 is the second printed line. Modify opens a new EDIT form for pk 61 in page5
        // inside workpanel, and the modify operation itself is reported cancelled.
        assertTrue(out.get(1).startsWith("form shown hspm_preworkexp_pref page=page5 style=InContainer target=workpanel status=EDIT pk=61"));
        assertTrue(out.contains("control attachmentpanelap_std enable=true") && out.contains("operation modify cancelled"));
        out = Script.more("set position Lead", "op savehspm");
        // Saving closes page5 and returns the map {61=61} to its opener.
        assertTrue(out.contains("closed hspm_preworkexp_pref page=page5 returned {61=61}"));
    }

    @Test
    void aNewRowGetsThePersonWithoutBecomingDirty() throws Exception {
        run("multi");
        List<String> out = Script.more("open hspm_preworkexp_pref {\"parent\":\"page1\",\"customParams\":{\"person\":100000000010}}", "close");
        // The close is not cancelled, so setting person from customParams leaves nothing to
        // confirm.
        assertTrue(out.contains("value person = 100000000010") && out.contains("closed hspm_preworkexp_pref page=page5"));
    }

    @Test
    void modifyKeepsTheCardConfiguration() throws Exception {
        run("multi");
        List<String> out = Script.more("op modify");
        // The same configuration lines must appear again after modify reopens the card.
        assertTrue(out.containsAll(List.of("control startdate visible=false", "control company enable=false", "control position metadata null{fc=#276FF5}")));
    }

    @Test
    void anAuditedFieldBecomesAChangeOfTheDraftBillAndOfTheHomeAndTheOthersAreWritten() throws Exception {
        run("multi");
        List<String> out = Script.more("op modify", "set position Lead", "set company BCo", "op savehspm");
        String bill = EmployeeScripts.line(out, "store write hspm_infoapproval");
        // Position goes into a draft bill with status A, old value Dev and new value Lead. The
        // record write carries company BCo and still has position Dev.
        assertTrue(bill.contains("billstatus=A, entryentity=[{change=false, fieldname=position, newvalue=Lead, dataid=61, entityname=hrpi_preworkexp") && bill.contains("oldvalue=Dev, id=100006}]"));
        assertTrue(EmployeeScripts.line(out, "store write hrpi_preworkexp").contains("company=BCo, id=61, position=Dev"));
        out = Script.more("open hspm_preworkexp_pref {\"list\":true,\"parent\":\"page1\",\"customParams\":{\"params\":\"{\\\"groupname\\\":\\\"work\\\"}\"}}");
        // Reopening the list under group work shows the row with both BCo and the pending Lead.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  row {person={id=10}, company=BCo, id=61, position=Lead, startdate=2010-01-01")));
    }

    @Test
    void theDraftBillOfASaveOpensForApprovalWithItsRowUnderItsGroup() throws Exception {
        run("multi", "op modify", "set position Lead", "op savehspm");
        List<String> out = Script.more("open hspm_infoapproval {\"pkId\":100005}");
        // Opening draft bill 100005 groups its entry under work and hides dellabel and newlabel.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("control info_group_show metadata info_group_show[work[")));
        assertTrue(out.contains("control flex_name text work") && out.contains("control dellabel,newlabel visible=false"));
    }

    @Test
    void theApprovalPageNamesThePersonOfTheDraftBillThatALaterSaveStillFinds() throws Exception {
        run("multi", "op modify", "set position Lead", "op savehspm");
        List<String> out = Script.more("op modify", "set position Chief", "op savehspm", "open hspm_infoapproval {\"pkId\":100005}");
        // The second save writes to the same bill 100005 rather than a new one, and the approval
        // caption names the person Ann.
        assertTrue(EmployeeScripts.line(out, "store write hspm_infoapproval").endsWith("id=100005}"));
        assertTrue(out.contains("caption Ann的人员档案信息变更申请"));
    }
}
