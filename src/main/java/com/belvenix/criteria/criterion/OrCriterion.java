package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

import java.util.List;

/** The "or" node: at least one sub-criterion matches. */
public class OrCriterion extends LogicalCriterion {

    public OrCriterion(Criterion... criteria) {
        super("or", criteria);
    }

    /**
     * The list form keeps the caller's list, so later changes to it alter this node.
     */
    public OrCriterion(List<Criterion> criteria) {
        super("or", criteria);
    }
}
