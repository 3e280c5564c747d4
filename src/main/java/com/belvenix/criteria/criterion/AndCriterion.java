/*
 * Builds a logical node with operator ID "and" from varargs or a list, both handed to
 * LogicalCriterion.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

import java.util.List;

/** The "and" node: every sub-criterion matches. */
public class AndCriterion extends LogicalCriterion {

    public AndCriterion(Criterion... criteria) {
        super("and", criteria);
    }

    /**
     * The list is stored as given, so later changes to it show in the node.
     */
    public AndCriterion(List<Criterion> criteria) {
        super("and", criteria);
    }
}
