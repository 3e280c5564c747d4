/*
 * Turns filter criteria into the text of an SQL WHERE clause for one or more SQL data sources. A
 * constructor normalizes the criteria (a Map, a List of Maps or a String), and notes whether it is
 * AdvancedCriteria and whether strict SQL filtering applies. toString and getSQLString then walk
 * the structure through getOutput. Simple criteria become AND'ed field tests and OR'ed list
 * entries, while AdvancedCriteria recurse through and/or/not nodes to buildAdvancedExpression,
 * which dispatches each operator to a comparison builder. Each leaf resolves its field to a
 * qualified column or custom expression and asks the SQLDriver for quoting, case folding and
 * literals.
 */
package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.IncludeFromDefinition;
import com.belvenix.datasource.TextMatchStyle;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class SQLWhereClause extends Base {
    /**
     * Always-true predicate, returned when a condition is absent, unusable or skipped, so that
     * AND-ing it leaves the rest of the query unchanged. isDefaultPositiveClause matches exactly
     * this parenthesized text; the bare '1'='1' literals returned in some places do not match it.
     */
    private static final String DEFAULT_POSITIVE_RETURN_CLAUSE = "('1'='1')";
    /**
     * Always-false predicate, used when a value cannot match the column's type, for example the
     * string "abc" given for an integer column. Unlike the positive constant it has no surrounding
     * parentheses.
     */
    private static final String DEFAULT_NEGATIVE_RETURN_CLAUSE = "'0'='1'";
    private static Logger log = new Logger(SQLWhereClause.class.getName());
    /**
     * When true, simple (non-advanced) text criteria become substring LIKE filters instead of
     * equality tests; only the constructors that take a filter flag set it.
     */
    boolean doFilter = false;
    /**
     * Text match style name handed to the driver's filter escaping; compared with
     * TextMatchStyle.STARTS_WITH to choose iStartsWith over iContains for custom criteria
     * expressions.
     */
    String filterStyle = null;
    /**
     * Set only by the request-based constructor, when the request's text match style is
     * EXACT_CASE; it makes simple text equality case-sensitive.
     */
    boolean exactCase = false;
    /**
     * Normalized criteria: null means no restriction, a non-empty String is replaced by a literal
     * true predicate, a Map is simple or advanced criteria, and a List holds OR'ed alternatives.
     */
    Object whereStructure = null;
    List dataSources = null;
    /**
     * When true, a field missing from field2ColumnMap is used as a column of the same name instead
     * of being treated as unmapped.
     */
    boolean keepUndeclaredFields = false;
    /**
     * Field name to column name lookup; when the map is null, every field name serves as its own
     * column name.
     */
    Map field2ColumnMap = null;
    /**
     * Column name to table name. It is filled only when more than one data source takes part, so
     * that each column of a join gets its own table qualifier; otherwise it stays empty and the
     * lookup yields null.
     */
    private Map column2TableMap = new HashMap();
    /**
     * When true and no other table name is known, columns are prefixed with the first data
     * source's table name.
     */
    private boolean qualifyColumnNames = true;
    /**
     * Fields listed here skip the customSQL and canFilter=false checks and the exclusion list, so
     * criteria on them are still turned into SQL.
     */
    private List customCriteriaFields = null;
    /**
     * Fields listed here produce no SQL, unless they are also listed in customCriteriaFields.
     */
    private List excludeCriteriaFields = null;
    /**
     * Set by the base constructor when the first data source recognises the Map as
     * AdvancedCriteria; it switches getOutput to operator-based processing.
     */
    private boolean isAdvanced = false;
    /**
     * When true, comparisons drop the extra IS NULL / IS NOT NULL terms that otherwise give NULL
     * values a defined outcome.
     */
    private boolean strictSQLFiltering = false;
    /**
     * Set only by the request-based constructor. While it is null, includeFrom resolution and the
     * indivisible-criteria check are skipped.
     */
    private DSRequest dsRequest;

    public SQLWhereClause(DSRequest dsRequest, final SQLDataSource ds, final boolean filter) throws Exception {
        this(dsRequest, ds, filter, null);
    }

    public SQLWhereClause(DSRequest dsRequest, final SQLDataSource ds, final boolean filter, final String filterStyle) throws Exception {
        // Wraps the single data source in a one-element list before delegating.
        this(dsRequest, DataTools.makeList(ds), filter, filterStyle);
    }

    /**
     * Builds from the request's raw criteria, then replaces the field and column lookups with ones
     * taken from the request and its constraints.
     */
    public SQLWhereClause(final boolean qualifyColumnNames, DSRequest dsRequest, final List dataSources, final boolean filter, final String filterStyle) throws Exception {
        this(dsRequest.getRawCriteria(), dataSources, filter, filterStyle);
        this.qualifyColumnNames = qualifyColumnNames;
        // The table lookup is needed only for multi-source queries; with one source the empty map
        // lets qualification fall back to a field's tableName or the first table.
        if (dataSources.size() > 1) {
            this.column2TableMap = SQLDataSource.getColumn2TableMap(dataSources);
        }
        // Recomputed after delegation so that the constraint subset below starts from the full
        // mapping.
        this.field2ColumnMap = SQLDataSource.getField2ColumnMap(dataSources);

        // With constraints on the request, only their fields keep a column mapping. Other declared
        // fields then get no column and, unless keepUndeclaredFields is set, produce no
        // restriction.
        List constraints = (List) dsRequest.constraints();
        if (constraints != null) {
            this.field2ColumnMap = DataTools.subsetMap(this.field2ColumnMap, constraints);
        }
        this.dsRequest = dsRequest;

        // findValueOf maps the request's style name to the enum; only EXACT_CASE turns on
        // case-sensitive equality.
        this.exactCase = (TextMatchStyle.EXACT_CASE == TextMatchStyle.findValueOf(dsRequest.getTextMatchStyle()));
    }

    public SQLWhereClause(Object whereStructure, final List dataSources) throws Exception {
        this.dataSources = dataSources;
        this.whereStructure = whereStructure;

        // An empty string is treated the same as absent criteria.
        if ("".equals(this.whereStructure)) this.whereStructure = null;

        // Only the first data source decides whether a Map is AdvancedCriteria, and only its
        // config supplies the strictSQLFiltering default.
        DataSource ds = null;
        if (dataSources != null && dataSources.size() > 0) {
            ds = (DataSource) dataSources.get(0);
        }
        this.field2ColumnMap = SQLDataSource.getField2ColumnMap(dataSources);

        // Note that this.whereStructure might be non-null but could result in 
        // an empty where clause
        if (whereStructure == null) {
            // No criteria: isEmpty() is true and toString yields the true clause.
            return;
        } else if (whereStructure instanceof String) {
            // A non-empty String is not parsed. It is replaced by a true predicate, and getOutput
            // also turns any String into the true clause.
            if (((String) whereStructure).length() != 0) 
                this.whereStructure = "'1'='1'";
        } else if (whereStructure instanceof Map) {
            // Detect AdvancedCriteria and whether strict SQL filtering was requested,
            // either on the criteria itself or in the DataSource config
            if (ds != null && ds.isAdvancedCriteria((Map) whereStructure)) {
                isAdvanced = true;
                Map nestedAdvancedCriteria = (Map) whereStructure;
                Object strictMode = null;
                strictMode = nestedAdvancedCriteria.get("strictSQLFiltering");
                // A flag on the criteria takes precedence; the data source config is read only
                // when the criteria lacks the key.
                if (strictMode == null) {
                    strictMode = ds.getConfig().get("strictSQLFiltering");
                }

                // Accepts Boolean.TRUE or the exact lowercase string "true"; values such as "TRUE"
                // or "yes" leave strict filtering off.
                if (strictMode != null &&
                        ((strictMode instanceof Boolean && strictMode.equals(Boolean.TRUE)) ||
                        (strictMode instanceof String && strictMode.equals("true")))) {
                    strictSQLFiltering = true;
                }
            }
        } else if (whereStructure instanceof List) {
            List clauses = (List)whereStructure;
            // An empty list, or a list whose single entry is an empty Map, means no criteria. A
            // list with more entries is kept, even if they are empty.
            if (clauses.isEmpty()) {
                this.whereStructure = null;
            } else if (clauses.size() == 1 && ((Map)clauses.get(0)).size() == 0) {
                this.whereStructure = null;
            } 
        } else {
            // Any other criteria type is rejected when the object is built, before any SQL is
            // generated.
            throw new Exception("Data type: '"+whereStructure.getClass().getName()+"' is not supported");
        }
    }

    public SQLWhereClause(final Object whereStructure, final List dataSources, final boolean filter, final String filterStyle) throws Exception {
        this(whereStructure, dataSources);
        // Filter mode and style are set after the base constructor, so they take no part in
        // normalizing the criteria.
        this.doFilter = filter;
        this.filterStyle = filterStyle;
    }

    public SQLWhereClause(final Object whereStructure, final SQLDataSource ds) throws Exception {
        this(whereStructure, DataTools.makeList(ds));
    }

    public SQLWhereClause(final Object whereStructure, final SQLDataSource ds, final boolean filter, final String filterStyle) throws Exception {
        this(whereStructure, ds);
        this.doFilter = filter;
        this.filterStyle = filterStyle;
    }

    public SQLWhereClause(final boolean qualifyColumnNames, final Object whereStructure, final SQLDataSource ds) throws Exception {
        this(whereStructure, ds);
        this.qualifyColumnNames = qualifyColumnNames;
    }

    public SQLWhereClause(final boolean qualifyColumnNames, final Object whereStructure, final SQLDataSource ds, final boolean filter, final String filterStyle) throws Exception {
        this(whereStructure, ds);
        this.qualifyColumnNames = qualifyColumnNames;
        this.doFilter = filter;
        this.filterStyle = filterStyle;
    }

    public List getCustomCriteriaFields() { return this.customCriteriaFields; }
    public void setCustomCriteriaFields(List fields) { this.customCriteriaFields = fields; }

    public List getExcludeCriteriaFields() { return this.excludeCriteriaFields; }
    public void setExcludeCriteriaFields(List fields) { this.excludeCriteriaFields = fields; }

    /**
     * Replaces the mapping computed at construction. With keepUndeclaredFields true, unmapped
     * fields are used directly as column names.
     */
    public void setField2ColumnMap(final Map field2ColumnMap, final boolean keepUndeclaredFields) {
        this.field2ColumnMap = field2ColumnMap;
        this.keepUndeclaredFields = keepUndeclaredFields;
    }

    /**
     * Returns the criteria Map. For a List of alternatives it returns the last entry, so
     * [{a:1},{b:2}] yields {b:2}. A String or null structure gives null.
     */
    public Map getDataHash() {
        if (whereStructure instanceof Map) {
            return (Map) whereStructure;
        } else if (whereStructure instanceof List) {
            List whereList = (List) whereStructure;
            return (Map) whereList.get(whereList.size()-1);
        }
        return null;
    }

    public boolean isEmpty() {
        return whereStructure == null;
    }

    /**
     * Reports 1 for any non-empty structure, however many conditions it holds.
     */
    public int size() {
        if (isEmpty()) return 0;
        return 1;
    }

    /**
     * Absent criteria give the true clause. Otherwise the result can still be null when no
     * condition produced any SQL.
     */
    public String toString(SQLDriver driver) throws Exception {
        if (isEmpty()) {
            log.debug("no data; returning empty string");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }
        return getOutput(whereStructure, driver);
    }

    /**
     * Uses the driver of the first data source, which must be an SQLDataSource or the cast fails.
     * A null from toString, which happens when every sub-condition was dropped, becomes the true
     * clause.
     */
    public String getSQLString() throws Exception {
        String whereClause = toString(((SQLDataSource) dataSources.get(0)).getDriver());
        if (whereClause == null) {
            whereClause = DEFAULT_POSITIVE_RETURN_CLAUSE;
        }
        return whereClause;
    }

    /**
     * Recursive converter: renders one node of the criteria and, through buildCompoundExpression,
     * calls itself for the children. It returns null when a node yields no SQL, and callers skip
     * such nulls.
     */
    private String getOutput(Object condition, SQLDriver driver) throws Exception {
        // When the request's end row is -1 and its criteria mix SQL and non-SQL fields that cannot
        // be split, SQL filtering is dropped and every row is returned, so the filtering happens
        // in Java.
        if (dsRequest != null && dsRequest.getEndRow() == -1 
                && dsRequest.hasNonSqlCriteria() && !dsRequest.criteriaIsDivisible()) {
            log.warn("The presence of both SQL and non-SQL fields in the criteria requires "
                    + "that filtering logic be divided between SQL query and Java code. "
                    + "However, the criteria is indivisible so we cannot do this. "
                    + "Skipping SQL filtering and doing all filtering in Java code - "
                    + "this may drastically affect performance");
            return "'1'='1'";
        }
        // Strings carry no usable structure here, so they match every row.
        if (condition instanceof String) {
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }
        if (!isAdvanced) {
            // A Map.Entry comes from iterating a simple-criteria Map in buildCompoundExpression.
            if (condition instanceof Map.Entry) {
                final Map.Entry entry = (Map.Entry) condition;
                Object value = entry.getValue();
                // A list value expands to OR'ed single-key maps. {status:[A,B]} becomes
                // ({status:A} OR {status:B}), and each map comes back through the Map branch to
                // buildExpression.
                if (value instanceof List) {
                    final List values = (List)value;
                    List equivalentExpression = new ArrayList();
                    for (Object object : values) {
                        equivalentExpression.add(DataTools.buildMap(new Object[]{entry.getKey(), object}));
                    }
                    return buildCompoundExpression(equivalentExpression.iterator(), "OR", driver);
                }
                return buildExpression(entry.getKey().toString(), value, driver);
            } 
            // Every key/value pair of a simple Map must hold, so the pairs are joined with AND.
            if (condition instanceof Map) {
                return buildCompoundExpression(((Map) condition).entrySet().iterator(), "AND", driver);
            } 
            // The entries of a List are alternatives, so they are joined with OR.
            if (condition instanceof List) {
                return buildCompoundExpression(((List) condition).iterator(), "OR", driver);
            } 
            throw new Exception ("Data type: '"+condition.getClass().getName()+"' is not supported");
        } else {    // AdvancedCriteria
            if (!(condition instanceof Map)) {
                throw new Exception("AdvancedCriteria was not an instance of Map");
            }
            final Map conditionAsMap = ((Map) condition);
            final String operator = String.valueOf(conditionAsMap.get("operator"));
            final String fieldName = String.valueOf(conditionAsMap.get("fieldName"));
            Object criteriaObject = conditionAsMap.get("criteria");
            if (operator == null) {
                return "'1'='1'";
            } else if (fieldName == null) {
                if (criteriaObject == null) {
                    return "'1'='1'";
                } else if ((criteriaObject instanceof Map) && ((Map)criteriaObject).isEmpty()) {
                    return "'1'='1'";
                } else if ((criteriaObject instanceof List) && ((List)criteriaObject).isEmpty()) {
                    return "'1'='1'";
                }
            }
            // Logical nodes recurse into their child list; buildCompoundExpression renders "not"
            // as NOT over the OR of its children.
            if ("and".equals(operator) || "or".equals(operator) || "not".equals(operator)) {
                // A non-list value is replaced by an empty list, which buildCompoundExpression
                // turns into the true clause.
                if (!(criteriaObject instanceof List)) {
                    log.warn("Subcriteria of AdvancedCriteria not an instance of List - using empty ArrayList");
                    criteriaObject = new ArrayList();
                }
                final List criteria = (List) criteriaObject;
                return buildCompoundExpression(criteria.iterator(), operator, driver);
            } else {
                // Leaf clause: the value, plus the start and end used by the between operators, go
                // to buildAdvancedExpression.
                final Object value = conditionAsMap.get("value");
                if (fieldName == null) {
                    throw new Exception("AdvancedCriteria contains a clause with fieldName: 'null', operator: '" + operator + ", value '" + value + "'.  Aborting.");
                } else {
                    Object start = conditionAsMap.get("start");
                    Object end = conditionAsMap.get("end");
                    return buildAdvancedExpression(fieldName, operator, value, start, end, driver);
                }                               
            }
        }
    }

    /**
     * Joins the rendered children with the upper-cased operator and skips children that return
     * null, so [a, null, b] with "and" gives (a AND b). For "not" the children are OR'ed inside
     * NOT(...), so not[a,b] becomes NOT(a OR b) and no child may match. With no children it
     * returns the true clause.
     */
    private String buildCompoundExpression(Iterator conditions, String operator, SQLDriver driver) throws Exception {
        if (!conditions.hasNext()) {
            log.info("empty condition");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }
        final StringBuilder clause = new StringBuilder();
        while (conditions.hasNext()) {
            final String subclause = getOutput(conditions.next(), driver);
            if (subclause != null) {
                if (clause.length() != 0) {
                    if (!operator.equals("not")) {
                        clause.append(" " + operator.toUpperCase() + " ");
                    } else {
                        clause.append(" OR ");
                    }
                }
                clause.append(subclause);
            }
        }
        // Every child produced nothing. Returning null lets the parent skip this node too, instead
        // of adding an empty pair of parentheses.
        if (clause.length() == 0) return null;
        if (operator.equals("not")) {
            return "NOT(" + clause.toString() + ")";
        } else {
            return "(" + clause.toString() + ")";
        }
    }

    /**
     * Resolves a simple-criteria field to its data source, field, column, base type and the SQL
     * column reference or custom expression to compare against. A Right result ends the work: null
     * means leave the field out, and the true clause means the field has no column. A Left result
     * carries the FieldInfo for buildExpression. It is static, so every input arrives through
     * parameters.
     */
    public static SQLUtils.Either<SQLUtils.FieldInfo, String> getFieldInfo(final List customCriteriaFields, final List excludeCriteriaFields, final Map field2ColumnMap, final Map column2TableMap, final boolean keepUndeclaredFields, final List dataSources, final DSRequest dsRequest, final boolean qualifyColumnNames, final String fieldName, final SQLDriver driver, final String overrideTableName) throws Exception {
        String _overrideTableName = overrideTableName;
        boolean skipCustomSQLCheck = false;
        BasicDataSource ds = null;
        DSField field = null;

        // A field listed as a custom criteria field skips the customSQL, canFilter and exclusion
        // checks below.
        if (customCriteriaFields != null) {
            for (Iterator i = customCriteriaFields.iterator(); i.hasNext(); ) {
                if (i.next().equals(fieldName)) {
                    skipCustomSQLCheck = true;
                    break;
                }
            }
        }

        // The first data source that declares the field wins, and ds keeps pointing at it (or at
        // the last source when none declares it). Its tableName property becomes the qualifier
        // unless the caller passed one.
        for (int i = 0; i < dataSources.size(); i++) {
            ds = (BasicDataSource)dataSources.get(i);
            field = ds.getField(fieldName);
            if (field != null) {
                // customSQL fields, and fields with canFilter explicitly false, are left out of
                // the WHERE clause.
                if (!skipCustomSQLCheck && (field.getBoolean("customSQL") || Boolean.FALSE.equals(field.get("canFilter")))) {
                    return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(null);
                }
                if (_overrideTableName == null && field.get("tableName") != null) _overrideTableName = field.get("tableName").toString();
                break;
            }
        }

        if (!skipCustomSQLCheck && excludeCriteriaFields != null) {
            for (Iterator i = excludeCriteriaFields.iterator(); i.hasNext(); ) {
                if (i.next().equals(fieldName)) {
                  return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(null);
                }
            }
        }

        // forceNoUndeclaredFields is false here; with keepUndeclaredFields false, an unmapped
        // field yields a null column.
        String columnName = getColumnNameForField(field2ColumnMap, fieldName, false, keepUndeclaredFields);
        field = getField(dataSources, fieldName);
        // Fields that the data source marks as inapplicable are left out.
        if (field != null && field.isInapplicable()) return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(null);
        // A declared field with no column, no custom expression and no includeFrom cannot be
        // compared, so it contributes the true clause.
        if (columnName == null && field != null && field.get("customSQLExpression") == null && field.get("customSelectExpression") == null && field.get("customCriteriaExpression") == null && field.getIncludeFrom() == null) {
            log.warn("no column name for field named: " + fieldName + ", " + "field2ColumnMap: " + DataTools.prettyPrint(field2ColumnMap));
            return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(DEFAULT_POSITIVE_RETURN_CLAUSE);
        }
        String columnType = ds.getSimpleBaseType(getFieldType(dataSources, fieldName));
        // When the type has no known base type, the field is handled as text.
        if (columnType == null) {
            log.warn("Unable to find simple basetype for field " + fieldName + " (declared type is " + getFieldType(dataSources, fieldName) + ")");
            columnType = "text";
        }
        IncludeFromDefinition incFrom = null;
        // includeFrom is resolved only when there is a request. Declared fields resolve against
        // the first data source; undeclared fields resolve only as far as their name marks a
        // dynamic inclusion.
        if (dsRequest != null) {
            List includeFrom = dsRequest.getIncludeFrom();
            if (field != null) {
                incFrom = IncludeFromDefinition.forField(includeFrom, fieldName, (DataSource)dataSources.get(0), false, true, false);
            } else {
                incFrom = IncludeFromDefinition.forField(includeFrom, fieldName, null, IncludeFromDefinition.isDynamicInclusion(fieldName), true, false);
            }
        }
        // An undeclared field that is no includeFrom reference is left out, and so is any field
        // the driver reports as not searchable.
        if (field == null && incFrom == null) return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(null);
        if (field != null && !driver.fieldIsSearchable(field)) return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(null);
        String columnOrExpression = null;
        String escapedColumnName = null;
        // Local column. The qualifier is, in order: the caller's override or the field's
        // tableName, then the column-to-table map, then the first SQLDataSource's table when
        // qualifyColumnNames is set.
        if (incFrom == null) {
            escapedColumnName = driver.escapeColumnName(columnName);
            String tableName = _overrideTableName;
            if (tableName == null) tableName = (String) column2TableMap.get(columnName);
            if (tableName == null && qualifyColumnNames) {
                DataSource firstDS = (DataSource) dataSources.get(0);
                if (firstDS instanceof SQLDataSource) {
                    tableName = ((SQLDataSource) firstDS).getTable().getNameQuotedIfNecessary((SQLDataSource) firstDS);
                }
            }
            // With qualification turned off, an explicit table name is still applied, so a column
            // of another table keeps its prefix, for example orders followed by a dot and the
            // escaped column.
            if (!qualifyColumnNames && _overrideTableName != null) {
                escapedColumnName = _overrideTableName + "." +  escapedColumnName;
            } else if (tableName != null) {
                escapedColumnName = tableName + "." + escapedColumnName;
            }

            columnOrExpression = escapedColumnName;
            // A custom select expression replaces the column reference in the comparison, while
            // escapedColumnName keeps the plain column.
            if (field.get("customSelectExpression") != null || field.get("customSQLExpression") != null) { 
                columnOrExpression = getCustomSelectExpression(dsRequest, field);
            }
        } else {
            // includeFrom references that are in error, or that reach a non-SQL data source at any
            // hop of the chain, produce no SQL.
            if (incFrom.isInError()) return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(null);
            if (!(incFrom.getDataSource() instanceof SQLDataSource)) return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(null);
            // Follows chained includeFrom definitions to the last hop, whose data source and field
            // supply the table and column.
            while (incFrom.getTargetIncludeFrom() != null) {
                incFrom = incFrom.getTargetIncludeFrom();
                if (!(incFrom.getDataSource() instanceof SQLDataSource)) return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(null);
            }

            // The column is the included field's native name, or its name when none is set. A
            // table alias, when present, replaces the table name.
            DSField incField = incFrom.getIncludedField();
            columnName = incField.getNativeName();
            if (columnName == null) columnName = incField.getName();
            escapedColumnName = driver.escapeColumnName(columnName);

            SQLDataSource sqlDS = (SQLDataSource) incFrom.getDataSource();
            String tableName = sqlDS.getTable().getNameQuotedIfNecessary(sqlDS);
            String alias = incFrom.getAlias();
            if (alias != null) tableName = alias;

            if (field != null && (field.get("customSelectExpression") != null || field.get("customSQLExpression") != null)) { 
                columnOrExpression = SQLWhereClause.getCustomSelectExpression(dsRequest, field);
            } else {
                columnOrExpression = tableName + "." + escapedColumnName;
            }
            // From here the FieldInfo describes the included field, but ds remains the local data
            // source.
            field = incField;
        }

        return new SQLUtils.Either.Left<SQLUtils.FieldInfo, String>(new SQLUtils.FieldInfo(ds, field, columnName, columnType, escapedColumnName, columnOrExpression));
    }

    /**
     * Renders one key/value pair of simple criteria. Checks run in this order:
     * customCriteriaExpression, null value, text, numeric, then a guard for temporal types, and
     * finally plain equality.
     */
    private String buildExpression(final String fieldName, Object value, final SQLDriver driver) throws Exception {
        SQLUtils.Either<SQLUtils.FieldInfo, String> either = getFieldInfo(customCriteriaFields, excludeCriteriaFields, field2ColumnMap, column2TableMap, keepUndeclaredFields, dataSources, dsRequest, qualifyColumnNames, fieldName, driver, null);
        // A Right means no comparison is built, and its content (null or the true clause) is the
        // result.
        if (SQLUtils.Either.isRight(either)) return SQLUtils.Either.fromRight(either, null);
        SQLUtils.FieldInfo info = SQLUtils.Either.fromLeft(either, null);
        BasicDataSource ds = info.ds;
        DSField field = info.field;
        String columnName = info.columnName;
        String columnType = info.columnType;
        String columnOrExpression = info.columnOrExpression;

        // A customCriteriaExpression template receives the value and an operator name: equals
        // normally, or iStartsWith / iContains when a text field is filtered.
        if (field.get("customCriteriaExpression") != null) {
            String op = "equals";
            if (ds.simpleTypeInheritsFrom(columnType, "text") && doFilter) {
                op = TextMatchStyle.STARTS_WITH.toString().equals(filterStyle) ? "iStartsWith" : "iContains";
            }
            return getCustomCriteriaExpression(field, value, op);
        }

        // NULL
        if (value == null) {
            // A null criteria value requires the column to be NULL.
            return columnOrExpression + " IS NULL";
        } else if (ds.simpleTypeInheritsFrom(columnType, "text")) {
            // In filter mode text becomes a case-insensitive substring match, unless the field
            // ignores the text match style.
            if (doFilter && !field.shouldIgnoreTextMatchStyle().equals(Boolean.TRUE)) { 
                return substringFilter(columnOrExpression, value, driver, (SQLDataSource) ds, field);
            }
            DataSource sqlDS = (DataSource) dataSources.get(0);
            String rval = null;
            if (sqlDS instanceof SQLDataSource) {
                rval = driver.sqlInTransform(value, field, (SQLDataSource) sqlDS, false);
            } else {
                rval = driver.sqlInTransform(value, field, null, false);
            }
            String sql = "";
            String operator = "=";
            // Equality is case-sensitive when the request asked for exact case, or when the field
            // ignores text match style and the data source config sets
            // ignoreTextMatchStyleCaseSensitive.
            boolean caseSensitive = this.exactCase;

            if (!caseSensitive) {
                caseSensitive = (field.shouldIgnoreTextMatchStyle() && DataTools.asBoolean(sqlDS.getConfig().get("ignoreTextMatchStyleCaseSensitive"), false));
            }
            // Case-insensitive equality folds both sides: strategy 2 uses UPPER, strategy 1 uses
            // LOWER, and strategy 0 folds neither. Under strategy 1, 'Bob' against t.name gives
            // LOWER(t.name)='bob', with the driver's literal prefix added after folding.
            if (!caseSensitive) {
                if (driver.caseInsensitiveStrategy() == 2) {
                    sql = "UPPER(";
                    rval = rval.toUpperCase();
                } else if (driver.caseInsensitiveStrategy() == 1) {
                    sql = "LOWER(";
                    rval = rval.toLowerCase();
                }
                rval = driver.getLiteralPrefix(field, ds) + rval;
            } else if (driver.caseInsensitiveStrategy() == 0) {
                operator = driver.caseSensitiveEqualsPredicate();
            }
            sql += columnOrExpression;
            // Closes the UPPER or LOWER opened above; under strategy 0 none was opened.
            if (!caseSensitive && driver.caseInsensitiveStrategy() != 0) {
                sql += ")";
            }
            return sql + operator + rval;
        } else if (ds.simpleTypeInheritsFrom(columnType, "integer") || ds.simpleTypeInheritsFrom(columnType, "float")) { 
            // In numeric filter mode a substring match on the text form is used for string values.
            // Other values get it only when the config flag sql.substring.numeric.criteria is on
            // and the request's text match style is substring; the rest fall through to equality
            // below.
            if (doFilter && !field.shouldIgnoreTextMatchStyle().equals(Boolean.TRUE) && 
                    (!(value instanceof Number) || config.getBoolean("sql.substring.numeric.criteria", false))) 
            {
                if (value instanceof String || "substring".equals(this.dsRequest.getTextMatchStyle())) {
                    if (!(value instanceof String)) value = value.toString();
                    return substringFilter(columnOrExpression, value, driver, true, (SQLDataSource) ds, field);
                }
            } else if (value instanceof String) {
                try {
                    if (ds.simpleTypeInheritsFrom(columnType, "float")) {
                        value = new BigDecimal((String)value).toString();
                    } else {
                        value = new BigInteger((String)value).toString();
                    }
                } catch (Exception e) {
                    log.warn("Got non-numeric value '"+value+"' for numeric column '"+columnName+"', creating literal false expression: "+e);
                    return DEFAULT_NEGATIVE_RETURN_CLAUSE;
                }
                return columnOrExpression+"="+value.toString();
            }
        }
        // Date and time columns accept only Date, GregorianCalendar or DateTime values unless
        // sql.temporal.fields.require.date.criteria is false; any other value, such as a string,
        // matches no row.
        if ((ds.simpleTypeInheritsFrom(columnType, "date") || ds.simpleTypeInheritsFrom(columnType, "time")) && 
            !(value instanceof Date) && !(value instanceof GregorianCalendar) && 
            !(value instanceof DateTime) && config.getBoolean("sql.temporal.fields.require.date.criteria", true)) 
        {
            return DEFAULT_NEGATIVE_RETURN_CLAUSE;
        } 
        // The remaining cases, such as numbers in numeric columns, compare with = against the
        // driver's literal. The SQL data source is passed only when the first source is one.
        DataSource sqlDS = (DataSource) dataSources.get(0);
        if (sqlDS instanceof SQLDataSource) {
            return columnOrExpression + "=" + driver.sqlInTransform(value, field, (SQLDataSource) sqlDS);
        }
        return columnOrExpression + "=" + driver.sqlInTransform(value, field, null);
    }

    private String getCustomSelectExpression(final DSField field) throws Exception {
        return SQLWhereClause.getCustomSelectExpression(this.dsRequest, field);
    }

    /**
     * Evaluates the field's customSelectExpression template with Velocity against the request's
     * standard context, or customSQLExpression when that is absent; autoQuoteCustomExpressions
     * defaults to true.
     */
    private static String getCustomSelectExpression(final DSRequest dsRequest, final DSField field) throws Exception {
        Map context = Velocity.getStandardContextMap(dsRequest);
        String expr = (String) field.get("customSelectExpression");
        if (expr == null) {
            // Fall back to the older attribute name
            expr = (String) field.get("customSQLExpression");
        }
        return Velocity.evaluateWithSnippets(expr, context, "customSelectExpression", 
                                             dsRequest, 
                                             field.getBoolean("autoQuoteCustomExpressions", true), false);
    }

    /**
     * Evaluates the field's customCriteriaExpression template the same way, with the criteria
     * value and operator added to the context as criteriaValue and criteriaOperator.
     */
    private String getCustomCriteriaExpression(final DSField field, final Object value, final String operator) throws Exception {
        Map context = Velocity.getStandardContextMap(dsRequest);
        context.put("criteriaValue", value);
        context.put("criteriaOperator", operator);
        String expr = (String) field.get("customCriteriaExpression");
        return Velocity.evaluateWithSnippets(expr, context, 
                                             "customCriteriaExpression", dsRequest, 
                                             field.getBoolean("autoQuoteCustomExpressions", true),
                                             false);
    }

    private String substringFilter(final String lval, final Object rval, final SQLDriver driver, final SQLDataSource ds, final DSField field) {
        return substringFilter(lval, rval, driver, false, ds, field);
    }

    /**
     * Builds a LIKE test that also requires the column to be non-null. Strategy 0 compares the raw
     * column with a value from escapeValueForFilter. Otherwise both sides are folded (UPPER for
     * strategy 2, LOWER otherwise), and the value goes through sqlFilterTransform plus the
     * driver's escape clause. When the driver needs it, numbers are first cast, as in CAST(t.qty
     * AS varchar(50)).
     */
    private String substringFilter(final String lvalue, final Object rvalue, final SQLDriver driver, final boolean isNumber, final SQLDataSource ds, final DSField field) {
        String sql, compare;
        if (driver.caseInsensitiveStrategy() == 0) {
            if (driver.castNumbersBeforeLikeCompare() && isNumber) {
                sql = "CAST("+lvalue+" AS varchar(50))";
            } else {
                sql = lvalue;
            }
            // This branch appends no escape clause, unlike the folded branch below.
            return sql + " LIKE " + driver.escapeValueForFilter(rvalue.toString(), this.filterStyle) + " AND " + lvalue + " IS NOT NULL";
        }
        sql = (driver.caseInsensitiveStrategy() == 2) ? "UPPER(" : "LOWER(";
        if (driver.castNumbersBeforeLikeCompare() && isNumber) {
             sql += "CAST("+lvalue+" AS varchar(50))";
        } else {
           sql += lvalue;
        }
        // The search text is folded in Java to match the SQL function applied to the column, so
        // "Ab" becomes "AB" under strategy 2.
        compare = rvalue.toString();
        if (driver.caseInsensitiveStrategy() == 2) {
            compare = compare.toUpperCase();
        } else {
            compare = compare.toLowerCase();
         }
        return sql + ") LIKE " + driver.sqlFilterTransform(compare, field, ds, this.filterStyle) + driver.escapeClause() + " AND " + lvalue + " IS NOT NULL";
    }

    private String getColumnNameForField(final String fieldName) { return getColumnNameForField(fieldName, false); }

    private String getColumnNameForField(final String fieldName, final boolean forceNoUndeclaredFields) {
        return getColumnNameForField(field2ColumnMap, fieldName, forceNoUndeclaredFields, keepUndeclaredFields);
    }

    /**
     * A mapped value such as "orders.total" is cut to "total" after the last dot, since
     * qualification is added later. With no map the field name is the column. An unmapped field
     * keeps its own name only if keepUndeclaredFields is set and forceNoUndeclaredFields is not.
     */
    private static String getColumnNameForField(final Map field2ColumnMap, final String fieldName, final boolean forceNoUndeclaredFields, final boolean keepUndeclaredFields) {
        if (field2ColumnMap == null) return fieldName;
        String columnName = (String) field2ColumnMap.get(fieldName);
        if (columnName != null) {
            // strip any table qualifier
            if (columnName.contains(".")) {
                columnName = columnName.substring(columnName.lastIndexOf(".")+1);
            }
            return columnName;
        }
        if (keepUndeclaredFields && !forceNoUndeclaredFields) return fieldName;
        return null;
    }

    private DSField getField(final String fieldName) { return getField(this.dataSources, fieldName); }

    /**
     * Returns the first declaration of the field across the data sources, in list order. Every
     * entry must be an SQLDataSource or the cast fails.
     */
    private static DSField getField(final List dataSources, final String fieldName) {
        if (dataSources != null) {
            for (Iterator i = dataSources.iterator(); i.hasNext(); ) {
                SQLDataSource ds = (SQLDataSource) i.next();
                DSField field = ds.getField(fieldName);
                if (field != null) return field;
            }
        }
        return null;
    }

    private String getFieldType(final String fieldName) {
        return getFieldType(this.dataSources, fieldName);
    }

    /**
     * Fields that no data source declares are typed as text.
     */
    private static String getFieldType(final List dataSources, final String fieldName) {
        DSField field = getField(dataSources, fieldName);
        return field == null ? "text" : field.getType();
    }

    /**
     * Renders one AdvancedCriteria leaf. It resolves the field, and for the *Field operators also
     * the field named by the value, much as getFieldInfo does, then dispatches on the operator
     * name. A null result leaves the clause out; unsearchable fields and unknown operators yield a
     * true clause.
     */
    private String buildAdvancedExpression(final String fieldName, final String operator, final Object value, final Object start, final Object end, final SQLDriver driver) throws Exception {
        String columnType, op;
        BasicDataSource ds, otherDS;
        String otherFieldName, columnName, otherColumnName;
        DSField field, otherField;
        String overrideTableName = null;
        boolean skipCustomSQLCheck = false;

        // A field listed as a custom criteria field skips the customSQL, canFilter and exclusion
        // checks.
        if (customCriteriaFields != null) {
            for (Iterator i = customCriteriaFields.iterator(); i.hasNext(); ) {
                if (i.next().equals(fieldName)) {
                    skipCustomSQLCheck = true;
                    break;
                }
            }
        }

        ds = null;
        // Finds the declaring source, whose tableName property overrides qualification. ds and
        // otherDS start as this source, and includeFrom handling below may replace them.
        for (int i = 0; i < dataSources.size(); i++) {
            ds = (BasicDataSource)dataSources.get(i);
            field = ds.getField(fieldName);
            if (field != null) {
                if (!skipCustomSQLCheck && (field.getBoolean("customSQL") || Boolean.FALSE.equals(field.get("canFilter")))) {
                    return null;
                }
                if (field.get("tableName") != null) overrideTableName = field.get("tableName").toString();
                break;
            }
        }
        otherDS = ds;

        if (!skipCustomSQLCheck && excludeCriteriaFields != null) {
            for (Iterator i = excludeCriteriaFields.iterator(); i.hasNext(); ) {
                if (i.next().equals(fieldName)) {
                    return null;
                }
            }
        }

        // These operators compare two columns, and for them the criteria value is the name of the
        // other field.
        boolean fieldOperator = 
            operator.equals("equalsField") ||
            operator.equals("notEqualField") ||
            operator.equals("greaterThanField") ||
            operator.equals("greaterOrEqualField") ||
            operator.equals("lessThanField") ||
            operator.equals("lessOrEqualField") ||
            operator.equals("containsField") ||
            operator.equals("iContainsField") ||
            operator.equals("startsWithField") ||
            operator.equals("iStartsWithField") ||
            operator.equals("endsWithField") ||
            operator.equals("iEndsWithField") ||
            operator.equals("iEqualsField") ||
            operator.equals("notContainsField") ||
            operator.equals("iNotContainsField") ||
            operator.equals("notStartsWithField") ||
            operator.equals("iNotStartsWithField") ||
            operator.equals("notEndsWithField") ||
            operator.equals("iNotEndsWithField") ||
            operator.equals("iNotEqualField");

        otherFieldName = fieldOperator ? (String)value : null;

        columnName = getColumnNameForField(fieldName);
        field = getField(fieldName);

        otherColumnName = fieldOperator ? getColumnNameForField(otherFieldName) : null;
        otherField = fieldOperator ? getField(otherFieldName) : null;
        // If either field is inapplicable, the whole clause is dropped.
        if (field != null && field.isInapplicable() || otherField != null && otherField.isInapplicable()) {
            return null;
        }

        if (columnName == null && field != null
              && field.get("customSQLExpression") == null && field.get("customSelectExpression") == null
              && field.get("customCriteriaExpression") == null && field.getIncludeFrom() == null)
        {
            log.warn("no column name for field named: " + fieldName + ", " + "field2ColumnMap: " + DataTools.prettyPrint(field2ColumnMap));
            return null;
        }

        if (fieldOperator
              && otherFieldName == null && otherField != null 
              && otherField.get("customSQLExpression") == null && otherField.get("customSelectExpression") == null 
              && otherField.get("customCriteriaExpression") == null && otherField.getIncludeFrom() == null) 
        {
            log.warn("no column name for field named: " + otherFieldName + ", " + "field2ColumnMap: " + DataTools.prettyPrint(field2ColumnMap));
            return null;
        }

        columnType = null;
        // Base type of the left field; types without a known base fall back to text.
        columnType = ds.getSimpleBaseType(getFieldType(fieldName));
        if (columnType == null) {
            log.warn("Unable to find simple basetype for field " + fieldName + " (declared type is " + getFieldType(fieldName) + ")");
            columnType = "text";
        }

        IncludeFromDefinition incFrom = null;
        IncludeFromDefinition otherIncFrom = null;
        // Both sides can be includeFrom references, but only when there is a request; without one
        // only local columns are used.
        if (dsRequest != null) {
        List includeFrom = dsRequest.getIncludeFrom();
            if (field != null)
            {
                incFrom = IncludeFromDefinition.forField(includeFrom, fieldName, (DataSource)dataSources.get(0), false, true, false);
            } else {
                incFrom = IncludeFromDefinition.forField(includeFrom, fieldName, null, IncludeFromDefinition.isDynamicInclusion(fieldName), true, false);
            }
        
            if (fieldOperator) {
                if (otherField != null)
                {
                    otherIncFrom = IncludeFromDefinition.forField(includeFrom, otherFieldName, (DataSource)dataSources.get(0), false, true, false);
                } else if (otherFieldName != null) {
                    otherIncFrom = IncludeFromDefinition.forField(includeFrom, otherFieldName, null, IncludeFromDefinition.isDynamicInclusion(otherFieldName), true, false);
                }
            }
        }

        // An undeclared field that is no includeFrom reference matches every row.
        if (field == null && incFrom == null) return "'1'='1'";

        // isNull and notNull still apply to fields the driver reports as not searchable; any other
        // operator on such a field matches every row.
        if (!"notNull".equals(operator) && !"isNull".equals(operator) && 
                ((field != null && !(driver.fieldIsSearchable(field))) || 
                (fieldOperator && otherField != null && !(driver.fieldIsSearchable(otherField))))) 
        {
            return "'1'='1'";
        }

        String columnOrExpression = null;
        if (incFrom == null) {
            // A customCriteriaExpression template takes over completely and receives the raw value
            // and the AdvancedCriteria operator name.
            if (field.get("customCriteriaExpression") != null) { 
                return getCustomCriteriaExpression(field, value, operator);
            }

            columnOrExpression = deriveColumnName(columnName, field, overrideTableName, driver);
        } else {
            // includeFrom references that are in error, or that reach a non-SQL data source at any
            // hop, drop the clause.
            if (incFrom.isInError()) return null;
            if (!(incFrom.getDataSource() instanceof SQLDataSource)) return null;
            while (incFrom.getTargetIncludeFrom() != null) {
                incFrom = incFrom.getTargetIncludeFrom();
                if (!(incFrom.getDataSource() instanceof SQLDataSource)) return null;
            }

            DSField incField = incFrom.getIncludedField();
            columnName = incField.getNativeName();
            if (columnName == null) columnName = incField.getName();
            String escapedColumnName = driver.escapeColumnName(columnName);

            SQLDataSource sqlDS = (SQLDataSource) incFrom.getDataSource();
            String tableName = sqlDS.getTable().getNameQuotedIfNecessary(sqlDS);
            String alias = incFrom.getAlias();
            if (alias != null) tableName = alias;
            if (field != null && (field.get("customSelectExpression") != null || field.get("customSQLExpression") != null)) {
                columnOrExpression = getCustomSelectExpression(field);
            } else {
                columnOrExpression = tableName + "." + escapedColumnName;
            }
            // From here the comparison uses the included field and its data source, so the literal
            // prefix and type checks follow the joined table.
            field = incField;
            ds = sqlDS;
        }

        // The right-hand field of a *Field operator is resolved the same way. otherColumnName then
        // holds a ready column reference or expression, which fieldComparison uses directly.
        if (otherIncFrom != null) {
            if (otherIncFrom.isInError()) return null;
            if (!(otherIncFrom.getDataSource() instanceof SQLDataSource)) return null;
            while (otherIncFrom.getTargetIncludeFrom() != null) {
                otherIncFrom = otherIncFrom.getTargetIncludeFrom();
                if (!(otherIncFrom.getDataSource() instanceof SQLDataSource)) return null;
            }

            DSField incField = otherIncFrom.getIncludedField();
            otherColumnName = incField.getNativeName();
            if (otherColumnName == null) otherColumnName = incField.getName();
            String escapedColumnName2 = driver.escapeColumnName(otherColumnName);
            SQLDataSource sqlDS = (SQLDataSource) otherIncFrom.getDataSource();
            String tableName = sqlDS.getTable().getNameQuotedIfNecessary(sqlDS);
            String alias = otherIncFrom.getAlias();
            if (alias != null) tableName = alias;
            if (otherField != null && (otherField.get("customSelectExpression") != null || otherField.get("customSQLExpression") != null)) {
                otherColumnName = (String) getCustomSelectExpression(otherField);
            } else {
                otherColumnName = (String) (tableName + "." + escapedColumnName2);
            }
            otherField = incField;
            otherDS = sqlDS;
        }

        // Dates have no case, so iEquals and iNotEqual on date or time columns become plain equals
        // and notEqual.
        if ((DataSource.simpleTypeInheritsFromBuiltInType(columnType, "date") || DataSource.simpleTypeInheritsFromBuiltInType(columnType, "time"))
              && (operator.equals("iEquals") || operator.equals("iNotEqual"))) 
        {
            op = operator.equals("iEquals") ? "equals" : "notEqual";
            return valueComparison(columnOrExpression, columnType, op, value, start, end, driver, fieldName);
        }

        // Pattern and substring operators go to stringComparison, and the not* variants reuse it
        // with negate set.
        if (operator.equals("contains") || operator.equals("iContains") ||
            operator.equals("startsWith") || operator.equals("iStartsWith") ||
            operator.equals("endsWith") || operator.equals("iEndsWith") ||
            operator.equals("iEquals") || operator.equals("matchesPattern") ||
            operator.equals("iMatchesPattern") || operator.equals("containsPattern") ||
            operator.equals("iContainsPattern") || operator.equals("startsWithPattern") ||
            operator.equals("iStartsWithPattern") || operator.equals("endsWithPattern") ||
            operator.equals("iEndsWithPattern")) 
        {
            return stringComparison(columnOrExpression, columnType, operator, value, false, driver, field, ds);
        } else if (operator.equals("notContains") || operator.equals("iNotContains") ||
                   operator.equals("notStartsWith") || operator.equals("iNotStartsWith") ||
                   operator.equals("notEndsWith") || operator.equals("iNotEndsWith") || operator.equals("iNotEqual")) {
            return stringComparison(columnOrExpression, columnType, operator, value, true, driver, field, ds);
        } else if (operator.equals("equals") || operator.equals("notEqual") ||
                   operator.equals("greaterThan") || operator.equals("greaterOrEqual") ||
                   operator.equals("lessThan") || operator.equals("lessOrEqual") ||
                   operator.equals("between") || operator.equals("betweenInclusive") || operator.equals("iBetween") || operator.equals("iBetweenInclusive")) {
            // Equality, ordering and range operators compare values, with start and end used by
            // the between variants.
            return valueComparison(columnOrExpression, columnType, operator, value, start, end, driver, fieldName);
        } else if (operator.equals("isBlank") || operator.equals("notBlank")) {
            // Non-text types have no blank value, so blank is treated as null
            if (columnType.equals("number") || columnType.equals("integer") || columnType.equals("float") || columnType.equals("date")
                || columnType.equals("time") || columnType.equals("datetime") || columnType.equals("boolean") || columnType.equals("sequence")
                || columnType.equals("binary") || columnType.equals("imageFile")) {
                // So isBlank on an integer column becomes (col IS NULL).
                op = operator.equals("isBlank") ? "isNull" : "notNull";
                return nullComparison(columnOrExpression, op, driver);
            } else {
                return blankComparison(columnOrExpression, operator, driver);
            }

        } else if (operator.equals("isNull") || operator.equals("notNull")) {
            return nullComparison(columnOrExpression, operator, driver);
        } else if (operator.equals("inSet") || operator.equals("notInSet")) {
            // notInSet builds the same set test and wraps it in NOT.
            return setComparison(columnOrExpression, columnType, operator, value, operator.equals("notInSet"), driver, fieldName);
        } else if (operator.equals("equalsField") || operator.equals("notEqualField") ||
                   operator.equals("greaterThanField") || operator.equals("greaterOrEqualField") ||
                   operator.equals("lessThanField") || operator.equals("lessOrEqualField")) {
            // The right-hand type comes from the declared field; with no other field name it stays
            // empty.
            String otherColumnType = "";
            if (otherFieldName != null) {
                otherColumnType = getFieldType(otherFieldName);
            }
            // Field comparisons need an SQLDataSource on the left; otherwise the clause is
            // dropped.
            if (ds instanceof SQLDataSource) {
                return fieldComparison(columnOrExpression, columnType, operator, otherFieldName, otherColumnName, otherColumnType, operator.equals("notEqualField"), 
                        driver, (SQLDataSource)ds, incFrom, (SQLDataSource) otherDS, otherIncFrom);
            } else {
                return null;
            }
        
        } else if (operator.equals("containsField") || operator.equals("iContainsField") ||
                   operator.equals("startsWithField") || operator.equals("iStartsWithField") ||
                   operator.equals("endsWithField") || operator.equals("iEndsWithField") ||
                   operator.equals("iEqualsField")) {
            String otherColumnType = "";
            if (otherFieldName != null) {
                otherColumnType = getFieldType(otherFieldName);
            }
            if (ds instanceof SQLDataSource) {
                return fieldStringComparison(columnOrExpression, columnType, operator, otherFieldName, otherColumnName, false, otherColumnType, 
                        driver, (SQLDataSource)ds, (SQLDataSource) otherDS, otherIncFrom);
            } else {
                return null;
            }
        } else if (operator.equals("notContainsField") || operator.equals("iNotContainsField") ||
                   operator.equals("notStartsWithField") || operator.equals("iNotStartsWithField") ||
                   operator.equals("notEndsWithField") || operator.equals("iNotEndsWithField") ||
                   operator.equals("iNotEqualField")) {
            String otherColumnType = "";
            if (otherFieldName != null) {
                otherColumnType = getFieldType(otherFieldName);
            }
            if (ds instanceof SQLDataSource) {
                return fieldStringComparison(columnOrExpression, columnType, operator, otherFieldName, otherColumnName, true, otherColumnType, 
                        driver, (SQLDataSource)ds, (SQLDataSource) otherDS, otherIncFrom);
            } else {
                return null;
            }
        } else if (operator.equals("regexp") || operator.equals("iregexp")) {
            // regexp operators are not turned into SQL, so here they match every row.
            log.info("'regexp' and 'iregexp' conditions are ignored on the server");
            return  DEFAULT_POSITIVE_RETURN_CLAUSE;
        } else {
            log.warn("Found unknown operator " + operator);
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }
    }

    /**
     * Qualifies a column with, in order, overrideTableName, the column-to-table map, or the first
     * SQLDataSource's table when qualifyColumnNames is set, as in orders followed by a dot and the
     * escaped column. A custom select expression on the field replaces the whole result.
     */
    private String deriveColumnName(String columnName, final DSField field, String overrideTableName, final SQLDriver driver) throws Exception {
        String escapedColumnName = driver.escapeColumnName(columnName);
        String tableName = overrideTableName;
        if (tableName == null) tableName = (String) column2TableMap.get(columnName);
        if (tableName == null && qualifyColumnNames) {
            DataSource firstDS = (DataSource) dataSources.get(0);
            if (firstDS instanceof SQLDataSource) {
                tableName = ((SQLDataSource) firstDS).getTable().getNameQuotedIfNecessary((SQLDataSource) firstDS);
            }
        }

        if (tableName != null) {
            escapedColumnName = tableName + "." + escapedColumnName;
        }
        if (field.get("customSelectExpression") == null && field.get("customSQLExpression") == null) {
            return escapedColumnName;
        }

        return getCustomSelectExpression(field);
    }

    /**
     * Builds a LIKE or = test for text, numeric and enum columns; fieldName here is the SQL column
     * reference or expression. Operators starting with i are case-insensitive, and the driver's
     * sqlStringComparisonRValue forms the right-hand side for the operator. Other column types
     * cannot be matched as strings and give the false clause, or the true clause when negated.
     */
    private String stringComparison(String fieldName, final String columnType, final String operator, Object objVal, final boolean negate, final SQLDriver driver, final DSField field, final BasicDataSource ds) throws Exception {
        if (fieldName == null) {
            log.error("Found a null fieldName");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }

        // Drivers that need it compare numbers through their varchar(50) text form.
        if (driver.castNumbersBeforeLikeCompare() && 
                (ds.simpleTypeInheritsFrom(columnType, "integer") || ds.simpleTypeInheritsFrom(columnType, "float")))
        {
            fieldName = "CAST("+fieldName+" AS varchar(50))";
        }

        // Numeric criteria are normalized before the text match. A Date becomes its millisecond
        // count, and strings go through BigDecimal or BigInteger, so "1.50" stays "1.50" while
        // "abc" returns the false clause (true when negated).
        if ((ds.simpleTypeInheritsFrom(columnType, "integer") || ds.simpleTypeInheritsFrom(columnType, "float")) && objVal != null) {
            try {
                if (objVal instanceof Date) { 
                    objVal = new Long(((Date) objVal).getTime()).toString();
                } else {
                    if (ds.simpleTypeInheritsFrom(columnType, "float")) {
                        objVal = new BigDecimal(objVal.toString()).toString();
                    } else {
                        objVal = new BigInteger(objVal.toString()).toString();
                    }
                }
            } catch (Exception e) {
                log.warn("Got non-numeric value '"+objVal+"' for numeric column '"+fieldName+"', creating literal false expression: "+e);
                return negate ? DEFAULT_POSITIVE_RETURN_CLAUSE : DEFAULT_NEGATIVE_RETURN_CLAUSE;
            }
        }
        if (ds.simpleTypeInheritsFrom(columnType, "text") || ds.simpleTypeInheritsFrom(columnType, "integer") || 
                ds.simpleTypeInheritsFrom(columnType, "float") || "enum".equalsIgnoreCase(field.getType())) 
        {
            // Only iEquals and iNotEqual use =; every other string operator uses LIKE.
            final String operatorText = (("iNotEqual".equals(operator) || "iEquals".equals(operator)) ? "=" : "LIKE");
            boolean usingLike = "LIKE".equals(operatorText);
            final StringBuilder sql = new StringBuilder("(");

            // With a folding strategy, case-insensitive operators wrap the column in UPPER or
            // LOWER. Under strategy 0, case-sensitive operators use the driver's case-sensitive
            // predicate instead, and the value is escaped as for LIKE.
            if (driver.caseInsensitiveStrategy() != 0) {
                if (operator.startsWith("i")) {
                    sql.append(driver.caseInsensitiveStrategy() == 2 ? "UPPER(" : "LOWER(");
                    sql.append(fieldName).append(") ").append(operatorText).append(" ");
                } else {
                    sql.append(fieldName).append(" ").append(operatorText).append(" ");
                }
            } else {
                if (operator.startsWith("i")) {
                    sql.append(fieldName).append(" ").append(operatorText).append(" ");
                } else {
                    sql.append(fieldName).append(driver.caseSensitiveEqualsPredicate());
                    usingLike = true;
                }
            }
            // A null value is matched as an empty string.
            if (objVal == null) {
                objVal = "";
            }
            String value = objVal.toString();

            // The escaping handles LIKE wildcards only when a LIKE is being built.
            value = driver.escapeValueUnquoted(value, usingLike);

            if (operator.startsWith("i") && driver.caseInsensitiveStrategy() != 0) {
                sql.append(driver.caseInsensitiveStrategy() == 2 ? "UPPER(" : "LOWER(");
            }

            if (field != null) {
                sql.append(driver.getLiteralPrefix(field, ds));
            }
            // Pattern operators translate the data source's wildcards: each multi-character
            // wildcard becomes % and each single-character one becomes _, so with * and ? listed,
            // a*b?c becomes a%b_c. A backslash is held back and written out again only before a
            // non-wildcard character.
            if (operator.contains("atchesPattern") || operator.contains("ontainsPattern") || operator.contains("artsWithPattern") || operator.contains("ndsWithPattern")) {
                List<String> multiCharacterWildcard = ds.getPatternMultiWildcards();
                List<String> singleCharacterWildcard = ds.getPatternSingleWildcards();
                boolean foundSqlEscapeCharacter = false;
                String newValue = "";
                for (int i = 0; i < value.length(); i++) {
                    String character = String.valueOf(value.charAt(i));
                    if ("\\".equals(character)) {
                        foundSqlEscapeCharacter = true;
                    } else if (multiCharacterWildcard.contains(character)) {
                        newValue += ("%");
                        foundSqlEscapeCharacter = false;
                    } else if (singleCharacterWildcard.contains(character)) {
                        newValue += ("_");
                        foundSqlEscapeCharacter = false;
                    } else if (foundSqlEscapeCharacter) {
                        newValue += ("\\" + character);
                        foundSqlEscapeCharacter = false;
                    } else {
                        newValue += (character);
                        foundSqlEscapeCharacter = false;
                    }
                }
                value = newValue;
            }

            // Case-insensitive operators lower-case the value in Java under any strategy; under
            // strategy 2 the UPPER( wrapper around the value raises it again in SQL.
            if (operator.startsWith("i")) {
                value = value.toLowerCase();
            }

            sql.append(driver.sqlStringComparisonRValue(fieldName, value, operator, dsRequest));

            if (operator.startsWith("i") && driver.caseInsensitiveStrategy() != 0) {
                sql.append(")");
            }
            if (usingLike) {
                sql.append(driver.escapeClause());
            }
            // Outside strict mode the column must also be non-null, so NULL rows never match a
            // positive test, and once negated they always match.
            if (!this.strictSQLFiltering) {
                sql.append(" AND ").append(fieldName).append(" IS NOT NULL");
            }
            sql.append(")");

            // For example, iNotContains under strategy 1 yields NOT(LOWER(col) LIKE ... AND col IS
            // NOT NULL).
            if (negate) {
                sql.insert(0, "NOT");
            }
            return sql.toString();
        } else {
            if (ds.simpleTypeInheritsFrom(columnType, "date")) {
                log.warn("Attempt to compare a Date as String, testing value " + objVal + " with operator " + operator + ". This is an invalid comparison, so we are returning " + (negate ? "TRUE" : "FALSE."));
            }
            if (ds.simpleTypeInheritsFrom(columnType, "boolean")) {
                log.warn("Attempt to compare a Boolean as String, testing value " + objVal + " with operator " + operator + ". This is an invalid comparison, so we are returning " + (negate ? "TRUE" : "FALSE."));
            }
            return negate ? DEFAULT_POSITIVE_RETURN_CLAUSE : DEFAULT_NEGATIVE_RETURN_CLAUSE;
        }
    }

    /**
     * Builds equality, ordering and range tests. fieldName is the SQL column reference, and
     * realFieldName is the field name looked up on the first data source. Values are cast to the
     * column type first, and a value that still does not fit yields a fixed answer instead of a
     * comparison.
     */
    private String valueComparison(final String fieldName, final String columnType, final String operator, Object value, Object start, Object end, final SQLDriver driver, final String realFieldName) throws Exception {
        SQLDataSource firstDS;
        DSField field = null;

        if (fieldName == null) {
            log.error("Found a null fieldName");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }
        // The first data source must be an SQLDataSource or the cast fails. A field it does not
        // declare is passed on as null.
        firstDS = (SQLDataSource) dataSources.get(0);
        if (firstDS != null) {
            field = (DSField)firstDS.getField(realFieldName);
        }
        boolean usingLike = false;
        // A date value cannot be compared with a text column: notEqual matches every row and every
        // other operator matches none.
        if (("text".equals(columnType) || "string".equals(columnType)) 
              && (value instanceof Date || value instanceof GregorianCalendar || value instanceof DateTime
                || (start instanceof Date || start instanceof GregorianCalendar || start instanceof DateTime
                || (end instanceof Date || end instanceof GregorianCalendar || end instanceof DateTime))))
        {
            if (operator.equals("notEqual")) {
                return DEFAULT_POSITIVE_RETURN_CLAUSE;
            }
            return "('0'='1')";
        }
        final String fieldType = (field == null ? null : field.getType());
        // value, start and end are converted separately, so "42" for an integer column becomes the
        // Long 42.
        value = castValue(value, columnType, fieldType, firstDS);
        start = castValue(start, columnType, fieldType, firstDS);
        end = castValue(end, columnType, fieldType, firstDS);

        // A value that still has the wrong type, such as "abc" for an integer column, gets a fixed
        // answer: notEqual matches all rows, lessThan and lessOrEqual match only NULLs, and the
        // rest match nothing. In strict mode these become self-comparisons instead, such as (c <>
        // c AND c IS NULL), which is never true.
        if (("integer".equals(columnType) && value != null && !(value instanceof Number)) ||
               ("float".equals(columnType) && value != null && !(value instanceof Number)) ||
               ("date".equals(columnType) && value != null 
                 && !(value instanceof Date || value instanceof GregorianCalendar || value instanceof DateTime)) || 
               ("integer".equals(columnType) && start != null && !(start instanceof Number)) ||
               ("float".equals(columnType) && start != null && !(start instanceof Number)) ||
               ("date".equals(columnType) && start != null 
                 && !(start instanceof Date || start instanceof GregorianCalendar || start instanceof DateTime)) || 
               ("integer".equals(columnType) && end != null && !(end instanceof Number)) ||
               ("float".equals(columnType) && end != null && !(end instanceof Number)) ||
               ("date".equals(columnType) && end != null 
               && !(end instanceof Date || end instanceof GregorianCalendar || end instanceof DateTime))) 
        {
            if (operator.equals("notEqual")) {
                if (this.strictSQLFiltering) {
                    return "(" + fieldName + " = " + fieldName + ")";
                }
                return DEFAULT_POSITIVE_RETURN_CLAUSE;
            }
            if (operator.equals("lessThan") || operator.equals("lessOrEqual")) {
                if (this.strictSQLFiltering) {
                    return "(" + fieldName + " <> " + fieldName + 
                            " AND " + fieldName + " IS NULL)";
                }
                return "(" + fieldName + " IS NULL)";
            }
            if (this.strictSQLFiltering) {
                return "(" + fieldName + " <> " + fieldName + 
                        " AND " + fieldName + " IS NULL)";
            }
            return DEFAULT_NEGATIVE_RETURN_CLAUSE;
        }

        // Text columns, and enum fields whose column type is any, are escaped as LIKE values when
        // the driver's case-sensitive predicates are LIKE-based, so the value is quoted here
        // directly.
        if (operator.equals("equals") && ("text".equals(columnType) || "any".equals(columnType) && "enum".equals(fieldType)) && 
              driver.caseSensitiveEqualsPredicate().toUpperCase().contains("LIKE")) 
        {
          usingLike = true;
        } else if (operator.equals("notEqual") && ("text".equals(columnType) || "any".equals(columnType) && "enum".equals(fieldType)) &&
              driver.caseSensitiveNotEqualPredicate().toUpperCase().contains("LIKE")) 
        {
          usingLike = true;
        }
        // Values that do not use LIKE go through sqlInTransform and then prepareSQLParam; start
        // and end always take that path.
        if (value != null) {
            if (usingLike) value = "'" + driver.escapeValueUnquoted(value, true) + "'";
            else value = driver.prepareSQLParam(dsRequest, firstDS, field, value, driver.sqlInTransform(value, field, firstDS));
        }
        if (start != null) {
            start = driver.prepareSQLParam(dsRequest, firstDS, field, start, driver.sqlInTransform(start, field, firstDS));
        }
        if (end != null) {
            end = driver.prepareSQLParam(dsRequest, firstDS, field, end, driver.sqlInTransform(end, field, firstDS));
        }
        // Outside strict mode each test states how NULL rows behave: equals and the greater tests
        // exclude them, while notEqual and the less tests include them, so lessThan 5 gives (c < 5
        // OR c IS NULL). A null value means IS NULL for equals, IS NOT NULL for notEqual and no
        // restriction for ordering.
        if (operator.equals("equals")) {
            String sqlOp = usingLike ? driver.caseSensitiveEqualsPredicate() : " = ";
            if (this.strictSQLFiltering) {
                return "(" + fieldName + sqlOp + value + ")";
            }
            if (value != null) {
                return "(" + fieldName + sqlOp + value + " AND " + fieldName + " IS NOT NULL)";
            }
            return "(" + fieldName + " IS NULL)";
        }
        if (operator.equals("notEqual")) {
            String sqlOp = usingLike ? driver.caseSensitiveNotEqualPredicate() : " <> ";
            if (this.strictSQLFiltering) {
                return "(" + fieldName + sqlOp + value + ")";
            }
            if (value != null) {
                return "(" + fieldName + sqlOp + value + " OR " + fieldName + " IS NULL)";
            }
            return "(" + fieldName + " IS NOT NULL)";
        }
        if (operator.equals("greaterThan")) {
            if (this.strictSQLFiltering) {
                return "(" + fieldName + " > " + value + ")";
            }
            if (value != null) {
                return "(" + fieldName + " > " + value + " AND " + fieldName + " IS NOT NULL)";
            }
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }
        if (operator.equals("greaterOrEqual")) {
            if (this.strictSQLFiltering) {
                return "(" + fieldName + " >= " + value + ")";
            }
            if (value != null) {
                return "(" + fieldName + " >= " + value + " AND " + fieldName + " IS NOT NULL)";
            }
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }
        if (operator.equals("lessThan")) {
            if (this.strictSQLFiltering) {
                return "(" + fieldName + " < " + value + ")";
            }
            if (value != null) {
                return "(" + fieldName + " < " + value + " OR " + fieldName + " IS NULL)";
            }
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }
        if (operator.equals("lessOrEqual")) {
            if (this.strictSQLFiltering) {
                return "(" + fieldName + " <= " + value + ")";
            }
            if (value != null) {
                return "(" + fieldName + " <= " + value + " OR " + fieldName + " IS NULL)";
            }
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }
        // between excludes both ends. Only iBetween on text columns folds, with LOWER for strategy
        // 1 and UPPER for strategy 2. A missing bound leaves that side open, so start 10 with no
        // end gives (c > 10), and with neither bound every row matches.
        if (operator.equals("between") || operator.equals("iBetween")) {
            String prefix, suffix;
            final boolean ignoreCase = (operator.equals("iBetween") && "text".equals(columnType));
            prefix = "";
            if (ignoreCase) {
                if (driver.caseInsensitiveStrategy() == 1) {
                    prefix = "LOWER(";
                } else if (driver.caseInsensitiveStrategy() == 2) {
                    prefix = "UPPER(";
                }
            }
            suffix = ignoreCase && driver.caseInsensitiveStrategy() != 0 ? ")" : "";
            final String lFieldName = prefix + fieldName + suffix;
            final String lStart = start == null ? "null" : (prefix + start + suffix);
            final String lEnd = end == null ? "null" : (prefix + end + suffix);
            if (this.strictSQLFiltering) {
                return "(" + lFieldName + " > " + lStart + " AND " + lFieldName + " < " + lEnd + ")";
            }
            if (start == null && end != null) {
                // With only an upper bound NULL rows are included as well, just as for lessThan.
                return "(" + lFieldName + " < " + lEnd + " OR " + fieldName + " IS NULL)";
            } else if (start != null && end == null) {
                return "(" + lFieldName + " > " + lStart + ")";
            } else if (start != null && end != null) {
                return "(" + lFieldName + " > " + lStart + " AND " + lFieldName + " < " + lEnd + " AND " + fieldName + " IS NOT NULL)";
            } else {
                return DEFAULT_POSITIVE_RETURN_CLAUSE;
            }
        }
        // Inclusive variant with the same structure using >= and <=, so 1 to 5 gives (c >= 1 AND c
        // <= 5 AND c IS NOT NULL).
        if (operator.equals("betweenInclusive") || operator.equals("iBetweenInclusive")) {
            String prefix, suffix;
            final boolean ignoreCase = (operator.equals("iBetweenInclusive") && "text".equals(columnType));
            prefix = "";
            if (ignoreCase) {
                if (driver.caseInsensitiveStrategy() == 1) {
                    prefix = "LOWER(";
                } else if (driver.caseInsensitiveStrategy() == 2) {
                    prefix = "UPPER(";
                }
            }
            suffix = ignoreCase && driver.caseInsensitiveStrategy() != 0 ? ")" : "";

            final String lFieldName = prefix + fieldName + suffix;
            final String lStart = start == null ? "null" : (prefix + start + suffix);
            final String lEnd = end == null ? "null" : (prefix + end + suffix);
            if (this.strictSQLFiltering) {
                return "(" + lFieldName + " >= " + lStart + " AND " + lFieldName + " <= " + lEnd + ")";
            }
            if (start == null && end != null) {
                return "(" + lFieldName + " <= " + lEnd + " OR " + fieldName + " IS NULL)";
            } else if (start != null && end == null) {
                return "(" + lFieldName + " >= " + lStart + ")";
            } else if (start != null && end != null) {
                return "(" + lFieldName + " >= " + lStart + " AND " + lFieldName + " <= " + lEnd + " AND " + fieldName + " IS NOT NULL)";
            } else {
                return DEFAULT_POSITIVE_RETURN_CLAUSE;
            }
        }
        // Any other operator that reaches here matches every row.
        return DEFAULT_POSITIVE_RETURN_CLAUSE;
    }

    private String blankComparison(final String fieldName, final String operator, final SQLDriver driver) {
        if (fieldName == null) {
            log.error("Found a null fieldName");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }
        // The SQL for blank tests comes entirely from the driver.
        return driver.blankComparison(fieldName, operator);
    }

    /**
     * Any operator other than isNull is rendered as IS NOT NULL.
     */
    private String nullComparison(final String fieldName, final String operator, final SQLDriver driver) {
        if (fieldName == null) {
            log.error("Found a null fieldName");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        } else if (operator.equals("isNull")) {
            return "(" + fieldName + " IS NULL)";
        }
        return "(" + fieldName + " IS NOT NULL)";
    }

    /**
     * Builds an IN test. value may be one item, a list or null. It is copied into a new list, so
     * the caller's list is left unchanged. Each item is cast to the column type, items of the
     * wrong type are dropped, and the rest become SQL literals.
     */
    private String setComparison(final String fieldName, final String columnType, final String operator, Object value, final boolean negate, final SQLDriver driver, final String realFieldName) throws Exception {
        SQLDataSource firstDS;
        DSField field = null;

        if (fieldName == null) {
            log.error("Found a null fieldName");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }
        firstDS = (SQLDataSource) dataSources.get(0);
        if (firstDS != null) {
            field = (DSField)firstDS.getField(realFieldName);
        }

        if (value == null) value = new ArrayList();
        if (!(value instanceof List)) {
            Object val = value;
            value = new ArrayList();
            ((List) value).add(val);
        } else {
            value = new ArrayList((List)value);
        }
        final int size = ((List) value).size();
        for (int i = 0; i < size; i++) {
            Object work = ((List) value).get(i);
            if (work != null) work = castValue(work, columnType, field == null ? null : field.getType(), firstDS);
            if (("integer".equals(columnType) && work != null && !(work instanceof Number)) ||
                    ("float".equals(columnType) && work != null && !(work instanceof Number)) ||
                    ("date".equals(columnType) && work != null && !(work instanceof Date || work instanceof GregorianCalendar || work instanceof DateTime))) 
            {
              ((List) value).set(i, null);
            } else {
                if (work != null) {
                    work = driver.sqlInTransform(work, field, firstDS);
                }                           
                ((List) value).set(i, work);
            }
        }
        // Removes every null, both those given in the input and those that replaced rejected
        // items. An empty result gives a clause that matches nothing, or everything once negated.
        while (((List) value).contains(null)) {
            ((List) value).remove(null);
        }

        StringBuffer sql = new StringBuffer();
        if (((List) value).isEmpty()) {
            sql.append("('0'='1')");
        } else {
            // For drivers with a maximum set size the list is split into OR'ed IN lists, where 0
            // means no limit. Five items v1..v5 with a limit of 2 give ((c IN (v1, v2) OR c IN
            // (v3, v4) OR c IN (v5)) AND c IS NOT NULL).
            sql.append("((" + fieldName+" IN (");
            int setSize;
            setSize = driver.getMaximumSetSize();
            if (setSize == 0) setSize = ((List) value).size();

            // split the set into several IN lists when the driver limits the set size
            int j = 0;
            for (int i = 0; i<((List) value).size(); i++) {
                if (j >= setSize) {
                    sql.append(") OR " + fieldName + " IN (");
                    j = 0;
                }
                if (i > 0 && j > 0) sql.append(", ");
                sql.append(((List) value).get(i));
                j++;
            }
            sql.append(")) AND " + fieldName + " IS NOT NULL)");
        }
        // The NOT also negates the non-null condition, so notInSet matches NULL rows.
        if (negate) {
            sql.insert(0, "NOT");
        }
        return sql.toString();
    }

    /**
     * Comparison symbol for each ordering field operator, looked up by fieldComparison.
     */
    private Map operatorToSql = new HashMap() { 
        { 
            this.put("equalsField", "=");
            this.put("notEqualField", "<>");
            this.put("greaterThanField", ">");
            this.put("greaterOrEqualField", ">=");
            this.put("lessThanField", "<");
            this.put("lessOrEqualField", "<=");
        } 
    };

    /**
     * Compares two columns, treating NULL as a value: NULL equals NULL and sorts below every
     * non-null value. The right-hand side is otherColumnName for an includeFrom reference;
     * otherwise it is built from the other field's table and native name. Under strategy 0 the
     * compared pair is wrapped in CAST(... AS BINARY).
     */
    private String fieldComparison(final String fieldName, final String columnType, final String operator, final String otherFieldName, final String otherColumnName, final String otherColumnType, final boolean negate, final SQLDriver driver, final SQLDataSource ds, final IncludeFromDefinition incFrom, final SQLDataSource otherDS, final IncludeFromDefinition otherIncFrom) throws Exception {
        // Compare field names and other column - either column can be null
        DSField field;
        String tableName, columnName, columnOrExpression;

        // A missing name gives the true clause, or the false clause when negated.
        if (fieldName == null) {
            log.error("Found a null fieldName");
            return negate ? DEFAULT_NEGATIVE_RETURN_CLAUSE : DEFAULT_POSITIVE_RETURN_CLAUSE;
        }
        if (otherFieldName == null) {
            log.error("Found a null 'other' fieldName in a field comparison");
            return negate ? DEFAULT_NEGATIVE_RETURN_CLAUSE : DEFAULT_POSITIVE_RETURN_CLAUSE;
        }

        columnOrExpression = null;
        if (otherIncFrom != null) {
            columnOrExpression = otherColumnName;
        } else {
            field = otherDS.getField(otherFieldName);
            // A local field with a customCriteriaExpression cannot appear on the right-hand side,
            // so the clause is dropped.
            if (incFrom == null && field.get("customCriteriaExpression") != null) {
                log.warn("Field " + otherFieldName + " appeared on the right-hand side of a '" + operator
                         + "' clause.  This is not supported - fields with customCriteriaExpression may not appear in ordinary field comparison criteria");
                return null;
            }

            // The right-hand table is the field's tableName property, or else the other data
            // source's table, quoted if needed before qualification.
            tableName = (String) field.getProperty("tableName");
            if (tableName == null) tableName = otherDS.getTable().getName();
            columnName = field.getNativeName();
            if (columnName == null) columnName = otherFieldName;
            columnOrExpression = deriveColumnName(columnName, field, SQLTable.getNameQuotedIfNecessary(otherDS, tableName), driver);
        }
        // Type pairs the driver cannot compare give the false clause, or the true clause when
        // negated.
        if (!driver.supportsFieldComparison(columnType, otherColumnType)) {
            log.warn("Found unsupported type mismatch between fields " + fieldName + " (" + columnType + ") and " + columnOrExpression + " ("+
                     otherColumnType + "). Case-sensitive field operators do not support this.");
            return negate ? DEFAULT_POSITIVE_RETURN_CLAUSE : "('0'='1')";
        }

        StringBuffer sql = new StringBuffer();
        sql.append("(");

        if (operator.equals("equalsField")) {
          // field comparisons support null equivalence - i.e. 'a' = 'b' can be true since
          // NULL = NULL
            sql.append("(" + fieldName + " IS NULL AND " + columnOrExpression + " IS NULL)");
        } else if (operator.equals("notEqualField")) {
            sql.append("((" + fieldName + " IS NULL AND " + columnOrExpression + " IS NOT NULL) OR ");
            sql.append("(" + fieldName + " IS NOT NULL AND " + columnOrExpression + " IS NULL))");
        } else if (operator.equals("lessThanField")) {
            sql.append("(" + fieldName + " IS NULL AND " + columnOrExpression + " IS NOT NULL)");
        } else if (operator.equals("lessOrEqualField")) {
            sql.append("(" + fieldName + " IS NULL)");
        } else if (operator.equals("greaterThanField")) {
            sql.append("(" + fieldName + " IS NOT NULL AND " + columnOrExpression + " IS NULL)");
        } else {
            sql.append("(" + columnOrExpression + " IS NULL)");
        }

        // For example, equalsField between a and b gives ((a IS NULL AND b IS NULL) OR (a = b AND
        // a IS NOT NULL AND b IS NOT NULL)), with the compared pair cast to BINARY under strategy
        // 0.
        String _fieldName = fieldName;
        String _columnOrExpression = columnOrExpression;
        if (driver.caseInsensitiveStrategy() == 0) {
              _fieldName = "CAST(" + fieldName + " AS BINARY)";
              _columnOrExpression = "CAST(" + columnOrExpression + " AS BINARY)";
        }
        sql.append(" OR (" + _fieldName + " " + operatorToSql.get(operator) + " ");
        sql.append(_columnOrExpression + " AND ");
        sql.append(fieldName + " IS NOT NULL AND " + columnOrExpression + " IS NOT NULL)");
        sql.append(")");

        return sql.toString();
    }

    /**
     * Matches one column against the text of another with LIKE. contains puts % on both sides of
     * the other column, startsWith appends %, endsWith prepends % (each through the driver's
     * sqlConcat), and the equal variants use it as is. Operators starting with i fold both sides
     * with UPPER or LOWER, and the not* variants are wrapped in NOT.
     */
    private String fieldStringComparison(String fieldName, final String columnType, final String operator, String otherFieldName, final String otherColumnName, final boolean negate, final String otherColumnType, final SQLDriver driver, final SQLDataSource ds, final SQLDataSource otherDS, final IncludeFromDefinition otherIncFrom) throws Exception {
        // Compare field names and other column - either column can be null
        DSField field;
        String tableName, columnName;
        StringBuffer sql;

        if (fieldName == null) {
            log.error("Found a null fieldName");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }
        // From here otherFieldName holds the SQL reference of the right-hand column rather than a
        // field name.
        if (otherIncFrom != null) {
            otherFieldName = otherColumnName;
        } else {
            field = otherDS.getField(otherFieldName);
            if (field.get("customCriteriaExpression") != null) {
                log.warn("Field " + otherFieldName + " appeared on the right-hand side of a '" + operator
                         + "' clause.  This is not supported - fields with customCriteriaExpression may not appear in ordinary field comparison criteria");
                return null;
            }

            tableName = (String) field.getProperty("tableName");
            if (tableName == null) tableName = otherDS.getTable().getName();
            columnName = field.getNativeName();
            if (columnName == null) columnName = otherFieldName;
            otherFieldName = deriveColumnName(columnName, field, SQLTable.getNameQuotedIfNecessary(otherDS, tableName), driver);
        }

        // For drivers that need it, numeric columns on either side are cast to varchar(50) before
        // the LIKE.
        if (driver.castNumbersBeforeLikeCompare()) {
            if (ds.simpleTypeInheritsFrom(columnType, "integer") || ds.simpleTypeInheritsFrom(columnType, "float"))
            {
                fieldName = "CAST("+fieldName+" AS varchar(50))";
            }
            if (ds.simpleTypeInheritsFrom(otherColumnType, "integer") || ds.simpleTypeInheritsFrom(otherColumnType, "float"))
            {
                otherFieldName = "CAST("+otherFieldName+" AS varchar(50))";
            }
        }

        // Only text, integer, float or enum columns can be matched as strings; any other type
        // gives the false clause, or the true clause when negated.
        if (!(ds.simpleTypeInheritsFrom(columnType, "text") || ds.simpleTypeInheritsFrom(columnType, "integer") || 
                ds.simpleTypeInheritsFrom(columnType, "float") || "enum".equalsIgnoreCase(getFieldType(fieldName)))) 
        {
            log.warn("Found field " + fieldName + " of type " + columnType + " in a case-insensitive field operator " + operator + 
                    ". This is not supported.");
            return negate ? DEFAULT_POSITIVE_RETURN_CLAUSE : DEFAULT_NEGATIVE_RETURN_CLAUSE;
        }

        if (!(ds.simpleTypeInheritsFrom(otherColumnType, "text") || ds.simpleTypeInheritsFrom(otherColumnType, "integer") || 
                ds.simpleTypeInheritsFrom(otherColumnType, "float") || "enum".equalsIgnoreCase(getFieldType(otherFieldName)))) 
        {
            log.warn("Found field " + otherFieldName + " of type " + otherColumnType + " in a case-insensitive field operator " + operator + 
                    ". This is not supported.");
            return negate ? DEFAULT_POSITIVE_RETURN_CLAUSE : DEFAULT_NEGATIVE_RETURN_CLAUSE;
        }

        // Outside strict mode a NULL right-hand side matches, and for the equal variants only when
        // the left is NULL too. iEqualsField under strategy 1 gives ((b IS NULL AND a IS NULL) OR
        // (LOWER(a) LIKE LOWER(b) plus the escape clause AND a IS NOT NULL AND b IS NOT NULL)).
        sql = new StringBuffer("(");
        if (!this.strictSQLFiltering) {
            sql.append(otherFieldName + " IS NULL");
            if (operator.toLowerCase().contains("Equal".toLowerCase())) {
                sql.insert(0, "(");
                sql.append(" AND " + fieldName + " IS NULL)");
            }
            sql.append(" OR (");
        }

        if (driver.caseInsensitiveStrategy() != 0) {
            if (operator.startsWith("i")) {
                sql.append(driver.caseInsensitiveStrategy() == 2 ? "UPPER(" : "LOWER(");
                sql.append(fieldName + ") LIKE ");
            } else {
                sql.append(fieldName + " LIKE ");
            }
        } else {
            if (operator.startsWith("i")) {
                sql.append(fieldName + " LIKE ");
            } else {
                sql.append(fieldName + driver.caseSensitiveEqualsPredicate());
            }
        }
        if (operator.startsWith("i") && driver.caseInsensitiveStrategy() != 0) {
            sql.append(driver.caseInsensitiveStrategy() == 2 ? "UPPER(" : "LOWER(");
        }
        // The fragments cover both spellings: "ndsWith" finds endsWith and EndsWith, "tains" finds
        // the contains variants, and "rtsWith" the startsWith variants.
        if (operator.indexOf("ndsWith") != -1) {
            sql.append(driver.sqlConcat("'%'", otherFieldName));
        } else if (operator.indexOf("tains") != -1) {
            sql.append(driver.sqlConcat("'%'", otherFieldName, "'%'"));
        } else if (operator.indexOf("rtsWith") != -1) {
            sql.append(driver.sqlConcat(otherFieldName, "'%'"));
        } else {
            sql.append(otherFieldName);
        }
        if (operator.startsWith("i") && driver.caseInsensitiveStrategy() != 0) {
            sql.append(")");
        }
        sql.append(driver.escapeClause());
        if (!this.strictSQLFiltering) {
            sql.append(" AND " + fieldName + " IS NOT NULL AND " + otherFieldName + " IS NOT NULL)");
        }
        sql.append(")");

        if (negate) {
              sql.insert(0, "NOT");
        }
        return sql.toString();
    }

    /**
     * Moves string criteria toward the field's type. Date, datetime and time strings are parsed by
     * fieldType, first without milliseconds and then with them. Numeric column types then try Long
     * or Double. Finally any non-string value on a text column becomes its string form, so the
     * number 42 becomes "42". Parse failures are logged and leave the value unchanged.
     */
    private Object castValue(Object value, final String columnType, final String fieldType, final BasicDataSource ds) {
        if (value instanceof String) {
            final String text = (String) value;
            try {
                if (inheritsFromType(fieldType, "datetime", ds)) {
                    // A T in a datetime string selects the pattern with the T separator; otherwise
                    // a space separates date and time.
                    value = JSTranslater.parseDate(text.indexOf('T') >= 0 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd kk:mm:ss", text);
                } else if (inheritsFromType(fieldType, "date", ds)) {
                    value = JSTranslater.parseDate("yyyy-MM-dd", text);
                } else if (inheritsFromType(fieldType, "time", ds)) {
                    value = JSTranslater.parseDate("HH:mm:ss", text);
                }
            } catch (final ParseException e) {
                    try {
                        if (inheritsFromType(fieldType, "datetime", ds)) {
                            value = JSTranslater.parseDate(text.indexOf('T') >= 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSS" : "yyyy-MM-dd kk:mm:ss.SSS", text);
                        } else if (inheritsFromType(fieldType, "time", ds)) {
                            value = JSTranslater.parseDate("HH:mm:ss.SSS", text);
                        }
                    } catch (final ParseException e1) {
                        log.warn("String '" + text + "' was passed as filter criteria for a "+fieldType+" field, but it could not be parsed.");
                    }
            }
        }

        if (value instanceof String) {
            // try to work out a better value than a String
            try {
                // Both parses share one try block, so a failed Long parse skips the Double
                // attempt. When a type inherits from both integer and float, the Double result
                // replaces the Long.
                if (inheritsFromType(columnType, "integer", ds)) {
                    Long temp = new Long((String)value);
                    value = temp;
                } 
                if (inheritsFromType(columnType, "float", ds)) {
                    Double temp = new Double((String)value);
                    value = temp;
                } 
            } catch (Exception e) {
                log.warn("String '"+value+"' was passed as filter criteria for a numeric field. We could not parse it.");
            }
        }

        // if this is a text column, convert to string
        if (value != null && !(value instanceof String)) {
            if ((inheritsFromType(columnType, "text", ds) || inheritsFromType(columnType, "string", ds))) {
                value = value.toString();
            }
        }

        return value;
    }

    /**
     * Asks the data source when there is one. An exception from that check is swallowed and, like
     * a missing data source, falls back to a case-insensitive name match, so "Integer" against
     * "integer" is true.
     */
    private boolean inheritsFromType (final String typeId, final String parentTypeId, final BasicDataSource ds) {
        if (ds != null) {
            try {
                return ds.simpleTypeInheritsFrom(typeId, parentTypeId);
            } catch (Exception e) {}
        }
        return parentTypeId != null && parentTypeId.equalsIgnoreCase(typeId);
    }

    /**
     * Matches only the parenthesized true constant, not the bare '1'='1' literals returned
     * elsewhere.
     */
    protected static boolean isDefaultPositiveClause(final Object whereClause) {
        return (DEFAULT_POSITIVE_RETURN_CLAUSE.equals(whereClause));
    }
}
