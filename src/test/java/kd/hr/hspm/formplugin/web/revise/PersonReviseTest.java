/*
 * Drives the person revise page through Script lines. Each test seeds store rows with "row" lines
 * and opens hspm_personrevise with the custom params built by page. It then sends focus, op, set,
 * confirm and user lines, and checks the printed output and the stored rows. jobRel gives most
 * tests one shared fixture: an employee, a job-grade ladder, jobs and two hrpi_empjobrel business
 * objects, the first with a past and a current version. Lines passed to Script.more act on the
 * pages Script.run left open, so their order is the order of user actions, and "focus" picks the
 * page the next op goes to.
 */
package kd.hr.hspm.formplugin.web.revise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hspm.business.revise.helper.PersonReviseHelper;

/** The revise page and its detail forms, opened with the params a card passes. */
class PersonReviseTest {
    /**
     * JSON members spliced into every hrpi_empjobrel row, tying each version to employee
     * 9000000001 and person 9000000002, the same ids page passes as employeeid and personid; the
     * trailing comma is needed because the text sits in the middle of an object.
     */
    private static final String EMP = "\"employee\":{\"id\":9000000001},\"person\":{\"id\":9000000002},";
    /**
     * Business object 9000000101 has two versions: 9000000101 ends 2021-12-31 with grade
     * 9000000521, and 9000000102 is current (iscurrentversion 1, datastatus 1) with grade
     * 9000000522. Business object 9000000201 has one version and no job grade. Grades 521 to 523
     * are levels 1 to 3 of scheme 9000000501. The first element is the employee row alone, which
     * other tests reuse as JOB_ROWS[0].
     */
    private static final String[] JOB_ROWS = {
        "row hrpi_employee {\"id\":9000000001,\"startdate\":\"2020-01-01\",\"enddate\":\"2999-12-31\"}",
        "row hbjm_jobgrade {\"id\":9000000521,\"level\":1,\"jobgradescm\":{\"id\":9000000501}}",
        "row hbjm_jobgrade {\"id\":9000000522,\"level\":2,\"jobgradescm\":{\"id\":9000000501}}",
        "row hbjm_jobgrade {\"id\":9000000523,\"level\":3,\"jobgradescm\":{\"id\":9000000501}}",
        "row hbjm_joblevel {\"id\":9000000531,\"level\":1,\"joblevelscm\":{\"id\":9000000511}}",
        "row hbjm_jobclass {\"id\":9000000541,\"name\":\"技术\"}",
        "row hbjm_jobclass {\"id\":9000000542,\"name\":\"开发\",\"parent\":{\"id\":9000000541}}",
        "row hbjm_job {\"id\":9000000551,\"jobscm\":{\"id\":9000000561},\"jobclass\":{\"id\":9000000542},\"lowjobgrade\":{\"id\":9000000521},"
                + "\"highjobgrade\":{\"id\":9000000522},\"lowjoblevel\":{\"id\":9000000531},\"highjoblevel\":{\"id\":9000000531}}",
        "row hbjm_job {\"id\":9000000552}",
        "row hrpi_empjobrel {\"id\":9000000101,\"boid\":9000000101," + EMP + "\"startdate\":\"2020-01-01\",\"enddate\":\"2021-12-31\","
                + "\"bsed\":\"2020-01-01\",\"iscurrentversion\":\"0\",\"datastatus\":\"2\",\"jobgrade\":{\"id\":9000000521},\"regstatus\":\"1\"}",
        "row hrpi_empjobrel {\"id\":9000000102,\"boid\":9000000101," + EMP + "\"startdate\":\"2022-01-01\",\"enddate\":\"2999-12-31\","
                + "\"bsed\":\"2022-01-01\",\"iscurrentversion\":\"1\",\"datastatus\":\"1\",\"jobgrade\":{\"id\":9000000522},\"regstatus\":\"1\"}",
        "row hrpi_empjobrel {\"id\":9000000201,\"boid\":9000000201," + EMP + "\"startdate\":\"2019-01-01\",\"enddate\":\"2019-12-31\","
                + "\"bsed\":\"2019-01-01\",\"iscurrentversion\":\"1\",\"datastatus\":\"1\",\"regstatus\":\"1\"}"};

