/*
 * Server-side admin operations for SQL databases and DataSource import, as static methods over the
 * config and log fields inherited from BuiltinRPC. Database settings go from a client form through
 * sanitizeConfig into the persisted server config, then driver settings and pools are reset;
 * testDB and getDefinedDatabases probe a database by connecting and creating and dropping a
 * scratch table. testStart and testEnd bracket an automated test, sharing the static
 * restoreDBList, dbSnapshotFileList and globalConfigOverides: testStart records the default
 * database, snapshots databases and applies overrides, and testEnd undoes each step.
 * importDataSources runs SQLImport over DataSource names, retrying constraint-violation failures
 * once.
 */
package com.belvenix.tools;

import com.belvenix.base.Config;
import com.belvenix.base.ConfigLoader;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.naming.JNDI;
import com.belvenix.naming.JNDISearchResult;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.sql.SQLDriver;
import com.belvenix.sql.SQLMetaData;
import com.belvenix.util.DataTools;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.collections4.list.SetUniqueList;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Server-side support for managing databases and importing DataSources.
 *
 */
@SuppressWarnings({"deprecation"})
public class AdminConsole extends com.belvenix.rpc.BuiltinRPC {

    // testDBCore creates and then drops this table only to probe privileges; a copy left over from
    // an earlier run is dropped and re-created.
    private static String createTest = "CREATE TABLE isc_admin_test (foo varchar(1))";
    private static String dropTest = "DROP TABLE isc_admin_test";

    // Keeps only non-null entries whose keys start with database, interface, driver,
    // autoJoinTransactions or pool, and turns underscores into dots, e.g. driver_url becomes
    // driver.url, so client form names map back to nested config keys. A null map returns null.
    public static DataTypeMap sanitizeConfig(Map passedConfig) throws Exception {
        if (passedConfig == null) return null;

        DataTypeMap sanitizedConfig = new DataTypeMap();
        // Keys are copied and cast to String, so a non-String key throws ClassCastException.
        List keys = new ArrayList(passedConfig.keySet());

        for (Iterator i=keys.iterator();i.hasNext(); ) {
            String key = (String) i.next();
            // only copy properties we care about, not sqlInput related properties
            if (passedConfig.get(key) != null &&
                (key.startsWith("database") || key.startsWith("interface") ||
                 key.startsWith("driver")   || key.startsWith("autoJoinTransactions")||
                 key.startsWith("pool"))) {
                Object value = passedConfig.get(key);
                key = key.replace('_','.');
                sanitizedConfig.put(key,value);
            }
        }
        return sanitizedConfig;
    }

    // Persists one database's settings under sql.<dbName> in the server config file, merges them
    // into the live config and resets driver settings and both pool managers. dbName is read
    // before sanitizing because sanitizeConfig drops that key.
    public static void saveDBConfig(Map values) throws Exception {

        DataTypeMap form = new DataTypeMap(values);
        String dbName = form.getString("dbName");
        
        form = sanitizeConfig(form);
        // JNDI connections are pooled by the server, so disable our own pooling
        String interfaceType = (String)form.get("interface.type");
        if (interfaceType != null && interfaceType.equals("jndi")) {
            form.put("pool.enabled","false");
        }
        Config newConfig = new Config();
        newConfig.putSubtree("sql." + dbName, form);
        Config.persistProperties(newConfig, ConfigLoader.server);
        // Merging into the live config makes the new values visible without reloading the file.
        DataTools.mapMerge(newConfig, config); // update config

        // if no dbconfig url, remove in memory db config url and config file url (allow default inheritance)
        String urlProperty = "sql." + dbName + ".driver.url";
        if (newConfig.get(urlProperty) == null) {
            Config.persistProperty(urlProperty, null, ConfigLoader.server); // remove url from config file
            config.remove(urlProperty); // remove url from in memory config
        }

        // The same three-step reset setDefaultDB performs after changing the default.
        SQLDriver.purgeSqlConfig();
        SQLConnectionManager.restartPoolManager();
        DataSourceManager.restartPoolManager();
    }

    // Signals that a connection works but the scratch table cannot be created or dropped; as a
    // subclass it must be caught before SQLTestException, as testDB and getDefinedDatabases do.
    static class SQLTestWarningException extends SQLTestException {

