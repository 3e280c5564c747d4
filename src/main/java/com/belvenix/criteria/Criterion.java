package com.belvenix.criteria;

import java.util.Map;

/**
 * One node of an AdvancedCriteria tree: a test on a field (fieldName, operator, value) or a
 * logical node over sub-criteria. A subquery criterion carries a fieldQuery or valueQuery map in
 * place of a field name or value.
 */
public interface Criterion {

    String getFieldName();

    /**
     * The operator ID, e.g. "iContains" or "equalsField".
     */
    String getOperatorId();

    /**
     * For a "...Field" operator that is not an OtherFieldCriterion, this is the other field's
     * name.
     */
    Object getValue();

    /** The fieldQuery subquery definition, or null. */
    Map getFieldQuery();

    /** The valueQuery subquery definition, or null. */
    Map getValueQuery();
}
