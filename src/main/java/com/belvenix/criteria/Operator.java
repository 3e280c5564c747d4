package com.belvenix.criteria;

import java.util.Map;

/**
 * A search operator: its ID as used in criteria ("equals", "iContains", "and" ...) and the test
 * it applies to a record. Custom operators are added to a DataSource's Evaluator.
 */
public interface Operator {

    /**
     * The key under which the Evaluator looks this operator up. Adding another operator with the
     * same ID replaces this one.
     */
    String getID();

    /**
     * Whether the record matches the criterion that uses this operator.
     * @param criterion the criterion naming this operator
     * @param record the record to test
     * @param evaluator the evaluator in use, for operators over sub-criteria
     */
    boolean matches(Criterion criterion, Map record, Evaluator evaluator) throws Exception;
}
