/*
 * Opens the person edit form by its plugin class for person 11. The person has a default avatar
 * path, a birthday, a service start date and a service length adjustment of -30, plus two images
 * whose result files report one face and two faces. The tests check the values derived on change
 * and the checks that can cancel a save.
 */
package kd.hr.hspm.formplugin.web.infoclassify.personinfo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Script;

class PersonInfoEditPluginTest {
    private static final String OPEN = "open kd.hr.hspm.formplugin.web.infoclassify.personinfo.PersonInfoEditPlugin {\"pkId\":11,\"entity\":\"hrpi_person\"}";

    private static List<String> opened() throws Exception {
        Script.run("setting param.hpfs.isopenocr true",
                "row hrpi_person {\"id\":11,\"name\":\"张三\",\"headsculpture\":\"/images/pc/emotion/default_person_82_82.png\"}",
                "row hrpi_pernontsprop {\"id\":21,\"iscurrentversion\":\"1\",\"person\":{\"id\":11},\"birthday\":\"1990-05-01\",\"beginservicedate\":\"2015-03-01\"}",
                "row hrpi_perserlen {\"id\":61,\"person\":{\"id\":11},\"adjustworkage\":-30}",
                "file one.png PNG", "file one.png.json {\"face_number\":1}", "file two.png PNG", "file two.png.json {\"face_number\":2}");
        return Script.more(OPEN);
    }

    @Test
    void loadsThePersonAndGeneratesAnEmptyAvatarBeforeSaving() throws Exception {
        List<String> out = opened();
        // The default avatar path is not kept in the field; it loads as null.
        assertTrue(out.contains("value headsculpture = null"));
        // The 2999 birthday is refused as not earlier than today, the 1991 one recomputes age, and
        // a 2016 start gives a negative service length.
        out = Script.more("set birthday 2999-01-01", "set birthday 1991-06-01", "set beginservicedate 2016-01-01");
        assertTrue(out.contains("notification error: 出生日期应早于当前日期。"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value age = ")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value servicelen = -")));
        // With the avatar still empty, the save writes a file reference as the person's avatar.
        out = Script.more("set beginservicedate 1980-01-01", "op save");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("store write hrpi_person {name=张三, id=11, headsculpture=file:")));
    }

    @Test
    void aChangedAvatarNeedsExactlyOneFaceAndServiceLengthMustNotBeNegative() throws Exception {
        opened();
        // A changed avatar is face-checked on save. Two faces cancel the save, and an image with
        // no result file fails recognition. One face lets the save through, with the loading mask
        // hidden afterwards.
        List<String> out = Script.more("set beginservicedate 1980-01-01", "set headsculpture two.png", "op save");
        assertTrue(out.contains("notification error: 图片必须包含单个人像。"));
        assertTrue(out.contains("operation save cancelled"));
        out = Script.more("set headsculpture missing.png", "op save");
        assertTrue(out.contains("notification error: 人脸识别失败，无法修改头像。"));
        out = Script.more("set headsculpture one.png", "op save");
        assertTrue(out.contains("operation save done"));
        assertTrue(out.contains("loading hidden"));
        // The 2016 start makes the service length negative, which blocks the save.
        out = Script.more("set beginservicedate 2016-01-01", "op save");
        assertTrue(out.contains("notification error: 社会工龄为非负数。"));
        assertFalse(out.contains("operation save done"));
    }
}
