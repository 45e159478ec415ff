/*
 * Opens a mobile hspm_infoapproval bill through the scripted host and checks that its change rows
 * become one embedded hspm_infodetailmob detail per stored record, laid out by info group. Rows of
 * a child entity join their parent record's detail, unchanged values are dropped, and base data
 * ids become names. Further tests cover the close tip, a view-only detail for a finished bill, a
 * bill with no rows, and an approver's no.
 */
package kd.hr.hspm.formplugin.web.approval.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Script;
import kd.bos.bill.OperationStatus;
import kd.bos.exception.KDBizException;

class InfoApprovalMobEditTest {
    /**
     * Builds one change row as JSON. change takes the value of isDel, status starts false, and
     * every row names hbss_industry as its extra info, so basedata values are looked up in that
     * entity.
     */
    private static String row(long id, String group, String second, String entity, String field, String type, String oldValue, String newValue,
                              long dataId, boolean isNew, boolean isDel) {
        return "{\"id\":" + id + ",\"firstgroup\":\"" + group + "\",\"secondgroup\":\"" + second + "\",\"firstgroupnum\":\"0002\",\"entityname\":\""
                + entity + "\",\"fieldname\":\"" + field + "\",\"fieldtype\":\"" + type + "\",\"extrainfo\":\"hbss_industry\",\"displayname\":\"" + field
                + "\",\"oldvalue\":\"" + oldValue + "\",\"newvalue\":\"" + newValue + "\",\"dataid\":" + dataId + ",\"isnew\":" + isNew
                + ",\"isdel\":" + isDel + ",\"change\":" + isDel + ",\"status\":false}";
    }

    static List<String> open(String billStatus) throws Exception {
        // Seeds the records that the rows point at, then adds a bill with six rows. They are: the
        // school of education record 5000000011, a deleted certificate of that record, the phone
        // and an unchanged email of one contact record, and one field from each of two work
        // records with different create times.
        return Script.run(
                "row hbss_industry {\"id\":41,\"name\":\"制造业\"}",
                "row hrpi_pereduexp {\"id\":5000000011,\"createtime\":\"2020-01-01\"}",
                "row hrpi_pereduexpcert {\"id\":5000000021,\"pereduexp\":{\"id\":5000000011},\"certtype\":{\"id\":1,\"name\":{\"zh_CN\":\"毕业证\"}}}",
                "row hrpi_percontact {\"id\":5000000001}",
                "row hrpi_preworkexp {\"id\":5000000031,\"createtime\":\"2024-03-01\"}",
                "row hrpi_preworkexp {\"id\":5000000032,\"createtime\":\"2023-01-01\"}",
                "row hspm_infoapproval {\"id\":2,\"billstatus\":\"" + billStatus + "\",\"person\":{\"id\":7000000001,\"name\":\"张三\"},\"entryentity\":["
                        + row(3000000111L, "教育经历", "教育经历", "hrpi_pereduexp", "school", "text", "一中", "二中", 5000000011L, false, false) + ","
                        + row(3000000121L, "教育经历", "学历证书", "hrpi_pereduexpcert", "certfile", "attachment", "5000000021", "", 5000000021L, false, true) + ","
                        + row(3000000101L, "联系方式", "", "hrpi_percontact", "phone", "text", "138", "139", 5000000001L, false, false) + ","
                        + row(3000000102L, "联系方式", "", "hrpi_percontact", "peremail", "text", "a@b.com", "a@b.com", 5000000001L, false, false) + ","
                        + row(3000000131L, "工作经历", "", "hrpi_preworkexp", "industry", "basedata", "", "41", 5000000031L, true, false) + ","
                        + row(3000000132L, "工作经历", "", "hrpi_preworkexp", "company", "text", "甲", "乙", 5000000032L, false, false) + "]}",
                "open hspm_infoapproval {\"pkId\":2}");
    }

