package com.belvenix.util;

import java.util.Date;

/**
 * A logical time: a time of day without a date, as a "time" field holds it. DataSource turns
 * plain Dates into ISCTime for such fields.
 */
public class ISCTime extends Date {

    /**
     * time is in epoch milliseconds, as for Date; any date part is kept as given.
     */
    public ISCTime(long time) {
        super(time);
    }
}
