/*
 * Drives the attachment naming-rule editor. Each entry row is a segment, and its attributetype
 * decides which field is shown: the fixed value, the attribute picker with its format, or the
 * custom value. The example field joins the segment values with the split sign. Tests check the
 * built example, what is saved, how rows are laid out and what the pickers return. `model` reads
 * the page currently on top.
 */
package kd.hr.hspm.formplugin.web.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

class AttachNameRuleEditPluginTest {

    private static IDataModel model() {
        return Host.get().top().getModel();
    }

    @Test
    void newRuleIsBuiltFromSegmentsAndSaved() throws Exception {
        // Segments are fixed "档案" on row 0, a type-2 attribute on row 1 whose picker returns
        // name/姓名, and a type-4 custom "01" on row 2. Joined by "_", they give "档案_姓名_01".
        List<String> out = Script.run("open hspm_attachnamerule",
                "set splitsign _",
                "set fixval 档案 0",
                "click addcard",
                "set attributetype 2 1",
                "click valueatributeshow",
                "close {\"value\":\"name\",\"text\":\"姓名\"}",
                "click addcard",
                "set attributetype 4 2",
                "set customval 01 2",
                "op save");
        assertTrue(out.contains("control splitsign items [_=_, -=-, #=#]"));
        assertTrue(out.contains("form shown hspm_namerulefield page=page2 style=Modal status=ADDNEW params={\"attributetype\":\"2\"}"));
        List<DynamicObject> rules = Host.get().store().find("hspm_attachnamerule", null);
        assertEquals(1, rules.size());
        DynamicObject rule = rules.get(0);
        assertEquals("档案_姓名_01", rule.getString("example"));
        // Row 0's type was never set yet is saved as "1", the type that holds a fixed value.
        assertEquals("1", rule.getDynamicObjectCollection("entryentity").get(0).getString("attributetype"));
        assertEquals("name", rule.getDynamicObjectCollection("entryentity").get(1).getString("valueatribute"));
        // seq is one-based, so the third row holds 3.
        assertEquals(3, rule.getDynamicObjectCollection("entryentity").get(2).getInt("seq"));
    }

    @Test
    void changingTheTypeClearsTheRowAndLaysItOutAgain() throws Exception {
        // Switching row 0 to type 3 clears its fixed value and empties the example. The last three
        // lines lay the row out again: fixed value hidden, picker and format shown, custom value
        // hidden.
        List<String> out = Script.run("open hspm_attachnamerule", "set fixval 档案 0", "set attributetype 3 0");
        assertNull(model().getValue("fixval", 0));
        assertEquals("", model().getValue("example"));
        int last = out.size();
        assertEquals(List.of("control entryentity row 0 [fixval] visible=false",
                "control entryentity row 0 [valueatributeshow, format] visible=true",
                "control entryentity row 0 [customval] visible=false"), out.subList(last - 3, last));
    }

    @Test
    void aValueWithBangIsReportedButKept() throws Exception {
        // A "!" raises an error notification, but the value is kept and still feeds the example.
        List<String> out = Script.run("open hspm_attachnamerule", "set fixval A!B 0");
        assertTrue(out.contains("notification error: 附件命名规则中不可包含符号“!”"));
        assertEquals("A!B", model().getValue("fixval", 0));
        assertEquals("A!B", model().getValue("example"));
    }

    @Test
    void statusChangesLeaveTheExampleAlone() throws Exception {
        Script.run("open hspm_attachnamerule", "set fixval A 0");
        model().getDataEntity().set("example", "edited");
        // Changing status does not rebuild the example; changing the split sign does, which gives
        // back "A" from the single segment.
        Script.more("set status C");
        assertEquals("edited", model().getValue("example"));
        Script.more("set splitsign -");
        assertEquals("A", model().getValue("example"));
    }

    @Test
    void deletingARowRenumbersAndRebuildsTheExample() throws Exception {
        // Deleting the middle of A, B and C leaves "A-C" and renumbers the remaining second row to
        // seq 2.
        Script.run("open hspm_attachnamerule", "set splitsign -", "set fixval A 0", "click addcard", "set fixval B 1",
                "click addcard", "set fixval C 2", "rowclick entryentity 1", "click delcard");
        assertEquals("A-C", model().getValue("example"));
        assertEquals(2, model().getValue("seq", 1));
    }

    @Test
    void pickersApplyOnlyWhatTheyReturn() throws Exception {
        // Closing the format picker with no data leaves format null; returning {"value":"upper"}
        // sets only format and leaves valueatribute untouched.
        List<String> out = Script.run("open hspm_attachnamerule", "set attributetype 2 0", "click format", "close");
        assertTrue(out.contains("closed hspm_nameruleformat page=page2"));
        assertNull(model().getValue("format", 0));
        Script.more("click format", "close {\"value\":\"upper\"}");
        assertEquals("upper", model().getValue("format", 0));
        assertNull(model().getValue("valueatribute", 0));
    }

    @Test
    void aSavedRuleIsLaidOutByItsStoredTypes() throws Exception {
        // Opening a stored rule with type-2 and type-4 rows lays each row out by its type and
        // writes no values.
        List<String> out = Script.run("row hspm_attachnamerule {\"id\":7,\"splitsign\":\"_\",\"entryentity\":["
                        + "{\"attributetype\":\"2\",\"valueatribute\":\"number\",\"valueatributeshow\":\"工号\"},"
                        + "{\"attributetype\":\"4\",\"customval\":\"x\"}]}",
                "open hspm_attachnamerule {\"pkId\":7}");
        assertTrue(out.contains("control entryentity row 0 [valueatributeshow, format] visible=true"));
        assertTrue(out.contains("control entryentity row 1 [customval] visible=true"));
        assertFalse(out.stream().anyMatch(line -> line.startsWith("value ")));
    }
}
