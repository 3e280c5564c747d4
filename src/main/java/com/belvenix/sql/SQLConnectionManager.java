package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out JDBC connections for the databases named in the settings and takes them back.
 * <p>
 * A database <code>mydb</code> is set up by the <code>sql.mydb.*</code> settings, which SQLDriver
 * reads (<code>interface.type</code> driverManager, dataSource, jndi or spring, and the keys of
 * each) and opens new connections by.
 * <p>
 * Freed connections stay open for reuse unless <code>sql.mydb.pool.enabled</code> is false; a
 * connection freed as possibly bad is closed. {@link #restartPoolManager()} closes the idle ones,
 * so changed settings take effect.
 * <p>
 * No code here starts parallel test workers or binds a thread to a worker's database, so the
 * connection resolver is never active: every database name resolves to itself.
 */
public class SQLConnectionManager {

    private static Logger log = new Logger(SQLConnectionManager.class.getName());

    /** Connections given back and open, per database. */
    private static final Map<String, Deque<Connection>> idle = new HashMap<String, Deque<Connection>>();
    /** Connections handed out and not yet freed, with their database. */
    private static final Map<Connection, String> active = new IdentityHashMap<Connection, String>();

    /** A connection for the database (<code>sql.defaultDatabase</code> when null), reused if one is idle. */
    public static Connection getConnection(String dbName) throws SQLException {
        // Resolved outside the lock. If the name is null and sql.defaultDatabase is unset, it
        // stays null and open() throws.
        dbName = resolveDbName(dbName);
        synchronized (SQLConnectionManager.class) {
            Deque<Connection> pool = idle.get(dbName);
            // Idle connections found closed are dropped and the loop goes on. push and pop make
            // the most recently freed connection the first one reused.
            while (pool != null && !pool.isEmpty()) {
                Connection conn = pool.pop();
                if (!conn.isClosed()) {
                    active.put(conn, dbName);
                    return conn;
                }
            }
        }
        // Opened outside the lock, so a slow connect does not hold up other threads' get and free.
        return getNewConnection(dbName);
    }

    /** A newly opened connection for the database, never one that was used before. */
    public static Connection getNewConnection(String dbName) throws SQLException {
        dbName = resolveDbName(dbName);
        Connection conn = open(dbName);
        synchronized (SQLConnectionManager.class) {
            active.put(conn, dbName);
        }
        return conn;
    }

    public static void free(Connection conn) throws SQLException {
        free(conn, false);
    }

    /**
     * Takes a connection back: it is kept for reuse when its database pools connections, after
     * any open transaction is rolled back; otherwise it is closed.
     *
     * @param possiblyBad true after an error on the connection: it is closed with a warning
     */
    public static void free(Connection conn, boolean possiblyBad) throws SQLException {
        if (conn == null) return;
        // active compares keys by identity, so a WrappedConnection proxy is swapped for the
        // connection it wraps before the lookup.
        if (Proxy.isProxyClass(conn.getClass()) && Proxy.getInvocationHandler(conn) instanceof WrappedConnection) {
            conn = ((WrappedConnection) Proxy.getInvocationHandler(conn)).getUnwrappedConnection();
        }
        String dbName;
        synchronized (SQLConnectionManager.class) {
            // A connection not handed out here, or forgotten by restartPoolManager(), gets a null
            // dbName and is always closed.
            dbName = active.remove(conn);
        }
        if (possiblyBad) {
            log.warn("Closing a possibly bad connection" + (dbName == null ? "" : " to " + dbName));
        }
        // pool.enabled defaults to true. It is read from the merged settings on every free.
        boolean keep = !possiblyBad && dbName != null && !conn.isClosed()
                && settingsFor(dbName).getBoolean("pool.enabled", true);
        try {
            // A pooled connection must not pass uncommitted work or manual-commit mode to its next
            // user.
            if (keep && !conn.getAutoCommit()) {
                conn.rollback();
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            log.warn("Unable to reset a freed connection to " + dbName + ": " + e.getMessage());
            // A connection that cannot be reset is closed rather than pooled.
            keep = false;
        }
        if (keep) {
            synchronized (SQLConnectionManager.class) {
                idle.computeIfAbsent(dbName, k -> new ArrayDeque<Connection>()).push(conn);
            }
        } else {
            // Close failures are only logged at debug level and never thrown.
            try { conn.close(); } catch (SQLException e) { log.debug("close failed: " + e.getMessage()); }
        }
    }

    /**
     * Closes every idle connection and forgets those handed out (they are closed when freed), so
     * the next connections are opened with the current settings.
     */
    public static void restartPoolManager() {
        // Connections are collected under the lock and closed outside it, so slow closes do not
        // block callers.
        List<Connection> toClose = new ArrayList<Connection>();
        synchronized (SQLConnectionManager.class) {
            for (Deque<Connection> pool : idle.values()) toClose.addAll(pool);
            idle.clear();
            // Connections handed out before the restart are unknown when freed, so they are closed
            // and not pooled.
            active.clear();
        }
        for (Connection conn : toClose) {
            try { conn.close(); } catch (SQLException e) { log.debug("close failed: " + e.getMessage()); }
        }
        log.info("SQL connection pools restarted");
    }

    /** True while a connection resolver maps database names for the current thread: never here. */
    public static boolean isResolverActive() {
        return false;
    }

    /** True while parallel test workers run against cloned schemas: never here. */
    public static boolean parallelWorkersActive() {
        return false;
    }

    /** The database a name stands for: <code>sql.defaultDatabase</code> for null, else the name itself. */
    public static String resolveDbName(String dbName) {
        // Without a resolver, the name is returned unchanged. Null falls back to the default
        // database.
        return dbName != null ? dbName : Config.getGlobal().getString("sql.defaultDatabase");
    }

    /** The databases the settings define, those with a <code>sql.&lt;dbName&gt;.database.type</code>. */
    public static List getDefinedDatabaseNames() {
        List<String> dbNames = new ArrayList<String>();
        for (String key : Config.getGlobal().getSubtree("sql").keySet()) {
            // index > 0 requires a name before the suffix, and the contains check lists each
            // database once.
            int index = key.indexOf(".database.type");
            if (index > 0 && !dbNames.contains(key.substring(0, index))) dbNames.add(key.substring(0, index));
        }
        return dbNames;
    }

    /** The settings of one database: sql.default, then sql.&lt;type&gt;, then sql.&lt;dbName&gt;. */
    private static Config settingsFor(String dbName) {
        Config config = Config.getGlobal();
        // Later putAll calls override earlier ones. The database's own keys beat its type's keys,
        // which beat sql.default. For example, if sql.default sets pool.enabled true and sql.mydb
        // sets it false, the result is false.
        Config named = config.getSubtree("sql." + dbName);
        Config settings = config.getSubtree("sql.default");
        String dbType = named.getString("database.type");
        // The type subtree is looked up by the type name as written in the setting.
        if (dbType != null) settings.putAll(config.getSubtree("sql." + dbType));
        settings.putAll(named);
        return settings;
    }

    /**
     * A new connection as the database's settings describe it: SQLDriver reads them once per
     * database (interface.type driverManager, dataSource, jndi or spring) and opens it.
     */
    private static Connection open(String dbName) throws SQLException {
        // Here null means neither a name nor sql.defaultDatabase was given.
        if (dbName == null) throw new SQLException("No database named, and no sql.defaultDatabase set");
        Connection conn;
        try {
            conn = SQLDriver.instance(dbName).rawConnection();
        } catch (SQLException e) {
            // SQLExceptions pass through unchanged. Any other failure is wrapped with the database
            // name.
            throw e;
        } catch (Exception e) {
            throw new SQLException(dbName + ": " + e.getMessage(), e);
        }
        if (conn == null) throw new SQLException("Failed to acquire connection for " + dbName + " (null connection returned)");
        return conn;
    }
}
