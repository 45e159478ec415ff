/*
 * Drives the mobile info-detail page of an approval bill through the host script and checks both
 * the rows it builds and how the approver's yes/no choices reach the parent bill's entry. `open`
 * seeds an attachment record and an approval bill with two undecided entries. It opens that bill
 * as page1, then opens the detail page as page2 with page1 as parent, passing three items: a
 * deleted certificate field, an attachment change and a school text change. Tests read either
 * page's entryentity through `rows`. The billstatus passed in decides whether yes and no take
 * effect: they do under "B" and have no effect under "G" or "F".
 */
package kd.hr.hspm.formplugin.web.approval.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class InfoGroupDetailPluginTest {
    /** A deleted certificate stands before the education attachment and text fields in the data. */
    private static List<String> open(String billStatus) throws Exception {
        // Script.run starts from these commands and returns the output lines; later Script.more
        // calls act on the pages it opened. The parent bill's entry ids 3000000111 and 3000000112
        // equal the entryid of the attachment and school items, which ties detail rows to parent
        // rows.
        return Script.run(
                "row bd_attachment {\"id\":61,\"entitynum\":\"hrpi_pereduexp\",\"interid\":\"5000000011\",\"attachkey\":\"attachment\",\"name\":\"学位证.pdf\",\"url\":\"edu/d.pdf\"}",
                "row hspm_infoapproval {\"id\":2,\"entryentity\":[{\"id\":3000000111,\"status\":false,\"reason\":{\"zh_CN\":\"\"}},{\"id\":3000000112,\"status\":false,\"reason\":{\"zh_CN\":\"\"}}]}",
                "open hspm_approvalbill {\"pkId\":2,\"entity\":\"hspm_infoapproval\"}",
                "open hspm_infodetailmob {\"parent\":\"page1\",\"customParams\":{\"billstatus\":\"" + billStatus + "\",\"data\":["
                        + "{\"entryid\":3000000121,\"id\":3000000121,\"dataid\":5000000021,\"fieldname\":\"certno\",\"displayname\":\"证书编号\",\"oldvalue\":\"A1\",\"isdel\":true,\"isAttachment\":false,\"flexName\":\"教育经历\"},"
                        + "{\"entryid\":3000000111,\"id\":3000000111,\"dataid\":5000000011,\"entityname\":\"hrpi_pereduexp\",\"fieldname\":\"attachment\",\"fieldtype\":\"attachment\",\"displayname\":\"附件\",\"oldvalue\":\"0\",\"newvalue\":\"5000000011\",\"isdel\":false,\"isAttachment\":true},"
                        + "{\"entryid\":3000000112,\"id\":3000000112,\"dataid\":5000000011,\"fieldname\":\"school\",\"displayname\":\"学校\",\"oldvalue\":\"一中\",\"newvalue\":\"二中\",\"isdel\":false,\"isAttachment\":false,\"reason\":{\"zh_CN\":\"\"}}]}}");
    }

    /**
     * page1 is the approval bill opened first and page2 the detail page opened from it, so the
     * same helper reads either side.
     */
    private static DynamicObjectCollection rows(String page) {
        return Host.get().view(page).getModel().getEntryEntity("entryentity");
    }

    @Test
    void approverDecidesRowsAndTheParentBillFollows() throws Exception {
        List<String> out = open("B");
        // The flexName of the first item becomes the group title, even though that item is the
        // deleted record.
        assertTrue(out.contains("control flex_name text 教育经历"));
        assertTrue(out.contains("control modifylabel,newlabel visible=false"));
        // Detail row 1 is the school change (entry 3000000112). Clicking no sets the matching
        // parent row's status to true, and the reason typed on the detail row is copied to it;
        // clicking yes turns status back to false.
        Script.more("rowclick entryentity 1", "click no", "set reason 学校不对 1");
        DynamicObject parentRow = rows("page1").get(1);
        assertEquals(true, parentRow.get("status"));
        assertEquals("学校不对", parentRow.getString("reason"));
        Script.more("click yes");
        assertEquals(false, parentRow.get("status"));
        // Detail row 0 is the attachment row, so after_att opens the attachment form with that
        // row's entryid and the newvalue key; the form line is the third output line.
        List<String> shown = Script.more("rowclick entryentity 0", "click after_att");
        assertTrue(shown.get(2).startsWith("form shown hspm_infomobattchment") && shown.get(2).contains("\"entryid\":3000000111"));
        assertTrue(shown.get(2).contains("\"key\":\"newvalue\""));
    }

    @Test
    void rowsForChangedFieldsAttachmentsAndDeletedRecords() throws Exception {
        open("B");
        DynamicObjectCollection rows = rows("page2");
        // Rows come out as attachment (type "1"), text change ("0") and deleted record ("2"), not
        // in the order the items were passed.
        assertEquals(List.of("1", "0", "2"), List.of(rows.get(0).get("type"), rows.get(1).get("type"), rows.get(2).get("type")));
        // The new value 5000000011 is resolved through the bd_attachment row with that interid to
        // its file name, and the old value "0" is shown as "-".
        assertEquals("学位证.pdf", rows.get(0).get("attnewvalue"));
        assertEquals("-", rows.get(0).get("attoldvalue"));
        assertEquals("证书编号", rows.get(2).get("delfieldname"));
        assertEquals("A1", rows.get(2).get("deloldvalue"));
    }

    @Test
    void deletedRecordListsOnlyItsFieldsThatHadValues() throws Exception {
        // Both deleted fields share dataid 5000000041; the one with no oldvalue is left out, so
        // only one row is built and its new value shows "-".
        Script.run("open hspm_infodetailmob {\"customParams\":{\"billstatus\":\"B\",\"data\":["
                + "{\"entryid\":3000000301,\"dataid\":5000000041,\"displayname\":\"备注\",\"isdel\":true},"
                + "{\"entryid\":3000000302,\"dataid\":5000000041,\"displayname\":\"姓名\",\"oldvalue\":\"王五\",\"isdel\":true}]}}");
        DynamicObject row = rows("page1").get(0);
        assertEquals(List.of("姓名", "王五", "-"), List.of(row.get("delfieldname"), row.get("deloldvalue"), row.get("delnewvalue")));
    }

    @Test
    void finishedBillIgnoresYesAndNo() throws Exception {
        List<String> out = open("G");
        // A finished bill opens the page in VIEW status, and no leaves the parent row's status
        // false.
        assertTrue(out.contains("status VIEW"));
        Script.more("rowclick entryentity 1", "click no");
        assertFalse(rows("page1").get(1).getBoolean("status"));
        // Under "F", no changes neither the detail row nor the parent row.
        open("F");
        Script.more("rowclick entryentity 1", "click no");
        assertFalse(rows("page2").get(1).getBoolean("status"));
        assertFalse(rows("page1").get(1).getBoolean("status"));
    }

    @Test
    void rowsShowTheValuesTheExtensionAdjusted() throws Exception {
        // The hook wraps each non-null after-value in brackets. It is put back to a no-op in
        // finally, because it is a shared static that later tests would otherwise inherit.
        TestExtensions.detail = dto -> dto.setAfter(dto.getAfter() == null ? null : "【" + dto.getAfter() + "】");
        try {
            open("B");
        } finally {
            TestExtensions.detail = dto -> { };
        }
        // Detail row 1 is the school change, so its newvalue "二中" is shown as adjusted by the
        // hook.
        assertEquals("【二中】", rows("page2").get(1).get("newvalue"));
    }
}
