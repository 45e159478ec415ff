/*
 * Opens the mobile attachment viewer twice and checks what is sent to its attachment panel: once
 * for the new value of an attachment field, and once for the old value of a picture field.
 */
package kd.hr.hspm.formplugin.web.approval.mobile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Script;

class InfoAttachmentShowPluginTest {
    @Test
    void showsTheFilesOrThePictureOfTheValue() throws Exception {
        List<String> out = Script.run(
                "row bd_attachment {\"id\":61,\"entitynum\":\"hrpi_pereduexp\",\"interid\":\"5000000011\",\"attachkey\":\"attachment\",\"name\":\"学位证.pdf\",\"url\":\"edu/d.pdf\"}",
                "row bd_attachment {\"id\":62,\"entitynum\":\"hrpi_pereduexp\",\"interid\":\"5000000012\",\"attachkey\":\"attachment\",\"name\":\"旧.pdf\",\"url\":\"edu/o.pdf\"}",
                "open hspm_infomobattchment {\"customParams\":{\"key\":\"newvalue\",\"data\":{\"entityname\":\"hrpi_pereduexp\",\"fieldname\":\"attachment\",\"fieldtype\":\"attachment\",\"oldvalue\":\"5000000012\",\"newvalue\":\"5000000011\"}}}",
                "open hspm_infomobattchment {\"customParams\":{\"key\":\"oldvalue\",\"data\":{\"entityname\":\"hrpi_person\",\"fieldtype\":\"picture\",\"oldvalue\":\"photo/old.png\",\"newvalue\":\"photo/new.png\"}}}");
        // For an attachment field, the value 5000000011 is matched to bd_attachment rows by
        // interid. So only file 61 is listed, and its url also serves as the preview.
        assertTrue(out.contains("client attachmentpanelap v = [{uid=61, name=学位证.pdf, url=edu/d.pdf, size=null, previewurl=edu/d.pdf, visible=1111}]"));
        // For a picture, the value is itself a url and is shown under its last path segment.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("client attachmentpanelap v = [{") && l.contains("name=old.png") && l.contains("url=photo/old.png")));
    }
}
