package com.belvenix.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The JDBC metadata of a database: read on a connection the caller holds, or, for a database
 * name, on a connection from SQLConnectionManager that is freed straight away. A freed
 * connection stays open in the pool, so its metadata stays readable; with pooling off
 * (<code>pool.enabled: false</code>) the connection is closed and only a connection held by the
 * caller serves.
 */
public class SQLMetaData {

    private final DatabaseMetaData metaData;

    public SQLMetaData(Connection conn) throws SQLException {
        this.metaData = conn.getMetaData();
    }

    public SQLMetaData(String dbName) throws SQLException {
        Connection conn = SQLConnectionManager.getConnection(dbName);
        try {
            // The metadata is read before the connection is freed, and the finally block frees it
            // even when getMetaData throws.
            this.metaData = conn.getMetaData();
        } finally {
            SQLConnectionManager.free(conn);
        }
    }

    public DatabaseMetaData getMetaData() {
        return metaData;
    }

    /** Whether the table exists, in the schema when one is given; names are matched as passed. */
    public boolean tableExists(String tableName, String schemaName) throws SQLException {
        // Per JDBC, a null catalog, schema or type list does not narrow the search, and the table
        // name is a pattern in which % and _ match any characters; true if any row matches.
        try (ResultSet rs = metaData.getTables(null, schemaName, tableName, null)) {
            return rs.next();
        }
    }

    /** The database product's name and version, under "productName" and "productVersion". */
    public Map getProductNameAndVersion() throws SQLException {
        Map<String, String> result = new HashMap<String, String>();
        result.put("productName", metaData.getDatabaseProductName());
        result.put("productVersion", metaData.getDatabaseProductVersion());
        return result;
    }
}
