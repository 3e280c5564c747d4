package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSCacheManager;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSFieldFormula;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DSTransaction;
import com.belvenix.datasource.IFormulaTransformer;
import com.belvenix.datasource.Relation;
import com.belvenix.datasource.StreamingResponseIterator;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;
import com.belvenix.util.ISCDate;
import com.belvenix.util.LocaleMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

public abstract class SQLDriver extends Base implements IFormulaTransformer {

    private static Logger log = new Logger(SQLDriver.class.getName());
    private static Logger logSqlError = new Logger("com.belvenix.SQL_ERROR");
    protected static Config config = Config.getGlobal();

    // top level attributes - database identity and configuration
    protected String dbName = null;
    protected DBType dbType = null;
    protected DataTypeMap metaData = null;
    protected String defaultSchemaName = null;
    protected SQLTable table = null;
    protected JSTranslater jsTrans;

    /**
     * Each thread gets its own slot per driver instance, so one driver can hold different
     * connections on different threads; whoever sets it must free it via freeConnection() or
     * clearState().
     */
    final ThreadLocal<Connection> dbConnection = new ThreadLocal<Connection>();

    public Connection getDbConnection() {
        return dbConnection.get();
    }

    /**
     * Return the cached connection for this SQLDriver if it is present AND valid
     * for the specified database name. If a cached connection exists but targets
     * a different database (possible when the connection resolver is active and
     * switches between multi-database connections on the same thread), the stale
     * connection is freed and null is returned so the caller obtains a fresh one.
     *
     * @param requestedDbName the database name for which a connection is needed
     * @return a valid cached connection, or null if none exists or the cached one is stale
     */
    public Connection getValidCachedConnection(String requestedDbName) {
        // A cached connection is reused only after this check, so callers that switch databases on
        // one thread do not silently run against the previous database.
        Connection cached = dbConnection.get();
        if (cached == null) {
            return null;
        }
        // If the connection resolver is not active, the cached connection is always valid
        // (no cross-database resolution can occur outside a resolver context)
        if (!SQLConnectionManager.isResolverActive()) {
            // Outside a resolver context the database cannot be switched under us, so there is
            // nothing to compare against.
            return cached;
        }
        // Resolver is active: verify that the cached connection's underlying wrapped
        // connection still targets the database we expect.
        String effectiveDbName = requestedDbName != null
            ? requestedDbName
            : config.getString("sql.defaultDatabase");
        String resolvedDbName = SQLConnectionManager.resolveDbName(effectiveDbName);
        try {
            // Only proxied connections carry a WrappedConnection handler that records its database
            // name; any other connection is returned as is.
            if (java.lang.reflect.Proxy.isProxyClass(cached.getClass())) {
                Object handler = java.lang.reflect.Proxy.getInvocationHandler(cached);
                if (handler instanceof WrappedConnection) {
                    WrappedConnection wc = (WrappedConnection) handler;
                    String wrappedDbName = wc.getDbName();
                    // A null resolved name never evicts, so an unresolvable name keeps using
                    // whatever is cached.
                    boolean evict = resolvedDbName != null
                        && !resolvedDbName.equals(wrappedDbName);
                    if (evict) {
                        // Stale: free the old connection (the unwrapped one if available),
                        // then clear our thread-local so we create a fresh one.
                        Connection raw = wc.getUnwrappedConnection();
                        try {
                            // The unwrapped connection is preferred so the pool gets back the
                            // object it handed out; failures are ignored because the thread-local
                            // is cleared either way.
                            SQLConnectionManager.free(raw != null ? raw : cached);
                        } catch (Exception ignored) {
                        }
                        // Clearing the slot makes the caller's null check fetch a fresh connection
                        // for the requested database.
                        dbConnection.remove();
                        return null;
                    }
                }
            }
        } catch (Exception ignored) {
            // Defensive: if we hit any error inspecting the proxy, fall through and use the
            // cached connection – better than throwing here.
        }
        return cached;
    }

    // cache for config properties to check if we should force UUID values
    // to be cast to Strings
    private static Boolean forceUUIDToString = null;

    /**
     * Convenience flag to check if we should cast UUID values to Strings
     */
    public static boolean forceUUIDToString() {
        // The property is read on the first call and cached for the life of the class, so later
        // config changes are not seen until restart.
        if(forceUUIDToString == null) {
            forceUUIDToString = config.getBoolean("sql.forceUUIDToString",false);
        }
        return forceUUIDToString;
    }


    /**
     * Shared by every driver instance and keyed by dbName; entries stay until purgeSqlConfig()
     * removes them.
     */
    protected static ConcurrentHashMap<String, Config> globalSqlConfig = new ConcurrentHashMap<String, Config>();
    protected Config _sqlConfig = null;                     // sql subtree at dbName
    protected Config driverConfig = null;                   // sql.dbName.driver
    protected Config sandboxConfig = null;                  // sql.dbName.sandbox
    protected Config databaseConfig = null;                 // sql.dbName.database
    protected boolean quoteColumnNames, useColumnLabelInMetadata, useUTCDateTimes;

    public static final String TRANSFORM_GENERATED_KEYS = "sql.transformGeneratedKeys";
    public static final String TRANSFORM_GENERATED_KEYS_TO_FETCH_TYPE = "sql.transformGeneratedKeysToFetchType";
    public static final String DO_NOT_TRANSFORM_FLOATS = "sql.doNotTransformFloats";

    // sql helper machinery
    protected static final Pattern SINGLE_QUOTE_PATTERN = Pattern.compile(Pattern.quote("'"));
    protected static final String SINGLE_QUOTE_ESCAPE = Matcher.quoteReplacement("''");
    protected static final Pattern DOUBLE_QUOTE_PATTERN = Pattern.compile(Pattern.quote("\""));
    protected static final String DOUBLE_QUOTE_ESCAPE = Matcher.quoteReplacement("\"\"");
    protected static final Pattern PERCENT_PATTERN = Pattern.compile(Pattern.quote("%"));
    protected static final String PERCENT_ESCAPE = Matcher.quoteReplacement("\\%");
    protected static final Pattern UNDERSCORE_PATTERN = Pattern.compile(Pattern.quote("_"));
    protected static final String UNDERSCORE_ESCAPE = Matcher.quoteReplacement("\\_");
    protected static final Pattern BACKSLASH_PATTERN = Pattern.compile(Pattern.quote("\\"));
    protected static final String BACKSLASH_ESCAPE = Matcher.quoteReplacement("\\\\");
    protected static final String BACKSLASH_ESCAPE_DOUBLE = Matcher.quoteReplacement("\\\\\\\\");
    /**
     * Matches a backslash in front of a regex metacharacter, with an optional second backslash in
     * a lookahead as group 1 and the metacharacter as group 2; REGEXP_SPECIAL_ESCAPE puts both
     * back after an escaped backslash.
     */
    protected static final Pattern REGEXP_SPECIAL_PATTERN = Pattern.compile("\\\\(?=(\\\\)?)([-\\].$*+?()\\[{}|\\\\^])");
    protected static final String REGEXP_SPECIAL_ESCAPE = BACKSLASH_ESCAPE + "$1" + "$2";
    /**
     * One Matcher per driver instance that escaping methods reset and re-point, so an instance
     * must not escape on two threads at once.
     */
    protected Matcher matcher = SINGLE_QUOTE_PATTERN.matcher("");

    // list of chars known to need escaping for LIKE syntax
    protected static final String[] LIKE_VALUE_CHARS_TO_ESCAPE = new String[]{"%", "_"};

    // calendar for UTC conversion
    protected static Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    // sequence helpers
    protected SQLDataSource.SequenceMode lastSequenceMode;
    public SQLDataSource.SequenceMode getLastSequenceMode() { return lastSequenceMode; }
    public void setLastSequenceMode(SQLDataSource.SequenceMode sequenceMode) {
        this.lastSequenceMode = sequenceMode;
    }
    private static final Map EMPTY_REMAP = new HashMap();

    // timing constants
    private static final String TIMING_LOG_UNPAGED_FETCH = "Unpaged fetch";
    private static final String TIMING_LOG_GET_CONNECTION = "get connection";
    private static final String TIMING_LOG_QUERY = "query";
    private static final String TIMING_LOG_SQLTRANSFORM = "SQLTransform";

    // Date/time handling support
    protected java.text.SimpleDateFormat logicalDateFormatter, logicalTimeFormatter;
    protected java.text.SimpleDateFormat utcDateTimeFormatter, localDateTimeFormatter;
    protected java.text.SimpleDateFormat utcDateTimeMsFormatter, localDateTimeMsFormatter;

    /**
     * SimpleDateFormat keeps mutable state, so these formatters belong to one driver instance and
     * are not for concurrent use.
     */
    protected void initDateFormatters() throws Exception {
        String dateTimeFormat = _sqlConfig.getString("defaultDateTimeFormat", "yyyy-MM-dd HH:mm:ss");
        String dateTimeMsFormat = _sqlConfig.getString("defaultDateTimeFormatWithMilliseconds", "yyyy-MM-dd HH:mm:ss.SSS");
        String dateFormat = _sqlConfig.getString("defaultDateFormat", "yyyy-MM-dd");
        // With no defaultTimeFormat set, times use the full date-time pattern, e.g. "yyyy-MM-dd
        // HH:mm:ss".
        String timeFormat = _sqlConfig.getString("defaultTimeFormat", dateTimeFormat);
        
        utcDateTimeFormatter = new java.text.SimpleDateFormat(dateTimeFormat);
        utcDateTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The local formatters keep the JVM default time zone; only the utc ones are pinned to
        // UTC.
        localDateTimeFormatter = new java.text.SimpleDateFormat(dateTimeFormat);
        utcDateTimeMsFormatter = new java.text.SimpleDateFormat(dateTimeMsFormat);
        utcDateTimeMsFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        localDateTimeMsFormatter = new java.text.SimpleDateFormat(dateTimeMsFormat);
        
        logicalDateFormatter = new java.text.SimpleDateFormat(dateFormat);
        logicalTimeFormatter = new java.text.SimpleDateFormat(timeFormat);
    }
    protected java.text.SimpleDateFormat getLocalDateTimeFormatter() {
        return localDateTimeFormatter;
    }
    protected java.text.SimpleDateFormat getUTCDateTimeFormatter() {
        return utcDateTimeFormatter;
    }
    protected java.text.SimpleDateFormat getLocalDateTimeMsFormatter() {
        return localDateTimeMsFormatter;
    }
    protected java.text.SimpleDateFormat getUTCDateTimeMsFormatter() {
        return utcDateTimeMsFormatter;
    }
    protected java.text.SimpleDateFormat getLogicalDateFormatter() {
        return logicalDateFormatter;
    }
    protected java.text.SimpleDateFormat getLogicalTimeFormatter() {
        return logicalTimeFormatter;
    }

    /**
     * Return the open quote character for this database, or an empty string if
     * this value should never be wrapped.
     */
    public String openQuote() { return "\""; }

    /**
     * Return the close quote character for this database, or an empty string if
     * this value should never be wrapped.
     */
    public String closeQuote() { return "\""; }

    /**
     * Returns the character sequence separator used between a SQL schema and a top level schema object
     * (ex. tables)
     * @return "." by default
     */
    public String getQualifiedSchemaSeparator() {
        return ".";
    }

    /**
     * The prefix, suffix and max length are looked up per database type, e.g.
     * sql.oracle.sequence.name.prefix for a database whose type is "oracle".
     */
    public String sequencePrefix() {
        return config.getString("sql." +
                                    config.getString("sql." + dbName + ".database.type") +
                                    ".sequence.name.prefix", "");
    }
    public String sequenceSuffix() {
        return config.getString("sql." +
                                    config.getString("sql." + dbName + ".database.type") +
                                    ".sequence.name.suffix", "");
    }
    /**
     * -1 means no length limit; getSequenceName skips truncation for any negative value.
     */
    public int maxSequenceNameLength() {
        return config.getInt("sql." +
                config.getString("sql." + dbName + ".database.type") +
                ".sequence.name.maxLength", -1);
    }

    /**
     * The recommended way to create SQLDriver instances is to use the instance() methods
     * provided by this abstract class.
     * @return SQLDriver instance for the database named by "sql.defaultDatabase"
     */
    public static SQLDriver instance() throws Exception {
        return instance(config.getString("sql.defaultDatabase"));
    }

    public static SQLDriver instance(String dbName) throws Exception {
        return instance(dbName, null);
    }

    /**
     * The implementer class must have a public (String, SQLTable) constructor;
     * getInternalSqlConfig() also triggers the first-time connection and type detection for
     * dbName.
     */
    public static SQLDriver instance(String dbName, SQLTable table) throws Exception {
        DBType dbType = (DBType) getInternalSqlConfig(dbName).get("_dbType");
        Class[] argTypes = new Class[] { String.class, SQLTable.class };
        Object[] argValues = new Object[] { dbName, table };
        return (SQLDriver) Reflection.instantiateClass(dbType.getImplementer(), argTypes, argValues);
    }

    public SQLDriver(String dbName, SQLTable table) throws Exception {

        // make sure our db is properly configured
        this.dbName = dbName;
        this.table = table;
        // Every later field is read from this config, and loading it may open the initial
        // connection, so it has to come first.
        this._sqlConfig = getInternalSqlConfig(dbName);   // be sure we acquire this before anything else
        this.dbType = (DBType) _sqlConfig.get("_dbType");
        this.metaData = (DataTypeMap) _sqlConfig.getMap("_metaData");
        this.driverConfig = _sqlConfig.getSubtree("driver");
        this.sandboxConfig = _sqlConfig.getSubtree("sandbox");
        this.databaseConfig = _sqlConfig.getSubtree("database");
        // With no driver.databaseName configured, the schema name falls back to the logical
        // dbName.
        this.defaultSchemaName = driverConfig.getString("databaseName", dbName);
        this.quoteColumnNames = _sqlConfig.getBoolean("quoteColumnNames", false);
        this.useColumnLabelInMetadata = _sqlConfig.getBoolean("useColumnLabelInMetadata", false);
        this.useUTCDateTimes = _sqlConfig.getBoolean("useUTCDateTimes", false);

        // if provided, forceInsensitive overrides likeIsCaseSensitive
        Boolean forceInsensitive = _sqlConfig.getBoolean("forceInsensitive",
                config.getBoolean("sql.forceInsensitive", null));
        // A non-null forceInsensitive value is assigned as is and skips the likeIsCaseSensitive
        // lookup; otherwise per-db config, then global config, then the subclass default apply in
        // that order.
        this.likeIsCaseSensitive = forceInsensitive != null ? forceInsensitive.booleanValue() :
            _sqlConfig.getBoolean("likeIsCaseSensitive",
                config.getBoolean("sql.likeIsCaseSensitive", defaultLikeIsCaseSensitive()));

        // Per-db setting first, then sql.aliasLengthLimit, then the subclass default (128 here).
        this.aliasLengthLimit = _sqlConfig.getInteger("aliasLengthLimit",
            config.getInteger("sql.aliasLengthLimit", defaultAliasLengthLimit()));
        
        // set up the various date/time formatters and parsers
        initDateFormatters();

        // set up the javascript translater used to write out JS-encoded data.
        this.jsTrans = JSTranslater.strict();
    }

    /**
     * Optionally set the preferred schema.
     * @param schemaName
     * @return this instance
     */
    public SQLDriver setSchemaName(String schemaName) {
        // A null schema name keeps the current one, so callers can chain this with an optional
        // argument.
        if(schemaName != null) {
            this.defaultSchemaName = schemaName;
        }

        return this;
    }

    /**
     * Forcibly re-read config information from server.properties for the given database the next
     * time its config is requested
     * @param dbName The target database name
     */
    public static void purgeSqlConfig(String dbName) {
        // Only drops the cached config; existing driver instances keep the config they already
        // read.
        globalSqlConfig.remove(dbName);
    }

    /**
     * Forcibly purge the cache of config information from server.properties for all databases.
     */
    public static void purgeSqlConfig() {
        globalSqlConfig.clear();
    }

    public static boolean isConfigured(String dbName) {
        return globalSqlConfig.containsKey(dbName);
    }

    public static void configure(String dbName, Config namedSqlConfig) throws Exception {
        Config _sqlConfig = initSqlConfig(dbName, namedSqlConfig);
        globalSqlConfig.put(dbName, _sqlConfig);
    }

    /**
     * Double-checked per database: the interned string gives one lock object per dbName, so
     * different databases configure in parallel while a single database is set up only once.
     */
    private static Config getInternalSqlConfig(String dbName) throws Exception {
        if (!isConfigured(dbName)) {
            synchronized(("SQLDriver_" + dbName).intern()) {
                if (!isConfigured(dbName)) {
                    // configure() opens a real connection, so the first request for a database
                    // pays the connection and metadata cost.
                    configure(dbName, config.getSubtree("sql." + dbName));
                }
            }
        }
        return globalSqlConfig.get(dbName);

    }

    /**
     * Get a special kind of Config object which contains only public keys (ones which do not start with
     * an underscore), intended for client consumption.  dbConfigs are not meant to be changed on the fly,
     * instead change them by editing server.properties and purging and reloading dbConfigs
     * @param dbName the name of database configured (local or remote) the desired Config applies to
     * @return a Config containing only those keys which are meant to be safe to show to the client
     * @throws Exception
     */
    public static Config getSqlConfig(String dbName) throws Exception {
        return safeSqlConfig(getInternalSqlConfig(dbName));
    }
    public Config getSqlConfig() {
        return safeSqlConfig(this._sqlConfig);
    }

    protected static Config safeSqlConfig(Config _sqlConfig) {
        // Works on a copy so the cached internal config keeps its underscore keys (_ds, _dbType,
        // _metaData and so on).
        Config sqlConfig = new Config((Map) new HashMap(_sqlConfig));
        // remove internal configuration keys which should not be visible on the client
        for(Iterator i = sqlConfig.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if(key.startsWith("_")) i.remove();
        }
        return sqlConfig;
    }

    /**
     * Initialize the connection configuration for a database, obtain an initial Connection, and from
     * the latter derive and retain the database metadata and database type.
     * @param dbName
     * @return the resulting Config
     */
    public static Config initSqlConfig(String dbName) throws Exception {
        return initSqlConfig(dbName, config.getSubtree("sql." + dbName));
    }

