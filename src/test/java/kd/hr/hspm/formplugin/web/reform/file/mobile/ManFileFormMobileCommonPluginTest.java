/*
 * Tests the common base of the mobile group forms on a mobile file home built with the MobileHome
 * helpers, mostly through the education form and once through the family member form. It covers
 * the collapsed read view on the home and the edit page it opens, and save and delete returning to
 * the group's tab. It also covers cancel and abandon confirmations, and listing and dropping
 * changes that did not pass approval. The remaining tests check colouring pending fields by bill
 * status and the rules that make the form read-only. Pages count from the home as page1, a list
 * page opens as page2, and edit forms open as page3 or later.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile;

import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.EDU1;
import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.EDU2;
import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.P;
import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.bill;
import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.eduGroup;
import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.field;
import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.group;
import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Script;

/** The edit base of the mobile group forms, through the education form and an empty subclass (family member). */
class ManFileFormMobileCommonPluginTest {
    /**
     * EDIT opens record EDU1 of the education form in cus_edit status under page2, so LIST must
     * have opened page2 first.
     */
    private static final String EDIT = "open hspm_pereduexp_fmob {\"list\":false,\"parent\":\"page2\",\"pkId\":" + EDU1 + ",\"customParams\":{\"cus_status\":\"cus_edit\"}}";
    private static final String LIST = "open hspm_ermanfilemoblist {\"parent\":\"page1\"}";

    /**
     * Quotes are escaped because the list of pending entries travels as the string value of
     * edu-entrycache.
     */
    private static String cache(String entries) {
        return "\"edu-entrycache\":\"" + entries.replace("\"", "\\\"") + "\"";
    }

    @Test
    void homeShowsTheRecordCollapsedAndATapOpensItsEditPage() throws Exception {
        // Opened under page1 with no cus_status, the form is a read view on the home: the detail
        // field is hidden, the open panel shows and the toolbar is hidden.
        List<String> out = Script.run(lines(eduGroup(), "",
                "open hspm_pereduexp_fmob {\"list\":false,\"parent\":\"page1\",\"pkId\":" + EDU1 + "}"));
        assertTrue(out.contains("control gradutiondate visible=false"));
        assertTrue(out.contains("control openpanel visible=true"));
        assertTrue(out.contains("control mtoolbarap visible=false"));
        // openlabel and closelabel expand and collapse the details in place.
        assertTrue(Script.more("click openlabel").contains("control gradutiondate visible=true"));
        assertTrue(Script.more("click closelabel").contains("control gradutiondate visible=false"));
        // A tap on the container shows a new page3 in edit status for the same pk and passes
        // cus_edit on.
        String shown = Script.more("click container").get(1);
        assertTrue(shown.startsWith("form shown hspm_pereduexp_fmob page=page3 style=Default status=EDIT pk=" + EDU1), shown);
        assertTrue(shown.contains("\"cus_status\":\"cus_edit\""));
    }

    @Test
    void everyGroupFormRunsItsPluginAsAReadViewOnTheHome() throws Exception {
        Script.run(lines(eduGroup(), ""));
        // Each name x stands for entity hrpi_x and form hspm_x_fmob; each gets a row for the
        // person and is opened and closed in turn on the same home.
        for (String group : List.of("preworkexp", "perhobby", "emrgcontact", "fertilityinfo", "languageskill", "peraddress", "perprotitle",
                "rsmproskl", "baselocation", "empjobrel", "perserlen", "trialperiod")) {
            List<String> out = Script.more("row hrpi_" + group + " {\"id\":1386848073895944001,\"person\":{\"id\":" + P + "}}",
                    "open hspm_" + group + "_fmob {\"list\":false,\"parent\":\"page1\",\"pkId\":1386848073895944001}", "close");
            // its fields drawn beside the seven panels and labels every read view sets
            assertTrue(out.contains("control mtoolbarap visible=false") && out.stream().filter(l -> l.startsWith("control ")).count() > 7, group);
        }
    }

