package com.belvenix.datasource;

import com.belvenix.criteria.SubqueryResolver;

import java.util.Map;

/**
 * Resolves subqueries met while filtering in memory: each runs as its own fetch, joined to the
 * given DataSource.
 */
public class DSRequestSubqueryResolver implements SubqueryResolver {

    protected BasicDataSource dataSource;

    public DSRequestSubqueryResolver(BasicDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Map resolveSubquery(Map subquery, boolean isFieldQuery) throws Exception {
        DSRequest parent = new DSRequest(dataSource, "fetch");
        return parent.processCriteriaSubquery(ValidatedSubqueryResolver.buildSubquery(subquery, null), false);
    }
}
