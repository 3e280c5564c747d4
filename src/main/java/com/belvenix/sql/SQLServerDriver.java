package com.belvenix.sql;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.Relation;
import com.belvenix.log.Logger;
import com.belvenix.velocity.Velocity;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Functions for using SQL Server.
 */
public class SQLServerDriver extends SQLDriver
{

    private static Logger log = new Logger(SQLServerDriver.class.getName());

    public SQLServerDriver(String dbName, SQLTable table) throws Exception {
        super(dbName, table);
    }
    
    public boolean supportsNativeReplace() { 
        return false; 
    }
    
    private static Map<String,Boolean> _supportsMilliseconds = new HashMap<String,Boolean>();
    
    private static boolean _supportsMilliseconds(String dbName) {
        if (!_supportsMilliseconds.containsKey(dbName)) {        
            try {
                // The result is cached per database name, so the version is read at most once per
                // database in normal use; a failure to read it is cached as false and never
                // retried.
                _supportsMilliseconds.put(dbName, _getVersion(dbName) >= 10.0);
            } catch (Exception e) {
                log.info("supportsMilliseconds on db: " + dbName + " threw exception: " + e.toString());                
                _supportsMilliseconds.put(dbName, false);
            }                
        }
        return _supportsMilliseconds.get(dbName).booleanValue();
    }
    

    public boolean supportsMilliseconds() {        
        return _supportsMilliseconds(dbName);        
    }
    
    /**
     * Reduces the product version string to its major number, e.g. "10.50.1600" becomes "10" and
     * parses to 10.0; any text that still isn't numeric makes parseFloat throw, which the callers
     * treat as "not supported".
     */
    private static float _getVersion(String dbName) throws Exception {
        SQLMetaData md = new SQLMetaData(dbName);
        String version = md.getMetaData().getDatabaseProductVersion();
        log.debug("SQL Server version is '" + version + "'");
        // Cutting at the first dot happens before the space check, so a leading name containing a
        // dot would be cut there instead.
        if (version.indexOf(".") > 0)
            version = version.substring(0, version.indexOf("."));

        // The version string may carry a product name before the number;
        // keep only the part after the last space.
        if (version.lastIndexOf(" ") > 0) {
            version = version.substring(version.lastIndexOf(" ") + 1);
        }

        return Float.parseFloat(version);
    }

    /**
     * SQL Server supports comparison between fields of the same type and
     * between numeric fields.
     */
    public boolean supportsFieldComparison(String columnType, String otherColumnType) {
        if (columnType != null && otherColumnType != null)
        {            
            if (columnType.equals(otherColumnType))
                return true;
            boolean isInteger    = DataSource.simpleTypeInheritsFromBuiltInType(columnType, "integer");
            boolean isFloat      = DataSource.simpleTypeInheritsFromBuiltInType(columnType, "float");
            boolean isIntegerOther = DataSource.simpleTypeInheritsFromBuiltInType(otherColumnType, "integer");
            boolean isFloatOther = DataSource.simpleTypeInheritsFromBuiltInType(otherColumnType, "float");
            // Any mix of integer-derived and float-derived types may be compared, e.g. an integer
            // column against a float column.
            if ((isInteger || isFloat) && (isIntegerOther || isFloatOther))
                return true;
        }
        return super.supportsFieldComparison(columnType, otherColumnType);
    }

    private static Map<String,Boolean> _supportsSQLLimit = new HashMap<String,Boolean>();
    
    private static boolean _supportsSQLLimit(String dbName) {
        if (!_supportsSQLLimit.containsKey(dbName)) {        
            try {
                // Version 9 or later is required before limit queries are generated through
                // ROW_NUMBER(); otherwise the caller must page some other way.
                _supportsSQLLimit.put(dbName, _getVersion(dbName) >= 9.0);
            } catch (Exception e) {
                log.info("supportsSQLLimit on db: " + dbName + " threw exception: " + e.toString());                
                _supportsSQLLimit.put(dbName, false);
            }                
        }
        return _supportsSQLLimit.get(dbName).booleanValue();
    }

    public boolean supportsSQLLimit() {        
        return _supportsSQLLimit(dbName);
    }

    public boolean limitRequiresSQLOrderClause() {
        return true;
    }

