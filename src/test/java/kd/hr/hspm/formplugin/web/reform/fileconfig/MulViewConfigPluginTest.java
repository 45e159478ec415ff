/*
 * Configures file views on hspm_fileview, with file type 5A1 picked from a small file-page tree,
 * and checks the head fields, the information groups, their tab field entries and what a save
 * stores. withGroups adds groups through the group picker by row index. Picker row 0 is basic
 * information, 1 contact, 2 education and 3 hobbies, as the tree and the messages show. Selecting
 * a node of mainareatree, keyed as form#entity, loads that group's fields into tabtextentry,
 * tabattachentry and tabimgentry. The last test saves a view and follows it into the employee's
 * contact page.
 */
package kd.hr.hspm.formplugin.web.reform.fileconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

class MulViewConfigPluginTest {
    /**
     * 9ZZ hangs under 8XX, which is not a row here, so it sits outside the tree of root
     * 4KT6EW7AS18S.
     */
    private static final String[] SETUP = {
        "row hspm_filepageinfo {\"id\":\"4KT6EW7AS18S\",\"number\":\"hspm_filetyperoot\",\"parentid\":\"0\"}",
        "row hspm_filepageinfo {\"id\":\"4KVYSVDCOWNP\",\"number\":\"hspm_myermanfilereform\",\"parentid\":\"4KT6EW7AS18S\"}",
        "row hspm_filepageinfo {\"id\":\"5A1\",\"number\":\"hspm_ermanfilereform\",\"parentid\":\"4KT6EW7AS18S\"}",
        "row hspm_filepageinfo {\"id\":\"9ZZ\",\"number\":\"hspm_other\",\"parentid\":\"8XX\"}",
        "open hspm_fileview", "f7 filepageinfo 5A1"};
    private static final String EDU = "node mainareatree hspm_pereduexp_pref#hrpi_pereduexp";

    /**
     * The model of the page on top, that is, whichever form the last command left open.
     */
    private static IDataModel model() {
        return Host.get().top().getModel();
    }