    public static Config initSqlConfig(String dbName, Config namedSqlConfig) throws Exception {
        // A database with no sql.<dbName> subtree still configures, which leads to the JNDI
        // default below.
        if (namedSqlConfig == null) namedSqlConfig = new Config();
        String dbTypeString = namedSqlConfig.getString("database.type");

        // calculate initial sql config including default and declared database types
        Config _sqlConfig = (Config) DataTools.cascadeMaps(new Map[]{
            config.getSubtree("sql.default"),
            (dbTypeString == null ? null : config.getSubtree("sql." + dbTypeString)),
            namedSqlConfig, new Config()});
        // Any underscore keys coming from the property files are dropped so they cannot pose as
        // the internal _ds, _jdbcURL or _dbType values set below.
        _sqlConfig = safeSqlConfig(_sqlConfig);     // lob off keys beginning with underscore

        // determine what kind of interface we will be using, and make sure that there
        // is minimal configuration to support that choice
        String interfaceType = _sqlConfig.getString("interface.type");
        // Derivation order: driver.driverName means driverManager, a bare driver class means
        // datasource, and anything else falls back to a JNDI lookup under dbName.
        if(interfaceType == null) {
            if (_sqlConfig.getString("driver.driverName") != null) {
                interfaceType = "driverManager";
            } else if (_sqlConfig.getString("driver") != null) {
                interfaceType = "datasource";
            } else {
                // default is jndi if neither of the above two are explicitly provided
                interfaceType = "jndi";
                log.info("No explicit configuration for db: " + dbName +
                             " in server.properties - will look for a Connection object at " +
                             dbName + " or java:comp/env/" + dbName + ".");
                _sqlConfig.put("driver.name", dbName);
            }
            log.debug(dbName + ": Auto-derived interface.type: " + interfaceType);
        }
        // Lower-cased here so the branch tests below can use plain equals regardless of how the
        // property was written.
        interfaceType = interfaceType.toLowerCase(); // lower case for frictionless comparison later on
        _sqlConfig.put("interface.type", interfaceType);

        Config driverConfig = _sqlConfig.getSubtree("driver");

        // get a connection for this interface type, and also catch any remaining configuration to support connections
        Connection conn = null;
        DataSource ds = null;
        String jdbcURL = null;
        Boolean credentialsInURL = null;

        if ("datasource".equals(interfaceType)) {

            // create a new DataSource
            String dsImplementer = _sqlConfig.getString("driver");
            if (dsImplementer == null) throw
                new Exception(dbName + ": Missing driver name for interface.type: datasource - unable to proceed");
            log.debug(dbName + ": Initializing SQL config using interface.type: " +
                          "datasource with driver: " + dsImplementer);
            // The driver property names a DataSource class that is built with no arguments; its
            // bean properties come from the driver subtree next.
            ds = (DataSource) Reflection.newInstance(dsImplementer, new Object[0]);

            // set any declared connection properties from the driver subtree
            try {
                // Bad property names only log a warning, so a partly configured DataSource still
                // goes on to try a connection.
                DataTools.setProperties(driverConfig, ds);
            } catch (Exception e) {
                log.warn(dbName + ": Exception trying to set connection properties", e);
            }

            // make sure we've got a working DataSource
            if (ds == null) throw
                new Exception(dbName + ": Unable to instantiate JDBC DataSource for using specified driver: " +
                                dsImplementer);
            _sqlConfig.put("_ds", ds);
            // if DataSource configuration is bad, continue with best effort and flag as warning
            try {
                // A failed initial connection is logged and leaves conn null, which becomes the
                // SQLException after the branches.
                conn = ds.getConnection();
            } catch (SQLException se) {
                log.warn(dbName + ": Unable to obtain initial connection: " + se.getMessage());
            }

        } else if ("drivermanager".equals(interfaceType)) {

            // set up for driverManager - we need a connection object...
            jdbcURL = driverConfig.getString("url");
            Boolean credentialsSetting = _sqlConfig.getBoolean("interface.credentialsInURL");
            // Unset means true, so credentials go into the URL unless interface.credentialsInURL
            // is explicitly false.
            credentialsInURL = credentialsSetting == null || credentialsSetting ? true : false;

            // if no url provided in interface config, assemble url from connection details
            if(jdbcURL == null || jdbcURL.length() == 0) {
                String driverName = driverConfig.getString("driverName", dbTypeString);
                if (driverName == null) throw
                    new Exception(dbName + ": Unable to determine driverName");
                jdbcURL =
                    "jdbc:" + driverName + "://" +
                        driverConfig.getString("serverName") + ":" +
                        driverConfig.get("portNumber") + "/" +
                        driverConfig.getString("databaseName", dbName) +
                        (credentialsInURL ? "?user=" + driverConfig.get("user") +
                        "&password=" + driverConfig.get("password") : "");
            
                // add any additional URL parameters that may have been specified
                String urlParams = driverConfig.getString("urlParams");
                if(urlParams != null && !"".equals(urlParams)) {
                    // add the right separator first
                    jdbcURL += (jdbcURL.contains("&") ? "&" : "?");
                    jdbcURL += urlParams;
                }
            }
            
            // attempt to load the Driver class
            Class driver = null;
            String dmImplementer = _sqlConfig.getString("driver");
            if (dmImplementer != null) {
                log.debug(dbName + ": Initializing SQL config using interface.type: driverManager" +
                              " with driver: " + dmImplementer);
                driver = Reflection.classForName(dmImplementer);
                // make sure we have a working class instance
                if (driver == null) throw
                    new Exception(dbName + ": Unable to instantiate JDBC Driver for database " + dbName +
                                    " using specified driver: " + dmImplementer);
                log.debug(dmImplementer + " lookup successful");
            }

            // check for auto-configured jdbcURL (generated under J2EE)
            if( ISCFile.isUnresolvedContainer( jdbcURL ) ) {
                String resolved = ISCFile.replaceUnresolvedContainer( jdbcURL );
                if( resolved == null ) {
                    throw new Exception(dbName +
                            ": Cannot connect - the JDBC URL contains the unresolved token '__USE_CONTAINER__' because webRoot auto-detection has not completed or failed. Set the 'webRoot' property in server.properties to the absolute path of your application's webroot to fix this.");
                }
                // The shutdown suffix is appended only to rewritten container URLs.
                jdbcURL = resolved + "; shutdown=true";
            }
            
            // save resolved jdbcURL so we can reuse it later without having to redo this work
            _sqlConfig.put("_jdbcURL", jdbcURL);
            _sqlConfig.put("_credentialsInURL", credentialsInURL);

            // attempt to use this driver to fetch an initial connection.  If this fails, continue
            // with a warning, intended to help diagnose any JDBC connection failures during app startup
            log.debug(dbName + ": Fetching connection via jdbc url " +
                          jdbcURL.replaceAll("(?i)(password=)[^&;]*", "$1****"));
            try {
                if (!credentialsInURL) {
                    // credentials are not part of the URL, so pass them separately
                    log.debug(dbName + ": Passing credentials getConnection separately from JDBC URL");
                    conn = DriverManager.getConnection(jdbcURL, driverConfig.getString("user"),
                            driverConfig.getString("password"));
                } else {
                    log.debug(dbName + ": Passing JDBC URL only to getConnection");
                    conn = DriverManager.getConnection(jdbcURL);
                }
            } catch (SQLException se) {
                // if no driver was explicitly specified, back off to the default driver
                // if one was provided
                if (dmImplementer == null) {
                    String defaultDmImplementer = _sqlConfig.getString("defaultDriver");
                    if (defaultDmImplementer == null) {
                        log.warn(dbName + ": Unable to obtain initial connection (driver not explicitly specified " +
                                     "and no default available): " + se.getMessage());
                    } else {
                        log.warn(dbName + ": Unable to obtain initial connection " +
                                     "(driver not explicitly specified - backing off to defaultDriver: " +
                                     defaultDmImplementer + "): " + se.getMessage());

                        driver = Reflection.classForName(defaultDmImplementer);
                        // make sure we have a working class instance
                        if (driver == null) throw
                            new Exception(dbName + ": Unable to instantiate JDBC Driver for database " + dbName +
                                            " using defaultDriver: " + defaultDmImplementer);
                        log.debug(defaultDmImplementer + " lookup successful");

                        try {
                            if (!credentialsInURL) {
                                // credentials are not part of the URL, so pass them separately
                                log.debug(dbName + ": Passing credentials getConnection separately from JDBC URL");
                                conn = DriverManager.getConnection(jdbcURL, driverConfig.getString("user"),
                                        driverConfig.getString("password"));
                            }
                            else {
                                log.debug(dbName + ": Passing JDBC URL only to getConnection");
                                conn = DriverManager.getConnection(jdbcURL);
                            }
                        } catch (SQLException se2) {
                            log.warn(dbName + ": Unable to obtain initial connection (driver not explicitly specified " +
                                         "- and backoff off to defaultDriver: " + defaultDmImplementer +
                                         " failed): " + se2.getMessage());

                        }

                    }
                } else {
                    log.warn(dbName + ": Unable to obtain initial connection (using explicitly set driver: " +
                                 dmImplementer + "): " + se.getMessage());
                }
            }

        } else if ("jndi".equals(interfaceType)) {
            // try to lookup DataSource via JNDI and get a connection...
            String jndiName = null;
            // ds is always null on this path; the check guards the lookup block.
            if (ds == null) {
                String ctxName = driverConfig.getString("context", "");
                log.debug(dbName + ": Initializing SQL config via JNDI");
                // An empty context name selects the configured default context.
                Context dbContext = JNDI.bindConfiguredContext(ctxName);

                jndiName = driverConfig.getString("name");

                if (jndiName == null) {
                    throw new Exception(dbName + ": Encountered null JNDI name when trying to connect a JNDI DataSource.");
                }

                try {
                    // A missing name is not fatal yet; the container context below is tried before
                    // giving up.
                    ds = (DataSource) dbContext.lookup(jndiName);
                } catch (javax.naming.NameNotFoundException nnfe) {
                    // keep ds == null
                }
                if (ds == null) {
                    dbContext = JNDI.bindConfiguredContext("_container_");
                    if (dbContext != null) {
                        // A NameNotFoundException from this second lookup is not caught and
                        // propagates to the caller.
                        ds = (DataSource) dbContext.lookup(jndiName);
                    } else {
                        log.warn(dbName + ": Unable to obtain initialContext via new InitialContext() -" +
                                    " this shouldn't happen and indicates a low level error with" +
                                    " instantiating a Context.INITIAL_CONTEXT_FACTORY - please check for" +
                                    " overrides of this on the command line or other bootstrap logic");
                    }
                }
            }
            if (ds == null) {
                throw new Exception(dbName + ": JNDI lookup for " + jndiName + " failed.");
            }
            
            try {
                conn = ds.getConnection();
            } catch (SQLException se) {
                log.warn(dbName + ": Unable to obtain initial connection: " + se.getMessage());
            }
            _sqlConfig.put("_ds", ds);
            // Ensure that even though we have no driver section, we have _ds set. Otherwise,
            // fail config checks.
            _sqlConfig.put("driver.serverName", "[Auto-configured JNDI resource]");
            _sqlConfig.put("driver.autoConfigured", true);


        } else if ("spring".equals(interfaceType)) {
            // try to lookup DataSource via spring and get a connection...
            String beanName = _sqlConfig.getString("spring.dataSourceBean");
            
            // sanity check
            if ( beanName == null ) {
                throw new Exception(dbName + ": Missing spring.dataSourceBean for interface.type: spring - unable to proceed");                    
            }
            
            // grab our bean
            log.debug(dbName + ": Initializing SQL config via Spring bean: " + beanName);
            ISpringBeanFactory beanFactory = (ISpringBeanFactory) InterfaceProvider.load( "ISpringBeanFactory" );
            // A null first argument to getBean is passed as is; the bean only needs a
            // getConnection method, which is called reflectively.
            Object bean = beanFactory.getBean(null, beanName);
                   
            // call getConnection on the datasource
            try {
                conn = (Connection) Reflection.invokeMethod( bean, "getConnection" );
            } catch ( SQLException se ) {
                log.warn(dbName + ": Unable to obtain initial connection: " + se.getMessage());
            }
            
            _sqlConfig.put("_ds", bean);
        } else {
            throw new Exception(dbName + ": Unsupported interface.type: " + interfaceType + " - check your config.");
        }

        // if we couldn't get a connection in the above, we have to bail now
        if (conn == null) throw new SQLException("Failed to acquire connection for " + dbName + " (null connection returned)");

        DBType dbType = dbTypeString == null ? null : DBType.fromString(dbTypeString);

        // on the connection we just obtained, get database meta data...
        DataTypeMap metaData = new DataTypeMap();
        // This connection is used only for metadata and is closed in the finally block below,
        // never pooled.
        try {
            DatabaseMetaData md = conn.getMetaData();
            metaData.put("databaseMajorVersion", md.getDatabaseMajorVersion());
            metaData.put("databaseMinorVersion", md.getDatabaseMinorVersion());
            metaData.put("databaseProductName", md.getDatabaseProductName());
            metaData.put("databaseProductVersion", md.getDatabaseProductVersion());
            metaData.put("databaseProductString", md.getDatabaseProductName() + " " + md.getDatabaseProductVersion());
            metaData.put("driverMajorVersion", md.getDriverMajorVersion());
            metaData.put("driverMinorVersion", md.getDriverMinorVersion());
            metaData.put("driverName", md.getDriverName());
            metaData.put("driverVersion", md.getDriverVersion());
            metaData.put("JDBCMajorVersion", md.getJDBCMajorVersion());
            metaData.put("JDBCMinorVersion", md.getJDBCMinorVersion());
            log.debug(dbName + ": Database metadata: " + DataTools.prettyPrint(metaData));

            // if database type wasn't explicitly provided in the dbConfig, try to
            // infer it using information gathered from this connection
            if (dbType == null) {
                String productName = md.getDatabaseProductName();
                String productVersion = md.getDatabaseProductVersion();
                String driverName = md.getDriverName();
                String driverVersion = md.getDriverVersion();
                // Product names are matched as lower-case substrings in this order, so the first
                // match wins; no match throws instead of keeping Generic.
                dbType = DBType.Generic;
                String lcProductName = productName.toLowerCase();
                if (lcProductName.contains("sql server")) {
                    dbType = DBType.SQLServer;
                } else if (lcProductName.contains("oracle")) {
                    dbType = DBType.Oracle;
                } else if (lcProductName.contains("mysql")) {
                    dbType = DBType.MySQL;
                } else if (lcProductName.contains("mariadb")) {
                    dbType = DBType.MariaDB;
                } else if (lcProductName.contains("postgresql")) {
                    dbType = DBType.PostgreSQL;
                } else if (lcProductName.contains("db2")) {
                    dbType = DBType.DB2;
                } else if (lcProductName.contains("hsql")) {
                    dbType = DBType.HSQLDB;
                } else if (lcProductName.contains("cache")) {
                    dbType = DBType.Cache;
                } else if (lcProductName.contains("informix")) {
                    dbType = DBType.Informix;
                } else if (lcProductName.contains("firebird")) {
                    dbType = DBType.Firebird;
                } else if (lcProductName.contains("iris")) {
                    dbType = DBType.IRIS;
                } else if (lcProductName.contains("openedge")) {
                    dbType = DBType.OpenEdge;
                } else if (lcProductName.contains("snowflake")) {
                    dbType = DBType.Snowflake;
                } else {
                    throw new Exception("Unable to derive dbType from string: " + productName);
                }
                log.info(dbName + ": Derived DB type is: " + dbType);
                // The derived type is written back so later lookups of database.type (sequence
                // names, fetch size) see it.
                _sqlConfig.put("database.type", dbType.toString());
            }

            // PostgreSQL: record the standard_conforming_strings setting
            if (dbType == DBType.PostgreSQL) {
                // Errors are swallowed, so the metaData entry is simply missing when the query
                // fails.
                try {
                    metaData.put("standard_conforming_strings",
                        (Object) readSingleValue(conn, "show standard_conforming_strings;",
                                    "standard_conforming_strings"));
                } catch (Exception e) {
                }

            }

            _sqlConfig.put("_metaData", metaData);
        } finally {
            try { conn.close(); } catch (Exception e) { }
        }

        // at this point, we must know our database type or something is really wrong
        if (dbType == null) throw
            new Exception(dbName + ": database.type not explicitly specified and initial connection not" +
                        " available (see reason above)");

        // instance() and the constructor read the type from this key.
        _sqlConfig.put("_dbType", dbType);

        // if the type was derived, cascade the dbType specific config layers now
        if (dbTypeString == null) {
            dbTypeString = dbType.toString();
            _sqlConfig = (Config) DataTools.cascadeMaps(new Map[]{
                                            config.getSubtree("sql.default"),
                                            (dbTypeString == null ? null : config.getSubtree("sql." + dbTypeString)),
                                            _sqlConfig, new Config()});
        }

        return _sqlConfig;
    }

    /**
     * Return the value of a given column in the first row returned by a passed SQL query
     * @param conn Connection to run the query on
     * @param query the query to execute
     * @return the value from the first row
     */
    public static Object readSingleValue(Connection conn, String query, String columnName) throws Exception {
        Statement s = null;
        ResultSet rs = null;
        try {
            try {
                s = conn.createStatement();
                rs = s.executeQuery(query);
                // The result of next() is not checked; with no rows, getObject throws and the
                // caller sees that SQLException.
                rs.next();
                Object result = rs.getObject(columnName);
                // UUID results become strings only when sql.forceUUIDToString is true.
                if (result instanceof java.util.UUID) {
                    if(forceUUIDToString()) {
                        result = result.toString();
                    }
                }
                return result;
            } catch (SQLException se) {
                logSqlError.debug("Failed to execute query: "+query+", SQL error: "+se.getMessage());
                throw se;
            }
        } finally {
            // Closing null or already-closed resources is ignored, so the finally block works even
            // when createStatement failed.
            try { rs.close(); } catch (Exception e) { }
            try { s.close(); } catch (Exception e) { }
        }
    }

    /**
     * Return a Connection for use outside the SQLDriver framework, allocated for use by the calling
     * code and never counted against the pool - create a new Connection every time.
     */
    public Connection rawConnection() throws Exception {
        // Never touches the thread-local or the pool; the caller owns the returned connection and
        // must close it.
        DataSource ds = (DataSource) _sqlConfig.get("_ds");
        String jdbcURL = _sqlConfig.getString("_jdbcURL");
        Boolean credentialsInURL = _sqlConfig.getBoolean("_credentialsInURL");
        if (credentialsInURL == null) credentialsInURL = false;

        // Double-checked under the config lock so the log writer and driver properties are applied
        // to the DataSource once per config.
        if(!_sqlConfig.getBoolean("_oneTimeConnectionInitComplete", false)) {
            // lock the config so two threads don't perform the one-time initialization at the same time
            synchronized(_sqlConfig) {
                if(!_sqlConfig.getBoolean("_oneTimeConnectionInitComplete", false)) {
                    // if enabled and a DataSource is being used, set a log writer so that we can see
                    // the driver's log stream
                    if (ds != null) {
                        if (_sqlConfig.getBoolean("log.enabled", false))
                            ds.setLogWriter(new PrintWriter(System.out));

                        // set any driver properties on the DataSource
                        Map driverProperties = getDriverProperties();
                        if (driverProperties != null && driverProperties.size() > 0) {
                            DataTools.setProperties(driverProperties, ds);
                        }
                    } else {
                        // in this case, we have to use URL-based property pass-through
                        Map driverProperties = getDriverProperties();
                        if (driverProperties != null && driverProperties.size() > 0) {
                            jdbcURL += (jdbcURL.contains("?") ? "&" : "?"); // add the right separator first
                            for (Iterator i = driverProperties.keySet().iterator(); i.hasNext(); ) {
                                String propName = (String) i.next();
                                Object propValue = driverProperties.get(propName);
                                jdbcURL += propName + "=" + (propValue == null ? "" : propValue.toString());
                                if (i.hasNext()) jdbcURL += "&";
                            }
                            _sqlConfig.put("_jdbcURL", jdbcURL);
                        }
                    }
                    _sqlConfig.put("_oneTimeConnectionInitComplete", true);
                }
            }
        }

        jdbcURL = _sqlConfig.getString("_jdbcURL");
        Connection conn = null;
        if (ds != null) {
            conn =  ds.getConnection();
        } else if (!credentialsInURL) {
            conn = DriverManager.getConnection(jdbcURL,
                driverConfig.getString("user"), driverConfig.getString("password"));
        } else {
            conn = DriverManager.getConnection(jdbcURL);
        }

        return conn;
    }

