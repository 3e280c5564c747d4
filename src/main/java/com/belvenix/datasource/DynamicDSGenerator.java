package com.belvenix.datasource;

/**
 * Supplies DataSources at runtime by name, registered with DataSource.addDynamicDSGenerator
 * (by prefix, regex, or as the default).
 */
public interface DynamicDSGenerator {

    /** The DataSource for this name, or null if this generator does not supply it. */
    DataSource getDataSource(String id, DSRequest dsRequest);

    /** Whether the request may use the generated DataSource (null: no opinion). */
    default Boolean isAuthorized(String id, DSRequest dsRequest) {
        // Default for generators that do not decide access.
        return null;
    }

    /** Whether generated instances may be pooled (null: use the global setting). */
    default Boolean isPoolable(String id) {
        // Default: defer to the global pooling setting.
        return null;
    }
}
