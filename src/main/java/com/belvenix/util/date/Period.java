package com.belvenix.util.date;

import java.util.Calendar;

/**
 * A span of calendar time that a date can be rounded to the start or end of (see
 * {@link DateUtil#getStartOf} and {@link DateUtil#getEndOf}), or moved by in a relative date.
 */
public enum Period {
    /**
     * Declared from shortest to longest. RelativeDate compares against DAY by this order, so the
     * order must stay.
     */
    SECOND(Calendar.SECOND),
    MINUTE(Calendar.MINUTE),
    HOUR(Calendar.HOUR_OF_DAY),
    DAY(Calendar.DAY_OF_MONTH),
    WEEK(Calendar.WEEK_OF_YEAR),
    MONTH(Calendar.MONTH),
    YEAR(Calendar.YEAR);

    /** The Calendar field this period is counted in. */
    final int calendarField;

    Period(int calendarField) {
        this.calendarField = calendarField;
    }
}
