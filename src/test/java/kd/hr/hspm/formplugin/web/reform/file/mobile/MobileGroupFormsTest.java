/*
 * Exercises the mobile group forms under the home built by MobileHome.lines, with configurations
 * assembled from MobileHome.group and field. Each test starts a session with Script.run, usually
 * going from the home through LIST to a group form, and then feeds further lines with Script.more.
 * It checks the printed control, value, notification and store lines, and reads the model or page
 * cache through Host.get(). percre builds the credential setup once, and that setup includes a
 * stored major identity credential of another person so the duplicate-number check has something
 * to hit.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile;

import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.EDU1;
import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.EDU2;
import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.P;
import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.eduGroup;
import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.field;
import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.group;
import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

/** The group forms of the mobile file: basic info, contact, education, its certificates and credentials. */
class MobileGroupFormsTest {
    /**
     * Opens the member list under the home; group forms opened after it name a later page as their
     * parent.
     */
    private static final String LIST = "open hspm_ermanfilemoblist {\"parent\":\"page1\"}";

    private static String edu(String pk) {
        // Opens a stored education record as a single form (list false) in edit mode through
        // cus_status cus_edit.
        return "open hspm_pereduexp_fmob {\"list\":false,\"parent\":\"page2\",\"pkId\":" + pk + ",\"customParams\":{\"cus_status\":\"cus_edit\"}}";
    }

    @Test
    void basicInfoLoadsOneRecordFromItsEntitiesAndContactHidesItsFirstLineOffHome() throws Exception {
        String base = group("hspm_basicinfo_pref", "0000", "tab_base", field("name", "hrpi_pernontsprop", "text", false),
                field("height", "hrpi_pertsprop", "text", true), field("nativeplace", "hrpi_perregion", "text", false));
        String contact = group("hspm_percontact_pref", "contact", "tab_contact", field("phone", "hrpi_percontact", "text", false));
        Script.run(lines(base + "," + contact, "",
                "row hrpi_pernontsprop {\"id\":21,\"iscurrentversion\":\"1\",\"person\":{\"id\":" + P + "},\"name\":\"旧名\"}",
                "row hrpi_pertsprop {\"id\":22,\"boid\":22,\"iscurrentversion\":\"1\",\"person\":{\"id\":" + P + "},\"height\":\"175\"}",
                "row hrpi_perregion {\"id\":23,\"boid\":23,\"iscurrentversion\":\"1\",\"person\":{\"id\":" + P + "},\"nativeplace\":\"杭州\"}",
                "row hrpi_percontact {\"id\":24,\"person\":{\"id\":" + P + "},\"phone\":\"13800000000\"}",
                "open hspm_pernontsprop_fmob {\"parent\":\"page1\",\"pkId\":21}"));
        // Name shows 张三 although row 21 stores 旧名. Height and native place come from their own
        // entities, and the id is the pkId 21.
        assertEquals(List.of("张三", "175", "杭州", 21L), List.of(value("name"), value("height"), value("nativeplace"), value("id")));
        // Opened straight under the home (page1), the basic info form keeps its first-line panel.
        assertFalse(Script.more("close", "open hspm_pernontsprop_fmob {\"parent\":\"page1\",\"pkId\":21}").contains("control firstlinepanelap visible=false"));
        // The contact form opened from the list hides its first-line panel.
        assertTrue(Script.more(LIST, "open hspm_percontact_fmob {\"parent\":\"page3\",\"pkId\":24}").contains("control firstlinepanelap visible=false"));
    }

    private static Object value(String key) {
        // Reads from the model of the topmost view, which is the form opened last.
        return Host.get().top().getModel().getValue(key);
    }

    @Test
    void educationChecksSchoolDatesAndHighestDegree() throws Exception {
        List<String> out = Script.run(lines(eduGroup(), "", LIST, edu(EDU2)));
        // EDU2's school is the first school row in MobileHome, so the school record field is shown
        // and editable.
        assertTrue(out.containsAll(List.of("control schoolrecord visible=true", "control schoolrecord enable=true")));
        // Picking the other stored school clears the school record to "-" and locks it.
        assertTrue(Script.more("f7 graduateschool 1386848073895945300").containsAll(List.of("value schoolrecord = -", "control schoolrecord enable=false")));
        // School 9 is not the current version, so the F7 pick is refused.
        assertTrue(Script.more("row hbss_graduateschool {\"id\":9,\"iscurrentversion\":\"0\"}", "f7 graduateschool 9").stream().anyMatch(l -> l.contains("f7 refused")));
        assertTrue(Script.more("set ishighestdegree 1").contains("notification tip: 该学历将成为最高学历。"));
        // An admission date after the graduation date (2020-09-01 against 2019-07-01) raises the
        // date-order error.
        assertTrue(Script.more("set admissiondate 2020-09-01", "set gradutiondate 2019-07-01").contains("notification error: 入学日期应早于毕业日期。"));
        // A graduation date of 2024-07-01 is later than the admission date, so no error follows.
        assertFalse(Script.more("set gradutiondate 2024-07-01").stream().anyMatch(l -> l.startsWith("notification error")));
        List<String> highest = Script.run(lines(eduGroup(), "", LIST, edu(EDU1)));
        // EDU1 is stored as the highest degree, so its flag cannot be changed.
        assertTrue(highest.contains("control ishighestdegree enable=false"));
        List<String> saved = Script.more("row bd_attachment {\"id\":61,\"uid\":\"rc-1\"}", "cache needremoveuid [\"rc-1\"]", "op savehspm");
        // An attachment whose uid is listed in the needremoveuid cache is deleted from
        // bd_attachment when the form is saved.
        assertTrue(saved.contains("store delete bd_attachment id=61"));
    }

