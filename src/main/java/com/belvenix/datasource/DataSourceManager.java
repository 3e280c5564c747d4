package com.belvenix.datasource;

import com.belvenix.log.Logger;

/**
 * Hands out DataSource instances by name. Within an active DataSourceResourceCaptureScope the
 * instance is captured by the scope, reused for the same name, and returned when the scope
 * stops. Instances are built by DataSource.forName (the definition file is parsed once and
 * cached by DataStructCache); this plain form keeps no pool of built instances.
 */
public class DataSourceManager {

    private static Logger log = new Logger(DataSourceManager.class.getName());

    public static DataSource get(String name) throws Exception {
        return getDataSource(name, null);
    }

    public static DataSource get(String name, DSRequest dsRequest) throws Exception {
        return getDataSource(name, dsRequest);
    }

    public static DataSource getDataSource(String name) throws Exception {
        return getDataSource(name, null);
    }
    /**
     * Only clears the cached definitions; there is no pool to restart.
     */
    public static void restartPoolManager() {
        clearAllDataSourceCaches();
    }
    public static DataSource getDataSource(String name, DSRequest dsRequest) throws Exception {
        return getDataSource(name, dsRequest, null, false);
    }

    /**
     * @param loader loader to build the DataSource with, or null for the standard one
     * @param cachedOnly true to return only an instance already captured by the active scope
     */
    public static DataSource getDataSource(String name, DSRequest dsRequest, CustomDSLoader loader,
                                           boolean cachedOnly) throws Exception {
        // A null name yields null rather than an exception.
        if (name == null) return null;
        DataSourceResourceCaptureScope scope = DataSourceResourceCaptureScope.current();
        if (scope != null && !scope.isStopped()) {
            DataSource cached = scope.getManaged(name);
            // Inside an active scope the instance captured for this name is reused; with
            // cachedOnly a miss returns null instead of building one.
            if (cached != null || cachedOnly) return cached;
        } else if (cachedOnly) {
            // With no active scope nothing is captured, so cachedOnly has nothing to give.
            return null;
        }
        DataSource ds = loader == null ? DataSource.forName(name, dsRequest)
                                       : DataSource.loadDS(name, dsRequest, loader);
        // Captured only while a scope is active, so that scope passivates it when it stops;
        // outside a scope the caller must free it.
        if (ds != null && scope != null && !scope.isStopped()) scope.manage(name, ds);
        return ds;
    }

    /** True when a resource capture scope is active on this thread. */
    public static boolean isActiveRCSOpen() {
        DataSourceResourceCaptureScope scope = DataSourceResourceCaptureScope.current();
        return scope != null && !scope.isStopped();
    }

    /**
     * Gives a DataSource back. One captured by an active scope stays with the scope until it
     * stops; any other is released now.
     */
    public static void free(DataSource ds) {
        if (ds == null) return;
        DataSourceResourceCaptureScope scope = DataSourceResourceCaptureScope.current();
        // A captured instance is still handed out by its scope, so it must not be passivated here.
        if (scope != null && scope.owningScopeManages(ds)) return;
        returnToPool(ds);
    }

    public static void freeDataSource(DataSource ds) {
        free(ds);
    }

    /** Releases the instance from the thread that used it. */
    static void returnToPool(DataSource ds) {
        try {
            ds.passivate();
        } catch (RuntimeException e) {
            log.warn("Releasing DataSource " + ds.getName() + " failed", e);
        }
    }

    /** Drops every cached DataSource definition, so the next get reads the files again. */
    public static void clearAllDataSourceCaches() {
        com.belvenix.store.DataStructCache.clear();
    }

    /**
     * Asks for pooled instances to be rebuilt after a definition changed. Without a pool the
     * next get builds from the reloaded definition anyway.
     */
    public static void requestPoolHotSwap() {
        log.debug("Pool hot swap requested; instances are built per scope, nothing to swap");
    }
}