    /** The open line of the revise page for the base entity, as a card opens it (fromFile: formSource nodata_from_ermafile). */
    static String page(String base, String revise, String group, boolean fromFile) {
        // formSource is added only when fromFile is true, and every other param is fixed: employee
        // 9000000001, person 9000000002, file 9000000003 and revise record 9000000009. The
        // empty-layout test opens the same base entity both ways, so this one flag decides between
        // the no-data label and a new record.
        return "open hspm_personrevise {\"customParams\":{\"groupname\":\"" + group + "\",\"name\":\"张三\","
                + (fromFile ? "\"formSource\":\"nodata_from_ermafile\"," : "") + "\"entityname\":\"" + base + "\",\"employeeid\":9000000001,"
                + "\"ermanfileid\":9000000003,\"personid\":9000000002,\"reviseentityname\":\"" + revise + "\",\"reviserecordid\":9000000009,"
                + "\"empentrelgroupname\":\"用工信息\"}}";
    }

    /** The job-relation revise page over its rows, then the lines. */
    private static List<String> jobRel(String... lines) throws Exception {
        // Copied into an ArrayList because List.of is immutable and the open line still has to be
        // appended.
        List<String> all = new ArrayList<>(List.of(JOB_ROWS));
        all.add(page("hrpi_empjobrel", "hspm_revempjobrel", "职级职等", true));
        // Setup output is dropped; only the output of the caller's lines comes back, so indexes
        // such as out.get(1) count from the first of those lines.
        Script.run(all.toArray(new String[0]));
        return Script.more(lines);
    }

    /**
     * Reads back a row as the host store holds it after the script, so saves made by the page are
     * visible.
     */
    private static DynamicObject row(String entity, long id) {
        return Host.get().store().get(entity, id);
    }

    /**
     * Version 9000000102 is the current one, so the custom control receives boid 9000000101 with
     * hisid 9000000102. The detail view shows that version's grade 9000000522 and its own start
     * 2022-01-01, not the business object's earlier 2020-01-01. Its 2999-12-31 end date is shown
     * as null.
     */
    @Test
    void opensOnTheCurrentVersionOfTheVersionsAndShowsItWithItsOwnDates() throws Exception {
        List<String> out = jobRel("show");
        // These lines come from opening the page inside Script.run, so they are read from
        // printed() rather than from the returned output.
        assertTrue(Host.get().printed().stream().anyMatch(l -> l.startsWith("control customcontrolap data {\"type\":\"updatelist\",\"boid\":\"9000000101\",\"hisid\":\"9000000102\"")));
        assertTrue(Host.get().printed().contains("control baritemap metadata null{tips=text/null null: 职级职等修订完成后，若需要同步最新的信息至下游业务，请点击此按钮。}"));
        assertTrue(out.get(1).startsWith("view hspm_revempjobrel page=page2 status=VIEW data={jobgrade={id=9000000522}, enddate=null,"));
        assertTrue(out.get(1).contains("startdate=Sat Jan 01 00:00:00 UTC 2022"));
    }

    /**
     * hrpi_baselocation has no rows here. Opened without fromFile, the page shows the no-data
     * label and flex. Opened with fromFile, it starts a new record at once, takes the revise mutex
     * for user 1 and shows page2 in EDIT.
     */
    @Test
    void withoutVersionsShowsTheEmptyLayoutOrFromTheFileStartsANewRecord() throws Exception {
        List<String> out = Script.run(JOB_ROWS[0], page("hrpi_baselocation", "hspm_revbaselocation", "常驻工作地", false));
        assertTrue(out.contains("control nodataleftlabelap text 暂无常驻工作地"));
        assertTrue(out.contains("control nodataflex visible=true"));
        // User 1's nodatanewbo takes the lock, so the same op by user 2 is cancelled with the
        // other-user tip as the last two lines.
        out = Script.more("focus page1", "op nodatanewbo", "user 2", "focus page1", "op nodatanewbo");
        assertTrue(out.contains("control customcontrolap data {\"type\":\"newbo\",\"name\":\"新增常驻工作地\"}"));
        assertEquals(List.of("notification tip: 其他用户正在修订该人员的信息，请稍后重试。", "operation nodatanewbo cancelled"), out.subList(out.size() - 2, out.size()));
        out = Script.run(JOB_ROWS[0], page("hrpi_baselocation", "hspm_revbaselocation", "常驻工作地", true), "focus page2", "show");
        assertTrue(out.contains("control customcontrolap data {\"type\":\"newbo\",\"name\":\"新增常驻工作地\"}"));
        assertTrue(out.contains("mutex hspm_revbaselocation/9000000002/revise taken by user 1"));
        assertTrue(out.get(out.size() - 1).startsWith("view hspm_revbaselocation page=page2 status=EDIT"));
    }