    /* 
     * Uses the following pattern:
     *
     * SELECT * FROM (SELECT *, ROW_NUMBER() OVER (ORDER BY x) AS RowID FROM TABLE) 
     * temp2 WHERE RowID BETWEEN 1 AND 10 
     */
    public String limitQuery(String query, long startRow, long batchSize,
            List outputColumns, String computedOrderClause, DSRequest req, List dataSources,
            Map context)
            throws Exception {
        // get the sql order clause first
        String convertedOrderClause = null;
        // The "$defaultOrderClause" marker means the caller supplied no order, so one is built
        // here, because ROW_NUMBER() needs an ORDER BY.
        if (!"$defaultOrderClause".equals(computedOrderClause)) {
            convertedOrderClause = computedOrderClause;                        
        } else {
            // compute the order clause
            SQLOrderClause orderClause = new SQLOrderClause(req, dataSources, true, true);
            DataSource ds = (DataSource)dataSources.get(0);
            if (ds instanceof SQLDataSource) {
                Map opBinding = ds.getOperationBinding(req);
                // Custom value fields take precedence; custom fields are used only when none are
                // declared, so the order clause can resolve them.
                List customValueFields = SQLDataSource.getCustomValueFields(opBinding);
                if (customValueFields == null) {
                    customValueFields = SQLDataSource.getCustomFields(opBinding);
                }
                orderClause.setCustomValueFields(customValueFields);
            }
            List pkList = ds.getPrimaryKeys();
            
            String clauseString = null;
            // An explicit sortBy on the request is kept; only with no sort is a primary key or
            // first field forced in, so paging order is stable.
            if ((req.getSortBy() == null) || (req.getSortBy().length() == 0)) {
                if (!pkList.isEmpty()) {
                    log.debug("Using PK as default sorter: " + orderClause);                    
                    orderClause.setSortBy(pkList);
                } else {
                    // With no primary key the first field name is used; if the data source has no
                    // fields, the list holds null.
                    Iterator i = ds.getFieldNames().iterator();
                    if (i.hasNext()) {
                        clauseString = (String)i.next();
                    }
                    
                    log.debug("Using first field as default sorter: " + clauseString);
                    List sortBy = new ArrayList();
                    sortBy.add(clauseString);
                    orderClause.setSortBy(sortBy);
                }
            }
            convertedOrderClause = orderClause.getSQLString();
        }

        // An empty generated clause falls back to the raw computed clause, which may still be the
        // marker string.
        if (convertedOrderClause == null || convertedOrderClause.equals(""))
            convertedOrderClause = computedOrderClause;

        // process through Velocity to allow advanced details
        convertedOrderClause = Velocity.evaluateAsString(convertedOrderClause, context);
        
        // In a subquery the 'select *' are not allowed to have an order clause in them 
        // unless a TOP is specified. Adding "TOP 100 PERCENT" addresses this
        query = "SELECT TOP 100 PERCENT " + query.substring("SELECT".length());

        // Rows are numbered from 1, so a zero-based startRow of 20 with batchSize 10 selects rowID
        // 21 through 30.
        query = "SELECT * FROM " +
                  "(SELECT *, ROW_NUMBER() OVER (ORDER BY " +
                  convertedOrderClause + ") " +
                  "AS rowID FROM (" +
                  query + ") x) " +
                  "y WHERE y.rowID BETWEEN " +
                  (startRow + 1) + " AND " + (startRow + batchSize);
        
        return query;
    }

    private List tokenizeOrderClause(String input) {
        List result = new ArrayList();
        char[] chars = input.toCharArray();
        StringBuffer sb = new StringBuffer ();
        boolean inQuotes = false;
        // With identical open and close quotes each quote toggles state; with distinct ones the
        // open char enters and the close char leaves a quoted name.
        boolean toggleQuotes = openQuote().equals(closeQuote()); // same quote char opens and closes
        for (int i = 0; i < chars.length; i++) {
            char current = chars[i];

            if (current == openQuote().charAt(0)) {
                // found a quote character, flip state
                if (toggleQuotes) {
                    inQuotes = !inQuotes;
                } else {
                    inQuotes = true;
                }
           
            } else if (current == closeQuote().charAt(0)) {
                // found a close character, set state to "not in a quoted string"
                inQuotes = false;
            }

            if (current == ',' && inQuotes == false) {
                // if we see a comma effectively outside a quoted element, we
                // have reached a token boundary.  Collect the current single
                // ordering element and save it in the result List. and
                // create a fresh StringBuffer to continue.
                result.add(sb.toString());
                sb = new StringBuffer ();
            } else {
                sb.append(current);
            }
        }
        // The last element follows no comma, so it is added after the loop; an empty input still
        // yields one empty token.
        result.add(sb.toString());
        return result;
    }


