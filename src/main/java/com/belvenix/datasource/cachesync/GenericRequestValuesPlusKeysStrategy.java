package com.belvenix.datasource.cachesync;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;

import java.util.Map;

/** The submitted values plus the primary key values the store generated (sequences). */
public class GenericRequestValuesPlusKeysStrategy extends RequestValuesStrategy {

    public Object getCacheSyncData(DSRequest dsRequest, DSResponse dsResponse) throws Exception {
        Map record = (Map) super.getCacheSyncData(dsRequest, dsResponse);
        Map keys = dsRequest.getLastPrimaryKeys(dsResponse);
        // The superclass always returns a new map. Generated keys overwrite submitted values of
        // the same name.
        if (keys != null) record.putAll(keys);
        return record;
    }
}
