package com.belvenix.criteria.criterion;

/** Matches records whose field is null ("isNull"). */
public class IsNullCriterion extends FieldCriterion {

    public IsNullCriterion(String fieldName) {
        super(fieldName, "isNull");
    }

    /**
     * The operator takes no operand, so the value is always null.
     */
    public Object getValue() {
        return null;
    }
}
