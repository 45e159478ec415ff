/*
 * Drives the batch upload wizard opened by the tree list's batchimport. Step one lists people,
 * either from the passed ids or added with the picker. Step two picks a naming rule and attachment
 * types, and finish builds a grid of every person times every type. Match splits each uploaded
 * file name by the rule and puts the file on its grid row. Startupload attaches the files through
 * a task and returns data to the list. `wizard` seeds the data, opens the wizard for rows 11 and
 * 12 and runs the given commands.
 */
package kd.hr.hspm.formplugin.web.attachment;

import static kd.hr.hspm.formplugin.web.attachment.AttachmentRows.DATA;
import static kd.hr.hspm.formplugin.web.attachment.AttachmentRows.TYPES;
import static kd.hr.hspm.formplugin.web.attachment.AttachmentRows.WIZARD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Script;

class UploadBatchPluginTest {
    private static List<String> wizard(String... more) throws Exception {
        Script.run(DATA);
        Script.more(WIZARD);
        return Script.more(more);
    }

    private static List<String> starting(List<String> out, String prefix) {
        return out.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    void stepOneListsThePeopleOfIdsAndAddsOthersWithThePicker() throws Exception {
        Script.run(DATA);
        List<String> out = Script.more(WIZARD);
        assertEquals(2, starting(out, "entry entryentity new row").size());
        // The picker refuses 502, and 503 is added as row 2; next then moves to the second-step
        // tab.
        assertTrue(Script.more("f7 ermanfilef7 502").contains("control ermanfilef7 f7 refused: not all of [502] are listed"));
        out = Script.more("f7 ermanfilef7 503", "op next");
        assertTrue(out.get(2).startsWith("entry entryentity new row 2 {ermanfile={id=503"));
        assertTrue(out.contains("control tabap active secondstep"));
    }

    @Test
    void nextNeedsAPersonAndNoIdsListNone() throws Exception {
        // Opened with no ids, the wizard lists nobody; next gives an error and stays on step one.
        List<String> out = Script.run("open hspm_attachmentupload", "op next");
        assertTrue(starting(out, "entry entryentity new row").isEmpty());
        assertTrue(out.contains("notification error: 请添加需要导入附件的人员。"));
        assertFalse(out.contains("control tabap active secondstep"));
    }

    @Test
    void theFirstRuleIsTheDefaultAndAPickedRuleIsCheckedAtOnce() throws Exception {
        Script.run(DATA);
        // Rule 61 is preset as the first rule.
        assertTrue(Script.more(WIZARD).stream().anyMatch(l -> l.startsWith("value namerule = {id=61")));
        // Picking rule 62 raises three errors in this order: no person number segment, no type
        // segment by name, and more than one custom segment. Picking 61 raises none.
        assertEquals(List.of("notification error: 命名规则未配置人员字段（工号），无法匹配，请重新选择。",
                        "notification error: 命名规则未配置标准附件类型字段，无法匹配，请重新选择。",
                        "notification error: 命名规则只能存在一个自定义字段，请重新选择。"),
                starting(Script.more("f7 namerule 62"), "notification"));
        assertTrue(starting(Script.more("f7 namerule 61"), "notification").isEmpty());
    }

    @Test
    void finishNeedsATypeAndBuildsPeopleTimesTypes() throws Exception {
        // Finish without types gives an error; with types 3 and 8 the rows run person by person,
        // each across both types.
        List<String> out = wizard("op next", "op finish");
        assertTrue(out.contains("notification error: 请添加需要导入附件的标准附件类型。"));
        out = Script.more("transfer transfercontainerap 3,8", "op finish");
        List<String> rows = starting(out, "entry entryentity3 new row").stream()
                .map(l -> l.replaceAll("^.*?name=(\\S+?), .*name=(\\S+?), id=\\d+}, seq=.*$", "$1×$2"))
                .collect(Collectors.toList());
        assertEquals(List.of("张三×身份证", "张三×证件照", "李四×身份证", "李四×证件照"), rows);
    }

    @Test
    void matchSplitsNamesByTheRuleAndSumsUpTheFailures() throws Exception {
        wizard(TYPES);
        // Under rule 61, only the first file matches a grid row. The summary counts 4 files, 1
        // matched and 3 failed, giving each failure's reason joined by " | ": person not found, no
        // grid row, and a name that does not fit the rule.
        List<String> out = Script.more("upload attachmentpanelap 张三_E001_身份证.jpg a", "upload attachmentpanelap 李四_E002_证件照.png b",
                "upload attachmentpanelap 王五_E003_身份证.jpg c", "upload attachmentpanelap 身份证.jpg d", "op match");
        assertEquals(1, starting(out, "value attachmentfield").size());
        assertTrue(starting(out, "value attachmentfield[0] = [{fbasedataid={").get(0).contains("name=张三_E001_身份证.jpg"));
        assertTrue(out.contains("message: 共4条数据，匹配成功1条，失败3条"
                + " | 附件名称：李四_E002_证件照.png，无法根据该唯一识别字段匹配到人员信息。"
                + " | 附件名称：王五_E003_身份证.jpg，无可匹配分录数据。"
                + " | 附件名称：身份证.jpg，不符合命名规则。"));
    }

    @Test
    void aFileNameWithoutAnExtensionIsMatchedToo() throws Exception {
        wizard(TYPES);
        // A name without an extension is split as a whole and still matches.
        List<String> out = Script.more("upload attachmentpanelap 张三_E001_身份证 a", "op match");
        assertTrue(starting(out, "value attachmentfield[0] = [{fbasedataid={").get(0).contains("name=张三_E001_身份证,"));
    }

    @Test
    void aPictureTypeHoldsOneFile() throws Exception {
        // Rule 63 adds a custom segment. Both photos for one person under the picture type fail,
        // while the card file matches.
        wizard("f7 namerule 63");
        Script.more(TYPES);
        List<String> out = Script.more("upload attachmentpanelap 张三_E001_证件照_1.png a", "upload attachmentpanelap 张三_E001_证件照_2.png b",
                "upload attachmentpanelap 张三_E001_身份证_1.jpg c", "op match");
        assertTrue(out.contains("control attachmentfield postBack []"));
        assertTrue(out.contains("message: 共3条数据，匹配成功1条，失败2条 | 附件名称：张三_E001_证件照_1.png，图片类只允许上传一张。"
                + " | 附件名称：张三_E001_证件照_2.png，图片类只允许上传一张。"));
    }

    @Test
    void uploadConfirmsUnmatchedFilesThenAttachesThroughTheTaskAndReturns() throws Exception {
        wizard(TYPES);
        Script.more("upload attachmentpanelap 张三_E001_身份证.jpg a", "upload attachmentpanelap 张三_E001_证件照.png b",
                "upload attachmentpanelap 身份证.jpg c", "op match");
        // One of the three files is unmatched, so startupload first asks for OK/Cancel
        // confirmation.
        List<String> out = Script.more("op startupload");
        assertTrue(out.contains("confirm startupload OKCancel: 存在未匹配的附件，确定继续？"));
        // After Yes, a progress modal opens on page3, and three polls write one bd_attachment row
        // per matched file. Each row's entitynum and interid come from the person's current record
        // of the type's entity, and its attachkey comes from the type's attachmentname.
        out = Script.more("confirm startupload Yes", "progress progressbarap", "progress progressbarap", "progress progressbarap");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hspm_uploadtaskprogress page=page3 style=Modal")));
        assertEquals(List.of("store write bd_attachment {entitynum=hrpi_percre, interid=7001, attachkey=attachmentpanel, name=张三_E001_身份证.jpg",
                        "store write bd_attachment {entitynum=hrpi_personphoto, interid=7201, attachkey=photo, name=张三_E001_证件照.png"),
                starting(out, "store write bd_attachment").stream().map(l -> l.substring(0, l.indexOf(", url"))).collect(Collectors.toList()));
        // The wizard closes returning {upload=upload}, which completes batchimport on the list.
        assertTrue(out.contains("closed hspm_attachmentupload page=page2 returned {upload=upload}"));
        assertTrue(out.contains("operation batchimport done"));
    }
}
