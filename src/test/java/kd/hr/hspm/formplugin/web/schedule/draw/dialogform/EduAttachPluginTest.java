/*
 * Exercises the education-attachment dialog opened over a parent education dialog (page1) on the
 * scripted host. Script.run seeds the store from DATA and starts the session, and Script.more
 * continues that same session. Each test uploads attachment 91 through attachmentfield and checks
 * what reaches the parent: the lines the host prints, the parent's controls and the parent's page
 * cache.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

class EduAttachPluginTest {
    /**
     * The OCR switch is on, and there is one user row and four certificate types, of which 1040
     * has enable 0. There is also an existing certificate 81 of type 1010 under education record
     * 71, and stored attachment 91 backed by a file.
     */
    private static final String[] DATA = {
            "setting param.hpfs.isopenocr true",
            "row bos_user {\"id\":1,\"name\":\"管理员\"}",
            "row hbss_educerttype {\"id\":1010,\"enable\":\"1\",\"status\":\"C\"}",
            "row hbss_educerttype {\"id\":1020,\"enable\":\"1\",\"status\":\"C\"}",
            "row hbss_educerttype {\"id\":1030,\"enable\":\"1\",\"status\":\"C\"}",
            "row hbss_educerttype {\"id\":1040,\"enable\":\"0\",\"status\":\"C\"}",
            "row hrpi_pereduexpcert {\"id\":81,\"pereduexp\":{\"id\":71},\"certtype\":{\"id\":1010}}",
            "file edu/diploma.png PNG",
            "row bd_attachment {\"id\":91,\"uid\":\"u91\",\"name\":{\"zh_CN\":\"diploma.png\"},\"description\":{\"zh_CN\":\"毕业证\"},"
                    + "\"url\":\"/download.do?path=/edu/diploma.png\",\"size\":3}"};

    @Test
    void rowsForTheMissingTypesAndUploadsCopiedIntoTheParentOnOk() throws Exception {
        Script.run(DATA);
        // The parent lists types 1010 and 1020, while hasAttachEducerttype marks 1030 as already
        // attached. The expected lines show that allowAttachSize 3 becomes the field's
        // maxAtmCount.
        List<String> out = Script.more("row hspm_pereduexp_dg {\"id\":71}",
                "open hspm_pereduexp_dg {\"pkId\":71,\"customParams\":{\"PEREDUEXPCERT_TYPE_LIST\":\"[1010,1020]\"}}", "cache advconap_ {}",
                "open hspm_eduattach {\"parent\":\"page1\",\"customParams\":{\"hasAttachEducerttype\":\"[\\\"1030\\\"]\",\"allowAttachSize\":\"3\"}}");
        assertTrue(out.containsAll(List.of("value atttype[0] = {id=1010}", "value atttype[1] = {id=1020}", "entry entryentity new row 1",
                "field attachmentfield maxAtmCount=3")));
        // Only rows 0 and 1 (types 1010 and 1020) are offered, and no third row is created.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("entry entryentity new row 2")));
        // Uploading into row 0 fills its uploader with the current user's name from the seeded
        // bos_user row.
        Script.more("set attachmentfield [91] 0");
        assertEquals("管理员", Host.get().top().getModel().getValue("uploader", 0));
        // On OK, panel advconap_1010 is shown and att_1010 receives the upload, tied to
        // certificate 81 (the existing one of type 1010) with a file url.
        out = Script.more("click btnok", "close");
        assertTrue(out.contains("control advconap_1010 visible=true"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("control att_1010 postBack [{uid=u91") && l.contains("billPkId=81")
                && l.contains("url=file:")));
        // The switch is on but the diploma licence is refused, so no OCR read line follows.
        assertTrue(out.contains("ocr licence OPM-Diploma refused"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("ocr OPM")));
    }

    @Test
    void aPdgParentGetsThePanelAndWithoutOkItsMapIsReset() throws Exception {
        Script.run(DATA);
        // With no type list from the parent, row 1 is the one that the expected output ties to
        // type 1020. The client key is the cached certAttachmentKey followed by "-1020".
        List<String> out = Script.more("open hspm_pereduexp_pdg", "cache certAttachmentKey attachmentpanelap_std", "open hspm_eduattach {\"parent\":\"page1\"}",
                "set attachmentfield [91] 1", "click btnok", "close");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("client attachmentpanelap_std-1020 v = [{uid=u91")));
        assertTrue(out.contains("control containerflex_1020number-1020,containerflex_1020isauthenticated-1020,containerflex_1020authcertnumber-1020 visible=true"));
        // The parent records type 1020 as shown in its showidslist cache entry.
        assertEquals("[\"1020\"]", Host.get().view("page1").getPageCache().get("showidslist"));
        // Closing without OK leaves the parent's attachmap reset to an empty map.
        Script.more("open hspm_eduattach {\"parent\":\"page1\"}", "set attachmentfield [91] 0", "close");
        assertEquals("{}", Host.get().view("page1").getPageCache().get("attachmap"));
    }
}
