/*
 * Checks the rules of single revise detail forms, using the same Script lines and the page builder
 * imported from PersonReviseTest. It covers delete confirmations and refusals, finishing with a
 * notice, field recomputation on the trial-period, job and employment forms, what a save writes,
 * and the revise log list. Most scenarios seed the EMPLOYEE row and one current version made by
 * version, open the revise page without or with fromFile, and focus page2 for the detail form. The
 * last test calls DynamicConvertUtils directly on in-memory objects, without a script.
 */
package kd.hr.hspm.formplugin.web.revise;

import static kd.hr.hspm.formplugin.web.revise.PersonReviseTest.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.sdk.hr.hspm.business.revise.helper.DynamicConvertUtils;

/** The detail forms' own rules, deleting, finishing and the revise log. */
class ReviseDetailTest {
    /**
     * Employee 9000000001 employed from 2020-01-01 to 2999-12-31; the delete refusal shows this
     * span as [2020-01-01，至今].
     */
    private static final String EMPLOYEE = "row hrpi_employee {\"id\":9000000001,\"startdate\":\"2020-01-01\",\"enddate\":\"2999-12-31\"}";

    /** A current version of the base entity for the employee, with more fields (JSON members). */
    private static String version(String entity, long id, String more) {
        // boid equals id, so the row is the first and current version of its own business object.
        // more is appended after datastatus inside the object, so it must be empty or begin with a
        // comma.
        return "row " + entity + " {\"id\":" + id + ",\"boid\":" + id + ",\"employee\":{\"id\":9000000001},\"person\":{\"id\":9000000002},"
                + "\"startdate\":\"2020-01-01\",\"enddate\":\"2999-12-31\",\"bsed\":\"2020-01-01\",\"iscurrentversion\":\"1\",\"datastatus\":\"1\"" + more + "}";
    }

    /**
     * Shows three delete outcomes. A trial period asks with an entity-specific message and then
     * marks its row -2. Of two assignments linked through depemp 9000000801 to the file, the first
     * delete asks about discarding the file, and deleting the remaining one fails because the
     * employment span needs at least one assignment. An employment record takes and releases the
     * lock, and its delete is cancelled.
     */
    @Test
    void deletingAsksPerEntityAndTheOnlyAssignmentIsKept() throws Exception {
        List<String> out = Script.run(EMPLOYEE, version("hrpi_trialperiod", 9000000301L, ""),
                page("hrpi_trialperiod", "hspm_revtrialperiod", "试用期", false), "op deleteboconfirm", "confirm revisedeletebo Yes");
        assertTrue(out.contains("confirm revisedeletebo OKCancel: 删除后将“用工信息”中的“是否有试用期”改为“否”，且无法恢复，确认要删除试用期吗？"));
        assertTrue(out.contains("notification success: 删除成功"));
        assertEquals("-2", Host.get().store().get("hrpi_trialperiod", 9000000301L).getString("datastatus"));
        out = Script.run(EMPLOYEE, "row hspm_ermanfile {\"id\":9000000003,\"depemp\":{\"id\":9000000801},\"iscurrentversion\":\"1\",\"filetype\":{\"name\":\"人事档案\"}}",
                version("hrpi_empposorgrel", 9000000401L, ",\"depemp\":{\"id\":9000000801}"), version("hrpi_empposorgrel", 9000000402L, ",\"depemp\":{\"id\":9000000801}"),
                page("hrpi_empposorgrel", "hspm_revempposorgrel", "任职经历", false), "op deleteboconfirm", "confirm revisedeletebo Yes", "focus page3", "op deleteboconfirm");
        assertTrue(out.contains("confirm revisedeletebo OKCancel: 删除任职后关联的“人事档案”将被废弃，且无法恢复，请确认是否继续？"));
        // The refusal is the third line from the end because two more lines follow it in the
        // output.
        assertEquals("notification error: 删除失败，用工开始到结束期间[2020-01-01，至今]需至少保留一条任职信息。", out.get(out.size() - 3));
        out = Script.run(EMPLOYEE, version("hrpi_empentrel", 9000000501L, ""), page("hrpi_empentrel", "hspm_revempentrel", "用工信息", false),
                "op deleteboconfirm");
        assertEquals(List.of("mutex hspm_revempentrel/9000000002/revise taken by user 1", "mutex hspm_revempentrel/9000000002/revise released by user 1",
                "operation deleteboconfirm cancelled"), out.subList(out.size() - 3, out.size()));
    }

