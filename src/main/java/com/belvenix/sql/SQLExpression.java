/*
 * Holds the SQL pieces for one requested field and derives the combined forms only when asked.
 * getExprFull wraps expr in the function, getExprFullWithAlias adds the alias to that, and
 * getExprForSortBy and toString build on those two. A value set through one of the three full-form
 * setters replaces the derived form, so later changes to expr, function or alias no longer reach
 * it. The request, driver and DataSource are fixed at construction, while every other property,
 * the field included, can be set afterwards.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.IncludeFromDefinition;

/**
 * The SQL that one field of a request selects (SQLExpressions builds one per field): the bare
 * expression (a qualified column, a custom expression, a sub-select ...), the expression with
 * its summary function applied, the select-list entry with its alias, and the expression to
 * sort by. Setters return this, so they chain.
 */
public class SQLExpression {

    private final DSRequest request;
    private final SQLDriver driver;
    private final SQLDataSource dataSource;
    /**
     * Not final, unlike the three collaborators above: setField can swap the field after
     * construction.
     */
    private DSField field;

    private String table, column, alias;
    /**
     * While exprFull, exprFullWithAlias or exprForSortBy is null, its getter builds the value from
     * expr, function and alias each time it is read.
     */
    private String expr, exprFull, exprFullWithAlias, exprForSortBy;
    private String function;
    private IncludeFromDefinition includeFrom;
    private String subSelectDS, subSelectOperationId, subSelectFieldName, outputType;
    private DSField outputField;
    /**
     * All flags start false. Each setter except setSummaryFunction only sets its flag to true, so
     * nothing here can clear those flags once they are set.
     */
    private boolean template, sqlLimit, summaryFunction, queryField, subSelect, customSQL, formula, sqlCasted;

    /**
     * Only stores the arguments; none of them is checked for null here.
     */
    public SQLExpression(DSRequest request, SQLDriver driver, SQLDataSource dataSource, DSField field) {
        this.request = request;
        this.driver = driver;
        this.dataSource = dataSource;
        this.field = field;
    }

    public DSRequest getRequest() { return request; }
    public SQLDriver getDriver() { return driver; }
    public SQLDataSource getDataSource() { return dataSource; }

    public DSField getField() { return field; }
    public SQLExpression setField(DSField field) { this.field = field; return this; }

    public String getTable() { return table; }
    public SQLExpression setTable(String table) { this.table = table; return this; }

    public String getColumn() { return column; }
    public SQLExpression setColumn(String column) { this.column = column; return this; }

    public String getAlias() { return alias; }
    public SQLExpression setAlias(String alias) { this.alias = alias; return this; }

    public String getFunction() { return function; }
    public SQLExpression setFunction(String function) { this.function = function; return this; }

    public String getExpr() { return expr; }
    public SQLExpression setExpr(String expr) { this.expr = expr; return this; }

    /** The expression with its summary function applied: as set, else FUNCTION(expr) or expr. */
    public String getExprFull() {
        if (exprFull != null) return exprFull;
        // For example, function "SUM" and expr "t.amount" give "SUM(t.amount)". A null function
        // returns expr unchanged. A null expr gives null even when a function is set.
        return function == null || expr == null ? expr : function + "(" + expr + ")";
    }
    /**
     * A non-null value overrides the derived form from then on. Passing null goes back to deriving
     * it.
     */
    public SQLExpression setExprFull(String exprFull) { this.exprFull = exprFull; return this; }

    /** The select-list entry: as set, else the full expression followed by "AS alias" if aliased. */
    public String getExprFullWithAlias() {
        if (exprFullWithAlias != null) return exprFullWithAlias;
        String full = getExprFull();
        // Continuing the example, alias "total" gives "SUM(t.amount) AS total". The alias is
        // appended to an explicitly set exprFull too. When the full expression is null, the result
        // is null and the alias is dropped.
        return alias == null || full == null ? full : full + " AS " + alias;
    }
    public SQLExpression setExprFullWithAlias(String exprFullWithAlias) { this.exprFullWithAlias = exprFullWithAlias; return this; }

    /** The expression to sort by: as set, else the full expression. */
    public String getExprForSortBy() { return exprForSortBy != null ? exprForSortBy : getExprFull(); }
    /**
     * Until this is set, the sort expression follows any change to expr, function or exprFull,
     * because it is derived on each read.
     */
    public SQLExpression setExprForSortBy(String exprForSortBy) { this.exprForSortBy = exprForSortBy; return this; }

    public IncludeFromDefinition getIncludeFrom() { return includeFrom; }
    public SQLExpression setIncludeFrom(IncludeFromDefinition includeFrom) { this.includeFrom = includeFrom; return this; }

    public boolean isTemplate() { return template; }
    public SQLExpression setTemplate() { this.template = true; return this; }

    public boolean isSQLLimit() { return sqlLimit; }
    public SQLExpression setSQLLimit() { this.sqlLimit = true; return this; }

    public boolean isSummaryFunction() { return summaryFunction; }
    /**
     * Takes a value rather than only switching on, so this is the one flag that can also be set
     * back to false.
     */
    public SQLExpression setSummaryFunction(boolean summaryFunction) { this.summaryFunction = summaryFunction; return this; }

    public boolean isQueryField() { return queryField; }
    public SQLExpression setQueryField() { this.queryField = true; return this; }

    public boolean isSubSelect() { return subSelect; }
    public SQLExpression setSubSelect() { this.subSelect = true; return this; }

    public boolean isCustomSQL() { return customSQL; }
    public SQLExpression setCustomSQL() { this.customSQL = true; return this; }

    public boolean isFormula() { return formula; }
    public SQLExpression setFormula() { this.formula = true; return this; }

    public boolean isSqlCasted() { return sqlCasted; }
    public SQLExpression setSqlCasted() { this.sqlCasted = true; return this; }

    public String getSubSelectDS() { return subSelectDS; }
    public SQLExpression setSubSelectDS(String subSelectDS) { this.subSelectDS = subSelectDS; return this; }

    public String getSubSelectOperationId() { return subSelectOperationId; }
    public SQLExpression setSubSelectOperationId(String id) { this.subSelectOperationId = id; return this; }

    public String getSubSelectFieldName() { return subSelectFieldName; }
    public SQLExpression setSubSelectFieldName(String name) { this.subSelectFieldName = name; return this; }

    public DSField getOutputField() { return outputField; }
    public SQLExpression setOutputField(DSField outputField) { this.outputField = outputField; return this; }

    public String getOutputType() { return outputType; }
    public SQLExpression setOutputType(String outputType) { this.outputType = outputType; return this; }

    public String toString() {
        // Gives the select-list entry, alias included when there is one, so logging an instance
        // shows the SQL it contributes. It returns null when no expression has been set.
        return getExprFullWithAlias();
    }
}
