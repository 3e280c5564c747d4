package com.belvenix.datasource;

import com.belvenix.criteria.SubqueryResolver;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Runs the subqueries of a request's criteria that were validated and marked for separation
 * (a fieldQuery / valueQuery map: dataSource, criteria, queryOutput, queryFK, summaryFunctions,
 * groupBy) as fetches of their own, through DSRequest.processCriteriaSubquery. Subqueries
 * marked _shouldSeparate false stay embedded for the store to run.
 */
public class ValidatedSubqueryResolver implements SubqueryResolver {

    protected DSRequest dsRequest;

    public ValidatedSubqueryResolver(DSRequest dsRequest) {
        this.dsRequest = dsRequest;
    }

    public Map resolveSubquery(Map subquery, boolean isFieldQuery) throws Exception {
        // Only an explicit false skips the subquery, so one that SubqueryValidator never marked is
        // still run. Returning null keeps it embedded in the criteria.
        if (Boolean.FALSE.equals(subquery.get("_shouldSeparate"))) return null;
        // false runs the fetch rather than only validating it.
        return dsRequest.processCriteriaSubquery(buildSubquery(subquery, dsRequest), false);
    }

    /** The fetch request a subquery definition describes, as a subquery of the parent request. */
    static DSRequest buildSubquery(Map subquery, DSRequest parent) throws Exception {
        String dsName = (String) subquery.get("dataSource");
        // A subquery must name its DataSource; without one this throws before anything is fetched.
        if (dsName == null) throw new Exception("Subquery without a dataSource: " + subquery);
        DSRequest sub = new DSRequest(dsName, "fetch");
        if (parent != null) sub.inheritClientContext(parent);
        Object criteria = subquery.get("criteria");
        // Criteria that are not a Map are ignored, so the fetch runs with no criteria.
        if (criteria instanceof Map) sub.setCriteria((Map) criteria);
        sub.setIsSubquery(true);
        if (subquery.get("queryOutput") != null) sub.setQueryOutput(subquery.get("queryOutput").toString());
        if (subquery.get("queryFK") != null) sub.setParameter("queryFK", subquery.get("queryFK"));
        Object functions = subquery.get("summaryFunctions");
        if (functions instanceof Map) {
            sub.setSummaryFunctions(sub.convertMapOfStringToMapOfSummaryFunctionType((Map<String, String>) functions));
        }
        Object groupBy = subquery.get("groupBy");
        // groupBy is copied, so later changes to the subquery's list do not reach the request. A
        // value that is not a Collection is ignored.
        if (groupBy instanceof Collection) sub.setGroupBy(new java.util.ArrayList<String>((Collection<String>) groupBy));
        return sub;
    }
}
