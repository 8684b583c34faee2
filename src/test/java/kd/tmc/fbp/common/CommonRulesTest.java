/*
 * Tests TermHelper's term strings and day-count bases, and EmptyUtil's emptiness rules, on fixed
 * calendar dates. A term string combines years, months and days, as in "1y2m3d". The first test
 * checks that the term computed between two dates, added back to the start date, lands on the end
 * date. Dates are built at local midnight, so no result depends on the time of day.
 */
package kd.tmc.fbp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CommonRulesTest {

    /**
     * Parses yyyy-MM-dd into a Date at the start of that day in the JVM default zone. Both sides
     * of each comparison go through it, so the zone cancels out.
     */
    private static Date d(String iso) {
        return Date.from(LocalDate.parse(iso).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    public void termBetweenDatesAddsBackToTheEndDate() {
        // Each case holds start, end and expected term. Tracing the first: 2023-01-15 plus one
        // year is 2024-01-15, plus two months is 2024-03-15, plus three days is 2024-03-18, hence
        // "1y2m3d".
        String[][] cases = {{"2023-01-15", "2024-03-18", "1y2m3d"}, {"2024-01-31", "2024-02-29", "29d"},
                {"2024-02-29", "2025-02-28", "11m30d"}, {"2024-03-31", "2024-06-30", "2m30d"}, {"2024-05-10", "2024-05-10", "0d"}};
        for (String[] c : cases) {
            // Each case is checked both ways: dates to term, then term applied to the start back
            // to the end.
            assertEquals(c[2], TermHelper.callTermLargeEqualZore(d(c[0]), d(c[1])), c[0] + ".." + c[1]);
            assertEquals(d(c[1]), TermHelper.getDateByBaseDate4ymd(c[2], d(c[0])), c[2]);
        }
        // An end before the start yields "0d" rather than a negative term.
        assertEquals("0d", TermHelper.callTermLargeEqualZore(d("2024-05-10"), d("2024-05-01")));
        // Whole months first: a month end stays inside the target month.
        assertEquals(d("2024-02-29"), TermHelper.getDateByBaseDate4ymd("1m", d("2024-01-31")));
        // 2025 has no February 29, so one year from 2024-02-29 is clamped to 2025-02-28.
        assertEquals(d("2025-02-28"), TermHelper.getDateByBaseDate4ymd("1y", d("2024-02-29")));
        // "1y1m" from 2024-02-29 gives 2025-03-29, not 2025-03-28, so the February clamp of the
        // year step is not carried into the month step.
        assertEquals(d("2025-03-29"), TermHelper.getDateByBaseDate4ymd("1y1m", d("2024-02-29")));
        assertEquals(d("2024-05-11"), TermHelper.getDateByBaseDate4ymd("1d", d("2024-05-10")));
    }

    @Test
    public void malformedTermIsRefusedWithATip() {
        // Opens the data update form so isRightFormat has a model and a view to show tips on.
        FormView view = FormHost.openForm("tmc_dataupdate");
        assertTrue(TermHelper.isRightFormat(view.getModel(), view, "1y2m3d"));
        assertTrue(TermHelper.isRightFormat(view.getModel(), view, "6m"));
        assertTrue(view.getTips().isEmpty());
        // Each bad term adds exactly one tip. The cases cover units out of y-m-d order, a space, a
        // unit without a number, a number without a unit, and a sign.
        for (String bad : new String[]{"3d1y", "1 y", "y", "12", "-1d"}) {
            int tips = view.getTips().size();
            assertFalse(TermHelper.isRightFormat(view.getModel(), view, bad), bad);
            assertEquals(tips + 1, view.getTips().size(), bad);
        }
        // An unknown unit gives null instead of a date.
        assertNull(TermHelper.getDateByBaseDate4ymd("1x", d("2024-05-10")));
    }

    @Test
    public void dayCountBases() {
        // From 2024-01-31 to 2024-07-31 is 182 actual days (29+31+30+31+30+31). Under 30/360 the
        // same span is six months of 30 days, so 180.
        Date start = d("2024-01-31");
        Date end = d("2024-07-31");
        DynamicObject[] noCalendar = new DynamicObject[0];
        assertEquals(365, TermHelper.getBasis_YearDay(start, end, BasisEnum.getEnum("act_365")));
        assertEquals(360, TermHelper.getBasis_YearDay(start, end, BasisEnum.getEnum("act_360")));
        assertEquals(360, TermHelper.getBasis_YearDay(start, end, BasisEnum.getEnum("30_360")));
        // The act_act year length follows the start: 366 from 2024-01-31 and 365 from 2023-03-01,
        // though both spans pass 2024-02-29.
        assertEquals(366, TermHelper.getBasis_YearDay(start, end, BasisEnum.getEnum("act_act")));
        assertEquals(365, TermHelper.getBasis_YearDay(d("2023-03-01"), end, BasisEnum.ACT_ACT));
        assertEquals(182, TermHelper.getBasis_BetweenDay(start, end, BasisEnum.ACT_365, noCalendar));
        assertEquals(182, TermHelper.getBasis_BetweenDay(start, end, BasisEnum.ACT_ACT, noCalendar));
        assertEquals(180, TermHelper.getBasis_BetweenDay(start, end, BasisEnum.THIRTY_360, noCalendar));
        // 392 is one year (360), plus one month (30), plus 30 − 28 = 2 days, with the end day 31
        // counted as 30.
        assertEquals(392, TermHelper.getBasis_BetweenDay(d("2023-02-28"), d("2024-03-31"), BasisEnum.THIRTY_360, noCalendar));
        // An unknown basis code gives null.
        assertNull(BasisEnum.getEnum("bad"));
    }

    @Test
    public void emptyRules() {
        // Counted empty: null, a blank-only string, zero of each numeric type including a
        // BigDecimal zero with scale 2, empty collections and maps, and empty arrays including a
        // primitive one.
        Object[] empty = {null, "", "  ", 0L, 0, 0.0, new BigDecimal("0.00"), new ArrayList<>(),
                Collections.emptyMap(), new DynamicObject[0], new int[0]};
        for (Object o : empty) {
            assertTrue(EmptyUtil.isEmpty(o), String.valueOf(o));
            assertFalse(EmptyUtil.isNoEmpty(o), String.valueOf(o));
        }
        // Counted non-empty: a map whose only value is null, a length-one array holding null, and
        // any plain object or enum constant.
        Object[] full = {"a", 1L, -3, new BigDecimal("0.0001"), Collections.singletonList(1),
                Collections.singletonMap("k", null), new DynamicObject[1], new Object(), BasisEnum.ACT_360};
        for (Object o : full) {
            assertTrue(EmptyUtil.isNoEmpty(o), String.valueOf(o));
        }
        // isAnyoneEmpty is true once any argument is empty; here BigDecimal.ZERO is empty by the
        // zero rule above.
        assertTrue(EmptyUtil.isAnyoneEmpty("x", d("2024-01-01"), BigDecimal.ZERO));
        assertFalse(EmptyUtil.isAnyoneEmpty("x", d("2024-01-01"), BigDecimal.TEN));
    }
}
