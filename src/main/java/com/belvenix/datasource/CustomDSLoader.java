package com.belvenix.datasource;

import java.util.Map;

/**
 * Adjusts a DataSource config between reading it and building the DataSource; the default
 * loader (a lambda returning the config) uses the "datasources" cache type.
 */
public interface CustomDSLoader {

    Map getDynamicConfigOverrides(Map dsConfig) throws Exception;

    /**
     * Loaders that don't override this share the "datasources" cache type.
     */
    default String getCacheTypeName() {
        return "datasources";
    }
}