    @Test
    void saveAndDeleteCarryTheFileThenShowTheGroupTabAndClose() throws Exception {
        // The layout holds the education group and a family group, so save and delete can each be
        // seen to activate their own group's tab.
        Script.run(lines(eduGroup() + "," + group("hspm_perfamily_pref", "family", "tab_family",
                field("name", "hrpi_perfamily", "text", false)), "", LIST, EDIT.replace("page2", "page2")));
        List<String> saved = Script.more("op savehspm");
        // The save options carry the file's ids: the person, cnfid 7, and null employee, cmpemp
        // and depemp.
        assertTrue(saved.contains("operation savehspm options {cmpemp=null, cnfid=7, depemp=null, employee=null, person=" + P + "}"));
        assertTrue(saved.containsAll(List.of("notification success: 保存成功。", "control tabap active tab_edu", "closed hspm_pereduexp_fmob page=page3")));
        // The line right after the echo is the write of record EDU1.
        assertTrue(saved.get(1).startsWith("store write hrpi_pereduexp {") && saved.get(1).contains("id=" + EDU1), saved.get(1));
        // The family form is the empty subclass; deleting through it removes the row, activates
        // tab_family and closes page4.
        List<String> deleted = Script.more("row hrpi_perfamily {\"id\":1386848073895942401,\"person\":{\"id\":" + P + "}}",
                "open hspm_perfamily_fmob {\"list\":false,\"parent\":\"page2\",\"pkId\":1386848073895942401,\"customParams\":{\"cus_status\":\"cus_edit\"}}",
                "op deletehspm");
        assertTrue(deleted.containsAll(List.of("store delete hrpi_perfamily id=1386848073895942401", "operation deletehspm done",
                "control tabap active tab_family", "closed hspm_perfamily_fmob page=page4")));
    }

    @Test
    void aGroupKeyedByItsMappingFormidAloneIsTheSavedFormsGroup() throws Exception {
        // The replace renames the pagenumber key to mappingFormid, and the first argument here is
        // the form id itself rather than a _pref page; save must still find tab_family.
        String family = group("hspm_perfamily_fmob", "family", "tab_family", field("name", "hrpi_perfamily", "text", false)).replace("pagenumber", "mappingFormid");
        Script.run(lines(family, "", "row hrpi_perfamily {\"id\":1386848073895942401,\"person\":{\"id\":" + P + "}}", LIST,
                "open hspm_perfamily_fmob {\"list\":false,\"parent\":\"page2\",\"pkId\":1386848073895942401,\"customParams\":{\"cus_status\":\"cus_edit\"}}"));
        assertTrue(Script.more("op savehspm").containsAll(List.of("control tabap active tab_family", "closed hspm_perfamily_fmob page=page3")));
    }

    @Test
    void aRecordAddedFromTheListIsSavedForThePersonOfTheFile() throws Exception {
        // The family form opens under page1 in list mode, and vectoradd brings up the new record
        // page that later closes as page3.
        Script.run(lines(group("hspm_perfamily_pref", "family", "tab_family", field("name", "hrpi_perfamily", "text", false)), "",
                "open hspm_perfamily_fmob {\"parent\":\"page1\"}", "click vectoradd", "set name 王五"));
        List<String> saved = Script.more("op savehspm");
        // The written row gets the whole person of the file, with number, name and id, though only
        // the name was typed.
        assertTrue(saved.get(1).startsWith("store write hrpi_perfamily {name=王五, person={number=E001, name=张三, id=" + P + "}"), saved.get(1));
        assertTrue(saved.contains("closed hspm_perfamily_fmob page=page3"));
    }

    @Test
    void cancelClosesAtOnceUnlessSomethingChanged() throws Exception {
        Script.run(lines(eduGroup(), "", LIST, EDIT));
        // Without changes the cancel closes at once, printing only the echo and the close line.
        assertEquals(List.of("> click btn_cancel", "closed hspm_pereduexp_fmob page=page3"), Script.more("click btn_cancel"));
        List<String> asked = Script.more(EDIT, "set major 物理", "click btn_cancel");
        // After a change, exactly one confirmation is asked, and Yes closes the page, page4 since
        // page3 was the first edit.
        assertEquals(1, asked.stream().filter(l -> l.startsWith("confirm btn_cancel OKCancel")).count());
        assertTrue(Script.more("confirm btn_cancel Yes").contains("closed hspm_pereduexp_fmob page=page4"));
    }

