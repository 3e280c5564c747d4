package com.belvenix.sql;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DSTransaction;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.TextMatchStyle;
import com.belvenix.interfaces.ISQLDataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The DataSource of <code>serverType="sql"</code>: its records are the rows of a table in a
 * database named in the settings (<code>dbName</code>, else <code>sql.defaultDatabase</code>).
 * <p>
 * Definition keys read here: <code>tableName</code> (the ID when unset),
 * <code>quoteTableName</code>, <code>quoteColumnNames</code>, <code>sequences</code>,
 * <code>sequenceMode</code> ("jdbcDriver", the default: generated keys come back through JDBC;
 * "native": the driver asks the database, SCOPE_IDENTITY() on SQL Server; "none"),
 * <code>sqlPaging</code> ("sqlLimit": the driver's paging query, "dropAtServer": rows outside the
 * range are dropped here; also settable per database as <code>sql.&lt;dbName&gt;.sqlPaging</code>,
 * the default is "sqlLimit" when the driver says it supports it) and
 * <code>useUTCDateTimes</code>. A field's column is its <code>nativeName</code>, else its name.
 * <p>
 * A fetch selects what SQLExpressions builds for the request, from what SQLTableClause names,
 * where SQLWhereClause says (simple criteria or AdvancedCriteria), ordered by SQLOrderClause;
 * add, update and remove write INSERT, UPDATE and DELETE statements on the primary key, each
 * value through SQLDriver.prepareSQLParam, so that with <code>sql.usePreparedStatements</code> on
 * every value is a bound parameter. The statements of a request run on the driver's connection
 * for the thread, which is freed when the operation ends. A request in a DSTransaction joins it
 * (unless <code>autoJoinTransactions</code> of the request, the definition or the settings says
 * not to): it runs on the transaction's connection to its database, opened with autocommit off
 * by the first such request and committed, or rolled back after a failure, when the
 * transaction completes.
 */
public class SQLDataSource extends BasicDataSource implements ISQLDataSource {

    private static Logger log = new Logger(SQLDataSource.class.getName());

    /** How the values of generated primary keys are learned after an insert. */
    public enum SequenceMode {
        NONE("none"), JDBC_DRIVER("jdbcDriver"), NATIVE("native");

        private final String name;

        SequenceMode(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }

        /**
         * Matches the settings name or the constant name, without regard to case. Null matches
         * nothing and throws, so callers check for null first.
         */
        public static SequenceMode fromString(String name) {
            for (SequenceMode mode : values()) {
                if (mode.name.equalsIgnoreCase(name) || mode.name().equalsIgnoreCase(name)) return mode;
            }
            throw new IllegalArgumentException("Unknown sequenceMode: " + name);
        }
    }

    protected String dbName;
    protected SQLTable table;
    protected SQLDriver driver;

