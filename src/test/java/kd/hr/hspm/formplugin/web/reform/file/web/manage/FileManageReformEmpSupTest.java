/*
 * Exercises the superiors list of file 501, for depemp 3001, and its add, edit and expire dialog.
 * A fixture builds report types, five files and three relations, then opens the list. The tests
 * cover picker contents, a delete that needs a permission and a confirm, and adds that create one
 * current row per superior. They also cover the overlap confirm that ends or voids other
 * relations, and expiry with its date check. Results are read back through Host.get().store().
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;
import kd.bos.orm.query.QFilter;

/** The superiors list of a file page and its dialog hspm_empsuprel_reform. */
class FileManageReformEmpSupTest {
    /**
     * Builds a file row. The person id is the file id plus 500, so files 502 and 503 hold persons
     * 1002 and 1003. The employee id is the file id plus 1500, except for 504, which gets 2001.
     */
    private static String file(long id, long depemp, long prd, long org) {
        return "row hspm_ermanfile {\"id\":" + id + ",\"name\":\"F" + id + "\",\"person\":{\"id\":" + (id + 500) + "},\"employee\":{\"id\":" + (id == 504 ? 2001 : id + 1500)
            + "},\"depemp\":{\"id\":" + depemp + "},\"businessstatus\":\"1\",\"empentrel\":{\"id\":" + id + ",\"labrelstatusprd\":{\"id\":" + prd
            + "}},\"affiliateadminorg\":{\"id\":" + org + "}}";
    }

    /**
     * Builds a relation of depemp 3001. A status of "2" gives an end of 2019-12-31, and any other
     * status gives the open end 2999-12-31. The superior's depemp is the superior id plus 2000.
     */
    private static String relation(long id, long type, long superior, String start, String status) {
        return "row hrpi_empsuprel {\"id\":" + id + ",\"depemp\":{\"id\":3001},\"reporttype\":{\"id\":" + type + "},\"superior\":{\"id\":" + superior
            + ",\"name\":\"S" + superior + "\"},\"superiordepemp\":{\"id\":" + (superior + 2000) + "},\"startdate\":\"" + start
            + "\",\"enddate\":\"" + ("2".equals(status) ? "2019-12-31" : "2999-12-31") + "\",\"businessstatus\":\"" + status + "\",\"datastatus\":\"1\",\"iscurrentversion\":true}";
    }

    /**
     * Relation 601 is type 1010 with superior 1002 from 2020, and 602 is type 1020 with superior
     * 1003 from 2030. Relation 603 is type 1030 and already ended, with status "2". File 503 sits
     * in org 200 and file 505 has prd 1020.
     */
    private static List<String> superiors() throws Exception {
        return Script.run("row hbss_reporttype {\"id\":1010}", "row hbss_reporttype {\"id\":1020}", "row hbss_reporttype {\"id\":1030}",
            file(501, 3001, 1010, 100), file(502, 3002, 1010, 100), file(503, 3003, 1010, 200), file(504, 3004, 1010, 100), file(505, 3005, 1020, 100),
            relation(601, 1010, 1002, "2020-01-01", "1"), relation(602, 1020, 1003, "2030-01-01", "1"), relation(603, 1030, 1003, "2018-01-01", "2"),
            "open ham_ermanfilereformlistdv", "set ermanfile 501", "open hspm_empsuprel {\"parent\":\"page1\",\"customParams\":{\"depemp\":3001}}");
    }

