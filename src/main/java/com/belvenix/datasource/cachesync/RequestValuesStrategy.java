/*
 * Builds the cache record from the request alone, with no store access, by layering the submitted
 * values over the old values.
 */
package com.belvenix.datasource.cachesync;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/** The cache takes the submitted values (over the old values, for an update). */
public class RequestValuesStrategy implements CacheSyncStrategy {

    public boolean shouldRunCacheSync(DSRequest dsRequest) {
        return true;
    }

    public Object getCacheSyncData(DSRequest dsRequest, DSResponse dsResponse) throws Exception {
        Map record = new LinkedHashMap();
        // Old values go first so that a submitted value for the same key overwrites them.
        if (dsRequest.getOldValues() != null) record.putAll(dsRequest.getOldValues());
        if (dsRequest.getValues() != null) record.putAll(dsRequest.getValues());
        return record;
    }
}
