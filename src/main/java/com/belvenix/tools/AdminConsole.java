package com.belvenix.tools;

import com.belvenix.base.Config;
import com.belvenix.base.ConfigLoader;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.naming.JNDI;
import com.belvenix.naming.JNDISearchResult;
import com.belvenix.rpc.BuiltinRPC;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.servlet.RequestContext;
import com.belvenix.sql.DBSnapshotRegistry;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.sql.SQLDriver;
import com.belvenix.util.DataTools;

import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.collections4.list.SetUniqueList;
import org.hibernate.exception.ConstraintViolationException;

public class AdminConsole extends com.belvenix.rpc.BuiltinRPC {

    /**
     * Sanitizes the passed config map.
     *
     * @param passedConfig  raw mapping from client
     * @return              config map that may be written out to the config files
     */
    public static DataTypeMap sanitizeConfig (Map passedConfig) throws Exception {
        if (passedConfig == null) return null;

        // Make a copy so we don't destroy the request to prevent problems
        // w/JSON writing logic in calling routine.
        DataTypeMap sanitizedConfig = new DataTypeMap ();

        List keys = new ArrayList (passedConfig.keySet ());
        String key;
        Iterator i = keys.iterator ();
        while (i.hasNext ()) {
            key = (String) i.next ();
            // Keys with null values are dropped, so a cleared field on the client never reaches
            // the config.
            if (passedConfig.get (key) == null) continue;
            // This is an allow-list of key prefixes; every other key is dropped. The prefixes are
            // matched on the client form names, before underscores are converted.
            if (key.startsWith ("database") || 
                key.startsWith ("interface") ||
                key.startsWith ("driver") ||
                key.startsWith ("autoJoinTransactions") ||
                key.startsWith ("pool")) 
            {
                Object value = passedConfig.get(key);
                // Every underscore is replaced, so "pool_maxActive" becomes "pool.maxActive". A
                // key with a literal underscore in a property name cannot pass through unchanged.
                key = key.replace ('_', '.');
                sanitizedConfig.put (key, value);
            }
        }
        return sanitizedConfig;
    }

    /**
     * Saves the config for a specific database.
     *
     * @param values DMI parameters holding the database name ("dbName") and the
     *               unsanitized database config
     */
    public static void saveDBConfig (Map values) throws Exception {
        DataTypeMap form = new DataTypeMap (values);
        String dbName = form.getString ("dbName");

      // Note that underscores in passed values are turned into
      // dots for use in config files.
      form = sanitizeConfig (form);

      String interfaceType = (String) form.get ("interface.type");
      // Pooling is forced off for JNDI, where the container's DataSource is expected to manage its
      // own connections.
      if (interfaceType != null && interfaceType.equals("jndi")) {
          form.put ("pool.enabled", "false");
      }

        Config newConfig = new Config ();
        // The sanitized keys are nested under "sql.<dbName>.", so "interface.type" becomes
        // "sql.mydb.interface.type". If dbName is null, this writes under "sql.null".
        newConfig.putSubtree ("sql." + dbName, form);
        Config.persistProperties (newConfig, ConfigLoader.server);
        DataTools.mapMerge (newConfig, config);

        // Special case for removing the driver URL property
        String urlProperty = "sql." + dbName + ".driver.url";
        // Persisting the subtree never removes an absent key, so a cleared driver URL has to be
        // deleted explicitly, both from the file and from the in-memory config.
        if (newConfig.get (urlProperty) == null) {
            Config.persistProperty (urlProperty, null, ConfigLoader.server);
            config.remove (urlProperty);
        }

        // Flush the SQL config and restart the connection pools
        SQLDriver.purgeSqlConfig ();
        SQLConnectionManager.restartPoolManager ();

        DataSourceManager.restartPoolManager ();
    }

    static class SQLTestWarningException extends SQLTestException {
        public SQLTestWarningException (String error, Exception e) {
            super (error, e);
        }
    }