    /**
     * Finishing is refused while page2 holds an unsaved end date. After the save, the log's
     * noticestatus is "0". A second finish reports success, sets it to "1" and leaves the top form
     * with a reviserecordid other than 9000000009.
     */
    @Test
    void finishingIsRefusedWhileEditingThenSendsTheRevisionsWithANewRecordId() throws Exception {
        Script.run(EMPLOYEE, version("hrpi_baselocation", 9000000601L, ""), page("hrpi_baselocation", "hspm_revbaselocation", "常驻工作地", false),
                "op reviseedit", "set enddate 2030-12-31", "focus page1", "op reviseendandnotice", "focus page2", "op saveconfirm", "focus page1");
        // The whole setup runs in Script.run with its output dropped, so the refusal is found in
        // printed().
        assertTrue(Host.get().printed().contains("notification error: 检测到还有更改内容未保存，请先保存。"));
        assertEquals("0", Host.get().store().find("hspm_revbaselocationlog", null).get(0).getString("noticestatus"));
        List<String> out = Script.more("op reviseendandnotice");
        assertEquals("notification success: 消息发送成功", out.get(out.size() - 1));
        assertEquals("1", Host.get().store().find("hspm_revbaselocationlog", null).get(0).getString("noticestatus"));
        assertFalse(Long.valueOf(9000000009L).equals(Host.get().top().getFormShowParameter().getCustomParam("reviserecordid")));
    }

    /**
     * Entry date 2024-01-10 with probation 3 gives 2024-04-10, 2024-01-31 and 2024-01-13 as the
     * unit changes: 3 months, 21 days and 3 days later. Once preregulardate is typed by hand,
     * changing probation to 4 prints only the probation value, so the typed date stays.
     */
    @Test
    void theExpectedRegularDateFollowsEntryDateAndProbationUnlessTypedAndASecondTrialIsRefused() throws Exception {
        List<String> out = Script.run(EMPLOYEE, page("hrpi_trialperiod", "hspm_revtrialperiod", "试用期", true), "focus page2",
                "set entrydate 2024-01-10", "set probationunit 1", "set probation 3", "set probationunit 2", "set probationunit 3",
                "set preregulardate 2024-12-01", "set probation 4");
        assertTrue(out.contains("value preregulardate = Wed Apr 10 00:00:00 UTC 2024"));
        assertTrue(out.contains("value preregulardate = Wed Jan 31 00:00:00 UTC 2024"));
        assertTrue(out.contains("value preregulardate = Sat Jan 13 00:00:00 UTC 2024"));
        assertEquals("value probation = 4", out.get(out.size() - 1));
        // After the save, a second trial period is refused. User 2 can then take the lock, which
        // shows user 1 no longer holds it.
        out = Script.more("op saveconfirm", "op revisenewbo", "user 2", "op reviseedit");
        assertTrue(out.contains("notification error: 已有试用期信息，不允许新增。"));
        assertTrue(out.contains("mutex hspm_revtrialperiod/9000000002/revise taken by user 2"));
    }

    /**
     * Stored entry date 2023-02-13 with probation 3 and regular date 2023-05-13. Raising probation
     * to 6 gives 2023-08-13, six months after the entry date, as the second-to-last line.
     */
    @Test
    void aStoredTrialPeriodsProbationChangeRecomputesTheRegularDate() throws Exception {
        List<String> out = Script.run(EMPLOYEE, version("hrpi_trialperiod", 9000000301L, ",\"entrydate\":\"2023-02-13\",\"probation\":3,\"probationunit\":\"1\",\"preregulardate\":\"2023-05-13\""),
                page("hrpi_trialperiod", "hspm_revtrialperiod", "试用期", true), "focus page2", "op reviseedit", "set probation 6");
        assertEquals("value preregulardate = Sun Aug 13 00:00:00 UTC 2023", out.get(out.size() - 2));
    }

