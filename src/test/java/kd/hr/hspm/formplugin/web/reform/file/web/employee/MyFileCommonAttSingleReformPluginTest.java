/*
 * Runs the single employee script, a contact card where addnodata shows and modify is hidden. It
 * checks the configured controls, the add, cancel, modify, save and close flow, and the written
 * hrpi_percontact record.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import static kd.hr.hspm.formplugin.web.reform.file.web.employee.EmployeeScripts.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Script;

class MyFileCommonAttSingleReformPluginTest {
    @Test
    void theConfigurationHidesFieldsAndEmptyFlexesAndOffersAddForAPersonWithoutARecord() throws Exception {
        List<String> out = run("single");
        assertTrue(out.containsAll(List.of("control email visible=false", "control phone mustinput=true", "control attachmentpanelap_std visible=false",
                "control attachmentpanelap visible=true", "control addnodata visible=true", "control modify visible=false",
                "control contractsocialflex visible=false")));
        // personregionflex must not be hidden while contractsocialflex is.
        assertTrue(!out.contains("control personregionflex visible=false"));
    }

    @Test
    void addCancelWithConfirmModifySaveAndCloseStayInPlace() throws Exception {
        run("single");
        List<String> out = Script.more("op addnodata", "set phone 13800000000", "op cancel");
        assertTrue(out.containsAll(List.of("status EDIT", "value person = 10", "operation cancel cancelled")));
        // Cancelling after a change asks the closeCancelBack confirmation and cancels the
        // operation; answering Yes returns to VIEW.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("confirm closeCancelBack OKCancel: ")));
        assertTrue(Script.more("confirm closeCancelBack Yes").contains("status VIEW"));
        // After a save, addnodata hides and modify shows, and a close on page4 is cancelled.
        out = Script.more("op modify", "op cancel", "op modify", "set phone 13900000000", "op savehspm", "close");
        assertTrue(out.containsAll(List.of("status EDIT", "control addnodata visible=false", "control modify visible=true",
                "close hspm_percontact_pref page=page4 cancelled")));
    }

    @Test
    void aSavedRecordIsWrittenToTheContactTableAndReopensForModify() throws Exception {
        run("single");
        List<String> out = Script.more("op addnodata", "set email a@b.org", "op savehspm", "open hspm_percontact_pref {\"status\":\"VIEW\",\"parent\":\"page1\","
                + "\"customParams\":{\"embedform_joinfieldvalue\":\"10\"}}");
        // The save writes person 10 and the email to hrpi_percontact. A VIEW reopen joined on
        // person 10 must then end with modify visible.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("store write hrpi_percontact {person=10, email=a@b.org")));
        assertTrue(EmployeeScripts.line(out, "control modify visible").equals("control modify visible=true"));
    }
}
