/*
 * Runs the contact drawer form, in view and edit states, as page3 under a mobile home (page1) and
 * its list page (page2). The layout reaches the form as a JSON string inside customParams, and its
 * fields are named entity-field, so one form edits hrpi_percontact and hrpi_perregion rows
 * together. The tests cover drawing, saving across both entities, field checks on change, and a
 * save that stops at the first failed check.
 */
package kd.hr.hspm.formplugin.web.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

/** The contact form under a plain mobile home (page1) and group page (page2), through its base ManFileFormMobileCommonPlugin. */
class ContactDrawMobilePluginTest {
    private static final String P = "1386848073895940001";
    /**
     * Quotes are escaped twice because the layout is a string value inside the JSON of the open
     * command; its two groups become title_0 and title_1 in the drawn container.
     */
    private static final String LAYOUT = "{\\\"mappingFormid\\\":\\\"hspm_percontact_fmob\\\",\\\"targetkey\\\":\\\"tab_contact\\\",\\\"groups\\\":[{\\\"gname\\\":\\\"联系方式\\\",\\\"fields\\\":["
            + "{\\\"number\\\":\\\"hrpi_percontact-phone\\\",\\\"pnumber\\\":\\\"hrpi_percontact\\\",\\\"displayname\\\":\\\"手机\\\",\\\"type\\\":\\\"text\\\"},"
            + "{\\\"number\\\":\\\"hrpi_percontact-peremail\\\",\\\"pnumber\\\":\\\"hrpi_percontact\\\",\\\"displayname\\\":\\\"个人邮箱\\\",\\\"type\\\":\\\"text\\\"},"
            + "{\\\"number\\\":\\\"hrpi_percontact-busemail\\\",\\\"pnumber\\\":\\\"hrpi_percontact\\\",\\\"displayname\\\":\\\"公司邮箱\\\",\\\"type\\\":\\\"text\\\"}]},"
            + "{\\\"gname\\\":\\\"户籍\\\",\\\"fields\\\":[{\\\"number\\\":\\\"hrpi_perregion-nativeplace\\\",\\\"pnumber\\\":\\\"hrpi_perregion\\\",\\\"displayname\\\":\\\"籍贯\\\",\\\"type\\\":\\\"text\\\"}]}]}";
    /**
     * VERSION supplies the closing brace, so each row built with it must stop right before it.
     */
    private static final String VERSION = "\"iscurrentversion\":\"1\",\"initstatus\":\"2\",\"datastatus\":\"1\"}";

    private static List<String> open(String status) throws Exception {
        return Script.run(
                "row hspm_ermanfile {\"id\":1386848073895940101,\"person\":{\"id\":" + P + "},\"name\":\"张三\"}",
                "row hrpi_percontact {\"id\":1386848073895950001,\"person\":{\"id\":" + P + "},\"phone\":\"138\",\"peremail\":\"a@b.com\"," + VERSION,
                "row hrpi_percontact {\"id\":1386848073895950002,\"person\":{\"id\":1386848073895940002},\"phone\":\"137\",\"peremail\":\"li@b.com\"," + VERSION,
                "row hrpi_perregion {\"id\":1386848073895950010,\"person\":{\"id\":" + P + "},\"nativeplace\":\"苏州\"," + VERSION,
                "open hspm_ermanfilemob {\"customParams\":{\"person\":" + P + "},\"cache\":{\"hspm_percontact_fmobtab_contactpageid\":\"page2\"}}",
                "set ermanfile 1386848073895940101",
                "open hspm_ermanfilemoblist {\"parent\":\"page1\"}",
                form(status));
    }

    private static String form(String status) {
        // status becomes cus_status, for example cus_view or cus_edit, and the form opens as page3
        // under page2.
        return "open kd.hr.hspm.formplugin.web.mobile.absbase.ContactDrawMobilePlugin {\"parent\":\"page2\",\"customParams\":{\"cus_status\":\""
                + status + "\",\"params\":\"" + LAYOUT + "\"}}";
    }

