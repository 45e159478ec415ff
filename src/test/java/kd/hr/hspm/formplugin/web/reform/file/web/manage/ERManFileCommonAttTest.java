/*
 * Runs the hobby page through the script host to check the shared sub-list template of a file
 * page, its record dialog and a single-record card. A fixture builds the file, its view, two hobby
 * rows and an approval bill, then opens the list. Later steps use Script.more, which continues in
 * the same session, so page numbers and cached state carry over between calls. The tests cover
 * column setup from the view and the delete confirm. They also cover the abandon and modify rules,
 * a quit person's read-only list, and two files open side by side. The last two tests cover the
 * self-service page and the card's cancel, update and revise flow.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

/** The sub-list template of a file page, its multi-record form and the single-record card. */
class ERManFileCommonAttTest {
    /**
     * The view 9001 has one group with two fields: hobby, editable and required, and level,
     * read-only. Rows 701 and 702 belong to person 1001, file 501's person. Bill 801, in status B,
     * has an entry with status true for 701 only. The hobby list opens under page1 once ermanfile
     * and fileview are set.
     */
    private static List<String> hobbies() throws Exception {
        return Script.run("row hspm_fileview {\"id\":9001,\"groupentity\":[{\"pagenumber\":\"hspm_perhobby_reform\",\"groupnumber\":\"hspm_perhobby_reform\",\"fieldentity\":["
                + "{\"fieldnumber\":\"hobby\",\"entitynumber\":\"hspm_perhobby_reform\",\"displayname\":\"爱好名称\",\"isedit\":true,\"isrequired\":true},"
                + "{\"fieldnumber\":\"level\",\"entitynumber\":\"hspm_perhobby_reform\",\"displayname\":\"熟练程度\",\"isedit\":false,\"isrequired\":false}]}]}",
            "row hspm_ermanfile {\"id\":501,\"person\":{\"id\":1001}}",
            "row hrpi_perhobby {\"id\":701,\"person\":{\"id\":1001},\"hobby\":\"围棋\",\"description\":\"五段\"}",
            "row hrpi_perhobby {\"id\":702,\"person\":{\"id\":1001},\"hobby\":\"游泳\"}",
            "row hspm_infoapproval {\"id\":801,\"person\":{\"id\":1001},\"billstatus\":\"B\",\"entryentity\":[{\"entityname\":\"hrpi_perhobby\",\"dataid\":701,\"status\":true}]}",
            "open ham_ermanfilereformlistdv", "set ermanfile 501", "set fileview 9001", "open hspm_perhobby_reform {\"parent\":\"page1\"}");
    }

    @Test
    void listTemplateConfiguresColumnsOpensTheBillFormAndDeletesAfterAConfirm() throws Exception {
        List<String> out = hobbies();
        // Person and description are not fields of the view, so they are hidden. Hobby and level
        // take the view's display names as captions.
        assertTrue(out.contains("list columns person(hidden), hobby=\"爱好名称\", level=\"熟练程度\", description(hidden)"));
        assertTrue(out.contains("control cardview column level_name text=熟练程度") && out.contains("control cardview column description vi=0"));
        out = Script.more("op new");
        // The new dialog takes person 1001 from file 501, and the fileview id is passed as the
        // string "9001".
        assertTrue(out.contains("form shown hspm_perhobby_reform page=page3 style=Modal status=ADDNEW params={\"person\":1001,\"fileview\":\"9001\"}"));
        out = Script.more("close", "select 701,702", "item toolbarap delete", "confirm deletelistdata Yes");
        // The delete confirm states the selected count, here 2 for rows 701 and 702.
        assertTrue(out.stream().anyMatch(l -> l.contains("（选中条数：2）")));
        assertTrue(out.contains("store delete hrpi_perhobby id=702") && out.contains("operation refresh done"));
    }

    @Test
    void onlyRejectedRowsMayBeAbandonedAndOneRowModified() throws Exception {
        hobbies();
        // With nothing selected, modify is cancelled before any tip is shown.
        assertTrue(Script.more("item toolbarap modifyhspm").contains("item modifyhspm cancelled"));
        List<String> out = Script.more("select 701,702", "item toolbarap abandonhspm", "item toolbarap modifyhspm");
        // With both rows selected, abandon gives the tip that only rejected data can be acted on,
        // since 702 has no bill entry. Modify gives the tip that only one row may be chosen.
        assertTrue(out.contains("notification tip: 只能操作被驳回的数据。") && out.contains("notification tip: 只能选择一条数据进行修改。"));
        // Row 701 alone has a bill entry, so abandon goes ahead.
        out = Script.more("select 701", "item toolbarap abandonhspm");
        assertFalse(out.contains("item abandonhspm cancelled"));
    }