    /**
     * The given field of every row of an entry, in row order.
     */
    private static List<String> column(String entry, String field) {
        return model().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /** The setup, then info groups of these rows of the group picker. */
    private static List<String> withGroups(String rows, String... more) throws Exception {
        // Plays the setup, picks the given picker rows, confirms them, and returns only what the
        // extra commands print.
        Script.run(SETUP);
        Script.more("click addgroup", "rows entryentity " + rows, "click btnok");
        return Script.more(more);
    }

    @Test
    void newRecordSeedsTheHeadAndSavesItsGroupsPerCategory() throws Exception {
        // Picker rows 0 and 2 add basic information and education.
        List<String> out = withGroups("0,2", "op save");
        DynamicObject saved = Host.get().store().find("hspm_fileview", null).get(0);
        // A new view is seeded with seven head fields, the same ones that the delete test finds
        // undeletable.
        assertEquals(List.of("headsculpture", "name", "number", "gender", "depimg", "superimg", "businessstatus"),
                saved.getDynamicObjectCollection("headentity").stream().map(r -> r.getString("headfieldnumber")).collect(Collectors.toList()));
        assertEquals("C", saved.getString("status"));
        assertNotNull(saved.get("modifytime"));
        // Group entries follow the main groups in order, so index 1 is education; its fields keep
        // their text or attach category.
        DynamicObject edu = saved.getDynamicObjectCollection("groupentity").get(1);
        assertEquals(List.of("text", "text", "attach"), edu.getDynamicObjectCollection("fieldentity").stream()
                .map(r -> r.getString("category")).collect(Collectors.toList()));
        // Each group node shows its field count and the root sums them: 3 plus 3 gives 6.
        assertTrue(out.contains("control mainareatree tree 全部信息组(6) (root)[基本信息(3) (hspm_pernontsprop_pref#hrpi_pernontsprop), "
                + "教育经历(3) (hspm_pereduexp_pref#hrpi_pereduexp)]"));
        // The root row comes after the added groups in maingroupentity.
        assertEquals(List.of("hrpi_pernontsprop", "hrpi_pereduexp", "root"), column("maingroupentity", "maingroupnumber"));
    }

    @Test
    void aNewViewSavedTwiceKeepsOneHead() throws Exception {
        withGroups("0,2", "op save", "op save");
        // The head is seeded once, so after a second save there are still seven head rows, not
        // fourteen.
        assertEquals(7, Host.get().store().find("hspm_fileview", null).get(0).getDynamicObjectCollection("headentity").size());
    }

    @Test
    void eachTabOfANewGroupGetsItsOwnRequiredFields() throws Exception {
        withGroups("2", EDU);
        // Selecting education fills its tabs with their required fields: two text fields and one
        // attachment flagged as required by the system.
        assertEquals(List.of("school", "education"), column("tabtextentry", "tabtextfieldnumber"));
        assertEquals(List.of("diploma"), column("tabattachentry", "tabattachfieldnumber"));
        assertEquals("true", model().getEntryEntity("tabattachentry").get(0).getString("tabattachisrequiredsys"));
    }

    @Test
    void fieldPickerListsTheFreeFieldsAndReturnsTheChosenOnes() throws Exception {
        Script.run(SETUP);
        Script.more("click tabheadnew");
        // The head field picker lists only the fields not yet in the head.
        assertEquals(List.of("email", "phone", "adminorg"), column("entryentity", "fieldnumber"));
        Script.more("rows entryentity 0,2", "click btnok");
        // Chosen rows 0 and 2 are appended after the seven seeded head fields, at indexes 7 and 8.
        assertEquals(List.of("email", "adminorg"), column("headentity", "headfieldnumber").subList(7, 9));
        // The image tab of education offers degreeimg as its only free field.
        withGroups("2", EDU, "tab maintab tabimg", "click mainlbladdfield");
        assertEquals(List.of("degreeimg"), column("entryentity", "fieldnumber"));
        Script.more("rows entryentity 0", "click btnok");
        assertEquals(List.of("degreeimg"), column("tabimgentry", "tabimgfieldnumber"));
    }

    @Test
    void groupPickerReadsBothFormsAndLeavesOutChosenGroups() throws Exception {
        // With employeeself set, the picker lists the groups again, and the basic information
        // group already chosen is left out.
        withGroups("0", "set employeeself true", "click addgroup");
        List<String> groups = column("entryentity", "number");
        assertEquals(List.of("hspm_percontact_pref", "hspm_pereduexp_pref", "hspm_perhobby_pref"), groups.subList(0, 3));
        assertEquals("hspm_perfamily_pref", groups.get(groups.size() - 1));
        // The last group, family, is listed with its source entity.
        assertEquals("hrpi_perfamily", column("entryentity", "sourcenumber").get(groups.size() - 1));
    }

    @Test
    void renameNeedsANewNameThatNoOtherGroupHas() throws Exception {
        withGroups("0,1", "node mainareatree hspm_percontact_pref#hrpi_percontact", "click editgroup");
        // An empty name and the unchanged name both get the confirm tip, so the tip appears twice.
        List<String> out = Script.more("set maingroupname \"\"", "click btnok", "set maingroupname 联系方式", "click btnok");
        assertEquals(2, out.stream().filter("notification tip: 请确认修改信息组名称。"::equals).count());
        out = Script.more("set maingroupname 基本信息", "click btnok");
        assertTrue(out.contains("notification tip: 该名字的信息组已经存在。"));
        Script.more("click editgroup", "set maingroupname 通讯方式", "click btnok");
        assertEquals(List.of("全部信息组", "基本信息", "通讯方式"), column("maingroupentity", "maingroupname"));
        // Only the name in the current language changes; the en_US name stays as it was.
        assertEquals("Contact", model().getEntryEntity("maingroupentity").get(2).getLocaleString("maingroupname").get("en_US"));
    }

    @Test
    void groupFieldsMoveUpDownTopAndBottomWithTheirSelection() throws Exception {
        // Adding major from the field picker appends it, giving school, education, major.
        withGroups("2", EDU, "click mainlbladdfield", "rows entryentity 0", "click btnok");
        // mainlblup moves the selection to the top and mainlbldown to the bottom, while
        // mainlblmoveup and mainlblmovedown move it one step; for example, major at index 2 goes
        // to index 0, then one step down to index 1.
        Script.more("rows tabtextentry 2", "click mainlblup");
        assertEquals(List.of("major", "school", "education"), column("tabtextentry", "tabtextfieldnumber"));
        Script.more("click mainlblmovedown");
        assertEquals(List.of("school", "major", "education"), column("tabtextentry", "tabtextfieldnumber"));
        // The selection of rows 0 and 1 (school, major) goes to the bottom together, then one step
        // up, and keeps its order.
        Script.more("rows tabtextentry 0,1", "click mainlbldown");
        assertEquals(List.of("education", "school", "major"), column("tabtextentry", "tabtextfieldnumber"));
        Script.more("click mainlblmoveup");
        assertEquals(List.of("school", "major", "education"), column("tabtextentry", "tabtextfieldnumber"));
        // On the root node fields cannot be moved, and the tip asks to move them within a
        // sub-group.
        List<String> out = Script.more("node mainareatree root", "rows tabtextentry 0", "click mainlblmoveup");
        assertTrue(out.contains("notification tip: 请在子组中移动字段顺序。"));
    }

    @Test
    void bulkFlagsSkipRequiredFieldsAndTouchOnlyEditableOnes() throws Exception {
        // The basic group gets a fourth, added field; row 0 is made editable and row 1 not
        // required before the bulk toggles.
        withGroups("0", "node mainareatree hspm_pernontsprop_pref#hrpi_pernontsprop", "click mainlbladdfield", "rows entryentity 0",
                "click btnok", "set tabtextisedit true 0", "set tabtextisrequired false 1");
        Script.more("set allmainisedit true", "set allmainisedit false", "set allmainisrequired true", "set allmainisaudit true");
        // After the toggles, row 0 keeps edit true and row 1 keeps required false, while every row
        // takes audit true and the group's all-audit flag is set.
        assertEquals(List.of("true", "false", "false", "false"), column("tabtextentry", "tabtextisedit"));
        assertEquals(List.of("true", "false", "true", "true"), column("tabtextentry", "tabtextisrequired"));
        assertEquals(List.of("true", "true", "true", "true"), column("tabtextentry", "tabtextisaudit"));
        assertEquals("true", model().getEntryEntity("maingroupentity").get(1).getString("mainallisaudit"));
    }

    @Test
    void deletesKeepMandatoryHeadFieldsAndRequiredGroupFields() throws Exception {
        // Deleting a seeded head field is refused with a tip naming the seven mandatory fields.
        List<String> out = withGroups("2", "rows headentity 0", "click tabheaddelete", "confirm headdeletefieldconfirm OK");
        assertTrue(out.contains("notification tip: “头像、姓名、工号、性别、直接上级、部门负责人、档案状态”不可操作删除。"));
        // Of the selected school and the added major, only major is deleted; school stays as a
        // required field.
        Script.more(EDU, "click mainlbladdfield", "rows entryentity 0", "click btnok", "rows tabtextentry 0,2",
                "click mainlbldeletefield", "confirm fielddeleteconfirm OK");
        assertEquals(List.of("school", "education"), column("tabtextentry", "tabtextfieldnumber"));
        // Deleting the group leaves only the root row.
        Script.more("click delgroup", "confirm delGroupCallBack OK");
        assertEquals(List.of("root"), column("maingroupentity", "maingroupnumber"));
    }

    @Test
    void saveRefusesNoGroupsEmptyGroupsAndSystemPresets() throws Exception {
        Script.run(SETUP);
        // Save is refused with no groups, with a group that has no fields, and for a system
        // preset; no view reaches the store.
        assertTrue(Script.more("op save").contains("notification error: 请配置档案主页区域的信息组。"));
        withGroups("3");
        assertTrue(Script.more("op save").contains("notification error: 档案主页区域的“兴趣爱好”信息组没有配置字段。"));
        withGroups("0", "set issyspreset true");
        assertTrue(Script.more("op save").contains("notification error: 无法编辑系统预置的方案。"));
        assertTrue(Host.get().store().find("hspm_fileview", null).isEmpty());
    }

    @Test
    void fileTypePickerShowsTheTypeAndItsChildrenAndAChangeWipesTheGroups() throws Exception {
        // The picker lists the current type's root and its children; 9ZZ lies outside that tree
        // and is refused.
        List<String> out = withGroups("0,1", "click filepageinfo", "f7 filepageinfo 9ZZ");
        assertTrue(out.contains("control filepageinfo f7 list [4KT6EW7AS18S, 4KVYSVDCOWNP, 5A1]"));
        assertTrue(out.contains("control filepageinfo f7 refused: not all of [9ZZ] are listed"));
        // Choosing another type resets the groups to the root alone.
        Script.more("f7 filepageinfo 4KVYSVDCOWNP");
        assertEquals(List.of("root"), column("maingroupentity", "maingroupnumber"));
    }

    @Test
    void theSavedViewIsWhatTheEmployeesPageShows() throws Exception {
        // configured and saved here, applied by the employee's contact page under the home (page3) that holds the view
        withGroups("1", "set employeeself true", "node mainareatree hspm_percontact_pref#hrpi_percontact",
                "set tabtextdisplayname 手机号码 0", "op save");
        long view = Host.get().store().find("hspm_fileview", null).get(0).getLong("id");
        // Home record 1 links the saved view to file 300; the contact page opened under page3 for
        // person 10 follows that view.
        List<String> out = Script.more("row hspm_myermanfilereform {\"id\":1,\"fileview\":{\"id\":" + view + "},\"ermanfile\":{\"id\":300}}",
                "open hspm_myermanfilereform {\"pkId\":1,\"cache\":{\"personId\":\"10\"}}",
                "open hspm_percontact_pref {\"status\":\"VIEW\",\"parent\":\"page3\",\"customParams\":{\"embedform_joinfieldvalue\":\"10\"}}");
        // Phone, the first contact field, shows as required under the display name set here, and
        // email is hidden.
        assertTrue(out.containsAll(List.of("control phone mustinput=true", "control phone metadata null(手机号码)", "control email visible=false")));
    }
}