    /**
     * Tests the database connection for a specified database.
     * @param dbName database name
     * @param passedConfig unsanitized database config with human readable names
     *   like "interface_type"
     */
    public static RPCResponse testDB (String dbName, Map passedConfig) throws Exception {
        RPCResponse result = new RPCResponse ();
        Config dbConfig = null;
        if (passedConfig != null) {
            dbConfig = new Config (sanitizeConfig (passedConfig));
        }
        log.info ("testing db '" + dbName + "' with config: " + DataTools.prettyPrint (dbConfig));
        
        try {
            testDBCore(dbName, dbConfig, null);
        } catch (SQLTestWarningException e) {
            result.setData("<font color='red'><b>WARNING:</b></font> Database " + dbName +
                    " is connectable but the connection is limited.  We were unable to create" +
                    " or drop a test table, which means you are likely to experience problems" +
                    " importing DataSources.");
            return result;
        } catch (SQLTestException e) {
            result.setData("Failure: " + e.error + ". Error from Driver: " + e.originalException.toString ());
            result.setStatus (-1);
            return result;
        }
        
        result.setData("Database '" + dbName + "' is OK.");
        return result;
    }

    /**
     * Delegate testDBCore back to DatabaseTools 
     */
    public static void testDBCore (String dbName, Config dbConfig, Map result) throws SQLTestException {
        DatabaseTools.testDBCore (dbName, dbConfig, result);        
    }

    /**
     * Delegate getConnectionForConfig back to DatabaseTools 
     */
    public static Connection getConnectionForConfig (String dbName, Config dbConfig) throws Exception {
        return DatabaseTools.getConnectionForConfig (dbName, dbConfig);
    }

    /**
     * Retrieves a list of databases defined in server properties.
     * 
     * @param testConnection attempt a sample query on the database to determine a status
     */
    public static List getDefinedDatabases (boolean testConnection) throws Exception {
        return DatabaseTools.getDefinedDatabases (testConnection);
    }

    /**
     * Discovers JNDI datasources under the configured auto-detect roots.
     *
     * @return A list of JNDI paths that were found
     */
    public static List discoverJNDIDatabases () throws Exception {
        List result = new ArrayList ();

        List contextRoots = config.getList ("sql.jndi.autoDetectRoots", new ArrayList ());
        List l = new ArrayList ();
        for (String contextRoot : (List<String>) contextRoots) {
            log.info ("Discovering datasources at JNDI root: " + contextRoot);
            // "__root__" in the config stands for the empty JNDI context name, because an empty
            // string in a list setting cannot express it.
            if (contextRoot.equals ("__root__")) contextRoot = "";
            List searchResult = null;
            try {
                searchResult = JNDI.searchTreeForClass (contextRoot, DataSource.class, DataTools.buildList (
                        new String [] {"java:comp/Resources"}));
            } catch (NamingException ne) {
                log.warn ("Failure during JNDI datasource discovery: " + ne.getMessage ());
            }
            DataTools.addAll (l, searchResult);
        }

        for (Iterator resultIter = l.iterator (); resultIter.hasNext ();) {
            JNDISearchResult sr = (JNDISearchResult) resultIter.next ();

            String path = sr.getPath ();
            // The same DataSource can be found under several roots; this keeps the first
            // occurrence and preserves discovery order.
            if (!result.contains (path)) {
                log.info ("Auto-discovered JNDI DataSource: " + path);
                result.add (path);
            }
        }
        
        return result;
    }

      /**
       * Sets the default database to the given database and conditionally
       * restarts the JDBC connection manager.
       * @param dbName        database name to set as default
       */
      public static String setDefaultDB (String dbName) throws Exception {

          // Return immediately if the request doesn't constitute a change.
          if (dbName == null || dbName.equals (config.getString ("sql.defaultDatabase")))
              return dbName;

          Config.persistProperty ("sql.defaultDatabase", dbName, ConfigLoader.server);
          config.put ("sql.defaultDatabase", dbName);

          // Flush the SQL config and restart the connection pools
          SQLDriver.purgeSqlConfig ();
          SQLConnectionManager.restartPoolManager ();

          DataSourceManager.restartPoolManager ();

          return dbName;
      }

      /**
       * Databases to restore on testEnd and the snapshot files to delete afterwards,
       * shared with the global DBSnapshotRegistry state.
       */
      public static List<String> restoreDBList = DBSnapshotRegistry.globalState().restoreDBList;
      public static List<String> dbSnapshotFileList = DBSnapshotRegistry.globalState().dbSnapshotFileList;