    /** The items handed to the embedded detail whose panel is named flexName. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> detail(String flexName) {
        // Detail pages start at page2 because page1 is the bill, and the scan stops at the first
        // missing page.
        for (int page = 2; Host.get().view("page" + page) != null; page++) {
            List<Map<String, Object>> items = Host.get().view("page" + page).getFormShowParameter().getCustomParam("data");
            // The first item of a detail's data gives the name of that detail's panel.
            if (flexName.equals(items.get(0).get("flexName"))) {
                return items;
            }
        }
        throw new AssertionError("no detail " + flexName);
    }

    private static List<Object> field(List<Map<String, Object>> items, String key) {
        return items.stream().map(item -> item.get(key)).collect(Collectors.toList());
    }

    @Test
    void billDrawsOneDetailPerRecordGroupedByInfoGroup() throws Exception {
        List<String> out = open("B");
        assertTrue(out.contains("caption 张三的人员档案信息变更申请"));
        assertTrue(out.contains("control tip_flex visible=true"));
        assertTrue(out.stream().anyMatch(l -> l.matches("control info_group_show metadata info_group_show\\[.*教育经历\\[.*工作经历1\\[.*工作经历2\\[.*联系方式\\[.*")));
        // Four details for four records: the education record together with its certificate, the
        // contact record, and the two work records.
        assertEquals(4, out.stream().filter(l -> l.startsWith("form shown hspm_infodetailmob") && l.contains("style=InContainer target=text")).count());
        assertEquals(List.of("school", "certfile"), field(detail("教育经历"), "fieldname"));
        // The certificate item shows its certificate type name in place of its field name.
        assertEquals("毕业证", detail("教育经历").get(1).get("displayname"));
        // The email row is dropped because its old and new values are the same.
        assertEquals(List.of("phone"), field(detail("联系方式"), "fieldname"));
        // The industry id 41 is shown as its hbss_industry name.
        assertEquals(List.of("制造业"), field(detail("工作经历2"), "newvalue"));
    }

    @Test
    void closeTipHidesTheTip() throws Exception {
        open("B");
        assertTrue(Script.more("focus page1", "click close_tip").contains("control tip_flex visible=false"));
    }

    @Test
    void recordsFollowTheExtensionOrderElseCreateTime() throws Exception {
        open("B");
        // By default the work record with the earlier createtime (company) comes first. When
        // "createtime desc" is set through the test extensions, the other record (industry) comes
        // first.
        assertEquals(List.of("company"), field(detail("工作经历1"), "fieldname"));
        TestExtensions.ORDERS.put("hrpi_preworkexp", "createtime desc");
        try {
            open("B");
            assertEquals(List.of("industry"), field(detail("工作经历1"), "fieldname"));
        } finally {
            // ORDERS is static, so it is cleared even when the test fails, which keeps other tests
            // on the default order.
            TestExtensions.ORDERS.clear();
        }
    }

    @Test
    void finishedBillOpensTheDetailsViewOnly() throws Exception {
        open("C");
        FormView detail = Host.get().view("page2");
        // With bill status "C" the embedded detail opens in VIEW status.
        assertEquals(OperationStatus.VIEW, detail.getFormShowParameter().getStatus());
    }

    @Test
    void billWithoutRowsIsAnError() {
        KDBizException error = assertThrows(KDBizException.class, () -> Script.run(
                "row hspm_infoapproval {\"id\":4,\"billstatus\":\"B\",\"person\":{\"id\":7000000001,\"name\":\"张三\"}}",
                "open hspm_infoapproval {\"pkId\":4}"));
        // A bill with no entry rows fails on open with a KDBizException saying that no fields to
        // review were found.
        assertEquals("数据异常，异常原因：找不到需要审核的字段信息。", error.getMessage());
    }

    @Test
    void anApproversNoMarksOnlyItsOwnRowOfTheStoredBill() throws Exception {
        Script.run("row hrpi_percontact {\"id\":5000000001}", "row hrpi_preworkexp {\"id\":5000000031}",
                "row hspm_infoapproval {\"id\":3,\"billstatus\":\"B\",\"entryentity\":["
                        + "{\"change\":false,\"firstgroup\":\"联系方式\",\"entityname\":\"hrpi_percontact\",\"fieldname\":\"phone\",\"oldvalue\":\"138\",\"newvalue\":\"139\",\"dataid\":5000000001},"
                        + "{\"change\":false,\"firstgroup\":\"工作经历\",\"entityname\":\"hrpi_preworkexp\",\"fieldname\":\"company\",\"oldvalue\":\"甲\",\"newvalue\":\"乙\",\"dataid\":5000000031}]}",
                "open hspm_infoapproval {\"pkId\":3}", "focus page2", "rowclick entryentity 0", "click no");
        // The rows have no ids. After no is clicked on row 0 of page2, exactly one row of the
        // stored bill on page1 has status true.
        assertEquals(1, Host.get().view("page1").getModel().getEntryEntity("entryentity").stream().filter(row -> row.getBoolean("status")).count());
    }
}
