/*
 * Passes the response's data to the cache unchanged; a null response yields null, which
 * applyCacheSyncStrategy treats as leaving the response alone.
 */
package com.belvenix.datasource.cachesync;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;

/** The cache takes the record the operation returned. */
public class ResponseValuesStrategy implements CacheSyncStrategy {

    public boolean shouldRunCacheSync(DSRequest dsRequest) {
        return true;
    }

    public Object getCacheSyncData(DSRequest dsRequest, DSResponse dsResponse) {
        return dsResponse == null ? null : dsResponse.getData();
    }
}
