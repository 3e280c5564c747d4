package com.belvenix.criteria.criterion;

import java.util.Collection;

/** Tests a field against a set of values ("inSet", "notInSet"). */
public class SetCriterion extends FieldCriterion {

    protected Object[] values;

    /** The value may be an array, a Collection or a single value. */
    public SetCriterion(String fieldName, String operatorId, Object value) {
        super(fieldName, operatorId);
        // An Object[] is kept itself, not copied; a primitive array is not an Object[] and becomes
        // a one-element set.
        if (value instanceof Object[]) {
            values = (Object[]) value;
        } else if (value instanceof Collection) {
            values = ((Collection) value).toArray();
        } else {
            // null gives an empty set, never a set holding null.
            values = value == null ? new Object[0] : new Object[] {value};
        }
    }

    public SetCriterion(String fieldName, String operatorId, Object[] values) {
        // Cast to Object so the call reaches the general constructor, not this one.
        this(fieldName, operatorId, (Object) values);
    }

    public Object[] getValues() {
        return values;
    }

    public Object getValue() {
        return values;
    }
}
