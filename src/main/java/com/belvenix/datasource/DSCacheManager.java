package com.belvenix.datasource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps DataSource instances by name for a series of requests that share them (set on the
 * requests and their responses).
 */
public class DSCacheManager {

    protected Map<String, DataSource> dataSources = new ConcurrentHashMap<String, DataSource>();

    public DataSource getDataSource(String name, DSRequest dsRequest) throws Exception {
        DataSource ds = dataSources.get(name);
        if (ds == null) {
            ds = DataSource.forName(name, dsRequest);
            if (ds != null) dataSources.put(name, ds);
        }
        return ds;
    }

    public void clear() {
        dataSources.clear();
    }
}
