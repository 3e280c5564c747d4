package com.belvenix.criteria.criterion;

import java.util.Date;

/** A range over absolute dates; either bound may be null (open). */
public class DateRangeCriterion extends RangeCriterion {

    /**
     * Date is Comparable, so the public RangeCriterion constructor takes these bounds.
     */
    public DateRangeCriterion(String fieldName, String operatorId, Date start, Date end) {
        super(fieldName, operatorId, start, end);
    }
}
