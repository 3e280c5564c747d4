package com.belvenix.util.date;

/**
 * Where a relative date that names a whole day (such as <code>$today</code> or
 * <code>-1d</code>) falls within that day: at its first or its last millisecond. Criteria use
 * START for a single value and for the lower bound of a range, END for the upper bound.
 */
public enum RelativeDateRangePosition {
    /**
     * RelativeDate also takes START when no position is given.
     */
    START,
    END
}
