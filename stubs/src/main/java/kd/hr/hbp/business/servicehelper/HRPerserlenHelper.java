/*
 * Stand-in for the host platform's HRPerserlenHelper (hbp): computes the company service count of
 * service-length rows: the years since the first join date (days / 365, two places), plus the
 * adjustment.
 */
package kd.hr.hbp.business.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class HRPerserlenHelper {
    /** Years in the company: from the join date to today, plus the adjustment. */
    public static BigDecimal calcComsercount(Date joinDate, BigDecimal adjust, long personId) {
        if (joinDate == null) {
            return adjust;
        }
        long days = ChronoUnit.DAYS.between(joinDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), java.time.LocalDate.now());
        return BigDecimal.valueOf(days).divide(BigDecimal.valueOf(365), 2, RoundingMode.HALF_UP).add(adjust == null ? BigDecimal.ZERO : adjust);
    }

    public static void calcComsercount4PersenDys(List<DynamicObject> rows, Date date) {
        Date now = date == null ? new Date() : date;
        for (DynamicObject row : rows) {
            Date first = row.getDate("firstjoincomdate");
            if (first != null) {
                long days = ChronoUnit.DAYS.between(new Date(first.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                        new Date(now.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
                row.set("comsercount", row.getBigDecimal("adjustcomtime").add(BigDecimal.valueOf(days).divide(BigDecimal.valueOf(365), 2, RoundingMode.HALF_UP)));
            }
        }
    }
}