    @Test
    void notPassedChangesAreListedAndAbandoned() throws Exception {
        // The bill holds two entries with status true and a reason: a date field with a display
        // name and an attachment field without one.
        List<String> out = Script.run(lines(eduGroup(), "", bill("G", "{\"firstgroupnum\":\"tab_edu\",\"entityname\":\"hrpi_pereduexp\",\"dataid\":" + EDU1
                + ",\"fieldname\":\"gradutiondate\",\"fieldtype\":\"date\",\"displayname\":\"毕业日期\",\"status\":true,\"reason\":\"与证书不符\"}",
                "{\"firstgroupnum\":\"tab_edu\",\"entityname\":\"hrpi_pereduexp\",\"dataid\":" + EDU1 + ",\"fieldname\":\"diploma\",\"fieldtype\":\"attachment\",\"status\":true,\"reason\":\"照片模糊\"}"), LIST, EDIT));
        // Opening the edit page asks at once whether to abandon, listing each failed field as
        // name：reason.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("confirm btn_abandon OKCancel") && l.contains("毕业日期：与证书不符")));
        // notpassinfo lists the entries again, with the attachment field labelled by its type, 附件,
        // since it has no display name.
        assertTrue(Script.more("click notpassinfo").stream().anyMatch(l -> l.startsWith("message box OK: 修改提示 (附件:照片模糊")));
        List<String> abandoned = Script.more("confirm btn_abandon Yes");
        assertTrue(abandoned.containsAll(List.of("operation abandonhspm done", "control tabap active tab_edu", "closed hspm_pereduexp_fmob page=page3")));
        // Abandoning withdraws the bill's workflow and deletes the bill row.
        assertTrue(abandoned.containsAll(List.of("workflow withdraw 1386848073895949001", "store delete hspm_infoapproval id=1386848073895949001")));
    }

    @Test
    void abandoningAnAddedRecordFromTheReadViewDeletesItAndKeepsTheOtherChanges() throws Exception {
        String row = "{\"firstgroupnum\":\"tab_edu\",\"entityname\":\"hrpi_pereduexp\",\"fieldname\":\"major\",\"status\":true,\"dataid\":";
        // The cache marks EDU2 as new, and the bill has a major change for EDU1 and one for EDU2
        // flagged isnew.
        Script.run(lines(eduGroup(), cache("[{\"entityName\":\"hrpi_pereduexp\",\"dataid\":" + EDU2 + ",\"isnew\":true}]"),
                bill("G", row + EDU1 + "}", row + EDU2 + ",\"isnew\":true}")));
        // EDU2 opens as a read view under page1, so it is page2; store hspm_infoapproval then
        // prints the bill as the last line.
        List<String> out = Script.more("open hspm_pereduexp_fmob {\"list\":false,\"parent\":\"page1\",\"pkId\":" + EDU2 + "}", "click btn_abandon",
                "confirm btn_abandon Yes", "store hspm_infoapproval");
        assertTrue(out.contains("store delete hrpi_pereduexp id=" + EDU2) && out.contains("closed hspm_pereduexp_fmob page=page2"));
        String bill = out.get(out.size() - 1);
        // Only EDU2's entry leaves the bill; EDU1's entry stays.
        assertTrue(bill.contains("dataid=" + EDU1) && !bill.contains("dataid=" + EDU2), bill);
    }

    @Test
    void pendingFieldsAreColouredByTheBillStatus() throws Exception {
        // The cache marks major of EDU1 as pending, with the status flag filled in from each case.
        String pending = "[{\"entityName\":\"hrpi_pereduexp\",\"dataid\":" + EDU1 + ",\"fieldname\":\"%s\",\"status\":%s}]";
        // Each case is the bill status letter, the cache status and the style expected on major:
        // red, green, or orange with l=edit.
        String[][] cases = {{"G", "true", "{fc=#FB2323}"}, {"G", "false", "{fc=#1BA854}"}, {"B", "false", "{l=edit, fc=#FF991C}"}};
        for (String[] c : cases) {
            List<String> out = Script.run(lines(eduGroup(), cache(String.format(pending, "major", c[1])), bill(c[0]), LIST, EDIT));
            assertTrue(out.contains("control major metadata null" + c[2]), c[0] + c[1]);
        }
        // Bill A with the same pending cache gives major no style.
        List<String> other = Script.run(lines(eduGroup(), cache(String.format(pending, "major", "true")), bill("A"), LIST, EDIT));
        assertFalse(other.stream().anyMatch(l -> l.startsWith("control major metadata null{")), "a draft colours nothing");
    }