    @Override
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        super.init(theConfig, dsRequest);
        // The default database is resolved once, at init. A later change of sql.defaultDatabase
        // does not move this DataSource.
        dbName = SQLConnectionManager.resolveDbName(dsConfig.getString("dbName"));
        String tableName = dsConfig.getString("tableName");
        if (tableName == null) tableName = getID();
        table = new SQLTable(tableName, dsConfig.getBoolean("quoteTableName", false),
                dsConfig.getBoolean("quoteColumnNames", false), (Map) dsConfig.get("sequences"));
        // The driver is bound to this database and table for the DataSource's lifetime.
        driver = SQLDriver.instance(dbName, table);
    }

    public SQLDriver getDriver() {
        return driver;
    }

    public SQLTable getTable() {
        return table;
    }

    public String getDbName() {
        return dbName;
    }

    /**
     * The key is matched in any case. A row without rowID counts as 0 and sorts first. A
     * non-numeric value throws ClassCastException.
     */
    private static long rowNumber(Object row) {
        for (Object e : ((Map) row).entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            if ("rowID".equalsIgnoreCase((String) entry.getKey())) return ((Number) entry.getValue()).longValue();
        }
        return 0;
    }

    /** A DataSource subclass by design. */
    @Override
    protected boolean isValidSubclass() {
        return true;
    }

    @Override
    public boolean isSQLDataSource() {
        return true;
    }

    /** A connection to this DataSource's database, to be given back with SQLConnectionManager.free. */
    public Connection getConnection() throws Exception {
        return SQLConnectionManager.getConnection(dbName);
    }

    /** The key of the connection a DSTransaction holds for this DataSource's database. */
    @Override
    public String getTransactionObjectKey(boolean longForm) {
        // For dbName "mydb", the long form is "_isc_sql_connection_.mydb" and the short form is
        // "sql.mydb". Every SQLDataSource on one database shares the same key, and so the same
        // transaction connection.
        return (longForm ? "_isc_sql_connection_." : "sql.") + dbName;
    }

    /**
     * The connection of the running Spring transaction when the request uses one
     * (useSpringTransaction), else, when the request joins its DSTransaction, the connection the
     * transaction holds for this DataSource's database (opened with autocommit off and stored
     * there by the first request that joins); otherwise null.
     */
    public Connection getTransactionalConnection(DSRequest req) throws Exception {
        // A running Spring transaction takes precedence over the DSTransaction.
        Object springConnection = getSpringTransaction(req, getTransactionObjectKey(true));
        if (springConnection instanceof Connection) return (Connection) springConnection;
        DSTransaction dsTransaction = req == null ? null : req.getDsTransaction();
        if (dsTransaction == null || !joinsTransaction(req)) return null;
        Connection conn = (Connection) dsTransaction.getAttribute(getTransactionObjectKey(true));
        if (conn == null) {
            conn = getConnection();
            // With autocommit off, the transaction's statements stay uncommitted until
            // endTransaction.
            conn.setAutoCommit(false);
            dsTransaction.setAttribute(getTransactionObjectKey(true), conn);
        }
        return conn;
    }

    @Override
    public void commit(DSTransaction dsTransaction) throws Exception {
        endTransaction(dsTransaction, true);
    }

    @Override
    public void rollback(DSTransaction dsTransaction) throws Exception {
        endTransaction(dsTransaction, false);
    }

    /**
     * Commits or rolls back the transaction's connection to this database and frees it: the
     * first request of the transaction on this database ends it; the others find nothing left.
     */
    private void endTransaction(DSTransaction dsTransaction, boolean commit) throws Exception {
        // removeAttribute makes only the first DataSource on this database end the transaction.
        // The others get null and return.
        Connection conn = (Connection) dsTransaction.removeAttribute(getTransactionObjectKey(true));
        if (conn == null) return;
        try {
            if (commit) conn.commit(); else conn.rollback();
        } finally {
            // Freed even if commit fails. free() then rolls back the uncommitted work before the
            // connection is pooled, because autocommit is still off.
            SQLConnectionManager.free(conn);
        }
    }

    public SequenceMode getSequenceMode() {
        String mode = dsConfig.getString("sequenceMode");
        // The definition's sequenceMode wins, then the database's setting, then jdbcDriver.
        if (mode == null) mode = driver.getSqlConfig().getString("sequenceMode");
        return mode == null ? SequenceMode.JDBC_DRIVER : SequenceMode.fromString(mode);
    }

    public String getSequenceModeName() {
        return getSequenceMode().toString();
    }

    public Map getSequences() {
        return table.getSequences();
    }

    /** Whether datetimes are written as UTC: the definition's useUTCDateTimes, else the database's. */
    public boolean shouldUseUTCDateTimes() {
        Boolean utc = dsConfig.getBoolean("useUTCDateTimes");
        // The definition's value wins even when it is false. Only an unset value falls back to the
        // driver's.
        return utc != null ? utc : driver.useUTCDateTimes;
    }

    public Map fetchLastPrimaryKeys(Map values, List primaryKeys, DSRequest dsRequest) throws Exception {
        return driver.fetchLastPrimaryKeys(values, primaryKeys, this, dsRequest);
    }

    public String escapeColumnName(String columnName) {
        return driver.escapeColumnName(columnName);
    }

    /** The column of a field: its nativeName, else its name. */
    public String getColumnName(String fieldName) {
        DSField field = getField(fieldName);
        // An unknown field name is used as the column name unchanged.
        if (field == null) return fieldName;
        return field.getNativeName() != null ? field.getNativeName() : field.getName();
    }

    /** The field whose column this is (compared without regard to case), or null. */
    public String getFieldNameFromColumnName(String columnName) {
        for (String fieldName : _getFieldNames()) {
            // If two fields' columns differ only in case, the first field wins.
            if (getColumnName(fieldName).equalsIgnoreCase(columnName)) return fieldName;
        }
        return null;
    }

    /** Field name to column name, for the fields stored in this table. */
    public Map ds2NativeFieldMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String fieldName : _getFieldNames()) {
            if (isStoredField(getField(fieldName))) map.put(fieldName, getColumnName(fieldName));
        }
        return map;
    }

    /** Column name to field name, for the fields stored in this table. */
    @Override
    public Map native2DSFieldMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Object e : ds2NativeFieldMap().entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            // If two fields map to one column, the later field wins in this reverse map.
            map.put((String) entry.getValue(), (String) entry.getKey());
        }
        return map;
    }

    /**
     * Fields taken from another DataSource or defined by custom SQL are left out of the column
     * maps and out of INSERT and UPDATE. A null field counts as not stored.
     */
    private static boolean isStoredField(DSField field) {
        return field != null && field.get("includeFrom") == null && !field.getBoolean("customSQL")
                && field.get("customSelectExpression") == null && field.get("customSQLExpression") == null;
    }

    public Map<String, Class> getGeneratedKeyTypes(String fieldName, DSRequest req) throws Exception {
        return getGeneratedKeyTypes(DataTools.makeList(fieldName), req);
    }

    /**
     * The Java classes the database returns for these fields' columns when fetched, read from
     * the metadata of a query that selects no row.
     */
    public Map<String, Class> getGeneratedKeyTypes(List<String> fieldNames, DSRequest req) throws Exception {
        List<String> columns = new ArrayList<String>();
        for (String fieldName : fieldNames) columns.add(escapeColumnName(getColumnName(fieldName)));
        // WHERE 1=0 returns no rows, but the result set metadata still gives the column classes.
        String sql = "SELECT " + String.join(", ", columns) + " FROM " + table.getNameQuotedIfNecessary(this)
                + " WHERE 1=0";
        Map<String, Class> types = new HashMap<String, Class>();
        Connection conn = getConnection();
        try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 0; i < fieldNames.size(); i++) {
                // JDBC counts columns from 1, in the order of fieldNames.
                types.put(fieldNames.get(i), Class.forName(md.getColumnClassName(i + 1)));
            }
        } finally {
            SQLConnectionManager.free(conn);
        }
        return types;
    }

    // ---------------------------------------------------------------- native SQL

    /**
     * The columns the table has in the database, as its JDBC metadata names them; empty when the
     * table does not exist.
     */
    public List<String> getTableColumns() throws Exception {
        List<String> columns = new ArrayList<String>();
        Connection conn = getConnection();
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            // Metadata lookups can depend on the stored case, so the name is tried as given, then
            // upper case, then lower case. The loop stops at the first form that yields columns.
            for (String name : new String[] {table.getName(), table.getName().toUpperCase(), table.getName().toLowerCase()}) {
                try (ResultSet rs = md.getColumns(null, null, name, null)) {
                    while (rs.next()) columns.add(rs.getString("COLUMN_NAME"));
                }
                if (!columns.isEmpty()) break;
            }
        } finally {
            SQLConnectionManager.free(conn);
        }
        return columns;
    }

    /** Runs a query given as SQL on this DataSource's database; rows keyed by column label. */
    public List executeNativeQuery(String sql) throws Exception {
        // A connection the driver already holds belongs to an operation in progress and is left
        // open. Only a connection taken by this call is freed.
        boolean owned = driver.getConnection() == null;
        try {
            return driver.executeQuery(sql, null);
        } finally {
            if (owned) driver.freeConnection();
        }
    }

    public int executeNativeUpdate(String sql) throws Exception {
        return executeNativeUpdate(sql, null);
    }

    /** Runs an update or DDL statement given as SQL, its "?" parameters bound from data in order. */
    public int executeNativeUpdate(String sql, List data) throws Exception {
        boolean owned = driver.getConnection() == null;
        try {
            return driver.executeUpdate(sql, data, null);
        } finally {
            if (owned) driver.freeConnection();
        }
    }

    // ---------------------------------------------------------------- operations

    @Override
    public DSResponse executeFetch(DSRequest req) throws Exception {
        try {
            return fetch(req);
        } finally {
            // The driver's connection is freed even when the fetch fails.
            driver.freeConnection();
        }
    }

    private DSResponse fetch(DSRequest req) throws Exception {
        List dataSources = DataTools.makeList(this);
        Map<String, String> clauses = buildClauses(req, dataSources);
        String query = selectFrom(clauses);
        String order = new SQLOrderClause(req, dataSources, true, true).getSQLString();
        DSResponse resp = new DSResponse(this);
        resp.setOperationType(req.getOperationType());

        long startRow = req.getStartRow();
        long endRow = req.getEndRow();
        // A request is ranged when an end row is set or the start is above 0. Start 0 with no end
        // fetches every row, with no count query.
        boolean ranged = endRow != DSRequest.ENDROW_UNSET || startRow > 0;
        String paging = getPaging(req, getOperationBinding(req), this);
        if (ranged && "sqlLimit".equals(paging)) {
            Map context = new HashMap();
            context.put("dsRequest", req);
            String countQuery = driver.getRowCountQueryString(clauses.get("select"), clauses.get("tables"),
                    "$defaultAnsiJoinClause", clauses.get("where"), "$defaultJoinWhereClause",
                    "$defaultGroupClause", "$defaultGroupClause", "$defaultGroupWhereClause", context, null);
            // The count runs first so endRow can be clamped. For start 20, end 40 and total 25,
            // endRow becomes 25 and 5 rows are fetched.
            long total = ((Number) driver.executeScalar(countQuery, req)).longValue();
            if (endRow == DSRequest.ENDROW_UNSET || endRow > total) endRow = total;
            List data = new ArrayList();
            // A start at or past the total runs no query and returns empty data.
            if (endRow > startRow) {
                String limited = driver.limitQuery(query, startRow, endRow - startRow, req.getOutputs(),
                        order.isEmpty() ? "$defaultOrderClause" : order, req, dataSources, context);
                data = driver.executeQuery(limited, dataSources, req);
                // the paging query numbers the rows in sort order (rowID) without ordering by it
                data.sort((a, b) -> Long.compare(rowNumber(a), rowNumber(b)));
                // rowID exists only for paging, so it is stripped before the rows are returned.
                for (Object row : data) ((Map) row).keySet().removeIf(k -> "rowID".equalsIgnoreCase((String) k));
            }
            resp.setData(data);
            resp.setStartRow(startRow);
            // endRow reflects the rows actually returned, not the rows requested.
            resp.setEndRow(startRow + data.size());
            resp.setTotalRows(total);
        } else {
            // Every matching row is fetched here, and the range is cut from the list afterwards.
            if (!order.isEmpty()) query += " ORDER BY " + order;
            List data = driver.executeQuery(query, dataSources, req);
            long total = data.size();
            if (ranged) {
                long end = endRow == DSRequest.ENDROW_UNSET ? total : Math.min(endRow, total);
                // With 25 rows, start 20 and end 40, the slice is rows 20 to 25. With start 30,
                // the slice is (25, 25), which is empty. The copy keeps data from being a view of
                // the full list.
                data = new ArrayList(data.subList((int) Math.min(startRow, end), (int) end));
            }
            resp.setData(data);
            resp.setStartRow(ranged ? startRow : 0);
            resp.setEndRow((ranged ? startRow : 0) + data.size());
            resp.setTotalRows(total);
        }
        resp.setSuccess();
        return resp;
    }

    @Override
    public DSResponse executeAdd(DSRequest req) throws Exception {
        try {
            Map values = req.getValues();
            List<String> columns = new ArrayList<String>();
            List<String> params = new ArrayList<String>();
            for (Object key : values.keySet()) {
                DSField field = getField((String) key);
                // Unknown names and non-stored fields are skipped. A generated key with a null
                // value is left out so the database assigns it.
                if (!isStoredField(field) || values.get(key) == null && isGeneratedKey(field)) continue;
                columns.add(escapeColumnName(getColumnName(field.getName())));
                params.add(sqlValue(req, field, values.get(key)));
            }
            String sql = "INSERT INTO " + table.getNameQuotedIfNecessary(this) + " (" + String.join(", ", columns)
                    + ") VALUES (" + String.join(", ", params) + ")";
            int affected = driver.executeUpdate(sql, req);

            Map keys = DataTools.subsetMap(values, getPrimaryKeys());
            // A null key value counts as missing.
            keys.values().removeIf(v -> v == null);
            List<String> missing = new ArrayList<String>(getPrimaryKeys());
            missing.removeAll(keys.keySet());
            if (!missing.isEmpty()) {
                SequenceMode mode = getSequenceMode();
                // In NONE mode the missing keys stay missing, so writeResponse fetches nothing.
                if (mode == SequenceMode.JDBC_DRIVER) {
                    keys.putAll(DataTools.subsetMap(driver.getJdbcPKs(), missing));
                } else if (mode == SequenceMode.NATIVE) {
                    keys = driver.fetchLastPrimaryKeys(keys, missing, this, req);
                }
            }
            req.setLastPrimaryKeysData(keys);
            req.setLastPrimaryKeys(keys);
            return writeResponse(req, affected, keys);
        } finally {
            driver.freeConnection();
        }
    }

    @Override
    public DSResponse executeUpdate(DSRequest req) throws Exception {
        try {
            // The keys are resolved before the SET list, so an update without primary key values
            // throws before any SQL runs.
            Map keys = primaryKeyValues(req);
            Map values = req.getValues();
            List<String> assignments = new ArrayList<String>();
            for (Object key : values.keySet()) {
                DSField field = getField((String) key);
                // Primary key columns appear only in the WHERE clause and are never assigned.
                if (!isStoredField(field) || getPrimaryKeys().contains(field.getName())) continue;
                assignments.add(escapeColumnName(getColumnName(field.getName())) + " = "
                        + sqlValue(req, field, values.get(key)));
            }
            // An update with nothing to set throws before any SQL is built.
            if (assignments.isEmpty()) throw new Exception(getID() + ": update with no values to change");
            String sql = "UPDATE " + table.getNameQuotedIfNecessary(this) + " SET " + String.join(", ", assignments)
                    + " WHERE " + keyCondition(req, keys);
            int affected = driver.executeUpdate(sql, req);
            req.setLastPrimaryKeysData(keys);
            return writeResponse(req, affected, keys);
        } finally {
            driver.freeConnection();
        }
    }

    @Override
    public DSResponse executeRemove(DSRequest req) throws Exception {
        try {
            Map keys = primaryKeyValues(req);
            String sql = "DELETE FROM " + table.getNameQuotedIfNecessary(this) + " WHERE " + keyCondition(req, keys);
            int affected = driver.executeUpdate(sql, req);
            DSResponse resp = new DSResponse(this);
            resp.setOperationType(req.getOperationType());
            // The removed keys are returned only when a row was actually deleted.
            resp.setData(affected > 0 ? DataTools.makeList(keys) : new ArrayList());
            resp.setAffectedRows(affected);
            resp.setSuccess();
            return resp;
        } finally {
            driver.freeConnection();
        }
    }

    /**
     * viewFile and downloadFile: the one record the request's primary key names (in its criteria),
     * as the response's data; the field to send is the request's download field.
     */
    @Override
    public DSResponse executeDownload(DSRequest req) throws Exception {
        try {
            Map keys = primaryKeyValues(req);
            List data = fetchByKeys(req, keys);
            DSResponse resp = new DSResponse(this);
            resp.setOperationType(req.getOperationType());
            // A missing record gives a failure response, not an exception.
            if (data.isEmpty()) {
                resp.setFailure(getID() + ": no record " + keys);
            } else {
                resp.setData(data.get(0));
                resp.setSuccess();
            }
            return resp;
        } finally {
            driver.freeConnection();
        }
    }

    @Override
    public void freeResources(DSRequest req) {
        // driver is null when init did not finish.
        if (driver != null) driver.freeConnection();
        super.freeResources(req);
    }

    /**
     * The response of a write: the record as now stored (fetched by its keys where the write ran:
     * the fetch is the write's secondary request, in its transaction when the write joined it),
     * and the rows changed.
     */
    private DSResponse writeResponse(DSRequest req, int affected, Map keys) throws Exception {
        DSResponse resp = new DSResponse(this);
        resp.setOperationType(req.getOperationType());
        List data = new ArrayList();
        // containsAll on an empty key list is true, so !keys.isEmpty() stops a fetch on a
        // DataSource without primary keys.
        if (affected > 0 && keys.keySet().containsAll(getPrimaryKeys()) && !keys.isEmpty()) {
            data = fetchByKeys(req, keys);
        }
        resp.setData(data);
        resp.setAffectedRows(affected);
        resp.setSuccess();
        return resp;
    }

    /** The records with these key values, fetched as the request's secondary request (in its transaction only if it joined). */
    private List fetchByKeys(DSRequest req, Map keys) throws Exception {
        DSRequest fetch = new DSRequest(this, "fetch");
        fetch.setPrimaryDSRequest(req);
        // The follow-up fetch joins the transaction only if the write joined it, so it sees the
        // write's uncommitted row.
        fetch.setJoinTransaction(joinsTransaction(req));
        try {
            fetch.setCriteria(new HashMap(keys));
            // This calls the private fetch rather than executeFetch, which would free the driver's
            // connection in the middle of the write.
            return fetch(fetch).getDataList();
        } finally {
            fetch.freeResources();
        }
    }

    private boolean isGeneratedKey(DSField field) {
        return "sequence".equals(field.getType()) || field.getBoolean("autoGenerated", false);
    }

    /** A value for new SQL: a parameter when prepared statements are on, else the escaped literal. */
    private String sqlValue(DSRequest req, DSField field, Object value) throws Exception {
        // Null becomes the literal NULL. prepareSQLParam decides between a bound parameter and the
        // literal.
        String literal = value == null ? "NULL" : driver.sqlInTransform(value, field, this);
        return driver.prepareSQLParam(req, this, field, value, literal);
    }

    /** The primary key values an update or remove applies to, from its criteria (else its values). */
    private Map primaryKeyValues(DSRequest req) throws Exception {
        Map keys = new LinkedHashMap();
        Map criteria = req.getCriteria();
        Map values = req.getValues();
        for (String pk : getPrimaryKeys()) {
            // A criteria value wins unless it is null. Criteria {id: null} with values {id: 5}
            // gives 5.
            Object value = criteria != null && criteria.get(pk) != null ? criteria.get(pk)
                         : values != null ? values.get(pk) : null;
            if (value == null) {
                throw new Exception(getID() + ": " + req.getOperationType() + " needs a value for primary key " + pk);
            }
            keys.put(pk, value);
        }
        // A DataSource without primary keys cannot update or remove, so no statement runs without
        // a WHERE clause.
        if (keys.isEmpty()) throw new Exception(getID() + ": " + req.getOperationType() + " needs primary keys");
        return keys;
    }

    private String keyCondition(DSRequest req, Map keys) throws Exception {
        List<String> parts = new ArrayList<String>();
        for (Object key : keys.keySet()) {
            DSField field = getField((String) key);
            parts.add(escapeColumnName(getColumnName(field.getName())) + " = " + sqlValue(req, field, keys.get(key)));
        }
        // Every key must match, so a compound key names one row.
        return String.join(" AND ", parts);
    }

    // ---------------------------------------------------------------- select statements

    private static Map<String, String> buildClauses(DSRequest req, List dataSources) throws Exception {
        // This runs before the request's expressions are read, and its result is not kept.
        SQLExpressions.get(req);
        List<String> select = new ArrayList<String>();
        Map<String, SQLExpression> expressions = SQLExpressions.getRequestExpressions(req);
        if (expressions != null) {
            for (SQLExpression expression : expressions.values()) {
                // Expressions without a select entry are skipped.
                String entry = expression.getExprFullWithAlias();
                if (entry != null) select.add(entry);
            }
        }
        if (select.isEmpty()) throw new Exception(req.getDataSourceName() + ": no fields to select");
        String textMatchStyle = req.getTextMatchStyle();
        // Only substring and startsWith matching pass filter as true. Exact or unset matching does
        // not.
        boolean filter = TextMatchStyle.SUBSTRING.toString().equals(textMatchStyle)
                      || TextMatchStyle.STARTS_WITH.toString().equals(textMatchStyle);
        Map<String, String> clauses = new HashMap<String, String>();
        clauses.put("select", String.join(", ", select));
        clauses.put("tables", new SQLTableClause(req, dataSources).getSQLString());
        clauses.put("where", new SQLWhereClause(true, req, dataSources, filter, textMatchStyle).getSQLString());
        return clauses;
    }

    private static String selectFrom(Map<String, String> clauses) {
        // There is no ORDER BY here. fetch adds ordering or hands it to the paging query.
        return "SELECT " + clauses.get("select") + " FROM " + clauses.get("tables") + " WHERE " + clauses.get("where");
    }

    /**
     * Runs the requests one after another, in order, and returns their responses; each is
     * committed as it runs (there is no rollback of earlier ones when a later one fails, whose
     * exception is thrown).
     */
    public static List<DSResponse> executeAsBatch(List<DSRequest> requests) throws Exception {
        List<DSResponse> responses = new ArrayList<DSResponse>();
        for (DSRequest request : requests) responses.add(request.execute());
        return responses;
    }

    /**
     * The SQL of a request: for {@link SQLClauseType#All} the whole SELECT of a fetch (select
     * list, FROM and WHERE; no ORDER BY).
     */
    public static String getSQLClause(SQLClauseType type, DSRequest req) throws Exception {
        // type is not consulted, since All is the only clause type.
        return selectFrom(buildClauses(req, DataTools.makeList(req.getDataSource())));
    }

    // ---------------------------------------------------------------- helpers for the clause builders

    /** Field name to column name over the DataSources; the first DataSource naming a field wins. */
    public static Map getField2ColumnMap(List dataSources) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (dataSources == null) return map;
        for (Object o : dataSources) {
            // DataSources that are not SQL DataSources are skipped.
            if (!(o instanceof SQLDataSource)) continue;
            Map fields = ((SQLDataSource) o).ds2NativeFieldMap();
            for (Object key : fields.keySet()) {
                if (!map.containsKey(key)) map.put((String) key, (String) fields.get(key));
            }
        }
        return map;
    }

    /** Column name to the table (as SQL names it) of the DataSource it belongs to. */
    public static Map getColumn2TableMap(List dataSources) {
        Map<String, String> map = new HashMap<String, String>();
        for (Object o : dataSources) {
            if (!(o instanceof SQLDataSource)) continue;
            SQLDataSource ds = (SQLDataSource) o;
            for (Object column : ds.ds2NativeFieldMap().values()) {
                // A column name found in two tables maps to the table seen first.
                if (!map.containsKey(column)) map.put((String) column, ds.getTable().getNameQuotedIfNecessary(ds));
            }
        }
        return map;
    }

    /** The valueMaps (Maps of stored to display value) of the named fields ("-" prefixes ignored). */
    public static Map<String, Map> getCombinedValueMaps(List dataSources, List<String> fieldNames) {
        Map<String, Map> valueMaps = new HashMap<String, Map>();
        if (fieldNames == null) return valueMaps;
        for (String name : fieldNames) {
            if (name.startsWith("-")) name = name.substring(1);
            for (Object o : dataSources) {
                DSField field = ((DataSource) o).getField(name);
                if (field != null && field.get("valueMap") instanceof Map) {
                    valueMaps.put(name, (Map) field.get("valueMap"));
                    // The first DataSource whose field has a valueMap wins.
                    break;
                }
            }
        }
        return valueMaps;
    }

    /** The operation binding's customFields, as a List, or null. */
    public static List getCustomFields(Map opBinding) {
        return listSetting(opBinding, "customFields");
    }

    /** The operation binding's customValueFields, as a List, or null. */
    public static List getCustomValueFields(Map opBinding) {
        return listSetting(opBinding, "customValueFields");
    }

    private static List listSetting(Map opBinding, String key) {
        Object value = opBinding == null ? null : opBinding.get(key);
        // A comma-separated string is split into a List. Any type other than String or List gives
        // null.
        if (value instanceof String) return DataTools.commaSeparatedStringToList((String) value);
        return value instanceof List ? (List) value : null;
    }

    /**
     * How a ranged fetch is paged: the sqlPaging of the operation binding, else of the
     * DataSource's definition, else <code>sql.&lt;dbName&gt;.sqlPaging</code>, else "sqlLimit"
     * when the driver supports limit queries and "dropAtServer" otherwise.
     */
    public static String getPaging(DSRequest req, Map opBinding, SQLDataSource ds) {
        Object paging = opBinding == null ? null : opBinding.get("sqlPaging");
        if (paging == null) paging = ds.getConfig().get("sqlPaging");
        if (paging == null) paging = ds.getDriver().getSqlConfig().get("sqlPaging");
        if (paging == null) paging = ds.getDriver().supportsSQLLimit() ? "sqlLimit" : "dropAtServer";
        // toString accepts setting values that are not Strings.
        return paging.toString();
    }

    /**
     * Logs a query that took at least <code>sql.log.queriesSlowerThan</code> milliseconds (unset:
     * nothing is logged).
     *
     * @param end the time it ended, or -1 for now
     */
    public static void logSlowQuery(String sql, long start, long end, DSRequest req) {
        // The default of -1 turns logging off. A threshold of 0 logs every query.
        long threshold = config.getLong("sql.log.queriesSlowerThan", -1);
        if (threshold < 0) return;
        // With start 1000, end 1250 and a threshold of 200, the query is logged as 250ms.
        long elapsed = (end < 0 ? System.currentTimeMillis() : end) - start;
        if (elapsed >= threshold) {
            log.warn("Slow query (" + elapsed + "ms)" + (req == null ? "" : " in " + req.getDataSourceName() + "."
                    + req.getOperationType()) + ":\n" + SQLDriver.formatSQL(sql, true));
        }
    }

    /**
     * The query to run, marked with the logging context: the framework's logging carries no such
     * context, so the query is returned as it is.
     */
    public static String addMDCKey(String sql) {
        return sql;
    }

    /**
     * "sequence" is numeric but not decimal. DECIMAL_TYPES is a subset of NUMERIC_TYPES.
     */
    private static final List<String> NUMERIC_TYPES = java.util.Arrays.asList(
            "integer", "int", "long", "short", "sequence", "localeInt",
            "float", "double", "decimal", "number", "localeFloat", "localeCurrency");
    private static final List<String> DECIMAL_TYPES = java.util.Arrays.asList(
            "float", "double", "decimal", "number", "localeFloat", "localeCurrency");

    public static boolean typeIsNumeric(String type) {
        return NUMERIC_TYPES.contains(type);
    }

    public static boolean typeIsDecimal(String type) {
        return DECIMAL_TYPES.contains(type);
    }

    /** A DataSource over a database table, derived from its columns; see the ten-argument form. */
    public static DataSource fromTable(Connection conn, String tableName, String schemaName, String ID,
                                       String serverType, String dbName) throws Exception {
        // The defaults are no extra config, caching on, no overridden fields and no request.
        return fromTable(conn, tableName, schemaName, ID, serverType, dbName, null, true, null, null);
    }

    /**
     * A DataSource over a database table (the definition of getConfigFromTable, built with
     * DataSource.fromConfig); cacheDS is the definition's validationCaching setting.
     */
    public static DataSource fromTable(Connection conn, String tableName, String schemaName, String ID,
                                       String serverType, String dbName, Map extraConfig, boolean cacheDS,
                                       Map overriddenFields, DSRequest dsRequest) throws Exception {
        Map config = getConfigFromTable(conn, tableName, schemaName, ID, serverType, dbName, extraConfig,
                                        overriddenFields, dsRequest);
        // Set after extraConfig, so it overrides any validationCaching given there.
        config.put("validationCaching", cacheDS);
        return DataSource.fromConfig(config, dsRequest);
    }

    /**
     * The definition of a DataSource over a database table: ID, serverType (default "sql"),
     * tableName, dbName, and fields by name, one per column (name as the database gives it, type from its
     * JDBC type, length, required, primaryKey; an auto-increment integer key is a "sequence").
     * A column named in overriddenFields takes the properties given there; extraConfig entries
     * are added to the definition. conn null: a connection of dbName (else sql.defaultDatabase).
     */
    public static Map getConfigFromTable(Connection conn, String tableName, String schemaName, String ID,
                                         String serverType, String dbName, Map extraConfig,
                                         Map overriddenFields, DSRequest dsRequest) throws Exception {
        // An empty string is treated as unset, so the defaults apply.
        if ("".equals(serverType)) serverType = null;
        if ("".equals(dbName)) dbName = null;
        // Only a connection this method opened is freed.
        boolean free = conn == null;
        if (free) conn = SQLConnectionManager.getConnection(dbName);
        try {
            java.sql.DatabaseMetaData meta = conn.getMetaData();
            String table = tableName;
            List<Map> fields = tableFields(meta, schemaName, table);
            // The case that finds columns is kept in table and used for the primary key lookup and
            // tableName. If "orders" is missing but "ORDERS" exists, tableName is "ORDERS" while
            // the default ID stays "orders".
            for (String other : new String[] {tableName.toUpperCase(), tableName.toLowerCase()}) {
                if (fields.isEmpty() && !other.equals(table)) fields = tableFields(meta, schemaName, table = other);
            }
            if (fields.isEmpty()) throw new Exception("Table " + tableName + " not found or has no columns");
            List<String> keys = new ArrayList<String>();
            try (ResultSet rs = meta.getPrimaryKeys(null, schemaName, table)) {
                while (rs.next()) keys.add(rs.getString("COLUMN_NAME"));
            }
            for (Map field : fields) {
                if (keys.contains(field.get("name"))) {
                    field.put("primaryKey", Boolean.TRUE);
                    // remove() both reads and drops the flag. An auto-increment integer key
                    // becomes "sequence" and is not required, since the database fills it in.
                    if (Boolean.TRUE.equals(field.remove("autoIncrement")) && "integer".equals(field.get("type"))) {
                        field.put("type", "sequence");
                        field.remove("required");
                    }
                }
                // The flag is dropped from columns that are not keys too, so it never reaches the
                // definition.
                field.remove("autoIncrement");
                // Overrides are applied last, so they beat the derived type, required and
                // primaryKey.
                if (overriddenFields != null && overriddenFields.get(field.get("name")) instanceof Map) {
                    field.putAll((Map) overriddenFields.get(field.get("name")));
                }
            }
            Map config = new LinkedHashMap();
            config.put("ID", ID == null ? tableName : ID);
            config.put("serverType", serverType == null ? "sql" : serverType);
            config.put("tableName", table);
            if (dbName != null) config.put("dbName", dbName);
            // extraConfig can replace ID, serverType, tableName and dbName. The fields are put
            // after it, so a "fields" entry in extraConfig is replaced.
            if (extraConfig != null) config.putAll(extraConfig);
            Map byName = new LinkedHashMap();
            // Fields are keyed by column name, in the order the metadata returned the columns.
            for (Map field : fields) byName.put(field.get("name"), field);
            config.put("fields", byName);
            return config;
        } finally {
            if (free) SQLConnectionManager.free(conn);
        }
    }

    private static List<Map> tableFields(java.sql.DatabaseMetaData meta, String schemaName, String table) throws Exception {
        List<Map> fields = new ArrayList<Map>();
        try (ResultSet rs = meta.getColumns(null, schemaName, table, null)) {
            while (rs.next()) {
                Map field = new LinkedHashMap();
                field.put("name", rs.getString("COLUMN_NAME"));
                int sqlType = rs.getInt("DATA_TYPE");
                String type;
                switch (sqlType) {
                    case java.sql.Types.INTEGER: case java.sql.Types.BIGINT: case java.sql.Types.SMALLINT:
                    case java.sql.Types.TINYINT: type = "integer"; break;
                    case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC:
                        // The scale decides the type: NUMERIC(10,0) is "integer" and NUMERIC(10,2)
                        // is "float".
                        type = rs.getInt("DECIMAL_DIGITS") == 0 ? "integer" : "float"; break;
                    case java.sql.Types.REAL: case java.sql.Types.FLOAT: case java.sql.Types.DOUBLE: type = "float"; break;
                    case java.sql.Types.BOOLEAN: case java.sql.Types.BIT: type = "boolean"; break;
                    case java.sql.Types.DATE: type = "date"; break;
                    case java.sql.Types.TIME: type = "time"; break;
                    case java.sql.Types.TIMESTAMP: case java.sql.Types.TIMESTAMP_WITH_TIMEZONE: type = "datetime"; break;
                    case java.sql.Types.BINARY: case java.sql.Types.VARBINARY: case java.sql.Types.LONGVARBINARY:
                    case java.sql.Types.BLOB: type = "binary"; break;
                    // Every other JDBC type, such as CHAR, VARCHAR or CLOB, maps to "text".
                    default: type = "text";
                }
                field.put("type", type);
                // length is set only for text columns that report a positive size.
                if ("text".equals(type) && rs.getInt("COLUMN_SIZE") > 0) field.put("length", rs.getInt("COLUMN_SIZE"));
                // Only columnNoNulls makes a field required. An unknown nullability does not.
                if (rs.getInt("NULLABLE") == java.sql.DatabaseMetaData.columnNoNulls) field.put("required", Boolean.TRUE);
                // Only the exact value "YES" counts. "NO" and "" do not.
                if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) field.put("autoIncrement", Boolean.TRUE);
                fields.add(field);
            }
        }
        return fields;
    }
}