    protected Map getDriverProperties() {
        Map driverProperties = new HashMap();

        // When using UTC datetimes on MySQL, MariaDB and Informix, tell the driver that the
        // server timezone is UTC so datetime values are stored and read as UTC.
        if ((dbType == DBType.Informix ||
                dbType == DBType.MySQL ||
                dbType == DBType.MariaDB) && useUTCDateTimes) {
            // Applied only when useUTCDateTimes is on, so the driver's session time zone matches
            // the UTC formatters used for literals.
            driverProperties.put("serverTimezone", "UTC");
        }

        return driverProperties;
    }
    /**
     * Free the current thread-local database connection, if any. finalize() also calls this
     * in case the connection hasn't been freed explicitly.
     */
    public void freeConnection() {
        Connection conn = dbConnection.get();
        try {
            // A closed connection is not handed back to the pool; the thread-local is cleared in
            // every case.
            if(conn != null && !conn.isClosed()) {
                // only release the connection to the pool if it is still open
                log.debug("Freeing SQLDriver dbConnection " + conn.hashCode() + " for SQLDriver instance " + this.hashCode());
                SQLConnectionManager.free(conn);
            }
        } catch (Exception e){
            log.warn("Exception freeing the SQLDriver dbConnection", e);
        } finally {
            dbConnection.remove();
        }
    }

    /**
     * At finalize time, return any cached thread-local connection to the pool, if there is one
     */
    @Override
    public void finalize() throws Throwable {
        freeConnection();
    }

    /**
     * Get the pooled connection
     * @return Connection or null if there isn't one. This method will not create
     * a connection nor will it add the connection to the `dbConnection`
     * thread local variable. To do that, use getOrCreateConnection()
     */
    public Connection getConnection() {
        return dbConnection.get();
    }

    /**
     * Get the pooled connection (thread local) or if none, get a new pooled connection
     * and assign it to dbConnection (thread local).
     * @return a connection
     * @throws SQLException
     */
    public Connection getOrCreateConnection() throws SQLException {
        // Goes through the validity check so a resolver-switched database on the same thread gets
        // a new connection.
        Connection conn = this.getValidCachedConnection(this.dbName);
        if(conn == null) {
            conn = SQLConnectionManager.getConnection(this.dbName);
            // Once set, this driver owns the connection and frees it in freeConnection().
            dbConnection.set(conn);
        }
        return conn;
    }

    public String getDBName() {
        return dbName;
    }

    public DBType getDBType() { return dbType; }

    public boolean useColumnLabelInMetadata() {
        return useColumnLabelInMetadata;
    }

    public SQLTable getTable() {
        return table;
    }

    /**
     * Internal method for handling simple select statements such as those for key sequence fetches
     */
    public static List getTransformedResults(String query, DSRequest req) throws Exception {
        return getTransformedResults(query, (String) null, req);
    }

    public static List getTransformedResults(String query, String dbName, DSRequest req) throws Exception {
        return getTransformedResults(query, null, dbName, null, req);
    }

    protected static List getTransformedResults(String query, Connection conn, String dbName, SQLDriver driver,
                                               DSRequest req) throws Exception {
        return getTransformedResults(query, conn, dbName, driver, null, req, null);
    }

    protected static List getTransformedResults(String query, Connection conn, String dbName, SQLDriver driver,
                                               List dataSources, DSRequest req, DSResponse resp) throws Exception {
        return getTransformedResults(query, conn, dbName, driver, dataSources, null, req, resp);
    }

    /**
     * Connection ownership: a transactional connection is used but never freed here; otherwise a
     * passed or cached one is reused, and a new one is adopted by the driver when its slot is
     * empty.
     */
    protected static List getTransformedResults(String query, Connection conn, String dbName, SQLDriver driver,
                                               List dataSources, Map opConfig,
                                               DSRequest req, DSResponse result) throws Exception {
        boolean closeConnection = false;
        boolean userOrAutoTransaction = true;
        Connection userOrAutoConn = null;

        // record a few timing logs that encompass the entire time of this code, then derive what we can
        if (req != null) {
            req.recordTimingData(TIMING_LOG_UNPAGED_FETCH, DSRequest.TimingLogType.START);
            req.recordTimingData(TIMING_LOG_GET_CONNECTION, DSRequest.TimingLogType.START);
            // check if we're being called in the scope of a transaction
            if (req.getDsTransaction() != null) {
                SQLDataSource ds = (SQLDataSource) req.getDataSource();
                // Inside a DSTransaction the request's transactional connection wins over any conn
                // argument, and it is never retried or replaced below.
                userOrAutoConn = ds.getTransactionalConnection(req);
            }
        }

        // get a connection for this request.
        // If there's a cached dbConnection in the driver, this could either be a connection
        // that was just passed to us by the caller (a save operation that passed a
        // valid connection from an ADD, for example); or its possible the caller forgot to
        // free their connection.
        Connection workingConn = null;
        if (userOrAutoConn == null) {
            // A null dbName means sql.defaultDatabase, the same default instance() uses.
            if (dbName == null) dbName = SQLDriver.config.getString("sql.defaultDatabase");
            if (conn == null) {
                if (driver != null) {
                    Connection cached = driver.getValidCachedConnection(dbName);
                    if (cached != null) {
                        conn = cached;
                        closeConnection = false;
                    }
                }
                if (conn == null) {
                    conn = SQLConnectionManager.getConnection(dbName);
                    closeConnection = true;
                }
                if (driver != null) {
                    // The driver adopts the connection only when its slot is empty, which makes
                    // the driver, not this method, responsible for freeing it.
                    if (driver.dbConnection.get() == null) {
                        driver.dbConnection.set(conn);
                        closeConnection = false;  
                    } 
                }
            } else if (driver != null) {
                Connection cached = driver.dbConnection.get();
                // A different connection already cached on the driver is freed before being
                // replaced, so it does not leak when the caller passes its own.
                if (cached != null && cached != conn)
                    SQLConnectionManager.free(cached);
                driver.dbConnection.set(conn);
            }
            // Cleared only on the non-transactional path; that flag is what allows the
            // stale-connection retry below.
            userOrAutoTransaction = false;
            workingConn = conn;
        } else {
            workingConn = userOrAutoConn;
        }
        
        if (req != null) {
            req.recordTimingData(TIMING_LOG_GET_CONNECTION, DSRequest.TimingLogType.END);
        }

        Statement s = null;
        ResultSet rs = null;
        
        // figure out if we're streaming - this overrides any other parameter we might be given
        boolean streaming = (req == null ? false : req.shouldStreamResults());
        // 0 means no batch size, which shouldSetFetchSize() treats as "do not set a fetch size".
        int batchSize = (req == null ? 0 : (int) req.getBatchSize());
        
        boolean mdcKeyAdded=false;
        try {
            // mdcKeyAdded records whether this already ran, so the retry path does not add the key
            // twice.
            query = SQLDataSource.addMDCKey(query);
            mdcKeyAdded=true;
            if (SQLLogger.isInfoEnabled()) {
                if (req == null || !("fileSourceDataSources".equals(req.getDataSourceName())) ||
                        config.getBoolean("sql.log.fileSourceDataSources.queries", true)) {
                    SQLLogger.info("Executing SQL query on '" + dbName + "'" + 
                        (log.isDebugEnabled() ? " using connection '" + workingConn.hashCode() + "'" : ""),
                            formatSQL(query));
                }
            }
            // Without a driver a plain Statement is used, so prepared-statement parameters are not
            // applied on that path.
            s = driver == null ? workingConn.createStatement()
                    : driver.createFetchStatement(workingConn, query, streaming, batchSize, req);
            long start = System.currentTimeMillis();
            if (req != null) {
                req.recordTimingData(TIMING_LOG_QUERY, DSRequest.TimingLogType.START);
            }
            rs = executeStatement(s, query);
            if (req != null) {
                req.recordTimingData(TIMING_LOG_QUERY, DSRequest.TimingLogType.END);
            }
            SQLDataSource.logSlowQuery(query, start, -1L, req);

            // if we're streaming and a DSResponse was provided, return an iterator pointed
            // at it. Caller is responsible for consuming that iterator and then closing
            // our ResultSet
            if (streaming && result != null) {
                log.debug("Streaming the response");
                result.setData(new StreamingResponseIterator(result));

                // store references to the live ResultSet etc - these will be used by
                // StreamingResponseIterator
                Map sContext = new HashMap();
                sContext.put("resultSet", rs);
                sContext.put("brokenCursorAPIs", SQLTransform.hasBrokenCursorAPIs(driver));
                sContext.put("dataSources", dataSources);
                sContext.put("opConfig", opConfig);
                sContext.put("dsRequest", req);
                result.setStreamingContext(sContext);
                result.setStartRow(req.getStartRow());
                // Start and end row are both set to the start row; the iterator reports rows as it
                // consumes them.
                result.setEndRow(req.getStartRow());
                // The first row is read here so hasNextRecord is known before any data is
                // returned; the iterator continues from this cursor position.
                result._setHasNextRecord(rs.next());
                return null;
            }

            // transform the results
            start = System.currentTimeMillis();
            if (req != null) {
                req.recordTimingData(TIMING_LOG_SQLTRANSFORM, DSRequest.TimingLogType.START);
            }
            List data = SQLTransform.toListOfMapsOrBeans(rs, SQLTransform.hasBrokenCursorAPIs(dbName),
                dataSources, opConfig, req);
            if (req != null) {
                req.recordTimingData(TIMING_LOG_SQLTRANSFORM, DSRequest.TimingLogType.END);
            }

            return data;
        } catch (SQLException se) {
            // Outside a transaction any SQLException is taken as a stale connection, and the query
            // is retried exactly once on a brand-new connection.
            if (!userOrAutoTransaction) {
                if (config.getBoolean("sql.log.fileSourceDataSources.queries", true))
                    log.info("Execute of select: " + query + " on db: " + dbName +
                            " threw exception: " + se.toString() + " - assuming stale connection" +
                            " and retrying query.");
                // Passing true logs a warning while freeing a connection that may be broken.
                SQLConnectionManager.free(conn, true);   // log warning, free a possibly bad connection
                conn = SQLConnectionManager.getNewConnection(dbName);
                if(driver != null) {
                    // The fresh connection replaces the driver's slot so later calls do not pick
                    // up the discarded one.
                    driver.dbConnection.set(conn);
                }
                s = driver == null ? conn.createStatement()
                        : driver.createFetchStatement(conn, query, streaming, batchSize, req);
                if (!mdcKeyAdded) {
                    query = SQLDataSource.addMDCKey(query);
                }
                long start = System.currentTimeMillis();
                try {
                    rs = executeStatement(s, query);
                } catch (SQLException se2) {
                    logSqlError.debug("Failed to execute query: "+query+", SQL error: "+se2.getMessage());
                    throw se2;
                }
                SQLDataSource.logSlowQuery(query, start, -1L, req);
                // The retry result skips the SQLTransform timing and passes no request to the
                // transform.
                return SQLTransform.toListOfMapsOrBeans(rs, SQLTransform.hasBrokenCursorAPIs(dbName), dataSources, opConfig);

            } else {
                logSqlError.debug("Failed to execute query: "+query+", SQL error: "+se.getMessage());
                throw se;
            }
        } finally {
            // for streaming response, caller is responsible for closing Statement and ResultSet, so
            // we only do it in the finally block for non-streaming responses
            if (!streaming) {
                try { rs.close(); } catch (Exception e) { }
                try { s.close(); } catch (Exception e) { }
                if (closeConnection) SQLConnectionManager.free(conn);

                // record end of "unpaged fetch" timing
                if (req != null) {
                    req.recordTimingData(TIMING_LOG_UNPAGED_FETCH, DSRequest.TimingLogType.END);
                }
            }
        }
    }

    /**
     * These flags are read once when the class loads; later property changes do not take effect.
     */
    private static boolean compactFormattingSQL = config.getBoolean("sql.log.compactFormatting", false);
    private static boolean canFormatSQL = config.getBoolean("sql.log.formatQueries", false);
    private static int maxLogLength = config.getInt("sql.log.maxLength", -1);
    public static String formatSQL(String sql) {
        return formatSQL(sql, false);
    }
    public static String formatSQL(String sql, boolean slowSQL) {
        if(!canFormatSQL) {
            return sql;
        }

        // if we have exceeded the maximum allowed length of a sql log message,
        // truncate before formatting
        boolean maxLengthExceeded = false;
        // Slow-query logs are never truncated; others are cut to sql.log.maxLength characters
        // before formatting, e.g. 5000 chars with max 1000 logs 1000 plus a note.
        if (!slowSQL && maxLogLength > 0 && sql.length() > maxLogLength) {
            sql = sql.substring(0, maxLogLength);
            maxLengthExceeded = true;
        }

        try {
            // format via Hibernate's SQL formatter, loaded reflectively
            sql = (String) Reflection.invokeStaticMethod("com.belvenix.hibernate.HB",
                          "formatSQL", new Object[]{sql});
            if (compactFormattingSQL) {
                // In compact mode a comma followed by a line break and indent becomes ", ".
                sql = sql.replaceAll(",[\\t\\n\\r ]+", ", "); // delete newlines after commas
                sql = sql.replaceAll("(\\S)( |\\t)+", "$1 "); // collapse nontrailing whitespace into a single space
            }
            if (slowSQL) {
                // indent continuation lines of slow query log messages
                sql = sql.replaceAll("[\\n\\r]+", "\n\r" + "    ");
            }
        } catch (Throwable e1) {
            // only try this once, in case the formatter is not available
            canFormatSQL = false;
        }

        if (maxLengthExceeded) {
            sql += "\n...truncated (sql.log.maxLength: " + maxLogLength + ") exceeded.";
        }

        return sql;
    }


    /**
     * Internal method for handling simple select statements such as those for key sequence fetches
     */
    public static Object getScalarResult(String query, DSRequest req) throws Exception {
        return getScalarResult(query, (String) null, req);
    }
    
    public static Object getScalarResult(String query, String dbName, DSRequest req) throws Exception {
        return getScalarResult(query, null, dbName, null, req);
    }

    public static Object getScalarResult(String query, Connection conn, String dbName, SQLDriver driver, DSRequest req)
        throws Exception {

        List list = getTransformedResults(query, conn, dbName, driver, req);
        if (list == null || list.size() == 0) {
            return null;
        } else {
            Map map = (Map) list.get(0);
            // The value is read under the key DataTools.getSingle picks from the first row, so the
            // query should select one column.
            return (Object) map.get(DataTools.getSingle(map));
        }
    }

    public static int update(String update, DSRequest req) throws Exception {
        return update(update, (String) null, req);
    }

    public static int update(String update, String dbName, DSRequest req) throws Exception {
        return update(update, (List) null, dbName, req);
    }
    
    public static int update(String update, List data, String dbName, DSRequest req) throws Exception {
        // The connection comes straight from the pool with no driver to adopt it; the update
        // overload below frees it because driver is null.
        return update(update, data, SQLConnectionManager.getConnection(dbName), dbName, null, req);
    }

    protected static int update(String update, List data, Connection conn, String dbName, SQLDriver driver, DSRequest req)
        throws Exception {
        if (dbName == null) dbName = SQLDriver.config.getString("sql.defaultDatabase");

        boolean userOrAutoTransaction = true;
        Connection userOrAutoConn = null;
        if (req != null && req.getDsTransaction() != null) {
            SQLDataSource ds = (SQLDataSource) req.getDataSource();
            userOrAutoConn = ds.getTransactionalConnection(req);
        } else {
            // Logged at info on every call without a DSTransaction.
            log.info("DSRequest has no DSTransaction set, when testing if we should join a transaction - " +
                "transaction will not be joined");
        }

        // If there is a cached dbConnection in the driver, this could either be a connection
        // that was just passed to us by the caller (an ADD, for example); or its possible the
        // caller forgot to free their connection.
        Connection workingConn = null;
        if (userOrAutoConn == null) {
            if (conn == null) {
                if (driver != null) {
                    Connection cached = driver.getValidCachedConnection(dbName);
                    if (cached != null) {
                        conn = cached;
                    }
                }
                if (conn == null) {
                    conn = SQLConnectionManager.getConnection(dbName);
                }
                if (driver != null) {
                    // As with fetches, the driver adopts the connection only when its slot is
                    // empty.
                    if (driver.dbConnection.get() == null) driver.dbConnection.set(conn);
                }
            } else if (driver != null) {
                Connection cached = driver.dbConnection.get();
                if (cached != null && cached != conn)
                    SQLConnectionManager.free(cached);
                driver.dbConnection.set(conn);
            }
            userOrAutoTransaction = false;
            workingConn = conn;
        } else {
            workingConn = userOrAutoConn;
        }

        if (SQLLogger.isInfoEnabled()) {
            if (req == null || !("fileSourceDataSources".equals(req.getDataSourceName())) ||
                    config.getBoolean("sql.log.fileSourceDataSources.queries", true))
                SQLLogger.info("Executing SQL query on '" + dbName + "'" +
                    (log.isDebugEnabled() ? " using connection '" + workingConn.hashCode() + "'" : ""),
                        formatSQL(update));
        }

        SQLDriver updateDriver = driver != null ? driver : instance(dbName);
        try {
            return doUpdate(update, data, workingConn, req, updateDriver);
        } catch (SQLException se) {
            // Outside a transaction one failure is taken as a stale connection and the update is
            // retried once; a second failure propagates.
            if (!userOrAutoTransaction) {
                if (config.getBoolean("sql.log.fileSourceDataSources.queries", true))
                    log.info("Execute of update: " + update + " on db: " + dbName +
                            " threw exception: " + se.toString() + " - assuming stale connection" +
                            " and retrying update.");
                SQLConnectionManager.free(conn, true);   // log warning, free a possibly bad connection
                conn = SQLConnectionManager.getNewConnection(dbName);
                if (driver != null) {
                    driver.dbConnection.set(conn);
                }
                return doUpdate(update, data, conn, req, updateDriver);
            } else {
                log.debug("FAILED to execute SQL update in '" + dbName + "' using connection'"
                    + workingConn.hashCode() + "'");
                throw se;
            }
        } finally {
            if (!userOrAutoTransaction) {
                // Without a driver no one else holds the connection, so it is freed here; with a
                // driver it stays cached for the driver to free.
                if (driver == null) SQLConnectionManager.free(conn);
            }
        }
    }

    public static int doUpdate(String update, List data, Connection conn, DSRequest req) throws SQLException {
        SQLDriver driver;
        try {
            driver = instance();
        } catch (Exception e) {
            throw new SQLException(e);
        }
        return doUpdate(update, data, conn, req, driver);
    }

