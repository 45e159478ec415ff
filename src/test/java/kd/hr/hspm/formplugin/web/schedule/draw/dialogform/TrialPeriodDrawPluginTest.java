/*
 * Covers the probation form opened inside an employee-file tab page. Edit operations switch it
 * between VIEW and EDIT, and a confirmed revision takes a per-person lock and opens a modal revise
 * page. opened seeds trial period 301 and opens the tab (page1), whose tabentryparam supplies the
 * employment group name. It then opens the probation form under it with the employee, person, file
 * id and its own group name.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Script;

class TrialPeriodDrawPluginTest {
    private static List<String> opened() throws Exception {
        return Script.run(
                "row hrpi_trialperiod {\"id\":301,\"employee\":{\"id\":1500000000000000201},\"person\":{\"id\":1500000000000000011},\"probation\":6,"
                        + "\"iscurrentversion\":\"1\",\"initstatus\":\"2\",\"boid\":301}",
                "open hspm_ermanfile_tab {\"customParams\":{\"tabentryparam\":\"[{\\\"dialogpagenumber\\\":\\\"hspm_empentrel_dg\\\",\\\"groupname\\\":\\\"任职信息\\\"}]\"}}",
                "open hrpi_trialperiod {\"parent\":\"page1\",\"customParams\":{\"employee\":1500000000000000201,\"person\":1500000000000000011,"
                        + "\"erfileid\":1500000000000000401,\"name\":\"张三\",\"params\":\"{\\\"groupname\\\":\\\"试用期\\\"}\"}}");
    }

    @Test
    void editsInPlaceAndSavesBackToView() throws Exception {
        assertTrue(opened().contains("status VIEW"));
        // A changed field followed by close asks whether to discard the edit, and answering Yes
        // refreshes the form.
        List<String> out = Script.more("op update", "set probation 3", "op close", "confirm cancel Yes");
        assertTrue(out.contains("status EDIT"));
        assertTrue(out.contains("confirm cancel YesNo: 是否放弃本次修改？"));
        assertTrue(out.contains("operation refresh done"));
        // A close with nothing changed asks nothing; the later save writes probation 4.
        out = Script.more("op update", "op close", "op update", "set probation 4", "op do_save");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("confirm")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("store write hrpi_trialperiod {") && l.contains("probation=4")));
        // The save ends with the form back in VIEW, two lines before the end.
        assertTrue(out.get(out.size() - 3).equals("status VIEW"));
    }

    @Test
    void aConfirmedRevisionLocksThePersonAndOpensTheRevisePage() throws Exception {
        opened();
        // The lock key joins the revise entity, the person id and "revise", and user 1 holds it.
        // The revise page's params combine the tab's group name, the form's params group name and
        // the file id passed on open.
        List<String> out = Script.more("op do_revise", "confirm do_revise Yes");
        assertTrue(out.contains("mutex hspm_revtrialperiod/1500000000000000011/revise taken by user 1"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hspm_personrevise page=page3 style=Modal status=ADDNEW params={\"name\":\"张三\","
                + "\"entityname\":\"hrpi_trialperiod\",\"personid\":1500000000000000011,\"reviseentityname\":\"hspm_revtrialperiod\",\"reviserecordid\":")
                && l.contains("\"empentrelgroupname\":\"任职信息\",\"groupname\":\"试用期\",\"employeeid\":1500000000000000201,"
                + "\"formSource\":\"nodata_from_ermafile\",\"ermanfileid\":1500000000000000401}")));
        assertTrue(out.contains("caption 张三的试用期修订"));
        // User 2 on the same probation page finds the lock held and gets an error instead of a
        // second revise page.
        out = Script.more("user 2", "focus page2", "op do_revise", "confirm do_revise Yes");
        assertTrue(out.contains("notification error: 已有用户正在新增试用期，请稍后重试。"));
    }
}
