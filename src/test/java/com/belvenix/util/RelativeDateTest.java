/*
 * Checks RelativeDate resolution against a fixed base of 2024-03-13 15:30 UTC for shortcuts,
 * offsets and range positions, and checks which values count as relative dates. resolve prints the
 * result in UTC to the millisecond, so day bounds show as 00:00:00.000 and 23:59:59.999.
 */
package com.belvenix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.util.date.DateUtil;
import com.belvenix.util.date.RelativeDate;
import com.belvenix.util.date.RelativeDateRangePosition;
import com.belvenix.util.date.RelativeDateShortcut;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class RelativeDateTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static String resolve(String value, RelativeDateRangePosition position, boolean logicalDate) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        f.setTimeZone(UTC);
        // The base is parsed in UTC, the same zone that is passed to getAbsoluteDate and used for
        // printing.
        Date base = f.parse("2024-03-13 15:30:00.000");
        return f.format(new RelativeDate(value, position).getAbsoluteDate(base, logicalDate, UTC).getTime());
    }

    @Test
    void shortcutsAndOffsetsResolveAgainstTheBaseDate() throws Exception {
        RelativeDateRangePosition start = RelativeDateRangePosition.START, end = RelativeDateRangePosition.END;
        // a whole-day shortcut gives the start or the end of the day by range position
        assertEquals("2024-03-13 00:00:00.000", resolve("$today", start, false));
        assertEquals("2024-03-13 23:59:59.999", resolve("$today", end, false));
        // a logical date has no time, whatever the position
        assertEquals("2024-03-12 00:00:00.000", resolve("$yesterday", end, true));
        // start/end-of-period shortcuts fix their end themselves
        assertEquals("2024-03-31 23:59:59.999", resolve("$endOfMonth", start, false));
        // Even at the END position, $startOfYear gives the first instant of January 1.
        assertEquals("2024-01-01 00:00:00.000", resolve("$startOfYear", end, false));
        assertEquals("2024-03-13 15:30:00.000", resolve("$now", end, false));
        // offsets in days or longer name a day; hours keep the time
        assertEquals("2024-03-11 00:00:00.000", resolve("-2d", start, false));
        // March 13 plus one month is April 13; minus one day is April 12, taken at its end.
        assertEquals("2024-04-12 23:59:59.999", resolve("+1m-1d", end, false));
        // 15:30 plus 3 hours is 18:30; the END position does not move an hour offset.
        assertEquals("2024-03-13 18:30:00.000", resolve("+3h", end, false));
    }

    @Test
    void onlyRelativeSyntaxIsRecognised() {
        // Shortcut names match regardless of case; an absolute date string gives null.
        assertEquals(RelativeDateShortcut.TOMORROW, RelativeDateShortcut.parseShortcut("$Tomorrow"));
        assertNull(RelativeDateShortcut.parseShortcut("2024-03-13"));
        assertTrue(DateUtil.isRelativeDate(Map.of("_constructor", "RelativeDate", "value", "$today")));
        // A map counts as relative by its value even without _constructor. A bare "$today" string
        // is not a map, and a map holding an absolute date is not relative.
        assertTrue(DateUtil.isRelativeDate(Map.of("value", "-1w", "browserTZ", "+02:00")));
        assertFalse(DateUtil.isRelativeDate(Map.of("value", "2024-03-13")));
        assertFalse(DateUtil.isRelativeDate("$today"));
    }
}