    public Map fetchLastPrimaryKeys(Map primaryKeysPresent,
                                    List sequencesNotPresent,
                                    SQLDataSource ds,
                                    DSRequest req)
            throws Exception{

        if (dbConnection.get() == null && req == null)
            throw new Exception("no connection exists for last row fetch");

        Statement sqlStatement = null;
        Map primaryKeys = primaryKeysPresent;
        // SQL Server tables have at most one IDENTITY column, so more than one missing sequence
        // value is rejected.
        if (sequencesNotPresent.size() > 1)
            throw new Exception("SQLServer supports only one IDENTITY column");

        boolean useGlobalIdentity = _sqlConfig.getBoolean("useGlobalIdentity", false);
        // SCOPE_IDENTITY() is limited to the current scope, so values made by triggers are not
        // returned; @@IDENTITY is used only when configured.
        String ident = useGlobalIdentity ? "@@IDENTITY" : "SCOPE_IDENTITY()";

        // getScalarResult() runs the query on the current connection, which
        // matters for transaction support.
        Object obj = getScalarResult("SELECT " + ident, dbConnection.get(), dbName, this, req);
            
        // this is a known bug in the SQL Server driver so emit a helpful, clear error
        if (obj == null) {
            log.warn("Attempt to obtain generated keys using " + ident + 
                    " returned null.  This is a known bug in more recent SQL Server " +
                    "JDBC drivers.  Please use sequenceMode 'jdbcDriver' to avoid this error.");
        } else {
            // The scalar may come back as a numeric type other than Long, so it is converted
            // through its string form.
            Long sequenceValue = new Long(obj.toString());
            primaryKeys.put(sequencesNotPresent.get(0), sequenceValue);
        }

        return primaryKeys;
    }


    public String formatValue(Object value) {
        return value.toString();
    }

    public String sqlInTransform(Object value, DSField field, SQLDataSource ds, boolean addLiteralPrefix) throws Exception {
        String transformed = super.sqlInTransform(value, field, ds, addLiteralPrefix);
        if (addLiteralPrefix) {
            // The N prefix marks a Unicode literal for ntext storage; it is added only when the
            // caller asks for a literal prefix.
            return getLiteralPrefix(field, ds) + transformed;
        }
        return transformed;
    }

    public String sqlFilterTransform(Object value, DSField field, SQLDataSource ds, String filterStyle) {
        // The value is lowercased before escaping; formatValue and the filter expect matching case
        // handling in the surrounding clause.
        String transformed = escapeValueForFilter(value.toString().toLowerCase(), filterStyle);
        return getLiteralPrefix(field, ds) + transformed;
    }

    public String sqlOutTransform(String columnName, String remapName, String tableName) throws Exception {
        String output = escapeColumnName(columnName);
        if ((remapName != null) && (!columnName.equals(remapName))) {
            output += (" AS " + escapeColumnName(remapName));
        }
        if (tableName != null) {
            output = tableName + "." + output;            
        }
        return output;
    }

    public String escapeValue(Object value) {
        if (value==null) return null;
        return "'" + escapeValueUnquoted(value.toString(), false) + "'";
    }

    public String escapeValueForFilter(Object value, String filterStyle) {
        if (value==null) return null;
        String rtn = "'";
        // "startsWith" omits the leading wildcard; every other style matches anywhere in the
        // value.
        if (!"startsWith".equals(filterStyle)) {
            rtn += "%";
        }
        return rtn + escapeValueUnquoted(value, true) + "%'";
    }

    public String escapeValueUnquoted(Object value, boolean escapeForFilter) {
        if (value==null) return null;

        // Single quotes are escaped first; for filters, backslashes are doubled before % and _ are
        // escaped, so the escape backslashes added later are not doubled again.
        String escaped = matcher.reset(value.toString())
                .usePattern(SINGLE_QUOTE_PATTERN)
                .replaceAll(SINGLE_QUOTE_ESCAPE);

        if (escapeForFilter) {
            // double escape the filterExpression
            escaped = matcher.reset(escaped)
                    .usePattern(BACKSLASH_PATTERN)
                    .replaceAll(BACKSLASH_ESCAPE);
            // also escape for SQL Server wildcards
            escaped = matcher.reset(escaped)
                    .usePattern(PERCENT_PATTERN)
                    .replaceAll(PERCENT_ESCAPE);
            escaped = matcher.reset(escaped)
                    .usePattern(UNDERSCORE_PATTERN)
                    .replaceAll(UNDERSCORE_ESCAPE);
        }
        
        return escaped;
    }

