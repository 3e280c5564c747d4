package com.belvenix.util;

import java.util.Date;

/**
 * A logical date: a day without a time of day, as a "date" field holds it. DataSource turns
 * plain Dates into ISCDate for such fields; SQL binds it as a date only.
 */
public class ISCDate extends Date {

    /**
     * time is in epoch milliseconds, as for Date; any time-of-day part is kept as given.
     */
    public ISCDate(long time) {
        super(time);
    }
}
