package com.belvenix.datasource.cachesync;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;

/**
 * How the record a client cache should hold after an add, update or remove is obtained: from
 * the request values, the response, a refetch, or not at all.
 */
public interface CacheSyncStrategy {

    /** Whether this strategy produces cache sync data for the request. */
    boolean shouldRunCacheSync(DSRequest dsRequest);

    /** The record (or records) the client cache should hold after the operation. */
    Object getCacheSyncData(DSRequest dsRequest, DSResponse dsResponse) throws Exception;

    /** Puts the cache sync data into the response. */
    default void applyCacheSyncStrategy(DSRequest dsRequest, DSResponse dsResponse) throws Exception {
        // A strategy answering false leaves the response untouched, and its getCacheSyncData is
        // never called.
        if (!shouldRunCacheSync(dsRequest)) return;
        Object data = getCacheSyncData(dsRequest, dsResponse);
        // Null data keeps whatever data the operation put in the response instead of clearing it.
        if (data != null) dsResponse.setData(data);
    }
}