        public SQLTestWarningException(String error, Exception e) {
            super(error, e);
        }
    }
    
    // A passed config is sanitized and handed to SQLDriver.configure before connecting; with null,
    // current settings are used. A warning keeps the default status and returns an HTML warning,
    // while a failure sets failure status and gives both the stage and the driver's exception.
    public static RPCResponse testDB(String dbName, Map passedConfig) throws Exception {
        RPCResponse result = new RPCResponse();

        Config dbConfig = null;
        if (passedConfig != null) 
            dbConfig = new Config(sanitizeConfig(passedConfig));
     
        log.info("testing db '" + dbName + "' with config: " + DataTools.prettyPrint(dbConfig));       

        try {
            testDBCore(dbName, dbConfig, null);
        } catch (SQLTestWarningException e) {
            result.setData("<font color='red'><b>WARNING:</b></font> Database " + dbName
                            + " is connectable but the connection is limited.  We were unable to create or drop a test table, "
                            + "which means you are likely to experience problems importing DataSources.");
            return result;
        } catch (SQLTestException e) {
            result.setData("Failure: " + e.error + ". Error from Driver: " + e.originalException.toString());
            result.setStatus(RPCResponse.STATUS_FAILURE);
            return result;
        }
        result.setData("Database '" + dbName + "' is OK.");

        return result;
    }

    // test a single database by connecting and creating/dropping a test table;
    // if result is passed, the database product name and version are added to it
    public static void testDBCore(String dbName, Config dbConfig, Map result) throws SQLTestException {

        // Declared outside the try so the finally blocks can close them.
        Connection conn = null; Statement s = null;

        try {
            conn = getConnectionForConfig(dbName, dbConfig);
            
            if (result != null) {
                SQLMetaData smd = new SQLMetaData(conn);
                Map pv = smd.getProductNameAndVersion();
                result.put("dbProductName", pv.get("productName"));
                result.put("dbProductVersion", pv.get("productVersion"));
            }
            
            if (conn == null) {
                // The outer catch turns this plain Exception into SQLTestException "Unable to
                // connect".
                throw new Exception("Can't get connection to '" + dbName + "'");
            }

            try {

                try {
                    s = conn.createStatement();
                    // Success means the user can create tables; the finally below drops the table
                    // again.
                    s.executeUpdate(createTest);
                } catch (SQLException se) {

                    // we were unable to create a test table, so try to drop the table first, in case it
                    // was orphaned by a prior test
                    try { // hide exception from a failed close
                        s.close();
                    } catch (Exception e) {}

                    try {
                        s = conn.createStatement();
                        s.executeUpdate(dropTest);
                        s.executeUpdate(createTest);
                    } catch (SQLException se2) {
                        // Only counts as limited when the first create and the drop-and-recreate
                        // both fail; the connection itself worked.
                        throw new SQLTestWarningException("Limited: User has insufficient privileges to create or drop tables", se2);
                    }
                }
            } finally {
                // remove our test table
                try { // hide exception from a failed close
                    // Runs on the success and warning paths alike, closing the last statement
                    // before dropping the table.
                    s.close();
                } catch (Exception e) {}

                try {
                    s = conn.createStatement();
                    s.executeUpdate(dropTest);
                } catch (SQLException e) {
                    // a failed drop is ignored
                } finally {
                    try {
                        s.close();
                    } catch (Exception e) {}
                }
            }
        } catch (SQLTestWarningException stwe) {
            // Rethrown unchanged so the generic catch below does not report a warning as a
            // connection failure.
            throw stwe;
        } catch (Exception e) {
            log.info("testDB (" + dbName + ") error: " + e.toString());
            // A missing driver class shows only in the exception text, so the check searches
            // toString; every other error is reported as "Unable to connect".
            if (e.toString().indexOf("ClassNotFoundException") != -1) {
                throw new SQLTestException("JDBC Driver not installed", e);
            } else {
                throw new SQLTestException("Unable to connect", e);
            }
        } finally {
            if (conn != null) try {
                conn.close();
            }
            catch (Exception e) {
            }
        }
    }

    // With a config, SQLDriver.configure is called for dbName before the instance is fetched; with
    // null, the driver's existing settings apply. testDBCore closes the returned connection.
    public static Connection getConnectionForConfig(String dbName, Config dbConfig) throws Exception {
        log.debug("Testing DB connection for database: " + dbName + " with config: " + DataTools.prettyPrint(dbConfig));
        if (dbConfig != null) SQLDriver.configure(dbName, dbConfig);
        return SQLDriver.instance(dbName).rawConnection();
    }

