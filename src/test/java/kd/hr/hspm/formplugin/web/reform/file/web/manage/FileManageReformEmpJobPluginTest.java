/*
 * Exercises the job-level page of the management workbench on page3. The adjust action ends the
 * effective record the day before the new start and adds a transfer record. The new-record action
 * prefills from the primary position or the effective record and checks dates and level. The tests
 * also check pickers narrowed by business unit and change-action limits, and an edit that enables
 * only the description field. The results are read back through Host.get().store().
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;
import kd.bos.dataentity.entity.DynamicObject;

class FileManageReformEmpJobPluginTest {
    /**
     * Formats the date field as yyyy-MM-dd in the JVM's default time zone, so it can be compared
     * with plain strings.
     */
    private static String day(DynamicObject row, String field) {
        return new SimpleDateFormat("yyyy-MM-dd").format(row.getDate(field));
    }

    @Test
    void adjustClosesTheEffectiveRecordTheDayBeforeAndAddsATransfer() throws Exception {
        Workbench.open();
        DynamicObject effective = Host.get().store().get("hrpi_empjobrel", 7601L);
        effective.set("boid", 7601L); // the new record carries the effective one's boid
        Host.get().store().save(Host.get().table("hrpi_empjobrel"), effective);
        // On page3, adjust opens the job-level dialog in EDIT on the effective record, 7601.
        List<String> out = Script.more("focus page3", "op adjust");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hspm_empjobrel_reform") && l.contains("status=EDIT pk=7601")));
        Script.more("set startdate 2023-05-01", "set joblevel 92", "op do_save");
        DynamicObject old = Host.get().store().get("hrpi_empjobrel", 7601L);
        // The old record's businessstatus becomes "2". Its end date is the day before the new
        // start: 2023-05-01 minus one day gives 2023-04-30.
        assertEquals("2", old.getString("businessstatus"));
        assertEquals("2023-04-30", day(old, "enddate"));
        // Index 2 is the third stored row, after the two rows from the fixture.
        DynamicObject added = Host.get().store().find("hrpi_empjobrel", null).get(2);
        assertEquals("1/1", added.getString("businessstatus") + "/" + added.getString("iscurrentversion"));
        assertEquals(101240L, added.get("variationtype"));
        // The added record runs from the chosen start to the open end, 2999-12-31, with joblevel
        // 92.
        assertEquals("2023-05-01/2999-12-31/92", day(added, "startdate") + "/" + day(added, "enddate") + "/" + added.getLong("joblevel.id"));
    }

    @Test
    void adjustMustStartAfterTheEffectiveRecord() throws Exception {
        Workbench.open();
        // A start of 2019-01-01 is not after the effective record's start, so the save is refused.
        List<String> out = Script.more("focus page3", "op adjust", "set startdate 2019-01-01", "op do_save");
        assertTrue(out.contains("notification tip: 同一职位通道下，开始日期必须晚于上一段职级职等开始日期，请重新选择。"));
        // The count stays at the two rows from the fixture, so nothing was written.
        assertEquals(2, Host.get().store().find("hrpi_empjobrel", null).size());
    }

    @Test
    void newRecordStartsFromThePrimaryPositionAndChecksDatesAndLevel() throws Exception {
        // The fixture rows 7601 and 7602 are replaced by bare rows for person 1, so the new record
        // has no effective record to continue from.
        Workbench.open("row hrpi_empjobrel {\"id\":7601,\"person\":{\"id\":1}}", "row hrpi_empjobrel {\"id\":7602,\"person\":{\"id\":1}}");
        Script.more("focus page3");
        List<String> out = Script.more("op reformnew", "set enddate 2020-01-01");
        // The admin org is prefilled from the primary position. An end date of 2020-01-01 comes
        // before the start, which raises the end-date error at once.
        assertTrue(out.contains("value adminorg = {name=研发部, id=21}") && out.contains("notification error: 结束日期应晚于开始日期。"));
        out = Script.more("set startdate 2030-01-01", "op do_save");
        // A start in the future is refused on save.
        assertTrue(out.contains("notification error: 开始时间应早于当前日期。"));
        out = Script.more("set startdate 2019-06-01", "set hrbu 21", "set job 51", "set jobgrade null", "op do_save");
        // The job class long name is filled from job 51. With jobgrade null and no joblevel, the
        // save is refused.
        assertTrue(out.contains("value jobclasslongname = 研发类") && out.contains("notification error: 职级和职等不能同时为空。"));
        out = Script.more("set joblevel 91", "op do_save");
        // A successful save writes a change record in hpfs_chgrecord for hrpi_empjobrel with
        // chgmode 0.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("store write hpfs_chgrecord {entryentity=[{entity=hrpi_empjobrel, chgmode=0")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("list hrpi_empjobrel") && l.endsWith(": 1 rows")));
    }

    @Test
    void pickersFollowTheUnitTheJobsRangeAndTheActionsLimits() throws Exception {
        // Change action 9001 limits joblevel on hrpi_empjobrel to the range "92,93" with limittype
        // "0".
        Workbench.open("row hpfs_chgaction {\"id\":9001,\"chgentity\":\"hrpi_empjobrel\",\"fieldlimits\":[{\"entity\":\"hrpi_empjobrel\",\"field\":\"joblevel\",\"limittype\":\"0\",\"valrange\":\"92,93\"}]}");
        List<String> out = Script.more("focus page3", "op adjust", "click joblevel", "click job", "set hrbu 22", "click job");
        // The level picker offers only 92 within that range, and the job picker lists job 51 for
        // the starting unit.
        assertTrue(out.contains("control joblevel f7 list [92]") && out.contains("control job f7 list [51]"));
        // Setting hrbu to 22 clears the chosen job, and the picker then lists job 52.
        assertTrue(out.contains("value job = null") && out.contains("control job f7 list [52]"));
    }

    @Test
    void editLocksAllButTheDescriptionAndUpdatesTheRecordInPlace() throws Exception {
        Workbench.open();
        // do_edit on the selected row puts the dialog in EDIT with only the description enabled.
        List<String> out = Script.more("focus page3", "select 7601", "op do_edit");
        assertTrue(out.contains("status EDIT") && out.contains("control description enable=true") && out.contains("control job enable=false"));
        Script.more("set description 项目调整", "op do_save");
        assertEquals("项目调整", Host.get().store().get("hrpi_empjobrel", 7601L).getString("description"));
        assertEquals(3, Host.get().store().find("hrpi_empjobrel", null).size()); // 7601, its replaced version, 7602
    }

    @Test
    void newRecordContinuesTheEffectiveOneTheDayAfterItsEnd() throws Exception {
        // The effective record 7601 ends on 2022-12-31 and has job 51, created in org 21, under
        // hrbu 21.
        Workbench.open("row hrpi_empjobrel {\"id\":7601,\"employee\":{\"id\":3100000002},\"hrbu\":{\"id\":21},\"job\":{\"id\":51,"
            + "\"createorg\":{\"id\":21}},\"enddate\":\"2022-12-31\",\"businessstatus\":\"1\",\"iscurrentversion\":true}");
        Script.more("focus page3", "op reformnew");
        DynamicObject page = Host.get().top().getModel().getDataEntity();
        // The new record starts one day after that end, 2023-01-01, and copies job 51 and hrbu 21.
        assertEquals("2023-01-01/51/21", day(page, "startdate") + "/" + page.getLong("job.id") + "/" + page.getLong("hrbu.id"));
    }
}
