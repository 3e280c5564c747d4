/*
 * Holds the field name and operator ID, which are fixed at construction, and the fieldQuery and
 * valueQuery maps, which are set later through setters. Each subclass supplies getValue, which
 * toString prints after the name and operator.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

import java.util.Map;

/**
 * State shared by the criteria that test one field: field name, operator ID and the optional
 * fieldQuery / valueQuery subqueries.
 */
public abstract class FieldCriterion implements Criterion {

    protected String fieldName;
    protected String operatorId;
    protected Map fieldQuery;
    protected Map valueQuery;

    /**
     * Package-private, so only classes in this package can extend it.
     */
    FieldCriterion(String fieldName, String operatorId) {
        this.fieldName = fieldName;
        this.operatorId = operatorId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public Map getFieldQuery() {
        return fieldQuery;
    }

    public void setFieldQuery(Map fieldQuery) {
        this.fieldQuery = fieldQuery;
    }

    public Map getValueQuery() {
        return valueQuery;
    }

    public void setValueQuery(Map valueQuery) {
        this.valueQuery = valueQuery;
    }

    @Override
    public String toString() {
        // For example, an IsNullCriterion on "age" prints IsNullCriterion{age isNull null}.
        return getClass().getSimpleName() + "{" + fieldName + " " + operatorId + " " + getValue() + "}";
    }
}
