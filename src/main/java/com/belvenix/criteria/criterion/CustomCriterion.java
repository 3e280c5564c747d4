package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A criterion whose operator is not one of the default operators (an operator added to a
 * DataSource's Evaluator): kept as its raw map of fieldName, operator, value and other keys.
 */
public class CustomCriterion extends LinkedHashMap<String, Object> implements Criterion {

    /**
     * The entries are copied, so later changes to the given map do not reach this criterion.
     */
    public CustomCriterion(Map<String, Object> criterion) {
        super(criterion);
    }

    public String getFieldName() {
        return (String) get("fieldName");
    }

    public String getOperatorId() {
        return (String) get("operator");
    }

    public Object getValue() {
        return get("value");
    }

    /**
     * Each getter casts the stored entry, so an entry of another type throws ClassCastException
     * when read, not when the criterion is built.
     */
    public Map getFieldQuery() {
        return (Map) get("fieldQuery");
    }

    public Map getValueQuery() {
        return (Map) get("valueQuery");
    }
}
