/*
 * Drives the attachment-manage tree list. A tree of attachment types filters a list of attachment
 * rows, and toolbar operations export and preview files, open the batch import and export dialogs
 * and open the log lists. DATA seeds five types, one of them disabled ("0"), two stored files and
 * three attachment rows, then opens the list, and every test starts from `open`. The helpers pull
 * list row ids and downloaded file paths out of the output lines.
 */
package kd.hr.hspm.formplugin.web.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import host.Script;

class AttachManageTreeListPluginTest {
    /**
     * Type 6 sits under 3, which sits under 1, and type 4 is disabled. Row 13 reuses the name
     * a.txt but points at b.txt, so exports must keep two entries of the same name apart.
     */
    private static final String[] DATA = {
            "row hspm_attachtype {\"id\":1,\"name\":\"证件\",\"enable\":\"1\"}",
            "row hspm_attachtype {\"id\":2,\"name\":\"学历\",\"enable\":\"1\"}",
            "row hspm_attachtype {\"id\":3,\"name\":\"身份证\",\"enable\":\"1\",\"parent\":{\"id\":1}}",
            "row hspm_attachtype {\"id\":4,\"name\":\"护照\",\"enable\":\"0\",\"parent\":{\"id\":1}}",
            "row hspm_attachtype {\"id\":6,\"name\":\"复印件\",\"enable\":\"1\",\"parent\":{\"id\":3}}",
            "file hr/a.txt AAA",
            "file hr/b.txt BBB",
            "row hspm_attachmanage {\"id\":11,\"attachtype\":{\"id\":3},\"ermanfile\":{\"id\":501},\"attachment\":{\"id\":901,\"name\":\"a.txt\",\"url\":\"hr/a.txt\"}}",
            "row hspm_attachmanage {\"id\":12,\"attachtype\":{\"id\":1},\"ermanfile\":{\"id\":502},\"attachment\":{\"id\":902,\"name\":\"b.txt\",\"url\":\"hr/b.txt\"}}",
            "row hspm_attachmanage {\"id\":13,\"attachtype\":{\"id\":6},\"ermanfile\":{\"id\":501},\"attachment\":{\"id\":903,\"name\":\"a.txt\",\"url\":\"hr/b.txt\"}}",
            "open hspm_attachmanage"};

    private static List<String> open() throws Exception {
        return Script.run(DATA);
    }

    private static List<String> rowIds(List<String> out) {
        List<String> ids = new ArrayList<>();
        // Keeps the digits after the last ", id=" of each list row line, e.g. "  row {…, id=11}"
        // gives "11".
        out.stream().filter(l -> l.startsWith("  row ")).forEach(l -> ids.add(l.replaceAll(".*, id=(\\d+)}$", "$1")));
        return ids;
    }

    private static Path downloaded(List<String> out, String prefix) {
        String line = out.stream().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow();
        // The rest of the line is a file URI; orElseThrow fails the test when no line has the
        // prefix.
        return Path.of(URI.create(line.substring(prefix.length())));
    }

    @Test
    void treeFiltersTheListByTypeAndItsChildren() throws Exception {
        List<String> out = open();
        // The first tree still shows the disabled type 4.
        assertTrue(out.contains("control treeview tree root(0)[证件(1)[身份证(3)[复印件(6)], 护照(4)], 学历(2)]"));
        assertEquals(List.of("11", "12", "13"), rowIds(out));
        out = Script.more("treenode 1");
        // Selecting type 1 filters by 1 and its direct children 3 and 4 only, so row 13 of type 6
        // drops out and 2 rows remain; selecting root 0 lists all rows again.
        assertTrue(out.contains("list hspm_attachmanage filter [attachtype in [1, 3, 4]]: 2 rows"));
        assertEquals(List.of("11", "12"), rowIds(out));
        assertEquals(List.of("11", "12", "13"), rowIds(Script.more("treenode 0")));
    }

