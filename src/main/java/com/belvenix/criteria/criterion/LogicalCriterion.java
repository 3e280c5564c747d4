/*
 * Holds an operator ID and a list of sub-criteria, forming the inner nodes of a criteria tree. The
 * And, Or and Not subclasses only fix the ID. Field name, value and both subqueries are null for
 * every instance.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.OperatorBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A logical node ("and", "or", "not") over a list of sub-criteria. */
public class LogicalCriterion implements Criterion {

    protected String operatorId;
    protected List<Criterion> criteria;

    public LogicalCriterion(String operatorId, Criterion... criteria) {
        // Varargs are copied into an ArrayList so the list can grow and shrink, which
        // Arrays.asList alone cannot.
        this(operatorId, new ArrayList<Criterion>(Arrays.asList(criteria)));
    }

    public LogicalCriterion(OperatorBase operator, Criterion... criteria) {
        this(operator.getID(), criteria);
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public LogicalCriterion(String operatorId, List<Criterion> criteria) {
        this.operatorId = operatorId;
        this.criteria = criteria;
    }

    public List<Criterion> getCriteria() {
        return criteria;
    }

    public void setCriteria(List<Criterion> criteria) {
        this.criteria = criteria;
    }

    public String getOperatorId() {
        return operatorId;
    }

    /** A logical node tests no single field. */
    public String getFieldName() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public Map getFieldQuery() {
        return null;
    }

    public Map getValueQuery() {
        return null;
    }

    @Override
    public String toString() {
        // Prints the ID followed by the list, for example and[IsNullCriterion{b isNull null}].
        return operatorId + criteria;
    }
}
