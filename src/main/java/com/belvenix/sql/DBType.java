package com.belvenix.sql;

import com.belvenix.base.Config;

/**
 * The database types the SQL layer knows. <code>toString()</code> gives the lower-case name used
 * in settings (<code>sql.&lt;db&gt;.database.type</code>, the <code>sql.&lt;type&gt;.*</code>
 * subtree), and {@link #getImplementer()} names the SQLDriver subclass for the type. Only the SQL
 * Server driver (<code>SQLServerDriver</code>) exists in this code; asking for an instance of
 * another type fails with a ClassNotFoundException naming the missing class.
 */
public enum DBType {

    SQLServer("sqlserver", "SQLServerDriver"),
    Oracle("oracle", "OracleDriver"),
    MySQL("mysql", "MySQLDriver"),
    MariaDB("mariadb", "MariaDBDriver"),
    PostgreSQL("postgresql", "PostgreSQLDriver"),
    DB2("db2", "DB2Driver"),
    HSQLDB("hsqldb", "HSQLDBDriver"),
    Cache("cache", "CacheDriver"),
    Informix("informix", "InformixDriver"),
    Firebird("firebird", "FirebirdDriver"),
    IRIS("iris", "IRISDriver"),
    OpenEdge("openedge", "OpenEdgeDriver"),
    Snowflake("snowflake", "SnowflakeDriver"),
    Generic("generic", "GenericSQLDriver");

    private final String name;
    private final String implementer;

    /**
     * driverClass is a simple class name, resolved in this package.
     */
    DBType(String name, String driverClass) {
        this.name = name;
        // For example, SQLServer gives "com.belvenix.sql.SQLServerDriver".
        this.implementer = DBType.class.getPackage().getName() + "." + driverClass;
    }

    /** The fully qualified name of the SQLDriver subclass for this type. */
    public String getImplementer() {
        return implementer;
    }

    public String toString() {
        return name;
    }

    /**
     * The type named by a setting, matched without regard to case against the settings name
     * ("sqlserver") or the constant's name ("SQLServer").
     *
     * @throws IllegalArgumentException if no type has that name
     */
    public static DBType fromString(String dbType) {
        for (DBType type : values()) {
            // Either name matches. "POSTGRESQL", "postgresql" and "PostgreSQL" all give
            // PostgreSQL.
            if (type.name.equalsIgnoreCase(dbType) || type.name().equalsIgnoreCase(dbType)) return type;
        }
        // A null name matches nothing and also lands here, as "Unknown database type: null".
        throw new IllegalArgumentException("Unknown database type: " + dbType);
    }

    /**
     * The type set for a configured database (<code>sql.&lt;dbName&gt;.database.type</code>), or
     * null when the settings name none.
     */
    public static DBType forDb(String dbName) {
        String dbType = Config.getGlobal().getString("sql." + dbName + ".database.type");
        // Only an absent setting gives null. A name that is set but unknown still throws.
        return dbType == null ? null : fromString(dbType);
    }
}