    @Test
    void expandAndRefreshRebuildFromEnabledTypes() throws Exception {
        open();
        // Expanding node 3 returns its subtree as the second output line; refresh rebuilds the
        // whole tree from enabled types only, so type 4 is gone.
        assertEquals(List.of("control treeview node 身份证(3)[复印件(6)]"), Script.more("treenode 3 expand").subList(1, 2));
        assertEquals(List.of("control treeview node root(0)[证件(1)[身份证(3)[复印件(6)]], 学历(2)]"),
                Script.more("item toolbarap tblrefresh").subList(1, 2));
    }

    @Test
    void exportGivesOneFileOrAZipOfTheSelectedFiles() throws Exception {
        open();
        Path single = downloaded(Script.more("select 12", "op export"), "download ");
        assertEquals("BBB", Files.readString(single));
        // Selecting three rows downloads a zip instead of a single file; the second a.txt is
        // stored as "(1)a.txt" with the contents of b.txt.
        Path zip = downloaded(Script.more("select 11,12,13", "op export"), "download ");
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(Map.of("a.txt", "AAA", "b.txt", "BBB", "(1)a.txt", "BBB"), entries);
        // Preview with two rows selected gives a tip; with one row selected it opens that row's
        // file by URL.
        assertTrue(Script.more("select 11,12", "op preview").contains("notification tip: 请选择一个附件进行预览。"));
        try (InputStream in = Files.newInputStream(downloaded(Script.more("select 11", "op preview"), "open url "))) {
            assertEquals("AAA", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void batchImportOpensTheUploadAndRunsAgainWhenItReturnsData() throws Exception {
        open();
        // The upload form receives the ermanfile ids of the selected rows, here 501 twice, and the
        // operation is reported cancelled while the modal is open.
        List<String> out = Script.more("select 11,13", "op batchimport");
        assertTrue(out.contains("form shown hspm_attachmentupload page=page2 style=Modal status=EDIT params={\"ids\":[501,501]}"));
        assertTrue(out.contains("operation batchimport cancelled"));
        // Closing without data does not complete the operation; closing with {"upload":"upload"}
        // does, and a later run is cancelled again until its dialog returns.
        assertFalse(Script.more("close").contains("operation batchimport done"));
        Script.more("op batchimport");
        assertTrue(Script.more("close {\"upload\":\"upload\"}").contains("operation batchimport done"));
        assertTrue(Script.more("op batchimport").contains("operation batchimport cancelled"));
    }

    @Test
    void batchExportOpensTheDownloadForAtMostAThousandRows() throws Exception {
        open();
        List<String> out = Script.more("select 11,12", "op batchexport");
        assertTrue(out.contains("form shown hspm_attachmentdownload page=page2 style=Modal status=EDIT params={\"ids\":[11,12]}"));
        assertTrue(out.contains("operation batchexport cancelled"));
        // Selects ids 1 to 1001, one more than the 1000-row limit, so only a tip appears and no
        // form is shown.
        StringBuilder many = new StringBuilder("select 1");
        for (int i = 2; i <= 1001; i++) {
            many.append(',').append(i);
        }
        // "close" first closes the download dialog left open above.
        out = Script.more("close", many.toString(), "op batchexport");
        assertTrue(out.contains("notification tip: 单次导出附件数量不可超过1000，请重新勾选。"));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("form shown")));
    }

    @Test
    void logsOpenTheRecordListWithTheirLogType() throws Exception {
        open();
        // The import log opens with logtype "1" and the export log with "2", each on a new page.
        assertTrue(Script.more("op importrecored").contains(
                "form shown hspm_attachrecord page=page2 style=MainNewTabPage status=ADDNEW params={\"logtype\":\"1\"}"));
        assertTrue(Script.more("close", "op exportrecored").contains(
                "form shown hspm_attachrecord page=page3 style=MainNewTabPage status=ADDNEW params={\"logtype\":\"2\"}"));
    }
}
