package com.belvenix.store;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DSRequest;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds and caches definition files by name: a DataSource "orders" of cache type "datasources"
 * is the file orders.ds.xml in one of the folders the setting "project.datasources" lists
 * (comma separated), a screen "main" of cache type "ui" is main.ui.xml under "project.ui".
 * Parsed definitions are cached by path and read again when the file changes; objects built
 * without a file (generated DataSources) can be cached by name.
 * <p>
 * While "ds paths" are disabled on a thread (loading the DataSource that describes DataSources,
 * or the built-in types), paths of the form ds://name/... are not resolved.
 */
public class DataStructCache extends Base {

    private static Logger log = new Logger(DataStructCache.class.getName());

    private static final Map<String, Object[]> parsed = new ConcurrentHashMap<String, Object[]>();
    private static final Map<String, Object> noConfigFileObjects = new ConcurrentHashMap<String, Object>();
    /**
     * A per-thread count rather than a flag, so nested disable/enable pairs work: two disables and
     * one enable still leave ds paths disabled.
     */
    private static final ThreadLocal<int[]> dsPathsDisabled = ThreadLocal.withInitial(() -> new int[1]);

    public static void disableDsPaths() {
        dsPathsDisabled.get()[0]++;
    }

    public static void enableDsPaths() {
        int[] count = dsPathsDisabled.get();
        // An unmatched enable stops at zero instead of going negative, so a later single disable
        // still takes effect.
        if (count[0] > 0) count[0]--;
    }

    public static boolean dsPathsEnabled() {
        return dsPathsDisabled.get()[0] == 0;
    }

    public static Object getCachedObjectWithNoConfigFile(String name) {
        return noConfigFileObjects.get(name);
    }

    public static void addCachedObjectWithNoConfigFile(String name, Object object) {
        noConfigFileObjects.put(name, object);
    }

    public static void removeCachedObjectWithNoConfigFile(String name) {
        noConfigFileObjects.remove(name);
    }

    /** Forgets every parsed definition. */
    public static void clear() {
        parsed.clear();
    }

    /** The folders, in order, that hold definitions of this cache type. */
    public static List<String> getInstanceDirs(String cacheTypeName) {
        List<String> dirs = new ArrayList<String>();
        List configured = config.getCommaSeparatedList("project." + cacheTypeName);
        if (configured != null) {
            for (Object dir : configured) {
                String path = dir.toString().trim();
                if (path.length() > 0) dirs.add(ISCFile.canonicalizePath(path));
            }
        }
        return dirs;
    }

    private static String fileName(String name, String type) {
        // The type is lowercased: name "orders" with type "DS" gives "orders.ds.xml".
        return name + "." + type.toLowerCase() + ".xml";
    }

    public static String getInstanceFile(String name, String cacheTypeName, String type) throws Exception {
        return getInstanceFile(name, cacheTypeName, type, null, null, null, null);
    }

    /**
     * The path of the definition file for the name, or null when no folder has one. The match
     * is exact unless fileConfig's textMatchStyle is other than "exactCase", then case is
     * ignored. The ISCFile found is put in context under "iscFileInstance".
     */
    public static String getInstanceFile(String name, String cacheTypeName, String type, String dirOverride,
                                         Map fileConfig, Map context, DSRequest dsRequest) throws Exception {
        if (name == null) return null;
        boolean exactCase = fileConfig == null || "exactCase".equals(fileConfig.get("textMatchStyle"));
        String wanted = fileName(name, type);
        // A dirOverride replaces the configured folders; it is not searched in addition to them.
        List<String> dirs = dirOverride != null ? java.util.Collections.singletonList(dirOverride)
                                                : getInstanceDirs(cacheTypeName);
        for (String dir : dirs) {
            File match = null;
            File candidate = new File(dir, wanted);
            // Where the file system ignores case, isFile also succeeds for a differently cased
            // name; comparing the name the canonical file reports keeps an exact-case lookup from
            // taking it.
            if (candidate.isFile() && (!exactCase || candidate.getCanonicalFile().getName().equals(wanted))) {
                match = candidate;
            } else if (!exactCase) {
                File[] files = new File(dir).listFiles();
                // listFiles gives null when the folder is missing or unreadable; that folder is
                // then passed over.
                if (files != null) {
                    for (File f : files) {
                        // There is no break, so when several names differ only in case the last
                        // one listed wins, and listing order is not fixed.
                        if (f.isFile() && f.getName().equalsIgnoreCase(wanted)) match = f;
                    }
                }
            }
            if (match != null) {
                String path = ISCFile.canonicalizePath(match.getPath());
                if (context != null) context.put("iscFileInstance", ISCFile.newInstance(path));
                return path;
            }
        }
        return null;
    }

    /** The folder the name's definition is in, else the first folder of the cache type. */
    public static String getInstanceDir(String name, String cacheTypeName, String type) throws Exception {
        String file = getInstanceFile(name, cacheTypeName, type);
        // Returned with forward slashes whatever the platform separator is.
        if (file != null) return new File(file).getParent().replace('\\', '/');
        List<String> dirs = getInstanceDirs(cacheTypeName);
        return dirs.isEmpty() ? null : dirs.get(0);
    }

    /**
     * The parsed definition in the file, as a deep copy callers may change. The parse is cached
     * and redone when the file's modification time changes; flags gets objectWasStale = true
     * then.
     */
    public static Object loadInstance(String path, String name, String type, DataTypeMap flags, Map fileConfig,
                                      ISCFile iscFile, DSRequest dsRequest) throws Exception {
        ISCFile file = iscFile != null ? iscFile : ISCFile.newInstance(path);
        if (!file.exists()) return null;
        long modified = file.lastModified();
        Object[] entry = parsed.get(path);
        // Any change of modification time, to an older one as well, forces a reparse. Entries are
        // keyed by the path as given, so two spellings of one file are cached apart.
        if (entry == null || (Long) entry[0] != modified) {
            // A first parse does not count as stale; only replacing an existing entry sets the
            // flag.
            if (entry != null && flags != null) flags.put("objectWasStale", Boolean.TRUE);
            log.debug("Parsing " + type + " definition " + path);
            Object definition = XML.toDSRecords(path);
            entry = new Object[] {modified, definition};
            // Concurrent callers may each parse the same changed file; the entry put last is kept.
            parsed.put(path, entry);
        }
        // Cloning keeps callers' changes out of the cached parse.
        return DataTools.deepClone(entry[1]);
    }
}
