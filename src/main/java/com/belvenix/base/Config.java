package com.belvenix.base;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * The framework's settings: dotted keys (<code>sql.mydb.driver.url</code>) read from
 * <code>server.properties</code> on the classpath, with typed getters and subtrees.
 */
public class Config extends DataTypeMap<String, Object> {

    private static Config global;

    public Config() {
        super();
    }

    /** Settings holding a copy of the map's entries. */
    public Config(Map<String, Object> map) {
        super(map);
    }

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
        InputStream in = Config.class.getClassLoader().getResourceAsStream(ConfigLoader.server);
        if (in != null) {
            try (InputStream is = in) {
                Properties props = new Properties();
                props.load(is);
                for (String key : props.stringPropertyNames()) {
                    config.put(key, props.getProperty(key).trim());
                }
            }
        }
        global = config;
        Base.config = config;
        return config;
    }

    /** Adds the settings of a properties file, values trimmed as in the global settings. */
    public void load(String fileName) throws IOException {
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

    /** Settings are never overridden globally at runtime here. */
    public boolean globalOverridesInEffect() {
        return false;
    }
}
