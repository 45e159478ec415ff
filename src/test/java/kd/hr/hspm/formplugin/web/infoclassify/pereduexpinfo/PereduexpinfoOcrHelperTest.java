/*
 * Calls the education OCR helper directly on host views to check the fallback when OCR cannot run.
 * First the switch is off; then it is on, with an image and its result file present, but the
 * licence is refused. Either way the helper only toggles the tip controls and reads nothing into
 * the form.
 */
package kd.hr.hspm.formplugin.web.infoclassify.pereduexpinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

class PereduexpinfoOcrHelperTest {
    @Test
    void withoutTheSwitchOrALicenceTheFallbackTipsShowAndNothingIsRead() throws Exception {
        Script.run("open hspm_pereduexp_pdg {\"customParams\":{\"person\":11}}");
        PereduexpinfoOcrHelper helper = new PereduexpinfoOcrHelper();
        helper.initOcrTipsFlex(Host.get().top());
        List<String> out = Host.get().printed();
        assertEquals(List.of("control ocrtipshide visible=false", "control ocrtips visible=false", "control ocrtipshide visible=true"),
                out.subList(out.size() - 3, out.size()));
        out = List.copyOf(Script.more("setting param.hpfs.isopenocr true", "file d.png PNG", "file d.png.json {\"school\":\"北京大学\"}",
                "open hspm_eduattach {\"parent\":\"page1\"}"));
        // Counting from here keeps the earlier page-opening lines out of the exact comparison, so
        // any extra line, such as a filled school value, would fail it.
        int from = Host.get().printed().size();
        helper.initOcrTipsFlex(Host.get().view("page1"));
        helper.setOCRValue(Host.get().top(), 1010L, "d.png");
        helper.setOCRValue(Host.get().top(), 1030L, "d.png");
        assertEquals(List.of("control ocrtipshide visible=false", "ocr licence OPM-Diploma refused", "control ocrtips visible=false",
                "control ocrtipshide visible=true", "ocr licence OPM-Diploma refused"), Host.get().printed().subList(from, Host.get().printed().size()));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("exception")));
    }
}
