/*
 * Drives the upload progress dialog that the attachment wizard opens for one matched file, through
 * a scripted host whose commands return the printed lines with the echoed command first. Each test
 * rebuilds the page chain with dialog(), where the wizard is page2 and the progress dialog is
 * page3. Each "progress progressbarap" command is one timer tick. The tests cover a normal finish,
 * a stop the user confirms, and a move to the background.
 */
package kd.hr.hspm.formplugin.web.attachment;

import static kd.hr.hspm.formplugin.web.attachment.AttachmentRows.DATA;
import static kd.hr.hspm.formplugin.web.attachment.AttachmentRows.TYPES;
import static kd.hr.hspm.formplugin.web.attachment.AttachmentRows.WIZARD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Script;

class UploadTaskProgressPluginTest {
    /** The upload progress dialog for one matched file, as the wizard opens it. */
    private static void dialog() throws Exception {
        // The order matters: shared rows, then the wizard, then the attachment types, and only
        // then the upload, match and start commands that lead to the dialog on page3.
        Script.run(DATA);
        Script.more(WIZARD);
        Script.more(TYPES);
        Script.more("upload attachmentpanelap 张三_E001_身份证.jpg a", "op match", "op startupload");
    }

    @Test
    void theDialogStartsOnTheFirstTickAndFinishesInTwo() throws Exception {
        dialog();
        // A close before any tick is already cancelled, so the dialog cannot be dismissed while
        // its task waits to start.
        assertTrue(Script.more("close").contains("close hspm_uploadtaskprogress page=page3 cancelled"));
        List<String> out = Script.more("progress progressbarap");
        // The first tick dispatches the upload task; get(1) is the first line after the echoed
        // command.
        assertTrue(out.get(1).matches("task task\\d+ dispatched kd.hr.hspm.business.task.AttachmentUploadTask"));
        out = Script.more("close");
        assertTrue(out.contains("close hspm_uploadtaskprogress page=page3 cancelled"));
        assertTrue(out.get(1).startsWith("confirm continue_stop OKCancel: 任务还没有执行完毕，您是否确认要终止执行？"));
        // While the stop confirmation is open, the bar is not running.
        assertEquals("control progressbarap not running: no tick", Script.more("progress progressbarap").get(1));
        Script.more("confirm continue_stop Cancel");
        // Answering Cancel resumes ticking. With one file the counts read 1 and 1 and the text
        // shows 100, while the bar itself is left at 99.
        out = Script.more("progress progressbarap");
        assertEquals(List.of("control lblprogress text 任务执行完毕", "control valdealnum text 1", "control startDealNum text 1",
                "control percent text 100", "control progressbarap percent 99"), out.subList(out.size() - 5, out.size()));
        // One more tick closes the dialog and returns the task info, marked COMPLETED with taskend
        // true.
        out = Script.more("progress progressbarap");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("closed hspm_uploadtaskprogress page=page3 returned {taskinfo={")
                && l.contains("\"status\":\"COMPLETED\"") && l.endsWith("taskend=true}")));
    }

    @Test
    void aStoppedTaskIsAbortedAndClosesWithoutData() throws Exception {
        dialog();
        // btnstop asks the same stop question; Yes aborts the task, and two ticks later both the
        // dialog and the wizard page behind it are closed.
        Script.more("progress progressbarap", "click btnstop");
        List<String> out = Script.more("confirm continue_stop Yes", "progress progressbarap", "progress progressbarap");
        assertTrue(out.stream().anyMatch(l -> l.matches("task task\\d+ stop: ABORTED")));
        assertTrue(out.contains("control lblprogress text 任务已终止"));
        assertTrue(out.contains("closed hspm_uploadtaskprogress page=page3"));
        assertTrue(out.contains("closed hspm_attachmentupload page=page2"));
        // An aborted upload writes no attachment row for the hrpi entities.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("store write bd_attachment {entitynum=hrpi")));
    }

    @Test
    void backgroundClosesTheDialogAndTheTaskRunsOn() throws Exception {
        dialog();
        Script.more("progress progressbarap");
        // btnmin asks whether to move the unfinished task to the background.
        assertTrue(Script.more("click btnmin").get(1).startsWith("confirm continue_background OKCancel: 任务还没有执行完毕，您是否确认要转入后台执行？"));
        List<String> out = Script.more("confirm continue_background Yes");
        assertTrue(out.contains("closed hspm_uploadtaskprogress page=page3"));
        // Yes closes only the dialog; the task keeps running and writes the attachment onto
        // hrpi_percre record 7001.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("store write bd_attachment {entitynum=hrpi_percre, interid=7001")));
        assertTrue(out.stream().anyMatch(l -> l.matches("background task task\\d+ ended COMPLETED .*")));
    }
}
