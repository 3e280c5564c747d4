package com.belvenix.base;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.belvenix.util.AtomicFileOutputStream;

/**
 * The framework's settings: dotted keys (<code>sql.mydb.driver.url</code>) read from
 * <code>server.properties</code> on the classpath, with typed getters and subtrees.
 */
public class Config extends DataTypeMap<String, Object> {

    /**
     * Null until the first load; read and written only under the class lock.
     */
    private static Config global;

    public Config() {
        super();
    }

    /** Settings holding a copy of the map's entries. */
    public Config(Map<String, Object> map) {
        super(map);
    }

    /**
     * A failed load leaves global null, so the next call tries loading again.
     */
    public static synchronized Config getGlobal() {
        if (global == null) {
            try {
                initGlobalConfig();
            } catch (Exception e) {
                throw new RuntimeException("Failed to load " + ConfigLoader.server, e);
            }
        }
        return global;
    }

    /** (Re)reads the global settings from <code>server.properties</code> on the classpath. */
    public static synchronized Config initGlobalConfig() throws Exception {
        Config config = new Config();
        // A missing resource is not an error: the settings simply start empty.
        InputStream in = Config.class.getClassLoader().getResourceAsStream(ConfigLoader.server);
        if (in != null) {
            try (InputStream is = in) {
                Properties props = new Properties();
                props.load(is);
                for (String key : props.stringPropertyNames()) {
                    // Values are trimmed so typed getters see "true" rather than "true  "; keys
                    // are not trimmed.
                    config.put(key, props.getProperty(key).trim());
                }
            }
        }
        // settings saved at runtime (persistProperties) to a file a setting names come back too
        String persistFile = config.getString(PERSIST_FILE_KEY);
        // Read after the classpath file, so its settings replace same-named ones. A named file
        // that does not exist is skipped silently.
        if (persistFile != null && new File(persistFile).isFile()) config.load(persistFile);
        // Published only after a complete load, so a failed reload keeps the old settings.
        // Subtrees taken earlier are copies and do not change.
        global = config;
        Base.config = config;
        return config;
    }

    /** Adds the settings of a properties file, values trimmed as in the global settings. */
    public void load(String fileName) throws IOException {
        // Adds or overwrites settings; keys absent from the file are left as they are.
        try (InputStream is = new FileInputStream(fileName)) {
            Properties props = new Properties();
            props.load(is);
            for (String key : props.stringPropertyNames()) {
                put(key, props.getProperty(key).trim());
            }
        }
    }

    /**
     * Config keeps values literally and expands no <code>${...}</code> references, so values
     * are never interpolated, whatever is asked here.
     */
    public void setInterpolation(boolean interpolate) {
    }

    /** A setting of the global config. */
    public static Object getProperty(String key) {
        return getGlobal().get(key);
    }

    public void setProperty(String key, Object value) {
        put(key, value);
    }

    /**
     * A path setting. "__AUTODETECT__" and "__USE_CONTAINER__" stand for the web application's
     * root: they are replaced once a servlet container (or a fallback root) is known, and come
     * back unchanged before that.
     */
    public String getPath(String key) {
        String path = getString(key);
        if (path == null) return null;
        if ("__AUTODETECT__".equals(path)) path = ISCFile.USE_CONTAINER;
        if (ISCFile.isUnresolvedContainer(path)) {
            String resolved = ISCFile.replaceUnresolvedContainer(path);
            return resolved != null ? resolved : getString(key);
        }
        return path;
    }

    /** The settings under <code>prefix.</code>, with the prefix taken off their keys. */
    public Config getSubtree(String prefix) {
        // A new map on each call, so puts into it never reach this config. Matching uses
        // "prefix.", so "a" takes "a.b" but not "ab" or "a" itself. For example,
        // webDriver.ci.options.headless under "webDriver.ci" becomes options.headless.
        Config subtree = new Config();
        String start = prefix + ".";
        for (Map.Entry<String, Object> entry : entrySet()) {
            if (entry.getKey().startsWith(start)) {
                subtree.put(entry.getKey().substring(start.length()), entry.getValue());
            }
        }
        return subtree;
    }

