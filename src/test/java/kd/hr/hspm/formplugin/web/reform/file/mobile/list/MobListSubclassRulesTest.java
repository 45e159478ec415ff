/*
 * Drives the mobile group-list forms through the host script runner and checks what it prints.
 * Each test passes script lines to home and opens a form with open(form, group). Where cells
 * matter, it then clicks labelapshow and keeps only the row lines. The Script.more calls within
 * one test act on the same session, so an open must come before the click that reads its rows.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.list;

import static kd.hr.hspm.formplugin.web.reform.file.mobile.list.ManFileMobileCommonListPluginTest.home;
import static kd.hr.hspm.formplugin.web.reform.file.mobile.list.ManFileMobileCommonListPluginTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Script;

/** The rules of the group lists built on the common list, and the rules the common list rests on. */
class MobListSubclassRulesTest {
    /**
     * Builds an open command in page1 whose params value is JSON held in a string, so its quotes
     * are escaped twice: open("f", "g") prints
     * {"parent":"page1","customParams":{"params":"{\"groupname\":\"g\"}"}} after the form name.
     */
    private static String open(String form, String group) {
        return "open " + form + " {\"parent\":\"page1\",\"customParams\":{\"params\":\"{\\\"groupname\\\":\\\"" + group + "\\\"}\"}}";
    }

    /**
     * Keeps the lines that start with two spaces and row, in printed order, so index 0 is the
     * first list row.
     */
    private static List<String> rows(List<String> out) {
        return out.stream().filter(l -> l.startsWith("  row")).toList();
    }

    @Test
    void baseLocationServiceLengthAndTrialPeriodNeverOfferAdd() throws Exception {
        // Each form gets a fresh home setup with an empty mainentry, and the form name is the
        // assertion message, so a failure names the form.
        for (String form : List.of("hspm_baselocation_fmob", "hspm_perserlen_fmob", "hspm_trialperiod_fmob")) {
            home("cache cnfjson {\"mainentry\":[]}");
            List<String> out = Script.more(open(form, "g"));
            assertEquals("control flexpanelap2 visible=false", out.get(out.size() - 1), form);
        }
    }

    @Test
    void jobAndPositionListsShowAnOpenEndAsUntilNowKeepRowsPendingDeletionAndNeverOfferAdd() throws Exception {
        for (String entity : List.of("empjobrel", "empposorgrel")) {
            // The rows end 2999-12-31, null and 2018-12-31, and the third also has a cached isdel
            // change under group 任职. The first two must print 至今, and the third keeps its date and
            // stays listed.
            home(row("hrpi_" + entity, "1300000000000000601", ",\"enddate\":\"2999-12-31\""), row("hrpi_" + entity, "1300000000000000602", ",\"enddate\":null"),
                    row("hrpi_" + entity, "1300000000000000603", ",\"enddate\":\"2018-12-31\""),
                    "cache 任职-entrycache [{\"dataid\":1300000000000000603,\"fieldname\":\"enddate\",\"isdel\":true}]");
            List<String> out = Script.more(open("hspm_" + entity + "_fmob", "任职"));
            assertEquals("control flexpanelap2 visible=false", out.get(out.size() - 1));
            out = rows(Script.more("click labelapshow"));
            // The regex cuts each row line down to its enddate=... fragment, up to the next comma.
            assertEquals(List.of("enddate=至今", "enddate=至今", "enddate=2018-12-31"), out.stream().map(l -> l.replaceAll(".*(enddate=[^,]*).*", "$1")).toList());
        }
    }

    @Test
    void educationKeepsRowsPendingDeletion() throws Exception {
        home("cache 教育经历-entrycache [{\"dataid\":1300000000000000202,\"fieldname\":\"major\",\"isdel\":true}]");
        // The filter stays empty, so the cached isdel entry adds no exclusion to the list query.
        assertTrue(Script.more(open("hspm_pereduexp_fmob", "教育经历")).contains("list hspm_pereduexp_fmob filter []: 2 rows"));
    }

