package com.belvenix.datasource;

import com.belvenix.criteria.SubqueryResolver;

import java.util.Map;

/**
 * First pass over a request's subqueries: checks each (its DataSource, relation and security,
 * through DSRequest.processCriteriaSubquery in validate-only mode) and marks it for separate
 * resolution unless the request's DataSource embeds subqueries in its own query. Resolves
 * nothing: the criteria are left for ValidatedSubqueryResolver. Each subquery's decision is
 * recorded in the separation map under its DataSource name.
 */
public class SubqueryValidator implements SubqueryResolver {

    protected DSRequest dsRequest;
    protected Map separation;

    public SubqueryValidator(DSRequest dsRequest, Map separation) {
        this.dsRequest = dsRequest;
        this.separation = separation;
    }

    public Map resolveSubquery(Map subquery, boolean isFieldQuery) throws Exception {
        // Validate-only (true) checks the subquery's DataSource, relation and security and fetches
        // nothing. The built request is then dropped.
        dsRequest.processCriteriaSubquery(ValidatedSubqueryResolver.buildSubquery(subquery, dsRequest), true);
        DataSource ds = dsRequest.getDataSource();
        // The decision follows the parent request's DataSource, not the subquery's. With no
        // DataSource, or without embedSubqueries, the subquery is separated.
        boolean separate = ds == null || !ds.getConfig().getBoolean("embedSubqueries", false);
        subquery.put("_shouldSeparate", separate);
        // A later subquery on the same DataSource overwrites this entry.
        if (separation != null) separation.put(subquery.get("dataSource"), separate);
        return null;
    }
}
