/*
 * Checks the mobile change record page, which opens as page3 under the head page (page2) of the
 * mobile file home (page1). Its tabs come from a cached layout, and the head page's own cnfjson
 * takes precedence over the home's. Each tab shows the latest change time and each changed field's
 * old and new value. A group whose rows show no change, such as the single contract row, gets no
 * tab.
 */
package kd.hr.hspm.formplugin.web.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;
import kd.bos.exception.KDBizException;

class ChangeRecordMobPluginTest {
    /**
     * Rows sharing a boid are versions of one record, ordered by modifytime. Person rows join
     * through the file's person, while hrpi_empposorgrel and hrpi_contract join through its
     * employee. The 7000000009 rows belong to nobody on the file.
     */
    private static final String[] DATA = {
            "row hspm_ermanfile {\"id\":8000000001,\"person\":{\"id\":7000000001},\"employee\":{\"id\":7100000001},\"isprimary\":\"1\"}",
            "row hrpi_percontact {\"id\":9000000001,\"boid\":900,\"person\":{\"id\":7000000001},\"phone\":\"138\",\"modifytime\":\"2024-01-01\"}",
            "row hrpi_percontact {\"id\":9000000002,\"boid\":900,\"person\":{\"id\":7000000001},\"phone\":\"139\",\"modifytime\":\"2025-03-01\"}",
            "row hrpi_pereduexpcert {\"id\":9000000011,\"boid\":910,\"person\":{\"id\":7000000001},\"certno\":\"A1\",\"modifytime\":\"2023-05-01\"}",
            "row hrpi_pereduexpcert {\"id\":9000000012,\"boid\":910,\"person\":{\"id\":7000000001},\"certno\":\"A2\",\"modifytime\":\"2024-06-01\"}",
            "row hrpi_empposorgrel {\"id\":9000000021,\"boid\":920,\"employee\":{\"id\":7100000001},\"position\":{\"id\":1,\"name\":\"工程师\"},\"modifytime\":\"2022-01-01\"}",
            "row hrpi_empposorgrel {\"id\":9000000022,\"boid\":920,\"employee\":{\"id\":7100000001},\"position\":{\"id\":2,\"name\":\"高级工程师\"},\"modifytime\":\"2024-09-01\"}",
            "row hrpi_contract {\"id\":9000000031,\"boid\":930,\"employee\":{\"id\":7100000001},\"contractno\":\"HT-1\",\"modifytime\":\"2022-01-01\"}",
            "row hrpi_percontact {\"id\":9000000091,\"boid\":990,\"person\":{\"id\":7000000009},\"phone\":\"150\",\"modifytime\":\"2024-02-01\"}",
            "row hrpi_percontact {\"id\":9000000092,\"boid\":990,\"person\":{\"id\":7000000009},\"phone\":\"151\",\"modifytime\":\"2024-03-01\"}"};
    /**
     * Contact has one subgroup, education none and work two, so work tabs are keyed by group and
     * subgroup name joined with !@#. The contract subgroup has one row and gets no tab.
     */
    private static final String LAYOUT = "{\"mainentry\":["
            + "{\"groupname\":\"Contact\",\"mappingFormid\":\"hrpi_percontact\",\"groups\":[{\"gname\":\"c\",\"fields\":[{\"pnumber\":\"hrpi_percontact\"}]}]},"
            + "{\"groupname\":\"教育经历\",\"mappingFormid\":\"hrpi_pereduexp\"},"
            + "{\"groupname\":\"工作信息\",\"mappingFormid\":\"hrpi_empposorgrel\",\"groups\":[{\"gname\":\"任职经历\",\"fields\":[{\"pnumber\":\"hrpi_empposorgrel\"}]},"
            + "{\"gname\":\"合同\",\"fields\":[{\"pnumber\":\"hrpi_contract\"}]}]}]}";

    /**
     * homeCache runs after the home page opens and headCache after the head page, so each command
     * puts its layout into that page's cache.
     */
    private static List<String> open(String homeCache, String headCache) throws Exception {
        Script.run(DATA);
        return Script.more("open hspm_ermanfilemob", homeCache, "open hspm_mobhead {\"parent\":\"page1\"}", "cache personId 7000000001",
                headCache, "open kd.hr.hspm.formplugin.web.mobile.updaterecord.ChangeRecordMobPlugin {\"parent\":\"page2\"}");
    }

    @Test
    void tabsOfGroupsWithRecordsAndTheFirstSelected() throws Exception {
        List<String> out = open("cache cnfjson " + LAYOUT, "");
        // The Contact group's tab key is lower-cased to contact, and the education tab appears
        // although the layout gives it no subgroups.
        assertTrue(out.contains("control changecontent metadata changecontent[changeTabap[contact(Contact) 教育经历 工作信息!@#任职经历(任职经历)]]"));
        assertTrue(out.contains("control changeTabap selected contact"));
        // The contact tab shows the newer row's time, 2025-03-01, and the phone going from 138 to
        // 139.
        assertTrue(out.stream().anyMatch(l -> l.matches("control contact metadata contact\\(Contact\\)\\[.*\\(2025-03-01 00:00\\).*\\(phone：138 → 139\\).*")));
        out = Script.more("tab changeTabap 工作信息!@#任职经历");
        assertTrue(out.get(2).matches("control 工作信息!@#任职经历 metadata .*\\(2024-09-01 00:00\\).*\\(position：工程师 → 高级工程师\\).*"));
        // The education tab shows the hrpi_pereduexpcert change although the layout maps
        // hrpi_pereduexp.
        assertTrue(Script.more("tab changeTabap 教育经历").get(2).contains("(certno：A1 → A2)"));
    }

    @Test
    void anotherPersonsChangesDoNotShowWhereTheFileHasNoDepartmentEmployment() throws Exception {
        // Person 7000000009's contacts change from 150 to 151 but never show for this file.
        assertTrue(open("cache cnfjson " + LAYOUT, "").stream().noneMatch(l -> l.contains("150 → 151")));
    }

    @Test
    void layoutOfTheParentComesBeforeTheHomePages() throws Exception {
        String mine = "cache cnfjson {\"mainentry\":[{\"groupname\":\"工作\",\"mappingFormid\":\"hrpi_empposorgrel\",\"groups\":[{\"gname\":\"合同\",\"fields\":[{\"pnumber\":\"hrpi_contract\"}]}]}]}";
        // The head page's layout names only the contract group, which has no change, so the page
        // shows the no-data label and no tab control; the home's layout is not used.
        List<String> out = open("cache cnfjson " + LAYOUT, mine);
        assertTrue(Host.get().printed().stream().anyMatch(l -> l.startsWith("control changecontent metadata changecontent[changecontent_nodata(暂无数据)")));
        assertTrue(out.stream().noneMatch(l -> l.contains("changeTabap")));
    }

    @Test
    void noLayoutAnywhereIsAnError() throws Exception {
        // With neither cache set, the page throws KDBizException, and it does the same when the
        // head page has no home page above it.
        assertThrows(KDBizException.class, () -> open("", ""));
        Script.run(DATA);
        assertThrows(KDBizException.class, () -> Script.more("open hspm_mobhead", "cache personId 7000000001",
                "open kd.hr.hspm.formplugin.web.mobile.updaterecord.ChangeRecordMobPlugin {\"parent\":\"page1\"}"));
    }
}

