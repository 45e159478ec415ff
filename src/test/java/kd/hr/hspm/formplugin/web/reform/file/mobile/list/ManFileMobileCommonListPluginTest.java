/*
 * Tests the shared list plugin of the mobile info groups, opened under a home on page1. home()
 * seeds two education records of P and another school, opens the home, sets its file and then
 * applies the caller's cache lines. Tests then open LIST, which passes the group JSON quoted in
 * customParams.params. The checks cover the title, pending changes merged into the cells, the
 * collapse to a single row, the card columns and how rows pending deletion are filtered.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

/** The mobile info-group lists, opened under a plain mobile home the way its page opens them. */
class ManFileMobileCommonListPluginTest {
    static final String P = "1300000000000000001";
    static final String EDU = "1300000000000000201";
    /**
     * Configures two fields, admissiondate and major, under their display names.
     */
    static final String GROUP = "{\"pagenumber\":\"hspm_pereduexp_pref\",\"groupname\":\"教育经历\",\"groups\":[{\"fields\":["
            + "{\"number\":\"admissiondate\",\"displayname\":\"入学时间\"},{\"number\":\"major\",\"displayname\":\"所学专业\"}]}]}";
    /**
     * GROUP travels as a string value, so it is escaped by quote.
     */
    static final String LIST = "open hspm_pereduexp_fmob {\"parent\":\"page1\",\"customParams\":{\"params\":" + quote(GROUP) + "}}";

    static String quote(String json) {
        // Wraps the JSON as a JSON string, so {"a":1} becomes "{\"a\":1}".
        return "\"" + json.replace("\"", "\\\"") + "\"";
    }

    static String row(String entity, String id, String fields) {
        // Every row belongs to P and starts with modifyexceptional "0". fields is appended raw, so
        // it must begin with a comma or be empty.
        return "row " + entity + " {\"id\":" + id + ",\"person\":{\"id\":" + P + "},\"modifyexceptional\":\"0\"" + fields + "}";
    }

    /** A home (page1) with the person's file, its cache lines, and two education records. */
    static List<String> home(String... cache) throws Exception {
        // The first record has school 11 and a localized major. The second has a null graduation
        // date. School 12 is the row that pending changes can point to.
        Script.run(row("hrpi_pereduexp", EDU, ",\"admissiondate\":\"2010-09-01\",\"graduateschool\":{\"id\":11},\"major\":{\"zh_CN\":\"数学\"}"),
                row("hrpi_pereduexp", "1300000000000000202", ",\"admissiondate\":\"2014-09-01\",\"gradutiondate\":null"),
                "row hbss_graduateschool {\"id\":12,\"name\":\"另一大学\"}",
                "open hspm_ermanfilemob", "set ermanfile {\"id\":4,\"person\":{\"id\":" + P + "}}");
        // Returns only the output of the cache lines.
        return Script.more(cache);
    }

    static String change(String id, String field, String value) {
        // value is inserted raw, so strings must carry their own quotes and numbers must not.
        return "{\"dataid\":" + id + ",\"fieldname\":\"" + field + "\",\"newvalue\":" + value + "}";
    }

    static String cnfjson() {
        return "cache cnfjson {\"mainentry\":[" + GROUP + "]}";
    }

    @Test
    void titleIsTheGroupsNameElseTheFormsName() throws Exception {
        home(cnfjson());
        assertTrue(Script.more(LIST).contains("control titlelabelap text 教育经历"));
        home();
        // Without cnfjson there is no group name, and the title falls back to the list form's
        // name.
        assertTrue(Script.more(LIST).contains("control titlelabelap text hspm_ermanfilemoblist"));
    }