    /**
     * Pairs with the backslash escapes above so that escaped % and _ in LIKE patterns match
     * literally.
     */
    public String escapeClause() { return " {ESCAPE '\\'}"; }

    // Sequences  
    public String getNextSequenceValue(String columnName, SQLDataSource ds) throws Exception
    {        
        throw new Exception("Not Supported");
    }

    public String getCurrentSequenceValue(String columnName) throws Exception {
        throw new Exception("Not Supported");
    }

    protected String getExpressionForSortBy(String column, Map valueMap, DSRequest request) {
        // Maps each stored value to its localized display value so sorting follows what users see,
        // e.g. CASE col WHEN 'A' THEN 'Active' END.
        if (valueMap==null || valueMap.size()==0) return column;
        String expr = "CASE "+column;
        for (Iterator e = valueMap.keySet().iterator(); e.hasNext();) {
            String actualValue = (String)e.next();
            String displayValue = getLocalizedDisplayValue(valueMap.get(actualValue), request);
            displayValue = escapeValue(displayValue);
            expr += (" WHEN "+escapeValue(actualValue)+" THEN "+displayValue);
        }
        expr += " END";
        return expr;
    }

    /**
     * Returns a PreparedStatement for the given SQL.  If the driver supports
     * getGeneratedKeys(), Statement.RETURN_GENERATED_KEYS is passed so that
     * generated keys can be read back from the statement.
     * 
     * @param conn - Connection to create PreparedStatement from
     * @param update - the SQL itself
     * 
     * @return PreparedStatement set for later setting of parameters and execution.
     * @throws SQLException
     */
    protected PreparedStatement getPreparedStatement(Connection conn, String update) throws SQLException {
        if (supportsGetGeneratedKeys(conn)) { // JDBC 3 API
            return conn.prepareStatement(update, PreparedStatement.RETURN_GENERATED_KEYS);
        }
        // otherwise just use generic implementation without getGeneratedKeys
        return conn.prepareStatement(update);
    }
    

    public InputStream handleInputStream(InputStream in) throws Exception {
        return super.handleInputStream(in);
    }

    public String getLiteralPrefix(DSField field, BasicDataSource ds) {
        try {
            if (field == null) return "";
            // The prefix applies only to text-based fields stored as ntext; any error while
            // resolving the type yields no prefix.
            if (!"text".equals(ds.getSimpleBaseType(field.getType()))) return "";
            if (!"ntext".equals(field.get("sqlStorageStrategy"))) return "";
            return "N";
        } catch (Exception e) {
            // just warn and return "" here
            log.warn("Error in SQLServerDriver.getLiteralPrefix", e);
        }
        return "";
    }

    /**
     * Generate the join clause for a relation, given the fully-qualified
     * field names on either side of the relation.  Override if your database
     * has unusual or proprietary requirements for join clauses.
     *
     * @param escapedTo the target field of the relation, fully qualified and escaped.
     * @param escapedFrom the from field of the relation, fully qualified and escaped.
     * @param relation the relation data structure itself
     * @return a join clause fragment suitable for use in a generated WHERE clause
     *
     * @visibility external
     */
    public String generateJoinClause(String escapedTo, String escapedFrom, Relation relation) {
        // Join type 1 produces the legacy "*=" outer join operator; any other type gives a plain
        // equality.
        return escapedFrom + (relation.getJoinType() == 1 ? " *" : " ") + "= " + escapedTo;
    }

    public String getNaturalDatabaseObjectName(String objectName) {
        return objectName;
    }

    public String sqlConcat(String... strings) {
        if (strings == null || strings.length == 0) {
            return "";
        }
        if (strings.length == 1) {
            // A single part needs no concatenation operator; SQL Server joins strings with "+".
            return strings[0];
        }
        StringBuffer sql = new StringBuffer();
        for (String s : strings) {
            if (sql.length() > 0) {
                sql.append(" + ");
            }
            sql.append(s);
        }
        return sql.toString();
    }

    public boolean aliasRequiredForSubselect() {
        return true;
    }

    public boolean shouldParameterizeNullValues() {
        return false;
    }

    public String getDummyQuery() {
        return "SELECT 1 AS abc";
    }

    /*
     * Only one generated key column is supported
     */
    public int maxAllowedSequenceColumns() {
        return 1;
    }
}
