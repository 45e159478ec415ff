/*
 * Runs the percre employee script, a credential page of person 10. It checks how the credential
 * type rearranges the layout and the duplicate checks on type and number. It also checks what an
 * identity number fills in, the expiry, OCR and main-flag rules, and which version a save writes.
 * Rows with iscurrentversion 0 do not count as other credentials.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import static kd.hr.hspm.formplugin.web.reform.file.web.employee.EmployeeScripts.line;
import static kd.hr.hspm.formplugin.web.reform.file.web.employee.EmployeeScripts.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class MyFileReformPercreEditPluginTest {
    /**
     * Sets the credential type to a reference flagged isidentity, which several tests use to
     * switch the page to an identity credential.
     */
    private static final String ID_CARD = "set credentialstype {\"id\":1010,\"number\":\"1010\",\"name\":\"IDcard\",\"isidentity\":true}";
    /**
     * Opens record 31 for group cre, with params JSON escaped twice. Number is editable, required
     * and audited; expirationdate is editable but neither required nor audited.
     */
    private static final String OPEN_GROUP = "open hspm_percre_pref {\"pkId\":31,\"parent\":\"page1\",\"customParams\":{\"params\":\"{\\\"groupname\\\":\\\"cre\\\","
            + "\\\"groups\\\":[{\\\"fields\\\":[{\\\"number\\\":\\\"number\\\",\\\"entitynumber\\\":\\\"hrpi_percre\\\",\\\"type\\\":\\\"text\\\",\\\"isedit\\\":true,"
            + "\\\"isrequired\\\":true,\\\"isaudit\\\":true},{\\\"number\\\":\\\"expirationdate\\\",\\\"entitynumber\\\":\\\"hrpi_percre\\\",\\\"type\\\":\\\"date\\\","
            + "\\\"isedit\\\":true,\\\"isrequired\\\":false,\\\"isaudit\\\":false}]}]}\"}}";

    @Test
    void theLayoutFollowsTheTypeAndTheFileView() throws Exception {
        List<String> out = run("percre");
        // The default birthday layout line includes lastnameen and not reverseimage; after the
        // identity type is set, these swap.
        String shown = line(out, "control birthday,");
        assertTrue(shown.contains("lastnameen") && !shown.contains("reverseimage"));
        assertTrue(line(out, "control idcardaddress").contains("nationality") && line(out, "control idcardaddress").endsWith("visible=false"));
        out = EmployeeScripts.run("percre", ID_CARD);
        // The identity type clears faceimage and sets isidentity to 1. It also raises the error
        // that an identity credential already exists.
        assertTrue(out.contains("value faceimage = ") && out.contains("value isidentity = 1"));
        assertTrue(out.contains("notification error: 证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。"));
        assertTrue(line(out, "control birthday,").contains("reverseimage") && !line(out, "control birthday,").contains("lastnameen"));
    }

    @Test
    void aNumberOfAnotherCredentialIsRefusedAndAnIdNumberGivesBirthdayAndGender() throws Exception {
        // The first number is already held under this type, yet the gender is still filled in. The
        // second number is free, and its digits 19920815 give the birthday 15 August 1992.
        List<String> out = run("percre", ID_CARD, "set number 110101198501011238");
        assertTrue(out.contains("notification error: 该证件类型下已存在相同的证件号码，请修改。"));
        assertTrue(out.contains("value gender = {enable=1, name=男, id=1, status=C}"));
        out = host.Script.more("set number 110101199208150019");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("notification error")));
        assertTrue(out.contains("value birthday = Sat Aug 15 00:00:00 UTC 1992"));
    }

    @Test
    void noFixedTermEmptiesTheExpiryOcrStopsAtTheLicenceAndTheMainFlagStays() throws Exception {
        List<String> out = run("percre", ID_CARD, "set expirationdate 2035-01-01", "set isnofixedterm true", "set faceimage /ocr/face.png",
                "set ismajor false");
        // Setting isnofixedterm disables and empties expirationdate, and setting faceimage asks
        // for an OCR licence that is refused with no loading line. ismajor also refuses to turn
        // false.
        assertTrue(out.contains("control expirationdate enable=false") && out.contains("value expirationdate = null"));
        assertTrue(out.contains("ocr licence OPM-IdCardBack refused") && !out.contains("loading"));
        assertTrue(out.contains("value ismajor = true"));
        // With param.hpfs.isopenocr false, the licence is not requested.
        assertFalse(run("percre", "setting param.hpfs.isopenocr false", ID_CARD, "set faceimage /ocr/face.png").contains("ocr licence OPM-IdCardBack refused"));
    }

    @Test
    void aNewCredentialBelongsToThePersonOfTheFile() throws Exception {
        List<String> out = run("percre", "close", "open hspm_percre_pref {\"status\":\"ADDNEW\",\"parent\":\"page1\"}", "set number P-1", "op savehspm");
        // A new credential saved from an ADDNEW page takes person 10 and writes no history
        // version.
        assertTrue(line(out, "store write hrpi_percre").contains("person={id=10}"));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("store write hrpi_percre") && l.contains("iscurrentversion=0")));
    }

    @Test
    void aNewPageRefusesASecondIdCardOfThePersonOfTheFile() throws Exception {
        List<String> out = run("percre", "close", "open hspm_percre_pref {\"status\":\"ADDNEW\",\"parent\":\"page1\"}", ID_CARD);
        assertTrue(out.contains("notification error: 证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。"));
    }

    @Test
    void aNumberHeldOnlyByAHistoryVersionOfTheCredentialIsFree() throws Exception {
        // Row 41 holds E7654321 only as a history version, so reusing that number raises no
        // duplicate error.
        List<String> out = run("percre", "row hrpi_percre {\"id\":41,\"boid\":31,\"iscurrentversion\":\"0\",\"person\":{\"id\":10},"
                + "\"credentialstype\":{\"id\":1020},\"number\":\"E7654321\"}", "set number E7654321");
        assertFalse(out.contains("notification error: 该证件类型下已存在相同的证件号码，请修改。"));
    }

    @Test
    void aHistoryVersionOfThePersonsOnlyCredentialIsNoOtherCredential() throws Exception {
        // Row 31 becomes a history identity version of boid 30. Reopening pkId 30 and switching
        // types must not count it as another identity credential, and ismajor is disabled.
        List<String> out = run("percre", "row hrpi_percre {\"id\":31,\"boid\":30,\"iscurrentversion\":\"0\",\"person\":{\"id\":10},"
                + "\"credentialstype\":{\"id\":1010},\"number\":\"110101199003071234\",\"ismajor\":true}", "close",
                OPEN_GROUP.replace("\"pkId\":31", "\"pkId\":30"), "set credentialstype {\"id\":1020}", ID_CARD);
        assertTrue(out.contains("control ismajor enable=false"));
        assertFalse(out.contains("notification error: 证件类型为“中国居民身份证”的证件信息已存在，请勿重复添加。"));
    }

    @Test
    void theReopenedPageShowsTheSavedRecordAndTheStoredValueOfAnAuditedField() throws Exception {
        List<String> out = run("percre", "close", OPEN_GROUP, "set expirationdate 2035-01-01", "set number E7777777", "op savehspm", "close",
                OPEN_GROUP, "show");
        String shown = line(out, "view hspm_percre_pref");
        // The audited number keeps the stored E1234567 after reopening, while the unaudited
        // expirationdate shows the saved 2035-01-01.
        assertTrue(shown.contains("number=E1234567") && shown.contains("expirationdate=Mon Jan 01 00:00:00 UTC 2035"));
    }
}
