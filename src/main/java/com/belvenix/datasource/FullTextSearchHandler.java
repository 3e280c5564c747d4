/*
 * Rewrites the request's criteria in place. process reads the search term, picks the fields to
 * search and builds an "or" of case-insensitive contains tests. It then replaces the criteria with
 * an AdvancedCriteria "and" of that search and the remaining criteria, or leaves them unchanged
 * when they are null or the term is missing or blank.
 */
package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Full text search on a DataSource with fullTextSearch enabled: a search term in the request's
 * criteria (key "_fullTextSearch", or the DataSource's fullTextSearchField) becomes criteria
 * matching records whose text fields (or those listed in fullTextSearchFields) contain the
 * term, ignoring case; other criteria are kept beside it.
 */
public class FullTextSearchHandler {

    protected BasicDataSource dataSource;
    protected DSRequest dsRequest;

    public FullTextSearchHandler(BasicDataSource dataSource, DSRequest dsRequest) {
        this.dataSource = dataSource;
        this.dsRequest = dsRequest;
    }

    public void process() throws Exception {
        Map criteria = dsRequest.getCriteria();
        if (criteria == null) return;
        String key = dataSource.getConfig().getString("fullTextSearchField", "_fullTextSearch");
        Object term = criteria.get(key);
        if (term == null || term.toString().trim().isEmpty()) return;

        List<String> searchFields = dataSource.getConfig().getCommaSeparatedList("fullTextSearchFields");
        // Without a fullTextSearchFields list, every field of type "text" is searched.
        if (searchFields == null || searchFields.isEmpty()) {
            searchFields = new ArrayList<String>();
            for (DSField field : dataSource.getFields()) {
                if ("text".equals(field.getType())) searchFields.add(field.getName());
            }
        }
        // For term " Smith " and fields name and notes this builds an "or" of {fieldName "name",
        // operator "iContains", value "Smith"} and the same test on notes; the term is trimmed.
        List alternatives = new ArrayList();
        for (String field : searchFields) {
            Map c = new HashMap();
            c.put("fieldName", field);
            c.put("operator", "iContains");
            c.put("value", term.toString().trim());
            alternatives.add(c);
        }
        Map search = new HashMap();
        search.put("operator", "or");
        search.put("criteria", alternatives);

        // The copy leaves the original map untouched; the term and any old "_constructor" marker
        // are dropped so only the other conditions remain.
        Map rest = new HashMap(criteria);
        rest.remove(key);
        rest.remove("_constructor");
        Map combined = new HashMap();
        combined.put("_constructor", "AdvancedCriteria");
        combined.put("operator", "and");
        List parts = new ArrayList();
        parts.add(search);
        if (!rest.isEmpty()) {
            // A remainder with "operator" or "criteria" is taken as already advanced and added as
            // is; a plain map such as {status "open"} is converted first.
            if (rest.containsKey("operator") || rest.containsKey("criteria")) {
                parts.add(rest);
            } else {
                parts.add(com.belvenix.criteria.AdvancedCriteria.fromCollections(rest).getCriteriaAsMap());
            }
        }
        combined.put("criteria", parts);
        dsRequest.setCriteria(combined);
    }
}