    @Test
    void approvalInProgressPermissionsAndEmployeeTablesMakeTheFormReadOnly() throws Exception {
        // Bill B blocks editing with a message, view status and a hidden save button.
        List<String> auditing = Script.run(lines(eduGroup(), "", bill("B"), LIST, EDIT));
        assertTrue(auditing.containsAll(List.of("message box None: 已存在流程中的审批单据，不允许修改。", "status VIEW", "control btn_save visible=false")));
        // Turning the first permission off hides save and cancel and forces view but keeps delete;
        // turning the second off hides only delete and leaves the edit status.
        List<String> noEdit = Script.run(lines(eduGroup(), "", "setting permission.4715a0df000000ac false", LIST, EDIT));
        assertTrue(noEdit.containsAll(List.of("control btn_save visible=false", "control btn_cancel visible=false", "status VIEW")));
        assertFalse(noEdit.contains("control btn_delete visible=false"));
        List<String> noDelete = Script.run(lines(eduGroup(), "", "setting permission.4715e1f1000000ac false", LIST, EDIT));
        assertTrue(noDelete.contains("control btn_delete visible=false"));
        assertFalse(noDelete.contains("status VIEW"));
        // An hrpi_empposorgrel group under bill B is read-only too, with the toolbar and
        // notpasspanel hidden together and no message box.
        List<String> employee = Script.run(lines(group("hspm_empposorgrel_pref", "position", "tab_position",
                field("startdate", "hrpi_empposorgrel", "date", false)), "", bill("B"),
                "row hrpi_empposorgrel {\"id\":1386848073895943001,\"person\":{\"id\":" + P + "}}", LIST,
                "open hspm_empposorgrel_fmob {\"list\":false,\"parent\":\"page2\",\"pkId\":1386848073895943001,\"customParams\":{\"cus_status\":\"cus_edit\"}}"));
        assertTrue(employee.containsAll(List.of("status VIEW", "control mtoolbarap,notpasspanel visible=false")));
        assertFalse(employee.stream().anyMatch(l -> l.startsWith("message box None")));
    }

    @Test
    void abandonAsksWithTheChangedFieldsOrTheDeletionOfANewRow() throws Exception {
        // Two entries belong to EDU1 and the third to another record, whose 其他 must not appear.
        String changed = "[{\"entityName\":\"hrpi_pereduexp\",\"dataid\":" + EDU1 + ",\"fieldname\":\"major\",\"displayname\":\"专业\"},"
                + "{\"entityName\":\"hrpi_pereduexp\",\"dataid\":" + EDU1 + ",\"fieldname\":\"gradutiondate\",\"displayname\":\"毕业日期\"},"
                + "{\"entityName\":\"hrpi_pereduexp\",\"dataid\":1386848073895941002,\"fieldname\":\"major\",\"displayname\":\"其他\"}]";
        List<String> out = Script.run(lines(eduGroup(), cache(changed), bill("A"), LIST, EDIT, "click btn_abandon"));
        // The confirmation quotes only EDU1's display names, in cache order.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("confirm btn_abandon OKCancel: 选择“放弃”后，\"专业\"、\"毕业日期\"将恢复为提交审核前的生效数据")), out.toString());
        String added = "[{\"entityName\":\"hrpi_pereduexp\",\"dataid\":" + EDU1 + ",\"fieldname\":\"major\",\"isnew\":true}]";
        // An isnew entry for EDU1 turns the question into deleting the row.
        out = Script.run(lines(eduGroup(), cache(added), bill("A"), LIST, EDIT, "click btn_abandon"));
        assertTrue(out.stream().anyMatch(l -> l.contains("该行数据将被删除，确定要放弃新增当前数据吗？")));
        // With no cache and no bill, clicking abandon throws.
        assertThrows(Exception.class, () -> Script.run(lines(eduGroup(), "", LIST, EDIT, "click btn_abandon")));
    }
}
