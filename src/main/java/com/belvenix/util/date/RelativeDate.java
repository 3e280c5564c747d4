package com.belvenix.util.date;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date given relative to a base date, resolved by {@link #getAbsoluteDate}. The value is
 * either a {@link RelativeDateShortcut} ("$today", "$startOfMonth", ...) or one or more offsets
 * <code>[+-]N unit</code> applied in order, with unit <code>y</code> (years), <code>m</code>
 * (months), <code>w</code> (weeks), <code>d</code> (days), <code>h</code> (hours),
 * <code>mi</code> (minutes) or <code>s</code> (seconds): "-2d", "+1m-1d", "+3h".
 * <p>
 * An offset counted in days or longer names a whole day: the result is the start or end of
 * that day by the {@link RelativeDateRangePosition}. Offsets in hours or less keep the time.
 * For a logical date (a field holding a date without time) every result is the start of its day.
 */
public class RelativeDate {

    /**
     * One offset: sign, digits and unit, with spaces allowed around each. "mi" is tried first, so
     * "5mi" is read as minutes rather than as months followed by "i".
     */
    private static final Pattern TERM = Pattern.compile("\\s*([+-])\\s*(\\d+)\\s*(mi|[ymwdhs])\\s*",
                                                        Pattern.CASE_INSENSITIVE);

    private final String value;
    private final RelativeDateRangePosition rangePosition;
    private final RelativeDateShortcut shortcut;

    public RelativeDate(String value, RelativeDateRangePosition rangePosition) {
        if (!isValid(value)) throw new IllegalArgumentException("Not a relative date: " + value);
        // Stored trimmed; the pattern allows surrounding spaces, so parsing gives the same terms
        // either way.
        this.value = value.trim();
        // A null position means START.
        this.rangePosition = rangePosition == null ? RelativeDateRangePosition.START : rangePosition;
        this.shortcut = RelativeDateShortcut.parseShortcut(value);
    }

    /** True when value is a shortcut or a sequence of offsets. */
    static boolean isValid(String value) {
        if (value == null || value.trim().length() == 0) return false;
        if (RelativeDateShortcut.parseShortcut(value) != null) return true;
        Matcher m = TERM.matcher(value);
        // Each term must begin exactly where the previous one ended, and the last must reach the
        // end of value. The sign is required, so "2d" fails, and "-2d+1x" stops at "+1x" and
        // fails.
        int end = 0;
        while (m.find() && m.start() == end) end = m.end();
        return end == value.length();
    }

    public GregorianCalendar getAbsoluteDate(Date baseDate, boolean logicalDate) {
        return getAbsoluteDate(baseDate, logicalDate, null);
    }

    /**
     * The date this relative date names, measured from baseDate (now when null); calendar fields
     * are counted in timeZone (the server's when null).
     */
    public GregorianCalendar getAbsoluteDate(Date baseDate, boolean logicalDate, TimeZone timeZone) {
        GregorianCalendar cal = new GregorianCalendar(timeZone != null ? timeZone : TimeZone.getDefault());
        cal.setTime(baseDate != null ? baseDate : new Date());
        // END only matters for results that are rounded to a whole day or period.
        boolean end = rangePosition == RelativeDateRangePosition.END;
        if (shortcut != null) {
            // $now has no period, so it keeps the base instant.
            if (shortcut.period != null) {
                // The day offset is added before rounding, so $yesterday rounds the previous day.
                cal.add(Calendar.DAY_OF_MONTH, shortcut.dayOffset);
                // START_OF_* and END_OF_* decide start or end by their name, whatever the range
                // position.
                if (shortcut.fixedEnd) end = shortcut.isEnd();
                cal = end ? DateUtil.getEndOf(cal, shortcut.period, false)
                          : DateUtil.getStartOf(cal, shortcut.period, false);
            }
        } else {
            boolean wholeDays = true;
            Matcher m = TERM.matcher(value);
            while (m.find()) {
                // Example: "-2d" gives amount -2 in unit "d".
                int amount = Integer.parseInt(m.group(2)) * ("-".equals(m.group(1)) ? -1 : 1);
                String unit = m.group(3).toLowerCase();
                Period period = "y".equals(unit) ? Period.YEAR : "m".equals(unit) ? Period.MONTH
                        : "w".equals(unit) ? Period.WEEK : "d".equals(unit) ? Period.DAY
                        : "h".equals(unit) ? Period.HOUR : "mi".equals(unit) ? Period.MINUTE : Period.SECOND;
                // Terms apply in written order. "+1m-1d" on January 31 of a non-leap year gives
                // February 28 (Calendar clamps the day), then February 27.
                cal.add(period.calendarField, amount);
                // Any term finer than a day keeps the time of day, so "+1d+3h" is not rounded.
                if (period.compareTo(Period.DAY) < 0) wholeDays = false;
            }
            if (wholeDays) {
                cal = end ? DateUtil.getEndOf(cal, Period.DAY, false) : DateUtil.getStartOf(cal, Period.DAY, false);
            }
        }
        // Logical dates always come back as the start of their day, even after END rounding or
        // $now.
        if (logicalDate) cal = DateUtil.getStartOf(cal, Period.DAY, true);
        return cal;
    }
}