    /**
     * The first save from the file creates a version. Selecting it by its own id opens it as
     * page4, and revising it writes a reviseversion log as the second log row. The save also marks
     * the first row -2 and adds a datastatus 1 row whose boid is that first id.
     */
    @Test
    void aVersionPickedAfterTheFirstRecordFromTheFileOpensAndRevisesAsItself() throws Exception {
        Script.run(JOB_ROWS[0], "row hbss_workplace {\"id\":9000000701}", "row hbss_workplace {\"id\":9000000702}",
                page("hrpi_baselocation", "hspm_revbaselocation", "常驻工作地", true), "focus page2", "set location 9000000701",
                "set enddate 2022-08-31", "op saveconfirm");
        // A null filter returns every row; after one save there is exactly one, so index 0 is the
        // new version.
        long id = Host.get().store().find("hrpi_baselocation", null).get(0).getLong("id");
        Script.more("focus page1", "custom customcontrolap changeselect {\"id\":\"" + id + "\"}", "focus page4", "op reviseedit",
                "set location 9000000702", "op saveconfirm");
        assertEquals("reviseversion", Host.get().store().find("hspm_revbaselocationlog", null).get(1).getString("revisetype"));
        List<DynamicObject> rows = Host.get().store().find("hrpi_baselocation", null);
        assertEquals(List.of("-2", "1"), rows.stream().map(r -> r.getString("datastatus")).toList());
        assertEquals(id, rows.get(1).getLong("boid"));
    }

    /**
     * An id that is in no row gives the not-found error as the third output line, while 9000000201
     * opens in view as page3. Once page3 is in edit, switching asks continue_change. No reverts
     * the list selection; Yes opens 9000000102 as page4.
     */
    @Test
    void switchingVersionsAsksWhileEditingAndRefusesARemovedOne() throws Exception {
        List<String> out = jobRel("focus page1", "custom customcontrolap changeselect {\"id\":\"9000009999\"}",
                "custom customcontrolap changeselect {\"id\":\"9000000201\"}");
        assertEquals("notification error: 数据不存在或已被删除，请刷新页面。", out.get(2));
        assertTrue(out.get(out.size() - 1).startsWith("form shown hspm_revempjobrel page=page3 style=InContainer target=revise_info status=VIEW pk=9000000201") || out.stream().anyMatch(l -> l.contains("pk=9000000201")));
        out = Script.more("focus page3", "op reviseedit", "focus page1", "custom customcontrolap changeselect {\"id\":\"9000000102\"}", "confirm continue_change No");
        assertEquals("control customcontrolap data {\"type\":\"revertselect\"}", out.get(out.size() - 1));
        out = Script.more("custom customcontrolap changeselect {\"id\":\"9000000102\"}", "confirm continue_change Yes");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hspm_revempjobrel page=page4") && l.contains("pk=9000000102")));
    }

    /**
     * revisenewbo shows the newbo control and the save and cancel buttons, and it holds the revise
     * lock. The new record is in EDIT, starts on the employee's 2020-01-01, and carries none of
     * version 9000000102's id.
     */
    @Test
    void aNewRecordLocksGetsANewIdTheEditButtonsAndTheEmployeesStartDate() throws Exception {
        List<String> out = new ArrayList<>(jobRel("op revisenewbo", "show"));
        assertTrue(out.contains("control customcontrolap data {\"type\":\"newbo\",\"name\":\"新增职级职等\"}"));
        assertTrue(out.contains("control revisesave,revisecancel visible=true"));
        // Calls the helper as user 2 to prove the lock is held, then switches back to user 1
        // before reading the shown line.
        RequestContext.get().setCurrUserId(2L);
        assertEquals("其他用户正在修订该人员的信息，请稍后重试。", PersonReviseHelper.doMutex(9000000002L, "hspm_revempjobrel"));
        RequestContext.get().setCurrUserId(1L);
        String shown = out.get(out.size() - 1);
        assertTrue(shown.contains("status=EDIT") && shown.contains("startdate=Wed Jan 01 00:00:00 UTC 2020") && !shown.contains("id=9000000102"));
    }

    /**
     * Output index 0 is the op itself, so the mutex line and the done line sit at 1 and 2. Editing
     * sets revisetype reviseversion on the top form and isediting "1" in page1's cache.
     */
    @Test
    void reviseEditChecksTheRecordLocksAndEditsTheVersion() throws Exception {
        List<String> out = jobRel("op reviseedit");
        assertEquals(List.of("mutex hspm_revempjobrel/9000000002/revise taken by user 1", "operation reviseedit done"), out.subList(1, 3));
        assertEquals("reviseversion", Host.get().top().getFormShowParameter().getCustomParam("revisetype"));
        assertEquals("1", Host.get().view("page1").getPageCache().get("isediting"));
        // After cancelling, a row line rewrites 9000000102 as datastatus -2, so a fresh reviseedit
        // reports the record as missing.
        out = Script.more("op revisecancel", "row hrpi_empjobrel {\"id\":9000000102,\"boid\":9000000101,\"datastatus\":\"-2\"}", "op reviseedit");
        assertTrue(out.contains("notification error: 数据不存在或已被删除，请刷新页面。"));
    }