    @Test
    void listShowsCurrentRowsEditsInTheDialogAndDeletesThroughTheService() throws Exception {
        // Only 601 and 602 are listed. Relation 603 has businessstatus "2".
        assertTrue(superiors().stream().anyMatch(l -> l.startsWith("list hspm_empsuprel filter [depemp = 3001") && l.endsWith(": 2 rows")));
        List<String> out = Script.more("select 601", "op do_edit", "click mulsuperior", "click reporttype");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hspm_empsuprel_reform") && l.contains("\"cus_status\":\"cus_edit\"")));
        assertTrue(out.contains("caption 修改汇报关系") && out.contains("control reporttype enable=false"));
        // The superior picker lists only files 502 and 503. The report-type picker lists only
        // 1030, since 1010 and 1020 already have current relations.
        assertTrue(out.contains("control mulsuperior f7 list [502, 503]") && out.contains("control reporttype f7 list [1030]"));
        // The delete confirm is keyed by the row id, 602.
        out = Script.more("close", "select 602", "op do_del", "confirm 602 OK");
        assertTrue(out.contains("permission 4715e1f1000000ac on hspm_empsuprel for user 1 granted") && out.contains("notification success: 删除成功"));
        assertNull(Host.get().store().get("hrpi_empsuprel", 602L));
    }

    @Test
    void anAddedRelationIsOneCurrentRowASuperiorListedAndReopened() throws Exception {
        superiors();
        List<String> out = Script.more("op do_add", "f7 reporttype 1030", "f7 mulsuperior 502,503", "set startdate 2026-01-05", "op do_save");
        // The two new relations bring the list from 2 rows to 4.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("list hspm_empsuprel filter [depemp = 3001") && l.endsWith(": 4 rows")));
        // One current relation is stored per chosen superior: files 502 and 503 give superiors
        // 1002 and 1003.
        assertEquals(List.of(1002L, 1003L), Host.get().store().find("hrpi_empsuprel", new QFilter[]{new QFilter("reporttype", "=", 1030L),
            new QFilter("businessstatus", "=", "1"), new QFilter("datastatus", "=", "1"), new QFilter("iscurrentversion", "=", "1")}).stream().map(r -> r.getLong("superior.id")).sorted().collect(Collectors.toList()));
        // 100000 is the id of the first relation created in this session. Editing it loads both
        // superiors of the save into mulsuperior.
        Script.more("select 100000", "op do_edit");
        assertEquals(2, Host.get().top().getModel().getDataEntity().getDynamicObjectCollection("mulsuperior").size());
    }

    @Test
    void aStartBeforeALaterRelationAsksBeforeSaving() throws Exception {
        superiors();
        List<String> out = Script.more("select 601", "op do_edit", "set startdate 2025-06-01", "op do_save");
        // Moving 601's start to 2025-06-01 overlaps 602, which starts on 2030-01-01. The confirm
        // text names that period and superior S1003.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("confirm callbacksuperioroknew OKCancel: 开始日期和历史汇报关系的时间存在重叠（2030-01-01~至今存在汇报上级：S1003")));
        out = Script.more("set startdate 2031-01-01", "op do_save");
        // A start of 2031-01-01 saves without the confirm and closes the dialog, page3.
        assertTrue(out.contains("operation do_save done") && out.contains("closed hspm_empsuprel_reform page=page3"));
    }

    @Test
    void onTheOverlapConfirmTheTypesEarlierRelationsGiveWay() throws Exception {
        superiors();
        // Relation 604 is type 1030 from 2019-09-01. The new 1030 relation starts on 2019-06-01,
        // between 603's start and 604's start.
        Script.more(relation(604, 1030, 1004, "2019-09-01", "2"), "op do_add", "f7 reporttype 1030", "f7 mulsuperior 502", "set startdate 2019-06-01",
            "op do_save", "confirm callbacksuperioroknew OK");
        // Relation 603 is cut back to the day before the new start, 2019-06-01 minus one day.
        assertEquals("2019-05-31", new SimpleDateFormat("yyyy-MM-dd").format(Host.get().store().get("hrpi_empsuprel", 603L).getDate("enddate")));
        // Relation 604 starts after the new relation, so its datastatus becomes "-2".
        assertEquals("-2", Host.get().store().get("hrpi_empsuprel", 604L).getString("datastatus"));
    }

    @Test
    void anEditDroppingTheDialogsOwnRelationEndsItFromItsOwnStart() throws Exception {
        superiors();
        // The superiors are changed from 1002 to 503 and the start is moved to 2026-03-01.
        Script.more("select 601", "op do_edit", "set startdate 2026-03-01", "f7 mulsuperior 503", "op do_save",
            "confirm callbacksuperioroknew OK");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Relation 601 keeps its start and ends the day before the new start: 2026-03-01 gives
        // 2026-02-28.
        assertEquals("2020-01-01..2026-02-28", day.format(Host.get().store().get("hrpi_empsuprel", 601L).getDate("startdate")) + ".."
            + day.format(Host.get().store().get("hrpi_empsuprel", 601L).getDate("enddate")));
    }

    @Test
    void expiryNeedsAnEndAfterTheStartAndAConfirm() throws Exception {
        superiors();
        List<String> out = Script.more("select 601", "op do_expire", "set enddate 2019-01-01", "op do_save");
        // An end of 2019-01-01 is before 601's start of 2020-01-01, so it is refused, and the
        // message names the start.
        assertTrue(out.contains("notification error: 结束日期应晚于或等于当前关系的开始日期（2020-01-01）。"));
        out = Script.more("set enddate 2026-01-31", "op do_save", "confirm delcallbacksuperioroknew OK");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("confirm delcallbacksuperioroknew OKCancel: 关系失效后将无法恢复，是否确认失效？失效后")));
        // The confirmed expiry stores the chosen end date on 601.
        assertEquals("2026-01-31", new SimpleDateFormat("yyyy-MM-dd").format(Host.get().store().get("hrpi_empsuprel", 601L).getDate("enddate")));
    }

    @Test
    void editAndExpireTakeOneRowAndDeleteNeedsThePermission() throws Exception {
        superiors();
        List<String> out = Script.more("select 601,602", "op do_del");
        // Deleting with two rows selected fails before any confirm is asked.
        assertTrue(out.contains("notification error: 只允许选择一条汇报关系。") && out.stream().noneMatch(l -> l.startsWith("confirm ")));
        // Setting the permission to false makes the single-row delete fail even after the confirm.
        out = Script.more("select 601,602", "op do_expire", "select 601", "setting permission.4715e1f1000000ac false", "op do_del", "confirm 601 OK");
        assertTrue(out.contains("notification error: 只允许选择一条汇报关系。"));
        assertTrue(out.contains("notification error: 您没有该操作的权限，请联系管理员重新授权。"));
        assertTrue(Host.get().store().get("hrpi_empsuprel", 601L) != null);
    }
}
