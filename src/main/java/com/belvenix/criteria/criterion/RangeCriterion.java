package com.belvenix.criteria.criterion;

/** Tests a field against a start and an end ("between", "betweenInclusive", "iBetween" ...). */
public class RangeCriterion extends FieldCriterion {

    protected Object min;
    protected Object max;

    /**
     * Either bound is stored as given, null included.
     */
    public RangeCriterion(String fieldName, String operatorId, Comparable min, Comparable max) {
        super(fieldName, operatorId);
        this.min = min;
        this.max = max;
    }

    /** For subclasses whose bounds are not Comparable yet (relative dates). */
    protected RangeCriterion(String fieldName, String operatorId, Object min, Object max, boolean unused) {
        // The boolean only tells this overload from the public one; its value is never read.
        super(fieldName, operatorId);
        this.min = min;
        this.max = max;
    }

    public Object getMin() {
        return min;
    }

    public Object getMax() {
        return max;
    }

    /** A range has no single value; its bounds are getMin and getMax. */
    public Object getValue() {
        return null;
    }

    @Override
    public String toString() {
        // Prints e.g. RangeCriterion{age between 1..10}.
        return getClass().getSimpleName() + "{" + fieldName + " " + operatorId + " " + min + ".." + max + "}";
    }
}
