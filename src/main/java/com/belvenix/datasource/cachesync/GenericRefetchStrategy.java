/*
 * After an add or update, builds criteria from the primary key values and runs a new fetch on the
 * same DataSource with the original request's client context, so the cache gets the record as
 * stored.
 */
package com.belvenix.datasource.cachesync;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The record is fetched again by its primary key values (from the response record, else the
 * request values) after the operation; a remove has nothing to refetch.
 */
public class GenericRefetchStrategy implements CacheSyncStrategy {

    public boolean shouldRunCacheSync(DSRequest dsRequest) {
        return !DataSource.isRemove(dsRequest.getOperationType());
    }

    public Object getCacheSyncData(DSRequest dsRequest, DSResponse dsResponse) throws Exception {
        DataSource ds = dsRequest.getDataSource();
        if (ds == null) return null;
        // The response record is preferred over the request values; a key missing from it is still
        // looked up in the request values.
        Map source = dsResponse != null && dsResponse.getDataMap() != null ? dsResponse.getDataMap() : dsRequest.getValues();
        Map criteria = new LinkedHashMap();
        for (String pk : ds.getPrimaryKeys()) {
            Object v = source == null ? null : source.get(pk);
            if (v == null && dsRequest.getValues() != null) v = dsRequest.getValues().get(pk);
            // A missing key value means no single record can be named, so no sync data is
            // returned.
            if (v == null) return null;
            criteria.put(pk, v);
        }
        // A DataSource with no primary keys leaves the criteria empty, so null is returned instead
        // of fetching with no criteria.
        if (criteria.isEmpty()) return null;
        DSRequest fetch = new DSRequest(ds.getName(), "fetch");
        fetch.inheritClientContext(dsRequest);
        fetch.setCriteria(criteria);
        List records = fetch.execute().getDataList();
        return records.isEmpty() ? null : records.get(0);
    }
}
