/*
 * Checks the list print operation "selecttplprintext" on hspm_ermanfile rows through the scripted
 * host. It filters the selection before it opens the template picker, and it refuses a selection
 * that is too large.
 */
package kd.hr.hspm.formplugin.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Script;

class ResumeListPrintPluginTest {
    /**
     * Of these six files only 501 and 502 qualify: 503 has the same employee 2001 as 501, 504 has
     * another postype, 505 has businessstatus "0", and 506 has no employee.
     */
    private static final String[] FILES = {
            "row hspm_ermanfile {\"id\":501,\"employee\":{\"id\":2001},\"empposrel\":{\"postype\":{\"id\":1010}},\"businessstatus\":\"1\"}",
            "row hspm_ermanfile {\"id\":502,\"employee\":{\"id\":2002},\"empposrel\":{\"postype\":{\"id\":1010}},\"businessstatus\":\"1\"}",
            "row hspm_ermanfile {\"id\":503,\"employee\":{\"id\":2001},\"empposrel\":{\"postype\":{\"id\":1010}},\"businessstatus\":\"1\"}",
            "row hspm_ermanfile {\"id\":504,\"employee\":{\"id\":2004},\"empposrel\":{\"postype\":{\"id\":1020}},\"businessstatus\":\"1\"}",
            "row hspm_ermanfile {\"id\":505,\"employee\":{\"id\":2005},\"empposrel\":{\"postype\":{\"id\":1010}},\"businessstatus\":\"0\"}",
            "row hspm_ermanfile {\"id\":506,\"empposrel\":{\"postype\":{\"id\":1010}},\"businessstatus\":\"1\"}",
            "open hspm_ermanfile"};

    @Test
    void printOpensTheTemplatePickerForActiveFullTimeFilesOnePerEmployee() throws Exception {
        Script.run(FILES);
        List<String> out = Script.more("select 501,502,503,504,505,506", "op selecttplprintext");
        // The picker receives the two kept pkids, and its text reports six rows chosen and two to
        // print.
        assertTrue(out.contains("form shown bos_selecttemplate page=page2 style=Modal status=ADDNEW params={\"formid\":\"hspm_ermanfile\","
                + "\"pkids\":[501,502],\"showalltpl\":true,\"extParam\":\"{\\\"permId\\\":\\\"4730fc9e000000ac\\\"}\","
                + "\"text\":\"将打印生效中的全职任职档案（共选择：6，将打印2）。\",\"type\":\"printpreview\"}"));
        // After the picker is closed, selecting only the three failing rows ends in the
        // no-qualifying-file message instead.
        out = Script.more("close", "select 504,505,506", "op selecttplprintext");
        assertEquals("message: 打印失败：没有符合条件的人员档案。请选择生效中的全职任职档案进行打印。", out.get(out.size() - 1));
    }

    @Test
    void moreThanAHundredRowsOpenNothing() throws Exception {
        Script.run(FILES);
        // Builds "select 1,2,…,101", which is 101 ids and one more than the limit of 100 named in
        // the expected message.
        StringBuilder many = new StringBuilder("select 1");
        for (int i = 2; i <= 101; i++) {
            many.append(',').append(i);
        }
        List<String> out = Script.more(many.toString(), "op selecttplprintext");
        assertTrue(out.contains("message: 打印失败，一次最多可选择的数据条数为：100。"));
        // A selection over the limit must not open any form.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("form shown")));
    }
}
