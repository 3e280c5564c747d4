package com.belvenix.criteria;

import java.util.Map;

/**
 * Runs the subquery (fieldQuery or valueQuery) of a criterion and returns its result: a Map with
 * "records" and the keys AdvancedCriteria.resolveSubqueries reads (fromFieldName, toFieldName,
 * subqueryOutputField), or null when the subquery stays embedded in the main query.
 */
public interface SubqueryResolver {

    /**
     * isFieldQuery tells a fieldQuery from a valueQuery; any failure of the subquery is thrown to
     * the caller.
     */
    Map resolveSubquery(Map subquery, boolean isFieldQuery) throws Exception;
}