      public static Map globalConfigOverides = null;
      public static synchronized void setGlobalConfigOverrides (Map globalConfigOverides) throws Exception {
          // A null or empty map leaves any earlier overrides in place; clearGlobalConfigOverrides
          // must be used to remove them.
          if (globalConfigOverides != null && !globalConfigOverides.isEmpty()) {
              log.info("setting globalConfig overrides: " + DataTools.prettyPrint(globalConfigOverides));
              AdminConsole.globalConfigOverides = globalConfigOverides;
              config.setGlobalOverrides(globalConfigOverides);
          }
      }
      public static synchronized void clearGlobalConfigOverrides() throws Exception {
          if (globalConfigOverides != null) {
              log.info("clearing globalConfig overrides: " + DataTools.prettyPrint(globalConfigOverides));
              config.clearGlobalOverrides();
              globalConfigOverides = null;
          }
      }
      public static synchronized void testStart (String testURL, List<String> snapshotDBList, Map globalConfigOverrides)
              throws Exception {
          log.info(testURL);
          DBSnapshotRegistry.Snapshot state = DBSnapshotRegistry.currentState();
          // If a previous test never ended, calling testEnd first restores its databases and
          // default DB. Without this, its snapshots would be lost when the lists are cleared
          // below.
          if (state.running) {
              log.warn("detected autotest in progress on testStart - calling testEnd before proceeding");
              // testEnd clears the state, and currentState() is assumed to still return the same
              // Snapshot object afterwards, because this method keeps writing to it.
              testEnd(state.testURL == null ? "N/A" : state.testURL);
          }
          state.testURL = testURL;
          state.running = true;

          String defaultDatabase = config.getString("sql.defaultDatabase");
          state.savedDefaultDatabase = defaultDatabase;

          // record instance information in the autotest.instance subtree when running under the global key
          boolean isGlobalKey = "global".equals(DBSnapshotRegistry.currentKey());
          // The autotest.instance subtree is only written for the "global" key. It holds
          // references to the live state lists, not copies.
          if (isGlobalKey) {
              config.put ("autotest.instance.testURL", testURL);
              config.put ("autotest.instance.running", "true");
              config.put ("autotest.instance.restoreDBList", state.restoreDBList);
              config.put ("autotest.instance.dbSnapshotFileList", state.dbSnapshotFileList);
              config.put ("autotest.instance.defaultDatabase", defaultDatabase);
          }

          // Rebuild the restore list from the de-duplicated snapshot list
          state.restoreDBList.clear();
          // SetUniqueList wraps the caller's list, so a null snapshotDBList throws here. By this
          // point the state is already marked running.
          snapshotDBList = SetUniqueList.setUniqueList(snapshotDBList);
          if (snapshotDBList.size() != 0) {
              for (String dbName : snapshotDBList) {
                  // translate some common default DB names to the configured default
                  List defaultDbAliases = DataTools.buildList(new String[] {"isomorphic", "default", "defaultDatabase"});
                  state.restoreDBList.add(defaultDbAliases.contains(dbName) ? defaultDatabase : dbName);
              }
              // When autotest.restore.db is false, no snapshot is taken. The restore list is still
              // filled, but testEnd skips the restore under the same flag.
              if (config.getBoolean("autotest.restore.db", true)) {
                  snapshotDB(state.restoreDBList);
              }
              log.info("explicit snapshotDB: " + DataTools.prettyPrint(state.restoreDBList));
          }

          if (globalConfigOverrides != null) {
              setGlobalConfigOverrides(globalConfigOverrides);
          } else {
              clearGlobalConfigOverrides();
          }
      }
      public static synchronized void testEnd(String testURL) throws Exception {
          // The overrides are cleared before the restore, so the restore and setDefaultDB run
          // against the base config rather than the test's overrides.
          clearGlobalConfigOverrides();
          DBSnapshotRegistry.Snapshot state = DBSnapshotRegistry.currentState();
          try {
              log.info(testURL);
              if (config.getBoolean("autotest.restore.db", true)) {
                  if (state.restoreDBList.size() != 0) {
                      log.info("autotest.restore.db flag is set, restoring database(s): " + DataTools.prettyPrint(state.restoreDBList));
                      long start = new Date().getTime();
                      restoreDB(state.restoreDBList);
                      long end = new Date().getTime();
                      log.info("restore complete - took: " + (end - start) + "ms");
                  }
              }
          } finally {
              state.restoreDBList.clear();
              state.dbSnapshotFileList.clear();
              String savedDefault = state.savedDefaultDatabase;
              state.savedDefaultDatabase = null;
              state.testURL = null;
              state.running = false;
              try {
                  if (savedDefault != null) {
                      // restore the default database saved at testStart
                      setDefaultDB(savedDefault);
                  }
              } finally {
                  if ("global".equals(DBSnapshotRegistry.currentKey())) {
                      // always reset the whole autotest.instance subtree at this point
                      config.clearSubtree("autotest.instance");
                  }
              }
          }
      }
      public static void snapshotDB(List<String> dbList) throws Exception {
          for (String dbName : dbList) {
              String dbSnapshotFilename = SQLDriver.createSnapshot(dbName);
              // The filenames are recorded in the current state's list that restoreDB later deletes from.
              // If a snapshot throws part-way, the files already taken stay recorded.
              DBSnapshotRegistry.currentState().dbSnapshotFileList.add(dbSnapshotFilename);
          }
      }
      public static void restoreDB(List<String> dbList) throws Exception {
          // Every database is attempted even after a failure. Only the first exception is
          // rethrown, after all snapshot files have been deleted.
          Exception e = null;
          for (String dbName : dbList) {
              try {
                  SQLDriver.restoreFromSnapshot(dbName);
              } catch (Exception ee) {
                  if (e == null) e = ee;
              }
          }
          // Delete the snapshot files whether or not the restore succeeded
          for (String dbSnapshotFilename : DBSnapshotRegistry.currentState().dbSnapshotFileList) {
              try {
                  new File(dbSnapshotFilename).delete();
              } catch (Exception ignored) {
              }
          }
          if (e != null) {
              throw e;
          }
      }