    @Test
    void aSavedEditKeepsTheStoredRecordAsAHistoryVersion() throws Exception {
        Script.run(lines(eduGroup(), "", "row hrpi_pereduexp {\"id\":" + EDU2 + ",\"boid\":" + EDU2 + ",\"person\":{\"id\":" + P
                + "},\"major\":\"数学\",\"iscurrentversion\":\"1\"}", LIST, edu(EDU2), "set major 物理", "op savehspm"));
        // After the major is edited and saved, the stored row with 数学 stays in the table as a
        // history version with iscurrentversion=0.
        assertTrue(Script.more("store hrpi_pereduexp").stream().anyMatch(l -> l.contains("major=数学") && l.contains("iscurrentversion=0")));
    }

    @Test
    void certificateShowsTheFieldsOfItsTypeAndPicksOnlyNewTypes() throws Exception {
        Script.run(lines(eduGroup(), "", "setting param.hpfs.isopenocr true",
                "row hbss_educerttype {\"id\":1010,\"name\":\"毕业证\"}", "row hbss_educerttype {\"id\":1020,\"name\":\"学位证\"}",
                "row hbss_educerttype {\"id\":1030,\"name\":\"认证\"}",
                "row hrpi_pereduexpcert {\"id\":71,\"pereduexp\":{\"id\":" + EDU1 + "},\"certtype\":{\"id\":1020}}",
                LIST, edu(EDU1), "open hspm_pereducertlistmob {\"parent\":\"page3\"}",
                "open hspm_pereduexpcert_fmob {\"list\":false,\"parent\":\"page4\",\"status\":\"ADDNEW\",\"customParams\":{\"hasReformAttachEducerttype\":\"[\\\"1030\\\"]\"}}"));
        // Type 1020 is refused because EDU1 already has a certificate of that type.
        assertTrue(Script.more("f7 certtype 1020").get(1).contains("f7 refused"));
        // Type 1030 is refused because it is listed in hasReformAttachEducerttype.
        assertTrue(Script.more("f7 certtype 1030").get(1).contains("f7 refused"));
        List<String> diploma = Script.more("f7 certtype 1010");
        assertTrue(diploma.containsAll(List.of("control number visible=true", "control authcertnumber visible=true")));
        // With OCR switched on, the upload gets as far as the licence check and stops there.
        assertTrue(Script.more("upload certattach d.png").contains("ocr licence OPM-Diploma refused"));
        List<String> saved = Script.more("op savehspm");
        assertTrue(saved.containsAll(List.of("closed hspm_pereduexpcert_fmob page=page5", "control advconap_1010 visible=true", "view updated")));
        // The second output line of the save must write the certificate with both its education
        // record and its type.
        assertTrue(saved.get(1).startsWith("store write hrpi_pereduexpcert {pereduexp={") && saved.get(1).contains("certtype={"), saved.get(1));
        // The saved type id is kept in the list page's cache under mobaddcertid.
        assertEquals("1010", Host.get().view("page3").getPageCache().get("mobaddcertid"));
        List<String> other = Script.more("open hspm_pereduexpcert_fmob {\"list\":false,\"parent\":\"page4\",\"pkId\":71}");
        // An existing certificate opens with its type locked and the authentication flag shown.
        assertTrue(other.containsAll(List.of("control certtype enable=false", "control isauthenticated visible=true")));
    }

