package com.belvenix.criteria.criterion;

import com.belvenix.criteria.OperatorBase;

/** A test of one field against one value with an operator such as "equals" or "iContains". */
public class SimpleCriterion extends FieldCriterion {

    protected Object value;

    public SimpleCriterion(String fieldName, String operatorId, Object value) {
        super(fieldName, operatorId);
        this.value = value;
    }

    public SimpleCriterion(String fieldName, OperatorBase operator, Object value) {
        // operator must not be null; only its ID is kept.
        this(fieldName, operator.getID(), value);
    }

    public Object getValue() {
        return value;
    }

    /**
     * Any object, null included, is stored as given.
     */
    public void setValue(Object value) {
        this.value = value;
    }
}
