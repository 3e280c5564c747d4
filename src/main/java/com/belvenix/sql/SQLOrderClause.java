package com.belvenix.sql;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The sort of a fetch as the list of an ORDER BY (without the keywords): the request's sortBy
 * fields ("-name" for descending) or those set with {@link #setSortBy(List)}, each written as the
 * name the field has in the select list (its result name), so that the clause also sorts a query
 * wrapped around the fetch, as paging does. Fields not in the DataSources are left out unless
 * listed as custom value fields.
 */
public class SQLOrderClause {

    private final DSRequest request;
    private final List dataSources;
    private final boolean byResultName;
    private final boolean useValueMaps;
    private List sortBy;
    private List customValueFields;

    /**
     * @param byResultName write each field as its result name (else as its table-qualified column)
     * @param useValueMaps sort fields with a valueMap by their display values
     */
    public SQLOrderClause(DSRequest request, List dataSources, boolean byResultName, boolean useValueMaps) {
        this.request = request;
        this.dataSources = dataSources;
        this.byResultName = byResultName;
        this.useValueMaps = useValueMaps;
        this.sortBy = request.getSortByFields();
    }

    public void setSortBy(List sortBy) {
        this.sortBy = sortBy;
    }

    public void setCustomValueFields(List customValueFields) {
        this.customValueFields = customValueFields;
    }

    public int size() {
        return sortBy == null ? 0 : sortBy.size();
    }

    public String getSQLString() throws Exception {
        if (sortBy == null || sortBy.isEmpty()) return "";
        // The first DataSource supplies the driver for every name and owns any field that no
        // DataSource defines; with a non-empty sortBy, an empty dataSources list throws here.
        SQLDataSource first = (SQLDataSource) dataSources.get(0);
        SQLDriver driver = first.getDriver();
        Map field2Column = SQLDataSource.getField2ColumnMap(dataSources);
        List<String> parts = new ArrayList<String>();
        for (Iterator i = sortBy.iterator(); i.hasNext(); ) {
            String name = (String) i.next();
            // Null names are skipped, such as the one limitQuery adds for a DataSource with no
            // fields.
            if (name == null) continue;
            boolean descending = name.startsWith("-");
            if (descending) name = name.substring(1);
            DSField field = null;
            SQLDataSource owner = first;
            // The first DataSource that defines the field owns it, and its table qualifies the
            // column.
            for (Object o : dataSources) {
                field = ((DataSource) o).getField(name);
                if (field != null) {
                    owner = (SQLDataSource) o;
                    break;
                }
            }
            // A custom value field has no DSField, so it is written by its bare name and never
            // through a valueMap.
            if (field == null && (customValueFields == null || !customValueFields.contains(name))) continue;
            String column = (String) field2Column.get(name);
            String expression;
            // Without a column mapping, the bare name is used even when table-qualified names were
            // asked for.
            if (byResultName || column == null) {
                expression = driver.escapeColumnName(name);
            } else {
                expression = owner.getTable().getNameQuotedIfNecessary(owner) + "." + driver.escapeColumnName(column);
            }
            Object valueMap = field == null ? null : field.get("valueMap");
            if (useValueMaps && valueMap instanceof Map) {
                expression = driver.getExpressionForSortBy(expression, (Map) valueMap, null, request);
            }
            // E.g. sortBy ["-name", "id"] gives the escaped names as "name DESC, id"; an empty
            // result means no field applied.
            parts.add(expression + (descending ? " DESC" : ""));
        }
        return String.join(", ", parts);
    }

    public String toString() {
        try {
            return getSQLString();
        } catch (Exception e) {
            return "[SQLOrderClause: " + e.getMessage() + "]";
        }
    }
}
