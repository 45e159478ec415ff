/*
 * Drives the batch download dialog opened by the tree list's batchexport. Download first checks
 * that a naming rule is picked and usable, then runs a task whose progress is polled until it
 * ends. A finished task downloads a zip of the files renamed by the rule; a failed one reports an
 * error and leaves the dialog open.
 */
package kd.hr.hspm.formplugin.web.attachment;

import static kd.hr.hspm.formplugin.web.attachment.AttachmentRows.DATA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import host.Script;

class DownloadBatchPluginTest {
    @Test
    void downloadChecksTheRuleThenZipsTheFilesNamedByIt() throws Exception {
        Script.run(DATA);
        Script.more("select 11,12,13", "op batchexport");
        // No rule gives a tip, and rule 62 is refused because its type segment uses number rather
        // than name; both attempts cancel the download.
        List<String> out = Script.more("op download", "f7 namerule 62", "op download");
        assertTrue(out.contains("notification tip: 请选择命名规则。"));
        assertTrue(out.contains("notification tip: 命名规则标准附件类型字段只能选择名称，请更换命名规则。"));
        assertTrue(out.contains("operation download cancelled"));
        // With rule 63, three progress polls finish the task, and the batchexport operation on the
        // list completes.
        out = Script.more("f7 namerule 63", "op download", "progress progressbarap", "progress progressbarap", "progress progressbarap");
        assertTrue(out.contains("operation batchexport done"));
        String download = out.stream().filter(l -> l.startsWith("download ")).findFirst().orElseThrow();
        Map<String, String> entries = new TreeMap<>();
        // substring(9) drops the nine-character "download " prefix, leaving the file URI.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Path.of(URI.create(download.substring(9)))))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Each name is person name, number, type name and the custom value joined by "_", plus the
        // file's extension; a second file for the same person and type gets "(1)" before the
        // extension.
        assertEquals(Map.of("张三_E001_身份证_序号.txt", "AAA", "李四_E002_证件照_序号.txt", "BBB", "张三_E001_身份证_序号(1).txt", "BBB"), entries);
    }

    @Test
    void aFailedTaskShowsItsErrorAndTheDialogStays() throws Exception {
        Script.run(DATA);
        // Row 14 points at a URL with no stored file, so the task fails by the second poll.
        Script.more("row hspm_attachmanage {\"id\":14,\"attachtype\":{\"id\":3},\"ermanfile\":{\"id\":501},\"attachment\":{\"name\":\"c.txt\",\"url\":\"hr/none.txt\"}}",
                "select 14", "op batchexport", "f7 namerule 61", "op download", "progress progressbarap");
        List<String> out = Script.more("progress progressbarap");
        assertTrue(out.stream().anyMatch(l -> l.matches("task task\\d+ FAILED .*")));
        // The last two lines are the error notification and the stopped progress bar, and nothing
        // is closed until "close" is sent.
        assertEquals(List.of("notification error: 任务执行出错，详情请查阅日志", "control progressbarap stopped"), out.subList(out.size() - 2, out.size()));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("closed")));
        assertTrue(Script.more("close").contains("closed hspm_downloadtaskprogress page=page3"));
        // With showstacktrace on, a retry that fails shows the exception in a message.
        out = Script.more("setting param.public.showstacktrace true", "op download", "progress progressbarap", "progress progressbarap");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("message error: java.io.UncheckedIOException")));
    }
}
