/*
 * Checks the region page of the management workbench. It loads the native place and household
 * address, and writing a new native place saves the region row and refreshes the head card's
 * file-type label. Without a current region row the update is refused with an error.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

class FileManageReformBaseInfoPluginTest {
    @Test
    void regionInfoLoadsUpdatesAndRefreshesTheHeadCard() throws Exception {
        List<String> out = Workbench.open();
        assertTrue(out.contains("value nativeplace = 江苏") && out.contains("value hukouaddress = 南京"));
        // In the opened workbench, page6 is the region page.
        out = Script.more("focus page6", "set nativeplace 浙江", "op update");
        // The region row edited here is the fixture's hrpi_perregion 7501.
        assertEquals("浙江", Host.get().store().get("hrpi_perregion", 7501L).getString("nativeplace"));
        assertTrue(out.contains("control lblfiletype text 主档案"));
    }

    @Test
    void anUpdateWithoutACurrentRegionRecordIsRefused() throws Exception {
        // The workbench is opened with its region rows left out, so no current record exists.
        Workbench.openWithout("row hrpi_perregion");
        List<String> out = Script.more("focus page6", "set nativeplace 浙江", "op update");
        assertTrue(out.contains("notification error: 数据已不存在，请刷新页面。"));
        assertTrue(out.contains("operation update cancelled"));
    }
}