    @Test
    void aRejectedRowsChangeLeavesTheReturnedBill() throws Exception {
        hobbies();
        // Bill 801 is rewritten to status G with entries for both rows before row 701 is
        // abandoned.
        List<String> out = Script.more("row hspm_infoapproval {\"id\":801,\"person\":{\"id\":1001},\"billstatus\":\"G\",\"entryentity\":["
                + "{\"entityname\":\"hrpi_perhobby\",\"dataid\":701,\"status\":true},{\"entityname\":\"hrpi_perhobby\",\"dataid\":702,\"status\":false}]}",
                "select 701", "item toolbarap abandonhspm", "op abandonhspm");
        // After the abandon, only 702's entry is left in the bill, and billstatus stays G.
        assertTrue(out.contains("store write hspm_infoapproval {entryentity=[{dataid=702, entityname=hrpi_perhobby, status=false, id=100005}], billstatus=G, person={id=1001}, id=801}"));
    }

    @Test
    void aQuitPersonsListHasNoToolbarAndOpensRowsInView() throws Exception {
        hobbies();
        // Setting quit on the file page and reopening the list applies the quit layout to the new
        // list.
        List<String> out = Script.more("focus page1", "set quit true", "open hspm_perhobby_reform {\"parent\":\"page1\"}", "select 702", "op modify");
        assertTrue(out.contains("control toolbarap visible=false"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hspm_perhobby_reform page=page4 style=Modal status=VIEW pk=702")));
    }

    @Test
    void twoFilesInOnePortalEachAddForTheirOwnPerson() throws Exception {
        // Each list page under the portal gets its own ermanfile: 501, whose person is 1001, and
        // then 502, whose person is 1002. The hobby lists open under page2 and page3.
        List<String> out = Script.run("row hspm_ermanfile {\"id\":501,\"person\":{\"id\":1001}}", "row hspm_ermanfile {\"id\":502,\"person\":{\"id\":1002}}",
            "open bos_portal", "open ham_ermanfilereformlistdv {\"parent\":\"page1\"}", "set ermanfile 501", "open ham_ermanfilereformlistdv {\"parent\":\"page1\"}",
            "set ermanfile 502", "open hspm_perhobby_reform {\"parent\":\"page2\"}", "op new", "close", "open hspm_perhobby_reform {\"parent\":\"page3\"}", "op new");
        // No fileview was set, so "0" is passed. Page numbering runs: portal page1, lists page2
        // and page3, hobby list page4, then its dialog page5.
        assertTrue(out.contains("form shown hspm_perhobby_reform page=page5 style=Modal status=ADDNEW params={\"person\":1001,\"fileview\":\"0\"}"));
        // The second hobby list, page6, opens its dialog as page7 with page3's person, 1002.
        assertTrue(out.contains("form shown hspm_perhobby_reform page=page7 style=Modal status=ADDNEW params={\"person\":1002,\"fileview\":\"0\"}"));
    }

    @Test
    void onTheSelfServicePageTheViewIsTheEmployeesAndNewTakesTheJoinedPerson() throws Exception {
        // View 900 is marked employeeself, and its groupnumber hrpi_perhobby differs from the
        // pagenumber. The self-service record links view 900 to file 300, whose person is 10. The
        // embedded list gets the person through embedform_joinfieldvalue.
        List<String> out = Script.run("row hspm_fileview {\"id\":900,\"employeeself\":true,\"groupentity\":[{\"pagenumber\":\"hspm_perhobby_reform\",\"groupnumber\":\"hrpi_perhobby\",\"fieldentity\":["
                + "{\"fieldnumber\":\"hobby\",\"entitynumber\":\"hspm_perhobby_reform\",\"displayname\":\"我的爱好\",\"isedit\":true,\"isrequired\":true}]}]}",
            "row hspm_myermanfilereform {\"id\":1,\"fileview\":{\"id\":900},\"ermanfile\":{\"id\":300,\"person\":{\"id\":10}}}",
            "open hspm_myermanfilereform {\"pkId\":1,\"cache\":{\"personId\":\"10\"}}",
            "open hspm_perhobby_reform {\"parent\":\"page1\",\"customParams\":{\"embedform_joinfieldvalue\":10}}", "op new");
        // The caption comes from view 900's display name. Level is hidden here because this view
        // lists only hobby.
        assertTrue(out.contains("list columns person(hidden), hobby=\"我的爱好\", level(hidden), description(hidden)"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hspm_perhobby_reform") && l.endsWith("style=Modal status=ADDNEW params={\"person\":10,\"fileview\":\"900\"}")));
    }

    @Test
    void recordFormKeepsTheViewRulesWhenReopenedAndReturnsItsBillNumbers() throws Exception {
        hobbies();
        // Modify is run twice on 702, so the view rules must be applied again each time the dialog
        // opens.
        List<String> out = Script.more("select 702", "op modify", "op modify");
        assertEquals(2, out.stream().filter("control level enable=false"::equals).count());
        assertEquals(2, out.stream().filter("control description visible=false"::equals).count());
        out = Script.more("close", "close", "op new", "set hobby 书法", "op save", "close");
        // Closing the saved dialog returns a map of one number to another.
        assertTrue(out.stream().anyMatch(l -> l.matches("closed hspm_perhobby_reform page=page5 returned \\{\\d+=\\d+}")));
        // The refreshed list holds 701, 702 and the newly saved row.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("list hspm_perhobby_reform filter []: 3 rows")));
    }

    @Test
    void singleCardAsksBeforeDroppingChangesSavesOnUpdateAndOpensTheRevise() throws Exception {
        // This test uses a separate trial-period card with one current row, 901, whose boid equals
        // its id, for the file's person.
        List<String> out = Script.run("row hspm_ermanfile {\"id\":1900000000501,\"person\":{\"id\":1900000001001,\"name\":\"张三\"},\"employee\":{\"id\":1900000002001}}",
            "row hrpi_trialperiod {\"id\":901,\"boid\":901,\"person\":{\"id\":1900000001001},\"probation\":\"6\",\"iscurrentversion\":true}",
            "open ham_ermanfilereformlistdv", "set ermanfile 1900000000501",
            "open hspm_trialperiod_reform {\"parent\":\"page1\",\"pkId\":901,\"status\":\"VIEW\"}",
            "op modify", "set probation 3", "op cancel", "confirm closeCancelBack Yes");
        // Confirming the discard leaves the card in EDIT and refreshes its data.
        assertTrue(out.contains("status EDIT") && out.contains("operation refresh done"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("confirm closeCancelBack OKCancel: 检测到您有更改内容")));
        // The card is modified again, saved by update, and then the revise action is run.
        out = Script.more("op modify", "set probation 4", "op update", "op do_revise");
        assertEquals("4", Host.get().store().get("hrpi_trialperiod", 901L).getString("probation"));
        assertTrue(out.contains("status VIEW"));
        // The revise form is opened with the revise entity matching the trial period.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hspm_personrevise") && l.contains("\"reviseentityname\":\"hspm_revtrialperiod\"")));
    }

    @Test
    void aCardSavedByUpdateNoLongerCountsAsChanged() throws Exception {
        // Update saves probation 4, then a second modify followed by cancel has no pending change
        // to warn about.
        List<String> out = Script.run("row hspm_ermanfile {\"id\":1900000000501,\"person\":{\"id\":1900000001001}}",
            "row hrpi_trialperiod {\"id\":901,\"boid\":901,\"person\":{\"id\":1900000001001},\"probation\":\"6\",\"iscurrentversion\":true}",
            "open ham_ermanfilereformlistdv", "set ermanfile 1900000000501", "open hspm_trialperiod_reform {\"parent\":\"page1\",\"pkId\":901,\"status\":\"VIEW\"}",
            "op modify", "set probation 4", "op update", "op modify", "op cancel");
        // No closeCancelBack prompt means the saved value is the new baseline for change
        // detection.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("confirm closeCancelBack")));
        assertTrue(out.contains("operation cancel done"));
    }
}