    // Builds one flat map per defined database with dbStatus, dbName and, for the default
    // database, isDefault. dbStatus is "Not tested", "OK", "OK, Read-Only", or the error text;
    // with testConnection true, testDBCore also adds product name and version to the map.
    public static List getDefinedDatabases(boolean testConnection) throws Exception {
        // returned config keys have '.' replaced by '_'
        List dbList = new ArrayList();

        List dbNames = SQLConnectionManager.getDefinedDatabaseNames();
        String defaultDatabase = config.getString("sql.defaultDatabase");
        for (Iterator i=dbNames.iterator(); i.hasNext(); ) {
            String dbName = (String) i.next();

            Config dbConfig = config.getSubtree("sql." + dbName);

            SQLDriver driver = null;
            // if driver setup fails, report the error as the database status
            // along with the raw config values
            try {
                driver = SQLDriver.instance(dbName);
            } catch (Exception e) {
                // Without a driver the returned map holds the raw subtree values plus this
                // message.
                dbConfig.put("dbStatus", e.getMessage());
            }
            if (driver != null) {
                // From here the driver's config map is the one filled in and returned.
                dbConfig = driver.getSqlConfig();

                if (!testConnection)
                    dbConfig.put("dbStatus", "Not tested");
                else {
                    try {
                        testDBCore(dbName, null, dbConfig);
                        dbConfig.put("dbStatus", "OK");
                    } catch (SQLTestWarningException e) {
                        dbConfig.put("dbStatus", "OK, Read-Only");
                    } catch (SQLTestException e) {
                        dbConfig.put("dbStatus", e.error);
                    }
                }
            }

            dbConfig.put("dbName", dbName);
            if (dbName.equals(defaultDatabase)) dbConfig.put("isDefault",Boolean.TRUE);

            // LinkedHashMap keeps the key order of the source config.
            Map alteredConfig = new LinkedHashMap();
            for (Iterator j=dbConfig.keySet().iterator(); j.hasNext(); ) {
                String key = (String) j.next();
                Object value = dbConfig.get(key);
                // nested properties become top level properties for the client
                key = key.replace('.','_');
                alteredConfig.put(key, value);
            }

            dbList.add(alteredConfig);
        }
        // Maps whose driver.autoConfigured value is the string true sort after those without it;
        // ties are ordered by dbName, which every map carries.
        Collections.sort(dbList, new Comparator() {
	        public int compare(Object o1, Object o2) {
		       Map m1 = (Map)o1, m2 = (Map)o2;
		       boolean auto1 = "true".equals(m1.get("driver.autoConfigured"));
		       boolean auto2 = "true".equals(m2.get("driver.autoConfigured"));
		       if (auto1 && !auto2)
		           return 1;
		       else if (!auto1 && auto2)
		           return -1;
		       else
		           return ((String)m1.get("dbName")).compareTo((String)m2.get("dbName")); 
		    }  
        });

        return dbList;
    }
    
    // Searches each root listed in sql.jndi.autoDetectRoots for javax.sql.DataSource objects and
    // returns their JNDI paths in first-seen order. The name __root__ stands for the empty root,
    // and a NamingException on one root is logged without stopping the loop. No roots configured
    // gives an empty list.
    public static List discoverJNDIDatabases() throws Exception {
        List result = new ArrayList();
        List contextRoots = (List)config.getList("sql.jndi.autoDetectRoots", new ArrayList());
        List l = new ArrayList();
        for (Iterator i=contextRoots.iterator();i.hasNext();) {
            String contextRoot = (String) i.next();
            log.info("Discovering datasources at JNDI root: " + contextRoot);
            if (contextRoot.equals("__root__")) contextRoot = "";
            List searchResult = null;
            try {
                searchResult = JNDI.searchTreeForClass(contextRoot,DataSource.class,
                                    DataTools.buildList(new String[]{"java:comp/Resources"}));
            } catch (NamingException ne) {
                log.warn("Failure during JNDI datasource discovery: "+ne.getMessage());
            }
            DataTools.addAll(l,searchResult);
        }
        
        JNDISearchResult sr;
        String path;
        for (Iterator i=l.iterator();i.hasNext();) {
            sr = (JNDISearchResult) i.next();

            path = sr.getPath();
            // Two roots can reach the same object, so paths are deduplicated with a linear
            // contains check.
            if (!result.contains(path)) {
                log.info("Auto-discovered JNDI DataSource: " + path);                
                result.add(path);
            }
        }
        return result;
    }
    