    @Test
    void pendingChangesShowInTheCellsAndAFlaggedRowShowsTheNotPassedLabel() throws Exception {
        // The pending changes sit under the group name followed by "-entrycache". 1298937600000 ms
        // is 2011-03-01 in UTC.
        home(cnfjson(), "cache 教育经历-entrycache [" + change(EDU, "admissiondate", "1298937600000") + ","
                + change(EDU, "graduateschool", "\"12\"") + "," + change(EDU, "major", "\"应用数学\"") + "]");
        // The status G bill flags EDU, which turns modifyexceptional for that row to 1.
        Script.more("row hspm_infoapproval {\"id\":3,\"person\":{\"id\":" + P + "},\"billstatus\":\"G\",\"entryentity\":"
                + "[{\"entityname\":\"hrpi_pereduexp\",\"dataid\":" + EDU + ",\"status\":true}]}");
        List<String> out = Script.more(LIST, "click labelapshow");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  row") && List.of("admissiondate=2011-03-01", "graduateschool=另一大学",
                "major=应用数学", "modifyexceptional=1").stream().allMatch(l::contains)));
        // The second record's null graduation date shows as "-".
        assertTrue(out.stream().anyMatch(l -> l.contains("gradutiondate=-, modifyexceptional=0")));
        assertTrue(out.contains("control notpasslabel visible=true"));
    }

    @Test
    void aPendingSchoolThatIsNotStoredShowsADash() throws Exception {
        home(cnfjson(), "cache 教育经历-entrycache [" + change(EDU, "graduateschool", "\"99\"") + "]");
        List<String> out = Script.more(LIST);
        // School 99 is not stored, so its pending name shows as "-".
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  row") && l.contains("graduateschool=-")), out.toString());
    }

    @Test
    void onlyTheFirstRowUntilExpanded() throws Exception {
        home(cnfjson());
        List<String> out = Script.more(LIST);
        assertEquals(1, out.stream().filter(l -> l.startsWith("  row")).count());
        assertTrue(out.contains("control labelapshow visible=true"));
        // Clicking labelapshow reveals both records, and labelapretract collapses the list back to
        // one.
        assertEquals(2, Script.more("click labelapshow").stream().filter(l -> l.startsWith("  row")).count());
        out = Script.more("click labelapretract");
        assertEquals(1, out.stream().filter(l -> l.startsWith("  row")).count());
        assertTrue(out.contains("control labelapshow visible=true"));
    }

    @Test
    void cardShowsTheConfiguredFieldsUnderTheirNames() throws Exception {
        home(cnfjson());
        List<String> out = Script.more(LIST);
        assertTrue(out.containsAll(List.of("control lblschool visible=false", "control cardview column graduateschool_name vi=0",
                "control cardview column major text=所学专业", "control lbleducation visible=false", "control cardview column education vi=0")));
        // The configured fields never include modifyexceptional, so no column gets a vi for it.
        assertTrue(out.stream().noneMatch(l -> l.contains("modifyexceptional vi")));
        // The card fields are cached on the home page, keyed by form name, with dotted keys such
        // as graduateschool.name.
        assertTrue(Host.get().view("page1").getPageCache().get("cardFieldList").contains("\"hspm_pereduexp_fmob\":[\"graduateschool.name\""));
        // The school label is still hidden when the list is reopened.
        assertTrue(Script.more("close", LIST).contains("control lblschool visible=false"));
    }

    @Test
    void aDottedCardColumnTakesTheConfiguredNameOfItsField() throws Exception {
        home(cnfjson());
        String group = "{\"groupname\":\"教育经历\",\"groups\":[{\"fields\":[{\"number\":\"graduateschool\",\"displayname\":\"毕业学校\"}]}]}";
        List<String> out = Script.more("open hspm_pereduexp_fmob {\"parent\":\"page1\",\"customParams\":{\"params\":" + quote(group) + "}}");
        // The column graduateschool_name takes the display name configured for graduateschool.
        assertTrue(out.contains("control cardview column graduateschool_name text=毕业学校"), out.toString());
    }

    @Test
    void addPanelByPermissionAndAddOpensTheNewPage() throws Exception {
        home(cnfjson());
        assertTrue(Script.more(LIST).contains("control flexpanelap2 visible=true"));
        List<String> added = Script.more("click vectoradd");
        // Adding opens the same form modally in ADDNEW status with cus_addnew and the group
        // params.
        assertTrue(added.get(1).startsWith("form shown hspm_pereduexp_fmob page=page3 style=Modal status=ADDNEW params={\"cus_status\":\"cus_addnew\",\"params\":"), added.get(1));
        // The new page's container lists the configured fields under their display names.
        assertTrue(added.contains("control metadata container[admissiondate(入学时间) major(所学专业)]"), added.toString());
        home();
        // With that permission setting off, the add panel is hidden.
        assertTrue(Script.more("setting permission.47156aff000000ac false", LIST).contains("control flexpanelap2 visible=false"));
    }

    @Test
    void rowsPendingDeletionAreHiddenUnlessTheHomeShowsARejection() throws Exception {
        String deleted = "cache 紧急联系人-entrycache [{\"dataid\":1300000000000001002,\"fieldname\":\"name\",\"isdel\":true},"
                + "{\"dataid\":1300000000000001001,\"fieldname\":\"name\",\"isdel\":false}]";
        String open = "open hspm_emrgcontact_fmob {\"parent\":\"page1\",\"customParams\":{\"params\":\"{\\\"groupname\\\":\\\"紧急联系人\\\"}\"}}";
        home(row("hrpi_emrgcontact", "1300000000000001001", ""), row("hrpi_emrgcontact", "1300000000000001002", ""), deleted);
        // The record whose pending change has isdel true is excluded by id, and the one with isdel
        // false stays.
        assertTrue(Script.more(open).contains("list hspm_emrgcontact_fmob filter [id not in [1300000000000001002]]: 1 rows"));
        Script.more("close", "cache is_reject true");
        // With is_reject set, the list applies no filter and shows both records.
        assertTrue(Script.more(open).contains("list hspm_emrgcontact_fmob filter []: 2 rows"));
    }
}
