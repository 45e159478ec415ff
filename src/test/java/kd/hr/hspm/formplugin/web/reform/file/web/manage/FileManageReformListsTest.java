/*
 * Drives the file workbench of employee file 3100000003 through the scripted host and checks the
 * record lists on its pages: which buttons the job list shows, which rows each list queries, and
 * how edit, adjust and revise open their forms. Each test starts from Workbench, which replays the
 * manage1.script rows (with some lines dropped or extra rows added) and opens the workbench.
 * Further commands go through Script.more, and the assertions read the lines that the host
 * printed.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Script;

class FileManageReformListsTest {
    @Test
    void jobListOffersAdjustOrNewAndEditsTheFocusedRow() throws Exception {
        List<String> out = Workbench.open();
        // With the script's job rows present, the new button is hidden and adjust is shown;
        // dropping every job row swaps the two.
        assertTrue(out.contains("control btn_reformnew visible=false") && out.contains("control btn_adjust visible=true"));
        // Editing the selected row 7602 opens the job reform form on that pk with quit set to
        // false.
        out = Script.more("focus page3", "select 7602", "op do_edit");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hspm_empjobrel_reform") && l.contains("pk=7602") && l.contains("\"quit\":false")));
        // Dropping only the line of job row 7601 still leaves a job row, so adjust is offered and
        // opens the reform form with opKey adjust.
        Workbench.openWithout("row hrpi_empjobrel {\"id\":7601");
        out = Script.more("focus page3", "op adjust");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hspm_empjobrel_reform") && l.contains("\"opKey\":\"adjust\"")));
        // Every line with the job-row prefix is dropped, so no job row is left: adjust is hidden
        // and new is shown.
        out = Workbench.openWithout("row hrpi_empjobrel");
        assertTrue(out.contains("control btn_adjust visible=false") && out.contains("control btn_reformnew visible=true"));
    }

    @Test
    void eachFilesListsShowTheCurrentRowsOfItsEmployeeOrItsPerson() throws Exception {
        // A second file 3100000033 is added whose person and employee differ from the workbench
        // file; its job, position, entry and labour rows belong to that employee or person.
        List<String> out = Workbench.open("row hspm_fileview {\"id\":9101,\"filepageinfo\":{\"id\":99}}",
            "row hspm_ermanfile {\"id\":3100000033,\"person\":{\"id\":3100000011},\"employee\":{\"id\":3100000012},\"empposrel\":{\"id\":7012},\"empentrel\":{\"id\":7111},\"filetype\":{\"id\":31}}",
            "row hrpi_empjobrel {\"id\":7611,\"employee\":{\"id\":3100000012},\"iscurrentversion\":true}",
            "row hrpi_empposorgrel {\"id\":7012,\"employee\":{\"id\":3100000012},\"iscurrentversion\":true}",
            "row hrpi_empentrel {\"id\":7111,\"employee\":{\"id\":3100000012},\"iscurrentversion\":\"1\"}",
            "row hrpi_laborrelrecord {\"id\":7711,\"person\":{\"id\":3100000011}}");
        // Each list filters by the workbench file's employee (for labour records, its person) and,
        // where versioned, by iscurrentversion = 1; the two rows come from the script, and the
        // rows added for employee 3100000012 are not counted.
        assertTrue(out.contains("list hrpi_empjobrel filter [employee = 3100000002, iscurrentversion = 1] order startdate desc: 2 rows"));
        assertTrue(out.contains("list hrpi_empentrel filter [employee = 3100000002, iscurrentversion = 1]: 1 rows"));
        assertTrue(out.contains("list hrpi_laborrelrecord filter [person = 3100000001]: 2 rows"));
        out = Script.more("open hspm_ermanfilereform {\"customParams\":{\"erfileId\":3100000033}}");
        // Opening the second file must list exactly its own rows in the order job, position,
        // entry, labour; the regex keeps the number after ", id=" in each printed row.
        assertEquals(List.of("7611", "7012", "7111", "7711"), out.stream().filter(l -> l.startsWith("  row {"))
            .map(l -> l.replaceAll("^.*?, id=(\\d+).*", "$1")).collect(Collectors.toList()));
    }

    @Test
    void editOpensReadOnlyForADepartedEmployee() throws Exception {
        // An extra current entry row with labrelstatusprd 1030 marks the employee as departed for
        // this test, so editing labour record 7701 opens its reform form in VIEW status.
        Workbench.open("row hrpi_empentrel {\"id\":7101,\"employee\":{\"id\":3100000002},\"labrelstatusprd\":{\"id\":1030},\"iscurrentversion\":\"1\"}",
            "row hspm_fileview {\"id\":9101,\"filepageinfo\":{\"id\":99}}");
        List<String> out = Script.more("focus page7", "select 7701", "op do_edit");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hspm_laborrelrecor_reform") && l.contains("status=VIEW")));
    }

    @Test
    void reviseOpensThePersonRevisePageWithTheFilesIds() throws Exception {
        Workbench.open("row hspm_fileview {\"id\":9101,\"filepageinfo\":{\"id\":99}}");
        // Each triple holds the page, the revise entity name and the label used in the caption;
        // the same checks run for position, entry and base location.
        for (String[] list : new String[][]{{"page4", "hspm_revempposorgrel", "任职经历"}, {"page5", "hspm_revempentrel", "入离职"},
            {"page6", "hspm_revbaselocation", "工作地"}}) {
            List<String> out = Script.more("focus " + list[0], "op do_revise");
            // The revise page must receive the entity, the workbench file id and some revise
            // record id; the message argument names the failing case.
            assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hspm_personrevise") && l.contains("\"reviseentityname\":\"" + list[1] + "\"")
                && l.contains("\"ermanfileid\":3100000003") && l.contains("\"reviserecordid\":")), list[1]);
            assertTrue(out.contains("caption 张三的" + list[2] + "修订"), list[2]);
        }
    }

    @Test
    void baseLocationHidesReviseWithoutColumnsAndShowsItForEachRow() throws Exception {
        // Without any base location row the revise button is hidden and never shown; with the
        // script's rows it is shown.
        List<String> out = Workbench.openWithout("row hrpi_baselocation", "row hspm_fileview {\"id\":9101,\"filepageinfo\":{\"id\":99}}");
        assertTrue(out.contains("control do_revise visible=false") && !out.contains("control do_revise visible=true"));
        out = Workbench.open("row hspm_fileview {\"id\":9101,\"filepageinfo\":{\"id\":99}}");
        assertTrue(out.contains("control do_revise visible=true"));
    }
}