    // Persists, applies and resets pools only when dbName is non-null and differs from the current
    // default; otherwise nothing changes. dbName is returned as passed, including null.
    public static String setDefaultDB(String dbName) throws Exception {
        if ((dbName != null) && !dbName.equals(config.getString("sql.defaultDatabase"))) {
            Config.persistProperty("sql.defaultDatabase", dbName, ConfigLoader.server);
            config.put("sql.defaultDatabase", dbName); // update config
            
            // reset SQL configuration and connection pools so the new default takes effect
            SQLDriver.purgeSqlConfig();
            SQLConnectionManager.restartPoolManager();
            DataSourceManager.restartPoolManager();
        }
        return dbName;
    }

    // SetUniqueList keeps a name added twice only once, and synchronizedList guards each call.
    // restoreDBList holds databases testEnd restores; dbSnapshotFileList holds snapshot files
    // restoreDB deletes.
    public static List<String> restoreDBList = Collections.synchronizedList(SetUniqueList.setUniqueList(new ArrayList<String>()));
    public static List<String> dbSnapshotFileList = Collections.synchronizedList(SetUniqueList.setUniqueList(new ArrayList<String>()));
    // clearGlobalConfigOverrides only acts while this is non-null.
    public static Map globalConfigOverides = null; // keep track of globalOverrides applied in case there are un-removed
                                            // globalOverrides because no testEnd call.

    public synchronized static void setGlobalConfigOverrides(Map globalConfigOverides) throws Exception {
        // A null or empty map is ignored and leaves earlier overrides in place.
        if (globalConfigOverides != null && !globalConfigOverides.isEmpty()) {
            log.info("setting globalConfig overrides: " + DataTools.prettyPrint(globalConfigOverides));
            AdminConsole.globalConfigOverides = globalConfigOverides;
            config.setGlobalOverrides(globalConfigOverides);
        }
    }

    public synchronized static void clearGlobalConfigOverrides() throws Exception {
        if (globalConfigOverides != null) {
            log.info("clearing globalConfig overrides: " + DataTools.prettyPrint(globalConfigOverides));
            config.clearGlobalOverrides();
            globalConfigOverides = null;
        }        
    }


    // Static synchronized methods share the class lock with testEnd, so a start and an end cannot
    // interleave, and the nested testEnd call below re-enters the lock. Order matters: a stale run
    // is ended, the default database recorded, snapshots taken, then overrides applied.
    public synchronized static void testStart(String testURL, List<String> snapshotDBList, Map globalConfigOverrides)
                throws Exception {

        log.info(testURL);

        // the running flag is still set if a previous test never called testEnd;
        // clean up after that test before starting this one
        if (config.getBoolean("autotest.instance.running", false)) {
            log.warn("detected autotest in progress on testStart - calling testEnd before proceeding");
            // testEnd clears the autotest.instance subtree, so the puts below start from empty.
            testEnd(config.getString("autotest.instance.testURL","N/A"));
        }
        config.put("autotest.instance.testURL", testURL);
        config.put("autotest.instance.running","true");
        config.put("autotest.instance.restoreDBList",restoreDBList);
        config.put("autotest.instance.dbSnapshotFileList",dbSnapshotFileList);

        // keep track of the current default database before the test starts
        String defaultDatabase = config.getString("sql.defaultDatabase");
        config.put("autotest.instance.defaultDatabase", defaultDatabase);

        // re-initialize list of databases to be restored in case they were
        // not restored during testEnd.
        restoreDBList.clear();

        // Removes duplicate names, e.g. [a, b, a] becomes [a, b]; the list must not be null.
        snapshotDBList = SetUniqueList.setUniqueList(snapshotDBList);

        // establish snapshots for databases that should be explicitly restored
        // after testEnd
        if (snapshotDBList.size() != 0) {
            // set restoreDBList to the actual database names, translating
            // default database aliases to the name of the current default database
            for (String dbName : snapshotDBList) {
                // All three aliases map to the default recorded above, e.g. [default, orders]
                // becomes [<current default>, orders]; two aliases collapse to one entry because
                // restoreDBList keeps names unique.
                List defaultDbAliases = DataTools.buildList(new String[]{"isomorphic", "default", "defaultDatabase"});
                restoreDBList.add(defaultDbAliases.contains(dbName)?defaultDatabase:dbName);
            }

            // When autotest.restore.db is false, names are still recorded but no snapshot is
            // taken, and testEnd skips the restore under the same flag.
            if (config.getBoolean("autotest.restore.db", true)) {
                snapshotDB(restoreDBList);
            }

            log.info("explicit snapshotDB: " + DataTools.prettyPrint(restoreDBList));
        }

        // apply globalOverrides if present, else assume that there are no
        // currently active global overrides and clear any overrides from
        // a previous call that did not clean up
        if (globalConfigOverrides != null) {
            setGlobalConfigOverrides(globalConfigOverrides);
        } else {
            clearGlobalConfigOverrides();
        }
    }