    public static int doUpdate(String update, List data, Connection conn, DSRequest req, SQLDriver driver)
        throws SQLException {

        try {
            if(req != null) {
                // The sequence mode is recorded before preparing, because getPreparedStatement and
                // saveGeneratedKeys both depend on it.
                Map opBinding = (req.getDataSource() == null ? null : req.getDataSource().getOperationBinding(req));

                // DDL operations force NONE so no generated-key handling is set up for them.
                if(opBinding != null && DataTools.getBoolean(opBinding, "isDDL", false)) {
                    // we don't want to config sequence mode for DDL operations.
                    driver.setLastSequenceMode(SQLDataSource.SequenceMode.NONE);
                } else {
                    driver.setLastSequenceMode(((SQLDataSource) req.getDataSource()).getSequenceMode());
                }
            } else {
                // In the event req is null, back off to a simple update.
                driver.setLastSequenceMode(SQLDataSource.SequenceMode.NONE);
            }
        } catch (Exception e2) {
            throw new SQLException("Exception getting sequenceMode: " + e2.getMessage());
        }

        // Requesting generated keys depends on the sequence mode recorded just above.
        PreparedStatement s = driver.getPreparedStatement(conn, update, driver.getLastSequenceMode(), req);
        try {
            
            // If preparedStatements are in use, the prepared values are already embedded in the prepared string
            // and thus don't need to be interpolated - driver.getPreparedStatement above handles all that
            if ( req == null || !req.usePreparedStatements() ) {
                int pos = 1;
                if ((data != null)
                    // We don't do this on removal
                    && !com.belvenix.datasource.DataSource.isRemove(req.getOperationType())
                    ) {
                    // Each element takes the next placeholder position, so data must list values
                    // in placeholder order; types other than the ones handled below still use up a
                    // position.
                    for (Iterator i = data.iterator(); i.hasNext(); ) {
                        Object o = i.next();
                        if (o instanceof InputStream) {
                            if (driver.supportsBinaryStreams()) {
                                s.setBinaryStream(pos, (InputStream) o);
                            } else {
                                try {
                                    // Drivers without binary stream support get the whole stream
                                    // read into memory; a read failure is logged and that
                                    // parameter is left unbound.
                                    s.setBytes(pos, DataTools.streamToByteArray((InputStream) o));
                                } catch (IOException ioe) {
                                    log.warn("Caught error trying to read binary stream into memory prior to writing " +
                                             "to database", ioe);
                                    }
                            }
                        } else if (o instanceof Reader) {
                            s.setCharacterStream(pos, (Reader) o);
                        } else if (o instanceof StringBuffer) {
                            StringBuffer sb = (StringBuffer) o;
                            s.setCharacterStream(pos, new StringReader(sb.toString()), sb.length());
                        } else if (o == null) {
                            // Multi-row adds are flagged so drivers can decline typed null binding
                            // for them.
                            boolean isMultiInserting = req != null && "add".equals(req.getOperationType()) && req.getValueSets().size()>1;
                            if (driver.shouldParameterizeNullValues(isMultiInserting)) {
                                s.setString(pos, (String) null);
                            }
                        }
                        pos++;
                    }
                }
            }
            
            long start = System.currentTimeMillis();
            int res = s.executeUpdate();
            SQLDataSource.logSlowQuery(update, start, -1L, req);
            return res;
        } catch (SQLException se) {
            logSqlError.debug("Failed to execute update: "+update+", SQL error: "+se.getMessage());
            throw se;
        } finally {
            // save generated keys for adds
            try {
                // Generated keys are read from the statement, so this must run in the finally
                // block before the statement is closed below; it runs even when the update threw.
                if(driver != null && req != null && com.belvenix.datasource.DataSource.isAdd(req.getOperationType())) {
                    driver.saveGeneratedKeys(s, req);
                }
            } catch (Exception e) {
                log.warn("Exception thrown during saveGeneratedKeys()", e);
            }

            if (s != null) {
                try {
                    s.close();
                } catch (Exception e) {
                }
            }
        }
    }

    protected PreparedStatement getPreparedStatement(Connection conn, String update, SQLDataSource.SequenceMode sequenceMode,
            DSRequest req) throws SQLException {
        PreparedStatement stmt;
        try {
            // If using prepared statements, replace the values in the query with parameter placeholders
            if (req != null && req.usePreparedStatements()) {
                // prepareSQLStmt swaps inlined values for placeholders; the values are bound after
                // the statement is created.
                update = req.prepareSQLStmt(update);
            }

            if (sequenceMode == SQLDataSource.SequenceMode.JDBC_DRIVER) {
                // Generated keys are requested only in JDBC_DRIVER mode and only when the first
                // connection's metadata said the driver supports them.
                if (supportsGetGeneratedKeys(conn, req.getDataSource())) {
                    stmt = conn.prepareStatement(update, Statement.RETURN_GENERATED_KEYS);
                } else {
                    stmt = conn.prepareStatement(update);
                }
            } else {
                stmt = conn.prepareStatement(update);
            }
            if (req != null && req.usePreparedStatements()) {
                setQueryParameters(stmt, req, this);
            }
        } catch (Exception e) {
            // Any failure, including parameter binding, is rethrown as SQLException, so callers
            // treat it like a stale connection.
            throw new SQLException(e);
        }

        return stmt;
    }

    public static boolean execute(String sql, Connection conn, String dbName, SQLDriver driver) throws Exception {
        if (dbName == null) dbName = SQLDriver.config.getString("sql.defaultDatabase");

        // A connection fetched here is handed to the driver when there is one; without a driver it
        // is freed in the finally block.
        if (conn == null) {
            conn = SQLConnectionManager.getConnection(dbName);
            if(driver != null) {
                driver.dbConnection.set(conn);
            }
        }

        Statement s = null;

        try {
            if (SQLLogger.isInfoEnabled())
                SQLLogger.info("Executing SQL on '" + dbName + "'", formatSQL(sql));
            s = conn.createStatement();
            return s.execute(sql);
        } catch (SQLException se) {
            if (log.isDebugEnabled())
                log.debug("Execute of sql: " + formatSQL(sql) + " on db: " + dbName +
                        " threw exception: " + se.toString() + " - assuming stale connection" +
                        " and retrying update.");
            // Any SQL error is taken as a stale connection and retried once, even when conn was
            // passed in by the caller.
            SQLConnectionManager.free(conn, true);   // log warning, free a possibly bad connection
            conn = SQLConnectionManager.getNewConnection(dbName);
            if (driver != null) {
                driver.dbConnection.set(conn);
            }
            s = conn.createStatement();
            try {
                return s.execute(sql);
            } catch (SQLException se2) {
                logSqlError.debug("Failed to execute update: "+sql+", SQL error: "+se2.getMessage());
                throw se2;
            }
        } finally {
            try { s.close(); } catch (Exception e) { }
            if (driver == null) SQLConnectionManager.free(conn); 
        }
    }

    /**
     * Return the connection this driver currently holds for this thread, or null if none
     */
    private Connection ownedDbConnection() {
        // Null when this thread has no connection yet; the static helpers then fetch and adopt
        // one.
        return dbConnection.get();
    }

    public boolean execute(String sql) throws Exception {
        return execute(sql, ownedDbConnection(), dbName, this);
    }
    public int executeUpdate(String update, DSRequest req) throws Exception {
        return update(update, null, ownedDbConnection(), dbName, this, req);
    }
    public int executeUpdate(String update, List data, DSRequest req) throws Exception {
        return update(update, data, ownedDbConnection(), dbName, this, req);
    }
    public List executeQuery(String query, DSRequest req) throws Exception {
        return executeQuery(query, null, req, null);
    }
    public List executeQuery(String query, List dataSources, DSRequest req) throws Exception {
        return executeQuery(query, dataSources, null, req, null);
    }
    public List executeQuery(String query, List dataSources, DSRequest req, DSResponse resp) throws Exception {
        return executeQuery(query, dataSources, null, req, resp);
    }
    public List executeQuery(String query, List dataSources, Map opConfig, DSRequest req, DSResponse resp) throws Exception {
        return getTransformedResults(query, ownedDbConnection(), dbName, this, dataSources, opConfig, req, resp);
    }
    public Object executeScalar(String query, DSRequest req) throws Exception {
        return getScalarResult(query, ownedDbConnection(), dbName, this, req);
    }

    /**
     * SQL limit Clause Helpers:
     * Return true iff this driver implements SQL-92 optional limit clause
     * @return boolean supports
     */
    public boolean supportsSQLLimit() { return false; }

    /**
     * Return true iff the limit clause is permitted only with an extra
     * orderBy appended to the real query.  Controlled by the "forceSort"
     * setting at the dbName or dbType level.
     * @return true iff order required when limit clause present
     */
    public boolean limitRequiresSQLOrderClause() {

        // A per-database forceSort setting overrides the per-type one; the default is false.
        Boolean dbNameLevel = config.getBoolean("sql." + dbName + ".forceSort");

        if(dbNameLevel != null){
            return dbNameLevel.booleanValue();
        }

        return config.getBoolean("sql." + dbType + ".forceSort", false);
    }

    public boolean supportsOffsetFetch() { return true; }

    public boolean supportsLimitInScalarSubqueries() { return false; }

    /**
     * Return true iff the implementation supports referencing aggregated STRING field by the column alias in the
     * ORDER BY clause.
     */
    public boolean referAggregatedFieldByAlias() { return false; }

    /**
     * Limit the passed queryString for a given fetch range
     * @param query the passed query
     * @param startRow 0 based startRow to include
     * @param endRow number of rows to fetch
     * @return new limited query
     */
    public String limitQuery(String query, long startRow, long endRow, List outputColumns, DSRequest req) throws Exception {
        return limitQuery(query, startRow, endRow, outputColumns);
    }

    public String limitQuery(String query, long startRow, long endRow, List outputColumns, DSRequest req, Map context) throws Exception {
        return limitQuery(query, startRow, endRow, outputColumns, null, null, null, context);
    }

    public String limitQuery(String query, long startRow, long endRow, List outputColumns) throws Exception {
        return limitQuery(query, startRow, endRow, outputColumns, null, null, (List) null);
    }

    public String limitQuery(String query, long startRow, long endRow, List outputColumns,
                             String orderClause, DSRequest req, List dataSources) throws Exception {
        return limitQuery(query, startRow, endRow, outputColumns, orderClause, req, dataSources, null);
    }

    public String limitQuery(String query, long startRow, long endRow, List outputColumns,
                             String orderClause, DSRequest req, List dataSources, Map context) throws Exception {
        return limitQuery(query, startRow, endRow, outputColumns, orderClause, null, req, dataSources, context);
    }

    /**
     * The base class has no paging syntax; dialect subclasses must override this before limitQuery
     * is usable.
     */
    public String limitQuery(String query, long startRow, long endRow, List outputColumns,
                             String orderClause, String computedOrderClause, DSRequest req,
                             List dataSources, Map context) throws Exception {
        throw new Exception("limitQuery not supported by '" + getDBType() + "'.  " +
                                "Implementation: " + this.getClass().getCanonicalName());
    }

    protected boolean useDistinctForGroupBy = true;
    /**
     * Produce a well-formed row count query string for the passed query elements
     * @param select            the select list of the inner query
     * @param tables            the table clause for this query
     * @param ansiJoin          the ansi join clause for this query
     * @param where             the where clause for this query
     * @param joinWhere         the join conditions expressed as a where clause for this query
     * @param group             the GROUP BY clause
     * @param groupWithAlias    set of groupBy columns used with "distinct" for summary requests
     * @param groupWhere        a clause used to filter out aggregated values
     * @param context           request context in the case it impacts the calculation of the query
     * @param useHavingClause   whether to filter aggregated values with a HAVING clause
     * @return String  well formed row count SQL
     */
    public String getRowCountQueryString(String select, String tables, String ansiJoin, String where, String joinWhere,
                                         String group, String groupWithAlias, String groupWhere,
                                         Map context, Boolean useHavingClause) {

        boolean _useDistinctForGroupBy = useDistinctForGroupBy;

        // The "$default..." strings are placeholders meaning the clause was not supplied, so
        // equality with them means "absent".
        boolean hasGroup = !group.equals("$defaultGroupClause");
        boolean hasCustomGroup = hasGroup;
        if (!hasGroup && context != null && context.containsKey("dsRequest")) {
            DSRequest req = (DSRequest)context.get("dsRequest");
            // A summary request with no explicit GROUP BY still counts grouped rows.
            hasGroup = req.isSummary();
        }
        boolean hasGroupWhere = !groupWhere.equals("$defaultGroupWhereClause");
        // DISTINCT cannot express a HAVING-style filter, so a group-where clause forces a real
        // GROUP BY subquery.
        if (hasGroupWhere) {
            // If there is HAVING clause, we can't use the "distinct" group clause.
            _useDistinctForGroupBy = false;
        }

        String qry = "SELECT COUNT(*) FROM ";
        if (hasGroup) {
            // Example of the distinct form: "SELECT COUNT(*) FROM (SELECT distinct a, b FROM t ...
            // ) wrk", counting distinct group keys instead of raw rows.
            if (hasCustomGroup || !_useDistinctForGroupBy) {
                qry += "(SELECT " + select + " FROM ";
            } else {
                qry += "(SELECT distinct " + groupWithAlias + " FROM ";
            }
        }
        qry += tables;

        boolean tableClauseIncludesAnsiJoins = DataTools.getBoolean(context, "tableClauseIncludesAnsiJoins", false);
        boolean emittedJoinClause = false;
        // Join text already present in tables is not appended a second time; context must be
        // non-null on this path.
        if (!tableClauseIncludesAnsiJoins && (!"$defaultAnsiJoinClause".equals(ansiJoin) || context.get("defaultAnsiJoinClause") != null)
            ) {
            qry += ansiJoin;
            emittedJoinClause = true;
        }


        boolean emittedWhere = false;
        // A defaultWhereClause that is the always-true clause does not add a WHERE.
        if (!where.equals("$defaultWhereClause") || context.get("defaultWhereClause") != null
            && !SQLWhereClause.isDefaultPositiveClause(context.get("defaultWhereClause"))) {
            qry += " WHERE " + where;
            emittedWhere = true;
        }
        // Join-where conditions are skipped when an ANSI join was emitted, since the join already
        // holds them.
        if (!emittedJoinClause && (!"$defaultJoinWhereClause".equals(joinWhere) || context.get("defaultJoinWhereClause") != null
            && !"".equals(context.get("defaultJoinWhereClause")))) {
            if (!emittedWhere) {
                qry += " WHERE " + joinWhere;
            } else {
                qry += " AND " + joinWhere;
            }
        }



        if (hasGroup) {
            if (!hasCustomGroup && _useDistinctForGroupBy) {
                qry += " ) wrk";
            } else if (!Boolean.TRUE.equals(useHavingClause) && !useHavingClause()) {
                qry += " GROUP BY " + group + ") wrk";
                if (hasGroupWhere) {
                    qry += " WHERE " + groupWhere;
                }
            } else {
                // filter aggregated values with HAVING inside the derived table
                qry += " GROUP BY " + group;
                if (hasGroupWhere) {
                    qry += " HAVING " + groupWhere;
                }
                qry += ") wrk";
            }
        }

        return qry;

    }

    /**
     * Return true iff this DB implements REPLACE natively.
     * @return true iff native REPLACE support exists
     */
    public abstract boolean supportsNativeReplace();

    /**
     * Transform the passed order 'statement', remapping the columns
     * as required.
     * @param order One or more columns to sortByColumn
     * @param remapTable a remapfile or an empty Map if no transform required
     * @return sortByColumn SQL clause
     */
    public String sortBy(Object order, Map remapTable, Map valueMaps) {
        // Null or an empty list gives "", so callers can append the result without checks.
        if (order == null) return "";
        List orderList;
        if (order instanceof String)
            orderList = DataTools.makeList(order);
        else
            orderList = (List) order;
        if (orderList.size() == 0) return "";


        if (remapTable == null) remapTable = EMPTY_REMAP;

        String clause = " ORDER BY ";
        for (Iterator e = orderList.iterator(); e.hasNext(); ) {
            String orderColumn;
            orderColumn = (String) e.next();

            boolean descending = false;
            // A leading "-" means descending, e.g. ["-name", "id"] gives " ORDER BY name DESC,
            // id".
            if (orderColumn.startsWith("-")) {
                orderColumn = orderColumn.substring(1);
                descending = true;
            }

            // valueMaps must be non-null; a missing entry for a column gives a null valueMap for
            // that column.
            Map valueMap = (Map) valueMaps.get(orderColumn);

            // if there's no remapping for this column, just leave the original orderColumn
            String remappedName = (String) remapTable.get(orderColumn);
            if (remappedName != null) {
                orderColumn = remappedName;
            }
            // The remapped name is escaped here, so remap values must be bare column names.
            orderColumn = escapeColumnName(orderColumn);

            clause +=
                getExpressionForSortBy(orderColumn, valueMap, null) +
                    (descending ? " DESC" : "");
            if (e.hasNext()) clause += ", ";
        }

        return clause;
    }

    protected abstract String getExpressionForSortBy(String escapedColumn, Map  valueMap, DSRequest request);

    // This hack-ish ThreadLocal is provided as a way for one request to get a SQL order by clause
    // optimized for cross-database sorts
    public static final ThreadLocal<Boolean> forceCrossDBSort = new ThreadLocal<Boolean>();

    /**
     * The per-thread flag, when TRUE, overrides the per-database setting for just this thread's
     * requests.
     */
    protected boolean shouldUseCrossDBSort() {
        return Boolean.TRUE.equals(forceCrossDBSort.get()) ? true :
                _sqlConfig.getBoolean("useCrossDatabaseSortBehavior", false);
    }

    /**
     * Build the first (conditional CASE) layer of a sort expression based on
     * a valueMap that has display values but we want to sort on their
     * data values
     *
     * @param column
     * @param valueMap
     * @return A <code>String</code> value
     */
    protected String buildDisplayStringSortExpression(String column, Map valueMap, DSRequest request, String elseClause) {
        // Example: valueMap {"1":"Low","2":"High"} on column pri gives "CASE pri WHEN 1 THEN 'Low'
        // WHEN 2 THEN 'High' END" for an integer field.
        String expr = "CASE " + column;

        Iterator e = valueMap.keySet().iterator();
        while (e.hasNext()) {
            String rawValue = (String) e.next();
            String actualValue = transformActualValueForSort(rawValue, column, request);
            String displayValue = getLocalizedDisplayValue(valueMap.get(rawValue), request);
            displayValue = escapeValue(displayValue);
            expr += " WHEN " + actualValue + " THEN " + displayValue;
        }
        if(elseClause != null) {
            expr += " ELSE " + elseClause;
        }

        expr += " END";

        return expr;
    }

    /**
     * Ranks stored values by display text so sorting on the rank matches alphabetical display
     * order.
     */
    protected String buildSortedRankExpression(String column, Map valueMap, DSRequest request) {
        List<String[]> pairs = new java.util.ArrayList<String[]>();
        Iterator e = valueMap.keySet().iterator();
        while (e.hasNext()) {
            String rawValue = (String) e.next();
            String actualValue = transformActualValueForSort(rawValue, column, request);
            String displayValue = getLocalizedDisplayValue(valueMap.get(rawValue), request);
            pairs.add(new String[]{actualValue, displayValue});
        }
        // Display values are compared with String.compareTo, which is case-sensitive, and a null
        // display value throws here.
        pairs.sort((a, b) -> a[1].compareTo(b[1]));

        String expr = "CASE " + column;
        for (int i = 0; i < pairs.size(); i++) {
            // Example: {"A":"Zebra","B":"Apple"} gives "CASE col WHEN 'B' THEN 0 WHEN 'A' THEN 1
            // ELSE 2 END", so unmapped values sort last.
            expr += " WHEN " + pairs.get(i)[0] + " THEN " + i;
        }
        expr += " ELSE " + pairs.size() + " END";

        return expr;
    }

    protected String getExpressionForSortBy(String column, Map valueMap, String functionName, DSRequest request) {
        String expr = getExpressionForSortBy(column, valueMap, request);

        if(functionName != null && !"".equals(functionName.trim())) {
            expr = functionName + "(" + expr + ")";
        }

        return expr;
    }

    protected String getLocalizedDisplayValue(Object displayValue, DSRequest request) {

        if(displayValue instanceof LocaleMessage) {
            // A request with no context falls back to the server default locale, with a warning.
            if (request != null && request.context == null) {
                log.warn("Passed a DSRequest with no context, so we cannot discover the client locale.  "
                             + "Using the server default locale");
            }
            Locale locale = request != null && request.context != null ? request.context.getLocale() : Locale.getDefault();
            return ((LocaleMessage) displayValue).getMessage(locale);
        } else {
            return displayValue == null ? null : displayValue.toString();
        }
    }

