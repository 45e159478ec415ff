/*
 * Drives the mobile head card through the Script runner under a mobile home of person P and checks
 * the lines the runner prints. open() seeds the person, a current hrpi_pernontsprop row, two
 * current position relations and two primary files. It also seeds two uploaded images with face
 * counts, opens the home with or without a configuration that audits headsculpture, and then opens
 * the card. Each test continues the same session with Script.more, so the setup must run first.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile;

import static kd.hr.hspm.formplugin.web.reform.file.mobile.MobileHome.P;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

/** The mobile head card under a plain home. */
class ManFileHeadMobilePluginTest {
    /**
     * Opens the card as a child of page1 with the person id in customParams.person; tests reuse it
     * to reopen the card after a close.
     */
    private static final String HEAD = "open kd.hr.hspm.formplugin.web.reform.file.mobile.ManFileHeadMobilePlugin {\"parent\":\"page1\",\"customParams\":{\"person\":" + P + "}}";

    /** The person, the head of the department, their files; the home with the photo audited (or no configuration). */
    private static List<String> open(boolean audited, String... more) throws Exception {
        // Relation 32 is flagged isincharge in admin org 41, and file 12 of 李四 points at it, which
        // is how the department head is found. In the .json side files, one.png reports
        // face_number 1 and two.png reports 2.
        String[] lines = {"setting param.hpfs.isopenocr true",
            "row hrpi_person {\"id\":" + P + ",\"name\":\"张三\",\"number\":\"E001\",\"headsculpture\":\"upload/old.png\"}",
            "row hrpi_pernontsprop {\"id\":21,\"person\":{\"id\":" + P + "},\"iscurrentversion\":\"1\"}",
            "row hrpi_empposorgrel {\"id\":31,\"person\":{\"id\":" + P + "},\"iscurrentversion\":\"1\",\"apositiontype\":\"0\",\"adminorg\":{\"id\":41,\"name\":\"研发部\"},"
                + "\"position\":{\"id\":42,\"name\":\"岗位甲\"},\"stdposition\":{\"id\":43,\"name\":\"标准岗位乙\"},\"company\":{\"id\":44,\"name\":\"总公司\"}}",
            "row hrpi_empposorgrel {\"id\":32,\"iscurrentversion\":\"1\",\"adminorg\":{\"id\":41},\"isincharge\":true}",
            "row hspm_ermanfile {\"id\":11,\"person\":{\"id\":" + P + ",\"name\":\"张三\"},\"isprimary\":\"1\",\"empposrel\":{\"id\":31}}",
            "row hspm_ermanfile {\"id\":12,\"person\":{\"id\":2,\"name\":\"李四\"},\"isprimary\":\"1\",\"empposrel\":{\"id\":32}}",
            "file upload/one.png face", "file upload/one.png.json {\"face_number\":1}",
            "file upload/two.png faces", "file upload/two.png.json {\"face_number\":2}",
            "open hspm_ermanfilemob {\"cache\":{\"personId\":\"" + P + "\"" + (audited ? ",\"cnfjson\":{\"mainentry\":[{\"pagenumber\":\"hspm_basicinfo_pref\","
                + "\"groupnumber\":\"hspm_pernontsprop_fmob\",\"groups\":[{\"fields\":[{\"number\":\"headsculpture\",\"isedit\":true,\"isrequired\":true,\"isaudit\":true}]}]}]}" : "") + "}}",
            HEAD};
        List<String> out = Script.run(lines);
        // With extra lines, only their output from Script.more is returned, so assertions see the
        // reaction to that step rather than the whole opening.
        return more.length == 0 ? out : Script.more(more);
    }

    @Test
    void headerShowsThePersonPositionCompanyAndDepartmentHead() throws Exception {
        List<String> out = open(true);
        // The name line joins name and number with two spaces, and the position line joins the
        // admin org with the standard position (43), not position 42.
        assertTrue(out.containsAll(List.of("control username text 张三  E001", "control position text 研发部 · 标准岗位乙",
                "control company text 总公司", "control depname text 部门负责人： 李四", "value headsculpture = upload/old.png")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("control filerecordbutton data") && l.contains("档案修改记录") && l.contains("档案审批记录")));
        // The second output line of the click on button 001 must be the change-record form being
        // shown.
        assertTrue(Script.more("custom filerecordbutton click 001").get(1).startsWith("form shown hspm_changerecordmob"));
        // Button 002 lists approvals filtered on the person; none are stored, so the list reports
        // 0 rows.
        assertTrue(Script.more("close", "custom filerecordbutton click 002").contains("list hspm_infoapproval filter [person = " + P + "]: 0 rows"));
    }

    @Test
    void aPhotoIsFaceCheckedThenQueuedForApprovalOrSaved() throws Exception {
        List<String> queued = open(true, "set headsculpture upload/one.png");
        assertTrue(queued.containsAll(List.of("face detection upload/one.png", "notification tip: 修改后的头像需先提交审核，审核通过后方可生效。")));
        // With auditing on, the new value waits in the home's page cache under "0000-entrycache"
        // instead of being stored.
        assertTrue(Host.get().view("page1").getPageCache().get("0000-entrycache").contains("\"newvalue\":\"upload/one.png\""));
        List<String> saved = open(false, "set headsculpture upload/one.png");
        // Without the configuration, the photo is written straight to hrpi_pernontsprop.
        assertTrue(saved.stream().anyMatch(l -> l.startsWith("store write hrpi_pernontsprop") && l.contains("headsculpture=upload/one.png")));
    }

    @Test
    void aSavedPhotoShowsWhenTheCardReopens() throws Exception {
        open(false, "set headsculpture upload/one.png");
        // The reopened card shows one.png, not the seeded old.png, so the card reads the stored
        // row each time it opens.
        assertTrue(Script.more("close", HEAD).contains("value headsculpture = upload/one.png"));
    }

    @Test
    void aRefusedPhotoRollsBackAndTheNextOneIsCheckedAgain() throws Exception {
        List<String> refused = open(true, "set headsculpture upload/two.png");
        // two.png reports two faces, so it is refused and the field falls back to old.png.
        assertTrue(refused.containsAll(List.of("notification tip: 图片必须包含单个人像。", "value headsculpture = upload/old.png")));
        // After a refusal, the next photo must still go through face detection.
        assertTrue(Script.more("set headsculpture upload/one.png").contains("face detection upload/one.png"));
    }

    @Test
    void anApprovalInProgressLocksThePhoto() throws Exception {
        List<String> out = open(false);
        assertFalse(out.contains("control headsculpture enable=false"));
        out = Script.more("row hspm_infoapproval {\"id\":5,\"person\":{\"id\":" + P + "},\"billstatus\":\"B\"}", HEAD);
        // An approval bill in status B is added and the card reopened; the lock must be the last
        // line printed.
        assertEquals("control headsculpture enable=false", out.get(out.size() - 1));
    }
}