    /**
     * Job 9000000551 brings grade scheme 501, level scheme 511, sequence 562, and class name
     * 技术_开发, with the parent before the child. The grade picker lists only 521 and 522, its
     * low-to-high range, so 523 is left out. Job 9000000552 has no range, so the form shows a tip
     * and disables jobgrade; picking 551 again enables it.
     */
    @Test
    void aJobBringsItsGradeAndLevelRangeAndClassAndLimitsTheGradePicker() throws Exception {
        List<String> out = Script.run(EMPLOYEE,
                "row hbjm_jobgrade {\"id\":9000000521,\"level\":1,\"jobgradescm\":{\"id\":9000000501}}",
                "row hbjm_jobgrade {\"id\":9000000522,\"level\":2,\"jobgradescm\":{\"id\":9000000501}}",
                "row hbjm_jobgrade {\"id\":9000000523,\"level\":3,\"jobgradescm\":{\"id\":9000000501}}",
                "row hbjm_joblevel {\"id\":9000000531,\"level\":1,\"joblevelscm\":{\"id\":9000000511}}",
                "row hbjm_jobclass {\"id\":9000000541,\"name\":\"技术\"}",
                "row hbjm_jobclass {\"id\":9000000542,\"name\":\"开发\",\"parent\":{\"id\":9000000541}}",
                "row hbjm_job {\"id\":9000000551,\"jobseq\":{\"id\":9000000562},\"jobclass\":{\"id\":9000000542},\"lowjobgrade\":{\"id\":9000000521},"
                        + "\"highjobgrade\":{\"id\":9000000522},\"lowjoblevel\":{\"id\":9000000531}}",
                "row hbjm_job {\"id\":9000000552}",
                page("hrpi_empjobrel", "hspm_revempjobrel", "职级职等", true), "focus page2", "set job 9000000551", "click jobgrade", "set job 9000000552");
        assertTrue(out.contains("value jobgradescm = {id=9000000501}"));
        assertTrue(out.contains("value joblevelscm = {id=9000000511}"));
        assertTrue(out.contains("value jobseq = {id=9000000562}"));
        assertTrue(out.contains("value jobclasslongname = 技术_开发"));
        assertTrue(out.contains("control jobgrade f7 list [9000000521, 9000000522]"));
        assertTrue(out.contains("notification tip: 建议前往”组织发展云-职位管理“维护职级职等信息。"));
        assertTrue(out.contains("control jobgrade enable=false"));
        assertTrue(Script.more("set job 9000000551").contains("control jobgrade enable=true"));
    }

    /**
     * The service lengths fit one year from 2020-01-01 to the stored 2021-01-01 plus the
     * adjustment: 1 + 0.5 = 1.50 and 1 + 1.5 = 2.50. Moving the start to 2020-07-02 leaves about
     * half a year, and 0.5 + 1.5 = 2.00. While type 601 is set, the status picker lists only 621,
     * the one status linked to that type. Switching to type 602 clears the status, and status 622
     * then brings period 612.
     */
    @Test
    void serviceLengthFollowsTheAdjustmentAndAStatusBringsItsLabourRelationType() throws Exception {
        List<String> out = Script.run(EMPLOYEE, "row hbss_laborreltype {\"id\":9000000601}", "row hbss_laborreltype {\"id\":9000000602}",
                "row hbss_laborrelstatus {\"id\":9000000621,\"laborreltype\":[{\"fbasedataid\":{\"id\":9000000601}}],\"labrelstatusprd\":{\"id\":9000000611}}",
                "row hbss_laborrelstatus {\"id\":9000000622,\"laborreltype\":[{\"fbasedataid\":{\"id\":9000000602}}],\"labrelstatusprd\":{\"id\":9000000612}}",
                version("hrpi_empentrel", 9000000701L, ",\"enddate\":\"2021-01-01\",\"initstatus\":\"2\",\"adjustlength\":0.5,\"laborreltype\":{\"id\":9000000601},\"laborrelstatus\":{\"id\":9000000621}"),
                page("hrpi_empentrel", "hspm_revempentrel", "用工信息", false), "focus page2", "op reviseedit", "set adjustlength 1.5",
                "click laborrelstatus", "set laborreltype 9000000602", "set laborrelstatus 9000000622");
        assertTrue(out.contains("value servicelength = 1.50"));
        assertTrue(out.contains("value servicelength = 2.50"));
        assertTrue(out.contains("control laborrelstatus f7 list [9000000621]"));
        assertTrue(out.contains("value laborrelstatus = null"));
        assertEquals("value labrelstatusprd = {id=9000000612}", out.get(out.size() - 1));
        // Status 623 is linked to both types, so picking it keeps type 602 instead of replacing
        // it.
        Script.more("row hbss_laborrelstatus {\"id\":9000000623,\"laborreltype\":[{\"fbasedataid\":{\"id\":9000000601}},{\"fbasedataid\":{\"id\":9000000602}}]}",
                "set laborrelstatus 9000000623");
        assertEquals(9000000602L, Host.get().top().getModel().getDataEntity().getLong("laborreltype.id"));
        assertEquals(9000000623L, Host.get().top().getModel().getDataEntity().getLong("laborrelstatus.id"));
        assertTrue(Script.more("set startdate 2020-07-02").contains("value servicelength = 2.00"));
    }