    /**
     * Returns the SQL literal to compare the column with: numbers bare, booleans in the field's
     * storage form, anything else single-quoted without escaping.
     */
    protected String transformActualValueForSort(String value, String column, DSRequest req) {
        String quotedValue = "'"+value+"'";
        com.belvenix.datasource.DataSource ds = null;

        // grab the DS
        try {
            ds = req.getDataSource();
        } catch (Exception e) {
            // no valid dataSource - fall back to the quoted value
            log.warn("Caught Exception while trying to derive DSField for column " + column +
                ". Continuing without checking for the special combination of a boolean field with a declared " +
                "sqlStorageStrategy and a valueMap", e);
            return quotedValue;
        }
        if (ds == null) {
            return quotedValue;
        }

        // in the case of a relation, the column will be fully qualified, in which case we
        // need just the column portion.
        if (column.indexOf('.') != -1) {
            // Relation columns arrive as "table.column"; only the part after the last dot is
            // looked up as a field.
            String[] elements = column.split("\\.");
            column = elements[elements.length - 1];
        }

        String fieldName = ds.native2DSFieldMap() == null
            ? column
            : (String)ds.native2DSFieldMap().get(column);

        DSField field = ds.getField(fieldName);

        if (field == null) {
            return quotedValue;
        }

        String simpleBaseType = ds.getSimpleBaseType(field.getType());
        if ("integer".equals(simpleBaseType) || "float".equals(simpleBaseType)) {
            // only Long and Double values are used unquoted - anything else gets the quoted value
            try {
                // "42" and "4.5" stay bare; "abc" on a numeric field falls back to the quoted
                // form.
                Long.parseLong(value);
                return value;
            } catch(NumberFormatException ignored) {
                try {
                    Double.parseDouble(value);
                    return value;
                } catch(NumberFormatException ignored2){}
            }

            // at this point, we give up on the idea that this is an actual number
            return quotedValue;
        } else if (!"boolean".equals(simpleBaseType)) {
            return quotedValue;
        }
        
        // make sure the field has a sqlStorageStrategy
        if ( field.get( "sqlStorageStrategy" ) == null ) {
        	return quotedValue;
        }
        
        String sqlStorageStrategy = (String) field.get( "sqlStorageStrategy" );
        // substitute the stored values for true and false
        String t = "'true'", f = "'false'";
        switch(sqlStorageStrategy) {
        case "string":
            // use the string values for true and false provided in the field def, quoted
            t = (String) field.get( "sqlTrueValue" );
            if(t != null) t = "'" + t + "'";
            
            f = (String) field.get( "sqlFalseValue" );
            if(f != null) f = "'" + f + "'";
            break;
        case "singleChar":
            // use the first char of the values provided in the field def, quoted
            t = (String) field.get( "sqlTrueValue" );
            // Only the first character is used, e.g. sqlTrueValue "Yes" becomes 'Y'.
            if(t != null) t = t.substring(0, 1);
            if(t != null) t = "'" + t + "'";
            
            f = (String) field.get( "sqlFalseValue" );
            if(f != null) f = f.substring(0, 1);
            if(f != null) f = "'" + f + "'";
            break;
        case "singleChar10":
            t = "'1'"; f = "'0'";
            break;
        case "singleCharYN":
            t = "'Y'"; f = "'N'";
            break;
        case "singleCharTF":
            t = "'T'"; f = "'F'";
            break;
        case "integer":
        case "number":
            t = "1"; f = "0";
            break;
        default:
            break;
        }
        
        // return the appropriate (quoted) value
        return Boolean.FALSE.equals(value) || "false".equals(value) ? f : t;
    }

    /**
     * Extract just the associated column being inserted / updated in a given SQL
     * statement, and fetch the last value.
     * @param valueParams
     * @return sequenceNameFieldName
     */

    public abstract Map fetchLastPrimaryKeys(Map valueParams, List sequenceNames, SQLDataSource ds, DSRequest req)
            throws Exception;

    protected Map jdbcPKs = new HashMap();
    public Map getJdbcPKs() {
        return jdbcPKs;
    }

    /**
     * Save primary key values obtained via the JDBC driver before the PreparedStatement closes
     */
    public void saveGeneratedKeys(Statement s, DSRequest req) throws Exception {
        // Cleared first so keys from a previous add are never reported for this one.
        jdbcPKs.clear();

        // only relevant in JDBC_DRIVER sequence mode
        if (getLastSequenceMode() != SQLDataSource.SequenceMode.JDBC_DRIVER) {
            log.debug("SequenceMode is not JDBC_DRIVER, skipping search for generated values");
            return;
        }

        // A driver without getGeneratedKeys support only gets a warning; keys are then left empty.
        if (!supportsGetGeneratedKeys(s.getConnection(), req.getDataSource())) {
            logGeneratedKeysWarning(req.getDataSource());
            return;
        }

        if (!(req.getDataSource() instanceof SQLDataSource)) {
            // we only support SQLDataSources here
            return;
        }

        SQLDataSource ds = (SQLDataSource) req.getDataSource();

        // verify that we have sequence fields to deal with
        List<String> pkNames = ds.getPrimaryKeys();
        List<String> fieldNames = ds._getFieldNames();
        boolean proceed = false;
        for (Iterator<String> fieldIterator = fieldNames.iterator(); fieldIterator.hasNext(); ) {
            String fieldName = fieldIterator.next();
            DSField field = ds.getField(fieldName);
            if (field != null && ("sequence".equals(field.getType()) || (pkNames.contains(fieldName) &&
                                    field.getBoolean("autoGenerated", false) == true))) {
                proceed = true;
                break;
            }
        }
        if (!proceed) {
            log.debug("DataSource " + ds.getName() + " has no sequence fields and no primaryKeys where 'autoGenerated'"
                + " is true.  Skipping search for generated values");
            return;
        }

        // build up parallel sequences here for fast lookup later
        Map<String, String> sequences = new LinkedHashMap();
        List sequenceList = new ArrayList();
        List<String> sequenceFieldList = new ArrayList(); // All of these types are "sequence"
        List<String> seqOrGenFieldList = new ArrayList(); // All of these types are "sequence"
                                                          // OR autoGenerated:True primaryKeys
        int count = 0;
        int seqCount = 0;
        for (Iterator pkIterator = pkNames.iterator(); pkIterator.hasNext();) {
            DSField pk = ds.getField((String) pkIterator.next());
            if ("sequence".equals(pk.getType()) || pk.getBoolean("autoGenerated", false) == true) {
                // Keyed by lower-cased column name because drivers differ in the case of
                // generated-key column labels.
                sequences.put(ds.getColumnName(pk.getName()).toLowerCase(), ds.getColumnName(pk.getName()));
                sequenceList.add(ds.getColumnName(pk.getName()));
                seqOrGenFieldList.add(pk.getName());
                count++;
                if ("sequence".equals(pk.getType())) {
                    seqCount++;
                    sequenceFieldList.add(pk.getName());
                }
            }
        }

        // verify that we don't have too many sequence fields to retrieve
        if (seqCount > maxAllowedSequenceColumns()) {
            log.warn("DataSource " + ds.getName() + " can have a maximum of " + maxAllowedSequenceColumns() +
                " sequence fields, but it actually has " + seqCount + ": " + sequenceFieldList + ". Cannot continue.");
            return;
        }

        log.debug("Found " + count + " sequence(s)/autoGenerated PK field(s): " + seqOrGenFieldList);

        ResultSet rs = null;

        // get the generated values; if a ROWID comes back instead, the sequence values are
        // fetched with a ROWID query
        rs = s.getGeneratedKeys();
        if (rs == null) {
            return;
        }
        
        // optionally transform generated values to the type returned by a fetch
        Map<String, Class> returnTypes = null;
        if (config.getBoolean(TRANSFORM_GENERATED_KEYS_TO_FETCH_TYPE, false)) {
            returnTypes = ds.getGeneratedKeyTypes(seqOrGenFieldList, req);
        }

        // With one key the first column is used whatever its label, which covers drivers that name
        // it differently, e.g. GENERATED_KEY.
        if (count == 1) {
            // If just a single field, avoid translating column names and just take
            // the first column of the generated keys resultset
            if (rs.next()) {
                DSField field = ds.getField(seqOrGenFieldList.get(0));
                String columnName = ds.getColumnName(field.getName());
                Object generated = (Object) rs.getObject(1);
                if ( generated != null ) {
                    // Some drivers return a ROWID instead of the key, so the real values are
                    // fetched with a follow-up query on that ROWID.
                    if (generated instanceof RowId || "oracle.sql.ROWID".equals(generated.getClass().getName()))  {
                        // query for the actual sequence values using the ROWID
                        Map localPks = fetchSequenceValues(seqOrGenFieldList, req, rs.getString(1));
                        jdbcPKs = mapColumnsToFields(localPks, ds);
                        log.debug("Discovered zero or one generated key via JDBC: " + jdbcPKs);
                        req.setAttribute("_jdbcGeneratedKeys", true);
                    } else {
                        // the driver gave us a generated value, apply any needed transformation to it
                        String baseType = ds.getSimpleBaseType(field.getType());
                        if ("integer".equals(baseType)) {
                            Class klass = getTransformClassForSequence(baseType, field, returnTypes);
                            if ( klass != null ) {
                                Object transformed = null;
                                try {
                                    // Adaptation failures are logged and the raw driver value is
                                    // kept, so a key is always recorded.
                                    transformed = adaptGeneratedValue(generated, klass);
                                } catch (Exception e) {
                                    log.warn("Caught exception when adapting a generated sequence value for field '"
                                        + field.getName() + "' of DataSource '" + ds.getName() + "' to type " +
                                        klass, e);
                                }
                                // if the value couldn't be adapted, fall back to the returned value
                                if (transformed != null) {
                                    jdbcPKs.put(columnName, transformed);
                                } else {
                                    jdbcPKs.put(columnName, generated);
                                }
                            } else {
                                log.warn("server.properties flag 'sql.transformGeneratedKeys' is false, " +
                                    "not transforming sequence value");
                                jdbcPKs.put(columnName, generated);
                            }
                        } else if ("date".equals(baseType) || "datetime".equals(baseType)) {
                            // generated date values (e.g. "current_timestamp")
                            Date pkValue = generated instanceof java.util.Date ? (java.util.Date) generated : rs.getDate(1);
                            jdbcPKs.put(columnName, pkValue);
                        } else if ("boolean".equals(baseType)) {
                            // some drivers return non-Boolean values for boolean fields -
                            // switch it over to a real boolean
                            boolean pkValue =
                                    generated instanceof java.lang.Boolean
                                    ? ((java.lang.Boolean)generated).booleanValue()
                                    : rs.getBoolean(1);
                            jdbcPKs.put(columnName, pkValue);
                        } else {
                            // Every other case - use toString
                            jdbcPKs.put(columnName, generated.toString());
                        }

                        // Converts column-name keys to field names; columns without a mapping end
                        // up under a null key.
                        jdbcPKs = mapColumnsToFields(jdbcPKs, ds);
                        log.debug("Discovered zero or one generated key via JDBC: " + jdbcPKs);
                        req.setAttribute("_jdbcGeneratedKeys", true);
                    }
                    req.setAttribute("_jdbcGeneratedKeys", true);
                } else {
                    // edge case: met functional expectations for getGeneratedKeys, but still got a null back...
                    log.warn("getGeneratedKeys: there was a row in the metadata resultset, but it contained a null " +
                                 "value for the generated key field '" + field.getName() + "'");
                    if (log.isInfoEnabled() && seqOrGenFieldList.contains(field.getName()) &&
                                    !sequenceFieldList.contains(field.getName())) {
                        log.info("(This is because field " + field.getName() +
                                 " is a generated value, not a sequence; see the client-side documentation for the " +
                                 "DataSourceField 'autoGenerated' property");
                    }
                }
            } else {
                log.debug("No rows in metadata resultset - driver thinks there were no generated values!");
            }
        } else {
            if ( rs.next() == false ) {
                log.debug("No rows in metadata resultset - driver thinks there were no generated values!");
            } else {
                ResultSetMetaData rsmd = rs.getMetaData();

                // If more than one sequence field, iterate through all the columns looking
                // for the ones we care about, and start building values in jdbcPKs
                for (int col=0; col<rsmd.getColumnCount(); col++) {
                    Object generated = (Object) rs.getObject(col + 1);
                    if (generated != null) {
                        if (generated instanceof RowId || "oracle.sql.ROWID".equals(generated.getClass().getName())) {
                            // as above, query for the sequence values using the ROWID
                            jdbcPKs = fetchSequenceValues(seqOrGenFieldList, req, rs.getString(col + 1));
                            break;
                        } else {
                            String colName = rsmd.getColumnName(col + 1).toLowerCase();
                            if (colName != null && sequences.containsKey(colName)) {
                                jdbcPKs.put(sequences.get(colName), generated);
                            }
                        }
                    }
                }
                jdbcPKs = mapColumnsToFields(jdbcPKs, ds);
                log.debug("Discovered zero or more generated key(s) via JDBC: " + jdbcPKs);
                // Fewer keys than expected is only logged; the partial map is still used.
                if (jdbcPKs.keySet().size() < seqOrGenFieldList.size()) {
                    log.warn("getGeneratedKeys: there was a row in the metadata resultset, but it contained fewer " +
                                 "keys than we need");
                    if (log.isInfoEnabled() && (seqOrGenFieldList.size() > sequenceFieldList.size())) {
                        log.info("(This is probably because your dataSource specifies autoGenerated primaryKey fields "
                                     + (sequenceFieldList.size() == 0 ? "instead of" : "as well as")
                                     + " sequence fields; see the client-side documentation for the DataSourceField "
                                     + "'autoGenerated' property");
                    }
                }
                req.setAttribute("_jdbcGeneratedKeys", true);
            }
        }

        // Closed here, not in a finally; an exception above leaves this ResultSet to the
        // statement's close.
        try {
            rs.close();
        } catch (Exception e) {
        }

    }

    protected Class getTransformClassForSequence(String baseType, DSField field,
                                                        Map<String, Class> returnTypes) throws Exception {
        Class klass = null;
        // First try the javaClass declared on the field, then the discovered "fetch type",
        // then the defaults from server.properties.
        if (field.getString("javaClass") != null) {
            log.debug("Transforming sequence value to declared javaClass " + field.getString("javaClass"));
            klass = Class.forName(field.getString("javaClass"));
        } else if (returnTypes != null) {
            log.debug("Transforming sequence value to discovered 'fetch type' " + returnTypes.get(field.getName()));
            // A field missing from returnTypes yields null, which means no transformation.
            klass = (Class) returnTypes.get(field.getName());
        } else if (config.getBoolean(TRANSFORM_GENERATED_KEYS, true)) {
            String sequenceSize = null;
            String javaClass = null;

            // check if we have the specific settings for the dbName, then the dbType
            sequenceSize = config.getString("sql." + dbName + ".defaultKeySize");
            if (sequenceSize != null) {
                log.debug("Sequence size '" + sequenceSize + "' derived at dbName level for dbName '" + dbName + "'");
            } else {
                sequenceSize = config.getString("sql." + dbType + ".defaultKeySize");
                if (sequenceSize != null) {
                    log.debug("Sequence size '" + sequenceSize + "' derived at dbType level for dbType '" + dbType +
                        "'");
                }
            }
            // if we didn't find a declared size, assume large as the default
            if (sequenceSize == null) {
                sequenceSize = "large";
                log.warn("Sequence size 'large' was used because no settings were found at dbName or dbType level " +
                    "(dbName is '" + dbName + "', dbType is '" + dbType + "')");
            }
            // upcase the initial char
            sequenceSize = sequenceSize.toUpperCase().substring(0, 1) + sequenceSize.substring(1);

            // check if we have specific config for the dbName first
            javaClass = config.getString("sql." + dbName + ".javaTypeFor" + sequenceSize + "Key");
            // if not, drop back to the dbType
            if (javaClass == null) {
                javaClass = config.getString("sql." + dbType + ".javaTypeFor" + sequenceSize + "Key");
            }
            // if equally unsuccessful, just do Long and warn
            if (javaClass == null) {
                log.warn("Transfoming sequence value to java.lang.Long because no settings were found at " +
                    "dbName or dbType level (dbName is '" + dbName + "', dbType is '" + dbType + "')");
                javaClass = "java.lang.Long";
            }
            log.debug("Transforming sequence value to default '" + sequenceSize + "' type " + javaClass);
            klass = Class.forName(javaClass);

        }
        if (klass == null) {
            log.warn("server.properties flag 'sql.transformGeneratedKeys' is false, not transforming sequence value");
        }
        return klass;
    }

    protected Object adaptGeneratedValue(Object generated, Class targetClass) throws Exception {

        if (generated == null) {
            return null;
        }

        // no adaptation necessary
        if (targetClass.isAssignableFrom(generated.getClass())) {
            return generated;
        }

        // Number values are the only types supported here, built via their String constructor
        if (Number.class.isAssignableFrom(targetClass)) {
            // Only Number classes with a one-String constructor are supported, e.g. Long "42" or
            // BigInteger "42"; with no such constructor the result is null, which callers treat as
            // "keep the raw value".
            Constructor[] ctors = targetClass.getDeclaredConstructors();
            for (int i=0;i<ctors.length;i++) {
                if (ctors[i].getParameterCount() == 1) {
                    Class[] types = ctors[i].getParameterTypes();
                    if (String.class.isAssignableFrom(types[0])) {
                        String generatedAsString = generated.toString();
                        Object pkValue = ctors[i].newInstance(generatedAsString);
                        return pkValue;
                    }
                }
            }
            // we generated values, but couldn't find an appropriate constructor
            return null;
        } else {
            throw new Exception("Class '" + targetClass +
                "' is not a subclass of Number when adapting a generated sequence value");
        }
    }
    protected Object getTransformedSequenceValue(Object obj, String sequenceName, SQLDataSource ds, DSRequest req) throws Exception {
        DSField field = ds.getField(sequenceName);
        String baseType = ds.getSimpleBaseType(field.getType());
        // optionally use the type returned by a fetch for the generated key
        Map<String, Class> returnTypes = null;
        if (config.getBoolean(TRANSFORM_GENERATED_KEYS_TO_FETCH_TYPE, false)) {
            returnTypes = ds.getGeneratedKeyTypes(sequenceName, req);
        }
        Class klass = getTransformClassForSequence(baseType, field, returnTypes);
        if ( klass != null) {
            return adaptGeneratedValue(obj, klass);
        }
        // No eligible class - give up
        return null;
    }

    protected void logGeneratedKeysWarning(com.belvenix.datasource.DataSource ds) {
        log.warn(ds.getName() + ": SequenceMode is JDBC_DRIVER but the driver is not GENERATED_KEYS capable");
    }

    private Map mapColumnsToFields(Map in, SQLDataSource ds) {
        Map out = new LinkedHashMap();
        for (Iterator i = in.keySet().iterator(); i.hasNext(); ) {
            String columnName = (String) i.next();
            out.put((String)ds.native2DSFieldMap().get(columnName), in.get(columnName));
        }
        return out;
    }


    private int maxAllowedSequenceColumns() {
        // No limit is applied on sequence fields.
        return Integer.MAX_VALUE;
    }

