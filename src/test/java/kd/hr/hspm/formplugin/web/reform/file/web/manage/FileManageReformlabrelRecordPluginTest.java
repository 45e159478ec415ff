/*
 * Tests the labour-relation record list on page5 of the workbench: its date column formats,
 * opening the person's contract through check-contract, and editing a record where only the
 * description can change.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

class FileManageReformlabrelRecordPluginTest {
    @Test
    void listFormatsDatesOpensTheNewestContractAndEditsOnlyTheDescription() throws Exception {
        List<String> out = Workbench.open();
        assertTrue(out.contains("column startdate format yyyy-MM-dd") && out.contains("column enddate format yyyy-MM-dd"));
        out = Script.more("focus page5", "op checkcontract");
        // With the script's contract rows, the newest one, 7802, opens as the contract file in
        // view status on a new main tab.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hlcm_contractfileemp") && l.contains("style=MainNewTabPage status=VIEW pk=7802")));
        out = Script.more("focus page5", "select 7702", "op do_edit");
        assertTrue(out.contains("control description enable=true") && out.contains("control startdate enable=false"));
        out = Script.more("set description 续签三年", "op do_save");
        // Saving writes the new description to the stored record and reports success.
        assertEquals("续签三年", Host.get().store().get("hrpi_laborrelrecord", 7702L).getString("description"));
        assertTrue(out.contains("notification success: 保存成功"));
    }

    @Test
    void labourContractOpensAsContractAndNoneIsReported() throws Exception {
        // Contract 7802 with protocoltype 1, plus an hlcm_contract row of the same id, opens in
        // the hlcm_contract form instead; the trailing space in the prefix keeps
        // hlcm_contractfileemp from matching.
        Workbench.open("row hlcm_contractfileemp {\"id\":7802,\"person\":{\"id\":3100000001},\"ermanorg\":{\"id\":11},\"protocoltype\":\"1\","
            + "\"iscurrentversion\":\"1\",\"initstatus\":\"2\",\"startdate\":\"2022-01-01\"}", "row hlcm_contract {\"id\":7802}");
        List<String> out = Script.more("focus page5", "op checkcontract");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hlcm_contract ") && l.contains("pk=7802")));
        // Rewriting both contract rows with only their ids leaves nothing to match, so the check
        // reports that no contract was found.
        Script.more("row hlcm_contractfileemp {\"id\":7801}", "row hlcm_contractfileemp {\"id\":7802}");
        assertTrue(Script.more("focus page5", "op checkcontract").contains("notification error: 该人员未查询到合同信息。"));
    }
}