      /**
       * Given a list of DataSource names, return the subset that should be rebuilt.
       *
       * For each DataSource:
       *   1) fetch the DataSource via DataSourceManager; a missing DataSource needs rebuild
       *   2) skip DataSources that are not SQLDataSources
       *   3) call getTableColumns() to enumerate the columns actually present in the SQL table;
       *      if none are found, the DS needs rebuild
       *   4) compare with the DS field nativeNames - if any declared column is MISSING from the
       *      table, the DS needs rebuild
       *   5) errors default to 'needs rebuild' (conservative)
       */
      public static RPCResponse dataSourcesNeedingRebuild (List dsList) throws Exception {
          RPCResponse resp = new RPCResponse ();
          List<String> needRebuild = new ArrayList<String> ();
          if (dsList == null) {
              resp.setData (needRebuild);
              return resp;
          }
          for (Object o : dsList) {
              String dsName = (o == null) ? null : o.toString ();
              if (dsName == null || dsName.isEmpty ()) continue;
              try {
                  com.belvenix.datasource.DataSource ds = DataSourceManager.getDataSource (dsName);
                  if (ds == null) {
                      needRebuild.add (dsName);
                      continue;
                  }
                  if (!(ds instanceof SQLDataSource)) {
                      // only SQL DataSources are checked
                      continue;
                  }
                  SQLDataSource sqlDS = (SQLDataSource) ds;
                  List<String> tableCols = sqlDS.getTableColumns ();
                  // A table with no readable columns is treated as missing or unbuilt.
                  if (tableCols == null || tableCols.isEmpty ()) {
                      needRebuild.add (dsName);
                      continue;
                  }
                  // Names are compared in lowercase, because databases differ in how they report
                  // identifier case.
                  Set<String> tableColSet = new HashSet<String> ();
                  for (String c : tableCols) {
                      if (c != null) tableColSet.add (c.toLowerCase ());
                  }
                  boolean ok = true;
                  List<DSField> fields = sqlDS.getFields ();
                  if (fields != null) {
                      for (DSField field : fields) {
                          // Custom-SQL fields and fields without a native name have no backing
                          // column, so they are skipped. Extra columns in the table never trigger
                          // a rebuild.
                          if (field == null || field.isCustomSQL ()) continue;
                          String nativeName = field.getNativeName ();
                          if (nativeName == null || nativeName.isEmpty ()) continue;
                          if (!tableColSet.contains (nativeName.toLowerCase ())) {
                              ok = false;
                              break;
                          }
                      }
                  }
                  if (!ok) needRebuild.add (dsName);
              } catch (Exception e) {
                  log.warn ("dataSourcesNeedingRebuild: error inspecting '" + dsName +
                          "', conservatively flagging for rebuild: " + e.getMessage ());
                  needRebuild.add (dsName);
              }
          }
          resp.setData (needRebuild);
          return resp;
      }

