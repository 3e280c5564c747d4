package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

/**
 * Hands out JDBC connections for the databases named in the settings and takes them back.
 * <p>
 * A database <code>mydb</code> is set up by the <code>sql.mydb.*</code> settings, laid over
 * <code>sql.default.*</code> and <code>sql.&lt;database.type&gt;.*</code>, with the keys SQLDriver
 * reads: <code>interface.type</code> (driverManager, dataSource, jndi or spring; derived when
 * unset), <code>driver</code> (the JDBC Driver or DataSource class), <code>driver.url</code> (or
 * <code>driver.driverName/serverName/portNumber/databaseName/urlParams</code>),
 * <code>driver.user</code>, <code>driver.password</code>,
 * <code>interface.credentialsInURL</code>, <code>defaultDriver</code>,
 * <code>driver.context</code> and <code>driver.name</code> (JNDI),
 * <code>spring.dataSourceBean</code>.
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
        dbName = resolveDbName(dbName);
        synchronized (SQLConnectionManager.class) {
            Deque<Connection> pool = idle.get(dbName);
            while (pool != null && !pool.isEmpty()) {
                Connection conn = pool.pop();
                if (!conn.isClosed()) {
                    active.put(conn, dbName);
                    return conn;
                }
            }
        }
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
        if (Proxy.isProxyClass(conn.getClass()) && Proxy.getInvocationHandler(conn) instanceof WrappedConnection) {
            conn = ((WrappedConnection) Proxy.getInvocationHandler(conn)).getUnwrappedConnection();
        }
        String dbName;
        synchronized (SQLConnectionManager.class) {
            dbName = active.remove(conn);
        }
        if (possiblyBad) {
            log.warn("Closing a possibly bad connection" + (dbName == null ? "" : " to " + dbName));
        }
        boolean keep = !possiblyBad && dbName != null && !conn.isClosed()
                && settingsFor(dbName).getBoolean("pool.enabled", true);
        try {
            if (keep && !conn.getAutoCommit()) {
                conn.rollback();
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            log.warn("Unable to reset a freed connection to " + dbName + ": " + e.getMessage());
            keep = false;
        }
        if (keep) {
            synchronized (SQLConnectionManager.class) {
                idle.computeIfAbsent(dbName, k -> new ArrayDeque<Connection>()).push(conn);
            }
        } else {
            try { conn.close(); } catch (SQLException e) { log.debug("close failed: " + e.getMessage()); }
        }
    }

    /**
     * Closes every idle connection and forgets those handed out (they are closed when freed), so
     * the next connections are opened with the current settings.
     */
    public static void restartPoolManager() {
        List<Connection> toClose = new ArrayList<Connection>();
        synchronized (SQLConnectionManager.class) {
            for (Deque<Connection> pool : idle.values()) toClose.addAll(pool);
            idle.clear();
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
        return dbName != null ? dbName : Config.getGlobal().getString("sql.defaultDatabase");
    }

    /** The databases the settings define, those with a <code>sql.&lt;dbName&gt;.database.type</code>. */
    public static List getDefinedDatabaseNames() {
        List<String> dbNames = new ArrayList<String>();
        for (String key : Config.getGlobal().getSubtree("sql").keySet()) {
            int index = key.indexOf(".database.type");
            if (index > 0 && !dbNames.contains(key.substring(0, index))) dbNames.add(key.substring(0, index));
        }
        return dbNames;
    }

    /** The settings of one database: sql.default, then sql.&lt;type&gt;, then sql.&lt;dbName&gt;. */
    private static Config settingsFor(String dbName) {
        Config config = Config.getGlobal();
        Config named = config.getSubtree("sql." + dbName);
        Config settings = config.getSubtree("sql.default");
        String dbType = named.getString("database.type");
        if (dbType != null) settings.putAll(config.getSubtree("sql." + dbType));
        settings.putAll(named);
        return settings;
    }

    private static Connection open(String dbName) throws SQLException {
        if (dbName == null) throw new SQLException("No database named, and no sql.defaultDatabase set");
        Config settings = settingsFor(dbName);
        Config driverConfig = settings.getSubtree("driver");
        String interfaceType = settings.getString("interface.type");
        if (interfaceType == null) {
            if (settings.getString("driver.driverName") != null) interfaceType = "driverManager";
            else if (settings.getString("driver") != null) interfaceType = "datasource";
            else {
                interfaceType = "jndi";
                driverConfig.put("name", dbName);
            }
        }
        interfaceType = interfaceType.toLowerCase();
        Connection conn;
        try {
            if ("datasource".equals(interfaceType)) {
                String dsClass = settings.getString("driver");
                if (dsClass == null) throw new SQLException(dbName + ": Missing driver name for interface.type: datasource");
                DataSource ds = (DataSource) Reflection.instantiateClass(dsClass);
                setBeanProperties(ds, driverConfig);
                conn = ds.getConnection();
            } else if ("drivermanager".equals(interfaceType)) {
                conn = openByDriverManager(dbName, settings, driverConfig);
            } else if ("jndi".equals(interfaceType)) {
                String jndiName = driverConfig.getString("name");
                if (jndiName == null) throw new SQLException(dbName + ": Encountered null JNDI name");
                DataSource ds = null;
                try {
                    ds = (DataSource) JNDI.bindConfiguredContext(driverConfig.getString("context", "")).lookup(jndiName);
                } catch (NameNotFoundException e) {
                    Context container = JNDI.bindConfiguredContext(JNDI.CONTAINER_CONTEXT);
                    if (container != null) ds = (DataSource) container.lookup(jndiName);
                }
                if (ds == null) throw new SQLException(dbName + ": JNDI lookup for " + jndiName + " failed.");
                conn = ds.getConnection();
            } else if ("spring".equals(interfaceType)) {
                String beanName = settings.getString("spring.dataSourceBean");
                if (beanName == null) throw new SQLException(dbName + ": Missing spring.dataSourceBean for interface.type: spring");
                ISpringBeanFactory beanFactory = (ISpringBeanFactory) InterfaceProvider.load("ISpringBeanFactory");
                conn = (Connection) Reflection.invokeMethod(beanFactory.getBean(null, beanName), "getConnection");
            } else {
                throw new SQLException(dbName + ": Unsupported interface.type: " + interfaceType);
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(dbName + ": " + e.getMessage(), e);
        }
        if (conn == null) throw new SQLException("Failed to acquire connection for " + dbName + " (null connection returned)");
        log.debug(dbName + ": opened connection " + conn.hashCode() + " via " + interfaceType);
        return conn;
    }

    private static Connection openByDriverManager(String dbName, Config settings, Config driverConfig) throws Exception {
        String url = driverConfig.getString("url");
        boolean credentialsInURL = settings.getBoolean("interface.credentialsInURL", true);
        if (url == null || url.isEmpty()) {
            String driverName = driverConfig.getString("driverName", settings.getString("database.type"));
            if (driverName == null) throw new SQLException(dbName + ": Unable to determine driverName");
            url = "jdbc:" + driverName + "://" + driverConfig.getString("serverName") + ":"
                    + driverConfig.get("portNumber") + "/" + driverConfig.getString("databaseName", dbName)
                    + (credentialsInURL ? "?user=" + driverConfig.get("user") + "&password=" + driverConfig.get("password") : "");
            String urlParams = driverConfig.getString("urlParams");
            if (urlParams != null && !urlParams.isEmpty()) url += (url.contains("?") ? "&" : "?") + urlParams;
        }
        if (ISCFile.isUnresolvedContainer(url)) {
            String resolved = ISCFile.replaceUnresolvedContainer(url);
            if (resolved == null) throw new SQLException(dbName + ": the JDBC URL contains '__USE_CONTAINER__' and webRoot is not known yet");
            url = resolved + "; shutdown=true";
        }
        String driverClass = settings.getString("driver");
        if (driverClass != null) Reflection.classForName(driverClass);
        try {
            return connect(url, credentialsInURL, driverConfig);
        } catch (SQLException e) {
            // with no driver named, back off to the defaultDriver once
            String defaultDriver = settings.getString("defaultDriver");
            if (driverClass != null || defaultDriver == null) throw e;
            log.warn(dbName + ": Unable to connect, backing off to defaultDriver " + defaultDriver + ": " + e.getMessage());
            Reflection.classForName(defaultDriver);
            return connect(url, credentialsInURL, driverConfig);
        }
    }

    private static Connection connect(String url, boolean credentialsInURL, Config driverConfig) throws SQLException {
        if (credentialsInURL) return DriverManager.getConnection(url);
        return DriverManager.getConnection(url, driverConfig.getString("user"), driverConfig.getString("password"));
    }

    /** Sets each <code>driver.*</code> setting through the DataSource's setter of that name; others are skipped. */
    private static void setBeanProperties(Object bean, Map<String, Object> properties) throws Exception {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String setter = "set" + entry.getKey();
            Method method = null;
            for (Method m : bean.getClass().getMethods()) {
                if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase(setter)) method = m;
            }
            if (method == null || entry.getValue() == null) {
                log.debug(bean.getClass().getName() + " has no property " + entry.getKey() + " - skipped");
                continue;
            }
            Class type = method.getParameterTypes()[0];
            String value = entry.getValue().toString();
            Object arg = value;
            if (type == int.class || type == Integer.class) arg = Integer.valueOf(value);
            else if (type == long.class || type == Long.class) arg = Long.valueOf(value);
            else if (type == boolean.class || type == Boolean.class) arg = Boolean.valueOf(value);
            else if (type != String.class && type != Object.class) continue;
            method.invoke(bean, arg);
        }
    }
}