    public Properties asProperties() {
        Properties props = new Properties();
        for (Map.Entry<String, Object> entry : entrySet()) {
            // Null values are skipped because Properties rejects them.
            if (entry.getValue() != null) props.put(entry.getKey(), entry.getValue().toString());
        }
        return props;
    }

    /**
     * A size setting such as "10MB", "512k" or "1048576" in bytes; the default when unset or
     * not a size.
     */
    public long getDataSizeNumBytes(String key, long defaultValue) {
        Object value = get(key);
        if (value == null) return defaultValue;
        if (value instanceof Number) return ((Number) value).longValue();
        String s = value.toString().trim().toUpperCase();
        // "10MB" → "10M" → 10 × 1048576 = 10485760; "512k" → 524288; "1.5G" → 1610612736. A bare
        // "B" leaves "", which fails to parse and gives the default.
        if (s.endsWith("B")) s = s.substring(0, s.length() - 1);
        long factor = s.endsWith("K") ? 1024L : s.endsWith("M") ? 1024L * 1024 : s.endsWith("G") ? 1024L * 1024 * 1024 : 1;
        if (factor != 1) s = s.substring(0, s.length() - 1);
        try {
            return (long) (Double.parseDouble(s.trim()) * factor);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Settings are never overridden per thread here. */
    public boolean threadLocalInEffect() {
        return false;
    }

    /** True while settings set by {@link #setGlobalOverrides} are in effect. */
    public boolean globalOverridesInEffect() {
        return overriddenValues != null;
    }

    /** The global settings; created (read) first only when <code>create</code> is true. */
    public static synchronized Config getGlobal(boolean create) {
        return create ? getGlobal() : global;
    }

    /** Puts each setting of <code>values</code> under <code>prefix.</code>. */
    public void putSubtree(String prefix, Map values) {
        for (Object key : values.keySet()) put(prefix + "." + key, values.get(key));
    }

    /** Removes <code>prefix</code> and every setting under <code>prefix.</code>. */
    public void clearSubtree(String prefix) {
        remove(prefix);
        // Removing through keySet removes the entries from this map; "ab" survives
        // clearSubtree("a").
        keySet().removeIf(key -> key.startsWith(prefix + "."));
    }

    /**
     * The values that {@link #setGlobalOverrides} replaced (null for a setting that was absent),
     * put back by {@link #clearGlobalOverrides}; null while no overrides are in effect.
     */
    private Map<String, Object> overriddenValues;

    /**
     * Overrides settings for everyone until {@link #clearGlobalOverrides}: the overriding values
     * are put in place, the replaced ones kept aside. Later overrides add to earlier ones.
     */
    public synchronized void setGlobalOverrides(Map overrides) {
        if (overriddenValues == null) overriddenValues = new HashMap<String, Object>();
        for (Object k : overrides.keySet()) {
            String key = k.toString();
            // Only the first override of a key saves its original, so clearing restores the value
            // from before any override.
            if (!overriddenValues.containsKey(key)) overriddenValues.put(key, get(key));
            put(key, overrides.get(k));
        }
    }

    /** Puts back the settings that {@link #setGlobalOverrides} replaced. */
    public synchronized void clearGlobalOverrides() {
        if (overriddenValues == null) return;
        for (Map.Entry<String, Object> entry : overriddenValues.entrySet()) {
            if (entry.getValue() == null) remove(entry.getKey());
            else put(entry.getKey(), entry.getValue());
        }
        overriddenValues = null;
    }

    /**
     * The setting that names the file runtime changes are saved to (and read back from at start);
     * when unset, they go to the settings file itself, where it was loaded from.
     */
    public static final String PERSIST_FILE_KEY = "config.persistFile";

    /** Saves one setting to the settings file (see {@link #persistProperties}); null removes it. */
    public static void persistProperty(String key, Object value, String fileName) throws Exception {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put(key, value);
        persistProperties(props, fileName);
    }

    /**
     * Saves settings to the settings file <code>fileName</code> (a resource name such as
     * <code>server.properties</code>): to the file the setting {@link #PERSIST_FILE_KEY} names,
     * else to the file that resource was loaded from. A setting already in the file is replaced
     * in its line, a new one appended, one with a null value removed; other lines stay as they
     * are.
     */
    public static synchronized void persistProperties(Map props, String fileName) throws Exception {
        File file = getPersistFile(fileName);
        // ISO-8859-1 decodes every byte, so reading never fails on encoding.
        List<String> lines = file.isFile()
                ? new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1))
                : new ArrayList<String>();
        // Insertion-ordered, so new settings are appended in the iteration order of props.
        Map<String, Object> pending = new LinkedHashMap<String, Object>();
        for (Object key : props.keySet()) pending.put(key.toString(), props.get(key));
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String key = propertyKey(line);
            int end = i;
            // an entry continues over lines ending in an odd number of backslashes
            while (endsInContinuation(lines.get(end)) && end + 1 < lines.size()) end++;
            if (key == null || !pending.containsKey(key)) {
                for (int j = i; j <= end; j++) out.add(lines.get(j));
            } else {
                // Removed from pending so the key is not appended again at the end.
                Object value = pending.remove(key);
                // With a null value the entry is dropped, continuation lines included.
                if (value != null) out.add(propertyLine(key, value));
            }
            // Skips the continuation lines; the loop's i++ then moves to the next entry.
            i = end;
        }
        for (Map.Entry<String, Object> entry : pending.entrySet()) {
            if (entry.getValue() != null) out.add(propertyLine(entry.getKey(), entry.getValue()));
        }
        StringBuilder text = new StringBuilder();
        for (String line : out) text.append(line).append("\n");
        // Made absolute first because a bare file name has no parent.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        // written as ISO-8859-1 text (what Properties reads), other characters as escapes
        try (Writer writer = new OutputStreamWriter(new AtomicFileOutputStream(file.getPath()),
                                                    StandardCharsets.ISO_8859_1)) {
            writer.write(text.toString());
        }
    }

    private static File getPersistFile(String fileName) throws Exception {
        // The global setting decides the file, whichever resource fileName names.
        String named = getGlobal().getString(PERSIST_FILE_KEY);
        if (named != null) return new File(named);
        URL url = Config.class.getClassLoader().getResource(fileName);
        // A resource inside a jar has a "jar" URL and cannot be written, so it is refused.
        if (url == null || !"file".equals(url.getProtocol())) {
            throw new Exception("Cannot save settings: " + fileName + " was not loaded from a file ("
                                + url + ") and " + PERSIST_FILE_KEY + " names none");
        }
        return new File(url.toURI());
    }

    private static boolean endsInContinuation(String line) {
        int n = 0;
        // One trailing backslash continues the entry; two are an escaped backslash, so "a=b\\"
        // ends there.
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) n++;
        return n % 2 == 1 && !isComment(line);
    }

    private static boolean isComment(String line) {
        String t = line.trim();
        return t.startsWith("#") || t.startsWith("!");
    }

    /** The key a line of a properties file sets, null for a comment or blank line. */
    private static String propertyKey(String line) {
        String t = line.replaceFirst("^\\s+", "");
        if (t.isEmpty() || t.startsWith("#") || t.startsWith("!")) return null;
        Properties p = new Properties();
        try {
            // A trailing backslash is dropped so a continued first line parses alone; the key
            // always comes from the first line.
            p.load(new java.io.StringReader(t.endsWith("\\") ? t.substring(0, t.length() - 1) : t));
        } catch (IOException e) {
            return null;
        }
        return p.isEmpty() ? null : p.stringPropertyNames().iterator().next();
    }

    private static String propertyLine(String key, Object value) {
        // Written as "key: value".
        return escape(key, true) + ": " + escape(value.toString(), false);
    }

    private static String escape(String s, boolean isKey) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') b.append("\\\\");
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else if (c == ' ' && (isKey || i == 0)) b.append("\\ ");
            else if (isKey && (c == ':' || c == '=' || c == '#' || c == '!')) b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }
}
