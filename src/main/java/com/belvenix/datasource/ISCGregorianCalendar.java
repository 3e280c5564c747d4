package com.belvenix.datasource;

import java.util.GregorianCalendar;

/**
 * A GregorianCalendar made from another one (same instant and time zone); the form in which
 * relative dates resolved against criteria travel.
 */
public class ISCGregorianCalendar extends GregorianCalendar {

    public ISCGregorianCalendar(GregorianCalendar calendar) {
        // The zone is set first, so the instant's calendar fields are computed in that same zone.
        super(calendar.getTimeZone());
        setTimeInMillis(calendar.getTimeInMillis());
    }
}
