package com.belvenix.base;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;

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
}
