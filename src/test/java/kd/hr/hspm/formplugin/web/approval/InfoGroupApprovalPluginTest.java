/*
 * Runs the approval-detail plugin as a child page of an hspm_approvalbill page. It turns change
 * items into grid rows, styles them by bill status, and copies an approver's edits back to the
 * parent bill's entries.
 */
package kd.hr.hspm.formplugin.web.approval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class InfoGroupApprovalPluginTest {
    /**
     * Four items: two fields of record 5000000001 (a changed phone, and an email with no old
     * value), and two fields of record 5000000002 marked as deleted.
     */
    private static final String ITEMS = "[{\"id\":3000000001,\"entryid\":3000000001,\"dataid\":5000000001,\"displayname\":\"手机\",\"oldvalue\":\"138\",\"newvalue\":\"139\",\"isdel\":false,\"status\":true,\"reason\":{\"zh_CN\":\"有误\"},\"change\":false},"
            + "{\"id\":3000000002,\"entryid\":3000000002,\"dataid\":5000000001,\"displayname\":\"邮箱\",\"newvalue\":\"a@b.com\",\"isdel\":false,\"status\":false,\"change\":true},"
            + "{\"id\":3000000003,\"entryid\":3000000003,\"dataid\":5000000002,\"displayname\":\"姓名\",\"oldvalue\":\"李四\",\"isdel\":true,\"status\":false},"
            + "{\"id\":3000000004,\"entryid\":3000000004,\"dataid\":5000000002,\"displayname\":\"电话\",\"isdel\":true,\"status\":false}]";

    private static List<String> open(String billStatus) throws Exception {
        // page1 is the bill for hspm_infoapproval 1, whose entries have ids 3000000001 and
        // 3000000003. page2 is the plugin, which receives the items and the bill status.
        return Script.run(
                "row hspm_infoapproval {\"id\":1,\"entryentity\":[{\"id\":3000000001,\"status\":false,\"reason\":{\"zh_CN\":\"\"}},{\"id\":3000000003,\"status\":false,\"reason\":{\"zh_CN\":\"\"}}]}",
                "open hspm_approvalbill {\"pkId\":1,\"entity\":\"hspm_infoapproval\"}",
                "open kd.hr.hspm.formplugin.web.approval.InfoGroupApprovalPlugin {\"parent\":\"page1\",\"customParams\":{\"billstatus\":\""
                        + billStatus + "\",\"isMyInfoapproval\":false,\"data\":" + ITEMS + "}}");
    }

    private static DynamicObjectCollection rows(String page) {
        return Host.get().view(page).getModel().getEntryEntity("entryentity");
    }

    @Test
    void approverEditsReachTheParentRowsOfTheSameEntry() throws Exception {
        List<String> out = open("B");
        assertTrue(out.contains("control result visible=false"));
        assertTrue(out.contains("control entryentity cell styles [newvalue[0]=#5582F3, newvalue[1]=#5582F3, newvalue[1]=#FF991C, newvalue[2]=#5582F3]"));
        // Child row 2 is the merged deleted record, and its datarefid 3000000003 matches the
        // parent's second entry. So that entry takes the status and the reason, while the first
        // entry stays false.
        Script.more("set status true 2", "set reason 已离职 2");
        DynamicObject parentRow = rows("page1").get(1);
        assertTrue(parentRow.getBoolean("status"));
        assertEquals("已离职", parentRow.getString("reason"));
        assertFalse(rows("page1").get(0).getBoolean("status"));
    }

    @Test
    void oneRowPerChangedFieldAndOneMergedRowPerDeletedRecord() throws Exception {
        open("B");
        DynamicObjectCollection rows = rows("page2");
        // There are three rows: one for each changed field of 5000000001, and one for both deleted
        // items of 5000000002.
        assertEquals(3, rows.size());
        assertEquals("-", rows.get(1).get("oldvalue"));
        assertEquals("姓名\r\n电话", rows.get(2).get("fieldname"));
        // A missing value shows as "-". The merged row joins its items with CRLF and keeps the
        // first item's id.
        assertEquals("李四\r\n-", rows.get(2).get("oldvalue"));
        assertEquals("-\r\n-", rows.get(2).get("newvalue"));
        assertEquals(3000000003L, rows.get(2).getLong("datarefid"));
    }

    @Test
    void finishedBillShowsTheResultAndMarksNotPassed() throws Exception {
        List<String> out = open("G");
        assertTrue(out.contains("control status visible=false"));
        // With bill status "G" the status column is hidden and results are shown. Row 0, whose
        // item has status true, reads as not passed and is the only row that gets a colour; row 1
        // reads as passed.
        assertEquals("不通过", rows("page2").get(0).get("result"));
        assertEquals("通过", rows("page2").get(1).get("result"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("control entryentity cell styles") && l.contains("result[0]=#FF991C") && !l.contains("result[1]")));
    }
}