    @Test
    void certificatesOfTheEducationRecordUnderTheirTitleAndNoAddWhileTheRecordIsNew() throws Exception {
        home("row hrpi_pereduexpcert {\"id\":901,\"pereduexp\":{\"id\":1300000000000000201}}", "row hrpi_pereduexpcert {\"id\":902,\"pereduexp\":{\"id\":5}}",
                "open hspm_pereduexp_fmob {\"list\":false,\"pkId\":1300000000000000201,\"parent\":\"page1\"}");
        List<String> out = Script.more("open hspm_pereduexpcert_fmob {\"parent\":\"page2\"}");
        // Certificate 902 belongs to record 5, so only 901 matches once the filter takes the id of
        // the education record opened as a single record in page1.
        assertTrue(out.containsAll(List.of("control titlelabelap text 教育证件", "list hspm_pereduexpcert_fmob filter [pereduexp = 1300000000000000201]: 1 rows")));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("control vectoradd")));
        out = Script.more("open hspm_pereduexp_fmob {\"list\":false,\"status\":\"ADDNEW\",\"parent\":\"page1\"}", "open hspm_pereduexpcert_fmob {\"parent\":\"page4\"}");
        // When the education form is reopened as ADDNEW without a pkId, the filter gets id 0,
        // which matches no certificate, and vectoradd is hidden.
        assertTrue(out.containsAll(List.of("control vectoradd visible=false", "list hspm_pereduexpcert_fmob filter [pereduexp = 0]: 0 rows")));
    }

    @Test
    void hobbyListShowsTheHighestDegreeFlagOneAs999() throws Exception {
        home(row("hrpi_perhobby", "1300000000000000501", ",\"ishighestdegree\":\"1\""), row("hrpi_perhobby", "1300000000000000502", ",\"ishighestdegree\":\"0\""));
        Script.more(open("hspm_perhobby_fmob", "爱好"));
        List<String> out = rows(Script.more("click labelapshow"));
        // The indexes assume rows print in the order given to home; flag 1 must print as 999 while
        // 0 stays 0.
        assertTrue(out.get(0).contains("ishighestdegree=999") && out.get(1).contains("ishighestdegree=0"), out.toString());
    }

    @Test
    void multilingualAndEmptyPendingValuesAndDeletedChangesInTheCells() throws Exception {
        home(row("hrpi_preworkexp", "1300000000000001071", ",\"unitname\":{\"zh_CN\":\"甲公司\"}"),
                row("hrpi_preworkexp", "1300000000000001072", ",\"unitname\":{\"zh_CN\":\"乙公司\"},\"position\":{\"zh_CN\":\"经理\"}"),
                "cache 前工作经历-entrycache [{\"dataid\":1300000000000001071,\"fieldname\":\"unitname\",\"newvalue\":\"甲集团\"},"
                        + "{\"dataid\":1300000000000001072,\"fieldname\":\"unitname\",\"newvalue\":\"\"},"
                        + "{\"dataid\":1300000000000001072,\"fieldname\":\"position\",\"newvalue\":\"总监\",\"isdel\":true}]", "cache is_reject true");
        Script.more(open("hspm_preworkexp_fmob", "前工作经历"));
        List<String> out = rows(Script.more("click labelapshow"));
        // Row one shows its pending value 甲集团, and row two's empty pending unitname prints as -.
        // Row two's position change is marked isdel, so the cell keeps the stored map {zh_CN=经理}.
        assertTrue(out.get(0).contains("unitname=甲集团") && out.get(1).contains("unitname=-") && out.get(1).contains("position={zh_CN=经理}"), out.toString());
    }

    @Test
    void oneRowOffersNoExpandAndLanguageSkillsFindTheirGroupByTheWebPage() throws Exception {
        home(row("hrpi_languageskill", "1300000000000001031", ""),
                "cache cnfjson {\"mainentry\":[{\"pagenumber\":\"hspm_languageskills_pref\",\"groupname\":\"语言能力\"}]}");
        List<String> out = Script.more(open("hspm_languageskill_fmob", "语言能力"));
        // The configured pagenumber hspm_languageskills_pref differs from the form name, yet the
        // title must read 语言能力. With a single row, labelapshow and labelapretract are both hidden.
        assertTrue(out.containsAll(List.of("control titlelabelap text 语言能力", "control labelapshow visible=false", "control labelapretract visible=false")));
    }
}
