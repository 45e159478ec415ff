/*
 * Stand-in for the HR platform's service length calculator. Here it computes from the stored
 * hrpi_empentrel row: the years from its startdate to its enddate (or today, when the enddate is
 * later or empty), plus its adjustlength in years, with two decimals.
 */
package kd.hr.hbp.business.servicehelper.hr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class HRServiceLengthCalculateHelper {
    /** Service length in years by hrpi_empentrel id; an id with no row or no startdate is left out. */
    public static Map<Long, BigDecimal> calcServiceLengthByEmpentrelId(List<Long> empentrelIds) {
        Map<Long, BigDecimal> lengths = new HashMap<>(16);
        for (Long id : empentrelIds) {
            DynamicObject row = id == null ? null : Host.get().store().get("hrpi_empentrel", id);
            if (row == null || row.getDate("startdate") == null) {
                continue;
            }
            lengths.put(id, length(row));
        }
        return lengths;
    }

    /** Sets "servicelength" on each hrpi_empentrel row that has a startdate. */
    public static void calcServiceLength4EmpentrelDys(List<DynamicObject> empentrels) {
        for (DynamicObject row : empentrels) {
            if (row.getDate("startdate") != null) {
                row.set("servicelength", length(row));
            }
        }
    }

    /** The years from startdate to today or an earlier enddate (365 days a year), plus adjustlength. */
    private static BigDecimal length(DynamicObject row) {
        LocalDate start = Instant.ofEpochMilli(row.getDate("startdate").getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate end = LocalDate.now();
        if (row.getDate("enddate") != null) {
            LocalDate stored = Instant.ofEpochMilli(row.getDate("enddate").getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
            end = stored.isBefore(end) ? stored : end;
        }
        BigDecimal years = BigDecimal.valueOf(ChronoUnit.DAYS.between(start, end)).divide(BigDecimal.valueOf(365), 2, RoundingMode.HALF_UP);
        Object adjust = row.get("adjustlength");
        return adjust == null || "".equals(adjust) ? years : years.add(new BigDecimal(adjust.toString()));
    }
}
