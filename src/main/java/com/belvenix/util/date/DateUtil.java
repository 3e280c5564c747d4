package com.belvenix.util.date;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Date helpers for relative dates and for rounding a date to the start or end of a
 * {@link Period}.
 */
public class DateUtil {

    /**
     * True when value is a relative date as criteria carry it: a Map with a String "value" (a
     * shortcut such as "$today" or an offset such as "-2d", see {@link RelativeDate}) and an
     * optional "browserTZ", marked <code>_constructor: "RelativeDate"</code> or holding a value
     * that parses as one.
     */
    public static boolean isRelativeDate(Object value) {
        if (!(value instanceof Map)) return false;
        Map map = (Map) value;
        // Without a String value nothing can be resolved, whatever the marker says.
        if (!(map.get("value") instanceof String)) return false;
        if ("RelativeDate".equals(map.get("_constructor"))) return true;
        // An unmarked map counts only when its value parses. A map marked with any other
        // constructor never counts.
        return map.get("_constructor") == null && RelativeDate.isValid((String) map.get("value"));
    }

    /**
     * A new calendar (same time zone as date) at the first millisecond of the period holding
     * date. Weeks start on the calendar's first day of week.
     */
    public static GregorianCalendar getStartOf(Calendar date, Period period, boolean logicalDate) {
        GregorianCalendar result = new GregorianCalendar(date.getTimeZone());
        // Set before DAY_OF_WEEK is read, so WEEK rounding uses the caller's first day of week.
        result.setFirstDayOfWeek(date.getFirstDayOfWeek());
        result.setTimeInMillis(date.getTimeInMillis());
        result.set(Calendar.MILLISECOND, 0);
        // Each step clears one smaller field and returns once the period's unit is reached. DAY
        // falls through with only the time of day cleared.
        if (period == Period.SECOND) return result;
        result.set(Calendar.SECOND, 0);
        if (period == Period.MINUTE) return result;
        result.set(Calendar.MINUTE, 0);
        if (period == Period.HOUR) return result;
        result.set(Calendar.HOUR_OF_DAY, 0);
        if (period == Period.WEEK) {
            // Example: Thursday (5) with weeks starting Monday (2): (5 - 2 + 7) % 7 = 3, so back
            // three days. The +7 keeps the result non-negative.
            int back = (result.get(Calendar.DAY_OF_WEEK) - result.getFirstDayOfWeek() + 7) % 7;
            result.add(Calendar.DAY_OF_MONTH, -back);
        } else if (period == Period.MONTH) {
            result.set(Calendar.DAY_OF_MONTH, 1);
        } else if (period == Period.YEAR) {
            result.set(Calendar.DAY_OF_YEAR, 1);
        }
        return result;
    }

    /**
     * A new calendar at the last millisecond of the period holding date; for a logical date
     * (a date without time) the start of that last day.
     */
    public static GregorianCalendar getEndOf(Calendar date, Period period, boolean logicalDate) {
        GregorianCalendar result = getStartOf(date, period, false);
        // The start of the next period minus 1 ms. For example, March 14 with MONTH gives April 1
        // 00:00 minus 1 ms, which is March 31 23:59:59.999.
        result.add(period.calendarField, 1);
        result.add(Calendar.MILLISECOND, -1);
        // A logical date ends at the start of its last day, March 31 00:00 in that example.
        if (logicalDate) return getStartOf(result, Period.DAY, true);
        return result;
    }
}
