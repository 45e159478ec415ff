package kd.hr.hspm.formplugin.web.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

class ContactDrawMobilePluginTest {
    private static final String LAYOUT = "{\\\"groups\\\":[{\\\"gname\\\":\\\"联系方式\\\",\\\"fields\\\":["
            + "{\\\"number\\\":\\\"hrpi_percontact-phone\\\",\\\"pnumber\\\":\\\"hrpi_percontact\\\",\\\"displayname\\\":\\\"手机\\\"},"
            + "{\\\"number\\\":\\\"hrpi_percontact-peremail\\\",\\\"pnumber\\\":\\\"hrpi_percontact\\\",\\\"displayname\\\":\\\"个人邮箱\\\"},"
            + "{\\\"number\\\":\\\"hrpi_percontact-busemail\\\",\\\"pnumber\\\":\\\"hrpi_percontact\\\",\\\"displayname\\\":\\\"公司邮箱\\\"}]},"
            + "{\\\"gname\\\":\\\"户籍\\\",\\\"fields\\\":[{\\\"number\\\":\\\"hrpi_perregion-nativeplace\\\",\\\"pnumber\\\":\\\"hrpi_perregion\\\",\\\"displayname\\\":\\\"籍贯\\\"}]}]}";

    private static List<String> open(String status) throws Exception {
        return Script.run(
                "row hrpi_percontact {\"id\":5000000001,\"person\":{\"id\":7000000001},\"phone\":\"138\",\"peremail\":\"a@b.com\",\"iscurrentversion\":true}",
                "row hrpi_percontact {\"id\":5000000002,\"person\":{\"id\":7000000002},\"phone\":\"137\",\"peremail\":\"li@b.com\",\"iscurrentversion\":true}",
                "open kd.hr.hspm.formplugin.web.mobile.absbase.ContactDrawMobilePlugin {\"customParams\":{\"person\":7000000001,\"cus_status\":\""
                        + status + "\",\"params\":\"" + LAYOUT + "\"}}");
    }

    @Test
    void editedContactIsSavedAcrossEntities() throws Exception {
        List<String> out = open("");
        assertTrue(out.contains("status VIEW"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("control metadata containerflex[title_0(联系方式)") && l.contains("hrpi_perregion-nativeplace(籍贯)")));
        assertEquals("138", Host.get().top().getModel().getValue("hrpi_percontact-phone"));
        out = Script.more("click btn_edit", "set hrpi_percontact-phone 139", "set hrpi_perregion-nativeplace 杭州", "click btn_save");
        assertTrue(out.contains("status EDIT"));
        assertTrue(out.contains("notification success: 保存成功。"));
        assertEquals("139", Host.get().store().get("hrpi_percontact", 5000000001L).get("phone"));
        assertEquals("杭州", Host.get().store().find("hrpi_perregion", null).get(0).get("nativeplace"));
        assertEquals(7000000001L, Host.get().store().find("hrpi_perregion", null).get(0).getLong("person.id"));
    }

    @Test
    void fieldsAreCheckedAsTheyChange() throws Exception {
        open("cus_edit");
        assertEquals(List.of("notification error: 手机号码已被其他人员使用，请修改。"), Script.more("set hrpi_percontact-phone 137").subList(2, 3));
        assertEquals(2, Script.more("set hrpi_percontact-phone 138").size());
        assertEquals(List.of("notification tip: “个人电子邮箱”格式不正确，请修改。"), Script.more("set hrpi_percontact-peremail abc").subList(2, 3));
        assertEquals(List.of("notification error: 个人电子邮箱已被其他人员使用，请修改。"), Script.more("set hrpi_percontact-peremail li@b.com").subList(2, 3));
        assertEquals(List.of("notification tip: “公司电子邮箱”格式不正确，请修改。"), Script.more("set hrpi_percontact-busemail x@").subList(2, 3));
    }

    @Test
    void saveStopsAtTheFirstFailedCheck() throws Exception {
        open("cus_edit");
        Script.more("set hrpi_percontact-phone 137", "set hrpi_percontact-busemail bad");
        List<String> out = Script.more("click btn_save");
        assertEquals(List.of("> click btn_save", "notification error: 手机号码已被其他人员使用，请修改。"), out);
        out = Script.more("set hrpi_percontact-phone 136", "click btn_save");
        assertEquals("notification tip: “公司电子邮箱”格式不正确，请修改。", out.get(out.size() - 1));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("store write")));
    }
}
