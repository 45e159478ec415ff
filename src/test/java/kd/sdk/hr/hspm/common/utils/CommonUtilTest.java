package kd.sdk.hr.hspm.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

class CommonUtilTest {
    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void formValuesEqualTheirCachedJsonForms() {
        Date day = date(LocalDate.of(2020, 1, 1));
        assertTrue(CommonUtil.customObjectEquals(new Date(day.getTime() + 3600_000L), day.getTime(), "yyyy-MM-dd"));
        assertFalse(CommonUtil.customObjectEquals(day, day.getTime() + 86_400_000L, "yyyy-MM-dd"));
        assertTrue(CommonUtil.customObjectEquals(new BigDecimal("1.50"), 1.5, "yyyy-MM-dd"));
        DynamicObject status = new DynamicObject(new DynamicObjectType("hbss_laborrelstatus"));
        status.set("id", 2L);
        assertTrue(CommonUtil.customObjectEquals(status, Map.of("id", 2), "yyyy-MM-dd"));
        assertFalse(CommonUtil.customObjectEquals(status, null, "yyyy-MM-dd"));
    }

    @Test
    void ageCountsOnlyBirthdaysAlreadyReached() {
        LocalDate today = LocalDate.now();
        assertEquals(BigDecimal.valueOf(30), HspmDateUtils.dateDiff(date(today.minusYears(30))));
        assertEquals(BigDecimal.valueOf(29), HspmDateUtils.dateDiff(date(today.minusYears(30).plusDays(1))));
        assertEquals(null, HspmDateUtils.dateDiff(null));
        assertEquals(new BigDecimal("1.00"), BusinessUtils.calcYearsDiff(date(today), date(today.minusDays(365)), 2));
    }
}
