package kd.tmc.fbp.common.helper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.enums.BasisEnum;

/**
 * Terms and day counts. A term is text of years, months and days in that order, each part
 * optional: "1y2m3d", "6m", "1y15d"; the empty term is "0d". A term is added to a date as its
 * whole months first (a month end is kept inside the target month), then its days.
 */
public class TermHelper {

    private static final Pattern TERM = Pattern.compile("(?:(\\d+)y)?(?:(\\d+)m)?(?:(\\d+)d)?");

    /**
     * Whether {@code term} is a term; if not, tells the user the expected format.
     */
    public static boolean isRightFormat(IDataModel model, IFormView view, String term) {
        if (term != null && !term.isEmpty() && TERM.matcher(term).matches()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("期限格式不正确，请按“1y2m3d”的格式录入（y年、m月、d日）。",
                "TermHelper_0", "tmc-fbp-formplugin"));
        return false;
    }

    /**
     * The term from {@code start} to {@code end}; "0d" when the end is not after the start.
     */
    public static String callTermLargeEqualZore(Date start, Date end) {
        LocalDate s = toLocalDate(start);
        LocalDate e = toLocalDate(end);
        if (!e.isAfter(s)) {
            return "0d";
        }
        long months = Period.between(s, e).toTotalMonths();
        long days = ChronoUnit.DAYS.between(s.plusMonths(months), e);
        StringBuilder term = new StringBuilder();
        if (months >= 12) {
            term.append(months / 12).append('y');
        }
        if (months % 12 > 0) {
            term.append(months % 12).append('m');
        }
        if (days > 0) {
            term.append(days).append('d');
        }
        return term.toString();
    }

    /**
     * {@code base} plus {@code term}, at the start of that day; null when the term is malformed.
     */
    public static Date getDateByBaseDate4ymd(String term, Date base) {
        Matcher m = TERM.matcher(term);
        if (!m.matches()) {
            return null;
        }
        long months = 12 * part(m.group(1)) + part(m.group(2));
        LocalDate date = toLocalDate(base).plusMonths(months).plusDays(part(m.group(3)));
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Days in a year under the basis: 365 (act_365), 360 (act_360, 30_360), or the length of the
     * start date's calendar year (act_act).
     */
    public static int getBasis_YearDay(Date start, Date end, BasisEnum basis) {
        switch (basis) {
            case ACT_365:
                return 365;
            case ACT_ACT:
                return toLocalDate(start).lengthOfYear();
            default:
                return 360;
        }
    }

    /**
     * Days from {@code start} to {@code end} under the basis: calendar days, or for 30_360 every
     * month counted as 30 days (a 31st counts as the 30th). None of these bases skips non-working
     * days, so the work calendars are not read.
     */
    public static int getBasis_BetweenDay(Date start, Date end, BasisEnum basis, DynamicObject[] workCalendars) {
        LocalDate s = toLocalDate(start);
        LocalDate e = toLocalDate(end);
        if (basis == BasisEnum.THIRTY_360) {
            int d1 = Math.min(s.getDayOfMonth(), 30);
            int d2 = Math.min(e.getDayOfMonth(), 30);
            return 360 * (e.getYear() - s.getYear()) + 30 * (e.getMonthValue() - s.getMonthValue()) + d2 - d1;
        }
        return (int) ChronoUnit.DAYS.between(s, e);
    }

    private static long part(String digits) {
        return digits == null ? 0 : Long.parseLong(digits);
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
