/*
 * Checks the reporting-relation list opened for depemp 601 and the report-type picker it offers.
 * Rows of another depemp (505) or with datastatus 0 (504) are left out. End dates in 2999 show as
 * null whether or not they carry a time. The picker on reporttype.name lists only the enabled
 * type.
 */
package kd.hr.hspm.formplugin.web.schedule.plugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Script;

class EmpSupRelListPluginTest {
    @Test
    void listsTheDepempsCurrentRowsByTypeWithOpenEndsBlankAndOffersEnabledTypes() throws Exception {
        List<String> out = Script.run(
                "row hbss_reporttype {\"id\":1,\"number\":\"01\",\"enable\":\"1\"}",
                "row hbss_reporttype {\"id\":2,\"number\":\"02\",\"enable\":\"0\"}",
                "row hrpi_empsuprel {\"id\":501,\"depemp\":{\"id\":601},\"datastatus\":\"1\",\"businessstatus\":\"1\",\"reporttype\":{\"id\":2,\"number\":\"02\"},\"enddate\":\"2999-12-31\"}",
                "row hrpi_empsuprel {\"id\":502,\"depemp\":{\"id\":601},\"datastatus\":\"1\",\"businessstatus\":\"1\",\"reporttype\":{\"id\":1,\"number\":\"01\"},\"enddate\":\"2023-12-31\"}",
                "row hrpi_empsuprel {\"id\":503,\"depemp\":{\"id\":601},\"datastatus\":\"1\",\"businessstatus\":\"1\",\"reporttype\":{\"id\":1,\"number\":\"01\"},\"enddate\":\"2999-12-31 10:00:00\"}",
                "row hrpi_empsuprel {\"id\":504,\"depemp\":{\"id\":601},\"datastatus\":\"0\",\"reporttype\":{\"id\":1,\"number\":\"01\"}}",
                "row hrpi_empsuprel {\"id\":505,\"depemp\":{\"id\":602},\"datastatus\":\"1\",\"businessstatus\":\"1\",\"reporttype\":{\"id\":1,\"number\":\"01\"}}",
                "open hspm_empsuprel {\"customParams\":{\"depemp\":601}}",
                "f7 reporttype.name hbss_reporttype");
        // The expected order puts type 01 ahead of 02 and, within 01, row 503 (open end) ahead of
        // 502 (ends 2023-12-31). The last line is the single enabled report type.
        assertEquals(List.of(
                "  row {depemp={id=601}, businessstatus=1, reporttype={number=01, id=1}, enddate=null, id=503, datastatus=1}",
                "  row {depemp={id=601}, businessstatus=1, reporttype={number=01, id=1}, enddate=2023-12-31, id=502, datastatus=1}",
                "  row {depemp={id=601}, businessstatus=1, reporttype={number=02, id=2}, enddate=null, id=501, datastatus=1}",
                "  row {number=01, enable=1, id=1}"),
                out.stream().filter(l -> l.startsWith("  row")).collect(Collectors.toList()));
    }
}
