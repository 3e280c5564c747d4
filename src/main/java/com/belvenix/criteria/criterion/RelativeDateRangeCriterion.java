package com.belvenix.criteria.criterion;

import com.belvenix.util.date.DateUtil;
import com.belvenix.util.date.RelativeDate;
import com.belvenix.util.date.RelativeDateRangePosition;

import java.util.Map;

/**
 * A range whose bounds are RelativeDates (or Dates) still to be resolved against a base date by
 * DataSource.convertRelativeDates, which turns it into a DateRangeCriterion. The bounds as the
 * client sent them ({_constructor: "RelativeDate", value: "-1w"}) are kept for the map form.
 */
public class RelativeDateRangeCriterion extends RangeCriterion {

    protected Object rawStart;
    protected Object rawEnd;

    /** Each bound may be a Date, a RelativeDate or a client relative-date map. */
    public RelativeDateRangeCriterion(String fieldName, String operatorId, Object start, Object end) {
        // Bounds are converted before the super call: a client relative-date map becomes a
        // RelativeDate tied to START or END, anything else passes through unchanged.
        super(fieldName, operatorId, toBound(start, RelativeDateRangePosition.START),
              toBound(end, RelativeDateRangePosition.END), true);
        // The bounds as sent are kept so the map form can give back what the client sent.
        this.rawStart = start;
        this.rawEnd = end;
    }

    private static Object toBound(Object bound, RelativeDateRangePosition position) {
        if (DateUtil.isRelativeDate(bound)) {
            // A bound DateUtil.isRelativeDate accepts is read as a Map, and its value entry as a
            // String.
            return new RelativeDate((String) ((Map) bound).get("value"), position);
        }
        return bound;
    }

    public Object getRawStart() {
        return rawStart;
    }

    public Object getRawEnd() {
        return rawEnd;
    }
}
