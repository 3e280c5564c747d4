package com.belvenix.datasource.cachesync;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;

/** No cache sync: the response is left as the operation produced it. */
public class NoOpStrategy implements CacheSyncStrategy {

    /**
     * false makes applyCacheSyncStrategy return before asking for data, so the response keeps its
     * own data.
     */
    public boolean shouldRunCacheSync(DSRequest dsRequest) {
        return false;
    }

    public Object getCacheSyncData(DSRequest dsRequest, DSResponse dsResponse) {
        return null;
    }
}