    // Overrides are cleared first, then the snapshot restore runs; the finally blocks still empty
    // restoreDBList, reset the default database and remove the autotest.instance subtree if the
    // restore throws. If no default was recorded, setDefaultDB receives null and changes nothing.
    public synchronized static void testEnd(String testURL) throws Exception {

        // clear configuration overrides for each test
        clearGlobalConfigOverrides();

        try {
            log.info(testURL);

            // restore a database from a test-specific snapshot if testStart included this
            if (config.getBoolean("autotest.restore.db", true) && (restoreDBList.size() != 0)) {
                log.info("autotest.restore.db flag is set, restoring database(s): " + DataTools.prettyPrint(restoreDBList));
                long start = new Date().getTime();
                restoreDB(restoreDBList);

                long end = new Date().getTime();

                log.info("restore complete - took: " + (end-start) + "ms");
            }
        } finally {
            restoreDBList.clear();

            // restore the default database to the configuration in effect at the start of the test
            try {
                // Reads the value testStart stored; clearSubtree runs only afterwards so this read
                // still finds it.
                setDefaultDB(config.getString("autotest.instance.defaultDatabase"));
            } finally {
                config.clearSubtree("autotest.instance");
            }
        }
    }


    // create a snapshot of each database and remember the snapshot file
    public static void snapshotDB(List<String> dbList) throws Exception {
        // A failed snapshot stops the loop, so later databases get none while files already made
        // stay listed.
        for (String dbName:dbList) {
            String dbSnapshotFilename = SQLDriver.createSnapshot(dbName);
            dbSnapshotFileList.add(dbSnapshotFilename);
        }
    }

    // Restores each database, keeping only the first exception, tries to delete every file in
    // dbSnapshotFileList, and only then rethrows that exception, so file cleanup happens even when
    // a restore fails.
    public static void restoreDB(List<String> dbList) throws Exception {
        Exception e = null;
        for (String dbName:dbList) {
            try {
                SQLDriver.restoreFromSnapshot(dbName);
            } catch (Exception ee) {
                // don't abort attempting to restore databases - attempt to restore
                // as many of the databases as possible to maximize test isolation.
                // throw an exception if any database restore fails
                if (e == null)
                    e = ee;
            }
        }

        for (String dbSnapshotFilename:dbSnapshotFileList) {
            try {
                new File(dbSnapshotFilename).delete();
            } catch (Exception ee) {
                // ignore - files may have been deleted already or something may have happened
                // such that they could not be deleted
            }
        }
        if (e != null) throw e;
    }

    public static RPCResponse importDataSources(List dsList, boolean importTestData, boolean replaceTables)
                                                  throws Exception {

        ValidationContext vc = new ValidationContext();
        DSRequest dsReq = new DSRequest();
        vc.setDSRequest(dsReq);
        RPCResponse resp = importDataSourcesWithContext(dsList, importTestData, replaceTables, vc);
        // freeing resources after the DSRequest is done.
        dsReq.setRequestStarted(true);
        dsReq.freeAllResources();
        vc.freeResources();
        return resp;
    }


