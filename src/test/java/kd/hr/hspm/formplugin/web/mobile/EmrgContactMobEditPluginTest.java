/*
 * Runs the emergency contact form in view, edit and add-new states as page3 under a mobile home
 * (page1) and list page (page2). An edit keeps the old values as a non-current version, and an add
 * writes a new row for the home's person. When a layout field is audited, its change is recorded
 * as an entry of the hspm_infoapproval bill.
 */
package kd.hr.hspm.formplugin.web.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import host.Script;

/** The emergency contact form under a plain mobile home (page1) and group page (page2), through its base ManFileFormMobileCommonPlugin. */
class EmrgContactMobEditPluginTest {
    private static final String P = "1386848073895940001";
    /**
     * Two text fields of one group; the audited test edits this string, so the phone field must
     * stay last.
     */
    private static final String LAYOUT = "{\\\"mappingFormid\\\":\\\"hspm_emrgcontact_fmob\\\",\\\"targetkey\\\":\\\"tab_emrg\\\",\\\"groups\\\":[{\\\"gname\\\":\\\"紧急联系人\\\",\\\"fields\\\":["
            + "{\\\"number\\\":\\\"name\\\",\\\"pnumber\\\":\\\"hrpi_emrgcontact\\\",\\\"displayname\\\":\\\"姓名\\\",\\\"type\\\":\\\"text\\\"},"
            + "{\\\"number\\\":\\\"phone\\\",\\\"pnumber\\\":\\\"hrpi_emrgcontact\\\",\\\"displayname\\\":\\\"电话\\\",\\\"type\\\":\\\"text\\\"}]}]}";

    private static List<String> open(String record) throws Exception {
        return open(record, LAYOUT);
    }

    private static String form(String record, String layout) {
        // record must open customParams and end with a comma, as in
        // "customParams":{"cus_status":"cus_view", because params and the closing braces complete
        // that object.
        return "open kd.hr.hspm.formplugin.web.mobile.schedule.draw.formview.EmrgContactMobEditPlugin {\"parent\":\"page2\",\"entity\":\"hrpi_emrgcontact\","
                + record + "\"params\":\"" + layout + "\"}}";
    }

    private static List<String> open(String record, String layout) throws Exception {
        // Only one hrpi_emrgcontact row exists at the start, so the store checks expect the
        // original row first and anything added after it.
        return Script.run(
                "row hspm_ermanfile {\"id\":1386848073895940101,\"person\":{\"id\":" + P + "},\"name\":\"张三\"}",
                "row hrpi_emrgcontact {\"id\":1386848073895951001,\"person\":{\"id\":" + P + "},\"name\":\"李四\",\"phone\":\"137\",\"iscurrentversion\":\"1\",\"initstatus\":\"2\"}",
                "open hspm_ermanfilemob {\"customParams\":{\"person\":" + P + "},\"cache\":{\"hspm_emrgcontact_fmobtab_emrgpageid\":\"page2\"}}",
                "set ermanfile 1386848073895940101",
                "open hspm_ermanfilemoblist {\"parent\":\"page1\"}",
                form(record, layout));
    }

    @Test
    void editedContactIsUpdatedAndTheFormCloses() throws Exception {
        List<String> out = open("\"pkId\":1386848073895951001,\"customParams\":{\"cus_status\":\"cus_view\",");
        assertTrue(out.containsAll(List.of("status VIEW", "control name text 李四")));
        out = Script.more("click btn_edit", "set phone 139", "click btn_save");
        assertTrue(out.containsAll(List.of("status EDIT", "view updated", "closed EmrgContactMobEditPlugin page=page3")));
        // Unlike the contact form, saving an emergency contact writes no hspm_syncuser row.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("store write hspm_syncuser")));
        // The first row carries the new phone as the current version, with a Date modifytime. The
        // second keeps 137 as version 0, and its boid points to the original id,
        // 1386848073895951001.
        List<DynamicObject> rows = Host.get().store().find("hrpi_emrgcontact", null);
        assertEquals("139/1", rows.get(0).get("phone") + "/" + rows.get(0).get("iscurrentversion"));
        assertEquals("137/0/1386848073895951001", rows.get(1).get("phone") + "/" + rows.get(1).get("iscurrentversion") + "/" + rows.get(1).get("boid"));
        assertTrue(rows.get(0).get("modifytime") instanceof java.util.Date);
    }

    @Test
    void newContactStartsEmptyAndIsAdded() throws Exception {
        List<String> out = open("\"customParams\":{\"cus_status\":\"cus_addnew\",");
        assertTrue(out.contains("status ADDNEW"));
        // An add-new page starts with an empty model.
        assertEquals(null, Host.get().top().getModel().getValue("name"));
        out = Script.more("set name 王五", "set phone 135", "click btn_save");
        assertTrue(out.contains("closed EmrgContactMobEditPlugin page=page3"));
        List<kd.bos.dataentity.entity.DynamicObject> rows = Host.get().store().find("hrpi_emrgcontact", null);
        assertEquals(2, rows.size());
        assertEquals("王五", rows.get(1).get("name"));
        // The new row's person is the home page's person, which is given only through the home's
        // customParams.
        assertEquals(Long.parseLong(P), rows.get(1).getLong("person.id"));
        assertEquals("李四", rows.get(0).get("name"));
        // Reopening the new row's pk in view shows the saved name.
        out = Script.more(form("\"pkId\":" + rows.get(1).getPkValue() + ",\"customParams\":{\"cus_status\":\"cus_view\",", LAYOUT));
        assertTrue(out.containsAll(List.of("status VIEW", "control name text 王五")));
    }

    @Test
    void aNewContactWithAnAuditedFieldBecomesAPendingChangeBesideAnother() throws Exception {
        // Only the phone field is followed by ], so the replace marks only phone as audited.
        String audited = LAYOUT.replace("\\\"text\\\"}]", "\\\"text\\\",\\\"isaudit\\\":true}]");
        open("\"pkId\":1386848073895951001,\"customParams\":{\"cus_status\":\"cus_edit\",", audited);
        // This first edit of the audited phone puts an entry into the approval bill that the new
        // contact then joins.
        Script.more("set phone 139", "click btn_save");
        List<String> out = Script.more(form("\"customParams\":{\"cus_status\":\"cus_addnew\",", audited), "set name 王五", "set phone 135", "click btn_save");
        // The edit form took page3, so the new form is page4.
        assertTrue(out.contains("closed EmrgContactMobEditPlugin page=page4"));
        DynamicObject change = Host.get().store().find("hspm_infoapproval", null).get(0).getDynamicObjectCollection("entryentity").get(1);
        // Entry 1 holds the added contact's phone as a new value flagged isnew, beside entry 0
        // from the earlier edit.
        assertEquals(List.of("phone", "135", true), List.of(change.get("fieldname"), change.get("newvalue"), change.get("isnew")));
    }
}
