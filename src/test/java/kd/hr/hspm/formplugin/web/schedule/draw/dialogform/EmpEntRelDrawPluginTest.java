/*
 * Drives the employment-relation dialog on relation 101 (employee 201, person 11, adjustment 0.5)
 * through a series of saves. Each save is checked by the store writes it prints. A save with
 * nothing changed writes nothing and still returns success. Changing adjustlength or startdate
 * recomputes servicelength and writes it to hrpi_pernontsprop along with the relation. Changing
 * laborrelstatus writes the employee, and opening a pk with no row ends in an error notification.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Script;

class EmpEntRelDrawPluginTest {
    /**
     * The relation pk is passed as text and the employee and person as numbers. The string is
     * reused for each reopen and, with 101 replaced by 102, for the missing row.
     */
    private static final String OPEN = "open hspm_empentrel_dg {\"customParams\":{\"pkid\":\"101\",\"employee\":201,\"person\":11}}";

    private static List<String> opened() throws Exception {
        return Script.run(
                "row hrpi_empentrel {\"id\":101,\"employee\":{\"id\":201},\"person\":{\"id\":11},\"startdate\":\"2020-01-01\",\"adjustlength\":0.5,"
                        + "\"laborrelstatus\":{\"id\":1},\"iscurrentversion\":\"1\",\"initstatus\":\"2\"}",
                "row hrpi_employee {\"id\":201,\"person\":{\"id\":11},\"laborrelstatus\":{\"id\":1}}",
                "row hrpi_pernontsprop {\"id\":21,\"person\":{\"id\":11}}",
                OPEN);
    }

    @Test
    void savesTheRelationWithTheEmployeeStatusAndServiceLengthThatChanged() throws Exception {
        // substring(22) drops the 22-character prefix "value servicelength = ", leaving the length
        // computed on open.
        String length = opened().stream().filter(l -> l.startsWith("value servicelength = ")).findFirst().orElseThrow().substring(22);
        List<String> out = Script.more("click btnsave");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("store write")));
        assertTrue(out.contains("closed hspm_empentrel_dg page=page1 returned {success=true}"));
        // Raising adjustlength from 0.5 to 1.5 must raise servicelength by exactly 1. For example,
        // if it opened at 3.2, it must now be 4.2.
        out = Script.more(OPEN, "set adjustlength 1.5", "click btnsave");
        String longer = new java.math.BigDecimal(length).add(java.math.BigDecimal.ONE).toPlainString();
        assertTrue(out.contains("value servicelength = " + longer));
        // Cutting each line at " {" keeps only the table name. The non-time-sensitive property is
        // written first, then the relation twice.
        assertEquals(List.of("store write hrpi_pernontsprop", "store write hrpi_empentrel", "store write hrpi_empentrel"),
                out.stream().filter(l -> l.startsWith("store write")).map(l -> l.substring(0, l.indexOf(" {"))).collect(Collectors.toList()));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("store write hrpi_pernontsprop {person={id=11}, id=21, entservicelen=" + longer + ", boid=21, iscurrentversion=1, datastatus=1, modifytime=")));
        out = Script.more(OPEN, "set adjustlength 2.5", "set startdate 2010-01-01", "click btnsave");
        // reduce keeps the last servicelength printed, the one after startdate moved.
        String since2010 = out.stream().filter(l -> l.startsWith("value servicelength = ")).reduce((a, b) -> b).orElseThrow().substring(22);
        // Starting ten years earlier and adding another year of adjustment must exceed the
        // previous length by more than ten.
        assertTrue(new java.math.BigDecimal(since2010).compareTo(new java.math.BigDecimal(longer).add(java.math.BigDecimal.TEN)) > 0);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("store write hrpi_pernontsprop {person={id=11}, id=21, entservicelen=" + since2010 + ",")));
        out = Script.more(OPEN, "set laborrelstatus {\"id\":2}", "click btnsave");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("store write hrpi_employee {person={id=11}, id=201, laborrelstatus={id=2}, boid=201,")));
        // No row 102 exists, so the last line printed must be the error notification.
        out = Script.more(OPEN.replace("101", "102"));
        assertEquals("notification error: 数据已不存在，请刷新页面。", out.get(out.size() - 1));
    }
}
