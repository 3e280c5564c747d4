package com.belvenix.criteria.criterion;

/** Compares a field with another field of the same record ("equalsField", "greaterThanField" ...). */
public class OtherFieldCriterion extends FieldCriterion {

    protected String otherFieldName;

    public OtherFieldCriterion(String fieldName, String operatorId, String otherFieldName) {
        super(fieldName, operatorId);
        // Stored as given; the name is not checked against the DataSource's fields here.
        this.otherFieldName = otherFieldName;
    }

    public String getOtherFieldName() {
        return otherFieldName;
    }

    /** The other field's name travels as the criterion value. */
    public Object getValue() {
        return otherFieldName;
    }
}
