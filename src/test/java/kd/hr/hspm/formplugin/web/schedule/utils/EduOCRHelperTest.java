package kd.hr.hspm.formplugin.web.schedule.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

/**
 * Calls EduOCRHelper directly on an opened certificate form with a png and its json result. With
 * the OCR switch off, it prints nothing. With it on, refused licences stop any read.
 */
class EduOCRHelperTest {
    @Test
    void readsOnlyWithTheSwitchAndALicence() throws Exception {
        Script.run("file d.png PNG", "file d.png.json {\"school\":\"北京大学\"}", "open hspm_pereduexpcert");
        int from = Host.get().printed().size();
        EduOCRHelper.setOCRValue(Host.get().top(), "1010", "d.png");
        EduOCRHelper.setOCRValueForEdu(Host.get().top(), "d.png");
        Script.more("setting param.hpfs.isopenocr true");
        int on = Host.get().printed().size();
        EduOCRHelper.setOCRValue(Host.get().top(), "1030", "d.png");
        EduOCRHelper.setOCRValue(Host.get().top(), "1020", "d.png");
        EduOCRHelper.setOCRValueForEdu(Host.get().top(), "d.png");
        // The one line between from and on is the setting command's own, so neither call printed
        // anything while the switch was off.
        assertEquals(on - 1, from);
        // Three calls after the switch print only two licence refusals and no OCR result.
        assertEquals(List.of("ocr licence OPM-CertificateOfDegree refused", "ocr licence group refused"),
                Host.get().printed().subList(on, Host.get().printed().size()));
    }
}