    @Test
    void aRegionIsAddedAsTheCurrentVersionWhenThePersonHasNone() throws Exception {
        open("cus_edit");
        // With the region row removed, the save must add a row rather than update one.
        Host.get().store().delete("hrpi_perregion", 1386848073895950010L);
        Script.more("set hrpi_perregion-nativeplace 杭州", "click btn_save");
        // Reopening in view shows 杭州, so the added row is the one the form reads back.
        assertTrue(Script.more(form("cus_view")).contains("control hrpi_perregion-nativeplace text 杭州"));
    }

    @Test
    void editedContactIsSavedAcrossEntities() throws Exception {
        List<String> out = open("cus_view");
        assertTrue(out.contains("status VIEW"));
        assertTrue(out.contains("control metadata container[title_0(联系方式) hrpi_percontact-phone(手机) hrpi_percontact-peremail(个人邮箱) "
                + "hrpi_percontact-busemail(公司邮箱) title_1(户籍) hrpi_perregion-nativeplace(籍贯)]"));
        assertTrue(out.containsAll(List.of("control hrpi_percontact-phone text 138", "control hrpi_perregion-nativeplace text 苏州")));
        out = Script.more("click btn_edit", "set hrpi_percontact-phone 139", "set hrpi_perregion-nativeplace 杭州", "click btn_save");
        // Edit, two changes and save: the form closes page3 and writes an hspm_syncuser row for
        // the person.
        assertTrue(out.containsAll(List.of("status EDIT", "value hrpi_percontact-phone = 138", "closed ContactDrawMobilePlugin page=page3")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("store write hspm_syncuser {person=" + P + ",")));
        // Both edits land on the existing row ids rather than on new rows.
        assertEquals("139", Host.get().store().get("hrpi_percontact", 1386848073895950001L).get("phone"));
        assertEquals("杭州", Host.get().store().get("hrpi_perregion", 1386848073895950010L).get("nativeplace"));
    }

    @Test
    void fieldsAreCheckedAsTheyChange() throws Exception {
        open("cus_edit");
        // subList(2, 3) is the line after the echo and one other line. 137 belongs to the other
        // person, so it is refused. Going back to the person's own 138 prints only those two lines
        // and no notification.
        assertEquals(List.of("notification error: 手机号码已被其他人员使用，请修改。"), Script.more("set hrpi_percontact-phone 137").subList(2, 3));
        assertEquals(2, Script.more("set hrpi_percontact-phone 138").size());
        // A malformed address gives a tip, while an address used by another person gives an error.
        assertEquals(List.of("notification tip: “个人电子邮箱”格式不正确，请修改。"), Script.more("set hrpi_percontact-peremail abc").subList(2, 3));
        assertEquals(List.of("notification error: 个人电子邮箱已被其他人员使用，请修改。"), Script.more("set hrpi_percontact-peremail li@b.com").subList(2, 3));
        assertEquals(List.of("notification tip: “公司电子邮箱”格式不正确，请修改。"), Script.more("set hrpi_percontact-busemail x@").subList(2, 3));
    }

    @Test
    void saveStopsAtTheFirstFailedCheck() throws Exception {
        open("cus_edit");
        Script.more("set hrpi_percontact-phone 137", "set hrpi_percontact-busemail bad");
        List<String> out = Script.more("click btn_save");
        // Both the phone and the company e-mail are bad, but save reports only the phone.
        assertEquals(List.of("> click btn_save", "notification error: 手机号码已被其他人员使用，请修改。"), out);
        out = Script.more("set hrpi_percontact-phone 136", "click btn_save");
        // Once the phone passes, save stops at the company e-mail tip and writes nothing.
        assertEquals("notification tip: “公司电子邮箱”格式不正确，请修改。", out.get(out.size() - 1));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("store write")));
    }
}