    // dsList is changed in place: hibernate DataSources may be appended, and on partial success
    // imported names are removed, so it must be mutable and the caller sees the changes. The two
    // booleans set static SQLImport flags before any DataSource is processed.
    public static RPCResponse importDataSourcesWithContext(List dsList, boolean importTestData,
                                                       boolean replaceTables, ValidationContext vc) throws Exception {
        RPCResponse result = new RPCResponse();

        if (replaceTables){
            boolean atLeastOneHB = false;
            for (Iterator i=dsList.iterator(); i.hasNext(); ) {
                String dsName = (String) i.next();
                // Names for which getType returns null are skipped here but still processed below.
                com.belvenix.datasource.DataSource ds = vc.getType(dsName);
                if (ds != null) {
                    if ("hibernate".equals(ds.getType()))
                        atLeastOneHB = true;
                    String dbName = (String)ds.getConfig().get("dbName");
                    if(dbName == null){
                        dbName = config.getString("sql.defaultDatabase");
                    }

                    String catalog = config.getString("sql."+dbName+".driver.databaseName");
                    if (catalog == null) {
                        catalog = config.getString("sql."+dbName+".driver.url");
                        if (catalog != null)
                            catalog = catalog.substring(catalog.lastIndexOf("/")+1);
                        else
                            catalog = "isomorphic"; //use default
                    }
                }
            }
            if (atLeastOneHB) {
                SQLImport.recreateHibernateSchema();
                // the schema was recreated, so all hibernate DataSources are imported as well
                List allDSList = BuiltinRPC.getDefinedDataSourcesAsList();
                for (Iterator i=allDSList.iterator(); i.hasNext(); ) {
                    Map dsDef = (Map)i.next();
                    if ("hibernate".equals(dsDef.get("dsType")))
                        if (!dsList.contains(dsDef.get("dsName"))) 
                            dsList.add(dsDef.get("dsName"));
                }
            }
        }

        // These are static fields, so the values set here stay in effect for every later SQLImport
        // call until set again.
        SQLImport.schemaOnly = !importTestData;

        if (replaceTables) {
            SQLImport.dropTables = true;
            SQLImport.createTables = true;
        } else {
            SQLImport.dropTables = false;
            SQLImport.createTables = false;
        }

        List successful = new ArrayList();
        List failedCVE  = new ArrayList();
        for (Iterator i=dsList.iterator(); i.hasNext(); ) {
            String dsName = (String) i.next();
            try {
                // A false return is neither success nor error; the name ends up in the
                // not-imported list.
                if (SQLImport.processDataSource(dsName,vc))
                    successful.add(dsName);
            } catch (ConstraintViolationException cve) {
                failedCVE.add(dsName); // handle schema-dependent elements below
            } catch (Exception ee) {
                // Any other exception aborts the loop at once with failure status and the stack
                // trace; later names are not tried.
                String exceptionStackTrace = DataTools.getStackTrace(ee);
                String error = "There was a problem importing datasource '" + dsName
                       + "'.  The error report below may indicate what the problem was.";
                log.error(error, ee);
                result.setStatus(RPCResponse.STATUS_FAILURE);
                result.setData(error + "\n\n" + exceptionStackTrace);
                return result;
            }
        }

        for (Iterator i=failedCVE.iterator(); i.hasNext(); ) {
            String dsName = (String) i.next();

            try {
                // The retry uses the one-argument processDataSource without the ValidationContext,
                // after every other name was processed once; a second failure is only logged, and
                // the name is reported as not imported.
                if (SQLImport.processDataSource(dsName))
                    successful.add(dsName);
            } catch (Exception ee) {
                log.warn(ee);
            }
        }

        String message = "DataSources imported: " + successful;

        // Sizes are compared, not contents, e.g. dsList [a, b, c] with successful [a, c] reports
        // [b] as not imported.
        if (successful.size() != dsList.size()) {
            dsList.removeAll(successful);
            message += "\nThe following DataSources could not be imported: " + dsList + ".  Check the server log for details.";
        }

        result.setData(message);

        return result;
    }

    // The only instance method; delegates to the driver returned by the no-argument
    // SQLDriver.instance(), passing schema unchanged.
    public boolean tableExists(String tableName, String schema) throws Exception
    {
        com.belvenix.sql.SQLDriver sqlDriver = com.belvenix.sql.SQLDriver.instance();
        return sqlDriver.tableExists(tableName, schema);
    }

}
