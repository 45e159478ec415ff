package kd.hr.hspm.formplugin.web.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

class EmrgContactMobEditPluginTest {
    private static final String LAYOUT = "{\\\"groups\\\":[{\\\"gname\\\":\\\"紧急联系人\\\",\\\"fields\\\":["
            + "{\\\"number\\\":\\\"name\\\",\\\"pnumber\\\":\\\"hrpi_emrgcontact\\\",\\\"displayname\\\":\\\"姓名\\\"},"
            + "{\\\"number\\\":\\\"phone\\\",\\\"pnumber\\\":\\\"hrpi_emrgcontact\\\",\\\"displayname\\\":\\\"电话\\\"}]}]}";

    private static List<String> open(String params) throws Exception {
        return Script.run(
                "row hrpi_emrgcontact {\"id\":5100000001,\"person\":{\"id\":7000000001},\"name\":\"李四\",\"phone\":\"137\"}",
                "open hspm_emrglist",
                "open kd.hr.hspm.formplugin.web.mobile.schedule.draw.formview.EmrgContactMobEditPlugin {\"parent\":\"page1\",\"customParams\":{\"person\":7000000001,"
                        + params + "\"params\":\"" + LAYOUT + "\"}}");
    }

    @Test
    void editedContactIsUpdatedAndTheResultGoesToTheParent() throws Exception {
        List<String> out = open("\"pkid\":\"5100000001\",");
        assertTrue(out.contains("status VIEW"));
        assertEquals("李四", Host.get().top().getModel().getValue("name"));
        out = Script.more("click btn_edit", "set phone 139", "click btn_save");
        assertTrue(out.contains("status EDIT"));
        assertTrue(out.contains("notification success: 保存成功。"));
        assertTrue(out.contains("closed EmrgContactMobEditPlugin page=page2 returned {success=true, pkid=5100000001}"));
        assertEquals(1, Host.get().store().find("hrpi_emrgcontact", null).size());
        assertEquals("139", Host.get().store().get("hrpi_emrgcontact", 5100000001L).get("phone"));
    }

    @Test
    void newContactStartsEmptyAndIsAdded() throws Exception {
        List<String> out = open("\"cus_status\":\"cus_addnew\",");
        assertTrue(out.contains("status ADDNEW"));
        assertEquals(null, Host.get().top().getModel().getValue("name"));
        out = Script.more("set name 王五", "set phone 135", "click btn_save");
        assertTrue(out.contains("closed EmrgContactMobEditPlugin page=page2 returned {success=true, pkid=5100000002}"));
        assertEquals("王五", Host.get().store().get("hrpi_emrgcontact", 5100000002L).get("name"));
        assertEquals(7000000001L, Host.get().store().get("hrpi_emrgcontact", 5100000002L).getLong("person.id"));
        assertEquals("李四", Host.get().store().get("hrpi_emrgcontact", 5100000001L).get("name"));
    }
}
