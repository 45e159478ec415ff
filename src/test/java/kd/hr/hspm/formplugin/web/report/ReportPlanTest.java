/*
 * Tests the employee report plan. It covers the plan list, the configuration page whose field tree
 * feeds two entries kept row for row in step (detailshowentity and showentity), and what a save
 * writes to hspm_reportlinkinfo. Name and empnumber are default fields: a new plan starts with
 * them, and they cannot be unchecked. The last test calls EmpReportHelper directly for field
 * lookup, filter grid captions, row counting and the admin-organisation permission filter.
 */
package kd.hr.hspm.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.hr.hspm.formplugin.web.report.helper.EmpReportHelper;

class ReportPlanTest {
    /**
     * A new employee plan, opened as a form rather than a list.
     */
    private static final String NEW_PLAN = "open hspm_reportplanconfig {\"list\":false,\"customParams\":{\"type\":\"emp\",\"op_type\":\"new\"}}";

    /**
     * The detail rows of the page on top.
     */
    private static DynamicObjectCollection detail() {
        return Host.get().top().getModel().getEntryEntity("detailshowentity");
    }

    private static List<String> nodes(String entry, String field) {
        return Host.get().top().getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void planListOpensTheConfigurationNewOrForTheLinkedRowAndRefreshesOnClose() throws Exception {
        Script.run("row hspm_reportplanconfig {\"id\":12,\"name\":\"新员工名单\",\"type\":\"emp\"}",
                "open hspm_reportplanconfig");
        // Add opens the configuration as a modal new page with type emp; closing it refreshes the
        // list.
        List<String> out = Script.more("click add_vector", "close");
        assertTrue(out.contains("form shown hspm_reportplanconfig page=page2 style=Modal status=ADDNEW params={\"op_type\":\"new\",\"type\":\"emp\"}"));
        assertTrue(out.contains("list hspm_reportplanconfig filter []: 1 rows"));
        out = Script.more("select 12", "hyperlink name");
        // The name hyperlink opens the linked plan for modify with its id, seen in the third
        // printed line.
        assertTrue(out.get(2).endsWith("params={\"op_type\":\"modify\",\"id\":12,\"type\":\"emp\"}"));
        assertEquals(12L, Host.get().top().getModel().getDataEntity().getPkValue());
    }

    @Test
    void displayPageChecksDefaultsAndSavesTheFieldsToTheLinkInfoPage() throws Exception {
        // Checking adminorg.name adds it after the two default fields.
        Script.run(NEW_PLAN, "check treeviewap adminorg.name", "op save");
        assertEquals(List.of("name", "empnumber", "adminorg.name"), nodes("detailshowentity", "shownodeid"));
        assertEquals(List.of("name", "empnumber", "adminorg.name"), nodes("showentity", "shownodeid1"));
        List<DynamicObject> links = Host.get().store().find("hspm_reportlinkinfo", null);
        // Each shown field becomes one link row, in order, with the field path as its alias.
        assertEquals("adminorg.name", links.get(2).getString("fieldalias"));
        List<String> out = Script.more("close", "open hspm_reportplanconfig", "select " + links.get(0).get("plan"), "hyperlink name");
        // Reopening the saved plan checks its stored fields in the tree again.
        assertTrue(out.contains("control treeviewap checked [name, empnumber, adminorg.name]"));
        OperateOption option = OperateOption.create();
        // The refresh operation names hspm_reportquery as the report page through the operate
        // option.
        Host.get().top().invokeOperation("refresh", option);
        assertEquals("hspm_reportquery", option.getVariableValue("reportpage", null));
    }

    @Test
    void treeGroupsFieldsUnderTheirEntityAndStripsItsNameInEveryLanguage() throws Exception {
        List<String> out = Script.run(NEW_PLAN, "check treeviewap adminorg.structlongnumber");
        // Fields hang under their entity node, each node with a count: main, person and adminorg
        // sit under the root billheadnode.
        assertTrue(out.contains("control treeviewap tree (billheadnode)[人事业务档案(3个)(main)[姓名(name), 工号(empnumber), "
                + "档案状态(businessstatus)], 人员(2个)(person)[性别(person.gender), 出生日期(person.birthday)], "
                + "行政组织(2个)(adminorg)[名称(adminorg.name), 长编码(adminorg.structlongnumber)]]"));
        // The display alias of adminorg.structlongnumber holds just the field's name in both
        // languages, with no entity name.
        Map<String, String> alias = new HashMap<>(detail().get(2).getLocaleString("displayalias"));
        assertEquals(Map.of("zh_CN", "长编码", "en_US", "Long number"), alias);
    }

    @Test
    void checkingAndUncheckingKeepsBothEntriesInStepAndDefaultsStay() throws Exception {
        // Checking an entity node adds all of its fields.
        Script.run(NEW_PLAN, "check treeviewap person", "check treeviewap adminorg.name");
        assertEquals(List.of("name", "empnumber", "person.gender", "person.birthday", "adminorg.name"), nodes("showentity", "shownodeid1"));
        // Unchecking person removes its two fields; unchecking empnumber and main is refused
        // because of the defaults, which gives two tips and a total of 3.
        List<String> out = Script.more("check treeviewap person false", "check treeviewap empnumber false", "check treeviewap main false");
        assertEquals(List.of("name", "empnumber", "adminorg.name"), nodes("detailshowentity", "shownodeid"));
        assertEquals(nodes("detailshowentity", "shownodeid"), nodes("showentity", "shownodeid1"));
        assertEquals(2, out.stream().filter("notification tip: 默认字段不可移除。"::equals).count());
        assertTrue(out.contains("control lbltotal text 3"));
    }

    @Test
    void checkingTheRootAddsEveryFieldOnce() throws Exception {
        // Checking the root adds all seven fields once, without doubling the defaults.
        List<String> out = Script.run(NEW_PLAN, "check treeviewap billheadnode");
        assertEquals(List.of("name", "empnumber", "businessstatus", "person.gender", "person.birthday", "adminorg.name",
                "adminorg.structlongnumber"), nodes("detailshowentity", "shownodeid"));
        assertEquals(nodes("detailshowentity", "shownodeid"), nodes("showentity", "shownodeid1"));
        assertTrue(out.contains("control lbltotal text 7"));
    }

    @Test
    void aRefusedUncheckOfTheDefaultsParentKeepsItsFieldsThroughTheNextUncheckAndSave() throws Exception {
        // The refused uncheck of main must not drop name and empnumber when birthday is unchecked
        // next, so the save writes three link rows.
        Script.run(NEW_PLAN, "check treeviewap person", "check treeviewap main false", "check treeviewap person.birthday false", "op save");
        assertEquals(List.of("name", "empnumber", "person.gender"), Host.get().store().find("hspm_reportlinkinfo", null).stream()
                .map(r -> r.getString("fieldalias")).collect(Collectors.toList()));
    }

    @Test
    void enterStepsThroughTheMatchesThenStartsOver() throws Exception {
        Script.run(NEW_PLAN);
        // The search keeps its place between presses: name, then adminorg.name, then the finished
        // tip, then back to name; a term with no match gives the not-found tip.
        List<String> out = Script.more("enter searchap 名", "enter searchap 名", "enter searchap 名", "enter searchap 名", "enter searchap 职级");
        List<String> focus = out.stream().filter(l -> l.startsWith("control treeviewap focus") || l.startsWith("notification")).collect(Collectors.toList());
        assertEquals(List.of("control treeviewap focus name", "control treeviewap focus adminorg.name", "notification tip: 已完成搜索",
                "control treeviewap focus name", "notification tip: 已完成搜索,没有找到搜索项"), focus);
    }

    @Test
    void noSortZeroesTheSortNumberAndADuplicateAliasIsTold() throws Exception {
        // Sort numbers 3 and 5 go to rows 1 and 2.
        Script.run(NEW_PLAN, "check treeviewap adminorg.name", "set sortnum 3 1", "set sortnum 5 2");
        // Sort rule 0 on row 1 clears its number to 0 and rule 1 keeps row 2 at 5; alias 姓名 on row
        // 2 repeats row 0's and draws one tip, while 部门 draws none.
        List<String> out = Script.more("set sortrule 0 1", "set sortrule 1 2", "set displayalias 姓名 2", "set displayalias 部门 2");
        assertEquals(0, detail().get(1).getInt("sortnum"));
        assertEquals(5, detail().get(2).getInt("sortnum"));
        assertEquals(1, out.stream().filter("notification tip: 姓名显示名称重复。"::equals).count());
        assertFalse(out.stream().anyMatch(l -> l.contains("部门显示名称重复")));
    }

    @Test
    void reportHelperReadsFieldsCaptionsRowCountAndOrgPermission() throws Exception {
        Script.run(NEW_PLAN, "set displayalias 员工姓名 0", "op save");
        Object plan = Host.get().top().getModel().getDataEntity().getPkValue();
        // A prefixed field found in the map resolves to that entity's field key, birthday; a bare
        // field resolves to hspm_ermanfile.
        assertEquals("birthday", EmpReportHelper.getFieldItem(Map.of("nontsprop", "hrpi_pernontsprop"), "nontsprop.birthday", new HashMap<>()).getItem2().getKey());
        assertEquals("hspm_ermanfile", EmpReportHelper.getFieldItem(Map.of(), "name", new HashMap<>()).getItem1());
        FilterGrid grid = new FilterGrid();
        grid.setEntityNumber("hspm_reportquery");
        EmpReportHelper.setFilterFields("hspm_reportquery", grid);
        // The grid captions come from the saved plan: the alias typed here for name, and entity
        // plus field name for gender.
        EmpReportHelper.getFilterGrid(grid, (Long) plan);
        assertEquals("员工姓名", grid.getFilterColumns().get(0).get("fieldCaption"));
        assertEquals("人员.性别", grid.getFilterColumns().get(3).get("fieldCaption"));

        // Organisations 10 and 11 share the long-number prefix L10; organisation 20 does not.
        Script.more("row hrpi_empposorgrel {\"id\":1,\"adminorg\":{\"id\":10,\"structlongnumber\":\"L10\"}}",
                "row hrpi_empposorgrel {\"id\":2,\"adminorg\":{\"id\":11,\"structlongnumber\":\"L10!11\"}}",
                "row hrpi_empposorgrel {\"id\":3,\"adminorg\":{\"id\":20,\"structlongnumber\":\"L20\"}}");
        List<QFilter> filters = new ArrayList<>();
        // Only some callers get the permission filter: click adds nothing, and neither does
        // loadData, even with a permission on org 10.
        EmpReportHelper.addAdminOrgFilter("click", filters, "adminorg.structlongnumber", "adminorg.id");
        assertTrue(filters.isEmpty());
        Script.more("row hrcs_adminorgperm {\"user\":1,\"org\":10,\"containssub\":true,\"longnumber\":\"L10\"}");
        EmpReportHelper.addAdminOrgFilter("loadData", filters, "adminorg.structlongnumber", "adminorg.id");
        assertTrue(filters.isEmpty());
        // getLookUpList adds the filter, and with the permission on L10 including
        // sub-organisations, rows 1 and 2 match.
        EmpReportHelper.addAdminOrgFilter("getLookUpList", filters, "adminorg.structlongnumber", "adminorg.id");
        ReportList list = new ReportList();
        assertEquals(2, ((AbstractReportListModel) list.getReportModel()).query("hrpi_empposorgrel", filters).size());
        assertEquals(2, EmpReportHelper.getRowCount(list));
        // User 2 holds org 20 without sub-organisations, so only row 3 matches.
        Script.more("user 2", "row hrcs_adminorgperm {\"user\":2,\"org\":20,\"containssub\":false,\"longnumber\":\"L20\"}");
        filters.clear();
        EmpReportHelper.addAdminOrgFilter("setItemByNumber", filters, "adminorg.structlongnumber", "adminorg.id");
        assertEquals(List.of(3L), Host.get().store().find("hrpi_empposorgrel", filters.toArray(new QFilter[0])).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // An unknown field gives no field item.
        assertNull(EmpReportHelper.getFieldItem(Map.of(), "nosuchfield", new HashMap<>()).getItem2());
    }
}
