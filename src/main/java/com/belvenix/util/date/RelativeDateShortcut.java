package com.belvenix.util.date;

/**
 * The named relative dates: strings starting with "$", matched without regard to case.
 * <ul>
 * <li><code>$now</code>: the base instant itself;</li>
 * <li><code>$today</code>, <code>$yesterday</code>, <code>$tomorrow</code>: that whole day, its
 * start or end according to the {@link RelativeDateRangePosition};</li>
 * <li><code>$startOfWeek</code>, <code>$endOfWeek</code>, <code>$startOfMonth</code>,
 * <code>$endOfMonth</code>, <code>$startOfYear</code>, <code>$endOfYear</code>: the first or last
 * millisecond of the period holding the base date.</li>
 * </ul>
 */
public enum RelativeDateShortcut {
    /**
     * With no period, NOW is never moved or rounded.
     */
    NOW("$now", null, 0, false),
    /**
     * The day shortcuts leave fixedEnd false, so the range position picks the start or end of the
     * day.
     */
    TODAY("$today", Period.DAY, 0, false),
    YESTERDAY("$yesterday", Period.DAY, -1, false),
    TOMORROW("$tomorrow", Period.DAY, 1, false),
    START_OF_WEEK("$startOfWeek", Period.WEEK, 0, true),
    END_OF_WEEK("$endOfWeek", Period.WEEK, 0, true),
    START_OF_MONTH("$startOfMonth", Period.MONTH, 0, true),
    END_OF_MONTH("$endOfMonth", Period.MONTH, 0, true),
    START_OF_YEAR("$startOfYear", Period.YEAR, 0, true),
    END_OF_YEAR("$endOfYear", Period.YEAR, 0, true);

    final String text;
    /** The period the shortcut rounds to; null for NOW. */
    final Period period;
    /** Days added to the base date before rounding (yesterday and tomorrow). */
    final int dayOffset;
    /** True when the name fixes start or end itself, so the range position does not apply. */
    final boolean fixedEnd;

    RelativeDateShortcut(String text, Period period, int dayOffset, boolean fixedEnd) {
        this.text = text;
        this.period = period;
        this.dayOffset = dayOffset;
        this.fixedEnd = fixedEnd;
    }

    /** True for the END_OF_* shortcuts. */
    boolean isEnd() {
        // Reads the constant's name, so an end shortcut must keep the END_OF_ prefix to round to
        // the end.
        return name().startsWith("END_OF_");
    }

    /** The shortcut named by value (for example "$today"), or null when value names none. */
    public static RelativeDateShortcut parseShortcut(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        // Compared trimmed and ignoring case, so " $TODAY " finds TODAY.
        for (RelativeDateShortcut shortcut : values()) {
            if (shortcut.text.equalsIgnoreCase(trimmed)) return shortcut;
        }
        return null;
    }
}