    private Map fetchSequenceValues(List sequences, DSRequest req, String rowId) throws Exception {

        // The sub-fetch is tied to the RPCManager when there is one, else to the transaction, so
        // it shares the caller's context.
        Object o = req.getRPCManager() == null ? req.getDsTransaction() : req.getRPCManager();
        DSRequest work = new DSRequest(req.getDataSourceName(), "fetch", (DSCacheManager) o);
        work.inheritClientContext(req);
        work.setOutputs(sequences);

        // copy the request attributes to the fetch
        for (Iterator i = req.getAttributeNames(); i.hasNext(); ) {
            String key = (String) i.next();
            work.setAttribute(key, req.getAttribute(key));
        }

        // Registered as a sub-request of the add so it is tracked with the primary request.
        work.setPrimaryDSRequest(req);
        req.addSubRequest(work);

        Map values = new LinkedHashMap();

        String sql = null;
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        boolean free = false;
        try {
            sql = SQLDataSource.getSQLClause(SQLClauseType.All, work);
            // patch the where clause to select the row by ROWID
            int index = sql.indexOf("WHERE ('1'='1')");
            if (index != -1)
                sql = sql.substring(0, index) + "WHERE ROWID = '" + rowId + "'";

            DSTransaction dsTransaction = req.getDsTransaction();
            if (dsTransaction != null) {
               // Inside a transaction the transaction's connection is used so the new uncommitted
               // row is visible.
               conn = (Connection) dsTransaction.getAttribute(req.getDataSource().getTransactionObjectKey(true)); 
            }
            if (conn == null) {
                conn = ((SQLDataSource) req.getDataSource()).getConnection();
                // Only a connection obtained here is freed in the finally block.
                free = true;
            }

            stmt = conn.createStatement();
            if (SQLLogger.isDebugEnabled()) 
                SQLLogger.debug("Executing ROWID query: " + formatSQL(sql));

            rs = executeStatement(stmt, sql);
            List data = SQLTransform.toListOfMaps(rs);

            log.debug("ROWID query returned " + data.size() + " rows");
            // Anything other than exactly one row returns an empty map, so no keys are reported.
            if (data.size() != 1) {
                log.warn("ROWID query should return a single row, abandoning");
                return values;
            }
            Map record = (Map)data.get(0);
            if (record != null) {
                for (int seqIndex = 0; seqIndex < sequences.size(); seqIndex++) {
                    String key = (String) sequences.get(seqIndex);
                    Object value = record.get(key);
                    // Drivers differ in the case of returned column labels, so exact, upper and
                    // lower case are all tried.
                    if (value == null) value = record.get(key.toUpperCase());
                    if (value == null) value = record.get(key.toLowerCase());
                    if (value != null) {
                        log.debug("Setting sequence value for field " + key + " to " + value);
                        values.put(key, value);
                    } else {
                        log.debug("No value for sequence field " + key + " found in record: " + record);
                    }
                }
            }
            return values;
        } catch (SQLException se) {
            logSqlError.debug("Failed to execute query: " + sql + ", SQL error: " + se.getMessage());
            throw se;
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (SQLException e) {}
            }
            if (stmt != null) {
                try { stmt.close(); } catch (SQLException e) {}
            }
            if (free && conn != null) {
                SQLConnectionManager.free(conn);
            }
        }
    }


    /**
     * Release (free) potential cached resources like connections.
     */
    public void clearState() {
        // The sequence mode is reset too, so saveGeneratedKeys on a reused driver skips until
        // doUpdate records a new mode.
        this.freeConnection();
        this.lastSequenceMode = null;
    }

    public String escapeColumnName(Object columnName) {
        return escapeColumnName(columnName, false);
    }

    public String escapeColumnName(Object columnName, boolean forceQuoteColumnName) {
        if (columnName == null) return null;
        // Quoting applies when forced, configured per database, or set on the table; embedded
        // quotes are doubled, e.g. a"b becomes "a""b".
        return !(forceQuoteColumnName || quoteColumnNames || (table != null && table.isQuoteColumnNames()))
            ? columnName.toString()
            : openQuote() + matcher.reset(columnName.toString()).usePattern(DOUBLE_QUOTE_PATTERN).replaceAll(DOUBLE_QUOTE_ESCAPE) + closeQuote();
    }

    public abstract String escapeValue(Object value);



    public String escapeValueForFilter(Object value, String filterStyle) {
        return escapeValueForFilter(value, filterStyle, true /* quote */);
    }

    public String escapeValueForFilter(Object value, String filterStyle, boolean quote) {
        if (value == null) return null;

        if (filterStyle == null) filterStyle = "substring";

        // Example: "ab" with substring gives '%ab%', with startsWith gives 'ab%'; quote=false
        // drops the single quotes.
        String rtn = quote ? "'" : "";

        // add opening "%" wildcard (unless "startsWith")
        if (filterStyle.equals("startsWith") == false)
            rtn += "%";

        // add escaped value and closing "%"
        return rtn + escapeValueUnquoted(value, true) + (quote?"%'":"%");
    }

    public abstract String formatValue(Object name);

    /**
     * The escapeClause() can just be part of the WHERE clause.
     * @return
     */
    public String escapeClause(Object value) {
        return "";
    }
    public String escapeClause() { return escapeClause(null); }

    public abstract String escapeValueUnquoted(Object value, boolean applyDefaultLikeEscaping);
    
    public boolean shouldEscapeLikeValue(String value) {
        if ( value != null ) {
            for (String c : LIKE_VALUE_CHARS_TO_ESCAPE) {
                if (value.contains(c)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String sqlInTransform(Object value, DSField field, SQLDataSource ds) throws Exception {
        return sqlInTransform(value, field, ds, true /* addLiteralPrefix */);
    }

    public String sqlInTransform(Object value, DSField field, SQLDataSource ds, boolean addLiteralPrefix) throws Exception {
        return sqlInTransform(value, field, null, ds, addLiteralPrefix, false /* noEscape */);
    }

    public String sqlInTransform(
            Object value,
            DSField field,
            String overrideFieldType,
            SQLDataSource ds,
            boolean addLiteralPrefix,
            boolean noEscape)
            throws Exception {
        // determine the field's base types
        boolean isFloat = false;
        boolean isInteger = false;
        boolean isSequence = false;
        boolean isBoolean = false;
        boolean isTime = false;
        boolean isDate = false;
        boolean isDateTime = false;

        // Each type check is made separately and failures count as false, so an unknown type
        // leaves every flag off and the value is escaped as text.
        if (field != null || overrideFieldType != null) {
            try {
                isFloat = ds.simpleTypeInheritsFrom(overrideFieldType != null ? overrideFieldType : field.getType(),
                                "float");
            } catch (Exception e) {
            }
            try {
                isInteger = ds.simpleTypeInheritsFrom(overrideFieldType != null
                            ? overrideFieldType
                : field.getType(), "integer");
            } catch (Exception e) {
            }
            try {
                isSequence = ds.simpleTypeInheritsFrom(overrideFieldType != null
                            ? overrideFieldType
                : field.getType(), "sequence");
            } catch (Exception e) {
            }
            try {
                isBoolean = ds.simpleTypeInheritsFrom(overrideFieldType != null
                            ? overrideFieldType
                : field.getType(), "boolean");
            } catch (Exception e) {
            }
            try {
                isTime = ds.simpleTypeInheritsFrom(overrideFieldType != null
                            ? overrideFieldType
                : field.getType(), "time");
            } catch (Exception e) {
            }
            try {
                isDate = ds.simpleTypeInheritsFrom(overrideFieldType != null
                            ? overrideFieldType
                : field.getType(), "date");
            } catch (Exception e) {
            }
            try {
                isDateTime = ds.simpleTypeInheritsFrom(overrideFieldType != null
                            ? overrideFieldType
                : field.getType(), "datetime");
            } catch (Exception e) {
            }
        }

        if (field != null && field.isJSON()) {
            // JSON fields are stored as their JS serialization
            value = jsTrans.toJS(value);
        } else {

            // deal with incoming GregorianCalendar/Date values, formatting them according to
            // the field's storage strategy and type
            if (value instanceof GregorianCalendar) {
                // Calendars are converted to Date so they share the date handling below.
                value = ((GregorianCalendar) value).getTime();
            }
            if (value instanceof Date) {
                if (field != null) {
                    // dates stored as numbers or text use the epoch / epochms flags or a date format
                    String sqlType = (String) field.get("sqlStorageStrategy");
                    if ("number".equals(sqlType) || "integer".equals(sqlType) || "text".equals(sqlType)) {
                        String sqlFormat = (String) field.get("sqlDateFormat");
                        // Dates stored as numbers or text default to yyyyMMdd, e.g. 2024-03-05
                        // becomes 20240305.
                        if (sqlFormat == null) sqlFormat = "yyyyMMdd";

                        if ("epoch".equalsIgnoreCase(sqlFormat)) {
                            // NB: truncation of sub-second accuracy here is intended
                            return Long.toString(((java.util.Date) value).getTime() / 1000);
                        } else if ("epochms".equalsIgnoreCase(sqlFormat)) {
                            return Long.toString(((java.util.Date) value).getTime());
                        } else {
                            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(sqlFormat);
                            String formatted = sdf.format(value);
                            return escapeValue(formatted);
                        }
                    } else if (isDateTime) {
                        long timeStamp = ((java.util.Date) value).getTime();
                        return escapeValue(formatTimestamp(timeStamp, true, ds, field));
                    } else if (isTime) {
                        return escapeValue(formatTime(((java.util.Date) value).getTime()));
                    } else if (isDate) {
                        return escapeValue(formatDate(((java.util.Date) value).getTime()));
                    }

                }
                // A Date on a field that is not typed as date, time or datetime, or with no field,
                // is written as a UTC-capable timestamp.
                long timeStamp = ((java.util.Date) value).getTime();
                return escapeValue(formatTimestamp(timeStamp, true, ds, field));
            
            } else if (isBoolean) {
                // boolean values are stored according to the field's sqlStorageStrategy
                String sqlType = (String) field.get("sqlStorageStrategy");
                if ("number".equals(sqlType) || "integer".equals(sqlType)) {
                    // Only Boolean.TRUE gives "1"; the string "true" or any other value gives "0".
                    return value.equals(Boolean.TRUE) ? "1" : "0";
                } else if (sqlType != null && sqlType.indexOf("singleChar") == 0) {
                    String val = convertSingleCharValue(sqlType, value, field);
                    // A null result from convertSingleCharValue falls through and the raw value is
                    // escaped.
                    if (val != null) return val;
                } else if (sqlType != null && sqlType.equals("string")) {
                    String t = (String) field.get( "sqlTrueValue" ), f = (String) field.get( "sqlFalseValue" );
                    // The mapped value may be null when sqlTrueValue or sqlFalseValue is unset;
                    // escapeValue then receives null.
                    value = value.equals(Boolean.TRUE) ? t : f;
                }

            } else if (isFloat || isInteger || isSequence) {

                // if native number, simply toString() them and immediately return
                if (value instanceof Number) {
                    return value.toString();

                } else {
                    // normalize numeric strings; non-numeric strings fall through to escapeValue()
                    try {
                        if (isFloat) {
                            // Numeric strings are normalised, e.g. "007" becomes "7" for integers
                            // and "1.50" becomes "1.5" for floats.
                            return new Double(value.toString()).toString();
                        } else if (isInteger) {
                            return Long.valueOf(value.toString()).toString();
                        }
                    } catch (java.lang.NumberFormatException nfe) {
                        // drop through and use String
                    }
                }
            }
        }
        // noEscape returns the raw text, so it is only for values already known to be safe SQL
        // literals.
        return noEscape ? value.toString() : escapeValue(value);

    }

    public String sqlStringComparisonRValue(String fieldName, String value, String operator,
                                               DSRequest req) {

        StringBuffer sql = new StringBuffer();
        if (req == null || !req.usePreparedStatements()) sql.append("'");

        // avoid doubling up on the "%" escape
        if (operator.equals("containsPattern")) {
            // containsPattern values may carry their own "%" at the ends; those are stripped so
            // the wildcards added below are not doubled.
            if (value.startsWith("%")) value = value.substring(1);
            if (value.endsWith("%")) value = value.substring(0, value.length()-1);
        }

        // matches both case sensitive and insensitive operator names (e.g. "iContains" / "contains")
        if (operator.contains("ndsWith") || operator.contains("tains")) {
            value = "%" + value;
        }
        if (operator.contains("rtsWith") || operator.contains("tains")) {
            value = value + "%";
        }

        // With prepared statements the value is registered as a parameter and no quotes are added
        // around the placeholder.
        sql.append(req == null ? value : req.prepareSQLParam(fieldName, value));

        if (req == null || !req.usePreparedStatements()) sql.append("'");

        return sql.toString();
    }

    public String sqlFilterTransform(Object value, DSField field, SQLDataSource ds, String filterStyle) {
        // Called with a null value this throws here, before the null check below.
        String compare = value.toString();

        // apply the DBType's case conversion strategy
        if (caseInsensitiveStrategy() == TO_LOWERCASE || caseInsensitiveStrategy() == TO_LOWERCASE) {
            compare = compare.toLowerCase();
         } else if (caseInsensitiveStrategy() == TO_UPPERCASE) {
            compare = compare.toUpperCase();
        }

        return (value == null ? null : escapeValueForFilter(compare, filterStyle));

    }

    protected String formatTimestamp(long millis, boolean convertToUTC, SQLDataSource ds, DSField field) throws Exception {
        if (convertToUTC && (ds == null || ds.shouldUseUTCDateTimes())) {
            // Milliseconds are written only when the field asks for them and the database supports
            // them, e.g. "2024-01-02 03:04:05.678".
            if (field != null && field.shouldStoreMilliseconds() && supportsMilliseconds()) {
                return getUTCDateTimeMsFormatter().format(new java.sql.Timestamp(millis));
            } else {
                return getUTCDateTimeFormatter().format(new java.sql.Timestamp(millis));
            }
        } else {
            if (field != null && field.shouldStoreMilliseconds() && supportsMilliseconds()) {
                return getLocalDateTimeMsFormatter().format(new java.sql.Timestamp(millis));
            } else {
                return getLocalDateTimeFormatter().format(new java.sql.Timestamp(millis));
            }
        }

    }
    protected String formatDate(long millis) {
        return getLogicalDateFormatter().format(new java.sql.Timestamp(millis));
    }
    protected String formatTime(long millis) {
        return getLogicalTimeFormatter().format(new java.sql.Timestamp(millis));
    }

    protected String convertSingleCharValue(String sqlType, Object columnValue, DSField field) {
        return convertSingleCharValue(sqlType, columnValue, field, true);
    }
    /**
     * The field's values are cut to one character, then the fixed strategies override them; with
     * neither value the result is null so callers can fall back.
     */
    protected String convertSingleCharValue(String sqlType, Object columnValue, DSField field, boolean quote) {
        String t = (String) field.get("sqlTrueValue");
        String f = (String) field.get("sqlFalseValue");
        if (t != null) t = t.substring(0, 1);
        if (f != null) f = f.substring(0, 1);

        if ("singleChar10".equals(sqlType)) {
            t = "1"; f = "0";
        } else if ("singleCharYN".equals(sqlType)) {
            t = "Y"; f = "N";
        } else if ("singleCharTF".equals(sqlType)) {
            t = "T"; f = "F";
        }
        if (t == null && f == null) return null;
        // A missing true or false value gives the bare SQL word null, never a quoted string.
        return Boolean.TRUE.equals(DataTools.asBoolean(columnValue)) ?
               (t == null ? "null" : (quote ? "'" : "") + t + (quote ? "'" : "")) :
               (f == null ? "null" : (quote ? "'" : "") + f + (quote ? "'" : ""));
    }


    public abstract String sqlOutTransform(String columnName, String remapName, String tableName) throws Exception;

    public String sqlOutTransform(String columnName, String remapName) throws Exception {
        return sqlOutTransform(columnName, remapName, null);
    }

    public String sqlOutTransform(String columnName) throws Exception {
        return sqlOutTransform(columnName, null, null);
    }

    public String sqlOutTransform(String columnName, String remapName, String tableName, String functionName) throws Exception {
        return sqlOutTransform(columnName, remapName, tableName, functionName, null);
    }

    public String sqlOutTransform(String columnName, String remapName, String tableName, String functionName, Map functionParams) throws Exception {
        return sqlOutTransform(columnName, remapName, tableName, functionName, functionParams, null);
    }

    public String sqlOutTransform(String columnName, String remapName, String tableName, String functionName, Map functionParams, String unionDSFType) throws Exception {
        String output = escapeColumnName(columnName);
        if (tableName != null) {
            output = tableName + "." + output;
        }

        // With a function the alias is always added, because the function call has no column name
        // of its own.
        if (functionName != null && !"".equals(functionName)) {
            output = sqlOutTransformFunction(output, functionName, functionParams);
            // If a remapping was provided, apply it
            if (remapName != null) output += " AS " + escapeColumnName(remapName);
        } else {
            // If a remapping was provided, apply it
            if (remapName != null && !remapName.equals(columnName))
                output += " AS " + escapeColumnName(remapName);
        }
        return output;
    }

    public static final int NO_CONVERSION = 0;
    public static final int TO_LOWERCASE = 1;
    public static final int TO_UPPERCASE = 2;



    public String sqlOutTransformFunction(String column, String functionName, Map remapTables) {
        return functionName + "(" + column + ")";
    }

    protected static final class FormulaConfig {
        final Map<String, String> replacements;
        final Pattern pattern;
        final List<String> unchanged;
        final Map<String, String> cache;
        FormulaConfig(Map<String, String> replacements) {
            this.replacements = replacements;
            this.pattern = DSFieldFormula.createPattern(replacements);
            this.unchanged = new ArrayList<>();
            final int cacheSize = 10000;
            // Access-ordered LinkedHashMap, so the least recently used formula is evicted once it
            // holds more than 10000 entries.
            cache = Collections.synchronizedMap(new LinkedHashMap<String, String>(cacheSize, 0.75f, true) {
                        @Override
                        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                                return size() > cacheSize;
                            }
                    });
        }
    }

    /**
     * Return an object capturing fixed configuration (replacements), the preferred Pattern for finding replacements
     * in expressions, and transformed results. By default returns null.  Return something other than null to enable
     * Formula transformation on a cached basis.
     * @return
     */
    protected FormulaConfig getFormulaConfig() {
        return null;
    }

    @Override
    public String transformFormula(String formula) {
        if (formula == null) return null;

        // No cfg - we have no business transforming any strings for this DBType
        FormulaConfig cfg = getFormulaConfig();
        if (cfg == null) return formula;

        // No work to do if we already know we can't do anything with it.
        if (cfg.unchanged.contains(formula)) return formula;

        String transformed = cfg.cache.get(formula);
        if (transformed == null) {
            transformed = DSFieldFormula.transformFormula(formula, cfg.pattern, cfg.replacements);
        }
        // Cache hits are put back, which refreshes their position in the access order.
        if (transformed != null) {
            cfg.cache.put(formula, transformed);
            return transformed;
        }

        // remember that this formula needs no transformation
        cfg.unchanged.add(formula);

        return formula;
    }

    private Boolean useHavingClause = null;
    public boolean useHavingClause() {
        if (useHavingClause == null) {
            // Read once per driver instance; a missing property means true.
            useHavingClause = DataTools.asBoolean(Config.getProperty("sql." + dbName + ".useHavingClause"), true);
        }
        return useHavingClause;
    }

    /**
      * Maximum set size; 0 by default
      * @return maximum set size value as an integer
      */
    public int getMaximumSetSize() {
        return 0;
    }

    /**
      * Return the next value of the named sequence as a String.
      */
    public abstract String getNextSequenceValue(String sequenceName, SQLDataSource ds) throws Exception;

    /**
     * Return the single row in the passed List; throws if the List does not
     * contain exactly one row.
     * @param rows
     * @return single Map row from result set
     * @throws Exception
     */
    public Map forceSingleRow(List rows) throws Exception {
        if ( rows == null ) {
            throw new Exception("forceSingleRow() got null value");
        }
        // Exactly one row is required; empty and multi-row results both throw, giving the count in
        // the message.
        if (rows.size() == 0 || rows.size() > 1)
            throw new Exception("forceSingleRow() got " + rows.size() + " results");
        return (Map) rows.get(0);
    }

    /**
     * Certain driver implementations have broken cursor APIs - return
     * true if this is the case for this database.
     * @return true if this is the case for this database.
     */
    public boolean hasBrokenCursorAPIs() {
        return databaseConfig.getBoolean("brokenCursorAPIs", false );
    }

    /**
     * Return the name of the sequence to execute
     * @param columnName - Name of the column
     * @param sequences - Map of sequence names for this DS
     * @param tableName - Name of the table
     * @return the sequence name, or null if there is none
     */
    public static String getSequenceName(String columnName, Map sequences, String tableName, SQLDriver driver) throws Exception {
        if (columnName == null || sequences == null || tableName == null) {
            return null;
        }
        
        String sequenceName = (String)sequences.get( columnName );
        if ( sequenceName == null ) {
            return null;
        }
        // "__default" derives the name from table and column, e.g. table orders, column id gives
        // "orders_id".
        if ( sequenceName.equals( "__default" ) ) {
            sequenceName = tableName + "_" + columnName;
            int fixedLength = columnName.length() + 1;
            // append the configured prefix and suffix, truncating the table name if too long
            if (driver !=null) {
                String pref = driver.sequencePrefix();
                String suff = driver.sequenceSuffix();
    
                sequenceName = pref + sequenceName + suff;
                fixedLength+= pref.length()+suff.length();
                int sequenceLength = sequenceName.length();
                int maxLength = driver.maxSequenceNameLength();
                // Example: prefix "", suffix "_seq", max 10: "orders_id_seq" is 13 chars and the
                // fixed part "_id_seq" is 7, so the table is cut to "ord" giving "ord_id_seq".
                if (maxLength >= 0 && sequenceLength > maxLength) {
                    // If the fixed part alone exceeds the limit, no table prefix can fit, so this
                    // throws.
                    if (fixedLength > maxLength) {
                        throw new Exception("can't create a unique sequence name for column name: '" + columnName + "' - unable to continue");
                    }
                    String truncatedTableName = tableName.substring( 0, maxLength - fixedLength );
                    sequenceName = pref + truncatedTableName + "_" + columnName + suff;
                }
            }
        }
        return sequenceName;
    }

    /**
     * Return true if actual database Sequence objects should be used with the passed
     * SQLDataSource - otherwise return false.
     */
    public boolean useActualSequenceObjects(SQLDataSource ds) {
        return false;
    }
    public boolean shouldPrefetchNextSequenceValue(SQLDataSource ds) { return false; }

    protected String getSequenceName(String columnName) throws Exception {
        return SQLDriver.getSequenceName(columnName, table.getSequences(), table.getName(), this);
    }

    protected String getSequenceName(String columnName, SQLDataSource dataSource) throws Exception {
        return SQLDriver.getSequenceName(columnName, dataSource.getSequences(), table.getName(), this);
    }

    /**
     * Return true iff this field should be searchable on this database
     * @param field
     * @return
     */
    public boolean fieldIsSearchable(DSField field) {
        String fieldType = field.getType();
        return
            !field.isBinary() &&
                !"blob".equals(fieldType) &&
                !"clob".equals(fieldType);
    }

    /**
     * Return true iff this field's value can be embedded "inline" in an SQL string on this
     * database, rather than passed as a statement parameter.
     *
     * @return true if this field is assignable "inline"
     */
    public boolean fieldAssignableInline(DSField field) {
        String fieldType = field.getType();
        return
            !field.isBinary() &&
                !"blob".equals(fieldType) &&
                !"clob".equals(fieldType) &&
                field.getBoolean("sqlValueAssignableInline", true);
    }

    public Statement createFetchStatement(Connection conn, String sql, boolean streaming, long batchSize, DSRequest req)
        throws SQLException {
        
        try {
        
            // use the parent request for SQL params, if any
            if ( req != null ) {
                // Sub-requests bind parameters from their parent, so the parent is prepared and
                // bound as well.
                DSRequest parentReq = req.getParentRequestForSQLParams();
                if ( parentReq != null ) {
                    req = parentReq;
                }
            }
            
            Statement stmt;
            if ( streaming ) {
                // If using prepared statements, prepare the query and bind the parameter values
                if ( req != null && req.usePreparedStatements() && sql != null) {
                    sql = req.prepareSQLStmt(sql);
                    stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
                            ResultSet.CONCUR_READ_ONLY);
                    setQueryParameters(stmt, req, this);                
                } else {
                    stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                }
                // set the configured streaming fetch size
                if (canSetFetchSize() && shouldSetFetchSizeForStreaming()) {
                    // The fetch size comes from the database type, defaulting to 1 row per round
                    // trip while streaming.
                    int fetchSize = config.getInt("sql." + config.getString("sql." + dbName + ".database.type") + ".streaming.fetchSize", 1);
                    stmt.setFetchSize(fetchSize);
                    // The fetch size is recorded on the request only in development mode; req must
                    // be non-null when devenv is on.
                    if (config.getBoolean("devenv", false)) {
                        req.setAttribute("_jdbcFetchSize", fetchSize);
                    }
                }
            } else {
                if ( req != null && req.usePreparedStatements() && sql != null ) {
                    sql = req.prepareSQLStmt(sql);
                    stmt = conn.prepareStatement(sql);
                    setQueryParameters(stmt, req, this);
                } else {
                    stmt = conn.createStatement();
                }
                
                // only set the fetch size when we are paging
                if (canSetFetchSize() && shouldSetFetchSize(req, batchSize)) {
                    stmt.setFetchSize((int) batchSize);
                    if (config.getBoolean("devenv", false)) {
                        req.setAttribute("_jdbcFetchSize", batchSize);
                    }
                }
            }

            return stmt;

        } catch (SQLException e) {
            // Only streaming falls back to a plain statement; non-streaming failures propagate.
            if (streaming) {
                // some drivers reject the explicit flags - back off to a default statement
                log.warn("Unable to create statement with flags: ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY.  " +
                        "Backing off to createStatement().");

                // return a default statement with default settings
                Statement stmt;
                if (req != null && req.usePreparedStatements() && sql != null) {
                    sql = req.prepareSQLStmt(sql);
                    stmt = conn.prepareStatement(sql);
                    setQueryParameters(stmt, req, this);
                } else {
                    stmt = conn.createStatement();
                }
                return stmt;
            } else {
                // if we were not streaming there is no sensible recovery
                throw e;
            }
        }
    }

    public boolean shouldSetFetchSize(DSRequest req, long batchSize) {
            boolean avoid = config.getBoolean("sql." + dbType + ".avoid.batchSize.with.limit.queries", false);
            if (req != null) {
                    // When sql.<type>.avoid.batchSize.with.limit.queries is set, a fetch size is
                    // still used for explicit batch sizes and streaming; a batch size of 0 or less
                    // never sets one.
                    return ((!avoid || req._isExplicitBatchSize() || req.shouldStreamResults()) && batchSize > 0);
            } else {
                    return (!avoid && batchSize > 0);
        }
    }

    public Statement createScrollableFetchStatement(Connection conn, String sql, long batchSize, DSRequest req)
            throws SQLException {

        try {
            // use the parent request for SQL params, if any
            if ( req != null ) {
                DSRequest parentReq = req.getParentRequestForSQLParams();
                if ( parentReq != null ) {
                    req = parentReq;
                }
            }

            Statement stmt;
            if ( req != null && req.usePreparedStatements() && sql != null) {
                sql = req.prepareSQLStmt(sql);
                // Scrollable, read-only results let callers move to a start row.
                stmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
                setQueryParameters(stmt, req, this);
            } else {
                stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            }
            
            // only set the fetch size when we are paging
            if (canSetFetchSize() && shouldSetFetchSize(req, batchSize)) {
                stmt.setFetchSize((int) batchSize);
            } 

            return stmt;
            
        } catch (SQLException e) {
            
            // some drivers reject the explicit flags - back off to a default statement
            log.warn("Unable to create statement with flags: ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY.  " +
                    "Backing off to createStatement()");

            // return a default statement with default settings
            return ((req != null && req.usePreparedStatements() && sql != null) 
                ? prepareAndBind(conn, sql, req) : conn.createStatement());
        }
    }

    private PreparedStatement prepareAndBind(Connection conn, String sql, DSRequest req) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        setQueryParameters(stmt, req, this);
        return stmt;
    }

    /**
     * Whether to set the fetch size on streaming statements
     * @return
     */
    public boolean shouldSetFetchSizeForStreaming() {
        return true;
    }

    /**
     * Whether this driver allows setting the fetch size at all
     * @return
     */
    public boolean canSetFetchSize() {
        return true;
    }

    /**
     * When prepared statements are in use, convert the value to a type suitable for a
     * statement parameter and register it with the request; otherwise return stringValue unchanged.
     * @param field       The dsField, whose name is used to register the parameter
     * @param value       The value to prepare
     * @return            Transformed value
     */
    public String prepareSQLParam(DSRequest req, com.belvenix.datasource.DataSource ds, DSField field, Object value, String stringValue) {
        if (req != null && req.usePreparedStatements()) {
            // Only non-null values with a field are converted; everything else is registered
            // unchanged.
            if ( ds != null && field != null && value != null ) {
                // grab possible modifier flags
                boolean isBoolean = false;
                boolean isTime = false;
                boolean isDate = false;
                boolean isDateTime = false;
                try {
                    isBoolean = ds.simpleTypeInheritsFrom(field.getType(), "boolean");
                } catch(Exception e) {}
                try {
                    isTime = ds.simpleTypeInheritsFrom(field.getType(), "time");
                } catch(Exception e) {}
                try {
                    isDate = ds.simpleTypeInheritsFrom(field.getType(), "date");
                } catch(Exception e) {}
                try {
                    isDateTime = ds.simpleTypeInheritsFrom(field.getType(), "datetime");
                } catch(Exception e) {}

                if ( value instanceof Date ) {
                    String sqlType = (String) field.get("sqlStorageStrategy");
                    if ( "number".equals(sqlType) || "integer".equals(sqlType) || "text".equals(sqlType)) {
                        String sqlFormat = (String) field.get("sqlDateFormat");
                        if ( sqlFormat == null )
                            sqlFormat = "yyyyMMdd";
                        if ( "epoch".equalsIgnoreCase(sqlFormat) ) {
                            // NB: truncation here is intended
                            value = ((java.util.Date)value).getTime() / 1000;
                            if ( "text".equals(sqlType) ) {
                                value = value.toString();
                            }
                        } else if ( "epochms".equalsIgnoreCase(sqlFormat) ) {
                            value = ((java.util.Date)value).getTime();
                            if ( "text".equals(sqlType) ) {
                                value = value.toString();
                            }
                        } else {
                            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat( sqlFormat );
                            value = sdf.format( value );
                        }
                    } else if (isDateTime) {
                        value = new Timestamp(((java.util.Date)value).getTime());
                    } else if (isTime) {
                        value = new Time(((java.util.Date)value).getTime());
                    } else if (isDate) {
                        value = new java.sql.Date(((java.util.Date)value).getTime());
                    }
                } else if ( isBoolean ) {
                    // boolean values are stored according to the field's sqlStorageStrategy
                    String sqlType = (String) field.get("sqlStorageStrategy");
                    if ( "number".equals(sqlType) || "integer".equals(sqlType) ) {
                        value = value.equals(Boolean.TRUE);
                    } else if (sqlType != null && sqlType.indexOf("singleChar") == 0) {
                        value = convertSingleCharValue(sqlType, value, field, false);
                    } else if (sqlType != null && sqlType.equals("string")) {
                        String t = (String) field.get( "sqlTrueValue" ), f = (String) field.get( "sqlFalseValue" );
                        value = value.equals(Boolean.TRUE) ? t : f;
                    } else {
                        value = value.equals(Boolean.TRUE) ? "true" : "false";
                    }
                }
            }
            // Registers the parameter on the request; the returned string is what the SQL text
            // gets in place of the value.
            return req.prepareSQLParam(field != null ? field.getName() : "value", value, value == null ? null : value.toString());
        }
        return stringValue;
    }

    /**
     * Bind the request's prepared SQL parameters to the statement
     */
    public void setQueryParameters(Statement s, DSRequest req) {
        setQueryParameters(s, req, this);
    }

    public static void setQueryParameters(Statement s, DSRequest req, SQLDriver driver) {
        // Plain statements and calls without a request are left alone.
        if (s instanceof PreparedStatement && req != null) {
            PreparedStatement ps = (PreparedStatement) s;
            
            // use the parent request for SQL params, if any
            DSRequest parentReq = req.getParentRequestForSQLParams();
            if (parentReq != null) {
                req = parentReq;
            }
            
            // get field params 
            LinkedList params = req.getPreparedSQLParams();
            if (params != null && !params.isEmpty()) {
                try {
                    int count = params.size();
                    for (int i=0; i<count; i++) {
                        // JDBC positions are 1-based, so the list must be in placeholder order.
                        int pos = i + 1;
                        Object o = params.get(i);
                        
                        if (o instanceof String) {
                            ps.setString(pos, (String) o);
                        } else if (o instanceof Boolean) {
                            ps.setBoolean(pos, (Boolean) o);
                        } else if (o instanceof Byte) {
                            ps.setByte(pos, (Byte) o);
                        } else if (o instanceof Short) {
                            ps.setShort(pos, (Short) o);
                        } else if (o instanceof Integer) {
                            ps.setInt(pos, (Integer) o);
                        } else if (o instanceof Long) {
                                ps.setLong(pos, (Long) o);
                        } else if (o instanceof java.math.BigInteger) {
                            // BigInteger has no JDBC setter of its own, so it is bound as a
                            // BigDecimal.
                            ps.setBigDecimal(pos, new java.math.BigDecimal((java.math.BigInteger) o));
                        } else if (o instanceof Float) {
                            ps.setFloat(pos, (Float) o);
                        } else if (o instanceof Double) {
                            ps.setDouble(pos, (Double) o);
                        } else if (o instanceof java.math.BigDecimal) {
                            ps.setBigDecimal(pos, (java.math.BigDecimal) o);
    
                        } else if (o instanceof java.sql.Date) {
                            ps.setDate(pos, (java.sql.Date) o);
                        } else if (o instanceof java.sql.Timestamp) {
                            ps.setTimestamp(pos, (java.sql.Timestamp) o);
                        } else if (o instanceof java.sql.Time) {
                            ps.setTime(pos, (java.sql.Time) o);
                        } else if (o instanceof ISCDate || o instanceof java.util.Date) {
                            // Any other Date, including ISCDate, is bound as a date only, so its
                            // time part is not kept.
                            ps.setDate(pos, (java.sql.Date) DataTools.castValue(o, java.sql.Date.class));

                        } else if (o instanceof InputStream) {
                            if (driver.supportsBinaryStreams()) {
                                ps.setBinaryStream(pos, (InputStream) o);
                            } else {
                                ps.setBytes(pos, DataTools.streamToByteArray((InputStream) o));
                            }
                        } else if (o instanceof Reader) {
                                ps.setCharacterStream(pos, (Reader) o);
                        } else if (o instanceof StringBuffer) {
                            StringBuffer sb = (StringBuffer) o;
                            ps.setCharacterStream(pos, new StringReader(sb.toString()), sb.length());
                            
                        } else if (o == null) {
                                // bind nulls as untyped String parameters if the driver allows it
                                if (driver.shouldParameterizeNullValues(false)) {
                                ps.setString(pos, (String) null);
                                }
                            
                        // finally, fall back to binding the value as a String
                        } else {
                            log.warn("PreparedStatement parameter type is not supported: " + 
                                o.getClass().getName() + ", setting as String.");
                            ps.setString(pos, o.toString());
                        }
                    }
                } catch ( Exception se ) {
                    // Binding errors are logged, not thrown, and the statement is closed, so the
                    // caller only sees the failure when it executes.
                    log.warn("Failed to set PreparedStatement parameters with exception: " + se);
                    if (s != null) {
                        try {
                            s.close();
                        } catch (Exception e) {
                        }
                    }
                } finally {
                    // always clear out the request-bound parameters so they are
                    // not reused by subsequent statements
                    req.clearPreparedSQLParams();
                }
            }
        } //else statement is not prepared, or we have no explicit request to process parameters
    }

    public static ResultSet executeStatement(Statement s, String query) throws SQLException {
        ResultSet rs;
        // A prepared statement already holds its SQL, so the query text is used only for plain
        // statements.
        if (s instanceof PreparedStatement) {
            rs = ((PreparedStatement) s).executeQuery();
        } else {
            rs = s.executeQuery(query);
        }
        return rs;
    }

    /**
     * Hook for applying additional transforms to field values; returns the value unchanged by default
     * @param field
     * @param obj
     * @return
     */
    public Object transformFieldValue(DSField field, Object obj) {
        return obj;
    }

    public boolean shouldUseSQLDateType(DSField field) {

        String sqlType = null;
        if ( field != null ) {
            sqlType = field.getProperty("sqlStorageStrategy");
        }
        if ( field != null && sqlType != null ) {
            // explicit settings overides defaults
            return "nativeDate".equals(sqlType);
        } else {
            String defaultDateType = _sqlConfig.getString("defaultDateType");
            if ( defaultDateType != null ) {
                return defaultDateType.trim().toLowerCase().equals("date");
            }
            return false;
        }
    }

    private static Boolean _supportsGetGeneratedKeys = null;
    protected boolean supportsGetGeneratedKeys(Connection conn) throws SQLException { return supportsGetGeneratedKeys(conn, null); }
    protected boolean supportsGetGeneratedKeys(Connection conn,
                                               com.belvenix.datasource.DataSource ds)
        throws SQLException {
        // cached once from the first connection's metadata
        if (_supportsGetGeneratedKeys == null) {
            try {
                _supportsGetGeneratedKeys = conn.getMetaData().supportsGetGeneratedKeys();
            } catch (AbstractMethodError ame) {
                _supportsGetGeneratedKeys = false;
            }
        }
        return _supportsGetGeneratedKeys;
    }

    // If "readBinaryDataImmediately" is set for the dbType, binary / character data is read
    // fully into memory instead of being streamed from the driver.
    public InputStream handleInputStream(InputStream stream) throws Exception {
        // Reading fully into memory lets the value survive once the ResultSet or connection
        // closes, at the cost of holding it all in memory.
        if (config.getBoolean("sql." + getDBType() + ".readBinaryDataImmediately", false)) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            IOUtil.copyStreams(stream, os);
            return new ByteArrayInputStream(os.toByteArray());
        } else {
            return stream;
        }
    }
    public Reader handleCharacterStream(Reader reader) throws Exception {
        if (config.getBoolean("sql." + getDBType() + ".readBinaryDataImmediately", false)) {
            return new StringReader(IOUtil.readerToString(reader));
        } else {
            return reader;
        }
    }

    /*
     * Give an  adapter a chance to make changes to a Connection when it is retrieved from a JDBC driver.
     */
    public void setConnectionProperties(Connection conn) {
    }

    /**
     * Return a Timestamp read from the ResultSet on the assumption that it is stored in UTC.
     * Drivers that implement getTimestamp with a Calendar wrongly can override this.
     *
     * @param rs
     * @param index
     * @return
     * @throws java.sql.SQLException
     */
    public Timestamp getUTCTimestamp(ResultSet rs, int index) throws SQLException {
        // Reading with the shared UTC calendar treats stored values as UTC.
        return rs.getTimestamp(index, calendar);
    }

    /**
     * No-op for most implementations - this prefix is applied to literals that get embedded in strings
     * for certain vendors, so must be set per-vendor.
     *
     * @param field
     * @return String stuffed into an SQL expression just before the string representation of this value,
     *         so that strictly typed data stores get the right data type
     */
    public String getLiteralPrefix(DSField field, BasicDataSource ds) {
        return "";
    }

    /**
     * Hook for adjusting temporal values read from a ResultSet; no-op by default.
     *
     * @param obj
     * @param rs
     * @return
     */
    public Object modifyTemporalObject(Object obj, ResultSet rs, int columnIndex) throws SQLException {
        return obj;
    }

    public int caseInsensitiveStrategy() {
        return TO_LOWERCASE;
    }
    public int caseInsensitiveStrategyForRelativeComparisons() {
        return TO_LOWERCASE;
    }
    public int caseSensitiveStrategyForRelativeComparisons() {
        return NO_CONVERSION;
    }

    public String caseSensitiveEqualsPredicate() {
        return "=";
    }

    public String caseInsensitiveEqualsPredicate() {
        return "=";
    }

    public String caseSensitiveNotEqualPredicate() {
        return "<>";
    }

    /**
     * The predicate used for case insensitive LIKE comparisons.
     * 
     * @return String
     */
    public String caseInsensitiveLikePredicate() {
        return "LIKE";
    }

    /**
     * The predicate used for case sensitive LIKE comparisons.
     *
     * @return String
     */
    public String caseSensitiveLikePredicate() {
        return "LIKE";
    }

    /**
     * Default for likeIsCaseSensitive when it is not configured.
     *
     * @return boolean
     */
    protected boolean defaultLikeIsCaseSensitive() {
        return true;
    }

    /**
     * Whether LIKE is case sensitive on this database
     */
    private boolean likeIsCaseSensitive;
    public boolean likeIsCaseSensitive() {
        return likeIsCaseSensitive;
    }

    /**
     * Default alias length limit, used when "aliasLengthLimit" is not configured.
     */
    public static final int DEFAULT_ALIAS_LENGTH_LIMIT = 128;
    protected int defaultAliasLengthLimit() {
        return DEFAULT_ALIAS_LENGTH_LIMIT;
    }
    /** Maximum length of generated aliases
     */
    private int aliasLengthLimit;
    public int aliasLengthLimit() {
        return aliasLengthLimit;
    }

    public boolean optimizeCaseSensitiveCriteria() {
        return false;
    }

    public String caseSensitiveFieldPrefix() {
        return "";
    }

    public String caseSensitiveFieldSuffix() {
        return "";
    }

    public String caseSensitiveFieldPrefixForRelativeComparisons() {
        return caseSensitiveFieldPrefix();
    }
    public String caseSensitiveFieldSuffixForRelativeComparisons() {
        return caseSensitiveFieldSuffix();
    }

    /**
     * Roll up the concept of empty and null into one comparison.
     * @param fieldName
     * @param oper
     * @return
     */
    public String blankComparison(String fieldName, String oper) {
        if (fieldName == null) return null;
        // Example: isBlank on col gives "(col IS NULL OR col='')"; any other operator gives the
        // negated form.
        return "isBlank".equals(oper)
            ? "(" + fieldName + " IS NULL OR " + fieldName + "='')"
            : "(" + fieldName + " IS NOT NULL AND " + fieldName + "<>'')";

    }

    public String generateJoinClause(String escapedTo, String escapedFrom, Relation relation) throws Exception {
        // Join type 1 is treated as an outer join here; it falls back to an inner join with a
        // warning.
        if (relation.getJoinType() == 1) {
            log.warn("The relation between "+relation.getFromDataSource().getID()+" and "+
                  relation.getToDataSource().getID()+" is defined as an outer join, but outer joins are " +
                  "not yet supported on this database product ("+getDBType()+")  Falling back to a regular " +
                  "inner join.");
        }
        return escapedFrom + " = " + escapedTo;
    }

    /**
     * @return boolean - true means numeric values should be cast before LIKE comparisons
     * on this DB adapter
     */
    public boolean castNumbersBeforeLikeCompare() {
        return false;
    }

    public boolean supportsNativeConcat() {
        return false;
    }

    public boolean supportsNativeConcatDistinct() {
        return supportsNativeConcat();
    }

    public abstract String getNaturalDatabaseObjectName(String dbObjectName);

    public String sqlConcat(String... strings) {
        // Null or empty gives "", one argument is returned bare, and more are joined with " || ".
        if (strings == null || strings.length == 0) {
            return "";
        } else if (strings.length == 1) {
            return strings[0];
        }
        StringBuffer sql = new StringBuffer();
        for (String s : strings) {
            if (sql.length() > 0) {
                sql.append(" || ");
            }
            sql.append(s);
        }
        return sql.toString();
    }
    @SuppressWarnings("rawtypes")
	public String evaluateTemplate(DSRequest request, DSField field) {
        Object templateObj = field.get("template");
        String template;
        if (templateObj instanceof Map) {
            template = (String) ((Map) templateObj).get("text");
        } else {
            template = (String) templateObj;
        }
        int start = 0;
        int varIndex = template.indexOf("#{");
        List<String> args = new ArrayList<String>();
        while (varIndex >= 0) {
            String pre = template.substring(start, varIndex);
            if (!"".equals(pre)) args.add(escapeValue(pre));
            int close = template.indexOf("}", varIndex + 2);
            // A "#{" with no closing brace is kept as text; the scan goes on from just after it.
            if (close < 0) {
                log.warn("Found incomplete template variable declaration in field '" + field.getName() +
                    "' template - treating as text.");
                start = varIndex;
                varIndex = template.indexOf("#{", start + 2);
                continue;
            }
            String var = template.substring(varIndex + 2, close);
            // Whitespace-only variables are kept as literal text, as are names SQLExpressions does
            // not know.
            if ("".equals(var.trim())) {
                log.warn("Found empty template variable declaration in field '" + field.getName() +
                    "' template - treating as text.");
                start = varIndex;
                varIndex = template.indexOf("#{", close + 1);
                continue;
            }
            SQLExpression expression = SQLExpressions.getExpression(request, var.trim());
            if (expression == null) {
                log.warn("Found unknown field variable declaration in field '" + field.getName() +
                    "' template: '#{" + var + "}' - treating as text.");
                start = varIndex;
                varIndex = template.indexOf("#{", close + 1);
                continue;
            }
            List sortExpressionFields = request.getSortExpressionFields();
            // Variables listed as sort-expression fields use the sort form of their expression.
            boolean sort = sortExpressionFields != null && sortExpressionFields.contains(var.trim());
            args.add(sort ? expression.getExprForSortBy() : expression.getExpr());
            // Skips "#{", the variable and "}", e.g. "#{a}x" moves start to the "x".
            start = varIndex + 2 + var.length() + 1;
            varIndex = template.indexOf("#{", start);
        }
        String post = template.substring(start);
        if (!"".equals(post)) args.add(escapeValue(post));

        // The concatenation is cast to the field's type, so a date field template yields a DATE
        // value.
        return sqlCast(sqlConcat(args.toArray(new String[0])), field);
    }

    public String sqlCast(String result, DSField field) {
        String type = field.getType();
        if (type != null) {
            if (com.belvenix.datasource.DataSource.simpleTypeInheritsFromBuiltInType(type, "date")) {
                result = "CAST(" + result + " AS DATE)";
            } else if (com.belvenix.datasource.DataSource.simpleTypeInheritsFromBuiltInType(type, "datetime")) {
                result = "CAST(" + result + " AS DATETIME)";
            } else if (com.belvenix.datasource.DataSource.simpleTypeInheritsFromBuiltInType(type, "time")) {
                result = "CAST(" + result + " AS TIME)";
            } else if (com.belvenix.datasource.DataSource.simpleTypeInheritsFromBuiltInType(type, "integer")) {
                // Integer fields with a valueOperation are left uncast.
                if (field.get("valueOperation") == null) {
                    result = "CAST(" + result + " AS INTEGER)";
                }
            } else if (com.belvenix.datasource.DataSource.simpleTypeInheritsFromBuiltInType(type, "float")) {
                result = "CAST(" + result + " AS FLOAT)";
            } else if (field.get("formula") != null && !field.typeIsDefaulted() &&
                com.belvenix.datasource.DataSource.simpleTypeInheritsFromBuiltInType(type, "text")) {
                // text formula fields with an explicit type are cast to CHAR
                result = "CAST(" + result + " AS CHAR)";
            }
        }
        return result;
    }

    public boolean aliasRequiredForSubselect() {
        return false;
    }

    public boolean aliasForbiddenForSubselect() {
        return false;
    }

    public boolean shouldParameterizeNullValues(boolean isMultiInserting) {
        return true;
    }

    /**
     * Does DB's DATETIME field type support milliseconds (.SSS)
     * See the DSField "storeMilliseconds" property
     * @return Boolean
     */
    public boolean supportsMilliseconds() throws Exception {
        return true;
    }

    public boolean toleratesExplicitSequenceValues() throws Exception {
        return true;
    }

    /**
     * Does DB support regular expression pattern matching
     * see {@link SQLDriver#escapeRegexp(String)}, and
     * {@link SQLDriver#getExpressionForRegexp(String, String, String)}.
     * @return Boolean
     */
    public boolean supportsRegexp() throws Exception {
        return false;
    }

    public String getExpressionForRegexp(String escapedColumnOrExpression, String operator, String regexp) throws Exception {
        throw new Exception (operator + " is not supported by " + getDatabaseProductString());
    }

    public String escapeRegexp(String value) {
        if (value == null) return null;
        return "'" + escapeRegexpUnquoted(value) + "'";
    }

    public String escapeRegexpUnquoted(String value) {
        if (value == null) return null;
        // escape the quotes - use standard SQL syntax (two single-quote characters)
        return matcher.reset(value).usePattern(SINGLE_QUOTE_PATTERN).replaceAll(SINGLE_QUOTE_ESCAPE);
    }

    /**
     * Return true iff columns of the two passed types can be compared with each other on this
     * database; by default only identical types are comparable.
     *
     * @param ltype
     * @param rtype
     * @return true iff supported, false otherwise
     */
    public boolean supportsFieldComparison(String ltype, String rtype) {
        return ltype != null && ltype.equals(rtype);
    }

    public boolean supportsOracleText() {
        return false;
    }

    public boolean tableExists(String tableName) throws Exception {
        return tableExists(tableName, null/*schemaName*/);
    }

    public boolean tableExists(String tableName, String schemaName) throws Exception {
        SQLMetaData md = new SQLMetaData(getOrCreateConnection());
        return md.tableExists(
                    getNaturalDatabaseObjectName(tableName),
                    getNaturalDatabaseObjectName(schemaName));
    }

    protected String deriveDefaultSchema(String schema) throws Exception {
        // run the dummy query and read the schema name from its metadata
        Statement stmt = null;
        ResultSet rs = null;
        try {
            if (schema == null) {
                // Runs the dummy query only when no schema was given and reads the schema of its
                // first result column.
                String sql = getDummyQuery();
                stmt = getOrCreateConnection().createStatement();
                rs = executeStatement(stmt, sql);
                ResultSetMetaData rsmd = rs.getMetaData();
                schema = rsmd.getSchemaName(1);
            }
        } finally {
            if (stmt != null) stmt.close();
            if (rs != null) rs.close();
        }
        return schema;
    }

    /**
     * Return a trivial query that can be run against this database.
     * @return the query
     */
    public abstract String getDummyQuery();

    public boolean canQueryTable(String tableName, String schemaName) throws Exception {
        String sql =
            "SELECT * FROM ";
        if ( schemaName != null && !schemaName.equals("") ) {
            sql += schemaName + getQualifiedSchemaSeparator();
        }    

        // The always-false condition returns no rows, so success only shows that the table can be
        // queried.
        sql += tableName +
            " WHERE " +
            "'0'=" +
            "'1'";

        // grab a good connection
        Connection conn = getOrCreateConnection();

        // run the query to find out if the table exists
        Statement stmt = conn.createStatement();
        ResultSet rs = null;
        log.debug("Checking for table existence with query: " + sql);
        try {
            rs = executeStatement(stmt, sql);
        } catch (Exception e) {
            // Any failure, including permission errors, is reported as "does not exist".
            log.debug("Test query failed, assuming table does not exist.  Error was: " + e.getMessage());
            return false;
        } finally {
            if (stmt != null) stmt.close();
            if (rs != null) rs.close();
        }
        log.debug("Test query succeeded");
        return true;
    }

    /**
     * Default call (with no filter) - all results
     * @return
     */
    public List<String> listAvailableDatabases() throws Exception {
        return listAvailableDatabases("*");
    }

    public List<String> listAvailableDatabases(String pattern) throws Exception {
        throw new Exception("not currently supported by " + getClass().getName());
    }

    /**
     * List the configured dbNames from server.properties
     * @return List - list of strings, dbNames available in config file
     */
    public static List<String> listConfiguredDatabases() {
        List<String> dbNames = new ArrayList<String>();
        Config dbConfig = config.getSubtree("sql");
        for (Iterator i = dbConfig.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            // Database names come from keys like "mydb.database.type", giving "mydb"; each is
            // listed once.
            int index = key.indexOf(".database.type");
            if (index != -1) {
                String dbName = key.substring(0, index);
                if (!dbNames.contains(dbName)) {
                    dbNames.add(dbName);
                }
            }
        }
        return dbNames;
    }

    /**
     * A temp file name fixed when the class loads; snapshot files append ".<dbName>.<schemaName>"
     * to it.
     */
    private static String snapshotFileNamePrefix = IOUtil.threadSafeTmpFileName("/tmp/db_snapshot_sql");

    public static String getSnapshotFileName(String dbName, String schemaName) throws Exception {
        return snapshotFileNamePrefix + "." + dbName + "." + schemaName;
    }

    public static String createSnapshot(String dbName) throws Exception {
        String defaultSchemaName = config.getString("sql." + dbName +".driver.databaseName", dbName);
        String snapshotFileName = getSnapshotFileName(dbName, defaultSchemaName);
        createSnapshot(dbName, snapshotFileName);
        return snapshotFileName;
    }
    public static void createSnapshot(String dbName, String snapshotFileName) throws Exception {
        File snapshotFile = new File(snapshotFileName);
        instance(dbName).createSnapshot(new File(snapshotFileName));
    }
    public void createSnapshot(File snapshotFile) throws Exception {
        if ( config.getBoolean( "sql.snapshot.warnAndIgnoreIfUnsupported", false ) ) {
            log.warn( "create snapshot: no-op for " + this.getClass().getName() + " due to sql.snapshot.warnAndIgnoreIfUnsupported: true" );
            return;
        }
        throw new Exception("not currently supported by " + getClass().getName());
    }
       
    public static void restoreFromSnapshot(String dbName) throws Exception {
        String defaultSchemaName = config.getString("sql." + dbName +".driver.databaseName", dbName);
        String snapshotFileName = getSnapshotFileName(dbName, defaultSchemaName);
        restoreFromSnapshot(dbName, snapshotFileName);
    }

    public static void restoreFromSnapshot(String dbName, String snapshotFileName) throws Exception {
        instance(dbName).restoreFromSnapshot(new File(snapshotFileName));
    }
    public void restoreFromSnapshot(File snapshotFile) throws Exception {
        if ( config.getBoolean( "sql.snapshot.warnAndIgnoreIfUnsupported", false ) ) {
            log.warn( "restore from snapshot: no-op for " + this.getClass().getName() + " due to sql.snapshot.warnAndIgnoreIfUnsupported: true" );
            return;
        }
        throw new Exception("not currently supported by " + getClass().getName());
    }

    public static void createSandbox(String dbName, String schemaName, String sandboxName) throws Exception {
        long start = new java.util.Date().getTime();
        instance(dbName).setSchemaName(schemaName).createSandbox(sandboxName);
        long end = new java.util.Date().getTime();
        log.debug("Created sandbox for: " + dbName + " in: " + (end-start) + "ms");
    }

    public static void createSandbox(String dbName, String sandboxName) throws Exception {
        createSandbox(dbName, null, sandboxName);
    }

    public void createSandbox(String sandboxName) throws Exception {
        throw new Exception("not currently supported by " + getClass().getName());
    }

    public static void removeSandbox(String dbName, String sandboxName) throws Exception {
        instance(dbName).removeSandbox(sandboxName);
    }
    public void removeSandbox(String sandboxName) throws Exception {
        throw new Exception("not currently supported by " + getClass().getName());
    }
    
    public static boolean exists(String dbName, String schemaName) throws Exception {
        // -1 from lastModified means the schema does not exist.
        return (lastModified(dbName, schemaName) != -1);
    }
    public static long lastModified(String dbName, String schemaName) throws Exception {
        return instance(dbName).lastModified(schemaName);
    }
    public boolean exists(String sandboxName) throws Exception {
        throw new Exception("not currently supported by " + getClass().getName());
    }

    public long lastModified(String sandboxName) throws Exception {
        throw new Exception("not currently supported by " + getClass().getName());
    }

    public int getDatabaseMajorVersion() throws Exception {
        return metaData.getInt("databaseMajorVersion", -1);
    }

    public int getDatabaseMinorVersion() throws Exception {
        return metaData.getInt("databaseMinorVersion", -1);
    }

    public String getDatabaseProductName() throws Exception {
        return metaData.getString("databaseProductName");
    }

    public String getDatabaseProductVersion() throws Exception {
        return metaData.getString("databaseProductVersion");
    }

    public String getDatabaseProductString() throws Exception {
        return metaData.getString("databaseProductString");
    }

    public int getDriverMajorVersion() throws Exception {
        return metaData.getInt("driverMajorVersion", -1);
    }

    public int getDriverMinorVersion() throws Exception {
        return metaData.getInt("driverMinorVersion", -1);
    }

    public String getDriverName() throws Exception {
        return metaData.getString("driverName");
    }

    public String getDriverVersion() throws Exception {
        return metaData.getString("driverVersion");
    }

    public int getJDBCMajorVersion() throws Exception {
        return metaData.getInt("JDBCMajorVersion", -1);
    }

    public int getJDBCMinorVersion() throws Exception {
        return metaData.getInt("JDBCMinorVersion", -1);
    }

    public boolean supportsMultipleValuesClauses(SQLDataSource ds) {
        return true;
    }

    public String getMultiInsertPrelude(String multiInsertSelectList) {
        return "VALUES";
    }

    public String getMultiInsertValueSetPrelude() {
        return "(";
    }

    public String getMultiInsertValueSetCoda(boolean isLastValueSet) {
        return ")" + (isLastValueSet ? "" : ", ");
    }

    public String getMultiInsertCoda() {
        return "";
    }

    public boolean multiInsertRequiresAdditionalSelect() {
        return false;
    }

    /**
     * Return a vendor specific SQL type name when the JDBC type name does not tell the whole story.
     *
     * @param jdbcTypeName  name of the type as announced via the JDBC metadata
     * @param rsmdTypeName   name of the type as announced via the RSMD metadata
     * @return a vendor specific type or the passed jdbcTypeName (default/ no-op)
     */
    public String getDriverSpecificSQLType(String jdbcTypeName, String rsmdTypeName) {
        return jdbcTypeName;
    }

    /**
     * Optionally return an override textual column definition type specifically for CLOBs
     * @return a vendor specific type or null (if there is no special CLOB type for this vendor).
     */
    public String getClobColumnDefinition() {
        return null;
    }
    public String getSmallIntegerSQLType() {
        return "integer";
    }
    public String getLargeIntegerSQLType() {
        return "bigint";
    }

    protected boolean supportsBinaryStreams() {
        return true;
    }
    public String getAllowNullSuffix() { return ""; }


    public String getTextColumnDefinitionForLength(long length) throws Exception { return "varchar(" + length + ")"; }
    public String getFloatType() { return "float"; }
}
