package com.belvenix.criteria;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Simple criteria: field name to required value (a List value means any of its values), as sent
 * by a client that does not use AdvancedCriteria. Matched by
 * {@link Evaluator#valuesMatchCriteria(Map, SimpleCriteria, String)}.
 */
public class SimpleCriteria {

    /**
     * Insertion order is kept, so keys are checked in the order they were given.
     */
    protected Map<String, Object> criteria = new LinkedHashMap<String, Object>();

    public SimpleCriteria(Map criteria) {
        // Entries are copied, so later changes to the caller's map do not reach these criteria.
        // Null gives empty criteria, which match every record.
        if (criteria != null) this.criteria.putAll(criteria);
    }

    public Object get(String fieldName) {
        return criteria.get(fieldName);
    }

    public Object put(String fieldName, Object value) {
        return criteria.put(fieldName, value);
    }

    public Object remove(String fieldName) {
        return criteria.remove(fieldName);
    }

    /** A copy of the field names, so that callers may put and remove while iterating it. */
    public Set<String> keySet() {
        return new LinkedHashSet<String>(criteria.keySet());
    }

    public Map<String, Object> getCriteria() {
        // The live map: changes made through it change these criteria.
        return criteria;
    }

    @Override
    public String toString() {
        return "SimpleCriteria:" + criteria;
    }
}