    /**
     * The employee is cleared on the form, yet the saved version (row index 1, after the seeded
     * one) still belongs to 9000000001 and is current.
     */
    @Test
    void theEmployeeAndPersonOfThePageAreWrittenBeforeTheSave() throws Exception {
        Script.run(EMPLOYEE, version("hrpi_contrworkloc", 9000000801L, ""), page("hrpi_contrworkloc", "hspm_revcontrworkloc", "协议工作地", false),
                "focus page2", "op reviseedit", "set employee null", "set enddate 2030-12-31", "op revisesave");
        DynamicObject saved = Host.get().store().find("hrpi_contrworkloc", null).get(1);
        assertEquals(9000000001L, saved.getLong("employee.id"));
        assertEquals("1", saved.getString("datastatus"));
    }

    /**
     * The stored description is cleared and saved; the new current version holds null for it.
     */
    @Test
    void clearingAStoredTextFieldSavesANewVersionWithItEmpty() throws Exception {
        Script.run(EMPLOYEE, version("hrpi_baselocation", 9000000601L, ",\"description\":\"总部\""), page("hrpi_baselocation", "hspm_revbaselocation", "常驻工作地", false),
                "focus page2", "op reviseedit", "set description null", "op revisesave");
        DynamicObject saved = Host.get().store().find("hrpi_baselocation", null).get(1);
        assertEquals("1", saved.getString("datastatus"));
        assertNull(saved.get("description"));
    }

    /**
     * The caption is the group name plus a fixed suffix. The list filters on person and base
     * entity and is ordered newest first, so one save gives 1 row. modifier and modifytime are
     * pinned for hrpi_baselocation, but the hrpi_empjobrel log shows the same columns unpinned.
     */
    @Test
    void theReviseLogListsThePersonsRevisionsWithItsPinnedColumns() throws Exception {
        List<String> out = Script.run(EMPLOYEE, version("hrpi_baselocation", 9000000601L, ""), page("hrpi_baselocation", "hspm_revbaselocation", "常驻工作地", false),
                "focus page2", "op reviseedit", "set enddate 2030-12-31", "op revisesave", "op reviselog");
        assertTrue(out.contains("caption 常驻工作地修订日志"));
        assertTrue(out.contains("list columns modifier(fixed), modifytime(fixed), revisetype, changefields, revisereason, hisid, noticestatus"));
        assertTrue(out.contains("list hspm_revbaselocationlog filter [person = 9000000002, baseentityname = hrpi_baselocation] order modifytime desc: 1 rows"));
        out = Script.run(EMPLOYEE, version("hrpi_empjobrel", 9000000101L, ""), page("hrpi_empjobrel", "hspm_revempjobrel", "职级职等", false), "op reviselog");
        assertTrue(out.contains("list columns modifier, modifytime, revisetype, changefields, revisereason, hisid, noticestatus"));
    }

    /**
     * A copied job with the same id 1 counts as the same reference, and level 2 against 2.0 counts
     * as equal. compareBoBaseDataCol matches version id 2 with boid 1 to job 1, and it returns
     * false against null.
     */
    @Test
    void comparingCountsReferencesByIdAndVersionedBaseDataByBusinessObject() {
        DynamicObject before = new DynamicObject(new DynamicObjectType("hrpi_empjobrel"));
        DynamicObject after = new DynamicObject(new DynamicObjectType("hrpi_empjobrel"));
        DynamicObject job = new DynamicObject(new DynamicObjectType("hbjm_job"));
        job.set("id", 1L);
        before.set("job", job);
        after.set("job", job.copy());
        before.set("level", 2);
        after.set("level", 2.0);
        assertTrue(DynamicConvertUtils.getCompareResult(new DynamicProperty("job"), before, after).isSame());
        assertTrue(DynamicConvertUtils.getCompareResult(new DynamicProperty("level"), before, after).isSame());
        DynamicObject version2 = job.copy();
        version2.set("id", 2L);
        version2.set("boid", 1L);
        assertTrue(DynamicConvertUtils.compareBoBaseDataCol(job, version2));
        assertFalse(DynamicConvertUtils.compareBoBaseDataCol(job, null));
    }
}
