/*
 * Builds a logical node with operator ID "not" from varargs or a list, passed unchanged to
 * LogicalCriterion.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

import java.util.List;

/** The "not" node: no sub-criterion matches. */
public class NotCriterion extends LogicalCriterion {

    public NotCriterion(Criterion... criteria) {
        super("not", criteria);
    }

    public NotCriterion(List<Criterion> criteria) {
        super("not", criteria);
    }
}