    private static String[] percre(String... more) {
        String group = group("hspm_percre_pref", "percre", "tab_percre", field("credentialstype", "hrpi_percre", "basedata", false),
                field("number", "hrpi_percre", "text", true), field("percardname", "hrpi_percre", "text", false), field("birthday", "hrpi_percre", "date", false),
                field("lastnameen", "hrpi_percre", "text", false), field("ismajor", "hrpi_percre", "boolean", false), field("faceimage", "hrpi_percre", "picture", false));
        // Type 1010 is the identity type. Row 81 belongs to person 2 and has the same type, a
        // number and ismajor set.
        String[] head = lines(group, "", "setting param.hpfs.isopenocr true",
                "row hbss_credentialstype {\"id\":1010,\"name\":\"身份证\",\"isidentity\":true}", "row hbss_credentialstype {\"id\":1020,\"name\":\"护照\"}",
                "row hrpi_pernontsprop {\"id\":21,\"iscurrentversion\":\"1\",\"person\":{\"id\":" + P + "},\"name\":\"张三\",\"birthday\":\"1990-05-01\"}",
                "row hrpi_percre {\"id\":81,\"iscurrentversion\":\"1\",\"person\":{\"id\":2},\"credentialstype\":{\"id\":1010},\"number\":\"330102199005011234\",\"ismajor\":true}", LIST);
        // Appends the caller's lines after LIST so each test can add its own steps.
        String[] all = java.util.Arrays.copyOf(head, head.length + more.length);
        System.arraycopy(more, 0, all, head.length, more.length);
        return all;
    }

    @Test
    void credentialLayoutChecksAndOcrUpToTheLicence() throws Exception {
        List<String> added = Script.run(percre("open hspm_percre_fmob {\"list\":false,\"parent\":\"page2\",\"status\":\"ADDNEW\",\"customParams\":{\"cus_status\":\"cus_addnew\"}}"));
        // On a new credential, ismajor starts as true and is locked.
        assertTrue(added.containsAll(List.of("status ADDNEW", "control ismajor enable=false", "value ismajor = true")));
        List<String> card = Script.more("f7 credentialstype 1010");
        // Picking the identity type sets isidentity to 1, fills the card name from the person and
        // labels the face image prompt.
        assertTrue(card.containsAll(List.of("value isidentity = 1", "value percardname = 张三", "control faceimageshowlabel metadata faceimageshowlabel(请拍摄/上传身份证头像面)")));
        // The number already exists on row 81 under the same type, so it is rejected.
        assertTrue(Script.more("set number 330102199005011234").contains("notification error: 该证件类型下已存在相同的证件号码，请修改。"));
        // The birthday is taken from the number: the digits 19920303 give 3 March 1992.
        assertTrue(Script.more("set number 330102199203034517").contains("value birthday = Tue Mar 03 00:00:00 UTC 1992"));
        assertTrue(Script.more("set birthday 2999-01-01").contains("notification error: 出生日期应早于当前日期。"));
        assertTrue(Script.more("set faceimage upload/a.png").contains("ocr licence OPM-IdCardBack refused"));
        List<String> passport = Script.more("close", "open hspm_percre_fmob {\"list\":false,\"parent\":\"page2\",\"status\":\"ADDNEW\",\"customParams\":{\"cus_status\":\"cus_addnew\"}}",
                "f7 credentialstype 1020");
        // A passport hides the reverse image and sets isidentity to 0.
        assertTrue(passport.containsAll(List.of("control reverseimage visible=false", "value isidentity = 0")));
    }

    @Test
    void theFirstCredentialIsSavedMajorAfterItsTypeIsPicked() throws Exception {
        Script.run(percre("open hspm_percre_fmob {\"list\":false,\"parent\":\"page2\",\"status\":\"ADDNEW\",\"customParams\":{\"cus_status\":\"cus_addnew\"}}",
                "f7 credentialstype 1020", "set number E1"));
        String saved = Script.more("op savehspm").get(1);
        // The first credential is saved as major even when its type, 1020, is not an identity
        // type.
        assertTrue(saved.startsWith("store write hrpi_percre {") && saved.contains("ismajor=true"), saved);
    }

    @Test
    void credentialStatusComesFromCusStatusAndTheMajorOneStays() throws Exception {
        // cus_status cus_view opens the form in VIEW status.
        assertTrue(Script.run(percre("open hspm_percre_fmob {\"list\":false,\"parent\":\"page2\",\"pkId\":81,\"customParams\":{\"cus_status\":\"cus_view\"}}")).contains("status VIEW"));
        // A status G bill that flags row 81's number with a reason makes the form open in EDIT
        // without any cus_status.
        List<String> edit = Script.more("close", MobileHome.bill("G", "{\"firstgroupnum\":\"tab_percre\",\"entityname\":\"hrpi_percre\",\"dataid\":81,"
                + "\"fieldname\":\"number\",\"displayname\":\"证件号码\",\"status\":true,\"reason\":\"有误\"}"), "open hspm_percre_fmob {\"list\":false,\"parent\":\"page2\",\"pkId\":81}");
        assertTrue(edit.containsAll(List.of("status EDIT", "control credentialstype enable=false", "control ismajor enable=false")));
        // Exactly one abandon confirmation is expected.
        assertEquals(1, edit.stream().filter(l -> l.startsWith("confirm btn_abandon")).count());
        // Row 81 is the major credential, so deleting it is refused.
        assertTrue(Script.more("click btn_delete").contains("notification error: 主证件不可删除。"));
    }
}