      /**
       * Import the named DataSource(s) into SQL.
       * @param dsList - DataSources to import
       * @param importTestData - set true if you want to import test data (i.e. turn off
       * SQLImport.schemaOnly).  A value of false results in schema-only import
       * @param replaceTables - set true if you want any affected tables to be dropped/created (i.e.
       * turn on SQLImport.dropTables or SQLImport.createTables).  A value of false
       * results in keeping existing tables and just modifying them, or creating them if they don't
       * exist.
       */
      public static RPCResponse importDataSources (List dsList, 
                                                   boolean importTestData, 
                                                   boolean replaceTables)
                   throws Exception 
      {
          ValidationContext vc = new ValidationContext ();
          DSRequest dsReq = new DSRequest ();
          vc.setDSRequest (dsReq);
          RPCResponse resp = importDataSourcesWithContext (dsList, importTestData, replaceTables, vc);
          // The request is marked started, presumably so that freeAllResources actually releases
          // the connections acquired during the import. This runs only when the import returns
          // normally; an exception skips this cleanup.
          dsReq.setRequestStarted (true);
          dsReq.freeAllResources ();
          vc.freeResources ();
          return resp;
      }

      public static RPCResponse importDataSourcesWithContext (List dsList, 
                                                              boolean importTestData, 
                                                              boolean replaceTables,
                                                              ValidationContext vc)
                   throws Exception 
      {
          RPCResponse result = new RPCResponse ();

          // Safety guard: if parallel workers are active and this call would replace tables,
          // the calling session must be bound to a worker schema (session attribute
          // "_testWorkerSchemaId"); otherwise the master schema would be modified.
          if (SQLConnectionManager.parallelWorkersActive() && replaceTables) {
              RequestContext ctx = RequestContext.getThreadLocal();
              boolean unbound = false;
              String state;
              if (ctx == null || ctx.request == null) {
                  state = "no-RequestContext";
                  unbound = true;
              } else {
                  HttpSession s = ctx.request.getSession(false);
                  if (s == null) {
                      state = "no-session uri=" + ctx.request.getRequestURI();
                      unbound = true;
                  } else {
                      Object wid = s.getAttribute("_testWorkerSchemaId");
                      state = "session=" + s.getId() + " workerId=" + (wid == null ? "MISSING" : wid)
                              + " uri=" + ctx.request.getRequestURI();
                      if (wid == null) unbound = true;
                  }
              }
              if (unbound) {
                  String msg = "Refusing importDataSources(replaceTables=true) against master "
                          + "isomorphic schema in parallel test mode: calling session is not bound "
                          + "to any worker schema (" + state + ").  This call would corrupt master "
                          + "concurrently with cloned worker schemas, producing cross-test "
                          + "contamination across peer workers.  Fix the test session's "
                          + "bindWorkerSchema wiring (typically pwRunner.bootstrapAndBind after a "
                          + "browser restart).";
                  log.warn(msg + " dsList=" + dsList);
                  throw new Exception(msg);
              }
          }

          // special case for hibernate: if any of the DataSources is hibernate, recreate the
          // hibernate schema and import all hibernate DataSources

          // only do this if replace tables mode is on
          if (replaceTables) {

              // check to see if at least one of the datasources was hibernate
              boolean atLeastOneHB = false;
              // Each name is cast to String, so a non-String entry in dsList throws
              // ClassCastException. A null dsList fails here with NullPointerException, unlike
              // dataSourcesNeedingRebuild, which accepts null.
              for (Iterator dsIter = dsList.iterator (); dsIter.hasNext ();) {
                  String dsName = (String) dsIter.next ();
                  com.belvenix.datasource.DataSource ds = vc.getType (dsName);

                  if (ds != null && "hibernate".equals (ds.getType ())) {
                      atLeastOneHB = true;
                  }
              }

              if (atLeastOneHB) {
                  // In parallel test mode the hibernate schema is not recreated.
                  if (SQLConnectionManager.parallelWorkersActive()) {
                      log.warn("importDataSourcesWithContext: parallel test mode active - skipping"
                              + " recreateHibernateSchema() for dsList=" + dsList
                              + " (would otherwise corrupt worker schema via SchemaExport routed to it)");
                  } else {
                      SQLImport.recreateHibernateSchema ();

                      // add all other hibernate DataSources to the import list
                      List allDSList = BuiltinRPC.getDefinedDataSourcesAsList ();
                      for (Iterator i = allDSList.iterator (); i.hasNext ();) {
                          Map dsDef = (Map) i.next ();
                          if ("hibernate".equals (dsDef.get ("dsType")) && !dsList.contains (dsDef.get ("dsName"))) {
                              dsList.add (dsDef.get ("dsName"));
                          }
                      }
                  }
              }
          }


        // In parallel mode each call passes its own ImportOptions to processDataSource instead
        // of setting the shared static SQLImport flags, so concurrent calls don't interfere.
        // Otherwise the static flags are set.
        boolean parallelMode = SQLConnectionManager.isResolverActive ();
        boolean wantSchemaOnly = !importTestData;
        boolean wantDropTables = replaceTables;
        boolean wantCreateTables = replaceTables;
        SQLImport.ImportOptions importOpts =
            new SQLImport.ImportOptions (wantDropTables, wantCreateTables, wantSchemaOnly);
        if (!parallelMode) {
            SQLImport.schemaOnly = wantSchemaOnly;
            SQLImport.dropTables = wantDropTables;
            SQLImport.createTables = wantCreateTables;
        }

          List successful = new ArrayList ();
          List failedCVE = new ArrayList ();
          Iterator dsIter;
          // A ConstraintViolationException is deferred to a second pass, because a DataSource may
          // depend on rows from one imported later in the list. Any other exception stops the
          // whole import at once and returns status -1 with the stack trace.
          for (dsIter = dsList.iterator ();dsIter.hasNext ();) {
              String dsName = (String) dsIter.next ();
              try {
                  // Parallel path passes the per-call options; otherwise SQLImport reads the
                  // static flags.
                  boolean ok = parallelMode
                      ? SQLImport.processDataSource (dsName, vc, null, importOpts)
                      : SQLImport.processDataSource (dsName, vc);
                  if (ok) successful.add (dsName);
              } catch (ConstraintViolationException cve) {
                  // retried below, after the other DataSources have been imported
                  failedCVE.add (dsName);
              } catch (Exception ee) {
                  String exceptionStackTrace = DataTools.getStackTrace(ee);
                  String error = "There was a problem importing datasource '" + dsName + "'.  The error report below may indicate what the problem was.";
                  log.error(error, ee);
                  result.setStatus (-1);

                  result.setData (error + "\n\n" + exceptionStackTrace);
                  return result;
              }
          }

          // Retry any CVEs
          Iterator cveIter = failedCVE.iterator ();
          while (cveIter.hasNext ()) {
              String dsName = (String) cveIter.next ();
              try {
                  boolean ok = parallelMode
                      ? SQLImport.processDataSource (dsName, vc, null, importOpts)
                      : SQLImport.processDataSource (dsName);
                  if (ok) successful.add (dsName);
              } catch (Exception ee) {
                  log.warn (ee);
              }
          }
          String message = "DataSources imported: " + successful;
          // A size mismatch is the only signal of failure, so a DataSource that returned false, or
          // failed its retry, is reported rather than raising an error. The caller's dsList is
          // modified in place, both here and when hibernate DataSources are added above.
          if (successful.size () != dsList.size ()) {
              dsList.removeAll (successful);
              message += "\nThe following DataSources could not be imported: " 
                         + dsList + ".  Check the server log for details.";
          }

          result.setData (message);
          return result;
      }

      /**
       * Determine whether a table exists within the system tables of
       * the database being edited.
       *
       * @param tableName     name of the table to check
       * @return              true if the table exists, false otherwise
       */
      public boolean tableExists (String tableName, String schema) throws Exception {
        SQLDriver sqlDriver = SQLDriver.instance ();
        return sqlDriver.tableExists (tableName, schema);
      }
}
