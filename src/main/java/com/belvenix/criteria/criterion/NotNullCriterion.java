package com.belvenix.criteria.criterion;

/** Matches records whose field is not null ("notNull"). */
public class NotNullCriterion extends FieldCriterion {

    public NotNullCriterion(String fieldName) {
        super(fieldName, "notNull");
    }

    /**
     * The operator takes no operand, so the value is always null.
     */
    public Object getValue() {
        return null;
    }
}
