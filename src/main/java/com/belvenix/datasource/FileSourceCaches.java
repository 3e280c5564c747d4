/*
 * Answers FileSource lookups from two process-wide tables keyed by the DataSource name and the
 * file name: a map from key to the file record found, and a set of keys known to have no file. The
 * switches are read from configuration when the class loads, but they are public and not final, so
 * each method checks them at call time. Adding a record always clears its negative entry.
 */
package com.belvenix.datasource;

import com.belvenix.base.Base;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches of FileSource lookups, per DataSource and file name: the file records found (held in
 * memory), and the names known to be missing (the negative cache). Switched by the settings
 * fileSource.useCache, fileSource.useNegativeCache and fileSource.hasFileReturnsContents.
 */
public class FileSourceCaches extends Base {

    public static boolean useCache = config.getBoolean("fileSource.useCache", true);
    public static boolean useNegativeCache = config.getBoolean("fileSource.useNegativeCache", true);
    public static boolean hasFileReturnsContents = config.getBoolean("fileSource.hasFileReturnsContents", false);

    private static final Map<String, Map> cache = new ConcurrentHashMap<String, Map>();
    private static final Set<String> negativeCache = ConcurrentHashMap.newKeySet();

    /**
     * For DataSource "docs" and file "a.txt" the key is "docs|a.txt"; ds must not be null.
     */
    private static String key(DataSource ds, String fileName) {
        return ds.getName() + "|" + fileName;
    }

    public static Map getFromCache(DataSource ds, String fileName) {
        return useCache ? cache.get(key(ds, fileName)) : null;
    }

    public static void addToCache(DataSource ds, String fileName, Map record) {
        // Cleared before the useCache check so the negative entry goes even when records are not
        // cached.
        negativeCache.remove(key(ds, fileName));
        if (!useCache) return;
        cache.put(key(ds, fileName), record);
    }

    public static void removeFromCache(DataSource ds, String fileName) {
        cache.remove(key(ds, fileName));
    }

    public static boolean isInNegativeCache(DataSource ds, String fileName) {
        return useNegativeCache && negativeCache.contains(key(ds, fileName));
    }

    public static void addToNegativeCache(DataSource ds, String fileName) {
        if (useNegativeCache) negativeCache.add(key(ds, fileName));
    }

    public static void removeFromNegativeCache(DataSource ds, String fileName) {
        negativeCache.remove(key(ds, fileName));
    }
}
