/*
 * Checks the workbench home page that holds a file's groups. It reads the file view, cancels
 * embeds the view does not cover and builds the anchor list. The post type decides the layout when
 * the view has no groups, and a departed employee is marked with quit. A dialog that closes with
 * data refreshes the embed that opened it.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

class FileManageReformHomePluginTest {
    @Test
    void workbenchShowsTheGroupsOfTheFileViewWithAnchors() throws Exception {
        List<String> out = Workbench.open();
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value fileview = {employeeself=false") && l.contains("id=9101, filepageinfo={id=31}")));
        assertTrue(out.contains("embed hrpi_empentrel cancelled") && out.contains("embed hrpi_baselocation cancelled"));
        // The anchors follow the view's groups: four entries, with region anchored at flexregion.
        assertTrue(out.contains("control anchorcontrolap anchors 4 [职位信息->hrpi_empjobrel, 任职经历->hrpi_empposorgrel, 劳动关系->hrpi_laborrelrecord, 地区信息->flexregion]"));
        assertFalse(Boolean.TRUE.equals(Host.get().view("page1").getModel().getValue("quit")));
    }

    @Test
    void withoutViewThePostTypeDecidesAndADepartedEmployeeIsMarked() throws Exception {
        // View 9101 now has no groups and uses page info 99. Labor status 1030 marks the person as
        // departed.
        List<String> out = Workbench.open("row hspm_fileview {\"id\":9101,\"filepageinfo\":{\"id\":99}}",
            "row hrpi_empentrel {\"id\":7101,\"employee\":{\"id\":3100000002},\"labrelstatusprd\":{\"id\":1030},\"iscurrentversion\":\"1\"}");
        assertTrue(out.contains("value quit = true"));
        // Exactly these two embeds are cancelled, in this order.
        assertEquals(List.of("embed quitembed cancelled", "embed partembed cancelled"),
            out.stream().filter(l -> l.startsWith("embed ")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void headEmbedIsCancelledOnlyWhenTheViewHasNoHeadGroup() throws Exception {
        // The view covers only the job-level group, so the head embed has no group and is
        // cancelled.
        List<String> out = Workbench.open("row hspm_fileview {\"id\":9101,\"filepageinfo\":{\"id\":31},\"groupentity\":[{\"groupnumber\":\"hrpi_empjobrel\","
            + "\"fieldentity\":[{\"fieldnumber\":\"job\"}]}]}");
        assertTrue(out.contains("embed headembed cancelled"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hrpi_empjobrel")));
    }

    @Test
    void aDialogReturningDataRefreshesTheEmbedThatOpenedIt() throws Exception {
        Workbench.open();
        // On page5, the labor-relation embed, the edit dialog closes with ok=true. The embed is
        // then shown again, targeted at hrpi_laborrelrecord.
        List<String> out = Script.more("focus page5", "select 7701", "op do_edit", "close {\"ok\":true}");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hrpi_laborrelrecord") && l.contains("target=hrpi_laborrelrecord")));
    }
}