    /**
     * A changed new record makes cancel ask, with the two-line message joined by the platform line
     * separator. Yes sends cancelnewbo, shows 9000000102 again in VIEW as page4, and the mutex
     * release is the final line.
     */
    @Test
    void cancelAsksWhenChangedThenGoesBackToTheRecordAndUnlocks() throws Exception {
        List<String> out = jobRel("op revisenewbo", "set jobgrade 9000000523", "op revisecancel", "confirm continue_cancel Yes");
        assertTrue(out.contains("confirm continue_cancel OKCancel: 检测到您有更改内容，是否取消？" + System.lineSeparator() + "若取消，将丢失这些更改。"));
        assertTrue(out.contains("control customcontrolap data {\"type\":\"cancelnewbo\"}"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hspm_revempjobrel page=page4") && l.contains("status=VIEW pk=9000000102")));
        assertEquals("mutex hspm_revempjobrel/9000000002/revise released by user 1", out.get(out.size() - 1));
    }

    /**
     * The first revisesave has no changes and only gives a tip. After the grade becomes
     * 9000000523, the save marks 9000000102 as -2 and adds a current version ending 2999-12-31. It
     * also writes grade 523 into the older version 9000000101 of the same business object, while
     * 9000000201 of the other business object keeps a null grade. The log lists
     * jobgrade,jobgradescm as changed.
     */
    @Test
    void savingARevisionWritesANewVersionAndNamesTheCoreFieldsChangedInTheOthers() throws Exception {
        List<String> out = jobRel("op reviseedit", "op revisesave", "set jobgrade 9000000523", "op revisesave");
        assertTrue(out.contains("notification tip: 无信息变更，请确认是否已变更信息。"));
        assertTrue(out.contains("notification success: 保存成功，并已更新“职级职等”下历史记录中的“职等、职等方案”（已更新的历史记录的条数：2）。"));
        assertEquals("-2", row("hrpi_empjobrel", 9000000102L).getString("datastatus"));
        // Index 3 relies on find listing the three seeded versions before the newly saved one.
        DynamicObject saved = Host.get().store().find("hrpi_empjobrel", null).get(3);
        assertEquals("1", saved.getString("datastatus"));
        assertEquals("2999-12-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(saved.getDate("enddate")));
        assertEquals(9000000523L, row("hrpi_empjobrel", 9000000101L).getLong("jobgrade.id"));
        assertEquals(null, row("hrpi_empjobrel", 9000000201L).get("jobgrade"));
        assertEquals("jobgrade,jobgradescm", Host.get().store().find("hspm_revempjobrellog", null).get(0).getString("changefields"));
    }

    /**
     * Between edit and save, the script removes 9000000102 and adds 9000000103 as the current
     * version of the same business object. The save is cancelled with a tip, and page3 shows
     * 9000000103 instead.
     */
    @Test
    void aVersionChangedMeanwhileIsNotSavedAndTheCurrentOneIsShown() throws Exception {
        List<String> out = jobRel("op reviseedit", "set jobgrade 9000000523",
                "row hrpi_empjobrel {\"id\":9000000102,\"boid\":9000000101,\"datastatus\":\"-2\"}",
                "row hrpi_empjobrel {\"id\":9000000103,\"boid\":9000000101," + EMP + "\"bsed\":\"2022-01-01\",\"iscurrentversion\":\"1\",\"datastatus\":\"1\"}",
                "op revisesave");
        assertTrue(out.contains("notification tip: 保存失败：职级职等发生变更，将自动刷新页面。"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hspm_revempjobrel page=page3") && l.contains("pk=9000000103")));
        assertEquals("operation revisesave cancelled", out.get(out.size() - 1));
    }

    /**
     * A new record saved without an end date first asks saveconfirm; confirming with Yes completes
     * the save.
     */
    @Test
    void anEmptyEndDateIsConfirmedBeforeTheSave() throws Exception {
        List<String> out = jobRel("op revisenewbo", "set jobgrade 9000000521", "op saveconfirm", "confirm saveconfirm Yes");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("confirm saveconfirm OKCancel: 检测到结束日期还未填写，请再次确认：")));
        assertTrue(out.contains("notification success: 保存成功"));
    }
}
