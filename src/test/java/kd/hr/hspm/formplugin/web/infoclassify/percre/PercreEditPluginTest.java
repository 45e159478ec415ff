/*
 * Exercises the credential edit form against fixed store rows: two credentials of the same type
 * for persons 11 and 12, an attachment on credential 31, and person 11's hrpi_pernontsprop row
 * with a name and gender. Tests set fields one by one and read the printed value, control,
 * notification and store lines. They check type switching, number uniqueness, values derived from
 * the number, defaults taken from the person, and the OCR licence guard on ID images. Every test
 * starts again from Script.run(DATA).
 */
package kd.hr.hspm.formplugin.web.infoclassify.percre;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Script;

class PercreEditPluginTest {
    /**
     * Credential 32 belongs to person 12 but shares type 1010 with 31, which is what the
     * uniqueness test collides with; attachment 41 hangs on 31 under the attachmentpanelap_std
     * key.
     */
    private static final String[] DATA = {
            "setting param.hpfs.isopenocr true",
            "row hbss_sex {\"id\":1,\"name\":\"男\",\"enable\":\"1\",\"status\":\"C\"}",
            "row hbss_sex {\"id\":2,\"name\":\"女\",\"enable\":\"1\",\"status\":\"C\"}",
            "row hrpi_pernontsprop {\"id\":21,\"iscurrentversion\":\"1\",\"person\":{\"id\":11},\"name\":\"张三\",\"gender\":{\"id\":1}}",
            "row hrpi_percre {\"id\":31,\"iscurrentversion\":\"1\",\"person\":{\"id\":11},\"credentialstype\":{\"id\":1010,\"number\":\"1010\",\"name\":\"中国居民身份证\"},"
                    + "\"number\":\"110101199005010011\",\"ismajor\":true}",
            "row hrpi_percre {\"id\":32,\"iscurrentversion\":\"1\",\"person\":{\"id\":12},\"credentialstype\":{\"id\":1010,\"number\":\"1010\"},\"number\":\"110101198802020022\"}",
            "row bd_attachment {\"id\":41,\"entitynum\":\"hrpi_percre\",\"interid\":\"31\",\"attachkey\":\"attachmentpanelap_std\",\"name\":\"a.pdf\"}"};

    @Test
    void typeChangeRelaysTheFormAndOnlyOtherTypesKeepAttachments() throws Exception {
        List<String> out = Script.run(DATA);
        out = Script.more("open hrpi_percre {\"pkId\":31}");
        // With credential 31 open, ismajor is disabled and the face image label is drawn.
        assertTrue(out.contains("control ismajor enable=false"));
        assertTrue(out.contains("control faceimageshowlabel metadata faceimageshowlabel(人像面)"));
        // Switching to a non-identity type clears the face image, sets isidentity to 0 and shows
        // the standard attachment panel, while attachment 41 is kept.
        out = Script.more("set credentialstype {\"id\":1150,\"number\":\"1150\",\"name\":\"其他\",\"isidentity\":false}", "op save");
        assertTrue(out.contains("value faceimage = "));
        assertTrue(out.contains("value isidentity = 0"));
        assertTrue(out.contains("client action setVisible {\"visible\":true,\"keys\":[\"attachmentpanelap_std\"],\"policy\":\"\"}"));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("store delete bd_attachment")));
        // Going back to an identity type deletes attachment 41 on save.
        out = Script.more("set credentialstype {\"id\":1010,\"number\":\"1010\",\"name\":\"中国居民身份证\",\"isidentity\":true}", "op save");
        assertTrue(out.contains("store delete bd_attachment id=41"));
    }

    @Test
    void numberMustBeUniqueInItsTypeAndGivesBirthdayAndGender() throws Exception {
        Script.run(DATA);
        // 110101198802020022 is credential 32's number under the same type 1010, so it is refused
        // even though 32 belongs to another person.
        List<String> out = Script.more("open hrpi_percre {\"pkId\":31}", "set number 110101198802020022");
        assertTrue(out.contains("notification error: 该证件类型下已存在相同的证件号码，请修改。"));
        // A free number yields birthday and gender. Digits 7 to 14 read 20010606, the expected
        // June 6, a Wednesday in 2001. The odd seventeenth digit, 3, gives gender 1, 男.
        out = Script.more("set number 110101200106060031");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("notification error")));
        assertTrue(out.contains("value gender = {enable=1, name=男, id=1, status=C}"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value birthday = Wed Jun 06 00:00:00")));
    }

    @Test
    void personFillsDefaultsAndAChinaIdIsNotAddedTwice() throws Exception {
        Script.run(DATA);
        // Person 13 has no hrpi_pernontsprop row, so only a tip asks for the defaults to be filled
        // in by hand.
        List<String> out = Script.more("open hrpi_percre", "set person {\"id\":13,\"name\":\"王五\"}");
        assertTrue(out.contains("notification tip: 王五的默认属性不存在，请手动填写默认属性。"));
        // Person 11 already holds credential 31 of type 1010, so picking that type again is
        // refused. The card name still comes from person 11's row, and setting ismajor warns that
        // this card becomes the new major one.
        out = Script.more("set person {\"id\":11,\"name\":\"张三\"}",
                "set credentialstype {\"id\":1010,\"number\":\"1010\",\"name\":\"中国居民身份证\",\"isidentity\":true}", "set ismajor true");
        assertTrue(out.contains("notification error: 证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。"));
        assertTrue(out.contains("value percardname = 张三"));
        assertTrue(out.contains("notification tip: 中国居民身份证将成为新的主证件"));
    }

    @Test
    void aCredentialSavedOnANewPageIsRefusedAsASecondIdCardOfThatPerson() throws Exception {
        Script.run(DATA);
        String chinaId = "set credentialstype {\"id\":1010,\"number\":\"1010\",\"name\":\"中国居民身份证\",\"isidentity\":true}";
        // The first credential is saved and its page closed before the second page opens, so the
        // duplicate check must find it in the store rather than on a page.
        Script.more("open hrpi_percre", "set person {\"id\":13,\"name\":\"王五\"}", chinaId, "set number 110101200106060031", "op save", "close");
        List<String> out = Script.more("open hrpi_percre", "set person {\"id\":13,\"name\":\"王五\"}", chinaId);
        assertTrue(out.contains("notification error: 证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。"));
    }

    @Test
    void idImagesAreReadOnlyWithTheOcrSwitchAndALicence() throws Exception {
        Script.run(DATA);
        // With the switch on, each ID image asks for its own licence: back for the reverse image,
        // front for the face image. Both are refused, and no OCR call or loading mask follows.
        List<String> out = Script.more("open hrpi_percre {\"pkId\":31}", "set faceimage face.png", "set reverseimage back.png");
        assertTrue(out.contains("ocr licence OPM-IdCardBack refused"));
        assertTrue(out.contains("ocr licence OPM-IDCardFront refused"));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("ocr OPM") || l.startsWith("loading")));
        // With the switch off, no licence is asked for and nothing fails.
        out = Script.more("close", "setting param.hpfs.isopenocr false", "open hrpi_percre", "set faceimage face.png");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("ocr") || l.startsWith("exception")));
    }
}
